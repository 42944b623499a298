/*
 * Robolectric tests that drive the Bible reader's menu and settings through the BibleJobs helpers.
 * Each test first sets the preferences and writes tiny .plab Bibles, because the books screen
 * reads both when it opens. It then walks home, books, chapter grid and reader to John 3. Menu
 * clicks and dialog actions start new reader activities, which next() picks up and checks by
 * class. BibleIO keeps the loaded Bibles in shared static state, which the @After method clears.
 */
package dranerel.plandroid.features.bible;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.fragments.Plab_ChapterReaderFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.settings.FeaturesSettingsFragment;
import dranerel.plandroid.settings.SettingsActivity;

import static dranerel.plandroid.features.bible.BibleJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's menu: comparing with a second Bible of the Bibles folder, the font size, the verse
 * buttons; and the verses layout chosen in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleReaderOptionsJobsTest {

    /**
     * Clearing both Bibles stops the next test from starting with this test's loaded Bibles.
     */
    @After
    public void unloadBibles() {
        BibleIO.setCurrentBible(null);
        BibleIO.setSecondaryBible(null);
    }

    /**
     * The compare dialog lists Bibles found in this folder, which is the app directory plus the
     * localized folder name.
     */
    private static File biblesFolder() {
        return new File(FileIO.getMyAppDirectory(), context().getString(R.string.bibles_directoryname));
    }

    @Test
    public void aSecondBibleChosenFromTheMenuShowsTheSameChapterBeside() throws Exception {
        // "plab" makes the default Bible the file named by defaultnwt_filename, which is written
        // next.
        prefs("plab");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        Map<String, String> texts = new HashMap<>();
        // Key "43:3" gives book 43, chapter 3 (John 3) its own text, so the second Bible's page
        // can be told apart from the default one.
        texts.put("43:3", "3 The other Bible, John three.");
        TinyBibles.writePlab(new File(biblesFolder(), "other_en.plab"), "Other", "en-US", texts);
        // The second list starts at book 40, so position 3 is book 43, John. Chapter 3 is clicked
        // at grid position 2.
        NewBibleReaderActivity reader = openChapter(openBibleBooks(), 1, 3, 3);
        waitFor("John 3", () -> chapterHtml(reader, TinyBibles.token(43, 3)) != null);

        shadowOf(reader).clickMenuItem(R.id.compare_bibles);
        // Polled, because the dialog only appears after the main looper has run.
        waitFor("the Bibles list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView bibles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Two entries are expected: the default Bible and other_en.plab. Their order is not
        // assumed, so the next line picks the index by path.
        assertEquals(2, bibles.getAdapter().getCount());
        int other = ((BibleFileInfo) bibles.getAdapter().getItem(0)).getBibleFilePath().endsWith("other_en.plab") ? 0 : 1;
        // The item click only selects the Bible; the positive button then confirms the choice.
        bibles.performItemClick(bibles.getAdapter().getView(other, null, bibles), other, other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Confirming starts a new reader activity from the first one.
        NewBibleReaderActivity compared = next(reader, NewBibleReaderActivity.class);
        waitFor("the second Bible's John 3", () -> chapterHtml(compared, "The other Bible, John three") != null);
        // The compared screen holds both the other Bible's text and the default Bible's token for
        // John 3.
        assertNotNull(chapterHtml(compared, TinyBibles.token(43, 3)));
    }

    @Test
    public void fontSizeVerseButtonsAndVersesLayout() throws Exception {
        prefs("plab");
        TinyBibles.writePlab(new File(FileIO.getMyAppDirectory(), context().getString(R.string.defaultnwt_filename)), "Tiny", "en-US");
        NewBibleReaderActivity reader = openChapter(openBibleBooks(), 1, 3, 3);
        waitFor("John 3", () -> chapterHtml(reader, TinyBibles.token(43, 3)) != null);

        // the verse buttons come and go with "show verses"
        int shown = reader.findViewById(R.id.versesButtonsHScrollView).getVisibility();
        // Only a change of visibility is asserted, so the test passes whichever way the toggle
        // goes.
        shadowOf(reader).clickMenuItem(R.id.show_verses);
        settle();
        assertTrue(shown != reader.findViewById(R.id.versesButtonsHScrollView).getVisibility());

        // font size 20 on the dialog's slider: the reader opens again with it
        shadowOf(reader).clickMenuItem(R.id.font_size);
        settle();
        // The font dialog is found by its fragment tag, "fontsize_dialog".
        DialogFragment fontDialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        SeekBar slider = fontDialog.getDialog().findViewById(R.id.fontsize_SeekBar);
        // The listener is called directly with progress 20 and fromUser true. The assertion below
        // expects font size 20, so the progress value is taken as the size.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 20, true);
        // Dismissing the dialog causes the reader to start again, and next() picks that restarted
        // reader up.
        fontDialog.dismiss();
        settle();
        NewBibleReaderActivity resized = next(reader, NewBibleReaderActivity.class);
        waitFor("John 3 again", () -> chapterHtml(resized, TinyBibles.token(43, 3)) != null);
        // The first Plab page in fragment tree order is checked; its WebView should carry the new
        // default font size.
        Plab_ChapterReaderFragment page = fragments(resized, Plab_ChapterReaderFragment.class).get(0);
        android.webkit.WebView text = page.getView().findViewById(R.id.WebViewChapterText);
        assertEquals(20, text.getSettings().getDefaultFontSize());

        // the verses layout setting "Right" puts the verse buttons in their vertical column
        Intent settings = new Intent(context(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FeaturesSettingsFragment.class.getName());
        // EXTRA_SHOW_FRAGMENT opens the settings straight on the features screen.
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        settle();
        // The framework fragment manager is used, because PreferenceFragment belongs to
        // android.preference and not to androidx.
        PreferenceFragment features = (PreferenceFragment) settingsActivity.getFragmentManager().getFragments().get(0);
        ListView preferences = features.getView().findViewById(android.R.id.list);
        // The preference's row is found by identity with the adapter item. If the key is missing,
        // position stays -1 and the click below fails.
        int position = -1;
        for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
            if (preferences.getAdapter().getItem(i) == features.findPreference("versesLayoutOption")) {
                position = i;
            }
        }
        preferences.performItemClick(preferences.getAdapter().getView(position, null, preferences), position, position);
        Dialog layoutDialog = ShadowDialog.getLatestDialog();
        ListView options = layoutDialog.findViewById(R.id.versesLayoutOptionsListView);
        // There are four layout options, and index 3, the last, is "Right".
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        settle();

        // A fresh pass from home gives a new reader, which lays itself out with the saved setting.
        NewBibleReaderActivity rightLayout = openChapter(openBibleBooks(), 1, 3, 3);
        waitFor("John 3 once more", () -> chapterHtml(rightLayout, TinyBibles.token(43, 3)) != null);
        // The Right layout uses the vertical scroll view, so the horizontal one is absent.
        assertNotNull(rightLayout.findViewById(R.id.versesButtonsScrollView));
        assertNull(rightLayout.findViewById(R.id.versesButtonsHScrollView));
    }
}
