/*
 * Backs the weekday checklist: seven rows, Monday to Sunday, each holding one boolean seeded from
 * the repeat byte passed in. Clicking a row's checkbox writes its state into that row's flag
 * object. The caller reads the results back through getFlagItem.
 */
package com.lorvolin.mppower;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeekSetup_ListViewAdapter extends BaseAdapter {

    public static final int MESSAGE_TIMER_SETUP = 11;

    LayoutInflater inflater = null;

    private List<weekDayFlags> flags = null;

    private byte weekdata;
    /**
     * Mutable holder, so a click listener can change the list entry in place.
     */
    private class weekDayFlags {
        Boolean flag;
    }

    public WeekSetup_ListViewAdapter(Context context, byte data) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        weekdata = data;
        flags = new ArrayList<weekDayFlags>();
        for(int i=0; i<7;i++) {
            weekDayFlags f = new weekDayFlags();
            // Day i is bit 0x02<<i, so 0x82 checks Monday and Sunday; bit 0x01 is never read.
            f.flag = ((weekdata & (0x02 << i)) != 0);
            flags.add(f);
        }
    }

    @Override
    public int getCount() {

        return flags.size();
    }

    @Override
    public Object getItem(int position) {

        return flags.get(position);
    }

    public Boolean getFlagItem(int position) {

        return flags.get(position).flag;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup arg2) {

        View view = null;
        ViewHolder holder =null;

        if(convertview ==null) {
            view = inflater.inflate(R.layout.week_list, null);
            holder = new ViewHolder(view);
            view.setTag(holder);

        } else {

            holder = (ViewHolder) convertview.getTag();
            view = convertview;
        }
        Locale l = new Locale("en");
        String[] weekDayName = new  DateFormatSymbols(l).getWeekdays();
        // Full English names; rows 0..5 use Calendar indexes 2..7 (Monday to Saturday), and row 6
        // uses 1, Sunday.
        if(position < 6) {
            holder.tx_title.setText(weekDayName[position + 2]);
        } else {
            holder.tx_title.setText(weekDayName[1]);
        }

        weekDayFlags f =(weekDayFlags) getItem(position);
        holder.ck_en.setChecked(f.flag);
        // A new listener is bound on every call, so a recycled view writes to the flag of the row
        // it now shows, not the one it showed before.
        holder.ck_en.setOnClickListener(new ItemCheck_Change(f));
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    class ViewHolder {

        TextView tx_title;
        CheckBox  ck_en;
        RelativeLayout rl;

        public ViewHolder(View view) {

            this.tx_title = (TextView) view.findViewById(R.id.tx_title);
            this.ck_en = (CheckBox) view.findViewById(R.id.ck_en);
            this.rl = (RelativeLayout) view.findViewById(R.id.listitem);
        }
    }
    class ItemCheck_Change implements View.OnClickListener {
        private weekDayFlags wf;
        ItemCheck_Change(weekDayFlags flg){
            wf = flg;
        }

        @Override
        public void onClick(View v){
            CheckBox cb = (CheckBox)v;
           wf.flag = cb.isChecked();
        }
    }
}
