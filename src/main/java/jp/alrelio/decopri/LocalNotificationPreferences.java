/*
 * Keeps string lists in the default SharedPreferences as JSON arrays, one key per list, and
 * provides calendar helpers for rescheduling. saveLocalPushMessage loads the list for a key,
 * appends one string and writes the whole array back. The notification classes use it for the
 * per-type id lists, the schedule entries and the delivered-message log. loadLocalPushList returns
 * an empty list for a missing key and a partial list for malformed JSON. getAddDayCalendar and
 * getAdvancedCalendar compute times relative to now for LocalNotificationUpdateReceiver.
 */
package jp.alrelio.decopri;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

public class LocalNotificationPreferences {
    
    private final static String TAG = "LocalNotificationPreferences";
    
    /**
     * Key of the log of delivered notification texts; setting_schedule keys the entries
     * LocalNotification writes for replay.
     */
    public static final String local_push_log = "LOCAL_PUSH_LOG";
    public static final String setting_schedule = "SETTING_SCHEDULE";
    
    public final static long ONE_DAY = 86400;
    public final static long ONE_DAY_MILLIS = 86400000L; //1000*60*60*24
    public final static long debugSec = 3000L;
    
    /**
     * Numeric keys removed by clearAllLocalPushList, separate from the push types
     * LocalNotification receives in Init.
     */
    private static int type_all=0;
    private static int type_battle=1;
    private static int type_launch=2;
    private static int type_piggy=3;
    
    public static void removeLocalPushList(String key)
    {
        SharedPreferences sp = 	PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        // commit writes synchronously, while the other writers here use apply.
        sp.edit().remove(key).commit();
    }
    
    public static void clearAllLocalPushList(Context context)
    {
        SharedPreferences sp = 	PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().remove(String.valueOf(type_all)).apply();
        sp.edit().remove(String.valueOf(type_battle)).apply();
        sp.edit().remove(String.valueOf(type_launch)).apply();
        sp.edit().remove(String.valueOf(type_piggy)).apply();
    }
    
    public static void saveLocalPushMessage(String type, String message, Context context) {
        ArrayList<String> currentList = loadLocalPushList(type, context);
        // An empty list is swapped for a new empty list, so the appended result is the same either
        // way.
        if(currentList.size() == 0){
            currentList = new ArrayList<String>();
        }
        currentList.add(message);
        saveLocalPushList(type, currentList, context);
    }
    
    public static void saveLocalPushList(String type, ArrayList<String> list, Context context){
        final JSONArray jsonAry = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonAry.put(list.get(i));
        }
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // The list is stored as one JSON string, e.g. ["12","13"]; apply updates the in-memory
        // values at once and writes to disk in the background.
        editor.putString(type, jsonAry.toString());
        editor.apply();
    }
    
    public static ArrayList<String> loadLocalPushList(String type, Context context){
        ArrayList<String> result = new ArrayList<String>();
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String strJson = sp.getString(type, "");
        if(!strJson.equals("")){
            try{
                JSONArray jsonAry = new JSONArray(strJson);
                
                for(int i=0 ; i < jsonAry.length() ; i++ ){
                    result.add(jsonAry.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Returns from minus to in whole days, truncated toward zero: 36 hours ahead gives 1, and 12
     * hours either way gives 0.
     */
    public static int getDiffDays(Calendar from, Calendar to) {
      long diffTime = from.getTimeInMillis() - to.getTimeInMillis();
        //1日のミリ秒
      final int MILLIS_OF_DAY = 24 * 60 * 60 * 1000;
      return (int) (diffTime / MILLIS_OF_DAY);
    }
    
    public static Calendar getAddDayCalendar(Calendar schedule, int interval_sec)
    {
        Log.i(TAG , "getAddDayCalendar");
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.add(Calendar.SECOND ,interval_sec );
        int diffDays = getDiffDays(schedule, now);
        
        // diffDays is 0 whenever schedule lies within a day of now plus interval_sec on either
        // side, so a time up to a day in the past and a time up to a day ahead both gain one day.
        // Example: 10 hours before that point gives 0 and moves to 14 hours after it; more than a
        // day before gives a negative value and no change.
        if( diffDays >= 0)
        {
            // schedule is changed in place and also returned.
            schedule.add(Calendar.SECOND ,(int)ONE_DAY );
            Log.i(TAG , "getAddDayCalendar +1day");
        }
        return schedule;
    }
    
    /**
     * The update receiver uses this as the cutoff a restored alarm must be later than.
     */
    public static Calendar getAdvancedCalendar(int interval_sec)
    {
        Log.i(TAG,"getAdvancedCalendar");
        Calendar pushTime = Calendar.getInstance();
        pushTime.setTimeInMillis(System.currentTimeMillis());
        pushTime.add(Calendar.SECOND, interval_sec);
        return pushTime;
    }
}
