/*
 * Tests EpubIO and LoadHelper directly on files built in a TemporaryFolder, with no reader screen
 * involved. They cover how a link URL maps to a page index and when an EPUB description is read or
 * null. They also cover how nested tables of contents are listed, both in an EPUB 3 nav document
 * and in an EPUB 2 NCX.
 */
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
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dranerel.plandroid.epubsupport.epub20.NavPoint;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.epubsupport.epub30.NavItem;
import dranerel.plandroid.epubsupport.fileContainers.NavDocFileContainer;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.plaIO.epubIO.PageIndexResult;

/**
 * The rules the readers rest on: which page a link opens, and which files count as EPUBs.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubIOTest {

    /**
     * Each test gets a fresh folder that is removed after it, so file names can repeat between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void urlPageIndexMatchesThePageFileAndAsksForTheInnerPlaceOfAnAnchor() {
        // Order matters: the c2.xhtml#a entry sits before plain c2.xhtml, at index 1.
        ArrayList<EpubPageItem> pages = new ArrayList<>();
        pages.add(new EpubPageItem("One", "/b/OEBPS/c1.xhtml"));
        pages.add(new EpubPageItem("Two a", "/b/OEBPS/c2.xhtml#a"));
        pages.add(new EpubPageItem("Two", "/b/OEBPS/c2.xhtml"));

        PageIndexResult page = EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c1.xhtml");
        assertEquals(0, page.getPageIndex());
        assertFalse(page.isShowSecondaryInnerPage());

        // An exact match on the anchored entry gives index 1, not the plain c2 page at 2, and
        // needs no inner page.
        PageIndexResult entry = EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c2.xhtml#a");
        assertEquals(1, entry.getPageIndex());
        assertFalse(entry.isShowSecondaryInnerPage());

        // No entry carries #note3, so the page file's own entry, index 0, is returned with the
        // flag asking for the place inside the page to be shown.
        PageIndexResult inner = EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c1.xhtml#note3");
        assertEquals(0, inner.getPageIndex());
        assertTrue(inner.isShowSecondaryInnerPage());

        // A page file absent from the list gives -1.
        assertEquals(-1, EpubIO.getUrlPageIndex("/b.epub", pages, "file:///b/OEBPS/c9.xhtml").getPageIndex());
    }

    @Test
    public void descriptionIsReadFromTheZipAndIsNullForWhatIsNoEpub() throws Exception {
        File epub = TinyEpubs.writeEpub3(tmp.newFile("b.epub"), "Book");
        // Title, version and identifier are read from the zip written by writeEpub3.
        EpubFileDescription description = EpubIO.readEpubFileDescription(epub);
        assertEquals("Book", description.getTitle());
        assertEquals("3.0", description.getEpubVersion());
        assertEquals("id-Book", description.getIdentifier());

        // A zero-byte file is not a zip at all, and it gives null rather than an exception.
        assertNull(EpubIO.readEpubFileDescription(tmp.newFile("empty.epub")));
        // A valid zip that holds an OPF but no container entry is also rejected.
        File noContainer = tmp.newFile("nocontainer.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noContainer))) {
            zip.putNextEntry(new ZipEntry("OEBPS/content.opf"));
            zip.write("<package version=\"2.0\"/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertNull(EpubIO.readEpubFileDescription(noContainer));
    }

    /** A toc chapter holding a list of sections keeps them, and the chapters after it stay listed. */
    @Test
    public void navDocumentKeepsNestedSectionsAndTheChaptersAfterThem() throws Exception {
        File nav = tmp.newFile("nav.xhtml");
        Files.write(nav.toPath(), ("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                + "<nav epub:type=\"toc\"><h1>Contents</h1><ol>"
                + "<li><a href=\"c1.xhtml\">Chapter One</a><ol><li><a href=\"c1.xhtml#s1\">Section One</a></li></ol></li>"
                + "<li><a href=\"c2.xhtml\">Chapter Two</a></li></ol></nav></body></html>").getBytes(StandardCharsets.UTF_8));
        NavDocFileContainer doc = LoadHelper.ReadNavDocFile(nav);
        // The nav document may hold several nav lists; getIndexOfTocInList picks the toc among
        // them.
        ArrayList<NavItem> toc = doc.getNavListsArrayList().get(doc.getIndexOfTocInList()).getList();
        // There are two top-level items: the nested ol stays inside Chapter One instead of being
        // counted at the top.
        assertEquals(2, toc.size());
        assertEquals("Section One", toc.get(0).getList().get(0).getTitle());
        assertEquals("Chapter Two", toc.get(1).getTitle());
    }

    /** An NCX part holding chapters is listed itself, before its chapters. */
    @Test
    public void ncxKeepsANavPointThatHoldsOthers() throws Exception {
        File ncx = tmp.newFile("toc.ncx");
        Files.write(ncx.toPath(), ("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>Part One</text></navLabel><content src=\"c1.xhtml\"/>"
                + "<navPoint id=\"c1\" playOrder=\"2\"><navLabel><text>Chapter One</text></navLabel><content src=\"c1.xhtml#a\"/></navPoint></navPoint>"
                + "<navPoint id=\"c2\" playOrder=\"3\"><navLabel><text>Chapter Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
                + "</navMap></ncx>").getBytes(StandardCharsets.UTF_8));
        ArrayList<NavPoint> points = LoadHelper.ReadNCXFile(ncx).getNavPointsList();
        // Nested navPoints are flattened into three entries in all: Part One, then Chapter One,
        // then Chapter Two, with the parent first.
        assertEquals(3, points.size());
        assertEquals("Part One", points.get(0).getLabel());
        // src is resolved against the NCX's folder, and the parent keeps its own src rather than
        // its child's c1.xhtml#a.
        assertEquals(new File(ncx.getParentFile(), "c1.xhtml").getPath(), points.get(0).getSRC());
    }
}
