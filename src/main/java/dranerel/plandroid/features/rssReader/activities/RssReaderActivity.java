/*
 * Shows RSS feeds either as a pager of magazines or as a pager of channels, picking the layout
 * from a stored boolean preference, and starts downloads of the files the feed items link to. On
 * create it reuses the channel list and magazine map held by PlandroidApp, or, when none is held
 * or the intent asks for a reload, adds a headless loader fragment built from a fixed list of feed
 * parameters. onPostExecute stores the loaded data back in PlandroidApp, shows the pager for the
 * current mode and removes the loader, so a later refresh can add a new one. Pager fragments
 * report the selected page through listener callbacks; those positions are kept in instance state
 * and passed to the next pager created. Download requests are mapped to a target subfolder by
 * section and type, and the message of a finished download decides which folder the Downloads menu
 * item opens.
 */
package dranerel.plandroid.features.rssReader.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import dranerel.plandroid.ErrorFragment;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.asyncDownloaders.DownloadResult;
import dranerel.plandroid.asyncDownloaders.MultipleFilesDownloaderFragment;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.RssChannel;
import dranerel.plandroid.features.rssReader.RssItem;
import dranerel.plandroid.features.rssReader.fragments.ChannelsPagerFragment;
import dranerel.plandroid.features.rssReader.fragments.MagazinesListFragment;
import dranerel.plandroid.features.rssReader.fragments.MagazinesPagerFragment;
import dranerel.plandroid.features.rssReader.fragments.RssChannelFragment;
import dranerel.plandroid.features.rssReader.fragments.RssItemsDialogFragment;
import dranerel.plandroid.features.rssReader.fragments.RssPostsLoaderTaskFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.rssIO.LoadRssAsyncTaskResult;
import dranerel.plandroid.plaIO.rssIO.LoadRssPostsAsyncParam;

