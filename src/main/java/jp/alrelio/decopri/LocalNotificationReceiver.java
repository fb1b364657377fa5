/*
 * Handles the alarm broadcast set by LocalNotification or LocalNotificationUpdateReceiver. It
 * appends the text to the LOCAL_PUSH_LOG list, builds a notification whose tap opens the Unity
 * player activity, and posts it. The app label becomes the title and the app icon the small icon,
 * while SOUND_PATH chooses between the default sound and a given sound URI. primary_key serves as
 * both the activity PendingIntent's request code and the notification id, so a later alarm with
 * the same key replaces the shown notification.
 */
package jp.alrelio.decopri;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver{

    private final static String TAG = "LocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent){
        Log.i(TAG , "onReceive_start");
        // CONTENT_TITLE is sent by callers but not read here; the title comes from the app label.
        int primary_key = intent.getIntExtra("PRIMARY_KEY", 0);
        String ticker = intent.getStringExtra("TICKER");
        String content_text = intent.getStringExtra("CONTENT_TEXT");
        String sound_path = intent.getStringExtra("SOUND_PATH");

        // The text is logged before any display step, so it is recorded even when the method
        // returns early below.
        LocalNotificationPreferences.saveLocalPushMessage(LocalNotificationPreferences.local_push_log, content_text, context);
        Log.i(TAG , "key:" + LocalNotificationPreferences.local_push_log);

        Intent launchIntent = null;
        try
        {
        	Class<?> classInfo = Class.forName("com.unity3d.player.UnityPlayerNativeActivity");
            launchIntent = new Intent(context, classInfo);
        }
        catch (ClassNotFoundException e1)
        {
        	e1.printStackTrace();
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward and hands
        // it the intent instead of starting another one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pi = PendingIntent.getActivity(context, primary_key, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// The fixed name is used only when the package lookup fails.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "デコ★プリ");

		Log.i(TAG , "applicationName" + applicationName);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentIntent(pi);
        mBuilder.setTicker(ticker);

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
            // Without application info there is no icon to use, so no notification is posted,
            // though the text is already logged.
            return;
		}

		final int app_icon_res_id = applicationInfo.icon;

        mBuilder.setSmallIcon(app_icon_res_id);
        mBuilder.setContentTitle(applicationName);
        mBuilder.setContentText(content_text);
        mBuilder.setWhen(System.currentTimeMillis());

        // "Default" enables the system sound; any other value is parsed as a sound URI, and only
        // lights and vibration come from the defaults.
        if(sound_path.equals("Default")){
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        }else{
            mBuilder.setSound(Uri.parse(sound_path));
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }

        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(primary_key, mBuilder.build());
        Log.i(TAG , "onReceive_end");

    }
}
