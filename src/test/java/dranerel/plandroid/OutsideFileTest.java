/*
 * Sends files to PLAndroidActivity the way another app would, and follows each one through the
 * import dialog, the copy into the app folders and the screen that opens it. importAndOpen is the
 * shared path: it resolves an ACTION_VIEW intent, builds the home with it, presses Yes in the
 * AddExternalFileDialogFragment and waits for the next started activity, whose extras the tests
 * then check. writePlad builds a year of daily texts followed by an index, and PubsTestKit writes
 * plar years, so the daily text and release tests run on generated files. Work done on the looper
 * or by background loaders is why idleMainLooper and TestPlandroidApp.waitFor appear after each
 * action.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dranerel.plandroid.epubsupport.TinyEpubs;
import dranerel.plandroid.features.bible.TinyBibles;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;
import dranerel.plandroid.features.dailytext.adapters.DailyTextReadersPagerAdapter;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.PubsTestKit;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.features.pubs.pubselectors.activities.ReleasesSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;
import dranerel.plandroid.planavigation.WatchtowerClickableSpan;

/**
 * Files another app asks PLA to open: the import dialog, the copy into the app folder and the
 * reader.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideFileTest {

    @Test
    public void viewIntentsImportAPlaxAnEpubAndAPlabAndOpenThemInTheirReaders() throws Exception {
        StartTest.homeAfterFirstSteps();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        File books = new File(FileIO.getMyAppDirectory(), RuntimeEnvironment.getApplication().getString(R.string.books_directoryname));

        // plax and epub files are copied into the books folder, so the Book given to the reader
        // points at that copy, not at the Download file.
        File plax = TinyBooks.writePlax(new File(download, "tiny.plax"), "Tiny");
        // plax and plab are both sent as application/octet-stream yet open different screens, so
        // the file name decides how each is handled.
        Intent reader = importAndOpen(plax, "application/octet-stream");
        assertEquals(PlaxFilesReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(new File(books, "tiny.plax").getPath(), ((Book) reader.getParcelableExtra("selectedBook")).getBookFilePath());

        File epub = TinyEpubs.writeEpub2(new File(download, "tiny.epub"), "Tiny");
        reader = importAndOpen(epub, "application/epub+zip");
        assertEquals(EpubBooksReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(new File(books, "tiny.epub").getPath(), ((Book) reader.getParcelableExtra("selectedBook")).getBookFilePath());

        File plab = TinyBibles.writePlab(new File(download, "tiny_en.plab"), "Tiny", "en-US");
        reader = importAndOpen(plab, "application/octet-stream");
        // A Bible opens ScriptureSelectorActivity with no Book extra, so its copy is checked in
        // the Bibles folder instead.
        assertEquals(ScriptureSelectorActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(new File(FileIO.getMyAppDirectory(), RuntimeEnvironment.getApplication().getString(R.string.bibles_directoryname) + "/tiny_en.plab").exists());
    }

    /** A .plar year, imported, opens in the releases screen once its year is listed. */
    @Test
    public void anImportedPlarOpensItsYear() throws Exception {
        StartTest.homeAfterFirstSteps();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Writes a w plar for the current year with one release, 1/15, titled Article.
        File plar = PubsTestKit.plar(new File(Environment.getExternalStorageDirectory(), "Download/w" + year.substring(2) + "_en.plar"),
                "w", year, "1/15", "Article", "Article text.");
        Intent releases = importAndOpen(plar, "application/octet-stream");
        assertEquals(ReleasesSelectorActivity.class.getName(), releases.getComponent().getClassName());
        // referencedYear carries the full four-digit year, not the two digits in the file name.
        assertEquals(year, ((PlarYear) releases.getParcelableExtra("referencedYear")).getReleaseYear());
    }

    /** A .plad imported from another app shows today's text, whose release link opens the release at its index in the year. */
    @Test
    public void anImportedPladShowsTodaysTextAndItsReleaseLinkOpensTheRelease() throws Exception {
        Calendar today = Calendar.getInstance();
        String year = String.valueOf(today.get(Calendar.YEAR));
        String yy = year.substring(2);
        // The plar goes straight into the yw folder before the home starts. It lists 1/15 first
        // and 6/1 second, so 6/1 is at index 1 of the year.
        PubsTestKit.plar(new File(FileIO.getMyAppDirectory(), RuntimeEnvironment.getApplication().getString(R.string.yw_directoryname)
                + "/w" + yy + "_en.plar"), "w", year, "1/15", "Study article", "Article text.", "6/1", "Stay awake", "Awake text.");
        StartTest.homeAfterFirstSteps();
        // Every day's text written by writePlad refers to the 6/1 release of this year.
        File plad = writePlad(new File(Environment.getExternalStorageDirectory(), "Download/dt" + yy + "_en.plad"), today.get(Calendar.YEAR));
        Intent daily = importAndOpen(plad, "application/octet-stream");
        // The release years are loaded in the background. The wait ends once this yy and w have a
        // listed year whose file exists.
        TestPlandroidApp.waitFor("the release years", () -> {
            PlarYear listed = ReleasesLoadHelper.getParentYearsListForYearAndPubCode(yy, "w");
            return listed != null && new File(listed.getFilePath()).exists();
        });

        DailyTextActivity screen = Robolectric.buildActivity(DailyTextActivity.class, daily).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = screen.findViewById(R.id.dailyTextPager);
        // The current page is the day of the month minus one: on the 12th, page 11.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, pager.getCurrentItem());
        // Matches the start of writePlad's line for today. MONTH counts from zero, hence the + 1:
        // on the 12th of March this is Text of 3/12:.
        String todays = "Text of " + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + ":";
        EditText text = null;
        // Several day pages can exist at once, so the one whose text starts with today's prefix is
        // picked.
        for (Fragment page : screen.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
            EditText view = page.getView().findViewById(R.id.myDTTextView);
            if (view.getText().toString().startsWith(todays)) {
                text = view;
            }
        }
        // The reference to the 6/1 release in today's text must have become exactly one clickable
        // span.
        WatchtowerClickableSpan[] links = text.getText().getSpans(0, text.length(), WatchtowerClickableSpan.class);
        assertEquals(1, links.length);
        // The span's onClick is called directly, as a tap on the link would.
        links[0].onClick(text);
        Intent release = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaxFilesReaderActivity.class.getName(), release.getComponent().getClassName());
        assertEquals("6/1", ((Release) release.getParcelableExtra("selectedRelease")).getReleaseDate());
        // 6/1 is the second release in the file, so its index is 1. With 0 as the default, a
        // missing extra fails this check.
        assertEquals(1, release.getIntExtra("selectedReleaseIndex", 0));
        PlaxFilesReaderActivity reader = Robolectric.buildActivity(PlaxFilesReaderActivity.class, release).setup().get();
        // The reader loads the chapter in the background. The wait ends once the web view has been
        // given data containing the 6/1 release's text.
        TestPlandroidApp.waitFor("the release's first chapter", () -> {
            ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) reader.findViewById(R.id.WebViewChapterText)).getLastLoadDataWithBaseURL();
            return shown != null && shown.data.contains("Awake text.");
        });
    }

    /** A .plad opened without importing it: its own days are shown, today's first, and the date picker keeps them. */
    @Test
    public void aPladOpenedWithoutImportShowsItsDaysAlsoAfterTheDatePicker() throws Exception {
        Calendar today = Calendar.getInstance();
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        // The plad stays in the Download folder, since the dialog is answered No below.
        File plad = writePlad(new File(Environment.getExternalStorageDirectory(), "Download/dt" + (today.get(Calendar.YEAR) % 100) + "_en.plad"),
                today.get(Calendar.YEAR));
        PLAndroidActivity receiver = Robolectric.buildActivity(PLAndroidActivity.class,
                new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(plad)).setClass(home, PLAndroidActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        DailyTextActivity screen = Robolectric.buildActivity(DailyTextActivity.class, shadowOf(receiver).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = screen.findViewById(R.id.dailyTextPager);
        // The adapter type is checked here and again after the date change, because the file's own
        // days must still be shown once another date is picked.
        assertTrue(pager.getAdapter() instanceof DailyTextReadersPagerAdapter);
        assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, pager.getCurrentItem());

        // Any day other than today: 1, or 2 when today is the 1st, so the page is bound to change.
        int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        shadowOf(screen).clickMenuItem(R.id.show_datepicker);
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // The date is set through the picker dialog and its OK button, so the screen's own date
        // handling runs.
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), otherDay);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The pick starts a new DailyTextActivity, built here from that intent. It must open on
        // the picked day, so day 1 gives page 0.
        DailyTextActivity reloaded = Robolectric.buildActivity(DailyTextActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        pager = reloaded.findViewById(R.id.dailyTextPager);
        assertTrue(pager.getAdapter() instanceof DailyTextReadersPagerAdapter);
        assertEquals(otherDay - 1, pager.getCurrentItem());
        // The source file is still in Download after both screens, so opening it without importing
        // does not move it.
        assertTrue(plad.exists());
    }

    /**
     * A .plad of the year: each day's text (with a link to the 1 June release), then the index (MonthsList,
     * a Month per number, a Chapter per day titled "month/day" with its sPos and ePos) and the last line giving
     * the index's byte position.
     */
    private static File writePlad(File file, int year) throws Exception {
        StringBuilder text = new StringBuilder();
        // The index is built alongside the text but appended after it, so its positions count only
        // the text before it.
        StringBuilder index = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MonthsList>");
        Calendar day = new GregorianCalendar(year, Calendar.JANUARY, 1);
        // Walks every day of the year, 365 or 366 of them. A Month element is opened on each 1st
        // and closed when the next day is a 1st.
        while (day.get(Calendar.YEAR) == year) {
            String date = (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
            if (day.get(Calendar.DAY_OF_MONTH) == 1) {
                index.append("<Month number=\"").append(day.get(Calendar.MONTH) + 1).append("\">");
            }
            // sPos and ePos are character offsets into the text. Every line is ASCII, so they
            // equal byte offsets in any ASCII-based encoding.
            int start = text.length();
            // With a two-digit year, Text of 1/1: see wNN 6/1. plus CRLF is 27 characters, so 1/1
            // gets sPos 0 and ePos 27, and 1/2 starts at 27.
            text.append("Text of ").append(date).append(": see w").append(year % 100).append(" 6/1.\r\n");
            index.append("<Chapter><title>").append(date).append("</title><sPos>").append(start)
                    .append("</sPos><ePos>").append(text.length()).append("</ePos></Chapter>");
            // The day moves on before the check, so </Month> follows each month's last day,
            // including 31 December, where the loop then ends.
            day.add(Calendar.DAY_OF_MONTH, 1);
            if (day.get(Calendar.DAY_OF_MONTH) == 1) {
                index.append("</Month>");
            }
        }
        // The final line gives text.length(), which is exactly where the index XML starts, because
        // the text comes first.
        return PubsTestKit.write(file, text + index.toString() + "</MonthsList>\n###INDEXATION###=" + text.length() + "\n");
    }

    /** A file of a language that has no folder yet is copied into its folder once the user says Yes. */
    @Test
    public void aFileOfANewLanguageIsCopiedAfterTheFoldersAreMade() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        File plai = new File(Environment.getExternalStorageDirectory(), "Download/it_fr.plai");
        plai.getParentFile().mkdirs();
        // An empty plai is enough. This test makes no fr folder, so the language is new to the
        // app.
        plai.createNewFile();
        Robolectric.buildActivity(PLAndroidActivity.class,
                new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(plai)).setClass(home, PLAndroidActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(FileIO.getMyAppDirectory(), "fr/Insight/it_fr.plai").exists());
    }

    /** An EPUB shared as content (no file path): copied into the cache and offered for import. */
    @Test
    public void anEpubSharedAsContentIsCopiedAndOfferedForImport() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        File shared = TinyEpubs.writeEpub2(new File(home.getCacheDir(), "mail/shared.epub"), "Shared");
        // FileProvider turns the file into a content Uri, so the intent carries no file path, only
        // content to read.
        Uri content = FileProvider.getUriForFile(home, "dranerel.plandroid.fileprovider", shared);
        PLAndroidActivity receiver = Robolectric.buildActivity(PLAndroidActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/epub+zip").setClass(home, PLAndroidActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) receiver.getSupportFragmentManager().findFragmentByTag("AddExternalFileDialogFragment");
        File copy = (File) dialog.getArguments().getSerializable("mExternalFile");
        assertEquals("shared.epub", copy.getName());
        // The copy sits under a temp_ folder and keeps the shared name and byte length, while the
        // destination is still the books folder.
        assertTrue(copy.getParentFile().getName().startsWith("temp_"));
        assertEquals(shared.length(), copy.length());
        assertEquals(new File(FileIO.getMyAppDirectory(), home.getString(R.string.books_directoryname) + "/shared.epub"),
                dialog.getArguments().getSerializable("mDestinationFile"));
    }

    /** Two EPUBs already in the books folder, sent one after the other to the same home. */
    @Test
    public void anEpubOpenedAfterAnotherOpensItself() throws Exception {
        // One controller is kept, so both intents reach the same activity through newIntent rather
        // than a new home each time.
        ActivityController<PLAndroidActivity> controller = StartTest.startAfterFirstSteps();
        File books = new File(FileIO.getMyAppDirectory(), controller.get().getString(R.string.books_directoryname));
        for (String name : new String[]{"first", "second"}) {
            File epub = TinyEpubs.writeEpub2(new File(books, name + ".epub"), name);
            // The epubs already sit in the books folder, so no import dialog is answered and the
            // reader is awaited directly.
            controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(epub), "application/epub+zip"));
            Intent reader = nextStarted(controller.get());
            // On the second pass this shows that the reader gets the second book, not the first
            // one again.
            assertEquals(epub.getPath(), ((Book) reader.getParcelableExtra("selectedBook")).getBookFilePath());
        }
    }

    /** A download in progress has its dialog; the finished file, in its folder, opens. */
    @Test
    public void downloadShowsItsProgressAndTheFinishedFileOpens() throws Exception {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(home);
        String url = "https://www.jw.org/download/tiny.plax";
        // The first broadcast carries a status, the source URL and request code 42. The home shows
        // its progress dialog for it.
        broadcasts.sendBroadcast(new Intent("dranerel.plandroid.DOWNLOAD_ACTION")
                .putExtra("dranerel.plandroid.DOWNLOAD_STATUS", 1000)
                .putExtra("dranerel.plandroid.DOWNLOADED_FILEURI", url)
                .putExtra("dranerel.plandroid.DOWNLOAD_REQUEST_CODE", 42));
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = home.filesDownloaderFrmProgressDialog;
        assertTrue(progress.isShowing());
        String message = shadowOf(progress).getMessage().toString();
        // The message must hold the host and the full URL, and no { left from a placeholder that
        // was not filled in.
        assertTrue(message, message.contains("jw.org") && message.contains(url) && !message.contains("{"));

        File books = new File(FileIO.getMyAppDirectory(), home.getString(R.string.books_directoryname));
        File downloaded = TinyBooks.writePlax(new File(books, "tiny.plax"), "Tiny");
        // The second broadcast has no status and a file Uri of the finished plax under the same
        // request code. It closes the dialog and opens the file.
        broadcasts.sendBroadcast(new Intent("dranerel.plandroid.DOWNLOAD_ACTION")
                .putExtra("dranerel.plandroid.DOWNLOADED_FILEURI", Uri.fromFile(downloaded).toString())
                .putExtra("dranerel.plandroid.DOWNLOAD_REQUEST_CODE", 42));
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(PlaxFilesReaderActivity.class.getName(), reader.getComponent().getClassName());
    }

    /**
     * Sends a VIEW intent for the file the way another app does, confirms the import dialog and
     * returns the reader the home then starts. The user's file stays in the download folder.
     */
    static Intent importAndOpen(File file, String mimeType) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType);
        // resolveActivity goes through the manifest's intent filters, so PLAndroidActivity must be
        // the activity that handles this VIEW intent and type.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(PLAndroidActivity.class.getName(), target.activityInfo.name);
        // The intent is then made explicit with the resolved package and class name before the
        // home is built from it.
        PLAndroidActivity home = Robolectric.buildActivity(PLAndroidActivity.class,
                view.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        ShadowLooper.idleMainLooper();
        // The dialog is shown during setup and the idle, and its Yes button starts the copy.
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AddExternalFileDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The source file is still there after the import, so the import copies rather than moves.
        assertTrue(file.exists());
        // The reader starts only after a background load, so it is awaited rather than read at
        // once.
        return nextStarted(home);
    }

    /** The screen the activity starts once its loader has read the book in the background. */
    private static Intent nextStarted(PLAndroidActivity home) {
        // A one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] reader = new Intent[1];
        // getNextStartedActivity removes what it returns, so the first non-null result is stored
        // in reader[0] and ends the wait.
        TestPlandroidApp.waitFor("the reader", () -> (reader[0] = shadowOf(home).getNextStartedActivity()) != null);
        return reader[0];
    }
}
