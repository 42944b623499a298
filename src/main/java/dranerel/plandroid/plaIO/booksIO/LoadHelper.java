/*
 * Turns the contents of one directory into lists of Book or FileItem entries for display, either
 * flat or split into titled ExpandableBookGroup and ExpandableFileItemsGroup sections. The two
 * group builders pick a layout by comparing the directory with four subdirectories of
 * FileIO.getMyAppDirectory(). They then call per-type loaders, each of which lists files through a
 * FileFilter class, builds one entry per file and sorts the result. Epub and pdf metadata comes
 * from the LoadHelper classes in epubIO and pdfIO, plab titles come from BibleIO, and plax titles
 * come from an index block that loadPlaxBook finds through the file's last line. Many loaders
 * catch per-file exceptions, log them through PlaLogger and carry on, and the only shared state is
 * the log tag.
 */
package dranerel.plandroid.plaIO.booksIO;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.ExpandableFileItemsGroup;
import dranerel.plandroid.dialogs.FileItem;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;
import dranerel.plandroid.plaIO.FileFilters.FileFilterEpub;
import dranerel.plandroid.plaIO.FileFilters.FileFilterM4b;
import dranerel.plandroid.plaIO.FileFilters.FileFilterMp3;
import dranerel.plandroid.plaIO.FileFilters.FileFilterPdf;
import dranerel.plandroid.plaIO.FileFilters.FileFilterPlab;
import dranerel.plandroid.plaIO.FileFilters.FileFilterPlax;
import dranerel.plandroid.plaIO.FileFilters.FileFilterUnsupported;
import dranerel.plandroid.plaIO.FileFilters.FileFilterW;
import dranerel.plandroid.plaIO.FileFilters.FileFilterWp;
import dranerel.plandroid.plaIO.FileFilters.FileFilterWs;
import dranerel.plandroid.plaIO.FileFilters.FileFilterYear;
import dranerel.plandroid.plaIO.FileFilters.FileFilterZip;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.XMLPlaxFileHandler;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

/**
 * Holds only static members, so it serves as a holder of helper methods. TAG, the simple class
 * name, labels every PlaLogger entry written here.
 */
public abstract class LoadHelper {
    //**************************************************
    // fields
    //**************************************************
    private static final String TAG = LoadHelper.class.getSimpleName();

    //**************************************************
    // Plax methods
    //**************************************************
    public static ArrayList<Chapter> ParseChaptersListIndex(String xmlContent) {
        // Parses a plax chapter index given as XML text and returns the chapters gathered by
        // XMLPlaxFileHandler. It returns null when the parser cannot be built, reading fails or
        // the SAX parse throws. A new factory and parser are created on each call, so no parser
        // state is kept between calls.
        SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
        try {
            SAXParser mySAXParser = mySaxParserFactory.newSAXParser();
            XMLReader myXmlReader = mySAXParser.getXMLReader();
            // The handler must be registered on the reader before parse() so that it receives the
            // element events whose result is read back below.
            XMLPlaxFileHandler myXMLParserClass = new XMLPlaxFileHandler();

            // Set the Handler to xmlreader
            myXmlReader.setContentHandler(myXMLParserClass);

            // Parse the xml
            myXmlReader.parse(new InputSource(new
                    ByteArrayInputStream((xmlContent).getBytes())));
            // Read only after parse() returns, once every event has reached the handler. The XML
            // string was turned into bytes with getBytes(), which uses the platform default
            // charset.
            return myXMLParserClass.getBookChaptersList();

        } catch (ParserConfigurationException | IOException | SAXException e) {
            // The exception text is logged after an opening paragraph tag that carries the
            // exceptionMsg class.
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
        }
        // Reached only after a caught exception, so callers must be ready for null rather than a
        // list.
        return null;
    }

