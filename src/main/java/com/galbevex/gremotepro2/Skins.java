/*
 * Lists skins: the built-in default, then each folder under the app's external skins directory
 * that has a readable preview picture. Each folder row is labelled with a screen name taken from
 * the picture's size. The saved default skin gets a radio-button mark. Tapping a row opens
 * SkinsPreview for a result, and on RESULT_OK the tapped name is saved as DefaultSkinName in the
 * default shared preferences. tempSkin survives activity recreation through the saved instance
 * state, and the "get more" button opens DlSkins.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.File;
import java.util.ArrayList;

public class Skins extends ListActivity {
	
	TextView BackButton;
	TextView SaveButton;
	/**
	 * Compared against each row's text to decide which row is marked as selected.
	 */
	String defaultSkin;
	ArrayList<SkinsItem> SkinsList;
	/**
	 * Name of the skin most recently sent to the preview, waiting for its result; it is "Default"
	 * for the built-in row.
	 */
	String tempSkin;
	// Request code used when starting the skin preview for result
	private static final int REQ_CODE_SKIN_PREVIEW = 1;
	
	
	class SkinsAdapter extends ArrayAdapter<SkinsItem> {
		Activity context;
		ArrayList<SkinsItem> list;
		SkinsAdapter(Activity context, ArrayList<SkinsItem> list) {
			super(context, R.layout.settings_item, list);
			this.context = context;
			this.list = list;
		}
		/**
		 * Row 0's text is the localized default_skin string, so it is marked only when defaultSkin
		 * holds that same string.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = context.getLayoutInflater().inflate(R.layout.settings_item, null);
			
			TextView settings_item_text = (TextView)item.findViewById(R.id.settings_item_text);
			settings_item_text.setText(list.get(position).text);
			
			TextView settings_item_subtext = (TextView)item.findViewById(R.id.settings_item_subtext);
			settings_item_subtext.setText(list.get(position).subtext);			
			
			ImageView icon = (ImageView)item.findViewById(R.id.settings_item_icon);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// A row without a drawable keeps whatever image the layout defines.
			if (list.get(position).icon != null) {
				icon.setImageDrawable(list.get(position).icon);
			}
			
			ImageView more_icon = (ImageView)item.findViewById(R.id.settings_item_more_icon);
			Log.d("GRemote", list.get(position).text+", "+defaultSkin);
			// Mark the currently selected skin
			if (list.get(position).text.equals(defaultSkin)) {
				more_icon.setImageResource(R.drawable.radio_button_on);
			} else {
				more_icon.setImageResource(R.drawable.settings_more);
			}			
			return (item);
		}
	} 

	private class SkinsItem {
		String text;
		String subtext;
		Drawable icon;
		
		SkinsItem(String Text, String Subtext, Drawable Icon) {
			text = Text;
			subtext =Subtext;
			icon = Icon;
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored in onCreate so that onActivityResult, which runs before onResume after
		// recreation, still knows which skin was previewed.
		if (savedInstanceState != null)
			tempSkin = savedInstanceState.getString("tempSkin");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  

        setContentView(R.layout.skins);
        
		registerForContextMenu(getListView());

		getListView().setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
            public boolean onItemLongClick (AdapterView<?> av, View v, int pos, long id) {
                av.setSelection(pos);
                return(false);
            }
		});
		
		BackButton = (TextView)findViewById(R.id.id_skins_back);
		
		BackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pV) {
				finish();
			}
		});

		SaveButton = (TextView)findViewById(R.id.id_skins_save);
		// This button starts the skins download menu:
		SaveButton.setText(getString(R.string.get_more));
		
		// Start skins download menu:
		SaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pV) {
				startActivity(new Intent(Skins.this, DlSkins.class));				
			}
		});
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// With no saved name, the built-in skin's name is used, so the first row is marked.
		defaultSkin = settings.getString("DefaultSkinName", getString(R.string.default_skin));
		RefreshList();	
	}
	
	private void RefreshList()
	{
		TextView tv_skins = (TextView) findViewById(R.id.SkinLabel);
		SkinsList = new ArrayList<SkinsItem>();
		// Clearing the skins array list
		SkinsList.clear();

		// Without mounted external storage, only the built-in row is listed and the label reports
		// the missing card.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			tv_skins.setText(getText(R.string.skins));
			File d = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galbevex.gremotepro2/skins");
			Drawable dr = getResources().getDrawable(R.drawable.magic0);
			// Built-in default skin always comes first
			SkinsList.add(new SkinsItem(getString(R.string.default_skin), getString(R.string.default_build_in_skin), dr));
			if (d.exists() && d.isDirectory()) {
				String [] skin_dirs = d.list();
				for (int i=0;i<skin_dirs.length;i++) {
					File skin = new File(d.getAbsolutePath(),skin_dirs[i]);
					if (skin.exists() && skin.isDirectory()) {
				        // Tries 0.png, 0.PNG, 0.jpg and 0.JPG in turn and keeps the first one that
				        // exists, is a file and is readable.
				        File skin_file_picture = new File(skin.getAbsolutePath(), "0.png");  
				        if(!skin_file_picture.exists() || !skin_file_picture.isFile() || !skin_file_picture.canRead()) {
				        	skin_file_picture = new File(skin.getAbsolutePath(), "0.PNG");  
					    }
				        if(!skin_file_picture.exists() || !skin_file_picture.isFile() || !skin_file_picture.canRead()) {
				        	skin_file_picture = new File(skin.getAbsolutePath(), "0.jpg");  
					    }
				        if(!skin_file_picture.exists() || !skin_file_picture.isFile() || !skin_file_picture.canRead()) {
				        	skin_file_picture = new File(skin.getAbsolutePath(), "0.JPG");  
					    }
				        if (skin_file_picture.exists() && skin_file_picture.isFile() && skin_file_picture.canRead()) {
				        	// The bitmap is decoded only to read its size for the label, and the
				        	// drawable is loaded separately for the icon. A folder is skipped if
				        	// either one fails.
				        	Bitmap b = BitmapFactory.decodeFile(skin_file_picture.getAbsolutePath());
				        	dr = Drawable.createFromPath(skin_file_picture.getAbsolutePath());
				        	if (dr != null && b != null) {
				        		// Height is passed as screen_width and width as screen_height.
				        		// Matching still works because GetDisplayName sorts the sides, for
				        		// example a 480-wide, 800-tall picture gives "WVGA".
				        		SkinsList.add(new SkinsItem(skin_dirs[i], String.format(getString(R.string.for_devices), GetDisplayName(b.getHeight(), b.getWidth())), dr));
				        	}


				        }
					}
				}
			}
		}
		else
		{
			tv_skins.setText(R.string.sd_card_not_mounted);
			Drawable dr = getResources().getDrawable(R.drawable.magic0);
			SkinsList.add(new SkinsItem(getString(R.string.default_skin), getString(R.string.default_build_in_skin), dr));			
		}
		setListAdapter(new SkinsAdapter(this, SkinsList));
	}
	
	/**
	 * The shorter side becomes width before matching: 800 and 480 give width 480, height 800 and
	 * "WVGA".
	 */
	public String GetDisplayName(int screen_width, int screen_height) {
		int width, height;
		// Compare with the shorter side as width
		if (screen_width > screen_height) {
			width = screen_height;
			height = screen_width;
		} else {
			width = screen_width;
			height = screen_height;
		}

		if (width==320 && height==480) {
			return "HVGA";
		}
		if (width==480 && height==640) {
			return "VGA";
		}
		if (width==480 && height==800) {
			return "WVGA";
		}
		if (width==240 && height==320) {
			return "QVGA";
		}
		if (width==240 && height==400) {
			return "WQVGA";
		}
		if (width==320 && height==320) {
			return "SQVGA";
		}
		// Unmatched sizes print the arguments in the order passed: a 600-wide, 1024-tall picture,
		// passed as (1024, 600), gives "1024x600".
		return String.format("%dx%d", screen_width, screen_height);
	}


	// The skin in the preview, kept for its result when the activity is recreated
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the name sent to the preview, so the result can still be applied after recreation.
		outState.putString("tempSkin", tempSkin);
	}

	@Override 
	public void onResume() { 
		// Refresh the list of available skins
	    RefreshList();
		super.onResume();
	}

	@Override
	public void onListItemClick (ListView parent, View v, int position, long id) {
		
		
		// Open the preview of the selected skin
		if (position >= 0) {
			
			// Row 0 is always the built-in skin, because both branches of RefreshList add it
			// first.
			if (position == 0) {
				//This is the default skin
				tempSkin = "Default";
			}
			else {
				tempSkin = SkinsList.get(position).text;				
			}
			// Send data to selected skin preview window
			File d = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galbevex.gremotepro2/skins/"+tempSkin);
			Intent i = new Intent(this, SkinsPreview.class);
			i.putExtra("GRemoteProSkinPath",d.getAbsolutePath()+"/0.png");
			i.putExtra("GRemoteProSkinName",tempSkin);
            i.putExtra("GRemoteProSkinDownload","No");
			// The preview's answer comes back to onActivityResult under REQ_CODE_SKIN_PREVIEW.
			startActivityForResult(i, REQ_CODE_SKIN_PREVIEW);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == REQ_CODE_SKIN_PREVIEW) {
			// Result from the skin preview: 
			if (resultCode == RESULT_OK) {
				defaultSkin = tempSkin;
				
				// "Default" is replaced by the localized name, so it equals row 0's text and the
				// mark lands on that row.
				if (tempSkin.equals("Default")) {
					// Overwrite the default skin name:
					defaultSkin = getString(R.string.default_skin);
				}
				
				// Save the default skin
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putString("DefaultSkinName", defaultSkin);
				// commit writes the preference synchronously before the list is redrawn.
				prefEditor.commit();
				// A new adapter redraws the rows so the mark moves to the chosen skin without
				// rescanning storage.
				setListAdapter(new SkinsAdapter(this, SkinsList));				
				
			}
		}    	

	}	
	 		
}

//End of file
