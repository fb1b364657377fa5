/*
 * Connects the game's host activity to push-token registration and to push messages stored on the
 * device. Init runs on the UI thread and creates a local receiver for REGISTRATION_COMPLETE that
 * logs the sent-token flag. It registers that receiver once, then starts RegistrationIntentService
 * only if Play services pass the check. Stored messages are read through WebPushPluginPreferences.
 * They are either joined into one string or sent one by one to PushManager.SetPushChip, and the
 * stored list is cleared afterwards. isReceiverRegistered is shared by the register and unregister
 * helpers so the receiver is never added twice.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WebPushPlugin
{
    /**
     * Appended after every message, including the last, so a non-empty result from
     * GetWebPushMessages always ends with this marker.
     */
    public static final String SEPARATOR = "-+-+-";

    private static final String TAG = "WebPushPlugin";

    /**
     * Request code passed to getErrorDialog; the result of the resolution flow comes back to the
     * activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created inside Init's UI-thread runnable, so it is null until that runnable has run.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Set by registerReceiver and cleared by onPause, so LocalBroadcastManager never holds the
     * receiver twice.
     */
    private boolean isReceiverRegistered;

    public WebPushPlugin(){}

    /**
     * Reads the token saved under TOKEN in the default shared preferences; returns an empty string
     * if nothing has been saved yet.
     */
    public String GetGCMID() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        String token = sp.getString(WebPushPluginPreferences.TOKEN, "");

        Log.i( TAG, "GetGCMID:" + token );
        return token;
    }

    /**
     * Reads the static currentActivity field by reflection; any lookup or access failure leaves
     * the result null, so callers get null rather than an exception.
     */
    static Activity getActivity()
    {
        Activity activity = null;
        try
        {
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Field fld = cls.getDeclaredField("currentActivity");
            activity = (Activity) fld.get(null);
        }
        catch (ClassNotFoundException e)
        {
            // activity stays null
        }
        catch (NoSuchFieldException e)
        {
            // activity stays null
        }
        catch (IllegalAccessException e)
        {
            // activity stays null
        }
        catch (IllegalArgumentException e)
        {
            // activity stays null
        }
        return activity;
    }

    /**
     * Resolves UnitySendMessage by reflection and passes the object name, method name and message;
     * every exception is logged and swallowed, so a failed delivery never reaches the caller.
     */
    static void CallUnityFunc( Activity activity, String GameObject, String method, String msg)
    {
        Log.i( "UnityPlugin", "Calling unity function");

        try
        {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayer.getMethod( "UnitySendMessage", String.class, String.class, String.class );
            unitySendMessage.setAccessible( true );
            unitySendMessage.invoke( activity, GameObject, method, msg );
        }
        catch ( Exception e )
        {
            Log.e("UnityPlugin", e.getClass().toString() + "  " + e.getMessage());
        }
    }

    public static void GetOfflineNotifications()
    {
        // Loads all pending messages in the order they were saved.
        ArrayList<String> msgs =  WebPushPluginPreferences.loadWebPushList(UnityPlayer.currentActivity.getApplicationContext());

        for(int i= 0; i < msgs.size(); ++i)
        {
            String message = msgs.get(i);
            // One call per message, so three stored messages produce three SetPushChip calls in
            // saved order.
            CallUnityFunc( getActivity(), "PushManager", "SetPushChip", message );
        }

        //　取得時点で削除
        WebPushPluginPreferences.removeWebPushList();
    }

    public String GetWebPushMessages(){

        String str = "";

        ArrayList<String> msgs =  WebPushPluginPreferences.loadWebPushList(UnityPlayer.currentActivity.getApplicationContext());

        for(int i= 0; i < msgs.size(); ++i){
            String message = msgs.get(i);
            // For stored messages "a" and "b" the result is "a-+-+-b-+-+-"; with none it stays
            // empty.
            str += message + WebPushPlugin.SEPARATOR;
            Log.i(TAG, message);
        }

        // 取得時点で削除
        WebPushPluginPreferences.removeWebPushList();

        return str;
    }

    // 初期化
    public void Init()
    {
        Log.i(TAG, "Init");
        // All setup is posted to the UI thread, because checkPlayServices may show a dialog and
        // that must happen on it.
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The receiver only logs SENT_TOKEN_TO_SERVER, which defaults to false when it was
                // never written.
                mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean sentToken = sp.getBoolean(WebPushPluginPreferences.SENT_TOKEN_TO_SERVER, false);
                        Log.i( TAG, "Init$sentToken:" + sentToken );
                    }
                };

                // Must follow the receiver's creation, since registerReceiver registers
                // mRegistrationBroadcastReceiver.
                registerReceiver();

                Activity activity = UnityPlayer.currentActivity;

                if (checkPlayServices(activity)){
                    Log.i(TAG, "start-RegistrationIntentService");

                    // The token registration service starts only when Play services are available.
                    Intent intent = new Intent(activity.getApplicationContext(), RegistrationIntentService.class);
                    activity.startService( intent );
                }
            }
        });
    }

    private void onResume() {
        // The isReceiverRegistered guard in registerReceiver makes repeated calls harmless.
        registerReceiver();
    }

    private void onPause() {

        final Activity activity = UnityPlayer.currentActivity;

        Context ctx = activity.getApplicationContext();

        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mRegistrationBroadcastReceiver);
        // Clearing the flag lets the next registerReceiver call register again.
        isReceiverRegistered = false;
    }

    private void registerReceiver(){

        if(!isReceiverRegistered) {

            final Activity activity = UnityPlayer.currentActivity;

            Context ctx = activity.getApplicationContext();

            // Filters on the REGISTRATION_COMPLETE action only, so other local broadcasts never
            // reach this receiver.
            LocalBroadcastManager.getInstance(ctx).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(WebPushPluginPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;

        }
    }

    /**
     * Returns true only for SUCCESS; any other code returns false, after first showing the
     * resolution dialog when the error is user-resolvable.
     */
    private boolean checkPlayServices(final Activity activity) {

        Log.i(TAG, "checkPlayServices");

        Context ctx = activity.getApplicationContext();

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int resultCode = instance.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (instance.isUserResolvableError(resultCode)) {

                instance.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }
}
