/*
 * Edits one timer of one device and saves it only when it does not overlap the device's other
 * timers. A new timer starts from defaults, and an existing one is first read from the content
 * provider. onCreate loads the fields into a TimeDataSet that the list adapter also displays. Row
 * clicks open the name editor, the week editor or a time dialog, and their answers are written
 * into that same object before the list is redrawn. On save, the timer and each other stored timer
 * of the device are spread by weekDuration into weekly slots and compared by compareRepeat. Only
 * when none intersect is the row inserted or updated and a SendCommand broadcast sent.
 */
package com.lorvolin.mppower;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;

public class TimerSetup extends Activity implements PTDBConstants {

    private static final int dayCount = 8;

    /**
     * Working copy of the timer being edited; the adapter keeps the same object, so edits made
     * here appear after notifyDataSetChanged.
     */
    public class TimeDataSet {
        Time startTime;
        Time endTime;
        /**
         * Timer index within the device; it keys the provider URI and is skipped in the overlap
         * scan so a timer is not compared with its own stored row.
         */
        int tag;
        /**
         * Repeat bitmask read by weekDuration and both adapters: 0x02 is Monday through 0x80
         * Sunday, and 0 means a one-shot timer.
         */
        byte repeatflags = 0;
        String name = null;
        boolean enable = false;
    }
    TimerSetup_ListViewAdapter listAdapter;
    Button saveButton;
    public ListView listview;
    /**
     * Taken from the launching intent; "new" builds defaults and inserts on save, while any other
     * value loads and updates the row at currentTag.
     */
    String editmode = null;
    String currentAddr = null;
    int currentTag = 0;
    int selectionPos = 0;
    TimeDataSet setupdata = null;

    /**
     * One interval in epoch milliseconds. enable marks a used slot for compareRepeat, so an
     * interval starting at 0 still counts.
     */
    public class  TimeStEt {
        boolean enable = false;
        int startTime;
        int endTime;
    }

    // Weekset to time set convert
    private TimeStEt[] weekDuration(int flag, int startTime, int endTime) {
        // Returns eight slots. With flag 0 only slot 0 holds the raw interval. Otherwise slot i
        // holds the interval moved forward to the next weekday i+1, with Monday first. Slot 7
        // holds a copy one day earlier when a day lands six days ahead, because in a repeating
        // week that day is also yesterday. Example: on Monday with bit 0x80 set, weekOffset(7) is
        // 6, so slot 6 starts six days on and slot 7 starts one day back.
        TimeStEt[] durations = new TimeStEt[8];
        for(int i =0; i<8;i++) {
            durations[i] = new TimeStEt();
        }
        // A one-shot timer is compared only at its own times, not spread over the week.
        if (flag == 0) {
            durations[0].startTime = startTime;
            durations[0].endTime = endTime;
            durations[0].enable = true;
        } else {
            int j = 2;
            for(int i =0; i<7;i++) {
                // j walks 0x02, 0x04 up to 0x80, so bit 0x02<<i selects weekday i+1.
                if((j&flag) != 0) {
                    // This is week day set
                    int weekOffset = weekOffset(i+1);
                    durations[i].startTime =  weekOffset* 1000 *3600*24 + startTime;
                    durations[i].endTime =  weekOffset* 1000*3600*24 + endTime;
                    durations[i].enable = true;
                    if(6 == weekOffset) {
                        durations[7].startTime = startTime - 3600 *24 *1000;
                        durations[7].endTime = endTime - 3600 *24*1000;
                        durations[7].enable = true;
                    }
                }
                j <<=1;
            }
        }
        return durations;
    }

    /**
     * True when any used slot of one set intersects any used slot of the other, enable marking
     * the used ones. Bounds are inclusive, so one timer ending on the exact millisecond
     * another starts counts as an overlap. The break leaves only the inner loop, and the result
     * stays true.
     */
    private boolean compareRepeat(TimeStEt[] first, TimeStEt[] second) {
        boolean overlap =false ;
        for(int i=0; i <8; i++) {
            for (int j = 0; j < 8; j++) {
                if(first[i].enable && second[j].enable) {
                    if ((first[i].startTime <= second[j].endTime) && (first[i].endTime >= second[j].startTime)) {
                        overlap = true;
                        break;
                    }
                }
            }
        }
        return overlap;
    }
    /**
     * Broadcasts the changed timer's provider URI, which ends in o_insert or o_update, under the
     * action SendCommand; nothing here waits for a reply.
     */
    private void postMessage(Uri uri) {
        Intent i = new Intent();
        i.setAction("SendCommand");
        i.putExtra("Uri", uri);
        sendBroadcast(i);
    }

