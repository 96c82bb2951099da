package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Full-screen remote panel for one profile. It switches on the profile's radio if needed, connects
 * through GComm and logs in. It then shows the player title and sends keys and typed text to the
 * server.
 */
public class MainWindow extends Activity {

	/**
	 * First byte of the frame that carries typed text; the test server reports it as "frame 25
	 * text".
	 */
	public static final byte TEXT_FRAME = 25;

	String Address;
	String Password;
	String Name;
	int Panel;
	long ProfileId;
	boolean isBT;
	boolean fbVibra;
	boolean fbSound;
	boolean disableWiFiOnExit = false;
	boolean disableBtOnExit = false;
	boolean EchoAnswered = false;

	GComm comm = null;
	RadioManager radio = null;
	SharedPreferences prefs;
	TextView TitleLabel;
	KeyLogger keyLogger;
	LinearLayout AppletsLayout;
	MediaPlayer click = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("bkOn", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (prefs.getBoolean("bkDisLock", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		fbVibra = prefs.getBoolean("fbVibra", true);
		fbSound = prefs.getBoolean("fbSound", false);
		if (fbSound)
			click = MediaPlayer.create(this, R.raw.click1);

		setContentView(R.layout.applets);

		// The intent must carry these extras. With none, arg is null and onCreate throws. Address
		// is used unchecked in StartConnection.
		Bundle arg = getIntent().getExtras();
		Address = arg.getString("GRemoteProIP");
		Password = arg.getString("GRemoteProPassword");
		Name = arg.getString("GRemoteProName");
		Panel = arg.getInt("GRemoteProPanel", 0);
		ProfileId = arg.getLong("GRemoteProProfileId", -1);

		TitleLabel = (TextView)findViewById(R.id.ex_list_title);
		AppletsLayout = (LinearLayout)findViewById(R.id.AppletsLayout);
		keyLogger = (KeyLogger)findViewById(R.id.keyLogger);
		keyLogger.setHendler(KeyHandler);
		// Tells the KeyLogger whether a hardware keyboard is open, read once at creation.
		keyLogger.setHwKeyboardOpened(getResources().getConfiguration().hardKeyboardHidden
				== Configuration.HARDKEYBOARDHIDDEN_NO);
		keyLogger.requestFocus();

		// Tapping the panel shows the soft keyboard
		AppletsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(keyLogger, InputMethodManager.SHOW_FORCED);
			}
		});

