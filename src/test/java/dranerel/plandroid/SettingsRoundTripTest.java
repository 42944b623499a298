package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.settings.SettingsActivity;
import dranerel.plandroid.settings.UiSettingsFragment;

/**
 * The settings of the menu: a new theme or language chosen there applies to the home on return.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRoundTripTest {

    @Before
    public void freshProcess() {
        PlandroidApp.loadFeaturesList(true);
    }

    @Test
    public void themeAndLanguageChosenInSettingsApplyToTheHome() {
        ActivityController<PLAndroidActivity> controller = StartTest.startAfterFirstSteps();
        PLAndroidActivity home = controller.get();

        // theme: the home is built again with the dark theme
        chooseInSettings(home, "themeSettings", "dark");
        PLAndroidActivity recreated = controller.get();
        assertNotSame(home, recreated);
        TypedValue background = new TypedValue();
        recreated.getTheme().resolveAttribute(R.attr.theme_bg_color, background, true);
        assertEquals(android.R.drawable.screen_background_dark, background.resourceId);

        // language: the app starts its home again, with the features read in the new language
        ArrayList<FeatureItem> englishFeatures = PlandroidApp.getFeaturesList();
        chooseInSettings(recreated, "uilanguageslist", "fr");
        assertTrue(recreated.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PLAndroidActivity.class.getName(), restart.getComponent().getClassName());
        PLAndroidActivity french = Robolectric.buildActivity(PLAndroidActivity.class, restart).setup().get();
        assertEquals("fr", french.getResources().getConfiguration().locale.getLanguage());
        assertNotSame(englishFeatures, PlandroidApp.getFeaturesList());
        assertTrue(PlandroidApp.reloadFeeds);
    }

    /** Opens the settings from the menu, picks the value in the display settings and goes back. */
    private static void chooseInSettings(PLAndroidActivity home, String key, String value) {
        shadowOf(home).clickMenuItem(R.id.show_settings);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        Intent settingsIntent = started.intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.switchToHeader(UiSettingsFragment.class.getName(), null);
        settings.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        PreferenceFragment display = null;
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof UiSettingsFragment) {
                display = (PreferenceFragment) fragment;
            }
        }
        ((ListPreference) display.findPreference(key)).setValue(value);
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The settings screen restarted itself with an equal intent, so the result goes to the
        // home by its request code.
        home.onActivityResult(started.requestCode, shadowOf(settings).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }
}
