/*
 * Hosts a Bible chapter reader that shows either one Bible or two Bibles side by side, and
 * rebuilds itself when the display changes. The book, reference, display settings, chosen second
 * Bible and chapter indices come in as intent extras or saved state and are passed on to a
 * MainBibleFragment placed in the content frame. Most changes, such as switching the compare view,
 * changing the font size or jumping to a reference in the same book, go through reload or restart,
 * which relaunch this activity with the current state as extras. Picking a second Bible loads the
 * list of Bible files asynchronously; onLoadFinished then shows either a chooser or a prompt to
 * download more Bibles. Chapter, reference and layout changes reported by the fragments are
 * written back into the fields, so the next restart or saved state carries them.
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
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import dranerel.plandroid.LocalizationHelper;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.epubsupport.NoteRefDialogFragment;
import dranerel.plandroid.epubsupport.SelectionModeActivationListener;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.SearchResultsActivity;
import dranerel.plandroid.features.bible.Bible;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleDisplaySetting;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.bible.BibleSearchQueryTextListener;
import dranerel.plandroid.features.bible.adapters.BibleFilesInfoAdapter;
import dranerel.plandroid.features.bible.adapters.ChapterReadersPagerAdapter;
import dranerel.plandroid.features.bible.fragments.CompareChapterReaderFragments;
import dranerel.plandroid.features.bible.fragments.MainBibleFragment;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.jworg.JwOrgContentItem;
import dranerel.plandroid.features.jworg.activities.JwOrgPublicationsListerActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.documentsIO.LoadHelper;
import dranerel.plandroid.planavigation.ScriptureReference;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;
import dranerel.plandroid.settings.FontSizeDialogFragment;

public class NewBibleReaderActivity extends TemplateActivity implements FontSizeDialogFragment.OnFontSizeChangedListener,
CompareChapterReaderFragments.OnScriptureReferenceChangedListener, CompareChapterReaderFragments.OnVersesLayoutChangedListener,
CompareChapterReaderFragments.OnLoadNewSecondaryBibleListener, MainBibleFragment.OnChapterIndexChangedListener,
BibleSearchQueryTextListener.BibleSearchCallbacks, SelectionModeActivationListener, NoteRefDialogFragment.FootnoteLinkListener {

    private static final String TAG = NewBibleReaderActivity.class.getSimpleName();

    /**
     * Holds the display moment and the compare-view flag; restart and the reload paths change it,
     * and it is passed on to every new fragment and relaunched instance.
     */
    private BibleDisplaySetting dispSettings;

    MainBibleFragment bibleFragment;

    ScriptureReference scripRef;
    BibleBook bibleBook;
    AlertDialog listOfOtherBiblesDialog;
    AlertDialog askDownloadOtherBiblesDialog;
    /**
     * Cached result of the Bible files list load. While it is null, the local branch of
     * loadOtherBibleFiles starts an asynchronous load. Once it is set, the chooser or the download
     * prompt opens at once.
     */
    private ArrayList<BibleFileInfo> bFilesInfoList= null;
    private BibleFilesInfoAdapter bAdpt;
    /**
     * Bible chosen for the right side of the compare view, set by the chooser dialog and carried
     * through restarts and saved state.
     */
    private BibleFileInfo secondBibleFileInfo;

    private boolean showVersesButtons = true;
    SearchView localSearchView;
    BibleSearchQueryTextListener myBibleSearchQueryTextListener;
    private int currentTextSize = 16;
    /**
     * Zero-based index of the chapter page shown; onChapterIndexChanged turns it into the
     * one-based chapter number of scripRef.
     */
    private int chapterIndex;
    /**
     * Chapter index of the compared reader; openFragmentedView sets it equal to chapterIndex
     * before switching to the compare view.
     */
    private int comparedChapterIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        myBibleSearchQueryTextListener = new BibleSearchQueryTextListener(this);

        //get default text size from preferences
        setPrefs(PreferenceManager.getDefaultSharedPreferences(this));
        // Text size read on every creation, so a restart from the font size dialog picks up
        // whatever value is stored under this key at that point.
        currentTextSize = getPrefs().getInt("textSizePref", 16);

        Intent intent = getIntent();
        // Intent extras are the normal input; restart writes the same keys, so a relaunch rebuilds
        // the activity with the state it had.
        bibleBook = intent.getParcelableExtra("bibleBook");
        scripRef= intent.getParcelableExtra("scripRef");
        secondBibleFileInfo = intent.getParcelableExtra("secondBibleFileInfo");
        dispSettings = intent.getParcelableExtra("dispSettings");
        showVersesButtons = getIntent().getBooleanExtra("showVersesButtons", true);
        chapterIndex = getIntent().getIntExtra("chapterIndex", 0);
        comparedChapterIndex = getIntent().getIntExtra("comparedChapterIndex", 0);
        // Saved state wins over the intent only for the reference and the two chapter indices; the
        // other fields are restored later in onRestoreInstanceState.
        if (savedInstanceState != null) {
            scripRef = savedInstanceState.getParcelable("scripRef");
            chapterIndex = savedInstanceState.getInt("chapterIndex", chapterIndex);
            comparedChapterIndex = savedInstanceState.getInt("comparedChapterIndex", comparedChapterIndex);
        }

        // Without settings, a fresh single-Bible view is used with the "creation" moment.
        if(dispSettings == null){
            dispSettings = new BibleDisplaySetting("creation", false, false, false);
        }

        //on the creation of the activity, show both the main and secondary bible in the same view if the secondary one can be loaded.
        if( "creation".endsWith(dispSettings.getDisplayMoment())) {
            // At creation the compare view is switched on at once when a secondary Bible can be
            // loaded without asking the user.
            if (BibleIO.canLoadSecondaryBibleDirectly(this)) {
                dispSettings.setDisplayMoment("showSecondBible");
                dispSettings.setCompareBiblesView(true);
            }
        }

        // The fragment is built here from the intent and saved-state values gathered above.
        initMainBibleFragment();

    }

    /**
     * The requested layout id is ignored, so every caller gets the drawer reader layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.main_drawer_reader_layout);
    }

    @Override
    public boolean onNavigationDrawerItemClicked(final FeatureItem item) {
        // The parent handles its own drawer items first; only items it did not handle are checked
        // for a scripture-reference code.
        boolean bookMarkItemClicked =  super.onNavigationDrawerItemClicked(item);
        if(! bookMarkItemClicked){
            String itemDescription= item.getFeatureCodeName();
            if(itemDescription.startsWith("scripRef#")){
                // The item code has the form "scripRef#<id>", e.g. "scripRef#12" splits into
                // "scripRef" and "12", giving id 12.
                Integer ix = Integer.parseInt(itemDescription.split("#")[1]);
                // A probe mark that carries only the id is looked up with indexOf in the app-wide
                // list, so the match depends on how the mark's equality compares.
                ScriptureReferenceMark mrk= new ScriptureReferenceMark(0);
                mrk.setId(ix);
                Integer indexOf= PlandroidApp.getAllScriptureReferenceMarks().indexOf(mrk);
                scripRef = PlandroidApp.getAllScriptureReferenceMarks().get(indexOf);
                int newBibBookNo= scripRef.getBibleBookNumber();
                // If it is a different book from the current one, return it
                // to the caller together with the scripture reference
                if(bibleBook.getBookNumber() != newBibBookNo){

                    Intent intent= new Intent();
                    intent.putExtra("bibleBookNumber", newBibBookNo);
                    intent.putExtra("scripRef", scripRef);

                    //set the return code to tell the caller
                    //activity that a result has to be parsed.
                    this.setResult(ScriptureSelectorActivity.RESULT_UPDATE_SCRIPT_REFERENCE_BOOK, intent);

                    finish();
                }
                //If it is the same Bible book then restart the activity
                //with the new scripture reference.
                else{
                    // Same book: relaunch with the new scripRef as a fresh "creation", which may
                    // switch the compare view on again.
                    restart("creation");
                }
                return true;
            }
            else
                return false;
        }
        return bookMarkItemClicked;

    }

    /**
     * Finds the Bible files to offer as a second Bible, either from the external document tree or
     * from the local bibles directory.
     */
    private void loadOtherBibleFiles() {
        File biblesDir = new File(FileIO.getMyAppDirectory(), getString(R.string.bibles_directoryname));

            // The current UI language is applied to the shared localized resources and passed to
            // the loader together with the directory.
            String changeLocaleTo = getResources().getConfiguration().locale.getLanguage();
            LocalizationHelper.changeCurrentResourcesToLanguageCode(changeLocaleTo);
            // The external tree is used only when the preference asks for it and a tree URI has
            // already been stored.
            boolean useExternalStorage = prefs.getBoolean("useExternalStorageAsDefault", false);
            //if it is using external storage and the external storage folder was referenced once then I use the referenced document tree else I use regular methods.
        if (DocumentFileIO.getMyAppExternalDirectoryTreeUri() != null && useExternalStorage) {//should not use external storage, if it does not exist
            DocumentFile externalDefDir = DocumentFileIO.getExternalPlaSubDirectory(biblesDir.getName());
            // The external branch always starts a new asynchronous load, whether or not a list is
            // already cached; the result arrives in onLoadFinished.
            if (externalDefDir != null)
                AsyncLoadHelper.loadListOfBibles(NewBibleReaderActivity.this, externalDefDir.getUri().toString(), changeLocaleTo);
            else
                Toast.makeText(NewBibleReaderActivity.this, getString(R.string.dir_notexist) + biblesDir.getName(), Toast.LENGTH_LONG).show();

        } else {//use the local bibles directory if it exists

            if (biblesDir.exists()) {
                try {
                    // With no cached list the load runs asynchronously and onLoadFinished opens
                    // the dialog. With a cached list the dialog opens at once.
                    if (bFilesInfoList == null) {
                        AsyncLoadHelper.loadListOfBibles(NewBibleReaderActivity.this, LocalizationHelper.currentResources.getString(R.string.bibles_directoryname), changeLocaleTo);
                    } else {
                        // A second Bible can only be chosen from more than one entry; otherwise
                        // the user is offered a download.
                        if(bFilesInfoList.size()> 1){
                            openFolderSelectionList(NewBibleReaderActivity.this) ;

                        }else{
                            askUserToDownloadMoreBibles(NewBibleReaderActivity.this);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(NewBibleReaderActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }

            } else
                Toast.makeText(NewBibleReaderActivity.this,
                        getString(R.string.dir_notexist) + biblesDir.getPath().toString(), Toast.LENGTH_LONG).show();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String languageUsedInUI = prefs.getString("uilanguageslist", "xx");
        // The key is made of the base name plus the UI language code, so each language keeps its
        // own default Bible feature.
        String defaultBibleFtr = prefs.getString("default_bible_feature" + languageUsedInUI, PlandroidApp.getDefaultValueForPreference("default_bible_feature", languageUsedInUI));

        //When default bible is epub it needs a different menu (no compare bibles option)
        // but not for default epub bible readers.
        if (BibleIO.getCurrentBible() != null && BibleIO.getCurrentBible().isEpub() && ! defaultBibleFtr.endsWith("plab")) {
            getMenuInflater().inflate(R.menu.biblereader_epub_menu, menu);

            //Set up the search view only when the epub bible is already searchable.
            if(DataIO.isEpubDefaultBibleAlreadySearchable()) {
                SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
                // Get the SearchView and set the searchable configuration
                localSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_in_def_bible));
                ComponentName componentName= new ComponentName(this, SearchResultsActivity.class);
                // Submitted queries are routed to SearchResultsActivity; query text changes go to
                // the shared Bible search listener.
                localSearchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
                this.localSearchView.setOnQueryTextListener(myBibleSearchQueryTextListener);
            }
        } else {
            getMenuInflater().inflate(R.menu.biblereader_menu, menu);
        }
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public void OnFontSizeChanged(int newTextSize) {
        //1- close the fontsize dialog fragment
        Fragment fontSizeDialog = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        if (fontSizeDialog != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fontSizeDialog);
            ft.commit();
        }
        //2-reload the fragmented view.
        reload("font_resizing");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the compare view the search key opens the search field instead of its default action.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && dispSettings.isCompareBiblesView()) {
            expandSearchView();
            return true;
        }
        // A repeat count of 0 reacts only to the first event of a held key, so holding back does
        // not close several views.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {

            //Fragments behavior : if the comparing two biblesview is set
            //and the back button is pressed, then reload changing the compare
            //2 bibles button pressed state to unselected.
            if(! dispSettings.isCompareBiblesView()){
                // In the single view, back closes the reader with RESULT_OK and an empty intent.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
            else{
                if(keyCode == KeyEvent.KEYCODE_SEARCH){
                    expandSearchView();
                } else{
                    // In the compare view, back first returns to the single view by turning
                    // compare off and restarting, and does not close the reader.
                    dispSettings.setCompareBiblesView(false);
                    reload("showSecondBible");
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void expandSearchView() {
        if(localSearchView!= null) {
            localSearchView.setIconified(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event

        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.font_size:
                showFontSizeDialog();
                return true;

            case R.id.compare_bibles:
                if(dispSettings != null) {
                    // The item toggles the compare view. When no secondary Bible can be loaded
                    // directly, both directions open the list of other Bibles instead.
                    if (dispSettings.isCompareBiblesView()) {
                        if(BibleIO.canLoadSecondaryBibleDirectly(this)){
                            dispSettings.setCompareBiblesView(false);
                            reload("showSecondBible");
                        } else {
                            loadOtherBibleFiles();
                        }
                    } else {//add same book in new fragmented view

                        if (BibleIO.canLoadSecondaryBibleDirectly(this)) {
                            dispSettings.setCompareBiblesView(true);
                            reload("showSecondBible");
                        } else {
                            loadOtherBibleFiles();
                        }
                    }
                }
                return true;

            case R.id.show_bible_chapters:
                this.finish();
                return true;
            case R.id.show_books:
                // CLEAR_TOP returns to a ScriptureSelectorActivity already in the back stack
                // instead of stacking a new one on top.
                Intent scIntent= new Intent(getBaseContext(), ScriptureSelectorActivity.class);
                scIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(scIntent);
                return true;
            case R.id.show_verses:
                // The toggled value is stored in preferences and the view is rebuilt through
                // reload("reloadWithVerses"), which updates the current page without a restart.
                showVersesButtons = !showVersesButtons;
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putBoolean("showVersesButtons", showVersesButtons);
                editor.commit();
                reload("reloadWithVerses");
                return true;
            case R.id.search_in_def_bible:
                //index and make searchable and bookmarkable the current bible
                if(! DataIO.isEpubDefaultBibleAlreadySearchable()) {
                    PlandroidApp.startSearchableBibleInitializationService(this,bibleBook,scripRef);

                    SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
                    // Get the SearchView and set the searchable configuration
                    this.localSearchView = (SearchView) MenuItemCompat.getActionView(item);
                    ComponentName componentName= new ComponentName(this, SearchResultsActivity.class);
                    localSearchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
                    localSearchView.setOnQueryTextListener(this.myBibleSearchQueryTextListener);


                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        // Dismissing the chooser before pausing keeps it from staying attached to a window of an
        // activity that may then be finished or restarted.
        if (this.listOfOtherBiblesDialog != null)
            this.listOfOtherBiblesDialog.dismiss();

        super.onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the fields that onCreate takes only from the intent; it runs after onCreate,
        // once the fragment has already been created.
        bibleBook=savedInstanceState.getParcelable("bibleBook");
        scripRef=savedInstanceState.getParcelable("scripRef");
        dispSettings = savedInstanceState.getParcelable("dispSettings");
        // The default here is false, while onCreate falls back to true for the same key.
        showVersesButtons = savedInstanceState.getBoolean("showVersesButtons", false);
        secondBibleFileInfo = savedInstanceState.getParcelable("secondBibleFileInfo");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the intent extras, so onCreate and onRestoreInstanceState read
        // either source the same way.
        outState.putParcelable("bibleBook", bibleBook);
        outState.putParcelable("scripRef", scripRef);
        outState.putParcelable("dispSettings", dispSettings);
        outState.putBoolean("showVersesButtons", showVersesButtons);
        outState.putParcelable("secondBibleFileInfo", secondBibleFileInfo);
        outState.putInt("chapterIndex", chapterIndex);
        outState.putInt("comparedChapterIndex", comparedChapterIndex);
    }

    private void openFolderSelectionList(Context context) {

        // Lets the user pick a second Bible from bAdpt, which onLoadFinished builds.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.feature_otherbibles_title));
        builder.setIcon(R.drawable.ic_launcher_plandroid);

        // A checked index of -1 starts with no row selected; tapping a row stores its entry at
        // once, before OK is pressed.
        builder.setSingleChoiceItems(bAdpt, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setting the second bible

                NewBibleReaderActivity.this.secondBibleFileInfo = bAdpt.getItem(which);
            }

        });
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no row was tapped, OK still goes on when secondBibleFileInfo already
                        // holds a Bible from the intent or saved state.
                        if(secondBibleFileInfo != null) {
                            // The secondary Bible held by BibleIO is cleared so that the chosen
                            // file is read again for the current chapter.
                            BibleIO.setSecondaryBible(null);//Force the reading of the bible as second for the current chapter that will be shown in the right side of the fragmented view.
                            openFragmentedView();
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.cancelText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        listOfOtherBiblesDialog = builder.create();
        listOfOtherBiblesDialog.show();
    }

    /**
     * Shown when the Bible list has one entry or none, so there is nothing to compare with yet.
     */
    private void askUserToDownloadMoreBibles(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.feature_otherbibles_title));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setMessage(getString(R.string.add_more_bibles_msg));
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The cached list is dropped so the next compare request loads the list
                        // again and includes newly downloaded Bibles.
                        bFilesInfoList = null;
                        JwOrgContentItem pubContent = new JwOrgContentItem(context.getString(R.string.feature_bible_title),
                                null, "bible", Integer.valueOf(R.drawable.ic_feature_jworg));
                        Intent contentPubsActivity = new Intent(context, JwOrgPublicationsListerActivity.class);
                        // SINGLE_TOP reuses the publications lister if it is already at the top of
                        // the stack.
                        contentPubsActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        contentPubsActivity.putExtra("pubContent", pubContent);
                        NewBibleReaderActivity.this.startActivity(contentPubsActivity);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancelText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        askDownloadOtherBiblesDialog = builder.create();
        askDownloadOtherBiblesDialog.show();
    }

    /**
     * Switches to the compare view with both readers starting at the current chapter, then
     * restarts the activity.
     */
    private void openFragmentedView() {
        //change from current single view to the compared bibles view.

            this.dispSettings.setCompareBiblesView(true);
            this.comparedChapterIndex = this.chapterIndex;
            reload("showSecondBible");

    }

    /**
     * Relaunches this activity with the current state as extras, after setting the display moment
     * the new instance will see.
     */
    public void restart(String dispMoment){
        Intent intent= new Intent(getBaseContext(), NewBibleReaderActivity.class);
        dispSettings.setDisplayMoment(dispMoment);
        intent.putExtra("bibleBook", bibleBook);
        intent.putExtra("scripRef", scripRef);
        intent.putExtra("dispSettings", dispSettings);
        intent.putExtra("showVersesButtons", showVersesButtons);
        intent.putExtra("secondBibleFileInfo", secondBibleFileInfo);
        intent.putExtra("chapterIndex", chapterIndex);
        intent.putExtra("comparedChapterIndex", comparedChapterIndex);
        // Both the no-animation flag and the zero transitions are used so that the old and the new
        // instance swap without a visible transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        finish();
        // a no transition on finish option should be given or the first activity would be visible for a moment,
        // a force transparent or invisible layout could solve the issue here too. but this option already does it
        overridePendingTransition(0, 0);
        startActivity(intent);

    }

    /**
     * "showSecondBible" and "font_resizing" restart the activity; other moments only change the
     * display moment and update the fragment in place.
     */
    private void reload(String dispMoment) {

        if (dispMoment.equals("showSecondBible")) {
            restart(dispMoment);
        } else if (dispMoment.equals("reloadWithVerses")) {
            dispSettings.setDisplayMoment("reloadWithVerses");
        } else if (dispMoment.equals("font_resizing")) {
            restart(dispMoment);
        } else {
            // Any other moment string is stored as "font_resizing", but it does not cause a
            // restart.
            dispSettings.setDisplayMoment("font_resizing");
        }
            //The cases below are for any layout change like:
            // - the visualization of 2 bible chapter readers simultaneously
            // - vertical visualization with a dropdown spinned for selected verse/s
            // bibleFragment needs to be updated for all verses.
            if (bibleFragment != null) {
                // Only the reader on the visible pager page gets the new settings; pages created
                // later receive them through the fragment.
                ViewPager pager = bibleFragment.getChapterReadersPager();
                ChapterReadersPagerAdapter chapterReadersPagerAdapter = bibleFragment.getMyChapterReadersPagerAdapter();
                if (pager != null && chapterReadersPagerAdapter != null) {
                    int currPgrIx = pager.getCurrentItem();
                    // The adapter returns the fragment registered for the current page, which is
                    // cast to the compare reader type.
                    CompareChapterReaderFragments f = (CompareChapterReaderFragments) chapterReadersPagerAdapter.getRegisteredFragment(currPgrIx);
                    f.updateLayout(this.dispSettings);
                } else {
                    //If the pager is not already set then create a new fragment instead.
                    initMainBibleFragment();
                }
            } else {
                //If the bibleFragment is null then create a new one.
                initMainBibleFragment();
            }


    }

    /**
     * Builds the main fragment from the current fields; replace drops whatever fragment the
     * content frame held before.
     */
    public void initMainBibleFragment(){
        //create the fragment for the active Bible supplying all the necessary info
        bibleFragment= MainBibleFragment.newInstance(this.chapterIndex, scripRef, bibleBook, dispSettings, showVersesButtons, currentTextSize, secondBibleFileInfo);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, bibleFragment)
                .commit();
    }

    private void showFontSizeDialog(){

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // With the transaction on the back stack, back closes the dialog first.
        ft.addToBackStack(null);
        // Create and show the dialog.
        FontSizeDialogFragment.newInstance(BibleIO.getCurrentBible().isEpub()).show(ft, "fontsize_dialog");
    }

    @Override
    public void onScriptureReferenceChanged(ScriptureReference newScripRef) {

        // Each new reference is added to the app-wide mark list, which the drawer history shows,
        // and becomes the one carried on the next restart.
        PlandroidApp.addScriptureReferenceMark(newScripRef);
        super.addScriptRefsHistoryToParentDrawer();
        this.scripRef = newScripRef;
    }

    @Override
    public void restartActivity(boolean changedLanguage) {
        // After a language change the activity only finishes.
        if(! changedLanguage)
            restart("creation");
        else
            this.finish();
    }

    @Override
    public void onChapterIndexChanged(int position) {
        // The pager position is zero-based and the chapter is one-based, e.g. position 2 gives
        // start chapter 3.
        this.chapterIndex = position;
        //update the scripRefs chapter with the passed by chapter index of the fragmented pager.
        scripRef.setStartChapter(position+1);
        //note that it is not a verse reference (like a search only the current bible book is the whole reference
        scripRef.setIsFullChapterReference(true);
        scripRef.setIsMultipleChaptersReference(false);
        scripRef.setTitle(null);
    }

    @Override
    public void onVersesLayoutChanged(BibleDisplaySetting disSet, int chapterIndex) {
        // Only reports for the chapter currently shown replace the settings; null settings are
        // ignored.
        if(this.chapterIndex == chapterIndex) {
            // Update the layout for the current chapter
            if(disSet != null)
                this.dispSettings = disSet;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer history is refreshed each time the activity resumes, so marks added elsewhere
        // appear too.
        super.addScriptRefsHistoryToParentDrawer();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void performLocalSearch(String queryText) {
        //Call to the fragment to start a local search
        if(bibleFragment != null){
            // The fragment runs the search; before the fragment exists, the query is dropped.
            bibleFragment.performLocalSearch(queryText);

        }
    }

    @Override
    public void showSearchCanceledToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadNewSecondaryBibleRequested() {
        loadOtherBibleFiles();
    }

    @Override
    public void onSelectionModeActivated(boolean startMode)
    {
        // Pager swiping is turned off while text selection is active and back on when it ends.
        if(this.bibleFragment != null)
            bibleFragment.activatePagerSliding(! startMode);
    }

    @Override
    public void initializeNavDrawer(final Resources.Theme theme, final Fragment bodyFragment, final String currentFeatureName, Bitmap featureIcon, final boolean showBack){
        // The passed name and icon are replaced by the Bible feature title and the current Bible's
        // bitmap.
        super.initializeNavDrawer(theme, bodyFragment, getString(R.string.feature_bible_title), BitmapFactory.decodeResource(getResources(),
                PlandroidApp.getCurrentBibleBitmapId()),showBack);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The parent handles its own loaders first; here only the Bible list loader is handled.
        super.onLoadFinished(loader, data);

        if (loader.getId() == AsyncLoadHelper.LOAD_BIBLES_LIST) {
            //load the bibleInfo List
            this.bFilesInfoList= (ArrayList<BibleFileInfo> )data;
            // The loader is destroyed once its data has been taken, so it does not deliver the
            // same list again on a later start.
            getSupportLoaderManager().destroyLoader(loader.getId());

            if (bFilesInfoList != null) {
                // Sorted by BibleFileInfo's natural order before being handed to the adapter used
                // by the chooser.
                Collections.sort(bFilesInfoList);
                bAdpt = new BibleFilesInfoAdapter(this, R.layout.listrow_book, bFilesInfoList);
                // Two or more entries open the chooser. One entry or none opens the download
                // prompt; a null result opens neither.
                if (bFilesInfoList.size() > 1) {
                    openFolderSelectionList(this);
                } else {
                    askUserToDownloadMoreBibles(this);
                }
            }
        }
    }

    /**
     * Opens the current Bible in the epub reader at the given footnote link, by way of a reading
     * mark.
     */
    @Override
    public void requestLoadingFootnoteLink(String fullFootnoteLink) {
        //use this link to load the epub reader.
        Bible currentBible = BibleIO.getCurrentBible();
        if(currentBible != null) {
            File bibleFile = new File(currentBible.getBibleFilePath());

            // The reading mark has an empty title, the Bible file path, the footnote link as its
            // target, zeroed positions and the current time.
            ReadingMark readingMark = new ReadingMark("", "epub", bibleFile.getPath(), "epub", fullFootnoteLink, 0, 0, 0f, Calendar.getInstance().getTime());
            // A Bible opened through a content URI keeps that URI in the mark, which sends it down
            // the external branch below.
            if(currentBible.getBibleFileInfo().getBibleFileUri() != null )
                readingMark.setPubExternalUri( currentBible.getBibleFileInfo().getBibleFileUri().toString());

            try {
                //obtain the Document object for the epub refered in the readingMark
                Document selectedEpubDocument;
                if (readingMark.getPubExternalUri() != null) {
                    // For an external Bible, the document is resolved from the URI and its content
                    // is copied into a local temp file named after the book's short file name.
                    selectedEpubDocument = LoadHelper.getDocumentFromExternalUri(readingMark.getPubExternalUri(), "epub", this);

                    if (selectedEpubDocument != null) {
                        try {
                            FileIO.saveInputStreamToFile(getContentResolver().openInputStream(selectedEpubDocument.getDocumentUri())
                                    , FileIO.createEmptyLocalTempFile(selectedEpubDocument.getBookShortFileName()));
                        } catch (IOException io) {
                            // A failed copy is only logged; the reader is still started with the
                            // document and the mark.
                            PlaLogger.appendLog(TAG, io);
                        }

                        Intent intent = new Intent(NewBibleReaderActivity.this, EpubBooksReaderActivity.class);
                        intent.putExtra("selectedDoc", selectedEpubDocument);
                        intent.putExtra("readingMark", readingMark);
                        startActivity(intent);
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Selected external document object generation was null. Stored Uri: " + readingMark.getPubExternalUri());
                    }
                } else {
                    if (bibleFile.exists()) {
                        // A local Bible file is loaded asynchronously from the mark instead of
                        // starting the reader here.
                        AsyncLoadHelper.loadEpubFromBookMark(NewBibleReaderActivity.this, bibleFile.getPath(), "bookmark", readingMark);
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "openEpubContentFromMark(), the file was not found in the specified path and the stored Uri was null.");
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving or opening the epub is shown to the user as a long
                // toast with the exception text.
                Toast.makeText(NewBibleReaderActivity.this, "Exception processing external epub file call.\r\n" + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
        //do nothing
    }
}
