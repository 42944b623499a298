/*
 * Opens an EPUB book for reading and keeps the reader's position in it. The book comes either as a
 * file path in a "selectedBook" extra or as a document URI in a "selectedDoc" extra. Loading runs
 * asynchronously, and onLoadFinished then parses container.xml and the OPF file and builds the
 * table-of-contents page list, from the NCX file or, for version "3.0", from the nav document. It
 * also fills the navigation drawer and places a MainEpubReaderFragment at the position taken from
 * an intent extra, the database or the first page. The fields epubFilePath, myEpubVersion,
 * epubNavPagesList and currentReadingTrace are shared by these steps, survive recreation through
 * the instance-state bundle, and the position is written to the database on every pause.
 */
package dranerel.plandroid.features.pubs.pubreaders.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.SimpleGestureFilter;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.epubsupport.NoteRefDialogFragment;
import dranerel.plandroid.epubsupport.SelectionModeActivationListener;
import dranerel.plandroid.epubsupport.epub20.NavPoint;
import dranerel.plandroid.epubsupport.epub20.NavPointsListFragment;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.epubsupport.epub30.NavItem;
import dranerel.plandroid.epubsupport.epub30.NavItemsListFragment;
import dranerel.plandroid.epubsupport.epub30.NavList;
import dranerel.plandroid.epubsupport.fileContainers.NavDocFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.NcxFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.OpfFileContainer;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubreaders.fragments.EpubNavContentPagerReaderFragment;
import dranerel.plandroid.features.pubs.pubreaders.fragments.MainEpubReaderFragment;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.LoadEpubResults;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.settings.FontSizeDialogFragment;

/**
 * Reader activity whose listener callbacks, from the table-of-contents lists, the font-size
 * dialog, the page pager, text selection and footnote dialogs, are all forwarded to the current
 * mainEpubFragment, and which quietly does nothing when that fragment is null.
 */
