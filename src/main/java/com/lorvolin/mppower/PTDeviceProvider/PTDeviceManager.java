/*
 * Exposes the devices and timers tables as a content provider. onCreate opens one writable
 * database, kept in sqliteWRDB and used by every later call. Each of query, insert, delete and
 * update asks uriMatcher for a match code, then builds its WHERE clause from the URI's path
 * segments. Segment 1 carries a device MAC or id, segment 3 a timer_index or a keyword, and
 * segment 4 a timer _id. In several cases that clause replaces the caller's own selection.
 */
package com.lorvolin.mppower.PTDeviceProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;
import java.util.regex.Pattern;

public class PTDeviceManager extends ContentProvider implements PTDBConstants {

	private static final String TAG="SQLiteContentProvider";
	private PTDBHelper dbhelper;
	/**
	 * Set in onCreate and shared by all methods; it is null until then.
	 */
	private SQLiteDatabase sqliteWRDB;
	
    /**
     * Matches six colon-separated hex pairs. With matches(), "00:1A:2B:3C:4D:5E" passes, but the
     * same text with any extra character fails.
     */
    static final Pattern MacFilter=
    Pattern.compile("((?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2})");
    
    /**
     * Used with matches(), so it accepts a whole number: "7" and "12" pass, "_id" does not.
     */
    static final Pattern idFilter=
    Pattern.compile("[0-9]+");
    
    /**
     * Segment indexes used below: 0 is "PTDeviceCache", 1 the MAC or id, 2 the literal "timers", 3
     * a timer_index or keyword, and 4 a timer _id. Both "*" timer patterns map to TIMER.
     */
    private static final UriMatcher uriMatcher;
    static{
    	uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
    	uriMatcher.addURI(AUTHORITY,"PTDeviceCache/*", DEVICE);
    	uriMatcher.addURI(AUTHORITY,"PTDeviceCache/*/timers/*",TIMER);
    	uriMatcher.addURI(AUTHORITY,"PTDeviceCache/*/timers/*/#",TIMER);
    	uriMatcher.addURI(AUTHORITY,"PTDeviceCache/#",DEVICE_ID);
    	uriMatcher.addURI(AUTHORITY,"PTDeviceCache/*/timers/#",TIMER_ID);
    }

