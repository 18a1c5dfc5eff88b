/*
 * Collects a four-character PIN twice and returns it to the caller as a result. A TextWatcher acts
 * once the field reaches four characters. The first entry is stored and the field cleared, the
 * second is compared with it, and bRepeat records which entry is pending. On a match the activity
 * finishes with result code 3, enableFlag true and the numeric digits under pindata. Pressing back
 * finishes with result code 2 and enableFlag false.
 */
package com.lorvolin.mppower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PasswActivity extends Activity  {
	public EditText et_password;
	public TextView tv_title;
	/**
	 * Bytes of the first entry, kept until the confirmation is checked.
	 */
	public byte[] firstPass;
	public byte[] secondPass;
	/**
	 * False while waiting for the first entry, true while waiting for the confirmation.
	 */
	public boolean bRepeat = false;

	@Override
	public void onDestroy() {
		super.onDestroy();     
		
	}

	/**
	 * Only the first back press (repeat count zero) sets the result, so the caller reads
	 * enableFlag false and stores the PIN as disabled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
	        bundle.putBoolean("enableFlag",false);
			intent.putExtras(bundle);
			setResult(2, intent);
			PasswActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.passw_layout);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
	    TextView tv = (TextView) findViewById(R.id.titleitem);
	    tv.setText("Pin Code");
	    Button sb = (Button) findViewById(R.id.addbutton);
	    sb.setVisibility(android.view.View.INVISIBLE);
	    sb = (Button) findViewById(R.id.editButton);
	    sb.setVisibility(android.view.View.INVISIBLE);
	    
		et_password = (EditText) findViewById(R.id.et_password);
		tv_title = (TextView) findViewById(R.id.tv_title); 
		
		et_password.addTextChangedListener(new TextWatcher() { 
			
			private CharSequence temp;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field below re-enters this callback with length 0, which does
				// nothing. The check fires as soon as the fourth character arrives.
				if (et_password.getText().length() >= 4) {
			        if(bRepeat==false){
			        	firstPass = et_password.getText().toString().getBytes();
			        	et_password.setText("");
			        	tv_title.setText("Please input password again");
			        	bRepeat = true;
			        }else{
			        	secondPass = et_password.getText().toString().getBytes();
			        	// Only the first four bytes of each entry are compared.
			        	if(secondPass[0]==firstPass[0] && 
			        		secondPass[1]==firstPass[1] && 
			        		secondPass[2]==firstPass[2] && 
			        		secondPass[3]==firstPass[3]){
		        	
				        	// convert the entered digit characters to their numeric values
				        	for(int i=0; i<secondPass.length;i++){
				        		// Each byte widens to a code point. For example, "1234" gives
				        		// bytes 49,50,51,52, which become 1,2,3,4; the loop runs over
				        		// secondPass's length.
				        		secondPass[i] = (byte)Character.getNumericValue(firstPass[i]);
				        	}
				        	
				        	Intent intent = new Intent();
				        	Bundle bundle = new Bundle();
				        	bundle.putBoolean("enableFlag",true);
				        	bundle.putByteArray("pindata", secondPass);
				        	intent.putExtras(bundle);
				    		// Setting reads result code 3 as a confirmed PIN to store together
				    		// with the enable flag.
				    		setResult(3, intent);
				    		PasswActivity.this.finish();
			        	}else{
			        		tv_title.setText("password error");
			        		bRepeat = false;
			        		et_password.setText("");
			        		// Wipes both stored entries so the user starts over from the first
			        		// entry.
			        		for(int i=0;i<4;i++){
			        			firstPass[i]  =0 ; secondPass[i]=0;
			        		}
			        	}
			        }
				}
			}
		});
}
}
