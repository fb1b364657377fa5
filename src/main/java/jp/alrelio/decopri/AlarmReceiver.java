/*
 * Handles a fired alarm for a stored push entry. onReceive reads the id and push type from the
 * intent extras and looks the row up through DecopriLocalPushHelper. If a row exists and this
 * app's task is on top, it hands the row's message to Unity's PushManager.SetPushChip. Unity is
 * reached only by reflection, through the UnityPlayer class's static currentActivity field and its
 * UnitySendMessage method.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both extras default to 0 when absent; the lookup below then needs a row matching both
		// values, or it returns null.
		int uniqueId = intent.getIntExtra("uniqueId", 0);
		int pushType = intent.getIntExtra("push_type", 0);

		DecopriLocalPushHelper pushHelper = new DecopriLocalPushHelper(context);
		DecopriLocalPushModel pushModel = pushHelper.getLocalPushData(uniqueId, pushType);
		if (pushModel != null) {
			// Nothing is sent when the app is not in front.
			boolean isForeground = isAnyActivityForeground(context);
			if (isForeground) {
				Activity activity = getActivity();
				CallUnityFunc(activity, "PushManager", "SetPushChip", pushModel.message);
			}
		}
	}
	
	public static boolean isAnyActivityForeground(Context context){
	    String packageName = context.getPackageName();
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the single topmost task is inspected, so this is true only when that task's top
	    // activity belongs to this package.
	    for (RunningTaskInfo task : activityManager.getRunningTasks(1)) {
	        if(task.topActivity.getPackageName().equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}

	static Activity getActivity()
	{
		Activity activity = null;
		try
        {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = unityPlayerClass.getDeclaredField("currentActivity");
            activity = (Activity) field.get(null);
        }
        catch (ClassNotFoundException e) { }
        catch (NoSuchFieldException e) { }
        catch (IllegalAccessException e) { }
        catch (IllegalArgumentException e) { }
		
		return activity;
	}

	static void CallUnityFunc(Activity activity, String gameObject, String callBackFunction, String resultStr)
	{
		Log.i("UnityPlugin", "Calling unity function");
		
		try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");

            Method method = unityPlayerClass.getMethod (
                "UnitySendMessage",
                new Class[] {String.class, String.class, String.class}
            );
            method.setAccessible(true);
            // UnitySendMessage is static, so Method.invoke ignores the activity argument; any
            // reflection failure is logged and swallowed.
            method.invoke(activity, gameObject, callBackFunction, resultStr);
        }
        catch (Exception e)
        {
			Log.e("UnityPlugin", e.getClass().toString() + "  " + e.getMessage());
		}
	}
}
