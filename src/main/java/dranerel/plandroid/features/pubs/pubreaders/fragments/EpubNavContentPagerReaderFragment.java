/*
 * Pages through an epub in an EpubViewPager whose EpubPagePagerAdapter supplies the pages built
 * from the page list, and reports the selected page index to the hosting activity. newInstance
 * packs the arguments and onCreate reads them. onAttach captures the activity as
 * OnPageIndexChangedListener, and onActivityCreated builds the adapter, wires the page-change
 * listener and selects the starting page. Page changes arrive in two ways: a swipe, through the
 * pager listener, or the content, through onPageIndexChangedFromContent, and either can notify the
 * activity. The getters reach the NavPointContentFragment that the adapter registered for the
 * current item.
 */
package dranerel.plandroid.features.pubs.pubreaders.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.EpubViewPager;
import dranerel.plandroid.epubsupport.epub20.NavPointContentFragment;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.features.pubs.pubreaders.adapters.EpubPagePagerAdapter;

/**
 * A {@link Fragment} subclass hosting an {@link EpubViewPager} that pages through
 * the {@link NavPointContentFragment} pages of an epub.
 * Use the {@link EpubNavContentPagerReaderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EpubNavContentPagerReaderFragment extends Fragment
        implements EpubPagePagerAdapter.PageIndexChangedFromContentListener {
    /**
     * Set in onAttach from the host activity, which must implement OnPageIndexChangedListener,
     * otherwise attaching throws ClassCastException.
     */
    OnPageIndexChangedListener mListener;

    private String epubIdentifier;
    private String epubFilePath;
    private ArrayList<EpubPageItem> epubPagesList;
    /**
     * Holds the last selected position. The page-change listener compares against it, so selecting
     * the page already recorded does not notify the activity. It starts as the argument value and
     * may be negative, which onActivityCreated treats as page 0.
     */
    private int pageIndex;
    private float initialPercentProgression;
    private String savedUrlNotInNavigationList;
    private View fragmentView;

    private EpubViewPager myEpubPagesReaderPager;
    EpubPagePagerAdapter myEpubPagesAdapter;

    private final ViewPager.SimpleOnPageChangeListener myOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Example: pageIndex is 2 and the user swipes to 3, so the activity gets
                    // onPageIndexChanged(3) and pageIndex becomes 3. A repeated onPageSelected(3)
                    // then notifies nothing.
                    if (pageIndex != position) mListener.onPageIndexChanged(position);
                    pageIndex = position;
                }
            };

    public EpubNavContentPagerReaderFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EpubNavContentPagerReaderFragment.
     */
    public static EpubNavContentPagerReaderFragment newInstance(String epubIdentifier,
                                                                String epubFilePath,
                                                                ArrayList<EpubPageItem> epubPagesList, int pageIndex,
                                                                float initialPercentProgression,
                                                                String savedUrlNotInNavigationList) {
        EpubNavContentPagerReaderFragment fragment = new EpubNavContentPagerReaderFragment();
        Bundle args = new Bundle();
        args.putString("epubIdentifier", epubIdentifier);
        args.putString("epubFilePath", epubFilePath);
        args.putParcelableArrayList("epubPagesList", epubPagesList);
        args.putInt("pageIndex", pageIndex);
        args.putFloat("initialPercentProgression", initialPercentProgression);

        fragment.setArguments(args);

        // This key is added after setArguments, but the fragment holds this same Bundle object, so
        // onCreate still reads the value.
        args.putString("savedUrlNotInNavigationList", savedUrlNotInNavigationList);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epubIdentifier = getArguments().getString("epubIdentifier");
        epubFilePath = getArguments().getString("epubFilePath");
        // The page list travels as a parcelable ArrayList, so EpubPageItem has to be Parcelable
        // for putParcelableArrayList to accept it.
        epubPagesList = getArguments().getParcelableArrayList("epubPagesList");
        pageIndex = getArguments().getInt("pageIndex");
        initialPercentProgression = getArguments().getFloat("initialPercentProgression");
        savedUrlNotInNavigationList = getArguments().getString("savedUrlNotInNavigationList");
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The cast ties the activity to the page callbacks. A host that does not implement the
            // interface fails here, with a message naming it, rather than at the first page
            // change.
            mListener = (EpubNavContentPagerReaderFragment.OnPageIndexChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPageIndexChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.epub_pager_layout,container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so fragmentView holds the pager looked up below. The adapter
        // gets the child fragment manager, so the page fragments belong to this fragment, and it
        // gets this fragment as its PageIndexChangedFromContentListener.
        myEpubPagesAdapter = new EpubPagePagerAdapter(getChildFragmentManager(),
                this,
                epubIdentifier, epubFilePath,
                epubPagesList, initialPercentProgression, pageIndex,
                savedUrlNotInNavigationList);

        myEpubPagesReaderPager =
                fragmentView.findViewById(R.id.epub_pages_Pager);
        myEpubPagesReaderPager.setAdapter(myEpubPagesAdapter);
        myEpubPagesReaderPager.setOnPageChangeListener(myOnPageChangeListener);
        // A negative index falls back to the first page; any other index is passed to the pager
        // unchanged.
        if (pageIndex >= 0) {
            myEpubPagesReaderPager.setCurrentItem(pageIndex);
        } else {
            myEpubPagesReaderPager.setCurrentItem(0);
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

    /**
     * Passes the flag to the pager's paging switch. Before onActivityCreated the pager is null and
     * the call does nothing.
     */
    public void activatePagerSliding(boolean flag) {
        if (myEpubPagesReaderPager != null) {
            myEpubPagesReaderPager.setPagingEnabled(flag);
        }
    }

    /**
     * The query methods below share one pattern: find the fragment the adapter registered for the
     * current item and delegate to it. Each returns a neutral value (null, 0 or false) when the
     * pager is not built yet or the adapter has no fragment registered for that index.
     */
    public String getCurrentUrl() {
        NavPointContentFragment navPointContentFragment = null;
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            navPointContentFragment = (NavPointContentFragment)myEpubPagesAdapter.getRegisteredFragment(currPageIndex);
            if (navPointContentFragment != null) {
                return navPointContentFragment.getCurrentUrl();
            }
        }
        return null;
    }

    public float getPercentProgression() {
        NavPointContentFragment navPointContentFragment = null;
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            navPointContentFragment = (NavPointContentFragment)myEpubPagesAdapter.getRegisteredFragment(currPageIndex);
            if (navPointContentFragment != null) {
                return navPointContentFragment.calculatePercentProgression();
            }
        }
        return 0;
    }

    public boolean canGoBack() {
        NavPointContentFragment navPointContentFragment = null;
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            navPointContentFragment = (NavPointContentFragment)myEpubPagesAdapter.getRegisteredFragment(currPageIndex);
            if (navPointContentFragment != null) {
                return navPointContentFragment.canGoBack();
            }
        }
        return false;
    }

    /**
     * Does nothing when the pager is not built or no fragment is registered for the current item.
     */
    public void goBack() {
        NavPointContentFragment navPointContentFragment = null;
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            navPointContentFragment = (NavPointContentFragment)myEpubPagesAdapter.getRegisteredFragment(currPageIndex);
            if (navPointContentFragment != null) {
                navPointContentFragment.goBack();
            }
        }
    }

    public String getCurrentPageTitle() {
        NavPointContentFragment navPointContentFragment = null;
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            navPointContentFragment = (NavPointContentFragment)myEpubPagesAdapter.getRegisteredFragment(currPageIndex);
            if (navPointContentFragment != null) {
                return navPointContentFragment.getCurrentPageTitle();
            }
        }
        return null;
    }

    /**
     * Unlike the getters, text size and highlighting changes go through the adapter with the
     * current index, and the adapter decides which page fragments to update.
     */
    public void setDefaultTextSize(int currWebTextSize) {
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            myEpubPagesAdapter.setCurrentWebTextSize(currWebTextSize, currPageIndex);
        }
    }

    public void disableHighlighting() {
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            myEpubPagesAdapter.disableHighlighting(currPageIndex);
        }
    }

    public void enableHighlighting() {
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int currPageIndex = myEpubPagesReaderPager.getCurrentItem();
            myEpubPagesAdapter.enableHighlighting(currPageIndex);
        }
    }
    // This method is called when pageIndex from content is changed
    @Override
    public void onPageIndexChangedFromContent(int currPageIndex) {
        // prevItem records the selection before the move. If setCurrentItem changes it, the
        // pager's onPageSelected reports the change. If not, because the content already shows
        // that page, no page is newly selected, so this method notifies the activity itself.
        // Example: on page 4, the content reports 4, the item stays 4, and the activity gets
        // onPageIndexChanged(4) from here. If the content reports 6, the item becomes 6 and the
        // notification comes from the pager listener instead.
        if (myEpubPagesReaderPager != null && myEpubPagesAdapter != null) {
            int prevItem = myEpubPagesReaderPager.getCurrentItem();
            myEpubPagesReaderPager.setCurrentItem(currPageIndex);
            if (mListener != null && myEpubPagesReaderPager.getCurrentItem() == prevItem) mListener.onPageIndexChanged(currPageIndex);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnPageIndexChangedListener {
        /**
         * Receives the new zero-based page position, whether it came from a swipe or from the
         * content.
         */
        void onPageIndexChanged(int pageIndex);
    }
}
