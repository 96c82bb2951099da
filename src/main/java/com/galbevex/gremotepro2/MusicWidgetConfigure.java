/*
 * Configures a music home-screen widget. It reads the widget id and presets a canceled result, so
 * leaving early cancels the widget. It then refuses if more than one small or large music widget
 * exists; otherwise it opens ProfilesForm for a result. On an OK result it sends an UPDATE request
 * for the widget before returning OK, and on cancel it returns canceled.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MusicWidgetConfigure extends Activity {

  private static final int REQ_CODE_PROFILES_LIST = 1;
  
  private int mAppWidgetId;
  private Context self = this;
  private Toast mToast;
  
  TextView CancelButton;
  TextView DoneButton;
  
  ArrayList<ServerInfo> ServerList;
  
  long DefaultId = -1;

  
	@Override
	public void onCreate(Bundle bundle) {
	
	  super.onCreate(bundle);

	  Intent intent = getIntent();
	  Bundle extras = intent.getExtras();
	  // Without extras, mAppWidgetId keeps the int default of 0.
	  if (extras != null) mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	  
    // The canceled result is set before any other step, so any finish before the final OK reports
    // cancellation for this widget id.
    Intent cancelResultValue = new Intent();
    cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    setResult(RESULT_CANCELED, cancelResultValue);
    
    // Both widget classes are counted together: a total of one passes, and a total of two or more
    // shows a toast and ends the activity.
    if (!isFirstMusicWidget()){
      
      showToast(getString(R.string.only_one_gremote_music_widget));
      finish();
      
    }
    else{
      
      Intent i = new Intent(this, ProfilesForm.class);
      
      // These extra keys must match the names ProfilesForm reads.
      i.putExtra("GRemoteProSelectWidgetComp", "Yes");
      i.putExtra("GRemoteProSelectWidgetProfileId", -1);
      i.putExtra("GRemoteProWidgetId", mAppWidgetId);
      
      startActivityForResult(i, REQ_CODE_PROFILES_LIST);
      
    }
    
	}
	
  private boolean isFirstMusicWidget(){
    
    AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);
    ComponentName WIDGET_BIG = new ComponentName(this, MusicWidgetBig.class);
    ComponentName WIDGET_SMALL = new ComponentName(this, MusicWidget.class);
    int[] ids_big = mAppWidgetManager.getAppWidgetIds(WIDGET_BIG);
    int[] ids_small = mAppWidgetManager.getAppWidgetIds(WIDGET_SMALL);
    
    Log.d("GRemote", "isFirstMusicWidget: small: "+ids_small.length+", big: "+ids_big.length);
    
    if (ids_small.length + ids_big.length>1) return false;
    else return true;
    
  }
  
  void debug(String text){

    Log.d("GRemote", "MusicWidgetConfigure: "+text);
    
  }

  
  /**
   * Cancels any toast still showing, so repeated messages replace each other instead of queuing.
   */
  void showToast(String txt){
    
    if (mToast!=null) mToast.cancel();
    mToast = Toast.makeText(this, txt, Toast.LENGTH_LONG); 
    mToast.show();
    
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent){
    
    super.onActivityResult(requestCode, resultCode, intent);

    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    switch (requestCode){
    
      case REQ_CODE_PROFILES_LIST:
          
        switch (resultCode){

          case Activity.RESULT_OK:
            
            // The pending intent carries the UPDATE action for this widget id, so the widget gets
            // drawn before configuration ends.
            PendingIntent updatepending = MusicWidget.makeControlPendingIntent(self, MusicWidgetService.UPDATE, mAppWidgetId);
            
            try{
              
              updatepending.send();
              
            }
            catch (PendingIntent.CanceledException e) { 
              
              // A canceled pending intent is only logged; the result is still set to OK below.
              e.printStackTrace(); 
              
            }
            
            setResult(RESULT_OK, resultValue);
            finish();

            break;
            
          case Activity.RESULT_CANCELED: //Canceled by user
            
          showToast(getString(R.string.canceled));
          
          setResult(RESULT_CANCELED, resultValue);
          finish();
          break;
          
          // Any other result code leaves the activity open with the canceled result set in
          // onCreate.
          default:
          break;
          
        }
        
    }
    
  }

}
