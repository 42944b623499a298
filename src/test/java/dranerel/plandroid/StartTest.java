/*
 * Drives the app's launcher activity through Robolectric from a fresh process, over the
 * first-steps wizard to the home, and checks what the home and the wizard show, start and store.
 * launch builds the home from the package's launch intent, and startAfterFirstSteps pages the
 * wizard to its done button, hands the wizard's result back to the home, then clears the
 * activities and services recorded so far, so that later assertions see only what each test
 * causes. The tests share process-wide state that outlives a single test: default shared
 * preferences, files under FileIO's app directory and PlandroidApp's static features list, which
 * the @Before reloads.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.app.Dialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.bible.activities.BiblesSelectorActivity;
import dranerel.plandroid.features.bookmarks.BookMarksListActivity;
import dranerel.plandroid.features.dualscreen.DualScreenActivity;
import dranerel.plandroid.features.jworg.activities.Isa5417ContentListerActivity;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.features.notepad.activities.NotesSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.PublicationSelectorActivity;

import dranerel.plandroid.plaIO.FileIO;

/**
 * The app's start from its launcher: process start, first steps wizard, home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The features list lives as long as the process: each test starts a new one. */
    @Before
    public void freshProcess() {
        PlandroidApp.loadFeaturesList(true);
    }

    /** Starts the launcher activity the way the system does. */
    static ActivityController<PLAndroidActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest instead of naming the activity class, so
        // a change to the launcher entry makes the cast to the home's controller fail here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume until it is visible, as a
        // real launch would.
        ActivityController<PLAndroidActivity> controller = Robolectric.buildActivity(PLAndroidActivity.class, intent).setup();
        // Runs what the start-up posted to the main looper, so callers inspect a settled activity.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * A fresh install: the launcher starts the wizard; the wizard creates the app folders and its
     * "done" button hands the home back. Returns the home.
     */
    static PLAndroidActivity homeAfterFirstSteps() {
        return startAfterFirstSteps().get();
    }

    /**
     * Returns the controller rather than the activity so that callers can follow a recreation:
     * SettingsRoundTripTest reads controller.get() again after the theme change.
     */
    static ActivityController<PLAndroidActivity> startAfterFirstSteps() {
        ActivityController<PLAndroidActivity> controller = launch();
        PLAndroidActivity home = controller.get();
        // On a fresh install the home starts the wizard for a result; the assert below fails if it
        // started anything else.
        Intent wizardIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(FirstStepsActivity.class.getName(), wizardIntent.getComponent().getClassName());
        ActivityController<FirstStepsActivity> wizard = Robolectric.buildActivity(FirstStepsActivity.class, wizardIntent).setup();
        ViewPager pager = wizard.get().findViewById(R.id.firsts_steps_pager);
        // Moves to the page with index 4, where the test then presses the done button.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        wizard.get().findViewById(R.id.doneBtn).performClick();
        assertTrue(wizard.get().isFinishing());
        // Delivers the wizard's result code to the home under the wizard's intent, as the system
        // would once the wizard finishes.
        shadowOf(home).receiveResult(wizardIntent, shadowOf(wizard.get()).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        // Without these two clears, a later getNextStartedActivity on the application would return
        // the wizard start first, and tapEach would compare the wrong intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return controller;
    }

    @Test
    public void processStartWritesDefaultsAndHomeShowsFeatures() {
        // Read before any activity is launched, so these values come from the process start alone.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("en", prefs.getString("uilanguageslist", null));
        assertEquals("grid", prefs.getString("hmenutypelist", null));
        assertEquals("light", prefs.getString("themeSettings", null));
        assertEquals("4", prefs.getString("ScreenOrientation", null));
        assertTrue(prefs.getString("default_bible_featureen", "").endsWith(".epub"));

        PLAndroidActivity home = homeAfterFirstSteps();
        GridView grid = home.findViewById(R.id.mainFeaturesGrid);
        // 12 features, then the add and delete shortcut items
        assertEquals(14, grid.getAdapter().getCount());

        // commit() writes synchronously, so the second launch already reads the list layout.
        prefs.edit().putString("hmenutypelist", "list").commit();
        ActivityController<PLAndroidActivity> second = launch();
        ExpandableListView list = second.get().findViewById(R.id.mainFeaturesList);
        // The list mirrors the grid's 14 items as two groups: 12 features, then the 2 shortcuts.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(12, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        // Child 1 of group 0 is the second feature; in the order checked by
        // eachHomeItemOpensItsScreenOrItsDownloadDialog that is "othbible", hence
        // BiblesSelectorActivity.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
        assertEquals(BiblesSelectorActivity.class.getName(),
                shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartRunsTheWizardOnceAndItCreatesTheAppFolders() {
        PLAndroidActivity home = homeAfterFirstSteps();
        File appDir = FileIO.getMyAppDirectory();
        // The language folder matches the default "en" UI language asserted in the first test.
        assertTrue(new File(appDir, "en").isDirectory());
        Context c = home;
        int[] folders = {R.string.bibles_directoryname, R.string.books_directoryname, R.string.workbooks_directoryname,
                R.string.booklets_directoryname, R.string.brochures_directoryname, R.string.tracts_directoryname,
                R.string.yearbooks_directoryname, R.string.ministryhelp_directoryname, R.string.psmaterials_directoryname,
                R.string.currentyear_directoryname, R.string.w_directoryname, R.string.g_directoryname,
                R.string.km_directoryname, R.string.yw_directoryname, R.string.yg_directoryname,
                R.string.ykm_directoryname, R.string.insight_directoryname, R.string.downloads_directoryname};
        for (int folder : folders) {
            // The folder name is the assert message, so a failure names the missing folder.
            assertTrue(c.getString(folder), new File(appDir, c.getString(folder)).isDirectory());
        }

        PLAndroidActivity secondStart = launch().get();
        // A second launch in the same process starts nothing, so the wizard runs only once.
        assertNull(shadowOf(secondStart).getNextStartedActivity());
        assertTrue(secondStart.findViewById(R.id.mainFeaturesGrid).isShown());
    }

    /**
     * Taps each home item: its screen opens, or (the Bible, daily text, insight and songs files
     * being missing) the download dialog the app shows for it. A Russian UI adds isa5417.
     */
    @Test
    public void eachHomeItemOpensItsScreenOrItsDownloadDialog() {
        // A LinkedHashMap keeps insertion order, so its key set can be compared with the features
        // list in order; a Class value means a screen must open, an Integer value is the string
        // resource of the expected dialog title.
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("bible", R.string.feature_bible_title);
        expected.put("othbible", BiblesSelectorActivity.class);
        expected.put("dailytext", R.string.feature_dailytext_title);
        expected.put("insight", R.string.insightLabel);
        expected.put("pubs", PublicationSelectorActivity.class);
        expected.put("downloads", BookSelectorActivity.class);
        expected.put("songs", R.string.feature_songsbook_title);
        expected.put("notes", NotesSelectorActivity.class);
        expected.put("jworg", JwOrgContentListerActivity.class);
        expected.put("recent", BookMarksListActivity.class);
        expected.put("bookmarks", BookMarksListActivity.class);
        expected.put("dual", DualScreenActivity.class);
        PLAndroidActivity home = homeAfterFirstSteps();
        // Compares the printed lists, for example "[bible, othbible, ...]", so both the set of
        // codes and their order must match.
        assertEquals(expected.keySet().toString(), codesOf(home).toString());
        tapEach(home, expected);

        // Russian UI: the settings change restarts the home, whose features then offer isa5417.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("uilanguageslist", "ru").commit();
        // Creates the Russian folder under the app directory, as the English one exists after the
        // wizard.
        new File(FileIO.getMyAppDirectory(), "ru").mkdirs();
        // The restart is recorded on the application, so the new home is built from that recorded
        // intent.
        PlandroidApp.startMainActivity();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PLAndroidActivity russianHome = Robolectric.buildActivity(PLAndroidActivity.class, restart).setup().get();
        Map<String, Object> isa = new LinkedHashMap<>();
        isa.put("isa5417", Isa5417ContentListerActivity.class);
        assertTrue(codesOf(russianHome).contains("isa5417"));
        // Only isa5417 is tapped here, because tapEach skips every code missing from the map.
        tapEach(russianHome, isa);
    }

    private static java.util.List<String> codesOf(PLAndroidActivity home) {
        java.util.List<String> codes = new java.util.ArrayList<>();
        for (FeatureItem item : PlandroidApp.getFeaturesList()) {
            codes.add(item.getFeatureCodeName());
        }
        return codes;
    }

    private static void tapEach(PLAndroidActivity home, Map<String, Object> expected) {
        GridView grid = home.findViewById(R.id.mainFeaturesGrid);
        // Position i in the features list is position i in the grid, since the grid holds the
        // features first and the two shortcuts after them.
        for (int i = 0; i < PlandroidApp.getFeaturesList().size(); i++) {
            String code = PlandroidApp.getFeaturesList().get(i).getFeatureCodeName();
            if (!expected.containsKey(code)) {
                continue;
            }
            // Remembering the latest dialog before the tap tells a newly shown dialog apart from
            // one left over from an earlier tap.
            Dialog before = ShadowDialog.getLatestDialog();
            // A view built with no convertView gets its own click handling; performClick runs it
            // as a tap would.
            grid.getAdapter().getView(i, null, grid).performClick();
            ShadowLooper.idleMainLooper();
            Object want = expected.get(code);
            if (want instanceof Class) {
                // Read from the application, which records starts from any context; the earlier
                // clear makes this the start caused by this tap.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(code, ((Class<?>) want).getName(), started.getComponent().getClassName());
            } else {
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(code, dialog != before && dialog.isShowing());
                TextView title = dialog.findViewById(R.id.alertTitle);
                assertEquals(code, home.getString((Integer) want), title.getText().toString());
                // Dismissed so that the next item's dialog check starts from a closed dialog.
                dialog.dismiss();
            }
        }
    }

    /** A Bible downloaded from the wizard's Bible step becomes the default Bible. */
    @Test
    public void bibleDownloadedInTheWizardBecomesTheDefaultBible() throws Exception {
        // The wizard is left unfinished: the test stays on its Bible page.
        PLAndroidActivity home = launch().get();
        Intent wizardIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        FirstStepsActivity wizard = Robolectric.buildActivity(FirstStepsActivity.class, wizardIntent).setup().get();
        ((ViewPager) wizard.findViewById(R.id.firsts_steps_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        // what the download service broadcasts once the file is written
        File bible = new File(FileIO.getMyAppDirectory(), wizard.getString(R.string.defaultbi12_filename));
        // The file must exist before the broadcast, as it would after the download service wrote
        // it.
        bible.createNewFile();
        LocalBroadcastManager.getInstance(wizard).sendBroadcast(new Intent("dranerel.plandroid.DOWNLOAD_ACTION")
                .putExtra("dranerel.plandroid.DOWNLOADED_FILEURI", Uri.fromFile(bible).toString())
                .putExtra("dranerel.plandroid.DOWNLOAD_REQUEST_CODE", 3021992));
        // LocalBroadcastManager queues delivery on the main looper, so the receivers run only once
        // it is idled, before the preference is read.
        ShadowLooper.idleMainLooper();
        // The preference keeps only the file name, not its path.
        assertEquals(bible.getName(), PreferenceManager.getDefaultSharedPreferences(wizard).getString("default_bible_featureen", null));
    }

    /**
     * On a device language the app does not offer, the wizard's Bible step, restored in a new
     * process (so in the device's language), shows the Bible that the wizard made the default.
     */
    @Test
    @Config(qualifiers = "nl")
    public void bibleStepShowsTheDefaultBibleOnAnUnofferedDeviceLanguage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File bible = new File(FileIO.getMyAppDirectory(), context.getString(R.string.defaultbi12_filename));
        // No wizard ran in this test, so the app directory may not exist yet.
        bible.getParentFile().mkdirs();
        bible.createNewFile();
        // Stored under the "en" key, the UI language the app writes by default per the first test,
        // although the device is set to Dutch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("default_bible_featureen", bible.getName()).commit();

        // Built without an intent, as when the system restores the wizard in a new process.
        FirstStepsActivity wizard = Robolectric.buildActivity(FirstStepsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The text shows the full path while the preference holds the name alone, for example the
        // app directory followed by that file name.
        assertEquals(bible.getPath(), ((TextView) wizard.findViewById(R.id.defaultBibleFileTv)).getText().toString());
    }

    /** The picture chosen in the display settings is the home's background. */
    @Test
    public void homeShowsTheBackgroundPictureChosenInSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // what the settings screen stores for the chosen picture
        try (FileOutputStream out = context.openFileOutput("mainApplicationBackImg", Context.MODE_PRIVATE)) {
            // A 4 by 4 picture, so the width checked below proves the background comes from this
            // file and not from a default drawable.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The stored picture only takes effect with this flag on.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("app_main_background", true).commit();
        PLAndroidActivity home = homeAfterFirstSteps();
        Drawable background = home.findViewById(R.id.content_frame).getBackground();
        assertEquals(4, ((BitmapDrawable) background).getBitmap().getWidth());
    }
}
