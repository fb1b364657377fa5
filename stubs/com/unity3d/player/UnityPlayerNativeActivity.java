// Stand-in for the Unity game's activity (part of the Unity engine, not rebuilt): it makes itself
// UnityPlayer.currentActivity and holds the mUnityPlayer field through which plug-ins reach Unity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike Unity's activity, this starts no engine.
		mUnityPlayer = new UnityPlayer();
		UnityPlayer.currentActivity = this;
	}
}
