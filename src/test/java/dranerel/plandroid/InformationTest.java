/*
 * Walks the information screen that the home's about menu item opens. It checks the version text,
 * the three HTML pages shown in AboutActivity, the permissions list, the replay of the first
 * steps, and swipe-to-close on two screens. Each screen is built with Robolectric from the intent
 * the previous one started, read off its shadow, so the steps only work in the order written. The
 * permissions tests register PermissionInfo entries with the shadow package manager before
 * PermissionsActivity is built, and the list count is compared with how many were registered.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.features.bible.BibleJobs;
import dranerel.plandroid.features.bible.TinyBibles;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.permissionsInfo.PermissionsActivity;

/**
 * The information screen of the menu: version, about, licence and privacy pages, permissions
 * list and the first steps again.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Test
    public void informationScreenOpensThePagesThePermissionsAndTheFirstStepsAgain() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        shadowOf(home).clickMenuItem(R.id.show_about);
        // getNextStartedActivity removes the intent it returns, so each started screen can be read
        // only once.
        Intent infoIntent = shadowOf(home).getNextStartedActivity();
        InformationOptionsActivity info = Robolectric.buildActivity(InformationOptionsActivity.class, infoIntent).setup().get();
        // The whole text must match exactly, so any other version label fails here.
        assertEquals("PLA 17.7.5", ((TextView) info.findViewById(R.id.versionText)).getText().toString());

        // Each call opens a fresh AboutActivity from one button. The about page is told apart by
        // its redoFirstTimeTutorial marker, the other two by their h2 headings.
        assertPage(info, R.id.aboutBtn, "about.html", "redoFirstTimeTutorial");
        assertPage(info, R.id.licenceBtn, "licence.html", "<h2>Licence</h2>");
        assertPage(info, R.id.confidentBtn, "privacy.html", "<h2>Privacy</h2>");

        // The platform's own permissions, as a device defines them
        int platformPermissions = 0;
        // requestedPermissions holds every permission the manifest asks for. Names that start with
        // the package name are the app's own and get no PermissionInfo.
        for (String name : info.getPackageManager().getPackageInfo(info.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!name.startsWith(info.getPackageName())) {
                PermissionInfo permission = new PermissionInfo();
                permission.name = name;
                permission.nonLocalizedLabel = name;
                // Each name doubles as its own label. According to the second test, a permission
                // missing from the package manager is left out of the list.
                shadowOf(info.getPackageManager()).addPermissionInfo(permission);
                platformPermissions++;
            }
        }
        info.findViewById(R.id.permissionsBtn).performClick();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ListView list = permissions.findViewById(R.id.permissionsListView);
        // Guards the check below: with no platform permissions, an empty list would also equal a
        // count of zero.
        assertTrue(platformPermissions > 0);
        assertEquals(platformPermissions, list.getAdapter().getCount());

        info.findViewById(R.id.tutorialBtn).performClick();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The rebuilt home must ask for FirstStepsActivity with startActivityForResult, which
        // shows that the tap sent the user through the first steps again.
        PLAndroidActivity again = Robolectric.buildActivity(PLAndroidActivity.class, restart).setup().get();
        assertEquals(FirstStepsActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A permission that the device does not define is left out; the others are listed. */
    @Test
    public void permissionsListShowsTheOthersWhenOneIsNotDefinedOnTheDevice() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        int defined = 0;
        for (String name : home.getPackageManager().getPackageInfo(home.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            // Same registration as in the first test, except that android.permission.INTERNET is
            // left undefined on the device.
            if (!name.startsWith(home.getPackageName()) && !name.equals("android.permission.INTERNET")) {
                PermissionInfo permission = new PermissionInfo();
                permission.name = name;
                permission.nonLocalizedLabel = name;
                shadowOf(home.getPackageManager()).addPermissionInfo(permission);
                defined++;
            }
        }
        // Built with no intent. The list must hold exactly the permissions defined above, one row
        // each.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ListView list = permissions.findViewById(R.id.permissionsListView);
        assertTrue(defined > 0);
        assertEquals(defined, list.getAdapter().getCount());
    }

    /** A swipe to the right closes the about page and the Bible books screen; one to the left does not. */
    @Test
    public void aRightSwipeClosesTheAboutPageAndTheBibleBooks() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        shadowOf(home).clickMenuItem(R.id.show_about);
        InformationOptionsActivity info = Robolectric.buildActivity(InformationOptionsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.aboutBtn).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // A move from x 400 to x 50 goes left and leaves the page open. The move from 50 to 400
        // goes right and finishes it.
        swipe(about, 400, 50);
        assertFalse(about.isFinishing());
        swipe(about, 50, 400);
        assertTrue(about.isFinishing());
        // The swipe sets no result of its own, so the code reads RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());

        BibleJobs.prefs("plab");
        // A tiny Bible is written under the default Bible file name so that openBibleBooks has a
        // Bible to open.
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), home.getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        try {
            ScriptureSelectorActivity books = BibleJobs.openBibleBooks();
            swipe(books, 50, 400);
            assertTrue(books.isFinishing());
        } finally {
            // BibleIO holds the current Bible statically. Resetting it in finally keeps this Bible
            // out of later tests, even when the assertion fails.
            BibleIO.setCurrentBible(null);
        }
    }

    /** A quick horizontal finger move across the screen, as the touch screen reports it. */
    private static void swipe(Activity screen, float fromX, float toX) {
        // The three events share one down time, and the move and up come 20 and 40 ms after it. y
        // stays at 300, so only x changes; for 50 to 400 the middle move is at x 225.
        long start = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /** The button opens the about screen on the page, unpacked from the assets zip. */
    private static void assertPage(InformationOptionsActivity info, int button, String page, String content) {
        info.findViewById(button).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // Runs the work posted to the main looper before the web view's last load is read.
        ShadowLooper.idleMainLooper();
        PLAWebView web = about.findViewById(R.id.myAboutWebView);
        // The base URL ending in /about.html, /licence.html or /privacy.html tells which page was
        // loaded, and the content check shows that its text was read as well.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.endsWith("/" + page));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(content));
    }
}
