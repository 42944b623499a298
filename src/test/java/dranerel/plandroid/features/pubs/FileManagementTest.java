/*
 * Drives the book selector's file actions on real files under the Books folder. The helpers reach
 * the selection's action mode through reflection and confirm the dialog fragments the actions
 * show. The first test creates a folder and renames a book, then moves it into that folder through
 * the directory picker and deletes it there. The delete must also clear the bookmark, reading
 * trace and shortcut stored for its path. The other tests check deleting from a checked ungrouped
 * list, and importing a PDF through the system picker, including the overwrite prompt.
 */
package dranerel.plandroid.features.pubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.DirectoryPickerDialogActivity;
import dranerel.plandroid.dialogs.FileItem;
import dranerel.plandroid.features.Shortcut;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfRendererWithoutNative.class)
public class FileManagementTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Groups come back from the adapter as Object and are cast to the book group type.
     */
    private static ExpandableBookGroup group(ExpandableListView list, int g) {
        return (ExpandableBookGroup) list.getExpandableListAdapter().getGroup(g);
    }

    /** Long-presses the child, then picks the item of the selection's action mode, as the user does. */
    private static void actOnChild(BookSelectorActivity screen, int g, int c, int itemId) throws Exception {
        ExpandableListView list = screen.findViewById(R.id.lvExpandable);
        list.getExpandableListAdapter().getChildView(g, c, false, null, list).performLongClick();
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Field field = fragment.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(fragment);
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * These dialogs live in the content fragment's child fragment manager, not the activity's; a
     * lookup there returns null.
     */
    private static DialogFragment dialog(BookSelectorActivity screen, String tag) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newFolderRenameMoveAndDelete() throws Exception {
        File books = new File(langDir(), "Books");
        File plax = plax(new File(books, "tiny.plax"), "Tiny Book", "Booklet", "One", "Chapter one text.");
        BookSelectorActivity screen = openFolder("books");
        ExpandableListView list = screen.findViewById(R.id.lvExpandable);

        // new folder
        shadowOf(screen).clickMenuItem(R.id.new_folder);
        idle();
        // The new-folder dialog is looked up only after idling, once its commit has run.
        DialogFragment newFolder = dialog(screen, "NewFolderDialogFragment");
        ((EditText) newFolder.getDialog().findViewById(R.id.newFolderName)).setText("Saved");
        ok(newFolder);
        File saved = new File(books, "Saved");
        assertTrue(saved.isDirectory());
        // The new folder makes a second group; the book stays in group 0.
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Saved", group(list, 1).getChildren().get(0).getBookTitle());

        // rename: the publication's title and its file name
        actOnChild(screen, 0, 0, R.id.file_rename);
        DialogFragment rename = dialog(screen, "FileRenameDialogFragment");
        ((EditText) rename.getDialog().findViewById(R.id.newPubName)).setText("Renamed Book");
        ((EditText) rename.getDialog().findViewById(R.id.newFileName)).setText("renamed.plax");
        ok(rename);
        File renamed = new File(books, "renamed.plax");
        assertFalse(plax.exists());
        // A rename rewrites the bname attribute inside the plax file as well as the file name.
        assertTrue(FileIO.getContents(renamed, "utf-8").contains("bname=\"Renamed Book\""));
        waitUntil(() -> "Renamed Book".equals(group(list, 0).getChildren().get(0).getBookTitle()));

        // move into the new folder, chosen in the folder picker
        actOnChild(screen, 0, 0, R.id.file_move);
        // The move action starts the picker, whose result goes back to this screen.
        Intent pickIntent = shadowOf(screen).getNextStartedActivity();
        DirectoryPickerDialogActivity picker = launch(DirectoryPickerDialogActivity.class, pickIntent);
        ListView dirs = picker.findViewById(R.id.FilesListView);
        // Every row named "Saved" is tapped, and each tap opens that folder in the picker.
        for (int i = 0; i < dirs.getAdapter().getCount(); i++) {
            if ("Saved".equals(((FileItem) dirs.getAdapter().getItem(i)).getFileName())) {
                tapRow(dirs, i);
            }
        }
        shadowOf(picker).clickMenuItem(R.id.pasteItem);
        assertTrue(picker.isFinishing());
        // The picker's result has to be handed back by hand, because nothing passes it between the
        // two activities here.
        shadowOf(screen).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        File moved = new File(saved, "renamed.plax");
        assertTrue(moved.exists());
        assertFalse(renamed.exists());

        // delete, which also forgets the book's marks, trace and shortcut
        DataIO.addBookmark(new ReadingMark("One", "books", moved.getPath(), "plax", 0, 0f, new Date()));
        DataIO.addReadingTrace(new ReadingMark("One", "books", moved.getPath(), "plax", 0, 0f, new Date()));
        Book movedBook = new Book("Renamed Book", moved.getName(), "plax");
        movedBook.setBookFilePath(moved.getPath());
        DataIO.addShortcut(new Shortcut(movedBook));
        assertEquals(1, DataIO.getAllBookMarks().size());
        assertNotNull(DataIO.getReadingTraceForBookFilePath(moved.getPath()));
        assertNotNull(DataIO.getShortcutByFilePath(moved.getPath()));
        // A fresh screen on the books folder: tapping the "Saved" entry opens it, and the wait
        // holds until the only child is the moved book.
        BookSelectorActivity savedScreen = openFolder("books");
        ExpandableListView savedList = savedScreen.findViewById(R.id.lvExpandable);
        tapChild(savedList, 0, 0);
        waitUntil(() -> group(savedList, 0).getChildren().size() == 1
                && "Renamed Book".equals(group(savedList, 0).getChildren().get(0).getBookTitle()));
        actOnChild(savedScreen, 0, 0, R.id.file_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(moved.exists());
        assertTrue(DataIO.getAllBookMarks().isEmpty());
        assertNull(DataIO.getReadingTraceForBookFilePath(moved.getPath()));
        assertNull(DataIO.getShortcutByFilePath(moved.getPath()));
    }

    @Test
    public void deleteInTheUngroupedListSparesAnUncheckedBook() throws Exception {
        File books = new File(langDir(), "Books");
        plax(new File(books, "a.plax"), "A Book", "Booklet", "One", "Text one.");
        plax(new File(books, "b.plax"), "B Book", "Booklet", "One", "Text two.");
        // With the filtered view turned off, the selector shows the plain BooksListView in place
        // of the grouped list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFilteredViewEnabled", false).commit();
        BookSelectorActivity screen = launch(BookSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookSelectorActivity.class).putExtra("selectedPubCode", "books"));
        ListView list = screen.findViewById(R.id.BooksListView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Paths are taken from the adapter, since the test does not fix the row order.
        File first = new File(((Book) list.getAdapter().getItem(0)).getBookFilePath());
        File second = new File(((Book) list.getAdapter().getItem(1)).getBookFilePath());

        // both checked, then the second unchecked: only the first is deleted
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Unchecking must remove the second book from the selection that the delete acts on.
        list.setItemChecked(1, false);
        // The list's own choice action mode is private in AbsListView and is read by reflection.
        Field field = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(list)).getMenu().performIdentifierAction(R.id.file_delete, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    /** The import button, the PDF kind, then the file the system picker hands back. */
    private static void importThroughPicker(BookSelectorActivity screen, File picked) {
        screen.findViewById(R.id.myFAB).performClick();
        AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(kinds.getListView()).performItemClick(1);
        idle();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
    }

    @Test
    public void importCopiesThePickedFileAskingBeforeOverwriting() throws Exception {
        installViewer(Intent.ACTION_GET_CONTENT, "application/pdf");
        File books = new File(langDir(), "Books");
        books.mkdirs();
        // The picked file is kept outside Books, so the import has to copy it in.
        File picked = pdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/new.pdf"), "New Pdf");
        BookSelectorActivity screen = openFolder("books");
        ExpandableListView list = screen.findViewById(R.id.lvExpandable);

        importThroughPicker(screen, picked);
        // The imported copy keeps the picked file's name.
        File imported = new File(books, "new.pdf");
        assertTrue(imported.exists());
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1
                && "New Pdf".equals(group(list, 0).getChildren().get(0).getBookTitle()));

        // the same name again: the user is asked, then the file is replaced
        pdf(picked, "Newer Pdf");
        importThroughPicker(screen, picked);
        // The overwrite prompt is held in the activity's fragment manager, unlike the action
        // dialogs.
        DialogFragment overwrite = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("OverwriteDialogFragment");
        ok(overwrite);
        waitUntil(() -> "Newer Pdf".equals(group(list, 0).getChildren().get(0).getBookTitle()));
        // After the confirmed replace, the picked source file no longer exists at its old path.
        assertFalse(picked.exists());
    }
}
