/*
 * Static helpers that read EPUB package parts into container objects, load cover images, and find
 * EPUB files on device storage. The four XML readers share one sequence: build a SAX reader,
 * attach a dedicated handler, parse the file or stream, and only then copy the handler's collected
 * values into a container, so no container is filled from a parse that threw. Cover loading reads
 * the EPUB description first, opens the archive, measures the cover image from one stream and
 * decodes a scaled bitmap from a second. The Uri variants either copy the document to a temporary
 * local file or ask the document provider for a thumbnail. The path lookups pick category folders
 * from the file name's prefix and return the first exact name match.
 */
package dranerel.plandroid.plaIO.epubIO;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.epubsupport.fileContainers.BibleOpfFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.NavDocFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.NcxFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.OpfFileContainer;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.DisplayIO;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileFilters.FileFilterEpub;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.PlaBitmapScaleInfo;
import dranerel.plandroid.plaIO.bibleIO.BibleOpfHandlerException;

/**
 * Hjælpemetoder til at læse epub filer
 */
public abstract class LoadHelper
{
    /**
     * Simple class name used as the log tag for every logged failure in this class, and as the
     * first part of the wrapped exception message in ReadBibleOpfFile.
     */
    private final static String TAG = LoadHelper.class.getSimpleName();

    /**
     * Læser en epub Bible.OPF fil
     * @param bibleOpfFile Fil der skal læses
     * @return Filcontaineren med de læste data
     * @throws BibleOpfHandlerException Hvis parserren ikke fik læst filen korrekt, kastes der en exception
     */
    public static BibleOpfFileContainer ReadBibleOpfFile(File bibleOpfFile) throws BibleOpfHandlerException
    {
        // The container wraps the file from the start but receives parsed data only after the
        // whole parse has succeeded; on failure the method throws, so the container is never
        // returned half filled.
        BibleOpfFileContainer epub_bibleOpfFile = new BibleOpfFileContainer(bibleOpfFile);
        //Opretter en factory der bruges til at oprette en sax parser
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Everything from parser creation to copying the results sits in one try that catches any
        // Exception, runtime ones included, so every failure surfaces as a
        // BibleOpfHandlerException rather than a partial result.
        try
        {
            //Laver sax parser
            SAXParser saxParser = factory.newSAXParser();

            //Sax parserens reader
            XMLReader xmlReader = saxParser.getXMLReader();

            //Indstiller handleren i xmlReader
            BibleOpfFileHandler handler = new BibleOpfFileHandler();

            //Setting the location of the current file, for manifest items
            handler.setFilesLocation(bibleOpfFile.getParentFile());

            // The handler must be registered and given its files location before parse is called,
            // because the reader delivers each element event to whichever handler is set at that
            // moment.
            xmlReader.setContentHandler(handler);

            //Læser opf filen
            xmlReader.parse(new InputSource("file://" + bibleOpfFile.getPath()));

            //Setting handler properties to the fileContainer
            epub_bibleOpfFile.setManifestChaptersList(handler.getManifestChaptersList());
            // All the values below are read from the same handler instance after parse has
            // returned, so together they reflect one complete pass over the file.
            epub_bibleOpfFile.setItemIdsOrderMap(handler.getItemIdsOrderMap());
            epub_bibleOpfFile.setSpineChaptersList(handler.getSpineChaptersList());
            // The NCX reference is stored exactly as the handler reported it; this method neither
            // opens nor checks that file.
            epub_bibleOpfFile.setNcxFile(handler.getNcxFile());
            epub_bibleOpfFile.setBibleBooksList(handler.getBibleBooksList());
            epub_bibleOpfFile.setLanguage(handler.getBibleLanguage());
            epub_bibleOpfFile.setUid(handler.getUid());
            // Each warning is copied as a flag plus a message, so a caller can test the flag and
            // show the matching text; a warning does not stop the load, and the container is still
            // returned.
            epub_bibleOpfFile.setIsNoMatchIdWarning(handler.hasNoMatchIdWarning());
            epub_bibleOpfFile.setNoMatchIdWarningMessage(handler.getNoMatchIdWarningMessage());
            epub_bibleOpfFile.setIsModifiedDatedWarning(handler.hasModifiedDatedWarning());
            epub_bibleOpfFile.setModifiedDateWarningMessage(handler.getModifiedDateWarningMessage());
        }
        catch(Exception e)
        {
            // The exception is logged first, then the file path is logged as a separate entry in
            // the same exceptionMsg paragraph form the other readers use, and only then is the
            // error rethrown.
            PlaLogger.appendLog(TAG, e);
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "File path:"+bibleOpfFile.getPath());
            // The wrapped message joins the tag, the file path and the original exception text,
            // and the original is passed on as the cause so its stack trace is kept.
            throw new BibleOpfHandlerException(TAG+"\r\n File path:"+bibleOpfFile.getPath()+" "+e.toString(), e);
        }
        // Reached only when nothing was thrown, so the returned container always carries the
        // parsed values.
        return epub_bibleOpfFile;
    }

    /**
     * Laver en xhtml læser der bruges til at læse noten der hører til et notenummer
     * @param inputStream {@link InputStream} objekt der skal læses
     * @param noteNumber Notenummeret der søges efter
     * @return Retunerer en strengværdi med noten, eller "" hvis læsningen fejler
     */
    public static String readFootNoteFromContentFile(InputStream inputStream, String noteNumber)
    {
        //Opretter en factory der bruges til at oprette en sax parser
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Only the three checked parser and I/O exceptions are caught; a runtime exception raised
        // from the handler is not caught here and reaches the caller.
        try
        {
            //Laver sax parser
            SAXParser saxParser = factory.newSAXParser();

            //Sax parserens reader
            XMLReader xmlReader = saxParser.getXMLReader();

            //Laver handleren der finder noten til notenummeret
            XhtmlNoteRefHandler xhtmlEpubContentReader = new XhtmlNoteRefHandler(noteNumber);

            //Indstiller handleren i xmlReader
            xmlReader.setContentHandler(xhtmlEpubContentReader);

            //Læser html filen
            xmlReader.parse(new InputSource(inputStream));

            //Noten der er fundet pr xhtml indlæsning
            return xhtmlEpubContentReader.getNoteRef();
        }
        catch(ParserConfigurationException|IOException|SAXException e)
        {
            // On failure only the exception text is logged, and execution falls through to the
            // empty-string return below.
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
        }
        // An empty string, never null, on a caught failure. The stream passed in is not closed on
        // either path, so closing it stays with the caller.
        return "";
    }

    /**
     * Læser ncx filen
     * @param ncxFile Filen der skal læses
     * @return Efter endt læsning retuneres den filcontainer med alle de læste filer
     */
    public static NcxFileContainer ReadNCXFile(File ncxFile)
    {
        // As in the other readers, the container wraps the file right away but is returned only if
        // parsing completes.
        NcxFileContainer ncx_file = new NcxFileContainer(ncxFile);
        //Opretter en factory der bruges til at oprette en sax parser
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Unlike ReadBibleOpfFile, failures here are not rethrown: the checked exceptions are
        // logged and null is returned, so callers must handle a null container.
        try
        {
            //Laver sax parser
            SAXParser saxParser = factory.newSAXParser();

            //Sax parserens reader
            XMLReader xmlReader = saxParser.getXMLReader();

            // The handler receives the NCX file's parent folder at construction, so that folder is
            // already known when the first parse event arrives.
            NcxFileHandler content = new NcxFileHandler(ncxFile.getParentFile());

            //Indstiller handleren i xmlReader
            xmlReader.setContentHandler(content);

            //Læser Ncx filen
            xmlReader.parse(new InputSource("file://"+ ncxFile.getPath()));
            //Sætter properties i fileContainer
            ncx_file.setNavPointsList(content.getNavPointsList());
            // Only the navigation points and the page list are copied from this one pass over the
            // NCX; nothing else is taken from the handler.
            ncx_file.setEpubPagesList(content.getEpubPagesList());
        }
        catch(ParserConfigurationException|IOException|SAXException e)
        {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
            // Null rather than a partly filled container signals the failure, and the container
            // created above is dropped.
            return null;
        }
        return ncx_file;
    }

    /**
     * Læser navigation document filen
     * @param navDocFile Filen der skal læses
     * @return Efter endt læsning retuneres filcontaineren, eller null hvis læsningen fejler
     */
    public static NavDocFileContainer ReadNavDocFile(File navDocFile)
    {
        // Same read sequence as ReadNCXFile, applied to the navigation document: build the reader,
        // attach a handler that knows the file's folder, parse by file URI, then copy the results.
        NavDocFileContainer navDocFileContainer = new NavDocFileContainer(navDocFile);
        //Opretter en factory der bruges til at oprette en sax parser
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            //Laver sax parser
            SAXParser saxParser = factory.newSAXParser();

            //Sax parserens reader
            XMLReader xmlReader = saxParser.getXMLReader();

            NavDocFileHandler content = new NavDocFileHandler(navDocFile.getParentFile());

            //Indstiller handleren i xmlReader
            xmlReader.setContentHandler(content);

            //Læser navigation document filen
            xmlReader.parse(new InputSource("file://"+ navDocFile.getPath()));
            //Sætter properties i fileContainer
            navDocFileContainer.setNavListsArrayList(content.getNavLists());
            // The table-of-contents index is an index into the nav lists set on the line above,
            // and both come from the same handler, so they stay consistent with each other.
            navDocFileContainer.setIndexOfTocInList(content.getIndexOfTocInList());
            navDocFileContainer.setEpubPagesList(content.getEpubPagesList());
        }
        catch(ParserConfigurationException|IOException|SAXException e)
        {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
            // Logs and returns null on parser, I/O or SAX failure, matching ReadNCXFile.
            return null;
        }
        return navDocFileContainer;
    }
    /**
     * Læser opf filen
     * @param opfFile Filen der skal læses
     * @return Efter endt læsning retuneres den filcontainer med alle de læste filer
     */
    public static OpfFileContainer ReadOPFFile(File opfFile)
    {
        // The package-file reader follows the same pattern as the others but copies the most
        // values: manifest and spine lists, the order map, the EPUB version, the NCX and
        // navigation-document references, the language and the uid.
        OpfFileContainer opf_file = new OpfFileContainer(opfFile);
        //Opretter en factory der bruges til at oprette en sax parser
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            //Laver sax parser
            SAXParser saxParser = factory.newSAXParser();

            //Sax parserens reader
            XMLReader xmlReader = saxParser.getXMLReader();

            OpfFileHandler content = new OpfFileHandler(opfFile.getParentFile());

            //Indstiller handleren i xmlReader
            xmlReader.setContentHandler(content);

            //Læser opf filen
            xmlReader.parse(new InputSource("file://"+opfFile.getPath()));
            //Sætter properties i fileContainer
            //Chapterlist
            opf_file.setManifestChaptersList(content.getManifestChaptersList());

            //ItemId-order Map for chapterlist
            opf_file.setItemIdsOrderMap(content.getItemIdsOrderMap());

            //Spine Chapterlist
            opf_file.setSpineChaptersList(content.getSpineChaptersList());
            //Epub version
            opf_file.setEpubVersion(content.getEpubVersion());

            //NcxFile
            opf_file.setNcxFile(content.getNcxFile());
            //Navigation Document File
            opf_file.setNavDocFile(content.getNavDocFile());
            //Language
            opf_file.setLanguage(content.getLanguage());
            //Uid
            opf_file.setUid(content.getUid());
        }
        catch(ParserConfigurationException|IOException|SAXException e)
        {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
            // Null on any caught parse or I/O failure; the container created above is dropped.
            return null;
        }
        return opf_file;
    }

    /**
     * Returns the cover scaled to the display's required cover height, or null when the file is
     * missing, the description or its cover path is absent or empty, the archive has no entry with
     * that path, or a zip or I/O error occurs. The description is read before the archive is
     * opened.
     */
    public static Bitmap loadEpubCover(File epubFile, Context context)
    {
        if(epubFile.exists())
        {
            // Declared outside the try so the finally block can close the archive on every path
            // once it has been opened.
            ZipFile zipFile = null;
            Bitmap coverBitmap = null;
            try
            {
                EpubFileDescription epubFileDescription = EpubIO.readEpubFileDescription(epubFile);
                // An empty cover path counts as a missing one. The method returns before the
                // archive is opened, so the finally block sees a null zipFile and does nothing.
                if(epubFileDescription == null || epubFileDescription.getCoverImageFullPath() == null || "".equals(epubFileDescription.getCoverImageFullPath()))
                {
                    return null;
                }
                zipFile = new ZipFile(epubFile);
                // getEntry needs the description's cover path to match an entry name exactly;
                // otherwise it returns null and the else branch below returns no cover.
                ZipEntry coverImageZipEntry = zipFile.getEntry(epubFileDescription.getCoverImageFullPath());
                if(coverImageZipEntry != null)
                {
                    InputStream inputStream = EpubFileUnzipper.unzipCoverImage(zipFile, coverImageZipEntry); //Used to read the image size
                    // A second stream is opened on the same entry because the first is handed to
                    // the size measurement, and decoding must start again from the entry's first
                    // byte.
                    InputStream inputStream2 = EpubFileUnzipper.unzipCoverImage(zipFile, coverImageZipEntry); //Used to output the image

                    //Decoding and scaling the bitmap
                    int requiredHeight = DisplayIO.getCoverImageRequiredHeight(context);
                    // The width is computed from the same scale info and the required height, so
                    // both target dimensions come from one measurement. The out-scale from that
                    // measurement drives the decode.
                    PlaBitmapScaleInfo bitmapScaleInfo = FileIO.getBitmapScaleInfo(inputStream, requiredHeight);
                    int requiredWidth = DisplayIO.getCoverImageRequiredWidth(bitmapScaleInfo, requiredHeight);
                    Bitmap bitmapOrg = FileIO.decodeImageStream(inputStream2, bitmapScaleInfo.getOutScale());
                    // createScaledBitmap then sizes the decoded bitmap to exactly requiredWidth by
                    // requiredHeight; the false argument turns bilinear filtering off.
                    coverBitmap = Bitmap.createScaledBitmap(bitmapOrg, requiredWidth, requiredHeight, false);

                    // Close failures here are only logged, because the bitmap is already built and
                    // is still returned.
                    try
                    {
                        inputStream.close();
                        inputStream2.close();
                        zipFile.close();
                    }
                    catch (IOException error)
                    {
                        PlaLogger.appendLog(TAG, error);
                    }
                }
                else
                {
                    // No matching entry means no cover, so the archive is closed and null is
                    // returned.
                    zipFile.close();
                    return null;
                }
            }
            catch (ZipException zipException)
            {
                // ZipException is caught before IOException because it is a subclass of it; both
                // cases are logged and give null.
                PlaLogger.appendLog(TAG, zipException);
                return null;
            }
            catch (IOException e)
            {
                PlaLogger.appendLog(TAG, e);
                return null;
            }
            finally
            {
                // Runs on every exit after the archive was opened, including the return statements
                // above and a runtime exception from decoding, so the archive handle is released.
                if(zipFile != null)
                {
                    try
                    {
                        zipFile.close();
                    }
                    catch (IOException e)
                    {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
            }
            return coverBitmap;
        }
        else
        {
            // A missing file gives null without anything being logged.
            return null;
        }
    }

    /**
     * Builds a Book for a local EPUB from its description and attaches a scaled cover when one is
     * found. When no description can be read, it returns null and asks the user whether to delete
     * the file.
     */
    public static Book loadEpubBook(File epubFile, Context context)
    {
        Book book = null;
        ZipFile zipFile = null;
        try
        {
            // If opening the archive throws, the catch below logs it and null is returned, because
            // no Book has been created at that point.
            EpubFileDescription epubFileDescription = EpubIO.readEpubFileDescription(epubFile);
            zipFile = new ZipFile(epubFile);
            String epubFileName = epubFile.getName();

            if(epubFileDescription == null)
            {
                // A null description leaves book null, and every call with such a file shows this
                // prompt.
                DialogsLoader.askToDeleteWrongEpub(context, epubFile);
            }
            else
            {
                // The file name is passed to the constructor and also stored as the short file
                // name, the full path is stored separately, and the type string is fixed to epub.
                book = new Book(epubFileDescription.getTitle(), epubFileName, "epub");
                book.setEpubBookIdentifier(epubFileDescription.getIdentifier());
                book.setBookFilePath(epubFile.getPath());
                book.setBookShortFileName(epubFileName);

                // Only a null cover path is skipped here. An empty path goes on to getEntry and
                // ends without a cover when no entry matches.
                if(epubFileDescription.getCoverImageFullPath() != null)
                {
                    ZipEntry coverImageZipEntry = zipFile.getEntry(epubFileDescription.getCoverImageFullPath());
                    if(coverImageZipEntry != null)
                    {
                        InputStream inputStream = EpubFileUnzipper.unzipCoverImage(zipFile, coverImageZipEntry); //Used to read the image size
                        // Same two-stream measure-then-decode sequence as loadEpubCover, but the
                        // result is attached to the book instead of returned.
                        InputStream inputStream2 = EpubFileUnzipper.unzipCoverImage(zipFile, coverImageZipEntry); //Used to output the image

                        //Decoding and scaling the bitmap
                        int requiredHeight = DisplayIO.getCoverImageRequiredHeight(context);
                        PlaBitmapScaleInfo bitmapScaleInfo = FileIO.getBitmapScaleInfo(inputStream, requiredHeight);
                        int requiredWidth = DisplayIO.getCoverImageRequiredWidth(bitmapScaleInfo, requiredHeight);
                        Bitmap bitmapOrg = FileIO.decodeImageStream(inputStream2, bitmapScaleInfo.getOutScale());
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapOrg, requiredWidth, requiredHeight, false);
                        inputStream.close();
                        inputStream2.close();

                        // The cover is set only after scaling succeeds. Any exception in the block
                        // above skips this line, and the book built so far is still returned,
                        // without a cover.
                        book.setCoverImage(scaledBitmap);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every exception, runtime ones included, is only logged, so the result is null, a
            // Book without a cover, or a complete Book.
            PlaLogger.appendLog(TAG, e);
        }
        finally
        {
            // Closes the archive whatever happened, provided it was opened.
            if(zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException e)
                {
                    PlaLogger.appendLog(TAG, e);
                }
            }
        }
        return book;
    }

    /**
     * Asks the document provider for a square thumbnail sized by screen density. Returns null when
     * the provider supplies none or the call throws.
     */
    public static Bitmap loadDocumentCover(Uri fileUri, Context context)
    {
        Bitmap coverImagePreviewBitmap = null;
        int requiredHeight = 0;
        //Thumbnail size depends on the screen density
        float density = context.getResources().getDisplayMetrics().density;
        // The height is 48 times the density bucket: 4.0 or more gives 192, 3.0 or more gives 144,
        // 2.0 or more gives 96, 1.5 or more gives 72, 0.75 or less gives 36, and anything else
        // gives 48. For example, a density of 2.625 takes the 2.0 branch and yields 96.
        if (density >= 4.0)
        {
            requiredHeight = 192;
        }
        else if (density >= 3.0)
        {
            requiredHeight = 144;
        }
        else if (density >= 2.0)
        {
            requiredHeight = 96;
        }
        else if (density >= 1.5)
        {
            requiredHeight = 72;
        }
        else if(density <= 0.75)
        {
            requiredHeight = 36;
        }
        else
        {
            requiredHeight = 48;
        }

        try
        {
            // The same value fills both sides of the Point, so the provider is asked for a
            // thumbnail fitting a square of requiredHeight pixels; the null argument passes no
            // cancellation signal.
            coverImagePreviewBitmap = DocumentsContract.getDocumentThumbnail(context.getContentResolver(), fileUri, new Point(requiredHeight, requiredHeight), null);
        }
        catch(Exception e)
        {
            // Any exception is logged and the method returns the bitmap, which is still null.
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString() + ",  Message: " + e.toString());
        }

        return coverImagePreviewBitmap;
    }

    /**
     * Zip access needs a real file, so the document is copied from the content resolver into a
     * local temp file named after the document, decoded through the File overload, and the temp
     * copy is deleted afterwards.
     */
    public static Bitmap loadEpubCover(Uri epubFileUri, Context context)
    {
        File targetEpubFile = null;
        Bitmap coverBitmap = null;

        if (epubFileUri != null)
        {
            // The DocumentFile is used here only to get the document's name for the temp file.
            DocumentFile epubBookDocumentFile = DocumentFile.fromSingleUri(context, epubFileUri);
            try
            {
                //Copies the document to a local temp file, so it can be opened as a zip file
                InputStream inputStream = context.getContentResolver().openInputStream(epubFileUri);
                targetEpubFile = FileIO.createEmptyLocalTempFile(epubBookDocumentFile.getName());
                FileIO.saveInputStreamToFile(inputStream, targetEpubFile);

                // The File overload does its own existence check and error handling, so this call
                // returns null for a copy that has no usable cover.
                coverBitmap = loadEpubCover(targetEpubFile, context);
            }
            catch(Exception e)
            {
                // Failures while opening, copying or decoding are logged and leave coverBitmap
                // null.
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString() + ",  Message: " + e.toString());
            }
        }

        // The temp file is deleted after success and after a caught failure alike, as long as it
        // was created. A null Uri skips both the copy and the delete.
        if (targetEpubFile != null)
        {
            targetEpubFile.delete();
        }
        return coverBitmap;
    }

    /**
     * Maps a path inside an unpacked EPUB back to the EPUB file: the folder name just above OEBPS
     * is taken as the book's file name and looked up by getEpubBookFilePathFromFileName. Returns
     * null when the path has no OEBPS part or the lookup finds nothing.
     */
    public static String getHighlightedEpubBookPath(String epubChapterOpfFileFullPath)
    {
        // Ex: epubChapterOpfFileFullPath --> /storage/emulated/0/plandroid/main/d_epub-downloads/km1007a/OEBPS/xhtml/ToC.xhtml

        String tmpEpubHighlightedPath = epubChapterOpfFileFullPath;
        String bookFilePath = null;

        //Find the filepath base (epub-document) and filepath..
        int indexBeforeOebps = tmpEpubHighlightedPath.indexOf("OEBPS") - 1;
        // With the example path, indexOf finds OEBPS right after .../km1007a/, and minus one
        // points at that slash. The substring is .../d_epub-downloads/km1007a, getName gives
        // km1007a, and the km branch of the lookup is used. When OEBPS is absent, indexOf gives
        // -1, the index becomes -2 and this test fails.
        if(indexBeforeOebps > 0)
        {
            bookFilePath = epubChapterOpfFileFullPath.substring(0, indexBeforeOebps);
            bookFilePath = new File(bookFilePath).getName();
            bookFilePath = getEpubBookFilePathFromFileName(bookFilePath);
        }

        return bookFilePath;
    }

    /**
     * Searches app folders chosen by the name's prefix. Names starting with km, with w_, wp_ or
     * ws_, or with g_ each search their own folder and then the epub downloads folder; any other
     * name is tried in bibles, books, workbooks, booklets, brochures, tracts and then downloads.
     * Only files accepted by FileFilterEpub are compared, by exact name, and the first match's
     * path is returned, or null if there is none.
     */
    public static String getEpubBookFilePathFromFileName(String epubBookFileName)
    {
        File tmpFile = null;
        // startsWith is case-sensitive, so a name beginning with KM falls through to the final
        // branch.
        if(epubBookFileName.startsWith("km"))
        {
            // Each folder is the app directory plus a directory name from string resources, and a
            // folder that does not exist is skipped.
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.km_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }

            // The downloads folder is searched only after the category folder had no match; it is
            // the fallback for every prefix.
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
        }
        else if(epubBookFileName.startsWith("w_") || epubBookFileName.startsWith("wp_") || epubBookFileName.startsWith("ws_"))
        {
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.w_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }

            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
        }
        else if(epubBookFileName.startsWith("g_"))
        {
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.g_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }

            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
        }
        else
        {
            // Names without a listed prefix, mwb_ names included, are searched across the widest
            // set of folders in a fixed order, so a name present in two folders resolves to the
            // first one listed.
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.bibles_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                // Here a null listing, which listFiles returns when the folder cannot be listed,
                // is replaced by an empty array, so the loop simply does nothing.
                for (File file : fileList != null ? fileList : new File[0])
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.books_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.workbooks_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.booklets_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.brochures_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.tracts_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }

            // Downloads comes last, after all six category folders.
            tmpFile = new File(FileIO.getMyAppDirectory(), "/" + PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname));
            if(tmpFile.exists())
            {
                File[] fileList = tmpFile.listFiles(new FileFilterEpub());
                for (File file : fileList)
                {
                    if(file.getName().equals(epubBookFileName))
                    {
                        return file.getPath();
                    }
                }
            }
        }
        // Reached when no searched folder held a match, including when none of them exists.
        return null;
    }

    /**
     * Looks up an EPUB as a DocumentFile under the external tree Uri: tree root, then a folder
     * with the local app directory's name, then the databaseName folder, then a category folder
     * chosen by the file name's prefix. Returns null when any level is missing, and unlike the
     * local lookup there is no downloads fallback.
     */
    public static DocumentFile getExternalBookDocumentFileByName(String epubBookFileName, String databaseName)
    {
        DocumentFile bookDocumentFile = null;
        // A null tree Uri skips the whole search, and the method returns null.
        Uri myAppExternalDirectoryTreeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();

        if(myAppExternalDirectoryTreeUri != null)
        {
            DocumentFile mainDocumentFile = DocumentFile.fromTreeUri(PlandroidApp.getContext(), myAppExternalDirectoryTreeUri);
            // Only the last name of the local app directory is used, so the external tree must
            // contain a child folder with that same name.
            DocumentFile plandroidParentDir = mainDocumentFile.findFile(FileIO.getMyAppDirectory().getName());
            if(plandroidParentDir != null && plandroidParentDir.isDirectory())
            {
                DocumentFile databaseDocFile = plandroidParentDir.findFile(databaseName);
                if(databaseDocFile != null && databaseDocFile.isDirectory())
                {
                    if(epubBookFileName.startsWith("km"))
                    {
                        // The resource value is parsed as a Uri and only its last path segment is
                        // kept, so a directory name stored with leading path parts still matches a
                        // single child folder; findFile at each level matches by child name.
                        DocumentFile kmParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.km_directoryname)).getLastPathSegment());
                        if(kmParentDir != null && kmParentDir.isDirectory())
                        {
                            bookDocumentFile = kmParentDir.findFile(epubBookFileName);
                        }
                    }
                    else if(epubBookFileName.startsWith("w_") || epubBookFileName.startsWith("wp_") || epubBookFileName.startsWith("ws_"))
                    {
                        DocumentFile wParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.w_directoryname)).getLastPathSegment());
                        if(wParentDir != null && wParentDir.isDirectory())
                        {
                            bookDocumentFile = wParentDir.findFile(epubBookFileName);
                        }
                    }
                    else if(epubBookFileName.startsWith("g_"))
                    {
                        DocumentFile gParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.g_directoryname)).getLastPathSegment());
                        if(gParentDir != null && gParentDir.isDirectory())
                        {
                            bookDocumentFile = gParentDir.findFile(epubBookFileName);
                        }
                    }
                    else if(epubBookFileName.startsWith("mwb_"))
                    {
                        // mwb_ names have their own branch here and go straight to the workbooks
                        // folder.
                        DocumentFile mwbParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.workbooks_directoryname)).getLastPathSegment());
                        if(mwbParentDir != null && mwbParentDir.isDirectory())
                        {
                            bookDocumentFile = mwbParentDir.findFile(epubBookFileName);
                        }
                    }
                    else
                    {
                        // Other names are tried in bibles, books, booklets, brochures and tracts,
                        // and the search returns as soon as one folder holds the file; workbooks
                        // are not searched in this branch.
                        DocumentFile biblesParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.bibles_directoryname)).getLastPathSegment());
                        if(biblesParentDir != null && biblesParentDir.isDirectory())
                        {
                            bookDocumentFile = biblesParentDir.findFile(epubBookFileName);
                        }
                        // The early return is needed because the next lookup assigns to the same
                        // variable, and a folder without the book would overwrite a found result
                        // with null.
                        if(bookDocumentFile != null)
                        {
                            return bookDocumentFile;
                        }
                        DocumentFile booksParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.books_directoryname)).getLastPathSegment());
                        if(booksParentDir != null && booksParentDir.isDirectory())
                        {
                            bookDocumentFile = booksParentDir.findFile(epubBookFileName);
                        }
                        if(bookDocumentFile != null)
                        {
                            return bookDocumentFile;
                        }
                        DocumentFile bookletsParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.booklets_directoryname)).getLastPathSegment());
                        if(bookletsParentDir != null && bookletsParentDir.isDirectory())
                        {
                            bookDocumentFile = bookletsParentDir.findFile(epubBookFileName);
                        }
                        if(bookDocumentFile != null)
                        {
                            return bookDocumentFile;
                        }
                        DocumentFile brochuresParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.brochures_directoryname)).getLastPathSegment());
                        if(brochuresParentDir != null && brochuresParentDir.isDirectory())
                        {
                            bookDocumentFile = brochuresParentDir.findFile(epubBookFileName);
                        }
                        if(bookDocumentFile != null)
                        {
                            return bookDocumentFile;
                        }
                        DocumentFile tractsParentDir = databaseDocFile.findFile(Uri.parse(PlandroidApp.getContext().getString(R.string.tracts_directoryname)).getLastPathSegment());
                        if(tractsParentDir != null && tractsParentDir.isDirectory())
                        {
                            bookDocumentFile = tractsParentDir.findFile(epubBookFileName);
                        }
                        if(bookDocumentFile != null)
                        {
                            return bookDocumentFile;
                        }
                    }
                }
            }
        }

        // Null unless one of the prefix branches found the file.
        return bookDocumentFile;
    }
}
