/*
 * Drives the daily-text screen through a real flow. Without a daily-text file, the home's
 * "dailytext" feature shows a download offer. With the file, it opens DailyTextActivity on today's
 * page, a footnote dialog's Open starts the EPUB reader at that page, and the date picker restarts
 * the screen on another day of the year. shownPage reads the url of the pager's current reader, so
 * each step is checked by the page file name that dayPage gives for a date.
 */
package dranerel.plandroid.features.dailytext;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.NoteRefDialogFragment;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;
import dranerel.plandroid.features.dailytext.adapters.Dt_EpubReadersPagerAdapter;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.fragments.MainEpubReaderFragment;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyTextTest {

    /** The page the daily text shows: the url loaded in the pager's current reader. */
    static String shownPage(DailyTextActivity screen) {
        ViewPager pager = screen.findViewById(R.id.dailyTextPager);
        // The pager creates its reader fragments later, so this waits until a current fragment
        // exists before reading its WebView.
        waitUntil(() -> ((Dt_EpubReadersPagerAdapter) pager.getAdapter()).getCurrentFragment() != null);
        WebView view = ((Dt_EpubReadersPagerAdapter) pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.myDTEpubView);
        // A page loaded with loadDataWithBaseURL is identified by its base url. Otherwise the last
        // plain loadUrl is used, so either way of loading yields a path ending in the day's file.
        if (shadowOf(view).getLastLoadDataWithBaseURL() != null) {
            return shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
        }
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void todaysTextAnotherDayAndTheDownloadOfferWithoutFile() throws Exception {
        PLAndroidActivity home = startHome();
        // This first tap happens before any daily-text file exists, so the latest dialog must be
        // the download offer.
        tapFeature(home, "dailytext");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no download offer", offer);
        assertTrue(offer.isShowing());

        dailyTextEpub();
        // Once the EPUB is written, the same tap returns the intent that opens the screen.
        Intent open = tapFeature(home, "dailytext");
        DailyTextActivity screen = launch(DailyTextActivity.class, open);
        Calendar today = Calendar.getInstance();
        assertTrue(shownPage(screen), shownPage(screen).endsWith("/" + dayPage(today) + ".xhtml"));

        // the footnote dialog's Open: the EPUB reader at the note's link
        String notePage = shownPage(screen).replace("file://", "");
        NoteRefDialogFragment.newInstance(notePage, "<p>Note</p>", null, null).show(screen.getSupportFragmentManager(), "noteref_dialog");
        // Idling the main looper lets the fragment transaction run, so the dialog exists before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment note = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("noteref_dialog");
        ((AlertDialog) note.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it finds while polling.
        Intent[] reader = new Intent[1];
        waitUntil(() -> (reader[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(EpubBooksReaderActivity.class.getName(), reader[0].getComponent().getClassName());
        // The "readingMark" extra tells the reader where to open, and it must be the note's page
        // as a file url.
        assertEquals("file://" + notePage, ((ReadingMark) reader[0].getParcelableExtra("readingMark")).getCurrentUrl());
        // the reader shows that day's page, which the contents (months only) do not list
        EpubBooksReaderActivity opened = launch(EpubBooksReaderActivity.class, reader[0]);
        MainEpubReaderFragment main = (MainEpubReaderFragment) opened.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The reader loads its page asynchronously, so this waits for a current url before
        // checking it.
        waitUntil(() -> main.getCurrentUrl() != null);
        assertTrue(main.getCurrentUrl(), main.getCurrentUrl().endsWith("/" + dayPage(today) + ".xhtml"));

        // the date picker: another day of this year
        Calendar other = (Calendar) today.clone();
        // The other day moves 35 days back when today is past day 40, and forward otherwise, so it
        // stays in the same year. For example, day 41 becomes day 6, and day 10 becomes day 45.
        other.add(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR) > 40 ? -35 : 35);
        // The show_datepicker menu item opens a DialogFragment tagged "datePicker".
        shadowOf(screen).clickMenuItem(R.id.show_datepicker);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(other.get(Calendar.YEAR), other.get(Calendar.MONTH), other.get(Calendar.DAY_OF_MONTH));
        // Confirming a date starts a new DailyTextActivity. The next lines launch that intent and
        // check its page.
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reload = shadowOf(screen).getNextStartedActivity();
        DailyTextActivity otherDay = launch(DailyTextActivity.class, reload);
        assertTrue(shownPage(otherDay), shownPage(otherDay).endsWith("/" + dayPage(other) + ".xhtml"));
    }
}
