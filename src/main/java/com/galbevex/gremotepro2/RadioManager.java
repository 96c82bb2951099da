/*
 * Turns Wi-Fi or Bluetooth on or off on a worker thread and shows the progress in a dialog.
 * EnableWiFi, DisableWiFi, EnableBt and DisableBt set the target state, post it to mHandler and
 * start the thread. run then polls once a second, advances state and posts each change to
 * mHandler. mHandler updates the dialog text, or on NONE or a timeout calls StopManager.
 * StopManager closes the dialog and reports the result code to resHandler, or shows a toast if
 * resHandler is null. A Thread can be started only once, so each instance serves a single started
 * operation.
 */
package com.galbevex.gremotepro2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class RadioManager extends Thread
{
  /**
   * Holds two code sets: the RES_ values go to resHandler as the result, and the other values go
   * to mHandler as msg.what for progress; the two sets overlap numerically (RES_DONE and NONE are
   * both 0).
   */
  public class FRadioState
  {
	// Result codes used when a callback Handler is passed
	public final static byte RES_DONE		= 0;
	public final static byte RES_TIMEOUT	= 1;
	public final static byte RES_CANCEL	= 2;

	// Message codes used by clients
	public final static byte NONE	        = 0;
	public final static byte ENABLING_WIFI = 1;
	public final static byte CONECTING_TO_AP = 2;
	public final static byte OBTAINING_IP = 3;
	public final static byte CONNECTED_TO_AP = 4;
	public final static byte DISABLING_WIFI = 5;
	public final static byte WIFI_TIMEOUT = 6;
	public final static byte ENABLING_BT = 17;
	public final static byte BT_ENABLED = 18;
	public final static byte DISABLING_BT = 19;
	public final static byte BT_TIMEOUT = 20;
	public final static byte MSG	= 102;
	public final static byte BT_ADAPTER_ERROR = 21;
  }//FRadioState
  
  
  Context 				mContext;
  private WifiManager 	mWifi = null;
  private BluetoothAdapter mBt = null;
  private Handler 		resHandler = null;
  /**
   * Volatile because the caller's thread (Enable/Disable methods, Stop) and the worker thread
   * (run) both write and read it.
   */
  private volatile byte 	state = FRadioState.NONE;
  private boolean		isWifi;
  /**
   * Cleared by Stop, by cancelling the dialog or by run itself; run checks it again after each
   * one-second sleep.
   */
  private volatile boolean isRuning = true;
  /**
   * Counts loop passes, roughly seconds, since run began, and is compared with mTimeout.
   */
  private int 			conn_timeout;
  /**
   * Counts polls spent in OBTAINING_IP and is reset by EnableWiFi before the thread starts.
   */
  private int 			get_ip_timeout;
  private int			mTimeout;
  private ProgressDialog pd = null;
  /**
   * Created in the constructor, so its messages run on the constructing thread's looper, where the
   * dialog and toasts are touched.
   */
  private Handler		mHandler;
  
  public RadioManager ( Context context, Handler h, int timeout ){
	mContext = context;
	resHandler = h;
	mTimeout = timeout;
	mWifi    = (WifiManager)context.getSystemService ( Context.WIFI_SERVICE );
	mBt     = BluetoothAdapter.getDefaultAdapter ();
	state    = FRadioState.NONE;
	// NONE means the operation finished and becomes RES_DONE, and either timeout becomes
	// RES_TIMEOUT; any other code only updates the dialog text. Codes without a case, such as
	// BT_ADAPTER_ERROR, leave info empty.
	mHandler = new Handler () {
          @Override
          public void handleMessage (Message msg){
					String info = "";
								
                    if (msg.what == FRadioState.NONE){
						StopManager(FRadioState.RES_DONE);
					} else if ( msg.what == FRadioState.WIFI_TIMEOUT || msg.what == FRadioState.BT_TIMEOUT ){
					  StopManager(FRadioState.RES_TIMEOUT);
                    } else {
					  switch (msg.what){
						case FRadioState.ENABLING_WIFI:
						  info = mContext.getString ( R.string.enabling_wifi );
						  break;
						case FRadioState.CONECTING_TO_AP:
						  info = mContext.getString ( R.string.connecting_to_ap );
						  break;
						case FRadioState.OBTAINING_IP:
						  info = mContext.getString ( R.string.obtaining_ip_address );
						  break;
						case FRadioState.CONNECTED_TO_AP:    
						  info = mContext.getString ( R.string.connected );
						  break;
						case FRadioState.DISABLING_WIFI:
						  info = mContext.getString ( R.string.disabling_wifi );
						  break;
						case FRadioState.ENABLING_BT:
						  info = mContext.getString ( R.string.enabling_bluetooth);
						  break;
						case FRadioState.BT_ENABLED:
						  info = mContext.getString ( R.string.bluetooth_enabled );
						  break;
						case FRadioState.DISABLING_BT:
						  info = mContext.getString ( R.string.disabling_bluetooth);
						  break;
						case FRadioState.MSG:
						  info = (String)msg.obj;
					  }//switch (msg.what)
					  ShowProgress (info);
					}
                    
          }//handleMessage
	};//Handler          
  }//RadioManager
  
  
  /**
   * Reports arg1 = 1 for a Wi-Fi operation and 0 for Bluetooth. Without resHandler, RES_DONE ends
   * silently and only timeout and cancel get a toast.
   */
  private void StopManager (int res){
	Log.d ("GRemote", "Stop Radio manager..." );
	if (pd != null){
	  pd.dismiss ();
	  pd = null;
	}//if (pd != null )
	if (resHandler != null){
	  Message msg = new Message ();
	  msg.what = res;
	  if (isWifi) 
		msg.arg1 = 1;
	  else
		msg.arg1 = 0;
	  resHandler.sendMessage(msg);
	} else {
	  if ( res == FRadioState.RES_TIMEOUT )
		Toast.makeText (mContext, R.string.connection_timeout, Toast.LENGTH_SHORT).show ();
	  if ( res == FRadioState.RES_CANCEL )
	    Toast.makeText (mContext,R.string.operation_canceled,Toast.LENGTH_SHORT).show ();
	}//if (resHandler != null)
	
	Stop();
  }//StopManager()
	
  /**
   * The first call while running creates the cancellable dialog and later calls only replace its
   * message.
   */
  private void ShowProgress ( String info ){
	if (!isRuning){
	  if ( pd != null )
		pd.dismiss ();
	} else if ( pd == null){
	  DialogInterface.OnCancelListener cl;
	  pd = ProgressDialog.show( mContext, mContext.getString ( R.string.please_wait ), info, true);
	  pd.setCancelable ( true );
	  cl = new DialogInterface.OnCancelListener ()
	  {
		@Override
		public void onCancel(DialogInterface arg0) {
		  pd.dismiss ();
		  // Clearing isRuning makes run leave its loop after the current sleep, before it posts
		  // anything more.
		  isRuning = false;
		  StopManager ( FRadioState.RES_CANCEL );
		}
	  };//OnCancelListener cl
	  pd.setOnCancelListener ( cl );
	} else 
		pd.setMessage ( info );
  }//ShowProgress 
  
  public void Stop () {
    isRuning = false;
    // Resetting state to NONE also makes a thread that has not yet started return at once from
    // run.
    state = FRadioState.NONE;
  }
  
  @Override
  public void run(){
	// The thread only works while an operation is pending
	if (state == FRadioState.NONE)
	  return;
    Message msg;
	isRuning = true;
    conn_timeout = 0;
    while ( isRuning ){
      msg = new Message ();
      // Captured before the sleep, so a change made in this pass by the switch or by the timeout
      // check is posted below.
      byte old_state = state;
      try {
        sleep (1000);
      } catch (Exception e) {
    	
      }
      if (!isRuning) break;
      
      switch ( state ){
		// Once the adapter is on, the next pass goes from BT_ENABLED to NONE, which the handler
		// turns into RES_DONE. A null adapter moves to BT_ADAPTER_ERROR, which has no case, so the
		// loop waits for the timeout.
		case FRadioState.ENABLING_BT:
		  if (mBt == null ){
			// No adapter present at all :-(
			state = FRadioState.BT_ADAPTER_ERROR;
		  } else {
            if ( mBt.isEnabled() ){
			  state = FRadioState.BT_ENABLED;
            }
            // Adapter still off: request enabling again
            if (mBt.getState() == BluetoothAdapter.STATE_OFF){
              try{
              	mBt.enable();
              } catch (Exception e){ 
              }//try catch
            }//if
          }
          break;
  
        case FRadioState.DISABLING_BT:
          if (mBt.getState() == BluetoothAdapter.STATE_OFF){
            state = FRadioState.NONE;
            isRuning = false;
          }
          break;
  
        case FRadioState.BT_ENABLED:
          state = FRadioState.NONE;
          isRuning = false;
          break;
  
        // Advances after the first pass without checking the radio, so the enabling text shows for
        // about one second.
        case FRadioState.ENABLING_WIFI:
          state = FRadioState.CONECTING_TO_AP;
          break;

		case FRadioState.CONECTING_TO_AP:
		  WifiInfo wi = mWifi.getConnectionInfo ();
		  String ssid = wi.getSSID();
		  // A null, empty or "<unknown ssid>" value is treated as not yet associated, and polling
		  // continues.
		  if (ssid != null && ssid.length() > 0 && !ssid.equals("<unknown ssid>")){
			state = FRadioState.OBTAINING_IP;
			Log.d("GRemote", "OBTAINING_IP, AP:"+ ssid);
          }
          break;

		case FRadioState.OBTAINING_IP:
		  wi = mWifi.getConnectionInfo ();
		  // Advances on the first nonzero address or after four polls: get_ip_timeout goes 1, 2,
		  // 3, 4 and 4 > 3 passes.
		  if ( ++get_ip_timeout > 3 || wi.getIpAddress () > 0 ){
			state = FRadioState.CONNECTED_TO_AP;
			msg.what = state;
			Log.d("GRemote", "CONNECTED_TO_AP");
		  }
		  break;

		// The NONE posted from here becomes RES_DONE in the handler.
		case FRadioState.CONNECTED_TO_AP:
		  state = FRadioState.NONE;
		  isRuning = false;
		  break;

		// Ends after one pass without polling the Wi-Fi state.
		case FRadioState.DISABLING_WIFI:
		  state = FRadioState.NONE;
		  isRuning = false;
		  break;
      }//switch()

      // check for timeout
      if ( conn_timeout++ >= mTimeout ){
		if (isWifi)
		  state = FRadioState.WIFI_TIMEOUT;
		else
		  state = FRadioState.BT_TIMEOUT;
		isRuning = false;
      }//if ( conn_timeout++ >= mTimeout )
      
      if ( mHandler != null && old_state != state ){
        msg.what = state; 
        mHandler.sendMessage(msg);
      }//if 
    }//while
    Log.d("GRemote", "RadioManager thread finished.");
  }//run()
  
  public boolean isWifiEnabled(){
	boolean enabled = false;
    // Only WIFI_STATE_ENABLED counts, so a radio still switching on returns false.
    enabled = ( mWifi.getWifiState () == WifiManager.WIFI_STATE_ENABLED);
    return enabled;
  }//isWifiEnabled()
  
  public boolean isBtEnabled(){
	boolean enabled = false;
	if ( mBt == null )
	  enabled = false;
	else
	  enabled = mBt.isEnabled();
    return enabled;
  }//isBtEnabled()
  
  /**
   * If Wi-Fi is already on, RES_DONE is reported at once and no thread is started.
   */
  public void EnableWiFi(){
	Message msg = new Message ();
	isWifi = true;
	if ( isWifiEnabled () ){
	  Log.d ("GRemote", "Enabled at start" );
	  StopManager ( FRadioState.RES_DONE );
	} else {
	  try {
		mWifi.setWifiEnabled ( true );
      } catch (Exception e) {
		msg.what = FRadioState.MSG;
		msg.obj = mContext.getString ( R.string.cant_enable_wifi_try_again );
        if (mHandler != null)
          mHandler.sendMessage(msg);
		// Error on wifi enabling: the dialog shows it until it is canceled
		return;
      }
	  state = FRadioState.ENABLING_WIFI;
	  get_ip_timeout = 0;
	  // Posted before start so the dialog appears without waiting for the thread's first
	  // one-second sleep.
	  msg.what = state;
	  Log.d ("GRemote", "ENABLING_WIFI" );
      if (mHandler != null)
        mHandler.sendMessage(msg);
	  // state is set before start, so run does not return at its NONE check.
	  start ();
	}//if-else
  }//EnableWiFi()
  
  /**
   * quiet turns Wi-Fi off with no dialog and no result. Otherwise run ends after one pass with
   * NONE, and resHandler gets RES_DONE with arg1 = 1.
   */
  public void DisableWiFi( boolean quiet ){
	isWifi = true;
	if (quiet) {
	  mWifi.setWifiEnabled ( false );
	  try{
		stop();
	  } catch (Exception e){
		  
	  }//try
	} else {		
	  Message msg = new Message();
      msg.what = FRadioState.DISABLING_WIFI;
      if (mHandler != null)
        mHandler.sendMessage(msg);

  	  mWifi.setWifiEnabled ( false );
  	  state = FRadioState.DISABLING_WIFI;
	  start ();
	  
	}//if-else
  }//DisableWiFi
  
  /**
   * isBtEnabled is false for a null adapter, so the null check must come second. In that case
   * BT_ADAPTER_ERROR (21) reaches resHandler as msg.what.
   */
  public void EnableBt(){
	isWifi = false;
	Message msg = new Message ();
	if ( isBtEnabled () ){ 
	  Log.d ("GRemote", "Enabled at start" );
	  StopManager ( FRadioState.RES_DONE );
	} else if ( mBt == null ){
	  Log.d ("GRemote", "No adapter found" );
	  StopManager ( FRadioState.BT_ADAPTER_ERROR );
	} else {
	  try {
		mBt.enable ();
      } catch (Exception e) {
		msg.what = FRadioState.MSG;
		msg.obj = mContext.getString ( R.string.cant_enable_bt_please_try_again );
        if (mHandler != null)
          mHandler.sendMessage(msg);
		// Error on bluetooth enabling: the dialog shows it until it is canceled
		return;
      }
	  state = FRadioState.ENABLING_BT;
	  get_ip_timeout = 0;
	  msg.what = state;
	  Log.d ("GRemote", "ENABLING_BT" );
      if (mHandler != null)
        mHandler.sendMessage(msg);
	  start ();
	}//if-else
  }//EnableBt()
  
  /**
   * Does nothing without an adapter. quiet disables it with no dialog and no result, and otherwise
   * run polls until STATE_OFF and then reports RES_DONE.
   */
  public void DisableBt( boolean quiet ){
	if ( mBt != null ){	
	  isWifi = false;
	  if (quiet) {
		mBt.disable ();
		Stop();
	  } else {		
		Message msg = new Message();
		msg.what = FRadioState.DISABLING_BT;
		if (mHandler != null)
			mHandler.sendMessage(msg);

		mBt.disable ();
		state = FRadioState.DISABLING_BT;
		start ();
	  }//if-else
	}//if
  }//DisableBt
};//RadioManager
//End of file
