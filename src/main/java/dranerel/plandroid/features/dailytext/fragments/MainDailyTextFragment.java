/*
 * Holds a ViewPager of daily-text readers, with page index equal to day of month minus one, and
 * opens it at the day of the given date. newInstance stores the arguments, and onCreate reads them
 * back. Once the activity exists, the text size is read from preferences and one of two adapters
 * is chosen. A daily-text file path selects the file-based adapter; otherwise an EPUB adapter is
 * built over the spine list. Each page change goes to the host through
 * OnDailyTextPageSelectedListener, and goBack routes back navigation to the visible EPUB reader.
 */
package dranerel.plandroid.features.dailytext.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.OpfManifestItem;
import dranerel.plandroid.features.dailytext.Month;
import dranerel.plandroid.features.dailytext.adapters.DailyTextReadersPagerAdapter;
import dranerel.plandroid.features.dailytext.adapters.Dt_EpubReadersPagerAdapter;

public class MainDailyTextFragment extends Fragment {
	
	private Dt_EpubReadersPagerAdapter myDailyTextEpubReadersPagerAdapter;
	private ViewPager myDailyTextPager;
	private int currentWebTextSize = 12;
	private View mainDtView;
	private int itemIndex;
	private Date aDate;
	private ArrayList<OpfManifestItem> spineList;
	private String fileType;
	private String epubIdentifier;
	private String dtFilePath;
	private ArrayList<Month> dtMonthsList;
	
	/**
	 * date and selectedPosition must be non-null: the first is read for its time and the second is
	 * unboxed. A non-null path chooses the file mode; otherwise the EPUB identifier and spine list
	 * are used.
	 */
	public static MainDailyTextFragment newInstance(Date date, Integer selectedPosition, String epubId, String dailyTextPath, ArrayList<Month> dailyTextMonths, ArrayList<OpfManifestItem> spineList) {
		MainDailyTextFragment mtf = new MainDailyTextFragment();

		Bundle args = new Bundle();
		args.putLong("aDate", date.getTime());
		args.putInt("itemIndex", selectedPosition);
		args.putString("epubIdentifier", epubId);
		args.putString("dtFilePath", dailyTextPath);
		args.putParcelableArrayList("dtMonthsList", dailyTextMonths);
		args.putParcelableArrayList("spineList", spineList);
		
		
		mtf.setArguments(args);
		return mtf;
	}
	
    // Container Activity must implement this interface
	OnDailyTextPageSelectedListener mListener;
    /**
     * Receives the index of the page that became selected, which is the day of month minus one.
     */
    public interface OnDailyTextPageSelectedListener {
    	public void onDailyTextPageSelected(int position);
    }	

	/**
	 * A host that does not implement the listener fails here with a ClassCastException naming it,
	 * rather than at the first page change.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
        try {
            mListener = (OnDailyTextPageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDailyTextPageSelectedListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The date is rebuilt from the epoch milliseconds stored in newInstance.
		aDate = new Date(getArguments().getLong("aDate"));
		// Only the EPUB adapter uses this value, as its start month index.
		itemIndex = getArguments().getInt("itemIndex");
		epubIdentifier = getArguments().getString("epubIdentifier");
		spineList = getArguments().getParcelableArrayList("spineList");
		dtFilePath = getArguments().getString("dtFilePath");
		dtMonthsList = getArguments().getParcelableArrayList("dtMonthsList");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainDtView = inflater.inflate(R.layout.dailytext_pager_layout, container, false);
		return mainDtView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // The stored text size, or 16 if none is saved, replaces the field default and is handed
	    // to the adapter before the pager is attached.
	    currentWebTextSize = prefs.getInt("webTextSizePref", 16);		
		// A .plad daily text shows text views, sized as the other text readers.
		if (dtFilePath != null) {
			currentWebTextSize = prefs.getInt("textSizePref", 16);
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);
		initEpubDailyTextPager(cal, itemIndex);
	}
	
	/**
	 * Each adapter is fully configured and set before setCurrentItem, so the target page exists
	 * when the pager jumps to it.
	 */
	private void initEpubDailyTextPager(Calendar cal, int itemIndex) {
		myDailyTextPager = (ViewPager) mainDtView.findViewById(R.id.dailyTextPager);
		if (dtFilePath != null) {
			// A .plad daily text: one text reader per day of the month, read from the file.
			DailyTextReadersPagerAdapter pladReadersPagerAdapter = new DailyTextReadersPagerAdapter(this.getChildFragmentManager());
			pladReadersPagerAdapter.setCurrentDate(cal.getTime());
			pladReadersPagerAdapter.setCurrentTextSize(currentWebTextSize);
			pladReadersPagerAdapter.setDtMonthsList(dtMonthsList);
			pladReadersPagerAdapter.setDayTextFile(new File(dtFilePath));
			myDailyTextPager.setAdapter(pladReadersPagerAdapter);
		} else {
			// Only in EPUB mode is the adapter kept in a field; goBack uses that field to find the
			// visible reader.
			myDailyTextEpubReadersPagerAdapter = new Dt_EpubReadersPagerAdapter(this.getChildFragmentManager(), epubIdentifier);
			myDailyTextEpubReadersPagerAdapter.setCurrentDate(cal.getTime());
			myDailyTextEpubReadersPagerAdapter.setCurrentTextSize(currentWebTextSize);
			myDailyTextEpubReadersPagerAdapter.setSpineList(spineList);
			myDailyTextEpubReadersPagerAdapter.setStartMonthIndex(itemIndex);
			myDailyTextPager.setAdapter(myDailyTextEpubReadersPagerAdapter);
		}
		myDailyTextPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mListener.onDailyTextPageSelected(position);				
			}
		});
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Pages start at day one: on the 15th of a month the pager opens page 14.
		myDailyTextPager.setCurrentItem(day - 1);
	}
	
	/**
	 * Returns true only after stepping back, when the EPUB adapter is in use, its current reader
	 * exists and that reader has a page to return to. In file mode the adapter field is null, so
	 * it always returns false.
	 */
	public boolean goBack() {
		if(myDailyTextEpubReadersPagerAdapter != null){
			Dt_EpubReaderFragment currentFragment = (Dt_EpubReaderFragment) myDailyTextEpubReadersPagerAdapter.getCurrentFragment();
			if(currentFragment != null){
				if (currentFragment.canGoBack()) {
					currentFragment.goBack();
					return true;
				} else {
					return false;
				}
			}
			else{
				return false;				
			}
		}
		else{
			return false;
		}
	}
}