public class EpubBooksReaderActivity extends TemplateReaderActivity implements
        NavPointsListFragment.OnNavPointSelectedListener,
        NavItemsListFragment.OnNavItemSelectedListener,
        FontSizeDialogFragment.OnFontSizeChangedListener,
        EpubNavContentPagerReaderFragment.OnPageIndexChangedListener,
        SelectionModeActivationListener, NoteRefDialogFragment.FootnoteLinkListener {

    // INITIAL CONSTANTS
    private static final String TAG = EpubBooksReaderActivity.class.getSimpleName();

    // EPUB TOKENS
    public final static String wsprefix = "ws_";
    /**
     * File-name prefixes used to pair two books for side-by-side comparison: a book named with one
     * prefix is paired with a sibling whose name has the other prefix swapped in by
     * String.replace, for example "w_book.epub" with "ws_book.epub"; replace swaps every
     * occurrence in the name, not only the leading one.
     */
    public final static String wprefix = "w_";
    public final static String wsprefix_temp = "temp_ws_";
    public final static String wprefix_temp = "temp_w_";

    // MAIN fragment REFS
    private MainEpubReaderFragment mainEpubFragment;

    /**
     * Book identifier taken from the Book or Document extra, handed to every new
     * MainEpubReaderFragment and carried through the saved-instance bundle.
     */
    private String epubIdentifier;

    /**
     * Set only for version "3.0" books in onLoadFinished; it is not written to the saved-instance
     * bundle.
     */
    private NavDocFileContainer currentNavDocContainer;

    /**
     * Set for books of any version other than "3.0" when the OPF names an existing NCX file; it is
     * parceled on save and restored on recreation.
     */
    private NcxFileContainer currentNcxContainer;

    /**
     * Null until onLoadFinished reads the OPF file successfully; initializeNavDrawer uses that
     * null to decide whether loading still has to start. It is not saved, so it is null again
     * after recreation.
     */
    private OpfFileContainer currentOpfContainer;

    /**
     * Empty local file created when the book arrives as a document URI; epubFilePath points to it
     * while the asynchronous load runs, and onLoadFinished deletes it afterwards.
     */
    File tempFileForDoc = null;

    /**
     * Starts as the Book path or the temporary file path, and is replaced in onLoadFinished by the
     * path the loader reports, which is also the key used to look up the stored reading trace.
     */
    private String epubFilePath;

    /**
     * Set from the loader result or from the restored path; the bookmark menu action reads its
     * path, so it is meant to be used only after loading or restoration.
     */
    private File myEpubFile;

    /**
     * Version text read from the OPF; only the exact string "3.0" selects the nav-document branch,
     * and any other value, null included, is handled as a 2.0 book with an NCX file.
     */
    private String myEpubVersion;

    /**
     * Table-of-contents list picked from the nav document; only version "3.0" books set it.
     */
    private NavList myTocNavList;

    /**
     * One EpubPageItem per table-of-contents entry, kept in the same order as the entries, so a
     * pager index is also an index into this list; instantiateNewReadingMark uses it for a
     * fallback title and href.
     */
    private ArrayList<EpubPageItem> epubNavPagesList;

    Document selectedDoc;

    /**
     * Position record for this book: saveReadingTrace treats one whose id is above zero and whose
     * URL equals the current URL as an existing database row and updates it, and otherwise adds a
     * new row.
     */
    ReadingMark currentReadingTrace;

    /**
     * True only when the paired file or sibling document exists; it selects the comparison menu in
     * onCreateOptionsMenu.
     */
    private boolean w_ws_compare_enabled;

    /**
     * Toggled by the lock_highlighting menu item and applied again each time a new reader fragment
     * is created, because a new fragment does not know the setting.
     */
    private boolean disableHighlighting;

    /**
     * Used for the comparison book only when secondaryEpubFilePath is null, that is, when the book
     * was opened from a document URI.
     */
    private Uri secondaryEpubDocUri;

    private String secondaryEpubFilePath;

    private SimpleGestureFilter detector;

    public NavList getCurrentTocNavList() {
        return myTocNavList;
    }

    public NcxFileContainer getCurrentNcxContainer() {
        return currentNcxContainer;
    }

    public void setCurrentNcxContainer(NcxFileContainer currentNcxContainer) {
        this.currentNcxContainer = currentNcxContainer;
    }

    public NavDocFileContainer getCurrentNavDocContainer() {
        return currentNavDocContainer;
    }

    public void setCurrentNavDocContainer(NavDocFileContainer currentNavDocContainer) {
        this.currentNavDocContainer = currentNavDocContainer;
    }

    // *************************************************************************
    // ******************************* LIFECYCLE
    // *************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A recreated activity takes its state from the bundle and does not load the book again; a
        // fresh start only begins the asynchronous load, and the fragment is created later in
        // onLoadFinished.
        if (savedInstanceState != null) {
            restoreSavedInstance(savedInstanceState);
        } else {
            createNewInstanceState(getIntent());
        }

        // Only recreation builds the fragment here; currentReadingTrace is null when the bundle
        // lacked it and restoreSavedInstance could not build one from the page list, and then no
        // fragment is placed.
        if (savedInstanceState != null && currentReadingTrace != null) {
            loadStateFromBookMarkOrReadingTrace(currentReadingTrace, false);
            if (disableHighlighting && mainEpubFragment != null) {
                mainEpubFragment.disableHighlighting();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Replace activity action bar menu.
        menu.clear();

        // The comparison menu is inflated only when a paired book was found while reading the
        // intent or was restored from the bundle.
        if (w_ws_compare_enabled) {
            getMenuInflater().inflate(R.menu.w_ws_epubreader_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.epubreader_menu, menu);
        }
        // printing is not offered below KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The item lookup is null-checked because only the menu that was inflated needs to
            // contain a print item.
            MenuItem print = menu.findItem(R.id.print_chapter);
            if (print != null) {
                print.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public void OnFontSizeChanged(int progress) {
        // The dialog is removed first. The size applied is read from the "webTextSizePref"
        // preference, 16 when none is stored, not from progress.
        Fragment previous = getSupportFragmentManager().findFragmentByTag(
                "fontsize_dialog");
        if (previous != null) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.remove(previous);
            ft.commit();
        }
        // set text size to the publication webView
        int savedFontSize = getPrefs().getInt("webTextSizePref", 16);
        // The size comes from the shared preferences with 16 as the default, so the dialog is
        // expected to have stored its value before calling back.
        if (mainEpubFragment != null) {
            mainEpubFragment.setTextSize(savedFontSize);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, so holding the key does not close the activity while
        // web history is being walked back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // in case in content there is some web urls (links),
            // going back in history first
            mainEpubFragment = (MainEpubReaderFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // With chapter text showing, a link history in the web content is walked back one page
            // per press, and the activity closes once that history is empty; with the text hidden,
            // the activity closes at once.
            if (mainEpubFragment != null && !mainEpubFragment.chapterTextIsHidden()) {
                if (mainEpubFragment.canGoBack()) {
                    mainEpubFragment.goBack();
                    return true;
                } else {
                    finish();
                    return true;
                }
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavPointSelected(int pagerIndex, NavPoint navEntry, int position) {
        // store first the current position in this book for later reuse.
        // store current page html and position in current html
        if (currentReadingTrace != null && mainEpubFragment != null) {
            // The pager index is stored as the chapter index and the spine item number as Nx, so a
            // later saved trace reopens the same entry; the chapter then loads at progress 0f, its
            // start.
            currentReadingTrace.setChapterIndex(pagerIndex);
            currentReadingTrace.setNx(navEntry.getSpineItemNumber());
            mainEpubFragment.loadPagerContent(navEntry.getSRC(), 0f);
        }
        // close the task bar container
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onNavItemSelected(int pagerIndex, NavItem navItem, int position) {
        // store first the current position in this book for later reuse.
        // store current page html and position in current html
        if (currentReadingTrace != null && mainEpubFragment != null) {
            // Same bookkeeping as for a 2.0 nav point: pager index as chapter index, spine number
            // as Nx, then the href loaded from its start.
            currentReadingTrace.setChapterIndex(pagerIndex);
            currentReadingTrace.setNx(navItem.getSpineItemNumber());
            mainEpubFragment.loadPagerContent(navItem.gethRef(), 0f);
        }
        // close the task bar container
        mDrawerLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        // Handle the other action bar items...
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

            case R.id.epub_mark_content:
                // A bookmark is written only when the fragment reports a current URL; it stores
                // the book's path, the chapter URL, zero coordinates and index, 0f progress and
                // the present time, plus the document URI when the book came from a document.
                if (mainEpubFragment != null) {
                    String epubChapterTitle = mainEpubFragment.getEpubPageTitle();
                    String chapterUrl = mainEpubFragment.getCurrentUrl();
                    mainEpubFragment.calculateReadingPercentProgression();
                    // create an epub bookmark
                    if (chapterUrl != null) {
                        ReadingMark newReadingMark = new ReadingMark(epubChapterTitle, "epub", myEpubFile.getPath(), "epub", chapterUrl, 0, 0, 0f, Calendar.getInstance().getTime());
                        if (selectedDoc != null) {
                            newReadingMark.setPubExternalUri(selectedDoc.getDocumentUri().toString());
                        }
                        // add bookmark to DB
                        DataIO.addBookmark(newReadingMark);
                        PlaLogger.appendLog(TAG, "<p class='infoMsg'>", newReadingMark.toString());
                        Toast.makeText(this, R.string.message_bookmark_added, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case R.id.compare_w:
                if (mainEpubFragment != null) {
                    // Comparison needs a loaded main page: the first tap loads the paired book, by
                    // file path when one is known and otherwise by document URI, and later taps
                    // only reload the current content; before any chapter is open a short hint is
                    // shown instead.
                    if (mainEpubFragment.theMainEpubPageWasLoaded()) {
                        if (!mainEpubFragment.isSecondaryEpubWasLoaded()) {
                            if (secondaryEpubFilePath != null) {
                                mainEpubFragment.loadSecondaryEpub(secondaryEpubFilePath);
                            } else {
                                mainEpubFragment.loadSecondaryEpub(secondaryEpubDocUri);
                            }
                        } else {
                            // secondary epub already loaded, reload the current content
                            mainEpubFragment.reloadCurrentContent();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.choose_chapter), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;

            case R.id.show_default_bible:
                // open default bible reader
                Intent defaultBibleReadingIntent = new Intent(this, ScriptureSelectorActivity.class);
                startActivity(defaultBibleReadingIntent);
                return true;

            case R.id.lock_highlighting:
                // The title is switched to name the action the next tap performs, so with
                // highlighting disabled the item reads as the enable action.
                if (disableHighlighting) {
                    disableHighlighting = false;
                    item.setTitle(getString(R.string.disable_highlighting));
                    if (mainEpubFragment != null) {
                        mainEpubFragment.enableHighlighting();
                    }
                } else {
                    disableHighlighting = true;
                    item.setTitle(getString(R.string.enable_highlighting));
                    if (mainEpubFragment != null) {
                        mainEpubFragment.disableHighlighting();
                    }
                }
                // This item leaves the switch instead of returning, so its result is whatever the
                // base class returns for it.
                break;

            case R.id.webfont_size:
                // modify the web font size
                showFontSizeDialog();
                return true;

            default:
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {

        // Do actions before closing the activity......
        super.onPause();

        // save the latest recorded position info
        saveReadingTrace(true);

    }

    /**
     * Refreshes currentReadingTrace from the fragment's URL, title and progress, and writes it to
     * the database only when persist is true. Example: a trace with id 5 and URL "ch2.xhtml", with
     * the fragment still on "ch2.xhtml", only gets its progress set and row 5 is updated. If the
     * fragment is on "ch3.xhtml", title, URL and progress are overwritten and the trace is added
     * as a new row. With no trace, a new one is built. Any exception is only logged, so a pause or
     * save never fails here.
     */
    private void saveReadingTrace(boolean persist) {
        try {
            if (mainEpubFragment != null) {
                // initialize fields

                boolean isNewTrace = true;
                String chapterUrl = mainEpubFragment.getCurrentUrl();
                String chapterTitle = mainEpubFragment.getEpubPageTitle();
                float percentProgression = mainEpubFragment.calculateReadingPercentProgression();

                if (chapterUrl != null) {

                    // A missing trace is built with progress 0, which makes
                    // instantiateNewReadingMark compute the progress itself from the fragment.
                    if (currentReadingTrace == null) {
                        // create new reading trace record for storing later
                        currentReadingTrace = instantiateNewReadingMark(0, 0, 0);
                    } else if (currentReadingTrace.getId() > 0 && (chapterUrl.equals(currentReadingTrace.getCurrentUrl()))) {
                        currentReadingTrace.setPercentProgression(percentProgression);
                        isNewTrace = false;
                    } else {
                        currentReadingTrace.setTitle(chapterTitle);
                        currentReadingTrace.setCurrentUrl(chapterUrl);
                        currentReadingTrace.setPercentProgression(percentProgression);
                    }

                    if (currentReadingTrace != null) {
                        // add reading trace to DB
                        if (persist) {
                            if (isNewTrace) {
                                DataIO.addReadingTrace(currentReadingTrace);
                            } else {
                                DataIO.updateReadingTrace(currentReadingTrace.getId(), currentReadingTrace);
                            }
                        }
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "saveReadingTrace(), currentReadingTrace was still null and should not to be.");
                    }
                } else {
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "saveReadingTrace(), currentUrl was null.");
                }
            } else {
                PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "main epub Fragment was null.");
            }
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, e);
        }
    }

    /**
     * Builds a position record for this book. Title and URL come from the fragment, or from entry
     * pagerIndex of the page list when the fragment has no URL or does not exist; pagerIndex must
     * then be within that list. Example: with no fragment, a three-entry list and pagerIndex 0,
     * the mark takes entry 0's title and href. The result is null when there is neither a fragment
     * nor a non-empty list.
     */
    private ReadingMark instantiateNewReadingMark(int readingXCoord, int pagerIndex, float percentProgression) {
        ReadingMark newReadingMark;
        String chapterTitle;
        String chapterUrl;

        if (mainEpubFragment != null) {
            chapterTitle = mainEpubFragment.getEpubPageTitle();
            chapterUrl = mainEpubFragment.getCurrentUrl();
            if (chapterUrl == null) {
                if (epubNavPagesList != null && epubNavPagesList.size() > 0) {
                    chapterTitle = epubNavPagesList.get(pagerIndex).getTitle();
                    chapterUrl = epubNavPagesList.get(pagerIndex).getHref();
                }
            }

            // A progress of exactly 0 counts as not given and is replaced by the fragment's own
            // calculation, so a real 0 from a caller is recomputed.
            if (percentProgression == 0) {
                percentProgression = mainEpubFragment.calculateReadingPercentProgression();
            }

            newReadingMark = new ReadingMark(chapterTitle, "epub", epubFilePath, "epub", chapterUrl, readingXCoord, pagerIndex, percentProgression, Calendar.getInstance().getTime());
            if (selectedDoc != null) {
                newReadingMark.setPubExternalUri(selectedDoc.getDocumentUri().toString());
            }
        } else if (epubNavPagesList != null && epubNavPagesList.size() > 0) {
            chapterTitle = epubNavPagesList.get(pagerIndex).getTitle();
            chapterUrl = epubNavPagesList.get(pagerIndex).getHref();
            newReadingMark = new ReadingMark(chapterTitle, "epub", epubFilePath, "epub", chapterUrl, readingXCoord, pagerIndex, percentProgression, Calendar.getInstance().getTime());
            if (selectedDoc != null) {
                newReadingMark.setPubExternalUri(selectedDoc.getDocumentUri().toString());
            }
        } else {
            newReadingMark = null;
        }
        return newReadingMark;
    }

    /**
     * Reads the book details from the intent and, if that succeeds, starts the asynchronous epub
     * load; the OPF container itself is set later in onLoadFinished.
     */
    private void loadCurrentOpfContainer(Intent intent) {

        if (getSelectedBookInfoFromIntent(intent)) {
            AsyncLoadHelper.loadEpub(this, epubFilePath); //load epub asynchronously
        } else {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "getSelectedBookInfoFromIntent failed");
        }
    }

    /**
     * Fills epubFilePath, epubIdentifier, selectedDoc and the comparison fields from the intent. A
     * "selectedBook" extra takes precedence over "selectedDoc". The result is false when neither
     * extra is present, when the document URI cannot be opened, or when the temporary file was not
     * created.
     */
    private boolean getSelectedBookInfoFromIntent(Intent intent) {

        boolean result = true;

        Book book = intent.getParcelableExtra("selectedBook");
        selectedDoc = intent.getParcelableExtra("selectedDoc");

        if (book != null) {
            epubFilePath = book.getBookFilePath();
            epubIdentifier = book.getEpubBookIdentifier();

            // check ws and w file existence
            File epubFile = new File(epubFilePath);
            // Example: for ".../w_book.epub" the sibling ".../ws_book.epub" is checked, and if it
            // exists comparison is enabled with that path as the secondary book; the reverse swap
            // applies to a "ws_" name.
            if (epubFile.getName().startsWith(wprefix)) {
                File wsfile = new File(epubFile.getParentFile(),
                        epubFile.getName().replace(wprefix, wsprefix));
                if (wsfile.exists()) {
                    w_ws_compare_enabled = true;
                    secondaryEpubFilePath = wsfile.getPath();
                }
            } else if (epubFile.getName().startsWith(wsprefix)) {
                File wfile = new File(epubFile.getParentFile(), epubFile
                        .getName().replace(wsprefix, wprefix));
                if (wfile.exists()) {
                    w_ws_compare_enabled = true;
                    secondaryEpubFilePath = wfile.getPath();
                }
            }
            return result;
        } else if (selectedDoc != null) {
            epubIdentifier = selectedDoc.getEpubBookIdentifier();

            // check ws and w file existence
            Document parentDoc = selectedDoc.getParentDoc();
            // For a document, the partner is searched among the parent document's children by the
            // swapped short file name, and only its URI is kept.
            if (parentDoc != null) {
                Document secondaryDoc;
                if (selectedDoc.getBookShortFileName().startsWith(wprefix)) {
                    secondaryDoc = parentDoc.findChildDocument(selectedDoc.getBookShortFileName().replace(wprefix, wsprefix));
                    if (secondaryDoc != null) {
                        w_ws_compare_enabled = true;
                        secondaryEpubDocUri = secondaryDoc.getDocumentUri();
                    }
                } else if (selectedDoc.getBookShortFileName().startsWith(wsprefix)) {
                    secondaryDoc = parentDoc.findChildDocument(selectedDoc.getBookShortFileName().replace(wsprefix, wprefix));
                    if (secondaryDoc != null) {
                        w_ws_compare_enabled = true;
                        secondaryEpubDocUri = secondaryDoc.getDocumentUri();
                    }
                }
            }

            try {
                // Opening and closing the stream checks that the URI can be read before anything
                // else is done; a failure to open raises an IOException and the method returns
                // false.
                InputStream docCheckStream = getContentResolver().openInputStream(selectedDoc.getDocumentUri());
                if (docCheckStream != null) {
                    docCheckStream.close();
                }
                // The temporary file is named after the document's short file name, and its path
                // becomes epubFilePath, which is what the asynchronous load receives.
                tempFileForDoc = FileIO.createEmptyLocalTempFile(selectedDoc.getBookShortFileName());
                if (tempFileForDoc.exists()) {
                    epubFilePath = tempFileForDoc.getPath();
                    return result;
                } else {
                    return false;
                }
            } catch (IOException ex) {
                PlaLogger.appendLog(TAG, ex);
                return false;
            }
        } else {
            return false;
        }
    }

    private void createNewInstanceState(Intent intent) {
        loadCurrentOpfContainer(intent);
    }

    /**
     * Replaces the content frame with a new reader fragment built from the book fields and the
     * mark's URL, chapter index, Nx and progress; epubNavPagesList and myEpubVersion must already
     * be set by loading or restoration, or the fragment receives nulls. loadChaptersList true asks
     * the fragment to open the chapter selector.
     */
    private void loadStateFromBookMarkOrReadingTrace(ReadingMark readingMark, boolean loadChaptersList) {

        mainEpubFragment = MainEpubReaderFragment.newInstance(epubIdentifier, epubFilePath, myEpubVersion, epubNavPagesList, readingMark.getCurrentUrl(), readingMark.getChapterIndex(), readingMark.getNx(), readingMark.getPercentProgression(), loadChaptersList);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
        ft.replace(R.id.content_frame, mainEpubFragment);
        ft.commit();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is written only when a fragment and a trace exist; otherwise none of these keys is
        // stored, and restoreSavedInstance then reads nulls and false.
        if (mainEpubFragment != null && currentReadingTrace != null) {

            // save the latest recorded position info
            saveReadingTrace(false);

            // save current epub file name for later reuse
            outState.putString("epubIdentifier", epubIdentifier);

            // persist the needed variables for later reuse
            outState.putString("epubFilePath", epubFilePath);

            // persist epub version value for later reuse
            outState.putString("myEpubVersion", myEpubVersion);

            // persist the myTocNavList data for later reuse
            outState.putParcelable("myTocNavList", myTocNavList);

            // persist the epubNavPagesListArray data for later reuse
            outState.putParcelableArrayList("epubNavPagesList", epubNavPagesList);

            // persist the currentNcxContainer data for later reuse
            outState.putParcelable("currentNcxContainer", currentNcxContainer);

            // persist the currentDoc data for later reuse
            outState.putParcelable("selectedDoc", selectedDoc);

            // persist the current reading trace data for later reuse
            outState.putParcelable("currentReadingTrace", currentReadingTrace);

            // persist the w_ws_compare_enabled data for later reuse
            outState.putBoolean("w_ws_compare_enabled", w_ws_compare_enabled);

            // persist the disableHighlighting data for later reuse
            outState.putBoolean("disableHighlighting", disableHighlighting);

        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads back every key written by onSaveInstanceState, with missing keys giving null or false;
     * the file object is rebuilt from the path, which is all that was stored.
     */
    private void restoreSavedInstance(Bundle savedInstanceState) {

        // load current epub file name for later reuse
        epubIdentifier = savedInstanceState.getString("epubIdentifier");

        // load path of current epub file.
        epubFilePath = savedInstanceState.getString("epubFilePath");
        myEpubFile = epubFilePath != null ? new File(epubFilePath) : null;

        // load current epub version value
        myEpubVersion = savedInstanceState.getString("myEpubVersion");

        // load the myTocNavList data
        myTocNavList = savedInstanceState.getParcelable("myTocNavList");

        // load the epubNavPagesListArray data
        epubNavPagesList = savedInstanceState.getParcelableArrayList("epubNavPagesList");

        // load the currentNcxContainer data
        currentNcxContainer = savedInstanceState.getParcelable("currentNcxContainer");

        // load the currentDoc data
        selectedDoc = savedInstanceState.getParcelable("selectedDoc");

        // load the current reading trace data
        currentReadingTrace = savedInstanceState.getParcelable("currentReadingTrace");

        // load the w_ws_compare_enabled data
        w_ws_compare_enabled = savedInstanceState.getBoolean("w_ws_compare_enabled");

        // load the disableHighlighting data
        disableHighlighting = savedInstanceState.getBoolean("disableHighlighting");

        // The reader fragment field is still null in the new activity here, so a missing trace is
        // built from entry 0 of the restored page list, and stays null when that list is empty or
        // absent.
        if (currentReadingTrace == null) {
            currentReadingTrace = instantiateNewReadingMark(0, 0, 0.0F);
        }
    }

    private void showFontSizeDialog() {
        // An earlier dialog with the same tag is removed in the same transaction, and the
        // transaction goes on the back stack so back dismisses the dialog; OnFontSizeChanged looks
        // for this tag too.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // remove a previously shown dialog
        Fragment previous = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        if (previous != null) {
            ft.remove(previous);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        FontSizeDialogFragment.newInstance(true).show(ft, "fontsize_dialog");

    }

    /**
     * Reload the complete activity in place
     */
    public void reload() {
        // Starts a new copy of this activity with the same extras, so the book opens again from
        // the intent, while FLAG_ACTIVITY_NO_ANIMATION and overridePendingTransition(0, 0) around
        // finish suppress the transitions.
        Intent intent = new Intent(getBaseContext(), EpubBooksReaderActivity.class);
        intent.putExtras(getIntent().getExtras());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.overridePendingTransition(0, 0);
        finish();
        this.overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void restartActivity(boolean isActivityFinishRequest) {
        // A restart request reloads the book in place; a finish request only closes the activity.
        if (!isActivityFinishRequest) {
            reload();
        } else {
            finish();
        }
    }

    @Override
    public void onPageIndexChanged(int position) {
        // inform the list fragment about the change
        // for synchronizing the list
        if (readerLeftSliderFragment != null) {
            Fragment otherSliderFragment = readerLeftSliderFragment.getSecondaryFragment();
            if (otherSliderFragment != null) {
                // The cast follows the same version test that chose the list fragment type for the
                // drawer, so it fits only while myEpubVersion matches the book the drawer was
                // built for.
                if (!"3.0".equals(myEpubVersion)) {
                    // set current coordinates
                    ((NavPointsListFragment) otherSliderFragment).setCurrentIndex(position);
                } else {
                    ((NavItemsListFragment) otherSliderFragment).setCurrentIndex(position);
                }
            }
        }
    }

    @Override
    public void onSelectionModeActivated(boolean selected) {
        if (mainEpubFragment != null) {
            // Page swiping is turned off while text selection is active, so dragging a selection
            // does not turn the page, and turned on again when selection ends.
            mainEpubFragment.activatePagerSliding(!selected);
        }
    }

    /**
     * When the OPF is not read yet, this starts loading the book and the drawer gets no list
     * fragment. Once the OPF is available, the drawer gets the book's file name, cover and a list
     * fragment chosen by version. In both cases the final base call also runs, with no slider
     * fragment, name or cover.
     */
    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment sliderFragment, String bookFileNamePath, Bitmap bookCover, boolean showBack) {
        // load the OPF container first if needed
        if (currentOpfContainer == null) {
            loadCurrentOpfContainer(getIntent());
        }
        if (currentOpfContainer != null) {
            File bookFile = new File(epubFilePath);
            // The name is passed only when the file exists on disk; otherwise the drawer receives
            // null.
            bookFileNamePath = bookFile.exists() ? bookFile.getName() : null;

            bookCover = LoadHelper.loadEpubCover(bookFile, this);
            myEpubVersion = currentOpfContainer.getEpubVersion();

            // we assume it is version 2.0
            if (!"3.0".equals(myEpubVersion)) {
                // create a navPointsList fragment for NavDrawer
                sliderFragment = NavPointsListFragment.newInstance(this);
                super.initializeNavDrawer(theme, sliderFragment, bookFileNamePath, bookCover, showBack);
            } else {
                // create a navItemsList fragment for NavDrawer
                sliderFragment = NavItemsListFragment.newInstance(this);
                super.initializeNavDrawer(theme, sliderFragment, bookFileNamePath, bookCover, showBack);
            }
        }
        super.initializeNavDrawer(theme, null, null, null, showBack);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        super.onLoadFinished(loader, data);
        // Only epub loader results are handled here; results of other loaders stop after the base
        // class.
        if (data instanceof LoadEpubResults) {
            LoadEpubResults loadResults = (LoadEpubResults) data;
            if (!loadResults.isError()) {
                // The path reported by the loader replaces epubFilePath, and its file name selects
                // the unzipped folder where container.xml and the OPF are read.
                epubFilePath = loadResults.getEpubFilePath();
                myEpubFile = new File(loadResults.getEpubFilePath());
                File epubUnzipedDirectory = EpubIO.getEpubUnzipedDirectory(myEpubFile.getName());
                try { //read OPF file
                    File containerXmlFile = new File(epubUnzipedDirectory, "META-INF/container.xml");
                    FileInputStream containerFileInputStream = new FileInputStream(containerXmlFile);
                    try {
                        // container.xml gives the OPF path relative to the unzipped folder; a read
                        // failure is logged and closes the activity.
                        String opfPath = EpubIO.readOpfPathFromXmlContainer(containerFileInputStream);
                        currentOpfContainer = LoadHelper.ReadOPFFile(new File(epubUnzipedDirectory, opfPath));
                    } finally {
                        containerFileInputStream.close();
                    }
                } catch (IOException ex) {
                    PlaLogger.appendLog(TAG, ex);
                    finish();
                }
            }
            // Without an OPF container, after an error result or a failed read, no page list or
            // drawer is built, but the temp file cleanup and the fragment setup below still run.
            if (currentOpfContainer != null) {

                // build the page items list and assign spine item numbers to the nav entries
                myEpubVersion = currentOpfContainer.getEpubVersion();

                // we assume it is version 2.0
                if (!"3.0".equals(myEpubVersion)) {
                    File ncxFile = currentOpfContainer.getNcxFile();
                    if (ncxFile != null && ncxFile.exists()) {
                        // extract and persist the ncx nav list from the unzipped ncx file
                        setCurrentNcxContainer(LoadHelper.ReadNCXFile(ncxFile));
                    }

                    // get the nav points list
                    ArrayList<NavPoint> navPointsList = getCurrentNcxContainer() != null ? getCurrentNcxContainer().getNavPointsList() : null;
                    if (navPointsList != null) {
                        int navListSize = navPointsList.size();
                        epubNavPagesList = new ArrayList<EpubPageItem>();
                        // Each NCX entry's ID is looked up in the OPF's item-ID order map.
                        // Example: an ID mapped to 4 sets spine item number 4 on that nav point,
                        // while a missing ID or one mapped to 0 leaves the number unchanged.
                        for (int j = 0; j < navListSize; j++) { //loop to set spine item numbers for the ncx items list
                            NavPoint navPoint = navPointsList.get(j);
                            EpubPageItem newEpubPageItem;
                            String navPointId = navPoint.getID();
                            Integer itemIdNumber = null;
                            if (navPointId != null) {
                                itemIdNumber = currentOpfContainer.getItemIdsOrderMap().get(navPointId);
                            }
                            if (itemIdNumber != null && itemIdNumber != 0) {
                                navPoint.setSpineItemNumber(itemIdNumber);
                            }
                            // Page items are added in NCX order, so the item at index j matches
                            // nav point j and the pager indices reported to the drawer list.
                            newEpubPageItem = new EpubPageItem(navPoint.getLabel(), navPoint.getSRC());
                            epubNavPagesList.add(newEpubPageItem);
                        }
                    }
                } else if ("3.0".equals(myEpubVersion)) { //presume it is version 3.0

                    // extract and persist the nav doc nav list from the unzipped nav doc file
                    File navDocFile = currentOpfContainer.getNavDocFile();
                    if (navDocFile != null && navDocFile.exists()) {
                        setCurrentNavDocContainer(LoadHelper.ReadNavDocFile(navDocFile));
                        // get the index of the list to be used
                        int tocIndex = getCurrentNavDocContainer().getIndexOfTocInList();
                        ArrayList<NavList> navListsArrayList = getCurrentNavDocContainer().getNavListsArrayList();
                        if (navListsArrayList != null && navListsArrayList.get(tocIndex) != null) {
                            myTocNavList = navListsArrayList.get(tocIndex);
                            ArrayList<NavItem> listItems = myTocNavList.getList();
                            if (listItems != null) {
                                int navListSize = listItems.size();
                                epubNavPagesList = new ArrayList<EpubPageItem>();
                                for (int j = 0; j < navListSize; j++) {//loop to set spine item numbers for the navDoc "toc" items list
                                    NavItem navItem = listItems.get(j);
                                    EpubPageItem newEpubPageItem;
                                    String navPointId = navItem.getId();
                                    Integer itemIdNumber = null;
                                    if (navPointId != null) {
                                        itemIdNumber = currentOpfContainer.getItemIdsOrderMap().get(navPointId);
                                    }
                                    // As in the NCX branch, an item-ID order of 0 or no entry
                                    // leaves the nav item's spine number unchanged.
                                    if (itemIdNumber != null && itemIdNumber != 0) {
                                        navItem.setSpineItemNumber(itemIdNumber);
                                    }
                                    newEpubPageItem = new EpubPageItem(navItem.getTitle(), navItem.gethRef());
                                    epubNavPagesList.add(newEpubPageItem);
                                }
                            }
                        }
                    }
                }
                // The drawer title is the file name only when the file exists; the cover is read
                // from the same file.
                Resources.Theme theme = getTheme();
                String bookTitle = null;
                File bookFile = new File(epubFilePath);
                if (bookFile.exists()) {
                    bookTitle = bookFile.getName();
                }
                Bitmap bookCover = LoadHelper.loadEpubCover(bookFile, this);
                myEpubVersion = currentOpfContainer.getEpubVersion();
                if (!"3.0".equals(myEpubVersion)) { //epub 2.0
                    // create a navPointsList fragment for NavDrawer
                    super.initializeNavDrawer(theme, NavPointsListFragment.newInstance(this), bookTitle, bookCover, false);
                } else { //epub 3.0
                    // create a navItemsList fragment for NavDrawer
                    super.initializeNavDrawer(theme, NavItemsListFragment.newInstance(this), bookTitle, bookCover, false);
                }
            }

            // The empty temporary file made for a document URI is no longer needed once loading
            // has finished, because epubFilePath now holds the loader's path.
            if (tempFileForDoc != null && tempFileForDoc.exists()) {
                tempFileForDoc.delete();
            }

            // load current reading trace
            currentReadingTrace = getIntent().getParcelableExtra("currentReadingTrace");
            if (currentReadingTrace != null) {
                loadStateFromBookMarkOrReadingTrace(currentReadingTrace, false);
            } else {
                // load current reading mark
                ReadingMark currentReadingMark = getIntent().getParcelableExtra("readingMark");
                if (currentReadingMark != null) {
                    loadStateFromBookMarkOrReadingTrace(currentReadingMark, false);
                    // create a new reading mark object to persist on stop
                    currentReadingTrace = instantiateNewReadingMark(currentReadingMark.getNx(), currentReadingMark.getChapterIndex(), currentReadingMark.getPercentProgression());
                } else {
                    // load last reading trace
                    currentReadingTrace = DataIO.getReadingTraceForBookFilePath(epubFilePath);
                    if (currentReadingTrace == null) {
                        currentReadingTrace = instantiateNewReadingMark(0, 0, 0);
                        // EPUB no reading trace loaded, so open the chapters reader page by default 0 index
                        loadStateFromBookMarkOrReadingTrace(currentReadingTrace, true); // true for loading chapters selector
                    } else {
                        // load EPUB reading trace
                        loadStateFromBookMarkOrReadingTrace(currentReadingTrace, false);
                    }
                }
            }

            // Highlighting is turned off again on the fragment just created, when the user had
            // turned it off earlier.
            if (disableHighlighting && mainEpubFragment != null) {
                mainEpubFragment.disableHighlighting();
            }
        }
    }

    @Override
    public void requestLoadingFootnoteLink(String url) {
        // The note's page of this book opens.
        if (mainEpubFragment != null) {
            // The note's URL is loaded into the reader pager from its start, at progress 0f.
            mainEpubFragment.loadPagerContent(url, 0f);
        }
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
    }
}
