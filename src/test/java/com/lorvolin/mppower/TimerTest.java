package com.lorvolin.mppower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TimerTest extends AppTest {

    private TimerList openTimers() {
        // Opens the main screen for the strip's address and follows its timer button to the timer
        // list.
        return openFrom(openMain(STRIP), R.id.btn_timer, TimerList.class);
    }

    private static ListView list(TimerList timers) {
        return timers.findViewById(R.id.listviewApp);
    }

    private static View row(TimerList timers, int position) {
        ListView lv = list(timers);
        // Passes no view to recycle, so each call builds a row from the adapter's data at that
        // moment; after a delete the test asks again rather than keeping an old row.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String content(TimerSetup setup, int position) {
        ListView lv = setup.findViewById(R.id.list);
        // Setup rows by position: 0 name, 1 repeat, 2 start, 3 end; tx_content holds the shown
        // value.
        return text(lv.getAdapter().getView(position, null, lv), R.id.tx_content);
    }

    /** Picks a time for the start (2) or end (3) row in its dialog. */
    private static void pickTime(TimerSetup setup, int position, int hour, int minute) {
        tapRow(setup.findViewById(R.id.list), position);
        TimePicker picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens a new timer with the list's add button, picks its times and saves it. */
    private static TimerSetup addTimer(TimerList timers, int startH, int startM, int endH, int endM) {
        timers.findViewById(R.id.addbutton).performClick();
        TimerSetup setup = next(timers, TimerSetup.class);
        pickTime(setup, 2, startH, startM);
        pickTime(setup, 3, endH, endM);
        save(setup);
        return setup;
    }

    private static void save(TimerSetup setup) {
        // idle() lets the save's posted work run before the test looks for frames or toasts.
        setup.findViewById(R.id.editButton).performClick();
        idle();
    }

    private static byte[] record(int tag, int repeat, int startH, int startM, int endH, int endM, int enable) {
        return new byte[] {(byte) tag, (byte) repeat, (byte) startH, (byte) startM, (byte) endH, (byte) endM, (byte) enable};
    }

    @Test
    public void timerListShowsEnablesDeletesAndAdds() {
        strip.addTimer(1, 0x02, 8, 0, 9, 0, true, "Morning");
        strip.addTimer(2, 0x02, 8, 30, 9, 30, false, "Overlap");
        strip.addTimer(3, 0x04, 8, 30, 9, 30, false, "Tuesday");
        // Fills the list to six timers, each at a different noon minute with repeat 0, to reach
        // the limit.
        for (int tag = 4; tag <= 6; tag++) strip.addTimer(tag, 0, 12, tag, 12, 30, false, "T" + tag);
        TimerList timers = openTimers();
        View first = row(timers, 0);
        assertEquals("Morning", text(first, R.id.tx_name));
        assertEquals("Start time : 08:00", text(first, R.id.tx_start));
        assertEquals("End time : 09:00", text(first, R.id.tx_end));
        assertEquals("Repeat : Mon", text(first, R.id.tx_week));
        assertTrue(((android.widget.ToggleButton) first.findViewById(R.id.clock_onoff)).isChecked());
        // six timers: no more
        timers.findViewById(R.id.addbutton).performClick();
        assertEquals("The number of timer shound be less than 6", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(timers).getNextStartedActivity());
        // the same day and hours as an enabled timer: refused
        row(timers, 1).findViewById(R.id.clock_onoff).performClick();
        assertEquals("The action time overlap other timers", toast());
        // another day: enabled and sent
        row(timers, 2).findViewById(R.id.clock_onoff).performClick();
        waitFor("timer enabled", () -> strip.received(0x03).size() == 1);
        // Tag 3, Tuesday 0x04, 08:30 to 09:30, enable byte now 1.
        assertArrayEquals(record(3, 0x04, 0x08, 0x30, 0x09, 0x30, 1), Arrays.copyOf(strip.received(0x03).get(0), 7));
        // Still one 0x03 frame, so the refused toggle on row 1 sent nothing.
        assertEquals(1, strip.received(0x03).size());
        // a tap edits that timer
        tapRow(list(timers), 0);
        TimerSetup edit = next(timers, TimerSetup.class);
        assertEquals("edit", edit.getIntent().getStringExtra("edit mode"));
        assertEquals(1, edit.getIntent().getIntExtra("timer tag", 0));
        // delete: the device and the list number the rest from 1
        row(timers, 0).findViewById(R.id.btn_delete).performClick();
        waitFor("deleted", () -> strip.received(0x19).size() == 1);
        assertArrayEquals(new byte[] {1, 5}, strip.received(0x19).get(0));
        // Polled because the list refreshes after the device answers; Overlap, formerly tag 2, is
        // now first.
        waitFor("renumbered", () -> list(timers).getAdapter().getCount() == 5 && "Overlap".equals(text(row(timers, 0), R.id.tx_name)));
        assertEquals(5, strip.timers.size());
        timers.findViewById(R.id.addbutton).performClick();
        TimerSetup added = next(timers, TimerSetup.class);
        assertEquals("new", added.getIntent().getStringExtra("edit mode"));
        // Five timers remain, so the new one gets the next tag, 6.
        assertEquals(6, added.getIntent().getIntExtra("timer tag", 0));
    }

    @Test
    public void overlapsWithATimerAtMidnightAreFound() {
        TimeZone zone = TimeZone.getDefault();
        // at 00:00 UTC the stored start is 0
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            strip.addTimer(1, 0, 0, 0, 1, 0, true, "Midnight");
            strip.addTimer(2, 0, 0, 30, 1, 30, false, "Late");
            TimerList timers = openTimers();
            // Late starts at 00:30, inside Midnight's enabled 00:00 to 01:00.
            row(timers, 1).findViewById(R.id.clock_onoff).performClick();
            assertEquals("The action time overlap other timers", toast());
            ShadowToast.reset();
            // A new timer from 00:00 to 00:15 is refused as well, and the setup screen stays open.
            TimerSetup setup = addTimer(timers, 0, 0, 0, 15);
            assertEquals("The action time overlap other timers", toast());
            assertFalse(setup.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void timerSetupSavesNewAndEditedTimers() {
        TimerList timers = openTimers();
        TimerSetup setup = addTimer(timers, 8, 0, 9, 30);
        waitFor("timer added", () -> strip.received(0x20).size() == 1);
        // The first timer gets tag 1, repeat 0 and is disabled, and it is sent with the add
        // command 0x20.
        assertArrayEquals(record(1, 0, 0x08, 0x00, 0x09, 0x30, 0), Arrays.copyOf(strip.received(0x20).get(0), 7));
        // Hands the setup's result back to the list so it reloads the row.
        returnResult(timers, setup);
        assertEquals("End time : 09:30", text(row(timers, 0), R.id.tx_end));
        tapRow(list(timers), 0);
        TimerSetup edit = next(timers, TimerSetup.class);
        assertEquals("09:30", content(edit, 3));
        pickTime(edit, 3, 10, 15);
        save(edit);
        waitFor("timer updated", () -> strip.received(0x03).size() == 1);
        // An edit keeps tag 1 but goes out as 0x03, with the new end 10:15 as 0x10 0x15.
        assertArrayEquals(record(1, 0, 0x08, 0x00, 0x10, 0x15, 0), Arrays.copyOf(strip.received(0x03).get(0), 7));
    }

    @Test
    public void timerSetupRefusesEqualTimesAndOverlapsAcrossMidnight() {
        strip.addTimer(1, 0x02, 8, 0, 9, 0, true, "Monday");
        // Night runs from 22:00 past midnight to 01:00 with repeat 0.
        strip.addTimer(2, 0, 22, 0, 1, 0, true, "Night");
        TimerList timers = openTimers();
        // 23:00 to 23:30 falls inside Night's span that wraps past midnight.
        TimerSetup setup = addTimer(timers, 23, 0, 23, 30);
        assertEquals("The action time overlap other timers", toast());
        assertFalse(setup.isFinishing());
        ShadowToast.reset();
        // With start and end both 23:00 the timer is still refused with the same toast.
        pickTime(setup, 3, 23, 0);
        save(setup);
        assertEquals("The action time overlap other timers", toast());
        assertFalse(setup.isFinishing());
        // Tuesday at the Monday timer's hours does not overlap it
        pickTime(setup, 2, 8, 30);
        pickTime(setup, 3, 9, 30);
        // Row 1 is Tuesday, giving 0x04, which Monday's timer and Night (repeat 0) no longer
        // overlap.
        setRepeat(setup, 1);
        save(setup);
        assertTrue(setup.isFinishing());
        waitFor("timer added", () -> strip.received(0x20).size() == 1);
        // The tag is 3 because two timers already exist.
        assertArrayEquals(record(3, 0x04, 0x08, 0x30, 0x09, 0x30, 0), Arrays.copyOf(strip.received(0x20).get(0), 7));
    }

    /** Checks the given day rows (0 Monday) in WeekSetup and saves. */
    private static void setRepeat(TimerSetup setup, int... days) {
        // Row 1 of the setup list opens WeekSetup.
        tapRow(setup.findViewById(R.id.list), 1);
        WeekSetup week = next(setup, WeekSetup.class);
        ListView lv = week.findViewById(R.id.list);
        // A click toggles the day's checkbox, so rows already checked are cleared by it.
        for (int day : days) lv.getAdapter().getView(day, null, lv).findViewById(R.id.ck_en).performClick();
        week.findViewById(R.id.editButton).performClick();
        returnResult(setup, week);
    }

    @Test
    public void weekSetupShowsTheRepeatDaysAndReturnsTheChoice() {
        // 0x0A is 0x02 | 0x08, Monday and Wednesday.
        strip.addTimer(1, 0x0A, 8, 0, 9, 0, false, "Morning");
        TimerList timers = openTimers();
        tapRow(list(timers), 0);
        TimerSetup setup = next(timers, TimerSetup.class);
        tapRow(setup.findViewById(R.id.list), 1);
        WeekSetup week = next(setup, WeekSetup.class);
        ListView lv = week.findViewById(R.id.list);
        assertEquals(7, lv.getAdapter().getCount());
        StringBuilder checked = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            View day = lv.getAdapter().getView(i, null, lv);
            if (((CheckBox) day.findViewById(R.id.ck_en)).isChecked()) checked.append(text(day, R.id.tx_title)).append(' ');
        }
        assertEquals("Monday Wednesday ", checked.toString());
        // Row 6 is Sunday.
        lv.getAdapter().getView(6, null, lv).findViewById(R.id.ck_en).performClick();
        week.findViewById(R.id.editButton).performClick();
        // 0x0A | 0x80 gives 0x8A, returned as the "weekdata" byte extra.
        assertEquals(0x8A, shadowOf(week).getResultIntent().getByteExtra("weekdata", (byte) 0) & 0xff);
        returnResult(setup, week);
        assertEquals("Mon Wed Sun", content(setup, 1));
    }

    @Test
    public void repeatTextsNameTheDays() {
        // 0 reads "Never", 0xFE (every bit from Monday to Sunday) "Every day", 0xC0 (Saturday 0x40
        // and Sunday 0x80) "Weekend".
        int[] repeats = {0, 0xFE, 0xC0, 0x0A};
        // Each timer gets its own hour so none overlap.
        for (int i = 0; i < repeats.length; i++) strip.addTimer(i + 1, repeats[i], 10 + i, 0, 10 + i, 30, false, "T" + i);
        TimerList timers = openTimers();
        String[] texts = {"Never", "Every day", "Weekend", "Mon Wed"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals("Repeat : " + texts[i], text(row(timers, i), R.id.tx_week));
            tapRow(list(timers), i);
            assertEquals(texts[i], content(next(timers, TimerSetup.class), 1));
        }
    }

    @Test
    public void timerNameEditTakesShortSingleByteNames() {
        TimerList timers = openTimers();
        timers.findViewById(R.id.addbutton).performClick();
        TimerSetup setup = next(timers, TimerSetup.class);
        tapRow(setup.findViewById(R.id.list), 0);
        TimerNameEdit edit = next(setup, TimerNameEdit.class);
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("New Timer", name.getText().toString());
        // The field keeps no lone space, leaving it empty, and Enter with an empty name leaves the
        // screen open.
        name.setText(" ");
        assertEquals("", name.getText().toString());
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertFalse(edit.isFinishing());
        // The é is not a single byte, so Enter does not accept the name.
        name.setText("Caf\u00e9");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertFalse(edit.isFinishing());
        // The field cuts input to 16 characters: "Evening " and "lights o".
        name.setText("Evening lights on the porch");
        assertEquals("Evening lights o", name.getText().toString());
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        returnResult(setup, edit);
        assertEquals("Evening lights o", content(setup, 0));
    }
}
