/*
 * Tests the menu's chrono. The menu item records a start of ChronoIntentService and shows the
 * popup. The test then runs the service itself and watches the popup's text for the first tick.
 * Closing the popup must hide it and, in time, set the chronoIsRunning preference to false.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dranerel.plandroid.features.chrono.ChronoIntentService;

/**
 * The chrono of the menu: its popup shows the seconds its service counts, and closing it stops
 * the count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChronoTest {

    @Test
    public void chronoFromTheMenuStartsCountsAndCloses() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        // The click only records the service start on the application's shadow. The service does
        // not run until it is built at the buildService step below.
        shadowOf(home).clickMenuItem(R.id.start_chrono);
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChronoIntentService.class.getName(), serviceIntent.getComponent().getClassName());
        assertTrue(home.isChronoPopUpShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView chronoText = popup.getContentView().findViewById(R.id.chronoText);

        // the service counts on its own worker thread, a second a tick; the texts shown are kept, as
        // a busy machine may deliver two ticks between two looks
        List<String> shown = new ArrayList<>();
        // Every text the popup's counter receives is appended to shown. This keeps the first tick
        // even when a later tick has already replaced it.
        chronoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // Runs the recorded intent through the service's create and startCommand (flags 0, start
        // id 1), which begins the count.
        Robolectric.buildService(ChronoIntentService.class, serviceIntent).create().startCommand(0, 1);
        TestPlandroidApp.waitFor("the first tick", () -> !shown.isEmpty());
        // One second counted is shown as 00m:01s.
        assertEquals("00m:01s", shown.get(0));

        popup.getContentView().findViewById(R.id.chrono_close_btn).performClick();
        assertFalse(home.isChronoPopUpShowing());
        // The preference is read with a default of true, so a missing key keeps the wait going
        // rather than passing.
        TestPlandroidApp.waitFor("the end of the count",
                () -> !PreferenceManager.getDefaultSharedPreferences(home).getBoolean("chronoIsRunning", true));
    }
}