/*Activity for the RSS Reading functionality*/
public class RssReaderActivity extends TemplateActivity implements
        RssChannelFragment.OnRssItemSelectedListener,
        MagazinesListFragment.OnDownloadRequestListener,
        RssItemsDialogFragment.OnRssSubItemSelectedListener,
        RssItemsDialogFragment.OnDownloadAllItemsSelectedListener,
        ChannelsPagerFragment.OnRssChannelSelectedListener,
        MagazinesPagerFragment.OnRssMagazineSelectedListener {

    /**
     * Headless loader fragment; it is looked up again by its tag before use, because the instance
     * attached to the FragmentManager can differ from the one stored here.
     */
    private RssPostsLoaderTaskFragment myRssPostsLoaderTaskFragment;
    /**
     * Replaced in onCreate by the app-wide list, which can be null until a load has succeeded.
     */
    private ArrayList<RssChannel> channelsList = new ArrayList<RssChannel>();
    private HashMap<String, ArrayList<JwMagazine>> magazinesMap;
    /**
     * Set only by loadChannelsPagerView; onPostExecute checks it, together with magPagerFrm, to
     * tell whether any pager has been shown in this instance.
     */
    private ChannelsPagerFragment channelsPagerFrm;
    private MagazinesPagerFragment magPagerFrm;
    /**
     * True selects the magazines pager, false the channels pager; the stored value defaults to
     * true.
     */
    private boolean isMagazineModeView;
    /**
     * Page indices restored from saved state, updated by the pager callbacks and passed to the
     * next pager created, so it reopens on the last selected page.
     */
    private int currentChannelPosition;
    private int currentMagPosition;
    /**
     * Null until a download in this instance succeeds; openDownloadsFolder then falls back to the
     * general downloads folder.
     */
    private String lastDownloadType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getPrefs();
        isMagazineModeView = prefs.getBoolean("isMagazineModeView", true);
        channelsList = PlandroidApp.getRssChannelsList();
        magazinesMap = PlandroidApp.getMagazinesMap();

        //Intent passed params
        Intent iLastIntent = getIntent();
        // A missing extra counts as false; true forces a network load even when the app already
        // holds data.
        boolean reloadFeeds = iLastIntent.getBooleanExtra("reloadFeeds", false);
        // On a first launch the bundle is null and both positions stay 0, so the pager opens on
        // its first page.
        if (savedInstanceState != null) {
            currentChannelPosition = savedInstanceState.getInt("currentChannelPosition");
            currentMagPosition = savedInstanceState.getInt("currentMagPosition");
        }

        //Load the feeds if nothing was loaded before or a reload is requested, otherwise show the loaded ones
        if ( channelsList == null || channelsList.size() == 0 || reloadFeeds ) {
            // Without a network no loader is started; the user gets a toast plus an error screen
            // in the content frame.
            if (!FileIO.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.inactive_network_connection), Toast.LENGTH_LONG).show();
                loadCustomErrorFragment(getString(R.string.inactive_network_connection));
            }
            else {
                try {
                    // activateRefresh is false for this first load, while the refresh menu item
                    // passes true.
                    loadRssPostsListAsync(createListOfChanelsToLoad(PlandroidApp.getContext().getResources().getConfiguration().locale),false);
                } catch (Exception e) {
                    // Any exception raised while building the list or adding the loader is shown
                    // as its toString text in both a toast and the error fragment.
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                    loadCustomErrorFragment(e.toString());
                }
            }
        }
        else {
            // Data loaded earlier is shown straight away, with no network access.
            if (isMagazineModeView) {
                loadMagazinesPagerView(magazinesMap);
            } else {
                loadChannelsPagerView(channelsList);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the RSS feeds menu items
        getMenuInflater().inflate(R.menu.rss_feeds_menu, menu);
        // Returning true keeps the inflated menu visible.
        return true;
    }

    /*Create the list of all feed links to be loaded*/
    private ArrayList<LoadRssPostsAsyncParam> createListOfChanelsToLoad(Locale loc) {
        // The channel type in each entry identifies the feed format: web items for news, then
        // epub, pdf, mp3 and aac, repeated for every magazine group. Each group name must stay
        // unique because it names its feed.
        ArrayList<LoadRssPostsAsyncParam> result = new ArrayList<LoadRssPostsAsyncParam>();
        // Both locals are overwritten before each add, so every entry takes the pair set on its
        // own line.
        String feedLink;
        String magGroupName;

        //News Feeds types
        magGroupName = "news";
        feedLink = getString(R.string.jw_news_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.WEBITEMS, feedLink));

        //Watchtower Feeds
        magGroupName = "w-epub"; feedLink = getString(R.string.w_epub_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.EPUBITEMS, feedLink));
        magGroupName = "w-pdf"; feedLink = getString(R.string.w_pdf_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.PDFITEMS, feedLink));
        magGroupName = "w-mp3"; feedLink = getString(R.string.w_mp3_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.MP3ITEMS, feedLink));
        magGroupName = "w-aac"; feedLink = getString(R.string.w_aac_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.AACITEMS, feedLink));

        //Study Watchtower Feeds
        magGroupName = "ws-epub"; feedLink = getString(R.string.ws_epub_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.EPUBITEMS, feedLink));
        magGroupName = "ws-pdf"; feedLink = getString(R.string.ws_pdf_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.PDFITEMS, feedLink));
        magGroupName = "ws-mp3"; feedLink = getString(R.string.ws_mp3_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.MP3ITEMS, feedLink));
        magGroupName = "ws-aac"; feedLink = getString(R.string.ws_aac_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.AACITEMS, feedLink));

        //Public Watchtower Feeds
        magGroupName = "wp-epub"; feedLink = getString(R.string.wp_epub_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.EPUBITEMS, feedLink));
        magGroupName = "wp-pdf"; feedLink = getString(R.string.wp_pdf_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.PDFITEMS, feedLink));
        magGroupName = "wp-mp3"; feedLink = getString(R.string.wp_mp3_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.MP3ITEMS, feedLink));
        magGroupName = "wp-aac"; feedLink = getString(R.string.wp_aac_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.AACITEMS, feedLink));

        //Awake Feeds
        magGroupName = "g-epub"; feedLink = getString(R.string.g_epub_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.EPUBITEMS, feedLink));
        magGroupName = "g-pdf"; feedLink = getString(R.string.g_pdf_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.PDFITEMS, feedLink));
        magGroupName = "g-mp3"; feedLink = getString(R.string.g_mp3_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.MP3ITEMS, feedLink));
        magGroupName = "g-aac"; feedLink = getString(R.string.g_aac_link);
        result.add(new LoadRssPostsAsyncParam(magGroupName, RssChannel.AACITEMS, feedLink));

        // The result holds 17 entries: the news feed first, then four magazine groups of four
        // formats each, in the order added.
        return result;
    }

    /*Loads the Custom error fragment in the screen*/
    private void loadCustomErrorFragment(String pErrorMessage) {
        ErrorFragment errorFrm = ErrorFragment.newInstance(pErrorMessage);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever the content frame holds, including a pager, so the error screen
        // is the only content shown.
        ft.replace(R.id.content_frame, errorFrm);
        ft.commit();
    }

    /*Load the Channels Pager View*/
    private void loadChannelsPagerView(ArrayList<RssChannel> pChannelsList) {
        // The field keeps this pager so onPostExecute knows content is on screen and keeps it
        // after a failed refresh.
        channelsPagerFrm = ChannelsPagerFragment.newInstance(pChannelsList
                                                            , currentChannelPosition);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The animations must be set before replace so they apply to this transaction.
        ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
        ft.replace(R.id.content_frame, channelsPagerFrm);
        ft.commit();
    }

    /*Load the Magazines Pager View*/
    private void loadMagazinesPagerView(HashMap<String, ArrayList<JwMagazine>> pMagazinesMap) {
        magPagerFrm = MagazinesPagerFragment.newInstance(pMagazinesMap, currentMagPosition);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
        ft.replace(R.id.content_frame, magPagerFrm);
        ft.commit();
    }

    /*Asynchronously load the specific RSS posts provided and activate refresh*/
    public void loadRssPostsListAsync(ArrayList<LoadRssPostsAsyncParam> pLoadRssPostsAsyncParams, boolean activateRefresh) {
        FragmentManager fm = getSupportFragmentManager();
        // Check to see if we have retained the worker fragment.
        myRssPostsLoaderTaskFragment = (RssPostsLoaderTaskFragment)fm.findFragmentByTag("RssPostsLoaderTaskFragmentTag");
        // If not retained, we instantiate it.
        if (myRssPostsLoaderTaskFragment == null) {
            myRssPostsLoaderTaskFragment = RssPostsLoaderTaskFragment.newInstance(pLoadRssPostsAsyncParams, activateRefresh);
            // Added without a container view, so the fragment does background work only and draws
            // nothing.
            fm.beginTransaction().add(myRssPostsLoaderTaskFragment, "RssPostsLoaderTaskFragmentTag").commit();
        }
    }

    /*RssChannelFragment interface*/
    @Override
    public void onRssItemSelected(RssItem item) {
        // "unknown" matches neither "watchtower" nor "awake", so the target folder is chosen by
        // file type alone.
        onRssItemSelected( item, "unknown");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press acts; repeats of a held key fall through to the default
                // handling.
                if (event.getRepeatCount() == 0) {
                    // The caller receives RESULT_CANCELED with an empty intent.
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                    return true;
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    /*Handle the option menu items on tap*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        switch (id) {
            case R.id.refreshFeedItem: {
                // Passing true marks this as a refresh; it has no effect while the previous loader
                // is still attached.
                loadRssPostsListAsync(createListOfChanelsToLoad(PlandroidApp.getContext().getResources().getConfiguration().locale),true);
                return true;
            }
            case R.id.showDownloadFolder: {
                // The type may be null here, which opens the general downloads folder.
                openDownloadsFolder(lastDownloadType);
                return true;
            }
            case R.id.changeRssLayout: {
                // Reads the current mode and stores its negation; for example, true is rewritten
                // as false, so the next start shows the channels pager.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
                isMagazineModeView = prefs.getBoolean("isMagazineModeView", true);
                if (isMagazineModeView) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isMagazineModeView", false);
                    // commit writes synchronously, so the activity started below already reads the
                    // new value.
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isMagazineModeView", true);
                    editor.commit();
                }
                // The new intent carries no extras, so reloadFeeds is false and the data held by
                // PlandroidApp is shown without reloading; both pager positions restart at 0.
                Intent intent = new Intent(this.getBaseContext(), RssReaderActivity.class);
                // Calling overridePendingTransition(0, 0) around finish suppresses the exit and
                // entry animations of the restart.
                this.overridePendingTransition(0, 0);
                this.finish();
                this.overridePendingTransition(0, 0);
                this.startActivity(intent);
                return true;
            }
            default: {
                // False lets other handlers process items this activity does not know.
                return false;
            }
        }
    }

    @Override
    protected void onPause() {
        if (rssFeedsListDialog != null) {
            rssFeedsListDialog.dismiss();
        }
        super.onPause();
    }

    /*Handler after the RSS feeds have been loaded*/
    @Override
    public void onPostExecute(String pAsyncTaskTag, LoadRssAsyncTaskResult pResultContainer) {
        super.onPostExecute(pAsyncTaskTag, pResultContainer);
        // On success the data goes into PlandroidApp first, so later restarts of this activity can
        // skip the network.
        if (pResultContainer.getTaskWasSucceded()) {
            PlandroidApp.setRssChannelsList(pResultContainer.getLoadedChannelsList());
            PlandroidApp.setMagazinesMap(pResultContainer.getLoadedMagazinesMap());
            channelsList = PlandroidApp.getRssChannelsList();
            magazinesMap = PlandroidApp.getMagazinesMap();
            // Only the pager for the current mode is shown; if that mode's data is empty, the
            // content frame keeps what it had, even when the other mode's data is present.
            if (channelsList != null && channelsList.size() > 0 && !isMagazineModeView) {
                loadChannelsPagerView(channelsList);
            } else if (magazinesMap != null && magazinesMap.size() > 0 && isMagazineModeView) {
                loadMagazinesPagerView(magazinesMap);
            }
        } else {
            // A timeout is recognised by the error message prefix and gets a translated text
            // instead of the raw message.
            if (pResultContainer.getErrorMessage().startsWith("SocketTimeoutException")) {
                Toast.makeText(this, getText(R.string.connection_timeout_message), Toast.LENGTH_LONG).show();
                // The error screen appears only when no pager was created in this instance, so a
                // failed refresh leaves the visible feeds in place and shows only the toast.
                if (channelsPagerFrm == null && magPagerFrm == null) {
                    loadCustomErrorFragment(getString(R.string.connection_timeout_message));
                }
            } else {
                Toast.makeText(this, pResultContainer.getErrorMessage(), Toast.LENGTH_LONG).show();
                if (channelsPagerFrm == null && magPagerFrm == null) {
                    loadCustomErrorFragment(pResultContainer.getErrorMessage());
                }
            }
        }

        // Remove the retained fragment.
        FragmentManager fm = getSupportFragmentManager();
        // The loader is removed whether or not the load succeeded; otherwise the tag lookup in
        // loadRssPostsListAsync would keep finding it and no later load could start.
        myRssPostsLoaderTaskFragment = (RssPostsLoaderTaskFragment)fm.findFragmentByTag("RssPostsLoaderTaskFragmentTag");
        if (myRssPostsLoaderTaskFragment != null) {
            fm.beginTransaction().remove(myRssPostsLoaderTaskFragment).commit();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both positions are saved so onCreate can restore them after the activity is recreated.
        outState.putInt("currentChannelPosition", currentChannelPosition);
        outState.putInt("currentMagPosition", currentMagPosition);
    }

    /*DownloadHelper execution for magazines downloads*/
    @Override
    public void onDownloadRequest(String pType, String pSection, JwMagazine pMagazine) {
        // The link stays empty for "mp3" and for any other type, because "mp3" opens a list of
        // separate items instead.
        String fileUrlStr = "";
        if (pType.equals("epub")) {
            fileUrlStr = pMagazine.getEpubVersionLink();
        }
        else if (pType.equals("pdf")) {
            fileUrlStr = pMagazine.getPdfVersionLink();
        }
        else if (pType.equals("aac")) {
            fileUrlStr = pMagazine.getAacVersionLink();
        }

        String targetSubfolderPath = "";
        // Non-audio files of the "watchtower" and "awake" sections go to that section's folder,
        // and audio goes by type. For example, ("pdf", "awake") gives the g directory, and ("aac",
        // "watchtower") gives the music folder.
        if ("watchtower".equals(pSection) && !pType.equals("aac") && !pType.equals("mp3")) {
            targetSubfolderPath = PlandroidApp.getContext().getString(R.string.w_directoryname);
        }
        else if ( "awake".equals(pSection) && !pType.equals("aac") && !pType.equals("mp3")) {
            targetSubfolderPath = PlandroidApp.getContext().getString(R.string.g_directoryname);
        }
        else {
            if (pType.equals("epub")) {
                targetSubfolderPath = PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname);
            } else if (pType.equals("pdf")) {
                targetSubfolderPath = PlandroidApp.getContext().getString(R.string.pdf_downloads_directoryname);
            } else if (pType.equals("aac")) {
                targetSubfolderPath = PlandroidApp.getContext().getString(R.string.music_downloads_directoryname);
            }
            else if (pType.equals("mp3")) {
                // An MP3 magazine consists of several files, so a dialog lists them for single or
                // bulk download.
                showMp3DialogList(pMagazine.getListOfMp3RssItems());
                return;
            }
            else {
                // Types not listed here in other sections end without a download.
                return;
            }
        }

        DownloadHelper.startDownloadingItemWithManager(RssReaderActivity.this, fileUrlStr, targetSubfolderPath, "targetDefaultAppDirectory");
    }

    private AlertDialog  rssFeedsListDialog;
    //Dialog with the list of MP3 files of a magazine
    private void showMp3DialogList(ArrayList<RssItem> pRssItems) {
        // An existing dialog with the same tag is removed in the same transaction, so only one is
        // ever shown; addToBackStack lets Back close it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("rssItems_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        RssItemsDialogFragment frag = RssItemsDialogFragment.newInstance(pRssItems);
        // show commits the prepared transaction under the same tag that the lookup above uses.
        frag.show(ft, "rssItems_dialog");

    }

    /*DownloadHelper async task post-execution*/
    @Override
    public void onDownLoadPostExecute(String pAsyncTaskTag, DownloadResult pResultContainer) {
        super.onDownLoadPostExecute(pAsyncTaskTag, pResultContainer);
        // Only messages ending in "download_ok" count as success. The stored value is the message
        // without "_download_ok" ("epub_download_ok" gives "epub"), and it picks the folder the
        // Downloads menu item opens.
        if (pResultContainer.getMessage().endsWith("download_ok")) {
            lastDownloadType = pResultContainer.getMessage().replace("_download_ok", "");
            // The toast only shows that the download succeeded; the folder is remembered above.
            Toast.makeText(this, getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
        }
    }

    /*Show Downloads folder contents*/
    private void openDownloadsFolder(String lastDownloadType) {
        Intent intent = new Intent(this, BookSelectorActivity.class);
        // Used when no download has succeeded yet or the remembered type matches no branch; "aac"
        // and "mp3" share the music folder.
        String destFolderName = "downloads";
        if (lastDownloadType != null) {
            if (lastDownloadType.equals("epub")) {
                destFolderName =  "epub-downloads";
            }
            else if (lastDownloadType.equals("pdf")) {
                destFolderName =  "pdf-downloads";
            }
            else if (lastDownloadType.equals("aac") || lastDownloadType.equals("mp3")) {
                destFolderName =  "music-downloads";
            }
        }

        intent.putExtra("selectedPubCode", destFolderName);
        // The folder name is passed to the selector as the code of the publication it should open.
        startActivityForResult(intent, 1);
    }

    /* OnRssChannelSelectedListener implementation */
    @Override
    public void onRssChannelSelected(int pCurrentChannelPosition) {
        // Only stored; it takes effect when the next pager is created or the state is saved.
        currentChannelPosition = pCurrentChannelPosition;
    }

    @Override
    public void onRssMagazineSelected(int pCurrentMagPosition) {
        currentMagPosition = pCurrentMagPosition;
    }

    /*Recreate the Activity with default options*/
    public void reload() {
        Intent intent = new Intent(RssReaderActivity.this.getBaseContext(), RssReaderActivity.class);
        // Copies the original extras, so an activity first started with reloadFeeds true loads the
        // feeds again on reload.
        intent.putExtras(RssReaderActivity.this.getIntent().getExtras());
        // Together with overridePendingTransition(0, 0) on both sides of finish, this makes the
        // restart appear in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        RssReaderActivity.this.overridePendingTransition(0, 0);
        RssReaderActivity.this.finish();
        RssReaderActivity.this.overridePendingTransition(0, 0);

        startActivity(intent);
    }

    @Override
    public void restartActivity(boolean pOnlyFinish) {
        // false restarts the activity through reload; true only closes it.
        if (!pOnlyFinish) {
            reload();
        }
        else {
            finish();
        }
    }

    @Override
    public void onDownloadAllItemsSelected(ArrayList<RssItem> pItemsList) {
        // A null or empty list starts nothing; otherwise each item's URL goes into the array in
        // list order, and all files land in the music folder.
        if (pItemsList != null && pItemsList.size() > 0) {
            String[] urlsList = new String[pItemsList.size()];
            for (int i = 0; i < pItemsList.size(); i++) {
                urlsList[i] = pItemsList.get(i).getUrl();
            }
            DownloadHelper.startDownloadingAllItems(RssReaderActivity.this, urlsList, getString(R.string.music_downloads_directoryname));
        }
    }

    @Override
    public void onRssItemSelected(RssItem pRssItem, String section) {
        final String fileUrlStr = pRssItem.getUrl();
        String fileType = pRssItem.getFileType();
        // An item without a file type is a web page and is opened with ACTION_VIEW instead of
        // being downloaded.
        if (fileType == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(pRssItem.getUrl()));
            startActivity(intent);
        } else {

            String targetSubfolderPath = "";
            // audio/mpeg and audio/x-m4b count as audio. For example, application/pdf in
            // "watchtower" goes to the w directory, while audio/x-m4b in "watchtower" goes to the
            // music folder.
            if ("watchtower".equals(section) && !fileType.equals("audio/mpeg") && !fileType.equals("audio/x-m4b")) {
                targetSubfolderPath = PlandroidApp.getContext().getString(R.string.w_directoryname);
            } else if ("awake".equals(section) && !fileType.equals("audio/mpeg") && !fileType.equals("audio/x-m4b")) {
                targetSubfolderPath = PlandroidApp.getContext().getString(R.string.g_directoryname);
            } else {
                if (fileType.equals("application/epub+zip")) {
                    targetSubfolderPath = PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname);
                } else if (fileType.equals("application/pdf")) {
                    targetSubfolderPath = PlandroidApp.getContext().getString(R.string.pdf_downloads_directoryname);
                } else if (fileType.equals("audio/mpeg") || fileType.equals("audio/x-m4b")) {
                    targetSubfolderPath = PlandroidApp.getContext().getString(R.string.music_downloads_directoryname);
                } else {
                    // Any other file type outside the two sections ends without a download.
                    return;
                }
            }
            DownloadHelper.startDownloadingItemWithManager(RssReaderActivity.this, fileUrlStr, targetSubfolderPath, "targetDefaultAppDirectory");
        }
    }

    @Override
    public void cancelDownloadRequested(String pExecutingFragmentType, int pItemDownloadIndex) {
        // Only a cancel from the multiple-files downloader, matched by its simple class name,
        // stops the downloads; null and any other fragment type are ignored.
        if (pExecutingFragmentType != null) {
            if (MultipleFilesDownloaderFragment.class.getSimpleName().equals(pExecutingFragmentType)) {
                DownloadHelper.cancelDownloadingAll(RssReaderActivity.this);
            }
        }
    }

}
