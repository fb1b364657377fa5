/*
 * Test helpers that start the Unity activity and read back what the plug-ins did: messages the
 * game received, taken from lines logged under the "UnityPlayer" tag, and alarms held by the
 * shadow AlarmManager. start should run first, because creating the activity sets
 * UnityPlayer.currentActivity, the activity the plug-ins reach Unity through. received idles the
 * main looper before reading, so messages sent from posted work are included.
 */
package jp.alrelio.decopri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Starts the Unity stand-in and reads what the game received. */
class Unity {
	static UnityPlayerNativeActivity start() {
		// setup() drives create, start and resume, so onCreate has already set
		// UnityPlayer.currentActivity when this returns.
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	/** Every UnitySendMessage so far, as gameObject.method(message). */
	static List<String> received() {
		// Runs work the plug-ins posted to the main thread, so messages sent from posted runnables
		// are logged before they are read.
		ShadowLooper.idleMainLooper();
		List<String> out = new ArrayList<String>();
		// Each msg is exactly the "gameObject.method(message)" text that UnitySendMessage logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) out.add(item.msg);
		return out;
	}

	/** Makes the Unity activity the top of the running task, as when the game is in front. */
	static void inFront(Activity unity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(unity, unity.getClass());
		// Replaces the shadow's task list with this single task, so code that checks the top
		// activity sees the game in front.
		shadowOf((ActivityManager) unity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** "receiver:requestCode" of every scheduled alarm, sorted. */
	static List<String> scheduled(Context c) {
		List<String> out = new ArrayList<String>();
		for (ScheduledAlarm a : alarms(c).getScheduledAlarms()) {
			// The short class name is the receiver's name without its package prefix.
			out.add(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName() + ":" + shadowOf(a.operation).getRequestCode());
		}
		// Sorting makes the result independent of the order alarms were set, so tests can compare
		// it with a fixed list.
		Collections.sort(out);
		return out;
	}

	static ShadowAlarmManager alarms(Context c) {
		return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
	}
}
