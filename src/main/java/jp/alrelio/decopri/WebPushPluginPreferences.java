/*
 * Keeps pending push messages as one JSON array string under STORED_MESSAGES in the default shared
 * preferences, and holds the key and action names the plugin shares. Saving a message loads the
 * whole list, appends to it and rewrites it. Loading parses the array back into strings, and
 * removal deletes the key.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;

public class WebPushPluginPreferences
{
    public static String PROJECT_ID = "";

    private static final String TAG           = "WebPushPluginPreferences";
    public static final String STORED_MESSAGES = "storedMesagges";
    public static final String TOKEN = "token";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Used as the local broadcast action that WebPushPlugin filters on, not as a preference key.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public static final String GAME_OBJECT_NAME = "DebugAndroidPlugins";

    /**
     * Uses the current activity's application context instead of a parameter; commit writes
     * synchronously before returning.
     */
    public static void removeWebPushList()
    {
        final Activity activity = UnityPlayer.currentActivity;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        sp.edit().remove(WebPushPluginPreferences.STORED_MESSAGES).commit();
    }

    /**
     * Appends at the end, so the list keeps arrival order; each call rewrites the whole stored
     * array.
     */
    public static void saveWebPushMessage(String message, Context ctx)
    {
        ArrayList<String> msgs = loadWebPushList(ctx);
        if(msgs.size() == 0)
        {
            msgs = new ArrayList<String>();
        }
        msgs.add(message);

        saveWebPushList(msgs, ctx);
    }

    public static void saveWebPushList(ArrayList<String> msgs, Context ctx)
    {
        JSONArray jsonAry = new JSONArray();

        for(int i = 0; i < msgs.size(); ++i)
        {
            jsonAry.put( msgs.get(i) );
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WebPushPluginPreferences.STORED_MESSAGES, jsonAry.toString() );
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Returns an empty list when the key is absent; if parsing fails midway, the strings read
     * before the failure are returned.
     */
    public static ArrayList<String> loadWebPushList(Context ctx)
    {
        ArrayList<String> msgs = new ArrayList<String>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String strJson = sp.getString(STORED_MESSAGES, "");

        if(!strJson.equals(""))
        {
            try
            {
                JSONArray jsonAry = new JSONArray(strJson);

                for(int i=0; i < jsonAry.length(); i++)
                {
                    msgs.add(jsonAry.getString(i));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return msgs;
    }
}
