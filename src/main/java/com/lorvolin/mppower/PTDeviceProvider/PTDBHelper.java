/*
 * Creates and migrates the SQLite file behind the provider. SQLiteOpenHelper calls onCreate the
 * first time the file is opened, and onCreate builds the devices and timers tables inside one
 * transaction. onUpgrade runs when the stored version is lower than the one passed to the
 * constructor, and it adds the firmware column to a version-1 file. PTDeviceManager triggers both
 * by calling getWritableDatabase on a helper built with DB_VERSION.
 */
package com.lorvolin.mppower.PTDeviceProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PTDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "SQLite Helper";
	/**
	 * When true, onCreate logs the full CREATE statement of the devices table.
	 */
	private static final boolean D = true;
	
	public PTDBHelper(Context context,  int version) {
		super(context, PTDBConstants.DB_NAME, null, version );
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Beagin execute onCreate");
        try {  
        	// Both CREATE TABLE statements share this transaction. If either one throws,
        	// setTransactionSuccessful is skipped and endTransaction rolls back, and the exception
        	// is printed, not rethrown.
        	db.beginTransaction();  
		    // MAC_Addr is the only column that must be given on insert; the rest fall back to
		    // their defaults. For example, a new row gets device_name 'AppsPower', product_id 1
		    // and firmware 'V000'. The PIN is a BLOB with no default.
		    String sql = "CREATE TABLE " + PTDBConstants.TABLE_NAME + "(" + 
	               PTDBConstants.COLUMN_DEVICE_ID +
	               " INTEGER PRIMARY KEY," +
		           PTDBConstants.COLUMN_MAC_ADDRESS +
	               " TEXT NOT NULL,"+
	               PTDBConstants.COLUMN_DEV_PID+
	               " INTEGER DEFAULT 1, "+
		           PTDBConstants.COLUMN_DEV_NAME +
		           " TEXT DEFAULT 'AppsPower',"+
		           PTDBConstants.COLUMN_DEV_NFC_OL_STATUS+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_TIMER_OL_STATUS+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_NFC_ENABLE+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_NFC_ACT+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_GROUNDED+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_PROTECTED+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_RSSI+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_RSSI_LEVEL+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_PIN_ENABLE+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_PIN+
		           " BLOB,"+
		           PTDBConstants.COLUMN_DEV_READY+
		           " INTEGER DEFAULT 0,"+
		           PTDBConstants.COLUMN_DEV_FIRMWARE_VERSION+
		           " TEXT DEFAULT 'V000'"+
	               ");"; 


		   // dev_Addr holds the owning device's MAC as text and is required. There is no foreign
		   // key, so PTDeviceManager removes a device's timers itself.
		   String tsql = "CREATE TABLE " + PTDBConstants.TABLE_TIMER + "(" + 
	               PTDBConstants.COLUMN_TIMER_ID +
	               " INTEGER PRIMARY KEY," +
		           PTDBConstants.COLUMN_DEVICE_MAP +
               " TEXT NOT NULL,"+
               PTDBConstants.COLUMN_TIMER_TAG+
               " INTEGER DEFAULT 0,"+
	           PTDBConstants.COLUMN_TIMER_NAME +
	           " TEXT,"+
	           PTDBConstants.COLUMN_TIMER_REPEAT+
	           " INTEGER DEFAULT 0,"+
	           PTDBConstants.COLUMN_TIMER_START_TIME+
	           " INTEGER DEFAULT 0,"+
	           PTDBConstants.COLUMN_TIMER_END_TIME+
	           " INTEGER DEFAULT 0,"+
	           PTDBConstants.COLUMN_TIMER_ENABLE+
	           " INTEGER DEFAULT 0"+
               ");"; 
		   
		    if(D) Log.d(TAG, "SQL Creat string \"" + sql +"\"");
		    db.execSQL(sql);
		    db.execSQL(tsql);
		    db.setTransactionSuccessful();  
        }catch (Exception e) {
		    e.printStackTrace();  
        } finally {
            db.endTransaction(); 
		}
	   
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean ok=false;
		// When oldVersion is not lower than newVersion, the method skips the migration and runs
		// onCreate instead.
		if(oldVersion < newVersion){
			Log.d(TAG,"Database Upgrade...");
			try{
				db.beginTransaction();
				// Migration steps are keyed on the starting version. From version 1, the ALTER
				// adds the firmware column, and existing rows read 'V000' through its default. Any
				// other starting version runs no step and leaves ok false.
				switch (oldVersion) {
				  case 1:
					db.execSQL("ALTER TABLE "+ PTDBConstants.TABLE_NAME + " ADD COLUMN "+ 
						       PTDBConstants.COLUMN_DEV_FIRMWARE_VERSION + " "+
						       " TEXT DEFAULT 'V000'");
					oldVersion++;
					ok=true;
				}
				
				Log.d(TAG, "jidao SQL Upgrade ");
		        // The transaction commits only when a step ran; otherwise endTransaction ends it
		        // without a commit.
		        if (ok) db.setTransactionSuccessful();
			} catch (Exception e) {
			    e.printStackTrace();  
			}finally{
				db.endTransaction();
			}
			return;
		}
		onCreate(db);
	}
}
