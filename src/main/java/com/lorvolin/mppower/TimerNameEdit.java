/*
 * Lets the user edit a name passed in as the "namedata" string extra and returns it as bytes. The
 * field holds at most 16 characters and clears a lone space. Pressing Enter runs endTimerNameEdit,
 * which finishes with result code 1 only when the name passes its check and otherwise leaves the
 * screen open unchanged.
 */
package com.lorvolin.mppower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class TimerNameEdit extends Activity{

	private static final boolean D=true;
	EditText et_name;
	
	ImageButton btn_home;
	
	   private void endTimerNameEdit() {
		  // accept only non-blank, single-byte names
		  if (!et_name.getText().toString().trim().equals("")&&(et_name.getText().toString().length()==et_name.getText().toString().getBytes().length)) { 
			   // The result carries the name as default-charset bytes under "namedata", with
			   // result code 1. When the check fails, nothing is returned and the screen simply
			   // stays open.
			   Intent resultIntent = new Intent();
				resultIntent.putExtra("namedata", (et_name.getText().toString().getBytes()));
				setResult(1, resultIntent);
			    finish();
		   } 
	   }
	
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		et_name.selectAll();
		// setOnKeyListener replaces any listener set by an earlier onStart. Only the key-up of
		// Enter is consumed and submits the name; every other event returns false, so normal
		// handling goes on.
		et_name.setOnKeyListener(new View.OnKeyListener() {
		      public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean found = true;
		        Log.d("Key Event Log", "Keyevent = " + event + "\nKeyCode = " + event.getKeyCode());
		        if(event.getAction() == KeyEvent.ACTION_UP){
			        switch(event.getKeyCode()){
			        case (KeyEvent.KEYCODE_ENTER):
			        	endTimerNameEdit();
			        	break;
			        default:
			          found = false;
			          break;
			        }
		        }
		        else found = false;
		       
		        return found;
		      } 
		      
		    });
		
	}


 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.timer_name_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.activity_test_title_bar);
		TextView tView=(TextView)findViewById(R.id.titleitem);
		tView.setText("Name Edit");
		Button a=(Button)findViewById(R.id.addbutton);
		a.setVisibility(View.INVISIBLE);
		Button ed=(Button)findViewById(R.id.editButton);
		ed.setVisibility(View.INVISIBLE);
		et_name = (EditText) findViewById(R.id.et_name);
		Intent intent = getIntent();
		
		et_name.setText(intent.getStringExtra("namedata"));
		et_name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); 
	    InputFilter[] filter = new InputFilter[1];     
	    // LengthFilter caps input in the field at 16 characters.
	    filter[0] = new InputFilter.LengthFilter(16);  
	    et_name.setFilters(filter);
		// Added once here: onStart runs again each time the screen returns.
		et_name.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	Log.d("Input Char","Char : "+s+"\nCount : "+count);
				// Only text that is exactly one space is cleared, so a space typed into an empty
				// field is dropped. Spaces anywhere else remain.
				if (et_name.length() == 1) {
					if (s.charAt(0) == ' ') {
						et_name.setText("");
					}
				}

	        }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
	    
	   
	}
}
