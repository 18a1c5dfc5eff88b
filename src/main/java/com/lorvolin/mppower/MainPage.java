/*
 * Shows and controls one power device (a socket or a strip), whose address comes from the
 * launching intent and whose product_id picks the layout. Clicks write new values into the
 * PTDeviceProvider tables and then broadcast a "SendCommand" intent carrying an o_update Uri.
 * Provider changes come back as "data updated" broadcasts, which the receiver matches against
 * uriMatcher and turns into view refreshes for this device only. setModeString is the shared
 * routine that rebuilds the mode labels and button states from the device row and its timers.
 * onCreate must find the views before onStart attaches listeners and onResume fills them from the
 * database.
 */
package com.lorvolin.mppower;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;
import com.lorvolin.mppower.PTDeviceProvider.PTDevicesConstants;

/**
 * Main control page of a single device (socket or strip).
 */
public class MainPage extends Activity implements PTDBConstants, PTDevicesConstants {
    // ----------------------------------------------
    // Toggle Button design
    // ----------------------------------------------
    ToggleButton iv_protect = null;
    /**
     * Like iv_protect, this is only looked up on a strip and stays null on a socket (product_id
     * 1), so updateGround and updateSurge check for null.
     */
    ToggleButton iv_ground = null;
    /**
     * Null on a socket, so every use in the receiver and onResume is guarded; both status toggles
     * are disabled in onCreate and only display state.
     */
    ToggleButton tv_timer_status = null;
    ToggleButton tv_power_status = null;

    /**
     * Fragment tag passed to DialogFragment.show when the help dialog is opened.
     */
    static final String DIALOG_HELP = "DialogHelpMain";
    private static String tag = "file";
    /**
     * Maps provider notification Uris to codes 0 to 9 for the receiver's switch. "*" matches any
     * single path segment, and "#" matches only a numeric one; path segment 1 is always the device
     * address.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    /**
     * Help button; its listener is set at the end of onCreate.
     */
    Button btn;

