/*
 * Builds one chapter page of a Bible reader and can show a second Bible beside it for comparison.
 * onCreate unpacks the Bundle that newInstance filled, and onCreateView inflates one of four
 * layouts and adds a strip of verse toggle buttons. onActivityCreated then calls
 * loadChildFragments, which puts a chapter reader fragment into each text frame and sets which of
 * the slider, the verses grid and the text frames are visible. A verse picked with a toggle or in
 * the grid becomes a single-chapter reference that reloads both readers and is reported to the
 * host activity. startAndEndVersesPair is the shared selection state, and [0, 0] means no verse is
 * selected.
 */
package dranerel.plandroid.features.bible.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleDisplaySetting;
import dranerel.plandroid.planavigation.ScriptureReference;

public class CompareChapterReaderFragments extends Fragment implements
        VersesGridFragment.OnVerseSelectedListener,
        CompareBiblesRequester {

    private static final String TAG = CompareChapterReaderFragments.class.getSimpleName();

    /**
     * The path of each Bible is checked only for an "epub" suffix, which picks
     * Epub_ChapterReaderFragment; any other path goes to Plab_ChapterReaderFragment.
     */
    private String bibleFilePath;
    private String bibleFilePath2;
    /**
     * These identifiers are passed only to the epub reader, the first for frame 1 and the second
     * for frame 2.
     */
    private String epubBibleIdentifier;
    private String epubBibleIdentifier2;
    private String secondBibleName;
    /**
     * currentTextSize goes to the Plab reader and currentWebTextSize to the epub reader; onCreate
     * replaces both with the stored preferences.
     */
    private int currentTextSize = 16;
    private int currentWebTextSize = 16;
    private BibleBook currentBook;
    private BibleBook currentBook2;
    /**
     * This is a one-based chapter number, equal to position + 1 as set in onCreate.
     */
    private int currentChapterNumber;
    private ScriptureReference scripRef;
    private View fragmentView;
    private LinearLayout buttonsContainer;
    /**
     * This holds a child index inside buttonsContainer, not a verse number: index = verse -
     * versesStartPosition - 1, so verse 15 with an offset of 11 is index 3.
     */
    private int ViewIndexToScrollLeft;
    /**
     * The verse count of the current chapter in currentBook; it is the upper bound for every
     * selected verse and for the last button.
     */
    private int totalNumberOfVerses;
    /**
     * This is an offset: the first button shows verse versesStartPosition + 1, and button index
     * plus offset plus 1 gives its verse.
     */
    private int versesStartPosition;
    /**
     * Read from the "showVersesGrid" preference and passed to the first load and to every
     * updateLayout call.
     */
    private boolean showVersesGrid;
    /**
     * An inclusive range {first, last} of the selected verses in this chapter. {0, 0} means no
     * selection, and equal non-zero values mean a single verse.
     */
    private int[] startAndEndVersesPair;
    /**
     * When true, the first creation load skips the verses grid, and loadChildFragments then clears
     * it so later reloads can show the grid.
     */
    private boolean isDirectReadingReference = false;
    private String firstEpubBibleItemPath;
    private String secondEpubBibleItemPath;

    /**
     * This flag gates myToggleListener. It is cleared before the range logic calls setChecked on
     * other buttons, so those nested change callbacks return at once. onClick, onStart and
     * checkSingleCurrentVerseOnSliderAndScroll set it again.
     */
    private boolean toggleHasChanged = false;

    /**
     * Sets the flag on a user click so that the next checked-state change is handled as a
     * selection.
     */
    private final View.OnClickListener myClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            toggleHasChanged = true;
        }
    };

    /**
     * A non-null value marks the page as direct reading. It is passed once to the first epub
     * reader and then set to null by loadChildFragment1.
     */
    private String callingSearchQuery = null;

    /**
     * Turns toggle changes into an updated verse range. For example, from {0, 0} checking 5 gives
     * {5, 5}; checking 8 then gives {5, 8}, and the refresh checks 6 and 7; unchecking 5 gives {6,
     * 8}; unchecking 7 inside the range clears it to {0, 0}.
     */
    private final CompoundButton.OnCheckedChangeListener myToggleListener = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (toggleHasChanged) {
                toggleHasChanged = false;

                // The tag was set to the boxed verse number when the button was built in
                // onCreateView.
                Integer currentVerse = (Integer)buttonView.getTag();

                /* analyse istoric activare/dezactivare toggles si determina startAndEndVersesPair[] */
                if (isChecked) {
                    // With no selection yet, the checked verse becomes a one-verse range, provided
                    // it lies in 1..totalNumberOfVerses.
                    if (startAndEndVersesPair[0] == 0 && startAndEndVersesPair[1] == 0) {
                        if (currentVerse > 0 && currentVerse <= totalNumberOfVerses) {
                            startAndEndVersesPair[0] = currentVerse;
                            startAndEndVersesPair[1] = currentVerse;
                        }
                    } else {
                        // With a range present, checking a verse outside it extends the nearer
                        // end. Checking a verse already inside the range changes nothing.
                        if (currentVerse < startAndEndVersesPair[0]) {
                            if (currentVerse > 0) {
                                startAndEndVersesPair[0] = currentVerse;
                            }
                        } else if (currentVerse > startAndEndVersesPair[1]) {
                            if (currentVerse <= totalNumberOfVerses) {
                                startAndEndVersesPair[1] = currentVerse;
                            }
                        }
                    }
                } else {
                    // Unchecking a verse strictly inside the range drops the whole selection
                    // instead of splitting it in two.
                    if (currentVerse > startAndEndVersesPair[0] && currentVerse < startAndEndVersesPair[1]) {
                        startAndEndVersesPair[0] = 0;
                        startAndEndVersesPair[1] = 0;
                    } else if (currentVerse == startAndEndVersesPair[0] && currentVerse == startAndEndVersesPair[1]) {
                        startAndEndVersesPair[0] = 0;
                        startAndEndVersesPair[1] = 0;
                    } else if (currentVerse == startAndEndVersesPair[0]) {
                        // Unchecking the first verse moves the start up by one. For example, {5,
                        // 8} becomes {6, 8}.
                        if (startAndEndVersesPair[0] + 1 <= totalNumberOfVerses) {
                            startAndEndVersesPair[0] += 1;
                        }
                    } else if (currentVerse == startAndEndVersesPair[1]) {
                        // Unchecking the last verse moves the end down by one, but the end never
                        // drops below 1.
                        if (startAndEndVersesPair[1] - 1 > 0) {
                            startAndEndVersesPair[1] -= 1;
                        }
                    }
                }

                // Brings every button in line with the new range. The flag is already false, so
                // the setChecked calls made here do not re-enter this logic.
                refreshVerseButtonsToggleState(startAndEndVersesPair);

                // Builds a fresh one-chapter, partial reference, so the readers show only the
                // selected verses of this chapter.
                ScriptureReference scriptureRef = new ScriptureReference(currentBook.getBookNumber());
                scriptureRef.setStartChapter(currentChapterNumber);
                scriptureRef.setIsMultipleChaptersReference(false);
                scriptureRef.setIsFullChapterReference(false);

                ArrayList<String> vers = new ArrayList<String>();

                // The verse text is "5" for a single verse or "5-8" for a range. The title becomes
                // abbreviation + ". " + chapter + ":" + that text, for example ". 3:5-8" after the
                // abbreviation. An emptied selection yields "0".
                String versesPlages;
                versesPlages = String.valueOf(startAndEndVersesPair[0]);
                if (startAndEndVersesPair[0] != startAndEndVersesPair[1]) {
                    versesPlages += "-" + String.valueOf(startAndEndVersesPair[1]);
                }
                vers.add(versesPlages);
                scriptureRef.setVerses(vers, "startChapter");
                scriptureRef.setTitle(new StringBuilder(currentBook.getAbbreviation()).append(". ").append(String.valueOf(scriptureRef.getStartChapter())).append(":").append(versesPlages).toString());

                // The "verses_selection" moment makes loadChildFragments keep the slider visible,
                // notify the activity and scroll to the first selected verse.
                dispSettings.setDisplayMoment("verses_selection");

                // Passing false for the grid flag means a selection reload never brings the verses
                // grid back.
                loadChildFragments(scriptureRef, false, dispSettings);
            }
        }
    };

    /**
     * The display settings object carries the compare flag, the current display moment and the
     * last-visible flags for the grid and slider. loadChildFragments changes its fields, and
     * updateLayout replaces it.
     */
    private BibleDisplaySetting dispSettings;
    /**
     * The zero-based page index. The chapter shown is position + 1, and the same value is sent
     * back to the activity in onVersesLayoutChanged.
     */
    private int position;

    /**
     * All three listeners are the host activity, cast in onAttach.
     */
    OnVersesLayoutChangedListener mVersesLayoutListener;
    OnScriptureReferenceChangedListener mScriptureRefChangedListener;
    OnLoadNewSecondaryBibleListener mLoadNewSecondaryBibleListener;

    /**
     * Called at the end of updateChildFragmentsLayout with the settings just applied and this
     * page's position.
     */
    public interface OnVersesLayoutChangedListener {
        void onVersesLayoutChanged(BibleDisplaySetting dispSettings, int position);
    }

    /**
     * Receives each new reference built from a verse selection, through the "verses_selection"
     * branch of loadChildFragments.
     */
    public interface OnScriptureReferenceChangedListener {
        void onScriptureReferenceChanged(ScriptureReference scripRef);
    }

    /**
     * Receives the request that a second-Bible reader passes up through loadNewSecondaryBible.
     */
    public interface OnLoadNewSecondaryBibleListener {
        void loadNewSecondaryBibleRequested();
    }

    /**
     * Packs all construction values into the arguments Bundle so they are available again in
     * onCreate through the same keys; the fragment itself keeps no constructor state.
     */
    public static CompareChapterReaderFragments newInstance(
            BibleDisplaySetting dispSettings,
            String bibleFilePath1,
            String bibleFilePath2,
            String epubBibleIdentifier1,
            String epubBibleIdentifier2,
            String secondBibleName,
            BibleBook currentBook,
            BibleBook secondCurrentBook,
            int position,
            ScriptureReference scripRef,
            boolean showVersesButton,
            String firstEpubBibleItemPath,
            String secondEpubBibleItemPath,
            String callingSearchQuery) {
        // The empty constructor is used so that the fragment can be rebuilt from its arguments
        // alone.
        CompareChapterReaderFragments fragment = new CompareChapterReaderFragments();
        Bundle args = new Bundle();
        args.putParcelable("dispSettings", dispSettings);
        args.putString("bibleFilePath", bibleFilePath1);
        args.putString("bibleFilePath2", bibleFilePath2);
        args.putString("epubBibleIdentifier", epubBibleIdentifier1);
        args.putString("epubBibleIdentifier2", epubBibleIdentifier2);
        args.putParcelable("currentBook", currentBook);
        args.putParcelable("currentBook2", secondCurrentBook);
        args.putInt("position", position);
        args.putParcelable("scripRef", scripRef);
        args.putBoolean("showVersesButtons", showVersesButton);
        args.putString("firstEpubBibleItemPath", firstEpubBibleItemPath);
        args.putString("secondEpubBibleItemPath", secondEpubBibleItemPath);
        args.putString("secondBibleName", secondBibleName);
        args.putString("callingSearchQuery", callingSearchQuery);
        fragment.setArguments(args);
        return fragment;
    }

    public CompareChapterReaderFragments() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The arguments must be present, as newInstance provides them; each value below is read
        // back under the key it was stored with.
        dispSettings = getArguments().getParcelable("dispSettings");

        bibleFilePath = getArguments().getString("bibleFilePath");
        bibleFilePath2 = getArguments().getString("bibleFilePath2");
        epubBibleIdentifier = getArguments().getString("epubBibleIdentifier");
        epubBibleIdentifier2 = getArguments().getString("epubBibleIdentifier2");
        bibleFilePath2 = getArguments().getString("bibleFilePath2");
        currentBook = getArguments().getParcelable("currentBook");
        currentBook2 = getArguments().getParcelable("currentBook2");
        position = getArguments().getInt("position", 0);
        scripRef = getArguments().getParcelable("scripRef");
        firstEpubBibleItemPath = getArguments().getString("firstEpubBibleItemPath");
        secondEpubBibleItemPath = getArguments().getString("secondEpubBibleItemPath");
        // Pages are zero-based and chapters one-based, so page 0 shows chapter 1.
        currentChapterNumber = position+1;


        // The verse count sets both the last verse button and the upper bound used by the toggle
        // and grid selection checks.
        totalNumberOfVerses = currentBook.getNVersesForChapter(currentChapterNumber);
        // onCreateView builds its buttons from this value. loadChildFragments later recomputes it
        // for the same chapter.
        versesStartPosition = 0;
        /* cauta verset de start pentru primul capitol, inainte de a aplica slider */
        if (scripRef != null) {
            if (scripRef.getBibleBookNumber() == 43 && currentChapterNumber == 8) {
                versesStartPosition = 11;
            }
        }

        // The preferences come from the application context, so they do not depend on the attached
        // activity.
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(PlandroidApp.getContext());

        // The stored preferences, or 16 when they are absent, override the field defaults of 16.
        currentTextSize = sharedPrefs.getInt("textSizePref", 16);
        currentWebTextSize = sharedPrefs.getInt("webTextSizePref", 16);
        // Defaults to false, so the verses grid stays hidden unless the user enabled it.
        showVersesGrid = sharedPrefs.getBoolean("showVersesGrid", false);

        // secondBibleName is read here and later passed only to the second epub reader.
        secondBibleName = getArguments().getString("secondBibleName");
        callingSearchQuery = getArguments().getString("callingSearchQuery");

        // A reference flagged as direct reading, or a page opened from a search, skips the grid on
        // its first load.
        if (scripRef.isDirectReadingReference()) {
            isDirectReadingReference = true;
        } else if (callingSearchQuery != null) {
            isDirectReadingReference = true;
        }
    }

    /**
     * The host activity must implement all three listener interfaces. Otherwise the
     * ClassCastException is rethrown with a message that names them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mScriptureRefChangedListener = (OnScriptureReferenceChangedListener) activity;
            mVersesLayoutListener = (OnVersesLayoutChangedListener) activity;
            mLoadNewSecondaryBibleListener = (OnLoadNewSecondaryBibleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnScriptureReferenceChangedListener, OnVersesLayoutChangedListener and OnLoadNewSecondaryBibleListener");
        }
    }

    /**
     * Builds the view before any child fragment is loaded, so startAndEndVersesPair and
     * ViewIndexToScrollLeft exist when onStart and the toggle listener run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(PlandroidApp.getContext());

        // Values "0" to "3" pick the default, top, bottom or right layout, and any other value
        // falls back to the default.
        String versesLayoutOption = sharedPrefs.getString("versesLayoutOption", "0");

        if ("0".equals(versesLayoutOption)) {
            fragmentView = inflater.inflate(R.layout.reader_compare_bchapters_layout, container, false);
        } else if ("1".equals(versesLayoutOption)) {
            fragmentView = inflater.inflate(R.layout.reader_compare_bchapters_top_layout, container, false);
        } else if ("2".equals(versesLayoutOption)) {
            fragmentView = inflater.inflate(R.layout.reader_compare_bchapters_bottom_layout, container, false);
        } else if ("3".equals(versesLayoutOption)) {
            fragmentView = inflater.inflate(R.layout.reader_compare_bchapters_right_layout, container, false);
        } else {
            fragmentView = inflater.inflate(R.layout.reader_compare_bchapters_layout, container, false);
        }

        // Every verse button is added to this container, in verse order, starting at child index
        // 0.
        buttonsContainer = fragmentView.findViewById(R.id.versesButtonsView);

        /* declare each button's parameters philosophy */
        int leftMarginPx = 4;
        // Margins depend on the strip's orientation. A vertical strip gets 6 above and below, 0 on
        // the left and 4 on the right; a horizontal strip gets 4 on each side and 8 on top.
        int rightMarginPx = 4;
        int topMarginPx = 0;
        int bottomMarginPx = 0;
        int counter;
        if (buttonsContainer.getOrientation() == LinearLayout.VERTICAL) {
            topMarginPx = 6;
            bottomMarginPx = topMarginPx;
            leftMarginPx = 0;
        } else {
            leftMarginPx = 4;
            topMarginPx = 8;
            bottomMarginPx = 0;
        }

        // The initial selection comes from the page's reference, so the buttons can be checked
        // while they are built.
        startAndEndVersesPair = getReferenceStartAndEndVersesForChapter(currentChapterNumber);

        ViewIndexToScrollLeft = 0;// initial default
        counter = 0;
        // One button is added per verse from versesStartPosition + 1 to the end of the chapter.
        // For example, an offset of 11 in a 59-verse chapter gives buttons 12..59 at indexes
        // 0..47.
        for (int i = versesStartPosition + 1; i <= totalNumberOfVerses; i++) {
            // Inflated with no parent, so the button has LinearLayout params only after addView.
            // The getLayoutParams cast below therefore relies on this order.
            ToggleButton butt = (ToggleButton) inflater.inflate(R.layout.toggle_button_layout, null);
            buttonsContainer.addView(butt, counter);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) butt.getLayoutParams();
            layoutParams.setMargins(leftMarginPx, topMarginPx, rightMarginPx, bottomMarginPx);
            butt.setLayoutParams(layoutParams);


                // The button shows the same verse number whether it is on or off.
                butt.setText(String.valueOf(i));
                butt.setTextOn(String.valueOf(i));
                butt.setTextOff(String.valueOf(i));



            // The verse number stored as the tag is what myToggleListener reads back.
            butt.setTag(i);
            butt.setOnClickListener(myClickListener);
            // The toggle flag is still false here, so setChecked below does not run the range
            // logic.
            butt.setOnCheckedChangeListener(myToggleListener);

            // Buttons inside the initial range start checked, and the index of the first selected
            // button is remembered for scrolling.
            if (i >= startAndEndVersesPair[0] && i <= startAndEndVersesPair[1]) {
                butt.setChecked(true);
                if (i == startAndEndVersesPair[0]) {
                    ViewIndexToScrollLeft = counter;
                }
            }

            counter++;
        }

        return fragmentView;
    }

    /**
     * Checks the button at the given index and scrolls the slider so that button is at the leading
     * edge. A negative index, such as the one from an empty selection, returns at once.
     */
    private void checkSingleCurrentVerseOnSliderAndScroll(final int leftIndexPositionToScroll) {
        if (leftIndexPositionToScroll < 0) return;

        // The horizontal layouts use versesButtonsHScrollView and the vertical ones
        // versesButtonsScrollView; the one that is found decides the scroll axis.
        View verseSliderView = fragmentView.findViewById(R.id.versesButtonsHScrollView);
        if (verseSliderView == null) {
            verseSliderView = fragmentView.findViewById(R.id.versesButtonsScrollView);
        }

        if (HorizontalScrollView.class.isInstance(verseSliderView)) {
            final HorizontalScrollView versesButtonsScrollView = (HorizontalScrollView) verseSliderView;

            // Posted so that it runs after layout, when button sizes are known. The offset is
            // index times (width + left margin), so index 5 with width 100 and margin 4 scrolls to
            // 520.
            versesButtonsScrollView.post(new Runnable() {
                public void run() {
                    View butt = buttonsContainer.getChildAt(leftIndexPositionToScroll);
                    ((ToggleButton)butt).setChecked(true);
                    int buttonMargin = ((LinearLayout.LayoutParams) butt.getLayoutParams()).leftMargin;
                    versesButtonsScrollView.scrollTo(butt.getWidth() * leftIndexPositionToScroll + buttonMargin * leftIndexPositionToScroll, 0);
                }
            });
        } else {
            final ScrollView versesButtonsScrollView = (ScrollView) verseSliderView;

            versesButtonsScrollView.post(new Runnable() {
                public void run() {
                    View butt = buttonsContainer.getChildAt(leftIndexPositionToScroll);
                    ((ToggleButton)butt).setChecked(true);
                    // The vertical strip uses the same formula with height and top margin.
                    int buttonMargin = ((LinearLayout.LayoutParams) butt.getLayoutParams()).topMargin;
                    versesButtonsScrollView.scrollTo(0, butt.getHeight() * leftIndexPositionToScroll + buttonMargin * leftIndexPositionToScroll);
                }
            });
        }

        // Set synchronously, before the posted runnable runs, so the next user toggle is
        // processed.
        toggleHasChanged = true;
    }

    /**
     * The first load uses the reference and grid preference from the arguments, at "creation" or
     * whatever moment the settings carry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so fragmentView and the frames it holds exist.
        loadChildFragments(scripRef, showVersesGrid, dispSettings);
    }

    /**
     * Each time the page starts, the slider scrolls to ViewIndexToScrollLeft, using the first
     * button's size for every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        /* scroll the verses slider to the first selected verse button */
        View verseSliderView = fragmentView.findViewById(R.id.versesButtonsHScrollView);
        if (verseSliderView == null) {
            verseSliderView = fragmentView.findViewById(R.id.versesButtonsScrollView);
        }

        if (HorizontalScrollView.class.isInstance(verseSliderView)) {
            final HorizontalScrollView versesButtonsScrollView = (HorizontalScrollView)verseSliderView;
            versesButtonsScrollView.post(new Runnable() {
                public void run() {
                    // With button width 100, left margin 4 and index 3, the scroll goes to 312.
                    int buttonMargin = ((LinearLayout.LayoutParams) buttonsContainer.getChildAt(0).getLayoutParams()).leftMargin;
                    versesButtonsScrollView.scrollTo(buttonsContainer.getChildAt(0).getWidth() * ViewIndexToScrollLeft + buttonMargin * ViewIndexToScrollLeft, 0);
                }
            });
        } else {
            final ScrollView versesButtonsScrollView = (ScrollView)verseSliderView;
            versesButtonsScrollView.post(new Runnable() {
                public void run() {
                    int buttonMargin = ((LinearLayout.LayoutParams) buttonsContainer.getChildAt(0).getLayoutParams()).topMargin;
                    versesButtonsScrollView.scrollTo(0, buttonsContainer.getChildAt(0).getHeight() * ViewIndexToScrollLeft + buttonMargin * ViewIndexToScrollLeft);
                }
            });
        }

        // Arms the flag, so the next toggle change after the page starts is handled as a
        // selection.
        toggleHasChanged = true;
    }

    /**
     * Makes the button states match the range, but only touches buttons whose state differs. A
     * range of {0, 0} unchecks all of them. A single non-zero verse changes nothing, because the
     * user's own toggle already shows it.
     */
    private void refreshVerseButtonsToggleState(int[] startAndEndVersesPair) {
        ToggleButton butt;
        /* first verse button has index versesStartPosition + 1 ... */
        int counter = versesStartPosition + 1;
        // The first button shows verse versesStartPosition + 1.
        if (startAndEndVersesPair[0] != startAndEndVersesPair[1]) {
            while (counter <= totalNumberOfVerses) {
                // Converts a verse number to a child index. For example, verse 14 with an offset
                // of 11 is child 2. The null checks skip indexes that have no button.
                butt = (ToggleButton) buttonsContainer.getChildAt(counter-versesStartPosition-1);
                if (counter >= startAndEndVersesPair[0] && counter <= startAndEndVersesPair[1]) {
                    if (butt != null && ! butt.isChecked()) {
                        butt.setChecked(true);
                    }
                } else {
                    if (butt != null && butt.isChecked()) {
                        butt.setChecked(false);
                    }
                }

                counter++;
            }
        } else {
            if (startAndEndVersesPair[0] == 0) {
                /* turn off all previously selected switches. */
                while (counter <= totalNumberOfVerses) {
                    butt = (ToggleButton) buttonsContainer.getChildAt(counter-versesStartPosition-1);
                    if (butt != null && butt.isChecked()) {
                        butt.setChecked(false);
                    }

                    counter++;
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps the page's reference to the verse range that falls in the given chapter. Any case that
     * leaves nothing selected in this chapter returns {0, 0}, including the array's default zeros
     * in the multi-chapter partial branch when no inner case matches.
     */
    private int[] getReferenceStartAndEndVersesForChapter(int chapterNumber) {
        int[] startAndEndVersesPair = new int[2];

        // In a partial reference running from 3:5 to 5:10, chapter 3 gives {5, n}, chapter 4 gives
        // {1, n} and chapter 5 gives {1, 10}, where n is the chapter's verse count.
        if (scripRef.getIsMultipleChaptersReference()) {
            if (! scripRef.getIsFullChapterReferenced()) {
                if (chapterNumber == scripRef.getStartChapter()) {
                    try {
                        // The start chapter's selected verse must be a plain number; any other
                        // text leaves the chapter unselected.
                        startAndEndVersesPair[0] = Integer.parseInt(scripRef.getCurrentSelectedVerse());
                    } catch (NumberFormatException e) {
                        startAndEndVersesPair[0] = 0;
                        startAndEndVersesPair[1] = 0;
                        return startAndEndVersesPair;
                    }
                    startAndEndVersesPair[1] = currentBook.getNVersesForChapter(chapterNumber);
                } else if (chapterNumber == scripRef.getEndChapter()) {
                    startAndEndVersesPair[0] = 1;
                    try {
                        // Only the first entry of the end chapter's verse list is used as the last
                        // verse.
                        startAndEndVersesPair[1] = Integer.parseInt(scripRef.getVerses("endChapter").get(0));
                    } catch (NumberFormatException e) {
                        startAndEndVersesPair[0] = 0;
                        startAndEndVersesPair[1] = 0;
                        return startAndEndVersesPair;
                    }
                } else {
                    if (chapterNumber > scripRef.getStartChapter() && chapterNumber < scripRef.getEndChapter()) {
                        startAndEndVersesPair[0] = 1;
                        startAndEndVersesPair[1] = currentBook.getNVersesForChapter(chapterNumber);
                    }
                }

            } else {
                // A whole-chapter span selects every verse of each chapter from the start chapter
                // through the end chapter.
                if (chapterNumber >= scripRef.getStartChapter() && chapterNumber <= scripRef.getEndChapter()) {
                    startAndEndVersesPair[0] = 1;
                    startAndEndVersesPair[1] = currentBook.getNVersesForChapter(chapterNumber);
                } else {
                    startAndEndVersesPair[0] = 0;
                    startAndEndVersesPair[1] = 0;
                    return startAndEndVersesPair;
                }
            }
        } else {
            // A single full-chapter reference selects no verse buttons.
            if (scripRef.getIsFullChapterReferenced()) {
                startAndEndVersesPair[0] = 0;
                startAndEndVersesPair[1] = 0;
                return startAndEndVersesPair;
            } else {
                if (chapterNumber == scripRef.getStartChapter()) {
                    String allVerses = scripRef.getCurrentSelectedVerse();
                    try {
                        // "5-8" gives {5, 8} and "5" gives {5, 5}. Text such as "5-8,10" fails to
                        // parse its second part and returns {0, 0}.
                        if (allVerses.split("-").length == 2) {
                            startAndEndVersesPair[0] = Integer.parseInt(allVerses.split("-")[0]);
                            startAndEndVersesPair[1] = Integer.parseInt(allVerses.split("-")[1]);
                        } else {
                            startAndEndVersesPair[0] = Integer.parseInt(allVerses.split("-")[0]);
                            startAndEndVersesPair[1] = startAndEndVersesPair[0];
                        }
                    } catch (NumberFormatException e) {
                        startAndEndVersesPair[0] = 0;
                        startAndEndVersesPair[1] = 0;
                        return startAndEndVersesPair;
                    }
                } else {
                    startAndEndVersesPair[0] = 0;
                    startAndEndVersesPair[1] = 0;
                    return startAndEndVersesPair;
                }
            }
        }
        return startAndEndVersesPair;
    }

    /**
     * Loads the first Bible's chapter fragment.
     * @param scriptReference the reference to display
     */
    public void loadChildFragment1(ScriptureReference scriptReference) {
        // The file suffix decides which reader class fills frame 1. Both branches turn the
        // reference into the same verse strings, with "0" meaning no selection in this chapter.
        if (bibleFilePath.endsWith("epub")) {
            Epub_ChapterReaderFragment chapterFragment;
            String selectedVerse = "0";
            // The chapter comes from position on each call, so it follows setPosition.
            int currentChapter = position+1;
            if (scriptReference.getIsMultipleChaptersReference()) {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        int nChapterVerses = currentBook.getNVersesForChapter(currentChapter);
                        // The start chapter of a multi-chapter span selects from the chosen verse
                        // to its end. For example, "5" in a 20-verse chapter gives "5-20".
                        selectedVerse = scriptReference.getCurrentSelectedVerse() + "-" + String.valueOf(nChapterVerses);
                    } else if (currentChapter == scriptReference.getEndChapter()) {
                        selectedVerse = "1-" + scriptReference.getVerses("endChapter").get(0);
                    } else if (currentChapter > scriptReference.getStartChapter() && currentChapter < scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook.getNVersesForChapter(currentChapter);
                        selectedVerse = "1-" + String.valueOf(nChapterVerses);
                    }
                } else {
                    if (currentChapter >= scriptReference.getStartChapter() && currentChapter <= scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook.getNVersesForChapter(currentChapter);
                        selectedVerse = "1-" + String.valueOf(nChapterVerses);
                    }
                }
            } else {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        selectedVerse = scriptReference.getCurrentSelectedVerse();
                    }
                }
            }

            // The search query is sent only for a single full-chapter reference on its own
            // chapter, and only once, because the field is cleared right after.
            String theSearchQuery = null;
            if (scriptReference.getIsFullChapterReferenced() && ! scriptReference.getIsMultipleChaptersReference()) {
                if (currentChapter == scriptReference.getStartChapter()) {
                    theSearchQuery = callingSearchQuery;
                    callingSearchQuery = null; // now, is considered old
                    selectedVerse = "0";
                }
            }

            // The trailing null is the place for a Bible name, which only the second reader
            // receives.
            chapterFragment = Epub_ChapterReaderFragment.newInstance(
                    epubBibleIdentifier,
                    firstEpubBibleItemPath,
                    currentChapter,
                    selectedVerse,
                    scriptReference.getTitle(),
                    currentWebTextSize,
                    theSearchQuery,
                    null);

            // Each load replaces the chapter fragment in frame 1 with a slide-in animation, so no
            // old reader stays stacked behind it.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
            transaction.replace(R.id.bibletext_frame1, chapterFragment);
            transaction.commit();
        } else {
            Plab_ChapterReaderFragment chapterFragment = (Plab_ChapterReaderFragment)getChildFragmentManager()
                    .findFragmentById(R.id.bibletext_frame1);

            int currentChapter = position+1;
            if (scriptReference.getIsMultipleChaptersReference()) {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        int nChapterVerses = currentBook.getNVersesForChapter(currentChapter);
                        // The Plab reader gets the same verse strings as the epub branch, built
                        // inline for each case.
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                scriptReference.getCurrentSelectedVerse() + "-" + String.valueOf(nChapterVerses),
                                currentTextSize);
                    } else if (currentChapter == scriptReference.getEndChapter()) {
                        String lastVerse = scriptReference.getVerses("endChapter").get(0);
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                "1-" + lastVerse,
                                currentTextSize);
                    } else if (currentChapter > scriptReference.getStartChapter() && currentChapter < scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook.getNVersesForChapter(currentChapter);
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                "1-" + String.valueOf(nChapterVerses),
                                currentTextSize);
                    } else {
                        // A chapter outside a partial multi-chapter span opens with "0", so no
                        // verse is selected.
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                "0",
                                currentTextSize);
                    }
                } else {
                    if (currentChapter >= scriptReference.getStartChapter() && currentChapter <= scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook.getNVersesForChapter(currentChapter);
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                "1-" + String.valueOf(nChapterVerses),
                                currentTextSize);
                    } else {
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                "0",
                                currentTextSize);
                    }
                }
            } else {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                scriptReference.getCurrentSelectedVerse(),
                                currentTextSize);
                    } else {
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath,
                                currentBook,
                                currentChapter,
                                "0",
                                currentTextSize);
                    }
                } else {
                    chapterFragment = Plab_ChapterReaderFragment.newInstance(
                            bibleFilePath,
                            currentBook,
                            currentChapter,
                            "0",
                            currentTextSize);
                }
            }

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
            transaction.replace(R.id.bibletext_frame1, chapterFragment);
            transaction.commit();
        }
    }

    /**
     * Loads the second Bible's chapter fragment.
     * @param scriptReference the reference to display
     */
    public void loadChildFragment2(ScriptureReference scriptReference) {
        // The separator and frame 2 are looked up through the activity and shown before the reader
        // is placed, so the second column is visible once this runs.
        View frameLayoutSeparator = getActivity().findViewById(R.id.comparebibles_separator);
        frameLayoutSeparator.setVisibility(View.VISIBLE);
        View frameLayout2 = getActivity().findViewById(R.id.bibletext_frame2);
        frameLayout2.setVisibility(View.VISIBLE);

        // The second Bible's own path picks its reader type, so the two columns can use different
        // formats.
        if (bibleFilePath2.endsWith("epub")) {
            Epub_ChapterReaderFragment chapterFragment;
            String selectedVerse = "0";
            int currentChapter = position+1;
            if (scriptReference.getIsMultipleChaptersReference()) {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        // The verse counts come from currentBook2, so ranges that end at a
                        // chapter's last verse follow the second Bible's verse counts.
                        int nChapterVerses = currentBook2.getNVersesForChapter(currentChapter);
                        selectedVerse = scriptReference.getCurrentSelectedVerse() + "-" + String.valueOf(nChapterVerses);
                    } else if (currentChapter == scriptReference.getEndChapter()) {
                        selectedVerse = "1-" + scriptReference.getVerses("endChapter").get(0);
                    } else if (currentChapter > scriptReference.getStartChapter() && currentChapter < scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook2.getNVersesForChapter(currentChapter);
                        selectedVerse = "1-" + String.valueOf(nChapterVerses);
                    }
                } else {
                    if (currentChapter >= scriptReference.getStartChapter() && currentChapter <= scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook2.getNVersesForChapter(currentChapter);
                        selectedVerse = "1-" + String.valueOf(nChapterVerses);
                    }
                }
            } else {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        selectedVerse = scriptReference.getCurrentSelectedVerse();
                    }
                }
            }
            // The second reader gets no search query, but it does get secondBibleName.
            chapterFragment = Epub_ChapterReaderFragment.newInstance(
                    epubBibleIdentifier2,
                    secondEpubBibleItemPath,
                    currentChapter,
                    selectedVerse,
                    scriptReference.getTitle(),
                    currentWebTextSize,
                    null,
                    secondBibleName);
            // Registering this fragment lets the second reader request a different secondary Bible
            // through loadNewSecondaryBible.
            chapterFragment.setCompareBiblesRequester(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
            transaction.replace(R.id.bibletext_frame2, chapterFragment);
            transaction.commit();
        } else {
            // The Plab branch also registers this fragment as requester in every case, so a new
            // secondary Bible can be asked for from either reader type.
            Plab_ChapterReaderFragment chapterFragment = null;

            int currentChapter = position+1;
            if (scriptReference.getIsMultipleChaptersReference()) {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        int nChapterVerses = currentBook2.getNVersesForChapter(currentChapter);
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                scriptReference.getCurrentSelectedVerse() + "-" + String.valueOf(nChapterVerses),
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    } else if (currentChapter == scriptReference.getEndChapter()) {
                        String lastVerse = scriptReference.getVerses("endChapter").get(0);
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                "1-" + lastVerse,
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    } else if (currentChapter > scriptReference.getStartChapter() && currentChapter < scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook2.getNVersesForChapter(currentChapter);
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                "1-" + String.valueOf(nChapterVerses),
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    } else {
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                "0",
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    }
                } else {
                    if (currentChapter >= scriptReference.getStartChapter() && currentChapter <= scriptReference.getEndChapter()) {
                        int nChapterVerses = currentBook2.getNVersesForChapter(currentChapter);
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                "1-" + String.valueOf(nChapterVerses),
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    } else {
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                "0",
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    }
                }
            } else {
                if (! scriptReference.getIsFullChapterReferenced()) {
                    if (currentChapter == scriptReference.getStartChapter()) {
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                scriptReference.getCurrentSelectedVerse(),
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    } else {
                        chapterFragment = Plab_ChapterReaderFragment.newInstance(
                                bibleFilePath2,
                                currentBook2,
                                currentChapter,
                                "0",
                                currentTextSize);
                        chapterFragment.setCompareBiblesRequester(this);
                    }
                } else {
                    chapterFragment = Plab_ChapterReaderFragment.newInstance(
                            bibleFilePath2,
                            currentBook2,
                            currentChapter,
                            "0",
                            currentTextSize);
                    chapterFragment.setCompareBiblesRequester(this);
                }
            }

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
            transaction.replace(R.id.bibletext_frame2, chapterFragment);
            transaction.commit();
        }
    }

    /**
     * Puts a new VersesGridFragment into the grid frame, and setParentFragment links it so that a
     * picked verse calls back to onVerseSelected.
     */
    public void loadVersesGridFragment(int totalNumberOfVerses, int versesStartPosition) {
        VersesGridFragment fragment = (VersesGridFragment)getChildFragmentManager()
                .findFragmentById(R.id.bibleverses_frame);
        fragment = VersesGridFragment.newInstance(totalNumberOfVerses, versesStartPosition);
        fragment.setParentFragment(this);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
        transaction.replace(R.id.bibleverses_frame, fragment);
        transaction.commit();
    }
    /**
     * Reloads the first reader, and the second when compare view is on, then sets visibility by
     * display moment. At "creation" and "reloadWithVerses" with the grid enabled, repeated loads
     * cycle from grid to slider with text, to text only, and back to the grid; with the grid off
     * they alternate the slider on and off. "verses_selection" shows the slider and scrolls to the
     * selection.
     */
    public void loadChildFragments(
            ScriptureReference scriptureReference,
            boolean showVersesGrids,
            BibleDisplaySetting theDisplaySettings) {

        // The first verse button is versesStartPosition + 1, and it is recomputed on each call
        // for this page's chapter. For book number 43, chapter 8, the slider and grid start at verse 12.
        versesStartPosition = 0;
        /* cauta verset de start pentru primul capitol, inainte de a aplica slider */
        if (scriptureReference.getBibleBookNumber() == 43 && currentChapterNumber == 8)
            versesStartPosition = 11;

        // The first Bible is always reloaded; only the second depends on compare view.
        loadChildFragment1(scriptureReference);

        View frameLayout1 = fragmentView.findViewById(R.id.bibletext_frame1);
        View frameLayout2 = fragmentView.findViewById(R.id.bibletext_frame2);
        View frameLayoutSeparator = fragmentView.findViewById(R.id.comparebibles_separator);
        View verseSliderView = fragmentView.findViewById(R.id.versesButtonsHScrollView);
        if (verseSliderView == null) {
            verseSliderView = fragmentView.findViewById(R.id.versesButtonsScrollView);
        }
        View frameLayoutVerses = fragmentView.findViewById(R.id.bibleverses_frame);
        // Hidden frames are set to GONE so that the first text frame takes the freed space.
        if (theDisplaySettings.isCompareBiblesView()) {
            loadChildFragment2(scriptureReference);
            frameLayoutSeparator.setVisibility(View.VISIBLE);
            frameLayout2.setVisibility(View.VISIBLE);
        } else {
            frameLayoutSeparator.setVisibility(View.GONE);
            frameLayout2.setVisibility(View.GONE);
        }

        if (theDisplaySettings.getDisplayMoment().equals("creation")
                || theDisplaySettings.getDisplayMoment().equals("reloadWithVerses")) {

            // The grid branch is skipped once for a direct-reading page, which goes straight to
            // the slider logic instead.
            if (showVersesGrids && ! isDirectReadingReference) {
                // The last-visible flags in the shared settings record which step of the cycle was
                // shown last. The grid step hides both text frames and the separator, so only the
                // grid remains.
                if (! theDisplaySettings.wasVersesGridLastVisible()) {
                    theDisplaySettings.setWasVersesGridLastVisible(true);
                    loadVersesGridFragment(totalNumberOfVerses, versesStartPosition);
                    frameLayoutVerses.setVisibility(View.VISIBLE);
                    verseSliderView.setVisibility(View.GONE);
                    frameLayout1.setVisibility(View.GONE);
                    frameLayoutSeparator.setVisibility(View.GONE);
                    frameLayout2.setVisibility(View.GONE);
                } else if (! theDisplaySettings.wasVersesSliderLastVisible()) {
                    theDisplaySettings.setWasVersesSliderLastVisible(true);
                    verseSliderView.setVisibility(View.VISIBLE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                } else {
                    theDisplaySettings.setWasVersesSliderLastVisible(false);
                    theDisplaySettings.setWasVersesGridLastVisible(false);
                    verseSliderView.setVisibility(View.GONE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                }
            } else {

                // Clearing the flag here makes the grid skip apply only to the first load.
                if (isDirectReadingReference)
                    isDirectReadingReference = false;

                if (! theDisplaySettings.wasVersesSliderLastVisible()) {
                    theDisplaySettings.setWasVersesSliderLastVisible(true);
                    verseSliderView.setVisibility(View.VISIBLE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                } else {
                    theDisplaySettings.setWasVersesSliderLastVisible(false);
                    verseSliderView.setVisibility(View.GONE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                }
            }
        } else if (theDisplaySettings.getDisplayMoment().equals("verses_selection")) {
            // After a pick, the grid flag is cleared and the slider flag set, so the next
            // creation-style load continues the cycle from the slider state.
            theDisplaySettings.setWasVersesGridLastVisible(false);
            theDisplaySettings.setWasVersesSliderLastVisible(true);
            frameLayoutVerses.setVisibility(View.GONE);
            verseSliderView.setVisibility(View.VISIBLE);
            frameLayout1.setVisibility(View.VISIBLE);
            // Sends the new reference to the activity, which can then show the new selection.
            mScriptureRefChangedListener.onScriptureReferenceChanged(scriptureReference);
            // Converts the first selected verse to a button index. For example, {15, 15} with an
            // offset of 11 gives 3, and an empty selection gives a negative index that the scroll
            // helper ignores.
            ViewIndexToScrollLeft = startAndEndVersesPair[0] - versesStartPosition - 1;

            checkSingleCurrentVerseOnSliderAndScroll(ViewIndexToScrollLeft);
        } else if (theDisplaySettings.getDisplayMoment().equals("font_resizing")) {
            if (theDisplaySettings.wasVersesSliderLastVisible()) {
                frameLayoutVerses.setVisibility(View.GONE);
                verseSliderView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Changes visibility only, with the same cycle as loadChildFragments. No text reader is
     * reloaded and the direct-reading flag is not checked; only the grid is rebuilt when its step
     * comes up. The activity is always notified at the end.
     */
    public void updateChildFragmentsLayout(
            boolean showVersesGrids,
            BibleDisplaySetting theDisplaySettings) {

        View frameLayout1 = fragmentView.findViewById(R.id.bibletext_frame1);
        View frameLayout2 = fragmentView.findViewById(R.id.bibletext_frame2);
        View frameLayoutSeparator = fragmentView.findViewById(R.id.comparebibles_separator);
        View verseSliderView = fragmentView.findViewById(R.id.versesButtonsHScrollView);
        if (verseSliderView == null) {
            verseSliderView = fragmentView.findViewById(R.id.versesButtonsScrollView);
        }
        View frameLayoutVerses = fragmentView.findViewById(R.id.bibleverses_frame);

        if (! theDisplaySettings.isCompareBiblesView()) {
            frameLayoutSeparator.setVisibility(View.GONE);
            frameLayout2.setVisibility(View.GONE);
        } else {
            frameLayoutSeparator.setVisibility(View.VISIBLE);
            frameLayout2.setVisibility(View.VISIBLE);
        }

        if (theDisplaySettings.getDisplayMoment().equals("creation")
                || theDisplaySettings.getDisplayMoment().equals("reloadWithVerses")) {

            // With the grid preference on, the same three-step cycle applies: grid, then slider
            // with text, then text only.
            if (showVersesGrids) {
                if (! theDisplaySettings.wasVersesGridLastVisible()) {
                    theDisplaySettings.setWasVersesGridLastVisible(true);
                    loadVersesGridFragment(totalNumberOfVerses, versesStartPosition);
                    frameLayoutVerses.setVisibility(View.VISIBLE);
                    verseSliderView.setVisibility(View.GONE);
                    frameLayout1.setVisibility(View.GONE);
                    frameLayoutSeparator.setVisibility(View.GONE);
                    frameLayout2.setVisibility(View.GONE);
                } else if (! theDisplaySettings.wasVersesSliderLastVisible()) {
                    theDisplaySettings.setWasVersesSliderLastVisible(true);
                    verseSliderView.setVisibility(View.VISIBLE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                } else {
                    theDisplaySettings.setWasVersesSliderLastVisible(false);
                    theDisplaySettings.setWasVersesGridLastVisible(false);
                    verseSliderView.setVisibility(View.GONE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                }
            } else {
                if (! theDisplaySettings.wasVersesSliderLastVisible()) {
                    theDisplaySettings.setWasVersesSliderLastVisible(true);
                    verseSliderView.setVisibility(View.VISIBLE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                } else {
                    theDisplaySettings.setWasVersesSliderLastVisible(false);
                    verseSliderView.setVisibility(View.GONE);
                    frameLayout1.setVisibility(View.VISIBLE);
                    frameLayoutVerses.setVisibility(View.GONE);
                }
            }
        } else if (theDisplaySettings.getDisplayMoment().equals("verses_selection")) {
            frameLayoutVerses.setVisibility(View.GONE);
            verseSliderView.setVisibility(View.VISIBLE);
        } else if (theDisplaySettings.getDisplayMoment().equals("font_resizing")) {
            if (theDisplaySettings.wasVersesSliderLastVisible()) {
                frameLayoutVerses.setVisibility(View.GONE);
                verseSliderView.setVisibility(View.VISIBLE);
            }
        }

        // Reports the settings just applied together with this page's position, so the activity
        // can keep them.
        mVersesLayoutListener.onVersesLayoutChanged(theDisplaySettings, position);
    }

    /**
     * The setters only store values; they take effect on the next load. onCreate still reads its
     * values from the arguments when it runs.
     */
    public void setBibleFilePath(String bibleFilePath) {
        this.bibleFilePath = bibleFilePath;
    }
    public void setBibleFilePath2(String bibleFilePath2) {
        this.bibleFilePath2 = bibleFilePath2;
    }
    public void setCurrentBook(BibleBook currentBook) {
        this.currentBook = currentBook;
    }
    public void setCurrentBook2(BibleBook currentBook2) {
        this.currentBook2 = currentBook2;
    }
    /**
     * loadChildFragment1 and loadChildFragment2 read this value on each call to choose the
     * chapter. currentChapterNumber, set in onCreate, does not change here.
     */
    public void setPosition(int position) {
        this.position = position;
    }
    public void setScripRef(ScriptureReference scripRef) {
        this.scripRef = scripRef;
    }
    // Verses Grid selector callback
    @Override
    public void onVerseSelected(int verseNumber) {
        if (verseNumber > 0 && verseNumber <= totalNumberOfVerses) {
            startAndEndVersesPair[0] = verseNumber;
            startAndEndVersesPair[1] = verseNumber;
        }

        ScriptureReference scriptureRef = new ScriptureReference(currentBook.getBookNumber());
        scriptureRef.setStartChapter(currentChapterNumber);
        scriptureRef.setIsMultipleChaptersReference(false);
        scriptureRef.setIsFullChapterReference(false);

        ArrayList<String> vers = new ArrayList<String>();

        // Builds the same "start" or "start-end" text as the toggle listener, so both paths
        // produce identical references.
        StringBuilder versesPlages = new StringBuilder(String.valueOf(startAndEndVersesPair[0]));
        if (startAndEndVersesPair[0] != startAndEndVersesPair[1]) {
            versesPlages.append("-"); versesPlages.append(String.valueOf(startAndEndVersesPair[1]));
        }
        vers.add(versesPlages.toString());
        scriptureRef.setVerses(vers, "startChapter");
        scriptureRef.setTitle(new StringBuilder(currentBook.getAbbreviation()).append(". ").append(String.valueOf(scriptureRef.getStartChapter())).append(":").append(versesPlages).toString());

        dispSettings.setDisplayMoment("verses_selection");
        // The loadChildFragments call below resets this flag to false in its "verses_selection"
        // branch.
        dispSettings.setWasVersesGridLastVisible(true);

        // The grid flag is false so that the reload after a pick does not reopen the grid; the
        // slider scrolls to the picked verse.
        loadChildFragments(scriptureRef, false, dispSettings);
    }

    // Applies changed display settings to the current layout
    public void updateLayout(BibleDisplaySetting theDisplaySettings) {

        // Keeping the new settings object means later toggle and grid picks change and reload with
        // these settings.
        dispSettings = theDisplaySettings;

        updateChildFragmentsLayout(showVersesGrid, theDisplaySettings);
    }

    /**
     * Forwards a child reader's request for a new secondary Bible to the activity. The null check
     * covers the time before onAttach has set the listener.
     */
    @Override
    public void loadNewSecondaryBible() {
        if (mLoadNewSecondaryBibleListener != null) {
            mLoadNewSecondaryBibleListener.loadNewSecondaryBibleRequested();
        }
    }

}
