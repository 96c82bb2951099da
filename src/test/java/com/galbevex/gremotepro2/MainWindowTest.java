package com.galbevex.gremotepro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
	ActivityController<MainWindow> window;

	@After
	public void stop() throws Exception {
		if (window != null)
			window.destroy();
		Host.stop();
	}

	/** Connect on Welcome with its default profile, and the window it starts */
	MainWindow connect() {
		// The window is built from the very intent Welcome started, so it receives the extras for
		// the default profile.
		Start.handServiceBinder();
		Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
		w.findViewById(R.id.id_welcome_connect).performClick();
		Intent i = shadowOf(w).getNextStartedActivity();
		window = Robolectric.buildActivity(MainWindow.class, i).setup();
		return window.get();
	}

	static String title(MainWindow m) {
		return ((TextView) m.findViewById(R.id.ex_list_title)).getText().toString();
	}

	@Test
	public void showsThePlayerTitleAndSendsWhatIsTyped() throws Exception {
		// With --demo the server sends the DEMO frame, shown as a toast.
		Host.startServer("--demo");
		Host.addProfile("Office", "127.0.0.1", "", "");
		MainWindow m = connect();
		Host.await("the title", () -> title(m).contains("First Song"));
		assertTrue(Host.said("frame 20 version 1.6.3.10"));
		assertEquals(m.getString(R.string.this_is_a_demo_version), ShadowToast.getTextOfLatestToast());

		KeyLogger keys = (KeyLogger) m.findViewById(R.id.keyLogger);
		assertTrue(keys.hasFocus());
		keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		keys.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
		// KEYCODE_A is 29, sent as frame 2 on key down and frame 3 on key up.
		Host.awaitSaid("frame 2 key down: type A code 29");
		Host.awaitSaid("frame 3 key up: type A code 29");
		Host.awaitSaid("frame 25 text: hello");

		// in the background the window lets the connection go, and logs in again on its return
		window.pause();
		Host.awaitSaid("tcp client 127.0.0.1 disconnected");
		// Cleared so "sent title" has to come from the login after resume.
		synchronized (Host.output) {
			Host.output.clear();
		}
		window.resume();
		Host.awaitSaid("sent title");

		window.pause().stop().destroy();
		// Already destroyed, so @After must not destroy it again.
		window = null;
		Host.awaitSaid("frame 17 close");
	}

	@Test
	public void aLongTitleArrivingInTwoPartsIsShownWhole() throws Exception {
		// The name is 3 + 18 × 8 = 147 bytes; with the type byte, 148. The frame adds 'f', 'U' and
		// the length. As a signed byte, 148 reads as -108, so the reader must take it unsigned.
		String name = "1. " + "A Very Long Title ".repeat(8);
		byte[] title = (" " + name).getBytes();
		title[0] = 100;
		byte[] frame = new byte[title.length + 3];
		frame[0] = 'f';
		frame[1] = 'U';
		frame[2] = (byte) title.length; // 148: past 127
		System.arraycopy(title, 0, frame, 3, title.length);
		// The test plays the server itself on GComm's port.
		try (ServerSocket pc = new ServerSocket(GComm.SERVERPORT, 1, InetAddress.getByName("127.0.0.1"))) {
			pc.setSoTimeout(10000);
			Host.addProfile("Office", "127.0.0.1", "", "");
			MainWindow m = connect();
			try (Socket client = pc.accept()) {
				OutputStream out = client.getOutputStream();
				// Sending 60 bytes, then the rest 1.5 s later, makes the title arrive in two
				// reads.
				out.write(frame, 0, 60);
				out.flush();
				Thread.sleep(1500);
				out.write(frame, 60, frame.length - 60);
				out.flush();
				Host.await("the title", () -> title(m).equals(name));
			}
		}
	}

	@Test
	public void wrongPasswordAsksForItAndStoresIt() throws Exception {
		Host.startServer("--password", "secret");
		// The profile's empty password makes the server reject the login and the window ask for
		// one.
		long id = Host.addProfile("Office", "127.0.0.1", "", "");
		MainWindow m = connect();
		Host.await("the password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.password_text)).setText("secret");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await("the title", () -> title(m).contains("First Song"));
		assertTrue(Host.said("password ok"));
		// Stopping the server makes it announce shutdown, and the window then closes.
		Host.stop();
		Host.await("the window to close", () -> m.isFinishing());
		assertEquals(m.getString(R.string.server_is_going_to_shutdown), ShadowToast.getTextOfLatestToast());

		ProfileProvider db = new ProfileProvider(RuntimeEnvironment.getApplication());
		Cursor c = db.open().getProfile(id);
		// Column 3 holds the password.
		assertEquals("secret", c.getString(3));
		db.close();
	}

	@Test
	public void withTheHardwareKeyboardOpenOnlyControlKeysAreSent() throws Exception {
		// Set before connecting, because onCreate reads the keyboard state only once.
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Configuration open = new Configuration(res.getConfiguration());
		open.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		res.updateConfiguration(open, res.getDisplayMetrics());
		Host.startServer();
		Host.addProfile("Office", "127.0.0.1", "", "");
		MainWindow m = connect();
		Host.await("the title", () -> title(m).contains("First Song"));
		KeyLogger keys = (KeyLogger) m.findViewById(R.id.keyLogger);
		keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		Host.awaitSaid("frame 2 key down: type A code 67");
		// KEYCODE_A (29) is not sent while the hardware keyboard is open, and KEYCODE_DEL (67) is.
		assertTrue(!Host.said("code 29"));
	}

	@Test
	public void bluetoothProfileSwitchesTheAdapterOnAndOffAgain() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// The adapter starts off. The window turns it on to connect and turns it off again on
		// destroy.
		shadowOf(bt).setEnabled(false);
		Host.addProfile("Laptop", "00:11:22:33:44:55", "", "");
		MainWindow m = connect();
		Host.await("the connection", () -> m.comm != null && m.comm.isRunning());
		assertTrue(bt.isEnabled());
		window.pause().stop().destroy();
		window = null;
		assertTrue(!bt.isEnabled());
	}

	@Test
	public void aLostBluetoothLinkIsReported() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Host.addProfile("Laptop", "00:11:22:33:44:55", "", "");
		MainWindow m = connect();
		// btOutStream is set once the link is open.
		Host.await("the connection", () -> ReflectionHelpers.getField(m.comm, "btOutStream") != null);
		BluetoothSocket link = ReflectionHelpers.getField(m.comm, "btSocket");
		// the PC answers once, then its end of the link is gone
		Thread pc = new Thread(() -> {
			try {
				// A one-byte frame of type 6, the EchoAck.
				shadowOf(link).getInputStreamFeeder().write(new byte[] { 'f', 'U', 1, 6 });
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		pc.start();
		pc.join();
		Host.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(m.getString(R.string.cant_connect_over_bluetooth), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void preferencesSetTheWindowAndTheKeyFeedback() {
		// bkOn adds FLAG_KEEP_SCREEN_ON, and bkDisLock false leaves out FLAG_SHOW_WHEN_LOCKED.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("bkOn", true).putBoolean("bkDisLock", false).commit();
		// A .invalid host never resolves, so no server is needed.
		Host.addProfile("Nowhere", "nohost.invalid", "", "");
		MainWindow m = connect();
		int flags = m.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) == 0);
		m.findViewById(R.id.keyLogger).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		shadowOf(Looper.getMainLooper()).idle();
		Vibrator vibrator = (Vibrator) m.getSystemService(Context.VIBRATOR_SERVICE);
		// A key-down vibrates for 30 ms, because fbVibra defaults to true.
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void unknownHostShowsAnErrorThatClosesTheWindow() {
		// With storage mounted, the missing skin "Gone" produces the skin toast before the host
		// error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DefaultSkinName", "Gone").commit();
		Host.addProfile("Nowhere", "nohost.invalid", "", "");
		MainWindow m = connect();
		assertEquals(m.getString(R.string.unable_to_open_skin_directory), ShadowToast.getTextOfLatestToast());
		Host.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.cant_find_host), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m.isFinishing());
	}
}
