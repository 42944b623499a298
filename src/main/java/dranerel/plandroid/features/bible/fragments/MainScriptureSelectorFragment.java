/*
 * Lets the user pick a Bible book and chapter using two child book lists, "H" and "G", and, in the
 * "L2" layout, a grid of chapter buttons. onCreateView finds out which layout was inflated;
 * onActivityCreated then places the lists, and in "L2" also the grid for selectedBook.
 * selectedBook and requestedBibleFilePath come from saved state if there is any, otherwise from
 * the arguments, and onSaveInstanceState writes them back under the same keys. The fragment
 * implements the lists' OnBookSelectedListener and registers itself as their container.
 * onBookSelected records the chosen book, clears the other list's selection and forwards the event
 * to the host activity through this class's own OnBookSelectedListener.
 */
package dranerel.plandroid.features.bible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

public class MainScriptureSelectorFragment extends Fragment implements BibleBooksListFragment.OnBookSelectedListener {

    private static final String TAG = MainScriptureSelectorFragment.class.getSimpleName();

    private BibleBooksListFragment bhList;
    private BibleBooksListFragment bgList;
    /**
     * Set to "L1" or "L2" in onCreateView; "L1" covers the window before the view exists.
     */
    String layoutType = "L1";
    boolean useChaptersGridPager = true;

    private BibleBook selectedBook = null;
    private String requestedBibleFilePath = null;

	/**
	 * Callback interface that all activities using this fragment must implement.
	 */
	public interface OnBookSelectedListener {void onBookSelected(String level, String listType, int position);}
	/**
	 * This is the nested interface of this class, not the BibleBooksListFragment one it
	 * implements; onAttach requires the host activity to implement it.
	 */
	OnBookSelectedListener mListener;

    /** instantiation of MainScriptureSelectorFragment with parameters */
    public static MainScriptureSelectorFragment newInstance(BibleBook selectedBook, String requestedBibleFilePath) {
        final MainScriptureSelectorFragment myFragment = new MainScriptureSelectorFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedBook", selectedBook);
        args.putString("requestedBibleFilePath", requestedBibleFilePath);
        myFragment.setArguments(args);
        return myFragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a book chosen after creation survives
        // recreation.
        if (savedInstanceState != null) {
            selectedBook = savedInstanceState.getParcelable("selectedBook");
            requestedBibleFilePath = savedInstanceState.getString("requestedBibleFilePath");
        } else {
            selectedBook = getArguments().getParcelable("selectedBook");
            requestedBibleFilePath = getArguments().getString("requestedBibleFilePath");
        }
	}

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnBookSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBookSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.pager_hebgre_biblebooks_layout, container, false);
        layoutType = getCurrentLayoutUsed(inflatedView);

        return inflatedView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null){
            selectedBook = savedInstanceState.getParcelable("selectedBook");
            requestedBibleFilePath = savedInstanceState.getString("requestedBibleFilePath");
        }

        // Does not add child fragments while the activity is finishing.
        if (! getActivity().isFinishing()) {
            // "L1" shows only the lists, with no book highlighted; "L2" highlights selectedBook in
            // the lists and adds its chapter grid.
            if (layoutType.equals("L1")) instantiateL1("L1", null);
            else {
                instantiateL1("L2", selectedBook);
                instantiateL2(selectedBook);
            }
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

    private String getCurrentLayoutUsed(View inflatedView) {
        // The layout counts as "L2" exactly when the inflated view has a numeric_pad_frame.
        if (inflatedView.findViewById(R.id.numeric_pad_frame) != null) {return "L2";} else return "L1";
    }

    private void instantiateL1(String layoutType, BibleBook selectedBook) {
        // -1 means no highlighted item in that list, and only "L2" sets one. With no book, "H"
        // index 0 is used. Books above 39 go to "G" (book 41 gives index 1); the rest go to "H"
        // (book 39 gives index 38).
        int particularIndexH = -1; int particularIndexG = -1;
        if ("L2".equals(layoutType)) {
            if (selectedBook == null) particularIndexH = 0;
            else {
                if (selectedBook.getBookNumber() > 39)
                    particularIndexG = selectedBook.getBookNumber()-39-1;
                else
                    particularIndexH = selectedBook.getBookNumber()-1;
            }
        }

        bhList = (BibleBooksListFragment) getChildFragmentManager().findFragmentById(R.id.h_books_list_frame);
        // An existing list is reused only if there is one and a book is selected. "L1" passes a
        // null book, so both lists are always replaced there.
        if (bhList == null || selectedBook == null) {
            bhList = BibleBooksListFragment.newInstance(layoutType, "H", particularIndexH, requestedBibleFilePath);
            bhList.setContainerFragment(MainScriptureSelectorFragment.this);
	        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            // Each replacement slides in from the left, using the same animations as the other
            // transactions here.
            ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
            ft.replace(R.id.h_books_list_frame, bhList);
	        ft.commit();
        }

        bgList = (BibleBooksListFragment) getChildFragmentManager().findFragmentById(R.id.g_books_list_frame);
        if (bgList == null || selectedBook == null) {
            bgList = BibleBooksListFragment.newInstance(layoutType, "G", particularIndexG, requestedBibleFilePath);
            bgList.setContainerFragment(MainScriptureSelectorFragment.this);
	        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
            ft.replace(R.id.g_books_list_frame, bgList);
	        ft.commit();
        }
    }

    public void instantiateL2(BibleBook selectedBook) {
        // The grid is always replaced, built for the given book and Bible file path.
        ChapterButtonsGridFragment chapterGridFrag = ChapterButtonsGridFragment.newInstance(selectedBook, requestedBibleFilePath);
        FragmentTransaction trans = this.getChildFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
	    trans.replace(R.id.numeric_pad_frame, chapterGridFrag);
	    trans.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as read in onCreate and onActivityCreated.
        outState.putParcelable("selectedBook", selectedBook);
        outState.putString("requestedBibleFilePath", requestedBibleFilePath);
    }

    @Override
    public void onBookSelected(String level, String listType, int bookPosition) {

        // The position indexes the current Bible's "h" or "g" book list, depending on listType.
        // The other list's position is set to -1 so that at most one list shows a selection. If
        // either list is missing, the book is not recorded, but the event is still forwarded.
        if ((bhList != null) && (bgList != null)) {
            if (listType.equals("H")) {
                selectedBook = BibleIO.getCurrentBible().getBibleBooksList("h").get(bookPosition);
                bgList.setCurrentPosition(-1);
            } else { // "G"
                selectedBook = BibleIO.getCurrentBible().getBibleBooksList("g").get(bookPosition);
                bhList.setCurrentPosition(-1);
            }
        }

        // inform my parent activity that a book has been selected;
        mListener.onBookSelected(level, listType, bookPosition);
    }

}
