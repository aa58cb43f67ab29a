/*
 * Schedules and delivers one-shot reminders for the fixed list of event dates. set records a title
 * under "event"+index in the "sky" preferences and registers an alarm that broadcasts back to this
 * receiver with that index. onReceive either posts the notification and clears the stored title,
 * or, with no index, replays set for every stored title. A stored title is what marks a reminder
 * as pending.
 */
package app.ps.sayare;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

public class Reminder extends BroadcastReceiver {
    /**
     * Each yyyy-MM-dd entry's array index is the event id, reused as the PendingIntent request
     * code, the preference key suffix and the notification id offset.
     */
    static String[] dates = {
        "2027-02-06",
        "2027-08-02",
        "2028-01-26",
        "2028-07-22",
        "2027-02-21",
        "2027-07-18",
        "2027-08-17",
        "2028-01-12",
        "2028-07-06",
        "2028-12-31"
    };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sky", Context.MODE_PRIVATE);
    }

    // Schedules the 6:00 PM Kabul reminder on the eve of the event (one day ahead),
    // or cancels it if title is empty. Returns false if the id is out of range or the time has passed.
    static boolean set(Context context, int id, String title) {
        if (id < 0 || id >= dates.length) return false;
        String key = "event" + id;
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, Reminder.class).putExtra("id", id);
        // Using the id as the request code keeps each event's PendingIntent distinct, so cancel
        // clears only that event's alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Clearing happens before the date check, so a call for a past date still removes any old
        // reminder while returning false.
        alarms.cancel(pending);
        prefs(context).edit().remove(key).apply();
        if (title.isEmpty()) return true;
        String[] parts = dates[id].split("-");
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kabul"));
        target.clear();
        // Months are zero-based in Calendar; "2027-02-06" becomes 6 Feb 2027 18:00 Kabul time,
        // then one day earlier gives 5 Feb 18:00.
        target.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]), 18, 0);
        target.add(Calendar.DAY_OF_MONTH, -1);
        if (target.getTimeInMillis() <= System.currentTimeMillis()) return false;
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.getTimeInMillis(), pending);
        prefs(context).edit().putString(key, title).apply();
        return true;
    }

    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", -1);
        // Because set removes the key before checking the time, replayed titles whose time has
        // passed are dropped.
        if (id < 0) { // no id: re-register all saved reminders
            for (int i = 0; i < dates.length; ++i) {
                String title = prefs(context).getString("event" + i, "");
                if (!title.isEmpty()) set(context, i, title);
            }
            return;
        }
        if (id >= dates.length) return;
        String title = prefs(context).getString("event" + id, "");
        if (title.isEmpty()) return;
        // The title is removed before notifying, so a fired reminder is not rescheduled by a later
        // replay.
        prefs(context).edit().remove("event" + id).apply();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("sky", "Sayare · Astronomy",
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, Main.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, "sky")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(dates[id] + " · Kabul")
                .setContentIntent(open)
                .build();
        // Each event gets notification id 70+id; if notifications are disabled, nothing is shown
        // and, with the title already removed, nothing is retried.
        if (notifications.areNotificationsEnabled()) notifications.notify(70 + id, notification);
    }
}
