/*
 * Turns documents in the app's external document tree, or handed in by content URI, into Document,
 * FileItem and BibleFileInfo objects for the selectors and readers. Each listing method queries
 * the parent's children through DocumentsContract on the tree URI from DocumentFileIO, filters the
 * rows by name and MIME type, and passes each match to a per-format completer that opens the
 * content and fills in title, index position or cover. The plax and plab completers read a
 * trailing ###INDEXATION###= line to find a header holding bname, type and culture attributes. The
 * epub and pdf completers copy the content to a local temp file, read it there and delete it. The
 * group builders combine these listings into expandable groups chosen by the parent folder's name,
 * and the open methods finish loading one document and start a reader; cursors are closed through
 * closeQuietly in finally blocks.
 */
package dranerel.plandroid.plaIO.documentsIO;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.Html;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.ExpandableFileItemsGroup;
import dranerel.plandroid.dialogs.FileItem;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableDocumentGroup;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.PlaBitmapScaleInfo;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;

/**
 * Miscellaneous file helper class, that includes method to load various file documents
 */

abstract public class LoadHelper {

    /**
     * Log tag passed to the PlaLogger calls in this class, so their entries carry the simple class
     * name.
     */
    private final static String TAG = LoadHelper.class.getSimpleName();

    /**
     * Fills in the plax index position, publication type and title of a document from its content
     * and returns the same object, or null when the trailer or header is missing or any step
     * throws. The last line must read ###INDEXATION###=<offset>, and the header at that offset
     * must contain both bname=" and type=" after its first character, because indexOf(...) > 0
     * rejects a match at position 0 as well as no match. loadPlaxDocsList drops null results,
     * while getPlaDocumentFromDocumentFile ignores the return value and keeps the document with
     * only its constructor fields.
     */
    public static Document completePlaxDocumentLoading(Document document, Context context) {
        String contents = "";
        InputStream plaxContentInputStream = null;

        try {

            // This one stream serves both FileIO reads below; the finally block closes it on every
            // path, including the early return of the completed document.
            plaxContentInputStream = context.getContentResolver().openInputStream(document.getDocumentUri());

            // Only the final line is read (count 1), because that is where the offset of the
            // header is stored.
            contents = FileIO.getFileLastLines(plaxContentInputStream, document.getBookShortFileName(), document.getDataSize(), 1);

            // Files without the marker fall through to the null return, so a plax file without a
            // trailer is treated as unreadable.
            if (contents.contains("###INDEXATION###=")) {

                // Everything after the first '=' of the line is parsed as the header offset;
                // ###INDEXATION###=52340 gives 52340. An '=' earlier in the line, or non-digit
                // characters after it, make parseInt throw, and the catch below turns that into a
                // null result.
                int responseBeginIndex = Integer.parseInt(contents.substring(contents.indexOf("=") + 1, contents.length()));

                // Reads the header text from the parsed offset in UTF-8, passing 300 as the read
                // length, so attributes that lie beyond that span are not seen by the checks
                // below.
                contents = FileIO.getContents(plaxContentInputStream, document.getBookShortFileName(), document.getDataSize(), responseBeginIndex, 300, "utf-8");

                if (contents.indexOf("bname=\"") > 0 && contents.indexOf("type=\"") > 0) {

                    // The offset is stored only after the header checks pass;
                    // openPlaxFromContentUri later reads the chapter index starting from this
                    // position.
                    document.setPlaxIndexPosition(responseBeginIndex);
                    // Adding 6, the length of type=", lands on the first character of the value;
                    // for type="book" the substring runs from b up to the next quote and gives
                    // book.
                    int tempIndex = contents.indexOf("type=\"") + 6;
                    document.setPlaxPubType(contents.substring(tempIndex, contents.indexOf("\"", tempIndex + 1)));

                    // 7 is the length of bname=", so tempIndex points at the first character of
                    // the title value.
                    tempIndex = contents.indexOf("bname=\"") + 7;

                    // The title is taken from the header only when a closing quote lies beyond the
                    // first value character; otherwise the file name is used as the title.
                    if (contents.indexOf("\"", tempIndex + 1) > tempIndex + 1) {
                        // Html.fromHtml decodes entities in the attribute value, so
                        // bname="Caf&eacute;" yields the title Café.
                        document.setBookTitle(Html.fromHtml(contents.substring(tempIndex, contents.indexOf("\"", tempIndex + 1))).toString());
                    } else {
                        document.setBookTitle(document.getBookShortFileName());
                    }

                    return document;
                }
            }

        } catch (Exception e) {
            // Any exception, such as a bad offset or an unreadable URI, is logged with the file
            // name and leads to the null return below.
            PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Problem with file: " + document.getBookShortFileName() + "\r\n" + e.toString());
        } finally {
            closeQuietly(plaxContentInputStream);
        }
        return null;
    }

