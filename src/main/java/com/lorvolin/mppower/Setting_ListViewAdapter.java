/*
 * Adapter for the one-row lists on the settings screen of a single device. setSettingField picks
 * what the row shows: DEVICE_INFO_FIELD binds a name row from device_name, and DEVICE_PIN_FIELD
 * binds a toggle from PIN_enable. Each getView queries the provider row at DB_URI plus the device
 * address and closes it before returning. Toggle clicks are passed to the EventListener set with
 * setButtonOnChangedListener, which decides what the click does.
 */
package com.lorvolin.mppower;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;

public class Setting_ListViewAdapter extends BaseAdapter implements PTDBConstants{
	
	public static final int DEVICE_INFO_FIELD = 1;
	public static final int DEVICE_PIN_FIELD = 2;
	
	
	/**
	 * Receives the clicked ToggleButton and its checked state after the click.
	 */
	public interface  EventListener{
		public void buttonChangedListener(View view,  boolean isChecked);
	}
	
	private EventListener eventListener = null;
	private String	currentAddress = null;
	/**
	 * Stays 0 until setSettingField is called; any value other than the two field constants yields
	 * no rows.
	 */
	private int		settingField = 0;
	LayoutInflater	  inflater = null;
	private Context   myContext ;
	
	public void setSettingField(int field){
		settingField = field;
	}
	
	public void setButtonOnChangedListener(EventListener _eventListener){
		eventListener =  _eventListener;
	}
	
	public Setting_ListViewAdapter(Context context,String devAddr){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myContext = context;
		currentAddress = devAddr;	    
	}
	
	@Override
	public int getCount() {
		// Each known field shows exactly one row.
		int count = 0;
		switch(settingField){
		case 	DEVICE_INFO_FIELD:
			count = 1;
			break;
			
		case	DEVICE_PIN_FIELD:
			count = 1;
			break;
			
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Cursor c = myContext.getContentResolver().query(
				Uri.withAppendedPath(DB_URI, currentAddress), null, null, null,null);
		// A removed device has no row left to show.
		if (!c.moveToNext()) {
			c.close();
			// Returns the recycled view if there is one, otherwise a blank view, so the list never
			// receives null.
			return convertView != null ? convertView : new View(myContext);
		}
		View view = null;
		ViewHolder holder = null;
		ViewHolder2 holder2 = null;
		if(convertView == null){
			// The row layout depends on settingField. A recycled view is taken to come from the
			// same field, since each adapter keeps one field.
			switch(settingField){
			
			case	DEVICE_INFO_FIELD:
				view = inflater.inflate(R.layout.string_item, null);
				holder2 = new ViewHolder2(view);
				
				holder2.tv_2.setText(c.getString(c.getColumnIndex("device_name")));
				view.setTag(holder2);
				break;
				
			case	DEVICE_PIN_FIELD:
				view = inflater.inflate(R.layout.toggle_item, null);
				holder = new ViewHolder(view);
				// Only a stored 1 shows as checked; 0 or any other value shows unchecked.
				holder.btn_switch.setChecked(c.getInt(c.getColumnIndex("PIN_enable")) == 1);
				if (null!=eventListener){
					// The click handler is attached only if a listener was set before this row was
					// drawn.
					OnClickListener listener = new ItemCheck_Change();
					holder.btn_switch.setOnClickListener(listener);
				}
				view.setTag(holder);
				break;
			}
		}else{
			switch(settingField){
			
			case	DEVICE_INFO_FIELD:
				view = convertView; 
				holder2 = (ViewHolder2) convertView.getTag();

				holder2.tv_2.setText(c.getString(c.getColumnIndex("device_name")));
				
				convertView.setTag(holder2);
				break;
				
			case	DEVICE_PIN_FIELD:
				view = convertView; 
				holder = (ViewHolder) convertView.getTag();
				holder.btn_switch.setChecked(c.getInt(c.getColumnIndex("PIN_enable")) == 1);
				if (null!=eventListener){
					OnClickListener listener = new ItemCheck_Change();
	        		holder.btn_switch.setOnClickListener(listener);
				}
				convertView.setTag(holder);
				break;
				
			}
			
		}
		// The background is set to white on both new and recycled views.
		view.setBackgroundColor(Color.WHITE); 
		
		c.close();
		return view;
	}
	
	private class ViewHolder{
		ToggleButton btn_switch;
		TextView tv_1;
		public ViewHolder(View view) {
			btn_switch = (ToggleButton)view.findViewById(R.id.btn_switch);
			tv_1 = (TextView)view.findViewById(R.id.tv_1);
			// Fixed label for the toggle row.
			tv_1.setText("Enable");
		}
	}
	private class ViewHolder2{
		TextView tv_1,tv_2;
		public ViewHolder2(View view) {
			tv_1 = (TextView)view.findViewById(R.id.tv_1);
			tv_2 = (TextView)view.findViewById(R.id.tv_2);
			tv_1.setText("Name");
			// Placeholder text; getView overwrites tv_2 with device_name right after inflation.
			tv_2.setText("Computer");
		}
	}
	class ItemCheck_Change implements OnClickListener{
    	
    	/**
    	 * The ToggleButton flips its own state before calling onClick, so isChecked is the state
    	 * after the click.
    	 */
    	public void onClick(View v){
    		ToggleButton btn = (ToggleButton) v;
    		if (null!=eventListener)
    			eventListener.buttonChangedListener(btn, btn.isChecked());
    	}
	}	
	
}
