package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	Welcome open() {
		Start.handServiceBinder();
		Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
		// Clears dialogs opened during setup, so getLatestAlertDialog returns the one the click
		// opens.
		ShadowAlertDialog.reset();
		return w;
	}

	String label(Welcome w) {
		return ((TextView) w.findViewById(R.id.id_welcome_cbedit)).getText().toString();
	}

	@Test
	public void arrowsCycleProfilesStartingAtTheDefault() {
		Host.addProfile("Office", "10.0.0.7", "", "");
		Host.addProfile("Laptop", "00:11:22:33:44:55", "", "");
		Welcome w = open();
		// Office, added first, is the default and shown first, as "name (IP:address)".
		assertEquals("Office (IP:10.0.0.7)", label(w));
		w.findViewById(R.id.id_welcome_cbright).performClick();
		// A Bluetooth address is shown cut to "00:11:22:33" followed by "...", with no closing
		// parenthesis.
		assertEquals("Laptop (BT:00:11:22:33...", label(w));
		w.findViewById(R.id.id_welcome_cbright).performClick();
		assertEquals("Office (IP:10.0.0.7)", label(w));
		// The arrows wrap both ways: left from Office lands on Laptop, the last profile.
		w.findViewById(R.id.id_welcome_cbleft).performClick();
		assertTrue(label(w).startsWith("Laptop"));
	}

	@Test
	public void connectWithoutProfileAsksForOne() {
		Welcome w = open();
		assertEquals(w.getString(R.string.welcome_no_profile), label(w));
		w.findViewById(R.id.id_welcome_connect).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(w.getString(R.string.welcome_please_define_new_profile), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The start of AddProfileForm is posted, so the looper has to run before it shows up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AddProfileForm.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void connectStartsMainWindowWithTheProfile() {
		long id = Host.addProfile("Office", "10.0.0.7", "pw", "");
		Welcome w = open();
		w.findViewById(R.id.id_welcome_connect).performClick();
		Intent i = shadowOf(w).getNextStartedActivity();
		assertEquals(MainWindow.class.getName(), i.getComponent().getClassName());
		assertEquals("10.0.0.7", i.getStringExtra("GRemoteProIP"));
		assertEquals("pw", i.getStringExtra("GRemoteProPassword"));
		assertEquals("Office", i.getStringExtra("GRemoteProName"));
		assertEquals(id, i.getLongExtra("GRemoteProProfileId", -1));
	}

	@Test
	public void menuTogglesSwitchTheRadios() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Welcome w = open();
		ImageView wifiIcon = (ImageView) w.findViewById(R.id.welcome_wifi);
		ImageView btIcon = (ImageView) w.findViewById(R.id.welcome_bt);
		assertEquals(R.drawable.wifi_on, shadowOf(wifiIcon.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.bt_off, shadowOf(btIcon.getDrawable()).getCreatedFromResId());

		Menu menu = new RoboMenu(w);
		w.onCreateOptionsMenu(menu);
		// Both radios are switched from their starting state: Wi-Fi on to off, Bluetooth off to
		// on.
		w.onMenuItemSelected(0, menu.findItem(Welcome.WIFI_ID));
		w.onMenuItemSelected(0, menu.findItem(Welcome.BT_ID));
		// The switching and the icon updates happen asynchronously, so the test polls for all
		// three.
		Host.await("radio icons", () -> !wifi.isWifiEnabled()
				&& shadowOf(wifiIcon.getDrawable()).getCreatedFromResId() == R.drawable.wifi_off
				&& shadowOf(btIcon.getDrawable()).getCreatedFromResId() == R.drawable.bt_on);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void wifiOnWithoutAccessPointTimesOut() {
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		List<Integer> results = new ArrayList<Integer>();
		// The result comes as the message's what on the handler. Wi-Fi turns on but no access
		// point ever connects, so the result is RES_TIMEOUT.
		RadioManager radio = new RadioManager(open(), new Handler(Looper.getMainLooper(), msg -> results.add(msg.what)), 7);
		radio.EnableWiFi();
		Host.await("the result", () -> results.size() > 0);
		assertEquals(RadioManager.FRadioState.RES_TIMEOUT, (int) results.get(0));
	}

	static void assertMagicPacket(DatagramSocket pc, byte[] mac) throws Exception {
		// The buffer is larger than the packet, so a longer packet shows up as a wrong length
		// instead of being cut to fit.
		DatagramPacket p = new DatagramPacket(new byte[200], 200);
		pc.receive(p);
		// 102 = 6 bytes of 0xff followed by the 6-byte MAC repeated 16 times (6 + 16 * 6).
		assertEquals(102, p.getLength());
		for (int k = 0; k < 6; k++)
			assertEquals((byte) 0xff, p.getData()[k]);
		for (int k = 6; k < 102; k++)
			assertEquals(mac[k % 6], p.getData()[k]);
	}

	@Test
	public void wolSendsTheMagicPacketToTheProfileAddressOrTheBroadcast() throws Exception {
		// MACs with dashes and mixed case, or plain hex, both work. An "auto" address sends to the
		// broadcast address, and a profile with no MAC hides the button.
		Host.addProfile("Office", "127.0.0.9", "", "00-1A-2b-3C-4d-5E");
		Host.addProfile("Any", "auto", "", "001122334455");
		Host.addProfile("NoMac", "127.0.0.9", "", "");
		Welcome w = open();
		View wol = w.findViewById(R.id.id_wol_button);
		assertEquals(View.VISIBLE, wol.getVisibility());
		// Both sockets are bound before the click so the packets are queued. The 5 s timeouts turn
		// a missing packet into a failure instead of a hang.
		try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.9"), WOL.WOLPORT));
				DatagramSocket broadcast = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(GComm.BROADCAST), WOL.WOLPORT))) {
			pc.setSoTimeout(5000);
			broadcast.setSoTimeout(5000);
			wol.performClick();
			assertMagicPacket(pc, new byte[] { 0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e });
			// Moves on to Any, whose packet goes to the broadcast address.
			w.findViewById(R.id.id_welcome_cbright).performClick();
			wol.performClick();
			assertMagicPacket(broadcast, new byte[] { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55 });
		}
		w.findViewById(R.id.id_welcome_cbright).performClick();
		// NoMac has no MAC, so the button is hidden but keeps its space.
		assertEquals(View.INVISIBLE, wol.getVisibility());
	}
}
