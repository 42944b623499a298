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
import dranerel.plandroid.TestPlandroidApp;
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
 * shortcut, loads as the main Bible and its books screen shows it.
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

        // from outside: the books screen opens at once, while the Bible loads (the screen opened
        // again when it is loaded reaches this one as a new intent, which it leaves alone)
        PLAndroidActivity viewer = Robolectric.buildActivity(PLAndroidActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside))).setup().get();
        Intent first = null;
        for (Intent started = shadowOf(viewer).getNextStartedActivity(); started != null; started = shadowOf(viewer).getNextStartedActivity()) {
            first = started;
        }
        assertEquals(ScriptureSelectorActivity.class.getName(), first.getComponent().getClassName());
        assertMainBibleShown(Robolectric.buildActivity(ScriptureSelectorActivity.class, first).setup().get(), outside);

        // from a shortcut the user added with the home screen's "add" item
        PLAndroidActivity home = home();
        tapFeature(home, "emptyShortcut");
        Intent picker = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("selectedBook", LoadHelper.getSelectedBookFromFile(home, kept)));
        settle();
        tapFeature(home, "userShortcut#");
        waitFor("the shortcut's Bible", () -> BibleIO.getCurrentBible() != null
                && kept.getPath().equals(BibleIO.getCurrentBible().getBibleFilePath()));
        assertMainBibleShown(next(home, ScriptureSelectorActivity.class), kept);
    }

    /** Its books are listed, and the Bible in use is still that one once every load is over */
    private static void assertMainBibleShown(ScriptureSelectorActivity selector, File bible) {
        waitFor("the books", () -> fragments(selector, BibleBooksListFragment.class).size() == 2
                && fragments(selector, BibleBooksListFragment.class).get(1).getListAdapter() != null
                && BibleIO.getCurrentBible() != null && bible.getPath().equals(BibleIO.getCurrentBible().getBibleFilePath()));
        assertEquals(27, fragments(selector, BibleBooksListFragment.class).get(1).getListAdapter().getCount());
        TestPlandroidApp.waitForBackgroundWork();
        assertEquals(bible.getPath(), BibleIO.getCurrentBible().getBibleFilePath());
    }
}
