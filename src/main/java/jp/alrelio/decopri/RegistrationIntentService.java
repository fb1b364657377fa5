/*
 * Runs on the IntentService worker thread each time the service is started. It fetches an Instance
 * ID token for WebPushPluginPreferences.PROJECT_ID and stores it with SENT_TOKEN_TO_SERVER in the
 * default shared preferences. It then sends the local REGISTRATION_COMPLETE broadcast after
 * success or failure alike. The broadcast carries no extras, so the stored flag is the only record
 * of whether the fetch worked.
 */
package jp.alrelio.decopri;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token for WebPushPluginPreferences.PROJECT_ID, stores it for GetGCMID and tells
 * WebPushPlugin's receiver that registration is over.
 */
public class RegistrationIntentService extends IntentService {

	/**
	 * Also used as the name of the worker thread, through the super constructor.
	 */
	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			String token = InstanceID.getInstance(this).getToken(WebPushPluginPreferences.PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Log.i(TAG, "token:" + token);
			sp.edit().putString(WebPushPluginPreferences.TOKEN, token).putBoolean(WebPushPluginPreferences.SENT_TOKEN_TO_SERVER, true).apply();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get the token", e);
			// Only the flag is cleared here, so a token stored by an earlier successful run stays
			// in place.
			sp.edit().putBoolean(WebPushPluginPreferences.SENT_TOKEN_TO_SERVER, false).apply();
		}
		// Sent after both branches, so anything waiting for it is released even when the fetch
		// failed.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(WebPushPluginPreferences.REGISTRATION_COMPLETE));
	}
}
