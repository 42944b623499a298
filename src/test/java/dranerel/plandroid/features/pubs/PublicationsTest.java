/*
 * Checks the publication categories list and the book folder screen it opens. The categories
 * follow a preference that hides one of them. The folder groups its files by type under fixed
 * labels, naming each file by its embedded title where it has one. PDF and MP3 files are handed to
 * another app as content URIs of the app's file provider. A zip is unpacked in place once the user
 * confirms.
 */
package dranerel.plandroid.features.pubs;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.TinyEpubs;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.activities.PublicationSelectorActivity;

import static dranerel.plandroid.features.pubs.PubsTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfRendererWithoutNative.class)
public class PublicationsTest {

    @Test
    public void categoriesFollowPreferencesAndOpenTheirFolder() throws Exception {
        // One category is switched off before the home screen is created, so the list asserted
        // below leaves it out.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isWPubItemEnabled", false).commit();
        PLAndroidActivity home = startHome();
        Intent pubsIntent = tapFeature(home, "pubs");
        PublicationSelectorActivity pubs = launch(PublicationSelectorActivity.class, pubsIntent);

        ListView categories = pubs.findViewById(R.id.publicationsListView);
        StringBuilder codes = new StringBuilder();
        // Each code is followed by a space, which the expected string keeps at its end.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            codes.append(((PublicationItem) categories.getAdapter().getItem(i)).getPublicationCodeName()).append(' ');
        }
        assertEquals("books workbooks awakes bibles currentyear kms yearbooks brochures booklets tracts ministryhelp psmaterials ",
                codes.toString());

        // Row 0 is books; it starts the folder screen with the category code under
        // selectedPubCode.
        tapRow(categories, 0);
        Intent books = shadowOf(pubs).getNextStartedActivity();
        assertEquals(BookSelectorActivity.class.getName(), books.getComponent().getClassName());
        assertEquals("books", books.getStringExtra("selectedPubCode"));
    }

    @Test
    public void folderListsItsFilesGroupedByType() throws Exception {
        // One file of each kind plus a subfolder, so every group shows up once.
        File books = new File(langDir(), "Books");
        TinyEpubs.writeEpub2(new File(books, "book.epub"), "Epub Title");
        plax(new File(books, "tiny.plax"), "Tiny Book", "Booklet", "One", "Chapter one text.");
        pdf(new File(books, "doc.pdf"), "Pdf Title");
        write(new File(books, "song.mp3"), "mp3");
        zip(new File(books, "pack.zip"), "a.txt", "a");
        new File(books, "Sub").mkdirs();

        BookSelectorActivity screen = launch(BookSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookSelectorActivity.class).putExtra("selectedPubCode", "books"));
        ExpandableListView list = screen.findViewById(R.id.lvExpandable);
        waitUntil(() -> list.getExpandableListAdapter() != null);

        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            ExpandableBookGroup group = (ExpandableBookGroup) list.getExpandableListAdapter().getGroup(g);
            shown.append(group.getGroupLabel()).append(':');
            for (Book b : group.getChildren()) {
                shown.append(' ').append(b.getBookTitle());
            }
            shown.append('\n');
        }
        // Group order is EPUB, PDF, plax books, MP3, then Others. EPUB and PDF use their embedded
        // titles, the plax its book name, and the mp3, folder and zip their file names.
        assertEquals("EPUB: Epub Title\nPDF: Pdf Title\nBooks (plax): Tiny Book\nMP3: song.mp3\nOthers: Sub pack.zip\n", shown.toString());
    }

    @Test
    public void pdfIsListedByItsTitleAndHandedToAViewer() throws Exception {
        // An activity accepting the view intent is registered first, so the hand-off to another
        // app has a target.
        installViewer(Intent.ACTION_VIEW, "application/pdf");
        pdf(new File(langDir(), "Books/doc.pdf"), "Pdf Title");
        BookSelectorActivity folder = openFolder("books");
        ExpandableListView list = folder.findViewById(R.id.lvExpandable);
        ExpandableBookGroup group = (ExpandableBookGroup) list.getExpandableListAdapter().getGroup(0);
        assertEquals("Pdf Title", group.getChildren().get(0).getBookTitle());

        tapChild(list, 0, 0);
        Intent view = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file goes out as a content URI of the app's file provider with read access granted,
        // not as a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("dranerel.plandroid.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void zipIsUnzippedInPlaceAndMp3HandedToAPlayer() throws Exception {
        // With only a zip and an mp3 in Books, group 0 is MP3 and group 1 is Others.
        installViewer(Intent.ACTION_VIEW, "audio/mpeg");
        File books = new File(langDir(), "Books");
        zip(new File(books, "pack.zip"), "inner/a.txt", "a");
        write(new File(books, "song.mp3"), "ID3");
        BookSelectorActivity folder = openFolder("books");
        ExpandableListView list = folder.findViewById(R.id.lvExpandable);

        tapChild(list, 0, 0);
        Intent play = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mpeg", play.getType());
        assertEquals("content", play.getData().getScheme());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Tapping the zip first asks for confirmation. Confirming unpacks it into a folder named
        // after the zip and keeps the inner paths, giving pack/inner/a.txt.
        tapChild(list, 1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(books, "pack/inner/a.txt").exists());
        // The list reloads in the background; Others then holds two children, the new pack folder
        // listed first, then the zip.
        waitUntil(() -> ((ExpandableBookGroup) list.getExpandableListAdapter().getGroup(1)).getChildren().size() == 2);
        assertEquals("pack", ((ExpandableBookGroup) list.getExpandableListAdapter().getGroup(1)).getChildren().get(0).getBookTitle());
    }
}
