/*
 * Builds the main device list from the device content provider: getCount and getView each run
 * their own query on DB_URI with "*" appended, sorted by device_ready descending, and close the
 * cursor before returning. Rows are bound through a ViewHolder kept in the view's tag. Each row
 * shows a product image picked by product_id, the name, the MAC address and a red or green
 * connection status. When a stored name holds bytes outside printable ASCII, stringFilter swaps in
 * a default name, writes it back to the provider and broadcasts a SendCommand intent naming the
 * changed column.
 */
package com.lorvolin.mppower;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Main_ListViewAdapter extends BaseAdapter {
	LayoutInflater		inflater	= null;
	private Context		mainContext;
	/**
	 * Shared by getCount and getView, each of which opens it and closes it within the same call,
	 * so no cursor stays open between calls.
	 */
	private Cursor		lc;
	/**
	 * Index 0 holds product_a and index 1 product_b, matching product_id values 1 and 2.
	 */
	private List<Drawable> productImages;
	
	public Main_ListViewAdapter(Context context){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainContext = context;
	    //set product image
	    productImages = new ArrayList<Drawable>();
		productImages.add(context.getResources().getDrawable(R.mipmap.product_a));
		productImages.add(context.getResources().getDrawable(R.mipmap.product_b)); 
		
		lc = null;
	}

	@Override
	public int getCount() {
		int value;
		ContentResolver cr;
		cr = mainContext.getContentResolver();
		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI,"*");
		// Same URI and ordering as in getView, so a position counted here names the same row
		// there.
		lc = cr.query(u, null, null, null, "device_ready DESC");
		value = lc.getCount();
		lc.close();
		return value;
	}

	@Override
	public Object getItem(int position) {
		// No item objects or stable ids are exposed; getView reads each row straight from the
		// provider.
		return null;
		
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		// A recycled row already carries the ViewHolder set as its tag on first inflation, so
		// findViewById runs only once per row view.
		View view = convertview;
		ViewHolder holder = null;
		if(view== null){
			view = inflater.inflate(R.layout.device_list, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) convertview.getTag();
		}
		
		ContentResolver 	cr;
		cr = mainContext.getContentResolver();
		Uri						u  = Uri.withAppendedPath(PTDBConstants.DB_URI,"*");
		lc = cr.query(u, null, null, null, "device_ready DESC");
		// The position is taken against this fresh query. For example, position 0 is the first row
		// when ordered by device_ready descending.
		lc.moveToPosition(position); 
		
		String sAddress = lc.getString(lc.getColumnIndex("MAC_Addr"));
		
		//set product id 
		int pid = lc.getInt(lc.getColumnIndex("product_id"));
		// product_id is 1-based. 0 shows no image, and any value above 2 is out of range for
		// productImages.
		holder.iv_device.setImageDrawable(pid!=0 ? productImages.get(pid-1) : null);
		
		//set device name
		String sDeviceName = stringFilter(lc.getString(lc.getColumnIndex("device_name")),sAddress);
		
		// Shows the filtered name, which is the default name if stringFilter rejected the stored
		// one.
		holder.tx_devicename.setText(sDeviceName);
		holder.tx_mac.setText("Address : " + sAddress);
		
		//set device connect status
		int status = lc.getInt(lc.getColumnIndex("device_ready"));
		// 0 means disconnected; any nonzero value, not only 1, shows Connected in green.
		holder.tx_status.setText( (status ==0)?("Disconnected"):("Connected"));
		if(status==0){
			holder.tx_status.setTextColor(Color.RED);
		}else{
			holder.tx_status.setTextColor(Color.GREEN);
		}
		lc.close();	

		return view;
	}
	
	// replaces a name containing non-printable or non-ASCII bytes with a default name and stores it
	private String stringFilter(String sName,String sAddress){ 
		// Stays false for an empty or all-whitespace name, because the loop never runs on zero
		// bytes, so such a name is returned unchanged.
		Boolean bIsErrorName =false;
		try {
			//special symbol filter
            byte[] midbytes = sName.trim().getBytes("UTF8");
            if(midbytes!=null)
            {
            	for(int i = 0; i < midbytes.length; i++){  
	            	// Java bytes are signed, so every byte of a multi-byte UTF-8 character is
	            	// negative and fails the < 32 test. For example, "é" encodes as two bytes
	            	// below zero and flags the name, while "Plug 1" passes because each byte lies
	            	// in 32..126.
	            	if(midbytes[i] < (byte)(32) || midbytes[i] > (byte)(126)){
	            		bIsErrorName = true;
	            		break;
	            	}else bIsErrorName = false;
	            }//for(int i = 0;
            }//if(midbytes!=null)
			
		} catch (UnsupportedEncodingException e) {
			// An encoding failure leaves the flag false, so the name is kept.
			e.printStackTrace();
		}
		// The replacement is written to the row keyed by the MAC address before it is announced,
		// so later queries return the new name.
		if(bIsErrorName)
		{
			ContentResolver myContent = mainContext.getContentResolver();
			sName = "Lorvolin Power"; 
			byte[] nameRes = sName.getBytes();
			ContentValues cv = new ContentValues();
			cv.put("device_name", new String(nameRes).trim()); 
			myContent.update(Uri.withAppendedPath(PTDBConstants.DB_URI, sAddress), cv, null, null);
		    
	        // The broadcast URI has the form DB_URI/address/device_name/o_update, naming the row
	        // and the column that changed.
	        postMessage(Uri.withAppendedPath(PTDBConstants.DB_URI,sAddress+"/device_name/o_update"));
		}
		return sName;
	}
	
	/**
	 * Broadcasts action SendCommand with the changed field's URI under the "Uri" extra, the same
	 * message format Setting uses.
	 */
	private void postMessage(Uri uri){
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.putExtra("Uri", uri);
		mainContext.sendBroadcast(i);    	
	}
	
	/**
	 * Holds the row's child views, looked up once when the row is inflated.
	 */
	public class ViewHolder{
		ImageView iv_device;
		TextView tx_devicename,tx_status,tx_mac;
		RelativeLayout rl_itemlist;
		public ViewHolder(View view) {
			iv_device = (ImageView) view.findViewById(R.id.iv_device);
			tx_devicename = (TextView) view.findViewById(R.id.tx_devicename);
			tx_mac = (TextView) view.findViewById(R.id.tx_mac);
			tx_status  = (TextView) view.findViewById(R.id.tx_status);
			rl_itemlist  = (RelativeLayout) view.findViewById(R.id.listitem);
		}
	}
	
}
