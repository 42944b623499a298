package dranerel.plandroid.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A DialogFragment that implements the
 * time picker dialog of the Notifications settings
 * representing the time of the day
 * when the daily text notification will appear
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
    /**
     * A callback interface that the parent PreferenceFragment
     * of this Fragment must implement
     */
    public interface TimeCallbacks
    {
	/*
	 * here we define the contract between 
	 * this DialogFragment and the 
	 * NotificationsSettingsFragment
	 */
	public void onTimeSet(int hourOfDay, int minute);
    }

    /*
     * the listener to communicate with
     */
    private TimeCallbacks mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
	// A picker recreated after the screen turned gets its parent back from the target fragment.
	if (mListener == null)
	    setParentPreferenceFragment((PreferenceFragment) getTargetFragment());
	// Use the current time as the default values for the picker
	final Calendar c = Calendar.getInstance();
	// The picker opens at the current time, not at the stored notification time.
	int hour = c.get(Calendar.HOUR_OF_DAY);
	int minute = c.get(Calendar.MINUTE);

	// Create a new instance of TimePickerDialog and return it
	return new TimePickerDialog(getActivity(), this, hour, minute,
		DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
	// mListener is set by setParentPreferenceFragment, before the dialog is shown or when it is
	// recreated.
	mListener.onTimeSet(hourOfDay, minute);
    }
    
    /**
     * 
     * This is an extra method to be called
     * when creating a new instance of this DialogFragment
     * from NotificationsSettingsFragment
     * which is the parent PreferenceFragment
     * this is a circular reference
     * 
     * @param prefFragment the parent PreferenceFragment, 
     * which is the NotificationsSettingsFragment
     */
    public void setParentPreferenceFragment(PreferenceFragment prefFragment)
    {
	try
	{
	    // The cast is the only check that the parent implements TimeCallbacks; the rethrown
	    // exception names the fragment.
	    mListener = (TimeCallbacks) prefFragment;
	    setTargetFragment(prefFragment, 0);
	}
	catch (ClassCastException e)
	{
	    throw new ClassCastException(prefFragment.toString() + " must implement TimePickerFragment.TimeCallbacks");
	}
    }
}
