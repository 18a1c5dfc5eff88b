/*
 * Shared names for a SQLite-backed content provider: its authority and content URIs, the database
 * file name and version, the table and column names of a devices table and a timers table, and the
 * match codes that PTDeviceManager's URI matcher returns. PTDBHelper reads these names to build
 * the schema. PTDeviceManager implements the interface, so the same constants address rows both in
 * SQL and in URIs. A timer row is tied to its device by storing the device's MAC text in dev_Addr,
 * not by a numeric key.
 */
package com.lorvolin.mppower.PTDeviceProvider;

import android.net.Uri;

public interface PTDBConstants {

	//// Database Cache Contants /////
	public static final String AUTHORITY="com.lorvolin.mppower.PTDeviceProvider";
	public static final  Uri DB_URI=Uri.parse("content://"+AUTHORITY+"/PTDeviceCache");
	public static final  Uri DB_DEVICE_URI=Uri.parse("content://"+AUTHORITY+"/PTDeviceCache/devices");
	public static final  Uri DB_TIMER_URI=Uri.parse("content://"+AUTHORITY+"/PTDeviceCache/timers");
	public static final  Uri DB_DEVICE_ACTION_ADD_URI=Uri.parse("content://"+AUTHORITY+"/PTDeviceCache/devices/insert");
	public static final  Uri DB_DEVICE_ACTION_DEL_URI=Uri.parse("content://"+AUTHORITY+"/PTDeviceCache/devices/delete");
	public static final  Uri DB_DEVICE_ACTION_UPDATE_URI=Uri.parse("content://"+AUTHORITY+"/PTDeviceCache/devices/update");
	
	/**
	 * PTDBHelper passes this to SQLiteOpenHelper as the database file name.
	 */
	public static final String DB_NAME="PTDeviceCache.db3";
	public static final String TABLE_NAME="TBL_DEVICES";
	public static final String TABLE_TIMER="TBL_TIMERS";
	/**
	 * PTDeviceManager opens the helper at this version, so a file still at version 1 goes through
	 * PTDBHelper.onUpgrade, which adds the firmware column.
	 */
	public static final int DB_VERSION = 2;
	public static final int DB_UPGRADE_VERSION=2;
	
    public static final String COLUMN_MAC_ADDRESS="MAC_Addr";
    /**
     * Both tables name their key "_id", so COLUMN_DEVICE_ID and COLUMN_TIMER_ID are the same
     * string.
     */
    public static final String COLUMN_DEVICE_ID="_id";
    public static final String COLUMN_DEVICE_MAP="dev_Addr";
    
    public static final String COLUMN_TIMER_ID="_id";
    public static final String COLUMN_TIMER_TAG="timer_index";
	public static final String COLUMN_TIMER_NAME="timer_name";
    public static final String COLUMN_TIMER_START_TIME="start";
    public static final String COLUMN_TIMER_END_TIME="stop";
    public static final String COLUMN_TIMER_REPEAT="repeat";
    public static final String COLUMN_TIMER_ENABLE="enable";
    
    public static final String COLUMN_DEV_NAME="device_name";
    public static final String COLUMN_DEV_PID="product_id";
    public static final String COLUMN_DEV_READY="device_ready";
    public static final String COLUMN_DEV_NFC_OL_STATUS = "nf_outletStatus";
    public static final String COLUMN_DEV_TIMER_OL_STATUS="timer_outletStatus";
    public static final String COLUMN_DEV_PIN_ENABLE="PIN_enable";
    public static final String COLUMN_DEV_PIN="PIN_code";
    public static final String COLUMN_DEV_NFC_ENABLE="nfc_enable";
    public static final String COLUMN_DEV_NFC_ACT="nfc_act";
    public static final String COLUMN_DEV_PROTECTED="protect_status";
    public static final String COLUMN_DEV_GROUNDED="ground_status";
    /**
     * The column itself is named "V000", and PTDBHelper also uses 'V000' as its default value.
     */
    public static final String COLUMN_DEV_FIRMWARE_VERSION="V000";
    public static final String COLUMN_DEV_RSSI="RSSI_value";
    public static final String COLUMN_DEV_RSSI_LEVEL="RSSI_level";
	

	/**
	 * PTDeviceManager's matcher returns these codes, and each provider method switches on them to
	 * choose the table and the WHERE clause.
	 */
	public static final int  DEVICE=1;
	public static final int  TIMER=2;
	public static final int  DEVICE_ID=3;
	public static final int  TIMER_ID=4;
}
