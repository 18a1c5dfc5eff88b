/*
 * Base for the app's Robolectric tests. Before each test it sets the system clock format and pairs
 * the socket and strip devices from AppStart, and after each test it stops the app through
 * AppStart. Helpers then drive the app from the device list downward: launch waits for the
 * handshakes, tap and next open screens, and returnResult hands results back. column, string and
 * ready read a device's row from the provider, and idle and waitFor run through AppStart.waitFor.
 */
package com.lorvolin.mppower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppStart;
import standin.StandInDevice;

/** Shared setup: the two stand-ins of AppStart paired, the app stopped after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest implements PTDBConstants {
    /**
     * Device addresses taken from AppStart; the tests use them as provider row keys and to find
     * rows in the device list.
     */
    static final String SOCKET = AppStart.SOCKET, STRIP = AppStart.STRIP;
    Application app;
    StandInDevice socket, strip;
    ActivityController<DeviceListActivity> listController;

    @Before
    public void pairDevices() {
        app = RuntimeEnvironment.getApplication();
        // Sets the system 24-hour setting to "24" so each test starts with the same time format.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        AppStart.pair();
        socket = AppStart.socket;
        strip = AppStart.strip;
    }

    @After
    public void stopApp() {
        AppStart.stop();
    }

    /** Launches the list and waits until every paired stand-in in range is connected. */
    DeviceListActivity launch() {
        listController = AppStart.launch();
        DeviceListActivity list = listController.get();
        // A device out of range is skipped, so only in-range devices must reach device_ready = 1
        // before launch returns.
        waitFor("handshakes", () -> (!socket.isInRange() || ready(SOCKET)) && (!strip.isInRange() || ready(STRIP)));
        return list;
    }

    void bond(BluetoothDevice device, int state) {
        // Sends the same broadcast the system sends when a bond changes, then idles before
        // returning.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Fails with the given label when AppStart.waitFor reports that the condition did not come
        // true.
        assertTrue(what, AppStart.waitFor(condition));
    }

    int column(String mac, String column) {
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DB_URI, mac), null, null, null, null)) {
            // Returns -1 when no row has that address; tests use this to see that a device was
            // removed.
            return c.moveToNext() ? c.getInt(c.getColumnIndex(column)) : -1;
        }
    }

    boolean ready(String mac) {
        return column(mac, "device_ready") == 1;
    }

    /** Taps the device list's row of that address. */
    void tap(DeviceListActivity list, String mac) {
        ListView lv = list.findViewById(R.id.deviceList);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // The loop does not stop at the first match, so every row whose address text ends with
            // mac is clicked.
            if (text(row, R.id.tx_mac).endsWith(mac)) lv.performItemClick(row, i, 0);
        }
    }

    static void idle() {
        // Hands AppStart.waitFor a condition that is already true, so no condition is actually
        // waited on.
        AppStart.waitFor(() -> true);
    }

    /** Starts the activity that the given one started last, as the system does. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // peek leaves the started intent in place so its class can be checked first;
        // getNextStartedActivity then consumes it, so each started activity is opened only once.
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Hands the finished activity's result to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        // The result is delivered only once the returning activity is finishing; the consumed
        // for-result record supplies the request intent.
        assertTrue(to.isFinishing());
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    MainPage openMain(String mac) {
        DeviceListActivity list = launch();
        tap(list, mac);
        return next(list, MainPage.class);
    }

    String string(String mac, String column) {
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DB_URI, mac), null, null, null, null)) {
            // Returns null when no row has that address, matching the -1 that column returns.
            return c.moveToNext() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** Opens a screen of the control page with its button. */
    <T extends Activity> T openFrom(MainPage page, int button, Class<T> type) {
        page.findViewById(button).performClick();
        return next(page, type);
    }

    /** Clicks a list's row as a tap does; returns the row. */
    static View tapRow(ListView lv, int position) {
        // Builds a fresh view for the position and clicks it, then idles so the click's work can
        // run.
        View row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, 0);
        idle();
        return row;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void click(int button) {
        // Clicks the given button, such as AlertDialog.BUTTON_POSITIVE, on the most recent alert
        // dialog, then idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

}
