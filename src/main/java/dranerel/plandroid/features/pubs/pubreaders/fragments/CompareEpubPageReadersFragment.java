/*
 * Shows two epub pages side by side by placing one NavPointContentFragment in each frame of a
 * two-pane layout, and acts as the page-change listener of both. newInstance puts every value
 * except the listener into the arguments bundle, and onCreate reads them back into fields.
 * onCreateView inflates the layout, and onActivityCreated loads both child fragments from those
 * fields. Later calls look up the children by frame id through the child fragment manager:
 * progression and title are read only from the first frame, while text size and highlighting
 * changes go to both. Page loads reported by a child go to the PrincipalEpubPageChangeListener
 * only when they come from the first epub's file path.
 */
package dranerel.plandroid.features.pubs.pubreaders.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.epub20.NavPointContentFragment;

/**
 * A container {@link Fragment} subclass to host two {@link NavPointContentFragment} fragments side by side,
 * so that we could compare two different epub files.
 * Page loading interceptions of the first epub are forwarded to the
 * {@link CompareEpubPageReadersFragment.PrincipalEpubPageChangeListener} set on this fragment.
 * Use the {@link CompareEpubPageReadersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CompareEpubPageReadersFragment extends Fragment implements NavPointContentFragment.EpubPageChangeListener {
    private static final String TAG = CompareEpubPageReadersFragment.class.getSimpleName();
    /**
     * This listener is held only in this field and is never put into the arguments bundle, so it
     * exists only when set through newInstance or setEpubPageChangeListener. While it is null,
     * intercepPageLoading returns false.
     */
    private PrincipalEpubPageChangeListener listener;
    /**
     * These are the starting hrefs, read from the arguments in onCreate. hRef1 is also what
     * getCurrentUrl returns, and nothing in this class updates it from the child fragment.
     */
    private String hRef1;
    private String hRef2;

    private String epubIdentifier1;
    private String epubIdentifier2;
    private String ePubFilePath1;
    private String ePubFilePath2;
    private int webDefaultTextSize;
    /**
     * The same value is given to both children at load time, so the two panes start at the same
     * fraction of their pages.
     */
    private float percentProgression;

    /**
     * The inflated root, kept for the findViewById calls in the load methods, so those methods
     * need onCreateView to have run first.
     */
    private View fragmentView;

    public CompareEpubPageReadersFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param hRef1 href of the page to show from the first epub.
     * @param hRef2 href of the page to show from the second epub.
     * @return A new instance of fragment CompareEpubPageReadersFragment.
     */
    public static CompareEpubPageReadersFragment newInstance(String hRef1, String hRef2,
                                                             String epubIdentifier1, String epubIdentifier2,
                                                             String ePubFilePath1, String ePubFilePath2,
                                                             float percentProgression, int currWebTextSize, PrincipalEpubPageChangeListener listener) {
        CompareEpubPageReadersFragment fragment = new CompareEpubPageReadersFragment();
        Bundle args = new Bundle();
        args.putString("hRef1", hRef1);
        args.putString("hRef2", hRef2);

        args.putString("epubIdentifier1", epubIdentifier1);
        args.putString("epubIdentifier2", epubIdentifier2);
        args.putString("ePubFilePath1", ePubFilePath1);
        args.putString("ePubFilePath2", ePubFilePath2);

        args.putFloat("percentProgression", percentProgression);
        args.putInt("webDefaultTextSize", currWebTextSize);

        fragment.setArguments(args);
        fragment.setEpubPageChangeListener(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle that newInstance sets; a missing key gives null for the
        // strings and 0 for the float and the int.
        hRef1 = getArguments().getString("hRef1");
        hRef2 = getArguments().getString("hRef2");

        epubIdentifier1 = getArguments().getString("epubIdentifier1");
        epubIdentifier2 = getArguments().getString("epubIdentifier2");
        ePubFilePath1 = getArguments().getString("ePubFilePath1");
        ePubFilePath2 = getArguments().getString("ePubFilePath2");

        percentProgression = getArguments().getFloat("percentProgression");
        webDefaultTextSize= getArguments().getInt("webDefaultTextSize");
    }

    public void setEpubPageChangeListener(PrincipalEpubPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.reader_dual_w_ws_contents_layout, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so fragmentView is already set when the load methods look up
        // the frames.
        loadChildFragments(hRef1, hRef2, epubIdentifier1, epubIdentifier2, ePubFilePath1, ePubFilePath2,
                percentProgression, webDefaultTextSize);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Replaces whatever sits in the first frame with a new NavPointContentFragment for the given
     * page, first making the frame visible in case it was hidden. This fragment is passed as the
     * child's EpubPageChangeListener, which is how page loads reach intercepPageLoading.
     * loadChildFragment2 does the same for the second frame.
     */
    public void loadChildFragment1(String hRef, String epubIdentifier,
                                   String ePubFilePath, float percentProgression, int currWebTextSize) {
        View frame1 = fragmentView.findViewById(R.id.content_page_frame1);
        if (frame1.getVisibility() != View.VISIBLE) {
            frame1.setVisibility(View.VISIBLE);
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The fade pair is given for both the forward direction and the pop direction of the
        // transaction.
        ft.setCustomAnimations(R.anim.pla_fade_in, R.anim.pla_fade_out,
                R.anim.pla_fade_in, R.anim.pla_fade_out);

        NavPointContentFragment fragment =
                NavPointContentFragment.newInstance(epubIdentifier, ePubFilePath, hRef, this);
        fragment.setTextSize(currWebTextSize);
        fragment.setPercentProgression(percentProgression);
        ft.replace(R.id.content_page_frame1, fragment);
        // commit schedules the transaction rather than running it, so a findFragmentById on this
        // frame made right after may still return the previous child or null.
        ft.commit();
    }

    public void loadChildFragment2(String hRef, String epubIdentifier,
                                   String ePubFilePath, float percentProgression, int currWebTextSize) {
        View frame2 = fragmentView.findViewById(R.id.content_page_frame2);
        if (frame2.getVisibility() != View.VISIBLE) {
            frame2.setVisibility(View.VISIBLE);
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.pla_fade_in, R.anim.pla_fade_out,
                R.anim.pla_fade_in, R.anim.pla_fade_out);

        NavPointContentFragment fragment =
                NavPointContentFragment.newInstance(epubIdentifier, ePubFilePath, hRef, this);
        fragment.setTextSize(currWebTextSize);
        fragment.setPercentProgression(percentProgression);
        ft.replace(R.id.content_page_frame2, fragment);
        ft.commit();
    }

    /**
     * Shows the divider and both frames, then loads the two children, each with its own href,
     * identifier and path but with a shared progression and text size. The two panes are swapped
     * in two separate transactions.
     */
    public void loadChildFragments(String hRef1, String hRef2, String epubIdentifier1, String epubIdentifier2,
                                   String ePubFilePath1, String ePubFilePath2,
                                   float percentProgression, int currWebTextSize) {
        View frame1 = fragmentView.findViewById(R.id.content_page_frame1);
        View frame2 = fragmentView.findViewById(R.id.content_page_frame2);
        View frameDivider = fragmentView.findViewById(R.id.compare_separator);
        frameDivider.setVisibility(View.VISIBLE);
        frame1.setVisibility(View.VISIBLE);
        frame2.setVisibility(View.VISIBLE);
        loadChildFragment1(hRef1, epubIdentifier1, ePubFilePath1,
                percentProgression, currWebTextSize);
        loadChildFragment2(hRef2, epubIdentifier2, ePubFilePath2,
                percentProgression, currWebTextSize);
    }

    /**
     * Returns the first epub's href as it was passed to newInstance.
     */
    public String getCurrentUrl() {
        return hRef1;
    }

    /**
     * Asks only the child in the first frame, and returns 0 when that frame has no fragment, for
     * example before the first load has been committed.
     */
    public float getPercentProgression() {
        NavPointContentFragment navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame1);

        if (navPointContentFragment != null) {
            return navPointContentFragment.calculatePercentProgression();
        }
        return 0;
    }

    /**
     * Uses the same first-frame lookup and returns null when that frame is empty.
     */
    public String getCurrentPageTitle() {
        NavPointContentFragment navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame1);

        if (navPointContentFragment != null) {
            return navPointContentFragment.getCurrentPageTitle();
        }
        return null;
    }

    /**
     * Updates the child in each frame on its own and skips any empty frame. The value is not
     * stored, so a later loadChildFragments uses the size it is given rather than this one.
     */
    public void setDefaultTextSize(int currWebTextSize) {
        NavPointContentFragment navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame1);

        if (navPointContentFragment != null) {
            navPointContentFragment.setTextSize(currWebTextSize);
        }
        navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame2);

        if (navPointContentFragment != null) {
            navPointContentFragment.setTextSize(currWebTextSize);
        }
    }

    /**
     * Turns highlighting off in both panes and skips any frame with no child. enableHighlighting
     * below works the same way with the opposite call.
     */
    public void disableHighlighting() {
        NavPointContentFragment navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame1);

        if (navPointContentFragment != null) {
            navPointContentFragment.disableHighlighting();
        }
        navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame2);

        if (navPointContentFragment != null) {
            navPointContentFragment.disableHighlighting();
        }
    }

    public void enableHighlighting() {
        NavPointContentFragment navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame1);

        if (navPointContentFragment != null) {
            navPointContentFragment.enableHighlighting();
        }
        navPointContentFragment =
                (NavPointContentFragment) getChildFragmentManager().findFragmentById(R.id.content_page_frame2);

        if (navPointContentFragment != null) {
            navPointContentFragment.enableHighlighting();
        }
    }

    /**
     * Called by either child when it loads a page. The match is made by file path, so if both
     * epubs have the same path, loads from the second pane are forwarded too. The listener's
     * answer goes back to the child; in every other case the result is false.
     */
    @Override
    public boolean intercepPageLoading(String epubFilePath, String hRefUrl) {
        // Only page loads of the first epub are forwarded
        if (listener != null && epubFilePath.equals(ePubFilePath1)) {
            return listener.intercepPageLoading(hRefUrl);
        }
        return false;
    }

    /**
     * Listener set on this fragment that is asked whether a page load
     * in the first epub should be intercepted.
     */
    public interface PrincipalEpubPageChangeListener {
        /**
         * Receives only the href, because the caller has already kept only loads from the first
         * epub's file.
         */
        boolean intercepPageLoading(String hRefUrl);
    }
}
