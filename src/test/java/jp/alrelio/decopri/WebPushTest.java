/*
 * Tests the push plug-in. It covers registration through RegistrationIntentService and the
 * InstanceID token, the Play services check, routing of an incoming push to a notification or to
 * the game, and the store of saved messages. setUp sets the sender id that tokens are issued for.
 * Play services is absent unless a test installs its package, and that decides whether Init starts
 * registration or shows the error dialog.
 */
package jp.alrelio.decopri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebPushTest {
	Activity unity;
	WebPushPlugin plugin = new WebPushPlugin();

	@Before
	public void setUp() {
		unity = Unity.start();
		// This is the sender id for token requests, and it is appended to the token, which the
		// first test checks.
		WebPushPluginPreferences.PROJECT_ID = "1234567890";
	}

	void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Availability depends only on this package being installed, so installing it is enough to
		// pass the check.
		shadowOf(unity.getPackageManager()).installPackage(gms);
	}

	/** Runs the registration service as Android would for the intent that Init started. */
	void runRegistration(Intent intent) {
		// onHandleIntent is called directly on the test thread, not on the service's worker
		// thread; idling afterwards runs anything it posted.
		Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void initStartsRegistrationWhichStoresTheTokenForGetGCMID() {
		installPlayServices();
		// Before registration no token is stored, and GetGCMID returns the empty string rather
		// than null.
		assertEquals("", plugin.GetGCMID());

		plugin.Init();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(unity.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		runRegistration(started);

		// The token has the form instanceId:GCM:senderId, and the id part is a random UUID, so
		// only the ending is fixed.
		assertTrue(plugin.GetGCMID().endsWith(":GCM:1234567890"));
		assertTrue(ShadowLog.getLogsForTag("WebPushPlugin").stream().anyMatch(l -> l.msg.equals("Init$sentToken:true")));
	}

	@Test
	public void withoutPlayServicesInitShowsTheErrorDialogAndStartsNothing() {
		plugin.Init();
		ShadowLooper.idleMainLooper();

		assertNull(shadowOf(unity.getApplication()).getNextStartedService());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void registrationWithAnEmptySenderIdStoresNoToken() {
		WebPushPluginPreferences.PROJECT_ID = "";
		// The flag is set to true first, and the check below reads it with a default of true. It
		// can pass only if the failed registration wrote false, not if it merely left the flag
		// unset.
		PreferenceManager.getDefaultSharedPreferences(unity).edit().putBoolean(WebPushPluginPreferences.SENT_TOKEN_TO_SERVER, true).commit();

		runRegistration(new Intent(unity, RegistrationIntentService.class));

		assertEquals("", plugin.GetGCMID());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(unity).getBoolean(WebPushPluginPreferences.SENT_TOKEN_TO_SERVER, true));
	}

	@Test
	public void pushIsNotifiedAndSavedInTheBackgroundOrSentToUnityInFront() {
		MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);
		Bundle data = new Bundle();
		data.putString("message", "sale");

		service.onMessageReceived("1234567890", data);
		// Notification id 0 is the one the service posts. With Unity not in front, the push is
		// shown as a notification and nothing goes to the game.
		Notification n = shadowOf((NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("sale", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(Unity.received().isEmpty());

		// Once the game is the top of the task, the same push goes to PushManager.SetPushChip
		// instead of a notification.
		Unity.inFront(unity);
		service.onMessageReceived("1234567890", data);
		assertEquals("[PushManager.SetPushChip(sale)]", Unity.received().toString());
		// Two pushes arrived but only one entry is stored, so only one of the two paths saves the
		// message.
		assertEquals("[sale]", WebPushPluginPreferences.loadWebPushList(unity).toString());
	}

	@Test
	public void savedMessagesGoToUnityInOrderOrAreReturnedJoinedAndCleared() {
		WebPushPluginPreferences.saveWebPushMessage("a", unity);
		WebPushPluginPreferences.saveWebPushMessage("b", unity);
		// Sends the saved messages to the game in save order and empties the store, as the empty
		// GetWebPushMessages result shows.
		WebPushPlugin.GetOfflineNotifications();
		assertEquals("[PushManager.SetPushChip(a), PushManager.SetPushChip(b)]", Unity.received().toString());
		assertEquals("", plugin.GetWebPushMessages());

		WebPushPluginPreferences.saveWebPushMessage("c", unity);
		WebPushPluginPreferences.saveWebPushMessage("d", unity);
		// Each message is followed by "-+-+-", the last one included. For example, "c" and "d"
		// give "c-+-+-d-+-+-", and the store is cleared after the call.
		assertEquals("c-+-+-d-+-+-", plugin.GetWebPushMessages());
		assertEquals("", plugin.GetWebPushMessages());
	}
}
