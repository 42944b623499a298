package dranerel.plandroid.plaIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.plaIO.epubIO.ContainerFileHandler;
import dranerel.plandroid.plaIO.epubIO.OpfDescriptionHandler;
import dranerel.plandroid.plaIO.epubIO.PageIndexResult;

/**
 * EPUB file helpers: the cache folder each book is unzipped to, the container.xml and OPF
 * reading, and the place of a url among a book's pages.
 */
public abstract class EpubIO {

    private static final String TAG = EpubIO.class.getSimpleName();
    private static final String CONTAINER_ENTRY = "META-INF/container.xml";

    /**
     * The folder the EPUB is unzipped to: a folder named after the file in the cache directory.
     * The path is canonical, because highlight rows are keyed by the page paths inside it.
     */
    public static File getEpubUnzipedDirectory(String epubFileName) {
        File dir = new File(FileIO.getDefaultCacheDirectory(), epubFileName);
        try {
            return dir.getCanonicalFile();
        } catch (IOException e) {
            return dir.getAbsoluteFile();
        }
    }

    public static boolean isEpubFileUnzipedOnCache(String epubFileName) {
        return getEpubUnzipedDirectory(epubFileName).exists();
    }

    public static void deleteEpubCacheDirectory(File epubFile) {
        FileIO.deleteDirectory(getEpubUnzipedDirectory(epubFile.getName()));
    }

    /**
     * The container.xml entry's stream, or null when the entry is missing or unreadable.
     */
    public static InputStream getXmlContainerInputStream(ZipFile zipFile, ZipEntry containerEntry) {
        if (zipFile == null || containerEntry == null) {
            return null;
        }
        try {
            return zipFile.getInputStream(containerEntry);
        } catch (IOException e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        }
    }

    /**
     * The OPF path that container.xml names (relative to the book's root), or null.
     */
    public static String readOpfPathFromXmlContainer(InputStream containerInputStream) {
        if (containerInputStream == null) {
            return null;
        }
        try {
            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            ContainerFileHandler handler = new ContainerFileHandler();
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(containerInputStream));
            return handler.getOPFFileFullPath();
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "readOpfPathFromXmlContainer: " + e.toString());
            return null;
        }
    }

    public static String readOpfPathFromXmlContainer(File containerXmlFile) {
        try (InputStream is = new FileInputStream(containerXmlFile)) {
            return readOpfPathFromXmlContainer(is);
        } catch (IOException e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        }
    }

    /**
     * Reads title, language, identifier, publisher, version and cover path from the OPF inside
     * the zip. Returns null for a file that is not a readable EPUB or whose OPF has no title.
     */
    public static EpubFileDescription readEpubFileDescription(File epubFile) {
        try (ZipFile zipFile = new ZipFile(epubFile)) {
            String opfPath = readOpfPathFromXmlContainer(
                    getXmlContainerInputStream(zipFile, zipFile.getEntry(CONTAINER_ENTRY)));
            if (opfPath == null) {
                return null;
            }
            ZipEntry opfEntry = zipFile.getEntry(opfPath);
            if (opfEntry == null) {
                return null;
            }
            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // The cover path is given as a zip entry name, relative to the OPF's folder.
            OpfDescriptionHandler handler = new OpfDescriptionHandler(new File(opfPath).getParentFile());
            xmlReader.setContentHandler(handler);
            try (InputStream opfStream = zipFile.getInputStream(opfEntry)) {
                xmlReader.parse(new InputSource(opfStream));
            }
            EpubFileDescription description = handler.getEpubFileDescription();
            return description.getTitle() == null ? null : description;
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "readEpubFileDescription: " + epubFile + ": " + e.toString());
            return null;
        }
    }

    /**
     * The index of the page that the url shows, -1 when it is not one of the pages. A url that
     * equals a page's href (after "file://") is that page; otherwise the page with the same file
     * is taken, and an anchor in the url asks for the inner place to be shown. A url of no page
     * asks for itself to be shown, as the page outside the list.
     */
    public static PageIndexResult getUrlPageIndex(String epubFilePath, ArrayList<EpubPageItem> pages, String url) {
        PageIndexResult result = new PageIndexResult();
        result.setPageIndex(-1);
        if (pages == null || url == null) {
            return result;
        }
        String path = url.replace("file://", "");
        for (int i = 0; i < pages.size(); i++) {
            if (path.equals(pages.get(i).getHref())) {
                result.setPageIndex(i);
                return result;
            }
        }
        int anchorIndex = path.indexOf('#');
        String filePath = anchorIndex >= 0 ? path.substring(0, anchorIndex) : path;
        for (int i = 0; i < pages.size(); i++) {
            String href = pages.get(i).getHref();
            if (href != null) {
                int hrefAnchor = href.indexOf('#');
                if (filePath.equals(hrefAnchor >= 0 ? href.substring(0, hrefAnchor) : href)) {
                    result.setPageIndex(i);
                    result.setShowSecondaryInnerPage(anchorIndex >= 0);
                    return result;
                }
            }
        }
        result.setShowSecondaryInnerPage(true);
        return result;
    }
}
