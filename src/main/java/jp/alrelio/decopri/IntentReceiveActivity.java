/*
 * Receives an intent carrying a data URI and stores the URI in DecopriUrlSchemeData. After a short
 * delay it passes the URI to Unity's UrlSchemeReceiver.OnOpenURL, brings the Unity player activity
 * forward and finishes itself. The static mThisActivity links onCreate to the static handler,
 * which does nothing once it has been reset to null.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;

public class IntentReceiveActivity extends Activity {

	static private IntentReceiveActivity mThisActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent thisIntent = getIntent();
		if(thisIntent != null)
		{
			DecopriUrlSchemeData.getInstance().setUrlScemeData(thisIntent.getData().toString());
			mThisActivity = this;
			// The 10 ms delayed message is handled on a later message loop pass, after onCreate
			// has returned.
			mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
		}
		else
		{
			finish();
		}
	}

	private static Handler mMoveActivityHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {		

			if(mThisActivity != null)
			{
				String urlSceme = DecopriUrlSchemeData.getInstance().getUrlScemeDataNoClear();
				CallUnityFunc(mThisActivity, "UrlSchemeReceiver", "OnOpenURL", urlSceme);
				
		        try {
					Intent i = new Intent(mThisActivity.getApplication(), Class.forName("com.unity3d.player.UnityPlayerNativeActivity"));
					
			        // CLEAR_TOP with SINGLE_TOP reuses an existing Unity player activity instead
			        // of stacking a new one, closing any activities above it.
			        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        mThisActivity.startActivity(i);
			        mThisActivity.finish();
			        mThisActivity = null;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			
		}
	};

	/**
	 * This empty override means Back is ignored while this activity is shown.
	 */
	@Override
	public void onBackPressed()
	{
		// 無処理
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
}