    public static Book loadPlaxBook(File plaxFile){
        // Builds a Book for a plax file from an index block whose position is written on the
        // file's last line. It returns null when that line has no index marker or the block lacks
        // the expected attributes. Only a window of length 300 is read at that position, so both
        // attributes must start inside it for the file to be recognized.
        Book loadedBook = null;
        try {
            String sFileName = plaxFile.getName();
            // Asks FileIO for one trailing line; the index marker is searched for there and
            // nowhere else in the file.
            String sLastLine = FileIO.getFileLastLines(plaxFile, 1);
            if (sLastLine.contains("###INDEXATION###=")) {
                // The number after the first '=' in that line is the index position, so a line
                // '###INDEXATION###=48213' gives 48213. Any extra text after the number makes
                // parseInt throw, which the catch below turns into a null return.
                int iIndexPosition = Integer.parseInt(sLastLine.substring(sLastLine.indexOf("=") + 1, sLastLine.length()));
                // Reads from that position with length 300 in UTF-8. The attribute checks and
                // extractions below all work on this window only.
                String sIndexTextCode = FileIO.getContents(plaxFile, iIndexPosition, 300, "utf-8");
                // Both attributes must be found past index 0 of the window. An attribute starting
                // at the very first character counts as missing here, as does one outside the
                // window, and the method then returns null.
                if ((sIndexTextCode.indexOf("bname=\"") > 0) && (sIndexTextCode.indexOf("type=\"") > 0)) {
                    // The display name drops the last five characters, the length of '.plax', so
                    // 'Study.plax' gives 'Study'. The full file name is kept as the second
                    // argument, and the type string is fixed to plax.
                    loadedBook = new Book(sFileName.substring(0, (sFileName.length() - 5)), sFileName, "plax");
                    loadedBook.setBookFilePath(plaxFile.getPath());
                    loadedBook.setBookShortFileName(sFileName);
                    // Stored together with the path, so the Book carries what is needed to reach
                    // the index block again.
                    loadedBook.setPlaxIndexPosition(iIndexPosition);
                    // Six is the length of type=" so iPos lands on the first character of the
                    // value, and the closing quote is searched for from iPos+1. A window holding
                    // type="book" stores book as the publication type. A missing closing quote
                    // gives -1 and substring throws, which leaves a partly filled Book.
                    int iPos = sIndexTextCode.indexOf("type=\"") + 6;
                    loadedBook.setPlaxPubType(sIndexTextCode.substring(iPos, sIndexTextCode.indexOf("\"", (iPos + 1))));
                    // Seven is the length of bname=" so iPos now points at the first character of
                    // the title value.
                    iPos = sIndexTextCode.indexOf("bname=\"") + 7;
                    // The title is taken only when the closing quote lies beyond iPos+1. A
                    // one-character value, or no later quote in the window (-1), falls back to the
                    // short file name.
                    if (sIndexTextCode.indexOf("\"", (iPos + 1)) > (iPos + 1)) {
                        // Html.fromHtml turns entities such as &amp; in the stored title into
                        // plain characters.
                        loadedBook.setBookTitle(Html.fromHtml(sIndexTextCode.substring(iPos, sIndexTextCode.indexOf("\"", (iPos + 1)))).toString());
                    } else {
                        // With bname="A" the check above fails, so the title becomes the full
                        // short file name such as Study.plax, not the trimmed name.
                        loadedBook.setBookTitle(loadedBook.getBookShortFileName());
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a bad number or a substring past the window, is logged. The
            // return value is null if the failure happened before the Book was created, and the
            // partly filled Book otherwise.
            PlaLogger.appendLog(TAG, ex);
        }
        return loadedBook;
    }

    //**************************************************
    // bookGroups from Directory Books methods
    //**************************************************
    public static ArrayList<ExpandableBookGroup> loadBookGroupsFromDirectory(Context context, File objDirectory) {

        // Builds the titled groups of Book entries for a directory. A directory other than the
        // four fixed app subdirectories is split by file type. The one named by
        // R.string.w_directoryname is split by the FileFilterW, FileFilterWs and FileFilterWp
        // filters, and the other three are split by year. A group is added only when it has at
        // least one child, so missing kinds vanish while the rest keep a fixed order.
        ArrayList<ExpandableBookGroup> booksGroupList = new ArrayList<>();

        // A missing directory yields an empty list rather than null.
        if (objDirectory.exists()) {

            // Application folders are grouped by year (or by study type for the w folder)
            File fwDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.w_directoryname));
            // All four comparison directories sit directly under FileIO.getMyAppDirectory() and
            // are named by string resources. Changing those resources or the app directory changes
            // which layout a path gets.
            File fGDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.g_directoryname));
            File fKmDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.km_directoryname));
            File fWorkbooksDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.workbooks_directoryname));
            // File.equals compares abstract path names, so the same folder reached through a
            // differently spelled path, such as a relative one, takes the by-type branch.
            if (!objDirectory.equals(fwDirectory) && !objDirectory.equals(fGDirectory)
                    && !objDirectory.equals(fKmDirectory) && !objDirectory.equals(fWorkbooksDirectory)) {
                // Group titles come from string resources, while setGroupType stores a fixed key.
                // The epub, pdf, plax and mp3 groups are tried in that order, which is the order
                // in which they appear.
                ExpandableBookGroup epubGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_Epub));
                ArrayList<Book> listEpubFiles = loadEpubBooksList(context, objDirectory);
                // An empty result leaves the group object unused, so no header is shown for a type
                // with no files.
                if (listEpubFiles.size() > 0) {
                    epubGroup.setGroupType("epub");
                    epubGroup.setChildren(listEpubFiles);
                    booksGroupList.add(epubGroup);
                }

                ExpandableBookGroup pdfGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_Pdf));
                ArrayList<Book> listPdfFiles = loadPdfBooksList(context, objDirectory);
                if (listPdfFiles.size() > 0) {
                    pdfGroup.setGroupType("pdf");
                    pdfGroup.setChildren(listPdfFiles);
                    booksGroupList.add(pdfGroup);
                }

                ExpandableBookGroup plaxGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_Plax));
                ArrayList<Book> listPlaxFiles = loadPlaxBooksList(context, objDirectory);
                if (listPlaxFiles.size() > 0) {
                    plaxGroup.setGroupType("plax");
                    plaxGroup.setChildren(listPlaxFiles);
                    booksGroupList.add(plaxGroup);
                }

                ExpandableBookGroup mp3Group = new ExpandableBookGroup(context.getString(R.string.mp3_text));
                ArrayList<Book> listMp3Files = loadMp3FilesList(context, objDirectory);
                if (listMp3Files.size() > 0) {
                    mp3Group.setGroupType("mp3");
                    mp3Group.setChildren(listMp3Files);
                    booksGroupList.add(mp3Group);
                }

                // Subdirectories, m4b files and zip files share one catch-all group. Directories
                // come first because they are added first, and the combined list is not re-sorted,
                // so each part keeps its own order.
                ExpandableBookGroup otherItemsGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_Others));
                ArrayList<Book> listOtherItems = new ArrayList<>();
                listOtherItems.addAll(loadBookDirectories(context, objDirectory));
                listOtherItems.addAll(loadM4bFilesList(context, objDirectory));
                listOtherItems.addAll(loadZipFilesList(context, objDirectory));
                if (listOtherItems.size() > 0) {
                    otherItemsGroup.setGroupType("others");
                    otherItemsGroup.setChildren(listOtherItems);
                    booksGroupList.add(otherItemsGroup);
                }
            } else {
                // In the directory named by R.string.w_directoryname, files are split by three
                // filters, and only epub and pdf files enter those three groups.
                if (objDirectory.equals(fwDirectory)) {

                    ExpandableBookGroup wStudyGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_W_study));
                    ArrayList<Book> listWStudyFiles = loadStudyWBookList(context, objDirectory);
                    if (listWStudyFiles.size() > 0) {
                        wStudyGroup.setGroupType("w");
                        wStudyGroup.setChildren(listWStudyFiles);
                        booksGroupList.add(wStudyGroup);
                    }

                    ExpandableBookGroup wsGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_W_simplified));
                    ArrayList<Book> listWsFiles = loadSimplifiedWBookList(context, objDirectory);
                    if (listWsFiles.size() > 0) {
                        wsGroup.setGroupType("ws");
                        wsGroup.setChildren(listWsFiles);
                        booksGroupList.add(wsGroup);
                    }

                    ExpandableBookGroup wPGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_W_public));
                    ArrayList<Book> listWpFiles = loadPublicWList(context, objDirectory);
                    if (listWpFiles.size() > 0) {
                        wPGroup.setGroupType("wp");
                        wPGroup.setChildren(listWpFiles);
                        booksGroupList.add(wPGroup);
                    }

                    ExpandableBookGroup otherItemsGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_Others));
                    ArrayList<Book> listOtherItems = new ArrayList<>();
                    listOtherItems.addAll(loadBookDirectories(context, objDirectory));
                    // Here mp3 files go into the catch-all group, because this layout has no mp3
                    // group of its own.
                    listOtherItems.addAll(loadMp3FilesList(context, objDirectory));
                    listOtherItems.addAll(loadM4bFilesList(context, objDirectory));
                    listOtherItems.addAll(loadZipFilesList(context, objDirectory));
                    if (listOtherItems.size() > 0) {
                        otherItemsGroup.setGroupType("others");
                        otherItemsGroup.setChildren(listOtherItems);
                        booksGroupList.add(otherItemsGroup);
                    }
                } else {
                    // The remaining three app directories are grouped by years taken from the
                    // device calendar.
                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    // Covers four years, newest first: with a current year N the loop visits N+1,
                    // N, N-1 and N-2, and each group is titled with its year as text.
                    for (int iYear = currentYear + 1; iYear >= currentYear - 2; iYear--) {
                        ExpandableBookGroup childExYearGroup = new ExpandableBookGroup(String.valueOf(iYear));
                        ArrayList<Book> listFiles = loadYearBooksList(context, objDirectory, String.valueOf(iYear));
                        if (listFiles.size() > 0) {
                            childExYearGroup.setGroupType("year");
                            childExYearGroup.setChildren(listFiles);
                            booksGroupList.add(childExYearGroup);
                        }
                    }

                    // Catch-all group as in the other branches: directories first, then mp3, m4b
                    // and zip files, each block sorted on its own.
                    ExpandableBookGroup otherItemsGroup = new ExpandableBookGroup(context.getString(R.string.filter_name_Others));
                    ArrayList<Book> listOtherItems = new ArrayList<>();
                    listOtherItems.addAll(loadBookDirectories(context, objDirectory));
                    listOtherItems.addAll(loadMp3FilesList(context, objDirectory));
                    listOtherItems.addAll(loadM4bFilesList(context, objDirectory));
                    listOtherItems.addAll(loadZipFilesList(context, objDirectory));
                    if (listOtherItems.size() > 0) {
                        otherItemsGroup.setGroupType("others");
                        otherItemsGroup.setChildren(listOtherItems);
                        booksGroupList.add(otherItemsGroup);
                    }
                }
            }
        }

        // Empty when the directory does not exist or when every group came back empty.
        return booksGroupList;
    }

    //**************************************************
    // fileItemsGroups from Directory Books methods
    //**************************************************
    public static ArrayList<ExpandableFileItemsGroup> loadFileItemsGroupsFromDirectory(Context context, File objDirectory, String[] splittedLocalFilesFilter) {
        // Builds the titled FileItem groups for a directory, limited by splittedLocalFilesFilter,
        // whose entries serve both as type names and as name suffixes. It chooses between the
        // by-type, W and year layouts in the same way as loadBookGroupsFromDirectory. One case is
        // added: the language folder of the app directory shows only its subdirectories. A group
        // is again added only when it has children.
        ArrayList<ExpandableFileItemsGroup> filesGroupList = new ArrayList<>();
        if (objDirectory.exists()) {
            // Application folders are grouped by year (or by study type for the w folder)
            File fwDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.w_directoryname));
            File fGDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.g_directoryname));
            File fKmDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.km_directoryname));
            File fWorkbooksDirectory = new File(FileIO.getMyAppDirectory(), context.getString(R.string.workbooks_directoryname));
            if (!objDirectory.equals(fwDirectory) && !objDirectory.equals(fGDirectory)
                    && !objDirectory.equals(fKmDirectory) && !objDirectory.equals(fWorkbooksDirectory)) {
                // In the language folder of the app directory, show only its sub-directories
                String sDefaultLanguage = context.getResources().getConfiguration().locale.getLanguage();
                // The folder is the app directory plus the configured locale's language code, for
                // example <app directory>/fr. File drops the trailing separator, so its path can
                // be compared as a string.
                File bibleLanguageFolder = new File(FileIO.getMyAppDirectory(), "/" + sDefaultLanguage + "/");
                // Compared by path string, so the directory passed in must be spelled the same way
                // for this case to apply.
                if (bibleLanguageFolder.getPath().equals(objDirectory.getPath())) {
                    ExpandableFileItemsGroup childDirectoryGroup = new ExpandableFileItemsGroup(context.getString(R.string.appfolder_name));
                    // The folder icon is decoded from resources on each call and set on the group,
                    // even when the group ends up not being added.
                    Bitmap folderItemImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_default_item);
                    childDirectoryGroup.setGroupImage(folderItemImage);
                    ArrayList<FileItem> listFileItems = new ArrayList<>();
                    listFileItems.addAll(loadFileDirectories(context, objDirectory));
                    if (listFileItems.size() > 0) {
                        childDirectoryGroup.setGroupType("dirs");
                        childDirectoryGroup.setChildren(listFileItems);
                        filesGroupList.add(childDirectoryGroup);
                    }
                } else {
                    // Builds one group per filter entry, in the order the entries appear. Only
                    // epub, plab, pdf and plax are recognized; any other entry matches no case and
                    // adds nothing here, and a repeated entry builds the same group twice.
                    for (String filterName : splittedLocalFilesFilter) {
                        switch (filterName) {
                            case "epub":
                                ExpandableFileItemsGroup bookGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Epub));
                                ArrayList<FileItem> listEpubFileItems = loadEpubFileItemsList(context, objDirectory);
                                if (listEpubFileItems.size() > 0) {
                                    bookGroup.setGroupType("epub");
                                    bookGroup.setChildren(listEpubFileItems);
                                    filesGroupList.add(bookGroup);
                                }
                                break;
                            case "plab":
                                ExpandableFileItemsGroup bibleGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Plab));
                                ArrayList<FileItem> listPlabFileItems = loadPlabFilesList(context, objDirectory);
                                if (listPlabFileItems.size() > 0) {
                                    bibleGroup.setGroupType("plab");
                                    bibleGroup.setChildren(listPlabFileItems);
                                    filesGroupList.add(bibleGroup);
                                }
                                break;
                            case "pdf":
                                ExpandableFileItemsGroup pdfGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Pdf));
                                ArrayList<FileItem> listPdfFileItems = loadPdfFilesList(context, objDirectory);
                                if (listPdfFileItems.size() > 0) {
                                    pdfGroup.setGroupType("pdf");
                                    pdfGroup.setChildren(listPdfFileItems);
                                    filesGroupList.add(pdfGroup);
                                }
                                break;
                            case "plax":
                                ExpandableFileItemsGroup plaxGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Plax));
                                ArrayList<FileItem> listPlaxFileItems = loadPlaxFilesList(context, objDirectory);
                                if (listPlaxFileItems.size() > 0) {
                                    plaxGroup.setGroupType("plax");
                                    plaxGroup.setChildren(listPlaxFileItems);
                                    filesGroupList.add(plaxGroup);
                                }
                                break;
                        }
                    }

                    // Show all Remaining File Items group
                    ExpandableFileItemsGroup otherFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Others));
                    // Catch-all group: subdirectories first, then files that FileFilterUnsupported
                    // accepts and whose names end with one of the filter entries.
                    ArrayList<FileItem> listOtherFileItems = new ArrayList<>();
                    listOtherFileItems.addAll(loadFileDirectories(context, objDirectory));
                    listOtherFileItems.addAll(loadUnsupportedFilesList(context, objDirectory, splittedLocalFilesFilter));
                    if (listOtherFileItems.size() > 0) {
                        otherFileItemsGroup.setGroupType("others");
                        otherFileItemsGroup.setChildren(listOtherFileItems);
                        filesGroupList.add(otherFileItemsGroup);
                    }
                }
            } else {
                // In the directory named by R.string.w_directoryname, the three filtered groups
                // honour the filter list, and only pdf and epub entries in it have any effect.
                if (objDirectory.equals(fwDirectory)) {
                    ExpandableFileItemsGroup wStudyGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_W_study));
                    ArrayList<FileItem> listWStudyFileItems = loadStudyWFileItemsList(context, objDirectory, splittedLocalFilesFilter);
                    if (listWStudyFileItems.size() > 0) {
                        wStudyGroup.setGroupType("w");
                        wStudyGroup.setChildren(listWStudyFileItems);
                        filesGroupList.add(wStudyGroup);
                    }

                    ExpandableFileItemsGroup wsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_W_simplified));
                    ArrayList<FileItem> listWsFileItems = loadStudyWsFileItemsList(context, objDirectory, splittedLocalFilesFilter);
                    if (listWsFileItems.size() > 0) {
                        wsGroup.setGroupType("ws");
                        wsGroup.setChildren(listWsFileItems);
                        filesGroupList.add(wsGroup);
                    }

                    ExpandableFileItemsGroup wPGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_W_public));
                    ArrayList<FileItem> listWpFileItems = loadStudyWpFileItemsList(context, objDirectory, splittedLocalFilesFilter);
                    if (listWpFileItems.size() > 0) {
                        wPGroup.setGroupType("wp");
                        wPGroup.setChildren(listWpFileItems);
                        filesGroupList.add(wPGroup);
                    }

                    ExpandableFileItemsGroup otherFileItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Others));
                    ArrayList<FileItem> listOtherFileItems = new ArrayList<>();
                    // The catch-all group here holds subdirectories only; no other files of this
                    // directory are listed.
                    listOtherFileItems.addAll(loadFileDirectories(context, objDirectory));
                    if (listOtherFileItems.size() > 0) {
                        otherFileItemsGroup.setGroupType("others");
                        otherFileItemsGroup.setChildren(listOtherFileItems);
                        filesGroupList.add(otherFileItemsGroup);
                    }
                } else {
                    // Same four-year span as in loadBookGroupsFromDirectory: N+1 down to N-2 for a
                    // current year N.
                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    for (int iYear = currentYear + 1; iYear >= currentYear - 2; iYear--) {
                        ExpandableFileItemsGroup childExYearGroup = new ExpandableFileItemsGroup(String.valueOf(iYear));
                        // Only pdf and epub filter entries produce items in the year groups; see
                        // loadYearFileItemsList.
                        ArrayList<FileItem> listFileItems = loadYearFileItemsList(context, objDirectory, String.valueOf(iYear), splittedLocalFilesFilter);
                        if (listFileItems.size() > 0) {
                            childExYearGroup.setGroupType("year");
                            childExYearGroup.setChildren(listFileItems);
                            filesGroupList.add(childExYearGroup);
                        }
                    }

                    ExpandableFileItemsGroup otherItemsGroup = new ExpandableFileItemsGroup(context.getString(R.string.filter_name_Others));
                    ArrayList<FileItem> listOtherItems = new ArrayList<>();
                    listOtherItems.addAll(loadFileDirectories(context, objDirectory));
                    // A file that FileFilterUnsupported accepts and that matches a filter entry is
                    // listed here as well.
                    listOtherItems.addAll(loadUnsupportedFilesList(context, objDirectory, splittedLocalFilesFilter));
                    if (listOtherItems.size() > 0) {
                        otherItemsGroup.setGroupType("others");
                        otherItemsGroup.setChildren(listOtherItems);
                        filesGroupList.add(otherItemsGroup);
                    }
                }
            }
        }
        // Empty when the directory does not exist or when no group received children.
        return filesGroupList;
    }

    //**************************************************
    // fileItemsGroups from Directory Years methods
    //**************************************************
    public static ArrayList<Book> loadYearBooksList(Context context, File objDirectory, String year){
        // Collects Book entries for files that FileFilterYear accepts for the given year. It loads
        // epub and pdf metadata, wraps mp3 files as plain Books and sorts the list with
        // Book.fileNameComparator. Other accepted files are skipped.
        ArrayList<Book> bookList = new ArrayList<>();
        // Filters files of the given year
        FileFilterYear ffYearBooks= new FileFilterYear(year);
        // listFiles applies the year filter during the listing, and its result is iterated
        // directly.
        File[] yearBooksFilesList = objDirectory.listFiles(ffYearBooks);
        for (File objFile : yearBooksFilesList) {
            try {
                // The suffix checks have no leading dot, so any name ending in these letters
                // counts. An epub is added only when loadEpubBook returns a Book.
                if (objFile.getName().endsWith("epub")) {
                    Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                    if (loadedBook != null) {
                        bookList.add(loadedBook);
                    }
                } else if (objFile.getName().endsWith("pdf")) {
                    Book loadedBook;
                    // On API 21 and up the pdf helper supplies the Book. Below that, the file name
                    // serves as both title and file name, and only the path is added.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                    } else {
                        loadedBook = new Book(objFile.getName(), objFile.getName(), "pdf");
                        loadedBook.setBookFilePath(objFile.getPath());
                    }
                    bookList.add(loadedBook);
                } else if (objFile.getName().endsWith("mp3") && !objFile.isDirectory()) {
                    Book loadedBook = new Book(objFile.getName(), objFile.getName(), "mp3");
                        loadedBook.setBookFilePath(objFile.getPath());
                        bookList.add(loadedBook);
                }
            } catch (Exception ex) {
                // A failure on one file is logged and the loop moves on to the next file, so the
                // rest of the list is still built.
                PlaLogger.appendLog(TAG, ex);
            }
        }
        // Sorted by Book.fileNameComparator, unlike the per-type loaders further down, which use
        // Book's natural ordering.
        Collections.sort(bookList, Book.fileNameComparator);
        return bookList;
    }

    public static ArrayList<FileItem> loadYearFileItemsList(Context context, File objDirectory, String year, String[] splittedLocalFilesFilter){
        // FileItem counterpart of loadYearBooksList. Each file that FileFilterYear accepts is
        // tested against every filter entry, and only pdf and epub entries can add an item. An
        // item gets its title and cover from a book loader when one returns a Book, and the list
        // is sorted by FileItem.fileNameComparator.
        ArrayList<FileItem> fileitemsList = new ArrayList<>();
        // Filters files of the given year
        FileFilterYear ffYearBooks= new FileFilterYear(year);
        File[] yearBooksFilesList = objDirectory.listFiles(ffYearBooks);
        for (File objFile : yearBooksFilesList) {
            try {
                // The filter loop sits inside the file loop, so a file is added once per matching
                // entry; a filter that lists pdf twice adds each pdf twice. An exception from a
                // loader skips the remaining entries for that file only.
                for (String filterName : splittedLocalFilesFilter) {
                    switch (filterName) {
                        case "pdf":
                            if (objFile.getName().endsWith("pdf")) {
                                // The two false flags mark a plain file. In this file the third
                                // flag is true only for directory entries.
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = null;
                                // Below API 21 no pdf Book is loaded, so the item keeps its file
                                // name and has no custom image.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                                }
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileitemsList.add(fileitem);
                            }
                            break;
                        case "epub":
                            if (objFile.getName().endsWith("epub")) {
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileitemsList.add(fileitem);
                            }
                            break;
                    }
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        // Sorted by FileItem.fileNameComparator, as in the other filtered study loaders.
        Collections.sort(fileitemsList, FileItem.fileNameComparator);
        return fileitemsList;
    }

    //**************************************************
    // fileItemsGroups from Directory Studies methods
    //**************************************************
    public static ArrayList<Book> loadStudyWBookList(Context context, File objDirectory) {
        // Book list for files that FileFilterW accepts. Only epub and pdf names are taken, with
        // the same loading rules as loadYearBooksList, and the list is sorted by
        // Book.fileNameComparator.
        ArrayList<Book> bookList = new ArrayList<>();

        // Filters only 'w' files
        FileFilterW ffW_files = new FileFilterW();
        File[] w_books_files_list = objDirectory.listFiles(ffW_files);
        for (File objFile : w_books_files_list) {
            try {
                // A name ending in neither epub nor pdf is passed over without a log entry.
                if (objFile.getName().endsWith("epub")) {
                    Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                    if (loadedBook != null) {
                        bookList.add(loadedBook);
                    }
                } else if (objFile.getName().endsWith("pdf")) {
                    Book loadedBook;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                    } else {
                        loadedBook = new Book(objFile.getName(), objFile.getName(), "pdf");
                        loadedBook.setBookFilePath(objFile.getPath());
                    }
                    bookList.add(loadedBook);
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(bookList, Book.fileNameComparator);
        return bookList;
    }

    public static ArrayList<FileItem> loadStudyWFileItemsList(Context context, File objDirectory, String[] splittedLocalFilesFilter) {
        // FileItem list for files that FileFilterW accepts, built exactly like
        // loadYearFileItemsList. For each file every filter entry is checked, and only pdf and
        // epub entries can add an item, so a repeated entry repeats the item.
        ArrayList<FileItem> fileItemsList = new ArrayList<>();
        FileFilterW ffW_files = new FileFilterW();
        File[] w_books_files_list = objDirectory.listFiles(ffW_files);
        for (File objFile : w_books_files_list) {
            try {
                for (String filterName : splittedLocalFilesFilter) {
                    switch (filterName) {
                        case "pdf":
                            if (objFile.getName().endsWith("pdf")) {
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                                }
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileItemsList.add(fileitem);
                            }
                            break;
                        case "epub":
                            if (objFile.getName().endsWith("epub")) {
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileItemsList.add(fileitem);
                            }
                            break;
                    }
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            } // end try-catch
        }
        Collections.sort(fileItemsList, FileItem.fileNameComparator);
        return fileItemsList;
    }

    //**************************************************
    // fileItemsGroups from Directory Simplified study methods
    //**************************************************
    public static ArrayList<FileItem> loadStudyWsFileItemsList(Context context, File objDirectory, String[] splittedLocalFilesFilter) {
        // Same steps as loadStudyWFileItemsList, but the files are listed through FileFilterWs.
        ArrayList<FileItem> fileItemsList = new ArrayList<>();
        FileFilterWs ffWs_files = new FileFilterWs();
        File[] ws_books_files_list = objDirectory.listFiles(ffWs_files);
        for (File objFile : ws_books_files_list) {
            try {
                for (String filterName : splittedLocalFilesFilter) {
                    switch (filterName) {
                        case "pdf":
                            if (objFile.getName().endsWith("pdf")) {
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                                }
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileItemsList.add(fileitem);
                            }
                            break;
                        case "epub":
                            if (objFile.getName().endsWith("epub")) {
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileItemsList.add(fileitem);
                            }
                            break;
                    }
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(fileItemsList, FileItem.fileNameComparator);
        return fileItemsList;
    }

    //**************************************************
    // books from Directory Simplified study methods
    //**************************************************
    public static ArrayList<Book> loadSimplifiedWBookList(Context context, File objDirectory) {
        // Same steps as loadStudyWBookList, with FileFilterWs as the listing filter. Epub files
        // that loadEpubBook cannot read are left out, while pdf Books are added as the helper
        // returns them.
        ArrayList<Book> bookList = new ArrayList<>();

        // Filters only 'ws' files
        FileFilterWs ffWs_files = new FileFilterWs();
        File[] ws_books_files_list = objDirectory.listFiles(ffWs_files);
        for (File objFile : ws_books_files_list) {
            try {
                if (objFile.getName().endsWith("epub")) {
                    Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                    if (loadedBook != null) {
                        bookList.add(loadedBook);
                    }
                } else if (objFile.getName().endsWith("pdf")) {
                    Book loadedBook;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                    } else {
                        loadedBook = new Book(objFile.getName(), objFile.getName(), "pdf");
                        loadedBook.setBookFilePath(objFile.getPath());
                    }
                    bookList.add(loadedBook);
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(bookList, Book.fileNameComparator);
        return bookList;
    }

    //**************************************************
    // fileItemsGroups from Directory Public methods
    //**************************************************
    public static ArrayList<FileItem> loadStudyWpFileItemsList(Context context, File objDirectory, String[] splittedLocalFilesFilter) {
        // Same steps as loadStudyWFileItemsList, with FileFilterWp as the listing filter.
        ArrayList<FileItem> fileItemsList = new ArrayList<>();
        FileFilterWp ffWp_files = new FileFilterWp();
        File[] wp_books_files_list = objDirectory.listFiles(ffWp_files);
        for (File objFile : wp_books_files_list) {
            try {
                for (String filterName : splittedLocalFilesFilter) {
                    switch (filterName) {
                        case "pdf":
                            if (objFile.getName().endsWith("pdf")) {
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                                }
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileItemsList.add(fileitem);
                            }
                            break;
                        case "epub":
                            if (objFile.getName().endsWith("epub")) {
                                FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                                Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                                if (loadedBook != null) {
                                    fileitem.setFileTitle(loadedBook.getBookTitle());
                                    fileitem.setFileCustomImage(loadedBook.getCoverImage());
                                }
                                fileItemsList.add(fileitem);
                            }
                            break;
                    }
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(fileItemsList, FileItem.fileNameComparator);
        return fileItemsList;
    }

    //**************************************************
    // books from Directory Public methods
    //**************************************************
    public static ArrayList<Book> loadPublicWList(Context context, File objDirectory) {
        // Book list for files that FileFilterWp accepts, built like loadStudyWBookList.
        ArrayList<Book> bookList = new ArrayList<>();

        // Filters only 'wp' files
        FileFilterWp ffWp_files = new FileFilterWp();
        File[] wp_books_files_list = objDirectory.listFiles(ffWp_files);
        for (File objFile : wp_books_files_list) {
            try {
                if (objFile.getName().endsWith("epub")) {
                    Book loadedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
                    if (loadedBook != null) {
                        bookList.add(loadedBook);
                    }
                } else if (objFile.getName().endsWith("pdf")) {
                    Book loadedBook;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                    } else {
                        loadedBook = new Book(objFile.getName(), objFile.getName(), "pdf");
                        loadedBook.setBookFilePath(objFile.getPath());
                    }
                    bookList.add(loadedBook);
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(bookList, Book.fileNameComparator);
        return bookList;
    }

    //**************************************************
    // fileItems from Directory methods
    //**************************************************
    public static ArrayList<FileItem> getlistOfFileItemsFromDirectory(Context context, File objDirectory, String[] splittedLocalFilesFilter, String[] protectedFoldersFilter) {
        // Lists a directory as FileItems for browsing. Subdirectories come first, then files in
        // fixed blocks (epub, plax, plar, plab, pdf, then the rest), each block sorted by
        // FileItem's natural ordering. Returns null, not an empty list, when the path does not
        // exist, is not a directory, or cannot be both read and written.
        ArrayList<FileItem> allItemsList;
        if (objDirectory.exists() && objDirectory.isDirectory()) {
            // Write access is required as well as read access, so a read-only directory gives null
            // just like a missing one.
            if (objDirectory.canRead() && objDirectory.canWrite()) {
                allItemsList = new ArrayList<>();
                ArrayList<FileItem> unmatchedFileItemsList = new ArrayList<>();
                ArrayList<FileItem> epubFileItemsList = new ArrayList<>();
                ArrayList<FileItem> plaxFileItemsList = new ArrayList<>();
                ArrayList<FileItem> plarFileItemsList = new ArrayList<>();
                ArrayList<FileItem> plabFileItemsList = new ArrayList<>();
                ArrayList<FileItem> pdfFileItemsList = new ArrayList<>();
                // Plain listFiles() with no filter; every entry is classified in the loop below.
                File[] fileslist = objDirectory.listFiles();
                for (File file : fileslist) {
                    String sFilePath = file.getPath();
                    String fileName = file.getName();
                    if (file.isDirectory()) {
                        boolean bProtected = false;
                        for (String protectedFolder : protectedFoldersFilter) {
                            // Matching is by substring of the full path, so a protected entry
                            // 'cache' matches '/x/cache' and also '/x/mycache'.
                            if (sFilePath.contains(protectedFolder)) {
                                // Protected folders are added with the last FileItem flag set to false
                                bProtected = true;
                                break;
                            }
                        }
                        if (bProtected) {
                            // Protected directories get false as the fourth flag and the others
                            // get true. Every directory goes straight into allItemsList, which
                            // holds only directories until the file blocks are appended.
                            allItemsList.add(new FileItem(sFilePath, fileName, true, false));
                        } else {
                            allItemsList.add(new FileItem(sFilePath, fileName, true, true));
                        }
                    } else if ((splittedLocalFilesFilter != null) && (splittedLocalFilesFilter.length > 0)) {
                        for (String filterExtension : splittedLocalFilesFilter) {
                            if (file.getName().endsWith(filterExtension)) {
                                FileItem selectedFileItem = new FileItem(sFilePath, fileName, false, false);
                                // getSelectedBookFromFile reads metadata for epub, plax, pdf and
                                // plab names and gives null for the rest. The Book's file type
                                // then routes epub, plax and pdf items to their blocks.
                                Book selectedBook = getSelectedBookFromFile(context, file);
                                if (selectedBook != null) {
                                    selectedFileItem.setFileTitle(selectedBook.getBookTitle());
                                    // Only epub items are flagged as having a custom image, which
                                    // is the cover taken from the epub Book.
                                    if ("epub".equals(selectedBook.getFileType())) {
                                        selectedFileItem.setHasCustomImage(true);
                                        selectedFileItem.setFileCustomImage(selectedBook.getCoverImage());
                                        epubFileItemsList.add(selectedFileItem);
                                    } else if ("plax".equals(selectedBook.getFileType())) {
                                        plaxFileItemsList.add(selectedFileItem);
                                    } else if ("pdf".equals(selectedBook.getFileType())) {
                                        pdfFileItemsList.add(selectedFileItem);
                                    }
                                }
                                // For plab files, the BibleIO title in the device language
                                // replaces the title set from the Book. The item goes into the
                                // plab block whether or not that lookup succeeds.
                                if (file.getName().endsWith(".plab")) {
                                    BibleFileInfo bibleSelectedFileInfo = BibleIO.getBibleFileInfoFromPlab(file, context.getResources().getConfiguration().locale.getLanguage());
                                    if (bibleSelectedFileInfo != null) {
                                        selectedFileItem.setFileTitle(bibleSelectedFileInfo.getBibleTitle());
                                    }
                                    plabFileItemsList.add(selectedFileItem);
                                } else if (file.getName().endsWith(".plar")) {
                                    plarFileItemsList.add(selectedFileItem);
                                } else if (!file.getName().endsWith(".epub") && !file.getName().endsWith(".plax") && !file.getName().endsWith(".pdf")) {
                                    unmatchedFileItemsList.add(selectedFileItem);
                                }
                                // Stops after the first matching entry, so overlapping entries
                                // such as pdf and .pdf do not add a file twice.
                                break;
                            }
                        }
                    } else if (file.getName().endsWith(".epub") || file.getName().endsWith(".plax") || file.getName().endsWith(".plab") || file.getName().endsWith(".plar") || file.getName().endsWith(".pdf")) {
                        // Without a filter, only the five known extensions are listed and every
                        // other file is skipped. The plab title here comes from the Book, which
                        // getSelectedBookFromFile already fills from BibleIO when it can.
                        FileItem selectedFileItem = new FileItem(sFilePath, fileName, false, false);
                        Book selectedBook = getSelectedBookFromFile(context, file);
                        if (selectedBook != null) {
                            selectedFileItem.setFileTitle(selectedBook.getBookTitle());
                            if ("epub".equals(selectedBook.getFileType())) {
                                selectedFileItem.setHasCustomImage(true);
                                selectedFileItem.setFileCustomImage(selectedBook.getCoverImage());
                                epubFileItemsList.add(selectedFileItem);
                            } else if ("plax".equals(selectedBook.getFileType())) {
                                plaxFileItemsList.add(selectedFileItem);
                            } else if ("pdf".equals(selectedBook.getFileType())) {
                                pdfFileItemsList.add(selectedFileItem);
                            }
                        }
                        if (file.getName().endsWith(".plab")) {
                            plabFileItemsList.add(selectedFileItem);
                        } else if (file.getName().endsWith(".plar")) {
                            plarFileItemsList.add(selectedFileItem);
                        } else if (!file.getName().endsWith(".epub") && !file.getName().endsWith(".plax") && !file.getName().endsWith(".pdf")) {
                            unmatchedFileItemsList.add(selectedFileItem);
                        }
                    }
                }
                // Each block is sorted on its own before concatenation, so the final order is by
                // block first and by FileItem ordering within each block.
                Collections.sort(unmatchedFileItemsList);
                Collections.sort(epubFileItemsList);
                Collections.sort(plaxFileItemsList);
                Collections.sort(plarFileItemsList);
                Collections.sort(plabFileItemsList);
                Collections.sort(pdfFileItemsList);
                // At this point allItemsList holds only directories, so sorting it puts the sorted
                // directories ahead of all file blocks appended next.
                Collections.sort(allItemsList);

                // The append order fixes the block order callers see: epub, plax, plar, plab, pdf,
                // then unmatched names.
                allItemsList.addAll(epubFileItemsList);
                allItemsList.addAll(plaxFileItemsList);
                allItemsList.addAll(plarFileItemsList);
                allItemsList.addAll(plabFileItemsList);
                allItemsList.addAll(pdfFileItemsList);
                allItemsList.addAll(unmatchedFileItemsList);
            } else {
                // Null here tells callers that the directory cannot be both read and written.
                allItemsList = null;
            }
        } else {
            // Null for a missing path or for a path that is not a directory.
            allItemsList = null;
        }
        return allItemsList;
    }

    public static Book getSelectedBookFromFile(Context context, File selectedFile) {
        // Picks a loader by file name suffix and returns its Book, or null for a name that ends in
        // none of the handled suffixes. The checks run in the order epub, plax, pdf, plab, and
        // only the epub check includes the dot.
        Book selectedBook = null;
        if (selectedFile.getName().endsWith(".epub")) {
            // Get Title and cover Image from epub file
            selectedBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(selectedFile, context);
        } else if (selectedFile.getName().endsWith("plax")) {
            // Get Title from plax file
            selectedBook = LoadHelper.loadPlaxBook(selectedFile);
        } else if (selectedFile.getName().endsWith("pdf")) {
            // On API 21 and up the pdf helper builds the Book; otherwise a bare Book carries the
            // file name and the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                selectedBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(selectedFile, context);
            } else {
                selectedBook = new Book(selectedFile.getName(), selectedFile.getName(), "pdf");
                selectedBook.setBookFilePath(selectedFile.getPath());
            }
        } else if (selectedFile.getName().endsWith("plab")) {
            // Get Title from plab file
            selectedBook = new Book(selectedFile.getName(), selectedFile.getName(), "plab");
            // BibleIO is asked for the info in the device language. When it returns null, the Book
            // keeps the file name as its title and gets no file path.
            BibleFileInfo bibleSelectedFileInfo = BibleIO.getBibleFileInfoFromPlab(selectedFile, context.getResources().getConfiguration().locale.getLanguage());
            if (bibleSelectedFileInfo != null) {
                selectedBook.setBookTitle(bibleSelectedFileInfo.getBibleTitle());
                selectedBook.setBookFilePath(bibleSelectedFileInfo.getBibleFilePath());
            }
        }
        // Null covers both unhandled names and loaders that returned null, and callers cannot tell
        // these apart.
        return selectedBook;
    }

    //**************************************************
    // Book methods
    //**************************************************
    public static ArrayList<Book> loadBooksListFromDirectory(Context context, File objDirectory, String sFileType){
        // Lists a directory as Books, always with subdirectories first, followed by the files
        // selected by sFileType. Plax, epub, pdf, mp3, m4b or zip each load one type, and any
        // other value loads all six types. A missing directory returns an empty list.
        ArrayList<Book> bookList = new ArrayList<>();
        if(objDirectory.exists()){
            //add 1st the directories :
            bookList.addAll(loadBookDirectories(context, objDirectory));
            // The comparison uses String.equals, so the type names are case-sensitive.
            if (sFileType.equals("plax")) {
                //then plax files
                bookList.addAll(loadPlaxBooksList(context, objDirectory));
            } else if (sFileType.equals("epub")) {
                //then epub files
                bookList.addAll(loadEpubBooksList(context, objDirectory));
            } else if (sFileType.equals("pdf")) {
                //then pdf files
                bookList.addAll(loadPdfBooksList(context, objDirectory));
            } else if (sFileType.equals("mp3")) {
                //then mp3 files
                bookList.addAll(loadMp3FilesList(context, objDirectory));
            } else if (sFileType.equals("m4b")) {
                //then m4b files
                bookList.addAll(loadM4bFilesList(context, objDirectory));
            } else if (sFileType.equals("zip")) {
                //then zip files
                bookList.addAll(loadZipFilesList(context, objDirectory));
            } else {
                // Combined list for any other type value, in blocks of plax, epub, pdf, mp3, m4b
                // and zip, each sorted by its own loader.
                ArrayList<Book> listOtherFileBooks = new ArrayList<>();
                // Load all possible Plan Books types
                listOtherFileBooks.addAll(loadPlaxBooksList(context, objDirectory));
                listOtherFileBooks.addAll(loadEpubBooksList(context, objDirectory));
                listOtherFileBooks.addAll(loadPdfBooksList(context, objDirectory));
                listOtherFileBooks.addAll(loadMp3FilesList(context, objDirectory));
                listOtherFileBooks.addAll(loadM4bFilesList(context, objDirectory));
                listOtherFileBooks.addAll(loadZipFilesList(context, objDirectory));
                // Only the value allByName merges the blocks by Book's natural ordering; any other
                // value keeps the per-type blocks. Directories were added earlier and stay outside
                // this sort.
                if (sFileType.equals("allByName")) {
                    Collections.sort(listOtherFileBooks);
                }
                bookList.addAll(listOtherFileBooks);
            }
        } // End if objDirectory.exists()
        return bookList;
    }

    public static ArrayList<Book> loadBookDirectories(Context context, File objDirectory){
        // Returns one Book per subdirectory, built with the two-argument constructor from the
        // folder name and path, and sorted by Book's natural ordering. Files are ignored.
        ArrayList<Book> dirsList = new ArrayList<>();
        File[] dirslist = objDirectory.listFiles();
        for (File dirbook : dirslist) {
            if (dirbook.isDirectory()) {
                // Create a Book entry for the directory
                Book bookFolder = new Book(dirbook.getName(), dirbook.getPath());
                dirsList.add(bookFolder);
            } // end if
        } // for
        Collections.sort(dirsList);
        return dirsList;
    }

    public static ArrayList<FileItem> loadFileDirectories(Context context, File objDirectory){
        // FileItem version of loadBookDirectories. Every directory gets true as the third flag and
        // false as the fourth, whereas getlistOfFileItemsFromDirectory sets the fourth flag to
        // true for unprotected folders.
        ArrayList<FileItem> dirsList = new ArrayList<>();
        File[] dirslist = objDirectory.listFiles();
        for (File file : dirslist) {
            if (file.isDirectory()) {
                // Create a FileItem entry for the directory
                FileItem fileitem = new FileItem(file.getPath(), file.getName(), true, false);
                dirsList.add(fileitem);
            } // end if
        } // for
        Collections.sort(dirsList);
        return dirsList;
    }

    public static ArrayList<Book> loadPdfBooksList(Context context, File objDirectory){
        // Builds one Book per file that FileFilterPdf accepts, sorted by Book's natural ordering
        // rather than by fileNameComparator.
        ArrayList<Book> pdfList = new ArrayList<>();
        // Filters pdf files
        FileFilterPdf ffPdfFiles= new FileFilterPdf();
        File[] pdfBooksFilesList = objDirectory.listFiles(ffPdfFiles);
        for (File objFile : pdfBooksFilesList) {
            try {
                Book loadedPdfBook;
                // Below API 21 no pdf helper is called, and the Book has the file name as its
                // title and the path set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadedPdfBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                } else {
                    loadedPdfBook = new Book(objFile.getName(), objFile.getName(), "pdf");
                    loadedPdfBook.setBookFilePath(objFile.getPath());
                }
                pdfList.add(loadedPdfBook);
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(pdfList);
        return pdfList;
    }

    public static ArrayList<FileItem> loadPdfFilesList(Context context, File objDirectory){
        // Builds one FileItem per pdf. Title and cover come from the pdf helper on API 21 and up,
        // and the item is kept with its file name when no Book is returned.
        ArrayList<FileItem> pdfList = new ArrayList<>();
        // Filters pdf files
        FileFilterPdf ffPdfFiles= new FileFilterPdf();
        File[] pdfBooksFilesList = objDirectory.listFiles(ffPdfFiles);
        for (File objFile : pdfBooksFilesList) {
            try {
                FileItem fileItem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                Book pdfBook = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pdfBook = dranerel.plandroid.plaIO.pdfIO.LoadHelper.loadPdfBook(objFile, context);
                }
                if (pdfBook != null) {
                    fileItem.setFileTitle(pdfBook.getBookTitle());
                    fileItem.setFileCustomImage(pdfBook.getCoverImage());
                }
                pdfList.add(fileItem);
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(pdfList);
        return pdfList;
    }

    public static ArrayList<FileItem> loadUnsupportedFilesList(Context context, File objDirectory, String[] splittedLocalFilesFilter){
        // Returns the files that FileFilterUnsupported accepts, narrowed to those whose names end
        // with an entry of the filter list. An empty filter array keeps nothing. With entries txt
        // and doc, an accepted a.txt is kept while an accepted a.log is dropped.
        ArrayList<FileItem> fileItemsList = new ArrayList<>();
        // Filters unsupported files, then keeps those matching an extension from the filter list
        FileFilterUnsupported ffUnsupported = new FileFilterUnsupported();
        File[] unsupportedFilesList = objDirectory.listFiles(ffUnsupported);
        for (File objFile : unsupportedFilesList) {
            try {
                FileItem fileItem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
                boolean bSupportedSelected = false;
                for (String filterExtension : splittedLocalFilesFilter) {
                    if (objFile.getName().endsWith(filterExtension)) {
                        bSupportedSelected = true;
                        break;
                    }
                }
                if (bSupportedSelected) {
                    fileItemsList.add(fileItem);
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(fileItemsList);
        return fileItemsList;
    }

    public static ArrayList<Book> loadMp3FilesList(Context context, File objDirectory) {
        // Wraps each file that FileFilterMp3 accepts in a Book of type mp3, with the file name as
        // both title and file name and the path set. No metadata is read, and the list is sorted
        // by Book's natural ordering.
        ArrayList<Book> mp3List = new ArrayList<>();
        // Filters mp3 files
        FileFilterMp3 ffMp3Files = new FileFilterMp3();
        File[] mp3FilesList = objDirectory.listFiles(ffMp3Files);
        for (File objFile : mp3FilesList) {
            try {
                Book loadedMp3File = new Book(objFile.getName(), objFile.getName(), "mp3");
                loadedMp3File.setBookFilePath(objFile.getPath());
                mp3List.add(loadedMp3File);
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(mp3List);
        return mp3List;
    }

    public static ArrayList<Book> loadM4bFilesList(Context context, File objDirectory) {
        // Same wrapping as loadMp3FilesList, for files that FileFilterM4b accepts, with type m4b.
        ArrayList<Book> m4bList = new ArrayList<>();
        // Filters m4b files
        FileFilterM4b ffM4bFiles = new FileFilterM4b();
        File[] m4bFilesList = objDirectory.listFiles(ffM4bFiles);
        for (File objFile : m4bFilesList) {
            try {
                Book loadedM4bFile = new Book(objFile.getName(), objFile.getName(), "m4b");
                loadedM4bFile.setBookFilePath(objFile.getPath());
                m4bList.add(loadedM4bFile);
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(m4bList);
        return m4bList;
    }

    public static ArrayList<Book> loadEpubBooksList(Context context, File objDirectory){
        // Builds epub Books for files that FileFilterEpub accepts, and drops files that
        // loadEpubBook cannot turn into a Book. There is no catch here, so an exception from
        // loadEpubBook ends the method.
        ArrayList<Book> epubList = new ArrayList<>();
        // Filters epub files
        FileFilterEpub ffEpubFiles= new FileFilterEpub();
        File[] epubBooksFilesList = objDirectory.listFiles(ffEpubFiles);
        for (File objFile : epubBooksFilesList) {
            Book loadedEpubBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
            if(loadedEpubBook != null) {
                epubList.add(loadedEpubBook);
            }
        }
        Collections.sort(epubList);
        return epubList;
    }

    public static ArrayList<FileItem> loadEpubFileItemsList(Context context, File objDirectory){
        // Keeps an item for every epub file, even when loadEpubBook returns null. Such an item
        // shows its file name and has no title or cover set.
        ArrayList<FileItem> epubList = new ArrayList<>();
        // Filters epub files
        FileFilterEpub ffEpubFiles= new FileFilterEpub();
        File[] epubBooksFilesList = objDirectory.listFiles(ffEpubFiles);
        for (File objFile : epubBooksFilesList) {
            FileItem fileitem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
            Book loadedEpubBook = dranerel.plandroid.plaIO.epubIO.LoadHelper.loadEpubBook(objFile, context);
            if(loadedEpubBook != null) {
                fileitem.setFileTitle(loadedEpubBook.getBookTitle());
                fileitem.setFileCustomImage(loadedEpubBook.getCoverImage());
            }
            epubList.add(fileitem);
        }
        Collections.sort(epubList);
        return epubList;
    }

    public static ArrayList<Book> loadPlaxBooksList(Context context, File objDirectory){
        // Plax Books come from loadPlaxBook. Files without a recognizable index block give null
        // and are left out.
        ArrayList<Book> plaxList = new ArrayList<>();
        // Filters plax files
        FileFilterPlax ffPlaxFiles= new FileFilterPlax();
        File[] plaxBooksFilesList = objDirectory.listFiles(ffPlaxFiles);
        for (File objFile : plaxBooksFilesList) {
            Book loadedPlaxBook = loadPlaxBook(objFile);
            if(loadedPlaxBook != null) {
                plaxList.add(loadedPlaxBook);
            }
        }
        Collections.sort(plaxList);
        return plaxList;
    }

    public static ArrayList<FileItem> loadPlaxFilesList(Context context, File objDirectory){
        // Unlike loadPlaxBooksList, every plax file becomes an item, and the title is set only
        // when loadPlaxBook finds the index block.
        ArrayList<FileItem> plaxList = new ArrayList<>();
        // Filters plax files
        FileFilterPlax ffPlaxFiles= new FileFilterPlax();
        File[] plaxBooksFilesList = objDirectory.listFiles(ffPlaxFiles);
        for (File objFile : plaxBooksFilesList) {
            FileItem fileItem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
            Book loadedPlaxBook = loadPlaxBook(objFile);
            if(loadedPlaxBook != null) {
                fileItem.setFileTitle(loadedPlaxBook.getBookTitle());
            }
            plaxList.add(fileItem);
        }
        Collections.sort(plaxList);
        return plaxList;
    }

    public static ArrayList<FileItem> loadPlabFilesList(Context context, File objDirectory){
        // Builds one item per file that FileFilterPlab accepts. The title comes from BibleIO in
        // the device language when that info is available; otherwise the item keeps its file name.
        ArrayList<FileItem> plabList = new ArrayList<>();
        // Filters plab files
        FileFilterPlab ffPlabFiles = new FileFilterPlab();
        File[] plabBooksFilesList = objDirectory.listFiles(ffPlabFiles);
        for (File objFile : plabBooksFilesList) {
            FileItem fileItem = new FileItem(objFile.getPath(), objFile.getName(), false, false);
            BibleFileInfo bibleSelectedFileInfo = BibleIO.getBibleFileInfoFromPlab(objFile, context.getResources().getConfiguration().locale.getLanguage());
            if (bibleSelectedFileInfo != null) {
                fileItem.setFileTitle(bibleSelectedFileInfo.getBibleTitle());
            }
            plabList.add(fileItem);
        }
        Collections.sort(plabList);
        return plabList;
    }

    public static ArrayList<Book> loadZipFilesList(Context context, File objDirectory) {
        // Same wrapping as loadMp3FilesList, for zip files: no content is read, only the name and
        // the path.
        ArrayList<Book> zipList = new ArrayList<>();
        // Filters zip files
        FileFilterZip ffZipFiles = new FileFilterZip();
        File[] zipFilesList = objDirectory.listFiles(ffZipFiles);
        for (File objFile : zipFilesList) {
            try {
                Book loadedZipFile = new Book(objFile.getName(), objFile.getName(), "zip");
                loadedZipFile.setBookFilePath(objFile.getPath());
                zipList.add(loadedZipFile);
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }
        }
        Collections.sort(zipList);
        return zipList;
    }
}