    /**
     * Checks that a plab file carries an NWT header whose culture matches the device language and,
     * if so, sets the document title from its bname attribute; returns null otherwise. It follows
     * the same trailer-then-header steps as completePlaxDocumentLoading but reads with 100 as the
     * length and stores no index position on the document. The BibleFileInfo built on success only
     * supplies the title copied to the document.
     */
    public static Document completePlabDocumentLoading(Document document, Context context) {
        String contents = "";
        InputStream plabContentInputStream = null;
        try {

            // The stream is shared by both reads below and closed in the finally block whatever
            // the outcome.
            plabContentInputStream = context.getContentResolver().openInputStream(document.getDocumentUri());
            contents = FileIO.getFileLastLines(plabContentInputStream, document.getBookShortFileName(), document.getDataSize(), 1);
            String bibleShortFileName = document.getBookShortFileName();
            // Language of the current configuration locale, such as fr; only its first two
            // characters are compared below, so a code shorter than two characters makes substring
            // throw and the method return null.
            String culture = context.getResources().getConfiguration().locale.getLanguage();

            if (contents.contains("###INDEXATION###=")) {

                // Same offset parsing as the plax path: the digits after the first '=' of the last
                // line, with parse errors ending in a null result.
                int responseBeginIndex = Integer.parseInt(contents.substring(contents.indexOf("=") + 1, contents.length()));

                contents = FileIO.getContents(plabContentInputStream, document.getBookShortFileName(), document.getDataSize(), responseBeginIndex, 100, "utf-8");

                // All three markers must appear after position 0. With language fr the header must
                // contain culture="fr, so a well-formed plab file for another language is
                // rejected.
                if (contents.indexOf("<NWT") > 0 && contents.indexOf("bname=\"") > 0 && contents.indexOf("culture=\"" + culture.substring(0, 2)) > 0) {

                    int tempIndex = contents.indexOf("bname=\"") + 7;
                    String bibleTitle = "";

                    // A closing quote beyond the first value character means a usable bname value;
                    // otherwise the short file name becomes the title.
                    if (contents.indexOf("\"", tempIndex + 1) > tempIndex + 1) {
                        bibleTitle = Html.fromHtml(contents.substring(tempIndex, contents.indexOf("\"", tempIndex + 1))).toString();
                    } else {
                        bibleTitle = bibleShortFileName;
                    }

                    BibleFileInfo bibleFileInfo = new BibleFileInfo(bibleTitle, document.getDocumentUri(), culture, null);
                    bibleFileInfo.setBibleShortFileName(bibleShortFileName);
                    bibleFileInfo.setPlaxIndexPosition(responseBeginIndex);
                    document.setBookTitle(bibleFileInfo.getBibleTitle());
                    return document;
                }
            }
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, e);
        } finally {
            closeQuietly(plabContentInputStream);
        }
        return null;
    }

    /**
     * Returns a BibleFileInfo for a plab document whose header passes the same NWT, bname and
     * culture checks as completePlabDocumentLoading, carrying the title, content URI, device
     * language, short file name and header offset; null when a check fails or a step throws.
     */
    public static BibleFileInfo getBibleFileInfoFromPlabDocument(Document document, Context context) {

        String contents = "";
        InputStream plabContentInputStream = null;
        try {
            // Opened once and closed in the finally block, including after the early return of the
            // info object.
            plabContentInputStream = context.getContentResolver().openInputStream(document.getDocumentUri());
            contents = FileIO.getFileLastLines(plabContentInputStream, document.getBookShortFileName(), document.getDataSize(), 1);
            String bibleShortFileName = document.getBookShortFileName();
            String culture = context.getResources().getConfiguration().locale.getLanguage();

            if (contents.contains("###INDEXATION###=")) {

                // The header offset is parsed from the text after the first '=' of the trailer
                // line; a non-numeric value throws and yields null.
                int responseBeginIndex = Integer.parseInt(contents.substring(contents.indexOf("=") + 1, contents.length()));

                contents = FileIO.getContents(plabContentInputStream, document.getBookShortFileName(), document.getDataSize(), responseBeginIndex, 100, "utf-8");

                // Same three-marker test as in completePlabDocumentLoading, so a plab file gets a
                // title there exactly when it yields a BibleFileInfo here.
                if (contents.indexOf("<NWT") > 0 && contents.indexOf("bname=\"") > 0 && contents.indexOf("culture=\"" + culture.substring(0, 2)) > 0) {

                    int tempIndex = contents.indexOf("bname=\"") + 7;
                    String bibleTitle = "";

                    if (contents.indexOf("\"", tempIndex + 1) > tempIndex + 1) {
                        bibleTitle = Html.fromHtml(contents.substring(tempIndex, contents.indexOf("\"", tempIndex + 1))).toString();
                    } else {
                        bibleTitle = bibleShortFileName;
                    }

                    BibleFileInfo bibleFileInfo = new BibleFileInfo(bibleTitle, document.getDocumentUri(), culture, null);
                    bibleFileInfo.setBibleShortFileName(bibleShortFileName);
                    // The header offset travels with the info object so later reads can start at
                    // the plab header.
                    bibleFileInfo.setPlaxIndexPosition(responseBeginIndex);
                    return bibleFileInfo;
                }
            }
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, e);
        } finally {
            closeQuietly(plabContentInputStream);
        }

        return null;
    }

    /**
     * Copies the epub content into a local temp file named after the document, lets BibleIO read
     * the Bible information from that copy, and sets the info's URI to the document's content URI
     * rather than the temp file. Any exception, including one raised when BibleIO returns null and
     * the setter is called on it, is logged and gives null.
     */
    public static BibleFileInfo getBibleFileInfoFromEpubDocument(Document document, Context context) {

        try {
            InputStream epubInputStream = context.getContentResolver().openInputStream(document.getDocumentUri());
            // localFileName reduces the short file name to its last path component before it is
            // used as the temp file name.
            File epubFile = FileIO.createEmptyLocalTempFile(localFileName(document.getBookShortFileName()));
            FileIO.saveInputStreamToFile(epubInputStream, epubFile);

            BibleFileInfo bfi = BibleIO.getBibleFileInfoFromEpub(epubFile);
            bfi.setBibleFileUri(document.getDocumentUri());
            epubFile.delete();

            return bfi;
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, e);
        }
        return null;

    }

    /**
     * Wraps a URI string in a single-document DocumentFile and completes it by type through
     * getPlaDocumentFromDocumentFile, with no parent document and a null document id.
     */
    public static Document getDocumentFromExternalUri(String uriString, String fileType, Context context) {

        String docId = null;

        DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(uriString));
        return getPlaDocumentFromDocumentFile(context, documentFile, fileType, null, docId);
    }

    /**
     * Builds an epub Document from a content URI handed in from outside, completes it to get title
     * and cover, and starts EpubBooksReaderActivity with the document as the selectedDoc extra.
     * Nothing happens below KitKat or when completion returns null, and any exception is shown to
     * the user as a long Toast rather than logged.
     */
    public static void openEpubFromContentUri(Uri externalUri, Context context) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                DocumentFile documentFile = DocumentFile.fromSingleUri(context, externalUri);
                // Size is passed as 0 here, whereas the plax path passes documentFile.length().
                Document document = new Document(null, null, documentFile.getName(), documentFile.getUri(), "epub", 0);

                // Reads the epub description and cover; a null result means the file could not be
                // read as an epub and no reader is started.
                document = LoadHelper.completeEpubDocLoading(document, context);

                if (document != null) {
                    //Save a local temp copy of the file
                    InputStream epubFileInputStream;
                    try {
                        // completeEpubDocLoading has already deleted its own temp copy, so this
                        // writes a fresh one under the same localFileName-derived name.
                        epubFileInputStream = context.getContentResolver().openInputStream(document.getDocumentUri());
                        File epubFile = FileIO.createEmptyLocalTempFile(localFileName(document.getBookShortFileName()));
                        FileIO.saveInputStreamToFile(epubFileInputStream, epubFile);

                    } catch (IOException e) {
                        PlaLogger.appendLog(TAG, e);
                    }

                    Intent intent = new Intent(context, EpubBooksReaderActivity.class);
                    intent.putExtra("selectedDoc", document);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Exception processing external epub file call.\r\n" + e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies a PDF from a content URI into a local temp file named after its display name and, if
     * that file exists afterwards, hands it to PlandroidApp.openPdfContentFromFile. The temp file
     * is not deleted here, so the opener receives it intact. Unlike the epub and plax paths there
     * is no SDK check, and exceptions are reported with a Toast.
     */
    public static void openPdfFromContentUri(Uri externalUri, Context context) {

        try {

            DocumentFile documentFile = DocumentFile.fromSingleUri(context, externalUri);
            InputStream pdfFileInputStream = context.getContentResolver().openInputStream(externalUri);

            // localFileName strips path parts from the display name, so a name such as a/b.pdf
            // becomes b.pdf in the temp location.
            File pdfFile = FileIO.createEmptyLocalTempFile(localFileName(documentFile.getName()));
            FileIO.saveInputStreamToFile(pdfFileInputStream, pdfFile);

            // The open step runs only if the copy produced a file on disk.
            if (pdfFile.exists()) {
                PlandroidApp.openPdfContentFromFile(context, pdfFile);
            }

        } catch (Exception e) {
            Toast.makeText(context, "Exception processing external pdf file call.\r\n" + e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens a plax file from an outside content URI: completes the header, reads the chapter
     * index, and starts PlaxFilesReaderActivity at chapter 0 with 0 percent progression. It
     * requires KitKat or later, a null completion result means no reader is started, and
     * exceptions are shown as a Toast.
     */
    public static void openPlaxFromContentUri(Uri externalUri, Context context) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                DocumentFile documentFile = DocumentFile.fromSingleUri(context, externalUri);
                // The DocumentFile length is cast to int to fit the Document size parameter that
                // the FileIO reads receive.
                Document document = new Document(null, null, documentFile.getName(), documentFile.getUri(), "plax", (int) documentFile.length());

                // Fills in the index position that the read below starts from; null here means the
                // trailer or header did not parse.
                document = LoadHelper.completePlaxDocumentLoading(document, context);

                if (document != null) {
                    // A fresh stream is needed because completePlaxDocumentLoading closed the one
                    // it opened.
                    InputStream plaxContentInputStream = context.getContentResolver().openInputStream(document.getDocumentUri());
                    // Reads from the stored header offset with no length argument; the next line
                    // expects this text to contain both a '<' and the ###INDEXATION marker.
                    String contents = FileIO.getContents(plaxContentInputStream, document.getBookShortFileName(), document.getDataSize(), document.getPlaxIndexPosition(), "utf-8");

                    // The chapter index is the slice from the first '<' up to, but not including,
                    // ###INDEXATION; if either is absent indexOf gives -1, substring throws, and
                    // the exception reaches the Toast. The parser is named in full because its
                    // class shares this class's simple name.
                    document.setChaptersList(dranerel.plandroid.plaIO.booksIO.LoadHelper.ParseChaptersListIndex(contents.substring(contents.indexOf("<"), contents.indexOf("###INDEXATION"))));
                    plaxContentInputStream.close();

                    Intent intent = new Intent(context, PlaxFilesReaderActivity.class);
                    intent.putExtra("pubType", "books");
                    intent.putExtra("fileType", "plax");
                    intent.putExtra("selectedDoc", document);
                    intent.putExtra("selectedChapterIndex", 0);
                    intent.putExtra("percentProgression", 0);

                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Exception processing external plax file call \r\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public static void openPlarFromContentUri(Uri externalUri, Context context) {
    }

    public static void openPlabFromContentUri(Uri externalUri, FragmentActivity activity) {
    }

    /**
     * Creates a Document from a DocumentFile and completes it according to fileType. For plax and
     * plab the completer's return value is discarded, so a failed parse still returns the document
     * with only its constructor fields; pdf covers are loaded only on Lollipop and later, and any
     * other fileType gets no completion at all.
     */
    public static Document getPlaDocumentFromDocumentFile(Context context, DocumentFile documentFile, String fileType, Document parentDocument, String docId) {

        // documentFile.length() returns a long and is narrowed to int here.
        Document document = new Document(parentDocument, docId, documentFile.getName(), documentFile.getUri(), fileType, (int) documentFile.length());

        // Only the epub loading may replace the document (with null on failure)
        switch (fileType) {
            case "plax":
                LoadHelper.completePlaxDocumentLoading(document, context);
                break;
            case "plab":
                LoadHelper.completePlabDocumentLoading(document, context);
                break;
            case "pdf":
                // Below Lollipop the pdf document is returned without a cover.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LoadHelper.completePdfDocLoading(document, context);
                }
                break;
            case "epub":
                // Assigning the result is what lets a failed epub come back as null, unlike the
                // other cases.
                document = LoadHelper.completeEpubDocLoading(document, context);
                break;
        }
        return document;
    }

    //Checks whether a child of the parent directory has the same file name as the searched document
    public static boolean checkIfExist(Context context, Document docToSearch, Document docParent) {
        // Stays false unless the loop finds a match, in which case the method returns true
        // directly.
        boolean docFound = false;
        ContentResolver resolver = context.getContentResolver();

        Cursor c = null;
        try {

            // Lists the children of docParent inside the app tree, so docParent must carry a
            // document id from that tree.
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(DocumentFileIO.getMyAppExternalDirectoryTreeUri(), docParent.getDocId()), new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_MIME_TYPE},
                    null, null, null);

            while (c.moveToNext()) {
                String documentId = c.getString(0);
                String documentName = c.getString(1);
                int documentSize = c.getInt(2);
                String documentMimeType = c.getString(3);

                // Exact, case-sensitive comparison of the display name with the searched
                // document's short file name; the first hit returns true.
                if (documentName.equals(docToSearch.getBookShortFileName())) {
                    return true;
                }
            }

        } finally {
            // Runs on the early return too, so the cursor is closed whether or not a match is
            // found.
            closeQuietly(c);
        }

        return docFound;
    }

    /**
     * Builds the expandable groups shown for a folder, choosing the layout from the folder's short
     * name compared with four directory names read from string resources. Any other folder gets
     * epub, pdf, plax and subfolder groups; the w folder gets w_, ws_ and wp_ magazine groups plus
     * subfolders; the remaining three get one group per year plus subfolders. Groups are added
     * only when they have children, so the result may be empty, and a null parent gives null.
     */
    public static ArrayList<ExpandableDocumentGroup> loadDocumentGroupsFromDocDirectory(Context context, Document parentDocument) {

        // Returning null here rather than an empty list means callers must check for null when no
        // folder is selected.
        if (parentDocument == null) return null;

        ArrayList<ExpandableDocumentGroup> docGroupsList = new ArrayList<ExpandableDocumentGroup>();
        // Only getName() of these File objects is used, to compare against the parent's short
        // name; the app directory path itself plays no part in the match.
        File wDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.w_directoryname));
        File gDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.g_directoryname));
        File kDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.km_directoryname));
        File workedBooksDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.workbooks_directoryname));

        // True only when the parent's name matches none of the four special directory names.
        if (parentDocument.getBookShortFileName().equals(wDirectory.getName()) == false && parentDocument.getBookShortFileName().equals(gDirectory.getName()) == false && parentDocument.getBookShortFileName().equals(kDirectory.getName()) == false && parentDocument.getBookShortFileName().equals(workedBooksDirectory.getName()) == false) {

            //-- <Magazines & Books By Type> --//

            //1. Epub
            ExpandableDocumentGroup epubExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_Epub));
            // Each loader returns a sorted list, and an empty one leaves its group out of the
            // result.
            ArrayList<Document> epubDocumentsList = loadEpubDocsList(context, parentDocument);
            if (epubDocumentsList.size() > 0) {
                epubExpandableDocumentGroup.setGroupType("epub");
                epubExpandableDocumentGroup.setChildren(epubDocumentsList);
                docGroupsList.add(epubExpandableDocumentGroup);
            }

            //2. PDF
            ExpandableDocumentGroup pdfExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_Pdf));
            ArrayList<Document> pdfDocumentsList = loadPdfDocsList(context, parentDocument);
            if (pdfDocumentsList.size() > 0) {
                pdfExpandableDocumentGroup.setGroupType("pdf");
                pdfExpandableDocumentGroup.setChildren(pdfDocumentsList);
                docGroupsList.add(pdfExpandableDocumentGroup);
            }

            //3. Plax
            ExpandableDocumentGroup plaxExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_Plax));
            ArrayList<Document> plaxDocumentsList = loadPlaxDocsList(context, parentDocument);
            if (plaxDocumentsList.size() > 0) {
                plaxExpandableDocumentGroup.setGroupType("plax");
                plaxExpandableDocumentGroup.setChildren(plaxDocumentsList);
                docGroupsList.add(plaxExpandableDocumentGroup);
            }

            //4. Others Directories
            ExpandableDocumentGroup otherExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_Others));
            ArrayList<Document> othersDocumentsList = new ArrayList<>();
            // The subfolder group is added after the file-type groups, so the displayed order is
            // epub, pdf, plax, then others.
            othersDocumentsList.addAll(loadDocDirectories(context, parentDocument));
            if (othersDocumentsList.size() > 0) {
                otherExpandableDocumentGroup.setGroupType("others");
                otherExpandableDocumentGroup.setChildren(othersDocumentsList);
                docGroupsList.add(otherExpandableDocumentGroup);
            }

        } else if (parentDocument.getBookShortFileName().equals(wDirectory.getName())) {

            //-- <Magazines Special Studies Mode> --//

            // 1. Study Watchtower Magazine
            ExpandableDocumentGroup studyWExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_W_study));
            // loadStudyWList keeps names starting with w_, which excludes ws_ and wp_ names
            // because their second character differs.
            ArrayList<Document> studyWDocumentsList = loadStudyWList(context, parentDocument);
            if (studyWDocumentsList.size() > 0) {
                studyWExpandableDocumentGroup.setGroupType("w");
                studyWExpandableDocumentGroup.setChildren(studyWDocumentsList);
                docGroupsList.add(studyWExpandableDocumentGroup);
            }

            // 2. Simplified WatchTower Magazine
            ExpandableDocumentGroup wsExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_W_simplified));
            // loadWsList keeps names that start with ws_, epub or pdf.
            ArrayList<Document> wsDocumentsList = loadWsList(context, parentDocument);
            if (wsDocumentsList.size() > 0) {
                wsExpandableDocumentGroup.setGroupType("ws");
                wsExpandableDocumentGroup.setChildren(wsDocumentsList);
                docGroupsList.add(wsExpandableDocumentGroup);
            }

            // 3. Public WatchTower Magazine
            ExpandableDocumentGroup wpExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_W_public));
            // loadWpList keeps names that start with wp_, epub or pdf.
            ArrayList<Document> wpDocumentsList = loadWpList(context, parentDocument);
            if (wpDocumentsList.size() > 0) {
                wpExpandableDocumentGroup.setGroupType("wp");
                wpExpandableDocumentGroup.setChildren(wpDocumentsList);
                docGroupsList.add(wpExpandableDocumentGroup);
            }

            // 4. Other Directories
            ExpandableDocumentGroup otherExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_Others));
            ArrayList<Document> othersDocumentsList = new ArrayList<>();
            // In the magazine layout, subfolders still get their own group after the three
            // magazine groups.
            othersDocumentsList.addAll(loadDocDirectories(context, parentDocument));
            if (othersDocumentsList.size() > 0) {
                otherExpandableDocumentGroup.setGroupType("others");
                otherExpandableDocumentGroup.setChildren(othersDocumentsList);
                docGroupsList.add(otherExpandableDocumentGroup);
            }

        } else {

            //-- <Magazines By Date> --//

            // 1. By Years
            int currentYear = Calendar.getInstance().get(Calendar.YEAR); // get the current year
            // Covers four years counting down from next year: with current year Y the groups are
            // Y+1, Y, Y-1 and Y-2, in that order, and files from other years appear in no year
            // group.
            for (int i = currentYear + 1; i >= currentYear - 2; --i) {
                ExpandableDocumentGroup yearlyExpandableDocumentGroup = new ExpandableDocumentGroup(String.valueOf(i));
                // loadYearList matches names containing _ followed by the year, so the year must
                // appear after an underscore in the file name.
                ArrayList<Document> yearlyDocumentsList = loadYearList(context, parentDocument, String.valueOf(i));
                if (yearlyDocumentsList.size() > 0) {
                    yearlyExpandableDocumentGroup.setGroupType("year");
                    yearlyExpandableDocumentGroup.setChildren(yearlyDocumentsList);
                    docGroupsList.add(yearlyExpandableDocumentGroup);
                }
            }

            // 2.  Other Directories
            ExpandableDocumentGroup otherExpandableDocumentGroup = new ExpandableDocumentGroup(context.getString(R.string.filter_name_Others));
            ArrayList<Document> othersDocumentsList = new ArrayList<>();
            // In the by-year layout, subfolders are the only entries outside the year groups.
            othersDocumentsList.addAll(loadDocDirectories(context, parentDocument));
            if (othersDocumentsList.size() > 0) {
                otherExpandableDocumentGroup.setGroupType("others");
                otherExpandableDocumentGroup.setChildren(othersDocumentsList);
                docGroupsList.add(otherExpandableDocumentGroup);
            }
        }


        return docGroupsList;
    }

    /**
     * FileItem counterpart of loadDocumentGroupsFromDocDirectory, limited to the requested
     * fileTypes. When the parent's name equals the current locale language code, only a
     * directories group is built, with folders named in restrictedFolders flagged. Otherwise the
     * type groups follow the order of fileTypes, and the others group also gathers files of types
     * outside the built-in set. A null parent gives null.
     */
    public static ArrayList<ExpandableFileItemsGroup> loadFileItemsGroupsFromDocDirectory(Context context, Document parentDocument, String[] fileTypes, String[] restrictedFolders) {

        if (parentDocument == null) return null;

        ArrayList<ExpandableFileItemsGroup> mFileItemsGroupsList = new ArrayList<ExpandableFileItemsGroup>();
        // As in loadDocumentGroupsFromDocDirectory, only the names of these File objects are
        // compared with the parent's name.
        File wDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.w_directoryname));
        File gDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.g_directoryname));
        File kDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.km_directoryname));
        File workedBooksDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.workbooks_directoryname));

        if (parentDocument.getBookShortFileName().equals(wDirectory.getName()) == false && parentDocument.getBookShortFileName().equals(gDirectory.getName()) == false && parentDocument.getBookShortFileName().equals(kDirectory.getName()) == false && parentDocument.getBookShortFileName().equals(workedBooksDirectory.getName()) == false) {

            String language = context.getResources().getConfiguration().locale.getLanguage();
            // File drops the surrounding slashes, so getName() returns the bare language code,
            // such as fr, which is then compared with the parent's name.
            File languageDirectory = new File(FileIO.getMyAppDirectory(), "/" + language + "/");

            if (languageDirectory.getName().equals(parentDocument.getBookShortFileName())) {

                // (Language Directory) Restricted App Files
                ExpandableFileItemsGroup appExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.appfolder_name));
                // The group image is decoded from a drawable resource on every call.
                appExpandableFileItemsGroup.setGroupImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_external_item));
                ArrayList<FileItem> appFileItemsList = new ArrayList<>();
                // Only in this branch is restrictedFolders passed on, so restriction flags appear
                // only inside the language folder.
                appFileItemsList.addAll(loadFileItemDirectories(context, parentDocument, restrictedFolders));
                if (appFileItemsList.size() > 0) {
                    appExpandableFileItemsGroup.setGroupType("dirs");
                    appExpandableFileItemsGroup.setChildren(appFileItemsList);
                    mFileItemsGroupsList.add(appExpandableFileItemsGroup);
                }

            } else {

                //-- <Magazines & Books By Type> --//

                for (String fileType : fileTypes) {

                    switch (fileType) {
                        case "epub":
                            // Epub
                            ExpandableFileItemsGroup epubExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Epub));
                            // Epub items carry the decoded cover and the epub title, and epubs
                            // that fail to load are omitted.
                            ArrayList<FileItem> epubFileItemsList = loadEpubFileItemsList(context, parentDocument);
                            if (epubFileItemsList.size() > 0) {
                                epubExpandableFileItemsGroup.setGroupType("epub");
                                epubExpandableFileItemsGroup.setChildren(epubFileItemsList);
                                mFileItemsGroupsList.add(epubExpandableFileItemsGroup);
                            }
                            break;
                        case "pdf":
                            // PDF
                            ExpandableFileItemsGroup pdfExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Pdf));
                            ArrayList<FileItem> pdfFileItemsList = loadPdfFileItemsList(context, parentDocument);
                            if (pdfFileItemsList.size() > 0) {
                                pdfExpandableFileItemsGroup.setGroupType("pdf");
                                pdfExpandableFileItemsGroup.setChildren(pdfFileItemsList);
                                mFileItemsGroupsList.add(pdfExpandableFileItemsGroup);
                            }
                            break;
                        case "plab":
                            // Plab
                            ExpandableFileItemsGroup plabExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Plab));
                            // Plab items use the header title only when the file matches the
                            // device language; others keep their FileItem defaults.
                            ArrayList<FileItem> plabFileItemsList = loadPlabFileItemsList(context, parentDocument);
                            if (plabFileItemsList.size() > 0) {
                                plabExpandableFileItemsGroup.setGroupType("plab");
                                plabExpandableFileItemsGroup.setChildren(plabFileItemsList);
                                mFileItemsGroupsList.add(plabExpandableFileItemsGroup);
                            }
                            break;
                        case "plax":
                            // Plax
                            ExpandableFileItemsGroup plaxExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Plax));
                            ArrayList<FileItem> plaxFileItemsList = loadPlaxFileItemsList(context, parentDocument);
                            if (plaxFileItemsList.size() > 0) {
                                plaxExpandableFileItemsGroup.setGroupType("plax");
                                plaxExpandableFileItemsGroup.setChildren(plaxFileItemsList);
                                mFileItemsGroupsList.add(plaxExpandableFileItemsGroup);
                            }
                            break;
                    }
                }

                // Other Directories And Files
                ExpandableFileItemsGroup otherExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Others));
                ArrayList<FileItem> othersFileItemsList = new ArrayList<>();
                // Subfolders here get no restriction flags, since null is passed for
                // restrictedFolders.
                othersFileItemsList.addAll(loadFileItemDirectories(context, parentDocument, null));
                // Adds files whose extension is requested in fileTypes but belongs to none of the
                // built-in formats.
                othersFileItemsList.addAll(loadUnsupportedFileItemsList(context, parentDocument, fileTypes));
                if (othersFileItemsList.size() > 0) {
                    otherExpandableFileItemsGroup.setGroupType("others");
                    otherExpandableFileItemsGroup.setChildren(othersFileItemsList);
                    mFileItemsGroupsList.add(otherExpandableFileItemsGroup);
                }

            }

        } else if (parentDocument.getBookShortFileName().equals(wDirectory.getName())) {

            //-- <Magazines Special Studies Mode> --//

            // Study Watchtower Magazine
            ExpandableFileItemsGroup studyWExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_W_study));
            // Magazine item lists receive fileTypes, so only epub and pdf entries in it produce
            // children.
            ArrayList<FileItem> studyWFileItemsList = loadStudyWFileItemsList(context, parentDocument, fileTypes);
            if (studyWFileItemsList.size() > 0) {
                studyWExpandableFileItemsGroup.setGroupType("w");
                studyWExpandableFileItemsGroup.setChildren(studyWFileItemsList);
                mFileItemsGroupsList.add(studyWExpandableFileItemsGroup);
            }

            // Simplified WatchTower Magazine
            ExpandableFileItemsGroup wsExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_W_simplified));
            ArrayList<FileItem> wsFileItemsList = loadWsFileItemsList(context, parentDocument, fileTypes);
            if (wsFileItemsList.size() > 0) {
                wsExpandableFileItemsGroup.setGroupType("ws");
                wsExpandableFileItemsGroup.setChildren(wsFileItemsList);
                mFileItemsGroupsList.add(wsExpandableFileItemsGroup);
            }

            // Public WatchTower Magazine
            ExpandableFileItemsGroup wpExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_W_public));
            ArrayList<FileItem> wpFileItemsList = loadWpFileItemsList(context, parentDocument, fileTypes);
            if (wpFileItemsList.size() > 0) {
                wpExpandableFileItemsGroup.setGroupType("wp");
                wpExpandableFileItemsGroup.setChildren(wpFileItemsList);
                mFileItemsGroupsList.add(wpExpandableFileItemsGroup);
            }

            // Other Directories
            ExpandableFileItemsGroup otherExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Others));
            ArrayList<FileItem> othersFileItemsList = new ArrayList<>();
            // This branch adds no unsupported-file items, unlike the by-type and by-year branches.
            othersFileItemsList.addAll(loadFileItemDirectories(context, parentDocument, null));
            if (othersFileItemsList.size() > 0) {
                otherExpandableFileItemsGroup.setGroupType("others");
                otherExpandableFileItemsGroup.setChildren(othersFileItemsList);
                mFileItemsGroupsList.add(otherExpandableFileItemsGroup);
            }

        } else {

            //-- <Magazines By Date> --//

            // By Years
            int currentYear = Calendar.getInstance().get(Calendar.YEAR); // get the current year
            // Same four-year window as loadDocumentGroupsFromDocDirectory, from next year down to
            // two years back.
            for (int i = currentYear + 1; i >= currentYear - 2; --i) {
                ExpandableFileItemsGroup yearlyExpandableFileItemsGroup = new ExpandableFileItemsGroup(String.valueOf(i));
                ArrayList<FileItem> yearlyFileItemsList = loadYearFileItemsList(context, parentDocument, String.valueOf(i), fileTypes);
                if (yearlyFileItemsList.size() > 0) {
                    yearlyExpandableFileItemsGroup.setGroupType("year");
                    yearlyExpandableFileItemsGroup.setChildren(yearlyFileItemsList);
                    mFileItemsGroupsList.add(yearlyExpandableFileItemsGroup);
                }
            }

            // Other Directories
            ExpandableFileItemsGroup otherExpandableFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Others));
            ArrayList<FileItem> othersFileItemsList = new ArrayList<>();
            othersFileItemsList.addAll(loadFileItemDirectories(context, parentDocument, null));
            // Unsupported-type files are grouped with subfolders here because they have no year
            // group.
            othersFileItemsList.addAll(loadUnsupportedFileItemsList(context, parentDocument, fileTypes));
            if (othersFileItemsList.size() > 0) {
                otherExpandableFileItemsGroup.setGroupType("others");
                otherExpandableFileItemsGroup.setChildren(othersFileItemsList);
                mFileItemsGroupsList.add(otherExpandableFileItemsGroup);
            }
        }

        return mFileItemsGroupsList;
    }

    /**
     * Returns the folder's subdirectories first, then files of the requested kind: plax, epub or
     * pdf alone, nothing more for mp3 or m4b, and all three types for any other value. Each
     * per-type list comes back sorted, and only allByName re-sorts the combined files; otherwise
     * they stay in plax, epub, pdf blocks. A null fileType throws at the first equals.
     */
    public static ArrayList<Document> loadDocumentsListFromDocDirectory(Context context, Document parentDocument, String fileType) {

        ArrayList<Document> documentsList = new ArrayList<Document>();
        // Directories are added before any file branch, so they appear at the top for every
        // fileType.
        documentsList.addAll(loadDocDirectories(context, parentDocument));

        if (fileType.equals("plax")) {

            //Only plax files
            documentsList.addAll(loadPlaxDocsList(context, parentDocument));

        } else if (fileType.equals("epub")) {

            //Only epub files
            documentsList.addAll(loadEpubDocsList(context, parentDocument));

        } else if (fileType.equals("pdf")) {

            //Only pdf files
            documentsList.addAll(loadPdfDocsList(context, parentDocument));

        } else if (fileType.equals("mp3") || fileType.equals("m4b")) {

            //All files supported by mediaplayer

        } else {

            //All files supported by books manager
            ArrayList<Document> tempDocumentsList = new ArrayList<Document>();
            tempDocumentsList.addAll(loadPlaxDocsList(context, parentDocument));
            tempDocumentsList.addAll(loadEpubDocsList(context, parentDocument));
            tempDocumentsList.addAll(loadPdfDocsList(context, parentDocument));

            // Document's natural ordering merges the three blocks into one sorted list only for
            // allByName.
            if (fileType.equals("allByName")) Collections.sort(tempDocumentsList);
            documentsList.addAll(tempDocumentsList);
        }

        return documentsList;
    }

    /**
     * Flat FileItem list: subfolders with restriction flags, then one sorted block per entry of
     * fileTypes in that order, then items of types outside the built-in set. The blocks are
     * appended without a final sort.
     */
    public static ArrayList<FileItem> loadFileItemsListFromDocDirectory(Context context, Document parentDocument, String[] fileTypes, String[] restrictedFolders) {

        ArrayList<FileItem> fileItemsList = new ArrayList<>();
        fileItemsList.addAll(loadFileItemDirectories(context, parentDocument, restrictedFolders));

        // Types without a case in the switch are skipped here and picked up by
        // loadUnsupportedFileItemsList below.
        for (String fileType : fileTypes) {

            switch (fileType) {
                case "epub":
                    // Epub
                    fileItemsList.addAll(loadEpubFileItemsList(context, parentDocument));
                    break;
                case "pdf":
                    // PDF
                    fileItemsList.addAll(loadPdfFileItemsList(context, parentDocument));
                    break;
                case "plax":
                    // Plax
                    fileItemsList.addAll(loadPlaxFileItemsList(context, parentDocument));
                    break;
                case "plab":
                    // Plab
                    fileItemsList.addAll(loadPlabFileItemsList(context, parentDocument));
                    break;
            }
        }

        fileItemsList.addAll(loadUnsupportedFileItemsList(context, parentDocument, fileTypes));

        return fileItemsList;
    }

    /**
     * Returns the subfolders of parentDocument, found by querying its children in the app tree and
     * keeping rows whose MIME type equals the directory MIME type, sorted by Document's natural
     * order.
     */
    public static ArrayList<Document> loadDocDirectories(Context context, Document parentDocument) {

        final ArrayList<Document> documentsList = new ArrayList<Document>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            // buildChildDocumentsUriUsingTree needs the parent's document id within the tree
            // granted to the app; the projection fixes the column order read as 0, 1 and 2 below.
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final String documentMimeType = c.getString(2);

                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(documentMimeType)) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    // Directories use the four-argument Document constructor, which takes no file
                    // type or size.
                    documentsList.add(new Document(documentId, documentName, documentUri, parentDocument));
                }
            }

            Collections.sort(documentsList);

        } finally {
            closeQuietly(c);
        }
        return documentsList;
    }

    /**
     * Same directory query as loadDocDirectories but producing FileItems; the fifth constructor
     * argument is true only when the folder's display name exactly equals an entry of
     * restrictedFolders, and a null restrictedFolders flags nothing.
     */
    public static ArrayList<FileItem> loadFileItemDirectories(Context context, Document parentDocument, String[] restrictedFolders) {

        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final String documentMimeType = c.getString(2);

                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(documentMimeType)) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);

                    if (restrictedFolders != null) {
                        boolean isRestricted = false;
                        for (String restrictedFile : restrictedFolders) {
                            if (documentName.equals(restrictedFile)) {
                                fileItemsList.add(new FileItem(documentId, documentName, documentUri, true, true, parentDocument, null));
                                isRestricted = true;
                                // Stops at the first matching name, so duplicates in
                                // restrictedFolders still add the folder once.
                                break;
                            }
                        }
                        if (isRestricted == false) {
                            fileItemsList.add(new FileItem(documentId, documentName, documentUri, true, false, parentDocument, null));
                        }
                    } else {
                        fileItemsList.add(new FileItem(documentId, documentName, documentUri, true, false, parentDocument, null));
                    }
                }
            }

            // Flagged and unflagged folders are sorted together by FileItem's natural order.
            Collections.sort(fileItemsList);

        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * Lists plax files in the folder: a row qualifies only when the name ends in .plax and the
     * MIME type starts with application/, and each candidate is parsed by
     * completePlaxDocumentLoading. Files whose trailer or header does not parse are left out.
     */
    public static ArrayList<Document> loadPlaxDocsList(Context context, Document parentDocument) {

        final ArrayList<Document> documentsList = new ArrayList<Document>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            // Projection order is id, name, size, MIME type, matching indexes 0 to 3 below; size
            // is read with getInt to fit the int size passed to Document.
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);

                // Both tests must pass, so a .plax file reported with a non-application MIME type
                // is not listed.
                if (documentName.endsWith(".plax") && documentMimeType.startsWith("application/")) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document document = new Document(parentDocument, documentId, documentName, documentUri, "plax", documentSize);
                    document = completePlaxDocumentLoading(document, context);
                    if(document != null) {
                        documentsList.add(document);
                    }
                }
            }

            // Sorting happens after all parsing, using Document's natural order.
            Collections.sort(documentsList);

        } finally {
            closeQuietly(c);
        }
        return documentsList;
    }

    /**
     * Like loadPlaxDocsList, but every qualifying file is kept as a FileItem; the parsed document
     * only supplies the title, so a file whose header does not parse still appears with its
     * FileItem defaults.
     */
    public static ArrayList<FileItem> loadPlaxFileItemsList(Context context, Document parentDocument) {

        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);

                if (documentName.endsWith(".plax") && documentMimeType.startsWith("application/")) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "plax", documentSize);
                    tmpDocument = completePlaxDocumentLoading(tmpDocument, context);
                    FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "plax");
                    if (tmpDocument != null) {
                        if (tmpDocument.getBookTitle() != null)
                            fileItem.setFileTitle(tmpDocument.getBookTitle());
                    }
                    fileItemsList.add(fileItem);
                }
            }

            Collections.sort(fileItemsList);

        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * Plab counterpart of loadPlaxFileItemsList: every .plab file with an application/ MIME type
     * is listed, and the header title is used only when the file matches the device language.
     */
    public static ArrayList<FileItem> loadPlabFileItemsList(Context context, Document parentDocument) {

        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);

                if (documentName.endsWith(".plab") && documentMimeType.startsWith("application/")) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "plab", documentSize);
                    tmpDocument = completePlabDocumentLoading(tmpDocument, context);
                    FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "plab");
                    if (tmpDocument != null) {
                        if (tmpDocument.getBookTitle() != null)
                            fileItem.setFileTitle(tmpDocument.getBookTitle());
                    }
                    fileItemsList.add(fileItem);
                }
            }

            Collections.sort(fileItemsList);

        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * Collects BibleFileInfo objects for plab files whose header passes the NWT and language
     * checks; files that fail them, or whose title is null, are skipped. The list is sorted with
     * BibleFileInfo's natural order.
     */
    public static ArrayList<BibleFileInfo> loadPlabBibleFileInfosFromDocDir(Context context, Document parentDocument) {

        final ArrayList<BibleFileInfo> bibleFileInfosList = new ArrayList<BibleFileInfo>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);

                if (documentName.endsWith(".plab") && documentMimeType.startsWith("application/")) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "plab", documentSize);
                    // Returns null for plab files in other languages or with a missing trailer,
                    // which the check below filters out.
                    BibleFileInfo tmpBibleFileInfo  = getBibleFileInfoFromPlabDocument(tmpDocument,context);
                    if(tmpBibleFileInfo != null) {
                        if (tmpBibleFileInfo.getBibleTitle() != null) {
                            bibleFileInfosList.add(tmpBibleFileInfo);
                        }
                    }
                }
            }

            Collections.sort(bibleFileInfosList);

        } finally {
            closeQuietly(c);
        }
        return bibleFileInfosList;
    }

    /**
     * Epub counterpart of loadPlabBibleFileInfosFromDocDir: each match is copied to a temp file
     * and read by BibleIO, and only infos with a non-null title are kept.
     */
    public static ArrayList<BibleFileInfo> loadEpubBibleFileInfosFromDocDir(Context context, Document parentDocument) {

        final ArrayList<BibleFileInfo> bibleFileInfosList = new ArrayList<BibleFileInfo>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);

                // Either condition suffices here, whereas the plax and plab filters require both
                // the extension and an application/ MIME type.
                if (documentName.endsWith(".epub") || documentMimeType.startsWith("application/epub")) {
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "epub", documentSize);
                    BibleFileInfo tmpBibleFileInfo = getBibleFileInfoFromEpubDocument(tmpDocument,context);
                    if(tmpBibleFileInfo!= null) {
                        if (tmpBibleFileInfo.getBibleTitle() != null)
                            bibleFileInfosList.add(tmpBibleFileInfo);
                    }
                }
            }

            Collections.sort(bibleFileInfosList);

        } finally {
            closeQuietly(c);
        }
        return bibleFileInfosList;
    }

    /**
     * Combines epub results first, then plab results; each part is sorted on its own and the
     * combined list is not re-sorted.
     */
    public static ArrayList<BibleFileInfo> loadBibleFileInfosFromDocDir(Context context, Document parentDocument) {

        final ArrayList<BibleFileInfo> bibleFileInfosList = new ArrayList<BibleFileInfo>();

        ArrayList<BibleFileInfo> bibleFileInfosFromEpubList = loadEpubBibleFileInfosFromDocDir(context,parentDocument);
        if(bibleFileInfosFromEpubList != null){
            bibleFileInfosList.addAll(bibleFileInfosFromEpubList);
        }

        ArrayList<BibleFileInfo> bibleFileInfosFromPlabList = loadPlabBibleFileInfosFromDocDir(context,parentDocument);
        if(bibleFileInfosFromPlabList != null){
            bibleFileInfosList.addAll(bibleFileInfosFromPlabList);
        }

        return bibleFileInfosList;
    }

    /**
     * Lists epub documents in the folder. Each match is fully copied to a temp file by
     * completeEpubDocLoading to read its description and cover, so listing time grows with the
     * size of the files, and entries that fail to load are left out.
     */
    public static ArrayList<Document> loadEpubDocsList(Context context, Document parentDocument) {

        final ArrayList<Document> documentsList = new ArrayList<Document>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);

                if (documentName.endsWith(".epub") || documentMimeType.startsWith("application/epub")) {
                    // Each match is logged as a debug entry with its name and MIME type.
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Found child=" + documentName + ", mime=" + documentMimeType);
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "epub", documentSize);
                    tmpDocument = completeEpubDocLoading(tmpDocument, context);
                    if(tmpDocument != null) {
                        documentsList.add(tmpDocument);
                    }
                }
            }

            Collections.sort(documentsList);
        } finally {
            closeQuietly(c);
        }
        return documentsList;
    }

    /**
     * FileItem variant of loadEpubDocsList: items carry the decoded cover as a custom image and
     * the epub title, and failed epubs are omitted rather than shown under their file name.
     */
    public static ArrayList<FileItem> loadEpubFileItemsList(Context context, Document parentDocument) {

        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);

                if (documentName.endsWith(".epub") || documentMimeType.startsWith("application/epub")) {
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Found child=" + documentName + ", mime=" + documentMimeType);
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "epub", documentSize);
                    tmpDocument = completeEpubDocLoading(tmpDocument, context);
                    if(tmpDocument != null) {
                        FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "epub");
                        // The cover is null when the epub description names no cover or its entry
                        // is missing from the archive.
                        fileItem.setFileCustomImage(tmpDocument.getCoverImage());
                        fileItem.setFileTitle(tmpDocument.getBookTitle());
                        fileItemsList.add(fileItem);
                    }

                }
            }

            Collections.sort(fileItemsList);
        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * Lists pdf documents by .pdf extension or application/pdf MIME type. completePdfDocLoading
     * always returns the document it was given, so every match is included, with a cover set only
     * when cover loading did not throw.
     */
    public static ArrayList<Document> loadPdfDocsList(Context context, Document parentDocument) {

        final ArrayList<Document> documentsList = new ArrayList<Document>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);


                if (documentName.endsWith(".pdf") || documentMimeType.startsWith("application/pdf")) {
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Found child=" + documentName + ", mime=" + documentMimeType);
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "pdf", documentSize);
                    tmpDocument = completePdfDocLoading(tmpDocument, context);
                    // No null check is needed because the pdf completer returns its argument even
                    // after an error.
                    documentsList.add(tmpDocument);
                }
            }

            Collections.sort(documentsList);
        } finally {
            closeQuietly(c);
        }
        return documentsList;
    }

    /**
     * FileItem variant of loadPdfDocsList; pdf completion sets only the cover, so the title handed
     * to the item is whatever the document held before completion.
     */
    public static ArrayList<FileItem> loadPdfFileItemsList(Context context, Document parentDocument) {

        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);


                if (documentName.endsWith(".pdf") || documentMimeType.startsWith("application/pdf")) {
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Found child=" + documentName + ", mime=" + documentMimeType);
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                    Document tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "pdf", documentSize);
                    tmpDocument = completePdfDocLoading(tmpDocument, context);
                    FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "pdf");
                    fileItem.setFileCustomImage(tmpDocument.getCoverImage());
                    fileItem.setFileTitle(tmpDocument.getBookTitle());

                    fileItemsList.add(fileItem);
                }
            }

            Collections.sort(fileItemsList);
        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * Lists epub and pdf files whose names begin with prefix, such as w_, ws_ or wp_. Epub is
     * tested first, so a file passing both tests is treated as epub; pdf entries get their file
     * name as title. Sorting uses Document.fileNameComparator rather than natural order.
     */
    public static ArrayList<Document> loadMagazinesList(Context context, Document parentDocument, String prefix) {
        final ArrayList<Document> documentsList = new ArrayList<Document>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);
                Document tmpDocument;

                // startsWith is case-sensitive and applies to the raw display name, so W_ names
                // are not matched by w_.
                if (documentName.startsWith(prefix)) {

                    if (documentName.endsWith(".epub") || documentMimeType.startsWith("application/epub")) {
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                        tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "epub", documentSize);
                        tmpDocument = completeEpubDocLoading(tmpDocument, context);
                        if(tmpDocument != null) {
                            documentsList.add(tmpDocument);
                        }
                    } else if (documentName.endsWith(".pdf") || documentMimeType.startsWith("application/pdf")) {
                        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Found child=" + documentName + ", mime=" + documentMimeType);
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                        tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "pdf", documentSize);
                        tmpDocument = completePdfDocLoading(tmpDocument, context);
                        // Pdf entries in magazine lists are titled by file name, which is also the
                        // key of the comparator used below.
                        tmpDocument.setBookTitle(documentName);
                        documentsList.add(tmpDocument);
                    }
                }
            }

            Collections.sort(documentsList, Document.fileNameComparator);
        } finally {
            closeQuietly(c);
        }
        return documentsList;
    }

    /**
     * FileItem variant of loadMagazinesList that only considers the types listed in fileTypes, in
     * that order. A file is claimed by the first type whose test it passes: isFound is set even
     * when epub loading fails, so that file is not retried as pdf and appears nowhere.
     */
    public static ArrayList<FileItem> loadMagazinesFileItemsList(Context context, Document parentDocument, String prefix, String[] fileTypes) {
        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);
                Document tmpDocument;

                if (documentName.startsWith(prefix)) {

                    boolean isFound = false;
                    for (String fileType : fileTypes) {
                        switch (fileType) {
                            case "epub":
                                if (documentName.endsWith(".epub") || documentMimeType.startsWith("application/epub")) {
                                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                                    tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "epub", documentSize);
                                    tmpDocument = completeEpubDocLoading(tmpDocument, context);
                                    if(tmpDocument != null) {
                                        FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "epub");
                                        fileItem.setFileCustomImage(tmpDocument.getCoverImage());
                                        fileItem.setFileTitle(tmpDocument.getBookTitle());
                                        fileItemsList.add(fileItem);
                                    }
                                    isFound = true;
                                }
                                break;
                            case "pdf":
                                if (documentName.endsWith(".pdf") || documentMimeType.startsWith("application/pdf")) {
                                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                                    tmpDocument = new Document(parentDocument, documentId, documentName, documentUri, "pdf", documentSize);
                                    tmpDocument = completePdfDocLoading(tmpDocument, context);
                                    FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "pdf");
                                    fileItem.setFileCustomImage(tmpDocument.getCoverImage());
                                    fileItem.setFileTitle(tmpDocument.getBookTitle());
                                    fileItemsList.add(fileItem);
                                    isFound = true;
                                }
                                break;
                        }
                        // Leaves the fileTypes loop once the current child has been handled.
                        if (isFound) break;
                    }
                }
            }

            // Items are ordered by file name, so magazine issues named with a common prefix sort
            // by the rest of their names.
            Collections.sort(fileItemsList, FileItem.fileNameComparator);
        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * These six wrappers fix the prefix: w_, ws_ and wp_, each in a Document and a FileItem form.
     */
    public static ArrayList<Document> loadStudyWList(Context context, Document parentDocument) {
        return loadMagazinesList(context, parentDocument, "w_");
    }

    public static ArrayList<FileItem> loadStudyWFileItemsList(Context context, Document parentDocument, String[] fileTypes) {
        return loadMagazinesFileItemsList(context, parentDocument, "w_", fileTypes);
    }

    public static ArrayList<Document> loadWsList(Context context, Document parentDocument) {
        return loadMagazinesList(context, parentDocument, "ws_");
    }

    public static ArrayList<FileItem> loadWsFileItemsList(Context context, Document parentDocument, String[] fileTypes) {
        return loadMagazinesFileItemsList(context, parentDocument, "ws_", fileTypes);
    }

    public static ArrayList<Document> loadWpList(Context context, Document parentDocument) {
        return loadMagazinesList(context, parentDocument, "wp_");
    }

    public static ArrayList<FileItem> loadWpFileItemsList(Context context, Document parentDocument, String[] fileTypes) {
        return loadMagazinesFileItemsList(context, parentDocument, "wp_", fileTypes);
    }

    /**
     * Lists epub and pdf files whose names contain _ followed by selectedYear anywhere; with year
     * Y, a name like w_Y05.epub matches. The contains test is not anchored, so any other
     * underscore followed by the same digits also matches.
     */
    public static ArrayList<Document> loadYearList(Context context, Document parentDocument, String selectedYear) {
        final ArrayList<Document> documentsList = new ArrayList<Document>();
        final ContentResolver resolver = context.getContentResolver();
        final String searchingYear = "_" + selectedYear;
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);
                Document tmpDocument;


                if (documentName.contains(searchingYear)) {

                    if (documentName.endsWith(".epub") || documentMimeType.startsWith("application/epub")) {
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                        tmpDocument = new Document(parentDocument,documentId, documentName, documentUri, "epub", documentSize);
                        tmpDocument = completeEpubDocLoading(tmpDocument, context);
                        if(tmpDocument != null) {
                            documentsList.add(tmpDocument);
                        }
                    } else if (documentName.endsWith(".pdf") || documentMimeType.startsWith("application/pdf")) {
                        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Found child=" + documentName + ", mime=" + documentMimeType);
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                        tmpDocument = new Document(parentDocument,documentId, documentName, documentUri, "pdf", documentSize);
                        tmpDocument = completePdfDocLoading(tmpDocument, context);
                        // Pdf entries are titled by file name, as in loadMagazinesList.
                        tmpDocument.setBookTitle(documentName);
                        documentsList.add(tmpDocument);
                    }

                }
            }

            // Sorted by file name so issues within one year group follow their naming order.
            Collections.sort(documentsList, Document.fileNameComparator);
        } finally {
            closeQuietly(c);
        }
        return documentsList;
    }

    /**
     * FileItem variant of loadYearList restricted to the epub and pdf entries of fileTypes; as in
     * loadMagazinesFileItemsList, the first matching type claims the file.
     */
    public static ArrayList<FileItem> loadYearFileItemsList(Context context, Document parentDocument, String selectedYear, String[] fileTypes) {
        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        final String searchingYear = "_" + selectedYear;
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);
                final int documentSize = c.getInt(2);
                final String documentMimeType = c.getString(3);
                Document tmpDocument;


                if (documentName.contains(searchingYear)) {

                    boolean isFound = false;
                    for (String fileType : fileTypes) {
                        switch (fileType) {
                            case "epub":
                                if (documentName.endsWith(".epub") || documentMimeType.startsWith("application/epub")) {
                                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                                    tmpDocument = new Document(parentDocument,documentId, documentName, documentUri, "epub", documentSize);
                                    tmpDocument = completeEpubDocLoading(tmpDocument, context);
                                    if(tmpDocument != null) {
                                        FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "epub");
                                        fileItem.setFileCustomImage(tmpDocument.getCoverImage());
                                        fileItem.setFileTitle(tmpDocument.getBookTitle());
                                        fileItemsList.add(fileItem);
                                    }
                                    isFound = true;
                                }
                                break;
                            case "pdf":
                                if (documentName.endsWith(".pdf") || documentMimeType.startsWith("application/pdf")) {
                                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Found child=" + documentName + ", mime=" + documentMimeType);
                                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                                    tmpDocument = new Document(parentDocument,documentId, documentName, documentUri, "pdf", documentSize);
                                    tmpDocument = completePdfDocLoading(tmpDocument, context);
                                    FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, "pdf");
                                    fileItem.setFileCustomImage(tmpDocument.getCoverImage());
                                    fileItem.setFileTitle(tmpDocument.getBookTitle());
                                    fileItemsList.add(fileItem);
                                    isFound = true;
                                }
                                break;
                        }
                        if (isFound) break;
                    }
                }
            }

            Collections.sort(fileItemsList, FileItem.fileNameComparator);
        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * Lists files whose type is requested but handled by none of the seven built-in formats. For
     * each fileType not in supportedFiles, any child whose name ends with that string is listed,
     * with the type stored on the item; with fileTypes {epub, mp3}, epub is skipped and song.mp3
     * is listed. The test uses no dot and no MIME type, so any child whose name ends in mp3,
     * directories included, qualifies.
     */
    public static ArrayList<FileItem> loadUnsupportedFileItemsList(Context context, Document parentDocument, String[] fileTypes) {

        // Types in this list are never returned by this method, whether or not another loader here
        // handles them.
        ArrayList<String> supportedFiles = new ArrayList<>();
        supportedFiles.add("epub");
        supportedFiles.add("pdf");
        supportedFiles.add("plax");
        supportedFiles.add("plar");
        supportedFiles.add("plab");
        supportedFiles.add("plai");
        supportedFiles.add("plad");

        final ArrayList<FileItem> fileItemsList = new ArrayList<FileItem>();
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;

        try {

            Uri dtUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
            c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(dtUri, parentDocument.getDocId()), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);


            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String documentName = c.getString(1);


                boolean isFound = false;
                for (String fileType : fileTypes) {

                    // indexOf gives -1 for a type outside the built-in list, which is the only
                    // case examined.
                    if (supportedFiles.indexOf(fileType) < 0) {

                        if ((documentName.endsWith(fileType))) {
                            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(dtUri, documentId);
                            FileItem fileItem = new FileItem(documentId, documentName, documentUri, false, false, parentDocument, fileType);

                            fileItemsList.add(fileItem);
                            isFound = true;
                        }
                    }
                    // The first matching type wins, so each child is listed at most once even if
                    // several types match its name.
                    if (isFound) break;
                }
            }

            // Sorted by file name across all unsupported types together.
            Collections.sort(fileItemsList, FileItem.fileNameComparator);
        } finally {
            closeQuietly(c);
        }
        return fileItemsList;
    }

    /**
     * Copies an epub to a local temp file, reads its identifier and title with EpubIO, and, when
     * the description names a cover inside the archive, decodes it to a height set by screen
     * density. Returns the same document, or null if the description cannot be read or any step
     * throws. The zip is closed and the temp file deleted in finally on every path.
     */
    public static Document completeEpubDocLoading(Document document, Context context){
        InputStream inputStream = null;
        ZipFile zipFile = null;
        File localTempEpubFile = null;
        try {
            inputStream = context.getContentResolver().openInputStream(document.getDocumentUri());
            localTempEpubFile = FileIO.createEmptyLocalTempFile(localFileName(document.getBookShortFileName()));
            FileIO.saveInputStreamToFile(inputStream, localTempEpubFile);
            // The ZipFile is opened on the same temp copy so the cover entry named by the
            // description can be looked up in it.
            zipFile = new ZipFile(localTempEpubFile);
            EpubFileDescription epubFileDescription = EpubIO.readEpubFileDescription(localTempEpubFile);
            // Returning here still runs finally, which closes the zip and deletes the temp file.
            if (epubFileDescription == null) return null;

            document.setEpubBookIdentifier(epubFileDescription.getIdentifier());
            document.setBookTitle(epubFileDescription.getTitle());

            if (epubFileDescription.getCoverImageFullPath() != null) {
                // getEntry gives null when the named cover path is absent from the archive, in
                // which case the document keeps no cover.
                ZipEntry coverEntry = zipFile.getEntry(epubFileDescription.getCoverImageFullPath());
                if (coverEntry != null) {
                    // Two separate streams are unzipped: one is passed to the measuring step and a
                    // second, unread one to the decoding step.
                    final InputStream bitmapProcessStream = EpubFileUnzipper.unzipCoverImage(zipFile, coverEntry);
                    final InputStream bitmapCreationStream = EpubFileUnzipper.unzipCoverImage(zipFile, coverEntry);

                    // The heights are 48 times the density bucket: 36, 48, 72, 96, 144 and 192 for
                    // factors 0.75, 1, 1.5, 2, 3 and 4. Densities between 0.75 and 1.5 get 48, and
                    // a density of 2.625 gets 96.
                    float density = context.getResources().getDisplayMetrics().density;
                    int intendedHeight;
                    if (density >= 4.0) {                                   // xxxhdpi
                        intendedHeight = 192;
                    } else if (density >= 3.0) {                            // xxhdpi
                        intendedHeight = 144;
                    } else if (density >= 2.0) {                            // xhdpi
                        intendedHeight = 96;
                    } else if (density >= 1.5) {                            // hdpi
                        intendedHeight = 72;
                    } else if (density <= 0.75) {                           // ldpi
                        intendedHeight = 36;
                    } else {                                                // mdpi (baseline 1.0)
                        intendedHeight = 48;
                    }

                    PlaBitmapScaleInfo plaBitmapScaleInfo = FileIO.getBitmapScaleInfo(bitmapProcessStream, intendedHeight);
                    Bitmap rawBitmap = FileIO.decodeImageStream(bitmapCreationStream, plaBitmapScaleInfo.getOutScale());
                    // Width keeps the measured aspect ratio at the chosen height: a 600 by 900
                    // source at height 96 gives 600*96/900 = 64.
                    int realWidth = Math.round((plaBitmapScaleInfo.getOutWidth() * intendedHeight) / plaBitmapScaleInfo.getOutHeight());
                    // The decoded bitmap is resized to exactly realWidth by intendedHeight, with
                    // filtering off.
                    Bitmap realSizeBitmap = Bitmap.createScaledBitmap(rawBitmap, realWidth, intendedHeight, false);

                    bitmapProcessStream.close();
                    bitmapCreationStream.close();
                    zipFile.close();
                    // Setting zipFile to null after closing keeps the finally block from closing
                    // it a second time.
                    zipFile = null;
                    document.setCoverImage(realSizeBitmap);
                }
            }
            // Deleted here and again in finally; on this path the second delete finds nothing to
            // remove.
            localTempEpubFile.delete();

        } catch (Exception e) {
            // The exception is logged and turned into null, which the listing callers treat as a
            // file to skip.
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString() + ",  Message: " + e.toString());
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    PlaLogger.appendLog(TAG, e);
                }
            }
            if (localTempEpubFile != null) localTempEpubFile.delete();
        }
        return document;
    }

    /**
     * Copies a pdf to a local temp file and sets the document cover from
     * pdfIO.LoadHelper.loadPdfCover. Errors are only logged, and the method returns the given
     * document in every case, never null.
     */
    public static Document completePdfDocLoading(Document document, Context context){

        InputStream inputStream = null;
        File localTempPdfFile = null;
        try {
            inputStream = context.getContentResolver().openInputStream(document.getDocumentUri());
            localTempPdfFile = FileIO.createEmptyLocalTempFile(localFileName(document.getBookShortFileName()));
            FileIO.saveInputStreamToFile(inputStream, localTempPdfFile);
            // The cover loader is named in full because its class shares this class's simple name.
            document.setCoverImage(dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfCover(localTempPdfFile,context));
            localTempPdfFile.delete();
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, e);
        } finally {
            // The source stream is closed here on every path, after the copy has finished or
            // failed.
            closeQuietly(inputStream);
            if (localTempPdfFile != null) localTempPdfFile.delete();
        }
        return document;
    }

    /**
     * Reduces a name to its last path component for use as a temp file name: a/b/c.epub gives
     * c.epub, while . and .. become _ and __ so they cannot name a directory. A null name stays
     * null.
     */
    private static String localFileName(String name) {
        if (name == null) return null;
        String fileName = new File(name).getName();
        if (fileName.equals(".") || fileName.equals("..")) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    /**
     * Closes any AutoCloseable, ignoring null and checked exceptions from close, but lets
     * RuntimeExceptions propagate to the caller.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            // Runtime exceptions are rethrown so programming errors are not hidden along with
            // ordinary close failures.
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

}
