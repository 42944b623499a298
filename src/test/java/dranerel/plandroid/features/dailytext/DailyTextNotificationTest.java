/*
 * Robolectric test of the daily-text notification from start to tap. A daily-text EPUB is set up
 * and the notification time is stored five minutes in the past. Starting the home screen must then
 * start `DailyTextNotificationService`, and running that service once must schedule an alarm. The
 * alarm's saved intent is delivered to a new service instance, which must post notification 20
 * with today's text. The notification's tap intent opens `DailyTextActivity` on today's page, and
 * that screen must remove the notification.
 */
package dranerel.plandroid.features.dailytext;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;
import dranerel.plandroid.services.DailyTextNotificationService;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyTextNotificationTest {

    @Test
    public void theAlarmPostsTheDaysTextWhichOpensTheDailyText() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        dailyTextEpub();
        // Five minutes before now, so the stored time has already passed when the app starts.
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MINUTE, -5);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("dt_notifs_time", earlier.getTimeInMillis()).commit();

        // the app's start finds the time passed and starts the service, which arms the daily alarm
        startHome();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DailyTextNotificationService.class.getName(), started.getComponent().getClassName());
        // Start id 1 is the first start command. This run only has to arm the alarm, which the
        // next lines check.
        Robolectric.buildService(DailyTextNotificationService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no alarm", alarm);

        // the alarm goes off: the service posts the day's text
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Re-delivers the alarm's intent to a fresh service instance, as start id 2, to stand in
        // for the alarm going off.
        Robolectric.buildService(DailyTextNotificationService.class, fired).create().startCommand(0, 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(20);
        assertNotNull("no daily-text notification", posted);
        // The posted notification must carry a channel id.
        assertNotNull(posted.getChannelId());
        // Formats today as the month name and day in the default locale, which the content text
        // must include after "Text of ".
        String label = new java.text.SimpleDateFormat("MMMM d").format(Calendar.getInstance().getTime());
        assertTrue(shadowOf(posted).getContentText().toString(), shadowOf(posted).getContentText().toString().contains("Text of " + label));

        // a tap opens the daily text, which removes the notification
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(DailyTextActivity.class.getName(), tapped.getComponent().getClassName());
        DailyTextActivity screen = launch(DailyTextActivity.class, tapped);
        // The daily text must show today's page, whose file name comes from `dayPage` for the
        // current date.
        assertTrue(DailyTextTest.shownPage(screen).endsWith("/" + dayPage(Calendar.getInstance()) + ".xhtml"));
        // Notification 20 must be gone once the daily text screen is open.
        assertNull(shadowOf(manager).getNotification(20));
    }
}
