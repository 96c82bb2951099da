/*
 * Shows the start screen where the user cycles through saved connection profiles, opens the remote
 * window for the chosen one, sends a wake packet, or toggles Bluetooth and Wi-Fi. Each onResume
 * reloads profiles from ProfileProvider into ServerList and ServerLabels, two lists filled
 * together so one index fits both, then restores or picks the selection. ProfileSelectedIndex is
 * the shared state behind the arrows, the labels, the wake button and the connect action, with -1
 * meaning no profile. A daemon timer posts a message every 500 ms to radioHandler, which refreshes
 * the radio icons on the UI thread while the screen is not paused.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Welcome extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Index into both ServerList and ServerLabels; -1 means nothing is selected, which Go2Applet
	 * answers by offering to create a profile.
	 */
	private int ProfileSelectedIndex = -1;
	
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onMenuItemSelected.
	 */
	public static final int WIFI_ID = 3;
	public static final int BT_ID = 4;

	
	/**
	 * Id of the status bar notification that onResume cancels.
	 */
	private static final int NOTIFY_GREMOTE_ID = 14654;
	
	TextView ComboEdit;	
	ImageView ComboLeft;
	ImageView ComboRight;
	TextView ConnectButton;
	TextView WolButton;
	TextView ExitButton;
	TextView SettingsButton;
	/**
	 * Set in onPause and cleared in onResume; the timer task and UpdateRadioState both check it so
	 * icons are not refreshed while the screen is hidden.
	 */
	boolean isPaused;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Built on the UI thread so that messages posted from the Timer thread run
        // UpdateRadioState on the main thread; the message contents are ignored.
        radioHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				UpdateRadioState();
			}       	
        };        
        radio = new RadioManager(this, radioHandler, 60);
        setContentView(R.layout.welcome);
        
        ConnectButton = (TextView)findViewById(R.id.id_welcome_connect);
        WolButton = (TextView)findViewById(R.id.id_wol_button);
        ComboEdit = (TextView)findViewById(R.id.id_welcome_cbedit);
        ComboLeft = (ImageView)findViewById(R.id.id_welcome_cbleft);
        ComboRight = (ImageView)findViewById(R.id.id_welcome_cbright);
        ExitButton = (TextView)findViewById(R.id.id_welcome_exit);
        SettingsButton = (TextView)findViewById(R.id.id_welcome_settings);
        ComboEdit = (TextView)findViewById(R.id.id_welcome_cbedit);
  
        ServerList = new ArrayList<ServerInfo>();
    	ServerLabels = new ArrayList<String>();        
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        ConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Go2Applet();
				
			}
        });
        WolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only reachable when visible, and UpdateProfileLabel shows this button only for a
				// selected profile whose mac has at least 12 characters.
				ServerInfo s = ServerList.get(ProfileSelectedIndex);
				WOL wol = new WOL(s.address, s.mac);
				wol.SendMagic();
				ShowToast(getString(R.string.welcome_magic_packet_has_been_sent));
			}
        });
        ComboLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The size check leaves the index untouched when there are no profiles; otherwise
				// it wraps, so with 3 labels, index 0 steps to -1 and becomes 2.
				if (ServerLabels.size() > 0) {
					ProfileSelectedIndex--;
					if (ProfileSelectedIndex < 0)
						ProfileSelectedIndex = ServerLabels.size()-1;
					UpdateProfileLabel();				
				}
			}
        });
        ComboRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ServerLabels.size() > 0) {
					// Wraps forward: with 3 labels, index 2 steps to 3 and becomes 0.
					ProfileSelectedIndex++;
					if (ProfileSelectedIndex >= ServerLabels.size())
						ProfileSelectedIndex = 0;
					UpdateProfileLabel();				
				}
			}
        });
        ExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Exit();
				
			}
        });
        SettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OpenSettingsWindow();
				
			}
        });
        // Daemon timer, first run after 500 ms and then every 500 ms; onDestroy cancels it.
        radioTimer = new Timer(true);
		radioTimer.scheduleAtFixedRate(doTimerTask, 500, 500);
    }

   @Override
	public void onPause () {
	   isPaused = true;
	   debug("onPause");
	   super.onPause();
	}	
	
   private void ShowToast(String st) {
	   Toast toast = Toast.makeText(this, st, Toast.LENGTH_SHORT);
	   toast.show();
   }

	private final void OpenSettingsWindow() {
		startActivity(new Intent(this, Settings.class));
	}
   private final void Exit() {
	   finish();
   }	
	
	public void Go2Applet() {
		// The OK button opens AddProfileForm; when the user comes back, onResume reloads the list
		// and can select the new profile.
		if (ProfileSelectedIndex < 0) {
		new AlertDialog.Builder(this)
        .setTitle(getString(R.string.warning))
        .setMessage(getString(R.string.welcome_please_define_new_profile))
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
                startActivity(new Intent(Welcome.this, AddProfileForm.class));
                }
            })
         .show();			
		}
		else {
			// The extras carry the chosen profile's address, password, name and id; the panel,
			// radio state and end-call extras are always sent as 0, -1 and 0.
			Intent i = new Intent(this, MainWindow.class);	
			ServerInfo s = ServerList.get(ProfileSelectedIndex);
			i.putExtra("GRemoteProIP", s.address);
			i.putExtra("GRemoteProPassword", s.password);
			i.putExtra("GRemoteProName", s.name);
			i.putExtra("GRemoteProPanel", 0);	
			i.putExtra("GRemoteProProfileId", s.id);
			i.putExtra("GRemoteProRadioState", -1);
			i.putExtra("GRemoteProEndCall", 0);
		    
		    startActivity(i);
		}
	}
	
	void debug(String text) {
	}
	@Override
	public void onResume() {
		debug("onResume");
		isPaused = false;
		// Remove notification from SYSTEM TOP PANEL
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFY_GREMOTE_ID);
		
		// Disconnect all music widgets
    	DisconnectAllWidgets();
    	// Stays 0 if the package lookup fails, and the verCode > 0 test then skips the changelog
    	// and keeps the stored version.
    	int verCode = 0;
		try {
			verCode = getPackageManager().getPackageInfo("com.galbevex.gremotepro2", 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences settings = getSharedPreferences("GRemotePreferencesFile", MODE_PRIVATE);
		int lastVer = settings.getInt("LastInstalledVersion", 0);
		// On first run the stored value is 0, so with version code 5 the code saves 5 and shows
		// the changelog; later resumes find 5 == 5 and skip it. The new version is saved before
		// the changelog is shown.
		if (verCode > 0 && lastVer != verCode) {
			SharedPreferences.Editor verEditor = settings.edit();
			verEditor.putInt("LastInstalledVersion", verCode);
			verEditor.commit();
			Changelog log = new Changelog(this);
			log.show();
		}		
		
    	
		// Restores the selection after reloading. If the list shrank from 4 to 2 with index 3, the
		// clamp gives 1, old_id 3 is out of range, so the default profile is used if one exists,
		// otherwise 1 stays. With an empty list the index ends at -1.
		int old_id = ProfileSelectedIndex;
		int default_id = fillData();
		if (ProfileSelectedIndex >= ServerList.size())
			ProfileSelectedIndex = ServerList.size() - 1;
		if (old_id != -1 && old_id < ServerList.size())
			ProfileSelectedIndex = old_id;
		else
		if (default_id != -1)
			ProfileSelectedIndex = default_id;
		UpdateProfileLabel();
		UpdateRadioState();
		super.onResume();
	}
	/**
	 * Reads the current enabled state from radio on every call; does nothing while paused or
	 * before radio exists.
	 */
	private void UpdateRadioState() {
		// Update information about RADIO ICONS
		ImageView i = (ImageView)findViewById(R.id.welcome_bt);
		if (!isPaused && radio != null) {
			if (radio.isBtEnabled()) {
				i.setImageResource(R.drawable.bt_on);
			}
			else {
				i.setImageResource(R.drawable.bt_off);
			}
			i = (ImageView)findViewById(R.id.welcome_wifi);
			if (radio.isWifiEnabled()) {
				i.setImageResource(R.drawable.wifi_on);
			}
			else {
				i.setImageResource(R.drawable.wifi_off);
			}
			debug("UpdateRadioState");
		}
	}
	/**
	 * Looks up the same index in both lists; any index other than -1 must be within range, which
	 * the wrap logic and onResume keep true.
	 */
	private void UpdateProfileLabel() {
		ServerInfo si = null;
		
		if (ProfileSelectedIndex != -1)
			si = ServerList.get(ProfileSelectedIndex);
		if (ProfileSelectedIndex != -1 && ServerLabels.size() > 0)
			ComboEdit.setText(ServerLabels.get(ProfileSelectedIndex));
		else
			ComboEdit.setText(getString(R.string.welcome_no_profile));
		if (si != null && si.mac.length() >= 12)
			WolButton.setVisibility(View.VISIBLE);
		else
			WolButton.setVisibility(View.INVISIBLE);
	}

    
    /**
     * The what and obj values are never read by radioHandler; only the arrival of a message
     * matters.
     */
    private TimerTask doTimerTask = new TimerTask() {
        @Override
        public void run() {
        	if (!isPaused) {
                Message msg = new Message();
                msg.what = 144;
                msg.obj = 0;
                radioHandler.sendMessage(msg);
            }        	
        }
    };	    
    
    /**
     * Binds to MusicWidgetService, auto-creating it if needed. On connect it asks the service to
     * disconnect when it is configured, then unbinds from inside the callback, so each call holds
     * the binding only briefly.
     */
    private void DisconnectAllWidgets() {
    	ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				debug("onServiceConnected");
				MusicWidgetService.IMusicServiceBinder myService = (MusicWidgetService.IMusicServiceBinder)service;
				if (myService.isConfigured()) {
					debug("DisconnectFromServer");
					myService.DisconnectFromServer();
				}
				unbindService(this);
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}    	
		};
    	Intent i = new Intent();
    	i.setClassName("com.galbevex.gremotepro2", MusicWidgetService.class.getName());
        // unbound in onServiceConnected, once the widgets are disconnected
        bindService(i, conn, Context.BIND_AUTO_CREATE);
    }	    
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items go into group 0 with order 0 and have no other handling than their ids.
        super.onCreateOptionsMenu(menu) ; 
        menu.add(0, BT_ID, 0, R.string.toggle_bt).setIcon(R.drawable.ic_menu_bt); 
        super.onCreateOptionsMenu(menu) ; 
        menu.add(0, WIFI_ID, 0, R.string.toggle_wifi).setIcon(R.drawable.ic_menu_wifi); 
	    return true; 
	    } 	

	@Override 
    public boolean onMenuItemSelected(int featureId, MenuItem item) { 	    
	    boolean result = true;
	    
	    // Returns true for the two radio items; any other item is passed to the superclass and its
	    // result returned.
	    switch (item.getItemId()) {		    
	    case WIFI_ID:
	    	ToggleWiFi();
	    	break;
	    case BT_ID:
	    	ToggleBT();
	    	break;
	    default:
	    	result = super.onMenuItemSelected(featureId, item);
	    }
        return result; 
    } 
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	RadioManager radio = null;
	Handler radioHandler;
	Timer radioTimer = null;
	ArrayList<ServerInfo> ServerList;
	ArrayList<String> ServerLabels;

	@Override
	public void onDestroy() {
		debug("onDestroy");
		// Cancel stops further runs and purge drops the cancelled task from the queue; after this
		// radioTimer is null.
		radioTimer.cancel();
		radioTimer.purge();
		radioTimer = null;
		super.onDestroy();
	}
	   
	private void ToggleWiFi() {
		// A manager that is still alive is stopped before a new one replaces it; the new one reads
		// the current Wi-Fi state and switches it the other way.
		if (radio != null && radio.isAlive()) {
			radio.Stop();
		}
		radio = new RadioManager(Welcome.this, radioHandler, 10);
		if (radio.isWifiEnabled())
			radio.DisableWiFi(false);
		else
			radio.EnableWiFi();
	}
	private void ToggleBT() {
		// Same replacement as ToggleWiFi, but flips Bluetooth.
		if (radio != null && radio.isAlive()) {
			radio.Stop();
		}
		radio = new RadioManager(Welcome.this, radioHandler, 10);
		if (radio.isBtEnabled()) 
			radio.DisableBt(false);
		else
			radio.EnableBt();
	}	
	/** Fill data to List Server and List String objects, 
	 *  Returns list index of the default profile, or -1 if none */
    private int fillData() {
		// res is taken from ServerLabels.size() before the row is added, so it equals that row's
		// new index; if several rows have "YES" in column 4, the last one wins.
		int res = -1;
    	ProfileProvider db = new ProfileProvider(this);
    	ServerList.clear();
    	ServerLabels.clear();
    	db.open();
    	Cursor c = db.getProfiles();
        if (c.moveToFirst()) {
          do {
        	  if (c.getString(4).compareTo("YES")==0) res = ServerLabels.size();
        	  ServerList.add(new ServerInfo(c.getLong(0), c.getString(1), c.getString(2), c.getString(5), c.getString(3), c.getString(4)));
        	  String label = null;
        	  // If column 2 holds a valid Bluetooth address the label is tagged BT, otherwise IP.
        	  if (BluetoothAdapter.checkBluetoothAddress(c.getString(2)))
        	  	label = String.format("%s (BT:%s)", c.getString(1), c.getString(2));
        	  else
        		label = String.format("%s (IP:%s)", c.getString(1), c.getString(2));
        	  // Labels over 24 characters are cut to 22 and given "...", so a 30-character label
        	  // becomes 25 characters.
        	  if (label.length() > 24)
        		  ServerLabels.add(label.substring(0, 22) + "...");
        	  else
        	      ServerLabels.add(label);
          } while (c.moveToNext());
        }
        // Closes the cursor before the database that produced it.
        c.close();
        db.close();     	    	
    	return res;
    }
}
