/*
 * Handles an incoming push message by first posting a system notification that opens the Unity
 * activity, then either forwarding the text into the running game or saving it. The foreground
 * check looks only at the top activity of the most recent task. If that activity belongs to this
 * package, the text goes by reflection to the PushManager object's SetPushChip method. Otherwise
 * it is saved through WebPushPluginPreferences. Reflection keeps this service free of a
 * compile-time dependency on the Unity player classes.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "MyGcmListenerService";

	/**
	 * Called when message is received.
	 * 
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *        For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// The key "message" is read from the bundle; if it is absent, message is null and that
		// null is passed on to the notification and to both branches below.
		String message = data.getString("message");
		Log.i(TAG, "From: " + from);
		Log.i(TAG, "Message: " + message);
		
		// Topic and direct messages are handled the same way, since both branches are empty.
		if (from.startsWith("/topics/")) {
			// message received from some topic.
		} else {
			// normal downstream message.
		}

		// WebPushChipが表示されている時と表示されていない時で
		// 呼び出し方を変えなくてはならない

		sendNotification(message);

		// The notification has already been posted at this point, so it appears whether or not the
		// game is showing.
		boolean isForeground = isAnyActivityForeground(getApplicationContext());
		if (isForeground == true) {
			// getActivity may return null, but UnitySendMessage is static, so reflection ignores
			// the target object passed to invoke.
			CallUnityFunc(getActivity(), "PushManager", "SetPushChip", message);
		} else {
			WebPushPluginPreferences.saveWebPushMessage(message, this);
		}
	}

	/**
	 * Create and show a simple Notification with the app icon
	 * 
	 * @param message GCM message received.
	 */
	private void sendNotification(String message) {
		// ユニティクラスを取得する
		Context context = this.getApplicationContext();
		Intent intent = null;
		try {
			// ユニティクラス
			Class<?> classInfo = Class.forName("com.unity3d.player.UnityPlayerNativeActivity");
			intent = new Intent(context, classInfo);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the Unity activity forward
		// instead of stacking a new one on top of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and FLAG_CANCEL_CURRENT, each new notification cancels the previous
		// pending intent, so only the latest one stays valid.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		String title    = getString(R.string.app_name);
		int smallIconId = context.getApplicationInfo().icon;

		// Lollipop以降はシルエットアイコンを使う
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// getIdentifier returns 0 when no drawable named icon_silhouette exists in the
			// package.
			smallIconId = context.getResources().getIdentifier("icon_silhouette", "drawable", context.getPackageName());
		}
		
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
						.setContentTitle(title)
						.setContentText(message)
						.setSmallIcon(smallIconId)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
						.setAutoCancel(true)
						.setSound(soundUri)
						.setContentIntent(contentIntent)
						.setTicker(message);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is always 0, so each new push replaces the one already shown rather
		// than adding another.
		notificationManager.notify(0, notificationBuilder.build());
	}
	
	/**
	 * Reads the Unity player's static currentActivity field by reflection; any lookup failure is
	 * swallowed and null is returned.
	 */
	static Activity getActivity() {
		final Class<?> unityPlayerClass;
		Activity activity = null;
		try {
			unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			Field f;
			// static変数にアクセスするのでインスタンス不要
			try {
				f = unityPlayerClass.getDeclaredField("currentActivity");
				activity = (Activity) f.get(null);
			} catch (NoSuchFieldException e) {
				// 取得できなければnullを返す
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return activity;
	}
	
	/**
	 * Sends a string to a named Unity object and method through UnitySendMessage found by
	 * reflection; every exception, including a missing class, is only logged, so callers never see
	 * a failure.
	 */
	static void CallUnityFunc(final Activity act, final String objectName,
								final String methodName, final String argumentString) {
		Log.i("UnityPlugin", "Calling unity function");
		try {
			final Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			final Method unitySendMessage = unityPlayer.getMethod("UnitySendMessage",
												String.class,
												String.class,
												String.class);
			unitySendMessage.setAccessible(true); // privateでも宣言していれば呼び出し可能
			unitySendMessage.invoke(act, objectName, methodName, argumentString);
		} catch (Exception e) {
			Log.e("UnityPlugin", e.getClass().toString() + "  " + e.getMessage());
		}
	}
	
	public static boolean isAnyActivityForeground(Context context) {
		String packageName = context.getPackageName();
		boolean isForeground = false;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is requested, so the loop sees at most one entry and the
		// result is true only when that task's top activity comes from this package.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);

		for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
			if (taskInfo.topActivity.getPackageName().equals(packageName)) {
				isForeground = true;
			}
		}
		return isForeground;
	}
}
