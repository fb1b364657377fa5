// Stand-in for Unity's UnityPlayer, the host engine that loads this plug-in; Unity itself is not
// rebuilt. UnitySendMessage writes what the game would receive to the log under "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Logs the message instead of delivering it, unlike Unity.
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
