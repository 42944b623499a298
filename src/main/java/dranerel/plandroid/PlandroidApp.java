package dranerel.plandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.print.PrintJob;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.features.ExpandableFeaturesGroup;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.Shortcut;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.bible.InitSearchBibleBroadcastReceiver;
import dranerel.plandroid.features.bible.InitSearchableBibleService;
import dranerel.plandroid.features.bible.activities.BiblesSelectorActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bookmarks.BookMarksListActivity;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;
import dranerel.plandroid.features.dualscreen.DualScreenActivity;
import dranerel.plandroid.features.insight.activities.InsightWordSelectorActivity;
import dranerel.plandroid.features.jworg.activities.Isa5417ContentListerActivity;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.features.notepad.activities.NotesSelectorActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.PublicationSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.ReleasesSelectorActivity;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.RssChannel;
import dranerel.plandroid.features.rssReader.activities.RssReaderActivity;
import dranerel.plandroid.permissionsInfo.PermissionsActivity;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.bibleIO.PlabFile;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.plaIO.releasesIO.PlarFile;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;
import dranerel.plandroid.planavigation.ScriptureReference;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;
import dranerel.plandroid.services.DailyTextNotificationService;
import dranerel.plandroid.settings.DataSettingsFragment;
import dranerel.plandroid.settings.FeaturesSettingsFragment;
import dranerel.plandroid.settings.FilesSettingsFragment;
import dranerel.plandroid.settings.SettingsActivity;
import dranerel.plandroid.settings.UiSettingsFragment;

/**
 * This class holds process-wide static state. Every static helper relies on mApp, which is set in
 * onCreate through initApp.
 */
public class PlandroidApp  extends MultiDexApplication {


    private static final String TAG = PlandroidApp.class.getSimpleName();

    public static ArrayList<PlarYear> AwYearsList;
    public static ArrayList<PlarYear> WtYearsList;
    public static ArrayList<PlarYear> WtPYearsList;
    public static ArrayList<PlarYear> WtSYearsList;
    public static ArrayList<PlarYear> KmYearsList;
    public static ArrayList<PlarYear> BiblesCollection;

    public static HashMap<String,String> myAwFilesExistanceMap;
    public static HashMap<String,String> myWtFilesExistanceMap;
    public static HashMap<String,String> myKmFilesExistanceMap;

    /**
     * Print jobs are only ever added to this list and are held for the life of the process.
     */
    private static final ArrayList<PrintJob> mPrintJobs = new ArrayList<PrintJob>();

    /**
     * These are request codes for startActivityForResult. The 101 to 104 values are also the
     * optionId values accepted by openSettingsActivity.
     */
    private static final int OPEN_NWT_SCRIPTURE_SEARCH = 0;
    private static final int OPEN_OTHER_BIBLE = 1;
    public static final int OPEN_DAILY_TEXT = 2;
    private static final int OPEN_INSIGHT = 3;
    private static final int OPEN_PUBLICATIONS_SELECTOR = 4;
    public static final int OPEN_SONGS_BOOK = 5;
    public static final int OPEN_NOTES = 6;
    public static final int OPEN_JWORG_CONTENT = 7;
    public static final int OPEN_RECENT_READING = 8;
    public static final int OPEN_BOOKMARKS = 9;
    public static final int OPEN_SETTINGS = 10;
    public static final int OPEN_ABOUT = 11;
    public static final int OPEN_DOWNLOADS = 12;
    public static final int OPEN_RSS_FEEDS = 27;

    public static final int OPEN_FILES_SETTINGS = 101;
    public static final int OPEN_DISPLAY_SETTINGS = 102;
    public static final int OPEN_FEATURES_SETTINGS = 103;
    public static final int OPEN_DATA_SETTINGS = 104;

    /**
     * This is overwritten in initApp from the "enableLogAndSubmission" preference.
     */
    public static boolean LOG_ERRORS = false;

    public static boolean reloadFeeds = false;

    private static Application mApp = null;

    private static ArrayList<RssChannel> channelsList = new ArrayList<>();
    private static HashMap<String,ArrayList<JwMagazine>> magazinesMap;

    private static ArrayList<FeatureItem> featuresList = new ArrayList<>();

    public static ArrayList<Shortcut> mShortcutsList;
    public static ArrayList<ReadingMark> mReadingTraceList;
    public static ArrayList<ScriptureReferenceMark> mScriptureReferenceMarksList;
    private static int noteChoice = 0;

    private static boolean isDragingHighlightMark = false;

    private static InitSearchBibleBroadcastReceiver mInitSearchBibleReceiver;


    public static void startMainActivity()
    {
        PackageManager packageManager = getContext().getPackageManager();
        Intent mainActIntent = packageManager.getLaunchIntentForPackage(getContext().getPackageName());
        // FLAG_ACTIVITY_NEW_TASK is required for a start from the Application context. CLEAR_TOP
        // removes activities above the existing main one.
        mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActIntent.putExtra("restartedFromSettings", true);
        mainActIntent.putExtra("reloadFeeds",true);
        mApp.startActivity(mainActIntent);
        // We automatically verify current alarms setting everytime we restart the application.
        verifyCurrentAppAlarms();
    }


    /**
     * Used to generate our view of NWT Bible features icon so that it can switch between plain icon and new NWT icon.
     * @return The drawable's id.
     */
    public static int getCurrentBibleBitmapId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The per-language key is the prefix plus the language code, for example
        // "default_bible_featureen". When uilanguageslist is absent, "xx" is used both in the key
        // and for the default lookup.
        String appLanguage = prefs.getString("uilanguageslist", "xx");
        String bibleFileName = prefs.getString("default_bible_feature" + appLanguage
                , PlandroidApp.getDefaultValueForPreference("default_bible_feature", appLanguage));

        // The new icon is used only for a file name that starts with "nwt" and ends with "epub",
        // for example "nwt_x.epub". Plab defaults get the plain icon.
        if(bibleFileName.startsWith("nwt") && bibleFileName.endsWith("epub"))
        {
            return R.drawable.ic_new_nwt_bible;
        }

