/*
 * Shows the timers stored for one device address and keeps them consistent through the content
 * provider at DB_URI. On create it reads the address from the launching intent, binds a
 * ListViewAdapter, registers a receiver for "data updated" broadcasts and switches off any enabled
 * timer whose weekly schedule overlaps a later row. Adding a timer or tapping a row opens
 * TimerSetup with a 1-based timer tag, and adding stops at six timers. Turning a timer on with its
 * toggle is refused when weekDuration and compareRepeat find an overlap with another enabled
 * timer. Each accepted change is written to the provider, the list is redrawn, and the changed URI
 * is broadcast as a SendCommand; the receiver redraws on timer updates and closes the screen when
 * the device stops being ready.
 */
package com.lorvolin.mppower;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;

@SuppressLint("NewApi")
public class TimerList extends Activity implements PTDBConstants {	
	private static final String TAG = "TimerListActivity";
	private static final boolean D = false;
	private ListView listview = null;
	/**
	 * Device address from the launching intent. Every provider URI here is built from it, and
	 * update broadcasts for other addresses are ignored.
	 */
	String currentAddress;
	Button addButton, btn;
	int stTms_current; 
	static final String DIALOG_HELP = "DialogHelpTimerList";		
	
	/**
	 * One day's time window in milliseconds, used by compareRepeat. enable marks a used slot of an
	 * enabled timer, and compareRepeat skips the others.
	 */
	public class TimeStEt {
		/**
		 * Both times are milliseconds counted from midnight of the current day. weekDuration
		 * stores the day offset times 86400000 plus the time of day, so Monday 08:00 seen on a
		 * Saturday becomes 2*86400000+28800000.
		 */
		int startTime;
		int endTime;
		boolean	enable = false;
	}
	

