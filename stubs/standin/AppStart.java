// The start: does the host's part that Android does for the app (pairs one stand-in socket and
// one stand-in strip, launches DeviceListActivity as the launcher does, creates the service it
// starts and binds) under Robolectric, and prints the device list as the screen shows it.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.lorvolin.mppower.DeviceListActivity;
import com.lorvolin.mppower.PTDeviceService.BluetoothDevicesService;
import com.lorvolin.mppower.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String SOCKET = "00:11:22:33:44:01";
    public static final String STRIP = "00:11:22:33:44:02";
    public static StandInDevice socket, strip;
    public static ServiceController<BluetoothDevicesService> service;

    /** Pairs the two stand-ins with the adapter on. */
    public static void pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        socket = new StandInDevice(SOCKET, "Lorvolin Power", 1);
        strip = new StandInDevice(STRIP, "APPSPOWER", 2);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(socket.device, strip.device)));
    }

    /** Launches the app as the launcher does and does the system's part for its service. */
    public static ActivityController<DeviceListActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(app, BluetoothDevicesService.class);
        service = Robolectric.buildService(BluetoothDevicesService.class, i).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothDevicesService.class), service.get().onBind(i));
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, DeviceListActivity.class)).setup();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return list;
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** The device list's rows as the screen shows them. */
    public static List<String> rows(DeviceListActivity activity) {
        ListView lv = activity.findViewById(R.id.deviceList);
        ListAdapter a = lv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            rows.add(text(v, R.id.tx_devicename) + " | " + text(v, R.id.tx_mac) + " | " + text(v, R.id.tx_status));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Ends the service and the stand-ins' links, and waits for the service's threads to end. */
    public static void stop() {
        if (service != null) service.destroy();
        service = null;
        StandInDevice.clear();
        String prefix = BluetoothDevicesService.class.getName();
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(prefix)); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    @Test
    public void start() {
        pair();
        DeviceListActivity list = launch().get();
        waitFor(() -> rows(list).size() == 2 && !String.join("", rows(list)).contains("Disconnected"));
        for (String row : rows(list)) System.out.println(row);
        stop();
    }
}
