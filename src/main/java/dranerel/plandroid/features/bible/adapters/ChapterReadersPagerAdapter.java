package dranerel.plandroid.features.bible.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.Bible;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleDisplaySetting;
import dranerel.plandroid.features.bible.fragments.CompareChapterReaderFragments;
import dranerel.plandroid.planavigation.ScriptureReference;

/**
 * Pages through the chapters of currentBook, one CompareChapterReaderFragments per chapter,
 * optionally beside a second Bible. setDisplaySettings and setFirstBibleScripture must be called
 * before any page is created.
 */
public class ChapterReadersPagerAdapter extends FragmentStatePagerAdapter {

    private BibleBook currentBook;
    private BibleBook currentBook2;
    private Bible firstBible;
    private Bible secondBible;
    private int startingSpineItemIndex1;
    private int startingSpineItemIndex2;
    private boolean  isFirstBibleEpub;
    private boolean  isSecondBibleEpub;

    private BibleDisplaySetting dispSettings;

    private boolean showVersesButtons = true;
    private int currentTextSize = 16;
    /**
     * Holds only the fragments currently instantiated; destroyItem removes them.
     */
    final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    /**
     * Static and rewritten by every constructor.
     */
    private static String chapterLabel;

    private ScriptureReference scripRef;

    // identifies the referenced BIBLE Fragment
    public String getChildFragmentTag(int viewId) {
        // Returns a fixed prefix with viewId appended; only viewId varies between calls.
        return "android:switcher:2131296355:" + viewId;
    }

    // Query that led to the current scripture, handed once to the chapter it refers to
    private String callingQuery = null;

    public ChapterReadersPagerAdapter(FragmentManager fm) {
        super(fm);

        // Colons are stripped, so a label "Chapter:" becomes "Chapter" in page titles.
        chapterLabel = PlandroidApp.getContext().getString(R.string.scriptureselector_chapter_label).replace(":","");
    }

    @Override
    public int getCount() {
        // Zero pages until setFirstBibleScripture has supplied a book.
        if (currentBook != null) {
            return currentBook.getNumberOfChapters();
        }
        return 0;
    }

    public BibleBook getCurrentBook() {
        return currentBook;
    }

    public int getCurrentTextSize() {
        return currentTextSize;
    }

    public void setCurrentTextSize(int currentTextSize) {
        this.currentTextSize = currentTextSize;
    }

    public void setCallingQuery(String callingQuery) {
        this.callingQuery = callingQuery;
    }

    @Override
    public Fragment getItem(int position) {
        String currHRef1 = "";
        String currHRef2 = "";
        String firstBibleEpubIdentifier = null;
        String secondBibleEpubIdentifier = null;
        String secondBiblePath;
        // For epubs the page position is an offset from the book's first spine item: spine id "5"
        // gives start index 4, so position 2 reads spine item 6.
        if (isFirstBibleEpub){
            // We need to return the fragment identifying the spine item; gonna prepare the supplementary info
            int spineItemInd1 = startingSpineItemIndex1 + position;
            currHRef1 = firstBible.getSpineList().get(spineItemInd1).getHRef();
            // Fetching the epub current identifiers, for the 1st, fetch always in the epub
            firstBibleEpubIdentifier = firstBible.getBibleFileInfo().getEpubIdentifier();
        }

        // The second spine item is needed only in compare view; otherwise currHRef2 stays empty.
        if (dispSettings.isCompareBiblesView() && isSecondBibleEpub){
            // We need to return the fragment identifying the spine item; gonna prepare the supplementary info
            int spineItemInd2 = startingSpineItemIndex2 + position;
            currHRef2 = secondBible.getSpineList().get(spineItemInd2).getHRef();
        }

        String secondBibleTitle = "";
        // Without a second Bible its path and title are passed as empty strings and its identifier
        // as null.
        if (secondBible != null) {
            secondBiblePath = secondBible.getBibleFilePath();
            secondBibleTitle = secondBible.getBibleTitle();
            secondBibleEpubIdentifier = secondBible.isEpub() ? secondBible.getBibleFileInfo().getEpubIdentifier() : null;
        }
        else{
            secondBiblePath = "";
            secondBibleTitle = "";
        }

        ScriptureReference currScripRef = getCurrentScriptureReference(position);
        String startScroolingVerse = null;
        // The calling query goes only to the page of the reference's start chapter, and only once:
        // clearing it makes later rebuilds of that page start at the chapter top.
        if (position + 1 == ((currScripRef != null) ? currScripRef.getStartChapter() : -1)){
            startScroolingVerse = callingQuery;

            // Resetting the scripture default scrolling to null, the user should be able to scroll back to the chapter start (even using the top buttons)
            callingQuery = null;
        }

        return CompareChapterReaderFragments.newInstance(dispSettings, firstBible.getBibleFilePath(), secondBiblePath, firstBibleEpubIdentifier,
                secondBibleEpubIdentifier, secondBibleTitle,currentBook, currentBook2, position, currScripRef, showVersesButtons,
                currHRef1, currHRef2, startScroolingVerse);
    }

