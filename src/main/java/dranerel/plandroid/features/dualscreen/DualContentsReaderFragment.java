/*
 * Hosts two reader panes in one fragment, each starting as a floating action button that reports
 * its pane number, 1 or 2, to the host activity. A load request through loadChildFragmentForEpub
 * or loadChildFragmentForPlax hides that pane's button, shows its frame and swaps in a child
 * reader through the child fragment manager. If the view does not exist yet, the request is kept
 * in the saved fields and onCreateView replays it. The loaded children, kept in frm1 and frm2, are
 * used for text size, progression, the most recently touched pane and reading marks. EPUB children
 * are given this fragment as their page change listener, and it passes their page loads on to the
 * DualEpubPageChangeListener.
 */
package dranerel.plandroid.features.dualscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;

import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.epub20.NavPointContentFragment;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.features.pubs.pubreaders.fragments.ChapterTextFragment;
import dranerel.plandroid.features.pubs.pubreaders.fragments.ReaderFragment;

/**
 * Fragment hosting two reader panes (EPUB or PLAX), each shown in place of its FAB once content is loaded.
 * <p/>
 */
public class DualContentsReaderFragment extends Fragment implements NavPointContentFragment.EpubPageChangeListener {

    private final static String TAG = DualContentsReaderFragment.class.getSimpleName();

    /**
     * Child reader shown in pane 1, null until something is loaded there; loadEpubChild and
     * loadPlaxChild set it when the container id is content_page_frame1.
     */
    private ReaderFragment frm1;
    /**
     * Child reader shown in pane 2; the loaders put a child here for any container id other than
     * content_page_frame1.
     */
    private ReaderFragment frm2;

    private int lastChildClicked;

    /**
     * Root view inflated in onCreateView; the loaders treat it and the pane's button being
     * non-null as the sign that they can load at once instead of saving the request.
     */
    private View fragmentView;

    FloatingActionButton myFab1;

    FloatingActionButton myFab2;

    /**
     * Host activity cast in onAttach; it receives the pane number when either button is clicked.
     */
    private FabClickCallbacks mListener;

    /**
     * Receives page loads from EPUB children; while it is null, intercepPageLoading answers false
     * for every page.
     */
    private DualEpubPageChangeListener listener;

    // Saved state variables to load once the view is created
    private String savedStartingUrl1;
    private String savedStartingUrl2;
    private String savedPlaxFilePath1;
    private String savedPlaxFilePath2;
    private Chapter savedSelectedChapter1;
    private Chapter savedSelectedChapter2;
    private String savedEpubIdentifier1;
    private String savedEpubIdentifier2;
    private String savedEpubFilePath1;
    private String savedEpubFilePath2;
    /**
     * Progression and text size are shared by the EPUB and PLAX requests of the same pane, so a
     * later request of either kind overwrites them; after replay onCreateView resets them to 0.0
     * and 16.
     */
    private float savedPercentProgression1;
    private float savedPercentProgression2;
    private int savedTextSize1;
    private int savedTextSize2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param listener listener notified when a child EPUB page changes
     * @return A new instance of fragment DualContentsReaderFragment.
     */
    public static DualContentsReaderFragment newInstance(DualEpubPageChangeListener listener) {
        // The arguments bundle stays empty; the page change listener is held only in a field set
        // right after.
        DualContentsReaderFragment fragment = new DualContentsReaderFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        fragment.setDualEpubPageChangeListener(listener);

        return fragment;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Failing this cast turns into a ClassCastException naming the activity, so attaching
            // to an activity without FabClickCallbacks stops at once.
            mListener = (FabClickCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FabClickCallbacks");
        }
    }

    public void setDualEpubPageChangeListener(DualEpubPageChangeListener listener) {
        this.listener = listener;
    }

    public DualContentsReaderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView =  inflater.inflate(R.layout.reader_dual_screen_contents_layout, container, false);

