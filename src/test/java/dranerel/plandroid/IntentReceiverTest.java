/*
 * Pins down the file-name rules of IntentReceiver's validate methods, the folder the home offers
 * for each kind of outside file, and how the home reacts to a widget tap, an unsupported file and
 * a finished download. Each validate method takes a file and the accepted language codes and
 * returns null for a rejected name. Names that carry a year are built from the current calendar
 * year, so the expected results hold whatever year the tests run. offeredTarget reads the
 * destination from the arguments of the AddExternalFileDialogFragment that a freshly built home
 * shows.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import dranerel.plandroid.external.IntentReceiver;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.releasesIO.PlarFile;

/**
 * The rules the home's outside files rest on: which names IntentReceiver accepts, which folder
 * each file is offered for, and how the home reads what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

    /**
     * Only these two codes are accepted below, so the same name with de is rejected.
     */
    private static final String[] LANGUAGES = {"en", "fr"};

    @Test
    public void fileNamesCarryTheLanguageAndTheYear() {
        // substring(2) keeps the last two digits of the four-digit year.
        String yy = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2);
        // Next year's two digits, padded and wrapped at 100: 08 gives 09, and 99 gives 00.
        String nextYy = String.format("%02d", (Integer.parseInt(yy) + 1) % 100);

        assertEquals("en", IntentReceiver.validatePlabFileName(new File("/x/nwt_en.plab"), LANGUAGES).getLanguageCode());
        // de is not in LANGUAGES, so a name that otherwise matches returns null.
        assertNull(IntentReceiver.validatePlabFileName(new File("/x/nwt_de.plab"), LANGUAGES));

        assertEquals("fr", IntentReceiver.validatePlaiFileName(new File("/x/it_fr.plai"), LANGUAGES).getLanguageCode());
        // it is accepted and ix is not, so the prefix is part of the rule, not only the extension
        // and language.
        assertNull(IntentReceiver.validatePlaiFileName(new File("/x/ix_fr.plai"), LANGUAGES));

        assertEquals("en", IntentReceiver.validatePladFileName(new File("/x/dt" + yy + "_en.plad"), LANGUAGES).getLanguageCode());
        // A plad for next year is rejected; only the current year's two digits pass.
        assertNull(IntentReceiver.validatePladFileName(new File("/x/dt" + nextYy + "_en.plad"), LANGUAGES));
        // An extra underscore after the language code breaks the pattern.
        assertNull(IntentReceiver.validatePladFileName(new File("/x/dt" + yy + "_en_.plad"), LANGUAGES));

        // A plar name gives both a publication code and a language: w, this year's digits and _en
        // yield w and en.
        PlarFile watchtower = IntentReceiver.validatePlarFileName(new File("/x/w" + yy + "_en.plar"), LANGUAGES);
        assertEquals("w", watchtower.getPubCode());
        assertEquals("en", watchtower.getLanguageCode());
        // These cases fix the accepted plar names as data: km99_fr passes, while w49_en, the
        // unknown code x and a letter after the digits all return null.
        assertEquals("km", IntentReceiver.validatePlarFileName(new File("/x/km99_fr.plar"), LANGUAGES).getPubCode());
        assertNull(IntentReceiver.validatePlarFileName(new File("/x/w49_en.plar"), LANGUAGES));
        assertNull(IntentReceiver.validatePlarFileName(new File("/x/x" + yy + "_en.plar"), LANGUAGES));
        assertNull(IntentReceiver.validatePlarFileName(new File("/x/w" + yy + "x_en.plar"), LANGUAGES));
    }

    @Test
    public void eachFileIsOfferedForItsFolder() throws IOException {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        File app = FileIO.getMyAppDirectory();
        String yy = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2);
        // The fr folder is made before any file is sent, so the fr cases below find their language
        // folder already in place.
        new File(app, "fr").mkdirs();

        // A plain name goes to the books folder, while the w_, g_ and km_ prefixes each pick
        // another folder, for both epub and pdf here.
        assertEquals(new File(app, home.getString(R.string.books_directoryname) + "/a.epub"), offeredTarget(home, "a.epub"));
        assertEquals(new File(app, home.getString(R.string.w_directoryname) + "/w_a.epub"), offeredTarget(home, "w_a.epub"));
        assertEquals(new File(app, home.getString(R.string.g_directoryname) + "/g_a.pdf"), offeredTarget(home, "g_a.pdf"));
        assertEquals(new File(app, home.getString(R.string.km_directoryname) + "/km_a.epub"), offeredTarget(home, "km_a.epub"));
        // Folder names come from string resources, so the expected paths follow any change to
        // those strings.
        assertEquals(new File(app, home.getString(R.string.books_directoryname) + "/a.plax"), offeredTarget(home, "a.plax"));
        assertEquals(new File(app, home.getString(R.string.bibles_directoryname) + "/nwt_en.plab"), offeredTarget(home, "nwt_en.plab"));
        assertEquals(new File(app, home.getString(R.string.insight_directoryname) + "/it_en.plai"), offeredTarget(home, "it_en.plai"));
        // A plad goes into the language folder itself, here en, not into a sub folder.
        assertEquals(new File(app, "en/dt" + yy + "_en.plad"), offeredTarget(home, "dt" + yy + "_en.plad"));
        assertEquals(new File(app, home.getString(R.string.yw_directoryname) + "/w" + yy + "_en.plar"), offeredTarget(home, "w" + yy + "_en.plar"));
        // another language: its own folder, in a sub folder of the same name
        assertEquals(new File(app, "fr/Bibles/nwt_fr.plab"), offeredTarget(home, "nwt_fr.plab"));
        assertEquals(new File(app, "fr/Insight/it_fr.plai"), offeredTarget(home, "it_fr.plai"));
        assertEquals(new File(app, "fr/YW/w" + yy + "_fr.plar"), offeredTarget(home, "w" + yy + "_fr.plar"));
    }

    /** Sends the file from the download folder to a new home and reads the import dialog's target. */
    private static File offeredTarget(PLAndroidActivity home, String name) throws IOException {
        // An empty file is enough, because only its name decides the target.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // A new home is built for each file from an ACTION_VIEW intent with the file Uri. The
        // import dialog appears during setup or once the looper is idled.
        PLAndroidActivity receiver = Robolectric.buildActivity(PLAndroidActivity.class,
                new Intent(home, PLAndroidActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file))).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment dialog = receiver.getSupportFragmentManager().findFragmentByTag("AddExternalFileDialogFragment");
        // mDestinationFile is read from the fragment's arguments, so the target is known without
        // confirming the dialog.
        return (File) dialog.getArguments().getSerializable("mDestinationFile");
    }

    @Test
    public void homeReadsWidgetTapsUnsupportedFilesAndFinishedDownloads() throws IOException {
        PLAndroidActivity home = StartTest.homeAfterFirstSteps();
        Context context = home;

        // the daily text widget's tap
        String yy = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2);
        // The file name comes from a resource template with YY replaced by the year's two digits.
        // The file only has to exist.
        File dailyText = new File(FileIO.getMyAppDirectory(), home.getString(R.string.dailytext_epub_filename).replace("YY", yy));
        dailyText.createNewFile();
        // With the daily text file in place, action 2 makes the home start DailyTextActivity, read
        // here from the application's shadow.
        Robolectric.buildActivity(PLAndroidActivity.class, new Intent(context, PLAndroidActivity.class).setAction("2")).setup();
        assertEquals(DailyTextActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // a file type the app does not read
        Robolectric.buildActivity(PLAndroidActivity.class, new Intent(context, PLAndroidActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("file:///sdcard/a.txt"))).setup();
        // A .txt file gets only a toast with the unsupported_file_format text.
        assertEquals(home.getString(R.string.unsupported_file_format), ShadowToast.getTextOfLatestToast());

        // the notification of a finished download: it goes away, and the file is offered for import
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is posted first, so that the intent's notifId 7 has something to remove.
        notifications.notify(7, new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notifs_plandroid)
                .setContentTitle(home.getString(R.string.download_complete)).build());
        assertNotNull(shadowOf(notifications).getNotification(7));
        // The plax is written under temp_1 in the cache directory, and the intent flags it with
        // internally_downloaded.
        File downloaded = TinyBooks.writePlax(new File(FileIO.getDefaultCacheDirectory(), "temp_1/b.plax"), "B");
        Robolectric.buildActivity(PLAndroidActivity.class, new Intent(context, PLAndroidActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(downloaded))
                .putExtra("internally_downloaded", true).putExtra("notifId", 7)).setup();
        // After setup the notification is gone and a dialog is showing for the downloaded file.
        assertNull(shadowOf(notifications).getNotification(7));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
