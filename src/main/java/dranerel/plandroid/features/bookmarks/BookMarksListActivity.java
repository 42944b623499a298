/*
 * Hosts the list of bookmarks or recent reading traces, chosen by the "type" extra, and opens the
 * publication behind a tapped entry. onCreate puts a BookMarksListFragment for that type into the
 * content frame. The fragment calls back onBookMarkSelected, which dispatches on the mark's file
 * type to a plax, plar or epub opener. Each opener rebuilds the publication from a local file, or
 * from the stored external Uri when the file is gone, and starts a reader activity with the
 * chapter, the progression and the mark itself. The mark goes under "readingMark" when the view
 * type is "bookmark" and under "currentReadingTrace" otherwise.
 */
package dranerel.plandroid.features.bookmarks;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.documentsIO.LoadHelper;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;
import dranerel.plandroid.plaIO.releasesIO.ReleasesParser;

public class BookMarksListActivity extends TemplateActivity implements BookMarksListFragment.OnMarkSelectedListener {

    private final static String TAG = BookMarksListActivity.class.getSimpleName();

    /**
     * Read once from the "type" extra. reload and every opener reuse it, the openers to choose the
     * extra name under which the mark is passed.
     */
    String bookMarkViewType;
    boolean needReloading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookMarkViewType = getIntent().getStringExtra("type");

