/*
 * Opens a saved reading shortcut in the matching reader, with one static method for each
 * publication format: epub, pdf, plar, plax and plab. Each method first checks whether the
 * shortcut's stored path starts with "content". If it does not, the path is read as a local file;
 * otherwise the document is read as a URI through the content resolver. For epub, plar and plax,
 * the publication is put into an Intent together with the shortcut's reading position (chapter
 * index, percent progression) and the reader activity is started. Pdf is handed to PlandroidApp
 * and plab is loaded through BibleIO. Every method except the plar one catches any exception and
 * shows its text in a long Toast.
 */
package dranerel.plandroid.planavigation.leftslider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.features.Shortcut;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.documentsIO.LoadHelper;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;
import dranerel.plandroid.plaIO.releasesIO.ReleasesParser;

/**
 * Declared abstract and holds only static members, so it is used without an instance.
 */
public abstract class ShortcutsLoadHelper {
    /**
     * Log tag passed to PlaLogger.appendLog by the epub method.
     */
    public static String TAG = ShortcutsLoadHelper.class.getSimpleName();
    /**
     * In the local branch, a missing file is ignored silently, and a file whose epub description
     * reads as null leads to a prompt to delete it. A readable file is unzipped into the directory
     * EpubIO derives from its file name before the reader is launched.
     */
    public static void openEpubContentFromShortcut(Shortcut shortcut, Context context) {
        try
        {
            // Any path that does not begin with "content", relative ones included, goes to the
            // File branch; a null path throws here and is caught by the outer handler.
            if(!shortcut.getPubFilePath().startsWith("content"))
            {
                File file = new File(shortcut.getPubFilePath());
                if(file.exists())
                {
                    EpubFileDescription description = EpubIO.readEpubFileDescription(file);
                    String fileName = file.getName();
                    if(description!= null)
                    {
                        File unzipedFolderDir = EpubIO.getEpubUnzipedDirectory(file.getName());
                        ZipFile zipFile = null;
                        try
                        {
                            zipFile = new ZipFile(file);
                            EpubFileUnzipper.unzip(zipFile,unzipedFolderDir);

                            // The Book takes its title from the epub metadata and its file name
                            // from the local file, with type "epub".
                            Book epubBook = new Book(description.getTitle(),fileName,"epub");
                            epubBook.setEpubBookIdentifier(description.getIdentifier());
                            epubBook.setBookFilePath(file.getPath());
                            epubBook.setBookShortFileName(fileName);

                            Intent intent = new Intent(context, EpubBooksReaderActivity.class);
                            // To pass any data to next activity
                            intent.putExtra("selectedBook",epubBook);
                            // The shortcut's saved position travels as extras: current URL,
                            // chapter index under "npIndex", percent progression and the nx value.
                            intent.putExtra("currentUrl",shortcut.getCurrentUrl());
                            intent.putExtra("npIndex",shortcut.getChapterIndex());
                            intent.putExtra("percentProgression",shortcut.getPercentProgression());
                            intent.putExtra("nx",shortcut.getNx());
                            // start your next activity
                            context.startActivity(intent);
                        }
                        catch (IOException e)
                        {
                            PlaLogger.appendLog(TAG,e);
                            Toast.makeText(context,
                                    "Exception processing external epub file call."+'\r'+'\n'+e.toString()
                                    ,Toast.LENGTH_LONG).show();
                        }
                        finally
                        {
                            // Runs after success and after failure alike; a failure to close is
                            // only logged, so it cannot replace the earlier outcome.
                            if(zipFile != null)
                            {
                                try
                                {
                                    zipFile.close();
                                }
                                catch (IOException e)
                                {
                                    PlaLogger.appendLog(TAG,e);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A null description means the file could not be read as an epub, so the
                        // user is asked whether to delete it.
                        DialogsLoader.askToDeleteWrongEpub(context,file);
                    }
                }
            }
            else
            {
                // This branch parses getPubExternalUri, not the stored path whose "content" prefix
                // selected it.
                Uri fileUri = Uri.parse(shortcut.getPubExternalUri());
                // DocumentFile.fromSingleUri returns null below API 19, so on older devices the
                // URI is not opened and the shortcut that points to it is deleted instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(context,fileUri);
                    // A null result opens nothing.
                    Document plaDocument = LoadHelper.getPlaDocumentFromDocumentFile(context, documentFile,"epub",null, null);
                    if(plaDocument != null)
                    {
                        try
                        {
                            // Copies the document into a local temp file named after its short
                            // file name. A failed copy is only logged, and the reader is still
                            // started with the Document.
                            FileIO.saveInputStreamToFile(context.getContentResolver().openInputStream(plaDocument.getDocumentUri()),
                                    FileIO.createEmptyLocalTempFile(plaDocument.getBookShortFileName()));
                        }
                        catch (IOException e)
                        {
                            PlaLogger.appendLog(TAG,e);
                        }
                        Intent intent = new Intent(context, EpubBooksReaderActivity.class);
                        // To pass any data to next activity
                        intent.putExtra("selectedDoc",plaDocument);

                        // start your next activity
                        context.startActivity(intent);
                    }
                }
                else
                {
                    DataIO.deleteShortcutByDocumentUri(fileUri.toString());
                }
            }

        }
        catch (Exception e)
        {
            // Catches any exception from either branch, runtime ones included, and shows its text
            // after a CR LF line break in a long toast.
            Toast.makeText(context,
                    "Exception processing external epub file call."+'\r'+'\n'+e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Both branches end in PlandroidApp.openPdfContentFromFile with a local File. A content URI is
     * first copied into a temp file named after the document.
     */
    public static void openPdfContentFromShortcut(Shortcut shortcut, Context context) {
        try
        {

            if(!shortcut.getPubFilePath().startsWith("content"))
            {
                File file = new File(shortcut.getPubFilePath());
                if(file.exists())
                {
                    PlandroidApp.openPdfContentFromFile(context,file);
                }
            }
            else
            {
                // Here the stored path itself is parsed as the URI.
                Uri fileUri = Uri.parse(shortcut.getPubFilePath());
                DocumentFile documentFile = DocumentFile.fromSingleUri(context,fileUri);
                InputStream is = context.getContentResolver().openInputStream(fileUri);
                File file = FileIO.createEmptyLocalTempFile(documentFile.getName());
                FileIO.saveInputStreamToFile(is,file);
                // The pdf is opened only if the temp file is present after the copy.
                if(file.exists())
                {
                    PlandroidApp.openPdfContentFromFile(context,file);
                }
            }


        }
        catch (Exception e)
        {
            Toast.makeText(context,
                    "Exception processing external pdf file call."+'\r'+'\n'+e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only local paths are handled; a "content" path does nothing. There is no try/catch here, so
     * read or parse errors and an out-of-range release index propagate to the caller.
     */
    public static void openPlarContentFromShortcut(Shortcut shortcut, Context context) {
        if(!shortcut.getPubFilePath().startsWith("content"))
        {
            // The year is looked up by the shortcut's year and sub file type; a null result opens
            // nothing.
            PlarYear plarYear = ReleasesLoadHelper.getParentYearsListForYearAndPubCode(shortcut.getPlarYear(),shortcut.getPlarSubFileType());
            if(plarYear != null)
            {

                // The releases index is parsed only when the year has no releases yet. The parsed
                // list is stored on the PlarYear, so a non-empty list is reused without rereading
                // the file.
                if(plarYear.getReleasesList() == null || plarYear.getReleasesList().size() == 0)
                {
                    File plarFile = new File(plarYear.getFilePath());
                    // Reads the file as UTF-8 from the year's index position. The parser then gets
                    // the text from the first "<" up to but not including "###INDEXATION": for
                    // example, "x<a/>###INDEXATION y" yields "<a/>".
                    String fileContents = FileIO.getContents(plarFile, plarYear.getIndexPosition(),"utf-8");
                    plarYear.setReleasesList(ReleasesParser.parseReleasesListIndex(fileContents.substring(fileContents.indexOf("<"),fileContents.indexOf("###INDEXATION"))));
                }
                // The shortcut stores the release as a position in this list.
                Release selectedRelease = plarYear.getReleasesList().get(shortcut.getReleaseIndex());
                Intent intent = new Intent(context, PlaxFilesReaderActivity.class);
                // To pass any data to next activity
                intent.putExtra("pubType", "releases");
                intent.putExtra("fileType", "plar");
                intent.putExtra("releaseFilePath", plarYear.getFilePath());
                intent.putExtra("selectedRelease",selectedRelease);
                intent.putExtra("selectedChapterIndex",shortcut.getChapterIndex());
                intent.putExtra("percentProgression",shortcut.getPercentProgression());
                // start your next activity
                context.startActivity(intent);
            }
        }
    }
    /**
     * Local files are opened as a Book sent under "selectedBook", and content URIs as a Document
     * sent under "selectedDoc". Both get their chapter list parsed before the reader starts.
     */
    public static void openPlaxContentFromShortcut(Shortcut shortcut, Context context) {
        try {
            if(!shortcut.getPubFilePath().startsWith("content"))
            {
                File file = new File(shortcut.getPubFilePath());
                if(file.exists())
                {
                    Book selectedBook = dranerel.plandroid.plaIO.booksIO.LoadHelper.loadPlaxBook(file);
                    if(selectedBook != null)
                    {
                        // Same slice as the plar index: the text from the first "<" up to the
                        // "###INDEXATION" marker, read from the book's index position.
                        String fileContents = FileIO.getContents(file, selectedBook.getPlaxIndexPosition(),"utf-8");
                        selectedBook.setChaptersList(dranerel.plandroid.plaIO.booksIO.LoadHelper.ParseChaptersListIndex(fileContents.substring(fileContents.indexOf("<"),fileContents.indexOf("###INDEXATION"))));
                        Intent intent = new Intent(context, PlaxFilesReaderActivity.class);
                        // To pass any data to next activity
                        intent.putExtra("pubType", "books");
                        intent.putExtra("fileType", "plax");
                        intent.putExtra("selectedBook",selectedBook);
                        intent.putExtra("selectedChapterIndex",shortcut.getChapterIndex());
                        intent.putExtra("percentProgression",shortcut.getPercentProgression());
                        // start your next activity
                        context.startActivity(intent);
                    }
                }
            }
            else
            {
                // Like the epub method, this branch opens the external URI, not the stored path.
                Uri fileUri = Uri.parse(shortcut.getPubExternalUri());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(context,fileUri);
                    // Builds a minimal plax Document from the DocumentFile's name, URI and length
                    // (narrowed to int), then lets LoadHelper complete it; a null result opens
                    // nothing.
                    Document book = new Document(null,null,documentFile.getName(),documentFile.getUri(),"plax", (int) documentFile.length());
                    Document document = LoadHelper.completePlaxDocumentLoading(book,context);
                    if(document!= null)
                    {
                        String fileContents;
                        // The stream is closed once reading and parsing end, whether or not they
                        // succeed.
                        InputStream is = context.getContentResolver().openInputStream(document.getDocumentUri());
                        try
                        {
                            // Reading from a stream needs the document size and the index position
                            // given explicitly, unlike the File overload used in the local branch.
                            fileContents = FileIO.getContents(is,document.getBookShortFileName(),document.getDataSize(),document.getPlaxIndexPosition(),"utf-8");
                            document.setChaptersList(dranerel.plandroid.plaIO.booksIO.LoadHelper.ParseChaptersListIndex(fileContents.substring(fileContents.indexOf("<"),fileContents.indexOf("###INDEXATION"))));
                        }
                        finally
                        {
                            is.close();
                        }
                        Intent intent = new Intent(context, PlaxFilesReaderActivity.class);
                        // To pass any data to next activity
                        intent.putExtra("pubType", "books");
                        intent.putExtra("fileType", "plax");
                        intent.putExtra("selectedDoc",document);
                        intent.putExtra("selectedChapterIndex",shortcut.getChapterIndex());
                        intent.putExtra("percentProgression",shortcut.getPercentProgression());

                        // start your next activity
                        context.startActivity(intent);
                    }
                }
                else
                {
                    // Below API 19 the document cannot be opened, so its shortcut is removed.
                    DataIO.deleteShortcutByDocumentUri(fileUri.toString());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from either branch, including a missing "<" or index marker, ends here
            // as a long toast.
            Toast.makeText(context,
                    "Exception processing external plax file call "+'\r'+'\n'+e.toString(),
                    Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Only local plab files are handled. The device locale's language code is passed to BibleIO,
     * and a file that yields bible info is loaded as the main Bible.
     */
    public static void openPlabContentFromShortcut(Shortcut shortcut, FragmentActivity activity) {
        try {
            if(!shortcut.getPubFilePath().startsWith("content"))
            {
                File file = new File(shortcut.getPubFilePath());
                if(file.exists()) {
                    // The language code of the device's configured locale, used when reading the
                    // plab file info.
                    String language = activity.getResources().getConfiguration().locale.getLanguage();
                    BibleFileInfo bibleFile = BibleIO.getBibleFileInfoFromPlab(file,language);
                    if(bibleFile != null)
                    {
                        BibleIO.LoadOtherAsMainBible(activity,bibleFile);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(activity,
                    "Exception processing external plab file call "+'\r'+'\n'+e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
