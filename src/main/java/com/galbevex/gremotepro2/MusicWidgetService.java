/*
 * Runs a home-screen music widget that remote-controls a media player on a server reached over
 * WiFi or Bluetooth through GComm. Each widget click or timed UPDATE arrives as an intent in
 * onStart, which may connect, disconnect or send a player command, and then rebuilds every button
 * and the title from the shared WidgetState. Server packets come back through the OnGCommReceive
 * handler into DataReceived, which resets TimeOutCounter and updates the track text, position and
 * WidgetState that the next redraw shows. ConnectGComm has to run before any command goes out,
 * because every send is dropped while comm is null. A phone-state listener also pauses playback on
 * a ringing call and resumes it afterwards.
 */
package com.galbevex.gremotepro2;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

public class MusicWidgetService extends Service {
    /**
     * Intent actions the widget's pending intents carry. Every one except UPDATE starts with
     * "GW_", and onStart uses that prefix to tell player commands from refresh ticks.
     */
    public static final String UPDATE = "UPDATE";
	public static final String CMD_PLAY = "GW_PLAY";
	public static final String CMD_PAUSE = "GW_PAUSE";
	public static final String CMD_STOP = "GW_STOP";
	public static final String CMD_CONNECT = "GW_CONNECT";
	public static final String CMD_DISCONNECT = "GW_DISCONNECT";
	public static final String CMD_PREV = "GW_PREV";
	public static final String CMD_NEXT = "GW_NEXT";
	public static final String CMD_VOLUP = "GW_VOLUP";
	public static final String CMD_VOLDOWN = "GW_VOLDOWN";
	public static final String CMD_POWERDOWN = "GW_POWERDOWN";
	public static final String CMD_POWERUP = "GW_POWERUP";
	public static final String CMD_LIST = "GW_LIST";
	
    /**
     * Byte codes stored in WidgetState. onStart picks the button layout from them, and PLAYING and
     * PAUSED share one connected branch that differs only in the middle button and the title.
     */
    public class tWidgetState {
        public static final byte WS_DISCONNECTED = 4;
        public static final byte WS_PLAYING = 1;
        public static final byte WS_PAUSED = 2;
        public static final byte WS_STOPPED = 3;
        public static final byte WS_ENABLING_BT = 6;
        public static final byte WS_ENABLING_WIFI = 7;
        public static final byte WS_CONNECTING = 8;
        // Player is not running on server
        public static final byte WS_NOTRUNNING = 5;
    }
    
    /**
     * Set by ConnectGComm and cleared by DisconnectGComm. onStart only starts a new connection
     * while it is null, and GCommSend sends nothing while it is null.
     */
    GComm comm = null;
    boolean ManageWiFiPower = false;
    /**
     * Set only when this service itself switched the radio on, so DisconnectGComm turns off only a
     * radio it enabled.
     */
    boolean disableWiFiOnExit = false;
    boolean disableBtOnExit = false;
    private WifiManager mWm;
    /**
     * Counts UPDATE ticks since the last packet. DataReceived resets it to 0, and reaching 10
     * forces a disconnect. ConnectGComm sets it to -10 while a radio is being enabled, which gives
     * that wait twenty ticks.
     */
    int TimeOutCounter = 0;
    
	String Password = "";
	String Address = "";
	String Name;
	boolean Logged = false;
	
	/**
	 * Track length and position, which onStart splits into minutes and seconds with /60 and %60.
	 */
	int WinampTrackLen = 0;
	/**
	 * Scroll offset into the title text. It grows by one per UPDATE tick, and a new title or a
	 * disconnect resets it.
	 */
	int WinampRollPos = 0;
	int WinampTrackPos;
	String WinampTrack = "";
	/**
	 * True only while the last title packet meant playing. It adds the time to the scrolled title
	 * and makes each redraw advance WinampTrackPos.
	 */
	boolean WinampAddTime = false;
	String Title;
	
	// Is player start with big layout ?
	boolean WidgetBig = false;
	// Current widget state
	byte WidgetState = tWidgetState.WS_DISCONNECTED;

    /**
     * Static, so every instance shares it. onStart lowers it to 27 once a big-layout widget is
     * drawn.
     */
    public static int MAX_TITLE_LEN = 42;
    
    // Current appwidget id
    int mAppWidgetId;
    