    /**
     * Days forward from today to the given Time weekday (0 Sunday to 6 Saturday, with 7 also
     * landing on Sunday), always 0..6. Example: on Wednesday (3), week 1 gives 1+7-3 = 5 and week
     * 3 gives 0; on Sunday, week 7 gives 7 % 7 = 0.
     */
    private int weekOffset(int week) {
        Time mTime = new Time();
        mTime.setToNow();
        int weekdist = 0;
        int currDayOfWeek = mTime.weekDay;
        if(currDayOfWeek <= week) {
            weekdist = week - currDayOfWeek;
        } else {
            weekdist = week + 7 - currDayOfWeek;
        }
        return weekdist % 7;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title must be requested before setContentView and filled in after it, so
        // these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.timersetup);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
        TextView title = (TextView) findViewById(R.id.titleitem);
        title.setText("Timer Setting");
        Button add = (Button) findViewById(R.id.addbutton);
        add.setVisibility(View.INVISIBLE);
        saveButton = (Button) findViewById(R.id.editButton);
        saveButton.setBackgroundResource(android.R.drawable.ic_menu_save);
        // The launching intent must supply "edit mode", "timer tag" and "device address", since
        // editmode is compared below.
        editmode = getIntent().getExtras().getString("edit mode");
        currentTag = getIntent().getExtras().getInt("timer tag");
        currentAddr = getIntent().getExtras().getString("device address");
        setupdata = new TimeDataSet();
        if(editmode.equals("new")) {
            Time t = new Time();
            t.setToNow();
            setupdata.startTime = new Time();
            setupdata.endTime = new Time();
            setupdata.startTime.hour = t.hour;
            setupdata.startTime.minute = t.minute;
            // The default end is five minutes after now; setting from milliseconds rolls hour and
            // minute over, so 23:58 gives an end of 00:03.
            t.set(t.toMillis(true) + 5 * 60 * 1000);
            setupdata.endTime.hour = t.hour;
            setupdata.endTime.minute = t.minute;
            setupdata.enable = false;
            setupdata.tag = currentTag;
            setupdata.name = "New Timer";
            setupdata.repeatflags = 0;
        }
        else {
            ContentResolver content = getContentResolver();
            // Reads the stored row for this device and tag; its first row supplies every field,
            // with start and stop as epoch milliseconds and enable stored as 1 for on.
            Uri u = Uri.withAppendedPath(DB_URI, currentAddr + "/timers/" + currentTag);
            Cursor cursor = content.query(u, null, null, null, null);
            cursor.moveToNext();
            setupdata.startTime = new Time();
            setupdata.endTime = new Time();
            setupdata.startTime.set(cursor.getInt(cursor.getColumnIndex("start")));
            setupdata.endTime.set(cursor.getInt(cursor.getColumnIndex("stop")));
            setupdata.enable = (cursor.getInt(cursor.getColumnIndex("enable")) ==1 ? true : false);
            setupdata.tag = cursor.getInt(cursor.getColumnIndex("timer_index"));
            setupdata.repeatflags = (byte) cursor.getInt(cursor.getColumnIndex("repeat"));
            setupdata.name = cursor.getString(cursor.getColumnIndex("timer_name"));
            cursor.close();
        }
        listview = (ListView) findViewById(R.id.list);
        listAdapter = new TimerSetup_ListViewAdapter(this, setupdata);
        listview.setAdapter(listAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        selectionPos = 0;
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows 0 and 1 open child screens whose answers come back through
                // onActivityResult; rows 2 and 3 go on to the dialog below.
                switch (position) {
                    case 0:{
                        // goto the name edit
                        Intent intent = new Intent(TimerSetup.this, TimerNameEdit.class);
                        intent.putExtra("namedata", setupdata.name);
                        startActivityForResult(intent, 1);
                    }
                    break;

                    case 1: {
                        Intent i = new Intent(TimerSetup.this, WeekSetup.class);
                        i.putExtra("weekdata", setupdata.repeatflags);
                        startActivityForResult(i, 0);
                    }
                    break;
                }
                // start and end time are picked in a dialog
                if(position>= 2) {
                    showTimePicker(position);
                }

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // update to the database
                if(setupdata.startTime.toMillis(true) > setupdata.endTime.toMillis(true)) {
                    // an end time before the start time moves to the next day
                    Time tt = new Time();

                    // Adds one day in milliseconds and copies back day, hour and minute, so 22:00
                    // to 06:00 is saved as 06:00 on the following day.
                    tt.set(setupdata.endTime.toMillis(true) + 24*3600*1000);
                    setupdata.endTime.monthDay = tt.monthDay;
                    setupdata.endTime.hour = tt.hour;
                    setupdata.endTime.minute = tt.minute;
                } else if (setupdata.startTime.toMillis(true) == setupdata.endTime.toMillis(true)) {

                    // Equal start and end would make a zero-length timer, so the save stops here
                    // with nothing written.
                    Toast.makeText(getApplicationContext(),"The action time overlap other timers", Toast.LENGTH_SHORT).show();
                    return;

                }

                ContentResolver content = getContentResolver();

                // Scans every stored timer of this device; the row carrying the edited timer's own
                // index is skipped, so an edit is not checked against its earlier version.
                Uri qu = Uri.withAppendedPath(DB_URI, currentAddr + "/timers/*");
                Cursor cursor = content.query(qu, null, null, null,null);
                while(cursor.moveToNext()) {

                    if(cursor.getInt(cursor.getColumnIndex("timer_index")) != setupdata.tag) {
                        // The stored repeat is cast to byte so it carries the same bits as
                        // repeatflags. A stored timer whose times wrap past midnight gets the same
                        // one-day push as the edited one.
                        int repeat= (byte) cursor.getInt(cursor.getColumnIndex("repeat"));
                        int stTms= cursor.getInt(cursor.getColumnIndex("start"));
                        int edTms= cursor.getInt(cursor.getColumnIndex("stop"));
                        if(stTms > edTms)
                            edTms += 24*3600*1000;
                        int setupstTms = (int) setupdata.startTime.toMillis(true);
                        int setupedTms = (int) setupdata.endTime.toMillis(true);
                        if(setupstTms > setupedTms) {

                            setupedTms += 24 *3600 *1000;
                        }
                        // The first stored timer that intersects stops the save, closes the cursor
                        // and leaves the screen open.
                        if(compareRepeat(weekDuration(setupdata.repeatflags, setupstTms, setupedTms), weekDuration(repeat, stTms, edTms ))) {
                            Toast.makeText(getApplicationContext(),"The action time overlap other timers", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return;
                        }
                    }
                }
                cursor.close();
                ContentValues cv = new ContentValues();
                // Masking stores the flag as 0..255, so 0xFE (every day) is saved as 254 rather
                // than -2.
                int Re = (setupdata.repeatflags & 0x000000FF);
                cv.put("dev_Addr", currentAddr);
                cv.put("timer_index", setupdata.tag);
                cv.put("timer_name", setupdata.name);
                cv.put("repeat", Re);
                cv.put("start", setupdata.startTime.toMillis(true));
                cv.put("stop", setupdata.endTime.toMillis(true));
                // New timers are inserted through the wildcard URI, and existing ones update the
                // row at currentTag; the broadcast URI names which operation ran.
                if(editmode.equals("new")) {
                    Uri u = Uri.withAppendedPath(DB_URI, currentAddr + "/timers/*");
                    content.insert(u, cv);
                    postMessage(Uri.withAppendedPath(DB_URI, currentAddr + "/timers/" + setupdata.tag + "/o_insert"));
                } else {
                    Uri u = Uri.withAppendedPath(DB_URI, currentAddr + "/timers/" + currentTag);

                    content.update(u, cv, null,null);
                    postMessage(Uri.withAppendedPath(DB_URI, currentAddr + "/timers/" + setupdata.tag + "/o_update"));
                }

                // Rejected saves return earlier, so RESULT_OK reaches the caller only after a
                // write.
                setResult(Activity.RESULT_OK);
                finish();

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showTimePicker(int position) {
        final int pos = position;
        View v = LayoutInflater.from(TimerSetup.this).inflate(R.layout.timer_dialog, null);
        final TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePicker);
        // Stops the picker's child fields from taking focus.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        new AlertDialog.Builder(this).setTitle(R.string.dialog_title).setView(v)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int hourOfDay = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        // Position 2 sets the start; if it then reaches or passes the end, the end
                        // moves to five minutes after it, so a 10:30 start with a 10:00 end gives
                        // 10:35. Position 3 sets the end alone, and an end before the start is
                        // moved to the next day at save.
                        switch(pos) {
                            case 2:
                                setupdata.startTime.hour = hourOfDay;
                                setupdata.startTime.minute = minute;
                                if(setupdata.startTime.toMillis(true) >= setupdata.endTime.toMillis(true)) {
                                    Time tt = new Time();

                                    tt.set(setupdata.startTime.toMillis(true) + 5 * 60 * 1000);
                                    setupdata.endTime.hour = tt.hour;
                                    setupdata.endTime.minute = tt.minute;
                                }
                                break;
                            case 3:
                                setupdata.endTime.hour = hourOfDay;
                                setupdata.endTime.minute = minute;
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's result code picks the field: 1 carries the name as bytes, which is trimmed
        // and ignored when blank, and 2 carries the repeat byte; any other code, such as a cancel,
        // changes nothing.
        switch (resultCode) {
            case 1:
                String nameStr = new String(data.getExtras().getByteArray("namedata")).trim();
                if(!nameStr.equals(""))
                    setupdata.name = nameStr;
                break;
            case 2:
                setupdata.repeatflags = data.getExtras().getByte("weekdata");
                break;
            default:
                break;
        }
        listAdapter.notifyDataSetChanged();
    }
}
