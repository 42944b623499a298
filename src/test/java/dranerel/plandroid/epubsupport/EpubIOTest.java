package dranerel.plandroid.epubsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.epubIO.PageIndexResult;

/**
 * The rules the readers rest on: which page a link opens, and which files count as EPUBs.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubIOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void urlPageIndexMatchesThePageFileAndAsksForTheInnerPlaceOfAnAnchor() {
        ArrayList<EpubPageItem> pages = new ArrayList<>();
        pages.add(new EpubPageItem("One", "/b/OEBPS/c1.xhtml"));
        pages.add(new EpubPageItem("Two a", "/b/OEBPS/c2.xhtml#a"));
        pages.add(new EpubPageItem("Two", "/b/OEBPS/c2.xhtml"));

        PageIndexResult page = EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c1.xhtml");
        assertEquals(0, page.getPageIndex());
        assertFalse(page.isShowSecondaryInnerPage());

        PageIndexResult entry = EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c2.xhtml#a");
        assertEquals(1, entry.getPageIndex());
        assertFalse(entry.isShowSecondaryInnerPage());

        PageIndexResult inner = EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c1.xhtml#note3");
        assertEquals(0, inner.getPageIndex());
        assertTrue(inner.isShowSecondaryInnerPage());

        assertEquals(-1, EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c9.xhtml").getPageIndex());
    }

    @Test
    public void descriptionIsReadFromTheZipAndIsNullForWhatIsNoEpub() throws Exception {
        File epub = TinyEpubs.writeEpub3(tmp.newFile("b.epub"), "Book");
        EpubFileDescription description = EpubIO.readEpubFileDescription(epub);
        assertEquals("Book", description.getTitle());
        assertEquals("3.0", description.getEpubVersion());
        assertEquals("id-Book", description.getIdentifier());

        assertNull(EpubIO.readEpubFileDescription(tmp.newFile("empty.epub")));
        File noContainer = tmp.newFile("nocontainer.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noContainer))) {
            zip.putNextEntry(new ZipEntry("OEBPS/content.opf"));
            zip.write("<package version=\"2.0\"/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertNull(EpubIO.readEpubFileDescription(noContainer));
    }
}
