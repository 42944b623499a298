/*
 * Checks the video part of the jw.org feature from home screen to download. The test walks home,
 * the feature menu and its tenth row into the publications lister, then checks which index the
 * lister's WebView loaded. A tapped .mp4 link is then driven through the view's WebViewClient, and
 * the test inspects the DownloadManager request this leaves behind. The same request id links the
 * file's destination to the download trace kept in DataIO.
 */
package dranerel.plandroid.features.jworg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.features.jworg.activities.JwOrgPublicationsListerActivity;
import dranerel.plandroid.online.OnlineTestHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class JwOrgVideosTest {

    /** The video index loads in the view; an .mp4 link becomes a DownloadManager request. */
    @Test
    public void indexLoadsAndMp4LinkIsDownloaded() {
        // Each helper call returns the intent the tap started, and the next launch runs it, so the
        // screens open in the order a user would see them.
        Intent menuIntent = OnlineTestHelper.tapHomeFeature(OnlineTestHelper.startHome(), "jworg");
        JwOrgContentListerActivity menu = OnlineTestHelper.launch(JwOrgContentListerActivity.class, menuIntent);
        Intent videos = OnlineTestHelper.tapRow(menu, menu.findViewById(R.id.BooksListView), 9);
        JwOrgPublicationsListerActivity activity = OnlineTestHelper.launch(JwOrgPublicationsListerActivity.class, videos);
        // Runs what the lister posted to the main looper, so the index load has happened before
        // the URL is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView index = activity.findViewById(R.id.myVideosWebView);
        assertEquals("http://127.0.0.1:8917/en/library/videos/", shadowOf(index).getLastLoadedUrl());

        String video = "http://127.0.0.1:8917/files/stand-in_video_r240P.mp4";
        // Calling the client directly acts as a tap on the link inside the page.
        shadowOf(index).getWebViewClient().shouldOverrideUrlLoading(index, video);
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The newest request's id is taken as the request count less one, so ids are expected to
        // start at zero and rise in order.
        long id = dm.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
        assertEquals(video, request.getUri().toString());
        String destination = request.getDestination().getPath();
        // Only the part from "/Movies/" on is compared, since the storage root before it depends
        // on the run.
        assertEquals("/Movies/jworg/stand-in_video_r240P.mp4", destination.substring(destination.indexOf("/Movies/")));
        // The download trace, which the completion notification opens, names the same file.
        assertEquals(destination, DataIO.getDownloadTrace(id).getLocalUri());
    }
}
