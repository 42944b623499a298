/*
 * Settings screen for the user's data, whose preferences open other screens instead of storing
 * values: one opens Google sign-in, one opens highlights extraction, and one opens a system file
 * picker. The picker's result is delivered to the hosting activity under a request code that
 * depends on the Android version.
 */
package dranerel.plandroid.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import dranerel.plandroid.IntentHelper;
import dranerel.plandroid.NewGoogleSignInActivity;
import dranerel.plandroid.R;

/**
 * This Fragment implements the settings
 * regarding the user's data: Google Drive sync,
 * highlights export and import, errors log
 */
public class DataSettingsFragment extends PreferenceFragment
{

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// The preferences must be loaded here before onActivityCreated looks them up by key; a key
	// missing from data_settings gives a null preference there and a crash.
	addPreferencesFromResource(R.xml.data_settings);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
	super.onActivityCreated(savedInstanceState);

	findPreference("driveSync").setOnPreferenceClickListener(new OnPreferenceClickListener()
	{
	    @Override
	    public boolean onPreferenceClick(Preference preference)
	    {
		startActivity(new Intent(getActivity(), NewGoogleSignInActivity.class));
		// Returning true marks the click as handled.
		return true;
	    }
	});

	findPreference("exportHighlights").setOnPreferenceClickListener(new OnPreferenceClickListener()
	{
	    @Override
	    public boolean onPreferenceClick(Preference preference)
	    {
		startActivity(new Intent(getActivity(), ExtractHighlightsActivity.class));
		return true;
	    }
	});

	/*
	 * the chosen .plahl file comes back to the SettingsActivity
	 * which copies it and imports its highlights
	 */
	findPreference("importHighlightsFile").setOnPreferenceClickListener(new OnPreferenceClickListener()
	{
	    @Override
	    public boolean onPreferenceClick(Preference preference)
	    {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any MIME type is accepted, so the file can be picked whatever type its provider reports.
		intent.setType("*/*");
		// Before KitKat and from KitKat on, the request uses different codes, so SettingsActivity
		// can tell which path produced the result; only the older path passes a label.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
		    IntentHelper.startActivityForResultInActivity(getActivity(), intent,
			    SettingsActivity.IMPORT_HL_INTENT_CALLED, true, getString(R.string.import_file_label));
		}
		else
		{
		    IntentHelper.startActivityForResultInActivity(getActivity(), intent,
			    SettingsActivity.IMPORT_HL_KITKAT_INTENT_CALLED, false, null);
		}
		return true;
	    }
	});
    }

}
