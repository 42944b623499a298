/*
 * Screen showing chapter buttons for the Bible books in a pager, one page per book. onCreate takes
 * the book list, the current page and the requested Bible file from saved state or from the
 * launching intent, then hosts a pager fragment in content_frame. Page changes come back through
 * onPageChanged and keep the search listener's book number in step. Picking a chapter or verse, a
 * recent scripture, a drawer history entry, or a matching activity result each ends in starting
 * NewBibleReaderActivity with a book and a ScriptureReference. For EPUB Bibles the menu offers a
 * topics view and a search view whose queries go to SearchResultsActivity, and it starts the
 * searchable-Bible setup when the Bible is not yet searchable.
 */
package dranerel.plandroid.features.bible.activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.SearchResultsActivity;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleDisplaySetting;
import dranerel.plandroid.features.bible.BibleSearchQueryTextListener;
import dranerel.plandroid.features.bible.adapters.ScripRefMarksAdapter;
import dranerel.plandroid.features.bible.fragments.ChapterButtonsGridFragment;
import dranerel.plandroid.features.bible.fragments.ChapterButtonsGridPagerFragment;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.ScriptureReference;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;

public class ChaptersGridActivity extends TemplateActivity implements
        ChapterButtonsGridFragment.OnScriptureSelectedListener, ChapterButtonsGridPagerFragment.OnScriptureSelectedListener,
        BibleSearchQueryTextListener.BibleSearchCallbacks, ChapterButtonsGridPagerFragment.ChaptersButtonsPagerChangeListener {

    /**
     * Books in Bible order; book number n is looked up at index n - 1 throughout this class, so
     * book 1 is at index 0.
     */
    ArrayList<BibleBook> allBooksList;
    /**
     * Created in onCreate and attached to the search view; it is kept told the current one-based
     * book number.
     */
    BibleSearchQueryTextListener myBibleSearchQueryTextListener;
    // Views and Layouts:
    ViewPager myChaptersGridPager;
    SearchView localSearchView;
    View chaptersGridPagerView;
    // Temporary Variables:
    private ScriptureReferenceMark tempSRefMark;
    /**
     * Zero-based pager page; it is saved across recreation and updated by onPageChanged.
     */
    private int currentItemPosition;
    /**
     * Only read from the intent or saved state and passed unchanged to the pager fragment.
     */
    private String requestedBibleFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myBibleSearchQueryTextListener = new BibleSearchQueryTextListener(this);

        // A new instance has a null list here, so this block runs on each onCreate; saved state
        // takes priority over the intent extras.
        if (allBooksList == null) {
            if (savedInstanceState != null) {
                allBooksList = savedInstanceState.getParcelableArrayList("allBooksList");
                currentItemPosition = savedInstanceState.getInt("currentItemPosition");
                requestedBibleFilePath = savedInstanceState.getString("requestedBibleFilePath");
            } else {
                allBooksList = this.getIntent().getParcelableArrayListExtra("allBooksList");
                // Defaults to page 0, the first book, when the extra is missing.
                currentItemPosition = this.getIntent().getIntExtra("currentItemPosition",0);
                requestedBibleFilePath = this.getIntent().getStringExtra("requestedBibleFilePath");
            }
        }
        // Search uses one-based book numbers, so page 0 maps to book 1.
        myBibleSearchQueryTextListener.setCurrentBookNumber(currentItemPosition + 1);

        // Without a book list no fragment is added and the screen stays empty.
        if (allBooksList != null) {
            initChaptersGridPagerFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState); // this right-away calls onSaveInstanceState of Parent activity
        // Stores the same three keys onCreate reads back, so the pager reopens on the same book
        // after recreation.
        savedInstanceState.putParcelableArrayList("allBooksList", allBooksList);
        savedInstanceState.putInt("currentItemPosition",currentItemPosition);
        savedInstanceState.putString("requestedBibleFilePath",requestedBibleFilePath);
    }

    private boolean checkIfStartedByBibleSearchInitNotification() {
        // True when the launching intent carries an "ISBS_message" extra with any value.
        return this.getIntent().getStringExtra("ISBS_message") != null;
    }

    private void displayNotificationDialogMessage(String message) {
        int themeId = PlandroidApp.getThemedResId(this.getTheme(), R.attr.DefaultDialogTheme);
        // Themed dialog showing the given message with a single OK button that only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, themeId);

        builder.setTitle(getString(R.string.bible_search_capabilities_title));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override // for implementation of interface ChapterButtonsGridFragment.OnScriptureSelectedListener & ChapterButtonsGridPagerFragment.OnScriptureSelectedListener
    public void onScriptureSelected(BibleBook bBook, int chapter, int verse) {
        ScriptureReference sRef = new ScriptureReference(bBook.getBookNumber()); // passed to NewBibleReaderActivity by chapter/verse numbers only
        if (chapter == 0) { // then a full chapter is referenced...
            sRef.setIsFullChapterReference(true);
            chapter = 1;
        } else if (verse == 0){
            sRef.setIsFullChapterReference(true);
        }
        sRef.setStartChapter(chapter);
        // Only a single-verse reference gets a verse list; for example, chapter 3 verse 16 stores
        // ["16"] against the start chapter.
        if (!sRef.getIsFullChapterReferenced()) {
            ArrayList<String> verseNumxList = new ArrayList<String>();
            verseNumxList.add(String.valueOf(verse));
            sRef.setVerses(verseNumxList,"startChapter");
        }
        Intent intent = new Intent(ChaptersGridActivity.this, NewBibleReaderActivity.class);
        intent.putExtra("bibleBook", bBook);
        intent.putExtra("scripRef",sRef);
        // The reader's reply is handled in onActivityResult, which looks only at the result code.
        startActivityForResult(intent,ScriptureSelectorActivity.RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflating Epub or Text Menu:
        SharedPreferences sPrfs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default-Bible preference key is built per UI language, e.g. "default_bible_feature"
        // followed by the language value; "xx" is the fallback when no language is stored.
        String uiLanguage = sPrfs.getString("uilanguageslist", "xx");
        String int_biblefeature = "default_bible_feature" + uiLanguage;
        String defaultBibleFeature = sPrfs.getString(int_biblefeature, PlandroidApp.getDefaultValueForPreference(
                "default_bible_feature", uiLanguage));
        // The EPUB menu is used only when a current Bible exists, it is EPUB, and the language's
        // default Bible feature value does not end with "plab".
        if (BibleIO.getCurrentBible() != null && BibleIO.getCurrentBible().isEpub() &&
                !defaultBibleFeature.endsWith("plab")) {
            MenuInflater epubInflater = getMenuInflater();
            epubInflater.inflate(R.menu.biblescripture_selector_epub_menu, menu);
            MenuItem searchBibleItem = menu.findItem(R.id.search_in_def_bible);
            searchBibleItem.setVisible(true);
            // If the Bible is already searchable the search view is wired now; otherwise that
            // happens when the item is selected in onOptionsItemSelected.
            if (DataIO.isEpubDefaultBibleAlreadySearchable()) {
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                localSearchView = (SearchView) MenuItemCompat.getActionView(searchBibleItem);
                ComponentName cn = new ComponentName(this, SearchResultsActivity.class);
                // Submitted queries are routed to SearchResultsActivity through its searchable
                // info, while text events go to the shared listener.
                localSearchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                localSearchView.setOnQueryTextListener(myBibleSearchQueryTextListener);
            }
        }
        else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.biblescripture_selector_menu, menu);
        }
        // The parent adds its items after this class's menu; returning true keeps the menu shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handling parent drawer selection first
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            // The drawer toggle gets first chance, then the template activity, before this class's
            // own items.
            return true;
        }
        //Handling Activity's unique actions besides Parent Drawer Activity
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.show_bible_topics:
                // Topics open the current EPUB Bible as a regular book in the EPUB reader; for
                // other Bibles the item is consumed with no action.
                if (BibleIO.getCurrentBible() != null && BibleIO.getCurrentBible().isEpub()) {
                    Intent epubTopicsIntent = new Intent(this, EpubBooksReaderActivity.class);
                    File currEpubBibleFile = new File(BibleIO.getCurrentBible().getBibleFilePath());
                    epubTopicsIntent.putExtra("selectedBook",BibleIO.openEpubBibleAsBook(this, currEpubBibleFile));
                    startActivity(epubTopicsIntent);
                }
                return true;
            case R.id.search_in_def_bible:
                // Starts initialization with no book and no reference. The search
                // view is attached to this item at the same time.
                if (!DataIO.isEpubDefaultBibleAlreadySearchable()) {
                    PlandroidApp.startSearchableBibleInitializationService(this, null, null);
                    // Wires the search view the same way as onCreateOptionsMenu, for the case
                    // where the Bible was not yet searchable when the menu was built.
                    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                    localSearchView = (SearchView) MenuItemCompat.getActionView(item);
                    ComponentName cn = new ComponentName(this, SearchResultsActivity.class);
                    localSearchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                    localSearchView.setOnQueryTextListener(myBibleSearchQueryTextListener);
                }
                return true;
            case R.id.show_recent_scriptures:
                AlertDialog.Builder recentScripturesDialog = new AlertDialog.Builder(this);
                recentScripturesDialog.setCancelable(true);
                recentScripturesDialog.setIcon(R.drawable.ic_launcher_recents);
                recentScripturesDialog.setTitle(getString(R.string.recent_scriptures_text));
                // Lists every scripture reference mark the app holds, in single-choice rows.
                ScripRefMarksAdapter adapter = new ScripRefMarksAdapter(this, android.R.layout.select_dialog_singlechoice,
                        PlandroidApp.getAllScriptureReferenceMarks());
                recentScripturesDialog.setAdapter(adapter,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tempSRefMark = adapter.getItem(which);
                        // A null item is ignored; otherwise the mark itself serves as the
                        // reference passed to the reader.
                        if (tempSRefMark != null) {
                            ScriptureReference sRef = tempSRefMark;
                            int bibleBookNumber = sRef.getBibleBookNumber();
                            // Book numbers are one-based, so book 40 is read from index 39; the
                            // reader opens with a "creation" display setting.
                            if (bibleBookNumber > 0 && allBooksList != null) {
                                BibleBook bBook = ChaptersGridActivity.this.allBooksList.get(bibleBookNumber-1);
                                Intent intent = new Intent(ChaptersGridActivity.this, NewBibleReaderActivity.class);
                                intent.putExtra("bibleBook", bBook);
                                intent.putExtra("scripRef",sRef);
                                BibleDisplaySetting dispSetting = new BibleDisplaySetting("creation", true, false, false);
                                intent.putExtra("dispSettings", dispSetting);
                                startActivityForResult(intent,ScriptureSelectorActivity.RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
                            }
                        }
                    }
                });
                recentScripturesDialog.show();
                return true;
            default:
                return false;
        }
    }

    public void initChaptersGridPagerFragment() {
        // -- Defining and Setting up the chapter buttons pager fragment
        ChapterButtonsGridPagerFragment chapterButtonsGridPagerFrag = ChapterButtonsGridPagerFragment.newInstance(
                allBooksList, currentItemPosition, requestedBibleFilePath);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace removes any earlier pager fragment, so calling this again rebuilds the pager.
        fragmentManager.beginTransaction().replace(R.id.content_frame,chapterButtonsGridPagerFrag).commit();
    }

    public void reload(ArrayList<BibleBook> pBooksList, int pItemPosition) {
        // Restarts this screen with the given books and page, without animations.
        // requestedBibleFilePath is not passed, so the new instance reads it as null from the
        // intent.
        Intent intent = new Intent(PlandroidApp.getContext(), ChaptersGridActivity.class);
        intent.putParcelableArrayListExtra("allBooksList", pBooksList);
        intent.putExtra("currentItemPosition",pItemPosition);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override // for implementation of parent class TemplateActivity
    public void restartActivity(boolean changedLanguage) {
        // After a language change the activity closes instead of reloading.
        if (!changedLanguage) {
            reload(allBooksList,currentItemPosition);
        }
        else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts to any child finishing with the update result code. A book number of -1 (missing)
        // or 0 skips reopening; for example, 19 opens the book at index 18 with the returned
        // reference.
        if (resultCode == ScriptureSelectorActivity.RESULT_UPDATE_SCRIPT_REFERENCE_BOOK) {
            int bibleBookNumber = data.getIntExtra("bibleBookNumber",-1);
            ScriptureReference sRef = data.getParcelableExtra("scripRef");
            if (bibleBookNumber > 0){
                if (allBooksList != null && sRef != null) {
                    BibleBook bBook = allBooksList.get(bibleBookNumber-1);
                    Intent intent = new Intent(ChaptersGridActivity.this, NewBibleReaderActivity.class);
                    intent.putExtra("bibleBook", bBook);
                    intent.putExtra("scripRef",sRef);
                    BibleDisplaySetting dispSetting = new BibleDisplaySetting("creation", true, false, false);
                    intent.putExtra("dispSettings", dispSetting);
                    startActivityForResult(intent,ScriptureSelectorActivity.RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
                }
            }
        }
    }

    @Override
    //implementing interface method
    public boolean onNavigationDrawerItemClicked(FeatureItem feature) {
        boolean itemClickHandled;
        // The template activity gets the click first; only unhandled items are checked for
        // scripture history codes here.
        itemClickHandled = super.onNavigationDrawerItemClicked(feature);
        if (itemClickHandled) {
            return true;
        }
        else { // handling scripture reference history items of the drawer
            String myFeatExtra = feature.getFeatureCodeName();
            // History entries are coded as "scripRef#<id>", so "scripRef#12" yields id 12 after
            // the split.
            if (myFeatExtra.startsWith("scripRef#")){
                String[] codeParts = myFeatExtra.split("#");
                Integer refMarkId = Integer.parseInt(codeParts[1]);
                // Dummy object - equal per id only:
                ScriptureReferenceMark dummySRefMark = new ScriptureReferenceMark(0); // discardable dummy object by id of draw item
                dummySRefMark.setId(refMarkId);
                // indexOf finds the stored mark whose id matches the throwaway one, and that
                // stored mark is what the reader receives.
                Integer scriptRefMarkIndex = PlandroidApp.getAllScriptureReferenceMarks().indexOf(dummySRefMark);

                ScriptureReferenceMark refMarkFound =
                        PlandroidApp.getAllScriptureReferenceMarks().get(scriptRefMarkIndex);
                int bibleBookNumber = refMarkFound.getBibleBookNumber();
                // A non-positive book number or a missing book list skips the reader, but the
                // drawer click is still reported as handled.
                if (bibleBookNumber > 0 && allBooksList != null) {
                    BibleBook bBook = allBooksList.get(bibleBookNumber-1);
                    Intent intent = new Intent(this, NewBibleReaderActivity.class);
                    intent.putExtra("bibleBook", bBook);
                    intent.putExtra("scripRef",refMarkFound);
                    startActivityForResult(intent,ScriptureSelectorActivity.RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
                }
                return true;
            }
            else {
                return false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the drawer's scripture history on each resume, so it reflects the marks the app
        // currently holds.
        super.addScriptRefsHistoryToParentDrawer();
    }

    //implementing interface method of BibleSearchQueryTextListener.BibleSearchCallbacks
    public void showSearchCanceledToast(String message) {
        // Called by the search listener with the message to show.
        Toast search_canceled_toast = Toast.makeText(this,message, Toast.LENGTH_SHORT);
        search_canceled_toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //implementing interface ChapterButtonsGridPagerFragment.ChaptersButtonsPagerChangeListener method
    @Override
    public void onPageChanged(int newPosition) {
        // Keep track of changed position...
        currentItemPosition = newPosition;
        // The listener is created in onCreate, so this check only matters if a page change arrives
        // before that.
        if (myBibleSearchQueryTextListener != null) {
            myBibleSearchQueryTextListener.setCurrentBookNumber(currentItemPosition + 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Capture hardware 'Search' key:
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The key is consumed even when no search view was set up, in which case nothing
            // happens.
            expandSearchView();
            return true;
        }
        return super.onKeyDown(keyCode, event); // otherwise, use default behaviour
    }

    private void expandSearchView() {
        // Show Searchview, if it has been set up
        if (localSearchView != null) {
            // setIconified(false) expands the view and opens its text field.
            localSearchView.setIconified(false);
        }
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
        // nothing to do here...
    }

    /**
     * Does nothing; typed search text is handled by the query listener instead.
     */
    public void performLocalSearch(String queryWords) {
        // nothing to do here...
    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment chaptersGridPagerFragmentRef, String headerTitle, Bitmap itemBitmap, boolean showBack) {
        // The header always shows the Bible title and the current Bible's icon, replacing the
        // title and bitmap the caller passed, while showBack is kept.
        Bitmap iconImg = BitmapFactory.decodeResource(getResources(), PlandroidApp.getCurrentBibleBitmapId());
        super.initializeNavDrawer(theme,chaptersGridPagerFragmentRef, getString(R.string.feature_bible_title), iconImg, showBack);
    }
}
