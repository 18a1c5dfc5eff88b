/*
 * A dialog fragment that shows whichever layout and title the caller puts in its two fields before
 * calling show. The activity uses it for both the help dialog and the splash.
 */
package com.lorvolin.mppower;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class DeviceListDialog extends DialogFragment {
       // Set directly by callers and not kept in the fragment arguments. A fragment recreated by
       // the system starts again with these defaults.
       protected int dialogID = 0;
       protected String dialogTitle = "";
      
       @Override
       public void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);            
      }

       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                     Bundle savedInstanceState) {
	 View v = null;
	 getDialog().setTitle(dialogTitle);
	 // When inflation fails, for example with a layout id of 0, the error is logged and a null
	 // view is returned.
	 try{
		 v = inflater.inflate(dialogID, container, false);
	 }catch (Exception e)
	 {Log.d("DeviceListDialog","Exception "+ e);	 
	 }				 
                  
                     return v;
       }
		@Override
		public void onDestroy(){
		  	super.onDestroy(); 
	       Log.d("DeviceListDialog","onDestroy");
	       System.gc();
	       Log.d("DeviceListDialog","onDestroy1");
		}
}
