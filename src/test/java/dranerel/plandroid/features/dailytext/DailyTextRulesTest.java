/*
 * Checks two scheduling rules of the daily text under Robolectric. When notifications are turned
 * off in the default preferences, a run of DailyTextNotificationService posts nothing, yet it
 * schedules the next alarm at the stored hour and minute and records that alarm's time. A home
 * widget with no daily-text file for the year shows the file-not-found message and schedules an
 * alarm for the coming midnight. Each test builds its service through Robolectric and reads the
 * outcome from the shadow NotificationManager, AlarmManager and AppWidgetManager.
 */
package dranerel.plandroid.features.dailytext;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import dranerel.plandroid.R;
import dranerel.plandroid.services.DailyTextNotificationService;
import dranerel.plandroid.widgets.PLAppWidgetProvider;
import dranerel.plandroid.widgets.UpdateAllWidgetsService;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the daily-text notification and widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class DailyTextRulesTest {

    @Test
    public void withDailyTextNotificationsOffTheAlarmPostsNothingButIsArmedAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // dailyTextEpub() places a daily-text book, so text is available and only the preference
        // can keep the notification from being posted.
        dailyTextEpub();
        // Only the hour and minute of this Calendar count. The date stays today, so the stored
        // time may already be past when the test runs.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        // "dt_notifs" set to false turns the notification off, and "dt_notifs_time" carries 7:30.
        // commit() writes both synchronously, before the service is created and reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dt_notifs", false)
                .putLong("dt_notifs_time", at.getTimeInMillis()).commit();

        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, the way a delivered
        // alarm would start the service.
        Robolectric.buildService(DailyTextNotificationService.class, new Intent(app, DailyTextNotificationService.class))
                .create().startCommand(0, 1);
        // No notification with id 20 may exist after the run.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20));
        // The earliest alarm still scheduled; the service must have set it even though it posted
        // nothing.
        long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(next);
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));
        // The alarm must lie ahead, so the date moves on when needed. For example, a run at 9:00
        // expects 7:30 on the next day, while a run at 6:00 may expect 7:30 the same day.
        assertTrue(next > System.currentTimeMillis());
        // The scheduled time is also kept under "dt_notif_alarm". The default of 0 can never equal
        // a future time, so a missing entry fails here.
        assertEquals(next, PreferenceManager.getDefaultSharedPreferences(app).getLong("dt_notif_alarm", 0));
    }

    @Test
    public void widgetWithoutThisYearsFileSaysSoAndArmsTheMidnightUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // firstStartDone() prepares the app, but no daily-text book is written, so this year's
        // file is absent.
        firstStartDone();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget makes its provider start UpdateAllWidgetsService. The next line
        // takes that started intent and runs the service with it.
        int id = widgets.createWidget(PLAppWidgetProvider.class, R.layout.plawidget_layout);
        Robolectric.buildService(UpdateAllWidgetsService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        TextView text = widgets.getViewFor(id).findViewById(R.id.widget_dailytext);
        // The shown text doubles as the failure message. startsWith allows more text after the
        // file-not-found message.
        assertTrue(text.getText().toString(), text.getText().toString().startsWith(app.getString(R.string.filenotfound_message)));

        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
        // Hour 0, minute 0, and the day of year of tomorrow identify the coming midnight. On the
        // last day of a year, both sides give day 1.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, midnight.get(Calendar.MINUTE));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), midnight.get(Calendar.DAY_OF_YEAR));
    }
}
