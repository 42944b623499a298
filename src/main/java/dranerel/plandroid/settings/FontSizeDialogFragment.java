package dranerel.plandroid.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/**
 * A DialogFragment that implements the
 * Font size dialog
 * 
 */
public class FontSizeDialogFragment extends DialogFragment
{
    /**
     * A callback interface that all activities containing 
     * this Fragment must implement
     */
    public interface OnFontSizeChangedListener
    {
	public void OnFontSizeChanged(int fontSize);
    }

    /*
     * a flag indicating if we are going to save the fontSize in the 
     * SharedPreferences as Web or not Web text size
     */
    boolean isWebView;

    /*
     * the current fontSize
     */
    int currentFontSize = 12;

    /*
     * the fontSize preview text view
     */
    TextView tView;

    /*
     * a 'sign' indicating if the fontSize has been changed
     * by the user or not
     */
    boolean fontSizeHasChanged;

    /*
     * an instance of SharedPreferences
     */
    SharedPreferences prefs;

    /*
     * the reference to the activity holding the fontSize settings
     * in order to communicate about changes to the user selection 
     * of font size
     */
    OnFontSizeChangedListener mListener;

    /**
     * Create a new instance of FontSizeDialogFragment
     */
    public static FontSizeDialogFragment newInstance(boolean isWebView)
    {
	FontSizeDialogFragment fragment = new FontSizeDialogFragment();

	Bundle args = new Bundle();
	args.putBoolean("isWebView", isWebView);
	fragment.setArguments(args);

	return fragment;
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity)
    {
	super.onAttach(activity);
	/*
	 * This makes sure that the container activity has implemented
	 * the callback interface. If not, it throws an exception
	 */
	try
	{
	    // The cast is the only check that the host activity implements the callback; the rethrown
	    // exception names the activity.
	    mListener = (OnFontSizeChangedListener) activity;
	}
	catch (ClassCastException e)
	{
	    throw new ClassCastException(activity.toString() + " must implement OnFontSizeChangedListener");
	}	  
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// Theme_Holo_Dialog exists only from API 11, so API 10 and below use the older dialog theme.
	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
	{
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
	}
	else
	{
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState)
    {
	// Arguments come from newInstance; a fragment built with the plain constructor has no
	// arguments here.
	isWebView = getArguments().getBoolean("isWebView");
	prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());	

	View fontSizeView = inflater.inflate(R.layout.fontsize_dialog_layout, container, false);

	SeekBar fontSizeSlider = (SeekBar)fontSizeView.findViewById(R.id.fontsize_SeekBar);

	if (isWebView)
	{
	    // 16, the size the pages show when no size has been stored yet.
	    currentFontSize = prefs.getInt("webTextSizePref", 16);
	    fontSizeSlider.setMax(56);
	}
	else
	{
	    currentFontSize = prefs.getInt("textSizePref", 16);
	    fontSizeSlider.setMax(36);
	}

	tView = (TextView)fontSizeView.findViewById(R.id.fontsize_Text);

	tView.setText(String.valueOf(currentFontSize));
	// Setting the progress in code reports fromUser as false, so opening the dialog never counts
	// as a change.
	fontSizeSlider.setProgress(currentFontSize);

	/*
	 * set an OnSeekBarChangeListener to handle changes in the user selection of Font Size
	 */
	fontSizeSlider.setOnSeekBarChangeListener(myListener);

	return fontSizeView;
    }

    /**
     * An OnSeekBarChangeListener to handle the user selection of Font Size
     */
    private final SeekBar.OnSeekBarChangeListener myListener = new SeekBar.OnSeekBarChangeListener()
    {
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
		boolean fromUser)
	{
	    if (fromUser)
	    {
		if (isWebView)
		{
		    // A SeekBar starts at 0, so positions below 12 are ignored: the label, the stored size
		    // and currentFontSize keep the last accepted value while the thumb sits lower. The
		    // upper bound matches setMax (56 here, 36 below).
		    if (progress >= 12 && progress <= 56)
		    {
			if (tView != null)
			{
			    tView.setText(String.valueOf(progress));
			}

			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("webTextSizePref", progress);
			// Every accepted slider step is stored at once, so the new size persists even without
			// an explicit confirm.
			prefsEditor.apply();

			fontSizeHasChanged = true;
			currentFontSize = progress;			
		    }
		}
		else
		{
		    if (progress >= 12 && progress <= 36)
		    {
			if (tView != null)
			{
			    tView.setText(String.valueOf(progress));
			}

			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("textSizePref", progress);
			prefsEditor.apply();

			fontSizeHasChanged = true;
			currentFontSize = progress;			
		    }
		}
	    }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}
    };

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface d)
    {
	super.onDismiss(d);
	// The activity is told only once, at dismissal, and only if the user moved the slider into
	// range; it receives the last accepted size.
	if (fontSizeHasChanged)
	{
	    mListener.OnFontSizeChanged(currentFontSize);
	}
    }
}
