/*
 * Reads the uniqueId and push_type extras from the alarm intent, each 0 when absent, and hands
 * them to NotificationUtils.generateNotification to post.
 */
package jp.alrelio.decopri;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the second alarm set by DecopriLocalPush and shows the stored message as a system
 * notification.
 */
public class RemoteAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int uniqueId = intent.getIntExtra("uniqueId", 0);
		int pushType = intent.getIntExtra("push_type", 0);
		NotificationUtils.generateNotification(context, uniqueId, pushType);
	}
}
