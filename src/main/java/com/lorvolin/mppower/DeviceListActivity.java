/*
 * Shows a list of Bluetooth accessories read from the device content provider, keeps
 * BluetoothDevicesService both started and bound while the activity lives, and routes a tapped row
 * to a connection request, a PIN check or the MainPage detail screen. onCreate wires the views,
 * the service, the list and the "data updated" receiver, then shows a version splash that a timer
 * removes after three seconds. Provider change broadcasts and the refresh button both end in
 * notifyDataSetChanged on the list adapter. The refresh button runs a stop and restart cycle of
 * the service, paced by a Timer and the ProgressBarHandler. onDestroy undoes the service,
 * discovery and receiver setup that onCreate made.
 */
package com.lorvolin.mppower;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;
import com.lorvolin.mppower.PTDeviceService.BluetoothDevicesService;
import com.lorvolin.mppower.PTDeviceService.IService;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends Activity implements DialogInterface.OnDismissListener,PTDBConstants{
	private static final String tag = "file";
	static final String  DIALOG_SPLASH = "DialogSplash";
	 static final String  DIALOG_HELP = "DialogHelp";
    
    BluetoothAdapter BTadapter;
    boolean mBound;
    private Button btn;
    IService mService = null;
    Main_ListViewAdapter listViewAdapter;
    ContentResolver DeviceListContent;
    private Button btn_refresh;
    private ProgressBar progressBar;
    /**
     * Runs on the main thread, so Timer threads post numbered messages here instead of touching
     * views. Message 0 shows the spinner. Message 1 redraws the list, hides the spinner, re-arms
     * the refresh button and queues message 2. Message 2 redraws the list once more, 2000 ms
     * later. A refresh started at time t therefore shows the spinner until about t+2 s and redraws
     * again near t+4 s.
     */
    Handler ProgressBarHandler = new Handler(){                   	 
           @Override
           public void handleMessage(Message msg) {            
               switch (msg.what) {
					case 0:
						progressBar.setVisibility(View.VISIBLE);					
						break;
					case 1:	
						listViewAdapter.notifyDataSetChanged();
						ProgressBarHandler.sendEmptyMessageDelayed(2,2000);						
						progressBar.setVisibility(View.GONE);
						refreshTimeout = true;	
						
						break;
					case 2:
						listViewAdapter.notifyDataSetChanged();	
						break;
               }
           }
    	};
    final static boolean D = false;
    /**
     * Set to 1 by the splash timer; onResume checks it and removes the splash fragment again, for
     * the case where the timer thread's own removal did not go through.
     */
    int timerResumer = 0;
    /**
     * Guards the refresh button: a tap clears it, and only message 1 sets it back, so taps during
     * a running refresh cycle are ignored.
     */
    boolean refreshTimeout = true;
    
    /**
     * Maps provider change URIs to codes 0 to 3: ready-flag update, delete, insert and name
     * update. The * segment matches any single path segment, so any device address matches. A URI
     * that fits none gives NO_MATCH, which the receiver ignores.
     */
    private static final UriMatcher uriMatcher;
    static{
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);    	
    	uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/device_ready/i_update",0);
    	uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/i_delete",1);
    	uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/i_insert",2);
    	uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/device_name/o_update",3);  
    }
    
		/**
		 * Holds the remote service proxy between connect and disconnect. mService is null until
		 * onServiceConnected runs, so row taps made before then send no connection request.
		 */
		private ServiceConnection ServiceConn = new ServiceConnection(){ 
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IService.Stub.asInterface(service);
			mBound = true;			
		} 
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			mBound = false;
		}			
	};
	private void postRefreshMessage(){
		Intent i = new Intent();
		i.setAction("refresh device status");
		sendBroadcast(i);
	}

	@Override
	public void onDestroy(){  
		super.onDestroy();
		Log.i(tag,"DeviceListActivity_onDestroy_start");
		Intent i1 = new Intent(DeviceListActivity.this, BluetoothDevicesService.class);
		Log.i(tag,"DeviceListActivity_onDestroy_A1");	
	    // The service was also bound in onCreate, so stopping it here does not end it while the
	    // binding remains; it ends only once unbindService below releases the last binding.
	    stopService(i1);
		Log.i(tag,"DeviceListActivity_onDestroy_A2");	
	    BTadapter.cancelDiscovery();
		Log.i(tag,"DeviceListActivity_onDestroy_A3");	
	    unbindService(ServiceConn);
		Log.i(tag,"DeviceListActivity_onDestroy_A4");	
	    // Must pair with the registerReceiver in onCreate; unregistering a receiver that was never
	    // registered throws.
	    unregisterReceiver(devicelistMessageReceiver);
		Log.i(tag,"DeviceListActivity_onDestroy_A5");	
	}
	
  	@Override  
    protected void onCreate(Bundle savedInstanceState) {	  			 
    	  super.onCreate(savedInstanceState);
    	  // A window feature must be requested before setContentView, or the call throws; the
    	  // custom title layout is then set after the content.
    	  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
          setContentView(R.layout.activity_test_activity01); 
		  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
		  ((TextView) findViewById(R.id.titleitem)).setText("Accessories");
          btn_refresh = (Button) this.findViewById(R.id.Refreshbutton); 
          progressBar= (ProgressBar)findViewById(R.id.progressBar); 
          ((Button) findViewById(R.id.editButton)).setVisibility(View.INVISIBLE);
          ((Button) findViewById(R.id.addbutton)).setVisibility(View.INVISIBLE); 
          btn_refresh.setBackgroundResource(R.mipmap.refresh_press);
  		  btn = (Button)findViewById(R.id.button1);
          // The help button shows a dialog fragment with the help layout. An OutOfMemoryError
          // while showing it is caught, so the tap then does nothing instead of crashing.
          btn.setOnClickListener(new View.OnClickListener() {

          @TargetApi(Build.VERSION_CODES.HONEYCOMB)
          public void onClick(View v) {
              FragmentTransaction ft = getFragmentManager().beginTransaction();
              DeviceListDialog helpDialog = new DeviceListDialog();
              helpDialog.dialogID = R.layout.help_accessories;
              helpDialog.dialogTitle = "help-Accessories";
              try{
                 helpDialog.show(ft, DIALOG_HELP);
              }catch(OutOfMemoryError e){
                 }
               }
             });

          
          BTadapter = BluetoothAdapter.getDefaultAdapter();// Initializes Bluetooth adapter.  
          // When Bluetooth is off, this only asks the user to turn it on. Setup continues right
          // away without waiting for the answer.
          if(!(BTadapter.isEnabled())){  					
			{
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(i);
			}
          }   
          // The service is started before it is bound, so it keeps running after unbind until
          // stopService.
          Intent i = new Intent(DeviceListActivity.this, BluetoothDevicesService.class);
		  Log.i(tag,"DeviceListActivity_onCreate_startService(i)");
          startService(i);
          bindService(i, ServiceConn, BIND_AUTO_CREATE); 
          DeviceListContent = this.getContentResolver();
          ListView devicelist = (ListView)findViewById(R.id.deviceList);
          devicelist.setSmoothScrollbarEnabled(true);	
  		  listViewAdapter = new Main_ListViewAdapter(this); 
          devicelist.setAdapter(listViewAdapter); 
  		  // Row taps look the device up in the provider by the address shown in the row. A row
  		  // whose device_ready is 0 gets a connection request through the service. Otherwise a set
  		  // PIN_enable flag leads to the PIN dialog, and a clear one opens the detail page at
  		  // once.
  		  devicelist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
  			Main_ListViewAdapter.ViewHolder viewHolder = (Main_ListViewAdapter.ViewHolder)view.getTag();
  			// the MAC address follows the "address : " prefix in the row text
  			String prefix = "address : ";
  			String mac_addr = "00:00:00:00:00:00";
  			// The prefix "address : " is 10 characters, and only the length of the template below
  			// is used, which is 17. So the address is characters 10 to 27 of the row's MAC text
  			// view.
  			String address = viewHolder.tx_mac.getText().toString().substring(prefix.length(), prefix.length() + mac_addr.length());
  			view.setSelected(false);
  			Uri u = Uri.withAppendedPath(DB_URI, address);
  			// The address is appended as a path segment, giving a one-device query. A cursor with
  			// no row is just closed and the tap does nothing.
  			Cursor c = getContentResolver().query(u, null, null, null, null);
    			if(c.moveToNext())
    			{
    				int deviceUpdate = c.getInt(c.getColumnIndex("device_ready"));
                    if(deviceUpdate==0)
                    {
                        // If the service is not yet bound, no connection is requested, and the
                        // cursor is still closed.
                        if(mService != null)
                        {
                        	try
                        	{
								int idx = c.getColumnIndex("MAC_Addr");                             
								// The request uses the MAC_Addr column of the provider row, not
								// the text parsed from the row view.
								mService.startConnection(c.getString(idx));
							}
                        	catch(RemoteException e)
                        	{
								e.printStackTrace();
							}							
						}
                        c.close();
    				}
                    else
                    {
                        int pin_check = c.getInt(c.getColumnIndex("PIN_enable"));
                        if(pin_check == 1)
                        {   
                            // The cursor is left open here because the PIN dialog reads it and
                            // closes it from its OK or Cancel handler.
                            PopupPinCheckDialog(c);                           
                        }else{
                              EntryDetailView(c);
                              c.close();
                        }
    				}
    			}
    			else c.close();
            }
        });		
  		// Paired with devicelistMessageReceiver, so provider changes broadcast as "data updated"
  		// redraw the list.
  		registerReceiver(devicelistMessageReceiver, new IntentFilter("data updated"));
  		// The splash uses a delay of 3, which popupLogo turns into 3000 ms.
  		popupLogo(this,3);
  	} 
	
    /**
     * The back key opens the quit confirmation, whose Yes button finishes the activity. The method
     * returns false for every key.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(tag,"DeviceListActivity_onKeyDown_KEYCODE_BACK");
			setFinishDialog();	
		}
		return false;
    }
    private  void setFinishDialog(){
        Log.i(tag,"DeviceListActivity_setFinishDialog_start"); 
        AlertDialog.Builder alrtDlg = new AlertDialog.Builder(DeviceListActivity.this);
        alrtDlg
                   .setTitle(getString(R.string.app_name))
                   .setMessage(R.string.finish_dialog)
                   .setNeutralButton(R.string.dialog_yes, new DialogInterface.OnClickListener(){
                       @Override
                       public void onClick(DialogInterface arg0, int arg1) {
					   Log.i(tag,"DeviceListActivity_setFinishDialog_A1");
					   DeviceListActivity.this.finish();
                     }
                   }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener (){
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();  
                       }
                   }).show();
	   Log.i(tag,"DeviceListActivity_setFinishDialog_End");   
 }
  	@Override   
    protected void onStart() {					 
        super.onStart();
        // Clears all notifications this app has posted each time the activity becomes visible.
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE) ;
        notificationManager.cancelAll(); 
  		// The listener is set again on every onStart, replacing the previous one, and all copies
  		// share the refreshTimeout guard.
  		btn_refresh.setOnClickListener(new View.OnClickListener() { 
          @Override
          public void onClick(View arg0) {                           
		  Log.i(tag,"DeviceListActivity_onStart()_start");
          // One refresh cycle: stop the service and cancel discovery, show the spinner, then after
          // 1000 ms start the service again. A further 1000 ms later, message 1 ends the cycle.
          if(refreshTimeout){
    		refreshForStart();
    		refreshTimeout = false;
    		ProgressBarHandler.sendEmptyMessage(0);
    		final Timer timer = new Timer();
    		TimerTask task1 = new TimerTask(){											   
       			   public void run() { 
       				    Log.i(tag,"DeviceListActivity_onStart()_A1");	
       				    // Cancelling inside its own task ends the Timer's background thread once
       				    // this single run is over.
       				    timer.cancel();
       				    refreshForStop();
       				    ProgressBarHandler.sendEmptyMessageDelayed(1,1000);
						Log.i(tag,"DeviceListActivity_onStart()_A2");	
       				}
    		};
    		timer.schedule(task1, 1000);		
            }
          }
    	});		
    }
    /**
     * Starts the service again and refreshes the cached default adapter. It runs on the Timer
     * thread at the end of a refresh cycle.
     */
    private void refreshForStop(){
		Log.i(tag,"DeviceListActivity_refreshForStop_START!!!");
        Intent i1 = new Intent(DeviceListActivity.this, BluetoothDevicesService.class);
        startService(i1); 
		BTadapter = BluetoothAdapter.getDefaultAdapter();					
    }
    /**
     * Stops the service and halts any Bluetooth discovery in progress. This is the first step of a
     * refresh cycle, run on the main thread.
     */
    private void  refreshForStart(){
     	Log.i(tag,"DeviceListActivity_refreshForStart_START!!!");
        Intent i1 = new Intent(DeviceListActivity.this, BluetoothDevicesService.class);
        stopService(i1);
        BTadapter.cancelDiscovery();
    }
  	@Override  
    protected void onStop() {						
    	super.onStop(); 
    }
  	@Override 
    protected void onPause() {
       	super.onPause();
    }
  	@TargetApi (Build.VERSION_CODES.HONEYCOMB)
  	@Override
    protected void onResume() {
      	super.onResume(); 
      	// Redraws the list on each return, so changes made on the detail page or while paused show
      	// up.
      	listViewAdapter.notifyDataSetChanged();
       	// Removes the splash here when the timer has fired. The timer thread's own removal is
       	// wrapped in a catch, so this is the fallback path, and it resets the flag.
       	if(timerResumer == 1){
      	  FragmentTransaction ft = getFragmentManager().beginTransaction();
      	  Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_SPLASH);
      	  if (prev != null){
      		    ft.remove(prev);
      	  }
      	  ft.commit();
          timerResumer = 0;
        }
                                                 	
    } 
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
    	return false;
    }

    /**
     * Handles only the "data updated" action. The changed URI comes as the "Uri" extra, and every
     * recognised code leads to the same list redraw.
     */
    private BroadcastReceiver devicelistMessageReceiver = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context mContext,Intent mIntent){
    		if(mIntent.getAction().equals("data updated")){
    			Uri uri =  mIntent.getParcelableExtra("Uri");
    			Log.i(tag,"DeviceListActivity_devicelistMessageReceiver_srart");
        		// An intent without the extra passes a null URI to the matcher.
        		switch(uriMatcher.match(uri)){
    			case 0:listViewAdapter.notifyDataSetChanged();
    				       break;
    			case 1:	listViewAdapter.notifyDataSetChanged();
    				       break;
    			case 2:	listViewAdapter.notifyDataSetChanged();
    				       break;  
    			case 3:	listViewAdapter.notifyDataSetChanged();
		                   break; 
    			  }
    		   }
       }
           
    }; 	
    
	public void onDismiss(DialogInterface dialog) {
		dialog.dismiss();
	}
  
	/**
	 * Opens MainPage with the device address and name from the cursor's current row. The caller
	 * keeps ownership of the cursor and closes it.
	 */
	private void EntryDetailView(Cursor cursor)
    {
        Intent i = new Intent(DeviceListActivity.this, MainPage.class);
	    int idx = cursor.getColumnIndex("MAC_Addr");                             
        i.putExtra("device addr", cursor.getString(idx));
	    idx = cursor.getColumnIndex("device_name");                             
        i.putExtra("device name", cursor.getString(idx));
        startActivity(i);       
    }

  /**
   * Asks for a PIN and checks it against the PIN_code blob of the cursor's current row. The cursor
   * must stay open until the Ok or Cancel handler has run. Because the dialog cannot be cancelled,
   * one of those two handlers runs, and both close it.
   */
  private void PopupPinCheckDialog(final Cursor DeviceCursor)
  {
    final LayoutInflater factoryPinCheck = LayoutInflater.from(this);
    final View pinCheck_edit = factoryPinCheck.inflate(R.layout.pincheck,null);
    AlertDialog.Builder dialog= new AlertDialog.Builder(this);
    dialog.setCancelable(false);
    dialog.setTitle("Request Pin Code");
    dialog.setMessage("Please input:");
    dialog.setView(pinCheck_edit);
    dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
            EditText te = (EditText) pinCheck_edit.findViewById(R.id.pinEdit);
            int idx = DeviceCursor.getColumnIndex("PIN_code");                             
            byte PInfo[] = DeviceCursor.getBlob(idx);  
            // Each of the first four blob bytes is printed as a signed decimal and the results are
            // joined. Bytes 1, 2, 3 and 4 give "1234". A byte of 12 adds two digits.
            String pinCode = String.format("%d"+"%d"+"%d"+"%d",PInfo[0],PInfo[1],PInfo[2],PInfo[3]);
            try {
                 // On a match the detail page opens. On a mismatch only a toast is shown, and the
                 // dialog still closes, since AlertDialog buttons dismiss it.
                 if(pinCode.equals(te.getText().toString()))
                 {
                     dialog.dismiss();
                     EntryDetailView(DeviceCursor);
                 } else {
                          Toast.makeText(DeviceListActivity.this, "PIN Code incorrect !!", Toast.LENGTH_LONG).show();
                        }
            } catch (Exception e) {
                       Log.d("Exception","Rowan [2] "+ e.toString());
            }
            // Runs after the check whatever its result, so a retry means tapping the row again,
            // which queries the provider again.
            DeviceCursor.close();   
               }
         });
    dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
         public void onClick(final DialogInterface dialog, final int which) {
             DeviceCursor.close();
         }
    } );
    final AlertDialog alertDialog = dialog.create();
    // Opens the soft keyboard together with the dialog so the PIN field can be typed into at once.
    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    alertDialog.show();
        
  }
  /**
   * Shows the splash fragment, titled with the app's version name, then removes it from a Timer
   * thread after delaytime seconds.
   */
  @TargetApi (Build.VERSION_CODES.HONEYCOMB)
  private void popupLogo(final Context context,int delaytime)
  {
 	// Stays null if the package lookup fails, and the splash then gets a null title.
 	String v = null;
    PackageInfo packageInfo;
    try {
           packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
           v = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
           e.printStackTrace();
	}
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    DeviceListDialog helpDialog = new DeviceListDialog();
    helpDialog.dialogID = R.layout.logo;
    helpDialog.dialogTitle = v;
    helpDialog.show(ft, DIALOG_SPLASH);  
    final Timer timer=new Timer();
    Log.d("DeviceListActivity","rowan time"+ timer.toString());
    TimerTask task = new TimerTask(){																	   
              public void run() { 
                  // The flag is set before the removal is tried, so onResume also removes the
                  // splash if the commit below throws.
                  timerResumer = 1;									   
                  timer.cancel();
                  try{
                      FragmentTransaction ft = getFragmentManager().beginTransaction();
                      Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_SPLASH);
                       if(prev != null){
                             ft.remove(prev);
                       }
                       ft.commit();
                  }catch(Exception e){
                       Log.d("Exception","Rowan [3] "+ e.toString());
                  }
            }
		};
    timer.schedule(task,delaytime*1000);
  } 
  
}
