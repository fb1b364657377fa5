/*
 * Schedules, cancels and shows local notifications for the game. registerAlerm and unregisterAlerm
 * build a broadcast PendingIntent for the given receiver class, keyed by the model's uniqueId,
 * with the Unity player's current activity as context. A cancel therefore matches an earlier
 * registration only when the same id and class are used. generateNotification looks up the stored
 * record by id and push type through DecopriLocalPushHelper and posts a notification whose id is
 * the push type.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.lang.reflect.Field;

public class NotificationUtils {
	/**
	 * Same reflective lookup as in MyGcmListenerService, and it returns null when the class or
	 * field is missing.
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

	public static void unregisterAlerm(DecopriLocalPushModel data, Class<?> clazz) {
		Activity act = getActivity();
		Intent intent = new Intent(act, clazz);
		// This must match the PendingIntent made by registerAlerm: same component class and
		// request code. Extras are not part of PendingIntent matching, so this intent needs none.
		PendingIntent sender = PendingIntent.getBroadcast(act, (int)data.uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// getBroadcast without FLAG_NO_CREATE returns a PendingIntent whether or not one existed,
		// so both cancels below run on every call.
		if (sender != null) {
			AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			// The PendingIntent itself is cancelled as well as the alarm, so a later getBroadcast
			// with the same key builds a new one.
			sender.cancel();
		}
	}

	public static void registerAlerm(DecopriLocalPushModel data, Class<?> clazz){
		// A one-shot alarm whose time has already passed is dropped. A repeating one is kept and
		// moved forward below.
		if (data.repeat == false) {
			if (data.unixtime < System.currentTimeMillis()) return; // 設定時間以前は無視.
		}
		Activity act = getActivity();
		Intent intent = new Intent(act, clazz);
		intent.putExtra("uniqueId", (int)data.uniqueId);
		intent.putExtra("push_type", data.push_type);
		PendingIntent sender = PendingIntent.getBroadcast(act, (int)data.uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
		long triggerTimeAt = data.unixtime;
		// unixtime is compared with currentTimeMillis, so it is in milliseconds. Example: a
		// repeating 08:00 time registered at 09:00 gets one INTERVAL_DAY (86,400,000 ms) added and
		// first fires at 08:00 the next day.
		while (triggerTimeAt < System.currentTimeMillis()) {
			triggerTimeAt += AlarmManager.INTERVAL_DAY; // 通知時間が過ぎていたら過ぎなくなるまで1日ずつプラス.
		}
		if (data.repeat) {
			// RTC_WAKEUP fires at the wall-clock time even if the device is asleep, and the alarm
			// repeats every day after the first trigger.
			am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimeAt, AlarmManager.INTERVAL_DAY, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, triggerTimeAt, sender);
		}
	}

	/**
	 * ネーム表示.
	 */
	static String getAppLable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// Falls back to the fixed title when the package manager cannot find this app's own
		// package.
		return (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "デコ★姫");
	}

	/**
	 * 通知を作る.
	 */
	public static void generateNotification(Context context, int uniqueId, int push_type) {
		// The message text is read back from storage by id and type, not from the intent. If no
		// record matches, data is null and nothing is posted.
		DecopriLocalPushHelper sql = new DecopriLocalPushHelper(context);
		DecopriLocalPushModel data = sql.getLocalPushData(uniqueId, push_type);

		if (data != null) {
			Context ac = context.getApplicationContext();
			String className = "com.unity3d.player.UnityPlayerNativeActivity";

			int nLargIconId = ac.getApplicationInfo().icon;
			// Before Lollipop the small icon is the app icon itself; from Lollipop on, the
			// icon_silhouette drawable replaces it.
			int nSmallIconId = nLargIconId;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				nSmallIconId = ac.getResources().getIdentifier("icon_silhouette", "drawable", ac.getPackageName());
			}
			NotificationManager nm = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = null;
			try {
				// ユニティクラス
				intent = new Intent(ac, Class.forName(className));
			} catch (ClassNotFoundException e1) {
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 and FLAG_CANCEL_CURRENT match MyGcmListenerService for the same
			// activity, so a newer notification of either kind cancels the tap intent of an older
			// one still shown.
			PendingIntent contentIntent = PendingIntent.getActivity(ac, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			String title = NotificationUtils.getAppLable(ac);
			final String text = data.message;
			final Notification n = new Notification.Builder(ac)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(nSmallIconId)
				.setLargeIcon(BitmapFactory.decodeResource(ac.getResources(), nLargIconId))
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis()).build();

			// push_type serves as the notification id, so a later notification of the same type
			// replaces the earlier one, while different types are shown side by side.
			nm.notify(push_type, n);
		}
	}
}
