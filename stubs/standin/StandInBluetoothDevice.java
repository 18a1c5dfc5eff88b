// Stand-in shadow: Robolectric does not shadow createInsecureRfcommSocketToServiceRecord, which
// BluetoothDevicesService calls; this one hands back a socket whose far end is the StandInDevice
// registered for that address, or a closed one that refuses to connect when none is in range.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject BluetoothDevice real;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", real);
        StandInDevice d = StandInDevice.find(real.getAddress());
        if (d == null || !d.isInRange()) {
            Shadows.shadowOf(socket).setConnectException(new IOException("device not in range"));
            socket.close();
        } else {
            d.link(socket);
        }
        return socket;
    }
}
