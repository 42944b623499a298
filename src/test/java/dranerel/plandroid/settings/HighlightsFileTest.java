/*
 * Covers highlight export and import end to end, from the Data settings screen, which is header 4
 * of the settings. Export lists the highlighted EPUB, saves its JSON to the path that a file
 * dialog returns, and shares the same content through a FileProvider. Import reads a .plahl stream
 * from a content URI chosen through a registered picker, then restores the highlight and its note
 * in the database.
 */
package dranerel.plandroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.widget.ListView;


import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import dranerel.plandroid.HighlightedBooks;
import dranerel.plandroid.HomeScreen;
import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.epubsupport.TinyEpubs;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.dialogs.FileDialogActivity;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

/**
 * Highlights export and import, started from the Data settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HighlightsFileTest {

    /**
     * Both tests write the book here, under the app's books folder, and the stored highlights are
     * looked up by this path.
     */
    private final File book = new File(FileIO.getMyAppDirectory(), RuntimeEnvironment.getApplication().getString(R.string.books_directoryname) + "/hbook.epub");

    @Test
    public void exportListsTheHighlightedBookThenSavesAndSharesItsPlahlFile() throws Exception {
        TinyEpubs.writeEpub2(book, "hbook");
        // The serialized range string and the note text are searched for verbatim in the exported
        // JSON below.
        HighlightedBooks.highlight(book, "id-hbook", "c1.xhtml", "type:textContent|1$5$1$hl$", "a note");
        PLAndroidActivity home = HomeScreen.launch();
        PreferenceFragment data = HomeScreen.openSettings(home, 4);
        HomeScreen.tapPreference(data, "exportHighlights");
        Intent exportIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ExtractHighlightsActivity export = Robolectric.buildActivity(ExtractHighlightsActivity.class, exportIntent).setup().get();
        ListView books = export.findViewById(R.id.lvHighlights);
        // There is one row, for the one highlighted book.
        assertEquals(1, books.getAdapter().getCount());

        // Save: the file dialog proposes a .plahl name; the JSON goes to the path it returns.
        books.getAdapter().getView(0, null, books).findViewById(R.id.btn_hl_save_file).performClick();
        // Saving goes through a file dialog started for a result, and its answer gives the path to
        // write in the fileName extra.
        ShadowActivity.IntentForResult dialog = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(FileDialogActivity.class.getName(), dialog.intent.getComponent().getClassName());
        assertTrue(dialog.intent.getStringExtra("fileName").endsWith(".plahl"));
        File saved = new File(FileIO.getMyAppDirectory(), "saved.plahl");
        shadowOf(export).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra("fileName", saved.getPath()));
        String json = FileUtils.readFileToString(saved, StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"epubFileName\":\"hbook.epub\"") && json.contains("\"epubFileId\":\"id-hbook\"")
                && json.contains("type:textContent|1$5$1$hl$") && json.contains("a note"));

        // Share: a FileProvider address of the same content handed to a chooser.
        books.getAdapter().getView(0, null, books).findViewById(R.id.btn_hl_share_file).performClick();
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must use the app's FileProvider authority and grant read permission to
        // the receiving app.
        assertEquals("dranerel.plandroid.fileprovider", shared.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The test expects the shared copy in a highlights folder of the cache directory, named by
        // the URI's last segment, holding the same JSON as the saved file.
        File sharedFile = new File(new File(export.getCacheDir(), "highlights"), shared.getLastPathSegment());
        assertEquals(json, FileUtils.readFileToString(sharedFile, StandardCharsets.UTF_8));
    }

    @Test
    public void importAddsTheHighlightsAndNotesOfThePlahlFileChosenInDataSettings() throws Exception {
        TinyEpubs.writeEpub2(book, "hbook");
        HighlightedBooks.highlight(book, "id-hbook", "c1.xhtml", "type:textContent|1$5$1$hl$", "a note");
        // The JSON to import comes from the export code, and the stored data is then deleted so
        // that only the import can bring it back.
        String plahl = DataIO.getSerializedEpubHighlightsForEpubBook(LoadHelper.loadEpubBook(book, RuntimeEnvironment.getApplication()));
        DataIO.deleteAllHighlightsData(book.getName());
        assertEquals(null, DataIO.getEpubHighlight(HighlightedBooks.pagePath(book, "c1.xhtml")));

        PLAndroidActivity home = HomeScreen.launch();
        PreferenceFragment data = HomeScreen.openSettings(home, 4);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "files.picker";
        picker.activityInfo.name = "files.picker.Pick";
        picker.activityInfo.exported = true;
        // A picker activity is registered for GET_CONTENT with any type, so the package manager
        // has something to resolve the intent that the preference starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, picker);
        HomeScreen.tapPreference(data, "importHighlightsFile");
        Activity settings = data.getActivity();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

        Uri chosen = Uri.parse("content://files.picker/docs/hbook_hl.plahl");
        // The content resolver shadow serves these bytes for the chosen URI, as a document
        // provider would.
        shadowOf(settings.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(plahl.getBytes(StandardCharsets.UTF_8)));
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // The import is expected to be done once the main looper has run its posted work.
        ShadowLooper.idleMainLooper();

        EpubHighlight restored = DataIO.getEpubHighlight(HighlightedBooks.pagePath(book, "c1.xhtml"));
        assertEquals("type:textContent|1$5$1$hl$", restored.getSerializedHighlights());
        // The restored highlight points at the book's full path in the books folder.
        assertEquals(book.getPath(), restored.getEpubFilePath());
        ArrayList<EpubNote> notes = DataIO.getAllEpubNotesRelatedToHighlight(restored.getId());
        assertEquals(1, notes.size());
        assertEquals("a note", notes.get(0).getNoteText());
    }
}
