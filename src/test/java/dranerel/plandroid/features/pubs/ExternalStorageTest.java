/*
 * Checks that publications can be read from a document tree chosen in the files settings instead
 * of the app's own folder. The test builds a folder with one plax book and one PDF and serves it
 * as a tree URI through LocalFolderDocumentsProvider. It stores that URI in the default
 * preferences under the key the app reads. It then switches the publication selector to the
 * alternative storage and opens the document list. Finally it opens the plax book, and reads the
 * chapter text again after the reader activity is recreated.
 */
package dranerel.plandroid.features.pubs;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableDocumentGroup;
import dranerel.plandroid.features.pubs.pubselectors.activities.DocumentSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.PublicationSelectorActivity;
import dranerel.plandroid.standin.LocalFolderDocumentsProvider;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF renderer shadow lets the PDF be listed without native code, and QueryForm shadows
 * queries made against the served tree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRendererWithoutNative.class, LocalFolderDocumentsProvider.QueryForm.class})
public class ExternalStorageTest {

    @Test
    public void publicationsBrowseTheDocumentTreeSetInFilesSettings() throws Exception {
        // The "card" folder inside the app's files directory plays the part of the external tree
        // root, holding the usual PLA/en/Books layout.
        File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
        File books = new File(card, "PLA/en/Books");
        plax(new File(books, "tiny.plax"), "Tiny Book", "Booklet", "One", "Chapter one text on the card.");
        pdf(new File(books, "doc.pdf"), "Card Pdf");
        Uri tree = LocalFolderDocumentsProvider.serve(card);
        // commit() writes at once, so the setting is in place before the home screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ExternalParentAppDirectoryUri", tree.toString()).commit();

        PLAndroidActivity home = startHome();
        PublicationSelectorActivity pubs = launch(PublicationSelectorActivity.class, tapFeature(home, "pubs"));
        // The menu item switches the selector to the tree storage before row 0 is tapped.
        shadowOf(pubs).clickMenuItem(R.id.show_device_alternative_storage);
        tapRow((ListView) pubs.findViewById(R.id.publicationsListView), 0);
        Intent open = shadowOf(pubs).getNextStartedActivity();
        assertEquals(DocumentSelectorActivity.class.getName(), open.getComponent().getClassName());

        DocumentSelectorActivity documents = launch(DocumentSelectorActivity.class, open);
        ExpandableListView list = documents.findViewById(R.id.lvExpandable);
        // The adapter is set only once the tree has been read asynchronously.
        waitUntil(() -> list.getExpandableListAdapter() != null);
        StringBuilder shown = new StringBuilder();
        // Titles from every group are joined with ';'. The PDF appears under its file name
        // "doc.pdf", and the plax book under the name stored in it, "Tiny Book".
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            ExpandableDocumentGroup group = (ExpandableDocumentGroup) list.getExpandableListAdapter().getGroup(g);
            for (Document d : group.getChildren()) {
                shown.append(d.getBookTitle()).append(';');
            }
        }
        assertEquals("doc.pdf;Tiny Book;", shown.toString());

        // Group 1, child 0 is the plax book, which by the string above sits in the second group.
        tapChild(list, 1, 0);
        ActivityController<PlaxFilesReaderActivity> reader = Robolectric.buildActivity(PlaxFilesReaderActivity.class,
                shadowOf(documents).getNextStartedActivity()).setup();
        WebView page = reader.get().findViewById(R.id.WebViewChapterText);
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Chapter one text on the card."));

        // turning the screen keeps the document's copy, so the new screen shows the chapter again
        reader.recreate();
        WebView turned = reader.get().findViewById(R.id.WebViewChapterText);
        waitUntil(() -> shadowOf(turned).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(turned).getLastLoadDataWithBaseURL().data.contains("Chapter one text on the card."));
    }
}
