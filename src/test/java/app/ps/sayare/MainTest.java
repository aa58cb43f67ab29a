/*
 * Drives the launcher screen under Robolectric with the clock pinned by setClock, and checks
 * reminders through the shadow alarm manager, the shadow notification manager and Reminder's
 * preferences. Each test begins with start, which resolves the package's launch intent and builds
 * Main from it. Tests then tap rows with performItemClick, fire scheduled alarms or send the boot
 * broadcast, idling the main looper so queued broadcasts run before the assertions. A stored
 * preference key made of event plus the row index marks a set reminder throughout.
 */
package app.ps.sayare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests list, peek at and fire the alarms the app schedules.
     */
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    NotificationManager notifications = app.getSystemService(NotificationManager.class);

    // 1 July 2028: the eves of 2028-07-22 (3) and 2028-12-31 (9) are ahead, those of 2027 past.
    @Before public void setClock() {
        SystemClock.setCurrentTimeMillis(Instant.parse("2028-07-01T00:00:00Z").toEpochMilli());
    }

    ListView start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("app.ps.sayare");
        // Fails early if the launcher entry resolves to some other activity than Main.
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so onCreate has already checked rows from stored
        // preferences before the list is returned.
        return Robolectric.buildActivity(Main.class, launch).setup().get().getListView();
    }

    /**
     * Shared by the tap and boot tests: date 9's alarm must wake the device at 2028-12-30T13:30Z
     * and deliver an intent to Reminder carrying the row index as its id extra.
     */
    void assertAlarmForDecember30(ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(Instant.parse("2028-12-30T13:30:00Z").toEpochMilli(), alarm.triggerAtTime);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Reminder.class.getName(), sent.getComponent().getClassName());
        assertEquals(9, sent.getIntExtra("id", -1));
    }

    @Test public void startListsTheDatesUnchecked() {
        ListView list = start();
        assertEquals(Reminder.dates.length, list.getCount());
        for (int i = 0; i < Reminder.dates.length; ++i) {
            assertEquals(Reminder.dates[i], list.getItemAtPosition(i));
            assertFalse(list.isItemChecked(i));
        }
    }

    @Test public void tapSetsAndCancelsAReminder() {
        ListView list = start();
        // Position and id are both 9; Main's handler never reads the row view, so null is enough.
        list.performItemClick(null, 9, 9);
        assertTrue(list.isItemChecked(9));
        // The stored value is the activity title, which the fired notification later shows as its
        // title.
        assertEquals("Sayare", Reminder.prefs(app).getString("event9", ""));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertAlarmForDecember30(alarms.peekNextScheduledAlarm());
        // A second tap on a stored row takes the cancel path, so the key, the check and the alarm
        // must all be gone.
        list.performItemClick(null, 9, 9);
        assertFalse(list.isItemChecked(9));
        assertFalse(Reminder.prefs(app).contains("event9"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Row 0 is a 2027 date whose eve has passed, so the tap stores nothing and the row stays
        // unchecked.
        list.performItemClick(null, 0, 0);
        assertFalse(list.isItemChecked(0));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void firedAlarmPostsOnce() throws Exception {
        start().performItemClick(null, 3, 3);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        // Idling lets the broadcast sent by the fired alarm reach Reminder before the notification
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(73);
        assertEquals("sky", posted.getChannelId());
        assertEquals("Sayare · Astronomy", notifications.getNotificationChannel("sky").getName());
        assertEquals("Sayare", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2028-07-22 · Kabul", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Main.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing removes the stored key, so the row no longer counts as set.
        assertFalse(Reminder.prefs(app).contains("event3"));
        // Sending the same alarm again, with the key gone, must not add a second notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test public void bootReplaysFutureRemindersAndDropsPastOnes() {
        // commit writes synchronously, so both keys are in place when the boot broadcast is
        // handled.
        Reminder.prefs(app).edit().putString("event9", "Sayare").putString("event0", "Sayare").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only date 9 is rescheduled; date 0's eve is past, so its key is dropped and no alarm is
        // set for it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertAlarmForDecember30(alarms.peekNextScheduledAlarm());
        assertEquals("Sayare", Reminder.prefs(app).getString("event9", ""));
        assertFalse(Reminder.prefs(app).contains("event0"));
    }
}