    @Override
    public boolean onCreate(){
    	dbhelper=new PTDBHelper(getContext(), DB_VERSION);
    	sqliteWRDB=dbhelper.getWritableDatabase();
    	// A false return tells the framework the provider failed to start.
    	return (sqliteWRDB==null?false:true);
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs,String sortOrder){
    	Cursor ret;
    	String sel=selection;
    	String[] argvs=selectionArgs;
    	switch (uriMatcher.match(uri)) {
		case DEVICE:
            // A MAC or numeric second segment replaces the caller's selection with a MAC or
            // _id filter. Any other segment keeps the caller's selection.
            if (uri.getPathSegments().size() >= 2){
            	// For example, "PTDeviceCache/00:1A:2B:3C:4D:5E" queries with "MAC_Addr=?" and
            	// that MAC, while "PTDeviceCache/7" queries with "_id=?" and "7".
            	if(MacFilter.matcher(uri.getPathSegments().get(1)).matches()){
            		sel =COLUMN_MAC_ADDRESS+"=?";
            		argvs =new String[1];
            		argvs[0] = uri.getPathSegments().get(1);
            	} else if(idFilter.matcher(uri.getPathSegments().get(1)).matches()){
            		sel =COLUMN_DEVICE_ID+"=?";
            		argvs =new String[1];
            		argvs[0] = uri.getPathSegments().get(1);
            	} else {
            		
            	}
            }
			ret=sqliteWRDB.query(TABLE_NAME, projection, sel,argvs, null, null, sortOrder);
			break;
		case TIMER:
            // A numeric fourth segment selects that device's timer by timer_index. Otherwise
            // every timer of the device is returned.
            if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
                sel = COLUMN_DEVICE_MAP + " = ? and "+COLUMN_TIMER_TAG+" = ? ";
                // For example, ".../PTDeviceCache/00:1A:2B:3C:4D:5E/timers/3" selects dev_Addr
                // equal to that MAC and timer_index equal to 3. The caller's selection and
                // arguments are discarded.
                selectionArgs = new String[] {uri.getPathSegments().get(1),uri.getPathSegments().get(3)};
            } else {
                sel = COLUMN_DEVICE_MAP + " = ? ";
                selectionArgs = new String[] {uri.getPathSegments().get(1)};
            }
			ret=sqliteWRDB.query(TABLE_TIMER, projection, sel,selectionArgs, null, null, sortOrder);
			break;
		case DEVICE_ID:
			String id = uri.getPathSegments().get(1);
			// The "#" pattern guarantees that segment 1 is digits, so it is joined straight into
			// the SQL.
			sel=COLUMN_DEVICE_ID + "=" + id;
			ret=sqliteWRDB.query(TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
			break;
		case TIMER_ID:// content://com.lorvolin.mppower.PTDeviceProvider/PTDeviceCache/MAC/timers/ID
			String MacAddr = uri.getPathSegments().get(1);
			String Tag=uri.getPathSegments().get(3);
			// Same clause as the numeric TIMER case, with the MAC from segment 1 and the
			// timer_index from segment 3.
			sel = COLUMN_DEVICE_MAP + " = ? and "+COLUMN_TIMER_TAG+" = ? ";
			selectionArgs = new String[] {MacAddr,Tag};
			ret=sqliteWRDB.query(TABLE_TIMER, projection, sel, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI : "+ uri);
		}
		return ret;
    }
    @Override
	public String getType(Uri uri) {
		// Not used
		return null;
	}
    
    @Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert device or timer
		Uri resUri = null;
		long id=-1;
		
		// Only DEVICE and TIMER URIs insert; any other URI leaves id at -1, so null is returned.
		// The ContentValues must carry MAC_Addr for a device or dev_Addr for a timer, because
		// those columns are NOT NULL.
		switch (uriMatcher.match(uri)) {
			
		case DEVICE:
			id = sqliteWRDB.insert(TABLE_NAME, COLUMN_DEVICE_ID, values);
			try {
			    // SQLiteDatabase.insert returns -1 on failure. The SQLException is caught at once,
			    // so a failure shows only as a printed stack trace and a null result.
			    if (id <= 0) 
			    	throw new SQLException("Insert device data fail : "+ uri);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			break;
		case TIMER:
			id = sqliteWRDB.insert(TABLE_TIMER, COLUMN_TIMER_ID, values);
			try {
			    if (id <= 0)
			    	throw new SQLException("Insert timer data fail : "+ uri);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			break;
		}
		// The new row's URI, or null when the insert failed.
		if (id > 0)
			resUri = ContentUris.withAppendedId(uri, id);
		// For example, an insert through ".../PTDeviceCache/devices" that gets row id 7 returns
		// ".../PTDeviceCache/devices/7".
		return resUri;
	}

    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int res=-1;
		switch (uriMatcher.match(uri)) {
			case DEVICE:
				// Segment 1 is used as the MAC without a MacFilter check. The device rows with
				// that MAC are removed first, then all timers whose dev_Addr equals it.
				String MacAddrMap[] = new String[]{uri.getPathSegments().get(1)};
				sqliteWRDB.delete(TABLE_NAME, COLUMN_MAC_ADDRESS+" = ?", MacAddrMap);
				// res holds only the number of timer rows removed, not the device-row count, so
				// deleting a device with no timers yields 0.
				res = sqliteWRDB.delete(TABLE_TIMER,COLUMN_DEVICE_MAP+" = ?",MacAddrMap);
				break;
			case TIMER:
				String sel;
				String [] arg;
                // Fourth segment: a number deletes by timer_index, a literal "*" deletes all of
                // the device's timers, and anything else reads the fifth segment as _id.
                if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
                    sel = COLUMN_DEVICE_MAP + " = ? and "+COLUMN_TIMER_TAG+" = ?";
	            	arg = new String[] {uri.getPathSegments().get(1),uri.getPathSegments().get(3)};
                	res = sqliteWRDB.delete(TABLE_TIMER, sel,arg);
                } else {
                	if(uri.getPathSegments().get(3).equals("*")){
    		            sel = COLUMN_DEVICE_MAP + " = ?";
    	            	arg = new String[] {uri.getPathSegments().get(1)};
                	} else {
    		            sel = COLUMN_DEVICE_MAP + " = ? and "+COLUMN_TIMER_ID+" = ?";
    	            	// This branch needs a five-segment URI. For example,
    	            	// ".../00:1A:2B:3C:4D:5E/timers/_id/12" deletes the timer with _id 12 of
    	            	// that device.
    	            	arg = new String[] {uri.getPathSegments().get(1),uri.getPathSegments().get(4)};
                	}
                	res = sqliteWRDB.delete(TABLE_TIMER, sel,arg);
                }
				break;
			case DEVICE_ID:
				String id = uri.getPathSegments().get(2);
				sel = COLUMN_DEVICE_ID + "=" + id;
				res = sqliteWRDB.delete(TABLE_NAME, sel, selectionArgs);
				break;
			case TIMER_ID:
				String tid = uri.getPathSegments().get(2);
				selection = COLUMN_TIMER_ID + "=" + tid;
				res = sqliteWRDB.delete(TABLE_TIMER, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI : "+ uri);
			}
		return res;
	}
    
    @Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        // res stays -1 for a URI matching neither DEVICE nor TIMER, because update has no default
        // case that throws.
        int res =-1;
        switch (uriMatcher.match(uri)) {
		case DEVICE:
			// Only a MAC in segment 1 updates a row; any other segment returns 0 and changes
			// nothing. The caller's selection is not used in either case.
			if(MacFilter.matcher((uri.getPathSegments().get(1))).matches()){
				String MacAddre[]=new String[] {uri.getPathSegments().get(1)};
				res = sqliteWRDB.update(TABLE_NAME,values,COLUMN_MAC_ADDRESS + " = ?", MacAddre);
			} else {
			    res=0;
			}
            break;
		case TIMER:
                String dev_mac = uri.getPathSegments().get(1);
                String sel;
                String [] arg;
                // A number selects by timer_index, and a literal "_id" takes the fifth segment as
                // the timer _id. Otherwise every timer of the device gets the values.
                if (idFilter.matcher(uri.getPathSegments().get(3)).matches()) {
    	            sel = COLUMN_DEVICE_MAP + " = ? and "+COLUMN_TIMER_TAG+" = ? ";
                    arg = new String [] {dev_mac,uri.getPathSegments().get(3)};
                } else {
                	if(uri.getPathSegments().get(3).equals("_id")){
        	            sel = COLUMN_DEVICE_MAP + " = ? and "+COLUMN_TIMER_ID+" = ? ";
        	            // For example, ".../00:1A:2B:3C:4D:5E/timers/_id/12" updates only the
        	            // timer with _id 12 of that device.
        	            arg = new String [] {dev_mac,uri.getPathSegments().get(4)};
                	} else {
    	                sel = COLUMN_DEVICE_MAP + " = ? ";
                        arg = new String [] {dev_mac};
                	}
                }
                // Returns the number of timer rows changed; for the all-timers branch, that is
                // every timer of that MAC.
                res = sqliteWRDB.update(TABLE_TIMER, values, sel,arg);
        	break;
		}
    	return res;
    }
}
