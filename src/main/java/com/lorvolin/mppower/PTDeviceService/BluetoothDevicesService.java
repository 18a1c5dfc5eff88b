package com.lorvolin.mppower.PTDeviceService;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.lorvolin.mppower.PTDeviceProvider.PTDBConstants;
import com.lorvolin.mppower.PTDeviceProvider.PTDevicesConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothDevicesService extends Service implements PTDBConstants, PTDevicesConstants
	
{
	final private static String tag = "file";
	private static final String NAME_INSECURE = "PTBluetoothServer";
	/**
	 * A paired device is managed only when its name equals BT_DEVICE_NAME or BT_DEVICE_NAME_OTHER
	 * exactly, or contains BT_DEVICE_NAME_1; the same three-way test appears in
	 * enumeratePairedDevice and in both bond-state branches of systemBTStatusReceiver.
	 */
	final private static String BT_DEVICE_NAME = "Lorvolin Power";
	final private static String BT_DEVICE_NAME_1 = "Lorvolin-";
	final private static String BT_DEVICE_NAME_OTHER = "APPSPOWER";
	/**
	 * The standard Serial Port Profile UUID, used both for the listening socket and for outgoing
	 * insecure RFCOMM sockets, so the link can be opened from either side.
	 */
	private static final UUID SPP_UUID = UUID.
			fromString("00001101-0000-1000-8000-00805F9B34FB");
	int count = 0;
	
	/**
	 * Maps provider Uris carried by "SendCommand" broadcasts to the codes switched on in
	 * myContentChangedReceiver; the first wildcard is the device MAC address and, for timers, the
	 * second is the timer index.
	 */
	private static final UriMatcher uriMatcher;   
	
	/**
	 * Connection states kept in SvcDevice.mState; write(SvcDevice, byte[]) sends only when a
	 * device is in STATE_CONNECTED.
	 */
	public static final int STATE_NONE = 0;  
	public static final int STATE_LISTEN = 1;  
	public static final int STATE_CONNECTING = 2; 
	public static final int STATE_CONNECTED = 3; 
		
	/**
	 * Held by ConnectThread.run for its whole connect-and-retry loop, so at most one outgoing
	 * connection attempt is in progress across all devices at a time.
	 */
	private Object syncToken = new Object();
	private BluetoothAdapter btAdapter=null;
	private ContentResolver myContent=null;
	/**
	 * Accept loop for incoming connections; startServeThread creates a server only while this is
	 * null, and stopServeThread sets it back to null.
	 */
	private AsyncTask <Object,Object,Object> ServerThread;	
	// the listening socket, closed on stop so that a waiting accept returns
	private BluetoothServerSocket serverSocket;
	/**
	 * Tracked devices; the list object is also the lock guarding additions, removals and each
	 * entry's btConnectThread and btConnectedThread. It is set to null in onDestroy, after which
	 * findSvcDevice returns null.
	 */
	private List<SvcDevice> svcDevices = null;
	// commands wait for the device's replies on this thread, not on the main thread
	private HandlerThread commandThread;
	// only the app's own components hold this permission, so no other app can send commands
	private static final String COMMAND_PERMISSION = "com.lorvolin.mppower.permission.DEVICE_COMMAND";

	static {  
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
        // Codes: 0 timer_outletStatus, 1 nf_outletStatus, 2 nfc_enable, 3 device_name, 4
        // PIN_enable, 5 PIN_code, 6 to 8 a timer's update, delete and insert, 9 nfc_act, 10 V000.
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/timer_outletStatus/o_update",0); 
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/nf_outletStatus/o_update",1);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/nfc_enable/o_update",2);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/device_name/o_update",3);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/PIN_enable/o_update",4);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/PIN_code/o_update",5);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/timers/*/o_update",6);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/timers/*/o_delete",7);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/timers/*/o_insert",8);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/nfc_act/o_update",9);
        uriMatcher.addURI("com.lorvolin.mppower.PTDeviceProvider","PTDeviceCache/*/V000/o_update",10);
    };
    
	/**
	 * Runs ConnectedThread.cancel on a separate thread; the reader starts it and then leaves run,
	 * so socket closing, timer cancelling and connectionLost happen off the reader thread.
	 */
	private class killSelf extends Thread{
		
		ConnectedThread thread;
		public killSelf(ConnectedThread t){
			thread = t;
		}
		
		public void run(){
			thread.cancel();
		}
	};
	
	
	/**
	 * Owns one open socket: run performs the startup handshake and then loops decoding device
	 * frames, write sends raw frames for setDeviceState, and cancel tears the link down. Its two
	 * Timers drive the nfc_act changes derived from RSSI samples.
	 */
	private class ConnectedThread extends Thread{
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
	    private final OutputStream mmOutStream;
		/**
		 * Both start as idle Timers so cancel() and the RSSI branches can cancel them before any
		 * task has been scheduled.
		 */
		Timer inRangetimer = new Timer();
		Timer outRangetimer = new Timer();
		/**
		 * True once a below-threshold sample has armed the 5-second out-of-range task; later low
		 * samples then clear nfc_act at once instead of rearming it.
		 */
		boolean outRangeCntTimerFlag = false;
		/**
		 * Set to 1 by the reader when a SET_NEAR_FIELD reply arrives, then polled and reset by the
		 * command thread in case 2 of myContentChangedReceiver; volatile so the polling thread
		 * sees the write.
		 */
		volatile int nfcEnable = 0;
	    
	    /**
	     * If getting a stream throws, the exception is dropped and that stream field stays null.
	     */
	    public ConnectedThread(BluetoothSocket socket){
	    	 mmSocket = socket;
	    	 InputStream tmpIn = null;
	         OutputStream tmpOut = null;
	         try {
	             tmpIn = socket.getInputStream();
	             tmpOut = socket.getOutputStream();
	         } catch (IOException e) { }
	         mmInStream = tmpIn;
	         mmOutStream = tmpOut;
	    }
	    
	    /**
	     * Schedules with delay 0, so each strong sample promptly sets nfc_act to 1 and
	     * re-broadcasts the nfc_act Uri as "SendCommand", which myContentChangedReceiver turns
	     * into a SET_RSSI_ACT frame (case 9).
	     */
	    private  void inRangeCntTimer(){
		    	
		    	// Cancelling drops a pending task from an earlier call, and a new Timer is needed
		    	// because a cancelled java.util.Timer rejects new tasks.
		    	inRangetimer.cancel();
		    	inRangetimer = new Timer();
		    	TimerTask task1 = new TimerTask(){

					public void run() {
						ContentValues cvv = new ContentValues();
							cvv.clear();
							cvv.put("nfc_act", 1);
				            myContent.update(Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()), cvv, null, null);
				            postMessage("SendCommand",Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()+"/nfc_act/o_update"));
					}
		    		
		    		
		    	};
		    	inRangetimer.schedule(task1, 0);
		       
			}	
	    	
	    /**
	     * Works like inRangeCntTimer but clears nfc_act and waits 5 seconds, so a brief dip below
	     * the threshold has no effect if a strong sample cancels outRangetimer in time.
	     */
	    private  void outRangeCntTimer(){
	    	
	    	outRangetimer.cancel();
	    	outRangetimer = new Timer();
	    	TimerTask task1 = new TimerTask(){	    		
	    		public void run() {
					ContentValues cvv = new ContentValues();
						cvv.clear();
						cvv.put("nfc_act", 0);
			            myContent.update(Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()), cvv, null, null);
			            postMessage("SendCommand",Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()+"/nfc_act/o_update"));
				}    		
	    	};
	    	outRangetimer.schedule(task1, 5000);//5 sec
	    }	

	    /**
	     * The five handshake steps must succeed in this order before frames are dispatched; an
	     * IOException from any of them stops the thread through killSelf, and device readiness is
	     * announced only after all of them, getAllStatus having already written device_ready 1.
	     */
	    public void run(){
	    	byte[] head = new byte[4];
	    	try {
				// InitRemoteRTC catches its own IOExceptions, so a bad clock reply does not end
				// the connection here.
				InitRemoteRTC();
			} catch (IOException e1) {
				e1.printStackTrace();
				
				new killSelf(this).start();
				return;

			}
	    	try {
				getDeviceName();
			} catch (IOException e1) {
				e1.printStackTrace();
					
				new killSelf(this).start();
				return;
				
			}
	    	try {
				getPinCode();
			} catch (IOException e1) {
				e1.printStackTrace();
			
				new killSelf(this).start();
				return;				
			}
	    	try {
				getPinStatus();
			} catch (IOException e1) {
				e1.printStackTrace();
				
				
				new killSelf(this).start();
				return;
				
			}
	    	try {
				getAllStatus();
			} catch (IOException e1) {
				e1.printStackTrace();
				
				
				new killSelf(this).start();
				return;
				
			}
	    	// Tells "data updated" listeners the handshake finished; the record already holds
	    	// device_ready 1 from getAllStatus.
	    	postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()+"/device_ready/i_update"));
	    	while (true) {
	        	try {
	        		// A frame header is 4 bytes: 0xCC, 0x55, a length counting the command byte
	        		// plus the bytes after it, and the command code; a header without the two
	        		// marker bytes is dropped.
	        		if(mmInStream.read(head, 0, head.length)>0){
	        			if((head[0] == (byte) 0xCC)&&(head[1] == 0x55)){
	        				int realdatalen;
	        				byte[] realdata;
	        				// A header CC 55 03 cmd, for example, is followed by 2 body bytes.
	        				realdatalen = head[2]-1;
	        				
	        				if(realdatalen>0)
	        					realdata = new byte[realdatalen];
	        				else
	        					realdata = new byte[0];
	        				for(int i=0;i<realdatalen;i++)
	        					realdata[i] = (byte) mmInStream.read();
	        				
	        				
	        				// Built before realdata[0] is overwritten, so it spans the body up to
	        				// the first zero byte, each byte taken as a character from 0 to 255;
	        				// READ_FIRMWARE_VERSION stores it as V000.
	        				String dataString="";
	        				
	        				for(int i=0;i<realdatalen;i++){
	        					if(realdata[i]==0)break;
	        					dataString += String.format("%c", realdata[i] & 0xff);
	        				}
	        				
	        				// The first body byte is replaced by the command code, so the cases
	        				// below read their values from realdata[1] onward.
	        				realdata[0] = head[3];
	        				switch(realdata[0]){
	        				
	        				case GET_TIMER_OUTLET_ST:{
	        					Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
	        					ContentValues cv = new  ContentValues();
	        					// Any value other than 1 is stored as 0.
	        					cv.put("timer_outletStatus", realdata[1]==1?1:0);
	        					myContent.update(u, cv, null, null);
	        					
	        					postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()+"/timer_outletStatus/i_update"));
	        			
	        					}break;
	        				
	        				case GET_REMOTE_POWER:{
	        					Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
	        					ContentValues cv = new  ContentValues();
	        					cv.put("nf_outletStatus", realdata[1]==1?1:0);
	        					myContent.update(u, cv, null, null);
	        					
	        					postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()+"/nf_outletStatus/i_update"));
	        					}break;
	        					
	        				// Uses the wildcard timers Uri, the same one getAllStatus deletes
	        				// through to clear the device's timers, so the update targets all of
	        				// them.
	        				case GET_DISABLE_TIMERS:{
	        					Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
	        					u = Uri.withAppendedPath(u, "timers/*");
	        					ContentValues cv = new ContentValues();
    							cv.put("enable", 0);
    							myContent.update(u, cv, null, null);        							
    							postMessage(Uri.withAppendedPath(u, "i_update"));
	        					}break;
	        					
	        				case GET_ENABLE_TIMERS:{
	        					Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
	        					// realdata[1] is the timer index and realdata[2] its new enable
	        					// value, stored unchanged.
	        					u =  Uri.withAppendedPath(u, "timers/"+realdata[1]);
	        					ContentValues cv = new ContentValues();
    							cv.put("enable", realdata[2]);
    							myContent.update(u, cv, null, null);        							
    							postMessage(Uri.withAppendedPath(u, "i_update"));
	        					}break;
	        					
	        				// RSSI samples are ignored until the handshake has set device_ready to
	        				// 1.
	        				case GET_RSSI_DATA:{
	        					Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), null, null, null, null);
	        					c.moveToNext();
	        					if(c.getInt(c.getColumnIndex("device_ready")) == 1){ 
	        					 
	        					
		        				int temp = realdata[1];
		        				int lvalue = c.getInt(c.getColumnIndex("RSSI_value"));
	        					// Averages the new sample with the stored value: stored -60 and
	        					// sample -80 give (int)(-40.0) + (-30.0) = -70.
	        					lvalue =  (int) (((int)(temp*0.5)) + (lvalue*0.5));//low pass filter
								ContentValues cv = new  ContentValues();
								cv.put("RSSI_value", lvalue);
		        				myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cv, null, null);
		        				
			        			// Both branches apply the same hysteresis: above -70 counts as in
			        			// range, below -75 as out of range, and a filtered value from -75
			        			// to -70, such as -72, leaves both timers as they are.
			        			if((c.getString(c.getColumnIndex("V000")))== ""){
									if(lvalue>-70){
										outRangetimer.cancel();
										inRangeCntTimer();//then set inrangetimer again 
										outRangeCntTimerFlag = false;
									}
									
									if(lvalue<(-75)){
										inRangetimer.cancel();//if inrangetimer set,cancel it                					
										
										// The first low sample only arms the 5-second task;
										// further low samples while the flag is set write nfc_act
										// 0 and send it right away.
										if(!outRangeCntTimerFlag){
											outRangeCntTimer();
											outRangeCntTimerFlag = true;
											
										}
										else  {
											cv.clear();
											cv.put("nfc_act", 0);
											myContent.update(Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()), cv, null, null);
											postMessage("SendCommand",Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()+"/nfc_act/o_update"));
										}
									}
								}
			        				else {
									if(lvalue>-70){
										outRangetimer.cancel();
										inRangeCntTimer();
										outRangeCntTimerFlag = false;
									}
									if(lvalue<(-75)){
										inRangetimer.cancel();//if inrangetimer set,cancel it                					
										
										if(!outRangeCntTimerFlag){
											outRangeCntTimer();
											outRangeCntTimerFlag = true;
											
										}
										else  {
											cv.clear();
											cv.put("nfc_act", 0);
											myContent.update(Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()), cv, null, null);
											postMessage("SendCommand",Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()+"/nfc_act/o_update"));
										}
									}
								}
	        					}
								// The cursor is closed whether or not the device was ready.
								c.close();
	        					}break;
	        				
	        				case GET_PROTECTION_STATUS:{
	        					Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
	        					ContentValues cv = new ContentValues();
	        					// Bit value 2 maps to ground_status and bit value 1 to
	        					// protect_status: a byte of 3 sets both to 1, a byte of 2 only
	        					// ground_status.
	        					cv.put("ground_status", (realdata[1]&2)!=0?1:0);
	        					cv.put("protect_status", (realdata[1]&1)!=0?1:0);
	        					myContent.update(u, cv, null, null);
	        					
	        					postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()+"/ground_status/i_update"));
	        					postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()+"/protect_status/i_update"));
	        					       				        					
	        				}break;
	        				
	        				case READ_FIRMWARE_VERSION:{
	        					ContentValues cv = new ContentValues();
	        					cv.put("V000", dataString);
	        					myContent.update(Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()), cv, null, null);
	        				}break;
	        				
	        				// Reply to the SET_NEAR_FIELD command sent from case 2 of the command
	        				// receiver, which waits on this flag.
	        				case SET_NEAR_FIELD:
	        					nfcEnable = 1;
	        					break;
	        					        				
	        				case GET_NEAR_FIELD:{
	        					ContentValues cv = new ContentValues();
	        					// The signed byte is stored as is, so a byte of 0x80 or above is
	        					// stored as a negative number.
	        					cv.put("nfc_enable", (int) realdata[1]);	
	        					myContent.update(Uri.withAppendedPath(DB_URI,mmSocket.getRemoteDevice().getAddress()), cv, null, null);
	        					
	        				    postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()+"/nfc_enable/i_update"));
	        				}       					
	        				}
	        			}
	        		}	        		
	        	} catch (IOException e) {
	        		// Closing the socket from cancel or disconnect also lands here, since a
	        		// blocked read then throws.
	        		new killSelf(this).start();
	        		break;
	        	}
	        }
	    }
	    
	    /**
	     * Write errors are swallowed; a broken link is reported by the reader loop's IOException
	     * instead.
	     */
	    public void  write(byte[] buffer) {
	        
	    	try {
	            mmOutStream.write(buffer);
	        } catch (IOException e) { }
	    }
	   
	    /**
	     * Closing the socket unblocks the reader, and connectionLost then clears the device's
	     * btConnectedThread and writes device_ready 0; it locks svcDevices, and because Java
	     * monitors are reentrant, disconnect can call this while already holding that lock.
	     */
	    public  void  cancel() {
	        inRangetimer.cancel();
	        outRangetimer.cancel();
	        try { 
	        	mmSocket.close();	        	
	      }catch(IOException e){}
	      connectionLost(mmSocket);
	    }
	    
	    /**
	     * Builds the 6-byte query frame 0xCC 0xAA 3 cmd 1 sum, where sum is the low byte of cmd +
	     * 1; cmdname 0x10, for example, gives CC AA 03 10 01 11.
	     */
	    private void writeData(byte cmdname){
	    	byte[] od;
	   		byte[] cmd = new byte[] {
	   				cmdname,
	   				(byte) 1,
	   				(byte) 0};
	   		int sum = 0;	
	   		
	   		for(byte d:cmd){
	   			sum += d;
	   		};
	   		cmd[cmd.length-1] = (byte) (sum & 0xff);
	   		
	   		od = new byte[2+cmd.length+1];
	   		od[0] = (byte) 0xCC;
	   		od[1] = (byte) 0xAA;
	   		od[2] = (byte) (cmd.length);
	   		
	   		int j=3;
	   		for(byte d:cmd) od[j++] = d;
	   		
	   		write(od);
    	
    }
    
    /**
     * Sends SET_REMOTE_RTC with the phone's local time in BCD: two-digit year, month made 1-based,
     * day, hour, minute, second and weekDay. The frame is 12 bytes, so cmd[2] becomes 9; an hour
     * of 14 goes out as 0x14.
     */
    private void writeRemoteRTCData(){
    	byte[] cmd;
    	Time t = new Time();
    	t.setToNow();
   		cmd = new byte[] {
    				(byte) 0xCC,
    				(byte) 0xAA,
    				(byte) 0,
    				SET_REMOTE_RTC,
    				(byte) 1,
    				num_to_bcd((byte) (t.year-2000)),
    				num_to_bcd((byte) (t.month+1)),
    				num_to_bcd((byte) t.monthDay),
    				num_to_bcd((byte) t.hour),
    				num_to_bcd((byte) t.minute),
    				num_to_bcd((byte) t.second),
    				num_to_bcd((byte) t.weekDay)};
      
    	cmd[2] = (byte) (cmd.length-3);
    	write(cmd);
    	
    }
    
    /**
     * Sends the clock and blocks until a SET_REMOTE_RTC header is seen; GET_RSSI_DATA headers keep
     * it waiting, since RSSI samples can arrive before the reply.
     */
    private void InitRemoteRTC() throws IOException{
    	writeRemoteRTCData();
    	byte[] buf = new byte[4];
    	
    	// any read error or unexpected reply ends the wait without failing the connection
    	try {
    		while (true) {
				if(mmInStream.read(buf, 0, buf.length)>0){
					if((buf[0] == (byte) 0xCC)&&(buf[1] == 0x55)){
						if(buf[3] == SET_REMOTE_RTC){
							return;
						}
						if(buf[3] != GET_RSSI_DATA){
							throw new IOException("RTC Initial fail");
						}
					}
				}
    		}
		} catch (IOException e) {
		}
    }

    /**
     * Sends GET_DEVICE_NAME and reads the reply body as a fixed 16 bytes, whatever the header
     * length says, keeping bytes up to the first zero and zeroing the rest; the 17th slot stays 0.
     * String.trim then strips the zeros together with spaces, since both are at or below U+0020. A
     * header for any command other than GET_RSSI_DATA throws, which ends the connection in run.
     */
    private void getDeviceName() throws IOException{
		   byte[] buf = new byte[4];
    	
    	writeData(GET_DEVICE_NAME);
       	
    	while(true){
    		
       		if(mmInStream.read(buf, 0, buf.length)>0){
    			
    			
       			if((buf[0] == (byte) 0xCC)&&(buf[1] == 0x55)){
    				if(buf[3] == GET_DEVICE_NAME){
    					int datalen;
						byte indata[];
						
						datalen = 17;
    					indata = new byte[datalen];
    					boolean hasnullend = false;
    					for(int i=0;i<indata.length-1;i++){
    						byte v = (byte) mmInStream.read();
    						if(hasnullend)
    							indata[i]=0;
    						else
    							indata[i] = v;
    						if(v==0)
    							hasnullend = true;
    					}
						
    					String namedata = new String(indata).trim();
    					ContentValues cv = new  ContentValues();
    					cv.put("device_name", namedata);
    					updateRecord(mmSocket.getRemoteDevice(),cv);
    					break;
    					
    				}
    				else if( buf[3] != GET_RSSI_DATA){                                                                                                                                      
                        throw new IOException("get device name fail");
                       }                      
    			      					
    			}
       		}       		
    	}
    }
    
    /**
     * Reads (header length - 1) & 0xff body bytes and keeps body bytes 1 to 4 as the PIN, stored
     * as a blob; a length byte of 6 gives a 5-byte body whose last four bytes are the PIN.
     */
    private void getPinCode() throws IOException{
     	byte[] buf = new byte[4];
    	
    	writeData(GET_PIN);
       	
    	while(true){
       		if(mmInStream.read(buf, 0, buf.length)>0){
       			if((buf[0] == (byte) 0xCC)&&(buf[1] == 0x55)){
    				if(buf[3] == GET_PIN){
    					int datalen;
    					byte indata[];
    					
    					datalen = (buf[2]-1) & 0xff;
    					indata = new byte[datalen];
    					for(int i=0;i<indata.length;i++){
    						indata[i] = (byte) mmInStream.read();
    					}
    					byte [] pin = new byte[4];
    					for(int i=0;i<pin.length;i++)
    						pin[i] = indata[1+i];
    					
    					ContentValues cv = new  ContentValues();
    					cv.put("PIN_code", pin);
    					updateRecord(mmSocket.getRemoteDevice(),cv);
    					break;
    					
    				}else if( buf[3] != GET_RSSI_DATA){
                         	throw new IOException("get device name fail");
                       }
    			}
       		}       		
    	}
    }
    
    /**
     * Uses the same framing as getPinCode; body byte 1 is stored as PIN_enable.
     */
    private void getPinStatus() throws IOException{
     	byte[] buf = new byte[4];
    	
    	writeData(GET_PIN_ENABLE);
       	
    	while(true){
       		if(mmInStream.read(buf, 0, buf.length)>0){
       			if((buf[0] == (byte) 0xCC)&&(buf[1] == 0x55)){
    				if(buf[3] == GET_PIN_ENABLE){
    					int datalen;
    					byte indata[];
    					
    					datalen = (buf[2]-1) & 0xff;
    					indata = new byte[datalen];
    					for(int i=0;i<indata.length;i++){
    						indata[i] = (byte) mmInStream.read();
    					}
    					ContentValues cv = new  ContentValues();
    					cv.put("PIN_enable", indata[1]);
    					updateRecord(mmSocket.getRemoteDevice(),cv);
    					break;
    					
    				}else if( buf[3] != GET_RSSI_DATA){
                          throw new IOException("get device name fail");
                        }
    			}
       		}       		
    	}
    }
    
    /**
     * Compares each of the device's first six stored timers with every later row of a different
     * timer_index, expanding both into week slots with weekDuration and testing them with
     * compareRepeat; an overlap puts enable 0 into tc. A stop earlier than start is moved one day
     * on, so a 22:00 to 02:00 timer spans 4 hours.
     */
    private void checkTimer(){
 	   ContentValues tc = new ContentValues();
       Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
       u =  Uri.withAppendedPath(u, "timers/*");
       int tag_current;
       int repeat_current;
       int stTms_current;
       int edTms_current;
       
       Cursor cursor = myContent.query(u, null, null, null, null);
       cursor.moveToNext();
 	   
       // moveToPosition(pos) rewinds the cursor after the inner loop has run it to the end, so the
       // comparisons restart from the row after pos.
       for(int pos=0;pos<6;pos++){
     	  if (cursor.moveToPosition(pos) != false) {
     			  tag_current = cursor.getInt(cursor.getColumnIndex("timer_index"));
                  repeat_current = (byte)cursor.getInt(cursor.getColumnIndex("repeat"));
                  stTms_current = cursor.getInt(cursor.getColumnIndex("start"));
              	  edTms_current = cursor.getInt(cursor.getColumnIndex("stop"));
              	  
              	  if(stTms_current>edTms_current)
              		  edTms_current += 86400000;

              	  /*compare function*/ 
 	              while (cursor.moveToNext()) {
     				   if(cursor.getInt(cursor.getColumnIndex("timer_index")) !=tag_current ){
     					   int repeat;
     					   int stTms;
     					   int edTms;
     					   
     					   repeat = (byte)cursor.getInt(cursor.getColumnIndex("repeat"));
     	         		   stTms = cursor.getInt(cursor.getColumnIndex("start"));
     	             	   edTms = cursor.getInt(cursor.getColumnIndex("stop"));
     					   
     	             	  if(stTms>edTms)
     	             		  edTms += 86400000;
     	             	  
     	             	  TimeStEt[] setuptimer= weekDuration(repeat_current,stTms_current,edTms_current);
     					  TimeStEt[] othtimer= weekDuration(repeat,stTms,edTms);
     					  
 	     				  	if( compareRepeat(setuptimer,othtimer)){
 	     						 	tc.put("enable", 0);
 	     					 }
 	     			      }
 	     			 }	            
     		   }   	  
   	   }
   	   cursor.close();    	
    }
    
    /**
     * Unlike the other handshake reads, this consumes the body of every framed header, RSSI ones
     * included, before checking the command. Body layout: byte 1 product_id, 2 nfc_enable, 3
     * nf_outletStatus, 4 timer_outletStatus, 5 protection bits as in GET_PROTECTION_STATUS, then
     * 23-byte timer records from byte 6.
     */
    private void getAllStatus() throws IOException{
     	byte[] buf = new byte[4];
    	
     writeData(GET_ALL_STATUS);
       	
    	while(true){
       		if(mmInStream.read(buf, 0, buf.length)>0){
       			if((buf[0] == (byte) 0xCC)&&(buf[1] == 0x55)){
    			
    				int datalen = (buf[2]-1) & 0xff;
    					
    				byte indata[] = new byte[datalen];
    				for(int i=0;i<indata.length;i++){
    					indata[i] = (byte) mmInStream.read();
    				}
    					
    			if(buf[3] == GET_ALL_STATUS){
    					    					
    				ContentValues cv = new  ContentValues();
    				cv.put("product_id", indata[1]);
    				cv.put("nfc_enable", indata[2]);
    				cv.put("nf_outletStatus", indata[3]);
    				cv.put("timer_outletStatus", indata[4]);
    				cv.put("ground_status", (indata[5]&2)!=0?1:0);
					cv.put("protect_status", (indata[5]&1)!=0?1:0);
					
    			    //clear the timer data
    				myContent.delete(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()+"/timers/*"), null, null);
    				
    				// When the timer part is not a multiple of 23, one trailing byte is dropped: a
    				// 53-byte body gives 47 % 23 = 1, so timerlen is 46 and there are two timers;
    				// a 52-byte body gives 46 directly.
    				int timerlen;
    				if(((indata.length-6) % 23) != 0)
    					timerlen = indata.length - 7;
    				else
    					timerlen = indata.length - 6;
						
    				if(timerlen != 0){
    					int timerset = timerlen/23;
    					byte [] timerdata = new byte[timerlen];
    					System.arraycopy(indata, 6, timerdata, 0, timerlen);
    					
    					Time t = new Time();
    					byte[] namebuf = new byte[17];
    					// Record layout: index, repeat flags, start hour and minute in BCD, end
    					// hour and minute in BCD, enable, then a 16-byte name.
    					for(int i=0;i<timerset;i++){
    						ContentValues tcv = new ContentValues();
    						int tag = timerdata[i*23+0];
    						tcv.put("dev_Addr", mmSocket.getRemoteDevice().getAddress());
    						tcv.put("timer_index", tag);
    						
    						tcv.put("repeat", timerdata[i*23+1]);
    						
    						
    						 // Only hour and minute are set on the shared Time, so every stored
    						 // start and stop differs from the others only by time of day.
    						 t.hour = bcd_to_num(timerdata[i*23+2]);
    						 t.minute = bcd_to_num(timerdata[i*23+3]);
    						tcv.put("start", t.toMillis(false));
    						
    						
    						t.hour = bcd_to_num(timerdata[i*23+4]);
    						t.minute = bcd_to_num(timerdata[i*23+5]);
    						
    						tcv.put("stop", t.toMillis(false));
    						
    						tcv.put("enable", timerdata[i*23+6]==1?1:0);
    							
    						// Bytes after the first zero are cleared, and namebuf[16] stays 0, so
    						// trim removes the zero padding.
    						boolean hasNullEnd = false;
    						for(int j=0;j<16;j++){
    							namebuf[j]=timerdata[j+7+i*23];
    							if(namebuf[j]==0)hasNullEnd=true;
    							if(hasNullEnd)
    								namebuf[j]=0;
    						}
    						
    						namebuf[namebuf.length-1]=0;
    						
    						tcv.put("timer_name", new String(namebuf).trim());
    						
    						Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
    						u = Uri.withAppendedPath(u, "timers/"+Integer.toString(tag));
			        			
    						// Updates the row for this timer index if the provider returns one,
    						// otherwise inserts it.
    						Cursor c0 = myContent.query(u, null, null, null, null);
			        			
    						if(c0.getCount()>0)
    							myContent.update(u, tcv, null, null);
    						else
    							myContent.insert(u, tcv);
			        			
    						c0.close();
    					}
    					// Runs only when the reply carried at least one timer.
    					checkTimer();
    				}	    					
    					// device_ready 1 is written together with the status fields, which opens
    					// the gate in GET_RSSI_DATA and in the command receiver.
    					cv.put("device_ready", 1);
    					updateRecord(mmSocket.getRemoteDevice(),cv);
    					
    					break;
    				}else if( buf[3] != GET_RSSI_DATA){
                          throw new IOException("get all status fail");
                      }
    			}
       		}       		
    	}
    }
  
 	};
 	
    /**
     * Decodes one packed-BCD byte: 0x23 gives 2*10 + 3 = 23.
     */
    private byte bcd_to_num(byte num)
	{	
		
		byte i=(byte) ((num&0xf0)>>4);
		byte j=(byte) (num&0xf);

		byte r=(byte) (i*10+j);
		return r;
	}
    
    /**
     * Encodes 0 to 99 as packed BCD by adding 6 for each ten, moving the tens digit from steps of
     * 10 to steps of 16: 59 gives 5*6 + 59 = 89 = 0x59.
     */
    private byte num_to_bcd(byte decimal)
	{
		byte tens = (byte) (decimal/10);
		
		byte result = (byte) (tens*6+decimal);
		return result;
		
	}
 	
    public class TimeDataSet{
 		   byte repeatflags = 0;
 		   Time startTime;
 		   Time endTime;
 		   String name = null;
 		   boolean enable = false;
 		   int tag;
 		   
 	   };
 	
 	/**
 	 * One interval in milliseconds produced by weekDuration; compareRepeat treats a startTime of 0
 	 * as an unused slot.
 	 */
 	public class TimeStEt  {
	 		int startTime;
	 		int endTime;
 	};
    
	/**
	 * Per-device entry in svcDevices: btConnectThread is set while an outgoing connection is tried
	 * and btConnectedThread while a link is open; connect, connected, connectionFailed and
	 * connectionLost change them under the svcDevices lock.
	 */
	private class SvcDevice{
		BluetoothDevice btdev;
		ConnectThread btConnectThread;
		ConnectedThread btConnectedThread;
		protected int mState;
		
		public void setState(int state){
			mState = state;
		}
		
		protected void finalize () throws Throwable{			
			super.finalize();
		}
		
	};

	/**
	 * Registered in onCreate with COMMAND_PERMISSION and a Handler on commandThread, so onReceive
	 * runs on that thread and may block while waiting for device replies.
	 */
	BroadcastReceiver myContentChangedReceiver = new BroadcastReceiver(){

		
		public void onReceive(Context context, Intent intent) {
		
			
			if(intent.getAction().equals("refresh device status")){
				
				Log.i(tag,"BluetoothDevicesService_myContentChangedReceiver_ACTIONS_REFRESH_A1");
				
				// Drops every link and empties the list, then rebuilds both from the bonded
				// devices, reconnecting each match.
				stopAllDeviceConnections();
				svcDevices.clear();
				enumeratePairedDevice();
				
				
			}else if(intent.getAction().equals("SendCommand")){
						
			Uri u = intent.getParcelableExtra("Uri");

			// Segment 0 is the table name and segment 1 the device MAC address, as in the
			// uriMatcher patterns.
			String updateAddress = u.getPathSegments().get(1);
			ContentResolver content = getContentResolver();
			Uri uu = Uri.withAppendedPath(DB_URI,updateAddress);
			Cursor cc = myContent.query(uu, null, null, null, null);
			
			// Commands are dropped when the device has no record or its handshake has not finished
			// (device_ready 0); cc stays open for the case that reads from it.
			if(cc.moveToNext()){
				if(cc.getInt(cc.getColumnIndex("device_ready"))==0){
					cc.close();
					return;
				}
			}
			else{
				cc.close();
				return;
			}
  			switch(uriMatcher.match(u)){
			
			case 0:
				{
						// Only product_id 2 gets this command; for other products nothing is sent.
						if (cc.getInt(cc.getColumnIndex("product_id")) == 2) {
							
							byte sw;
							if (cc.getInt(cc.getColumnIndex("timer_outletStatus")) == 1) {
								sw = 3;
							} else {
								sw = 2;	
							}
							setDeviceState(updateAddress,SET_TIMER_OUTLET_ST,new byte[] {sw});
						}						
				}break;
			
			case 1:
				{
					byte sw;
					sw = (byte) c_int(cc, "nf_outletStatus");
					setDeviceState(updateAddress,SET_REMOTE_POWER,new byte[] {sw});
				}break;
				
			case 2:
				{
					byte sw;
					sw = (byte) cc.getInt(cc.getColumnIndex("nfc_enable"));
					
					// The device's ConnectedThread is needed to watch nfcEnable, which its reader
					// sets when the SET_NEAR_FIELD reply arrives.
					SvcDevice sd = findSvcDevice(updateAddress);
					if(sd!=null ){
							ConnectedThread ct = sd.btConnectedThread;
							setDeviceState(updateAddress,SET_NEAR_FIELD,new byte[] {sw});
						// wait for the device to acknowledge, resending every 4 s and giving up after 12 s
						int sinceSend = 0 ;
						int waited = 0;
						while(ct.nfcEnable == 0 ){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							sinceSend++; 
							waited++;
							if(sinceSend>=40){
								setDeviceState(updateAddress,SET_NEAR_FIELD,new byte[] {sw});
								sinceSend=0;
							}
								
							if(waited>=120){
									break;
									
							}
						}
							// Reset so the next nfc_enable command waits for a fresh
							// acknowledgement.
							ct.nfcEnable = 0;
					}
				}break;
				
			case 3:
				{					
					// The name goes out as a 16-byte field padded with zeros, the same width
					// getDeviceName reads back.
					byte[]buf = (cc.getString(cc.getColumnIndex("device_name"))).getBytes();
					
					byte[] output = new byte[16];
					
					System.arraycopy(buf, 0, output, 0, buf.length);
					
					setDeviceState(updateAddress,SET_DEVICE_NAME,output);
				}break;
			
			case 4:
				{
					byte flag=(byte) cc.getInt(cc.getColumnIndex("PIN_enable"));
					
					setDeviceState(updateAddress,SET_PIN_ENABLE,new byte[] {flag});
				}break;
				
			case 5:
				{
					// The PIN blob that getPinCode stores as four bytes is sent as the payload
					// unchanged.
					byte pinbuffer[] = cc.getBlob(cc.getColumnIndex("PIN_code"));
					setDeviceState(updateAddress,SET_PIN,pinbuffer);
				}break;
			
			case 6:
				{
					// Segment 3 is the timer index; both the timer row and the device row are read
					// to build the SET_REMOTE_TIMER payload.
					Uri lu = Uri.withAppendedPath(DB_URI, updateAddress+"/"+"timers"+"/"+u.getPathSegments().get(3));
					Uri du = Uri.withAppendedPath(DB_URI, updateAddress);
					Cursor lc = content.query(lu, null, null, null, null);
					Cursor dc = content.query(du, null, null, null, null);
					lc.moveToNext();
					dc.moveToNext();
					
					Time t = new Time();
					t.setToNow();
					
					// curTime takes only weekday and time of day from now; its other fields stay
					// as a new Time has them.
					Time curTime = new Time();
					curTime.weekDay = t.weekDay;
					curTime.hour = t.hour;
					curTime.minute = t.minute;
					curTime.second = t.second;

					Time startTime = new Time();
					Time endTime = new Time();
					startTime.set(lc.getInt(lc.getColumnIndex("start")));
					endTime.set(lc.getInt(lc.getColumnIndex("stop")));
					int setupstTms=(int) startTime.toMillis(true);
					int setupedTms=(int) endTime.toMillis(true);
					// A window that ends before it starts runs past midnight, so a day is added:
					// start 22:00 and end 02:00 become a 4-hour window.
					if(setupstTms>setupedTms)
						setupedTms += 86400000;
					
					
					// Weekday bit for today: Monday (weekDay 1) gives 0x02 up to Saturday 0x40,
					// and Sunday is mapped to 7, giving 0x80, which becomes the byte -128;
					// weekDuration reads the repeat bits in the same order.
					byte week = (byte) Math.pow(2,(t.weekDay==0?7:t.weekDay)) ;
					byte bIn;
					byte repeat = (byte) (lc.getInt(lc.getColumnIndex("repeat"))&0xff);
					
					// bIn tells the device whether the timer window is active now: an enabled
					// one-shot timer (repeat 0) needs only the time inside [start, end), and a
					// repeating one also needs today's bit in repeat.
					if(lc.getInt(lc.getColumnIndex("enable"))==1){// sttus enable
						
						if(repeat==0){
							if(
									curTime.toMillis(true)>=setupstTms&&
									curTime.toMillis(true)<setupedTms){
								bIn = 1;
							}
							else
								bIn = 0;
						}
						else if(((repeat&week)!=0)&&
								curTime.toMillis(true)>=setupstTms&&
								curTime.toMillis(true)<setupedTms
								){
							bIn = 1;
						}
						else
							bIn = 0;
						
					}
					else{//status disable,the previous status continue
						
						// For product_id 1 the current value comes from nf_outletStatus, otherwise
						// from timer_outletStatus.
						if(dc.getInt(dc.getColumnIndex("product_id")) ==1)
							bIn = (byte) (dc.getInt(dc.getColumnIndex("nf_outletStatus"))==1?1:0);
						else
							bIn = (byte) (dc.getInt(dc.getColumnIndex("timer_outletStatus"))==1?1:0);
					}				
					byte[]nametemp = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
					byte[]nameBuf = new byte[16];
			
					
					System.arraycopy(nametemp, 0, nameBuf, 0, nametemp.length);					
					// 24-byte payload: index, repeat, BCD start hour and minute, BCD end hour and
					// minute, enable, 16 name bytes, then bIn; setDeviceState adds a 5-byte
					// header, so the frame is 29 bytes with length byte 26.
					byte[] od = new byte[] {
					
									(byte) lc.getInt(lc.getColumnIndex("timer_index")),
									(byte) lc.getInt(lc.getColumnIndex("repeat")),
									num_to_bcd((byte)startTime.hour),
									num_to_bcd((byte)startTime.minute),
	
									num_to_bcd((byte)endTime.hour),
									num_to_bcd((byte)endTime.minute),
									(byte) lc.getInt(lc.getColumnIndex("enable")),
									
									
									nameBuf[0],
									nameBuf[1],
									nameBuf[2],
									nameBuf[3],
									nameBuf[4],
									nameBuf[5],
									nameBuf[6],
									nameBuf[7],
									nameBuf[8],
									nameBuf[9],
									nameBuf[10],
									nameBuf[11],
									nameBuf[12],
									nameBuf[13],
									nameBuf[14],
									nameBuf[15],									
									bIn
									
								};
					
 					setDeviceState(updateAddress,SET_REMOTE_TIMER,od);
					lc.close();
					dc.close();
				}break;
			
			case 7:
				{
					// Rows are addressed by _id while renumbering because timer_index itself is
					// being rewritten; if the query returns indexes 1 and 3, they become 1 and 2.
					Uri lu = Uri.withAppendedPath(DB_URI, updateAddress+"/"+"timers/*" );
					
					Cursor lc = content.query(lu, null, null, null, "timer_index ASC");
					// renumber the remaining timers from 1
					int j = 1;
					while (lc.moveToNext()) {
						ContentValues cvs = new ContentValues();
						cvs.put("timer_index",j);
						cvs.put("dev_Addr", u.getPathSegments().get(1));
						cvs.put("enable", lc.getInt(lc.getColumnIndex("enable")));
						cvs.put("timer_name", lc.getString(lc.getColumnIndex("timer_name")));
						cvs.put("repeat", lc.getInt(lc.getColumnIndex("repeat")));
						cvs.put("start", lc.getInt(lc.getColumnIndex("start")));
						cvs.put("stop", lc.getInt(lc.getColumnIndex("stop")));
						lu = Uri.withAppendedPath(DB_URI, u.getPathSegments().get(1)+"/"+"timers"+"/"+"_id"+"/"+lc.getInt(lc.getColumnIndex("_id")));
						content.update(lu, cvs, null,null);
						j++;						
					}
					// Payload is the deleted index from segment 3, parsed with Byte.valueOf so it
					// must be a decimal from -128 to 127, followed by the count of timers read;
					// deleting 2 with two timers left sends {2, 2}.
					byte[] od = new byte[] {
							Byte.valueOf(u.getPathSegments().get(3)),
							
							(byte) lc.getCount()
							
						};
					
					setDeviceState(updateAddress,SET_DELETE_TIMER,od);
					
					// Tells "data updated" listeners that the whole timer list changed.
					lu = Uri.withAppendedPath(DB_URI, u.getPathSegments().get(1)+"/"+"timers"+"/"+"i_update");
					postMessage(lu);
					lc.close();
				}break;
				
			case 8:
				{
					// Uses the same payload layout and bIn rule as case 6, sent as SET_ADD_TIMER
					// for a newly inserted timer row.
					Uri lu = Uri.withAppendedPath(DB_URI, updateAddress+"/"+"timers"+"/"+u.getPathSegments().get(3));
					Uri du = Uri.withAppendedPath(DB_URI, updateAddress);
					Cursor lc = content.query(lu, null, null, null, null);
					Cursor dc = content.query(du, null, null, null, null);
					lc.moveToNext();
					dc.moveToNext();
					
					Time t = new Time();
					t.setToNow();
					
					Time curTime = new Time();
					curTime.weekDay = t.weekDay;
					curTime.hour = t.hour;
					curTime.minute = t.minute;
					curTime.second = t.second;

					Time startTime = new Time();
					Time endTime = new Time();
					startTime.set(lc.getInt(lc.getColumnIndex("start")));
					endTime.set(lc.getInt(lc.getColumnIndex("stop")));
					byte week = (byte) Math.pow(2,(t.weekDay==0?7:t.weekDay)) ;
					byte bIn;
					
					
					if(lc.getInt(lc.getColumnIndex("enable"))==1){// sttus enable
						
						if(lc.getInt(lc.getColumnIndex("repeat"))==0){
							if(
									curTime.toMillis(true)>=startTime.toMillis(true)&&
									curTime.toMillis(true)<endTime.toMillis(true)){
								bIn = 1;
							}
							else
								bIn = 0;
						}
						else if(((lc.getInt(lc.getColumnIndex("repeat")) & week)!=0)&&
								curTime.toMillis(true)>=startTime.toMillis(true)&&
								curTime.toMillis(true)<endTime.toMillis(true)
								){
							bIn = 1;
						}
						else
							bIn = 0;
						
					}
					else{//status disable,the previous status continue
						if(dc.getInt(dc.getColumnIndex("product_id")) ==1)
							bIn = (byte) (dc.getInt(dc.getColumnIndex("nf_outletStatus"))==1?1:0);
						else
							bIn = (byte) (dc.getInt(dc.getColumnIndex("timer_outletStatus"))==1?1:0);
					}				
					
					byte[]nametemp = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
					byte[]nameBuf = new byte[16];
					
					System.arraycopy(nametemp, 0, nameBuf, 0, nametemp.length);					
					byte[] od = new byte[] {
												
									(byte) lc.getInt(lc.getColumnIndex("timer_index")),
									(byte) lc.getInt(lc.getColumnIndex("repeat")),
									num_to_bcd((byte) startTime.hour),
									num_to_bcd((byte)startTime.minute),
									num_to_bcd((byte) endTime.hour),
									num_to_bcd((byte)endTime.minute),
									(byte) lc.getInt(lc.getColumnIndex("enable")),
									
									nameBuf[0],
									nameBuf[1],
									nameBuf[2],
									nameBuf[3],
									nameBuf[4],
									nameBuf[5],
									nameBuf[6],
									nameBuf[7],
									nameBuf[8],
									nameBuf[9],
									nameBuf[10],
									nameBuf[11],
									nameBuf[12],
									nameBuf[13],
									nameBuf[14],
									nameBuf[15],									
									bIn
									
								};
					setDeviceState(updateAddress,SET_ADD_TIMER,od);
					lc.close();
					dc.close();
				}break;
			
			case 9:
				{
					// nfc_act is sent after a leading 0 byte; this is how the RSSI timers in
					// ConnectedThread reach the device, since they re-broadcast the nfc_act Uri as
					// "SendCommand".
					byte[] od1 = new byte[] {0,(byte) cc.getInt(cc.getColumnIndex("nfc_act"))};
					setDeviceState(updateAddress,SET_RSSI_ACT, od1);
				}break;
				
			case 10:
				// No payload: setDeviceState sends the 6-byte frame CC AA 03 cmd 01 00, and the
				// reply is handled by the READ_FIRMWARE_VERSION case of the reader.
				setDeviceState(updateAddress,READ_FIRMWARE_VERSION, null);
				break;
								
			}
			// Closes the device-row cursor for matched and unmatched codes alike.
			cc.close();
		}					
		
		}
		
		private int c_int(Cursor c, String column){
			return c.getInt(c.getColumnIndex(column));
		}
	
	};
	
	/**
	 * Registered in onCreate without a Handler, so it runs on the main thread; it keeps svcDevices
	 * and the provider in step with pairing, link and adapter events.
	 */
	private BroadcastReceiver systemBTStatusReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){	
			}else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
				int st = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
				BluetoothDevice btd = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				if(st == BluetoothDevice.BOND_BONDED){
		            // Only a newly bonded, untracked device with a matching name is added; if it
		            // already has a record, device_ready is reset to 0 before connecting.
		            if(!isContains(btd.getAddress())){
		            	
		            	if((btd.getName().contentEquals(BT_DEVICE_NAME))||
		            			(btd.getName().contains(BT_DEVICE_NAME_1)) ||   	    
		            		(btd.getName().contentEquals(BT_DEVICE_NAME_OTHER))){
		            		SvcDevice d = new SvcDevice();
		            		d.btdev = btd;
		            		synchronized(svcDevices){        		
			            		svcDevices.add(d);
			            		
			            		
			            		if(dbisContentDevice(btd)==0){
			            			insertNewRecord(btd);
			            			postMessage(Uri.withAppendedPath(DB_URI,btd.getAddress()+"/i_insert"));    
			            		}
			            		else{
			            			ContentValues cv = new ContentValues();
			            			cv.put("device_ready", 0);
			            			updateRecord(btd,cv);
			            			postMessage(Uri.withAppendedPath(DB_URI,btd.getAddress()+"/device_ready/i_update"));
			            		}
			            		connect(d);	
		            		}
		            	}        	
		            }
				}else if(st == BluetoothDevice.BOND_NONE){
					// Unpairing disconnects and forgets the device and deletes its provider
					// record, announced as i_delete.
					if((btd.getName().contentEquals(BT_DEVICE_NAME))||
		               (btd.getName().contains(BT_DEVICE_NAME_1)) ||
		             (btd.getName().contentEquals(BT_DEVICE_NAME_OTHER))){
						
						synchronized(svcDevices){
							SvcDevice svcD = findSvcDevice(btd.getAddress());							
							disconnect(svcD);							
							svcDevices.remove(svcD);
							deleteRecord(btd);
							postMessage(Uri.withAppendedPath(DB_URI,btd.getAddress()+"/i_delete"));	            	
		            	}
					}					
				}
	    	}else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
	    		
	    		int st = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
				BluetoothDevice btd = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				
				// A dropped link for a tracked device is torn down through disconnect, which also
				// writes device_ready 0.
				if(isContains(btd.getAddress())){
					if(st == BluetoothAdapter.STATE_DISCONNECTED){						
						synchronized(svcDevices){
							SvcDevice sd = findSvcDevice(btd.getAddress());				
							disconnect(sd);
						}
					}
					
				}				
	    	}
			else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				int st = extras.getInt(BluetoothAdapter.EXTRA_STATE);				
				// Turning off drops every link and the server; turning on restarts the server and
				// reconnects bonded devices.
				if(st == BluetoothAdapter.STATE_TURNING_OFF){
					synchronized(svcDevices){
						stopAll();
						svcDevices.clear();
					}
				}
				else if(st == BluetoothAdapter.STATE_ON){//BT turn on do connect devices
					startServeThread();
					enumeratePairedDevice();
					
				}
			}
			else if(BluetoothAdapter.EXTRA_STATE.equals(action)){
			}
		}
	};
	
	/**
	 * The adapter and list are set here, so the list exists before onCreate registers any
	 * receiver.
	 */
	public BluetoothDevicesService(){
		btAdapter=BluetoothAdapter.getDefaultAdapter();
		svcDevices = new ArrayList<SvcDevice>();
	}
	
	/**
	 * Returns how many provider rows exist for the device's address; callers treat 0 as no record.
	 */
	private int dbisContentDevice( BluetoothDevice dev){
		Uri u = Uri.withAppendedPath(DB_URI, dev.getAddress());
		Cursor c = myContent.query(u, null, null, null, null);
		int cnt = c.getCount();
		c.close();
		return cnt;
	}
	
	/**
	 * Creates a record holding only the MAC address; later updates fill its other columns.
	 */
	private Uri insertNewRecord(BluetoothDevice dev){		
		ContentValues cv = new ContentValues();
		Uri u = Uri.withAppendedPath(DB_URI, dev.getAddress());
		cv.put("MAC_Addr", dev.getAddress());
		return myContent.insert(u, cv);		
	}
	
	private int updateRecord(BluetoothDevice device,ContentValues cv){
		Uri u = Uri.withAppendedPath(DB_URI, device.getAddress());
		return myContent.update(u, cv, null, null);
	}
	
	private int deleteRecord(BluetoothDevice device){
		int res;
		Uri u = Uri.withAppendedPath(DB_URI, device.getAddress());
		res=myContent.delete(u, null, null);
		return res;
	}
	
	
	/**
	 * Expands a timer into up to seven week slots. repeat 0 fills slot 0 with the raw times;
	 * otherwise bit 0x02 << i selects day i + 1 (1 Monday, 7 Sunday) and shifts the times that
	 * many days ahead of today. On a Wednesday (weekDay 3), bit 0x02 gives day 1 and an offset of
	 * 1 + 7 - 3 = 5 days.
	 */
	private TimeStEt[] weekDuration(int flag,int startTime,int endTime ){
		TimeStEt[] timeSlots = new TimeStEt[7];
		
		for(int i=0;i<7;i++)	
			 {
				timeSlots[i] = new TimeStEt();
			 }
		
		if(flag == 0){
			timeSlots[0].startTime=startTime;
			timeSlots[0].endTime=endTime;
		}
		else{
			int j=0x2;
			for(int i=0 ;i < 7;i++){
				if((j&flag) != 0){
					int weekOffset = weekOffset(i+1);
					timeSlots[i].startTime=86400000*weekOffset+startTime;
					timeSlots[i].endTime=86400000*weekOffset+endTime;
				}
				j = j << 1;
			}
		}
		return timeSlots;
	}
	
	
	/**
	 * Reports an overlap if any used slot of first intersects any used slot of second, ends
	 * inclusive, so windows that merely touch count as overlapping; the break leaves only the
	 * inner loop, which does not change the result.
	 */
	private boolean compareRepeat(TimeStEt[] first,TimeStEt[] second){
		
		boolean overlap = false;
		
		for(int i=0;i<7;i++){
			for(int j=0;j<7;j++){
				if((first[i].startTime!=0)&&(second[j].startTime!=0)){
					if(first[i].startTime<=second[j].endTime&&first[i].endTime>=second[j].startTime)		
					{
						overlap = true;
						break;
					}
					
				}
			}
		}
		return overlap;		
	}
	
	/**
	 * Days from today to weekday number week (1 to 7, Sunday as 7), with today counting as 0: from
	 * Friday (5) to Monday (1) gives 1 + 7 - 5 = 3, and on a Sunday (weekDay 0) day 7 gives 7.
	 */
	private int weekOffset(int week){
		Time mTime= new Time();
		mTime.setToNow();
		
		int currDayOfWeek = mTime.weekDay;
		int offsetweek;
		
		if(currDayOfWeek<= week)
			offsetweek = week-currDayOfWeek;
		else
			offsetweek = week+7-currDayOfWeek;
		
		
		
		return offsetweek;
		
	}
	
	/**
	 * Broadcasts "data updated" with the changed Uri; the Uri suffix (i_update, i_insert,
	 * i_delete) tells listeners what happened.
	 */
	private void postMessage(Uri uri){
		Intent i = new Intent();
		i.setAction("data updated");
		i.putExtra("Uri", uri);
		sendBroadcast(i);

	}

	/**
	 * Used with "SendCommand" so values written here loop back through myContentChangedReceiver
	 * and reach the device.
	 */
	private void postMessage(String action,Uri uri){
		Intent i = new Intent();
		i.setAction(action);
		i.putExtra("Uri", uri);
		sendBroadcast(i);

	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Remote interface for clients: startConnection starts connecting a tracked device and ignores
	 * unknown addresses.
	 */
	private final IService.Stub binder = new IService.Stub(){
		public void startConnection(String address){
			SvcDevice sd = findSvcDevice(address);
			if(sd != null)
				connect(sd);
		}
	};

	
	/**
	 * Each start re-enumerates bonded devices; connect skips devices already connecting or
	 * connected, and startServeThread skips if a server exists. START_STICKY asks the system to
	 * restart the service after it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		enumeratePairedDevice();
		startServeThread();
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// The receivers go first so no new events arrive while connections are torn down and
		// svcDevices is set to null.
		unregisterReceiver(systemBTStatusReceiver);	
		unregisterReceiver(myContentChangedReceiver);
		commandThread.quit();
		
		stopAll();		
		stopServeThread();
		svcDevices = null;
		myContent=null;
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		Log.i(tag,"BluetoothDevicesService_onCreate");		
		IntentFilter ift = new IntentFilter();		
		ift.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		ift.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		ift.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		
		ift.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);		
		registerReceiver(systemBTStatusReceiver, ift);	
		myContent=this.getContentResolver();		
		// Commands run on this background HandlerThread because case 2 of the command receiver
		// sleeps while waiting for the device.
		commandThread = new HandlerThread("commands");
		commandThread.start();
		Handler commandHandler = new Handler(commandThread.getLooper());
		// The same receiver is registered for both actions, each with its own filter, and
		// onReceive tells them apart by action.
		registerReceiver(myContentChangedReceiver, new IntentFilter("SendCommand"), COMMAND_PERMISSION, commandHandler);
		registerReceiver(myContentChangedReceiver, new IntentFilter("refresh device status"), COMMAND_PERMISSION, commandHandler);
		
		startForeground(0, null);
		
	}
	
	
	public boolean stopService(Intent name) {
		return super.stopService(name);
	};
	
	/**
	 * For each bonded device with a matching name, finds or adds its entry, creates or refreshes
	 * its record (device_ready reflects whether a ConnectedThread already exists) and calls
	 * connect, which does nothing if a thread is already running; each device is handled under the
	 * svcDevices lock.
	 */
	private void enumeratePairedDevice(){
		
		Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_Start");
		
		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		for(BluetoothDevice bd:devices){
        	
			if((bd.getName().contentEquals(BT_DEVICE_NAME))||
					(bd.getName().contains(BT_DEVICE_NAME_1)) || 
					(bd.getName().contentEquals(BT_DEVICE_NAME_OTHER))){
        			    		
				Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_A1");
 
				SvcDevice sd;
				synchronized(svcDevices){
					sd = findSvcDevice(bd.getAddress());
					if(sd==null){
						sd = new SvcDevice();
						sd.btdev = bd;
						svcDevices.add(sd);
					}
					
				
					if(dbisContentDevice(bd)==0){
						Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_A2");
						insertNewRecord(bd);	
						postMessage(Uri.withAppendedPath(DB_URI,bd.getAddress()+"/i_insert"));
					}
					else{
						Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_A3");

						ContentValues cv = new ContentValues();
						if( sd.btConnectedThread == null ){
							Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_A3-1");

							cv.put("device_ready", 0);
						}else{
							Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_A3-2");

							cv.put("device_ready", 1);
						}
						updateRecord(bd,cv);
						
						postMessage(Uri.withAppendedPath(DB_URI,bd.getAddress()+"/device_ready/i_update"));
					}
						
					Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_A4");
					connect(sd);
				}
				
        	}
		}
		
		Log.i(tag,"BluetoothDevicesService_enumeratePairedDevice_End");
	}
	
		
	private boolean isContains(String Addr){
		
		synchronized(svcDevices){
			for (SvcDevice d:svcDevices) {
				if(d.btdev.getAddress().equals(Addr)){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Linear search of svcDevices by MAC address under its lock; returns null once onDestroy has
	 * cleared the list.
	 */
	private SvcDevice findSvcDevice(String Addr){
		
		if(svcDevices!=null){			
			synchronized(svcDevices){
					Iterator<SvcDevice> it = svcDevices.iterator();
					while (it.hasNext()) {
						SvcDevice d = it.next();
						if (d.btdev.getAddress().equals(Addr)) {
							return d;
						}
					}
				}
		}
		
		return null;
	}
	
	
	
	/**
	 * onPreExecute opens the listening socket on the calling thread and also stores it in
	 * serverSocket, so stopServeThread can close it from outside the task.
	 */
	public void startServeThread(){
		if(ServerThread==null){
			ServerThread = new AsyncTask<Object, Object, Object>(){
				
				private BluetoothServerSocket mmServerSocket=null;
				private Thread cancelThread=new Thread(new Runnable() {
					
									public void run() {
										stopServeThread();
									}
								});
								
								
				@Override
				protected Object doInBackground(Object... params) {
					// Keeps accepting while Bluetooth is on; an accept IOException, such as one
					// from closing the socket, ends the loop, after which stopServeThread runs on
					// a separate thread so ServerThread is cleared for a later restart.
					while(btAdapter.isEnabled()){
						BluetoothSocket socket=null;						
							
							try {
								socket = mmServerSocket.accept();
							} catch (IOException e) {
								break;
							}
							
							if(socket!=null){	
								// Only devices already in svcDevices may connect in; connected
								// closes the new socket if the device already has a
								// ConnectedThread.
								if(isContains(socket.getRemoteDevice().getAddress())){
									synchronized(svcDevices){
										SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());
										connected(socket,sd);
									}
								}
								else try { socket.close(); } catch (IOException e) { }
							}	
						
					}
					cancelThread.start();
					return null;
				}
				
				
				@Override  
				protected void onCancelled() {  
				    try {   
				    	if(mmServerSocket!=null) 	   							
							mmServerSocket.close();
							
						} catch (IOException e) {   
							
						}   
				} 
				
				@Override
				@TargetApi(10)
				protected void onPreExecute() {
					BluetoothServerSocket tmp=null;
					try{
						tmp=btAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, SPP_UUID);
					}catch(IOException e){}					
					mmServerSocket=tmp;					
					serverSocket=tmp;
				}				
			};
			
			ServerThread.execute();			
		}		
	}
	
	public void stopServeThread(){
		if(ServerThread!=null){
			try {
				if(serverSocket!=null)
					serverSocket.close();
			} catch (IOException e) { }
			ServerThread.cancel(true);
			// Setting ServerThread to null lets startServeThread create a new server later.
			ServerThread = null;
		}
	}
	
		
	/**
	 * cancel on each thread calls connectionFailed or connectionLost, which take the svcDevices
	 * lock again while this thread already holds it; Java monitors are reentrant, so this does not
	 * deadlock.
	 */
	public void stopAllDeviceConnections(){
		synchronized(svcDevices){
			for (SvcDevice sd :svcDevices) {
				if (sd.btConnectThread != null) {
					sd.btConnectThread.cancel();
					sd.btConnectThread = null;
				}
				if (sd.btConnectedThread != null) {
					sd.btConnectedThread.cancel();
					sd.btConnectedThread = null;
				}

				sd.setState(STATE_NONE);

				Uri u = Uri.withAppendedPath(DB_URI, sd.btdev.getAddress());
				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				myContent.update(u, cv, null, null);	
				
				postMessage(Uri.withAppendedPath(DB_URI,sd.btdev.getAddress()+"/device_ready/i_update"));
				
				System.gc();
			}
		}
	}
	
	public void stopAll(){		
		stopAllDeviceConnections();
		stopServeThread();
	}
	
	public void disconnect(SvcDevice device){
		synchronized(svcDevices){ 
			// cancel() clears the thread reference through connectionFailed/connectionLost
			if(device.btConnectThread!=null){
				device.btConnectThread.cancel();
				while(device.btConnectThread != null);
			}
			if(device.btConnectedThread!=null){
				device.btConnectedThread.cancel();
				while(device.btConnectedThread != null);
			}
			
			// device_ready 0 and the broadcast are issued even when no thread was running.
			device.setState(STATE_NONE);
			
			ContentValues cv = new ContentValues();
			cv.put("device_ready", 0);
			Uri u = Uri.withAppendedPath(DB_URI, device.btdev.getAddress());
			myContent.update(u, cv, null, null);
			
			postMessage(Uri.withAppendedPath(DB_URI,device.btdev.getAddress()+"/device_ready/i_update"));
		}
	}
	
	/**
	 * Starts an outgoing attempt only when the device has neither a ConnectThread nor a
	 * ConnectedThread, so repeated calls while connecting or connected do nothing.
	 */
	public void connect(SvcDevice device){
		synchronized(svcDevices){
			if (device.btConnectThread == null	&& device.btConnectedThread == null) {
				device.btConnectThread = new ConnectThread(device.btdev);
				device.btConnectThread.start();				
				device.setState(STATE_CONNECTING);
			}
		}
	}
	
	/**
	 * Both the outgoing ConnectThread and the accept loop end here; whichever arrives second has
	 * its socket closed, so each device keeps one link.
	 */
	public void connected(BluetoothSocket socket,SvcDevice device){
		synchronized(svcDevices){
			if (device.btConnectedThread == null) {
				device.btConnectedThread = new ConnectedThread(socket);
				device.btConnectedThread.start();
				device.setState(STATE_CONNECTED);
				
			}
			else try { socket.close(); } catch (IOException e) { }
		}
	}
	 
	 /**
	  * Locks on the service rather than svcDevices, and sends only in STATE_CONNECTED.
	  */
	 public void write(SvcDevice device,byte[] out){
		   ConnectedThread r;
		   synchronized (this) {
			   if (device.mState != STATE_CONNECTED) return;
			   r = device.btConnectedThread;
		   }
		   r.write(out);
	}
	 
	 /**
	  * Acts only while btConnectThread is still set; a ConnectThread that succeeded has already
	  * cleared it, so a late cancel on it changes nothing.
	  */
	 private void connectionFailed(BluetoothSocket socket) { 
		 synchronized(svcDevices){
			 SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());			
			 if(sd!=null&&sd.btConnectThread!=null){
				 sd.btConnectThread = null;							
				 sd.setState(STATE_NONE);//connect fail 
				 
				 ContentValues cv = new ContentValues();
				 cv.put("device_ready", 0);
				 Uri u = Uri.withAppendedPath(DB_URI, socket.getRemoteDevice().getAddress());
				 myContent.update(u, cv, null, null);
				
				 postMessage(Uri.withAppendedPath(DB_URI,socket.getRemoteDevice().getAddress()+"/device_ready/i_update"));	 
			 }			 
		 }		 
	 }
	 
	 /**
	  * Clears the device's ConnectedThread if it is set, and marks the device not ready whenever
	  * it is still tracked.
	  */
	 private void connectionLost(BluetoothSocket socket) { 
		 synchronized(svcDevices){
			 SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());
			 if(sd!=null){
				 if(sd.btConnectedThread!=null){
					 sd.btConnectedThread = null;
					 
					 sd.setState(STATE_NONE);//conenction lost
					 
				 }
				 
				 ContentValues cv = new ContentValues();
				 cv.put("device_ready", 0);
				 updateRecord(socket.getRemoteDevice(), cv);
								
				 postMessage(Uri.withAppendedPath(DB_URI,socket.getRemoteDevice().getAddress()+"/device_ready/i_update"));
			 }
		 }	
	 }
	 
	
	 
	/**
	 * Outgoing connection: the constructor makes an insecure RFCOMM socket to SPP_UUID, run
	 * connects with retries and hands the socket to connected, and cancel closes it and reports
	 * failure.
	 */
	private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        
       
        
        /**
         * Runs cancel on its own thread, so run can return at once after giving up.
         */
        private class stopThread extends Thread{
        	ConnectThread thread;
        	public stopThread(ConnectThread t){
        		thread = t;
        	}
        	
        	public void run(){
        		thread.cancel();
        	}
        };

        @SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {

            BluetoothSocket tmp = null;
            String address = device.getAddress();
            // The BluetoothDevice is looked up again by address from the default adapter;
            // fetchUuidsWithSdp starts a service-discovery fetch that returns without waiting for
            // the result.
            mmDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            mmDevice.fetchUuidsWithSdp();
            try {
            	 tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
             
            } catch (Exception e) {
                e.printStackTrace();
            }
                        
            mmSocket = tmp;
        }
        
        
       	@TargetApi(10)
		public void run() {
            setName("ConnectThread" +mmDevice.getAddress());
            // Discovery is cancelled first because an ongoing scan slows connection attempts.
            btAdapter.cancelDiscovery();
            // One first attempt plus up to 10 retries, each on a new socket after a 100 ms pause,
            // for at most 11 attempts.
            int retryCount = 10;
          
            synchronized(syncToken){ 
	          	while(true){ 
	                try {
	                    mmSocket.connect();
	                    break;
	                } catch (IOException e) {
	                    if(retryCount>0){   
	                    	--retryCount;                      	
	                        {
	                            try{  
	                            	mmSocket.close();
	                       		 	mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
	                       		 	}catch(Exception e1){}
	                       		 	
	                       		try {   
		                       		 	 Thread.sleep(100);  
		                       	 } catch(Exception e1){}
	                            continue;
	                        }	                        
	                    }
		                try {
	                        mmSocket.close();
	                    } catch (IOException e2) {	                    	
	                    }
		                
		                // After the last failure, stopThread's cancel calls connectionFailed,
		                // which clears btConnectThread and writes device_ready 0.
		                new stopThread(this).start();		                
	                    return;
	                }
	          	}
            }
                
            // btConnectThread is cleared before connected, so a later connectionFailed for this
            // thread is ignored and connect can start a new attempt once the link drops.
            synchronized(svcDevices){
            	SvcDevice sd = findSvcDevice(mmDevice.getAddress());
                if(sd!=null){
                	sd.btConnectThread = null;
                	connected(mmSocket,sd);
                }
            }               
        }
        
        public void cancel() {
            try {
                mmSocket.close();
                
            } catch (IOException e) { }
            connectionFailed(mmSocket);
        }
 	
    }

	/**
	 * Builds 0xCC 0xAA len cmd 0x01 payload, with len = frame length - 3; data {3} gives CC AA 03
	 * cmd 01 03, and null data sends a single 0 payload byte. Nothing is sent for an untracked
	 * address, and the device's ConnectedThread must exist.
	 */
	private void setDeviceState(String addr,int cmd,byte[] data)
	{
		SvcDevice sd   = findSvcDevice(addr);
		if( sd!= null ){
		
			byte[] od;
			if( data == null ){
				od = new byte[] {
						(byte) 0xCC,
						(byte) 0xAA, 
						0,
						(byte) (cmd&0xff),
						(byte) 1, 
						0, };
				
				 od[2] = (byte)((od.length-3)&0xff);
				 
				 sd.btConnectedThread.write(od);
			}else{
			 od = new byte[5+data.length];
			 od[0] = (byte) 0xCC;
			 od[1] = (byte) 0xAA;
			 od[2] = (byte)((od.length-3)&0xff);
			 od[3] = (byte) (cmd&0xff);
			 od[4] = (byte) 1;
			 System.arraycopy(data, 0, od, 5,data.length);
			 sd.btConnectedThread.write(od);
			}
		}
		
	}

}
