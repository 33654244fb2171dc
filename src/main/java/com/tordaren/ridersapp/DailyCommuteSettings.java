/*
 * Lets the user pick a time of day and schedule a daily repeating broadcast to AlarmReceiver, or
 * cancel it. The set button turns the picker's hour and minute into the next future occurrence and
 * hands it to scheduleDailyAlarm. cancelAlarm and cancelSecondAlarm rebuild a PendingIntent for
 * AlarmReceiver with request code 0 or 1 and cancel whatever alarm matches it.
 */
package com.tordaren.ridersapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class DailyCommuteSettings extends AppCompatActivity {

    TimePicker timePicker;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_commute_settings);

        timePicker=(TimePicker)findViewById(R.id.timePicker);
        View alarm =findViewById(R.id.buttonAlarm);

        alarm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar calendar = Calendar.getInstance();
                // getHour and getMinute exist from API 23; older devices use getCurrentHour and
                // getCurrentMinute, which give the same values.
                if(Build.VERSION.SDK_INT >= 23)
                {
                    // Today's date with the picked hour and minute and zero seconds. Milliseconds
                    // keep their current value. A time already past today is moved to tomorrow
                    // below.
                    calendar.set(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH),
                            timePicker.getHour(),
                            timePicker.getMinute(),
                            0
                    );
                }
                else
                {
                    calendar.set(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH),
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute(),
                            0
                    );
                }

                // At 18:30, picking 07:00 gives today's 07:00, already past, so one day is added
                // for tomorrow 07:00; picking 20:00 stays today. Adding to DAY_OF_MONTH rolls over
                // month and year ends.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis())
                {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

              scheduleDailyAlarm(calendar.getTimeInMillis());
            }
        });

        Button cancelAlarm=(Button)findViewById(R.id.cancelAlarm);
        cancelAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAlarm();
            }
        });

        Button cancelAlarm2=(Button)findViewById(R.id.cancelAlarm2);
        cancelAlarm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSecondAlarm();
            }
        });

    }

    /**
     * RTC uses wall-clock time and does not wake the device, so a trigger that falls while it
     * sleeps is delivered when it next wakes. After the first trigger the alarm repeats every
     * INTERVAL_DAY, and setting it again with an equal PendingIntent replaces the earlier alarm.
     */
    private void scheduleDailyAlarm(long timeInMillis)
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent1 = new Intent(this, AlarmReceiver.class);
        // cancelAlarm rebuilds the same intent with request code 0; AlarmManager finds the alarm
        // by this match, so the two must stay in step.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent1, 0);

        alarmManager.setRepeating(AlarmManager.RTC, timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
        Toast.makeText(this,"Alarm is set",Toast.LENGTH_SHORT).show();
    }

    private void cancelAlarm()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        alarmManager.cancel(pendingIntent);
    }

    private void cancelSecondAlarm()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, AlarmReceiver.class);
        // Request code 1 matches only a PendingIntent built with code 1, so this leaves the code-0
        // alarm from scheduleDailyAlarm in place.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);

        alarmManager.cancel(pendingIntent);

    }

    /**
     * Static, so the system can create it without an enclosing activity; its onReceive takes no
     * action when the daily broadcast arrives.
     */
    public static class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }
}