		// LoadSkin needs Panel and AppletsLayout, so it runs after both are set.
		LoadSkin();
		StartConnection();
	}

	private void ShowToast(String st) {
		Toast.makeText(this, st, Toast.LENGTH_SHORT).show();
	}

	/** Shows the panel of the DefaultSkinName skin, or of the built-in one */
	private void LoadSkin() {
		String skin = prefs.getString("DefaultSkinName", getString(R.string.default_skin));
		if (!skin.equals(getString(R.string.default_skin))) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				ShowToast(getString(R.string.unable_load_skin_sd_not_mounted));
			} else {
				// Takes the first readable file named after the panel number. For example, Panel 2
				// tries 2.png, 2.PNG, 2.jpg and 2.JPG.
				File d = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galbevex.gremotepro2/skins/" + skin);
				String[] ext = { ".png", ".PNG", ".jpg", ".JPG" };
				for (int k = 0; k < ext.length; k++) {
					File f = new File(d, Panel + ext[k]);
					if (f.exists() && f.isFile() && f.canRead()) {
						AppletsLayout.setBackgroundDrawable(Drawable.createFromPath(f.getAbsolutePath()));
						return;
					}
				}
				// A missing or unreadable skin falls through to the built-in skin below.
				ShowToast(getString(R.string.unable_to_open_skin_directory));
			}
		}
		// Built-in skin picked by the screen size, as in SkinsPreview
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		String skinSet;
		// Only exact pixel sizes match, in either orientation, and any other screen gets "nexus".
		// For example, 480x854 with Panel 0 loads drawable droid0.
		if ((dm.heightPixels == 854 && dm.widthPixels == 480)
				|| (dm.heightPixels == 480 && dm.widthPixels == 854))
			skinSet = "droid";
		else if ((dm.heightPixels == 320 && dm.widthPixels == 240)
				|| (dm.heightPixels == 240 && dm.widthPixels == 320))
			skinSet = "small";
		else if ((dm.heightPixels == 480 && dm.widthPixels == 320)
				|| (dm.heightPixels == 320 && dm.widthPixels == 480))
			skinSet = "magic";
		else
			skinSet = "nexus";
		// An unknown drawable name gives id 0, which leaves the panel without a background.
		AppletsLayout.setBackgroundResource(getResources().getIdentifier(skinSet + Panel, "drawable", getPackageName()));
	}

	/** Switches the radio on where needed, then connects */
	private void StartConnection() {
		// A valid Bluetooth MAC selects Bluetooth, and anything else is treated as a network
		// address.
		isBT = BluetoothAdapter.checkBluetoothAddress(Address);
		boolean ManageWiFiPower = prefs.getBoolean("bkWiFiPwrMan", true);
		// Only local network addresses touch WiFi, as in the widget
		if (!Address.equalsIgnoreCase("auto")
				&& !Address.startsWith("192.")
				&& !Address.startsWith("172.")
				&& !Address.startsWith("10.")) {
			ManageWiFiPower = false;
		}
		radio = new RadioManager(this, radioHandler, 60);
		// The exit flags are set only for a radio this activity turns on, so onDestroy never turns
		// off one the user had on. If no radio needs switching on, it connects at once.
		if (isBT && !radio.isBtEnabled()) {
			disableBtOnExit = true;
			radio.EnableBt();
		} else if (!isBT && ManageWiFiPower && !radio.isWifiEnabled()) {
			disableWiFiOnExit = true;
			radio.EnableWiFi();
		} else
			ConnectGComm();
	}

	Handler radioHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Any other result from RadioManager means the radio is up, so it connects.
			case RadioManager.FRadioState.RES_TIMEOUT:
				ShowToast(getString(R.string.connection_timeout));
				finish();
				break;
			case RadioManager.FRadioState.RES_CANCEL:
				ShowToast(getString(R.string.operation_canceled));
				finish();
				break;
			default:
				ConnectGComm();
			}
		}
	};

	private void ConnectGComm() {
		// Both StartConnection and radioHandler lead here. The guard keeps a second GComm from
		// starting, and keeps a connection from opening while the activity finishes.
		if (isFinishing() || comm != null)
			return;
		TitleLabel.setText(String.format(getString(R.string.connecting_to), Name));
		comm = new GComm(Address, Name, OnGCommReceive);
		comm.start();
		// The first ping goes out one second after the connection starts.
		OnGCommReceive.postDelayed(Pinger, 1000);
	}

	// Pings the server each second until it answers, as the widget's UPDATE does
	Runnable Pinger = new Runnable() {
		public void run() {
			// The loop stops once an answer arrives, or once onDestroy has cleared comm.
			if (comm != null && !EchoAnswered) {
				comm.SendEchoPing();
				OnGCommReceive.postDelayed(this, 1000);
			}
		}
	};

	// Handle messages from network
	Handler OnGCommReceive = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes come from GComm. Only 105 carries a packet, and unknown codes are
			// ignored.
			switch (msg.what) {
			case 105:
				DataReceived((DatagramPacket)msg.obj);
				break;
			case 116:
				ShowError(getString(R.string.cant_initialize_communication));
				break;
			case 117:
				ShowError(getString(isBT ? R.string.cant_connect_over_bluetooth : R.string.cant_connect_to_server));
				break;
			case 120:
				ShowError(getString(R.string.cant_find_host));
				break;
			case 151:
				ShowError(getString(R.string.cant_find_bluetooth_adapter));
				break;
			case 152:
				ShowError(getString(R.string.wrong_bluetooth_address));
				break;
			}
		}
	};

	private void ShowError(String text) {
		// No dialog is shown once the activity is finishing.
		if (isFinishing())
			return;
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.error_string))
		.setMessage(text)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setCancelable(false)
		.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.show();
	}

	// GComm parser
	public void DataReceived(DatagramPacket packet) {
		byte[] buff = new byte[50];
		byte[] DataBuffer = packet.getData();
		int DataReaded = packet.getLength();

		// The first byte is the frame type.
		switch (DataBuffer[0]) {
		case 6: // EchoAck
		case 24: // Logged in
			// Every EchoAck or login reply sends the login again, and only 24 changes the title.
			EchoAnswered = true;
			if (DataBuffer[0] == 24)
				TitleLabel.setText(R.string.connected);
			SendLogin();
			break;
		case 21: // StartHash
			// The frame is answered only when it holds exactly 33 bytes: the type plus 32. The
			// reply is 22 followed by the 32-byte hash, also 33 bytes.
			if (DataReaded == 33) {
				buff[0] = 22; // FinishHash
				byte[] btmp = comm.GenerateHashedPass(DataBuffer, Password);
				for (int k = 0; k < 32; k++)
					buff[k + 1] = btmp[k];
				comm.Send(buff, 33);
			}
			break;
		case 23: // Wrong password
			AskPassword();
			break;
		case 36: // DEMO
			ShowToast(getString(R.string.this_is_a_demo_version));
			break;
		case 37: // Server is swithing down
			ShowToast(getString(R.string.server_is_going_to_shutdown));
			finish();
			break;
		case 100: // Player title
			try {
				// The title is the UTF-8 text after the type byte, so a 1-byte frame gives an
				// empty title. This decoder reports malformed input instead of replacing it.
				TitleLabel.setText(Charset.forName("UTF-8").newDecoder()
						.decode(ByteBuffer.wrap(DataBuffer, 1, DataReaded - 1)).toString());
			} catch (CharacterCodingException e) {
				TitleLabel.setText(R.string.unable_to_decode_track_name);
			}
			break;
		default:
			break;
		}
	}

	// Send my version and the list request to server, the same as the widget does
	void SendLogin() {
		byte[] VersionBuff = new byte[6];
		VersionBuff[0] = 0x14;
		VersionBuff[1] = 1;
		VersionBuff[2] = 6;
		VersionBuff[3] = 3;
		VersionBuff[4] = 10;
		comm.Send(VersionBuff, 5);
		byte[] buff = new byte[2];
		// The list request sends both of its bytes.
		buff[0] = 106; // ListReq
		buff[1] = 0; // Non compatible
		comm.Send(buff, 2);
	}

	/** Asks for the profile's password, stores it and logs in again */
	private void AskPassword() {
		final View dlg = getLayoutInflater().inflate(R.layout.input_dialog, null);
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.error_string))
		.setView(dlg)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The new password replaces the profile's stored one, and the login is sent again
				// only while a connection exists.
				Password = ((EditText)dlg.findViewById(R.id.password_text)).getText().toString();
				ProfileProvider db = new ProfileProvider(MainWindow.this);
				db.open();
				db.updatePassword(ProfileId, Password);
				db.close();
				if (comm != null)
					SendLogin();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.show();
	}

	// Keys and text from the KeyLogger go to the server
	Handler KeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (comm == null)
				return;
			if (msg.what == 75) {
				KeyEvent event = (KeyEvent)msg.obj;
				byte[] KeyBuff = new byte[5];
				// Key frame: 2 for down or 3 for up, then 'A', 0, and the key code high byte then
				// low byte. For example, KEYCODE_A (29) gives 0x00, 0x1D. Feedback happens only on
				// key down.
				KeyBuff[0] = (byte)(event.getAction() == KeyEvent.ACTION_UP ? 3 : 2);
				KeyBuff[1] = (byte)'A';
				KeyBuff[2] = 0;
				KeyBuff[3] = (byte)(event.getKeyCode() >> 8);
				KeyBuff[4] = (byte)event.getKeyCode();
				comm.Send(KeyBuff, 5);
				if (KeyBuff[0] == 2)
					Feedback();
			}
			if (msg.what == 76) {
				byte[] text = ((String)msg.obj).getBytes(Charset.forName("UTF-8"));
				// Text is capped at 200 UTF-8 bytes, so a frame is at most 201 bytes.
				int len = Math.min(text.length, 200);
				byte[] TextBuff = new byte[len + 1];
				TextBuff[0] = TEXT_FRAME;
				System.arraycopy(text, 0, TextBuff, 1, len);
				comm.Send(TextBuff, len + 1);
				Feedback();
			}
		}
	};

	private void Feedback() {
		if (fbVibra)
			((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
		if (click != null)
			click.start();
	}

	@Override
	public void onPause() {
		// GComm lets the connection go while paused and logs in again on resume.
		if (comm != null)
			comm.Paused(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (comm != null)
			comm.Paused(false);
	}

	@Override
	public void onDestroy() {
		if (comm != null) {
			// Tell server that we are going to disconnect
			byte[] CloseMsgBuff = new byte[5];
			// The close frame is one byte, 17, and is sent before the connection stops. Clearing
			// comm also ends the Pinger loop.
			CloseMsgBuff[0] = 17;
			comm.Send(CloseMsgBuff, 1);
			comm.StopServer();
			comm = null;
		}
		// These only turn off a radio that StartConnection turned on.
		if (disableBtOnExit)
			radio.DisableBt(true);
		if (disableWiFiOnExit)
			radio.DisableWiFi(true);
		if (click != null)
			click.release();
		super.onDestroy();
	}
}