    static {
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/nfc_enable/i_update",
                0);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/timers/*/i_update",
                1);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider",
                "PTDeviceCache/devices/update/*/timer_outletStatus", 2);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update",
                3);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/protect_status/i_update",
                4);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/ground_status/i_update",
                5);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/i_delete", 6);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/timers/#/i_update", 7);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider",
                "PTDeviceCache/*/timer_outletStatus/i_update", 8);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider", "PTDeviceCache/*/nf_outletStatus/i_update",
                9);

    }

    // ----------------------------------------------
    // other variable in order to custom grid view
    // ----------------------------------------------

    LinearLayout layout;
    ToggleButton btn_TimerInstant;
    ToggleButton btn_NFInstant;
    ToggleButton btn_nfc_Enter;
    ToggleButton btn_timer_Enter;
    ToggleButton btn_setting;
    /**
     * product_id read once in onCreate: 1 selects the socket layout and 2 the strip layout. The
     * help dialog and the NFC-control click branch on it.
     */
    int pid;

    /**
     * centerView and iv_pid are read by MinorAdjustmentsRunnable, which waits until both have been
     * measured.
     */
    private RelativeLayout centerView;
    private ImageView iv_pid;
    

    // ----------------------------------------------
    // Database , Control
    // ----------------------------------------------

    private ContentResolver myContent = null;
    private String currentAddr = null;
    /**
     * Set just before leaving for the device list or finishing, so that a later device_ready or
     * i_delete notification cannot start DeviceListActivity a second time.
     */
    private boolean startingDeviceList = false;


    /**
     * Created during field initialisation on the main thread, so posted runnables run on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();

    /**
     * Places the strip's two status labels over the device image, using fractions of the image
     * size. Before layout, heights read 0, so it reposts itself every 200 ms until both views have
     * a size.
     */
    private Runnable MinorAdjustmentsRunnable = new Runnable() {
        public void run() {
            if (iv_pid.getHeight() > 0 && centerView.getHeight() > 0) {
                int ivWidth = iv_pid.getWidth();
                int ivHeight = iv_pid.getHeight();
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // For a 400x300 px image, the left margin is 235 (400*0.589=235.6), the power
                // label's top is 171 (300*0.57), and below, the timer label's top is 236
                // (300*0.7885=236.55).
                int iWidth = (int) (ivWidth * 0.589f); // Adjust to socket image
                int iTPSHeight = (int) (ivHeight * 0.57f); // Adjust to socket
                                                           // image
                rlp.setMargins(iWidth, iTPSHeight, 0, 0);
                tv_power_status.setLayoutParams(rlp);

                RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                int iTTSHeight = (int) (ivHeight * 0.7885f); // Adjust to socket
                                                             // image
                rlp1.setMargins(iWidth, iTTSHeight, 0, 0);
                tv_timer_status.setLayoutParams(rlp1);

            } else {
                // Not measured yet; try again later instead of placing the labels at zero margins.
                mHandler.postDelayed(MinorAdjustmentsRunnable, 200);
            }
        }
    };

    // ----------------------------------------------
    // utility function
    // ----------------------------------------------

    private void postMessage(Uri uri) {
        // setPackage limits the broadcast to receivers in this app; the changed table is named by
        // the "Uri" extra.
        Intent i = new Intent();
        i.setAction("SendCommand");
        i.setPackage(getPackageName());
        i.putExtra("Uri", uri);
        sendBroadcast(i);
    }

    /**
     * Rebuilds the mode label and the button check states for one outlet. nfc_status comes from
     * the device's nfc_enable column, and timer_status is true if any of its timers is enabled.
     */
    private void setModeString(int outletNo) {

        boolean nfc_status = false;
        boolean timer_status = false;

        Uri u = Uri.withAppendedPath(DB_URI, currentAddr);
        Cursor dc = myContent.query(u, null, null, null, null);
        u = Uri.withAppendedPath(u, "timers/*");
        Cursor tc = myContent.query(u, null, null, null, null);
        // No device row: both cursors are closed and the views are left unchanged.
        if (dc.moveToNext() == false) {
            dc.close();
            tc.close();
            return;
        }
        nfc_status = dc.getInt(dc.getColumnIndex("nfc_enable")) == 1;
        // OR over all timers, e.g. enable values 0, 1, 0 give timer_status true; with no timers it
        // stays false.
        while (tc.moveToNext() == true) {
            timer_status |= (tc.getInt(tc.getColumnIndex("enable")) == 1);
        }
        // For the NFC/power outlet, NFC control wins over the timer. Timers count here only on a
        // socket (product_id 1), where this is the sole outlet; on a strip this outlet shows
        // either NFControl or Instant.
        switch (outletNo) {
        case OUTLET_NFC:
            // Socket NFC
            int modeNo = OUTLET_MODE_INSTANT;
            if (nfc_status == true) {
                modeNo = OUTLET_MODE_NFCONTROL;
            } else if (timer_status == true
                    && dc.getInt(dc.getColumnIndex("product_id")) == 1) {
                modeNo = OUTLET_MODE_TIMER;
            }
            switch (modeNo) {
            case OUTLET_MODE_INSTANT:
                tv_power_status.setTextOn("Instant");
                tv_power_status.setTextOff("Instant");
                tv_power_status.setText("Instant");
                btn_NFInstant.setChecked(true);
                btn_nfc_Enter.setChecked(false);

                // btn_timer_Enter reflects timer mode only on a socket; on a strip it belongs to
                // the separate timer outlet.
                if (dc.getInt(dc.getColumnIndex("product_id")) == 1) {
                    // socket
                    btn_timer_Enter.setChecked(false);
                }
                break;
            case OUTLET_MODE_NFCONTROL:
                tv_power_status.setTextOn("NFControl");
                tv_power_status.setTextOff("NFControl");
                tv_power_status.setText("NFControl");
                btn_NFInstant.setChecked(false);
                btn_nfc_Enter.setChecked(true);

                if (dc.getInt(dc.getColumnIndex("product_id")) == 1) {
                    // socket
                    btn_timer_Enter.setChecked(false);
                }
                break;
            case OUTLET_MODE_TIMER:
                tv_power_status.setTextOn("Timer Control");
                tv_power_status.setTextOff("Timer Control");
                tv_power_status.setText("Timer Control");
                btn_NFInstant.setChecked(false);
                btn_nfc_Enter.setChecked(false);

                if (dc.getInt(dc.getColumnIndex("product_id")) == 1) {
                    // socket
                    btn_timer_Enter.setChecked(true);
                }
                break;
            }
            break;
        // The separate timer outlet exists only on a strip (product_id 2), so on a socket this
        // case changes nothing.
        case OUTLET_TIMER:
            // Socket Timer
            if (dc.getInt(dc.getColumnIndex("product_id")) == 2) {
                int modeN2 = OUTLET_MODE_INSTANT;
                if (timer_status == true) {
                    modeN2 = OUTLET_MODE_TIMER;
                }
                switch (modeN2) {
                case OUTLET_MODE_INSTANT:
                    tv_timer_status.setTextOn("Instant");
                    tv_timer_status.setTextOff("Instant");
                    tv_timer_status.setText("Instant");
                    btn_timer_Enter.setChecked(false);
                    btn_TimerInstant.setChecked(true);
                    break;

                case OUTLET_MODE_TIMER:
                    tv_timer_status.setTextOn("Timer Control");
                    tv_timer_status.setTextOff("Timer Control");
                    tv_timer_status.setText("Timer Control");
                    btn_timer_Enter.setChecked(true);
                    btn_TimerInstant.setChecked(false);
                    break;
                }
            }
            break;
        }
        dc.close();
        tc.close();
        return;
    }

    /**
     * Handles provider change notifications. The Uri path is PTDeviceCache/<address>/..., so
     * get(1) yields the address, and events for other devices are dropped.
     */
    private BroadcastReceiver controlMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("data updated")) {
                Uri uri = intent.getParcelableExtra("Uri");
                String changedAddress = uri.getPathSegments().get(1);

                if (changedAddress.equals(currentAddr) == false) {
                    return;
                }

                Uri u;
                Cursor dc;
                switch (uriMatcher.match(uri)) {
                // Codes 0 and 1 leave via return and break; both end the handler with the same
                // effect.
                case 0:
                    // NFC UPDATE STATUS
                    setModeString(OUTLET_NFC);
                    return;
                case 1:
                    // A timer change can alter both outlets: the strip's timer outlet and the
                    // socket's power outlet, which shows Timer Control there.
                    setModeString(OUTLET_TIMER);
                    setModeString(OUTLET_NFC);
                    break;
                case 2:
                    // timer status change
                    break;
                // If the device row has disappeared, the page just finishes. If device_ready
                // became 0, it returns to the device list; CLEAR_TOP drops activities above an
                // existing DeviceListActivity instance.
                case 3:
                    // device_ready ->
                    if (startingDeviceList == false) {
                        Uri u2 = Uri.withAppendedPath(DB_URI, changedAddress);
                        Cursor c2 = myContent.query(u2, null, null, null, null);
                        if (c2.moveToNext() == false) {
                            startingDeviceList = true;
                            c2.close();
                            finish();
                        } else {
                            int deviceReady = c2.getInt(c2
                                    .getColumnIndex("device_ready"));
                            if (deviceReady == 0) {
                                startingDeviceList = true;
                                Intent ii = new Intent(MainPage.this,
                                        DeviceListActivity.class);
                                ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(ii);
                                finish();
                            }
                            c2.close();
                        }
                    }
                    break;
                case 4:
                    u = Uri.withAppendedPath(DB_URI, changedAddress);
                    dc = myContent.query(u, null, null, null, null);
                    // getCount guards the moveToNext and the column reads that follow; an empty
                    // result ends the handler with the cursor closed.
                    if (dc.getCount() == 0) {
                        dc.close();
                        return;
                    }
                    dc.moveToNext();
                    updateSurge(dc.getInt(dc.getColumnIndex("protect_status")) == 1);
                    dc.close();

                    break;
                case 5:
                    u = Uri.withAppendedPath(DB_URI, changedAddress);
                    dc = myContent.query(u, null, null, null, null);
                    if (dc.getCount() == 0) {
                        dc.close();
                        return;
                    }
                    dc.moveToNext();
                    updateGround(dc.getInt(dc.getColumnIndex("ground_status")) == 1);
                    dc.close();

                    break;
                // The device was deleted, so leave for the device list, guarded by
                // startingDeviceList like code 3.
                case 6:
                    if (startingDeviceList == false) {
                        startingDeviceList = true;
                        Intent ii = new Intent(MainPage.this,
                                DeviceListActivity.class);
                        ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(ii);
                        finish();
                    }
                    break;
                case 7: // timers/# changed
                    setModeString(OUTLET_TIMER);
                    setModeString(OUTLET_NFC);
                    break;
                // The timer outlet's on/off state changed. The mode is then refreshed for
                // whichever outlet that timer drives: the power outlet on a socket, the timer
                // outlet on a strip.
                case 8:
                    u = Uri.withAppendedPath(DB_URI, changedAddress);
                    dc = myContent.query(u, null, null, null, null);
                    if (dc.getCount() == 0) {
                        dc.close();
                        return;
                    }
                    dc.moveToNext();
                    if (tv_timer_status != null) {
                        tv_timer_status.setChecked((dc.getInt(dc
                                .getColumnIndex("timer_outletStatus")) == 1));
                    }
                    if (dc.getInt(dc.getColumnIndex("product_id")) == 1) {
                        setModeString(OUTLET_NFC);
                    } else {
                        setModeString(OUTLET_TIMER);
                    }
                    dc.close();
                    break;
                // Power outlet on/off state changed; only the power status indicator is updated.
                case 9:
                    u = Uri.withAppendedPath(DB_URI, changedAddress);
                    dc = myContent.query(u, null, null, null, null);
                    if (dc.getCount() == 0) {
                        dc.close();
                        return;
                    }
                    dc.moveToNext();
                    tv_power_status.setChecked((dc.getInt(dc
                            .getColumnIndex("nf_outletStatus")) == 1));

                    dc.close();

                    break;
                }
            }
        }

    };

    /**
     * Strip only (btn_TimerInstant is null on a socket, so onStart skips it). It inverts
     * timer_outletStatus, e.g. 1 gives direction 0 and writes 0. It first disables every timer so
     * the manual switch is not overridden, then sends the o_update command.
     */
    private OnClickListener btnTimerInstantClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri du = Uri.withAppendedPath(DB_URI, currentAddr);
            Cursor dc = myContent.query(du, null, null, null, null);
            Uri tu = Uri.withAppendedPath(du, "timers/*");
            if (dc.moveToNext() == false) {
                dc.close();
                return;
            }
            // direction is the new state: the opposite of the stored one.
            int direction = dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1 ? 0
                    : 1;
            ContentValues cv = new ContentValues();
            cv.put("enable", 0);
            myContent.update(tu, cv, null, null);

            cv.clear();
            cv.put("timer_outletStatus", ((direction == 1) ? 1 : 0));
            myContent.update(du, cv, null, null);
            postMessage(Uri.withAppendedPath(DB_URI, currentAddr
                    + "/timer_outletStatus/o_update"));
            setModeString(OUTLET_TIMER);
            dc.close();
            return;
        }

    };

    /**
     * Manually inverts the power outlet and turns NFC control off. On a socket it also disables
     * all timers, because they drive this outlet there.
     */
    private OnClickListener btnNFCInstantButtonClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri du = Uri.withAppendedPath(DB_URI, currentAddr);
            Cursor dc = myContent.query(du, null, null, null, null);
            Uri tu = Uri.withAppendedPath(du, "timers/*");
            if (dc.moveToNext() == false) {
                dc.close();
                return;
            }
            boolean direction = (dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1) ? false
                    : true;
            ContentValues cv = new ContentValues();
            if (dc.getInt(dc.getColumnIndex("product_id")) == 1) {
                cv.put("enable", 0);
                myContent.update(tu, cv, null, null);
                cv.clear();
            }
            cv.put("nfc_enable", 0);
            cv.put("nf_outletStatus", (direction) ? 1 : 0);
            myContent.update(du, cv, null, null);

            postMessage(Uri.withAppendedPath(DB_URI, currentAddr
                    + "/nfc_enable/o_update"));
            // Sleeps 50 ms on the main thread between the two SendCommand broadcasts, so the
            // nfc_enable update goes out first with a gap before the outlet state.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            postMessage(Uri.withAppendedPath(DB_URI, currentAddr
                    + "/nf_outletStatus/o_update"));

            setModeString(OUTLET_NFC);
            dc.close();
            return;
        }
    };

    /**
     * Opens TimerList for this device under the "device address" extra. The ToggleButton has
     * already flipped its own state before onClick, so inverting it restores the state that
     * setModeString set.
     */
    private OnClickListener btnTimerEnterButtonClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Open the timer list
            Intent intent = new Intent();
            intent.putExtra("device address", currentAddr);
            intent.setClass(MainPage.this, TimerList.class);
            startActivity(intent);
            btn_timer_Enter.setChecked(!btn_timer_Enter.isChecked());
        }
    };

    /**
     * Opens Setting for this device and unchecks the toggle, so it does not stay lit as a mode
     * button would.
     */
    private OnClickListener btnSettingButtonChange = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("device address", currentAddr);
            intent.setClass(MainPage.this, Setting.class);
            startActivity(intent);
            ((ToggleButton) v).setChecked(false);
        }
    };

    /**
     * Toggles NFC control: nfc_enable 1 becomes 0 and 0 becomes 1. On a socket it first disables
     * all timers, so turning NFC on leaves no timer mode competing for the only outlet.
     */
    private OnClickListener btnNFControlButtonClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri du = Uri.withAppendedPath(DB_URI, currentAddr);
            Uri tu = Uri.withAppendedPath(du, "timers/*");

            ContentValues cv = new ContentValues();
            if (pid == 1) {
                cv.put("enable", 0);
                myContent.update(tu, cv, null, null);
                cv.clear();
            }

            Cursor c = myContent.query(du, null, null, null, null);
            c.moveToNext();
            cv.put("nfc_enable", ((c.getInt(c.getColumnIndex("nfc_enable")) == 1) ? 0
                    : 1));
            myContent.update(du, cv, null, null);
            postMessage(Uri.withAppendedPath(DB_URI, currentAddr
                    + "/nfc_enable/o_update"));
            c.close();
            setModeString(OUTLET_NFC);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver in onCreate, so updates are received for the whole time
        // the activity exists, even while stopped.
        unregisterReceiver(controlMessageReceiver);
        myContent = null;
        currentAddr = null;
    }

    /**
     * Refreshes everything from the device row each time the page comes to the front, e.g. after
     * returning from TimerList or Setting. A missing row leaves the views as they were.
     */
    @Override
    public void onResume() {
        super.onResume();

        Uri u = Uri.withAppendedPath(DB_URI, currentAddr);
        Cursor c = myContent.query(u, null, null, null, null);

        if (c.moveToNext() == false) {
            c.close();
        } else {
            if (tv_timer_status != null) {
                tv_timer_status.setChecked((c.getInt(c
                        .getColumnIndex("timer_outletStatus")) == 1));
            }
            tv_power_status.setChecked((c.getInt(c
                    .getColumnIndex("nf_outletStatus")) == 1));

            setModeString(OUTLET_NFC);
            setModeString(OUTLET_TIMER);
            updateGround(c.getInt(c.getColumnIndex("ground_status")) == 1);
            updateSurge(c.getInt(c.getColumnIndex("protect_status")) == 1);

            // titleitem belongs to the custom title layout installed in onCreate.
            TextView tView = (TextView) findViewById(R.id.titleitem);
            tView.setText(c.getString(c.getColumnIndex("device_name")));

            c.close();
        }
    }

    /**
     * Listeners are attached here because onCreate has already found the buttons. The null check
     * covers btn_TimerInstant, which is null on a socket.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (btn_TimerInstant != null) {

            btn_TimerInstant.setOnClickListener(btnTimerInstantClicked);
        }
        btn_nfc_Enter.setOnClickListener(btnNFControlButtonClicked);
        btn_NFInstant.setOnClickListener(btnNFCInstantButtonClicked);
        btn_timer_Enter.setOnClickListener(btnTimerEnterButtonClicked);
        btn_setting.setOnClickListener(btnSettingButtonChange);
    }

    /**
     * Any product_id other than 1 or 2 sets no content view.
     */
    private void setMainContentView(int pid) {
        switch (pid) {
        case 1:
            setContentView(R.layout.grid_layout1);
            break;
        case 2:
            setContentView(R.layout.grid_layout2);
            break;
        }
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myContent = getContentResolver();

        // The address arrives in the "device addr" extra and keys all later provider queries.
        currentAddr = (String) getIntent().getExtras().get("device addr");

        // Looks the device up by MAC_Addr only to learn product_id, which is needed before a
        // layout can be chosen.
        Cursor c = myContent.query(DB_DEVICE_URI, null, "MAC_Addr= ?",
                new String[] { currentAddr }, null);

        c.moveToNext();
        pid = c.getInt(c.getColumnIndex("product_id"));
        c.close();

        // Sends a V000 command for this device as soon as the page opens.
        postMessage(Uri.withAppendedPath(DB_URI, currentAddr
                + "/V000/o_update"));

        // requestWindowFeature has to come before setContentView, and setFeatureInt after it,
        // which fixes this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setMainContentView(pid);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.activity_test_title_bar);

        // The shared title bar has add and edit buttons that have no use on this page.
        Button addButton = (Button) findViewById(R.id.addbutton);
        addButton.setVisibility(View.INVISIBLE);
        Button editButton = (Button) findViewById(R.id.editButton);
        editButton.setVisibility(View.INVISIBLE);

        registerReceiver(controlMessageReceiver, new IntentFilter(
                "data updated"));

        // On a socket, the strip-only views stay null, and every later use of them is
        // null-checked.
        if (pid == 1) {
            // socket
            iv_protect = null;
            iv_ground = null;
            btn_TimerInstant = null;
            tv_timer_status = null;
            tv_power_status = (ToggleButton) findViewById(R.id.tv_power_status);
            tv_power_status.setEnabled(false);

            btn_NFInstant = (ToggleButton) findViewById(R.id.btn_power);
            btn_nfc_Enter = (ToggleButton) findViewById(R.id.btn_nfc);
            btn_timer_Enter = (ToggleButton) findViewById(R.id.btn_timer);
            btn_setting = (ToggleButton) findViewById(R.id.btn_setting);
        } else {
            // strip
            iv_ground = (ToggleButton) findViewById(R.id.iv_ground);
            iv_protect = (ToggleButton) findViewById(R.id.iv_protect);
            tv_timer_status = (ToggleButton) findViewById(R.id.tv_timer_status);
            tv_power_status = (ToggleButton) findViewById(R.id.tv_power_status);
            tv_timer_status.setEnabled(false);
            tv_power_status.setEnabled(false);
            btn_NFInstant = (ToggleButton) findViewById(R.id.btn_power);
            btn_nfc_Enter = (ToggleButton) findViewById(R.id.btn_nfc);
            btn_timer_Enter = (ToggleButton) findViewById(R.id.btn_timer);
            btn_TimerInstant = (ToggleButton) findViewById(R.id.btn_timer_enable);
            btn_setting = (ToggleButton) findViewById(R.id.btn_setting);

            // position the status labels once the layout has been measured
            mHandler.post(MinorAdjustmentsRunnable);
        }

        // Looked up after mHandler.post. The runnable only runs once onCreate has returned, so
        // these fields are set before it reads them.
        centerView = (RelativeLayout) findViewById(R.id.centerView);
        iv_pid = (ImageView) findViewById(R.id.iv_pid);
        btn = (Button) findViewById(R.id.button1);
        // Opens the help dialog, picking the socket or strip help layout from pid.
        btn.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @TargetApi(11)
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                DeviceListDialog helpDialog = new DeviceListDialog();
                helpDialog.dialogTitle = "help-Main";
                if (pid == 1) {
                    helpDialog.dialogID = R.layout.help_main_socket_;
                } else {
                    helpDialog.dialogID = R.layout.help_main_strip_;
                }
                // Any exception from showing the dialog is swallowed, so a failed show leaves the
                // page as it was.
                try {
                    helpDialog.show(ft, DIALOG_HELP);
                } catch (Exception e) {
                }
                return;
            }
        });
    }

    /**
     * No-op on a socket, where iv_ground is null.
     */
    private void updateGround(Boolean flg) {
        if (iv_ground != null) {
            iv_ground.setChecked(flg);
        }
    }

    /**
     * No-op on a socket, where iv_protect is null.
     */
    private void updateSurge(Boolean flg) {
        if (iv_protect != null) {
            iv_protect.setChecked(flg);
        }
    }

}
