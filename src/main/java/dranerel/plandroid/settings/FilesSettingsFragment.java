package dranerel.plandroid.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.DocumentFileIO;

/**
 * This Fragment implements the settings 
 * regarding Files and Storage
 */
@SuppressLint("InlinedApi")
public class FilesSettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener
{
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.files_settings);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
	super.onActivityCreated(savedInstanceState);

	SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

	/*
	 * we set the Summary of ExternalParentAppDirectoryUri 
	 * preference's item to the path chosen by the user
	 * if he did it before, so that he is informed
	 * of his choice
	 */
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	{
	    // The directory chooser is wired up only from Lollipop on; below that the preference gets
	    // no click listener.
	    String pref = prefs.getString("ExternalParentAppDirectoryUri", "");
	    Preference externalFeatureUriPref = findPreference("ExternalParentAppDirectoryUri");
	    // An empty string means the user never picked a directory, so the summary from the XML
	    // stays.
	    if (! "".equals(pref))
	    {
		externalFeatureUriPref.setSummary(pref);
	    }

	    externalFeatureUriPref.setOnPreferenceClickListener(
		    new OnPreferenceClickListener()
		    {

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
			    DocumentFileIO.triggerStorageAccessFramework(FilesSettingsFragment.this);
			    // Returning true marks the click as handled.
			    return true;
			}
		    });
	}

	/*
	 * here we want to show just the name of the feature the user set
	 * as default instead of the name of the key of that feature
	 */
	ListPreference listPref = (ListPreference) findPreference("default_bible_feature");
	// getEntry gives the display label of the stored value rather than its key, and null when the
	// value matches no entry.
	listPref.setSummary(listPref.getEntry());
    }

    /*
     * (non-Javadoc)
     * 
     * this method handles the user's feedback after performing an action
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);

	if (resultCode == Activity.RESULT_OK)
	{
	    if (data == null)
	    {
		return;
	    }

	    // Only request code 42 is handled here, the same code SettingsActivity.onActivityResult
	    // handles; getActivity() is null once the fragment is detached, and persisting needs a
	    // Context.
	    if (requestCode == DocumentFileIO.REQUEST_CODE_STORAGE_ACCESS && getActivity() != null)
	    {
		DocumentFileIO.persistentlyStoreExternalLocationPref(getActivity(), data);

		/*
		 * update Summary texts
		 */
		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

		// The stored value is read back after persisting so that the summary shows what was
		// actually saved; an empty string means nothing was stored and the summary is left
		// unchanged.
		String pref = prefs.getString("ExternalParentAppDirectoryUri", "");
		Preference externalFeatureUriPref = findPreference("ExternalParentAppDirectoryUri");
		if (! "".equals(pref))
		{
		    externalFeatureUriPref.setSummary(pref);
		}
	    }
	}

    }
 
    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
	// findPreference returns null for keys not on this screen; instanceof is false for null, so
	// those keys skip the summary update.
	Preference pref = findPreference(key);
	if (pref instanceof ListPreference)
	{
	    ListPreference listPref = (ListPreference) pref;
	    listPref.setSummary(listPref.getEntry());
	}

	if (key.equals("default_bible_feature"))
	{
	    /*
	     * the Bible feature set as default is also stored
	     * under a key specific to the current language code
	     */

	    String defaultFeatureKey = sharedPreferences.getString("default_bible_feature", 
		    	PlandroidApp.getDefaultValueForPreference("default_bible_feature", null));
	    
	    // With language "en" the extra key is "default_bible_featureen", so each language keeps
	    // its own default feature.
	    String languageCode = getResources().getConfiguration().locale.getLanguage();

	    SharedPreferences.Editor sPrefsEditor = sharedPreferences.edit();
	    sPrefsEditor.putString("default_bible_feature"+languageCode, defaultFeatureKey);
	    // commit writes synchronously and fires this listener again with the language-suffixed
	    // key, which has no Preference on this screen, so it matches no branch below.
	    sPrefsEditor.commit();
	}
	else if (key.equals("ExternalParentAppDirectoryUri"))
	{
	    /*
	     * update Summary text
	     */
	    pref.setSummary(sharedPreferences.getString(key, ""));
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
