/*
 * Drives EpubBooksReaderActivity end to end under Robolectric. openFromBooksList opens
 * BookSelectorActivity and returns the intent its first book starts. startReader builds the reader
 * from such an intent and waits until MainEpubReaderFragment reports a current URL. pageView then
 * picks, among all PLAWebViews in the window, the one whose URL equals that URL. The tests read
 * that view's last loadDataWithBaseURL, call its registered JavaScript interface, or walk to its
 * NavPointContentFragment. Loading happens off the main thread, so waitFor polls for results and
 * idle drains the main looper after each action.
 */
package dranerel.plandroid.epubsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TestPlandroidApp;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.dialogs.EpubNoteDialogFragment;
import dranerel.plandroid.epubsupport.epub20.NavPointContentFragment;
import dranerel.plandroid.features.bookmarks.BookMarkItem;
import dranerel.plandroid.features.bookmarks.BookMarksListActivity;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.settings.FontSizeDialogFragment;

/**
 * The EPUB reader's jobs, from the screen that opens it: the books list, the home's songs item.
 * Robolectric runs no JavaScript, so the page's calls are made on the interface object the page
 * gets (PLAndroidApp), and the page's HTML and the script calls are read from the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {

    /**
     * Robolectric's application, used to build the books path and the intents for the lists.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void epub2BookShowsItsTocPagesAndBookmarksAndResumesAtTheLastPage() throws Exception {
        // Written into the books folder so the books list shows it as the entry openFromBooksList
        // taps.
        File epub = TinyEpubs.writeEpub2(new File(booksDir(), "tiny2.epub"), "Tiny Two");
        Intent readerIntent = openFromBooksList();

        ActivityController<EpubBooksReaderActivity> reader = startReader(readerIntent);
        ListView toc = tocList(reader.get());
        assertEquals(2, toc.getAdapter().getCount());
        assertTrue(pageData(reader.get()).contains("First page text"));
        // The loaded HTML is the reader's own version of the page: besides the chapter text, it
        // includes pla-epub-support.js.
        assertTrue(pageData(reader.get()).contains("pla-epub-support.js"));

        // Clicking toc entry 1 loads c2. Page URLs sit under the book file's path, as if the .epub
        // were a folder.
        shadowOf(toc).performItemClick(1);
        idle();
        assertTrue(currentUrl(reader.get()).endsWith("/tiny2.epub/OEBPS/c2.xhtml"));
        assertTrue(pageData(reader.get()).contains("Second page text"));

        // The menu item stores a bookmark for the page shown, c2, which listedMarks then reads
        // from the bookmarks screen.
        shadowOf(reader.get()).clickMenuItem(R.id.epub_mark_content);
        ReadingMark bookmark = ((BookMarkItem) listedMarks("bookmark").get(0)).getReadingMark();
        assertEquals(epub.getPath(), bookmark.getPubFilePath());
        assertTrue(bookmark.getCurrentUrl().endsWith("/OEBPS/c2.xhtml"));

        // The whole activity is torn down and a new one started from the same intent. Reopening at
        // c2 rather than c1 shows that the last page is kept across instances.
        reader.pause().stop().destroy();
        ActivityController<EpubBooksReaderActivity> again = startReader(readerIntent);
        assertTrue(currentUrl(again.get()).endsWith("/tiny2.epub/OEBPS/c2.xhtml"));
    }

    /** The nav document lists its page list before its toc: the toc is still the one shown. */
    @Test
    public void epub3BookShowsTheTocOfItsNavDocument() throws Exception {
        TinyEpubs.writeEpub3(new File(booksDir(), "tiny3.epub"), "Tiny Three");
        ActivityController<EpubBooksReaderActivity> reader = startReader(openFromBooksList());

        ListView toc = tocList(reader.get());
        assertEquals(2, toc.getAdapter().getCount());
        assertTrue(pageData(reader.get()).contains("First page text"));
        shadowOf(toc).performItemClick(1);
        idle();
        assertTrue(currentUrl(reader.get()).endsWith("/tiny3.epub/OEBPS/c2.xhtml"));
    }

    @Test
    public void songsHomeItemOpensTheSongsBookInTheReader() throws Exception {
        // The songs book is written under the file name from songsbook_epub_filename, directly in
        // the app directory.
        TinyEpubs.writeEpub2(new File(FileIO.getMyAppDirectory(), ctx.getString(R.string.songsbook_epub_filename)), "Songs");
        PLAndroidActivity home = Robolectric.buildActivity(PLAndroidActivity.class).setup().get();
        idle();
        // Consumes the wizard started on a fresh install, so the next start-for-result read is the
        // reader.
        shadowOf(home).getNextStartedActivityForResult(); // the first-steps wizard of a fresh install
        GridView features = home.findViewById(R.id.mainFeaturesGrid);
        // The grid position of the songs item is taken to be its index in the features list, which
        // the adapter is expected to follow.
        for (int i = 0; i < PlandroidApp.getFeaturesList().size(); i++) {
            if ("songs".equals(PlandroidApp.getFeaturesList().get(i).getFeatureCodeName())) {
                features.getAdapter().getView(i, null, features).performClick();
            }
        }
        // The reader is started for a result only after background work, so the test waits until a
        // started intent appears.
        Intent readerIntent = waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
        assertEquals(EpubBooksReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        assertTrue(pageData(startReader(readerIntent).get()).contains("First page text"));
    }

    @Test
    public void footnoteReferenceOpensTheNoteDialogWithTheNoteText() throws Exception {
        TinyEpubs.writeEpub2(new File(booksDir(), "notes.epub"), "Notes");
        EpubBooksReaderActivity reader = startReader(openFromBooksList()).get();
        WebView page = pageView(reader);
        String path = currentUrl(reader).replace("file://", "");

        // What pla-epub-support.js sends for a tap on the noteref link.
        WebViewJavaInterface js = (WebViewJavaInterface) shadowOf(page).getJavascriptInterface("PLAndroidApp");
        // Arguments in the order the script passes them: the href with #fn1, the kind noteref,
        // then "1" and the bare anchor.
        js.showNoteRefDialog(path + "#fn1", "noteref", "1", "#fn1");
        idle();

        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("noteref_dialog");
        assertNotNull(dialog);
        // The note is shown in its own PLANoteRefWebView inside the dialog, and that view's loaded
        // HTML must contain the book's note text.
        WebView noteView = find(dialog.getDialog().getWindow().getDecorView(), PLANoteRefWebView.class);
        assertTrue(shadowOf(noteView).getLastLoadDataWithBaseURL().data.contains(TinyEpubs.NOTE_TEXT));
    }

    /** The note dialog's Open shows the note's page, here page one from page two. */
    @Test
    public void footnoteDialogOpenShowsTheNotesPage() throws Exception {
        TinyEpubs.writeEpub2(new File(booksDir(), "open.epub"), "Open");
        EpubBooksReaderActivity reader = startReader(openFromBooksList()).get();
        // Taken while page one is shown, so the href below points at page one even after moving to
        // page two.
        String notePage = currentUrl(reader).replace("file://", "");
        shadowOf(tocList(reader)).performItemClick(1);
        idle();
        assertTrue(currentUrl(reader).endsWith("/c2.xhtml"));

        WebViewJavaInterface js = (WebViewJavaInterface) shadowOf(pageView(reader)).getJavascriptInterface("PLAndroidApp");
        js.showNoteRefDialog(notePage + "#fn1", "noteref", "1", "#fn1");
        idle();
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("noteref_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(currentUrl(reader), currentUrl(reader).endsWith("/c1.xhtml"));
    }

    /** A noteref whose id is not in the page: no dialog, and the page script's thread gets the message shown. */
    @Test
    public void aMissingNoteIsToldInsteadOfAnEmptyDialog() throws Exception {
        TinyEpubs.writeEpub2(new File(booksDir(), "missing.epub"), "Missing");
        EpubBooksReaderActivity reader = startReader(openFromBooksList()).get();
        String path = currentUrl(reader).replace("file://", "");
        WebViewJavaInterface js = (WebViewJavaInterface) shadowOf(pageView(reader)).getJavascriptInterface("PLAndroidApp");
        // The call is made on a separate thread, as bridge calls from a web view arrive. join
        // waits for the call to finish, and idle then runs whatever it posted to the main thread.
        Thread javaBridge = new Thread(() -> js.showNoteRefDialog(path + "#n9", "noteref", "9", "#n9"));
        javaBridge.start();
        javaBridge.join();
        idle();
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("noteref_dialog"));
        // The message appears as a toast, and no dialog fragment is added.
        assertEquals("Note target not found", ShadowToast.getTextOfLatestToast());
    }

    /** The size dialog starts at the size the pages show; a new size reaches the page the pager built beside. */
    @Test
    public void fontSizeStartsAtThePagesSizeAndReachesThePageBeside() throws Exception {
        TinyEpubs.writeEpub2(new File(booksDir(), "size.epub"), "Size");
        EpubBooksReaderActivity reader = startReader(openFromBooksList()).get();
        shadowOf(reader).clickMenuItem(R.id.webfont_size);
        idle();
        FontSizeDialogFragment dialog = (FontSizeDialogFragment) reader.getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        SeekBar slider = dialog.getDialog().findViewById(R.id.fontsize_SeekBar);
        // The slider opens at the current page's default font size.
        assertEquals(pageView(reader).getSettings().getDefaultFontSize(), slider.getProgress());
        // A DPAD_RIGHT key press moves the SeekBar up by its key step, so the new value is read
        // back rather than computed.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int newSize = slider.getProgress();
        // Dismissing applies the size. Afterwards exactly two PLAWebViews exist, the current page
        // and the one the pager built beside it, and both must show newSize.
        dialog.dismiss();
        idle();

        List<PLAWebView> pages = new ArrayList<>();
        findAll(reader.getWindow().getDecorView(), PLAWebView.class, pages);
        assertEquals(2, pages.size());
        for (PLAWebView page : pages) {
            assertEquals(newSize, page.getSettings().getDefaultFontSize());
        }
    }

    @Test
    public void highlightIsStoredForItsPageRestoredOnTheNextLoadAndCarriesItsNote() throws Exception {
        TinyEpubs.writeEpub2(new File(booksDir(), "marks.epub"), "Marks");
        Intent readerIntent = openFromBooksList();
        EpubBooksReaderActivity reader = startReader(readerIntent).get();
        String pagePath = currentUrl(reader).replace("file://", "");
        String highlights = "type:textContent|6$11$1$noteyhl$";

        // What pla-epub-selection-support.js reports after the "note" action on a selection.
        WebViewJavaInterface js = (WebViewJavaInterface) shadowOf(pageView(reader)).getJavascriptInterface("PLAndroidApp");
        // Arguments in the order the selection script reports them; the highlight string is stored
        // for this page's path.
        js.updateCurrentSerializedHighlights("0/1/0:6,0/1/0:11", highlights, "", "noteyhl", "1");
        idle();
        EpubHighlight stored = DataIO.getEpubHighlight(pagePath);
        assertEquals(highlights, stored.getSerializedHighlights());

        NavPointContentFragment pageFragment = pageFragment(reader);
        // The note dialog belongs to the page's fragment, so it is looked up in that fragment's
        // child manager, not the activity's.
        DialogFragment noteDialog = (DialogFragment) pageFragment.getChildFragmentManager().findFragmentByTag("epubnote_dialog");
        assertTrue(noteDialog instanceof EpubNoteDialogFragment);
        View noteView = noteDialog.getDialog().getWindow().getDecorView();
        ((EditText) noteView.findViewById(R.id.ev_notetext)).setText("My note");
        // Accept saves the typed text as a note of the stored highlight, with rangy highlight id
        // 1.
        noteView.findViewById(R.id.btnAccept).performClick();
        idle();
        ArrayList<EpubNote> notes = DataIO.getAllEpubNotesRelatedToHighlight(stored.getId());
        assertEquals(1, notes.size());
        assertEquals("My note", notes.get(0).getNoteText());
        assertEquals(1, notes.get(0).getRangyHighlightId());

        // The next load of the page hands the stored highlights to the page's script.
        EpubBooksReaderActivity next = startReader(readerIntent).get();
        WebView page = pageView(next);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        // Advances the main looper by 400 ms, so work the reader posts with a delay after page
        // load runs before the last loaded URL is read.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The stored string is handed back inside a javascript: URL that calls
        // restorePersistentHighlights with it in single quotes.
        assertEquals("javascript:plaepub.selection.restorePersistentHighlights('" + highlights + "');",
                shadowOf(page).getLastLoadedUrl());

        // Removing the highlight in the page removes its note.
        js = (WebViewJavaInterface) shadowOf(page).getJavascriptInterface("PLAndroidApp");
        // Reporting highlights with no entries left removes the note of the highlight stored
        // earlier.
        js.updateCurrentSerializedHighlights("", "type:textContent", "", "", "");
        idle();
        assertTrue(DataIO.getAllEpubNotesRelatedToHighlight(stored.getId()).isEmpty());
    }

    // ---------------------------------------------------------------------------------------------

    private File booksDir() {
        return new File(FileIO.getMyAppDirectory(), ctx.getString(R.string.books_directoryname));
    }

    /**
     * Opens the books list as the publications screen does and taps the (only) book: returns the
     * reader intent the list starts.
     */
    private Intent openFromBooksList() throws Exception {
        // The selectedPubCode extra set to books asks for the books list, as the publications
        // screen sends it.
        Intent listIntent = new Intent(ctx, BookSelectorActivity.class).putExtra("selectedPubCode", "books");
        BookSelectorActivity list = Robolectric.buildActivity(BookSelectorActivity.class, listIntent).setup().get();
        // Waits until the list's adapter has at least one group, since the books are listed only
        // after loading in the background.
        ExpandableListView books = waitFor(() -> {
            ExpandableListView view = list.findViewById(R.id.lvExpandable);
            return view != null && view.getExpandableListAdapter() != null
                    && view.getExpandableListAdapter().getGroupCount() > 0 ? view : null;
        });
        ExpandableListAdapter adapter = books.getExpandableListAdapter();
        // Builds the row of the first book in the first group and clicks it. The intent that click
        // starts is returned; the reader itself is not launched here.
        adapter.getChildView(0, 0, true, null, books).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    private ActivityController<EpubBooksReaderActivity> startReader(Intent intent) throws Exception {
        // setup() runs create, start and resume. The reader counts as ready only once its main
        // fragment has a current URL, so the test waits for that.
        ActivityController<EpubBooksReaderActivity> reader = Robolectric.buildActivity(EpubBooksReaderActivity.class, intent).setup();
        waitFor(() -> currentUrl(reader.get()));
        return reader;
    }

    private List<?> listedMarks(String type) throws Exception {
        // The type extra chooses which marks the list shows; bookmark selects bookmarks.
        Intent intent = new Intent(ctx, BookMarksListActivity.class).putExtra("type", type);
        BookMarksListActivity marks = Robolectric.buildActivity(BookMarksListActivity.class, intent).setup().get();
        // Waits until at least one mark is listed, then copies every adapter item.
        ListView list = waitFor(() -> {
            ListView view = marks.findViewById(R.id.BooksListView);
            return view != null && view.getAdapter() != null && view.getAdapter().getCount() > 0 ? view : null;
        });
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    private static NavPointContentFragment pageFragment(EpubBooksReaderActivity reader) {
        WebView page = pageView(reader);
        // Pages sit two fragment levels below content_frame, because the children of its fragment
        // hold the NavPointContentFragments. The page shown is the one whose WebViewChapterText is
        // the very view pageView returns.
        for (Fragment f : reader.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments()) {
            for (Fragment p : f.getChildFragmentManager().getFragments()) {
                if (p instanceof NavPointContentFragment && p.getView() != null
                        && p.getView().findViewById(R.id.WebViewChapterText) == page) {
                    return (NavPointContentFragment) p;
                }
            }
        }
        throw new AssertionError("no page fragment");
    }

    /** The web view showing the current page. */
    private static WebView pageView(EpubBooksReaderActivity reader) {
        // Several PLAWebViews can exist at once, so the page shown is the one whose URL equals the
        // main fragment's current URL.
        String url = currentUrl(reader);
        List<PLAWebView> views = new ArrayList<>();
        findAll(reader.getWindow().getDecorView(), PLAWebView.class, views);
        for (PLAWebView view : views) {
            if (url.equals(view.getUrl())) {
                return view;
            }
        }
        throw new AssertionError("no web view shows " + url);
    }

    /** The table of contents in the navigation drawer. */
    private static ListView tocList(EpubBooksReaderActivity reader) {
        // The first ListView found depth-first under left_drawer.
        return find(reader.findViewById(R.id.left_drawer), ListView.class);
    }

    private static String pageData(EpubBooksReaderActivity reader) {
        // The HTML of the last loadDataWithBaseURL call, which is how the reader puts the page
        // into the view.
        return shadowOf(pageView(reader)).getLastLoadDataWithBaseURL().data;
    }

    private static String currentUrl(EpubBooksReaderActivity reader) {
        Fragment main = reader.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null until the main fragment is attached to content_frame, which lets startReader keep
        // waiting.
        return main == null ? null
                : ((dranerel.plandroid.features.pubs.pubreaders.fragments.MainEpubReaderFragment) main).getCurrentUrl();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        findAll(root, type, found);
        // Returns the first match in pre-order; get(0) throws IndexOutOfBoundsException when
        // nothing matches.
        return found.get(0);
    }

    private static <T extends View> void findAll(View view, Class<T> type, List<T> found) {
        // Each view is checked before its children, so found lists matches in depth-first
        // pre-order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; delayed tasks need the timed idle used
        // above.
        ShadowLooper.idleMainLooper();
    }

    /** The loaders work on background threads: waits for the value to appear. */
    private static <T> T waitFor(Supplier<T> value) {
        // found keeps the supplier's latest value, so once the condition holds, that same non-null
        // value is returned without asking the supplier again.
        AtomicReference<T> found = new AtomicReference<>();
        TestPlandroidApp.waitFor("the reader's content", () -> {
            found.set(value.get());
            return found.get() != null;
        });
        return found.get();
    }
}
