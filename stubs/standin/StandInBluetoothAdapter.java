// Stand-in shadow: keeps the server socket that BluetoothDevicesService listens on, which
// Robolectric's adapter shadow does not, so that a StandInDevice can call the phone.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {
    static volatile BluetoothServerSocket listening;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        return listening = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
    }
}
