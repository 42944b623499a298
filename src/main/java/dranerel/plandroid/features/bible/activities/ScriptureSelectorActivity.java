package dranerel.plandroid.features.bible.activities;

import android.app.Activity;
import android.app.NotificationManager;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.SimpleGestureFilter;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.SearchResultsActivity;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleDisplaySetting;
import dranerel.plandroid.features.bible.BibleSearchQueryTextListener;
import dranerel.plandroid.features.bible.adapters.ScripRefMarksAdapter;
import dranerel.plandroid.features.bible.fragments.ChapterButtonsGridFragment;
import dranerel.plandroid.features.bible.fragments.MainScriptureSelectorFragment;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.notifications.NotificationsHelper;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.ScriptureReference;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;

public class ScriptureSelectorActivity extends TemplateActivity implements
        SimpleGestureFilter.SimpleGestureListener,
        MainScriptureSelectorFragment.OnBookSelectedListener,
        ChapterButtonsGridFragment.OnScriptureSelectedListener,
        BibleSearchQueryTextListener.BibleSearchCallbacks {

    public static final String TAG = ScriptureSelectorActivity.class
            .getSimpleName();
    /**
     * This constant serves two purposes: it is the request code when starting
     * NewBibleReaderActivity, and it is the result code that onActivityResult checks for. Changing
     * it changes both.
     */
    public static final int RESULT_UPDATE_SCRIPT_REFERENCE_BOOK = Activity.RESULT_FIRST_USER;
    BibleBook selectedBook;
    String requestedBibleFilePath;
    int currentMaxNumberChapters, currentMaxNumberVerses, currentChapter,
            currentVerse;
    // Activities
    private Intent myChaptersGridActivityStarterIntent;
    SearchView localSearchView;
    BibleSearchQueryTextListener myBibleSearchQueryTextListener;
    private ScriptureReferenceMark tempSRefMark;
    private SimpleGestureFilter detector;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector = new SimpleGestureFilter(this, this);
        myBibleSearchQueryTextListener = new BibleSearchQueryTextListener(this);
        super.setActivityName(this.getClass().getSimpleName());
        myChaptersGridActivityStarterIntent = new Intent(
                PlandroidApp.getContext(), ChaptersGridActivity.class);
        // Check if bible selector activity was started by the
        // BibleSearchInitService (to show an alert to the user)
        if (checkIfStartedByBibleSearchInitNotification()) {
            PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Activity was started by BibleSearchInitNotification");
            // if true, then stop the receiver(service) that waited for the
            // Activity to finish its startup before showing the respective
            // informative message(Notification)
            PlandroidApp.destroySearchBibleBroadcastReceiverInstance();
            // and also cancel the Notification
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id passed here must match the id the notification was posted with. Otherwise it
            // stays visible.
            notificationManager.cancel(NotificationsHelper.BIBLE_SEARCH_INIT_END_NOTIFICATION_ID);
            // Show an informative dialog about the running Bible search
            // capabilities to the user
            displayNotificationDialogMessage(getIntent().getStringExtra(
                    "ISBS_message"));
        }

        // save these already, so i can get them later from any fragment that
        // gets attached to me
        requestedBibleFilePath = getIntent().getStringExtra(
                "requestedBibleFilePath");

        // Load the right Fragment as the Content
        loadScriptureSelectorFragment(selectedBook, null);

    } // END of onCreate override

    @Override
    public void onBookSelected(String level, String oldTestament,
                               int bookPositionInList) {
        // Any value other than "H" selects the "g" book list. bookPositionInList indexes into that
        // list, not into the "all" list.
        if (oldTestament.equals("H")) {
            this.selectedBook = BibleIO.getCurrentBible().getBibleBooksList("h").get(
                    bookPositionInList);
        } else {
            this.selectedBook = BibleIO.getCurrentBible().getBibleBooksList("g").get(
                    bookPositionInList);
        }

        // Level "L1" moves to the separate chapter grid activity. Every other level stays in this
        // activity's fragment.
        if ("L1".equals(level)) {
            // The position is 0-based within the full "all" list sent below. Book number 1 gives
            // position 0.
            myChaptersGridActivityStarterIntent.putExtra("currentItemPosition",
                    selectedBook.getBookNumber() - 1);
            ArrayList<BibleBook> booksArrayL = BibleIO.getCurrentBible().getBibleBooksList("all");
            myChaptersGridActivityStarterIntent.putParcelableArrayListExtra("allBooksList",
                    booksArrayL);
            myChaptersGridActivityStarterIntent.putExtra("requestedBibleFilePath",
                    requestedBibleFilePath);
            this.startActivity(myChaptersGridActivityStarterIntent);
        } else {
            loadScriptureSelectorFragment(selectedBook, level);
        }

    }

    /**
     * Loads the scripture selector fragment to the content frame.
     *
     * @param selectedBook the book to show, may be null
     * @param level        the selector level; "L2" reuses an existing fragment
     */
    public void loadScriptureSelectorFragment(BibleBook selectedBook, String level) {
        MainScriptureSelectorFragment msF = (MainScriptureSelectorFragment) getSupportFragmentManager().findFragmentById(
                R.id.content_frame);
        // Only level "L2" with an existing fragment reuses that fragment. A null level, as in
        // onCreate, or any other level replaces the content with a new fragment.
        if (msF != null && "L2".equals(level)) {
            // The fragment is already there: just show level 2 for the
            // selected book
            msF.instantiateL2(selectedBook);
        } else {
            msF = MainScriptureSelectorFragment.newInstance(
                    selectedBook, requestedBibleFilePath);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, msF);
            transaction.commit();
        }
    }

    /**
     * Checks if this activity was started by the
     * BibleSearchInitService in order to display an informative
     * message to the user about the running Bible Search functionality.
     *
     * @return true if the Activity was started by the BibleSearchInitService.
     */
    private boolean checkIfStartedByBibleSearchInitNotification() {
        String ISBS_message = getIntent().getStringExtra(
                "ISBS_message");
        // Only the presence of the extra counts, so an empty message still marks a launch from the
        // notification.
        return ISBS_message != null;
    }

    /** Displays the given message inside a dialog */
    private void displayNotificationDialogMessage(String message) {
        int styleID = PlandroidApp.getThemedResId(getTheme(),
                R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                ScriptureSelectorActivity.this, styleID);
        builder.setTitle(getString(R.string.bible_search_capabilities_title));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                // Do nothing here. We finished what we came here for
                dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /** Handles the closing of the overlay if the Back button is pressed. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check makes a held Back key finish only once. The activity finishes at
        // every level, not just the first.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // if Back button is pressed on the first level, then the main
            // activity should be finished.
            setResult(Activity.RESULT_CANCELED, new Intent());
            ScriptureSelectorActivity.this.finish();
            // handled by me
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            expandSearchView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see dranerel.plandroid.features.bible.BibleSearchQueryTextListener.BibleSearchCallbacks#performLocalSearch(java.lang
     * .String)
     */
    @Override
    public void performLocalSearch(String query) {
        // Do nothing for now
    }

    /**
     * Expands the search view of the Bible Book Selector feature.
     */
    private void expandSearchView() {
        // localSearchView stays null until the menu wires a SearchView. In that case the search
        // key does nothing beyond being consumed.
        if (localSearchView != null) {
            localSearchView.setIconified(false);
        }
    }

    /**
     * @see dranerel.plandroid.features.bible.fragments.ChapterButtonsGridFragment.OnScriptureSelectedListener#onScriptureSelected(dranerel
     * .plandroid.features.bible.BibleBook, int, int)
     */
    @Override
    public void onScriptureSelected(BibleBook bibleBook, int chapter, int verse) {
        ScriptureReference scripRef = new ScriptureReference(
                bibleBook.getBookNumber());
        // Chapter 0 means no chapter was picked. It becomes a full-chapter reference to chapter 1.
        // Verse 0 keeps the given chapter as a full chapter. For example, (0, 0) gives chapter 1
        // in full, (3, 0) gives chapter 3 in full, and (3, 16) gives chapter 3, verse 16.
        if (chapter == 0) {
            scripRef.setIsFullChapterReference(true);
            chapter = 1;
        } else if (verse == 0) {
            scripRef.setIsFullChapterReference(true);
        }
        scripRef.setStartChapter(chapter);
        // Only single-verse references carry a verse list. It holds the one verse as a string,
        // stored under the "startChapter" key.
        if (!scripRef.getIsFullChapterReferenced()) {
            ArrayList<String> verses = new ArrayList<String>();
            verses.add(String.valueOf(verse));
            scripRef.setVerses(verses, "startChapter");
        }
        Intent resultIntent = new Intent(ScriptureSelectorActivity.this,
                NewBibleReaderActivity.class);
        resultIntent.putExtra("bibleBook", bibleBook);
        resultIntent.putExtra("scripRef", scripRef);
        // The reader is started for a result so that a returned reference can reopen it from
        // onActivityResult.
        startActivityForResult(resultIntent, RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Handles swipe gestures from the <code>SimpleGestureListener</code>.
     */
    @Override
    public void onSwipe(int direction) {
        // Only this swipe direction closes the selector; the others do nothing
        if (direction == 4) {
            // This swipe ends the selector the same way Back does: canceled, with an empty intent.
            setResult(Activity.RESULT_CANCELED, new Intent());
            this.finish();
        }
    }

    /**
     * If double tap occurs, do nothing for now
     */
    @Override
    public void onDoubleTap() {
    }

    /**
     * Called after the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default Bible feature preference is stored per UI language. If no language is
        // stored, "xx" is used as the suffix.
        String lang = prefs.getString("uilanguageslist", "xx");
        String defBibleFeature = prefs.getString("default_bible_feature" + lang,
                PlandroidApp.getDefaultValueForPreference("default_bible_feature", lang));
        // The epub menu is used only when the current Bible is an epub and the default feature
        // does not end with "plab". Every other case gets the basic menu.
        if (BibleIO.getCurrentBible() != null && BibleIO.getCurrentBible().isEpub()
                && !defBibleFeature.endsWith("plab")) {
            // Get the epub filesystem Menu (extends the basic menu with some extra options)
            getMenuInflater().inflate(R.menu.biblescripture_selector_epub_menu, menu);
            MenuItem searchDefaultBibleItem = menu.findItem(R.id.search_in_def_bible);
            searchDefaultBibleItem.setVisible(true);
            // The SearchView is wired here only when the Bible is already searchable. Otherwise
            // selecting the item starts the search initialization in onOptionsItemSelected.
            if (DataIO.isEpubDefaultBibleAlreadySearchable()) {
                // Get the SearchView and set the searchable configuration
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                localSearchView = (SearchView) MenuItemCompat.getActionView(searchDefaultBibleItem);
                localSearchView.setVisibility(View.VISIBLE);
                // Search results are shown by SearchResultsActivity
                ComponentName cn = new ComponentName(this, SearchResultsActivity.class);
                localSearchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                localSearchView.setOnQueryTextListener(myBibleSearchQueryTextListener);
            }
        } else {
            // Get the basic filesystem menu
            getMenuInflater().inflate(R.menu.biblescripture_selector_menu, menu);
        }

        // The base class adds its own items after this menu is inflated. Returning true always
        // shows the menu.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Handles the selection of menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The order matters: the drawer toggle first, then the base class, then this activity's
        // items. Whichever handles the item first consumes it.
        if (this.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        // deliver to super the rest of the actions
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.search_in_def_bible:
                // If the user just asked to upgrade the search in bible
                // capabilities
                if (!DataIO.isEpubDefaultBibleAlreadySearchable()) {
                    // Start the search initialization service
                    PlandroidApp.startSearchableBibleInitializationService(this, null, null);
                    // Get the SearchView and set the searchable configuration
                    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                    // The SearchView is attached right after the service is started, so it is
                    // ready once the Bible becomes searchable.
                    localSearchView = (SearchView) MenuItemCompat.getActionView(item);
                    // Search results are shown by SearchResultsActivity
                    ComponentName cn = new ComponentName(this, SearchResultsActivity.class);
                    localSearchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                    localSearchView.setOnQueryTextListener(myBibleSearchQueryTextListener);
                }
                // The item counts as handled whether or not initialization was started.
                return true;
            case R.id.show_bible_topics:
                // If the current Bible is missing or not an epub, nothing opens, but the item is
                // still reported as handled.
                if (BibleIO.getCurrentBible() != null && BibleIO.getCurrentBible().isEpub()) {
                    Intent bothEpubReadersActivityIntent = new Intent(this, EpubBooksReaderActivity.class);
                    File bibleFile = new File(BibleIO.getCurrentBible().getBibleFilePath());
                    bothEpubReadersActivityIntent.putExtra("selectedBook", BibleIO.openEpubBibleAsBook(this, bibleFile));
                    this.startActivity(bothEpubReadersActivityIntent);
                }
                return true;
            case R.id.show_recent_scriptures:
                int styleID = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ScriptureSelectorActivity.this, styleID);
                builder.setCancelable(true);
                builder.setIcon(R.drawable.ic_launcher_recents);
                builder.setTitle(getString(R.string.recent_scriptures_text));
                final ScripRefMarksAdapter refMarksAdapter = new ScripRefMarksAdapter(this,
                        android.R.layout.select_dialog_singlechoice, PlandroidApp.getAllScriptureReferenceMarks());
                builder.setAdapter(refMarksAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        tempSRefMark = refMarksAdapter.getItem(which);
                        if (tempSRefMark != null) {
                            if (BibleIO.getCurrentBible() != null) {
                                ScriptureReferenceMark scripRef = tempSRefMark;
                                int bookNumber = scripRef.getBibleBookNumber();
                                ArrayList<BibleBook> booksArray = BibleIO.getCurrentBible().getBibleBooksList("all");
                                // A book number of 0 or less opens nothing. Otherwise it is
                                // 1-based, so book 1 is index 0.
                                if (bookNumber > 0 && booksArray != null) {
                                    BibleBook myBookObj = booksArray.get(bookNumber - 1);
                                    Intent resultIntent = new Intent(ScriptureSelectorActivity.this,
                                            NewBibleReaderActivity.class);
                                    resultIntent.putExtra("bibleBook", myBookObj);
                                    resultIntent.putExtra("scripRef", scripRef);
                                    // The recent-reference path and the drawer path pass display
                                    // settings. The grid selection path does not.
                                    resultIntent.putExtra("dispSettings", new BibleDisplaySetting("creation",
                                            true, false, false));
                                    startActivityForResult(resultIntent, RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
                                }
                            }
                        }
                    }
                });
                builder.show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Restarts the current activity
     *
     * @param isBackKeyPressed If the back key was pressed this means that we should really finish the activity
     */
    @Override
    public void restartActivity(boolean changedLanguage) {
        // After a language change the activity only finishes and is not restarted.
        if (!changedLanguage) reload();
        else this.finish();
    }

    /**
     * Restarts the Bible selector activity.
     */
    public void reload() {
        // Starting a fresh instance rebuilds the menu and fragment from the current Bible and
        // preferences.
        Intent intent = new Intent(getBaseContext(), ScriptureSelectorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The no-animation flag and overridePendingTransition(0, 0) around both finish and start
        // keep the restart free of any visible transition.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * On activity result.
     *
     * @param requestCode the request code the reader was started with
     * @param resultCode  the result code returned by the reader
     * @param data        the returned data with the book number and scripture reference
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reader must finish with this same value as its result code, not RESULT_OK. Any other
        // result code, including Back in the reader, ends here without reopening anything.
        if (resultCode == RESULT_UPDATE_SCRIPT_REFERENCE_BOOK) {
            // Re-open the reader with the returned scripture reference
            int bibleBookNumber = data.getIntExtra("bibleBookNumber", -1);
            ScriptureReference results = data.getParcelableExtra("scripRef");
            if (bibleBookNumber > 0) {
                if (BibleIO.getCurrentBible() != null
                        && results != null) {
                    // Book numbers are 1-based and the "all" list is 0-based, so book 40 is read
                    // from index 39.
                    BibleBook myBookObj = BibleIO.getCurrentBible().getBibleBooksList(
                            "all").get(bibleBookNumber - 1);
                    Intent resultIntent = new Intent(ScriptureSelectorActivity.this, NewBibleReaderActivity.class);
                    resultIntent.putExtra("bibleBook", myBookObj);
                    resultIntent.putExtra("scripRef", results);
                    resultIntent.putExtra("dispSettings", new BibleDisplaySetting("creation", true, false, false));
                    startActivityForResult(resultIntent, RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
                }
            }
        }
    }

    /**
     * If one of the navigation drawer items with the <code>scripRef#</code>
     * prefix (real or dummy-drawer items) is clicked, then apply the reference
     * found in the corresponding view's tag (string).
     *
     * @param clickedFeatureItem the <code>FeatureItem</code> that a user clicked.
     * @return True if handled
     */
    @Override
    public boolean onNavigationDrawerItemClicked(FeatureItem clickedFeatureItem) {
        // Let's see if the click was handled by the super class
        boolean wasHandled = super.onNavigationDrawerItemClicked(clickedFeatureItem);
        if (!wasHandled) {
            // Or maybe it's a recent scripture mark (then handle it)
            String featureCode = clickedFeatureItem.getFeatureCodeName();
            // The feature code has the form "scripRef#<id>". For example, "scripRef#12" gives id
            // 12. The part after '#' must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException.
            if (featureCode.startsWith("scripRef#")) {
                // get the id after the prefix
                Integer id = Integer.parseInt(featureCode.split("#")[1]);
                // A probe mark with only the clicked id set is used to locate the stored mark
                // through indexOf.
                ScriptureReferenceMark srefToFind = new ScriptureReferenceMark(0);
                srefToFind.setId(id);
                // Get the index of this scripture reference in the array
                Integer indexOfReference = PlandroidApp.getAllScriptureReferenceMarks().indexOf(
                        srefToFind);
                // Get the actual ScriptureReference from that index just found
                ScriptureReference scripRef = PlandroidApp.getAllScriptureReferenceMarks().get(
                        indexOfReference);
                int bookNumber = scripRef.getBibleBookNumber();
                if (bookNumber > 0 && BibleIO.getCurrentBible() != null) {
                    BibleBook myBookObj = BibleIO.getCurrentBible().getBibleBooksList("all").get(
                            bookNumber - 1);
                    Intent resultIntent = new Intent(this, NewBibleReaderActivity.class);
                    resultIntent.putExtra("bibleBook", myBookObj);
                    resultIntent.putExtra("scripRef", scripRef);
                    resultIntent.putExtra("dispSettings", new BibleDisplaySetting("creation", true, false, false));
                    startActivityForResult(resultIntent, RESULT_UPDATE_SCRIPT_REFERENCE_BOOK);
                }
                // Any "scripRef#" item counts as handled, even when no reader is opened because
                // the book number or the current Bible is missing.
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState the previously saved state
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match the ones written in onSaveInstanceState.
        this.selectedBook = savedInstanceState.getParcelable("selectedBook");
        this.currentMaxNumberChapters = savedInstanceState.getInt("currentMaxNumberChapters");
        this.currentMaxNumberVerses = savedInstanceState.getInt("currentMaxNumberVerses");
        this.currentChapter = savedInstanceState.getInt("currentChapter");
        this.currentVerse = savedInstanceState.getInt("currentVerse");
    }

    /**
     * Saves the currently selected book and its chapter & verse information for
     * later.
     *
     * @param outState The bundle that will be saved for our later use.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onRestoreInstanceState, so renaming one requires renaming it
        // there as well.
        outState.putParcelable("selectedBook", selectedBook);
        outState.putInt("currentMaxNumberChapters", currentMaxNumberChapters);
        outState.putInt("currentMaxNumberVerses", currentMaxNumberVerses);
        outState.putInt("currentChapter", currentChapter);
        outState.putInt("currentVerse", currentVerse);
    }

    /**
     * @see android.app.Activity#onResume()
     * @see dranerel.plandroid.TemplateActivity#onResume().
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The drawer's reference history is refreshed on every resume, so marks added in the
        // reader show up after returning.
        super.addScriptRefsHistoryToParentDrawer();
    }

    /**
     * Initializes the navigation drawer with a generic title & bmp.
     *
     * @param themeId      See {@link TemplateActivity#initializeNavDrawer}
     * @param navDrawFrag  See {@link TemplateActivity#initializeNavDrawer}
     * @param navDrawTitle See {@link TemplateActivity#initializeNavDrawer}
     * @param navDrawBmp   See {@link TemplateActivity#initializeNavDrawer}
     */
    @Override
    public void initializeNavDrawer(
            Resources.Theme themeId,
            Fragment navDrawFrag,
            String navDrawTitle,
            Bitmap navDrawBmp,
            boolean swipedToolbarDrawerEnabled) {
        // The title and bitmap passed in are ignored. The drawer always shows the Bible title and
        // the current Bible's bitmap.
        super.initializeNavDrawer(
                themeId,
                navDrawFrag,
                getString(R.string.feature_bible_title),
                BitmapFactory.decodeResource(getResources(), PlandroidApp.getCurrentBibleBitmapId()),
                swipedToolbarDrawerEnabled);
    }

    @Override
    public void showSearchCanceledToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
    }
} // END of class
