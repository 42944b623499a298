/*
 * Shows the entries of an EPUB 3 table of contents in a ListView and hands the tapped entry to the
 * host activity. One factory stores an explicit NavItem list and a dualNumber in the arguments;
 * the other leaves the arguments empty, and then the entries come from the reader activity's
 * current TOC nav list. The host is bound as the listener in onAttach, the layout is inflated in
 * onCreateView, and onActivityCreated finds the list, builds the adapter and installs the click
 * listener. Each click stores the position, moves the adapter's highlight and forwards position,
 * item and dualNumber to the host.
 */
package dranerel.plandroid.epubsupport.epub30;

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

public class NavItemsListFragment extends Fragment implements AdapterView.OnItemClickListener
{

    /**
     * Host activity cast in onAttach; every click is forwarded to it.
     */
    OnNavItemSelectedListener mListener;
    NavItemsListAdapter niAdpt;
    ListView myNavItemsSelectorView;
    int nx;
    /**
     * Computed only when no list was supplied: true when the chapter text frame exists and is
     * visible.
     */
    boolean mDualPane;
    /**
     * Zero-based current row, starting at the first entry; the adapter highlight and
     * selectedNavItem follow this value.
     */
    int mCurCheckPosition = 0;
    /**
     * Item at mCurCheckPosition, set on each click or during dual-pane setup.
     */
    NavItem selectedNavItem = null;
    /**
     * Kept from onCreateView because onActivityCreated looks up the ListView inside it.
     */
    private View fragmentView;

    // Container Activity must implement this interface
    public interface OnNavItemSelectedListener
    {
        /**
         * dualNumber comes from the factory arguments, and is 0 when the fragment was created
         * without a list because Bundle.getInt returns 0 for a missing key.
         */
        public void onNavItemSelected(int position, NavItem selectedNi, int dualNumber);
    }

    /**
     * Create a new instance of NavItemsListFragment
     */
    public static NavItemsListFragment newInstance(EpubBooksReaderActivity epubReader)
    {
        // The reader parameter is not stored; the empty arguments make onActivityCreated read the
        // activity's TOC nav list.
        NavItemsListFragment f = new NavItemsListFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    public static NavItemsListFragment newInstance(ArrayList<NavItem> listOfNavItems, int dualNumber)
    {
        NavItemsListFragment f = new NavItemsListFragment();

        Bundle args = new Bundle();
        // Stored in the arguments bundle so the list and dualNumber are still available after the
        // fragment is re-created.
        args.putParcelableArrayList("niList", listOfNavItems);
        args.putInt("dualNumber", dualNumber);
        f.setArguments(args);

        return f;
    }

    public int getCurrentIndex()
    {
        return mCurCheckPosition;
    }

    /**
     * Can be called before the adapter exists; the index is kept and applied when
     * onActivityCreated creates the adapter.
     */
    public void setCurrentIndex(int newIndex)
    {
        mCurCheckPosition = newIndex;
        if (niAdpt != null)
        {
            niAdpt.setSelectedPosition(newIndex);
        }
    }

    /**
     * Empty string until the adapter exists; after that, the title of the row at
     * mCurCheckPosition, e.g. index 0 gives the first entry's title.
     */
    public String getSelectedNavItemTitle()
    {
        String title = "";
        if (this.niAdpt != null)
        {
            title = this.niAdpt.getItem(mCurCheckPosition).getTitle();
        }
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Runs after onCreateView, so fragmentView is ready; the "niList" argument decides whether
        // the rows come from the arguments or from the activity.
        super.onActivityCreated(savedInstanceState);
        myNavItemsSelectorView = (ListView) fragmentView.findViewById(R.id.BooksListView);
        ArrayList<NavItem> listOfNavItems = getArguments().getParcelableArrayList("niList");
        if (listOfNavItems != null)
        {
            niAdpt = new NavItemsListAdapter(getActivity(), R.layout.listrow_biblebook, listOfNavItems);
            niAdpt.setSelectedPosition(mCurCheckPosition);
            myNavItemsSelectorView.setAdapter(niAdpt);
            myNavItemsSelectorView.setOnItemClickListener(listViewListener);

        }

        else
        {
            // Without a supplied list, the host has to be the reader activity for this cast to
            // succeed.
            final EpubBooksReaderActivity epubBookActivity = (EpubBooksReaderActivity) getActivity();

            // Without a supplied list, show the items of the activity's current TOC nav list.
            niAdpt = new NavItemsListAdapter(getActivity(), R.layout.listrow_biblebook,
                    epubBookActivity.getCurrentTocNavList().getList());
            niAdpt.setSelectedPosition(mCurCheckPosition);
            myNavItemsSelectorView.setAdapter(niAdpt);
            myNavItemsSelectorView.setOnItemClickListener(listViewListener);

            View chapterFrameView = getActivity().findViewById(R.id.epub_chaptertext_frame);
            // Dual pane means the chapter text is on screen beside the list.
            mDualPane = chapterFrameView != null && chapterFrameView.getVisibility() == View.VISIBLE;

            // In dual-pane mode, the list view highlights the selected item.
            if (mDualPane)
            {
                myNavItemsSelectorView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Keeps selectedNavItem matched to the highlighted row when the list is shown
                // beside the text.
                selectedNavItem = epubBookActivity.getCurrentTocNavList().getList().get(mCurCheckPosition);
            }

        }
    }

    private final AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Position is stored before anything else so the highlight, the cached item and the
            // callback all agree.
            mCurCheckPosition = position;
            niAdpt.setSelectedPosition(mCurCheckPosition);
            selectedNavItem = (NavItem) parent.getItemAtPosition(mCurCheckPosition);
            // Read on each click; 0 for a fragment built by the one-argument factory.
            int dualNumber = getArguments().getInt("dualNumber");
            mListener.onNavItemSelected(mCurCheckPosition, selectedNavItem, dualNumber);
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Is the container Activity implemented the interface, if not we'll throw an exception
        try
        {
            // A failed cast is rethrown with the activity's name so the missing interface is clear
            // from the message.
            mListener = (OnNavItemSelectedListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnNavItemSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here, since the fragment manager adds the returned view to the container
        // itself.
        fragmentView = inflater.inflate(R.layout.list_nav_items_layout, container, false);

        return fragmentView;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }
}
