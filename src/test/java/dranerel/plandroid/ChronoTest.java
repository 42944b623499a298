package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
        shadowOf(home).clickMenuItem(R.id.start_chrono);
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChronoIntentService.class.getName(), serviceIntent.getComponent().getClassName());
        assertTrue(home.isChronoPopUpShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView chronoText = popup.getContentView().findViewById(R.id.chronoText);

        // the service counts on its own worker thread
        Robolectric.buildService(ChronoIntentService.class, serviceIntent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !"00m:01s".equals(chronoText.getText().toString()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("00m:01s", chronoText.getText().toString());

        popup.getContentView().findViewById(R.id.chrono_close_btn).performClick();
        assertFalse(home.isChronoPopUpShowing());
        for (int i = 0; i < 150 && PreferenceManager.getDefaultSharedPreferences(home).getBoolean("chronoIsRunning", true); i++) {
            Thread.sleep(20);
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("chronoIsRunning", true));
    }
}
