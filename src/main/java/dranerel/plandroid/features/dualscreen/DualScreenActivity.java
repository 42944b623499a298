/*
 * Runs two reader panes side by side. Each pane is numbered 1 or 2 and tracked in parallel arrays.
 * onCreate restores each pane from the saved state or the launch extras, then loadPane passes it
 * to loadPaneFile. A .plax book is parsed at once and shown in its pane. An EPUB goes through an
 * async loader, and onLoadFinished reads its container, OPF and nav or NCX files to build the
 * table of contents and pick the start page. Table-of-contents fragments go to the left slider tab
 * of their pane, and selections there are routed back by pane number. Positions are written to the
 * instance state for recreation and to preferences on pause.
 */
package dranerel.plandroid.features.dualscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.epubsupport.SelectionModeActivationListener;
import dranerel.plandroid.epubsupport.epub20.NavPoint;
import dranerel.plandroid.epubsupport.epub20.NavPointsListFragment;
import dranerel.plandroid.epubsupport.epub30.NavItem;
import dranerel.plandroid.epubsupport.epub30.NavItemsListFragment;
import dranerel.plandroid.epubsupport.fileContainers.NavDocFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.OpfFileContainer;
import dranerel.plandroid.features.ExpandableFeaturesGroup;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.features.pubs.pubreaders.fragments.ChaptersListFragment;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.LoadEpubResults;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.planavigation.leftslider.DualScreenLeftSliderFragment;

/**
 * Two reader panes side by side, each holding an EPUB or a .plax book picked with its button.
 * Each pane's table of contents is a tab of the left slider. The panes are stored in the
 * "Dual_*1" / "Dual_*2" preferences when the screen pauses, and PlandroidApp hands them back in
 * the book1/doc1/currentUrl1/chapterIndex1/percentProgression1 (and ...2) extras.
 */
