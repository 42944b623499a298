package dranerel.plandroid.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.settings.TimePickerFragment.TimeCallbacks;

/**
 * A class representing the Notifications settings fragment
 */
public class NotificationsSettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener, TimeCallbacks
{
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	addPreferencesFromResource(R.xml.notifications_settings);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     * 
     * we use this method to show in Summary text the time chosen by the user
     * for the daily text notification
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
	super.onActivityCreated(savedInstanceState);

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

	Calendar cal = Calendar.getInstance();
	// With nothing stored, the default is today at 08:30 (seconds taken from now).
	cal.set(Calendar.HOUR_OF_DAY , 8);
	cal.set(Calendar.MINUTE , 30);

	/*
	 * retrieving the settings from SharedPreferences
	 */
	boolean inNotifchecked = prefs.getBoolean("in_notifs", true);
	long dtNotifTime = prefs.getLong("dt_notifs_time", cal.getTimeInMillis());
	boolean dtNotifchecked = prefs.getBoolean("dt_notifs", true);

	// Only hour and minute of the stored millis are displayed; the date part is ignored.
	cal.setTimeInMillis(dtNotifTime);
	/*
	 * we have set the time default format to "HH:mm"
	 * (24 hour format, so that we avoid "A" and "P" characters for AM & PM)
	 * so we have to copy that here
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	// get a reference to the timePicker dialog Preference's object
	Preference timePickerPref = findPreference("dt_notifs_time");
	// get a reference to the daily text notification Preference's object
	Preference dWordPref = findPreference("dt_notifs");

	// We update the Summary text of the timePickerPref
	timePickerPref.setSummary(formatter.format(cal.getTime()));
	// set a OnPreferenceClickListener to it
	timePickerPref.setOnPreferenceClickListener(prefListener);

	/*
	 * we disable the Daily text notification preferences
	 * when the user has unselected the in_notifs preference
	 */    
	dWordPref.setEnabled(inNotifchecked);
	// The time picker is usable only when both switches are on; & on two booleans gives the same
	// result as && here.
	timePickerPref.setEnabled(inNotifchecked & dtNotifchecked);
    }

    /*
     * (non-Javadoc)
     * Android doc
     * called when a Preference has been clicked.
     */
    private final Preference.OnPreferenceClickListener prefListener = new Preference.OnPreferenceClickListener()
    {
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
	    showTimePickerDialog();
	    return true;
	}
    };

    /**
     * show the time picker dialog since the user has clicked
     * on the notification time of daily text preference
     */
    public void showTimePickerDialog()
    {
	TimePickerFragment newFragment = new TimePickerFragment();
	newFragment.setParentPreferenceFragment(this);
	// The parent must be set before show, because the dialog reaches this fragment's onTimeSet
	// only through that reference.
	newFragment.show(getFragmentManager(), "timePicker");
    }

    /*
     * (non-Javadoc)
     * 
     * Here we implement the behavior wanted
     * when a shared preference changes
     * 
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
	// Keys not on this screen give null, which fails instanceof and skips the summary update.
	Preference pref = findPreference(key);
	if (pref instanceof ListPreference)
	{
	    ListPreference listPref = (ListPreference) pref;
	    listPref.setSummary(listPref.getEntry());
	}

	/*
	 * on the basis of the changing shared preference
	 * we implement a specific behavior
	 */
	if (key.equals("dt_notifs_time"))
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

	    Calendar cal = Calendar.getInstance();
	    // This default is the current time, not the 08:30 used in onActivityCreated.
	    long dtNotifTime = prefs.getLong("dt_notifs_time", System.currentTimeMillis());
	    cal.setTimeInMillis(dtNotifTime);
	    /*
	     * we have set the time default format to "HH:mm"
	     * (24 hour format, so that we avoid "A" and "P" characters for AM & PM)
	     * so we have to copy that here
	     */
	    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	    // We update the Summary text of the timePickerPref
	    pref.setSummary(formatter.format(cal.getTime()));

	    /*
	     * since the time chosen by the user for the daily text notification has changed,
	     * we start the daily text notification service again
	     */
	    startDailyTextNotificationService(getActivity());
	}
	else if (key.equals("dt_notifs"))
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

	    boolean dtNotifchecked = prefs.getBoolean("dt_notifs", true);

	    // The service is restarted only when the switch is turned on; turning it off makes no call
	    // here.
	    findPreference("dt_notifs_time").setEnabled(dtNotifchecked);
	    if (dtNotifchecked)
	    {
		startDailyTextNotificationService(getActivity());
	    }
	}
	else if (key.equals("in_notifs"))
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

	    boolean inNotifchecked = prefs.getBoolean("in_notifs", true);
	    boolean dtNotifchecked = prefs.getBoolean("dt_notifs", true);
	    Preference dWordPref = findPreference("dt_notifs");
	    Preference timePickerPref = findPreference("dt_notifs_time");

	    dWordPref.setEnabled(inNotifchecked);
	    timePickerPref.setEnabled(inNotifchecked & dtNotifchecked);
	    // Enabling in_notifs restarts the service only if the daily text switch is also on.
	    if (inNotifchecked & dtNotifchecked)
	    {
		startDailyTextNotificationService(getActivity());
	    }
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

    /*
     * (non-Javadoc)
     * @see dranerel.plandroid.settings.TimePickerFragment.TimeCallbacks#onTimeSet(int, int)
     * 
     * this is our contract between this fragment and TimePickerFragment
     * When TimePickerFragment informs the fragment of how it was
     * dismissed, it calls this method with the hour and minute
     * information that we finally save on the SharedPreferences 
     * to be used for the daily text notification
     * 
     */
    @Override
    public void onTimeSet(int hourOfDay, int minute)
    {
	// create a Calendar instance
	Calendar cal = Calendar.getInstance();

	// Only hour and minute are replaced; date, seconds and milliseconds stay those of now, so
	// picking 07:15 at 14:02:37 stores today at 07:15:37.
	cal.set(Calendar.HOUR_OF_DAY , hourOfDay);
	cal.set(Calendar.MINUTE , minute);

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

	// Store the time in milliseconds
	Editor prefsEditor = prefs.edit();
	prefsEditor.putLong("dt_notifs_time", cal.getTimeInMillis());
	// While this fragment is resumed, the commit fires onSharedPreferenceChanged with
	// "dt_notifs_time", which refreshes the summary and restarts the notification service.
	prefsEditor.commit();
    }

    /*
     * start the daily text notification service 
     * when the settings have been changed by the user
     */
    private void startDailyTextNotificationService(Context ctx)
    {
	/*
	 * the parameter "calledFromSettings" set to true
	 * tells the service that it was started from the settings
	 */
	Bundle b = new Bundle();
	// The service reads this flag to know that it was started from the settings.
	b.putBoolean("calledFromSettings", true);
	PlandroidApp.startDailyTextNotificationService(ctx, b);
    } 
}