        return R.drawable.ic_launcher_bible;
    }


    /**
     * Generate a list of different fatures in PlAndroid's version of the moment.
     *
     */
    public static void loadFeaturesList(boolean forceRefresh)
    {
        // The list is rebuilt only when it is empty or forceRefresh is true. Changes to the Bible
        // default or the cloud preferences show only after a forced refresh.
        if(featuresList ==null || featuresList.size() <= 0 || forceRefresh)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            String appLanguage = prefs.getString("uilanguageslist", "xx");

            // A new list is assigned rather than the old one being cleared, so lists already
            // handed out by getFeaturesList keep their old entries.
            featuresList = new ArrayList<>();

            // Items are added in display order. The id strings ("bible", "othbible", and so on)
            // are what tells the items apart.
            featuresList.add(new FeatureItem(getContext().getString(R.string.feature_bible_title)
                    ,  null, "bible", getCurrentBibleBitmapId()));

            featuresList.add(new FeatureItem(getContext().getString(R.string.feature_otherbibles_title)
                    ,  null, "othbible", R.drawable.ic_launcher_folder_bibles));

            featuresList.add(new FeatureItem(getContext().getString(R.string.feature_dailytext_title)
                    ,  null, "dailytext", R.drawable.ic_launcher_dt_cal));

            featuresList.add(new FeatureItem(getContext().getString(R.string.feature_insight_title)
                    ,  null, "insight", R.drawable.ic_launcher_insight));

            featuresList.add(new FeatureItem(getContext().getString(R.string.feature_publications_title)
                    , null, "pubs", R.drawable.ic_launcher_pubs));

            featuresList.add(new FeatureItem(getContext().getString(R.string.downloads_title)
                    , null, "downloads", R.drawable.ic_launcher_downloads));

            featuresList.add(new FeatureItem(getContext().getString(R.string.feature_songsbook_title)
                    , null, "songs", R.drawable.ic_songsbook));

            featuresList.add(new FeatureItem(getContext().getString(R.string.feature_notes_title)
                    , null, "notes", R.drawable.ic_launcher_notes));

            //Russian special case: We restrict cloud choice of contents only for Russian users, only from jworg (default) and isa5417 (isaiah 54:17) public clouds.
            if(appLanguage.startsWith("ru"))
            {
                String publicCloudRefLink = prefs.getString("publicCloudsSettings", "jworg");
                // With showDefaultPublicCloudOnly set, only the chosen cloud appears. Any value
                // other than "jworg" shows the isa5417 entry.
                if(prefs.getBoolean("showDefaultPublicCloudOnly", false))
                {
                    if("jworg".equals(publicCloudRefLink))
                    {
                        featuresList.add(new FeatureItem(getContext().getString(R.string.feature_jworg_content_title)
                                ,  null, "jworg", R.drawable.ic_feature_jworg));
                    }
                    else
                    {
                        featuresList.add(new FeatureItem(getContext().getString(R.string.feature_isa5417_content_title)
                                ,  null, "isa5417", R.drawable.ic_brochure_item));
                    }
                }
                else
                {
                    featuresList.add(new FeatureItem(getContext().getString(R.string.feature_jworg_content_title)
                            ,  null, "jworg", R.drawable.ic_feature_jworg));

                    featuresList.add(new FeatureItem(getContext().getString(R.string.feature_isa5417_content_title)
                            ,  null, "isa5417", R.drawable.ic_brochure_item));
                }
            }
            else
            {
                featuresList.add(new FeatureItem(getContext().getString(R.string.feature_jworg_content_title)
                        ,  null, "jworg", R.drawable.ic_feature_jworg));
            }

            featuresList.add(new FeatureItem(getContext().getString(R.string.main_recents_title)
                    , null, "recent", R.drawable.ic_launcher_recents));

            featuresList.add(new FeatureItem(getContext().getString(R.string.main_bookmarks_title)
                    , null, "bookmarks", R.drawable.ic_launcher_bookmark));

            // The icon attribute is resolved against the application context theme, so it follows
            // the theme set by applyPreferedTheme.
            int res_id = getThemedResId(getContext().getTheme(), R.attr.ic_compare_dual);
            featuresList.add(new FeatureItem(getContext().getString(R.string.main_dual_screen_title)
                    ,  null, "dual", res_id));
        }
    }


    public static ArrayList<FeatureItem> getFeaturesList()
    {
        // An empty list triggers a forced rebuild. A non-empty list is returned as the same shared
        // instance, not a copy.
        if(featuresList ==null || featuresList.size() <= 0)
        {
            loadFeaturesList(true);
        }
        return featuresList;
    }


    /**
     * Generate list of user created shortcuts, followed by the add and delete shortcut options.
     * @param context To retrieve resources resources values of the moment.
     * @return A list of user shortcuts.
     */
    public static ArrayList<FeatureItem> generateUserFeaturesListWithOptions(Context context)
    {
        ArrayList<FeatureItem> userFeaturesList = new ArrayList<>();
        Bitmap bmp = null;

        ArrayList<Shortcut> sList = PlandroidApp.getUserShortcutsList();
        // mShortcutsList must already be loaded from the database. A null list throws here.
        for(int i = 0;i<= sList.size()-1;i++)
        {
            Shortcut sci = sList.get(i);
            // The feature id is "userShortcut#" plus the shortcut id, for example
            // "userShortcut#5". The generic book icon stays for any other file type.
            FeatureItem s = new FeatureItem(sci.getTitle(),sci.getPubFilePath(), "userShortcut#"+sci.getId(), R.drawable.ic_book_item);

            if("epub".equals(sci.getPubFileType()))
            {
                // Paths starting with "content" are document URIs. For those the cover is read
                // from getPubExternalUri() rather than from the path.
                if(!sci.getPubFilePath().startsWith("content"))
                {
                    File epFile = new File(sci.getPubFilePath());
                    // A local epub file that no longer exists keeps the generic book icon, not the
                    // epub one.
                    if(epFile.exists())
                    {
                        bmp = LoadHelper.loadEpubCover(epFile, PlandroidApp.getContext());
                        if(bmp != null)
                        {
                            s.setHasCustomImage(true);
                            s.setFeatureCustomImage(bmp);
                        }
                        else
                        {
                            s.setRessourceImageId(R.drawable.ic_epub_book);
                        }
                    }
                }
                else
                {
                    Uri epubUri = Uri.parse(sci.getPubExternalUri());
                    bmp = LoadHelper.loadEpubCover(epubUri, PlandroidApp.getContext());
                    if(bmp != null)
                    {
                        s.setHasCustomImage(true);
                        s.setFeatureCustomImage(bmp);
                    }
                    else
                    {
                        s.setRessourceImageId(R.drawable.ic_epub_book);
                    }
                }
            }
            else if("pdf".equals(sci.getPubFileType()))
            {
                // Below API 21, pdf shortcuts always get the plain pdf icon and no cover is
                // rendered.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if(!sci.getPubFilePath().startsWith("content"))
                    {
                        File pdfFile = new File(sci.getPubFilePath());
                        bmp = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfCover(pdfFile , PlandroidApp.getContext());
                        if(bmp != null)
                        {
                            s.setHasCustomImage(true);
                            s.setFeatureCustomImage(bmp);
                        }
                        else
                        {
                            s.setRessourceImageId(R.drawable.ic_pdf_book);
                        }
                    }
                    else
                    {
                        Uri pdfUri = Uri.parse(sci.getPubExternalUri());
                        bmp = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfCover(DocumentFile.fromSingleUri(context, pdfUri), PlandroidApp.getContext());
                        if(bmp != null)
                        {
                            s.setHasCustomImage(true);
                            s.setFeatureCustomImage(bmp);
                        }
                        else
                        {
                            s.setRessourceImageId(R.drawable.ic_pdf_book);
                        }
                    }
                }
                else
                {
                    s.setRessourceImageId(R.drawable.ic_pdf_book);
                }
            }

            userFeaturesList.add(s);
        }

        // We show add shortcut item if there are lest than 10 shortcut already set.
        if(userFeaturesList.size()<DataIO.MAX_SHORTCUTS)
        {
            int res_id = getThemedResId(context.getTheme(), R.attr.ic_action_edit);
            FeatureItem addShortcutItem = new FeatureItem(getContext().getString(R.string.shortcut_item_title)
                    , getContext().getString(R.string.shortcut_item_desc), "emptyShortcut", res_id);
            userFeaturesList.add(addShortcutItem);
        }

        // The delete item is always added and is always the last child.
        int res_delete_id = getThemedResId(context.getTheme(), R.attr.ic_action_delete);
        FeatureItem deleteShortcutsItem = new FeatureItem(getContext().getString(R.string.delshortcuts_item_title)
                , getContext().getString(R.string.delshortcuts_item_desc), "deleteShortcuts", res_delete_id);
        userFeaturesList.add(deleteShortcutsItem);

        return userFeaturesList;
    }


    /**
     * Used to retrieve user shortcuts
     * @return A list of user shortcuts.
     */
    public static ArrayList<FeatureItem> generateUserFeaturesList()
    {
        ArrayList<FeatureItem> userFeaturesList = new ArrayList<>();
        Bitmap bmp = null;

        ArrayList<Shortcut> sList = PlandroidApp.getUserShortcutsList();
        for(int i = 0;i<= sList.size()-1;i++)
        {
            Shortcut sci = sList.get(i);
            FeatureItem s = new FeatureItem(sci.getTitle(),sci.getPubFilePath(), "userShortcut#"+sci.getId(), R.drawable.ic_book_item);

            if("epub".equals(sci.getPubFileType()))
            {
                if(!sci.getPubFilePath().startsWith("content"))
                {
                    File epFile = new File(sci.getPubFilePath());
                    if(epFile.exists())
                    {
                        bmp = LoadHelper.loadEpubCover(epFile, PlandroidApp.getContext());
                        if(bmp != null)
                        {
                            s.setHasCustomImage(true);
                            s.setFeatureCustomImage(bmp);
                        }
                        else
                        {
                            s.setRessourceImageId(R.drawable.ic_epub_book);
                        }
                    }
                }
                else
                {
                    Uri epubUri = Uri.parse(sci.getPubExternalUri());
                    bmp = LoadHelper.loadEpubCover(epubUri, PlandroidApp.getContext());
                    if(bmp != null)
                    {
                        s.setHasCustomImage(true);
                        s.setFeatureCustomImage(bmp);
                    }
                    else
                    {
                        s.setRessourceImageId(R.drawable.ic_epub_book);
                    }
                }
            }
            else if("pdf".equals(sci.getPubFileType()))
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if(!sci.getPubFilePath().startsWith("content"))
                    {
                        File pdfFile = new File(sci.getPubFilePath());
                        bmp = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfCover(pdfFile , PlandroidApp.getContext());
                        if(bmp != null)
                        {
                            s.setHasCustomImage(true);
                            s.setFeatureCustomImage(bmp);
                        }
                        else
                        {
                            s.setRessourceImageId(R.drawable.ic_pdf_book);
                        }
                    }
                    else
                    {
                        Uri pdfUri = Uri.parse(sci.getPubExternalUri());
                        bmp = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfCover(DocumentFile.fromSingleUri(PlandroidApp.getContext(), pdfUri), PlandroidApp.getContext());
                        if(bmp != null)
                        {
                            s.setHasCustomImage(true);
                            s.setFeatureCustomImage(bmp);
                        }
                        else
                        {
                            s.setRessourceImageId(R.drawable.ic_pdf_book);
                        }
                    }
                }
                else
                {
                    s.setRessourceImageId(R.drawable.ic_pdf_book);
                }
            }

            userFeaturesList.add(s);
        }

        return userFeaturesList;
    }


    /**
     * Generate default PLA features groups to display
     * @return A list of default PLA features groups
     */
    public static ArrayList<ExpandableFeaturesGroup> generateDefaultFeaturesGroups()
    {
        ArrayList<ExpandableFeaturesGroup> groupList = new ArrayList<ExpandableFeaturesGroup>();

        ExpandableFeaturesGroup defaultGroup = new ExpandableFeaturesGroup(getContext().getString(R.string.features));
        defaultGroup.setGroupType("default");
        defaultGroup.setChildren(PlandroidApp.getFeaturesList());
        groupList.add(defaultGroup);

        return groupList;
    }


    /**
     * Generate user's shortcuts group to display
     * @param context To retrieve resources values of the moment.
     * @return A group of user's shortcuts.
     */
    public static ExpandableFeaturesGroup generateUserShortcutsGroup(Context context)
    {
        ExpandableFeaturesGroup shortcutsGroup = new ExpandableFeaturesGroup(getContext().getString(R.string.shortcuts_title));
        shortcutsGroup.setGroupType("shortcuts");
        shortcutsGroup.setChildren(PlandroidApp.generateUserFeaturesListWithOptions(context));
        return shortcutsGroup;
    }


    /**
     * Used to switch between two themes: 'light' and 'dark'.
     * @param newTheme New theme to set the case.
     */
    public static void applyPreferedTheme(String newTheme)
    {
        // newTheme must not be null. Any value other than "light" selects the dark theme.
        if(newTheme.equals("light") )
        {
            mApp.setTheme(R.style.AppLightTheme);
        }
        else
        {
            mApp.setTheme(R.style.AppDarkTheme);
        }
    }


    /**
     * Method that will generate the Theme to use based on individual context or default.
     * @param theme The context's to retrieve color from. If null, we use a default global theme instead
     * @param attr the attribute that will then be resolved to retrieve its color from the context sent
     * @return the id of resource we need according to the attribute sent and the context state.
     */
    public static int getThemedResId(Resources.Theme theme, int attr)
    {
        if (theme == null)
        {
            theme = mApp.getTheme();
        }
        TypedValue value = new TypedValue();
        // When the attribute does not resolve to a resource, value.resourceId stays 0, and callers
        // get 0 as the id.
        theme.resolveAttribute(attr, value, true);

        return value.resourceId;
    }


    /**
     * This is the getter for the list of current RssChannel for RssReaderActivity to display contents.
     * @return The list of Rss channels from our sources.
     */
    public static ArrayList<RssChannel> getRssChannelsList()
    {
        return channelsList;
    }


    public static void setRssChannelsList(ArrayList<RssChannel> channelsList) {
        PlandroidApp.channelsList = channelsList;
    }


    public static HashMap<String,ArrayList<JwMagazine>> getMagazinesMap()
    {
        return magazinesMap;
    }


    public static void setMagazinesMap(HashMap<String, ArrayList<JwMagazine>> magazinesMap) {
        PlandroidApp.magazinesMap = magazinesMap;
    }


    public static ArrayList<ReadingMark> getAllReadingTraces(boolean updateFromDb)
    {
        // With updateFromDb false, the in-memory list is returned as it is, and it may be stale.
        if(updateFromDb)
        {
            DataIO.retrieveAllReadingTracesFromDb();
        }
        return mReadingTraceList;
    }


    /**
     * Getter of the PlAndroid user created Shortcuts
     * @return the list of shortcuts to display on UI
     */
    public static ArrayList<Shortcut> getUserShortcutsList()
    {
        return mShortcutsList;
    }


    public static void addScriptureReferenceMark(ScriptureReference ref)
    {
        ScriptureReferenceMark mark = new ScriptureReferenceMark(ref.getBibleBookNumber());

        // The creation time is the current system time in milliseconds.
        mark.setCreationDate(System.currentTimeMillis());
        mark.setStartChapter(ref.getStartChapter());
        mark.setIsFullChapterReference(ref.getIsFullChapterReferenced());
        mark.setIsMultipleChaptersReference(ref.getIsMultipleChaptersReference());

        // Verses are stored only for partial references. A full-chapter reference keeps only its
        // chapter range, with an end chapter when it spans several chapters.
        if(!mark.getIsFullChapterReferenced())
        {
            mark.setVerses(ref.getVerses("startChapter"), "startChapter");

            if(mark.getIsMultipleChaptersReference())
            {
                mark.setEndChapter(ref.getEndChapter());
                mark.setVerses(ref.getVerses("endChapter"), "endChapter");
            }
        }
        else
        {
            if(mark.getIsMultipleChaptersReference())
            {
                mark.setEndChapter(ref.getEndChapter());
            }
        }

        DataIO.addScriptureReferenceMark(mark);
    }


    public static ArrayList<ScriptureReferenceMark> getAllScriptureReferenceMarks()
    {
        return mScriptureReferenceMarksList;
    }


    public static boolean isDragingHighlightMark() {
        return isDragingHighlightMark;
    }


    public static void setDragingHighlightMark(boolean dragingHighlightMark) {
        isDragingHighlightMark = dragingHighlightMark;
    }


    public static void openInformationOptionsActivity(AppCompatActivity activity)
    {
        Intent intent = new Intent(getContext(), InformationOptionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from a single point, so we use SINGLE_TOP.
        activity.startActivity(intent);
    }


    public static void openAboutActivity(AppCompatActivity activity, boolean openLicenceDirectly)
    {
        Intent intent = new Intent(getContext(), AboutActivity.class);
        intent.putExtra("openLicenceDirectly", openLicenceDirectly);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivity(intent);
    }


    public static void openPermissionsActivity(AppCompatActivity activity)
    {
        Intent intent = new Intent(getContext(), PermissionsActivity.class);
        activity.startActivity(intent);
    }


    /**
     * This method open about activity, and triggers the confidentiality part of the activity.
     * @param activity The caller activity.
     * @param openConfidentDirectly A flag to activate/deactivte opening directly on confidentiality part of about activity.
     */
    public static void openConfidentialityActivity(AppCompatActivity activity, boolean openConfidentDirectly)
    {
        // We invoke our AboutActivity, but the confidentiality part to be displayed this time.
        Intent intent = new Intent(getContext(), AboutActivity.class);
        intent.putExtra("openConfidentDirectly", openConfidentDirectly);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivity((intent));
    }


    public static void openDownloads(AppCompatActivity activity)
    {
        Intent intent = new Intent(activity, BookSelectorActivity.class);
        intent.putExtra("selectedPubCode", "downloads");
        activity.startActivityForResult(intent, 1);
    }


    /**
     * This is used to view bookmarks
     * @param activity The caller Activity
     */
    public static void openBookmarkListActivity(AppCompatActivity activity)
    {
        // We start the Recent/Bookmarks Activity.
        Intent intent = new Intent(getContext(), BookMarksListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        intent.putExtra("type", "bookmark");
        activity.startActivity(intent);
    }


    /**
     * Method that opens the dual screen activity, with the last reading marks of both screens when there are any.
     * @param activity The caller Activity
     */
    public static void openDualScreenActivity(AppCompatActivity activity)
    {
        // We start the DualScreenActivity.
        Intent intent = new Intent(getContext(), DualScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.

        ReadingMark readingMark1 = loadLastReadingMarkForDualScreen1();
        Book book1 = null;
        Document doc1 = null;
        if(readingMark1 != null)
        {
            // An external URI takes priority over a file path. With a URI but no file type, no
            // document is loaded.
            if(readingMark1.getPubExternalUri() != null)
            {
                if(readingMark1.getPubFileType() != null)
                {
                    doc1 = dranerel.plandroid.plaIO.documentsIO.LoadHelper.getDocumentFromExternalUri(readingMark1.getPubExternalUri(), readingMark1.getPubFileType(), activity);
                }

                if(doc1 != null)
                {
                    intent.putExtra("doc1", doc1);
                }
            }
            else
            {
                if(readingMark1.getPubFilePath() != null)
                {
                    File bookfile = new File(readingMark1.getPubFilePath());
                    // When the file is missing, book1 stays unset. The position extras below are
                    // still sent.
                    if(bookfile.exists())
                    {
                        // Any type other than "epub" is loaded as a plax book.
                        if("epub".equals(readingMark1.getPubFileType()))
                        {
                            book1 = LoadHelper.loadEpubBook(bookfile, activity);
                        }
                        else
                        {
                            book1 = dranerel.plandroid.plaIO.booksIO.LoadHelper.loadPlaxBook(bookfile);
                        }
                    }

                    if(book1 != null)
                    {
                        intent.putExtra("book1", book1);
                    }
                }
            }

            // Position extras are put whenever a mark exists, even when neither a book nor a
            // document could be loaded.
            intent.putExtra("currentUrl1", readingMark1.getCurrentUrl());
            intent.putExtra("chapterIndex1", readingMark1.getChapterIndex());
            intent.putExtra("percentProgression1", readingMark1.getPercentProgression());
        }

        ReadingMark readingMark2 = loadLastReadingMarkForDualScreen2();
        Book book2 = null;
        Document doc2 = null;
        if(readingMark2 != null)
        {
            if(readingMark2.getPubExternalUri() != null)
            {
                if(readingMark2.getPubFileType() != null)
                {
                    doc2 = dranerel.plandroid.plaIO.documentsIO.LoadHelper.getDocumentFromExternalUri(readingMark2.getPubExternalUri(), readingMark2.getPubFileType(), activity);
                }

                if(doc2 != null)
                {
                    intent.putExtra("doc2", doc2);
                }
            }
            else
            {
                if(readingMark2.getPubFilePath() != null)
                {
                    File bookfile = new File(readingMark2.getPubFilePath());
                    if(bookfile.exists())
                    {
                        if("epub".equals(readingMark2.getPubFileType()))
                        {
                            book2 = LoadHelper.loadEpubBook(bookfile, activity);
                        }
                        else
                        {
                            book2 = dranerel.plandroid.plaIO.booksIO.LoadHelper.loadPlaxBook(bookfile);
                        }
                    }

                    if(book2 != null)
                    {
                        intent.putExtra("book2", book2);
                    }
                }
            }

            intent.putExtra("currentUrl2", readingMark2.getCurrentUrl());
            intent.putExtra("chapterIndex2", readingMark2.getChapterIndex());
            intent.putExtra("percentProgression2", readingMark2.getPercentProgression());
        }

        activity.startActivity(intent);
    }


    private static ReadingMark loadLastReadingMarkForDualScreen1()
    {
        return loadLastReadingMarkForDualScreen("1");
    }


    private static ReadingMark loadLastReadingMarkForDualScreen2()
    {
        return loadLastReadingMarkForDualScreen("2");
    }


    private static ReadingMark loadLastReadingMarkForDualScreen(String suffix)
    {
        ReadingMark mark = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        String pubFilePath = prefs.getString("Dual_PubFilePath" + suffix, null);
        String pubExternalUri = prefs.getString("Dual_PubExternalUri" + suffix, null);

        // A mark exists only when either location key is set for the suffix, for example
        // "Dual_PubFilePath1". Missing numbers read as 0, and a missing creation date becomes time
        // 0.
        if(pubFilePath != null || pubExternalUri != null)
        {
            String title = prefs.getString("Dual_Title" + suffix, null);
            String currentUrl = prefs.getString("Dual_CurrentUrl" + suffix, null);
            String activityCode = prefs.getString("Dual_ActivityCode" + suffix, null);
            String bookGroupType = prefs.getString("Dual_BookGroupType" + suffix, null);
            String pubFileType = prefs.getString("Dual_PubFileType" + suffix, null);
            String plarSubFileType = prefs.getString("Dual_PlarSubFileType" + suffix, null);
            String plarYear = prefs.getString("Dual_PlarYear" + suffix, null);
            int chapterIndex = prefs.getInt("Dual_ChapterIndex" + suffix, 0);
            int nx = prefs.getInt("Dual_Nx" + suffix, 0);
            int releaseIndex = prefs.getInt("Dual_ReleaseIndex" + suffix, 0);
            float percentProgression = prefs.getFloat("Dual_PercentProgression" + suffix, 0);

            long timeStamp = prefs.getLong("Dual_CreationDate" + suffix, 0);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeStamp);

            mark = new ReadingMark(title, activityCode, pubFilePath, pubFileType, currentUrl, nx, chapterIndex, percentProgression, cal.getTime());
            mark.setPubExternalUri(pubExternalUri);
            mark.setBookGroupType(bookGroupType);
            mark.setPlarSubFileType(plarSubFileType);
            mark.setPlarYear(plarYear);
            mark.setReleaseIndex(releaseIndex);
        }

        return mark;
    }


    public static void openRecentListActivity(AppCompatActivity activity)
    {
        // We start the Recent/Bookmarks Activity.
        Intent intent = new Intent(getContext(), BookMarksListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        intent.putExtra("type", "recent");
        activity.startActivity(intent);
    }


    /**
     * Opens the activity listing 'JwOrg' contents.
     * @param activity The caller Activity
     */
    public static void openJwOrgContentsActivity(AppCompatActivity activity)
    {
        // We start the JwOrgContentsActivity.
        Intent intent = new Intent(getContext(), JwOrgContentListerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivity(intent);
    }


    /**
     * Opens the activity listing 'Isa54:17' contents.
     * @param activity The caller Activity
     */
    public static void openIsa5417ContentsActivity(AppCompatActivity activity)
    {
        // We start the Isa5417ContentsActivity.
        Intent intent = new Intent(getContext(), Isa5417ContentListerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivity(intent);
    }


    /**
     * This is used to display RSS news feeds in the New 'RssReader' activity.
     * @param activity The caller Activity
     */
    public static void openRssFeedsActivity(AppCompatActivity activity)
    {
        // We start the RssReaderActivity.
        Intent intent = new Intent(getContext(), RssReaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        intent.putExtra("reloadFeeds",reloadFeeds);
        activity.startActivity(intent);

        // The flag is consumed by one launch, so only the next opening after it was set reloads
        // the feeds.
        reloadFeeds = false; // We set the reload flag value back to default.
    }


    /**
     * Method responsible for opening the publications selector activity user side.
     * @param activity The caller activity to which we will come back
     */
    public static void openPublicationSelectorActivity(AppCompatActivity activity)
    {
        Intent intent = new Intent(getContext(), PublicationSelectorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivityForResult(intent, OPEN_PUBLICATIONS_SELECTOR);
    }


    /**
     * Open other Bibles available version chooser in PLAndroid.
     * @param activity The caller activity
     */
    public static void openOtherBiblesActivity(AppCompatActivity activity)
    {
        Intent intent = new Intent(getContext(), BiblesSelectorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivityForResult(intent, OPEN_OTHER_BIBLE);
    }


    /**
     * Method responsible for opening Insight activity on which we will be able to read our loaded file.
     * @param activity The caller activity to which we will come back
     */
    public static void openInsightWordSelectorActivity(FragmentActivity activity)
    {
        Intent intent;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String insightFileName = getContext().getString(R.string.insight_filename);
        File insightFile = new File(FileIO.getMyAppDirectory(), insightFileName);

        boolean openSelector = true;
        File insightDir = insightFile.getParentFile();

        if(!insightFile.exists())
        {
            boolean useExternalStorage = prefs.getBoolean("useExternalStorageAsDefault", false);
            Uri treeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            // Without a tree URI, or with external storage turned off, a missing local file ends
            // here. The user gets a download offer when the network is available and a toast
            // otherwise.
            if(treeUri == null || !useExternalStorage)
            {
                // Case Nothing has been set for external storage or user chose so, so we target default.
                if(FileIO.isNetworkAvailable(activity))
                {
                    DialogsLoader.askToDownloadInsightPlai(activity, insightFileName);
                }
                else
                {
                    Toast.makeText(activity, activity.getString(R.string.filenotfound_message) + insightFile.getPath(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            else
            {
                // The activity is only opened when the file is found in external storage.
                openSelector = false;

                String appLanguage = activity.getResources().getConfiguration().locale.getLanguage();

                // Else we verify if Android Framework is capable of finding it.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, treeUri);
                if(pickedDir != null)
                {
                    DocumentFile appDirectory = pickedDir.findFile(FileIO.getMyAppDirectory().getName());
                    if(appDirectory != null && appDirectory.isDirectory())
                    {
                        DocumentFile languageFolder = appDirectory.findFile(appLanguage);
                        if(languageFolder != null && languageFolder.isDirectory())
                        {
                            DocumentFile insightDirectory = languageFolder.findFile(insightDir.getName());
                            if(insightDirectory != null)
                            {
                                DocumentFile docFile = insightDirectory.findFile(insightFile.getName());
                                if(docFile != null)
                                {
                                    // The external file was found under tree / app directory /
                                    // language / Insight directory name / file name, so the
                                    // selector may open.
                                    openSelector = true;
                                }
                            }
                        }
                    }
                }

                // A missing folder or file offers the download, or says it was not found.
                if(!openSelector)
                {
                    if(FileIO.isNetworkAvailable(activity))
                    {
                        DialogsLoader.askToDownloadInsightPlai(activity, insightFileName);
                    }
                    else
                    {
                        Toast.makeText(activity, activity.getString(R.string.filenotfound_message) + insightFile.getPath(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
        }
        else
        {
            // Legay handling of damaged files or not updated ones.
            File pl_file = new File(FileIO.getMyAppDirectory(), getContext().getString(R.string.insight_filename));
            Calendar modifiedCalendar = Calendar.getInstance();
            // Calendar months count from zero, so the month argument is one less than the month
            // number. The minute is set to 1.
            modifiedCalendar.set(2015, Calendar.NOVEMBER, 29, 0, 1); //Year, month, day of month, hour, minute

            long fileModifiedDate = pl_file.lastModified(); // ... file last update from file properties.
            long minModifiedDate = modifiedCalendar.getTimeInMillis(); // Minimum suposed save data

            // Retrieving last downloaded date of our Insight file
            long insightLastDownloaded = prefs.getLong("insightlastDownloaded", 0);
            // A download is offered only when the file's modification time and the last recorded
            // download are both older than the threshold and the network is available. In that
            // case the selector is not opened.
            if( (fileModifiedDate < minModifiedDate &&
                    insightLastDownloaded < minModifiedDate) &&
                    FileIO.isNetworkAvailable(activity)
              )
            {
                DialogsLoader.askToDownloadInsightPlai(activity, insightFileName);
                openSelector = false;
            }
        }

        // We check execution value
        if(openSelector)
        {
            intent = new Intent(getContext(), InsightWordSelectorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
            activity.startActivityForResult(intent, OPEN_INSIGHT);
        }
    }


    /**
     * Method responsible for opening the notes activity.
     * @param activity The caller activity to which we will come back
     */
    public static void openNotesActivity(AppCompatActivity activity, String appLanguage, Configuration conf)
    {
        // The locale is refreshed before the notes activity starts, so it inflates in appLanguage.
        RefreshCurrentConfiguration(activity, appLanguage, conf);
        activity.startActivity(new Intent(activity, NotesSelectorActivity.class));
    }


    /**
     * Method responsible for activating "Songs' book" feature.
     * @param activity The caller activity from which a new EpubBooksReaderActivity would be called to come back to it.
     */
    public static void openSongsBookActivity(AppCompatActivity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String cloudFeatId = "jw.org";
        if(activity.getResources().getConfiguration().locale.getLanguage().startsWith("ru"))
        {
            // Russian users Special case: We restrict cloud choice of contents only from jworg (default) and isa5417 (isaiah 54:17) public clouds.
            String origHomeCloud = prefs.getString("publicCloudsSettings", "jworg");
            if(origHomeCloud.startsWith("isa"))
            {
                cloudFeatId = "isa5417.com";
            }
        }

        String fileName = getContext().getString(R.string.songsbook_epub_filename);

        File fp = new File(FileIO.getMyAppDirectory(), fileName);
        // A local copy is always preferred over external storage.
        if(fp.exists())
        {
            AsyncLoadHelper.loadEpubSongsFile(activity, fp.getPath());
        }
        else
        {
            boolean useExternalStorage = prefs.getBoolean("useExternalStorageAsDefault", false);
            Uri treeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            if(treeUri == null || !useExternalStorage)
            {
                // Case Nothing has been set for external storage or user chose so, so we target default.
                DialogsLoader.askToDownloadEpubSongsBook(activity, cloudFeatId);
            }
            else
            {
                String appLang = activity.getResources().getConfiguration().locale.getLanguage();

                // Else we verify if Android Framework is capable of finding it.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, treeUri);
                if(pickedDir != null)
                {
                    DocumentFile appDirectory = pickedDir.findFile(FileIO.getMyAppDirectory().getName());
                    if(appDirectory != null && appDirectory.isDirectory())
                    {
                        DocumentFile languageFolder = appDirectory.findFile(appLang);
                        if(languageFolder != null && languageFolder.isDirectory())
                        {
                            // The external lookup mirrors the local layout: tree / app directory /
                            // language / name of the local file's parent folder / file name.
                            DocumentFile songsDirectory = languageFolder.findFile(fp.getParentFile().getName());
                            DocumentFile songsFile = songsDirectory != null ? songsDirectory.findFile(fp.getName()) : null;
                            if(songsFile != null)
                            {
                                Document doc = dranerel.plandroid.plaIO.documentsIO.LoadHelper.getPlaDocumentFromDocumentFile(getContext(), songsFile, "epub", null, null);
                                if(doc != null)
                                {
                                    try
                                    {
                                        // The external epub is copied into a local temp file named
                                        // after the document's short file name. The reader is
                                        // opened even when the copy fails with IOException.
                                        InputStream is = activity.getContentResolver().openInputStream(doc.getDocumentUri());

                                        // Now we must send it to our Copy task
                                        File tmpFnPlaBookDestination =  FileIO.createEmptyLocalTempFile(doc.getBookShortFileName());

                                        FileIO.saveInputStreamToFile(is, tmpFnPlaBookDestination);
                                    }
                                    catch (IOException ex)
                                    {
                                        PlaLogger.appendLog(TAG, ex);
                                    }

                                    Intent intent = new Intent(getContext(), EpubBooksReaderActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
                                    intent.putExtra("selectedDoc", doc);

                                    activity.startActivityForResult(intent, OPEN_SONGS_BOOK);
                                }

                                // This returns once the file is found, even when no document could
                                // be built from it, so no download is offered in that case.
                                return;
                            }
                        }
                    }
                }

                // File not found in external storage, so we propose to download it.
                DialogsLoader.askToDownloadEpubSongsBook(activity, cloudFeatId);
            }
        }
    }


    /**
     * Method responsible for opening the daily text activity of the current year.
     * If the daily text file of the year is missing, we propose to download it.
     * @param activity The caller activity to which we will come back
     */
    public static void openDailyTextActivity(AppCompatActivity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The file name holds the two last digits of the current year.
        Integer currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // substring(2) keeps the last two digits of the four-digit year, and these replace "YY" in
        // the file name template.
        String dailyTextFileName = activity.getString(R.string.dailytext_epub_filename).replace("YY", currentYear.toString().substring(2));
        File dailyTextFile = new File(FileIO.getMyAppDirectory(), dailyTextFileName);

        String cloudFeatId = "jw.org";
        if(activity.getResources().getConfiguration().locale.getLanguage().startsWith("ru"))
        {
            // Russian users Special case: We restrict cloud choice of contents only from jworg (default) and isa5417 (isaiah 54:17) public clouds.
            String origHomeCloud = prefs.getString("publicCloudsSettings", "jworg");
            if(origHomeCloud.startsWith("isa"))
            {
                cloudFeatId = "isa5417.com";
            }
        }

        if(!dailyTextFile.exists())
        {
            boolean useExternalStorage = prefs.getBoolean("useExternalStorageAsDefault", false);
            Uri treeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            if(treeUri == null || !useExternalStorage)
            {
                // Case Nothing has been set for external storage or user chose so, so we target default.
                DialogsLoader.askToDownloadEpubDailyText(activity, cloudFeatId);
                return;
            }

            String appLang = activity.getResources().getConfiguration().locale.getLanguage();

            // Else we verify if Android Framework is capable of finding it.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, treeUri);
            if(pickedDir != null)
            {
                DocumentFile appDirectory = pickedDir.findFile(FileIO.getMyAppDirectory().getName());
                if(appDirectory != null && appDirectory.isDirectory())
                {
                    DocumentFile languageFolder = appDirectory.findFile(appLang);
                    // The download is offered only when the language folder exists and lacks the
                    // file. It is looked up directly in the language folder, not in a subfolder.
                    // In every other external case the activity opens.
                    if(languageFolder != null && languageFolder.isDirectory() && languageFolder.findFile(dailyTextFile.getName()) == null)
                    {
                        DialogsLoader.askToDownloadEpubDailyText(activity, cloudFeatId);
                        return;
                    }
                }
            }
        }

        Intent intent = new Intent(activity, DailyTextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivityForResult(intent, OPEN_DAILY_TEXT);
    }


    /**
     * Method responsible for opening the currently selected Bible group file. This is based on a selectable Bible File used for display.
     * If this file is currently available (downloaded or copied locally by user), we open our Intent corresponding.
     * Otherwise we show the matching download or settings message.
     * @param activity The caller activity
     *
     */
    public static void openScriptureSelectorActivity(AppCompatActivity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The language comes from the current resources configuration, not from the
        // uilanguageslist preference.
        String appLanguage = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();

        // Retrieving the default Bible of the current language.
        String defaultBibleFeature = prefs.getString("default_bible_feature" + appLanguage, PlandroidApp.getDefaultValueForPreference("default_bible_feature", appLanguage));

        String defaultNwtPlaFileName = activity.getString(R.string.defaultnwt_filename);
        File defaultNwtFile = new File(FileIO.getMyAppDirectory(), defaultNwtPlaFileName);

        String defaultBi12PlaFileName = activity.getString(R.string.defaultbi12_filename);
        File defaultBi12File = new File(FileIO.getMyAppDirectory(), defaultBi12PlaFileName);

        String defaultNwtEpubFileName = activity.getString(R.string.defaultnwt_epub_filename);
        File defaultNwtEpubFile = new File(FileIO.getMyAppDirectory(), defaultNwtEpubFileName);

        String cloudFeatId = "jw.org";
        if(appLanguage.startsWith("ru"))
        {
            // Russian users Special case: We restrict cloud choice of contents only from jworg (default) and isa5417 (isaiah 54:17) public clouds.
            String origHomeCloud = prefs.getString("publicCloudsSettings", "jworg");
            if(origHomeCloud.startsWith("isa"))
            {
                cloudFeatId = "isa5417.com";
            }
        }

        // Values ending in "plab" need the nwt plab file, values containing "bi12" need the bi12
        // file, and all others need the nwt epub file.
        if(defaultBibleFeature.endsWith("plab"))
        {
            if(!defaultNwtFile.exists())
            {
                boolean useExternalStorage = prefs.getBoolean("useExternalStorageAsDefault", false);
                Uri treeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
                if(treeUri == null || !useExternalStorage)
                {
                    // Case Nothing has been set for external storage or user chose so, so we target default.
                    if(defaultBi12File.exists() || defaultNwtEpubFile.exists())
                    {
                        DialogsLoader.showChangeSettingsToEpubBibleMessage(activity);
                    }
                    else
                    {
                        DialogsLoader.showPlabNorEpubFilesArePresentMessage(activity, cloudFeatId);
                    }
                    return;
                }
                else
                {
                    String biblesDocSubDirName = getContext().getString(R.string.bibles_directoryname);
                    // getName() keeps only the last segment of bibles_directoryname. That segment
                    // is the folder looked up in external storage.
                    DocumentFile biblesDirectory = DocumentFileIO.getExternalPlaSubDirectory(new File(biblesDocSubDirName).getName());
                    if(biblesDirectory != null)
                    {
                        DocumentFile bibleFile = biblesDirectory.findFile(defaultNwtFile.getName());
                        if(bibleFile == null)
                        {
                            DialogsLoader.showPlabNorEpubFilesArePresentMessage(activity, cloudFeatId);
                            return;
                        }
                    }
                    else
                    {
                        DialogsLoader.showPlabNorEpubFilesArePresentMessage(activity, cloudFeatId);
                        return;
                    }
                }
            }
        }
        else
        {
            if(defaultBibleFeature.contains("bi12"))
            {
                boolean useExternalStorage = prefs.getBoolean("useExternalStorageAsDefault", false);
                Uri treeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
                if(treeUri == null || !useExternalStorage)
                {
                    // Case Nothing has been set for external storage or user chose so, so we target default.
                    if(!defaultBi12File.exists())
                    {
                        if(!defaultNwtFile.exists())
                        {
                            DialogsLoader.askToDownloadEpubBible(activity, cloudFeatId, "bi12");
                        }
                        else
                        {
                            // The plab file exists, so the user can either switch the setting back
                            // to plab or download the epub.
                            DialogsLoader.showChangeSettingsToPlabOrDownloadEpubBibleMessage(activity, cloudFeatId, "bi12");
                        }
                        return;
                    }
                }
                else
                {
                    String biblesDocSubDirName = getContext().getString(R.string.bibles_directoryname);
                    DocumentFile biblesDirectory = DocumentFileIO.getExternalPlaSubDirectory(new File(biblesDocSubDirName).getName());
                    if(biblesDirectory != null)
                    {
                        DocumentFile bibleFile = biblesDirectory.findFile(defaultBi12File.getName());
                        if(bibleFile == null)
                        {
                            DialogsLoader.askToDownloadEpubBible(activity, cloudFeatId, "bi12");
                            return;
                        }
                    }
                }
            }
            else
            {
                boolean useExternalStorage = prefs.getBoolean("useExternalStorageAsDefault", false);
                Uri treeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
                if(treeUri == null || !useExternalStorage)
                {
                    // Case Nothing has been set for external storage or user chose so, so we target default.
                    if(!defaultNwtEpubFile.exists())
                    {
                        if(!defaultNwtFile.exists())
                        {
                            DialogsLoader.askToDownloadEpubBible(activity, cloudFeatId, "nwt13");
                        }
                        else
                        {
                            DialogsLoader.showChangeSettingsToPlabOrDownloadEpubBibleMessage(activity, cloudFeatId, "nwt13");
                        }
                        return;
                    }
                }
                else
                {
                    String biblesDocSubDirName = getContext().getString(R.string.bibles_directoryname);
                    DocumentFile biblesDirectory = DocumentFileIO.getExternalPlaSubDirectory(new File(biblesDocSubDirName).getName());
                    if(biblesDirectory != null)
                    {
                        DocumentFile bibleFile = biblesDirectory.findFile(defaultNwtEpubFile.getName());
                        if(bibleFile == null)
                        {
                            DialogsLoader.askToDownloadEpubBible(activity, cloudFeatId, "nwt13");
                            return;
                        }
                    }
                }
            }
        }

        Intent intent = new Intent(getContext(), ScriptureSelectorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
        activity.startActivityForResult(intent, OPEN_NWT_SCRIPTURE_SEARCH);
    }


    /**
     * Method which refreshes the app configuration when the language to load differs from the current one.
     * @param languageToLoad String code of the language to curate global app conf.
     * @param app_conf The application configuration to update
     */
    public static void RefreshCurrentConfiguration(AppCompatActivity activity, String languageToLoad, Configuration app_conf)
    {
        Locale locale = activity.getBaseContext().getResources().getConfiguration().locale;

        // Nothing happens when the language already matches. Otherwise both the activity's base
        // resources and the application resources get the new locale, and Locale.setDefault
        // changes the default for the whole process.
        if(!locale.getLanguage().equals(languageToLoad))
        {
            locale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(languageToLoad);
            Locale.setDefault(locale);
            app_conf.locale = locale;

            activity.getBaseContext().getResources().updateConfiguration(app_conf, activity.getResources().getDisplayMetrics());
            getContext().getResources().updateConfiguration(app_conf, activity.getResources().getDisplayMetrics());
        }
    }


    /**
     * This method opens the settings activity, directly on the fragment matching the option id if any.
     * @param activity The caller activity.
     * @param optionId The settings option to open, also used as request code.
     */
    public static void openSettingsActivity(AppCompatActivity activity, int optionId)
    {
        // We invoke our SettingsActivity.
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        // optionId also serves as the request code. An id matching none of the four settings
        // constants opens the settings with their headers.
        if(optionId == OPEN_FILES_SETTINGS)
        {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FilesSettingsFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true); // We disable Setting activity Headers.
        }
        else
        {
            if(optionId == OPEN_FEATURES_SETTINGS)
            {
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FeaturesSettingsFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true); // We disable Setting activity Headers.
            }
            else
            {
                if(optionId == OPEN_DATA_SETTINGS)
                {
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DataSettingsFragment.class.getName());
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true); // We disable Setting activity Headers.
                }
                else
                {
                    if(optionId == OPEN_DISPLAY_SETTINGS)
                    {
                        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, UiSettingsFragment.class.getName());
                        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true); // We disable Setting activity Headers.
                    }
                }
            }
        }
        activity.startActivityForResult(intent, optionId);
    }


    /**
     * Access current application's code version.
     * @return The current version code of the app.
     */
    public static int getAppVersion()
    {
        try
        {
            // This is versionCode. A NameNotFoundException for the app's own package is rethrown
            // unchecked.
            return PlandroidApp.getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * We use this one to instantiate a new 'InitSearchBibleBroadcastReceiver' receiver.
     */
    private static void instantiateSearchBibleBroadcastReceiver()
    {
        // Init our Broadcast IntentFilter to receive the Bible search initialization messages.
       IntentFilter initSearchBibleFilter = new IntentFilter("dranerel.plandroid.INIT_BIBLE_SEARCH");
       initSearchBibleFilter.addCategory(Intent.CATEGORY_DEFAULT);
       destroySearchBibleBroadcastReceiverInstance();
       mInitSearchBibleReceiver = new InitSearchBibleBroadcastReceiver();
       // LocalBroadcastManager delivers only within this process. Any receiver from an earlier
       // call is unregistered first, so only the one held in mInitSearchBibleReceiver stays
       // registered until destroySearchBibleBroadcastReceiverInstance.
       LocalBroadcastManager.getInstance(getContext()).registerReceiver(mInitSearchBibleReceiver, initSearchBibleFilter);
    }


    /**
     * We use this one to destroy the 'InitSearchBibleBroadcastReceiver' receiver's instance.
     */
    public static void destroySearchBibleBroadcastReceiverInstance()
    {
        if(mInitSearchBibleReceiver != null)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mInitSearchBibleReceiver);
            mInitSearchBibleReceiver = null;
        }
    }


    /**
     * This method starts Bible search feature preparation service, and informs the user about it.
     * @param context The context for Dialog display scaling.
     * @param mBibleBook A valid current Bible Book instance to be processed.
     * @param ref A valid current Scripture Reference instance to operate on.
     */
    public static void startSearchableBibleInitializationService(Context context, BibleBook mBibleBook, ScriptureReference ref)
    {
        // We register the receiver of the service's messages first.
        instantiateSearchBibleBroadcastReceiver();

        // We start the service preparing the searchable Bible.
        Intent serviceIntent = new Intent(context, InitSearchableBibleService.class);
        serviceIntent.putExtra("bibleBook", mBibleBook);
        serviceIntent.putExtra("scripRef", ref);
        // The caller's simple class name is passed, so the context given must be the calling
        // component itself rather than the application context.
        serviceIntent.putExtra("activityName", context.getClass().getSimpleName());
        context.startService(serviceIntent);

        int res_id = getThemedResId(context.getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder initSearchAlertBuilder =  new AlertDialog.Builder(context, res_id);
        initSearchAlertBuilder.setTitle(context.getString(R.string.bible_search_capabilities_title));
        initSearchAlertBuilder.setIcon(R.drawable.ic_launcher_plandroid);
        initSearchAlertBuilder.setMessage(R.string.bible_search_capabilities_init_message);
        initSearchAlertBuilder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        initSearchAlertBuilder.create().show();
    }


    /**
     * Makes possible to redo tutorial on demend if user wants again.
     */
    public static void redoFirstTimeTutorial()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("showFirstTimeTutoAgain",true);
        // commit() stores the flag synchronously, before the activity that reads it is started.
        spe.commit();
        Intent intentt = new Intent(getContext(), PLAndroidActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the start is made from the Application
        // context.
        intentt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PlandroidApp.getContext().startActivity(intentt);
    }


    /**
     * This method retrives a string value from application's strings' resources.
     * @param name A gring representing the resource's name as it was first generated by the application
     * @return A string (contextualized) the value corresponding to that resource's name asked for.
     */
    public static String getResourceStringByName(String name)
    {
        int id = PlandroidApp.getContext().getResources().getIdentifier(name, "string", PlandroidApp.getContext().getApplicationInfo().packageName);
        // getIdentifier returns 0 when no string resource has that name.
        if (id == 0)
        {
            throw new IllegalArgumentException(TAG + " \r\ngetResourceStringByName(), No resource string found with name " + name);
        }
        return PlandroidApp.getContext().getString(id);
    }


    public static void addPrintJobToList(PrintJob pj)
    {
        mPrintJobs.add(pj);
    }


    /**
     * This method verifies if some events should trigger their corresponding jobs according to a time threshold factor.
     * We compare the actual system time with the last time the same job was programmed, retrieved from SharedPreferences.
     */
    public static void verifyCurrentAppAlarms()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Daily Text notifications implementation refresh.
        verifyDailyTextNotificationsService(prefs);
        // End Daily Text verifications
    }


    /**
     * Method that verifies daily text service with regards to its state in preferences and set the right sequence.
     * @param prefs The SharedPreferences value of the app. There we will be able to retrieve the value of the current alarm,
     *              and through regard to current system time, restart service as desired if needed.
     */
    private static void verifyDailyTextNotificationsService(SharedPreferences prefs)
    {
        // When user made a choice to disable notifications, we must not program system events.
        // WARNING: Observe the difference between system Notifications and app Internal Notifications (in_notifs)
        boolean isAppInternalNotificationsChecked = prefs.getBoolean( "in_notifs", true);

        // Now if user proceeded to disable Daily Text notifications manually, we should also guard to program anything.
        boolean isCheckedDTNotifs = prefs.getBoolean( "dt_notifs", true);

        // Both switches default to true, so on a fresh install both count as enabled until the
        // user turns one off.
        if(isAppInternalNotificationsChecked && isCheckedDTNotifs)
        {
            // A missing alarm is read as 0 milliseconds and compared like any other stored time.
            long sdtAlarm =  prefs.getLong("dt_notif_alarm", 0);
            Calendar storedDtAlarm = Calendar.getInstance();
            storedDtAlarm.setTimeInMillis(sdtAlarm);
            int storedDayOfYear = storedDtAlarm.get(Calendar.DAY_OF_YEAR);
            int storedHour = storedDtAlarm.get(Calendar.HOUR_OF_DAY);
            int storedMinute = storedDtAlarm.get(Calendar.MINUTE);
            int storedYear = storedDtAlarm.get(Calendar.YEAR);

            Calendar now = Calendar.getInstance();
            int dayOfYearNow = now.get(Calendar.DAY_OF_YEAR);
            int currentHour = now.get(Calendar.HOUR_OF_DAY);
            int currentMinute = now.get(Calendar.MINUTE);
            int yearNow = now.get(Calendar.YEAR);

            // We then go to check if we should launch or restart the service now.
            // Normallly when we get past the last stored time (already elapsed), we have to fire service.
            if(yearNow > storedYear ||
               (yearNow == storedYear && (dayOfYearNow > storedDayOfYear ||
               (dayOfYearNow == storedDayOfYear && currentHour > storedHour) ||
               (dayOfYearNow == storedDayOfYear && currentHour == storedHour && currentMinute > storedMinute))))
            {
                Bundle extras = new Bundle();
                extras.putBoolean("calledFromSettings", true);
                PlandroidApp.startDailyTextNotificationService(PlandroidApp.getContext(), extras);
            }
        }
    }


    /**
     * Our central starting entry point for Daily Text notifications service.
     * @param callerContext The context starting the service.
     * @param bundle the data/parameters of the call, comming from the application.
     */
    public static void startDailyTextNotificationService(Context callerContext, Bundle bundle)
    {
        // We start our service using Intent.
        Intent serviceIntent = new Intent(callerContext, DailyTextNotificationService.class);

        if (bundle != null)
        {
            serviceIntent.putExtras(bundle);
        }

        // From Android Oreo on, we start a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            callerContext.startForegroundService(serviceIntent);
        }
        else // Then we have to start the service normally.
        {
            callerContext.startService(serviceIntent);
        }
    }


    /**
     * Retrieves a user string preference.
     * @param key The preference settings key
     * @return The preference value, or "Empty" when it is not set.
     */
    public static String getUserStringPreference(String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // "Empty" is returned for missing keys, so a stored value of "Empty" cannot be told apart
        // from an unset one.
        return prefs.getString(key, "Empty");
    }


    /**
     * Used to set short setting settings.
     * @param key The name of the preference
     * @param value The value of the preference.
     */
    public static void setUserStringPreference(String key, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString(key, value);
        spe.commit();
    }


    /**
     * This is a default localized resource for our preference values.
     * @param key The preference settings key
     * @param desiredLanguage The language of the resources to use, or null for the current one.
     * @return The first epub Bible value for a default Bible key ("plab" if none), null for any other key.
     */
    public static String getDefaultValueForPreference(String key, String desiredLanguage)
    {
        String value = null;

        // A copy of the configuration is changed, so the app's own resources keep their locale.
        Configuration aspectConfig = new Configuration(getContext().getResources().getConfiguration());

        // With a null desiredLanguage, or one equal to the current language, the current locale is
        // kept.
        if(desiredLanguage != null)
        {
            if(!aspectConfig.locale.getLanguage().equals(desiredLanguage))
            {
                aspectConfig.locale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(desiredLanguage);
            }
        }

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // A separate Resources object built on that copy reads the string array in the desired
        // language without touching the app configuration.
        Resources resources = new Resources(getContext().getAssets(), metrics, aspectConfig);

        // Any key not starting with "default_bible_feature" returns null.
        if(key.startsWith("default_bible_feature"))
        {
            String[] itemsArray = resources.getStringArray(R.array.default_bible_feature_values);

            // The first entry ending in ".epub" wins, so array order decides the default Bible.
            for(String temp : itemsArray)
            {
                if(temp.endsWith(".epub"))
                {
                    value = temp;
                    break;
                }
            }

            if(value == null)
            {
                // Then we have to fall with plab.
                value = "plab";
            }
        }

        return value;
    }


    /**
     * Getter of the application global field. To be used when no Instance would be available.
     * @return The main application instance field value.
     */
    public static Context getContext()
    {
        // Before onCreate has set mApp, this throws NullPointerException.
        return mApp.getApplicationContext();
    }


    /**
     * Every static helper reaches the app through mApp, so none of them may run before onCreate
     * has called this.
     */
    private static synchronized void initApp(Application app, SharedPreferences prefs)
    {
        mApp = app;
        // Retrieving application settings options from Shared Preferences.
        LOG_ERRORS = prefs.getBoolean("enableLogAndSubmission", true);

        // Initializing reading marks lists.
        mReadingTraceList = new ArrayList<>();
        mScriptureReferenceMarksList = new ArrayList<>();
    }


    /**
     * Process files open epub
     */
    public static void openEpubContentFromFile(PLAndroidActivity activity, File fileToOpen)
    {
        // We open asynchronously the epub file
        AsyncLoadHelper.loadEpubFromFile(activity, fileToOpen.getPath());
    }


    /**
     * Process files open epub
     */
    public static void openEpubContentFromFile(TemplateActivity activity, File fileToOpen)
    {
        // We open asynchronously the epub file
        AsyncLoadHelper.loadEpubFromFile(activity, fileToOpen.getPath());
    }


    /**
     * Process files open pdf
     */
    public static void openPdfContentFromFile(Context callerContext, File filetoOpen)
    {
        try
        {
            // A file that does not exist is silently ignored.
            if (filetoOpen.exists())
            {
                // The authority must match the FileProvider declared in the manifest, and the file
                // must lie under one of its configured paths.
                Uri uri = FileProvider.getUriForFile(PlandroidApp.getContext(), "dranerel.plandroid.fileprovider", filetoOpen);

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setDataAndType(uri, "application/pdf");
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if(IntentHelper.deviceHasHandlersForIntent(viewIntent))
                {
                    callerContext.startActivity(viewIntent);
                }
                else
                {
                    Toast.makeText(PlandroidApp.getContext(), callerContext.getString(R.string.no_activity_for_content), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch(Exception e)
        {
            PlaLogger.appendLog(TAG, e);
            Toast.makeText(callerContext, "Exception processing external pdf file call.\r\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Process files open plab
     */
    public static void openPlabContentFromFile(FragmentActivity activity, PlabFile plabFile)
    {
        BibleFileInfo bfi = BibleIO.getBibleFileInfoFromPlab(plabFile, plabFile.getLanguageCode());
        // When no Bible info can be read from the file, nothing is opened.
        if(bfi != null)
        {
            BibleIO.LoadOtherAsMainBible(activity, bfi);

            // We open a new activity to display contents of loaded Bible.
            Intent intent = new Intent(activity, ScriptureSelectorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // We want only one opening of this activity each time from the settings, so we use SINGLE_TOP.
            intent.putExtra("requestedBibleFilePath", bfi.getBibleFilePath());
            activity.startActivity(intent);
        }
    }


    /**
     * Process files open plar
     */
    public static void openPlarContentFromFile(FragmentActivity activity, PlarFile plarFile)
    {
        PlarYear parentYear = ReleasesLoadHelper.getParentYearsListForFile(plarFile);

        String releaseType = "";
        String pubCode = plarFile.getPubCode();

        // Any code starting with "w" opens watchtowers, while "g" and "km" must match exactly.
        // Other codes open nothing.
        if(pubCode.startsWith("w"))
        {
            releaseType = "watchtowers";
        }
        else if("g".equals(pubCode))
        {
            releaseType = "awakes";
        }
        else if("km".equals(pubCode))
        {
            releaseType = "kms";
        }

        if(parentYear != null && !"".equals(releaseType))
        {
            // We open a new activity to display contents of loaded Plar.
            Intent intent = new Intent(activity, ReleasesSelectorActivity.class);
            intent.putExtra("releaseType", releaseType);
            intent.putExtra("pubCode",pubCode);
            intent.putExtra("referencedYear", parentYear);
            activity.startActivity(intent);
        }
    }


    /**
     * Process files open plax
     */
    public static void openPlaxContentFromFile(FragmentActivity activity, File filetoOpen)
    {
        try
        {
            String bfname = filetoOpen.getName();
            // The last line of a plax file must carry the "###INDEXATION###=" marker. Any other
            // last line makes this method do nothing at all.
            String lastLine = FileIO.getFileLastLines(filetoOpen, 1);

            if(lastLine.contains("###INDEXATION###="))
            {
                // Everything after the first '=' on that last line is parsed as a character
                // offset, so "###INDEXATION###=1200" gives 1200. A tail that is not a number
                // throws NumberFormatException, which the catch below turns into a log entry and a
                // toast.
                String startIndexPosString = lastLine.substring(lastLine.indexOf("=") + 1, lastLine.length());

                int indexPosition = Integer.parseInt(startIndexPosString);

                // Only 300 characters are read from the offset, so both the bname and type
                // attributes must start inside that window to be found.
                String bookHeader = FileIO.getContents(filetoOpen, indexPosition, 300, "utf-8");

                // Testing for greater than 0 rather than not -1 also rejects a header whose very
                // first characters are one of the attributes.
                if(bookHeader.indexOf("bname=\"") > 0 && bookHeader.indexOf("type=\"") > 0)
                {
                    // Dropping the last 5 characters removes ".plax", so "abc.plax" gives the book
                    // id "abc".
                    Book b = new Book(bfname.substring(0, bfname.length() - 5), bfname, "plax");
                    b.setBookFilePath(filetoOpen.getPath());
                    b.setBookShortFileName(bfname);
                    b.setPlaxIndexPosition(indexPosition);

                    // 6 is the length of `type="`, so ptyp points at the first character of the
                    // value.
                    int ptyp = bookHeader.indexOf("type=\"") + 6;

                    // The value runs up to the next double quote after ptyp, so `type="bk"` gives
                    // "bk".
                    b.setPlaxPubType(bookHeader.substring(ptyp, bookHeader.indexOf("\"", ptyp + 1)));

                    // 7 is the length of `bname="`, so startPos points at the first character of
                    // the title.
                    int startPos = (bookHeader.indexOf("bname=\"") + 7);
                    // When the closing quote does not come after the first title character, the
                    // short file name is used as the title. Otherwise the title is HTML-decoded,
                    // so entities in the header display as text.
                    if(bookHeader.indexOf("\"", startPos + 1) > startPos + 1)
                    {
                        b.setBookTitle(Html.fromHtml(bookHeader.substring(startPos, bookHeader.indexOf("\"", startPos + 1))).toString());
                    }
                    else
                    {
                        b.setBookTitle(b.getBookShortFileName());
                    }

                    int idxPos = b.getPlaxIndexPosition();
                    // Indexation processing
                    String indexation = FileIO.getContents(filetoOpen, idxPos, "utf-8");
                    int bodyintx = indexation.indexOf("<");

                    b.setChaptersList(dranerel.plandroid.plaIO.booksIO.LoadHelper.ParseChaptersListIndex(indexation.substring(bodyintx, indexation.indexOf("###INDEXATION"))));

                    Intent intent = new Intent(activity, PlaxFilesReaderActivity.class);
                    intent.putExtra("pubType", "books");
                    intent.putExtra("selectedBook", b);
                    activity.startActivity(intent);
                }
            }
        }
        catch(Exception e)
        {
            PlaLogger.appendLog(TAG, e);
            Toast.makeText(activity, "Exception processing external plax call \r\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onCreate()
    {

        // StrictMode is configured before super.onCreate(), so it also covers disk and network
        // access made while the rest of this method runs.
        if(BuildConfig.DEBUG_MODE)
        {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }
        super.onCreate();

        // Setup handler for uncaught exceptions.
        // We must do it early enough, so we use it to process an eventual error of the very first run.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                handleUncaughtException(thread, e);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // We initialize current application's unique object Instance.
        initApp(this, prefs);

        LocalizationHelper.initialize(getContext());

        // We check if we must reset our preferences to factory default ones.
        if(userPreferencesAreEmpty(prefs))
        {
            setPreferencesDefaults(prefs);
        }

        // Removing previous PlAndroid log file whenever a new App starts up.
        PlaLogger.erasePreviousPlaLogFile(this);

        // Initial log entry with necessary informations about current user's device.
        String preambule = "PLA App code version: "+getAppVersion()+"\r\n<br>\r\n" +
                "Device language: " + Locale.getDefault().getLanguage() + "\r\n<br>\r\n" +
                "Device manufacturer: "+Build.MANUFACTURER+"\r\n<br>\r\n" +
                "Device model: "+Build.MODEL+"\r\n<br>\r\n" +
                "Device's Android version: "+String.valueOf(Build.VERSION.SDK_INT);

        PlaLogger.appendLog(TAG, "<p class='infoMsg'>", preambule);

        // Setting or restoring current theme
        String currentTheme = prefs.getString("themeSettings", "light");
        applyPreferedTheme(currentTheme);

        // Here a missing language falls back to "en", whereas getCurrentBibleBitmapId and
        // loadFeaturesList fall back to "xx".
        String userPrefferedLanguage = prefs.getString("uilanguageslist", "en");

        // Retrieving Shortcuts and reading marks from db based on language.
        DataIO.initializeDataSources(getContext());
        DataIO.retrieveAllReadingTracesFromDb();
        DataIO.retrieveAllShortcutsFromDb(userPrefferedLanguage);

        DataIO.retrieveAllBibleRefsFromDb("oneWeek");
    }


    /**
     * Special case to handle uncaught exceptions.
     * The error is written to our app log, the log submission is proposed if enabled, then the process is shut down.
     * @param thread The current (caller) thread
     * @param e The throwable
     */
    public void handleUncaughtException(Thread thread, Throwable e)
    {
        StringBuilder reportBuilder = new StringBuilder();
        reportBuilder.append(e.toString());
        reportBuilder.append("\r\n<br/>");

        StackTraceElement[] arr = e.getStackTrace();

        // These are the frames of the crashing thread at the moment the handler runs, printed as
        // SimpleClassName.method():line. They come before the throwable's own frames.
        StackTraceElement[] otherReasonsToConsider = thread.getStackTrace();
        if(otherReasonsToConsider != null && otherReasonsToConsider.length > 0)
        {
            for (int i = 0; i <= (otherReasonsToConsider.length - 1); i++)
            {
                StackTraceElement element = otherReasonsToConsider[i];
                String classNameString = element.getClassName();
                reportBuilder.append(classNameString.substring(classNameString.lastIndexOf(".") + 1));
                reportBuilder.append(".");
                reportBuilder.append(element.getMethodName());
                reportBuilder.append("():");
                reportBuilder.append(element.getLineNumber());
                reportBuilder.append("\n<br/>");
            }
        }

        if(arr != null && arr.length > 0)
        {
            for(int i=0; i<=(arr.length-1); i++)
            {
                reportBuilder.append(arr[i].toString());
                reportBuilder.append("\r\n<br/>");
            }
        }

        if(e.getCause() != null)
        {
            reportBuilder.append("Exception Cause:");
            reportBuilder.append(e.getCause().toString());
            reportBuilder.append("\r\n<br/>");
        }

        reportBuilder.append(e.toString());
        reportBuilder.append("\r\n<br/>");

        // Writing in our app log.
        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", reportBuilder.toString());

        // Write stack trace to string writer using our printStackTrace system.
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String errorAsString = stringWriter.toString();
        // Writing in our app log.
        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", errorAsString);

        // LOG_ERRORS is read once in initApp, so changing the preference takes effect only at the
        // next process start.
        if(LOG_ERRORS)
        {
            // Started at once from any thread: a runnable posted to the main looper would never
            // run, since the process exits just below.
            invokeSendLogActivity();
        }

        // Force kills the application.
        System.exit(1);
    }


    /**
     * simple function to check this method is called when running in the UI thread.
     * @return True if invoked in the UI thread, false if otherwise.
     */
    public boolean isUIThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    /**
     * Opens the send log activity.
     * Requests received less than 3 seconds after the previous one are ignored.
     */
    private void invokeSendLogActivity()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.this);

        long sendLogRequestTime = prefs.getLong("logSubmissionRequestTime", 0);

        // Commits less than 3000 ms (3 s) after the stored stamp are ignored. For example, with a
        // stamp at 10 000 ms, a call at 12 500 ms does nothing and a call at 13 001 ms opens the
        // screen.
        if(System.currentTimeMillis() > sendLogRequestTime + 3000) // 3seconds between two call of this method.
        {
            SharedPreferences.Editor spe = prefs.edit();
            spe.putLong("logSubmissionRequestTime", System.currentTimeMillis());
            // commit() writes synchronously, so the new stamp is on disk before the activity
            // starts. A second crash in the same window therefore sees it.
            spe.commit();

            Intent errActivity = new Intent();
            // The target is resolved by action name only, so some activity must declare
            // "dranerel.plandroid.SEND_LOG" in the manifest.
            errActivity.setAction("dranerel.plandroid.SEND_LOG");
            // Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK.
            errActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errActivity);
        }
    }


    /**
     * Use it to initialize preferences that are still set by default. This is usefull for launches.
     * @param prefs the SharedPreferences collection
     */
    private void setPreferencesDefaults(SharedPreferences prefs)
    {
        SharedPreferences.Editor spe = prefs.edit();

        // Setting devicd current user's default language code to our global preference value (ONLY if this language is supported by PLA)
        String defaultLanguage = "en";
        // The device language is kept only when it exactly matches an entry of ui_languagesvalues.
        // Otherwise "en" is used.
        String currentLang = getResources().getConfiguration().locale.getLanguage();
        String[] valuesList = getContext().getResources().getStringArray(R.array.ui_languagesvalues);
        for (String languageCode : valuesList)
        {
            if(currentLang.equals(languageCode))
            {
                defaultLanguage = languageCode;
                break;
            }
        }

        spe.putString("uilanguageslist", defaultLanguage);
        spe.putString("hmenutypelist", "grid");
        spe.putString("themeSettings", "light");
        spe.putString("ScreenOrientation", "4");

        // We manage paralel preference Bible value to default language ONLY if this language is supported by PLA, otherwise we fall to english locale.
        String def_samplebible_filename = getDefaultValueForPreference("default_bible_feature", null);
        spe.putString("default_bible_feature", def_samplebible_filename);
        spe.putString("default_bible_feature" + defaultLanguage, def_samplebible_filename);

        // 'Russian users Special case': We restrict cloud choice of contents only from jworg (default) and isa5417 (isaiah 54:17) public clouds.
        if(defaultLanguage.startsWith("ru"))
        {
            spe.putString("publicCloudsSettings", "jworg");
            spe.putBoolean("showDefaultPublicCloudOnly", false);
        }
        // End of special case

        // Then we commit all changes.
        spe.commit();
    }


    private boolean userPreferencesAreEmpty(SharedPreferences prefs)
    {
        // "none" serves as the absent marker, so preferences count as empty until uilanguageslist
        // has been written.
        return "none".equals(prefs.getString("uilanguageslist", "none"));
    }


    /**
     * Takes any input and returns the screen's current orientation value.
     * @param activity The instance of current activity whose request the orientation value.
     * @return int Returns the current screen orientation, based on screen's width and height.
     */
    public int getDeviceCurrentScreenOrientation(Activity activity)
    {

        // First retrieve device's current rotation. This int can be compared through constants Surface.ROTATION_*.
        int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // Normalize rotation values to get the same meaning between phones and tablets.
        // we determine what length is bigger between screen width and height and normalize rotation value according to it.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // On devices whose long side is vertical at rotation 0 or 180, or horizontal at 90 or 270,
        // rotations map directly to orientations.
        if ((currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180) && height > width ||
                (currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) && width > height)
        {
            switch(currentRotation)
            {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                default:
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Unknown screen orientation. Defaulting to portrait.");
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else
        {
            // On the other devices every mapping is shifted by a quarter turn. Rotation 0 is
            // landscape, 90 is reverse portrait, 180 is reverse landscape and 270 is portrait.
            switch(currentRotation)
            {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                default:
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Unknown screen orientation. Defaulting to landscape.");
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }
}
