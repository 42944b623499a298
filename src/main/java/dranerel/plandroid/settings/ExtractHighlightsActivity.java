/*
 * Lists the EPUB books that have stored highlights and lets the user save or share each book's
 * highlights as a timestamped .plahl file. onCreate turns each stored path into a Book and hands
 * the list to HighlightedBooksAdapter, which calls back into onSaveFileRequest or
 * onShareFileRequest. A save request serializes the highlights into the serializedHls field and
 * opens FileDialogActivity; onActivityResult later writes that field to the chosen file, so the
 * field carries state between the request and the dialog's result. A share request writes the file
 * to a cache subfolder and passes a FileProvider URI to ShareHelper.
 */
package dranerel.plandroid.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.FileDialogActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.settings.adapters.HighlightedBooksAdapter;
import dranerel.plandroid.social.ShareHelper;

public class ExtractHighlightsActivity extends AppCompatActivity implements HighlightedBooksAdapter.HighlightedBooksInteractions
{
    private final static String TAG = ExtractHighlightsActivity.class.getSimpleName();
    /**
     * Resolved against getCacheDir() when sharing; the trailing slash does no harm because File
     * joins it as a child path.
     */
    public final static String TMP_HIGHLIGHTS_DIR = "highlights/";

    ListView mainListView;
    ArrayList<String> hlEpubBookFilePaths;
    /**
     * Filled once in onCreate, in the order of the stored paths, minus any path that could not be
     * resolved to a book.
     */
    final ArrayList<Book> hlEpubBooks = new ArrayList<>();
    /**
     * Written by both save and share requests but read only in onActivityResult, so a second
     * request made before the save dialog returns replaces the text that will be written.
     */
    String serializedHls;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_extract_highlights);

        mainListView = findViewById(R.id.lvHighlights);

        // May be null or empty, in which case no adapter is set and the list view stays blank.
        hlEpubBookFilePaths = DataIO.getHighlightedEpubBookPaths();

        if (hlEpubBookFilePaths != null && hlEpubBookFilePaths.size() > 0)
        {
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "hlEpubBooks.size() : " + hlEpubBookFilePaths.size());
            Book book;
            for (String filePath : hlEpubBookFilePaths)
            {
                Uri uriPath = Uri.parse(filePath);
                // Content URIs cannot be opened as File objects, so they are resolved through
                // DocumentFile and never reach the File branch below.
                if (filePath.startsWith("content"))
                {
                    /* Get bookCode from uriPath - its the last path segment */
                    String bookCode = uriPath.getLastPathSegment();
                    // The last segment can still hold slashes (for example "Books/abc.epub"), and
                    // only the part after the final slash, here "abc.epub", is used as the book
                    // code.
                    if (bookCode.contains("/"))
                    {
                        String[] strGs = bookCode.split("/");
                        bookCode = strGs[strGs.length - 1];
                    }

                    /* If content path try to find documentFile - external card case */
                    DocumentFile bookDocumentFile;
                    // Below Lollipop a content path yields no book at all; the continue below
                    // still skips it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        bookDocumentFile = LoadHelper.getExternalBookDocumentFileByName(bookCode, PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage());

                        if (bookDocumentFile != null)
                        {
                            // Uses the documentsIO LoadHelper, not the imported epubIO one, to
                            // build the Book from the document file.
                            book = dranerel.plandroid.plaIO.documentsIO.LoadHelper.getPlaDocumentFromDocumentFile(this, bookDocumentFile, "epub", null, null);
                            hlEpubBooks.add(book);
                        }
                    }
                    continue;
                }

                File fpFile = new File(filePath);

                // Paths whose file no longer exists are logged and left out of the list.
                if (!fpFile.exists())
                {
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "fpFile.getPath() : " + fpFile.getPath());
                    continue;
                }

                book = LoadHelper.loadEpubBook(fpFile, this);
                hlEpubBooks.add(book);
            }

            final HighlightedBooksAdapter booksAdapter = new HighlightedBooksAdapter(this, R.layout.listrow_book, hlEpubBooks);
            mainListView.setAdapter(booksAdapter);

            // Registered on the ListView itself, not on its rows.
            mainListView.setOnLongClickListener(longClickListener);
        }
    }

    final View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Returning false leaves the long press unconsumed, so normal handling continues.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_extract_highlights, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.show_settings:
                PlandroidApp.openSettingsActivity(this, PlandroidApp.OPEN_SETTINGS);
                return true;
            case R.id.show_about:
                PlandroidApp.openInformationOptionsActivity(this);
                return true;
            default:
                // The user's action was not recognized.
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        //region SAVE_DIALOG
        if (requestCode == FileDialogActivity.OPEN_FILEDIALOG_FOR_SAVE_HL && resultCode == RESULT_OK)
        {
            String fileName = data.getStringExtra("fileName");
            File fileToWriteIn = new File(fileName);
            // An empty or null serialized text writes nothing and creates no file.
            if (serializedHls != null && !"".equals(serializedHls))
            {
                FileOutputStream fos = null;
                BufferedOutputStream bw = null;
                try
                {
                    fos = new FileOutputStream(fileToWriteIn);
                    bw = new BufferedOutputStream(fos);
                    // getBytes() encodes with the platform's default charset.
                    bw.write(serializedHls.getBytes());
                    Toast.makeText(this, R.string.filesaved_Text, Toast.LENGTH_LONG).show();
                    bw.flush();
                }
                catch (IOException e)
                {
                    // Write failures are only logged; the user sees no error message.
                    PlaLogger.appendLog(TAG, e);
                }
                finally
                {
                    try
                    {
                        if (fos != null)
                            fos.close();
                        if (bw != null)
                            bw.close();
                    }
                    catch (IOException e)
                    {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
            }
        }
        //endregion
    }

    @Override
    public void onSaveFileRequest(Book hightlightedBook)
    {
        // Kept in the field rather than a local because the actual write happens later in
        // onActivityResult.
        serializedHls = DataIO.getSerializedEpubHighlightsForEpubBook(hightlightedBook);

        if (serializedHls != null && !"".equals(serializedHls))
        {
            // Obtain a new Calendar object and set the date to the current
            // date and time
            Calendar calendar = Calendar.getInstance();

            StringBuilder newHlFilenameSB = new StringBuilder();
            // The name is built from the book code without ".epub", then "_hl_", the year, the
            // month and day padded to two digits, "_", and the hour (0 to 23) and minute padded to
            // two digits. For example, book code "mybook.epub" with month 3 and minute 7 gives
            // "mybook_hl_", then "03" for the month and "07" for the minute.
            newHlFilenameSB.append(hightlightedBook.getBookCode().replace(".epub", ""));
            newHlFilenameSB.append("_hl_");
            newHlFilenameSB.append(String.valueOf(calendar.get(Calendar.YEAR)));
            // Calendar.MONTH is zero-based, so 1 is added; January gives 0 + 1 = 1, padded to
            // "01".
            int monthNum = 1 + calendar.get(Calendar.MONTH);
            newHlFilenameSB.append(monthNum < 10 ? "0" + monthNum : String.valueOf(monthNum));
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            newHlFilenameSB.append(dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
            newHlFilenameSB.append("_");
            int dayHours = calendar.get(Calendar.HOUR_OF_DAY);
            newHlFilenameSB.append(dayHours < 10 ? "0" + dayHours : String.valueOf(dayHours));
            int dayMinutes = calendar.get(Calendar.MINUTE);
            newHlFilenameSB.append(dayMinutes < 10 ? "0" + dayMinutes : String.valueOf(dayMinutes));
            newHlFilenameSB.append(".plahl");

            // Only a proposed path inside the app directory; the user can change it in the file
            // dialog.
            File fullHlFile = new File(FileIO.getMyAppDirectory(), newHlFilenameSB.toString());

            saveCurrentFile(fullHlFile);
        }
    }

    @Override
    public void onShareFileRequest(Book hightlightedBook)
    {
        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "onShareFileRequest");

        serializedHls = DataIO.getSerializedEpubHighlightsForEpubBook(hightlightedBook);

        // With nothing serialized there is nothing to share, so the method returns without any
        // message.
        if (serializedHls == null || "".equals(serializedHls))
        {
            return;
        }

        // Obtain a new Calendar object and set the date to the current
        // date and time
        Calendar calendar = Calendar.getInstance();

        // Same naming scheme as onSaveFileRequest, so a shared file and a saved file made in the
        // same minute get the same name.
        StringBuilder newHlFilenameSB = new StringBuilder();
        newHlFilenameSB.append(hightlightedBook.getBookCode().replace(".epub", ""));
        newHlFilenameSB.append("_hl_");
        newHlFilenameSB.append(String.valueOf(calendar.get(Calendar.YEAR)));
        int monthNum = 1 + calendar.get(Calendar.MONTH);
        newHlFilenameSB.append(monthNum < 10 ? "0" + monthNum : String.valueOf(monthNum));
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        newHlFilenameSB.append(dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth));
        newHlFilenameSB.append("_");
        int dayHours = calendar.get(Calendar.HOUR_OF_DAY);
        newHlFilenameSB.append(dayHours < 10 ? "0" + dayHours : String.valueOf(dayHours));
        int dayMinutes = calendar.get(Calendar.MINUTE);
        newHlFilenameSB.append(dayMinutes < 10 ? "0" + dayMinutes : String.valueOf(dayMinutes));
        newHlFilenameSB.append(".plahl");

        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "newHlFilename: " + newHlFilenameSB);

        File fpFile;
        FileOutputStream fos = null;
        BufferedOutputStream bw = null;
        Uri fpFileUri = null;
        try
        {
            // The subfolder is created on first use; later shares reuse it, and a new file with an
            // existing name replaces the old one.
            File fpFileDir = new File(getCacheDir(), TMP_HIGHLIGHTS_DIR);
            if(!fpFileDir.exists())
            {
                FileIO.createDirectory(fpFileDir);

            }
            fpFile = new File(fpFileDir, newHlFilenameSB.toString());
            fos = new FileOutputStream(fpFile);
            bw = new BufferedOutputStream(fos);
            bw.write(serializedHls.getBytes());
            bw.flush();

            // The authority must match a FileProvider declared for the app, and the file must lie
            // under a path configured for it; otherwise getUriForFile throws
            // IllegalArgumentException.
            fpFileUri = FileProvider.getUriForFile(this, "dranerel.plandroid.fileprovider", fpFile);

        }
        catch (Exception e)
        {
            PlaLogger.appendLog(TAG, e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (bw != null)
            {
                try
                {
                    bw.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Sharing happens only after the file was written and a URI was obtained.
        if (fpFileUri != null)
        {
            ShareHelper.shareCurrentFile(fpFileUri, this);
        }
    }

    //region GUI_HELPERS
    private void saveCurrentFile(File fileToBeSaved)
    {
        // Opens the file dialog in save mode, prefilled with the proposed path and filtered to
        // .plahl. Its request code is the one onActivityResult checks.
        Intent fileSaveDialog = new Intent(ExtractHighlightsActivity.this, FileDialogActivity.class);
        fileSaveDialog.putExtra("setSaveMode", true);
        fileSaveDialog.putExtra("fileName", fileToBeSaved.getPath());
        fileSaveDialog.putExtra("filesFilter", "plahl");
        // The request code is the one onActivityResult checks before writing serializedHls.
        ExtractHighlightsActivity.this.startActivityForResult(fileSaveDialog, FileDialogActivity.OPEN_FILEDIALOG_FOR_SAVE_HL);
    }
    //endregion
}
