package dranerel.plandroid.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/**
 * This Fragment implements the settings
 * regarding the features: public clouds, publication
 * categories, files filters and Bible options
 */
public class FeaturesSettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener
{

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.features_settings);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
	super.onActivityCreated(savedInstanceState);

	/*
	 * here we want to show the names of the chosen
	 * values instead of their keys
	 */
	ListPreference cloudsListPref = (ListPreference) findPreference("publicCloudsSettings");
	cloudsListPref.setSummary(cloudsListPref.getEntry());
	ListPreference filtersListPref = (ListPreference) findPreference("filesFilterslist");
	filtersListPref.setSummary(filtersListPref.getEntry());
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
	Preference pref = findPreference(key);
	if (pref instanceof ListPreference)
	{
	    ListPreference listPref = (ListPreference) pref;
	    listPref.setSummary(listPref.getEntry());
	}

	if (key.equals("publicCloudsSettings") || key.equals("showDefaultPublicCloudOnly"))
	{
	    /*
	     * the home features list shows the public clouds
	     * so it has to be built again
	     */
	    PlandroidApp.loadFeaturesList(true);
	}
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
	super.onPause();
	// Unregister the listener whenever a key changes
	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
	super.onResume();
	// Set up a listener whenever a key changes
	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

}
