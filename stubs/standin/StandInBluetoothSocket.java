// Stand-in shadow: on a device a read on a socket that was closed, at either end, throws at once;
// Robolectric's pipe alone would wait for its writer. Reads here wait for data and throw once the
// socket is closed.
package standin;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class StandInBluetoothSocket extends ShadowBluetoothSocket {
    @Implementation
    @Override
    protected InputStream getInputStream() {
        InputStream pipe = super.getInputStream();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                read(b, 0, 1);
                return b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (pipe.available() == 0) {
                    if (!isConnected()) throw new IOException("socket closed");
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return pipe.read(b, off, len);
            }
        };
    }
}
