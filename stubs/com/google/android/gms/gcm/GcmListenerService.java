// Stand-in for Google Play services' GcmListenerService (Play services is a host program on the
// phone and is not on these machines): the Service whose onMessageReceived Play services calls
// when a push arrives.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
	/**
	 * Unlike Play services, no incoming intent reaches onMessageReceived.
	 */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
