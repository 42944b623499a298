/*
 * Shows one book's chapters as a grid of buttons and reports a tapped chapter as a scripture
 * selection. The book and the requested Bible path come from the arguments in onCreate. Once the
 * activity exists, the fragment either starts loading that Bible or calls continueLoadingFragment
 * directly, which fills the grid from the book's chapter count. Selections go to an
 * OnScriptureSelectedListener taken from a container fragment through setContainerFragment or,
 * failing that, from the host activity.
 */
package dranerel.plandroid.features.bible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncFriendlyFragment;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.adapters.ChaptersGridAdapter;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

public class ChapterButtonsGridFragment extends AsyncFriendlyFragment {

	/**
	 * Set by setContainerFragment or, if still null when attaching, by onAttach; a container
	 * listener set first is kept.
	 */
	OnScriptureSelectedListener mListener;
	private BibleBook mBook;
	private View fragmentView;
	private String requestedBibleFilePath;
	
	public ChapterButtonsGridFragment() {
		
	}

	public static ChapterButtonsGridFragment newInstance(BibleBook aBook, String requestedBibleFilePath) {
        
    	ChapterButtonsGridFragment fragment = new ChapterButtonsGridFragment();

        Bundle args = new Bundle();
		args.putParcelable("aBook", aBook);
		args.putString("requestedBibleFilePath", requestedBibleFilePath);
        fragment.setArguments(args);
        
        return fragment;
    }

	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// requestedBibleFilePath is already filled here because onCreate runs before
		// onActivityCreated.
		if (BibleIO.needLoadCurrentBible(getContext(), requestedBibleFilePath)) {
			
			// the requested Bible, or the default one when none is requested (null path)
			AsyncLoadHelper.loadOtherBible(this, requestedBibleFilePath);
			
		} else {
			
			continueLoadingFragment(true);
			
		}
	}
	
    @Override
    public void onAttach(Activity activity) {
            
    	super.onAttach(activity);
    	try {
    		// Keeps a listener already set by setContainerFragment. The activity is cast, and must
    		// then implement the interface, only when no listener is set.
    		if (mListener == null) {
    			mListener = (OnScriptureSelectedListener) activity;
    		}
    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement OnScriptureSelectedListener");
    	}
    }

	/**
	 * Replaces any listener set earlier, including one taken from the activity.
	 */
	public void setContainerFragment(Fragment aFragment) {
        try {
            mListener = (OnScriptureSelectedListener) aFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(aFragment.toString() + " must implement OnScriptureSelectedListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
            super.onCreate(savedInstanceState);
            
            mBook = getArguments().getParcelable("aBook");
            requestedBibleFilePath = getArguments().getString("requestedBibleFilePath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	fragmentView = inflater.inflate(R.layout.grid_biblebookchapters_layout, container, false);
    	
    	return fragmentView;
    }

    @Override
    public void onDetach() {
    	
    	super.onDetach();
    }

	public interface OnScriptureSelectedListener {

		void onScriptureSelected(BibleBook book, 
								 int chapterNumber, 
								 int verseNumber);
	}
	
	final AdapterView.OnItemClickListener myChaptersGridClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        
			
			// Grid positions start at 0 while chapters start at 1, so position 0 reports chapter
			// 1; the verse is passed as 0.
			mListener.onScriptureSelected(mBook, position + 1, 0);
		}
	};

	/**
	 * aParam is not read. This method relies on onCreateView having stored fragmentView.
	 */
	@Override
	public void continueLoadingFragment(Object aParam) {
		
		// Without a book argument, it falls back to the first book of the current Bible's "h" list
		// when a Bible is loaded.
		if (mBook == null && BibleIO.getCurrentBible() != null) { 
			mBook = BibleIO.getCurrentBible().getBibleBooksList("h").get(0);
		}
		
		// With no book at all, the grid gets no adapter and shows no chapters.
		if (mBook != null) {
			GridView gridview = (GridView) fragmentView.findViewById(R.id.chaptersGridView);
			gridview.setAdapter(new ChaptersGridAdapter(getActivity(), mBook.getNumberOfChapters()));
			gridview.setOnItemClickListener(myChaptersGridClickListener);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
}
