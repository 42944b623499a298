/*
 * Tests the web reader opened from the jworg list: it loads the address for the UI language,
 * records a finished page in the cache under a hex id, and when offline lets a link open only if
 * that page was recorded. Robolectric's WebView loads nothing, so each test calls the
 * WebViewClient callbacks itself and then idles the main looper so the app's reactions run before
 * the checks.
 */
package dranerel.plandroid.jworg.wolreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.JwOrgCacheEntry;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.jworg.wolreader.activities.WolReaderActivity;
import dranerel.plandroid.online.OnlineTestHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class WolReaderTest {

    /**
     * Home screen, then the jworg feature, then row 11 of the books list, which starts the reader;
     * idling the main looper lets the reader issue its first load.
     */
    private static WolReaderActivity openReader() {
        Intent menuIntent = OnlineTestHelper.tapHomeFeature(OnlineTestHelper.startHome(), "jworg");
        JwOrgContentListerActivity menu = OnlineTestHelper.launch(JwOrgContentListerActivity.class, menuIntent);
        Intent wol = OnlineTestHelper.tapRow(menu, menu.findViewById(R.id.BooksListView), 11);
        WolReaderActivity reader = OnlineTestHelper.launch(WolReaderActivity.class, wol);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /** The web reader loads its address for the UI language and records the finished page. */
    @Test
    public void loadsLanguageAddressAndRecordsFinishedPage() {
        WolReaderActivity reader = openReader();
        WebView page = reader.findViewById(R.id.WebViewChapterText);
        String address = "http://127.0.0.1:8917/wol/en/";
        assertEquals(address, shadowOf(page).getLastLoadedUrl());

        // The cache id is the URI's hashCode as eight zero-padded hex digits; a hash of 0x1a2b
        // gives "00001a2b".
        String hashId = String.format("%08x", Uri.parse(address).hashCode());
        // Nothing is recorded before the page reports that it has finished.
        assertNull(DataIO.getJwOrgCacheEntry(hashId));
        shadowOf(page).getWebViewClient().onPageFinished(page, address);
        // The main looper is advanced 300 ms before the read, so any delayed recording has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        JwOrgCacheEntry entry = DataIO.getJwOrgCacheEntry(hashId);
        assertEquals(address, entry.getUrl());
    }

    /** Offline, a link opens only a page that was recorded online; another one shows a message. */
    @Test
    public void offlineLinksOpenOnlyRecordedPages() {
        WolReaderActivity reader = openReader();
        WebView page = reader.findViewById(R.id.WebViewChapterText);
        String seen = "http://127.0.0.1:8917/wol/en/first.html";
        // Records this page while still online, so it can be opened again offline.
        shadowOf(page).getWebViewClient().onPageFinished(page, seen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        ConnectivityManager cm = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the reader treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8917/wol/en/second.html");
        assertEquals(reader.getString(R.string.inactive_network_connection), ShadowToast.getTextOfLatestToast());
        // The unrecorded link gives the no-connection toast and loads nothing: the last loaded
        // address is still the start page.
        assertEquals("http://127.0.0.1:8917/wol/en/", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, seen);
        // The recorded page loads even though the device is offline.
        assertEquals(seen, shadowOf(page).getLastLoadedUrl());
    }
}
