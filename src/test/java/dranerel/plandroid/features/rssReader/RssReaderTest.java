package dranerel.plandroid.features.rssReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import dranerel.plandroid.ErrorFragment;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.activities.RssReaderActivity;
import dranerel.plandroid.features.rssReader.fragments.ChannelsPagerFragment;
import dranerel.plandroid.features.rssReader.fragments.RssChannelFragment;
import dranerel.plandroid.online.OnlineTestHelper;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.standin.StandInWebServer;

/**
 * The mcc999 qualifier makes Robolectric pick resources for that mobile country code in every test
 * of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class RssReaderTest {

    /**
     * A fresh server per test; its requests list holds the request paths in arrival order and is
     * read by the refresh test and by feedRequests.
     */
    private StandInWebServer server;

    @Before
    public void startSites() throws Exception {
        server = StandInWebServer.startForTests();
    }

    @After
    public void stopSites() {
        // Stopped after each test so the next test's server can take the same address.
        server.stop();
    }

    /**
     * The feeds are fetched and parsed into magazine tabs with issue cards and their
     * buttons; "download all" of an issue's mp3 files fetches them into the music folder.
     */
    @Test
    public void magazineModeShowsIssuesAndDownloadsAllMp3() {
        RssReaderActivity activity = OnlineTestHelper.openFeeds();
        ViewPager pager = activity.findViewById(R.id.magazinePager);
        // Magazine mode is what openFeeds shows by default; the test site yields four magazine
        // tabs, and tab 3 is titled with the awake_title string plus " (g)".
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.awake_title) + " (g)", pager.getAdapter().getPageTitle(3));

        // findViewById on the pager returns the first matching grid among the pages it has
        // created, which here holds two issues.
        GridView issues = pager.findViewById(R.id.magazinesGridView);
        assertEquals(2, issues.getAdapter().getCount());
        // Building position 0 with no recycled view gives a fresh January card, independent of
        // what is on screen.
        View january = issues.getAdapter().getView(0, null, issues);
        assertTrue(january.findViewById(R.id.ButtonEpub).isEnabled());
        assertTrue(january.findViewById(R.id.ButtonPdf).isEnabled());
        assertTrue(january.findViewById(R.id.ButtonAac).isEnabled());

        january.findViewById(R.id.ButtonMp3).performClick();
        // The mp3 button opens its track dialog through the main looper, so the looper is idled
        // before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog tracks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, tracks.getListView().getAdapter().getCount());
        tracks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File music = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.music_downloads_directoryname));
        // The downloads finish asynchronously, so the check polls until the latest toast is the
        // file-saved message before looking for the files.
        OnlineTestHelper.waitFor(() -> activity.getString(R.string.filesaved_Text).equals(ShadowToast.getTextOfLatestToast()));
        // Each saved file keeps the name of the mp3 on the site, inside the music downloads
        // folder.
        assertTrue(new File(music, "w_E_20240101_01.mp3").isFile());
        assertTrue(new File(music, "w_E_20240101_02.mp3").isFile());
    }

    /** The layout switch shows one page per channel; refresh fetches the feeds again. */
    @Test
    public void layoutSwitchShowsChannelPagesAndRefreshRefetches() {
        RssReaderActivity activity = OnlineTestHelper.openFeeds();
        shadowOf(activity).clickMenuItem(R.id.changeRssLayout);
        // The layout menu item does not change the current screen; it starts a new reader
        // activity, whose intent is captured and launched here.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        RssReaderActivity channels = OnlineTestHelper.waitForFeedsPager(OnlineTestHelper.launch(RssReaderActivity.class, restart));
        ViewPager pager = channels.findViewById(R.id.rssPager);
        // One page per channel: 17 pages, matching the 17 feed requests counted in
        // feedsOfTheDayComeFromTheirFiles.
        assertEquals(17, pager.getAdapter().getCount());
        ListView news = pager.findViewById(R.id.rssItemsListView);
        assertEquals(2, news.getAdapter().getCount());

        // The log size is taken before the refresh so that only the requests made after it are
        // searched below.
        int requests = server.requests.size();
        shadowOf(channels).clickMenuItem(R.id.refreshFeedItem);
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh ends when its loader hands over the feeds and is removed.
        OnlineTestHelper.waitFor(() -> channels.getSupportFragmentManager().findFragmentByTag("RssPostsLoaderTaskFragmentTag") == null);
        assertTrue(server.requests.subList(requests, server.requests.size()).contains("/feeds/news.xml"));
    }

    /** Opened without network, the error screen shows; a refresh once the network is back shows the feeds. */
    @Test
    public void refreshAfterTheNoNetworkScreenShowsTheFeeds() {
        OnlineTestHelper.startHome();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current wifi capabilities are saved so they can be put back after the offline part.
        NetworkCapabilities wifi = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Empty capabilities leave the active network with no transport, so the app treats it as
        // offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // Clearing the app's cached channel list forces the reader to fetch, which fails offline
        // and shows the error fragment.
        PlandroidApp.setRssChannelsList(null);
        RssReaderActivity activity = OnlineTestHelper.launch(RssReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RssReaderActivity.class));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ErrorFragment);

        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        shadowOf(activity).clickMenuItem(R.id.refreshFeedItem);
        OnlineTestHelper.waitForFeedsPager(activity);
        ViewPager pager = activity.findViewById(R.id.magazinePager);
        assertEquals(4, pager.getAdapter().getCount());
    }

    /**
     * Finds the channel page whose "channel" argument has the given id and returns its item list;
     * it throws AssertionError when the pager has not created a page for that id yet.
     */
    private static ListView channelItems(RssReaderActivity activity, String channelId) {
        ChannelsPagerFragment pager = (ChannelsPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            RssChannelFragment channel = (RssChannelFragment) page;
            if (channelId.equals(((RssChannel) channel.getArguments().getParcelable("channel")).getId())) {
                return channel.getView().findViewById(R.id.rssItemsListView);
            }
        }
        throw new AssertionError("no page for " + channelId);
    }

    /** In channel mode an item without a file opens in a browser, a file item downloads by its type. */
    @Test
    public void channelItemsOpenPagesOrDownloadByType() {
        // Turning magazine mode off in the default preferences makes the reader open straight in
        // channel mode with rssPager, without the menu restart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isMagazineModeView", false).commit();
        RssReaderActivity activity = OnlineTestHelper.openFeeds();

        // Row 0 of the news channel has no file, so tapping it starts an ACTION_VIEW intent for
        // the article's address.
        Intent article = OnlineTestHelper.tapRow(activity, channelItems(activity, "news"), 0);
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("http://127.0.0.1:8917/news/first.html", article.getDataString());

        ViewPager pager = activity.findViewById(R.id.rssPager);
        // Moving to page 1 and idling the looper lets the pager create the pages around it before
        // the "w-epub" page is looked up.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        OnlineTestHelper.tapRow(activity, channelItems(activity, "w-epub"), 1);
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The tap enqueues a DownloadManager request; the newest one is at index getRequestCount()
        // - 1.
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(dm.getRequestCount() - 1));
        assertEquals("http://127.0.0.1:8917/files/w_E_20240201.epub", request.getUri().toString());
        File epubs = new File(FileIO.getMyAppDirectory(), activity.getString(R.string.epub_downloads_directoryname));
        // An epub file goes to the epub downloads folder under its name on the site.
        assertEquals(Uri.fromFile(new File(epubs, "w_E_20240201.epub")).toString(), request.getDestination().toString());
    }

    /** Feeds read today are read again from their day's files, not from the site. */
    @Test
    public void feedsOfTheDayComeFromTheirFiles() {
        OnlineTestHelper.openFeeds();
        int feedRequests = feedRequests();
        // The first open fetches all 17 feeds from the site.
        assertEquals(17, feedRequests);
        RssReaderActivity again = OnlineTestHelper.openFeeds();
        // Reopening on the same day makes no further /feeds/ requests, yet the four magazine tabs
        // still show.
        assertEquals(feedRequests, feedRequests());
        ViewPager pager = again.findViewById(R.id.magazinePager);
        assertEquals(4, pager.getAdapter().getCount());
    }

    /** Feeds saved on the same day of an earlier month are fetched again from the site. */
    @Test
    public void feedsOfAnEarlierMonthAreFetchedAgain() {
        OnlineTestHelper.openFeeds();
        int feedRequests = feedRequests();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        String language = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage();
        for (File feed : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            if (feed.getName().endsWith("_" + language)) {
                // Saved feed files end in "_" plus the UI language; dating them a year back makes
                // them look stale to the reader.
                feed.setLastModified(yearAgo.getTimeInMillis());
            }
        }
        OnlineTestHelper.openFeeds();
        // Every feed is fetched again on the second open, so the count doubles, for example 17
        // becomes 34.
        assertEquals(2 * feedRequests, feedRequests());
    }

    /**
     * Counts logged paths that start with /feeds/, reading the log through a toArray snapshot.
     */
    private int feedRequests() {
        int count = 0;
        for (String path : server.requests.toArray(new String[0])) {
            if (path.startsWith("/feeds/")) {
                count++;
            }
        }
        return count;
    }
}
