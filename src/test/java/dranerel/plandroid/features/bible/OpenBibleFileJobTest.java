package dranerel.plandroid.features.bible;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bible.fragments.BibleBooksListFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;

import static dranerel.plandroid.features.bible.BibleJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A .plab handed to the app from outside (a VIEW intent on its launcher), or kept as a home
 * shortcut, loads as the main Bible and shows its books.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenBibleFileJobTest {

    @After
    public void unloadBible() {
        BibleIO.setCurrentBible(null);
    }

    @Test
    public void aPlabFromOutsideOrFromAShortcutLoadsAsTheMainBible() throws Exception {
        prefs("plab");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        File biblesFolder = new File(FileIO.getMyAppDirectory(), context().getString(R.string.bibles_directoryname));
        File outside = TinyBibles.writePlab(new File(biblesFolder, "outside_en.plab"), "Outside", "en-US");
        File kept = TinyBibles.writePlab(new File(biblesFolder, "kept_en.plab"), "Kept", "en-US");

        // from outside
        PLAndroidActivity viewer = Robolectric.buildActivity(PLAndroidActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))).setup().get();
        assertMainBibleShown(viewer, outside);

        // from a shortcut the user added with the home screen's "add" item
        PLAndroidActivity home = home();
        tapFeature(home, "emptyShortcut");
        Intent picker = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("selectedBook", LoadHelper.getSelectedBookFromFile(home, kept)));
        settle();
        tapFeature(home, "userShortcut#");
        assertMainBibleShown(home, kept);
    }

    private static void assertMainBibleShown(Activity from, File bible) {
        waitFor(bible.getName(), () -> BibleIO.getCurrentBible() != null
                && bible.getPath().equals(BibleIO.getCurrentBible().getBibleFilePath()));
        ScriptureSelectorActivity selector = next(from, ScriptureSelectorActivity.class);
        waitFor("the books", () -> fragments(selector, BibleBooksListFragment.class).size() == 2
                && fragments(selector, BibleBooksListFragment.class).get(1).getListAdapter() != null);
        assertEquals(27, fragments(selector, BibleBooksListFragment.class).get(1).getListAdapter().getCount());
    }
}
