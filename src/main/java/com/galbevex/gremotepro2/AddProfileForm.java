/*
 * Collects a profile's name, address and MAC, either typed in or picked from a list of found
 * servers, and stores it through ProfileProvider. Tapping find clears the list and has a
 * RadioManager switch WiFi on. Once that reports done or timeout, a UDPReciver thread and a
 * cancelable progress dialog start. Search results arrive as messages on the shared handler, which
 * adds servers to ServerList, rebuilds the list adapter and, on code 113, launches a BTDiscover
 * thread that reports to the same handler. WiFi is switched back off afterwards whenever
 * oldWiFistate shows it was off before the search.
 */
package com.galbevex.gremotepro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AddProfileForm extends ListActivity {

	TextView AddButton;
	TextView CancelButton;
	ImageView FindButton;
	/**
	 * This is the progress dialog of the current search, created in StartSearching. The handler
	 * cases that update or dismiss it assume a search has already begun.
	 */
	ProgressDialog pd;
	/**
	 * Each WiFi action stops a previous RadioManager that is still alive before replacing it, so
	 * only one runs at a time.
	 */
	RadioManager radio;
	ArrayList<ServerInfo> ServerList;
	/**
	 * Captured before a search turns WiFi on, so that WiFi can be put back off if it was off
	 * before.
	 */
	boolean oldWiFistate;
	/**
	 * While this is true the handler discards incoming search messages rather than updating the
	 * paused screen.
	 */
	boolean isPaused;
	/**
	 * Stays null until the handler receives code 113; the cancel listener checks this before
	 * stopping it.
	 */
	BTDiscover btDisc = null;
	
    public static final int WIFI_ID = Menu.FIRST+1;
    
	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		isPaused = false;
		super.onResume();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		//get screen size
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);		
		
		setContentView(R.layout.add_profile_form);
		
		AddButton = (TextView)findViewById(R.id.id_add_save);
		AddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveClick();
			}
		});

		CancelButton = (TextView)findViewById(R.id.id_add_cancel);
		CancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddProfileForm.this.finish();
			}
		});

		FindButton = (ImageView)findViewById(R.id.id_add_find_button);
		FindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FindClick();
			}
		});

		ServerList = new ArrayList<ServerInfo>();
		
		// The adapter wraps ServerList itself, and UpdateList later rebuilds it over the same
		// list.
		setListAdapter(new ServersAdapter(this, ServerList));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        menu.add(0, WIFI_ID, 0, R.string.toggle_wifi).setIcon(R.drawable.ic_menu_wifi);
        return true;				
	}
	
	
	/**
	 * Flips the current WiFi state. This RadioManager gets no handler, so no search follows and no
	 * result comes back here.
	 */
	private void ToggleWiFi()
	{
		if(radio!=null && radio.isAlive())radio.Stop();
		radio = new RadioManager(AddProfileForm.this, null, 60);		
		if(radio.isWifiEnabled()) 
		{
			radio.DisableWiFi(false);
		}
		else 
		{
			radio.EnableWiFi();
		}		
	}
	
	/**
	 * Rejects an empty name or an address shorter than three characters with an alert, and returns
	 * without saving. For example, address "10" is refused while "10.0" passes. A valid profile is
	 * stored with an empty password and an empty default flag, and then the form closes.
	 */
	private void SaveClick()
	{
		TextView tv = (TextView)findViewById(R.id.add_name);
		String name = tv.getText().toString();
		tv = (TextView)findViewById(R.id.add_ip);
		String address = tv.getText().toString();
		tv = (TextView)findViewById(R.id.add_mac);
		String mac = tv.getText().toString();

		
		if(name.length() < 1)
		{
			new AlertDialog.Builder(AddProfileForm.this)
			.setTitle(R.string.error_string)
			.setMessage(R.string.add_comp_please_enter_profile_name)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("OK", null)
			.show();
			return;
		}
		
		if(address.length() < 3)
		{
			new AlertDialog.Builder(AddProfileForm.this)
			.setTitle(R.string.error_string)
			.setMessage(R.string.add_comp_please_enter_correct_address)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("OK", null)
			.show();
			return;
		}
		
		AddProfile2DB(name, address, "", "", mac);
		
		Toast.makeText(this, R.string.add_comp_profile_saved, Toast.LENGTH_SHORT).show();
		AddProfileForm.this.finish();
	}

	/**
	 * Searching does not start here. It waits until wifiHandler hears that RadioManager has
	 * finished enabling WiFi or has timed out.
	 */
	private void FindClick()
	{
		ServerList.clear();
		UpdateList();
		
		// Reacts to the result of switching WiFi on
		Handler wifiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case RadioManager.FRadioState.RES_DONE:
					StartSearching();
					break;
				case RadioManager.FRadioState.RES_TIMEOUT:
					StartSearching();
					break;
				case RadioManager.FRadioState.RES_CANCEL:
					if(!oldWiFistate) radio.DisableWiFi(true);
					break;
				}
			}
		};

		
		
		if(radio!=null && radio.isAlive())radio.Stop();
		radio = new RadioManager(AddProfileForm.this, wifiHandler, 15);		
		
		// This has to be read before EnableWiFi; otherwise the original state would be lost for
		// the later DisableWiFi calls.
		oldWiFistate = radio.isWifiEnabled();
		radio.EnableWiFi();
	}

	/**
	 * Starts the UDP search, which reports to handler, and shows an indeterminate progress dialog.
	 * Cancelling the dialog stops any Bluetooth discovery (ignoring its errors), closes the dialog
	 * and cancels the UDP search.
	 */
	private void StartSearching()
	{
		final UDPReciver ur = new UDPReciver(handler);
		ur.start();

		pd = ProgressDialog.show(AddProfileForm.this, getString(R.string.add_comp_searching_network), getString(R.string.please_wait), true);
		pd.setCancelable(true);
		pd.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if(btDisc!=null)
				{
					try{ btDisc.stop(); } catch(Exception e){}
				}
				pd.dismiss();
				ur.CancelSearch();
				Toast.makeText(AddProfileForm.this, R.string.add_comp_searching_canceled, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * The WiFi item toggles WiFi, and every item, including that one, is still passed on to the
	 * superclass.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case WIFI_ID:
                ToggleWiFi();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
	
	/**
	 * Opens the database for this one insert and closes it again straight away.
	 */
	private void AddProfile2DB(String Name, String Address, String Password, String isdefault, String mac)
	{
		ProfileProvider db = new ProfileProvider(this);
		db.open();
		db.insertProfile(Name, Address, Password, isdefault, mac);
		db.close();
	}

	/**
	 * Copies the tapped server's name, address and MAC into the form fields; nothing is stored
	 * until Save is pressed.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		TextView tv = (TextView)findViewById(R.id.add_name);
		tv.setText(ServerList.get(position).name);
		tv = (TextView)findViewById(R.id.add_ip);
		tv.setText(ServerList.get(position).address);
		tv = (TextView)findViewById(R.id.add_mac);
		tv.setText(ServerList.get(position).mac);
	}
	
	
	// Messages from the network search and the Bluetooth discovery
	Handler handler = new Handler()
	{
		
		// Dispatches on msg.what. Messages that arrive while the activity is paused are dropped,
		// not deferred. Codes 144 to 150 are the ones BTDiscover sends, and it also sends 112 with
		// a ServerInfo.
		@Override
		public void handleMessage(Message msg) {
			if(isPaused)
				return;
			switch(msg.what)
			{
			
			case 115:
				pd.dismiss();
				
				new AlertDialog.Builder(AddProfileForm.this)
				.setTitle(R.string.add_comp_searching_failed)
				.setMessage(R.string.add_comp_cant_send_query_message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("OK", null)
				.show();
				break;
				
			// msg.obj must be a ServerInfo. Because addServer ignores exact duplicates, the count
			// may stay the same. A third distinct server shows the three-servers text, while six
			// or more fall back to the please-wait text.
			case 112:
				ServerInfo si = (ServerInfo)msg.obj;
				addServer(si.name, si.address, si.mac);
				UpdateList();
				
				switch(ServerList.size())
				{
				case 1:
					pd.setMessage(getString(R.string.add_comp_one_server)); break;
				case 2:
					pd.setMessage(getString(R.string.add_comp_two_servers)); break;
				case 3:
					pd.setMessage(getString(R.string.add_comp_three_servers)); break;
				case 4:
					pd.setMessage(getString(R.string.add_comp_four_servers)); break;
				case 5:
					pd.setMessage(getString(R.string.add_comp_five_servers)); break;
				default:
					pd.setMessage(getString(R.string.please_wait)); break;
				}
				break;
				
			// Restores WiFi, then reuses the open dialog for Bluetooth discovery. A new BTDiscover
			// replaces any earlier one, and if there is no adapter the dialog just closes.
			case 113:
				if(!oldWiFistate) radio.DisableWiFi(true);
				
				pd.setTitle(getString(R.string.add_comp_bluetooth_devices));
				
				btDisc = new BTDiscover(handler);
				if( btDisc.InitializeAdapters() )
				{
					btDisc.start();
				}
				else
				{
					pd.dismiss();
				}
				break;
				
			// Only restores WiFi; the progress dialog stays open.
			case 118:
				if(!oldWiFistate) radio.DisableWiFi(true);
				break;
				
			// BTDiscover sends this when nothing is bonded or when no bonded device belongs to the
			// computer class.
			case 146:
				pd.dismiss();
				new AlertDialog.Builder(AddProfileForm.this)
				.setTitle(R.string.warning)
				.setMessage(R.string.add_comp_you_dont_have_paired_devices)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("OK", null)
				.show();
				break;
				
			// BTDiscover sends this as the final step once at least one bonded computer has been
			// probed.
			case 149:
				pd.dismiss();
				break;
				
			case 144:
				pd.setMessage(getString(R.string.enabling_bluetooth));
				break;

			case 148:
				pd.setMessage(getString(R.string.add_comp_disabling_bluetooth));
				break;
				
			// Sent when the adapter is still off after enabling was requested.
			case 147:
				pd.dismiss();
				new AlertDialog.Builder(AddProfileForm.this)
				.setTitle(R.string.warning)
				.setMessage(R.string.add_comp_cant_enable_bluetooth)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("OK", null)
				.show();
				break;
				
			// msg.obj carries the device name. If formatting fails, the error is only logged and
			// the previous dialog text stays.
			case 150:
				try
				{
					String m = String.format(getString(R.string.add_comp_checking_device),(String)msg.obj);
					pd.setMessage(m);
				}
				catch(Exception e)
				{
					Log.d("GRemote", "Unable to convert device str.");
				}
				break;
			
			case 145:
				pd.setMessage(getString(R.string.add_comp_checking_paired_devices));
				break;
			}
		}
	};
	
	/**
	 * Skips an entry only when its name, address and MAC all equal an existing one. A match on
	 * just some of them still adds a new entry, with id 0 and empty trailing fields.
	 */
	public void addServer(String name, String ip, String mac)
	{
		for(int k=0; k<ServerList.size(); k++)
		{
			ServerInfo si = ServerList.get(k);
			if( si.name.equals(name) &&
					si.address.equals(ip) &&
					si.mac.equals(mac))
				return;
		}
		
		ServerList.add(new ServerInfo(0, name, ip, mac, "", ""));
	}
	
	/**
	 * Installs a new adapter over the same list instead of notifying the existing one.
	 */
	public void UpdateList()
	{
		setListAdapter(new ServersAdapter(this, ServerList));
	}
	
	
//========================================================================================================
//========================================================================================================
//========================================================================================================
// Adapter class
// 
//========================================================================================================
//========================================================================================================
//========================================================================================================
	
	class ServersAdapter extends ArrayAdapter<ServerInfo> 
	{
		Activity context;
		ArrayList<ServerInfo> list;
		
		ServersAdapter(Activity context, ArrayList<ServerInfo> list) 
		{
			super(context, R.layout.settings_item, list);
			this.context = context;
			this.list = list;
		}
		
		/**
		 * A fresh row is inflated on every call and convertView is not reused. An address that
		 * passes Bluetooth address validation, such as 00:11:22:AA:BB:CC, gets the Bluetooth icon;
		 * any other address gets the IP icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = context.getLayoutInflater().inflate(R.layout.settings_item, null);
			
			TextView text = (TextView)row.findViewById(R.id.settings_item_text);
			text.setText(list.get(position).name);
			TextView subtext = (TextView)row.findViewById(R.id.settings_item_subtext);
			subtext.setText(getString(R.string.address)+list.get(position).address);
			
			ImageView icon = (ImageView)row.findViewById(R.id.settings_item_icon); 
			if(android.bluetooth.BluetoothAdapter.checkBluetoothAddress(list.get(position).address))
			{
				icon.setImageResource(R.drawable.bt_icon);
			}
			else
			{
				icon.setImageResource(R.drawable.ip_icon);
			}
			return row;
		}
		
	}
	
	
	
}
