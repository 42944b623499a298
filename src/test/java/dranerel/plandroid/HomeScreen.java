package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.settings.SettingsActivity;

/**
 * Test helper: the home of an installed app (first steps done, the language folder there),
 * started by the launcher intent, its items tapped, and the settings screens opened from its menu.
 */
public final class HomeScreen {

    private HomeScreen() {
    }

    public static ActivityController<PLAndroidActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("needToShowFirstTimeTuto", false).commit();
        new File(FileIO.getMyAppDirectory(), context.getResources().getConfiguration().locale.getLanguage()).mkdirs();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<PLAndroidActivity> home = Robolectric.buildActivity(PLAndroidActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    public static PLAndroidActivity launch() {
        return start().get();
    }

    /** Taps the home item with this feature code (the grid lists the features first) and gives the intent it started. */
    public static Intent tap(PLAndroidActivity home, String featureCode) {
        GridView grid = home.findViewById(R.id.mainFeaturesGrid);
        List<FeatureItem> features = PlandroidApp.getFeaturesList();
        for (int i = 0; i < features.size(); i++) {
            if (featureCode.equals(features.get(i).getFeatureCodeName())) {
                grid.getAdapter().getView(i, null, grid).performClick();
                ShadowLooper.idleMainLooper();
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no home item " + featureCode);
    }

    /** Opens the settings from the home's menu and taps the header at this position. */
    public static PreferenceFragment openSettings(PLAndroidActivity home, int headerPosition) {
        shadowOf(home).clickMenuItem(R.id.show_settings);
        Intent settingsIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListView list = headers.getListView();
        // Display, Files, Features, Notifications, Data
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, headerPosition, headerPosition);
        headers.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : headers.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no settings screen");
    }

    /** Taps the preference with this key in the screen's list, as the user does. */
    public static void tapPreference(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
