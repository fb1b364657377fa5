/*
 * Re-registers saved alarms when it receives a boot-completed or package-replaced broadcast. Each
 * SETTING_SCHEDULE entry is split into push type, raw time, id, ticker, text and repeat flag. A
 * repeating entry moves to its next daily occurrence later than now plus 5 seconds, and a one-shot
 * entry is kept only if it is already that late. Kept entries are registered again under their
 * original ids, and the list without the dropped entries is saved back.
 */
package jp.alrelio.decopri;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class LocalNotificationUpdateReceiver extends BroadcastReceiver {
    private static final int REFRESH_INTERVAl_MIN = 15 * 60;

    public static final String TAG = "LocalNotificationUpdateReceiver";

    final private long ONE_DAY = 86400;
    final private long debugSec = 3000L;
    final private long ONE_DAY_MILLIS = 86400000L;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onReceive(final Context context, final Intent intent) {
        Log.i(TAG, "onReceive");
        
        // Any other action leaves alarms and the saved list untouched.
        final boolean isCanceled
        = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
        
        
        // Each saved entry is replayed; the restored ones are saved back for the next reboot and
        // the dropped ones leave the list.
        if (isCanceled) {
            ArrayList<String> currentList = LocalNotificationPreferences.loadLocalPushList(LocalNotificationPreferences.setting_schedule, context);
            resetLocalNotification(context, currentList);
            LocalNotificationPreferences.saveLocalPushList(LocalNotificationPreferences.setting_schedule, currentList, context);
        }
    }
    
    public void resetLocalNotification(Context context, ArrayList<String> scheduleList){
        Log.i(TAG , "resetLcalNotification");
        
        // Iterates over a copy because entries are removed from scheduleList inside the loop, and
        // removing from the list being iterated would throw ConcurrentModificationException.
        for( String schedule : new ArrayList<String>(scheduleList) )
        {
            // Limit -1 keeps trailing empty fields, so an entry whose text is empty still yields
            // six fields in the order SendNotification wrote them.
            String[] schedule_item = Pattern.compile(LocalNotification.ANDROID_SEPARATOR, 0).split(schedule, -1);
            
            for(String item: schedule_item){
                Log.i(TAG , "schedule_item:" + item);
            }
            Log.i(TAG , "===");
            
            // The raw time given to SendNotification, before its one-day shift.
            long unixTime = Long.parseLong(schedule_item[1]);
            
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(unixTime);
            
            boolean repeat = schedule_item[5].equals("true") ? true : false;
            if(repeat == true)
            {
                // The loop then adds whole days until the time passes now plus 5 seconds, which
                // keeps the time of day. Example: a daily 08:00 from three days ago, with now at
                // 09:00, gives diffDays -3 and no shift, and the loop stops at 08:00 tomorrow.
                cal = LocalNotificationPreferences.getAddDayCalendar(cal, 5);
                while(cal.compareTo(LocalNotificationPreferences.getAdvancedCalendar(5)) <= 0) cal.add(Calendar.SECOND, (int)ONE_DAY);
            }
            // For a one-shot entry this is the only test: a time not more than 5 seconds ahead is
            // dropped instead of registered.
            if(cal.compareTo(LocalNotificationPreferences.getAdvancedCalendar(5)) > 0)
            {
                registerLocalNotification(context, Integer.parseInt(schedule_item[0]), cal, Integer.parseInt(schedule_item[2]), schedule_item[3], schedule_item[4], repeat);
            }
            else
            {
                // The entry leaves the caller's list, which onReceive then saves.
                scheduleList.remove(schedule);
            }
        }
    }
    
    public void registerLocalNotification(Context context, int push_type, Calendar calendar, int primary_key, String ticker, String content_text, boolean repeat) {
        Log.i(TAG , "registerLocalNotification");
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("PRIMARY_KEY", primary_key);
        intent.putExtra("TICKER", ticker);
        intent.putExtra("CONTENT_TITLE", "");
        intent.putExtra("CONTENT_TEXT", content_text);
        // The schedule entry stores no title or sound, so empty strings are sent, and the receiver
        // takes its non-Default sound branch.
        intent.putExtra("SOUND_PATH", "");

        // Same receiver and request code as the original alarm, so RemoveLocalNotification and
        // ClearLocalNotification can still cancel it by id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), primary_key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        // Same version split as SendNotification: from KitKat on, setExact keeps one-shot alarms
        // on time, while repeats are inexact.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            if(!repeat)
            {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
            else
            {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), ONE_DAY_MILLIS, pendingIntent);
            }
        }
        else
        {
            if(!repeat)
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
            else
            {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), ONE_DAY_MILLIS, pendingIntent);
            }
        }
    }
}
