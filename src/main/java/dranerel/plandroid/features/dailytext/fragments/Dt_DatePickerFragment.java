/*
 * Date picker dialog that forwards the chosen date to its host activity through TaskCallbacks.
 */
package dranerel.plandroid.features.dailytext.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.DatePicker;

import dranerel.plandroid.DatePickerFragment;

public class Dt_DatePickerFragment extends DatePickerFragment {

	private TaskCallbacks mCallbacks;



	public static Dt_DatePickerFragment newInstance(){
		Dt_DatePickerFragment fragment = new Dt_DatePickerFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TaskCallbacks, otherwise this cast throws
		// ClassCastException.
		mCallbacks = (TaskCallbacks) activity;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The month is passed on unchanged, zero-based as DatePicker reports it.
		if(mCallbacks != null) {
			mCallbacks.onDateSet(view, year, month, day);
		}
	}

	public interface TaskCallbacks {
		void onDateSet(DatePicker view, int year, int month, int day);
	}
}
