/*
 * Shows the stored connection profiles as a list and runs in a mode picked from the launch extras:
 * choose the default profile, pick a profile for a widget, build a launcher shortcut (launched
 * with no extras), or mark profiles for deletion. onCreate reads the mode, labels the title and
 * buttons and wires the Done handler. onResume reloads the profiles from ProfileProvider into
 * ServerList through fillData, so profiles added in AddProfileForm show up on return. Taps either
 * move the single choice held in DefaultId or toggle a profile's deleteIt flag, and ServersAdapter
 * draws a radio button or checkbox from that shared state. Done then stores the result in
 * preferences, in a shortcut intent, or in the database.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProfilesForm extends ListActivity {
	
	/**
	 * Profiles in cursor order. The adapter holds this same list instance, so fillData clears and
	 * refills it in place instead of replacing it.
	 */
	ArrayList<ServerInfo> ServerList;
	ServersAdapter adapter;
	private boolean isDefaultForm = false; 
	private boolean returnWidgetComp = false;
	private boolean shortcutSetup = false;
	TextView CancelButton;
	TextView DoneButton;
    public static final int PROFILES_ADD_ID = 2;
    public static final int PROFILES_DEFAULT_ID = 3;
    public static final int PROFILES_DEL_ID = 4;
    public static final int PP_ADD_ID = 5;
    public static final int PP_DEFAULT_ID = 6;
    public static final int PP_DEL_ID = 7;
    /**
     * Id of the chosen profile, where -1 means none. It is set from the extras, from the row
     * flagged YES in fillData, from widget preferences, or by a tap.
     */
    int DefaultId = -1;
    
    /**
     * Only read from the extras in widget mode; Done saves it next to the profile id.
     */
    private int mAppWidgetId;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.profiles);
        ServerList = new ArrayList<ServerInfo>();
        Bundle arg = getIntent().getExtras();
        // Only a missing extras bundle selects shortcut mode; a bundle without either key falls
        // through to the delete mode.
        if (arg == null) {
        	//Jesteśmy w skrótowej wersji 
        	shortcutSetup = true;
        } else {
        	String isDefault = arg.getString("GRemoteProSelectDefaultForm");
            // The check uses contains, so any value with "Yes" inside it turns the mode on.
            if (isDefault!=null && (isDefault.contains("Yes")))
            	isDefaultForm = true;
            else
            	isDefaultForm = false;
        	
            isDefault = arg.getString("GRemoteProSelectWidgetComp");
        	if (isDefault!=null && (isDefault.contains("Yes"))) {
        		returnWidgetComp = true;
        		// Bundle.getInt gives 0 when the key is absent. fillData runs on every resume and
        		// replaces this value with the stored WidgetProfileId or the first profile.
        		DefaultId = arg.getInt("GRemoteProSelectWidgetProfileId");
        		mAppWidgetId = arg.getInt("GRemoteProWidgetId", -1);
        	} else
        		returnWidgetComp = false;
        }
        
        TextView tv = (TextView) findViewById(R.id.id_profiles_title);
        CancelButton = (TextView) findViewById(R.id.id_profiles_back);
        DoneButton = (TextView) findViewById(R.id.id_profiles_done);
        
        if (isDefaultForm) {
        	tv.setText(R.string.select_default_computer);
        	DoneButton.setText(R.string.save);
        }
        else if (returnWidgetComp || shortcutSetup) {
        	tv.setText(R.string.select_computer);
        	DoneButton.setText(R.string.save);
        	CancelButton.setText(R.string.add_button_label);
        } else {
        	tv.setText(R.string.select_computers_to_delete);
        	DoneButton.setText(R.string.delete_selected);
        }
        
        registerForContextMenu(getListView());
        // Returning false leaves the long click unconsumed, so the context-menu handling
        // registered just above still runs after the row is selected.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> av, View v, int index,
					long itemId) {
				av.setSelection(index);
				return false;
			}
        });
        
        // In shortcut mode the Cancel label is blanked and gets no listener, so tapping it does
        // nothing.
        if (shortcutSetup)
        	CancelButton.setText("");
        else {
        	if (!returnWidgetComp)
        		CancelButton.setOnClickListener(new View.OnClickListener() {
        			
        			public void onClick(View view) {
        				finish();
        			}
        		});
        	else 
        		CancelButton.setOnClickListener(new View.OnClickListener() {
        			
        			public void onClick(View view) {
        				startActivity(new Intent(ProfilesForm.this, AddProfileForm.class));
        			}
        		});
        }
        
		DoneButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				if (returnWidgetComp) {
					//Wracam wartosc powrotna i koncze swa działalność
					if (DefaultId == -1) {
						setResult(RESULT_CANCELED);
						finish();
					} else {
						Log.d("GRemote", "WidgetProfileId: " + DefaultId  + "  mAppWidgetId: " + mAppWidgetId);
						//Musimy także ustawić parametry
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfilesForm.this);
			    		SharedPreferences.Editor edit = prefs.edit();
			    		edit.putInt("WidgetProfileId", DefaultId);
			    		edit.putInt("GRemoteProWidgetId", mAppWidgetId);
			    		// commit writes synchronously, so both keys are saved before the activity
			    		// finishes and returns RESULT_OK.
			    		edit.commit();
						setResult(RESULT_OK);
						finish();
					}
				} else {
					if (shortcutSetup) {
						  Log.d("GRemote", "Mama skrot wiec ide dalej");
		        	        //W ten sposob doszliśmy do momentu zamykania tej formatki
		        	        // i wracaniem danych do formy w ktorej szczyt tworzony jest skrót
		                        ServerInfo s = null;
		                        
		                        // Linear search by id, because DefaultId holds a profile id and
		                        // not a list position.
		                        for (int k = 0; k < ServerList.size(); k++) {
		                        	if (ServerList.get(k).id == DefaultId) {
		                        		s = ServerList.get(k);
		                        		break;
		                        	}
		                        }
		                        
		                        // The search finds nothing when the list is empty or DefaultId
		                        // matches no row, for example when it is still -1.
		                        if (s == null) {
		                        	Toast.makeText(ProfilesForm.this, 
		                        			getString(R.string.no_profiles_defined), Toast.LENGTH_SHORT).show();
		                        	finish();
		                        	return;
		                        }
		                        
		                        //Tworze pełnego URIXa 
					        Intent i = new Intent(ProfilesForm.this, MainWindow.class);
					        // NEW_TASK is set because a launcher starts this intent from outside
					        // the app, and CLEAR_TOP drops any screens above an existing
					        // MainWindow.
					        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        
					        i.putExtra("GRemoteProIP", s.address);
					        i.putExtra("GRemoteProPassword", s.password);
					        i.putExtra("GRemoteProName", s.name);
					        i.putExtra("GRemoteProPanel", 0);
					        i.putExtra("GRemoteProProfileId", s.id);
					        i.putExtra("GRemoteProRadioState", -1);
					        i.putExtra("GRemoteProEndCall", 0);
					        
					        
					        Intent addIntent = new Intent();
					        
					        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
					        //Teraz wypadałoby nadać mu nazwę co to jest
					        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, s.name);
					        //nadajemy temu jakaś ikonke 
					        if (s.address.equals("auto")) {
					                Parcelable ico = Intent.ShortcutIconResource.fromContext(ProfilesForm.this, R.drawable.shortcut_auto);
					                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
					        } else if(BluetoothAdapter.checkBluetoothAddress(s.address)) {
					                Parcelable ico = Intent.ShortcutIconResource.fromContext(ProfilesForm.this, R.drawable.shortcut_bt);
					                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
					        } else {
					                Parcelable ico = Intent.ShortcutIconResource.fromContext(ProfilesForm.this, R.drawable.shortcut_ip);
					                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
					        }
					        
					        // Returning the EXTRA_SHORTCUT_* extras as the result follows the
					        // launcher's create-shortcut protocol.
					        setResult(RESULT_OK, addIntent);
					        finish();
					} else {
						// The default and delete modes share this branch. In delete mode DefaultId
						// already holds the YES row found by fillData, so the flags are rewritten
						// with the same default. In default mode deleteIt is never toggled, so no
						// rows are deleted.
						if (DefaultId != -1)
							setAsDefault(DefaultId);
						
						for (int k = 0; k < ServerList.size(); k++) {
							if (ServerList.get(k).deleteIt) 
								deleteSelected(ServerList.get(k).id);
						}
						setResult(RESULT_OK);
						finish();
					}
				}
				
				
			}
		});
        
    }
    
    /**
     * Runs on every resume. It rebuilds ServerList, recomputes DefaultId and installs a new
     * adapter.
     */
    private void fillData() {
    	ProfileProvider db = new ProfileProvider(this);
    	
    	ServerList.clear();
    	
    	db.open();
    	Cursor c = db.getProfiles();
    	if (c.moveToFirst()) {
    		do {
    			// The fourth constructor argument is always empty. Column 4 holds the default flag
    			// that is tested next.
    			ServerList.add(new ServerInfo(
    					c.getInt(0),
    					c.getString(1),
    					c.getString(2),
    					"",
    					c.getString(3),
    					c.getString(4)));
    			
    			// If several rows contain "YES", the last one read wins.
    			if (c.getString(4).contains("YES"))
    				DefaultId = (int)c.getLong(0);
    		} while (c.moveToNext());
    	}
    	c.close();
    	db.close();
    	
    	if (ServerList.size() == 0) {
    		// In the widget and shortcut modes an empty list offers to open AddProfileForm.
    		// Choosing No only dismisses the dialog and leaves an empty list.
    		if (returnWidgetComp || shortcutSetup) {
    				new AlertDialog.Builder(ProfilesForm.this)
    		    	.setTitle(getString(R.string.warning))
    		    	.setMessage(R.string.no_profiles_defined_new_one)
    		    	.setCancelable(false)
    		    	.setNegativeButton(R.string.no, null)
    		    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    		    		
    		    		public void onClick(DialogInterface dlg, int sumthin) {
    		    			startActivity(new Intent(ProfilesForm.this, AddProfileForm.class));
    		    		}
    		    	})
    		    	.show();
    		} else
    			Toast.makeText(this, getString(R.string.no_profiles_defined), Toast.LENGTH_SHORT).show();
    	}
    	
    	if (returnWidgetComp){ 
    	//Pobieram profil ktory jest wstawiony w widget
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Widget mode prefers the stored WidgetProfileId over the YES row, then falls back to the
        // first profile. The value stays -1 only when there are no profiles.
        DefaultId = preferences.getInt("WidgetProfileId", -1);
        if (DefaultId == -1 && ServerList.size()>0)
        	DefaultId = (int)ServerList.get(0).id;
    	}
    	
    	adapter = new ServersAdapter(this, ServerList);
        setListAdapter(adapter);

    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		fillData();
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		
		
		if ( position < 0 )
			return;
		
		// The three choosing modes keep a single selection by id. The delete mode lets any number
		// of rows be checked by flipping each row's flag.
		if (isDefaultForm || returnWidgetComp || shortcutSetup) {
			DefaultId = (int)ServerList.get(position).id;
		} else
			ServerList.get(position).deleteIt = !ServerList.get(position).deleteIt;
			
		// Redraws the rows so the radio buttons or checkboxes follow the new state.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Opens and closes the provider for each id, so deleting n profiles opens the database n
     * times.
     */
    private void deleteSelected(long id) {
    	ProfileProvider db = new ProfileProvider(this);
    	
    	db.open();
    	
    	db.deleteProfile(id);
    	
    	db.close();   	
    }
    
    /**
     * Rewrites every row, writing YES into the default column of the matching id and NO into all
     * others while passing the other columns back unchanged. This leaves at most one default. It
     * returns the cursor position of the match, for example 2 for the third row, or -1 when no row
     * has that id.
     */
    private int setAsDefault(long id) {
    	int res = -1;
    	
    	ProfileProvider db = new ProfileProvider(this);
    	
    	db.open();
    	Cursor c = db.getProfiles();
    	if (c.moveToFirst()) {
    		do {
    			if (c.getLong(0)==id) {
    				res = c.getPosition();
    				db.updateProfile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), "YES",c.getString(5));   				
    			} else {
    				db.updateProfile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), "NO",c.getString(5));
    			}
    		} while (c.moveToNext());
    	}
    	c.close();
    	
    	
    	db.close();
    	if (adapter != null) {
        	adapter.notifyDataSetChanged();
        }
    
    	return res;
    }
    
    
    
    class ServersAdapter extends ArrayAdapter<ServerInfo> {
        Activity context;
        ArrayList<ServerInfo> list;

        ServersAdapter(Activity context, ArrayList<ServerInfo> list) {
          super(context, R.layout.settings_item, list);
          this.context = context;
          this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // Every call inflates a fresh row from settings_item.
          View row = context.getLayoutInflater().inflate(R.layout.settings_item, null);

          TextView label = (TextView) row.findViewById(R.id.settings_item_text);
          label.setText(list.get(position).name);
          
          label = (TextView) row.findViewById(R.id.settings_item_subtext);
          label.setText(ProfilesForm.this.getString(R.string.address) + list.get(position).address);
          
          ImageView icon = (ImageView)row.findViewById(R.id.settings_item_icon);
          // An "auto" profile fails the Bluetooth check, so in the list it shows the IP icon even
          // though its shortcut gets the auto icon.
          if (BluetoothAdapter.checkBluetoothAddress(list.get(position).address))
        	  icon.setImageResource(R.drawable.bt_icon);
          else
        	  icon.setImageResource(R.drawable.ip_icon);
          
          
          icon = (ImageView)row.findViewById(R.id.settings_item_more_icon);
          
          if (isDefaultForm || returnWidgetComp || shortcutSetup) {
        	  // When DefaultId is -1, the marker is left with whatever image the layout gives it.
        	  if (DefaultId != -1)
        		  if (DefaultId == list.get(position).id)
        			  icon.setImageResource(R.drawable.radio_button_on);
        		  else
        			  icon.setImageResource(R.drawable.radio_button_off);
          }
          else
        	  if (list.get(position).deleteIt)
        		  icon.setImageResource(R.drawable.profiles_chk);
        	  else
        		  icon.setImageResource(R.drawable.profiles_chk_un);

          return(row);
        }
    }
}
