/*
 * Schedules, cancels and logs local notifications for a Unity app through AlarmManager.
 * SendNotification takes the next alarm id from the PRIMARY_KEY preference and builds a broadcast
 * for LocalNotificationReceiver that carries the texts. It sets the alarm, records the id under
 * its push type, and appends a delimited schedule entry that LocalNotificationUpdateReceiver
 * replays later. The cancel methods rebuild a PendingIntent from the same receiver and request
 * code, either for one id or for every id recorded under a push type. ClearAllLocalNotification
 * relies on the push types stored by Init, which are all zero until Init runs.
 */
package jp.alrelio.decopri;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocalNotification {
    /**
     * Push type ids supplied by Init; only ClearAllLocalNotification reads them, while
     * SendNotification takes its type as an argument.
     */
    private int pushtype_all;
    private int pushtype_battle;
    private int pushtype_salary;
    private int pushtype_avatorPartsEnhance;
    private int pushtype_sideBiz;
    private int pushtype_jobFull;

    public static final String TAG = "LocalNotification";
    /**
     * Follows every entry in the string returned by GetLocalPushMessages, including the last, so
     * an empty log gives an empty string.
     */
    public static final String SEPARATOR = "-+-+-";
    /**
     * Field delimiter of the schedule entries written by SendNotification and split by
     * LocalNotificationUpdateReceiver, which reads fields by position.
     */
    public static final String ANDROID_SEPARATOR = ",,,";

    final private long ONE_DAY_MILLIS = 86400000L; //1000*60*60*24
    final private long debugSec = 3000L;
    
    public LocalNotification() {
    }
    
    public void Init(int pushtype_all, int pushtype_battle, int pushtype_salary, int pushtype_avatorPartsEnhance, int pushtype_sideBiz, int pushtype_jobFull)
    {
        this.pushtype_all = pushtype_all;
        this.pushtype_battle = pushtype_battle;
        this.pushtype_salary = pushtype_salary;
        this.pushtype_avatorPartsEnhance = pushtype_avatorPartsEnhance;
        this.pushtype_sideBiz = pushtype_sideBiz;
        this.pushtype_jobFull = pushtype_jobFull;
    }
    
    @SuppressLint("NewApi")
    public void SendNotification(int push_type, long unixtime, int inclement_key, String ticker, String content_title, String content_text, String sound_path, boolean repeat) {
        Log.i(TAG, "push_type =" + push_type +" unixtime="+unixtime+" inclement_key="+inclement_key+" ticker="+ticker+" content_title="+content_title+" content_text="+content_text+" sound_path="+sound_path+" repeat="+repeat);
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        // Ids cycle through 1..100000: a stored 99999 becomes 100000, and a stored 100000 wraps to
        // 0 and then 1. A reused id replaces the earlier alarm with that id, because
        // FLAG_UPDATE_CURRENT returns the same PendingIntent with new extras.
        int primary_key = PreferenceManager.getDefaultSharedPreferences(context).getInt("PRIMARY_KEY", 0);
        if(primary_key >= 100000){
            primary_key = 0;
        }
        primary_key ++;
        
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("PRIMARY_KEY", primary_key);
        intent.putExtra("TICKER", ticker);
        intent.putExtra("CONTENT_TITLE", content_title);
        intent.putExtra("CONTENT_TEXT", content_text);
        intent.putExtra("SOUND_PATH", sound_path);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixtime);
        // triggerTimeAt equals unixtime, and both are epoch milliseconds, the unit Calendar and
        // AlarmManager use.
        long triggerTimeAt = calendar.getTimeInMillis();
			
        // A past time moves ahead by one day only once, so a time more than a day old stays in the
        // past and the alarm fires at once. Example: a target of 08:00 at 09:00 now becomes 08:00
        // tomorrow.
        if(triggerTimeAt < System.currentTimeMillis())
        {
            triggerTimeAt += ONE_DAY_MILLIS;
        }

        // The request code keeps alarms apart, because these intents differ only in extras, which
        // PendingIntent matching ignores.
        PendingIntent pendingIntent
            = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), primary_key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, plain set is inexact, so one-shot alarms use setExact; repeating alarms
        // there are inexact and may drift within the daily interval.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            if(!repeat)
            {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimeAt, pendingIntent);
            }
            else
            {
                //24時間経過すると、毎回アラームが鳴る(通知)
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTimeAt, ONE_DAY_MILLIS, pendingIntent);
            }
        }
        else
        {
            if(!repeat)
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeAt, pendingIntent);
            }
            else
            {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTimeAt, ONE_DAY_MILLIS, pendingIntent);
            }
        }
        
        // Saves the new counter and adds the id to the list kept under the push type's number.
        savePrimaryKeys(context, push_type, primary_key);
        
        // リピート設定をテキストに変換
        String isRepeat = (repeat == true) ? "true" : "false";
        // プッシュタイプ,rawunixtime,primary_key,ティッカーメッセージ,表示メッセージ,リピート設定
        String value = push_type + ANDROID_SEPARATOR + unixtime + ANDROID_SEPARATOR + primary_key + ANDROID_SEPARATOR + ticker + ANDROID_SEPARATOR + content_text + ANDROID_SEPARATOR + isRepeat;
        Log.i(TAG, "SCHEDULE: " + value);
        // The entry holds the raw unixtime, not the shifted trigger time; the update receiver
        // recomputes the time from it.
        LocalNotificationPreferences.saveLocalPushMessage(LocalNotificationPreferences.setting_schedule, value, context);
    }
    
    /**
     * Each call adds one id to the type's list, and nothing in this class removes ids from it.
     */
    public void savePrimaryKeys(Context context, int push_type, int primary_key)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("PRIMARY_KEY",primary_key);
        editor.apply();
        LocalNotificationPreferences.saveLocalPushMessage(String.valueOf(push_type),String.valueOf(primary_key), context);
        Log.i(TAG ,"Primary_key:"+primary_key);
    }
    
    public void RemoveLocalNotification(int primary_key)
    {
        Log.i(TAG , "RemoveLocalNotificationStart primary_key:" + primary_key);
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // Uses the same receiver and request code that SendNotification used; extras are not
        // needed for the match. The alarm and the PendingIntent are then both cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }
    
    public void ClearLocalNotification(int push_type)
    {
        Log.i(TAG , "ClearLocalNotificationStart type:"+push_type);
        
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        
        // Every id recorded for the type is cancelled in the same way as in
        // RemoveLocalNotification; the stored id list and schedule entries stay as they are.
        List<String> list = LocalNotificationPreferences.loadLocalPushList(String.valueOf(push_type), context);
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        for(String key : list )
        {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(key), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
    
    /**
     * Covers the five feature types from Init; pushtype_all is not included.
     */
    public void ClearAllLocalNotification()
    {
        Log.i(TAG , "ClearAllLocalNotificationStart type:");
        
        ClearLocalNotification(pushtype_battle);
        ClearLocalNotification(pushtype_salary);
        ClearLocalNotification(pushtype_avatorPartsEnhance);
        ClearLocalNotification(pushtype_sideBiz);
        ClearLocalNotification(pushtype_jobFull);
    }
    
    /**
     * Reads the texts that LocalNotificationReceiver logs when alarms fire. Example: entries "a"
     * and "b" give "a-+-+-b-+-+-".
     */
    public static String GetLocalPushMessages()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        ArrayList<String> locallist = LocalNotificationPreferences.loadLocalPushList("LOCAL_PUSH_LOG", context);
        
        String message = "";
        
        for(int i=0;i<locallist.size();i++){
            message = message + locallist.get(i) + SEPARATOR;
            Log.i(TAG ,locallist.get(i));
        }
        return message;
    }

    public static void ClearLocalPushMessages()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        ArrayList<String> locallist = LocalNotificationPreferences.loadLocalPushList("LOCAL_PUSH_LOG", context);
        locallist.clear();
        // Stores an empty JSON array rather than removing the key, so later loads return an empty
        // list.
        LocalNotificationPreferences.saveLocalPushList("LOCAL_PUSH_LOG", locallist, context);
    }
}
