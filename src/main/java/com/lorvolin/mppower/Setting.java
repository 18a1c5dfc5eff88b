/*
 * Shows the settings screen for one device, whose address arrives as the "device address" extra.
 * Two single-row Setting_ListViewAdapter lists show the device name and a PIN enable toggle, each
 * reading the provider row for that address. Tapping the name opens TimerNameEdit; turning the
 * toggle on opens PasswActivity, and turning it off clears PIN_enable directly. Results come back
 * through onActivityResult, which updates the row, broadcasts a SendCommand for each changed
 * column and refreshes the matching list so it shows the new value.
 */
package com.lorvolin.mppower;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;

public class Setting extends Activity implements PTDBConstants{
	
	/**
	 * Request code for PasswActivity. onActivityResult dispatches on result codes, not request
	 * codes.
	 */
	private static final int REQUEST_ENABLE_PIN = 10;
	
	static final String DIALOG_HELP = "DialogHelpSetting"; //for HELP dialog
	
	public ListView  	pinEnable  ;
	public ListView  	deviceInfo ;
	Setting_ListViewAdapter pinEnableAdp ;
	Setting_ListViewAdapter deviceInfoAdp ;
	ContentResolver myContent;
	/**
	 * MAC address of the device row; every query, update and broadcast URI here is built from it.
	 */
	String currentAddress;
	Button btn  ;
	
	/**
	 * Same message format as Main_ListViewAdapter uses: action SendCommand with the changed
	 * field's URI.
	 */
	private void postMessage(Uri uri){
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.putExtra("Uri", uri);
		sendBroadcast(i);    	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentValues cv = new ContentValues();
		// Result code 1 comes with a namedata byte array, 2 when PasswActivity is left with back,
		// and 3 when a PIN is confirmed. Any other code, a cancelled activity included, writes
		// nothing.
		switch (resultCode) {
		case 1:
			byte[] nameRes = data.getByteArrayExtra("namedata");
			// Trimmed so surrounding whitespace is not stored in device_name.
			cv.put("device_name", new String(nameRes).trim()); 
			myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
		    
		    postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/device_name/o_update"));
			
			// notifyDataSetChanged makes getView query the row again, so the list shows the
			// written name.
			deviceInfoAdp.notifyDataSetChanged();
			break;
		case 2:
            Bundle bundle1 = data.getExtras();
            boolean bflag = bundle1.getBoolean("enableFlag");
            
    		// enableFlag is false after a back press, so this stores 0 and the toggle redraws
    		// unchecked.
    		cv.put("PIN_enable", bflag?(1):(0));
    		myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
    		postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/PIN_enable/o_update"));
    		
			pinEnableAdp.notifyDataSetChanged();
			break;
		case 3:
            Bundle bundle2 = data.getExtras();
            boolean bflag2 = bundle2.getBoolean("enableFlag");

    		cv.put("PIN_enable", bflag2?(1):(0));
    		// PIN_code receives the numeric digits, for example {1,2,3,4}, not the typed
    		// characters.
    		cv.put("PIN_code", bundle2.getByteArray("pindata"));
    		myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
    		// One broadcast is sent per changed column.
    		postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/PIN_enable/o_update"));
    		postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/PIN_code/o_update"));
    		
			pinEnableAdp.notifyDataSetChanged();
			break;
		}
	}
		
	@Override
	protected void onDestroy() {
		
		super.onDestroy();     
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setting);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
	    TextView tv = (TextView) findViewById(R.id.titleitem);
	    tv.setText("Setting");
	    Button sb = (Button) findViewById(R.id.addbutton);
	    sb.setVisibility(android.view.View.INVISIBLE);
	    sb = (Button) findViewById(R.id.editButton);
	    sb.setVisibility(android.view.View.INVISIBLE);
	    
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry the device's address under "device address".
		currentAddress = (String) bundle.get("device address");
		myContent = getContentResolver();
		deviceInfo = (ListView)findViewById(R.id.list1);
		pinEnable = (ListView)findViewById(R.id.list2);
		
		deviceInfoAdp = new Setting_ListViewAdapter(this, currentAddress);
		// Each adapter needs its field set, or its getCount returns 0 and its list stays empty.
		deviceInfoAdp.setSettingField(Setting_ListViewAdapter.DEVICE_INFO_FIELD);
		pinEnableAdp = new Setting_ListViewAdapter(this, currentAddress);
		pinEnableAdp.setSettingField(Setting_ListViewAdapter.DEVICE_PIN_FIELD);
		
		deviceInfo.setAdapter(deviceInfoAdp);
		pinEnable.setAdapter(pinEnableAdp); 
		
        //set help dialog
		btn = (Button) findViewById(R.id.button1); // HELP button
        btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
	            DeviceListDialog helpDialog = new DeviceListDialog();
	            helpDialog.dialogID = R.layout.help_setting;
	            helpDialog.dialogTitle = "help-Setting"; //for HELP dialog
	            // An OutOfMemoryError while showing the dialog is caught and ignored, so the
	            // screen stays as it was.
	            try{
	            	helpDialog.show(ft, DIALOG_HELP);
	            }catch(java.lang.OutOfMemoryError e){}
			}        	
        });
        
        deviceInfo.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
				// The list has one row, so position is not used. The name is read fresh from the
				// provider and handed to the editor, which is started with request code 1.
				Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);
				c.moveToNext();
				Intent it = new Intent(Setting.this,TimerNameEdit.class);
				it.putExtra("namedata", c.getString(c.getColumnIndex("device_name")));
				startActivityForResult(it, 1);
				c.close();
			}        	
        });

		// The adapter attaches its toggle click handler inside getView only when a listener is
		// set.
		pinEnableAdp.setButtonOnChangedListener(toggleButtonChanged);
	}
	
	/**
	 * Decides from the stored PIN_enable value, not from isChecked.
	 */
	private Setting_ListViewAdapter.EventListener toggleButtonChanged = new Setting_ListViewAdapter.EventListener() {
    	
    	public void buttonChangedListener(View v,  boolean isChecked){
    		ToggleButton btn = (ToggleButton)v;
    		Cursor c= myContent.query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);
    		c.moveToNext();
    		if(c.getInt(c.getColumnIndex("PIN_enable"))==0){
    			Intent intent = new Intent(Setting.this, PasswActivity.class);
        		startActivityForResult(intent, REQUEST_ENABLE_PIN);
        		// The toggle is reset at once. It shows checked only after a result code 3 stores
        		// PIN_enable 1 and the list is refreshed.
        		btn.setChecked(false);
    		}else{
    			ContentValues cv = new ContentValues();
    			// Turning the PIN off needs no PIN entry: PIN_enable is cleared and the change
    			// broadcast, and PIN_code is left as stored.
    			cv.put("PIN_enable", 0);
    			myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
    			postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/PIN_enable/o_update"));
    			btn.setChecked(false);
    		}
    		c.close();
    	}
    };

}
