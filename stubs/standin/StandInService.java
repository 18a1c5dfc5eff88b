// Stand-in shadow: on a device startForeground(0, null) only clears the foreground state, while
// Robolectric's ShadowService writes the null notification's flags and throws.
package standin;

import android.app.Notification;
import android.app.Service;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class StandInService extends ShadowService {
    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id == 0) {
            stopForeground(false);
            return;
        }
        super.startForeground(id, notification);
    }
}