public class DualScreenActivity extends TemplateActivity implements
        DualContentsReaderFragment.FabClickCallbacks,
        DualContentsReaderFragment.DualEpubPageChangeListener,
        DualScreenLeftSliderFragment.TabClicksCallbacks,
        NavPointsListFragment.OnNavPointSelectedListener,
        NavItemsListFragment.OnNavItemSelectedListener,
        ChaptersListFragment.OnChapterSelectedListener,
        SelectionModeActivationListener {

    public static final String TAG = DualScreenActivity.class.getSimpleName();

    /** Picker request codes of the two panes (0, 10, 77 and 88 mean other things to TemplateActivity) */
    private static final int PICK_PUB_FOR_PANE1 = 901;
    private static final int PICK_PUB_FOR_PANE2 = 902;

    /**
     * Owns both panes. It is created in onCreate, and every load goes through it with the pane
     * number.
     */
    private DualContentsReaderFragment dualContentsFragment;
    /**
     * Stays null until loadCurrentLeftSlider runs, and setPaneTableOfContents drops any table of
     * contents built while it is null.
     */
    private DualScreenLeftSliderFragment dualLeftSliderFragment;

    // What each pane shows, indexed by pane number (1 or 2)
    private final Book[] paneBooks = new Book[3];
    /**
     * The arrays have length 3 so a pane number indexes them directly, and slot 0 is never used.
     * For a pane, the loadPane overloads set one of paneBooks and paneDocs and null the other.
     */
    private final Document[] paneDocs = new Document[3];
    /**
     * A non-null path marks the pane as loaded. For a Document it is the local temp copy's path.
     * Every failed load sets it back to null, and generateCurrentReadingTrace, loadEpubPage and
     * onChapterSelected check it before acting.
     */
    private final String[] paneFilePaths = new String[3];
    private final String[] paneEpubIdentifiers = new String[3];
    /**
     * Holds the page to reopen on the next EPUB load only. onLoadFinished clears it, along with
     * the progression, once it has been used.
     */
    private final String[] paneStartUrls = new String[3];
    /**
     * For .plax panes, loadPaneFile clamps this into the chapter list's range. Picking a new
     * publication resets it to 0.
     */
    private final int[] paneChapterIndexes = new int[3];
    private final float[] panePercentProgressions = new float[3];
    /**
     * A generic array cannot be created directly, so a raw ArrayList array is assigned here with
     * an unchecked conversion.
     */
    private final ArrayList<Chapter>[] paneChapters = new ArrayList[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityName(TAG);

        dualContentsFragment = DualContentsReaderFragment.newInstance(this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, dualContentsFragment);
        ft.commit();

        // After a recreation the panes come from the saved state, in the same form as the extras
        Bundle panesState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // The saved state wins over the intent extras when both exist. Both use keys suffixed with
        // the pane number, e.g. "currentUrl1" and "book2".
        if (panesState != null) {
            for (int pane = 1; pane <= 2; pane++) {
                // These are read before loadPane because loadPaneFile uses the chapter index and
                // progression, and onLoadFinished uses the start URL.
                paneStartUrls[pane] = panesState.getString("currentUrl" + pane);
                paneChapterIndexes[pane] = panesState.getInt("chapterIndex" + pane, 0);
                panePercentProgressions[pane] = panesState.getFloat("percentProgression" + pane, 0f);
                Document doc = panesState.getParcelable("doc" + pane);
                Book book = panesState.getParcelable("book" + pane);
                // If a bundle holds both a doc and a book for a pane, the doc is used.
                if (doc != null) {
                    loadPane(pane, doc);
                } else if (book != null) {
                    loadPane(pane, book);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (int pane = 1; pane <= 2; pane++) {
            // The mark is null when the pane is empty or its fragment is missing, so no position
            // keys are written for that pane.
            ReadingMark mark = generateCurrentReadingTrace(pane);
            // A Document is stored in preference to a Book, matching the order onCreate reads them
            // back in.
            if (paneDocs[pane] != null) {
                outState.putParcelable("doc" + pane, paneDocs[pane]);
            } else if (paneBooks[pane] != null) {
                outState.putParcelable("book" + pane, paneBooks[pane]);
            }
            if (mark != null) {
                outState.putString("currentUrl" + pane, mark.getCurrentUrl());
                outState.putInt("chapterIndex" + pane, mark.getChapterIndex());
                outState.putFloat("percentProgression" + pane, mark.getPercentProgression());
            }
        }
    }

    /**
     * Stores both panes for the next opening of the dual screen.
     */
    @Override
    protected void onPause() {
        // Only panes with a reading mark are written. Keys left from an earlier session for a
        // now-empty pane stay in the preferences, because nothing here removes them.
        SharedPreferences.Editor editor = getPrefs().edit();
        for (int pane = 1; pane <= 2; pane++) {
            ReadingMark mark = generateCurrentReadingTrace(pane);
            if (mark != null) {
                editor.putString("Dual_PubFilePath" + pane, mark.getPubFilePath());
                editor.putString("Dual_PubExternalUri" + pane, mark.getPubExternalUri());
                editor.putString("Dual_Title" + pane, mark.getTitle());
                editor.putString("Dual_CurrentUrl" + pane, mark.getCurrentUrl());
                editor.putString("Dual_ActivityCode" + pane, mark.getActivityCode());
                editor.putString("Dual_BookGroupType" + pane, mark.getBookGroupType());
                editor.putString("Dual_PubFileType" + pane, mark.getPubFileType());
                editor.putString("Dual_PlarSubFileType" + pane, mark.getPlarSubFileType());
                editor.putString("Dual_PlarYear" + pane, mark.getPlarYear());
                editor.putInt("Dual_ChapterIndex" + pane, mark.getChapterIndex());
                editor.putInt("Dual_Nx" + pane, mark.getNx());
                editor.putInt("Dual_ReleaseIndex" + pane, mark.getReleaseIndex());
                editor.putFloat("Dual_PercentProgression" + pane, mark.getPercentProgression());
                editor.putLong("Dual_CreationDate" + pane, mark.getCreationDate());
            }
        }
        // apply() commits the edits to memory at once and writes them to disk in the background,
        // so onPause does not block.
        editor.apply();
        super.onPause();
    }

    private ReadingMark generateCurrentReadingTrace(int pane) {
        // Returns null when the reader fragment does not exist yet, or when the pane never loaded
        // or its last load failed.
        if (dualContentsFragment == null || paneFilePaths[pane] == null) {
            return null;
        }
        // Only Document panes have an external URI. The file path passed next is the local copy,
        // so the URI is what points back to the picked document.
        String externalUri = paneDocs[pane] != null ? paneDocs[pane].getDocumentUri().toString() : null;
        if (pane == 1) {
            return dualContentsFragment.generateCurrentFirstReadingTrace(paneFilePaths[1], externalUri, paneChapterIndexes[1]);
        } else {
            return dualContentsFragment.generateCurrentSecondReadingTrace(paneFilePaths[2], externalUri, paneChapterIndexes[2]);
        }
    }

    /**
     * A document picked outside the app folder is read through a local copy.
     */
    private void loadPane(int pane, Document doc) {
        // The copy is named with the document's short file name, and its path, not the document
        // URI, is what the pane reads.
        File localCopy = FileIO.createEmptyLocalTempFile(doc.getBookShortFileName());
        // try-with-resources closes the stream whether or not the copy succeeds. A missing file
        // surfaces as an IOException, a permission refusal as a RuntimeException.
        try (InputStream is = getContentResolver().openInputStream(doc.getDocumentUri())) {
            FileIO.saveInputStreamToFile(is, localCopy);
        } catch (IOException | RuntimeException ex) {
            PlaLogger.appendLog(TAG, ex);
            Toast.makeText(this, getString(R.string.filenotfound_message) + doc.getBookShortFileName(), Toast.LENGTH_LONG).show();
            // On failure the pane's earlier contents and arrays are left as they were.
            return;
        }
        // The pane's fields are recorded only after the copy has succeeded.
        paneDocs[pane] = doc;
        paneBooks[pane] = null;
        loadPaneFile(pane, localCopy.getPath(), doc.getFileType(), doc.getEpubBookIdentifier());
    }

    private void loadPane(int pane, Book book) {
        paneBooks[pane] = book;
        paneDocs[pane] = null;
        loadPaneFile(pane, book.getBookFilePath(), book.getFileType(), book.getEpubBookIdentifier());
    }

    /**
     * An EPUB goes through its dual loader (93 or 94), which ends in onLoadFinished; a .plax book
     * shows its chapter at once.
     */
    private void loadPaneFile(int pane, String filePath, String fileType, String identifier) {
        // The path and identifier are stored before loading, so that onLoadFinished, the
        // table-of-contents handlers and the reading trace can use them later.
        paneFilePaths[pane] = filePath;
        paneEpubIdentifiers[pane] = identifier;
        // Any file type other than Book.epubType is handled as a .plax book.
        if (Book.epubType.equals(fileType)) {
            if (pane == 1) {
                // Each pane has its own loader. The pane number comes back as the dual instance id
                // in LoadEpubResults, which is how onLoadFinished knows the target pane.
                AsyncLoadHelper.loadEpubForFirstDualScreen(this, filePath, identifier);
            } else {
                AsyncLoadHelper.loadEpubForSecondDualScreen(this, filePath, identifier);
            }
        } else {
            File plaxFile = new File(filePath);
            Book plaxBook = dranerel.plandroid.plaIO.booksIO.LoadHelper.loadPlaxBook(plaxFile);
            ArrayList<Chapter> chapters = null;
            if (plaxBook != null) {
                // The chapter index is the text from the first "<" up to the "###INDEXATION"
                // marker, read from the book's index position as UTF-8.
                String fileContents = FileIO.getContents(plaxFile, plaxBook.getPlaxIndexPosition(), "utf-8");
                chapters = dranerel.plandroid.plaIO.booksIO.LoadHelper.ParseChaptersListIndex(
                        fileContents.substring(fileContents.indexOf("<"), fileContents.indexOf("###INDEXATION")));
            }
            // A book that fails to load or has no chapters leaves the pane empty, with its path
            // cleared so it is neither saved nor navigated.
            if (chapters == null || chapters.isEmpty()) {
                paneFilePaths[pane] = null;
                Toast.makeText(this, getString(R.string.filenotfound_message) + filePath, Toast.LENGTH_LONG).show();
                return;
            }
            paneChapters[pane] = chapters;
            // For example, a restored chapterIndex of 5 for a book with 3 chapters falls back to
            // chapter 0.
            if (paneChapterIndexes[pane] < 0 || paneChapterIndexes[pane] >= chapters.size()) {
                paneChapterIndexes[pane] = 0;
            }
            setPaneTableOfContents(pane, ChaptersListFragment.newInstance(chapters, pane));
            // The text size comes from "textSizePref", with 16 when it is unset.
            dualContentsFragment.loadChildFragmentForPlax(pane, filePath, chapters.get(paneChapterIndexes[pane]),
                    panePercentProgressions[pane], getPrefs().getInt("textSizePref", 16));
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The superclass sees every load first. This method then handles only EPUB results
        // carrying a dual instance id above 0, which is the pane number 1 or 2.
        super.onLoadFinished(loader, data);
        if (data instanceof LoadEpubResults && ((LoadEpubResults) data).getDualInstanceId() > 0) {
            LoadEpubResults results = (LoadEpubResults) data;
            int pane = results.getDualInstanceId();
            if (results.isError()) {
                // On a loader error the pane is marked empty and the rest of the setup is skipped.
                paneFilePaths[pane] = null;
                return;
            }
            String identifier = results.getEpubIdentifier();
            // When the results carry no identifier, the one from the loaded EPUB description is
            // used if present.
            if (identifier == null && results.getLoadedEpubDescription() != null) {
                identifier = results.getLoadedEpubDescription().getIdentifier();
            }
            paneEpubIdentifiers[pane] = identifier;
            // The unzipped folder is found by the EPUB's file name alone, not its full path.
            File unzipedDirectory = EpubIO.getEpubUnzipedDirectory(new File(results.getEpubFilePath()).getName());
            String firstUrl = null;
            try {
                String opfPath;
                // container.xml gives the OPF path relative to the unzipped root, which is why it
                // is resolved against unzipedDirectory.
                try (FileInputStream containerInputStream = new FileInputStream(new File(unzipedDirectory, "META-INF/container.xml"))) {
                    opfPath = EpubIO.readOpfPathFromXmlContainer(containerInputStream);
                }
                OpfFileContainer opfContainer = LoadHelper.ReadOPFFile(new File(unzipedDirectory, opfPath));
                // Only version "3.0" uses the navigation document. Every other version string
                // falls back to the NCX file.
                if ("3.0".equals(opfContainer.getEpubVersion())) {
                    NavDocFileContainer navDoc = LoadHelper.ReadNavDocFile(opfContainer.getNavDocFile());
                    // The list at getIndexOfTocInList is the table of contents, and its first
                    // entry's href becomes the default start page.
                    ArrayList<NavItem> navItems = navDoc.getNavListsArrayList().get(navDoc.getIndexOfTocInList()).getList();
                    firstUrl = navItems.get(0).gethRef();
                    setPaneTableOfContents(pane, NavItemsListFragment.newInstance(navItems, pane));
                } else {
                    ArrayList<NavPoint> navPoints = LoadHelper.ReadNCXFile(opfContainer.getNcxFile()).getNavPointsList();
                    firstUrl = navPoints.get(0).getSRC();
                    setPaneTableOfContents(pane, NavPointsListFragment.newInstance(navPoints, pane));
                }
            } catch (IOException | RuntimeException ex) {
                PlaLogger.appendLog(TAG, ex);
            }
            // A restored page wins over the first entry. For example, if currentUrl2 was saved,
            // pane 2 reopens there with its saved progression, and otherwise it opens the first
            // contents entry at 0.
            String startUrl = paneStartUrls[pane] != null ? paneStartUrls[pane] : firstUrl;
            // With neither a saved page nor a readable first entry, there is nothing to show, so
            // the pane is emptied.
            if (startUrl == null) {
                paneFilePaths[pane] = null;
                Toast.makeText(this, "Exception while loading EPUB file:\r\n" + results.getEpubFilePath(), Toast.LENGTH_LONG).show();
                return;
            }
            // The EPUB text size comes from "webTextSizePref", separate from the .plax setting.
            dualContentsFragment.loadChildFragmentForEpub(pane, startUrl, identifier, results.getEpubFilePath(),
                    panePercentProgressions[pane], getPrefs().getInt("webTextSizePref", 16));
            // the saved page serves the first load only
            paneStartUrls[pane] = null;
            panePercentProgressions[pane] = 0f;
        }
    }

    /**
     * The fragment goes to the slider tab matching the pane number. Any pane other than 1 goes to
     * the second tab.
     */
    private void setPaneTableOfContents(int pane, Fragment tocFragment) {
        if (dualLeftSliderFragment != null) {
            if (pane == 1) {
                dualLeftSliderFragment.setSecondaryFragment1(tocFragment);
            } else {
                dualLeftSliderFragment.setSecondaryFragment2(tocFragment);
            }
        }
    }

    /* The left slider: the features tab and one table of contents per pane */

    @Override
    protected void loadCurrentLeftSlider(Fragment content) {
        // A slider already in frame_to_replace, such as one restored by the fragment manager after
        // recreation, is reused instead of adding a second one.
        if (dualLeftSliderFragment == null) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_to_replace);
            if (current instanceof DualScreenLeftSliderFragment) {
                dualLeftSliderFragment = (DualScreenLeftSliderFragment) current;
            } else {
                dualLeftSliderFragment = DualScreenLeftSliderFragment.newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
                transaction.replace(R.id.frame_to_replace, dualLeftSliderFragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void addFeaturesToParentDrawer(ExpandableFeaturesGroup featuresGroup) {
        if (dualLeftSliderFragment != null) {
            // An existing group of the same type is removed first, so adding it again replaces it
            // instead of duplicating it.
            int currentIndex = dualLeftSliderFragment.getFeaturesGroupIndex(featuresGroup.getGroupType());
            if (currentIndex >= 0) {
                dualLeftSliderFragment.removeSliderOnlyFeaturesGroup(currentIndex);
            }
            dualLeftSliderFragment.addSliderOnlyFeaturesGroup(featuresGroup);
        }
    }

    @Override
    public void refreshUserShortcutsGroupOnLeftSlider() {
        if (dualLeftSliderFragment != null) {
            dualLeftSliderFragment.refreshUserShortcutsGroup();
        }
    }

    @Override
    public void onTabClicked(int tabTouch) {
        // the slider shows the chosen tab itself
    }

    /* Picking a publication for a pane */

    /**
     * The storage choice is offered when the external folders are set, as for a new shortcut;
     * otherwise the app folder's picker opens.
     */
    @Override
    public void onFabClicked(int buttonNumber) {
        // Each pane can only be given an EPUB or a .plax file.
        String[] typesToPick = {Book.epubType, Book.plaxType};
        // Button 1 maps to pane 1; any other button number maps to pane 2.
        int requestCode = buttonNumber == 1 ? PICK_PUB_FOR_PANE1 : PICK_PUB_FOR_PANE2;
        // The storage choice is offered only when verifyExternalFoldersStructure returns exactly
        // "ok".
        if ("ok".equals(DocumentFileIO.verifyExternalFoldersStructure())) {
            DialogsLoader.askWhichStorageOptionToBrowse(this, typesToPick, requestCode);
        } else {
            DialogsLoader.openUsingDefaultBookPickerInterface(this, typesToPick, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass.
        if (resultCode == Activity.RESULT_OK && data != null
                && (requestCode == PICK_PUB_FOR_PANE1 || requestCode == PICK_PUB_FOR_PANE2)) {
            int pane = requestCode == PICK_PUB_FOR_PANE1 ? 1 : 2;
            // These resets come before loadPane because loadPaneFile and onLoadFinished read them,
            // so a newly picked publication starts at its beginning.
            paneStartUrls[pane] = null;
            paneChapterIndexes[pane] = 0;
            panePercentProgressions[pane] = 0f;
            // When the result carries both extras, the picked Document is used.
            Document doc = data.getParcelableExtra("selectedDoc");
            Book book = data.getParcelableExtra("selectedBook");
            if (doc != null) {
                loadPane(pane, doc);
            } else if (book != null) {
                loadPane(pane, book);
            }
        }
    }

    /* Table of contents entries, each for its pane */

    @Override
    public void onNavPointSelected(int position, NavPoint selectedNp, int dualNumber) {
        // dualNumber is the pane that owns the table of contents, and position is not needed
        // because the entry carries its own URL.
        loadEpubPage(dualNumber, selectedNp.getSRC());
    }

    @Override
    public void onNavItemSelected(int position, NavItem selectedNi, int dualNumber) {
        loadEpubPage(dualNumber, selectedNi.gethRef());
    }

    private void loadEpubPage(int pane, String url) {
        if (paneFilePaths[pane] != null) {
            // Jumping from the table of contents starts the page at 0 progression, using the
            // identifier and path kept for that pane.
            dualContentsFragment.loadChildFragmentForEpub(pane, url, paneEpubIdentifiers[pane], paneFilePaths[pane], 0f,
                    getPrefs().getInt("webTextSizePref", 16));
        }
        // The drawer closes even when the pane has nothing loaded.
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onChapterSelected(int indexInSelectedView, Chapter aChapter, int dualNumber) {
        if (paneFilePaths[dualNumber] != null) {
            // The chosen index is stored so the reading trace, the saved state and the preferences
            // record this chapter.
            paneChapterIndexes[dualNumber] = indexInSelectedView;
            dualContentsFragment.loadChildFragmentForPlax(dualNumber, paneFilePaths[dualNumber], aChapter, 0f,
                    getPrefs().getInt("textSizePref", 16));
        }
        mDrawerLayout.closeDrawers();
    }

    /**
     * A link followed inside a pane (epubFilePath, url) is loaded by that pane itself.
     */
    @Override
    public boolean childEpubPageChanged(String epubFilePath, String pageUrl) {
        return false;
    }

    @Override
    public void onSelectionModeActivated(boolean isActivated) {
        // both panes keep scrolling while text is selected
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
        // the dual screen starts no download
    }

    @Override
    public void restartActivity(boolean changedLanguage) {
        // recreate() runs onSaveInstanceState before the new instance's onCreate, so both panes
        // come back from the saved bundle.
        recreate();
    }
}
