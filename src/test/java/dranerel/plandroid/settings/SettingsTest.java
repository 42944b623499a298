/*
 * Drives the settings from the home screen's menu and checks that each screen's choices reach the
 * place where the app reads them. That covers the features and publications lists, preference
 * keys, the daily text notification service, and the home's orientation and menu type.
 * HomeScreen.openSettings takes a header index: 0 display, 1 files, 2 features, 3 notifications
 * and 4 data, as used across these tests. Two tests also cover the settings activity receiving a
 * new intent and being recreated while the time picker is open.
 */
package dranerel.plandroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dranerel.plandroid.HomeScreen;
import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;
import dranerel.plandroid.features.pubs.pubselectors.activities.PublicationSelectorActivity;
import dranerel.plandroid.services.DailyTextNotificationService;

/**
 * The settings opened from the home's menu: the headers, then the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Reads the static features list on each call, so it reflects changes made by the settings
     * without a rebuild.
     */
    private static List<String> featureCodes() {
        List<String> codes = new ArrayList<>();
        for (FeatureItem item : PlandroidApp.getFeaturesList()) {
            codes.add(item.getFeatureCodeName());
        }
        return codes;
    }

    @Test
    public void featuresSettingsChangeTheHomeItemsAndThePublicationsList() {
        prefs.edit().putString("uilanguageslist", "ru").commit();
        // The static features list is rebuilt after the language change so that it holds the
        // Russian items, isa5417 among them.
        PlandroidApp.loadFeaturesList(true);
        PLAndroidActivity home = HomeScreen.launch();
        assertTrue(featureCodes().contains("isa5417"));

        PreferenceFragment features = HomeScreen.openSettings(home, 2);
        assertTrue(features instanceof FeaturesSettingsFragment);
        ((ListPreference) features.findPreference("publicCloudsSettings")).setValue("isa5417");
        ((CheckBoxPreference) features.findPreference("showDefaultPublicCloudOnly")).setChecked(true);
        ((CheckBoxPreference) features.findPreference("isWPubItemEnabled")).setChecked(false);
        // The list is checked right after the values are set, with no reload in between, so the
        // change must take effect at once.
        assertTrue(featureCodes().contains("isa5417"));
        assertFalse(featureCodes().contains("jworg"));

        // With the Watchtower item turned off, its title must also be gone from the publications
        // screen while the Awake title stays.
        Intent pubsIntent = HomeScreen.tap(home, "pubs");
        PublicationSelectorActivity pubs = Robolectric.buildActivity(PublicationSelectorActivity.class, pubsIntent).setup().get();
        // The looper is idled so that work posted while the screen started has run before the list
        // is read.
        ShadowLooper.idleMainLooper();
        ListAdapter pubsList = ((ListView) pubs.findViewById(R.id.publicationsListView)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pubsList.getCount(); i++) {
            titles.add(((PublicationItem) pubsList.getItem(i)).getPublicationTitle());
        }
        assertTrue(titles.contains(pubs.getString(R.string.pubs_awakes_title)));
        assertFalse(titles.contains(pubs.getString(R.string.pubs_watchtowers_title)));
    }

    @Test
    public void filesAndNotificationsSettingsAreStoredWhereTheirReadersLook() {
        PLAndroidActivity home = HomeScreen.launch();

        PreferenceFragment files = HomeScreen.openSettings(home, 1);
        ListPreference defaultBible = (ListPreference) files.findPreference("default_bible_feature");
        defaultBible.setValue("plab");
        // The value is stored under the key with the UI language, en here, appended, and the
        // summary shows the chosen entry's label.
        assertEquals("plab", prefs.getString("default_bible_featureen", null));
        assertEquals(defaultBible.getEntries()[defaultBible.findIndexOfValue("plab")], defaultBible.getSummary());

        PreferenceFragment notifications = HomeScreen.openSettings(home, 3);
        HomeScreen.tapPreference(notifications, "dt_notifs_time");
        TimePickerFragment picker = (TimePickerFragment) notifications.getFragmentManager().findFragmentByTag("timePicker");
        // onTimeSet is called directly with a null view; the time is stored as milliseconds, whose
        // hour and minute are read back through a Calendar.
        picker.onTimeSet(null, 7, 15);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(prefs.getLong("dt_notifs_time", 0));
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, time.get(Calendar.MINUTE));
        assertEquals("07:15", notifications.findPreference("dt_notifs_time").getSummary());
        // Setting the time starts the daily text service with calledFromSettings set.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DailyTextNotificationService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("calledFromSettings", false));
    }

    @Test
    public void aNewIntentOpensItsScreenAndATimePickedAfterTheScreenTurnsIsStored() {
        PLAndroidActivity home = HomeScreen.launch();
        shadowOf(home).clickMenuItem(R.id.show_settings);
        // Settings are opened for a result, which the display test later passes back to the home.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup();
        settings.newIntent(new Intent(home, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NotificationsSettingsFragment.class.getName()));
        // Pending fragment transactions are run so that the fragment named in the new intent is
        // attached before the search.
        settings.get().getFragmentManager().executePendingTransactions();
        NotificationsSettingsFragment notifications = null;
        // If several matching fragments are attached, the loop keeps the last one.
        for (android.app.Fragment fragment : settings.get().getFragmentManager().getFragments()) {
            if (fragment instanceof NotificationsSettingsFragment) {
                notifications = (NotificationsSettingsFragment) fragment;
            }
        }
        HomeScreen.tapPreference(notifications, "dt_notifs_time");

        // After recreation the picker must be found again by its tag, and a time set on it must
        // still be stored.
        settings.recreate();
        ShadowLooper.idleMainLooper();
        ((TimePickerFragment) settings.get().getFragmentManager().findFragmentByTag("timePicker")).onTimeSet(null, 7, 15);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(prefs.getLong("dt_notifs_time", 0));
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, time.get(Calendar.MINUTE));
    }

    @Test
    public void displaySettingsOrientationAndMenuTypeApplyToTheHome() {
        ActivityController<PLAndroidActivity> home = HomeScreen.start();
        PreferenceFragment display = HomeScreen.openSettings(home.get(), 0);
        ((ListPreference) display.findPreference("hmenutypelist")).setValue("list");
        ((ListPreference) display.findPreference("ScreenOrientation")).setValue("0");
        // Changing the orientation finishes the settings screen and starts it again on the display
        // screen.
        assertTrue(display.getActivity().isFinishing());
        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UiSettingsFragment.class.getName(), restarted.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restarted).setup().get();

        // The restarted screen's result code is handed back to the home under OPEN_SETTINGS, as
        // the system would do on return.
        shadowOf(home.get()).callOnActivityResult(PlandroidApp.OPEN_SETTINGS, shadowOf(again).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        // Orientation value 0 gives sensor landscape, and menu type list gives an expandable list
        // on the home.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, home.get().getRequestedOrientation());
        assertTrue(home.get().findViewById(R.id.mainFeaturesList) instanceof ExpandableListView);
    }
}
