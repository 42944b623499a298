package dranerel.plandroid.features.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TestPlandroidApp;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.bible.activities.ChaptersGridActivity;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bible.fragments.BibleBooksListFragment;
import dranerel.plandroid.features.bible.fragments.Epub_ChapterReaderFragment;
import dranerel.plandroid.features.bible.fragments.Plab_ChapterReaderFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app as the launcher does, taps a home feature and follows the
 * activities the app starts, letting the loaders (background threads) deliver.
 */
public final class BibleJobs {

    private BibleJobs() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** First run done, English UI, the given default Bible feature ("plab", "bi12_E.epub") */
    public static SharedPreferences prefs(String defaultBibleFeature) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        prefs.edit().putBoolean("needToShowFirstTimeTuto", false).putString("uilanguageslist", "en")
                .putString("default_bible_featureen", defaultBibleFeature).commit();
        return prefs;
    }

    public static PLAndroidActivity home() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        PLAndroidActivity home = Robolectric.buildActivity(PLAndroidActivity.class, launch).setup().get();
        settle();
        return home;
    }

    /** Taps the home grid item of the feature (the first whose code starts so) */
    public static void tapFeature(Activity home, String featureCode) {
        GridView grid = (GridView) ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0);
        // the grid lists the features, then the user's shortcuts
        ArrayList<FeatureItem> items = new ArrayList<>(PlandroidApp.getFeaturesList());
        items.addAll(PlandroidApp.generateUserFeaturesListWithOptions(home));
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getFeatureCodeName().startsWith(featureCode)) {
                grid.getAdapter().getView(i, null, grid).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no home feature " + featureCode);
    }

    /** Home, then its "bible" item: the books screen once both book lists are filled */
    public static ScriptureSelectorActivity openBibleBooks() {
        PLAndroidActivity home = home();
        tapFeature(home, "bible");
        ScriptureSelectorActivity selector = next(home, ScriptureSelectorActivity.class);
        waitFor("the two book lists", () -> fragments(selector, BibleBooksListFragment.class).size() == 2
                && fragments(selector, BibleBooksListFragment.class).get(0).getListAdapter() != null
                && fragments(selector, BibleBooksListFragment.class).get(1).getListAdapter() != null);
        return selector;
    }

    /** Taps a book (list 0: books 1-39, list 1: books 40-66), then a chapter of its grid */
    public static NewBibleReaderActivity openChapter(ScriptureSelectorActivity selector, int list, int bookPosition, int chapter) {
        BibleBooksListFragment books = fragments(selector, BibleBooksListFragment.class).get(list);
        books.onListItemClick(books.getListView(), null, bookPosition, bookPosition);
        ChaptersGridActivity chaptersGrid = next(selector, ChaptersGridActivity.class);
        waitFor("the chapters grid", () -> {
            GridView g = chaptersGrid.findViewById(R.id.chaptersGridView);
            return g != null && g.getAdapter() != null;
        });
        GridView grid = chaptersGrid.findViewById(R.id.chaptersGridView);
        grid.performItemClick(null, chapter - 1, chapter - 1);
        return next(chaptersGrid, NewBibleReaderActivity.class);
    }

    /** The HTML of a chapter page of the reader holding the text, or null */
    public static String chapterHtml(NewBibleReaderActivity reader, String text) {
        ArrayList<Fragment> pages = new ArrayList<>();
        pages.addAll(fragments(reader, Plab_ChapterReaderFragment.class));
        pages.addAll(fragments(reader, Epub_ChapterReaderFragment.class));
        for (Fragment page : pages) {
            String html = page.getView() == null ? null : loadedHtml(page, R.id.WebViewChapterText);
            if (html != null && html.contains(text)) {
                return html;
            }
        }
        return null;
    }

    /** Starts the activity that the given one started last, as Android would */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor("a screen started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent intent = started[0];
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the condition holds (loaders deliver from their threads) */
    public static void waitFor(String what, BooleanSupplier condition) {
        TestPlandroidApp.waitFor(what, condition);
    }

    public static void settle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** Every fragment of that class in the activity, children included, in tree order */
    public static <T extends Fragment> ArrayList<T> fragments(FragmentActivity activity, Class<T> type) {
        ArrayList<T> found = new ArrayList<>();
        collect(activity.getSupportFragmentManager().getFragments(), type, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> void collect(java.util.List<Fragment> list, Class<T> type, ArrayList<T> found) {
        for (Fragment f : list) {
            if (type.isInstance(f)) {
                found.add((T) f);
            }
            if (f.isAdded()) {
                collect(f.getChildFragmentManager().getFragments(), type, found);
            }
        }
    }

    /** The HTML last loaded into the web view of that id, in the fragment's view */
    public static String loadedHtml(Fragment fragment, int webViewId) {
        android.webkit.WebView view = fragment.getView().findViewById(webViewId);
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
