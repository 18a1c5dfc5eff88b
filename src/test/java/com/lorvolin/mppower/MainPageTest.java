/*
 * Checks the control page for each product. Switching the outlet or near field sends commands that
 * the device applies, and the page labels follow the device's reports. The strip page shows its
 * protection state, places its labels over the product image, and closes back to the list when its
 * device drops. Each test opens the page through AppTest.openMain, so both devices are connected
 * first.
 */
package com.lorvolin.mppower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import org.junit.Test;
import standin.AppStart;

public class MainPageTest extends AppTest {

    private static ToggleButton toggle(MainPage page, int id) {
        return page.findViewById(id);
    }

    @Test
    public void socketSwitchesOutletAndNearFieldAndOpensTimersAndSetting() {
        // With an enabled timer stored on the socket, the power label starts as "Timer Control".
        socket.addTimer(1, 0, 8, 0, 9, 0, true, "Morning");
        MainPage page = openMain(SOCKET);
        ToggleButton label = toggle(page, R.id.tv_power_status);
        assertEquals("Timer Control", label.getText().toString());
        toggle(page, R.id.btn_power).performClick();
        waitFor("outlet on", () -> socket.outlet == 1);
        // The first 0x0C command the socket received carries a single zero byte.
        assertArrayEquals(new byte[] {0}, socket.received(0x0C).get(0));
        // The label's checked state is awaited separately from socket.outlet, because it follows
        // the device's report.
        waitFor("outlet report", label::isChecked);
        assertEquals("Instant", label.getText().toString());
        toggle(page, R.id.btn_nfc).performClick();
        waitFor("near field on", () -> socket.nfcEnable == 1);
        assertEquals("NFControl", label.getText().toString());
        assertEquals(SOCKET, openFrom(page, R.id.btn_timer, TimerList.class).getIntent().getStringExtra("device address"));
        assertEquals(SOCKET, openFrom(page, R.id.btn_setting, Setting.class).getIntent().getStringExtra("device address"));
        // the screen does not wait for a device that gives no answer
        socket.answers = false;
        // With answers turned off, the click plus an idle must finish in under 3000 ms.
        long start = System.currentTimeMillis();
        toggle(page, R.id.btn_nfc).performClick();
        idle();
        assertTrue("no wait on the screen", System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void stripSwitchesTimerOutletAndShowsProtection() {
        // Protection 2 shows ground checked and protect unchecked; 3 below checks both, and in
        // ServiceTest a value of 1 stores protect only.
        strip.protection = 2;
        MainPage page = openMain(STRIP);
        assertTrue(toggle(page, R.id.iv_ground).isChecked());
        assertFalse(toggle(page, R.id.iv_protect).isChecked());
        toggle(page, R.id.btn_timer_enable).performClick();
        waitFor("timer outlet on", () -> strip.timerOutlet == 1);
        ToggleButton timerLabel = toggle(page, R.id.tv_timer_status);
        waitFor("timer outlet report", timerLabel::isChecked);
        assertEquals("Instant", timerLabel.getText().toString());
        View image = page.findViewById(R.id.iv_pid);
        // Label margins are fractions of the image size cast to int; with an image 400 px high,
        // the timer label's top margin is (int)(400 * 0.7885f) = 315.
        waitFor("labels on the image", () -> image.getHeight() > 0
                && ((RelativeLayout.LayoutParams) timerLabel.getLayoutParams()).topMargin == (int) (image.getHeight() * 0.7885f));
        RelativeLayout.LayoutParams power = (RelativeLayout.LayoutParams) toggle(page, R.id.tv_power_status).getLayoutParams();
        assertEquals((int) (image.getWidth() * 0.589f), power.leftMargin);
        assertEquals((int) (image.getHeight() * 0.57f), power.topMargin);
    }

    @Test
    public void pageFollowsDeviceReportsAndLeavesWhenItDrops() {
        strip.addTimer(1, 0, 8, 0, 9, 0, false, "Morning");
        MainPage page = openMain(STRIP);
        // Waits until the firmware version is stored before any reports are sent.
        waitFor("firmware version", () -> "V1.0".equals(string(STRIP, "V000")));
        // Each report is sent from the strip without a click; each wait names the label that
        // report should change.
        strip.report(0x02, 1);
        waitFor("outlet", toggle(page, R.id.tv_power_status)::isChecked);
        strip.report(0x22, 1);
        waitFor("timer outlet", toggle(page, R.id.tv_timer_status)::isChecked);
        strip.report(0x0D, 1);
        waitFor("near field", () -> "NFControl".equals(toggle(page, R.id.tv_power_status).getText().toString()));
        strip.report(0x16, 3);
        waitFor("protection", () -> toggle(page, R.id.iv_ground).isChecked() && toggle(page, R.id.iv_protect).isChecked());
        strip.report(0x24, 1, 1);
        waitFor("timer enabled", () -> "Timer Control".equals(toggle(page, R.id.tv_timer_status).getText().toString()));
        strip.report(0x23, 0);
        waitFor("timers off", () -> "Instant".equals(toggle(page, R.id.tv_timer_status).getText().toString()));
        // a start command reports the ready device again; the page stays
        AppStart.service.startCommand(0, 2);
        idle();
        assertFalse(page.isFinishing());
        strip.setInRange(false);
        // Once out of range, the page finishes and starts the device list.
        waitFor("back to the list", page::isFinishing);
        Intent list = shadowOf(page).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
    }
}
