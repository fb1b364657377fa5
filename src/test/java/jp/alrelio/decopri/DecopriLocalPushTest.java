/*
 * Robolectric tests for DecopriLocalPush, the static API that Unity calls for typed local
 * notifications. Each test starts the Unity activity through the Unity helper, calls the API, and
 * checks the rows DecopriLocalPushHelper holds per push type, the alarms in ShadowAlarmManager,
 * and the messages Unity.received() collects. The expected strings show two alarms for each stored
 * row, one for AlarmReceiver and one for RemoteAlarmReceiver, both keyed by the row's uniqueId.
 * AlarmReceiver sends its message to Unity, and RemoteAlarmReceiver posts a system notification.
 */
package jp.alrelio.decopri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;


@RunWith(RobolectricTestRunner.class)
public class DecopriLocalPushTest {
	Activity unity;
	ShadowAlarmManager alarms;
	/**
	 * One hour ahead, so SetNotification treats it as a future time and schedules it.
	 */
	long future = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;

	@Before
	public void setUp() {
		unity = Unity.start();
		alarms = Unity.alarms(unity);
	}

	/**
	 * Picks the alarm whose saved intent targets the given receiver class, or null if none does.
	 */
	ScheduledAlarm alarmFor(Class<?> receiver) {
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
		}
		return null;
	}

	@Test
	public void setNotificationStoresTheRowAndSchedulesBothReceiversDaily() {
		// The last argument is the repeat flag: true here, and the INTERVAL_DAY assertion below
		// checks its effect.
		DecopriLocalPush.SetNotification(3, future, "hello", true);

		DecopriLocalPushModel[] rows = new DecopriLocalPushHelper(unity).getLocalPushData(3);
		assertEquals(1, rows.length);
		assertEquals("hello", rows[0].message);
		// AlarmReceiver comes first in the rendered list, then RemoteAlarmReceiver, both with the
		// same row id.
		assertEquals("[.AlarmReceiver:" + rows[0].uniqueId + ", .RemoteAlarmReceiver:" + rows[0].uniqueId + "]", Unity.scheduled(unity).toString());
		assertEquals(future, alarms.getNextScheduledAlarm().triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().interval);
	}

	@Test
	public void pastOneShotIsStoredButSetsNoAlarm() {
		// One second late with repeat false: the row is still stored, but no alarm may be set.
		DecopriLocalPush.SetNotification(3, System.currentTimeMillis() - 1000L, "late", false);
		assertEquals(1, new DecopriLocalPushHelper(unity).getLocalPushData(3).length);
		assertTrue(Unity.scheduled(unity).isEmpty());
	}

	@Test
	public void clearNotificationRemovesOnlyThatType() {
		DecopriLocalPush.SetNotification(1, future, "a", false);
		DecopriLocalPush.SetNotification(2, future, "b", false);
		// Read before clearing type 1, to check that type 2's alarms survive under this id.
		long kept = new DecopriLocalPushHelper(unity).getLocalPushData(2)[0].uniqueId;

		DecopriLocalPush.ClearNotification(1);

		assertEquals(0, new DecopriLocalPushHelper(unity).getLocalPushData(1).length);
		assertEquals("[.AlarmReceiver:" + kept + ", .RemoteAlarmReceiver:" + kept + "]", Unity.scheduled(unity).toString());
	}

	@Test
	public void clearAllNotificationsCancelsEveryAlarmAndEmptiesTheTable() {
		DecopriLocalPush.SetNotification(1, future, "a", false);
		DecopriLocalPush.SetNotification(2, future, "b", true);

		DecopriLocalPush.ClearAllNotifications();

		assertEquals(0, new DecopriLocalPushHelper(unity).getAllLocalPushData().length);
		assertTrue(Unity.scheduled(unity).isEmpty());
	}

	@Test
	public void resetAllNotificationsSchedulesTheStoredRowsAgain() {
		// Inserted straight through the helper, bypassing SetNotification, so only
		// ResetAllNotifications can have scheduled it. The alarms must carry the id returned by
		// the insert.
		long id = new DecopriLocalPushHelper(unity).insertLocalPushData(DecopriLocalPushModel.create(-1, 4, future, "again", false));

		DecopriLocalPush.ResetAllNotifications(unity);

		assertEquals("[.AlarmReceiver:" + id + ", .RemoteAlarmReceiver:" + id + "]", Unity.scheduled(unity).toString());
	}

	@Test
	public void offlineNotificationsKeepOneRowPerTypeAndAreSentOnce() {
		// The second type 1 row replaces "old", so only "new" and "other" are sent. The repeated
		// Get sends nothing more, because the test expects each row to go out once.
		DecopriLocalPush.SetOfflineNotifications(unity, DecopriLocalPushModel.create(-1, 1, future, "old", false));
		DecopriLocalPush.SetOfflineNotifications(unity, DecopriLocalPushModel.create(-1, 1, future, "new", false));
		DecopriLocalPush.SetOfflineNotifications(unity, DecopriLocalPushModel.create(-1, 2, future, "other", false));

		DecopriLocalPush.GetOfflineNotifications();
		DecopriLocalPush.GetOfflineNotifications();

		assertEquals("[PushManager.SetPushChip(new), PushManager.SetPushChip(other)]", Unity.received().toString());
	}

	@Test
	public void alarmReceiverSendsTheMessageWhileTheAppIsInFront() throws Exception {
		DecopriLocalPush.SetNotification(1, future, "chip", false);
		// The test expects AlarmReceiver to send only after the activity is marked as in front.
		Unity.inFront(unity);

		// Sending the PendingIntent delivers its saved intent to the receiver, as the alarm would.
		alarmFor(AlarmReceiver.class).operation.send();

		assertEquals("[PushManager.SetPushChip(chip)]", Unity.received().toString());
	}

	@Test
	public void alarmReceiverSendsNothingInTheBackgroundOrWithoutTheRow() throws Exception {
		DecopriLocalPush.SetNotification(1, future, "chip", false);
		PendingIntent alarm = alarmFor(AlarmReceiver.class).operation;
		// The first send comes before inFront and the second after the rows are cleared, so
		// neither may reach Unity.
		alarm.send();
		Unity.inFront(unity);
		new DecopriLocalPushHelper(unity).clearAllLocalPushData();
		alarm.send();

		assertTrue(Unity.received().isEmpty());
	}

	@Test
	public void remoteAlarmReceiverPostsTheStoredMessageAndNothingWithoutTheRow() throws Exception {
		DecopriLocalPush.SetNotification(5, future, "come back", false);
		PendingIntent alarm = alarmFor(RemoteAlarmReceiver.class).operation;
		NotificationManager nm = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);

		alarm.send();
		Unity.received();
		// The notification is looked up under id 5, the push type given to SetNotification.
		Notification n = shadowOf(nm).getNotification(5);
		assertEquals("come back", n.extras.getString(Notification.EXTRA_TEXT));

		// Cancelling first means a leftover notification can't satisfy the null check. The send
		// after clearing must then post nothing.
		nm.cancelAll();
		new DecopriLocalPushHelper(unity).clearAllLocalPushData();
		alarm.send();
		Unity.received();
		assertNull(shadowOf(nm).getNotification(5));
	}
}
