/*
 * Static entry points that keep push notifications in two SQLite tables and keep alarms in step
 * with them. Scheduled entries go into the table behind DecopriLocalPushHelper and are passed to
 * NotificationUtils once for AlarmReceiver and once for RemoteAlarmReceiver. Clearing unregisters
 * those alarms before deleting the rows they are read from. A separate offline table, behind
 * DecopriOfflineLocalPushHelper, stores messages that GetOfflineNotifications forwards to Unity's
 * PushManager.SetPushChip and then empties. Methods without a Context argument use Unity's current
 * activity, found by reflection.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DecopriLocalPush {

	/**
	 * Reads UnityPlayer.currentActivity by reflection and returns null if the class or field is
	 * missing or cannot be read.
	 */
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
	            method.invoke(activity, gameObject, callBackFunction, resultStr);
	        }
	        catch (Exception e)
	        {
				Log.e("UnityPlugin", e.getClass().toString() + "  " + e.getMessage());
			}
	}

	static DecopriOfflineLocalPushHelper getDecopriOfflineLocalPushHelper(Context c)
	{
		return new DecopriOfflineLocalPushHelper(c);
	}

	static DecopriLocalPushHelper getDecopriLocalPushHelper(Context c)
	{
		return new DecopriLocalPushHelper(c);
	}

	/**
	 * Builds the helper on Unity's current activity; callers holding their own Context use the
	 * overload above.
	 */
	static DecopriLocalPushHelper getDecopriLocalPushHelper()
	{
		Activity activity = getActivity();
		return new DecopriLocalPushHelper(activity);
	}

	/**
	 * プッシュ通知登録
	 * @param push_type
	 * @param unixtime
	 * @param msg
	 * @param repeat
	 */
    public static void SetNotification(int push_type, long unixtime, String msg, boolean repeat)
	{
        DecopriLocalPushHelper helper = getDecopriLocalPushHelper();
		if (helper != null)
		{
			// The model is created with id -1. insertLocalPushData ignores uniqueId and returns
			// the row id SQLite assigns, which is copied in below.
			DecopriLocalPushModel model = DecopriLocalPushModel.create(-1, push_type, unixtime, msg, repeat);
			long uniqueId = helper.insertLocalPushData(model);
			// insert returns -1 on failure, and in that case no alarm is registered.
			if (uniqueId != -1)
			{
				model.uniqueId = uniqueId;
				// The same model is registered twice, once for each receiver class.
				NotificationUtils.registerAlerm(model, AlarmReceiver.class); //ローカルプッシュ通知
				NotificationUtils.registerAlerm(model, RemoteAlarmReceiver.class); //リモートプッシュ通知
			}
		}
	}

    /**
     * プッシュ通知すべてリセット
     * Android再起動後などに現在アラームで登録しているプッシュ通知を再登録するのに使用
     * @param context
     */
	public static void ResetAllNotifications(Context context)
	{
	    	// Uses the given Context rather than Unity's activity. Every stored row is registered
	    	// again for both receiver classes, and nothing happens when the query returns null.
	    	DecopriLocalPushHelper helper = getDecopriLocalPushHelper(context);
		if (helper != null)
		{
	        	DecopriLocalPushModel[] pushData = helper.getAllLocalPushData();
	        	if (pushData == null)
	        	{
	        		return;
	        	}
	        	for (DecopriLocalPushModel pushModel : pushData)
	        	{
	                NotificationUtils.registerAlerm(pushModel, AlarmReceiver.class); //ローカルプッシュ通知
	                NotificationUtils.registerAlerm(pushModel, RemoteAlarmReceiver.class); //リモートプッシュ通知
	        	}
		}
	}

	/**
	 * プッシュ通知全クリア
	 */
	public static void ClearAllNotifications()
	{
        // Alarms are unregistered first because unregistAllAlarms finds them by reading the rows
        // that this method then deletes; in the reverse order no alarm would be found.
        unregistAllAlarms();

	    	DecopriLocalPushHelper helper = getDecopriLocalPushHelper();
		if (helper != null)
		{
			helper.clearAllLocalPushData();
		}
	}

	/**
	 * 指定プッシュ通知クリア
	 * @param push_type
	 */
	public static void ClearNotification(int push_type)
	{
        // Same order as above: the alarms for this push type are looked up from the rows before
        // those rows are deleted.
        unregistAlarm(push_type);

	    	DecopriLocalPushHelper helper = getDecopriLocalPushHelper();
		if (helper != null)
		{
			helper.clearLocalPushData(push_type);
		}
	}

	/**
	 * オフライン用プッシュ通知登録
	 * @param context
	 * @param model
	 */
	public static void SetOfflineNotifications(Context context, DecopriLocalPushModel model)
	{
        DecopriOfflineLocalPushHelper helper = getDecopriOfflineLocalPushHelper(context);
		if (helper != null)
		{
			// Deleting any row of the same push type before inserting keeps one offline entry per
			// push type for entries written through this method.
			if (helper.isLocalPushDataExistsByType(model.push_type))
			{//既にデータが存在する場合、消す
				helper.deleteLocalPushDataByType(model.push_type);
			}
			helper.insertLocalPushData(model);
		}
	}

	/**
	 * オフライン用プッシュ通知取得
	 */
	public static void GetOfflineNotifications()
	{
		Activity activity = getActivity();
        DecopriOfflineLocalPushHelper helper = getDecopriOfflineLocalPushHelper(activity);
		if (helper != null)
		{
			DecopriLocalPushModel[] pushData = helper.getAllLocalPushData();
			for (DecopriLocalPushModel pushModel : pushData)
			{
                NotifyToUnity(pushModel);
			}
            // Clearing after forwarding means each offline message is sent to Unity once.
            helper.clearAllLocalPushData();
		}
	}

	public static void NotifyToUnity(DecopriLocalPushModel pushModel)
	{
        Activity activity = getActivity();
		CallUnityFunc(activity, "PushManager", "SetPushChip", pushModel.message);
	}

	static void unregistAllAlarms()
	{
		DecopriLocalPushHelper helper = getDecopriLocalPushHelper();
		if (helper != null)
		{
			DecopriLocalPushModel[] pushData = helper.getAllLocalPushData();
			for (DecopriLocalPushModel pushModel : pushData)
			{
				NotificationUtils.unregisterAlerm(pushModel, AlarmReceiver.class); //ローカルプッシュ通知
				NotificationUtils.unregisterAlerm(pushModel, RemoteAlarmReceiver.class); //リモートプッシュ通知
			}
		}
	}

	static void unregistAlarm(int push_type) {
		DecopriLocalPushHelper helper = getDecopriLocalPushHelper();
		if (helper != null)
		{
			DecopriLocalPushModel[] pushData = helper.getLocalPushData(push_type);
			for (DecopriLocalPushModel pushModel : pushData)
			{
				NotificationUtils.unregisterAlerm(pushModel, AlarmReceiver.class); //ローカルプッシュ通知
				NotificationUtils.unregisterAlerm(pushModel, RemoteAlarmReceiver.class); //リモートプッシュ通知
			}
		}
	}
}