        // Button clicks only notify the activity with the pane number; the activity is expected to
        // answer by calling one of the load methods.
        myFab1 = (FloatingActionButton) fragmentView.findViewById(R.id.myContentFAB1);
        myFab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onFabClicked(1);
                }
            }
        });

        myFab2 = (FloatingActionButton) fragmentView.findViewById(R.id.myContentFAB2);
        myFab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onFabClicked(2);
                }
            }
        });

        // The EPUB request is checked first, so if both an EPUB and a PLAX request were saved for
        // pane 1, only the EPUB one is loaded and the PLAX fields are cleared along with it.
        if (savedStartingUrl1!= null) {
            myFab1.hide();
            View frm1Layout = fragmentView.findViewById(R.id.content_page_frame1);
            if (frm1Layout.getVisibility() != View.VISIBLE) {
                frm1Layout.setVisibility(View.VISIBLE);
            }
            loadEpubChild(R.id.content_page_frame1, savedStartingUrl1, savedEpubIdentifier1,
                    savedEpubFilePath1, savedPercentProgression1, savedTextSize1);
            // Clearing the saved request after loading keeps a later onCreateView, when the view
            // is created again, from loading the same request a second time.
            savedStartingUrl1 = null;
            savedEpubIdentifier1 = null;
            savedEpubFilePath1 = null;
            savedPlaxFilePath1 = null;
            savedSelectedChapter1 = null;
            savedPercentProgression1 = 0.0f;
            // Text size goes back to 16, the value a pending request starts from, so an unrelated
            // later request cannot inherit the old size.
            savedTextSize1 = 16;
        }
        else if (savedPlaxFilePath1 != null) {
            myFab1.hide();
            View frm1Layout = fragmentView.findViewById(R.id.content_page_frame1);
            if (frm1Layout.getVisibility() != View.VISIBLE) {
                frm1Layout.setVisibility(View.VISIBLE);
            }
            // The PLAX replay is reached only when no EPUB URL was saved for pane 1; it clears
            // just the PLAX fields and the shared progression and size.
            loadPlaxChild(R.id.content_page_frame1, savedPlaxFilePath1, savedSelectedChapter1, savedPercentProgression1, savedTextSize1);
            savedPlaxFilePath1 = null;
            savedSelectedChapter1 = null;
            savedPercentProgression1 = 0.0f;
            savedTextSize1 = 16;
        }

        // Pane 2 is replayed independently of pane 1 with the same EPUB-first order, so both panes
        // can be restored in one pass.
        if (savedStartingUrl2 != null) {
            myFab2.hide();
            View frm2Layout = fragmentView.findViewById(R.id.content_page_frame2);
            if (frm2Layout.getVisibility() != View.VISIBLE) {
                frm2Layout.setVisibility(View.VISIBLE);
            }
            loadEpubChild(R.id.content_page_frame2, savedStartingUrl2, savedEpubIdentifier2,
                    savedEpubFilePath2, savedPercentProgression2, savedTextSize2);
            savedStartingUrl2 = null;
            savedEpubIdentifier2 = null;
            savedEpubFilePath2 = null;
            savedPlaxFilePath2 = null;
            savedSelectedChapter2 = null;
            savedPercentProgression2 = 0.0f;
            savedTextSize2 = 16;
        }
        else if (savedPlaxFilePath2 != null) {
            myFab2.hide();
            View frm2Layout = fragmentView.findViewById(R.id.content_page_frame2);
            if (frm2Layout.getVisibility() != View.VISIBLE) {
                frm2Layout.setVisibility(View.VISIBLE);
            }
            loadPlaxChild(R.id.content_page_frame2, savedPlaxFilePath2, savedSelectedChapter2, savedPercentProgression2, savedTextSize2);
            savedPlaxFilePath2 = null;
            savedSelectedChapter2 = null;
            savedPercentProgression2 = 0.0f;
            savedTextSize2 = 16;
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A contentNum of 1 targets pane 1 and every other value, such as 0 or 3, targets pane 2. The
     * load happens at once when the view and button exist; otherwise the values are saved, and a
     * second call before the view exists overwrites the first, so only the last request is
     * replayed.
     */
    public void loadChildFragmentForEpub(int contentNum, String startingUrl, String identifier,
                                                       String filePath, float percentProgression, int textSize) {
        if (contentNum == 1) {
            if (myFab1 != null && fragmentView != null) {
                myFab1.hide();
                View frm1Layout = fragmentView.findViewById(R.id.content_page_frame1);
                if (frm1Layout.getVisibility() != View.VISIBLE) {
                    frm1Layout.setVisibility(View.VISIBLE);
                }
                loadEpubChild(R.id.content_page_frame1, startingUrl, identifier, filePath, percentProgression, textSize);
            } else {
                // Only the EPUB fields are written here; a PLAX request saved earlier for the same
                // pane stays, but onCreateView prefers the EPUB one.
                savedStartingUrl1 = startingUrl;
                savedEpubIdentifier1 = identifier;
                savedEpubFilePath1 = filePath;
                savedPercentProgression1 = percentProgression;
                savedTextSize1 = textSize;
            }
        } else {
            if (myFab2 != null && fragmentView != null) {
                myFab2.hide();
                View frm2Layout = fragmentView.findViewById(R.id.content_page_frame2);
                if (frm2Layout.getVisibility() != View.VISIBLE) {
                    frm2Layout.setVisibility(View.VISIBLE);
                }
                loadEpubChild(R.id.content_page_frame2, startingUrl, identifier, filePath, percentProgression, textSize);
            } else {
                savedStartingUrl2 = startingUrl;
                savedEpubIdentifier2 = identifier;
                savedEpubFilePath2 = filePath;
                savedPercentProgression2 = percentProgression;
                savedTextSize2 = textSize;
            }
        }
    }

    /**
     * Same routing as the EPUB loader: contentNum 1 is pane 1, anything else pane 2, loaded now
     * when the view exists or else saved for onCreateView.
     */
    public void loadChildFragmentForPlax(int contentNum, String filePath, Chapter selectedChapter,
                                                       float percentProgression, int textSize) {
        if (contentNum == 1) {
            if (myFab1 != null && fragmentView != null) {
                myFab1.hide();
                View frm1Layout = fragmentView.findViewById(R.id.content_page_frame1);
                if (frm1Layout.getVisibility() != View.VISIBLE) {
                    frm1Layout.setVisibility(View.VISIBLE);
                }
                loadPlaxChild(R.id.content_page_frame1, filePath, selectedChapter, percentProgression, textSize);
            } else {
                // Saving a PLAX request leaves any saved EPUB URL for this pane in place, and
                // onCreateView would load that EPUB request instead of this one.
                savedPlaxFilePath1 = filePath;
                savedSelectedChapter1 = selectedChapter;
                savedPercentProgression1 = percentProgression;
                savedTextSize1 = textSize;
            }
        } else {
            if (myFab2 != null && fragmentView != null) {
                myFab2.hide();
                View frm2Layout = fragmentView.findViewById(R.id.content_page_frame2);
                if (frm2Layout.getVisibility() != View.VISIBLE) {
                    frm2Layout.setVisibility(View.VISIBLE);
                }
                loadPlaxChild(R.id.content_page_frame2, filePath, selectedChapter, percentProgression, textSize);
            } else {
                savedPlaxFilePath2 = filePath;
                savedSelectedChapter2 = selectedChapter;
                savedPercentProgression2 = percentProgression;
                savedTextSize2 = textSize;
            }
        }
    }

    /**
     * Creates the EPUB child with this fragment as its page change listener and records it as frm1
     * or frm2 before the transaction, so the getters work right after this call returns.
     */
    public void loadEpubChild(int containerResId, String startingUrl, String identifier,
                               String filePath, float percentProgression, int textSize) {
        NavPointContentFragment fragment;

        fragment = NavPointContentFragment.newInstance(identifier, filePath, startingUrl, this);
        if (containerResId == R.id.content_page_frame1) {
            frm1 = fragment;
        } else {
            frm2 = fragment;
        }

        // Text size and starting progression are set on the new instance before it is committed,
        // so they are in place before the transaction is carried out.
        fragment.setTextSize(textSize);
        fragment.setPercentProgression(percentProgression);

        // Fade the new child in
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The four animations cover enter, exit, pop enter and pop exit, so the child fades both
        // when shown and when replaced.
        transaction.setCustomAnimations(R.anim.pla_fade_in, R.anim.pla_fade_out,
                R.anim.pla_fade_in, R.anim.pla_fade_out);
        // replace removes whatever child was already in that container, so loading into a pane
        // again discards its previous reader.
        transaction.replace(containerResId, fragment);
        transaction.commit();
    }

    public void loadPlaxChild(int containerResId, String filePath, Chapter selectedChapter,
                               float percentProgression, int textSize) {
        ChapterTextFragment fragment;
        // The PLAX child is created with the chapter, the file path and the "plax" type string,
        // and is recorded and committed the same way as the EPUB child.
        fragment = ChapterTextFragment.newInstance(selectedChapter, filePath, "plax");
        if (containerResId == R.id.content_page_frame1) {
            frm1 = fragment;
        } else {
            frm2 = fragment;
        }

        fragment.setTextSize(textSize);
        fragment.setPercentProgression(percentProgression);

        // Fade the new child in
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.pla_fade_in, R.anim.pla_fade_out,
                R.anim.pla_fade_in, R.anim.pla_fade_out);
        transaction.replace(containerResId, fragment);
        transaction.commit();
    }

    /* Public methods : global behavior **/

    public int getLastChildTouched() {
        // Returns 1 or 2 for the pane whose child was touched last, or 0 when neither pane has a
        // child. For example, touch times 1200 for pane 1 and 1500 for pane 2 give 2, and equal
        // times also give 2 because the comparison is strict.
        if (frm1 != null) {
            if (frm2 != null) {
                if (frm1.getLastTouchTime() > frm2.getLastTouchTime()) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                return 1;
            }
        } else {
            if (frm2 != null) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    /**
     * The size is applied to each child loaded now but not stored, so a child loaded later uses
     * the text size passed to its own loader.
     */
    public void setTextSize(int sizeIndex) {
        if (frm1 != null) {
            frm1.setTextSize(sizeIndex);
        }
        if (frm2 != null) {
            frm2.setTextSize(sizeIndex);
        }
    }

    /**
     * Any number other than 1 reads pane 2; an empty pane gives 0, the same as a child at the very
     * start.
     */
    public float getPercentProgressionOfChild(int fragmentNumber) {
        if (fragmentNumber == 1) {
            if (frm1 != null) {
                return frm1.calculatePercentProgression();
            }
        } else {
            if (frm2 != null) {
                return frm2.calculatePercentProgression();
            }
        }

        return 0;
    }


    // For EPUB and PLAX
    public ReadingMark generateCurrentFirstReadingTrace(String pubFilePath, String pubExternalUri, int chapterIndex) {
        // Gives null when pane 1 has no child; otherwise the kind of child decides whether an EPUB
        // or a PLAX mark is built.
        if (frm1 != null) {
            return generateCurrentReadingTrace(frm1, pubFilePath, pubExternalUri, chapterIndex);
        }

        return null;
    }

    // For EPUB and PLAX
    public ReadingMark generateCurrentSecondReadingTrace(String pubFilePath, String pubExternalUri, int chapterIndex) {
        // Same as the first-pane version but for pane 2, returning null when that pane is empty.
        if (frm2 != null) {
            return generateCurrentReadingTrace(frm2, pubFilePath, pubExternalUri, chapterIndex);
        }

        return null;
    }

    // Use the correct reading mark generation according to the type of the underlying fragment
    private ReadingMark generateCurrentReadingTrace(ReaderFragment readerFragment, String pubFilePath, String pubExternalUri, int chapterIndex) {
        ReadingMark readingMark = null;

        // Any child that is not an EPUB NavPointContentFragment is treated as a PLAX
        // ChapterTextFragment.
        if (readerFragment instanceof NavPointContentFragment) {
            NavPointContentFragment frm = (NavPointContentFragment) readerFragment;
            // An EPUB mark is made only once the child has a current URL; otherwise the result is
            // null. For EPUB, chapterIndex is ignored, and the trigger id and offset are
            // both 0.
            if (frm.getCurrentUrl() != null) {
                readingMark = instantiateNewEpubReadingMark(frm, pubFilePath, pubExternalUri, 0, 0);
            }
        } else {
            // The PLAX mark takes the caller's chapter index and the file path held by the child,
            // not the pubFilePath argument.
            readingMark = instantiateNewPlaxReadingMark((ChapterTextFragment) readerFragment, pubExternalUri, chapterIndex);
        }

        return readingMark;
    }

    /**
     * Builds an EPUB mark from the child's current title, URL and progression, stamped with the
     * current time.
     */
    private ReadingMark instantiateNewEpubReadingMark(NavPointContentFragment readerFragment, String pubFilePath,
                                                String pubExternalUri, int plaxReferentTriggerId, int offset) {
        ReadingMark result;
        String pageTitle, pageUrl;
        pageTitle = null;
        pageUrl = null;
        float progression = 0;

        if (readerFragment != null) {
            pageTitle = readerFragment.getCurrentPageTitle();
            // Assign title the url if null
            pageUrl = readerFragment.getCurrentUrl();
            // A page without a title is labelled by its URL, so a null title with URL
            // "chapter3.xhtml" gives a mark titled "chapter3.xhtml".
            if (pageTitle == null) {
                pageTitle = pageUrl;
            }
            progression = readerFragment.calculatePercentProgression();
            // Both type slots hold "epub", and the trigger id and offset come straight from the
            // caller, which always passes 0 for both.
            result = new ReadingMark(pageTitle, "epub", pubFilePath,
                    "epub", pageUrl, plaxReferentTriggerId, offset, progression, Calendar.getInstance().getTime());
            // The external URI is set only when given, so a null argument leaves the mark's
            // default value as it is.
            if (pubExternalUri != null) {
                result.setPubExternalUri(pubExternalUri);
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Builds a PLAX mark whose title is the child's selected chapter title, with the child's own
     * file path and progression, stamped with the current time.
     */
    private ReadingMark instantiateNewPlaxReadingMark(ChapterTextFragment readerFragment, String pubExternalUri, int chapterIndex) {
        ReadingMark result;
        String pageTitle, filePath;
        int offset;

        if (readerFragment != null) {
            // Progression is read from the child at the moment the mark is made, so it reflects
            // the current scroll position.
            float progression = readerFragment.calculatePercentProgression();
            Chapter selectedChapter = readerFragment.getSelectedChapter();
            pageTitle = selectedChapter.getChapterTitle();
            filePath = readerFragment.getFilePath();
            offset = 0;
            // This is a different constructor overload from the EPUB mark. It passes empty strings
            // for the two URL-like slots, offset 0, and the caller's chapter index.
            result = new ReadingMark(pageTitle, "books",
                    filePath, "plax", "books",
                    "", "", offset, chapterIndex, progression, Calendar.getInstance().getTime());
            // As for EPUB marks, a null external URI leaves the mark's default value unchanged.
            if (pubExternalUri != null) {
                result.setPubExternalUri(pubExternalUri);
            }
        } else {
            result = null;
        }

        return result;
    }

    /** Public methods : children listening **/

    /* @see NavPointContentFragment.EpubPageChangeListener interface
    * (non-Javadoc)*/

    @Override
    public boolean intercepPageLoading(String epubFilePath, String pageUrl) {
        // The boolean goes back to the EPUB child: it is whatever the outer listener returns, or
        // false when no listener was set.
        boolean accepted;

        if (listener != null) {
            accepted =  this.listener.childEpubPageChanged(epubFilePath, pageUrl);
        } else {
            accepted = false;
        }

        return accepted;
    }


    /**
     * Implemented by whoever receives EPUB page loads from either pane; the child fragment gets
     * its boolean result back through intercepPageLoading.
     */
    public interface DualEpubPageChangeListener {

        public boolean childEpubPageChanged(String epubFilePath, String pageUrl);
    }

    /** Callback for happenings on the FAB **/

    public interface FabClickCallbacks {

        /**
         * Called with 1 or 2 for the button clicked; its receiver is the activity cast in
         * onAttach.
         */
        public void onFabClicked(int buttonNumber);

    }
}
