/*
 * Ties the BluetoothDevicesService lifecycle to the Bluetooth radio by reacting to adapter state
 * broadcasts. When the adapter reaches STATE_ON, it posts a notification that opens
 * DeviceListActivity and then starts the service. When it reaches STATE_OFF, it stops the service
 * and clears the notifications. The turning-on and turning-off states match neither branch and
 * change nothing.
 */
package com.lorvolin.mppower.PTDeviceService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorvolin.mppower.DeviceListActivity;
import com.lorvolin.mppower.R;

public class BluetoothMessageReceiver extends BroadcastReceiver {
	
	private static final String tag = "file";
	private static final boolean D = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag,"BluetoothMessageReceiver_Start");
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();

		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			if (bundle.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_ON) {
				showNotification(context, context.getString(R.string.app_name),
						"Bluetooth Power On, Start use AppsPower");
				Intent intent2Start = new Intent(context,
						BluetoothDevicesService.class);
				context.startService(intent2Start);
			} else if (bundle.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_OFF) {
				context.stopService(new Intent(context,
						BluetoothDevicesService.class));
				// cancelAll removes every notification this app has posted, not only the id 0 one
				// from showNotification.
				cancelNotification(context);
			}
		}

	}

	private void showNotification(Context context, String title, String message) {
		Log.i(tag,"BluetoothMessageReceiver_showNotification_Start");
		final NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, DeviceListActivity.class);
		// CLEAR_TOP makes the tap close any activities above an existing DeviceListActivity in the
		// task rather than stacking another copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
		// its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setContentTitle(title).setContentText(message)
				.setSmallIcon(R.mipmap.icon).setAutoCancel(true)
				.setTicker("Start use AppsPower")
				.setContentIntent(pendingIntent);
		// The fixed id 0 makes each power-on replace the previous notification. Auto-cancel
		// dismisses it once tapped.
		mNotificationManager.notify(0, mBuilder.build());
	}

	private void cancelNotification(Context context) {
		final NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

}
