package dranerel.plandroid.features.bible;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dranerel.plandroid.planavigation.ScriptureReference;

/**
 * Test helper: writes the tiny Bibles the tests read, in the two formats the app reads.
 * Every chapter of the 66 books holds the same three short verses, made from its book and chapter
 * numbers; verse 3 starts a line. Chapters can be given texts of their own ("book:chapter" keys).
 */
public final class TinyBibles {

    private TinyBibles() {
    }

    /** The 1189 chapter counts of the 66 books, in book order */
    public static int chapters(int book) {
        return new BibleBook(book, "x", "x").getNumberOfChapters();
    }

    /** The word that tells a chapter's text apart, e.g. "bk43ch3" */
    public static String token(int book, int chapter) {
        return "bk" + book + "ch" + chapter;
    }

    public static String verses(int book, int chapter) {
        return chapter + " First verse of " + token(book, chapter) + ". 2 Second verse."
                + "\r\n3 Third verse at a line start.";
    }

    /**
     * A .plab: the chapters' text, then the index (root NWT, its 66 BibleBook with their
     * Chapter sPos/ePos byte offsets), then the "###INDEXATION###=" line pointing at the byte
     * before the index.
     */
    public static File writePlab(File file, String bname, String culture, Map<String, String> ownTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder index = new StringBuilder();
        for (int book = 1; book <= 66; book++) {
            String abbreviations = ScriptureReference.getResourceString("BibleBook" + book + "Ab", RuntimeEnvironment.getApplication());
            index.append("<BibleBook abrev=\"").append(abbreviations.split(",")[0]).append("\">");
            for (int chapter = 1; chapter <= chapters(book); chapter++) {
                String text = ownTexts.containsKey(book + ":" + chapter) ? ownTexts.get(book + ":" + chapter) : verses(book, chapter);
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                int start = out.size();
                out.write(bytes);
                index.append("<Chapter title=\"").append(chapter).append("\"><sPos>").append(start)
                        .append("</sPos><ePos>").append(out.size()).append("</ePos></Chapter>");
            }
            index.append("</BibleBook>\n");
        }
        int indexPosition = out.size();
        String tail = "\n<NWT bname=\"" + bname + "\" culture=\"" + culture + "\">\n" + index + "</NWT>\n###INDEXATION###=" + indexPosition;
        out.write(tail.getBytes(StandardCharsets.UTF_8));
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }

    public static File writePlab(File file, String bname, String culture) throws IOException {
        return writePlab(file, bname, culture, new HashMap<String, String>());
    }

    /**
     * An EPUB 3 Bible: container.xml, an OPF whose manifest and spine list every chapter page
     * "bi12_&lt;book&gt;_&lt;chapter&gt;.xhtml" in Bible order, and the pages, whose verses are marked
     * with span ids "chapter&lt;c&gt;_verse&lt;v&gt;".
     */
    public static File writeEpubBible(File file, String title) throws IOException {
        file.getParentFile().mkdirs();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            for (int book = 1; book <= 66; book++) {
                for (int chapter = 1; chapter <= chapters(book); chapter++) {
                    String id = "b" + book + "_" + chapter;
                    String href = "bi12_" + book + "_" + chapter + ".xhtml";
                    manifest.append("<item id=\"").append(id).append("\" href=\"").append(href)
                            .append("\" media-type=\"application/xhtml+xml\"/>\n");
                    spine.append("<itemref idref=\"").append(id).append("\"/>\n");
                    put(zip, "OEBPS/" + href, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                            + "<head>\n<title>" + book + ":" + chapter + "</title></head><body>"
                            + "<p><span id=\"chapter" + chapter + "_verse1\"></span>" + chapter + " First verse of "
                            + token(book, chapter) + ". <span id=\"chapter" + chapter + "_verse2\"></span>"
                            + "2 Second verse. <span id=\"chapter" + chapter + "_verse3\"></span>"
                            + "3 Third verse.</p></body></html>");
                }
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<package version=\"3.0\" unique-identifier=\"uid\" xmlns=\"http://www.idpf.org/2007/opf\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
                    + "<dc:language>en</dc:language><dc:identifier id=\"uid\">bi12-E</dc:identifier></metadata>\n"
                    + "<manifest>\n" + manifest + "</manifest>\n<spine>\n" + spine + "</spine></package>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
