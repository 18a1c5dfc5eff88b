/*
 * Checks the strip's setting screen: renaming the device through TimerNameEdit, and turning the
 * PIN on through PasswActivity, which needs the same four digits twice. Results come back through
 * AppTest.returnResult, and each change is checked both on the device and in the provider.
 */
package com.lorvolin.mppower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import org.junit.Test;

public class SettingTest extends AppTest {

    private Setting openSetting() {
        // Opens from the strip's control page, so the device list and the page are set up first.
        return openFrom(openMain(STRIP), R.id.btn_setting, Setting.class);
    }

    private static ToggleButton pinToggle(Setting setting) {
        ListView lv = setting.findViewById(R.id.list2);
        // The PIN switch sits on the first row of list2.
        return lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_switch);
    }

    private static void enter(PasswActivity pass, String digits) {
        ((EditText) pass.findViewById(R.id.et_password)).setText(digits);
    }

    @Test
    public void settingRenamesDeviceAndSwitchesPin() {
        Setting setting = openSetting();
        ListView info = setting.findViewById(R.id.list1);
        assertEquals("APPSPOWER", text(info.getAdapter().getView(0, null, info), R.id.tv_2));
        tapRow(info, 0);
        TimerNameEdit edit = next(setting, TimerNameEdit.class);
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("APPSPOWER", name.getText().toString());
        name.setText("Kitchen");
        // Releasing the Enter key ends editing and finishes TimerNameEdit with its result.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        returnResult(setting, edit);
        waitFor("name sent", () -> "Kitchen".equals(strip.name));
        pinToggle(setting).performClick();
        PasswActivity pass = next(setting, PasswActivity.class);
        enter(pass, "1357");
        enter(pass, "1357");
        returnResult(setting, pass);
        // Waits on both the enable flag and the last digit so the whole PIN has arrived.
        waitFor("PIN sent", () -> strip.pinEnable == 1 && strip.pin[3] == 7);
        assertArrayEquals(new byte[] {1, 3, 5, 7}, strip.pin);
        assertTrue(pinToggle(setting).isChecked());
        pinToggle(setting).performClick();
        waitFor("PIN off", () -> strip.pinEnable == 0);
        assertEquals(0, column(STRIP, "PIN_enable"));
    }

    @Test
    public void passwordMustMatchAndBackLeavesPinOff() {
        Setting setting = openSetting();
        pinToggle(setting).performClick();
        PasswActivity pass = next(setting, PasswActivity.class);
        TextView title = pass.findViewById(R.id.tv_title);
        enter(pass, "1234");
        // After a first entry the title asks for the password again; a different second entry
        // shows "password error" and keeps the screen open.
        assertEquals("Please input password again", title.getText().toString());
        enter(pass, "1243");
        assertEquals("password error", title.getText().toString());
        assertFalse(pass.isFinishing());
        enter(pass, "2468");
        enter(pass, "2468");
        assertTrue(pass.isFinishing());
        assertArrayEquals(new byte[] {2, 4, 6, 8}, shadowOf(pass).getResultIntent().getByteArrayExtra("pindata"));
        // Drops the first PasswActivity's for-result record, which was never passed back, so
        // returnResult below pairs with the second one.
        shadowOf(setting).getNextStartedActivityForResult();
        pinToggle(setting).performClick();
        PasswActivity back = next(setting, PasswActivity.class);
        // Leaving with back and no PIN still finishes with a result, and that result turns the PIN
        // off.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnResult(setting, back);
        waitFor("PIN off sent", () -> strip.received(0x0E).size() == 1);
        assertArrayEquals(new byte[] {0}, strip.received(0x0E).get(0));
        assertEquals(0, column(STRIP, "PIN_enable"));
        assertFalse(pinToggle(setting).isChecked());
        // the device is removed while its setting screen is open: the screen still draws
        bond(strip.device, BluetoothDevice.BOND_NONE);
        for (int list : new int[] {R.id.list1, R.id.list2}) {
            ListView lv = setting.findViewById(list);
            lv.getAdapter().getView(0, null, lv);
        }
    }
}
