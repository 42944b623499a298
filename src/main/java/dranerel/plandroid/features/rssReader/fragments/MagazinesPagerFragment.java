/*
 * Shows a ViewPager whose adapter is built from a map of magazine lists, and keeps the selected
 * page across recreation. newInstance puts the map on the instance and the start page in the
 * arguments. onCreate falls back to the application's map when the field is empty, and takes the
 * page from saved state before the arguments. onActivityCreated needs the view from onCreateView:
 * it builds the adapter, restores the page and sends each later page change to the listener cast
 * in onAttach. onSaveInstanceState writes back the page last selected.
 */
package dranerel.plandroid.features.rssReader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.adapters.MagazinesPagerAdapter;

/**
 * Pages through the magazine groups (w, ws, wp, g), one issues list per group, and reports page
 * changes to the host activity.
 */
public class MagazinesPagerFragment extends Fragment {

	View magazinesPagerView;
	ViewPager myMagazinesPager;
	OnRssMagazineSelectedListener mListener;
	/**
	 * Kept out of the arguments: magazines carry their cover bitmaps. A recreated fragment reads
	 * the map the application holds.
	 */
	HashMap<String, ArrayList<JwMagazine>> magazinesMap;
	MagazinesPagerAdapter myMagazinesPagerAdpt;
	/**
	 * Index of the shown page. onCreate sets it from saved state or arguments, and each page
	 * selection updates it, so onSaveInstanceState always stores the latest one.
	 */
	private int currentItemPosition;

	public MagazinesPagerFragment() {

	}

	/**
	 * Only the position goes into the Bundle, under the same key that onSaveInstanceState uses, so
	 * onCreate reads both sources the same way.
	 */
	public static MagazinesPagerFragment newInstance(HashMap<String, ArrayList<JwMagazine>> magazinesMap, int currentPosition) {
		MagazinesPagerFragment fragment = new MagazinesPagerFragment();
		fragment.magazinesMap = magazinesMap;
		Bundle args = new Bundle();
		args.putInt("currentItemPosition", currentPosition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (magazinesMap == null) {
			magazinesMap = PlandroidApp.getMagazinesMap();
		}
		// Saved state wins over the arguments. If the fragment started on page 0 and the user
		// moved to page 2 before a rotation, page 2 is restored.
		if (savedInstanceState != null) {
			currentItemPosition = savedInstanceState.getInt("currentItemPosition");
		} else {
			currentItemPosition = getArguments().getInt("currentItemPosition", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		magazinesPagerView = inflater.inflate(R.layout.pager_magazines_layout, container, false);
		return magazinesPagerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The child fragment manager keeps the issues lists nested inside this fragment.
		myMagazinesPagerAdpt = new MagazinesPagerAdapter(getChildFragmentManager(), magazinesMap);
		myMagazinesPager = (ViewPager) magazinesPagerView.findViewById(R.id.magazinePager);
		myMagazinesPager.setAdapter(myMagazinesPagerAdpt);

		myMagazinesPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItemPosition = position;
				mListener.onRssMagazineSelected(position);
			}
		});

		// Runs after setAdapter, since the index refers to the adapter's pages.
		myMagazinesPager.setCurrentItem(currentItemPosition);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the interface. If it does not, the cast fails and
			// is rethrown with a message naming the activity.
			mListener = (OnRssMagazineSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRssMagazineSelectedListener");
		}
	}

	public interface OnRssMagazineSelectedListener {

		public void onRssMagazineSelected(int position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentItemPosition", currentItemPosition);
	}
}
