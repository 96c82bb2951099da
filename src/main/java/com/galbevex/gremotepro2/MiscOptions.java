/*
 * Shows the app's preference toggles as a list, built from the default SharedPreferences into
 * PrefsList and drawn by SettingsAdapter. Rows whose subtext is null are category headers, and the
 * rest are radio or checkbox items. A click flips an item's isChecked in memory, and rows 1 and 2
 * flip together as a backlight pair. onPause writes the flags back to the preferences by fixed
 * list index, and onResume rebuilds the list, so the index order set in fillData must match the
 * indexes read in onPause.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MiscOptions extends ListActivity{

  /**
   * Chooses a row layout per item, so headers and toggle rows share one list.
   */
  class SettingsAdapter extends ArrayAdapter<PrefsItem> {
    Activity context;
    ArrayList<PrefsItem> list;

    SettingsAdapter(Activity context, ArrayList<PrefsItem> list) {
      super(context, R.layout.settings_item, list);
      this.context = context; 
      this.list=list;
    }
    
    /**
     * Inflates a new row for each call and fills it from the item at position. The choice between
     * header and toggle layout rests only on whether subtext is null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

      LayoutInflater inflater = context.getLayoutInflater();
      View row;
      // A null subtext marks a category header, which shows only its title and no icon, so its
      // isChecked value is never drawn.
      if (list.get(position).subtext==null){
        row = inflater.inflate(R.layout.prefs_category_item, null);
        TextView text = (TextView) row.findViewById(R.id.settings_item_text);
        text.setText(list.get(position).text);
      }
      else{
        row = inflater.inflate(R.layout.prefs_item, null);
        TextView text = (TextView) row.findViewById(R.id.settings_item_text);
        text.setText(list.get(position).text);
        TextView subtext = (TextView) row.findViewById(R.id.settings_item_subtext);
        subtext.setText(list.get(position).subtext);
        ImageView RightIcon = (ImageView) row.findViewById(R.id.settings_item_more_icon); 
        // Radio items show the radio on/off drawable and the others show a checkbox drawable; in
        // both cases isChecked picks the on or off image.
        if (list.get(position).isRadio){
          if (list.get(position).isChecked) RightIcon.setImageResource(R.drawable.radio_button_on);
          else RightIcon.setImageResource(R.drawable.radio_button_off);
        }
        else{
          if (list.get(position).isChecked) RightIcon.setImageResource(R.drawable.profiles_chk);
          else RightIcon.setImageResource(R.drawable.profiles_chk_un);
        }
      }

      return(row);
    }
    
    
  }
  
  
  /**
   * Holds one row. A null subtext makes it a header, isRadio picks the icon style, and isChecked
   * is the state that onPause saves.
   */
  private class PrefsItem{
    
    String text;
    String subtext;
    boolean isRadio;
    boolean isChecked;
    
    PrefsItem(String Text, String Subtext, boolean radio, boolean checked){
      
      text=Text;
      subtext=Subtext;
      isRadio=radio;
      isChecked=checked;
      
    }
    
  }
  
  SettingsAdapter adapter;
  /**
   * Entries are addressed by position in onPause and onListItemClick, so their order is fixed by
   * fillData.
   */
  ArrayList<PrefsItem> PrefsList;
  
  //Widgets
  TextView BackButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    
    setContentView(R.layout.settings);
    
    // The list must exist before fillData, which clears it and then fills it.
    PrefsList = new ArrayList<PrefsItem>();
    fillData();
    registerForContextMenu(getListView());

    // A long press only selects the row. Returning false leaves the event unconsumed, so the
    // context menu registered above can still handle it.
    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id){
        
        parent.setSelection (pos);
        return false;
        
      }

    });

    BackButton = (TextView) findViewById(R.id.id_settings_back);        
    BackButton.setOnClickListener(new android.view.View.OnClickListener(){
      @Override
    public void onClick(View view) {
        finish();
      }
    });
    
    TextView label = (TextView) findViewById(R.id.SettingsLabel); 
    label.setText(getString(R.string.welcome_preferences));
    
  }

  /**
   * Rebuilds all 11 rows from the preferences in a fixed order: headers at 0, 3, 6 and 8, the
   * backlight pair at 1 and 2, vibration at 4, sound at 5, disable lock at 7, and the two Wi-Fi
   * items at 9 and 10.
   */
  private void fillData() {
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    PrefsList.clear();
    PrefsList.add(new PrefsItem(getString(R.string.backlight), null, true, true));
    // Rows 1 and 2 are derived from the single key bkOn, so exactly one of them starts checked. If
    // bkOn is absent or false, row 1 is on and row 2 is off; if it is true, the reverse.
    if (prefs.getBoolean("bkOn", false)==false) PrefsList.add(new PrefsItem(getString(R.string.backlight_android), getString(R.string.backlight_android), true, true));
    else PrefsList.add(new PrefsItem(getString(R.string.backlight_android), getString(R.string.backlight_android), true, false));
    if (prefs.getBoolean("bkOn", false)==true) PrefsList.add(new PrefsItem(getString(R.string.always_on), getString(R.string.always_on_hint), true, true)); 
    else PrefsList.add(new PrefsItem(getString(R.string.always_on), getString(R.string.always_on_hint), true, false));
    PrefsList.add(new PrefsItem(getString(R.string.click_feedback), null, true, true));
    // Each default applies only when the key is absent. Vibration, disable lock and both Wi-Fi
    // items default to on, and sound defaults to off.
    PrefsList.add(new PrefsItem(getString(R.string.vibration_feedback), getString(R.string.vibration_feadback_hint), false, prefs.getBoolean("fbVibra", true)));
    PrefsList.add(new PrefsItem(getString(R.string.sound_feedback), getString(R.string.sound_feedback_hint), false, prefs.getBoolean("fbSound", false)));
    PrefsList.add(new PrefsItem(getString(R.string.lock_screen), null, true, true));
    PrefsList.add(new PrefsItem(getString(R.string.disable_lock), getString(R.string.disable_lock_hint), false, prefs.getBoolean("bkDisLock", true)));
    PrefsList.add(new PrefsItem(getString(R.string.wifi_managment), null, true, false));
    PrefsList.add(new PrefsItem(getString(R.string.app_wifi_managment), getString(R.string.app_wifi_managment_hint), false, prefs.getBoolean("bkWiFiPwrMan", true)));
    PrefsList.add(new PrefsItem(getString(R.string.widget_wifi_managment), getString(R.string.widget_wifi_managment_hint), false, prefs.getBoolean("bkWiFiPwrManWidget", true)));
    
    // A new adapter replaces the previous one on each call. This happens on every resume, so the
    // list view always shows the freshly read list.
    adapter = new SettingsAdapter(this, PrefsList);
    setListAdapter(adapter);    
    
  }

  @Override
  public void onPause() {
        
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    SharedPreferences.Editor ed = prefs.edit();
        
    // Only row 2 is stored for the backlight pair, as bkOn. Row 1 is not saved because fillData
    // recomputes it as the opposite of bkOn.
    ed.putBoolean("bkOn", PrefsList.get(2).isChecked);
    ed.putBoolean("fbVibra", PrefsList.get(4).isChecked);
    ed.putBoolean("fbSound", PrefsList.get(5).isChecked);
    ed.putBoolean("bkDisLock", PrefsList.get(7).isChecked);
    ed.putBoolean("bkWiFiPwrMan", PrefsList.get(9).isChecked);
    ed.putBoolean("bkWiFiPwrManWidget", PrefsList.get(10).isChecked);
    
    // commit writes synchronously, so the values are stored before the activity is paused.
    ed.commit();
    
    super.onPause();
    
  }

  @Override
  public void onResume() {
    
    super.onResume(); 
    // Reloads from the preferences on each resume. On first start this runs right after onCreate's
    // own fillData call.
    fillData();
    
  }


  @Override
  public void onListItemClick(ListView parent, View v, int position, long id) {
    
    // Any row other than the backlight pair flips alone. Header rows flip too, but getView ignores
    // their flag and onPause saves none of them.
    if (position!=1&&position!=2){
      
      PrefsItem i;
      i = PrefsList.get(position);
      if (i.isChecked) i.isChecked = false;
      else i.isChecked = true;
      PrefsList.set(position, i);
      
    }
    else{
      
      // The two backlight options form a radio pair: toggle both
      PrefsItem i;
      // Both rows start with opposite values, so flipping both keeps them opposite. For example,
      // row 1 on and row 2 off becomes row 1 off and row 2 on, whichever of the two was clicked.
      i = PrefsList.get(1);
      if (i.isChecked) i.isChecked = false;
      else i.isChecked = true;
      PrefsList.set(1, i);
      i = PrefsList.get(2);
      if (i.isChecked) i.isChecked = false;
      else i.isChecked = true;
      PrefsList.set(2, i);
      
    }
    
    // Redraws the rows so the changed icons appear.
    adapter.notifyDataSetChanged();

  }

}
