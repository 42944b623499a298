/*
 * Builds minimal EPUB zip archives for the reader tests. Each of the two version-specific writers
 * passes its own manifest item, table-of-contents path and table-of-contents markup to the shared
 * write method. That method emits the mimetype, the container, the OPF package, the table of
 * contents and two XHTML pages, one at a time through put. Page one's noteref link points at an
 * aside footnote holding NOTE_TEXT, so a test can look for that exact string.
 */
package dranerel.plandroid.epubsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes the tiny EPUBs the reader tests open. Both have two pages; page one holds a
 * footnote reference ("noteref" link to the aside note fn1).
 */
public final class TinyEpubs {

    /**
     * Written into the footnote div of c1.xhtml by write, so tests can find the note's text by
     * comparing against this constant.
     */
    static final String NOTE_TEXT = "The note of page one.";

    private TinyEpubs() {
    }

    /** EPUB 2: container, OPF (version 2.0), NCX with two navPoints, two pages. */
    public static File writeEpub2(File file, String title) throws IOException {
        // The manifest item id "ncx" matches the spine's toc="ncx" written in the OPF.
        return write(file, title, "2.0",
                "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>",
                "toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                        + "<navPoint id=\"c1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                        + "<navPoint id=\"c2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
                        + "</navMap></ncx>");
    }

    /** EPUB 3: container, OPF (version 3.0), a nav document whose page list comes before its toc, two pages. */
    static File writeEpub3(File file, String title) throws IOException {
        // The manifest item is marked properties="nav". In this nav document the page-list nav
        // comes first, so the toc is the second nav element.
        return write(file, title, "3.0",
                "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>",
                "nav.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head>\n<title>Nav</title></head><body>"
                        + "<nav epub:type=\"page-list\"><h2>Pages</h2><ol><li><a href=\"c1.xhtml\">1</a></li></ol></nav>"
                        + "<nav epub:type=\"toc\"><h1>Contents</h1><ol>"
                        + "<li id=\"c1\"><a href=\"c1.xhtml\">Chapter One</a></li>"
                        + "<li id=\"c2\"><a href=\"c2.xhtml\">Chapter Two</a></li></ol></nav></body></html>");
    }

    /**
     * tocItem is placed into the manifest before the two page items, and tocName is its path under
     * OEBPS/. The title is concatenated into the XML without escaping, so callers must pass text
     * without XML special characters. For example, "Tiny" gives dc:title Tiny and the identifier
     * "id-Tiny".
     */
    private static File write(File file, String title, String version, String tocItem, String tocName, String toc)
            throws IOException {
        // The file must have a parent path, because getParentFile() is dereferenced. The mkdirs
        // result is not checked.
        file.getParentFile().mkdirs();
        // Try-with-resources closes the stream, which finishes the archive before the file is
        // returned.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written before every other entry.
            put(zip, "mimetype", "application/epub+zip");
            // The rootfile path must match the OPF entry name written next, OEBPS/content.opf.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            // The spine lists c1 before c2, which sets the two pages' reading order.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<package version=\"" + version + "\" unique-identifier=\"uid\" xmlns=\"http://www.idpf.org/2007/opf\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
                    + "<dc:language>en</dc:language><dc:identifier id=\"uid\">id-" + title + "</dc:identifier></metadata>"
                    + "<manifest>" + tocItem
                    + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // The table of contents sits beside the OPF, so the bare href in its manifest item
            // resolves.
            put(zip, "OEBPS/" + tocName, toc);
            // The link href "#fn1" matches the id of the footnote div in the same page.
            put(zip, "OEBPS/c1.xhtml", page("Chapter One", "<p>First page text with a note<a epub:type=\"noteref\" href=\"#fn1\">1</a>.</p>"
                    + "<aside><div id=\"fn1\" epub:type=\"footnote\"><p>" + NOTE_TEXT + "</p></div></aside>"));
            put(zip, "OEBPS/c2.xhtml", page("Chapter Two", "<p>Second page text.</p>"));
        }
        return file;
    }

    /**
     * The page declares the epub namespace so that the epub:type attributes in the body are bound.
     */
    private static String page(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head>\n"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /**
     * Content is encoded as UTF-8, matching the encoding the XML headers declare. Each entry is
     * closed before the next putNextEntry.
     */
    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
