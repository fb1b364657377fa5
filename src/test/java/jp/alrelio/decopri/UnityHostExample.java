/*
 * Runs the plug-ins in one sequence, as the game's scripts would call them: a stamina alarm, a
 * salary notification, and a WebView that loads a page. It then prints the GCM id, every alarm
 * held by the shadow AlarmManager, and every message the game received. It asserts nothing, so it
 * fails only if one of the calls throws.
 */
package jp.alrelio.decopri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/** The example: plays the game scripts' part against the Unity stand-in and prints what happened. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		Activity unity = Unity.start();
		// One hour from now; both notification calls get this trigger time.
		long inAnHour = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;

		DecopriLocalPush.SetNotification(1, inAnHour, "Your stamina is full", false);
		LocalNotification local = new LocalNotification();
		local.Init(0, 1, 2, 3, 4, 5);
		local.SendNotification(2, inAnHour, 0, "Salary", "", "Salary day has come", "Default", true);
		WebViewPlugin web = new WebViewPlugin();
		web.Init(unity, "WebView");
		// Runs any work that Init posted, so the WebView can be found by its id on the next line.
		ShadowLooper.idleMainLooper();
		// Android's part: the WebView loads pages successfully.
		shadowOf((WebView) unity.findViewById(WebViewPlugin._idWebView)).performSuccessfulPageLoadClientCallbacks();
		web.LoadURL("https://example.org/notice");

		System.out.println("GetGCMID: \"" + new WebPushPlugin().GetGCMID() + "\"");
		System.out.println("Alarms scheduled:");
		for (ScheduledAlarm a : Unity.alarms(unity).getScheduledAlarms()) {
			// interval is 0 for a one-shot alarm, so only repeating alarms get the suffix. For
			// example, an interval of 86400000 ms prints " every 24 h".
			System.out.println("  " + new Date(a.triggerAtTime) + (a.interval > 0 ? " every " + a.interval / AlarmManager.INTERVAL_HOUR + " h" : "")
				+ " -> " + shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName() + " (request " + shadowOf(a.operation).getRequestCode() + ")");
		}
		System.out.println("Messages the game received:");
		for (String message : Unity.received()) System.out.println("  " + message);
	}
}