    /**
     * When scripRef names another chapter, returns a whole-chapter reference for this position,
     * e.g. scripRef on chapter 3 and position 4 yield a reference to chapter 5. scripRef itself is
     * returned when it already matches or when the position lies beyond the book's chapter count;
     * null when no book is set.
     */
    private ScriptureReference getCurrentScriptureReference(int position) {
        if (currentBook == null) return null;

        int startChapter = position + 1;
        int numOfChapters = currentBook.getNumberOfChapters();

        // If the current scripture reference doesn't reflect the pager position, we return either the last scripture ref or
        // a new scripture ref in case the last ref doesn't match a chapter
        if (((scripRef != null) ? scripRef.getStartChapter() : -1) != startChapter) {
            if (startChapter <= numOfChapters)
                return new ScriptureReference(currentBook.getBookNumber(), startChapter);
        }

        return scripRef;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 2 gives "<book title> - <label> 3"; requires currentBook to be set.
        return new StringBuilder(currentBook.getBookTitle()).append(" - ").append(chapterLabel).append(" ").append(position + 1).toString();
    }

    public ScriptureReference getScripRef() {
        return scripRef;
    }

    public void setScripRef(ScriptureReference scripRef) {
        this.scripRef = scripRef;
    }
//---------------------------------------------------------//

    public BibleBook getSecondCurrentBook() {
        return currentBook2;
    }

    private void InitEpubBible(Bible bible, BibleBook book, boolean isFirstEpub) {

        // The spine id is a 1-based number string, and Integer.parseInt throws
        // NumberFormatException if it is not numeric. A null or empty id only shows a toast and
        // leaves the previous start index in place.
        if (book.getEpubSpineItemId() != null && !"".equals(book.getEpubSpineItemId())) {
            // Storing the index of the book's first spine item
            if (isFirstEpub)
                startingSpineItemIndex1 = Integer.parseInt(book.getEpubSpineItemId()) - 1;
            else
                startingSpineItemIndex2 = Integer.parseInt(book.getEpubSpineItemId()) - 1;
        } else {
            // We've received a book object from another epub, which is not contained in this one, we gotta report it
            Toast toast = Toast.makeText(PlandroidApp.getContext(), "Error, current Bible Book not found in epub file: " + book.getBookTitle(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void InitFirstEpubBible(Bible bible) {
        // Locating the current book in the 1st bible's spine
        InitEpubBible(bible, currentBook, true);
    }

    private void InitSecondEpubBible(Bible bible) {
        // Locating the current book in the 2nd bible's spine
        InitEpubBible(bible, currentBook2, false);
    }

    // Verse buttons visibility
    public boolean isShowVersesButtons() {
        return showVersesButtons;
    }

    public void setShowVersesButtons(boolean showVersesButtons) {
        this.showVersesButtons = showVersesButtons;
    }

    public void setFirstBibleScripture(Bible bible, BibleBook firstBook) {
        if (bible != null) {
            currentBook = firstBook;
            firstBible = bible;

            // An epub is recognized by the path suffix "epub", case-sensitively. A null bible
            // leaves all state unchanged.
            if (firstBible.getBibleFilePath().endsWith("epub")) {
                isFirstBibleEpub = true;

                // Locating the current book in the 1st bible (in case it is an epub)
                InitFirstEpubBible(firstBible);
            }
        }
    }

    public void setSecondBibleScripture(Bible bible, BibleBook secondBook) {
        if (bible != null) {
            currentBook2 = secondBook;
            secondBible = bible;
            if (secondBible.getBibleFilePath().endsWith("epub")) {
                isSecondBibleEpub = true;

                // Locating the current book in the 2nd bible (in case it is an epub)
                InitSecondEpubBible(secondBible);
            }
        }
    }

    public void setDisplaySettings(BibleDisplaySetting dispSet) {
        dispSettings = dispSet;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The super call may hand back a fragment restored from saved state without calling
        // getItem, so registering here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for positions whose fragments are not currently instantiated.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
