package dranerel.plandroid.online;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.function.BooleanSupplier;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TestPlandroidApp;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.features.rssReader.activities.RssReaderActivity;
import dranerel.plandroid.features.rssReader.fragments.ChannelsPagerFragment;
import dranerel.plandroid.features.rssReader.fragments.MagazinesPagerFragment;
import dranerel.plandroid.plaIO.FileIO;

/**
 * Starts the online jobs the way a user does: the home screen (first steps done, a Wi-Fi network,
 * the language folder present), then a tap on a home feature.
 */
public final class OnlineTestHelper {

    private OnlineTestHelper() {
    }

    public static PLAndroidActivity startHome() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("needToShowFirstTimeTuto", false).commit();
        // The features list is kept in a static field; it is built again for this test's language.
        PlandroidApp.loadFeaturesList(true);
        new File(FileIO.getMyAppDirectory(), ctx.getResources().getConfiguration().locale.getLanguage()).mkdirs();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        return Robolectric.buildActivity(PLAndroidActivity.class).setup().get();
    }

    /** Taps the home feature with this code and gives the intent it started. */
    public static Intent tapHomeFeature(PLAndroidActivity home, String featureCode) {
        GridView grid = home.findViewById(R.id.mainFeaturesGrid);
        for (int i = 0; i < PlandroidApp.getFeaturesList().size(); i++) {
            if (featureCode.equals(PlandroidApp.getFeaturesList().get(i).getFeatureCodeName())) {
                grid.getAdapter().getView(i, null, grid).performClick();
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no home feature " + featureCode);
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Taps the row of a list at this position and gives the intent it started, if any. */
    public static Intent tapRow(Activity activity, AdapterView<?> list, int position) {
        Adapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        TestPlandroidApp.waitFor("the online screen", condition);
    }

    /** Opens the feeds from the home's jw.org menu (row 10 is "rss") and waits for their pager. */
    public static RssReaderActivity openFeeds() {
        // The loaded feeds are kept in a static field, as in the app's process; each opening here
        // starts from a new process.
        PlandroidApp.setRssChannelsList(null);
        Intent menuIntent = tapHomeFeature(startHome(), "jworg");
        JwOrgContentListerActivity menu = launch(JwOrgContentListerActivity.class, menuIntent);
        Intent feeds = tapRow(menu, menu.findViewById(R.id.BooksListView), 10);
        return waitForFeedsPager(launch(RssReaderActivity.class, feeds));
    }

    public static RssReaderActivity waitForFeedsPager(RssReaderActivity activity) {
        waitFor(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return shown instanceof MagazinesPagerFragment || shown instanceof ChannelsPagerFragment;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
