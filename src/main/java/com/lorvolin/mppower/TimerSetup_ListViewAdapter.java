/*
 * Supplies the timer screen's four fixed rows: name, repeat days, start time and end time. Each is
 * drawn from the TimeDataSet that TimerSetup passes in and edits in place. Rows reuse inflated
 * views through a holder kept in the view's tag. The repeat row turns the weekday bitmask into
 * English day names.
 */
package com.lorvolin.mppower;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimerSetup_ListViewAdapter extends BaseAdapter {

    public static final int MESSAGE_TIMER_SETUP = 11;


    /**
     * -1 means no row is highlighted; only rows 2 and up turn green when selected.
     */
    private int selectedPosition = -1;
    LayoutInflater inflater = null;
    TimerSetup.TimeDataSet currentData = null;
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
    public int getSelectedPosition() {
        return selectedPosition;
    }
    Context myContext;

    public TimerSetup_ListViewAdapter(Context context, TimerSetup.TimeDataSet data) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentData = data;
        myContext = context;
    }
    @Override
    public int getCount() {
        return 4;
    }
    @Override
    public Object getItem(int position) {
        // Builds and returns a fresh row view rather than a data object.
        return getView(position, null, null);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    /**
     * Turns the repeat byte into text. The byte arrives sign-extended to int, so the case labels
     * are cast to byte: 0xFE arrives as -2 (every day) and 0xC0 as -64 (Saturday plus Sunday).
     * Other values list the set days from Monday to Sunday, so 0x06 gives "Mon Tue".
     */
    private String genWeekDay(int flag) {
        Locale l = new Locale("en");
        String[] d = new DateFormatSymbols(l).getShortWeekdays();

        Calendar mCal = Calendar.getInstance();
        int startDay = Calendar.getInstance().getFirstDayOfWeek();
        String st = "";
        switch (flag) {
            case 0:
                st = "Never";
                break;
            case (byte) 0xfe:
                st = "Every day";
                break;
            case (byte) 0xC0:
                st = "Weekend";
                break;
            default: {
                // Only week
                {
                    int j = 2;
                    for (int i = 0; i < 7; i++) {

                        if ((j & flag) != 0) {
                            if(st.length() !=0) {

                                st = st +" ";
                            }
                            // For bit 0x02<<i, days i 0..5 use name indexes 2..7 (Monday to
                            // Saturday in Calendar order), and day 6 uses index 1, Sunday.
                            if (i < 6)
                                st = st + d[i + 2];
                            else
                                st = st + d[1];
                        }
                        j <<= 1;
                    }
                }
            }
            break;
        }
        return st;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup arg2) {
        View view = null;
        ViewHolder holder =null;

        // A row is inflated only when no recycled view is given; a recycled one already carries
        // its holder in the tag.
        if(convertview ==null) {

            view = inflater.inflate(R.layout.timer_setup_list, null);
            holder = new ViewHolder(view);
            view.setTag(holder);

        } else {
            view = convertview;
            holder = (ViewHolder) convertview.getTag();

        }
        if(position == selectedPosition&& position >=2)
            view.setBackgroundColor(Color.GREEN);
        else
            view.setBackgroundColor(Color.WHITE);
        switch (position) {
            case 0: // Name
                holder.tx_title.setText("Timer Name");
                holder.tx_content.setText(currentData.name);
                break;
            case 1: // Repeat
                holder.tx_title.setText("Repeat");
                holder.tx_content.setText(genWeekDay(currentData.repeatflags));
                break;
            case 2: // start
                holder.tx_title.setText("Start time");
                // Follows the device's 12- or 24-hour setting; only hour and minute are shown,
                // with no date.
                java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(myContext);
                Date date = new Date(currentData.startTime.toMillis(true));
                String timeText = tf.format(date);
                holder.tx_content.setText(timeText);
                break;
            case 3:

                holder.tx_title.setText("End time");
                java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(myContext);
                date = new Date(currentData.endTime.toMillis(true));
                timeText = df.format(date);

                holder.tx_content.setText(timeText);
                break;
            default:
                // nothing
                break;
        }
        return view;
    }

    class ViewHolder {
        TextView tx_title, tx_content;
        RelativeLayout rl;
        public ViewHolder(View view) {
            this.tx_title = (TextView) view.findViewById(R.id.tx_title);
            this.tx_content = (TextView) view.findViewById(R.id.tx_content);
            this.rl = (RelativeLayout) view.findViewById(R.id.listitem);
        }
    }
}
