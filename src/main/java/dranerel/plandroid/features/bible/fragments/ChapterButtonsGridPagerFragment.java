/*
 * Pages through chapter-button grids, one page per book in the given list, starting at a chosen
 * page. onCreate restores the book list, current page and requested Bible path from saved state or
 * else from the arguments. onActivityCreated then builds the pager adapter over the child fragment
 * manager and moves to the stored page. The host activity receives page changes and chapter
 * selections, the latter forwarded through this fragment because it implements the grid fragment's
 * listener interface.
 */
package dranerel.plandroid.features.bible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.adapters.ChaptersGridPagerAdapter;

public class ChapterButtonsGridPagerFragment extends Fragment implements ChapterButtonsGridFragment.OnScriptureSelectedListener {

	View chaptersGridPagerView;
	ViewPager myChaptersGridPager;
	OnScriptureSelectedListener mListener;
	ChaptersButtonsPagerChangeListener pageChangeListener;
	ArrayList<BibleBook> allBooksList;
	ChaptersGridPagerAdapter myChaptersPagerAdpt;
	private int currentItemPosition;
	private String requestedBibleFilePath;

	public ChapterButtonsGridPagerFragment() {

	}

	public static ChapterButtonsGridPagerFragment newInstance(ArrayList<BibleBook> allBooks,
															  int startingItem, String requestedBibleFilePath) {

		ChapterButtonsGridPagerFragment fragment = new ChapterButtonsGridPagerFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("allBooksList", allBooks);
		args.putInt("currentItemPosition", startingItem);
		args.putString("requestedBibleFilePath", requestedBibleFilePath);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fields that already hold a list, as on a reused instance, are left as they are.
		if (allBooksList == null) {
			// Saved state wins over the arguments, so a recreated fragment reopens on the page
			// last shown rather than on the starting page.
			if (savedInstanceState != null) {
				allBooksList = savedInstanceState.<BibleBook> getParcelableArrayList("allBooksList");
				currentItemPosition = savedInstanceState.getInt("currentItemPosition");
				requestedBibleFilePath = savedInstanceState.getString("requestedBibleFilePath");
			} else {
				allBooksList = getArguments().<BibleBook> getParcelableArrayList("allBooksList");
				// Defaults to the first page when no position was given.
				currentItemPosition = getArguments().getInt("currentItemPosition", 0);
				requestedBibleFilePath = getArguments().getString("requestedBibleFilePath");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		chaptersGridPagerView = inflater.inflate(R.layout.pager_chaptersgrid_layout, container, false);

		return chaptersGridPagerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Uses the child fragment manager, so the page fragments belong to this fragment and not
		// to the activity.
		myChaptersPagerAdpt = new ChaptersGridPagerAdapter(getChildFragmentManager(), allBooksList, requestedBibleFilePath);
		myChaptersGridPager = (ViewPager) chaptersGridPagerView.findViewById(R.id.chaptersGridPager);
		myChaptersGridPager.setAdapter(myChaptersPagerAdpt);

		// Records each newly selected page so it is saved and restored, and tells the activity
		// about it.
		myChaptersGridPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItemPosition = position;
				pageChangeListener.onPageChanged(position);
			}
		});

		// Runs after the adapter is set, so the stored page exists to move to.
		myChaptersGridPager.setCurrentItem(currentItemPosition);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			// The activity must implement both nested interfaces; if either cast fails, attaching
			// throws.
			mListener = (OnScriptureSelectedListener) activity;
			pageChangeListener = (ChaptersButtonsPagerChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnScriptureSelectedListener and ChaptersButtonsPagerChangeListener");
		}
	}

	/**
	 * This is separate from ChapterButtonsGridFragment.OnScriptureSelectedListener: the activity
	 * implements this one, while this fragment implements the grid's.
	 */
	public interface OnScriptureSelectedListener {

		public void onScriptureSelected(BibleBook book, int chapterNumber, int verseNumber);
	}

	public interface ChaptersButtonsPagerChangeListener {

		public void onPageChanged(int position);
	}

	@Override
	public void onDetach() {
		super.onDetach();
    }

	/**
	 * Passes a chapter choice from a page's grid straight on to the activity.
	 */
	@Override
	public void onScriptureSelected(BibleBook book, int chapterNumber, int verseNumber) {
		mListener.onScriptureSelected(book, chapterNumber, verseNumber);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same three keys that onCreate reads back.
		outState.putParcelableArrayList("allBooksList", allBooksList);
		outState.putInt("currentItemPosition", currentItemPosition);
		outState.putString("requestedBibleFilePath", requestedBibleFilePath);
	}
}
