/*
 * Shared constants for the outlet app: outlet mode codes and outlet selector codes, the one-byte
 * codes listed under MCU Commands, and three action strings. Implementing the interface brings all
 * of them into scope without qualification.
 */
package com.lorvolin.mppower.PTDeviceProvider;

public interface PTDevicesConstants {

	// App constants
	public static final int OUTLET_MODE_INSTANT = 0;
	public static final int OUTLET_MODE_NFCONTROL = 1;
	public static final int OUTLET_MODE_TIMER = 2;
	/**
	 * These two selector values reuse 0 and 1 from the mode codes above, so a bare int does not
	 * show which set it belongs to.
	 */
	public static final int OUTLET_NFC = 0;
	public static final int OUTLET_TIMER = 1;

	// MCU Commands
	public static final byte SET_REMOTE_POWER = 0x01;
	public static final byte GET_REMOTE_POWER = 0x02;
	public static final byte SET_REMOTE_TIMER = 0x03;
	public static final byte GET_REMOTE_TIMER = 0x04;
	public static final byte RESET_REMOTE_TIMER = 0x05;
	public static final byte SET_REMOTE_TIMER_OFFSET = 0x06;
	public static final byte REMOTE_ECHO = 0x07;
	public static final byte REPORT_MASTER_LOW_BAT = 0x08;
	public static final byte SET_REMOTE_RTC = 0x09;
	public static final byte GET_REMOTE_RTC = 0x0A;
	public static final byte SYNC = 0x0B;
	public static final byte SET_NEAR_FIELD = 0x0C;
	public static final byte GET_NEAR_FIELD = 0x0D;
	public static final byte SET_PIN_ENABLE = 0x0E;
	public static final byte GET_PIN_ENABLE = 0x0F;
	public static final byte SET_PIN = 0x10;
	public static final byte GET_PIN = 0x11;
	public static final byte GET_ALL_STATUS = 0x12;
	public static final byte SET_DIM_LEVEL = 0x13;
	
	/**
	 * The codes run from 0x01 to 0x13 and resume here, so 0x14 has no constant.
	 */
	public static final byte GET_PID =0x15;
	public static final byte GET_PROTECTION_STATUS = 0x16;
	public static final byte SET_DEVICE_NAME = 0x17;
	public static final byte GET_DEVICE_NAME = 0x18;
	
	public static final byte SET_DELETE_TIMER = 0x19;
	
	/**
	 * 0x20 follows 0x19 in hex, so 0x1A to 0x1F have no constants. Likewise, 0x26 is skipped
	 * before SET_RSSI_ACT.
	 */
	public static final byte SET_ADD_TIMER = 0x20;
	public static final byte SET_TIMER_OUTLET_ST = 0x21;
	public static final byte GET_TIMER_OUTLET_ST = 0x22;
	public static final byte GET_DISABLE_TIMERS = 0x23;
	public static final byte GET_ENABLE_TIMERS = 0x24;

	public static final byte GET_RSSI_DATA = 0x25;
	public static final byte SET_RSSI_ACT = 0x27;

	// for read firmware version.
	public static final byte READ_FIRMWARE_VERSION = (byte) 0x28;
	
	/**
	 * The action values are plain phrases that include spaces, not package-qualified names.
	 */
	public static final String ACTIONS_UPDATED="data updated";
	public static final String ACTIONS_REFRESH="refresh device status";
	public static final String ACTIONS_SEND="SendCommand";
}