        this.loadBookmarksList(bookMarkViewType);
    }

    private void loadBookmarksList(String bookMarkViewType) {
        BookMarksListFragment myBMarksList = BookMarksListFragment.newInstance(bookMarkViewType);
        // replace, rather than add, leaves a single list fragment in the frame each time this
        // runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, myBMarksList).commit();
    }

    /**
     * Restarts this activity with the same type. The intent is built first, the current instance
     * finishes, then the new one starts. FLAG_ACTIVITY_NO_ANIMATION and both
     * overridePendingTransition(0, 0) calls keep the swap free of transition animation.
     */
    public void reload() {
        Intent intent = new Intent(getBaseContext(), BookMarksListActivity.class);
        intent.putExtra("type", bookMarkViewType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);

        finish();

        overridePendingTransition(0, 0);

        startActivity(intent);
    }


    @Override
    public void restartActivity(boolean changedLanguage) {


        // Without a language change the activity is recreated to reload the list. With one, it
        // only finishes.
        if (!changedLanguage) {
            reload();
        } else {
            finish();
        }
    }

    @Override
    public void onBookMarkSelected(ReadingMark rMark) {

        // A progression of zero or less is raised to 0.01, so readers never receive zero or a
        // negative value as "percentProgression".
        if (rMark.getPercentProgression() <= 0) {
            rMark.setPercentProgression(0.01f);
        }

        try {


            // Types other than "plax", "plar" and "epub" open nothing. Any exception from an
            // opener, including plar lookups, is logged by the catch below.
            if (rMark.getPubFileType().equals("plax")) {
                openPlaxContentFromMark(rMark);
            } else if (rMark.getPubFileType().equals("plar")) {
                openPlarContentFromMark(rMark);
            } else if (rMark.getPubFileType().equals("epub")) {
                openEpubContentFromMark(rMark);
            }
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, e);
        }
    }


    /**
     * The local file at the stored path is preferred and handed to AsyncLoadHelper with the view
     * type. Otherwise the external Uri is resolved to a Document, its content is copied into a
     * local temp file named after the document's short file name, and the epub reader opens with
     * that document. Any exception ends up in a long toast.
     */
    public void openEpubContentFromMark(ReadingMark rMark) {
        try {
            File tmpFile = new File(rMark.getPubFilePath());

            if (tmpFile.exists()) {
                AsyncLoadHelper.loadEpubFromBookMark (this, tmpFile.getPath(), bookMarkViewType, rMark);
            } else {
                if (rMark.getPubExternalUri() != null) {
                    Document selectedDoc = LoadHelper.getDocumentFromExternalUri(rMark.getPubExternalUri(), "epub", this);
                    if (selectedDoc != null) {

                        InputStream epubFileInputStream = null;
                        try {
                            epubFileInputStream = this.getContentResolver().openInputStream(selectedDoc.getDocumentUri());
                            FileIO.saveInputStreamToFile(epubFileInputStream, FileIO.createEmptyLocalTempFile(selectedDoc.getBookShortFileName()));
                        } catch (IOException e) {
                            PlaLogger.appendLog (TAG, e);
                        }

                        Intent intent = new Intent(this, EpubBooksReaderActivity.class);
                        intent.putExtra("selectedDoc", selectedDoc);

                        if ("bookmark".equals(bookMarkViewType)) {
                            intent.putExtra("readingMark", rMark);
                        } else {
                            intent.putExtra("currentReadingTrace", rMark);
                        }
                        startActivity(intent);
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Selected external document object generation was null. Stored Uri: " + rMark.getPubExternalUri());
                    }
                } else {
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "openEpubContentFromMark(), the file was not found in the specified path and the stored Uri was null.");
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception processing external epub file call.\r\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    public void openPlarContentFromMark(ReadingMark rMark) {

        // Finds the year entry for the mark's year and publication code. A null result leaves the
        // method without opening anything.
        PlarYear tmpPlarYear = ReleasesLoadHelper.getParentYearsListForYearAndPubCode(rMark.getPlarYear(), rMark.getPlarSubFileType());

        if (tmpPlarYear != null) {

            // Releases are loaded lazily. When the list is null or empty, the file is read from
            // the year's index position, and the text between the first '<' and the
            // "###INDEXATION" marker is parsed into the list.
            if ((tmpPlarYear.getReleasesList() == null) || (tmpPlarYear.getReleasesList().size() == 0)) {
                File plarFile = new File(tmpPlarYear.getFilePath());
                String datas = FileIO.getContents(plarFile, tmpPlarYear.getIndexPosition(), "utf-8");
                tmpPlarYear.setReleasesList(ReleasesParser.parseReleasesListIndex(datas.substring(datas.indexOf("<"), datas.indexOf("###INDEXATION"))));
            }

            // The mark's release index selects from that list. An index past the end throws
            // IndexOutOfBoundsException, which the catch in onBookMarkSelected logs.
            Release selectedRelease = tmpPlarYear.getReleasesList().get(rMark.getReleaseIndex());

            Intent intent = new Intent(this, PlaxFilesReaderActivity.class);
            intent.putExtra("pubType", "releases");
            intent.putExtra("fileType", "plar");
            intent.putExtra("releaseFilePath", tmpPlarYear.getFilePath());
            intent.putExtra("selectedRelease", selectedRelease);
            // The reader opens the release, chapter and place these extras name.
            intent.putExtra("selectedReleaseIndex", rMark.getReleaseIndex());
            intent.putExtra("selectedChapterIndex", rMark.getChapterIndex());
            intent.putExtra("percentProgression", rMark.getPercentProgression());

            if ("bookmark".equals(bookMarkViewType)) {
                intent.putExtra("readingMark", rMark);
            } else {
                intent.putExtra("currentReadingTrace", rMark);
            }

            startActivity(intent);
        }
    }


    /**
     * A local plax file must end with a line holding "###INDEXATION###=" and a number, read as the
     * index position. A header near that position must contain bname and type attributes. If
     * either check fails, nothing opens. Without a local file, the external Uri route is taken
     * instead. Exceptions, including a malformed number, end up in a long toast.
     */
    public void openPlaxContentFromMark(ReadingMark rMark) {
        try {
            File tmpFile = new File(rMark.getPubFilePath());
            String tmpFileName;
            String indexReader;
            int indexPosition;

            if (tmpFile.exists()) {
                tmpFileName = tmpFile.getName();

                indexReader = FileIO.getFileLastLines(tmpFile, 1);
                if ((indexReader != null) && indexReader.contains("###INDEXATION###=")) {

                    // Everything after the first '=' of the last line is parsed. For
                    // "###INDEXATION###=1234", indexPosition is 1234.
                    indexPosition = Integer.parseInt(indexReader.substring(indexReader.indexOf("=") + 1, indexReader.length()));
                    String tmpPubDatas = FileIO.getContents(tmpFile, indexPosition, 300, "utf-8");

                    // indexOf > 0 requires each attribute to start after the first character. At
                    // position 0 it counts as absent.
                    if ((tmpPubDatas.indexOf("bname=\"") > 0) && (tmpPubDatas.indexOf("type=\"") > 0)) {
                        // The name is the file name minus its last five characters: "genesis.plax"
                        // gives "genesis".
                        Book tmpBook = new Book(tmpFileName.substring(0, tmpFileName.length() - 5),tmpFileName, "plax");
                        tmpBook.setBookFilePath(tmpFile.getPath());
                        tmpBook.setBookShortFileName(tmpFileName);
                        tmpBook.setPlaxIndexPosition(indexPosition);
                        // The type value runs from just after type=" to the following quote. For
                        // type="books" the search finds the closing quote and yields books.
                        tmpBook.setPlaxPubType(tmpPubDatas.substring(tmpPubDatas.indexOf("type=\"") + "type=\"".length(),tmpPubDatas.indexOf("\"", tmpPubDatas.indexOf("type=\"") + "type=\"".length() + 1)));
                        // bname is used when its closing quote lies past the first value
                        // character. For bname="Job&amp;Co", the title is Job&Co after
                        // Html.fromHtml decodes entities. Otherwise the short file name becomes
                        // the title.
                        if (tmpPubDatas.indexOf("\"", tmpPubDatas.indexOf("bname=\"") + "bname=\"".length() + 1) > tmpPubDatas.indexOf("bname=\"") + "bname=\"".length() + 1) {
                            tmpBook.setBookTitle(Html.fromHtml(tmpPubDatas.substring(tmpPubDatas.indexOf("bname=\"") + "bname=\"".length(), tmpPubDatas.indexOf("\"", tmpPubDatas.indexOf("bname=\"") + "bname=\"".length() + 1))).toString());
                        } else {
                            tmpBook.setBookTitle(tmpBook.getBookShortFileName());
                        }

                        // The full contents from the index position are read again, and the
                        // chapter index between the first '<' and "###INDEXATION" is parsed into
                        // the book.
                        String plaxDatas = FileIO.getContents(tmpFile, tmpBook.getPlaxIndexPosition(), "utf-8");

                        tmpBook.setChaptersList(dranerel.plandroid.plaIO.booksIO.LoadHelper.ParseChaptersListIndex(plaxDatas.substring(plaxDatas.indexOf("<"), plaxDatas.indexOf("###INDEXATION"))));

                        Intent intent = new Intent(this, PlaxFilesReaderActivity.class);
                        intent.putExtra("pubType", "books");
                        intent.putExtra("fileType", "plax");
                        intent.putExtra("selectedBook", tmpBook);
                        intent.putExtra("selectedChapterIndex", rMark.getChapterIndex());
                        intent.putExtra("percentProgression", rMark.getPercentProgression());
                        if ("bookmark".equals(bookMarkViewType)) {
                            intent.putExtra("readingMark", rMark);
                        } else {
                            intent.putExtra("currentReadingTrace", rMark);
                        }
                        startActivity(intent);
                    }
                }
            } else {
                // The Document resolved from the Uri goes to the reader as "selectedDoc", in place
                // of a built Book.
                if (rMark.getPubExternalUri() != null) {
                    Document selectedDoc = LoadHelper.getDocumentFromExternalUri(rMark.getPubExternalUri(), "plax", this);
                    if (selectedDoc != null) {
                        Intent intent = new Intent(this, PlaxFilesReaderActivity.class);
                        intent.putExtra("pubType", "books");
                        intent.putExtra("fileType", "plax");
                        intent.putExtra("selectedDoc", selectedDoc);
                        intent.putExtra("selectedChapterIndex", rMark.getChapterIndex());
                        intent.putExtra("percentProgression", rMark.getPercentProgression());
                        if ("bookmark".equals(bookMarkViewType)) {
                            intent.putExtra("readingMark", rMark);
                        } else {
                            intent.putExtra("currentReadingTrace", rMark);
                        }
                        startActivity(intent);
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Selected external document object generation was null. Stored Uri: " + rMark.getPubExternalUri());
                    }
                } else {
                   PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "openEpubContentFromMark(), the file was not found in the specified path and the stored Uri was null.");
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception processing external plax call \r\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
    }

    /**
     * The nav drawer here always shows the back control.
     */
    @Override
    public void initializeNavDrawer (Resources.Theme theme, Fragment menuFragment, String menuTitle, Bitmap menuIcon, boolean showBack) {
        // showBack is always forced to true, whatever the caller passes.
        super.initializeNavDrawer(theme, menuFragment, menuTitle, menuIcon, true);
    }

}
