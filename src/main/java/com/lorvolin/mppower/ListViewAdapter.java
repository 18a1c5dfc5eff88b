/*
 * Builds the list rows for one device's timers by querying the content provider under that
 * device's address. Each getCount and getView call runs its own query. Each row shows the name,
 * start and stop times, repeat days and enabled state. Delete and enable taps go to one registered
 * timerSwitchEvent listener together with the row's timer_index.
 */
package com.lorvolin.mppower;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale") 
public class ListViewAdapter extends BaseAdapter implements PTDBConstants{
	LayoutInflater inflater = null;
	/**
	 * The device address used as a path segment in every timer query.
	 */
	private String currentAddress;
	private ContentResolver myContent;
	private Context mContext;
	
	public ListViewAdapter(Context context,String addr){ 
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currentAddress = addr;
		myContent = context.getContentResolver();
		mContext = context;
	};
	
	class ViewHolder{
		public TextView tv_name; 
		public TextView tv_start;
		public TextView tv_end;
		public TextView tv_week;
		Button btn_delete;
		ToggleButton btn_enable;
		
		public ViewHolder(View view){
			tv_name  = (TextView)view.findViewById(R.id.tx_name);
			tv_start = (TextView)view.findViewById(R.id.tx_start);
			tv_end = (TextView)view.findViewById(R.id.tx_end);
			tv_week = (TextView)view.findViewById(R.id.tx_week);
			btn_delete = (Button)view.findViewById(R.id.btn_delete);	
			btn_enable = (ToggleButton)view.findViewById(R.id.clock_onoff);	
		}
	}

	public interface timerSwitchEvent {
		public abstract void deleteButtonListener(View view, int index);
		public abstract void enableButtonListener(View view, boolean isChecked, int index);
	}
	
	/**
	 * When null, delete and enable taps are ignored.
	 */
	public timerSwitchEvent onClickListener;
	
	public void setTimerSwitchEvent(timerSwitchEvent event) {
		onClickListener = event;
	}	
	
	class ItemButton_Click implements View.OnClickListener {

		private int index;
		/**
		 * Holds the timer_index column value, not the list position, so the listener is told which
		 * stored timer was tapped.
		 */
		ItemButton_Click(int pos) {
			index = pos;
		}
		@Override
		public void onClick(View v) {
			if (onClickListener != null) {
				onClickListener.deleteButtonListener(v, index);
			}
		}		
	}
	
	class ItemCheck_Change implements View.OnClickListener {
		private int index;
		ItemCheck_Change(int pos) {
			index = pos;
		}
		@Override
		public void onClick(View v) {
			ToggleButton aButton = (ToggleButton)v;
			if (onClickListener != null) {
				onClickListener.enableButtonListener(v, aButton.isChecked(), index);
			}
		}		
	}
	
	@Override
		public int getCount() {
		Uri u = Uri.withAppendedPath(DB_URI, currentAddress);
		u = Uri.withAppendedPath(u, "timers/*");
		int ret = 0;
		Cursor c = myContent.query(u, null, null, null, null);
		if(c.moveToNext()){
			ret = c.getCount();
			c.close();
		}
		else{
			{c.close();return 0;}
		}
		return ret;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view;
		{
			// Reuses a recycled row view together with the ViewHolder stored as its tag, and only
			// inflates a new row when there is none.
			if (convertView == null) {
				view = inflater.inflate(R.layout.browse_app_item, null);
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder)view.getTag();
			}
		
			Locale locale = new Locale("en");
			// Short weekday names in English, indexed by Calendar day numbers, where index 1 is
			// Sunday through index 7 for Saturday.
			String[] weekday =  new DateFormatSymbols(locale).getShortWeekdays();
			Uri u = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/*");
			Cursor c = myContent.query(u, null, null, null, null);
			int index = 0;		
			if(c.moveToFirst())
			{
				// Moves the cursor forward until it reaches the requested list position, one step
				// per row.
				while(index != position)
				{
					index++;
					if(!c.moveToNext())
						break;
				}
				{					
					int idx = c.getColumnIndex("timer_name"); 
					viewHolder.tv_name.setText(c.getString(idx));
					viewHolder.tv_name.setTextSize(20);
					java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext);
					// The stored start value is read as milliseconds since the epoch and shown in
					// the device's time format.
					Date d = new Date(c.getInt(c.getColumnIndex("start")));
					String strCT = String.format("Start time : %s",df.format(d));
					viewHolder.tv_start.setText(strCT);
					d.setTime(c.getInt(c.getColumnIndex("stop")));
					strCT = String.format("End time : %s",df.format(d));
					viewHolder.tv_end.setText(strCT);
					strCT = "Repeat :";
		        	byte DOW = (byte)c.getInt(
		        		c.getColumnIndex("repeat"));
		        	
		        	// bit 1 is Monday through bit 7 for Sunday
		        	switch (DOW) {
		        	case (byte)0:strCT = "Repeat : Never";break;
		        	// 0xFE sets bits 1 to 7, every day. 0xc0 sets bits 6 and 7, which are Saturday
		        	// and Sunday.
		        	case (byte)0xFE:strCT = "Repeat : Every day"; break;
		        	case (byte)0xc0:strCT = "Repeat : Weekend";break;
		    		default:
		    			// Walks bits 1 to 7 with mask idx, which starts at 2 and doubles. A bit
		    			// below 7 maps to weekday[index+1], so bit 1 gives Mon, and bit 7 wraps to
		    			// weekday[1], Sun. A value of 0x06 yields "Repeat : Mon Tue".
		    			for(index=1, idx=2; index<weekday.length; index++, idx=(idx<<1))
		    			{
		    				if((DOW & idx) != 0)
		    				{
		    					if(index <7)
		    						strCT = (String.format(strCT + " %s",weekday[index+1]));
		    					else
		    						strCT = (String.format(strCT + " %s",weekday[1]));
		    				}
		    			}
		    			break;
		        	}
		    		viewHolder.tv_week.setText(strCT);
		    		// The toggle reflects the enable column, where 1 means on. A fresh listener is
		    		// set on each bind so a recycled row never reports an old timer_index.
		    		viewHolder.btn_enable.setChecked(c.getInt(c.getColumnIndex("enable"))==1?true:false);  
		    		viewHolder.btn_enable.setOnClickListener(new ItemCheck_Change(c.getInt(c.getColumnIndex("timer_index"))));
		        	viewHolder.btn_delete.setOnClickListener(new ItemButton_Click(c.getInt(c.getColumnIndex("timer_index"))));   		    		
				}
				c.close();
			}
			else
			{
				c.close();
			}
		}	
		return view;
	}

}
