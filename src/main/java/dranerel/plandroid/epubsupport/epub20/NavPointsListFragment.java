/*
 * Shows a list of EPUB 2.0 navigation points in a ListView and reports the tapped entry to the
 * host activity. One factory puts an explicit list and a dualNumber into the arguments; the other
 * leaves the arguments empty, and then the list comes from the host reader activity's current NCX
 * container. onAttach binds the host as the listener, and onCreateView inflates the layout that
 * onActivityCreated later searches for the list. The click listener updates mCurCheckPosition,
 * moves the adapter's highlight and passes position, item and dualNumber to the host, while
 * setCurrentIndex and getSelectedNpTitle let the host set and read that same position.
 */
package dranerel.plandroid.epubsupport.epub20;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;

public class NavPointsListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Host activity, cast in onAttach; it must be set before any row click arrives.
     */
    OnNavPointSelectedListener mListener;
    NavPointsListAdapter chAdpt;
    ListView myNavPointsSelectorView;
    int nx;
    /**
     * Set only when no list was supplied: true when the activity's chapter text frame exists and
     * is visible.
     */
    boolean mDualPane;
    /**
     * Zero-based index of the current row; starts at the first entry and is kept in step with the
     * adapter's highlight.
     */
    int mCurCheckPosition = 0;
    /**
     * Nav point at mCurCheckPosition, filled on each click or, in dual-pane mode, during setup.
     */
    NavPoint selectedNavPoint = null;
    /**
     * Root view kept from onCreateView so that onActivityCreated can find the list inside it.
     */
    private View fragmentView;
    // Container Activity must implement this interface
    public interface OnNavPointSelectedListener {
        /**
         * dualNumber is the value given to the list factory, or 0 for a fragment made without one,
         * because Bundle.getInt returns 0 for a missing key.
         */
        public void onNavPointSelected(int position, NavPoint selectedNp, int dualNumber);

    }

    /**
     * Create a new instance of NavPointsListFragment
     */
    public static NavPointsListFragment newInstance(EpubBooksReaderActivity epubReader) {
        // The reader argument is not kept; with no "npList" key, onActivityCreated falls back to
        // the activity's NCX container.
        NavPointsListFragment f = new NavPointsListFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Both values go into the arguments bundle, so they are still there when the fragment is
     * re-created; a non-null list selects the first branch of onActivityCreated.
     */
    public static NavPointsListFragment newInstance(ArrayList<NavPoint> listOfPoints, int dualNumber) {
        NavPointsListFragment f = new NavPointsListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("npList", listOfPoints);
        args.putInt("dualNumber", dualNumber);
        f.setArguments(args);
        return f;
    }

    public int getCurrentIndex() {
        return mCurCheckPosition;
    }

    /**
     * The index is stored even before the adapter exists, and onActivityCreated applies it when it
     * builds the adapter.
     */
    public void setCurrentIndex(int newIndex) {
        mCurCheckPosition = newIndex;
        if (chAdpt != null) {
            chAdpt.setSelectedPosition(newIndex);
        }
    }

    /**
     * Returns an empty string until onActivityCreated has built the adapter; after that it returns
     * the label of the row at the current index, e.g. index 2 gives the third nav point's label.
     */
    public String getSelectedNpTitle() {
        String title = "";
        if (chAdpt != null) {
            title = chAdpt.getItem(mCurCheckPosition).getLabel();
        }
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myNavPointsSelectorView = (ListView) fragmentView.findViewById(R.id.NavItemsListView);
        ArrayList<NavPoint> listOfPoints = getArguments().getParcelableArrayList("npList");
        if (listOfPoints != null) {
            chAdpt = new NavPointsListAdapter(getActivity(), R.layout.listrow_biblebook, listOfPoints);
            chAdpt.setSelectedPosition(mCurCheckPosition);
            myNavPointsSelectorView.setAdapter(chAdpt);
            myNavPointsSelectorView.setOnItemClickListener(listViewListener);

        }

        else {
            // When no list was supplied, the host must be the reader activity for this cast to
            // succeed.
            final EpubBooksReaderActivity epubBookActivity = (EpubBooksReaderActivity) getActivity();

            // Without a supplied list, show the nav points of the activity's current NCX container.
            chAdpt = new NavPointsListAdapter(getActivity(), R.layout.listrow_biblebook,
                    epubBookActivity.getCurrentNcxContainer().getNavPointsList());
            chAdpt.setSelectedPosition(mCurCheckPosition);
            myNavPointsSelectorView.setAdapter(chAdpt);
            myNavPointsSelectorView.setOnItemClickListener(listViewListener);

            View chapterFrameView = getActivity().findViewById(R.id.epub_chaptertext_frame);
            // Dual pane means the chapter text is shown next to this list in the same activity.
            mDualPane = chapterFrameView != null && chapterFrameView.getVisibility() == View.VISIBLE;

            // In dual-pane mode, the list view highlights the selected item.
            if (mDualPane) {
                myNavPointsSelectorView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Caches the nav point at the current index so that it matches the highlighted
                // row.
                selectedNavPoint = epubBookActivity.getCurrentNcxContainer().getNavPointsList().get(mCurCheckPosition);
            }

        }
    }

    private final AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The index is stored first, so the adapter highlight, selectedNavPoint and the
            // callback all use the same position.
            mCurCheckPosition = position;
            chAdpt.setSelectedPosition(mCurCheckPosition);
            selectedNavPoint = (NavPoint) parent.getItemAtPosition(mCurCheckPosition);
            // Read from the arguments on each click; it is 0 when the fragment came from the
            // single-argument factory.
            int dualNumber = getArguments().getInt("dualNumber");
            mListener.onNavPointSelected(mCurCheckPosition, selectedNavPoint, dualNumber);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Is the container Activity implemented the interface, if not we'll throw an exception
        try {
            // A failed cast is rethrown with the host's name in the message, so it shows which
            // activity lacks the interface.
            mListener = (OnNavPointSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNavPointSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.list_navitems_layout, container, false);
        return fragmentView;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


}
