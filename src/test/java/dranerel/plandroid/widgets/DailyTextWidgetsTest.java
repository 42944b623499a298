/*
 * Checks the daily-text home-screen widgets end to end. Each test writes this year's daily-text
 * EPUB and marks the first start done, then creates a widget with Robolectric's widget manager and
 * runs, by hand, the update service that the creation started. It then reads the widget's text
 * view. The first test also follows the large widget's tap through the home screen to the daily
 * text screen. The second test overwrites the EPUB with an unreadable package and expects the
 * small widget's loading error.
 */
package dranerel.plandroid.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyTextWidgetsTest {

    @Test
    public void largeAndSmallWidgetsShowTodaysTextAndOpenIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The EPUB must exist before any widget is created, because the update services read it as
        // soon as they run.
        dailyTextEpub();
        firstStartDone();
        // Uses the device locale and the "MMMM d" pattern that dailyTextEpub puts in each page, so
        // today reads like "Text of January 15".
        String today = "Text of " + new SimpleDateFormat("MMMM d").format(Calendar.getInstance().getTime());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        int large = widgets.createWidget(PLAppWidgetProvider.class, R.layout.plawidget_layout);
        // Creating the widget only records the start of its update service; the intent is fetched
        // here and the service is run by hand on the next line.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateAllWidgetsService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(UpdateAllWidgetsService.class, update).create().startCommand(0, 1);
        View largeView = widgets.getViewFor(large);
        TextView largeText = largeView.findViewById(R.id.widget_dailytext);
        assertTrue(largeText.getText().toString(), largeText.getText().toString().contains(today));

        int small = widgets.createWidget(PLAppSmallWidgetProvider.class, R.layout.plawidget_small_layout);
        Intent smallUpdate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateAllSmallWidgetsService.class.getName(), smallUpdate.getComponent().getClassName());
        Robolectric.buildService(UpdateAllSmallWidgetsService.class, smallUpdate).create().startCommand(0, 1);
        TextView smallText = widgets.getViewFor(small).findViewById(R.id.widget_dailytext);
        assertTrue(smallText.getText().toString(), smallText.getText().toString().contains(today));
        // The small widget shows the day's text but not the bodyTxt comment paragraph that the
        // EPUB page also holds.
        assertFalse(smallText.getText().toString().contains("Comment of"));

        // a tap opens the home with action "2", which opens the daily text
        largeText.performClick();
        // The click sends the widget's pending intent, so the started activity is recorded on the
        // application rather than on any screen.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PLAndroidActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("2", home.getAction());
        PLAndroidActivity homeScreen = launch(PLAndroidActivity.class, home);
        // The home screen, given action "2", starts the daily text screen itself while it is being
        // set up.
        Intent daily = shadowOf(homeScreen).getNextStartedActivity();
        assertEquals(DailyTextActivity.class.getName(), daily.getComponent().getClassName());
    }

    @Test
    public void aDailyTextEpubWhoseContentsCannotBeReadGivesTheSmallWidgetTheLoadingError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File epub = dailyTextEpub();
        // Replaces the whole EPUB: container.xml points at content.opf at the zip root, and that
        // entry holds only an unfinished "<package" tag, so the package cannot be parsed.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write(("<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("content.opf"));
            zip.write("<package".getBytes(StandardCharsets.UTF_8));
        }
        firstStartDone();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int small = widgets.createWidget(PLAppSmallWidgetProvider.class, R.layout.plawidget_small_layout);
        Robolectric.buildService(UpdateAllSmallWidgetsService.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).create().startCommand(0, 1);
        TextView smallText = widgets.getViewFor(small).findViewById(R.id.widget_dailytext);
        // The widget shows "Oops loading error" instead of the day's text.
        assertTrue(smallText.getText().toString(), smallText.getText().toString().contains("Oops loading error"));
    }
}
