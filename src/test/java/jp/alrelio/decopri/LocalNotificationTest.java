/*
 * Robolectric tests for LocalNotification, which sets one AlarmManager alarm per notification, and
 * for its storage in LocalNotificationPreferences. Each schedule is saved as six fields joined by
 * ",,,": type, trigger millis, key, ticker, text, repeat. The keys are also kept in a list per
 * type. A key serves as both the PendingIntent request code and the notification id.
 * LocalNotificationUpdateReceiver and the boot broadcast read these schedules back and set the
 * alarms again.
 */
package jp.alrelio.decopri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	/**
	 * One hour and one day in milliseconds.
	 */
	static final long HOUR = 3600000L, DAY = 86400000L;
	Activity unity;
	ShadowAlarmManager alarms;
	LocalNotification ln = new LocalNotification();
	long future = System.currentTimeMillis() + HOUR;

	@Before
	public void setUp() {
		unity = Unity.start();
		alarms = Unity.alarms(unity);
		// Registers types 0 to 5, which ClearAllLocalNotification later clears.
		ln.Init(0, 1, 2, 3, 4, 5);
	}

	/**
	 * Under a type number this reads that type's keys; under setting_schedule it reads the
	 * schedule strings.
	 */
	List<String> saved(String key) {
		return LocalNotificationPreferences.loadLocalPushList(key, unity);
	}

	@Test
	public void sendNotificationSchedulesTheAlarmAndSavesKeyAndSchedule() {
		// The first key handed out is 1, which the request-code and saved-list assertions both
		// expect.
		ln.SendNotification(1, future, 0, "tick", "title", "text", "Default", false);

		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(future, alarm.triggerAtTime);
		assertEquals(0, alarm.interval);
		assertEquals(LocalNotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(1, shadowOf(alarm.operation).getRequestCode());
		assertEquals(Arrays.asList("1"), saved("1"));
		// The title "title" and the sound "Default" are not part of the saved string.
		assertEquals(Arrays.asList("1,,," + future + ",,,1,,,tick,,,text,,,false"), saved(LocalNotificationPreferences.setting_schedule));
	}

	@Test
	public void pastTimeMovesOneDayOnRepeatIsDailyAndKeysWrap() {
		// With PRIMARY_KEY at 100000, the next key wraps to 1, as the request-code assertion
		// shows.
		PreferenceManager.getDefaultSharedPreferences(unity).edit().putInt("PRIMARY_KEY", 100000).commit();
		long past = System.currentTimeMillis() - HOUR;

		// The time is now minus 1 h with repeat on, so the alarm lands at now plus 23 h and
		// repeats daily.
		ln.SendNotification(2, past, 0, "t", "", "x", "Default", true);

		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(past + DAY, alarm.triggerAtTime);
		assertEquals(DAY, alarm.interval);
		assertEquals(1, shadowOf(alarm.operation).getRequestCode());
	}

	@Test
	public void removeLocalNotificationCancelsThatAlarm() {
		ln.SendNotification(1, future, 0, "a", "", "a", "Default", false);
		// Both notifications are type 1 with keys 1 and 2. RemoveLocalNotification(1) takes a key,
		// so only key 2's alarm remains.
		ln.SendNotification(1, future, 0, "b", "", "b", "Default", false);

		ln.RemoveLocalNotification(1);

		assertEquals("[.LocalNotificationReceiver:2]", Unity.scheduled(unity).toString());
	}

	@Test
	public void clearCancelsEveryAlarmOfTheTypeAndClearAllThoseOfTheInitTypes() {
		ln.SendNotification(1, future, 0, "a", "", "a", "Default", false);
		ln.SendNotification(1, future, 0, "b", "", "b", "Default", false);
		ln.SendNotification(2, future, 0, "c", "", "c", "Default", false);

		ln.ClearLocalNotification(1);
		// Keys 1 and 2 were type 1 and key 3 was type 2, so only key 3 remains.
		assertEquals("[.LocalNotificationReceiver:3]", Unity.scheduled(unity).toString());

		ln.SendNotification(5, future, 0, "d", "", "d", "Default", false);
		// Type 5 is an Init type, so ClearAll cancels key 4 along with key 3.
		ln.ClearAllLocalNotification();
		assertTrue(Unity.scheduled(unity).isEmpty());
	}

	@Test
	public void receiverPostsTheNotificationAndLogsItsText() throws Exception {
		ln.SendNotification(1, future, 0, "tick", "", "first", "Default", false);
		// The content URI sound is expected to replace DEFAULT_SOUND, while "Default" keeps it.
		ln.SendNotification(1, future, 0, "tock", "", "second", "content://sounds/7", false);
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) a.operation.send();
		// Drains the main looper before the notifications are read.
		ShadowLooper.idleMainLooper();

		NotificationManager nm = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification first = shadowOf(nm).getNotification(1), second = shadowOf(nm).getNotification(2);
		assertEquals("tick", first.tickerText);
		assertEquals("first", first.extras.getString(Notification.EXTRA_TEXT));
		assertNotEquals(0, first.defaults & Notification.DEFAULT_SOUND);
		assertEquals(0, second.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Uri.parse("content://sounds/7"), second.sound);
		// Each logged text is followed by "-+-+-", in the order the alarms fired.
		assertEquals("first-+-+-second-+-+-", LocalNotification.GetLocalPushMessages());
	}

	@Test
	public void clearLocalPushMessagesEmptiesTheLog() {
		// Writes to the log list directly, so the test depends on no receiver.
		LocalNotificationPreferences.saveLocalPushMessage(LocalNotificationPreferences.local_push_log, "a", unity);
		LocalNotification.ClearLocalPushMessages();
		assertEquals("", LocalNotification.GetLocalPushMessages());
	}

	@Test
	public void bootRestoresSavedSchedulesAndKeepsThemForTheNextBoot() {
		long now = System.currentTimeMillis();
		// Three saved schedules: a future one-shot (key 7), a daily one from 30 h ago (key 8), and
		// a one-shot from 1 h ago (key 9).
		String oneShot = "1,,," + future + ",,,7,,,t,,,x,,,false", daily = "2,,," + (now - 30 * HOUR) + ",,,8,,,t,,,y,,,true";
		LocalNotificationPreferences.saveLocalPushMessage(LocalNotificationPreferences.setting_schedule, oneShot, unity);
		LocalNotificationPreferences.saveLocalPushMessage(LocalNotificationPreferences.setting_schedule, daily, unity);
		LocalNotificationPreferences.saveLocalPushMessage(LocalNotificationPreferences.setting_schedule, "3,,," + (now - HOUR) + ",,,9,,,t,,,z,,,false", unity);

		// After the update receiver all three entries are still saved. Only the boot path below
		// drops the expired one-shot.
		new LocalNotificationUpdateReceiver().onReceive(unity, new Intent(Intent.ACTION_TIME_CHANGED));
		assertEquals(3, saved(LocalNotificationPreferences.setting_schedule).size());

		for (int boot = 0; boot < 2; boot++) {
			// Cancels every alarm first, so each pass sees only what the boot broadcast sets.
			for (ScheduledAlarm a : alarms.getScheduledAlarms()) ((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
			unity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			ShadowLooper.idleMainLooper();

			// A second pass shows the rewritten list restores the same way on the next boot.
			assertEquals(Arrays.asList(oneShot, daily), saved(LocalNotificationPreferences.setting_schedule));
			List<ScheduledAlarm> restored = alarms.getScheduledAlarms();
			assertEquals(2, restored.size());
			assertEquals(future, restored.get(0).triggerAtTime);
			assertEquals(7, shadowOf(restored.get(0).operation).getRequestCode());
			// The daily entry moves forward by whole days: now minus 30 h plus 48 h is now plus 18
			// h.
			assertEquals(now - 30 * HOUR + 2 * DAY, restored.get(1).triggerAtTime);
			assertEquals(8, shadowOf(restored.get(1).operation).getRequestCode());
		}
	}

	@Test
	public void removeAndClearAllLocalPushListDropTheStoredLists() {
		// Keys 0, 3 and 4 are Init types and x is not.
		for (String key : new String[] {"0", "3", "4", "x"}) LocalNotificationPreferences.saveLocalPushMessage(key, "1", unity);

		LocalNotificationPreferences.removeLocalPushList("x");
		LocalNotificationPreferences.clearAllLocalPushList(unity);

		// Only the list under 4 keeps its entry after x is removed and all lists are cleared.
		assertEquals("[][][1][]", "" + saved("0") + saved("3") + saved("4") + saved("x"));
	}

	@Test
	public void dayRulesTruncateTowardZeroAndAddADayFromJustUnderADayBefore() {
		Calendar now = Calendar.getInstance();
		// getDiffDays counts whole days from now to the calendar, cut toward zero: +36 h gives 1,
		// -20 h gives 0, -30 h gives -1.
		assertEquals(1, LocalNotificationPreferences.getDiffDays(at(36 * HOUR), now));
		assertEquals(0, LocalNotificationPreferences.getDiffDays(at(-20 * HOUR), now));
		assertEquals(-1, LocalNotificationPreferences.getDiffDays(at(-30 * HOUR), now));

		Calendar soon = at(-10 * 60000L);
		long soonMillis = soon.getTimeInMillis();
		// With 0 added days, a time 10 minutes ago, less than a day back, moves one day ahead,
		// while one 30 h ago comes back unchanged.
		assertEquals(soonMillis + DAY, LocalNotificationPreferences.getAddDayCalendar(soon, 0).getTimeInMillis());
		Calendar old = at(-30 * HOUR);
		long oldMillis = old.getTimeInMillis();
		assertEquals(oldMillis, LocalNotificationPreferences.getAddDayCalendar(old, 0).getTimeInMillis());
	}

	static Calendar at(long offset) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + offset);
		return c;
	}
}
