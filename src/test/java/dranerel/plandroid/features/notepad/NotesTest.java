/*
 * Exercises the notes feature on real files under the language folder. The first test lists a
 * Notes folder, creates a note with the add button and opens one in NewNotepadActivity. It then
 * saves by pausing the editor, and goes on to rename, share and delete from the editor's menu.
 * Each step works on the file the step before left behind: the rename acts on the saved Note1.txt,
 * and share and delete act on Renamed.txt. The second test reaches the same editor through
 * FileDialogActivity opened with a txt filter.
 */
package dranerel.plandroid.features.notepad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.FileDialogActivity;
import dranerel.plandroid.features.notepad.activities.NewNotepadActivity;
import dranerel.plandroid.features.notepad.activities.NotesSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Runs every task waiting on the main looper, such as dialog commits and file work posted by
     * the screens.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names listed, in name order (the folder's own order is the file system's). */
    private static String names(ListView list) {
        // A TreeSet sorts the names and merges duplicates, so rows for "Work" and "Note1.txt" give
        // "Note1.txt Work" whatever the adapter order.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((NoteItem) list.getAdapter().getItem(i)).getFilename());
        }
        return String.join(" ", names);
    }

    /**
     * Returns the first row whose file name matches exactly. If none matches, it throws
     * AssertionError so the test fails and names the missing row.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NoteItem) list.getAdapter().getItem(i)).getFilename().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Stays null until the editor's WebView exists and has been given data, so it can act as a
     * waitUntil condition.
     */
    private static String shownNote(NewNotepadActivity editor) {
        WebView view = editor.findViewById(R.id.myPlaNotesView);
        return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void notesAreListedCreatedEditedSavedRenamedSharedAndDeleted() throws Exception {
        // NotesIndex.txt and book.pdf are written on purpose: the listing asserted below leaves
        // them out, while the subfolder Work is listed.
        File notes = new File(langDir(), "Notes");
        write(new File(notes, "Note1.txt"), "Hello <b>world</b>");
        write(new File(notes, "NotesIndex.txt"), "index");
        write(new File(notes, "book.pdf"), "%PDF");
        new File(notes, "Work").mkdirs();
        PLAndroidActivity home = startHome();
        NotesSelectorActivity selector = launch(NotesSelectorActivity.class, tapFeature(home, "notes"));
        ListView list = selector.findViewById(R.id.lv_Notes);
        assertEquals("Note1.txt Work", names(list));

        // the add button: a new note with the dated name, created by the editor
        selector.findViewById(R.id.myFAB).performClick();
        // The button only starts the editor with a path; the file is expected to exist only once
        // the editor has run.
        Intent create = shadowOf(selector).getNextStartedActivity();
        File created = new File(create.getStringExtra("filePath"));
        assertEquals(notes.getPath(), created.getParent());
        // The generated name is "Notes_" with two runs of digits, for example
        // Notes_20240101_1200.txt.
        assertTrue(created.getName(), created.getName().matches("Notes_\\d+_\\d+\\.txt"));
        launch(NewNotepadActivity.class, create);
        assertTrue(created.exists());

        // a note opens in the editor with its text
        tapRow(list, row(list, "Note1.txt"));
        Intent open = shadowOf(selector).getNextStartedActivity();
        // A controller is kept, unlike launch, so the test can pause and resume this same editor.
        ActivityController<NewNotepadActivity> controller = Robolectric.buildActivity(NewNotepadActivity.class, open).setup();
        NewNotepadActivity editor = controller.get();
        // The note is loaded into the WebView asynchronously, hence the wait.
        waitUntil(() -> shownNote(editor) != null);
        assertTrue(shownNote(editor), shownNote(editor).contains("Hello <b>world</b>"));

        // leaving saves what the page's editor holds, which it hands back through the app's interface
        WebView page = editor.findViewById(R.id.myPlaNotesView);
        // Pausing does not write the file at once: it asks the page's script for its content
        // through a javascript: URL.
        controller.pause();
        assertEquals("javascript:planotes.getPlaEditableContent();", shadowOf(page).getLastLoadedUrl());
        // The test plays the page's part by calling the callback of the interface registered as
        // "PLAndroidApp" with new content.
        NotesViewJavaInterface js = (NotesViewJavaInterface) shadowOf(page).getJavascriptInterface("PLAndroidApp");
        js.lastEditedContentReceived("Hello <i>edited</i>");
        // The write happens only after the posted work runs.
        idle();
        File note = new File(notes, "Note1.txt");
        assertEquals("Hello <i>edited</i>", FileIO.getContents(note, "utf-8"));
        // Resumed again so the menu actions below act on an active editor.
        controller.resume();

        // rename
        shadowOf(editor).clickMenuItem(R.id.file_rename);
        // The rename dialog fragment is committed asynchronously and can only be found after
        // idling.
        idle();
        DialogFragment rename = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("FileRenameDialogFragment");
        ((EditText) rename.getDialog().findViewById(R.id.newFileName)).setText("Renamed.txt");
        ((AlertDialog) rename.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File renamed = new File(notes, "Renamed.txt");
        assertTrue(renamed.exists());
        // Renaming moves the file; no copy remains under the old name.
        assertFalse(note.exists());

        // share: a copy handed to another app through the FileProvider
        shadowOf(editor).clickMenuItem(R.id.show_share_opts);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dranerel.plandroid.fileprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/Renamed.txt"));
        assertEquals("text/plain", send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // delete
        shadowOf(editor).clickMenuItem(R.id.file_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(renamed.exists());
        // After deleting, the editor closes and hands back RESULT_OK with "refreshNotesList", the
        // result the selector uses to reload its list.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("refreshNotesList", shadowOf(editor).getResultIntent().getStringExtra("result"));
    }

    /** The file dialog in open mode: a tapped note opens in the notepad with its text. */
    @Test
    public void fileDialogOpensTheTappedNoteInTheNotepad() throws Exception {
        write(new File(langDir(), "Notes/Note1.txt"), "Hello <b>world</b>");
        FileDialogActivity dialog = launch(FileDialogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileDialogActivity.class).putExtra("filesFilter", "txt"));
        // Row 0 is expected to be Note1.txt, the only note written for this test.
        tapRow((ListView) dialog.findViewById(R.id.FilesListView), 0);
        NewNotepadActivity editor = launch(NewNotepadActivity.class, shadowOf(dialog).getNextStartedActivity());
        waitUntil(() -> shownNote(editor) != null);
        assertTrue(shownNote(editor), shownNote(editor).contains("Hello <b>world</b>"));
    }
}
