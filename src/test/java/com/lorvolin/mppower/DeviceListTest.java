/*
 * Checks the device list screen end to end. On launch both paired devices connect through the
 * service and show their rows. Taps either connect a dropped device or open the control page,
 * behind a PIN when one is set. Refresh restarts the service, back closes the app, and each
 * screen's help button shows that screen's own help layout. State is read back both from the
 * provider and from the devices' own records.
 */
package com.lorvolin.mppower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.lorvolin.mppower.PTDeviceService.BluetoothDevicesService;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.AppStart;

public class DeviceListTest extends AppTest {

    @Test
    public void launchShowsSplashAndConnectsPairedDevices() {
        DeviceListActivity list = launch();
        DialogFragment splash = (DialogFragment) list.getFragmentManager().findFragmentByTag("DialogSplash");
        assertEquals("1.0", shadowOf(splash.getDialog()).getTitle());
        assertEquals(BluetoothDevicesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the handshake: RTC, name, PIN, PIN enable, all status
        for (int cmd : new int[] {0x09, 0x18, 0x11, 0x0F, 0x12}) assertEquals(1, socket.received(cmd).size());
        List<String> rows = AppStart.rows(list);
        // Rows read as name, address and link state, separated by " | ".
        assertTrue(rows.contains("APPSPOWER | Address : " + STRIP + " | Connected"));
        assertTrue(rows.contains("Lorvolin Power | Address : " + SOCKET + " | Connected"));
        ListView lv = list.findViewById(R.id.deviceList);
        for (int i = 0; i < 2; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // The product image is chosen per device: the socket's row uses product_a and the
            // strip's row uses product_b.
            int product = text(row, R.id.tx_mac).endsWith(SOCKET) ? R.mipmap.product_a : R.mipmap.product_b;
            assertEquals(product, shadowOf(((ImageView) row.findViewById(R.id.iv_device)).getDrawable()).getCreatedFromResId());
        }
        // onResume runs on every poll so the list gets a chance to drop the splash; the wait ends
        // when no fragment has that tag.
        waitFor("splash removed", () -> { list.onResume(); return list.getFragmentManager().findFragmentByTag("DialogSplash") == null; });
    }

    @Test
    public void nameOutsidePrintableAsciiIsReplacedAndSent() throws InterruptedException {
        DeviceListActivity list = launch();
        // The device is dropped and renamed to a name containing é before it comes back, so the
        // next connect reads that name.
        socket.setInRange(false);
        waitFor("dropped", () -> !ready(SOCKET));
        socket.name = "Caf\u00e9";
        socket.setInRange(true);
        tap(list, SOCKET);
        // the main looper waits, so the list is redrawn once the device is ready
        for (int i = 0; i < 1000 && !ready(SOCKET); i++) Thread.sleep(10);
        assertTrue(AppStart.rows(list).contains("Lorvolin Power | Address : " + SOCKET + " | Connected"));
        // The replacement name is also written back to the device.
        waitFor("name sent", () -> "Lorvolin Power".equals(socket.name));
    }

    @Test
    public void refreshRestartsServiceAndIgnoresTapsMeanwhile() {
        DeviceListActivity list = launch();
        // Clears the services started at launch so that only the refresh's own start is checked.
        shadowOf(app).clearStartedServices();
        View bar = list.findViewById(R.id.progressBar);
        Button refresh = list.findViewById(R.id.Refreshbutton);
        refresh.performClick();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // A second click while the refresh is still running stops nothing.
        refresh.performClick();
        assertNull(shadowOf(app).getNextStoppedService());
        // The end of the refresh is marked by the progress bar going away; after that the service
        // has been started again.
        waitFor("refresh done", () -> bar.getVisibility() == View.GONE);
        assertEquals(BluetoothDevicesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tapOnDisconnectedDeviceConnectsIt() {
        DeviceListActivity list = launch();
        socket.setInRange(false);
        waitFor("link dropped", () -> AppStart.rows(list).contains("Lorvolin Power | Address : " + SOCKET + " | Disconnected"));
        socket.setInRange(true);
        tap(list, SOCKET);
        waitFor("connected", () -> AppStart.rows(list).contains("Lorvolin Power | Address : " + SOCKET + " | Connected"));
        // Tapping a disconnected device only connects it; no screen opens.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void tapOnConnectedDeviceChecksPinThenOpensMainPage() {
        // Turns the PIN check on for the strip; the asserts below show that 4321 is rejected and
        // 1234 is accepted.
        strip.pinEnable = 1;
        DeviceListActivity list = launch();
        tap(list, STRIP);
        EditText pin = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pinEdit);
        pin.setText("4321");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN Code incorrect !!", toast());
        assertNull(shadowOf(list).getNextStartedActivity());
        tap(list, STRIP);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pinEdit)).setText("1234");
        click(AlertDialog.BUTTON_POSITIVE);
        // The control page receives the device address under "device addr".
        assertEquals(STRIP, next(list, MainPage.class).getIntent().getStringExtra("device addr"));
        // without a PIN the page opens at once
        tap(list, SOCKET);
        next(list, MainPage.class);
    }

    @Test
    public void backAsksThenClosesAppAndStopsService() {
        DeviceListActivity list = launch();
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.finish_dialog), shadowOf(exit).getMessage());
        assertFalse(list.isFinishing());
        // The service stop is checked only after the controller has destroyed the list.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(list.isFinishing());
        listController.pause().stop().destroy();
        assertEquals(BluetoothDevicesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void helpButtonsShowTheirScreensHelp() {
        DeviceListActivity list = launch();
        assertHelp(list, R.layout.help_accessories);
        tap(list, SOCKET);
        // Socket and strip open the same MainPage yet get different help layouts.
        assertHelp(next(list, MainPage.class), R.layout.help_main_socket_);
        tap(list, STRIP);
        MainPage page = next(list, MainPage.class);
        assertHelp(page, R.layout.help_main_strip_);
        page.findViewById(R.id.btn_setting).performClick();
        assertHelp(next(page, Setting.class), R.layout.help_setting);
        page.findViewById(R.id.btn_timer).performClick();
        assertHelp(next(page, TimerList.class), R.layout.help_timer);
    }

    private static void assertHelp(Activity screen, int layout) {
        screen.findViewById(R.id.button1).performClick();
        idle();
        List<Fragment> shown = screen.getFragmentManager().getFragments();
        // Takes the help dialog as the last fragment added to the screen; its dialogID is the
        // layout it shows.
        DeviceListDialog help = (DeviceListDialog) shown.get(shown.size() - 1);
        assertEquals(layout, help.dialogID);
        assertTrue(help.getDialog().isShowing());
        assertNotNull(help.getView());
    }
}