    /**
     * Lets a bound client ask whether a widget profile has been chosen and force a disconnect.
     */
    public interface IMusicServiceBinder {
        boolean isConfigured();
        void DisconnectFromServer();
    }
    public class MusicServiceBinder extends Binder implements IMusicServiceBinder   {
        @Override
        public void DisconnectFromServer() {
            DisconnectGComm();
        }

        @Override
        public boolean isConfigured() {
            // getProfileId returns -1 when no profile id is stored, which counts as not
            // configured.
            return getProfileId() != -1;
        }
    }
    private MusicServiceBinder myMusicServiceBinder = new MusicServiceBinder();

    // Handle messages from network
    Handler OnGCommReceive = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Server sends us command / response
            if (msg.what == 105)
            {
                DatagramPacket packet = (DatagramPacket) msg.obj;
                DataReceived(packet);
            }

            // Bluetooth connection timeout
            if (msg.what == 18)
            {
            	debug("Bluetooth connection timeout!");
            }

            // Server connecting
            if (msg.what == 103)
            {
            	debug("Connecting...");
            }
        }
    };
    
    void debug(String text) {
    }

    /** Sets the button's image and, over it, its word: the string named as the image */
    private void setButton(RemoteViews remoteView, int button, int image) {
        Resources res = getResources();
        remoteView.setImageViewResource(button, image);
        remoteView.setTextViewText(res.getIdentifier(res.getResourceEntryName(button) + "_word", "id", getPackageName()),
                getString(res.getIdentifier(res.getResourceEntryName(image), "string", getPackageName())));
    }
    
    @Override
    public void onStart(final Intent intent, final int startId) {
        // A null intent carries no action or widget id, so there is nothing to do.
        if (intent == null){
            super.onStart(intent, startId);
            return;
        }
        final String Command = intent.getAction();
        
        debug(Command + ", state: " + WidgetState + ", timeout: " + TimeOutCounter);
        
        final Bundle extras = intent.getExtras();
        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);
        // getAppWidgetInfo gives null for an id with no widget behind it; nothing is drawn in that
        // case.
        final AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(mAppWidgetId);
        if (appWidgetInfo == null) {
            super.onStart(intent, startId);
            return;
        }
        // The big layout has separate position and length views, so the scrolled title gets a
        // shorter limit. WidgetBig is only ever set to true in this class.
        if (appWidgetInfo.initialLayout == R.layout.music_widget_layout_big) {
        	WidgetBig = true;
        	MAX_TITLE_LEN = 27;
        }

        // Connect to GRemotePro server
        if (Command.equals(CMD_CONNECT) && comm == null)
        {
        	if (ConnectGComm()) {
        		MusicWidget.setAlarm(getApplicationContext(), mAppWidgetId, 1000);
        	}
        }

        // Disconnect from server
        if (Command.equals(CMD_DISCONNECT))
        	DisconnectGComm();

        // Play, Pause, Stop commands
        if (Command.contains("GW_"))
        	SendCommandToServer(Command);

        // Volume commands leave the widget unchanged
        if (Command.equals(CMD_VOLUP) || Command.equals(CMD_VOLDOWN)) {
        	return;
        }
       
        // An UPDATE tick advances the scroll and the timeout counter, pings a live connection, and
        // finishes a radio-enabling wait once the radio is up.
        if (Command.equals(UPDATE)) {
            WinampRollPos ++;
            TimeOutCounter ++;
            // Connection status
            if (comm != null) {
                // Ping server
                comm.SendEchoPing();

                // Bluetooth
            	if (isBTConnection()) {
            		// Connected after bluetooth start
                	if (TimeOutCounter < 0 && comm.mBluetoothAdapter.isEnabled()) {
                		WidgetState = tWidgetState.WS_CONNECTING;
                		TimeOutCounter = 0;
                		debug("BT -> Enabled");
                		comm.start();
                	}
                	// Connection not established
                	if (TimeOutCounter % 3 == 0 && !comm.mBluetoothAdapter.isEnabled()) {
                		debug("bluetooth not enabled - trying again...");
                		comm.mBluetoothAdapter.enable();
                	}
            	} else {
            		// WiFi
            		if (TimeOutCounter < 0 && mWm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                		WifiInfo wi = mWm.getConnectionInfo();
                		String ssid = null;
                		try {
                			ssid = wi.getBSSID();
                		} catch (Exception e) {}
                		// With no BSSID yet, the wait continues on later ticks under the
                		// connecting_to_ap title set just below.
                		if (ssid != null && ssid.length() > 0) {
                    		WidgetState = tWidgetState.WS_CONNECTING;
                    		TimeOutCounter = 0;
                    		debug("WiFi -> Enabled");
                    		comm.start();
                		}
                		Title = getString(R.string.connecting_to_ap);
                	}
            	}
            }
            // From 0, ten ticks with no packet disconnect; from the -10 wait it takes twenty. When
            // DataReceived has set 10 for a demo, shutdown or wrong password, the next tick makes
            // 11. That disconnects without this timeout toast, since the reason was already shown.
            if (TimeOutCounter >= 10) {
            	DisconnectGComm();
            	if (TimeOutCounter == 10)
            		Toast.makeText(this, R.string.connection_timeout_disconnected, Toast.LENGTH_SHORT).show();
            }
        }

        final RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), appWidgetInfo.initialLayout);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        String WinampTitle = "";
        String Time = "--:--", Pos = "--:--";
        
        // Prepare winamp title slider text
        if (WinampTrack.length() > 0) {
            String titleleng;
            if (WinampAddTime) {
                // Prepare winamp track time
                int MinLeng = this.WinampTrackLen / 60;
                int SecLeng = this.WinampTrackLen % 60;
                Time = String.format("%d:%02d", MinLeng, SecLeng);

                int Minutes = this.WinampTrackPos / 60;
                int Seconds = this.WinampTrackPos % 60;
                Pos = String.format("%d:%02d", Minutes, Seconds);

                // The big layout shows Pos and Time in their own views, so only the small layout
                // puts them inside the scrolled text.
                if (WidgetBig) {
                    titleleng = WinampTrack + " *** ";
                } else {
                    titleleng = WinampTrack + " " + Pos + "/" + Time + " *** ";
                }
                // Moves the local clock forward on each redraw, so the position keeps running
                // between position packets.
                WinampTrackPos ++;
            } else
                titleleng = WinampTrack;

            // Rotates the text by WinampRollPos and cuts it to the limit. For example, "ABCDEFGH"
            // with offset 3 becomes "DEFGH" + "ABC", and with a limit of 4 shows "DEFG". When the
            // offset passes the end it restarts at 1.
            if (titleleng.length() > MAX_TITLE_LEN)
            {
                if (WinampRollPos > titleleng.length()) WinampRollPos = 1;
                WinampTitle = titleleng.substring(WinampRollPos, titleleng.length());
                WinampTitle += titleleng.substring(0, WinampRollPos);
                if (WinampTitle.length() > MAX_TITLE_LEN)
                	WinampTitle = WinampTitle.substring(0, MAX_TITLE_LEN);
            } else {
                // Text that fits drops its last four characters. With the time appended, that
                // removes " ***" and leaves the trailing space.
                WinampTitle = titleleng.substring(0, titleleng.length() - 4);
            }
        }

        // Setup widget
        // Disconnected
        boolean connecting = false;
        // Disconnected: only connect and the profile list are offered, and the position is
        // cleared.
        if (WidgetState == tWidgetState.WS_DISCONNECTED) {
            Title = getString(R.string.title_not_connected);
            WinampTrackPos = 0;
            remoteView.setOnClickPendingIntent(R.id.widget_button1,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_CONNECT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button5,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_LIST, mAppWidgetId));
            setButton(remoteView, R.id.widget_button5, R.drawable.music_list);
            setButton(remoteView, R.id.widget_button1, R.drawable.music_connect);
            remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
            if (WidgetBig) {
                remoteView.setViewVisibility(R.id.widget_button6, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.widget_button7, View.INVISIBLE);
            }
            MusicWidget.setAlarm(getApplicationContext(), mAppWidgetId, -1);
        // Connecting
        } else if (WidgetState == tWidgetState.WS_CONNECTING) {
        	// Falls back to the plain connecting text when the localized format has no %s, so
        	// String.format always gets a usable pattern.
        	String fmt = getString(R.string.connecting_to);
        	if (fmt == null || !fmt.contains("%s"))
                Title = getString(R.string.connecting);
        	else
                Title = String.format(fmt, Name);
        	
        	connecting = true;
        	
        	debug(Title);
        	
            remoteView.setOnClickPendingIntent(R.id.widget_button1,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_DISCONNECT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button5,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_LIST, mAppWidgetId));
            setButton(remoteView, R.id.widget_button1, R.drawable.music_disconnect);
            setButton(remoteView, R.id.widget_button5, R.drawable.music_list);
            remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
            if (WidgetBig) {
                remoteView.setViewVisibility(R.id.widget_button6, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.widget_button7, View.INVISIBLE);
            }
        // Not running
        } else if (WidgetState == tWidgetState.WS_NOTRUNNING) {
            WinampTrackPos = 0;
            Title = getString(R.string.player_is_not_running);
            remoteView.setOnClickPendingIntent(R.id.widget_button1,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_DISCONNECT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button5,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_POWERUP, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button6,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_VOLDOWN, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button7,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_VOLUP, mAppWidgetId));
            setButton(remoteView, R.id.widget_button1, R.drawable.music_disconnect);
            setButton(remoteView, R.id.widget_button5, R.drawable.music_power_on);
            remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
            if (WidgetBig) {
                remoteView.setViewVisibility(R.id.widget_button6, View.VISIBLE);
                remoteView.setViewVisibility(R.id.widget_button7, View.VISIBLE);
            }
        // Stopped 
        } else if (WidgetState == tWidgetState.WS_STOPPED) {
            WinampTrackPos = 0;
            Title = getString(R.string.widget_stopped_text);
            remoteView.setOnClickPendingIntent(R.id.widget_button1,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_DISCONNECT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button2,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_PREV, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button3,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_PLAY, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button4,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_NEXT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button5,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_POWERDOWN, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button6,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_VOLDOWN, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button7,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_VOLUP, mAppWidgetId));
            setButton(remoteView, R.id.widget_button1, R.drawable.music_disconnect);
            setButton(remoteView, R.id.widget_button2, R.drawable.music_prev);
            setButton(remoteView, R.id.widget_button3, R.drawable.music_play);
            setButton(remoteView, R.id.widget_button4, R.drawable.music_next);
            setButton(remoteView, R.id.widget_button5, R.drawable.music_power_off);
            remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button2, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button3, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button4, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
            if (WidgetBig) {
                remoteView.setViewVisibility(R.id.widget_button6, View.VISIBLE);
                remoteView.setViewVisibility(R.id.widget_button7, View.VISIBLE);
            }
        // Lock connection widget
        } else if (WidgetState == tWidgetState.WS_ENABLING_BT || WidgetState == tWidgetState.WS_ENABLING_WIFI) {
        	connecting = true;
            remoteView.setOnClickPendingIntent(R.id.widget_button1,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_DISCONNECT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button5,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_LIST, mAppWidgetId));
            setButton(remoteView, R.id.widget_button1, R.drawable.music_disconnect);
            setButton(remoteView, R.id.widget_button5, R.drawable.music_list);
            remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button2, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button3, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button4, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
            if (WidgetBig) {
                remoteView.setViewVisibility(R.id.widget_button6, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.widget_button7, View.INVISIBLE);
            }
        // Connected - play, paused, playing
        } else {
            remoteView.setOnClickPendingIntent(R.id.widget_button1,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_DISCONNECT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button2,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_PREV, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button4,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_NEXT, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button5,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_STOP, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button6,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_VOLDOWN, mAppWidgetId));
            remoteView.setOnClickPendingIntent(R.id.widget_button7,
                    MusicWidget.makeControlPendingIntent(getApplicationContext(),
                            CMD_VOLUP, mAppWidgetId));
            setButton(remoteView, R.id.widget_button1, R.drawable.music_disconnect);
            setButton(remoteView, R.id.widget_button2, R.drawable.music_prev);
            setButton(remoteView, R.id.widget_button4, R.drawable.music_next);
            setButton(remoteView, R.id.widget_button5, R.drawable.music_stop);
            remoteView.setViewVisibility(R.id.widget_button1, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button2, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button3, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button4, View.VISIBLE);
            remoteView.setViewVisibility(R.id.widget_button5, View.VISIBLE);
            if (WidgetBig) {
                remoteView.setViewVisibility(R.id.widget_button6, View.VISIBLE);
                remoteView.setViewVisibility(R.id.widget_button7, View.VISIBLE);
            }

            if (WidgetState == tWidgetState.WS_PLAYING) {
                // Only the playing state shows the scrolled track title; paused shows fixed text.
                Title = WinampTitle;
                remoteView.setOnClickPendingIntent(R.id.widget_button3,
                        MusicWidget.makeControlPendingIntent(getApplicationContext(),
                                CMD_PAUSE, mAppWidgetId));
                setButton(remoteView, R.id.widget_button3, R.drawable.music_pause);
            } else {
                Title = getString(R.string.widget_paused_text);
                remoteView.setOnClickPendingIntent(R.id.widget_button3,
                        MusicWidget.makeControlPendingIntent(getApplicationContext(),
                                CMD_PLAY, mAppWidgetId));
                setButton(remoteView, R.id.widget_button3, R.drawable.music_play);
            }
        }

        // Right after a player command the text shows please_wait, until a later redraw puts Title
        // back. Connect, disconnect and list show Title at once.
        if (Command.contains("GW_") 
        		&& !Command.equals(CMD_LIST)
        		&& !Command.equals(CMD_DISCONNECT)
        		&& !Command.equals(CMD_CONNECT)) {
        	remoteView.setTextViewText(R.id.widget_textview, getString(R.string.please_wait));
        } else {
            remoteView.setTextViewText(R.id.widget_textview, Title);
        }

        // Setup progress bar
        if (WidgetBig) {
            remoteView.setTextViewText(R.id.widget_track_pos, Pos);
            remoteView.setTextViewText(R.id.widget_track_len, Time);
            // The bar's maximum is the track length and its progress the position, both in the
            // units the server sent. It is indeterminate while connecting.
            remoteView.setProgressBar(R.id.widget_progress_bar, this.WinampTrackLen, this.WinampTrackPos, connecting);
        }
 
        // Start dialog to select profile from profile list
        if (Command.equals(CMD_LIST)) {
        	// Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. The extras hand
        	// the chooser the current profile id and this widget's id.
        	final Intent select = new Intent(getApplicationContext(), ProfilesForm.class);
            select.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            select.putExtra("GRemoteProSelectWidgetComp", "Yes");
            select.putExtra("GRemoteProSelectWidgetProfileId", getProfileId());
            select.putExtra("GRemoteProWidgetId", mAppWidgetId);
            startActivity(select); 
        }
        
        // Pushed last, after every branch has filled remoteView, so the widget only ever gets a
        // complete layout.
        appWidgetManager.updateAppWidget(mAppWidgetId, remoteView);

        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
    	// WidgetBig is still false in a new instance, so this sets 42; onStart lowers the limit
    	// later if a big widget shows up.
    	Title = getString(R.string.title_not_connected);
    	debug("onCreate");
        if (WidgetBig)
        	MAX_TITLE_LEN = 27;
        else
        	MAX_TITLE_LEN = 42;
    	mWm = (WifiManager) getSystemService(WIFI_SERVICE);
    	// The call-state listener registered here is removed in onDestroy.
    	InitCallEvenlListener();
    }

    @Override
    public void onDestroy() {
    	debug("onDestroy");
        // Disconnecting first sends the close message and switches off any radio this service
        // enabled.
        DisconnectGComm();
        telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myMusicServiceBinder;
    }
   
    // Send command to server
    void SendCommandToServer(String cmd) {
        // Without a connection there is nowhere to send the command, so it is dropped.
        if (comm == null)
            return;
        // Five-byte frame: byte 0 changes between the two sends below, and byte 4 carries the
        // command code.
        byte[] CommandBuff = new byte[5];
        CommandBuff[0] = 2;
        CommandBuff[1] = (byte)'K';
        CommandBuff[2] = 0;
        CommandBuff[3] = 0;
        // onStart handles these actions locally, so they produce no frame.
        if (cmd.equals(CMD_CONNECT) || cmd.equals(CMD_DISCONNECT) || cmd.equals(CMD_LIST)) return;
        if (cmd.equals(CMD_PLAY)) CommandBuff[4] = 3;
        if (cmd.equals(CMD_PAUSE)) CommandBuff[4] = 4;
        if (cmd.equals(CMD_POWERUP)) CommandBuff[4] = 5;
        if (cmd.equals(CMD_POWERDOWN)) CommandBuff[4] = 6;
        if (cmd.equals(CMD_NEXT)) CommandBuff[4] = 7;
        if (cmd.equals(CMD_PREV)) CommandBuff[4] = 8;
        if (cmd.equals(CMD_STOP)) CommandBuff[4] = 9;
        // Volume commands put 4 in byte 1 and set their own bytes 2 and 3, leaving byte 4 at 0
        // instead of holding a code.
        if (cmd.equals(CMD_VOLDOWN)) {
            CommandBuff[1] = 4;
            CommandBuff[2] = (byte)0x84;
            CommandBuff[3] = (byte)0x82;
            CommandBuff[4] = 0;
        }
        if (cmd.equals(CMD_VOLUP)) {
            CommandBuff[1] = 4;
            CommandBuff[2] = 0;
            CommandBuff[3] = (byte)0xFF;
            CommandBuff[4] = 0;
        }
        // The same frame goes out twice, first with leading byte 2 and then with 3.
        // getTelephonyOverview sends its pause and play frames the same way.
        GCommSend(CommandBuff, 5);
        // Now second command
        CommandBuff[0] = 3;
        GCommSend(CommandBuff, 5);
    }

    // Send my version to server
    // Register myself as a client
    void SendVersionToServer() {
        // Marks the client as logged in and sends the first five bytes of the buffer. It runs on
        // both handshake paths in DataReceived.
        byte[] VersionBuff = new byte[6];
        Logged = true;
        VersionBuff[0] = 0x14;
        VersionBuff[1] = 1;
        VersionBuff[2] = 6;
        VersionBuff[3] = 3;
        VersionBuff[4] = 10;
        GCommSend(VersionBuff, 5);
    }

    private int getProfileId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns -1 when no widget profile has been stored.
        int DefaultId = prefs.getInt("WidgetProfileId", -1); 
        return DefaultId; 
    }

    private boolean isBTConnection() {
        // An address that parses as a Bluetooth MAC selects the Bluetooth path; anything else
        // takes the WiFi path.
        return BluetoothAdapter.checkBluetoothAddress(Address);
    }

    // Create socket and connect to server
    boolean ConnectGComm() {
    	// Returns true whenever a GComm was created, even if it still waits for a radio. It
    	// returns false when there is no stored profile or no row matches it.
    	boolean rc = false;
    	TimeOutCounter = 0;
    	
    	ProfileProvider db = new ProfileProvider(MusicWidgetService.this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // WiFi power management is on by default.
        ManageWiFiPower = prefs.getBoolean("bkWiFiPwrManWidget", true);
        debug("ManageWiFiPower:" + ManageWiFiPower);
		
		int DefaultId = getProfileId();
		
		if (DefaultId == -1) {
    		Toast.makeText(this, R.string.no_profiles_selected, Toast.LENGTH_SHORT).show();
		} else {
    		// Read user's selected profile settings
    		Name = "";
			db.open();
    		Cursor c = db.getProfiles();
        	// Scans every profile row; column 0 is the id, then name, address and password. If
        	// several rows share the id, the last one wins.
        	if (c.moveToFirst()) {
        		do {
        			if (c.getInt(0) == DefaultId) {
        				Name = c.getString(1);
        				Address = c.getString(2);
        				Password = c.getString(3);
        			}
        		} while(c.moveToNext());
        	}
        	// Tells apart "rows exist but none matched" from "no profiles at all" for the toast
        	// below.
        	boolean defined = c.getCount() > 0;
        	c.close();
	        db.close();
	        
	        // Disable wifi power management when the address is not a local network one
	        if (!Address.equalsIgnoreCase("auto") 
	        		&& !Address.startsWith("192.") 
	        		&& !Address.startsWith("172.")
	        		&& !Address.startsWith("10.")) {
	        	// Outside "auto" and the three listed prefixes, the service never switches WiFi on
	        	// or off. A Bluetooth address also fails these tests, but the Bluetooth path does
	        	// not use this flag.
	        	ManageWiFiPower = false;
	        }

        	// No matching row leaves Name empty, so no connection is made.
        	if (Name.length() == 0) {
        		if (defined)
        			Toast.makeText(this, R.string.no_profiles_selected, Toast.LENGTH_SHORT).show();
        		else
        			Toast.makeText(this, R.string.no_profiles_defined, Toast.LENGTH_SHORT).show();
        	} else {
                // Create network communication class
                // and register myself as OnReceive handler
                comm = new GComm(Address, Name, OnGCommReceive);
                TimeOutCounter = 0;
                // Starts as connecting, and is replaced below when a radio first has to be
                // switched on.
                WidgetState = tWidgetState.WS_CONNECTING;
                // Bluetooth connection
                if (isBTConnection()) {
                    // If Bluetooth is off, the service enables it and opens the -10 wait.
                    // comm.start is left to a later UPDATE tick that sees the adapter enabled.
                    if (!comm.mBluetoothAdapter.isEnabled()) {
	                    // Enable Bluetooth adapter
                    	comm.mBluetoothAdapter.enable();
	               		WidgetState = tWidgetState.WS_ENABLING_BT;
                		Title = getString(R.string.enabling_bluetooth);
	                    // Wait and retry to enable widget
	                	TimeOutCounter = -10;
	                	disableBtOnExit = true;
	                } else {
	                	disableBtOnExit = false;
	                	comm.start();
	                }
	            } else {
	            	// WiFi connection
	            	if (!ManageWiFiPower || mWm.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
	            		debug("Connectiong over network without touching WiFi");
	            		disableWiFiOnExit = false;
	            		comm.start();
	            	} else {
	            		debug("Enabling WiFi...");
	            		disableWiFiOnExit = true;
	            		WidgetState = tWidgetState.WS_ENABLING_WIFI;
	            		Title = getString(R.string.enabling_wifi);
	                	TimeOutCounter = -10;
	            		mWm.setWifiEnabled(true);
	            	}
	            }
                rc = true;
	        }
	    }
        return rc;
    }

    // Disconnect from server and close socket
    void DisconnectGComm() {
        if (comm != null)
        {
        	// Clearing the track data makes the next connection start with an empty title.
        	WinampRollPos = 0;
        	WinampAddTime = false;
        	WinampTrack = "";
        	debug("Stopping server...");
        	// Tell server that we are going to disconnect
            byte[] CloseMsgBuff = new byte[5];
            // The one-byte close message has to go out before StopServer and stop, while comm can
            // still send.
            CloseMsgBuff[0] = 17;
            GCommSend(CloseMsgBuff, 1);
            // Terminate server main thread here
            comm.StopServer();
            // Stop connection thread, disconnect and close socket
            comm.stop();
            // Disable bluetooth adapter
            if (isBTConnection()) {
            	// Only the radio this service enabled is switched off. WiFi also needs power
            	// management to still be allowed.
            	if (disableBtOnExit)
            		comm.mBluetoothAdapter.disable();
            } else if (ManageWiFiPower && disableWiFiOnExit) {
            	mWm.setWifiEnabled(false);
            }
            // Clearing comm lets the next CMD_CONNECT build a fresh connection and turns later
            // sends into no-ops.
            comm = null;
        }
        // Set even when there was no connection, so a timeout or disconnect tap always draws the
        // disconnected layout.
        WidgetState = tWidgetState.WS_DISCONNECTED;
    }

    // GComm parser
    public void DataReceived(DatagramPacket packet)
    {
        // A reply buffer of 50 bytes, enough for the 33-byte hash answer.
        byte[] buff = new byte[50];
        byte[] DataBuffer = packet.getData();
        int DataReaded = packet.getLength();

        // Reset timeout
        TimeOutCounter = 0;
        
        // Log to Server
        if (DataBuffer[0] == 0x06 && WidgetState == tWidgetState.WS_CONNECTING) { // EchoAck
        	debug("EchoAck - > ListReq");
            SendVersionToServer();
            buff[0] = 106; // ListReq
            buff[1] = 0; // Non compatible
            GCommSend(buff, 2);
        }

        // Other packets are parsed only while not disconnected.
        if (DataBuffer[0] != 0x06 && WidgetState != tWidgetState.WS_DISCONNECTED) {
        	debug(String.format("DataReceived: %d, len: %d", DataBuffer[0], DataReaded));
        
            // Data parser
            switch (DataBuffer[0]) {
                case 21: // StartHash
                    // A StartHash packet of exactly 33 bytes is the type byte plus 32 bytes. The
                    // reply is type 22 followed by the 32 bytes GenerateHashedPass derives with
                    // the profile password, and any other length is ignored.
                    if (DataReaded == 33){
                        buff[0] = 22; // FinishHash
                        byte[] btmp = comm.GenerateHashedPass(DataBuffer, Password);
                        for (int k = 0; k < 32; k ++)
                            buff[k + 1] = btmp[k];
                        GCommSend(buff, 33);
                    }
                    break;
                // Repeats the same registration and list request as the EchoAck path.
                case 24: // ExListRes
                	SendVersionToServer();
                	debug("ExListReq");
                	buff[0] = 106; // ListReq
                	buff[1] = 0; // Non compatible
                	GCommSend(buff, 2);
                    break;
                case 36: // DEMO
    				// Demo, shutdown and wrong-password packets each set the counter to 10, so the
    				// next UPDATE tick disconnects with only this toast shown.
    				Toast.makeText(this, getString(R.string.this_is_a_demo_version), Toast.LENGTH_SHORT).show();
                	TimeOutCounter = 10;
                	break;
                case 37: // Server is swithing down
    				Toast.makeText(this, getString(R.string.server_is_going_to_shutdown), Toast.LENGTH_SHORT).show();
                	TimeOutCounter = 10;
                	break;
                case 23: // Wrong password
    				Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                	TimeOutCounter = 10;
                    break;
                case 100: // Winamp title
                    try
                    {
                        // The title is every byte after the type byte, decoded as UTF-8.
                        WinampTrack = new String(DataBuffer, 1, DataReaded - 1, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        WinampTrack = "";
                    }

                    // The player state is read from words in the title. Only a title with none of
                    // these words counts as playing and turns on the time display.
                    if (WinampTrack.contains("Stopped")) {
                    	WidgetState = tWidgetState.WS_STOPPED;
                    	WinampAddTime = false;
                    } else if (WinampTrack.contains("Paused")) {
                    	WidgetState = tWidgetState.WS_PAUSED;
                    	WinampAddTime = false;
                    } else if (WinampTrack.contains("is not running.")) {
                    	WidgetState = tWidgetState.WS_NOTRUNNING;
                    	WinampAddTime = false;
                    } else {
                    	debug("WinampTitle: " + WinampTrack);
                    	WidgetState = tWidgetState.WS_PLAYING;
                    	WinampAddTime = true;
                    }
                    // A new title restarts the scroll from its start.
                    WinampRollPos = 0;
                    break;
                case 101: // Playing position
                    // Position and length are two bytes each, low byte first, so each ranges from
                    // 0 to 65535. For example, bytes 0x2C and 0x01 give 300, which is drawn as
                    // 5:00.
                    WinampTrackPos = DataBuffer[1] & 0xFF;
                    WinampTrackPos |= (DataBuffer[2] & 0xFF) << 8;
                    WinampTrackLen = DataBuffer[3] & 0xFF;
                    WinampTrackLen |= (DataBuffer[4] & 0xFF) << 8;
                    break;
                default:
                    break;
            }
        }
    }

    private void GCommSend(byte[] buff, int len) {
    	// Sends nothing while there is no connection.
    	if (comm != null) {
    		debug(String.format("Data send: %d, len: %d", buff[0], len));
    		comm.Send(buff, len);
    	}
	}

	TelephonyManager telMgr;
	PhoneStateListener phoneListener;
    /**
     * Set only when this service paused playback for a ringing call, so a pause the user made is
     * not undone when the phone goes idle.
     */
    boolean needResumePlaying = false;
    void InitCallEvenlListener() {
        // Called from onCreate; the listener forwards every call-state change to
        // getTelephonyOverview.
        telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Create PhoneStateListener object
        phoneListener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // This method will be called when the call state changes
                    getTelephonyOverview(telMgr);
                }
        };
        // Register the listener wit the telephony manager
        telMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    
    // This is called when call state changes
    public void getTelephonyOverview(TelephonyManager telMgr)    {
        // Builds the same five-byte frame as SendCommandToServer, with code 4 to pause and 3 to
        // play.
        int callState = telMgr.getCallState();
        byte[] msg = new byte[5];
        msg[0] = 2;
        msg[1] = (byte)'K';
        msg[2] = 0;
        msg[3] = 0;

        switch (callState) {
            // Answering a call is not handled, so playback stays paused through the call. It
            // resumes only at idle, and only if the state is paused, a connection exists and this
            // service made the pause.
            case TelephonyManager.CALL_STATE_IDLE: // Phone in an idle state
            	// This means that our phone is idle
            	if (WidgetState == tWidgetState.WS_PAUSED && comm != null && needResumePlaying) {
                    msg[4] = 3;
                    Log.d("GRemote", "Phone state idle - resume playing");
                    GCommSend(msg, 5);
                    msg[0] = 3;
                    GCommSend(msg, 5);
                    needResumePlaying = false;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING: // A call is incoming
            	// A ring pauses only while playing with a live connection. The state stays PLAYING
            	// until the next title packet reports the pause.
            	if (WidgetState == tWidgetState.WS_PLAYING && comm != null) {
                    msg[4] = 4;
                    Log.d("GRemote", "Phone state ringing - Pause player");
                    GCommSend(msg, 5);
                    msg[0] = 3;
                    GCommSend(msg, 5);
                    needResumePlaying = true;
                }
                break;
            default:
                break;
        }
    }
}
