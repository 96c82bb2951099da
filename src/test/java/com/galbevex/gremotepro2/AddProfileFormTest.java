package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AddProfileFormTest {

	static void type(AddProfileForm f, int id, String text) {
		((TextView) f.findViewById(id)).setText(text);
	}

	static String text(AddProfileForm f, int id) {
		return ((TextView) f.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the app's own profile table, as the form wrote it.
	 */
	static Cursor profiles() {
		ProfileProvider db = new ProfileProvider(RuntimeEnvironment.getApplication());
		return db.open().getProfiles();
	}

	@Test
	public void saveChecksTheNameAndStoresTheFirstProfileAsDefault() {
		AddProfileForm f = Robolectric.buildActivity(AddProfileForm.class).setup().get();
		type(f, R.id.add_ip, "10.0.0.7");
		f.findViewById(R.id.id_add_save).performClick();
		assertEquals(f.getString(R.string.add_comp_please_enter_profile_name),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, profiles().getCount());

		type(f, R.id.add_name, "Office");
		type(f, R.id.add_mac, "00:1A:2B:3C:4D:5E");
		f.findViewById(R.id.id_add_save).performClick();
		assertTrue(f.isFinishing());
		Cursor c = profiles();
		assertTrue(c.moveToFirst());
		assertEquals("Office", c.getString(1));
		assertEquals("10.0.0.7", c.getString(2));
		assertEquals("YES", c.getString(4));
		assertEquals("00:1A:2B:3C:4D:5E", c.getString(5));
	}

	/**
	 * A bonded device of the computer class, which find is expected to list.
	 */
	static BluetoothDevice pairedComputer() {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(d).setName("Desk PC");
		shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.Major.COMPUTER)));
		return d;
	}

	/**
	 * Returns once the search progress dialog is showing.
	 */
	AddProfileForm find() {
		AddProfileForm f = Robolectric.buildActivity(AddProfileForm.class).setup().get();
		f.findViewById(R.id.id_add_find_button).performClick();
		Host.await("searching", () -> f.pd != null && f.pd.isShowing());
		return f;
	}

	@Test
	public void findListsNetworkAndBluetoothServers() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setBondedDevices(Set.of(pairedComputer()));

		AddProfileForm f = find();
		// the server's answer to the app's query, sent to the app's port until the app lists it
		byte[] answer = " StandIn!00:1A:2B:3C:4D:5E".getBytes();
		answer[0] = 9;
		try (DatagramSocket pc = new DatagramSocket()) {
			DatagramPacket p = new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), UDPReciver.SERVERPORT);
			Host.await("the network server", () -> {
				try {
					pc.send(p);
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				}
				return f.ServerList.size() == 1;
			});
		}
		f.getListView().performItemClick(null, 0, 0);
		assertEquals("StandIn", text(f, R.id.add_name));
		assertEquals("127.0.0.1", text(f, R.id.add_ip));
		assertEquals("00:1A:2B:3C:4D:5E", text(f, R.id.add_mac));

		// The Bluetooth pass runs after the network pass, so the paired computer is second in the
		// list.
		Host.await("the Bluetooth pass", () -> !f.pd.isShowing());
		assertEquals(2, f.ServerList.size());
		assertEquals("Desk PC", f.ServerList.get(1).name);
		assertEquals("00:11:22:33:44:66", f.ServerList.get(1).address);
	}

	@Test
	public void findWithoutPairedComputerSaysSo() {
		Context app = RuntimeEnvironment.getApplication();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AddProfileForm f = find();
		String warning = f.getString(R.string.add_comp_you_dont_have_paired_devices);
		Host.await("the warning", () -> warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(!f.pd.isShowing());
		assertEquals(0, f.ServerList.size());
	}
}
