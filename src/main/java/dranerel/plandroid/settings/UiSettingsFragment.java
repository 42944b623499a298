/*
 * Shows the display settings screen from a preference XML and reacts to edits of its list
 * preferences while the fragment is resumed. onActivityCreated records the stored theme, language
 * and orientation, applies the theme to the host activity and fills each list summary with its
 * chosen entry. onResume and onPause bracket the period in which onSharedPreferenceChanged is
 * registered. A language or theme change to a new value, or any orientation change, relaunches
 * SettingsActivity on this fragment alone and finishes the current one, so the new fragment reads
 * the fresh values.
 */
package dranerel.plandroid.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.Locale;

import dranerel.plandroid.IntentHelper;
import dranerel.plandroid.LocalizationHelper;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/**
 * UI settings fragment.
 * For changing various ui settings like: language, theme, etc.
 */
public class UiSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Theme and language captured in onActivityCreated; onSharedPreferenceChanged compares new
     * values against these, so saving the same choice again does not relaunch the screen.
     */
    private String currentTheme;
    private String currentLanguage;
    /**
     * Last known orientation value; it starts at the same "10" default used when reading the
     * preference and is overwritten on create and on every orientation change.
     */
    String currentScreenOrientation = "10";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load preferences
        addPreferencesFromResource(R.xml.display_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Save initial values
        SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        currentScreenOrientation = sharedPrefs.getString("ScreenOrientation", "10");
        currentTheme = sharedPrefs.getString("themeSettings", "light");
        // Any stored theme value other than "light" selects the dark style.
        if (currentTheme.equals("light")) {
            getActivity().setTheme(R.style.AppLightTheme);
        } else {
            getActivity().setTheme(R.style.AppDarkTheme);
        }
        currentLanguage = sharedPrefs.getString("uilanguageslist", "en");

        // Init list preferences summaries
        ListPreference hmenuTypelp = (ListPreference) findPreference("hmenutypelist");
        // A ListPreference does not show its chosen entry by itself, so each summary is set to the
        // entry for the stored value; onSharedPreferenceChanged keeps it current afterwards.
        hmenuTypelp.setSummary(hmenuTypelp.getEntry());
        ListPreference interfaceLanguageslp = (ListPreference) findPreference("uilanguageslist");
        interfaceLanguageslp.setSummary(interfaceLanguageslp.getEntry());
        ListPreference themelp = (ListPreference) findPreference("themeSettings");
        themelp.setSummary(themelp.getEntry());
        ListPreference screenOrientationlp = (ListPreference) findPreference("ScreenOrientation");
        screenOrientationlp.setSummary(screenOrientationlp.getEntry());

        // Handle clicks on the background image option
        Preference customPref = findPreference("app_main_background");
        // The handler reads the boolean stored under the option's own key to decide between
        // launching an image picker and switching the background image off.
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences customSharedPreference = getPreferenceScreen()
                        .getSharedPreferences();
                boolean useAppBackground = customSharedPreference
                        .getBoolean("app_main_background", false);
                if (useAppBackground) {
                    // Before KitKat the picker is launched with GALLERY_INTENT_CALLED and a title
                    // argument; from KitKat on it uses GALLERY_KITKAT_INTENT_CALLED, so the
                    // activity's result handling can tell the two paths apart.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent();
                        intent.setType("image/jpeg");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        IntentHelper.startActivityForResultInActivity(getActivity(), intent, SettingsActivity.GALLERY_INTENT_CALLED,
                                true, getString(R.string.settings_app_background_title));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/jpeg");
                        IntentHelper.startActivityForResultInActivity(getActivity(), intent, SettingsActivity.GALLERY_KITKAT_INTENT_CALLED,
                                false, null);
                    }
                    // Returning true marks the click as handled here.
                    return true;
                } else {
                    // Let's not use a background image anymore
                    // But preserve the path anyway
                    SharedPreferences.Editor editor = customSharedPreference.edit();
                    // Only the bkImageChanged flag is reset; the stored image path is left
                    // untouched.
                    editor.putBoolean("bkImageChanged", false);
                    editor.commit();
                    return false;
                }
            }
        });
    }

    /**
     * Called for every shared-preference write while the fragment is resumed. Language and theme
     * relaunch only when the new value differs from the one captured at creation, while
     * orientation relaunches on any write. The summary update at the end runs for every key, even
     * after a relaunch has been requested.
     */
    public void onSharedPreferenceChanged(SharedPreferences sPrefs, String key) {
        final Activity activity = getActivity();
        if (key.equals("uilanguageslist")) {
            String liveLanguage = sPrefs.getString("uilanguageslist", "en");
            if (!liveLanguage.equals(currentLanguage)) {
                Resources resources = getResources();
                Configuration conf = resources.getConfiguration();
                // The locale built from the stored code is pushed into the resource configuration
                // before the relaunch, so the recreated screen loads strings for it.
                Locale locale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(liveLanguage);
                conf.locale = locale;
                resources.updateConfiguration(conf, resources.getDisplayMetrics());

                // Restart fragment
                activity.overridePendingTransition(0, 0);
                Intent refresh = new Intent(activity.getApplicationContext(),
                        SettingsActivity.class);
                refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // CLEAR_TOP together with the fragment-name and no-headers extras reopens
                // SettingsActivity directly on this fragment instead of its header list.
                refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                refresh.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, UiSettingsFragment.class
                        .getName());
                refresh.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(refresh);
                activity.overridePendingTransition(0, 0);
                // Finishing the old activity leaves only the relaunched one, whose fragment
                // re-reads the current values in onActivityCreated.
                activity.finish();
            }
        } else if (key.equals("themeSettings")) {
            String liveTheme = sPrefs.getString("themeSettings", "light");
            if (!liveTheme.equals(currentTheme)) {
                // The theme is applied app-wide through PlandroidApp first; the new fragment's
                // onActivityCreated then sets the matching style on its own activity.
                PlandroidApp.applyPreferedTheme(liveTheme);

                // Restart fragment
                activity.overridePendingTransition(0, 0);
                Intent refresh = new Intent(activity.getApplicationContext(),
                        SettingsActivity.class);
                refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                refresh.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, UiSettingsFragment.class
                        .getName());
                refresh.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(refresh);
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        } else if (key.equals("ScreenOrientation")) {
            String liveOrientation = sPrefs.getString("ScreenOrientation", "10");
            // No comparison here: every write to this key relaunches the screen.
            currentScreenOrientation = liveOrientation;

            // Restart fragment
            activity.overridePendingTransition(0, 0);
            Intent refresh = new Intent(activity.getApplicationContext(), SettingsActivity.class);
            refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            refresh.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, UiSettingsFragment.class
                    .getName());
            refresh.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(refresh);
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }

        // Adjust list preference summary
        Preference pref = findPreference(key);
        // findPreference returns null for keys not on this screen, which fails the instanceof
        // test, so those keys are skipped.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so changes made while the
        // fragment is not resumed cause no relaunch.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

}
