/*
 * Full-screen settings menu showing seven fixed entries, each with a title, a hint and an icon.
 * Tapping an entry opens another activity chosen by the row's position. fillData rebuilds the list
 * and its adapter; it runs in onCreate and again in every onResume, so the rows are rebuilt on
 * return from the opened screens. The back label closes the activity.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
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

public class Settings extends ListActivity {
	
	TextView BackButton;
	ArrayList<SettingsItem> SettingsList;

	/**
	 * Inflates a new settings_item row on every call, without reusing convertView, and gives every
	 * row the same trailing settings_more icon.
	 */
	class SettingsAdapter extends ArrayAdapter<SettingsItem> {
		Activity context;
		ArrayList<SettingsItem> list;
		SettingsAdapter(Activity context, ArrayList<SettingsItem> list) {
			super(context, R.layout.settings_item, list);
			this.context = context;
			this.list = list;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = context.getLayoutInflater().inflate(R.layout.settings_item, null);
			
			TextView settings_item_text = (TextView)item.findViewById(R.id.settings_item_text);
			settings_item_text.setText(list.get(position).text);
			
			TextView settings_item_subtext = (TextView)item.findViewById(R.id.settings_item_subtext);
			settings_item_subtext.setText(list.get(position).subtext);			
			
			ImageView icon = (ImageView)item.findViewById(R.id.settings_item_icon);
			icon.setImageResource(list.get(position).icon);
			
			ImageView more_icon = (ImageView)item.findViewById(R.id.settings_item_more_icon);
			more_icon.setImageResource(R.drawable.settings_more);
			
			return (item);
		}
	}

	/**
	 * icon is a drawable resource id passed to setImageResource.
	 */
	private class SettingsItem {
		String text;
		String subtext;
		int icon;
		
		SettingsItem(String Text, String Subtext, int Icon) {
			text = Text;
			subtext =Subtext;
			icon = Icon;
		}
	}
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
        setContentView(R.layout.settings);

		// Created before fillData, which clears and refills this same list.
		SettingsList = new ArrayList<SettingsItem>();
		fillData();
		
		registerForContextMenu(getListView());
		
		// Returning false leaves the long click unconsumed, so the context menu registered above
		// can still open after the row is selected.
		getListView().setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
            public boolean onItemLongClick (AdapterView<?> av, View v, int pos, long id) {

                av.setSelection (pos);
                return false;
            }
		});
		
		BackButton = (TextView)findViewById(R.id.id_settings_back);
		
		BackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pV) {
				finish();
			}
		});
		
	}
	
	/**
	 * The add order fixes positions 0 to 6, which onListItemClick switches on, so reordering here
	 * requires matching changes there.
	 */
	private void fillData() {
		
		// Clearing the settings list
		SettingsList.clear();
		
		SettingsList.add(new SettingsItem(getString(R.string.add_computer), getString(R.string.add_computer_hint), R.drawable.settings_add_comp));
		SettingsList.add(new SettingsItem(getString(R.string.delete_computer), getString(R.string.delete_computer_hint), R.drawable.settings_remove_comp));
		SettingsList.add(new SettingsItem(getString(R.string.select_default), getString(R.string.select_default_hint), R.drawable.settings_default_comp));
		SettingsList.add(new SettingsItem(getString(R.string.skins), getString(R.string.select_skin_hint), R.drawable.settings_skins));
		SettingsList.add(new SettingsItem(getString(R.string.welcome_preferences), getString(R.string.preferences_hint), R.drawable.settings_preferences));
		SettingsList.add(new SettingsItem(getString(R.string.settings_download_server), getString(R.string.settings_download_server_hint), R.drawable.settings_download));
		SettingsList.add(new SettingsItem(getString(R.string.about), getString(R.string.about_hint), R.drawable.settings_about));
		
		// A new adapter is set on each call, so the rows are rebuilt from scratch.
		setListAdapter(new SettingsAdapter(this, SettingsList));
		
	}
	
	@Override 
	public void onResume() { 
		super.onResume();
		// Fill in new rows - this needs to be
		// called when the server has been added
		// or removed
		fillData();
	}

	@Override
	public void onListItemClick (ListView parent, View v, int position, long id) {
		// Cases follow the add order in fillData; a position without a case does nothing.
		switch (position) {
		// Add computer   
		case 0:
			startActivity(new Intent(this, AddProfileForm.class));
			break;
		// Delete computer     
		case 1:
            Intent DelServerIntent = new Intent(this, ProfilesForm.class);
            // The same profile list opens in two modes chosen by this extra: "No" here for
            // deleting, and "Yes" in case 2 for picking the default.
            DelServerIntent.putExtra("GRemoteProSelectDefaultForm","No");
			this.startActivity(DelServerIntent);
			break;
		// Select default computer   
		case 2:
            Intent SelectDefaultIntent = new Intent(this, ProfilesForm.class);
            SelectDefaultIntent.putExtra("GRemoteProSelectDefaultForm","Yes");
			this.startActivity(SelectDefaultIntent);
			break;
		// Skins
		case 3:
			startActivity(new Intent(this, Skins.class));
	    	break;
		case 4:
			startActivity(new Intent(this, MiscOptions.class));
			break;
		case 5:
			// Download server
			startActivity(new Intent(this, DlServer.class));
			break;
		// About
		case 6:
			startActivity(new Intent(this, About.class));
	    	break;
		}
	}
	
}


//end of file
