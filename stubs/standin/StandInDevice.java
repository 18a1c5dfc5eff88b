// Stand-in for a Bluetooth power socket or strip (not rebuilt here): it sits at the far end of
// the RFCOMM socket that BluetoothDevicesService opens, reads the frames the service writes and
// answers from its own state in the layouts the service reads.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInDevice {
    static final Map<String, StandInDevice> devices = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    public final int productId;
    public volatile String name;
    public volatile byte[] pin = {1, 2, 3, 4};
    public volatile int pinEnable, outlet, timerOutlet, nfcEnable, nfcAct, protection;
    public volatile String firmware = "V1.0";
    /** false: commands are taken but no answer is sent, as by a busy device. */
    public volatile boolean answers = true;
    /** Stored timers, each the 23-byte record of the all-status answer: tag first. */
    public final List<byte[]> timers = new ArrayList<>();
    /** Frames received, each from its command byte on. */
    public final List<byte[]> received = new ArrayList<>();
    private volatile boolean inRange = true;
    private volatile Thread link;
    private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<>();
    /** Reports of the device's own sent just ahead of its answer to a command, keyed by that command. */
    private final Map<Integer, byte[]> ahead = new ConcurrentHashMap<>();

    public StandInDevice(String address, String btName, int productId) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(btName);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        this.name = btName;
        this.productId = productId;
        devices.put(address, this);
    }

    static StandInDevice find(String address) {
        return devices.get(address);
    }

    /** Forgets every stand-in and drops its link. */
    public static void clear() {
        for (StandInDevice d : devices.values()) d.setInRange(false);
        devices.clear();
    }

    /** Out of range: the link drops and new connections are refused. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        Thread t = link;
        if (!inRange && t != null) {
            try { t.join(2000); } catch (InterruptedException e) { }
        }
    }

    public boolean isInRange() {
        return inRange;
    }

    public boolean isLinked() {
        return link != null;
    }

    /** Calls the phone on the server socket the service listens on. */
    public void callPhone() {
        link(shadowOf(StandInBluetoothAdapter.listening).deviceConnected(device));
    }

    /** Sends a report of the device's own: CC 55 len cmd 01 values. */
    public void report(int cmd, int... values) {
        outgoing.add(frame(cmd, values));
    }

    /** Sends a report of the device's own just before it answers the command {@code before}. */
    public void reportBefore(int before, int cmd, int... values) {
        ahead.put(before, frame(cmd, values));
    }

    /** A frame to the app: CC 55 len cmd 01 values. */
    private static byte[] frame(int cmd, int... values) {
        byte[] f = new byte[5 + values.length];
        for (int i = 0; i < values.length; i++) f[5 + i] = (byte) values[i];
        return frame(cmd, f);
    }

    private static byte[] frame(int cmd, byte[] f) {
        f[0] = (byte) 0xCC; f[1] = 0x55; f[2] = (byte) (f.length - 3); f[3] = (byte) cmd;
        if (f.length > 4) f[4] = 1;
        return f;
    }

    /** Serves one connection on the app's socket until it closes or the device leaves range. */
    void link(BluetoothSocket socket) {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; i < 2000 && !socket.isConnected() && inRange; i++) Thread.sleep(5);
                while (socket.isConnected() && inRange) {
                    byte[] o = outgoing.poll();
                    if (o != null) out.write(o);
                    else if (in.available() >= 5) serve(in, out);
                    else Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
            }
            // The link drops, which the app's reads see at once.
            try { socket.close(); } catch (IOException e) { }
            if (link == Thread.currentThread()) link = null;
        }, "stand-in " + device.getAddress());
        link = t;
        t.start();
    }

    private static int bcd(int v) {
        return (v / 10) * 16 + v % 10;
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        for (int n = 0; n < b.length; ) n += in.read(b, n, b.length - n);
    }

    private void serve(InputStream in, OutputStream out) throws IOException, InterruptedException {
        byte[] head = new byte[5];
        readFully(in, head);
        if (head[0] != (byte) 0xCC || head[1] != (byte) 0xAA) return;
        int cmd = head[3] & 0xff;
        // len counts cmd, 01 and the data; a command sent without data is CC AA 03 cmd 01 00.
        byte[] d = new byte[(head[2] & 0xff) - 2];
        readFully(in, d);
        byte[] r = new byte[d.length + 1];
        r[0] = (byte) cmd;
        System.arraycopy(d, 0, r, 1, d.length);
        synchronized (received) { received.add(r); }
        if (!answers) return;
        byte[] report = ahead.remove(cmd);
        if (report != null) {
            out.write(report);
            // a frame of its own, as the device's reports come apart from its answers
            Thread.sleep(200);
        }
        switch (cmd) {
            case 0x09: out.write(new byte[] {(byte) 0xCC, 0x55, 1, 0x09}); break;
            case 0x18: {
                byte[] f = new byte[4 + 16];
                byte[] n = name.getBytes();
                System.arraycopy(n, 0, f, 4, Math.min(16, n.length));
                f[0] = (byte) 0xCC; f[1] = 0x55; f[2] = 17; f[3] = 0x18;
                out.write(f);
            } break;
            case 0x11: out.write(frame(0x11, pin[0], pin[1], pin[2], pin[3])); break;
            case 0x0F: out.write(frame(0x0F, pinEnable)); break;
            case 0x12: {
                byte[] f;
                synchronized (timers) {
                    f = new byte[10 + 23 * timers.size()];
                    for (int i = 0; i < timers.size(); i++) System.arraycopy(timers.get(i), 0, f, 10 + 23 * i, 23);
                }
                f[5] = (byte) productId; f[6] = (byte) nfcEnable; f[7] = (byte) outlet;
                f[8] = (byte) timerOutlet; f[9] = (byte) protection;
                out.write(frame(0x12, f));
            } break;
            case 0x01: outlet = d[0]; out.write(frame(0x02, outlet)); break;
            case 0x21: timerOutlet = d[0] == 3 ? 1 : 0; out.write(frame(0x22, timerOutlet)); break;
            case 0x0C: nfcEnable = d[0]; out.write(frame(0x0C, nfcEnable)); break;
            case 0x17: name = new String(d).trim(); break;
            case 0x0E: pinEnable = d[0]; break;
            case 0x10: pin = Arrays.copyOf(d, 4); break;
            case 0x03: case 0x20: setTimer(Arrays.copyOf(d, 23)); break;
            case 0x19: deleteTimer(d[0]); break;
            case 0x27: nfcAct = d[1]; break;
            case 0x28: {
                byte[] v = firmware.getBytes();
                byte[] f = new byte[4 + v.length + 1];
                System.arraycopy(v, 0, f, 4, v.length);
                f[0] = (byte) 0xCC; f[1] = 0x55; f[2] = (byte) (v.length + 2); f[3] = 0x28;
                out.write(f);
            } break;
        }
    }

    private void setTimer(byte[] t) {
        synchronized (timers) {
            timers.removeIf(x -> x[0] == t[0]);
            timers.add(t);
            timers.sort((a, b) -> a[0] - b[0]);
        }
    }

    /** Removes a timer and numbers the rest from 1, as the app does. */
    private void deleteTimer(int tag) {
        synchronized (timers) {
            timers.removeIf(x -> x[0] == tag);
            for (int i = 0; i < timers.size(); i++) timers.get(i)[0] = (byte) (i + 1);
        }
    }

    /** A timer in the device's own record: hh:mm times, name up to 16 bytes. */
    public void addTimer(int tag, int repeat, int startH, int startM, int endH, int endM, boolean enable, String timerName) {
        byte[] t = new byte[23];
        t[0] = (byte) tag; t[1] = (byte) repeat;
        t[2] = (byte) bcd(startH); t[3] = (byte) bcd(startM); t[4] = (byte) bcd(endH); t[5] = (byte) bcd(endM);
        t[6] = (byte) (enable ? 1 : 0);
        byte[] n = timerName.getBytes();
        System.arraycopy(n, 0, t, 7, Math.min(16, n.length));
        setTimer(t);
    }

    /** The frames received with this command byte, data only. */
    public List<byte[]> received(int cmd) {
        List<byte[]> l = new ArrayList<>();
        synchronized (received) {
            for (byte[] r : received) if ((r[0] & 0xff) == cmd) l.add(Arrays.copyOfRange(r, 1, r.length));
        }
        return l;
    }
}
