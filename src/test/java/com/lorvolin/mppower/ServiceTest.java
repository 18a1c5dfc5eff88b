/*
 * Checks BluetoothDevicesService and the broadcasts it follows. Adapter state starts and stops the
 * service and its notification, and bond and link changes connect or drop devices. A refresh
 * broadcast redoes every handshake, and signal reports switch the near-field function. The
 * handshake stores each device's status bits and timers in the provider. The devices act on their
 * side through AppStart's objects, and results are read back with AppTest's column and string.
 */
package com.lorvolin.mppower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.lorvolin.mppower.PTDeviceService.BluetoothDevicesService;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import standin.StandInDevice;

public class ServiceTest extends AppTest {

    private void adapter(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    private int timerCount(String mac) {
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DB_URI, mac + "/timers/*"), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void adapterOnNotifiesAndStartsServiceOffStopsAndClears() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // STATE_ON posts one notification and starts the service; STATE_OFF stops the service and
        // removes the notification.
        adapter(BluetoothAdapter.STATE_ON);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(BluetoothDevicesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        adapter(BluetoothAdapter.STATE_OFF);
        assertEquals(BluetoothDevicesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void serviceFollowsBondingOfMatchingDevices() {
        strip.addTimer(1, 0, 8, 0, 9, 0, false, "Morning");
        MainPage page = openMain(STRIP);
        // A third device bonded at runtime is connected and gets a ready row, while the strip
        // keeps its one timer.
        StandInDevice other = new StandInDevice("00:11:22:33:44:03", "Lorvolin-3", 1);
        bond(other.device, BluetoothDevice.BOND_BONDED);
        waitFor("bonded device connected", () -> ready("00:11:22:33:44:03"));
        assertEquals(1, timerCount(STRIP));
        bond(strip.device, BluetoothDevice.BOND_NONE);
        waitFor("unbonded device dropped", () -> !strip.isLinked());
        // -1 is column's no-row result, so unbonding removes both the strip's row and its timers.
        assertEquals(-1, column(STRIP, "device_ready"));
        assertEquals(0, timerCount(STRIP));
        // the strip's page closes onto the list
        assertTrue(page.isFinishing());
    }

    @Test
    public void serviceFollowsConnectionAndAdapterStateAndTakesIncomingLinks() {
        launch();
        // A disconnect broadcast for the socket drops its link.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, socket.device));
        waitFor("disconnected", () -> !ready(SOCKET) && !socket.isLinked());
        // The device opens the link itself; taking that link redoes the handshake, so 0x09 has now
        // arrived twice.
        socket.callPhone();
        waitFor("incoming link taken", () -> ready(SOCKET));
        assertEquals(2, socket.received(0x09).size());
        // STATE_TURNING_OFF already drops every link, and STATE_ON reconnects both devices.
        adapter(BluetoothAdapter.STATE_TURNING_OFF);
        waitFor("all stopped", () -> !ready(SOCKET) && !ready(STRIP) && !socket.isLinked() && !strip.isLinked());
        adapter(BluetoothAdapter.STATE_ON);
        waitFor("all connected again", () -> ready(SOCKET) && ready(STRIP));
    }

    @Test
    public void refreshBroadcastReconnectsEveryDevice() {
        launch();
        app.sendBroadcast(new Intent("refresh device status"));
        // 0x12 is the last handshake command, so a second one on each device marks a full
        // reconnect.
        waitFor("handshakes again", () -> socket.received(0x12).size() == 2 && strip.received(0x12).size() == 2);
        waitFor("ready", () -> ready(SOCKET) && ready(STRIP));
    }

    @Test
    public void signalStrengthSwitchesNearField() {
        launch();
        // The stored RSSI_value moves toward each report instead of taking it: -40 stores -20,
        // then two reports of -127 store -73 and then -99.
        socket.report(0x25, -40);
        waitFor("in range", () -> socket.received(0x27).size() == 1);
        assertEquals(-20, column(SOCKET, "RSSI_value"));
        // The first near-field command carries {0, 1}.
        assertArrayEquals(new byte[] {0, 1}, socket.received(0x27).get(0));
        socket.report(0x25, -127);
        waitFor("between the thresholds", () -> column(SOCKET, "RSSI_value") == -73);
        socket.report(0x25, -127);
        waitFor("below once", () -> column(SOCKET, "RSSI_value") == -99);
        // A single stored -99 sends no command; only the next report below sends {0, 0}.
        assertEquals(1, socket.received(0x27).size());
        socket.report(0x25, -127);
        waitFor("below twice", () -> socket.received(0x27).size() == 2);
        assertArrayEquals(new byte[] {0, 0}, socket.received(0x27).get(1));
    }

    @Test
    public void signalStrengthOfOneDeviceLeavesTheOthersNearFieldTimerAlone() {
        launch();
        // Starting from no report, the first -127 still counts as in range and sends one command;
        // the second brings the socket below.
        socket.report(0x25, -127);
        waitFor("socket in range", () -> socket.received(0x27).size() == 1);
        socket.report(0x25, -127);
        waitFor("socket below", () -> column(SOCKET, "RSSI_value") < -75);
        strip.report(0x25, -40);
        waitFor("strip in range", () -> strip.received(0x27).size() == 1);
        // 5 s after the socket went below, its near field is switched off
        waitFor("socket out of range", () -> socket.received(0x27).size() == 2);
        assertArrayEquals(new byte[] {0, 0}, socket.received(0x27).get(1));
    }

    @Test
    public void handshakeStoresStatusBitsAndTimers() {
        strip.name = "Lorvolin-7";
        // Protection 1 stores protect_status 1 and ground_status 0.
        strip.protection = 1;
        strip.nfcEnable = 1;
        strip.outlet = 1;
        // The expected string below shows the addTimer arguments as index, repeat, start hour and
        // minute, stop hour and minute, enable and name.
        strip.addTimer(1, 0xFE, 23, 45, 0, 15, true, "Night");
        strip.addTimer(2, 0x40, 7, 5, 7, 50, false, "Saturday morning");
        // a signal report ahead of the PIN is passed over
        strip.reportBefore(0x11, 0x25, -40);
        launch();
        assertEquals("Lorvolin-7", string(STRIP, "device_name"));
        assertEquals(2, column(STRIP, "product_id"));
        assertEquals(1, column(STRIP, "nfc_enable"));
        assertEquals(1, column(STRIP, "nf_outletStatus"));
        assertEquals(0, column(STRIP, "timer_outletStatus"));
        assertEquals(0, column(STRIP, "ground_status"));
        assertEquals(1, column(STRIP, "protect_status"));
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        StringBuilder timers = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DB_URI, STRIP + "/timers/*"), null, null, null, null)) {
            while (c.moveToNext()) {
                // repeat is masked with 0xff so 0xFE reads 254 rather than -2; start and stop are
                // millisecond times, formatted as HH:mm in the default time zone.
                timers.append(c.getInt(c.getColumnIndex("timer_index"))).append(' ')
                        .append(c.getInt(c.getColumnIndex("repeat")) & 0xff).append(' ')
                        .append(hm.format(new Date(c.getLong(c.getColumnIndex("start"))))).append('-')
                        .append(hm.format(new Date(c.getLong(c.getColumnIndex("stop"))))).append(' ')
                        .append(c.getInt(c.getColumnIndex("enable"))).append(' ')
                        .append(c.getString(c.getColumnIndex("timer_name"))).append(';');
            }
        }
        // Timer 1 runs past midnight, from 23:45 to 00:15.
        assertEquals("1 254 23:45-00:15 1 Night;2 64 07:05-07:50 0 Saturday morning;", timers.toString());
    }
}
