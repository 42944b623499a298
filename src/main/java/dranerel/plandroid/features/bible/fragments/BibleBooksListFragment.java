/*
 * Shows the current Bible's book list as a selectable list and reports taps to a container
 * fragment. Once the activity exists, it either starts loading the requested Bible or calls
 * continueLoadingFragment(true) directly. That call builds the adapter from the "h" or "g" book
 * list, chosen by the type argument, and marks the starting row. Taps go to the
 * OnBookSelectedListener set through setContainerFragment.
 */
package dranerel.plandroid.features.bible.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncFriendlyListFragment;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.adapters.BibleBooksAdapter;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

public class BibleBooksListFragment extends AsyncFriendlyListFragment {

	OnBookSelectedListener mListener;
	ArrayList<BibleBook> mBooksList;
    String layoutType, mType;
	private BibleBooksAdapter mBibleBooksAdpt;
	/**
	 * Stays -1 only until onCreate overwrites it with the value that newInstance always stores;
	 * setCurrentPosition applies it once the adapter exists.
	 */
	private int selectedPosition = -1;
	
	public BibleBooksListFragment() { }
	
	public static BibleBooksListFragment newInstance(String layoutType, String tipoBiblia, 
													 int selectedPosition, String requestedBibleFilePath) {
        
    	BibleBooksListFragment fragment = new BibleBooksListFragment();
        
		Bundle args = new Bundle();
        args.putString("layoutType", layoutType);
        args.putString("type", tipoBiblia);
        args.putInt("selectedPosition", selectedPosition);
		args.putString("requestedBibleFilePath", requestedBibleFilePath);
        fragment.setArguments(args);
        
        return fragment;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Skips all loading when the activity is already closing.
		if (!getActivity().isFinishing()) {

			String requestedBibleFilePath = getArguments().getString("requestedBibleFilePath");
			
			if (BibleIO.needLoadCurrentBible(getContext(), requestedBibleFilePath)) {

				// the requested Bible, or the default one when none is requested (null path)
				AsyncLoadHelper.loadOtherBible(this, requestedBibleFilePath);
				
			} else {
				
				continueLoadingFragment(true);
				
			}
		}
	}

	/**
	 * Must be called before any row is tapped, because onListItemClick calls mListener without a
	 * null check. Throws a ClassCastException naming the fragment if it does not implement
	 * OnBookSelectedListener.
	 */
	public void setContainerFragment(Fragment aFragment) {
        try {
            mListener = (OnBookSelectedListener) aFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(aFragment.toString() + " must implement OnBookSelectedListener");
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layoutType = getArguments().getString("layoutType");
		mType = getArguments().getString("type");
		selectedPosition = getArguments().getInt("selectedPosition");
		
	}
	
	private void initFragment() {
	
		// With no current Bible the list gets no adapter, and later setCurrentPosition calls do
		// nothing.
		if (BibleIO.getCurrentBible() != null) {
			
			// Only the exact string "H" selects the "h" list; any other type, including null,
			// falls back to the "g" list.
			if ("H".equals(mType)) { 

				mBooksList = BibleIO.getCurrentBible().getBibleBooksList("h");

			} else { 

				mBooksList = BibleIO.getCurrentBible().getBibleBooksList("g");
			}

			mBibleBooksAdpt = new BibleBooksAdapter(getActivity(), R.layout.listrow_biblebook, mBooksList);
			
			setListAdapter(mBibleBooksAdpt);

			setCurrentPosition(this.selectedPosition);
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View theView = inflater.inflate(R.layout.list_biblebooks_layout, container, false);
		
		return theView;
	}
	

	public interface OnBookSelectedListener {
		void onBookSelected(String layoutType, String bibleType, 
							int selectedPosition);
	}
	
	@Override 
	public void onListItemClick(ListView listview, View view, int position, long id) {
		
		mListener.onBookSelected(layoutType, mType, position);
		
		// Only the "L2" layout highlights the tapped row from here.
		if ("L2".equals(layoutType)) {
			
			this.setCurrentPosition(position);
			
		}
	}
	
	/**
	 * Does nothing until initFragment has created the adapter; after that it marks the row in the
	 * adapter and scrolls the list to it, so position 5 shows the sixth book.
	 */
	public void setCurrentPosition(int newPosition) {
		
		if (mBibleBooksAdpt != null) {
			
			mBibleBooksAdpt.setSelectedPosition(newPosition);
			getListView().setSelection(newPosition);
			
		}
	}

	@Override
	public void continueLoadingFragment(Object... aParam) {

		// Expects a Boolean as the first argument; false leaves the list empty, and a missing or
		// null argument throws.
		boolean lIsCurrentBibleLoaded = (Boolean) aParam[0];
		
		if (lIsCurrentBibleLoaded) {
			
			initFragment();
		}
	}
}