	private BroadcastReceiver myContentChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The Uri extra has the form PTDeviceCache/<address>/..., so path segment 1 is the
			// device address, and only changes for the shown device are acted on.
			if (intent.getAction().equals("data updated")) {
				Uri uri = intent.getParcelableExtra("Uri");
				String changedAddress = uri.getPathSegments().get(1);
				if (changedAddress.equals(currentAddress)) {
					// Codes 0, 1 and 3 are the timer update paths, whether the timer segment is
					// numeric, any text, or absent. All three just redraw the list from the
					// provider.
					switch (uriMatcher.match(uri)) {
					case 0:	// PTDeviceCache/*/timers/*/i_update
					case 1:	// PTDeviceCache/*/timers/#/i_update
					case 3:	// PTDeviceCache/*/timers/i_update
						ListViewAdapter la = (ListViewAdapter) listview
								.getAdapter();
						la.notifyDataSetChanged();
						break;
					case 2:	// device_ready
						Uri u = Uri.withAppendedPath(DB_URI, changedAddress);
						Cursor c = getContentResolver().query(u, null, null, null,null);
						// Re-reads the device row. A missing row or a device_ready of 0 closes the
						// screen, and the cursor is closed on both paths.
						if(c.moveToNext()){
							if(c.getInt(c.getColumnIndex("device_ready"))==0)
								finish();
						}
						else{
							c.close();
							finish();
							return;
						}
						c.close();	
						break;
					}
					Log.d(TAG,"jidao BroadcastReceiver myContentChangeReceiver end ");
				}
			}
		}
	};
	/**
	 * '#' matches only a numeric segment and '*' matches any segment, so a numeric timer path fits
	 * both codes 0 and 1, which the receiver treats alike.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(
				"com.lorvolin.mppower.PTDeviceProvider",
				"PTDeviceCache/*/timers/i_update", 3);
		uriMatcher.addURI(
				"com.lorvolin.mppower.PTDeviceProvider",
				"PTDeviceCache/*/timers/*/i_update", 0);
		uriMatcher.addURI(
				"com.lorvolin.mppower.PTDeviceProvider",
				"PTDeviceCache/*/timers/#/i_update", 1);
		uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider",
			"PTDeviceCache/*/device_ready/i_update", 2);
	}
	
	private AdapterView.OnItemClickListener timerListSelected = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows map to timer tags as position plus one, so the first row edits tag 1. The
			// result comes back through onActivityResult with request code 1.
			Intent intent = new Intent(TimerList.this, TimerSetup.class);
			intent.putExtra("device address", currentAddress);
			intent.putExtra("timer tag", position + 1);
			intent.putExtra("edit mode", "edit");
			startActivityForResult(intent, 1);

		}

	};

	private View.OnClickListener btn_newTimerClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int position = 0;

			ContentResolver content = getContentResolver();
			Uri u = Uri.withAppendedPath(DB_URI, currentAddress
					+ "/timers/*");
			Cursor cursor = content.query(u, null, null, null,
					"timer_index ASC");
			// The row count caps the list at six timers. A new timer takes the next tag; for
			// example, three stored timers give tag 4.
			if (cursor.getCount() >= 6) {
				Toast.makeText(getApplicationContext(),
						"The number of timer shound be less than 6",
						Toast.LENGTH_SHORT).show();
				cursor.close();
			} else {
				position = (cursor.getCount()) + 1;
				Intent intent = new Intent(TimerList.this, TimerSetup.class);
				intent.putExtra("device address", currentAddress);
				intent.putExtra("timer tag", position);
				intent.putExtra("edit mode", "new");
				startActivityForResult(intent, 1);
				cursor.close();
			}

		}
	};
	

	private ListViewAdapter.timerSwitchEvent toggleButtonClicked = new ListViewAdapter.timerSwitchEvent() {

		// pos is 1-based. It selects cursor row pos-1 and is also the timer segment of the URI
		// that gets updated.
		public void enableButtonListener(View v, boolean isChecked, int pos) {
			ContentResolver content = getContentResolver();
			ContentValues cv = new ContentValues();	

			Uri u = Uri.withAppendedPath(DB_URI, currentAddress);
			u = Uri.withAppendedPath(u, "timers");
			u = Uri.withAppendedPath(u, Integer.toString(pos));
			Uri qu = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/*");
			Cursor cursor = content.query(qu, null, null, null, null);
			
			Log.d(TAG, "ischecked button false pos "+ pos);
			cursor.moveToPosition(pos-1);
			// The byte cast keeps the low eight repeat bits, sign-extended, so bit 0x80 still
			// tests nonzero in weekDuration.
			int repeat_current = (byte) cursor.getInt(cursor.getColumnIndex("repeat"));
			int stTms_current = cursor.getInt(cursor.getColumnIndex("start"));
			int edTms_current = cursor.getInt(cursor.getColumnIndex("stop"));
			
			int tag_current = cursor.getInt(cursor.getColumnIndex("timer_index"));
			cursor.close();
				
			// a stop time before the start time ends on the next day
			if((stTms_current) > edTms_current)
				edTms_current += 86400000;

			// Only switching a timer on is checked; switching one off goes straight to the update.
			// The toggled timer's own row is skipped by timer_index, and disabled timers are not
			// compared.
			if(isChecked){
			cursor = content.query(qu, null, null, null, null);
			while(cursor.moveToNext()){
				if (cursor.getInt(cursor.getColumnIndex("timer_index")) != tag_current) {
					boolean enable = cursor.getInt(cursor.getColumnIndex("enable")) == 1 ? true	: false;
					if(enable){
						int repeat = (byte) cursor.getInt(cursor.getColumnIndex("repeat"));
						int stTms = cursor.getInt(cursor.getColumnIndex("start"));
						int edTms = cursor.getInt(cursor.getColumnIndex("stop"));
						int stTmsMin = stTms / 60000;
						int edTmsMin = edTms / 60000;
						Log.d(TAG, "ischecked button false stTms "+ ((stTmsMin/60)+8) +" "+ (stTmsMin%60));
						Log.d(TAG, "ischecked button false setupedTms "+ ((edTmsMin/60)+8) +" "+ (edTmsMin%60));
						// Same next-day rule as for the toggled timer: a start of 22:00 (79200000)
						// and a stop of 02:00 (7200000) give a stop of 93600000.
						if((stTms) > edTms)
							edTms += 86400000;
						int stMin = stTms_current / 60000;
						int edMin = edTms_current / 60000;
						Log.d(TAG, "ischecked button false setupstTms "+ ((stMin/60)+8) +" "+ (stMin%60));
						Log.d(TAG, "ischecked button false setupedTms "+ ((edMin/60)+8) +" "+ (edMin%60));
						
						// On overlap the toggle is set back off and nothing is written, so the
						// stored enable flag stays as it was.
						if (compareRepeat(weekDuration(repeat_current, stTms_current, edTms_current, isChecked),
										  weekDuration(repeat, stTms, edTms, enable))){
							
							((ToggleButton) v).setChecked(false);
							Log.d(TAG, "ischecked button false");
							Toast.makeText(getApplicationContext(),
									"The action time overlap other timers",
									Toast.LENGTH_SHORT).show();
							
							cursor.close();
							return;
							
						}
					}
				}
			}
			cursor.close();
		}
		// Reached when switching off, or when switching on found no overlap. The flag is stored as
		// 1 or 0, the list is redrawn, and the timer URI with o_update is broadcast.
		cv.put("enable", isChecked ? 1 : 0);
		content.update(u, cv, null, null);
		ListViewAdapter la = (ListViewAdapter) listview
				.getAdapter();
		la.notifyDataSetChanged();
		postMessage(Uri.withAppendedPath(u, "o_update"));
		Cursor c = content.query(Uri.withAppendedPath(DB_URI, currentAddress), null,
		null, null, null);
		c.moveToFirst();
		// For a device row whose product_id is 0x01, any toggle change also stores nfc_enable as
		// 0.
		if (c.getInt(c.getColumnIndex("product_id")) == 0x01) {
			u = Uri.withAppendedPath(DB_URI, currentAddress);
			cv.clear();
			cv.put("nfc_enable", 0);
			content.update(u, cv, null, null);
		}
		c.close();
		
		}
		// Deletes the timer at segment pos, then broadcasts the same URI with o_delete and redraws
		// the list.
		public void deleteButtonListener(View v, int pos) {
			ContentResolver content = getContentResolver();
			Uri u = Uri.withAppendedPath(DB_URI, currentAddress
					+ "/timers/" + pos);
			content.delete(u, null, null);
			postMessage(Uri.withAppendedPath(u, "o_delete"));
			ListViewAdapter la = (ListViewAdapter) listview
					.getAdapter();
			la.notifyDataSetChanged();
		}
	};
	
	/**
	 * Returns true as soon as two enabled day slots overlap. The bounds are inclusive,
	 * so a timer ending at exactly the start of another counts as overlapping.
	 */
	private boolean compareRepeat(TimeStEt[] timerStEt_current, TimeStEt[] timerStEt_setted){
		// Every enabled slot of one week is tested against every enabled slot of the other, 49
		// pairs at most. For example, Monday 08:00-09:00 against Monday 08:30-10:00 gives
		// 08:30<=09:00 and 09:00>=08:30, so the two overlap.
		boolean overlap = false;
		for (int i=0;i<7;i++) {
			for (int j=0;j<7;j++) {
						if (timerStEt_current[i].enable)
							if (timerStEt_setted[j].enable) {
								if((timerStEt_current[i].startTime <= timerStEt_setted[j].endTime) && 
								   (timerStEt_current[i].endTime >= timerStEt_setted[j].startTime)){
									overlap = true;										
									return overlap; 
								} 
							}
			}
		}
		return overlap;
	}
	
	/**
	 * Counts days from today forward to weekday week, where 0 is Sunday as in Time.weekDay. On a
	 * Wednesday (3), week 1 gives 7+1-3=5 and week 3 gives 0. The final modulo maps week 7 to the
	 * same result as Sunday; when today is Sunday, 7-0=7 becomes 0.
	 */
	private int weekOffset(int week){
		Time mTime = new Time();
		mTime.setToNow(); 
		int currDayOfWeek  = mTime.weekDay; 
        int offsetweek;
        
		if (currDayOfWeek <= week ){
			offsetweek = week - currDayOfWeek;
		}else{
			offsetweek = 7+week - currDayOfWeek;
		}
			
		return  offsetweek % 7;
		
	}
	private TimeStEt[] weekDuration(int day, int startTime, int endTime, boolean enable){
		TimeStEt[] timerStEt_Def = new TimeStEt[7];
		int i = 0, offsetweek=0;
		for (i=0;i<7;i++) {
			timerStEt_Def[i]= new TimeStEt();
		}
		// A repeat value of 0 is a one-off timer. Only slot 0 is filled, with the raw times at day
		// offset 0.
		if(day==0) {
			timerStEt_Def[0].startTime = startTime;
			timerStEt_Def[0].endTime = endTime;
			timerStEt_Def[0].enable = enable;
		} else {
			// repeat bits start at 0x02 for the first weekday
			int j=2;		
			// Bit 0x02<<i marks weekday i+1, so slot 6 (bit 0x80) asks for day 7, which weekOffset
			// treats as Sunday. Six days of offset plus a stop pushed one day later stays below
			// 700000000, well inside int range.
			for (i = 0; i < 7; i++)	{
				if ((j & day) != 0){
					offsetweek = weekOffset(i+1);
					timerStEt_Def[i].startTime = 86400000*offsetweek+startTime;
					timerStEt_Def[i].endTime = 86400000*offsetweek+endTime;
					timerStEt_Def[i].enable = enable;
					
				}
				j = (j << 1);
			}
		}
		return timerStEt_Def;
	}
	
	/**
	 * Redraws the list whatever the result code, so any change made in TimerSetup appears.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ListViewAdapter la = (ListViewAdapter) listview.getAdapter();
		la.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.browse_app_list);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.activity_test_title_bar);
		TextView tView = (TextView) findViewById(R.id.titleitem);
		tView.setText("Timers List");
		addButton = (Button) findViewById(R.id.addbutton);
		Button ed=(Button)findViewById(R.id.editButton);
		ed.setVisibility(View.INVISIBLE);
		addButton.setBackgroundResource(android.R.drawable.ic_menu_add);
		// The launching intent must carry the "device address" extra; the adapter, the receiver
		// check and every URI depend on it.
		currentAddress = (String) this.getIntent().getExtras().get("device address");
		listview = (ListView) findViewById(R.id.listviewApp);
		ListViewAdapter listViewAdapter = new ListViewAdapter(this, currentAddress);
		listViewAdapter.setTimerSwitchEvent(toggleButtonClicked);
		listview.setAdapter(listViewAdapter);
		// Registered here and unregistered in onDestroy, so updates are handled for the whole life
		// of the screen.
		registerReceiver(myContentChangeReceiver, new IntentFilter("data updated"));
		btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				DeviceListDialog newFragment = new DeviceListDialog();
				newFragment.dialogID = R.layout.help_timer;
				newFragment.dialogTitle = "help-Timer";
				// An OutOfMemoryError while showing the help dialog is swallowed, and the screen
				// stays without the dialog.
				try {
				newFragment.show(ft, DIALOG_HELP);
				}
				catch(OutOfMemoryError e)
				{
				}
			
			}
		});	
		ContentValues tc = new ContentValues();
		Uri u = Uri.withAppendedPath(DB_URI, currentAddress
				+ "/timers/*");
		
		// Startup pass over at most the first six timers. Each one is compared with the rows after
		// it, and the earlier timer of an overlapping pair is switched off.
		Cursor c = getContentResolver().query(u, null, null, null, null);
		c.moveToNext();
		int tag_current, stTms_current, edTms_current, repeat_current; 
		
		// look for enabled timers whose schedules overlap
		for (int pos=0;pos<6;pos++) {
			if (c.moveToPosition(pos)) {				
				tag_current = c.getInt(c
						.getColumnIndex("timer_index"));
				repeat_current = (byte) c.getInt(c.getColumnIndex("repeat"));
				stTms_current = c.getInt(c
						.getColumnIndex("start"));
				edTms_current = c.getInt(c
						.getColumnIndex("stop"));
						boolean enable_current = c.getInt(c
						.getColumnIndex("enable")) == 1 ? true
						: false;
				if((stTms_current) > edTms_current)
					edTms_current += 86400000;				
					// This inner loop runs the cursor to its end. The next outer pass moves back
					// with moveToPosition(pos).
					while(c.moveToNext()){
					if (c.getInt(c.getColumnIndex("timer_index")) != tag_current) {
						
						int repeat = (byte) c.getInt(c.getColumnIndex("repeat"));
					
					int stTms = c.getInt(c
							.getColumnIndex("start"));
					int edTms = c.getInt(c
							.getColumnIndex("stop"));
					boolean enable = c.getInt(c
						.getColumnIndex("enable")) == 1 ? true
						: false;
					
					if((stTms) > edTms)
						edTms += 86400000;
					// compareRepeat skips disabled slots, so a pair in which either timer is off
					// never counts as overlapping.
					if (compareRepeat(weekDuration(repeat_current, stTms_current, edTms_current, enable_current),
									weekDuration( repeat, stTms, edTms, enable))) {
						// Writes enable 0 for the earlier timer of the pair and broadcasts its URI
						// with o_update.
						tc.put("enable", 0);
						Uri tu = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/" + tag_current);
						getContentResolver().update(tu, tc, null, null);
						postMessage(Uri.withAppendedPath(tu, "o_update"));
						Log.d(TAG, "ischecked-timer enable");
										}
			
					}
				}
			}
		}
		c.close();
				
			
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myContentChangeReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.timer_edit, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are attached here, after onCreate has found listview and addButton.
		listview.setOnItemClickListener(timerListSelected);
		addButton.setOnClickListener(btn_newTimerClicked);
	}
	
	/**
	 * Sends the URI as the "Uri" extra of a SendCommand broadcast. Callers append o_update or
	 * o_delete to name the operation.
	 */
	private void postMessage(Uri uri) {
		Intent intent = new Intent();
		intent.setAction("SendCommand");
		intent.putExtra("Uri", uri);
		sendBroadcast(intent);
	}
}
