/*
 * Shows the files and folders of one publication folder in a picker screen and lets the user open,
 * rename, move, delete, create folders and import files. The layout is either a flat list or
 * grouped in an expandable list, chosen by a preference. onCreate maps the selectedPubCode
 * argument to a root folder. onActivityCreated starts an asynchronous load, and its result comes
 * back through continueLoadingFragment, which fills the adapter that matches displayMode.
 * currentBooksDir holds the folder on screen (null stands for the root); navigation, renames,
 * moves and imports update it before each reload. A move waits for a folder picked in
 * DirectoryPickerDialogActivity, so the selection is kept in booksToMoveFromList or
 * booksToMoveFromGroups until onActivityResult, and back climbs one folder at a time before
 * finishing the activity with the last opened book.
 */
package dranerel.plandroid.features.pubs.pubselectors.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.IntentHelper;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.asyncLoaders.AsyncFriendlyFragment;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.asyncLoaders.BooksSelectorLoadResult;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.dialogs.DirectoryPickerDialogActivity;
import dranerel.plandroid.dialogs.FileRenameDialogFragment;
import dranerel.plandroid.dialogs.NewFolderDialogFragment;
import dranerel.plandroid.external.IntentReceiver;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;
import dranerel.plandroid.features.pubs.pubselectors.activities.ReleasesSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.adapters.BooksAdapter;
import dranerel.plandroid.features.pubs.pubselectors.adapters.BooksExpandableListAdapter;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;

/**
 * Implementing the adapter's child listener routes taps in the expandable list to onChildClicked
 * and onChildLongClicked. The flat list instead uses the listener field for taps and
 * MultiChoiceActionMode for its modal selection.
 */
public class MainBookSelectorFragment extends AsyncFriendlyFragment implements BooksExpandableListAdapter.OnChildInteractionsListener
{
    /**
     * Used as the log tag for every PlaLogger entry written in this class.
     */
    public static final String TAG = MainBookSelectorFragment.class.getSimpleName();

    /**
     * Request code for the folder picker that chooses a move destination; onActivityResult tests
     * it before the import request codes defined in DialogsLoader.
     */
    static final int OPEN_FILEFOLDER_PICKER_DIALOG = 7;

    /**
     * myBooksDir is the root folder picked from selectedPubCode in onCreate. currentBooksDir is
     * the folder on screen; it stays null until the user navigates, and the handlers below treat
     * null as myBooksDir.
     */
    File myBooksDir, currentBooksDir;

    /**
     * The three release folders under the app directory. They are refused as selections and as
     * move destinations, and opening one goes to ReleasesSelectorActivity instead of listing its
     * contents.
     */
    File yWFolder, yGFolder, yKmFolder;

    /**
     * Contents of the shown folder in linear mode; replaced by each loader result and trimmed in
     * place after a successful delete.
     */
    ArrayList<Book> booksList;

    /**
     * Groups shown in expandable mode. deleteBooksFromGroups removes deleted children from these
     * groups by index, so their order must match the copied selection.
     */
    ArrayList<ExpandableBookGroup> bookGroups;

    /**
     * Recreated on every load, so a reload drops any selection it held; its own selected-books
     * list, not the ListView's checked states, drives the contextual actions.
     */
    BooksAdapter booksAdpt;

    /**
     * Non-null only while the expandable list's action mode is shown; onDestroyActionMode resets
     * it so the next request can start a new mode.
     */
    ActionMode mActionMode;

    /**
     * Only one of this and myExpandableBooksList is inflated, by onCreateView according to
     * displayMode; the other stays null, so every use is guarded by the same displayMode test.
     */
    ListView myBooksList;

    ExpandableListView myExpandableBooksList;

    /**
     * Set to null when the loader returns no groups; the action mode callbacks check for null
     * before using it.
     */
    BooksExpandableListAdapter expandableBooksAdpt;

    /**
     * Last item opened or chosen for rename. onBackPressed returns it to the calling activity, and
     * the rename callbacks clear it after a successful rename, after which they return early.
     */
    Book selectedBook;

    /**
     * Holds "linear" or "expandable". onCreate fixes it from the preference, and it then picks the
     * layout, the adapter and the load mode for the rest of the fragment's life.
     */
    String displayMode = "linear";

    /**
     * Set only when a file, not a folder, is opened; onBackPressed uses it to choose RESULT_OK
     * with the book over RESULT_CANCELED.
     */
    boolean aBookWasSelected;

    String selectedPubCode;

    /**
     * A field rather than a local because the overwrite dialog's buttons in moveBook assign it
     * from their click handlers, after the dialog has been shown.
     */
    boolean moveItemResult = true;

    /**
     * Snapshot of the flat-list selection waiting for the picker result; onActivityResult clears
     * it only after every book in it moved.
     */
    private ArrayList<Book> booksToMoveFromList;

    /**
     * Per-group copies of the expandable selection waiting for the picker result; onActivityResult
     * clears it after trying the move.
     */
    private ArrayList<ExpandableBookGroup> booksToMoveFromGroups;

    /**
     * Filter or sort key passed to every load: a type such as "plax", "epub" or "pdf", or one of
     * the orders "allByName" and "allByType".
     */
    String filesFilter = null;

    ArrayList<PublicationItem> pubsList = null;

    public MainBookSelectorFragment()
    {
        super();
    }

    /**
     * The code travels in the arguments bundle so it is still there when the fragment is
     * recreated. onCreate reads it back and calls equals on it, so a null code is not accepted.
     */
    public static MainBookSelectorFragment newInstance(String selectedPubCode)
    {
        MainBookSelectorFragment fragment = new MainBookSelectorFragment();
        Bundle args = new Bundle();
        args.putString("selectedPubCode", selectedPubCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starting at null means the root is shown; onBackPressed and the menu handlers read null
        // as myBooksDir.
        currentBooksDir = null;

        selectedPubCode = this.getArguments().getString("selectedPubCode");

        Context c = PlandroidApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        // A stored "all" is swapped for the saved sort order, e.g. filesFilterslist "all" with
        // filesOrder "allByName" gives "allByName", while "pdf" is kept as it is.
        filesFilter = prefs.getString("filesFilterslist", "all");
        if ("all".equals(filesFilter))
            filesFilter = prefs.getString("filesOrder", "allByType");

        // Read only here, so a change to this preference takes effect for displayMode only when
        // the fragment is created again.
        boolean filteredListsEnabled = prefs.getBoolean("isFilteredViewEnabled", true);
        if (filteredListsEnabled)
            displayMode = "expandable";
        else
            displayMode = "linear";

        // Built from the app directory and a resource name, the same way onActivityResult rebuilds
        // them, so path and File comparisons against list items match.
        yWFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.yw_directoryname));

        yGFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.yg_directoryname));

        yKmFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.ykm_directoryname));

        pubsList = createPublicationFoldersList();

        // Each known code maps to one folder under the app directory; the chain stops at the first
        // match, and a code matching none leaves myBooksDir unset.
        if (selectedPubCode.equals("books"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.books_directoryname));
        else if (selectedPubCode.equals("bibles"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.bibles_directoryname));
        else if (selectedPubCode.equals("watchtowers"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.w_directoryname));
        else if (selectedPubCode.equals("awakes"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.g_directoryname));
        else if (selectedPubCode.equals("workbooks"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.workbooks_directoryname));
        else if (selectedPubCode.equals("kms"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.km_directoryname));
        else if (selectedPubCode.equals("yearbooks"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.yearbooks_directoryname));
        else if (selectedPubCode.equals("booklets"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.booklets_directoryname));
        else if (selectedPubCode.equals("brochures"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.brochures_directoryname));
        else if (selectedPubCode.equals("currentyear"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.currentyear_directoryname));
        else if (selectedPubCode.equals("psmaterials"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.psmaterials_directoryname));
        else if (selectedPubCode.equals("ministryhelp"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.ministryhelp_directoryname));
        else if (selectedPubCode.equals("tracts"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.tracts_directoryname));
        else if (selectedPubCode.equals("downloads"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.downloads_directoryname));
        else if (selectedPubCode.equals("epub-downloads"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.epub_downloads_directoryname));
        else if (selectedPubCode.equals("pdf-downloads"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.pdf_downloads_directoryname));
        else if (selectedPubCode.equals("music-downloads"))
            myBooksDir = new File(FileIO.getMyAppDirectory(), getString(R.string.music_downloads_directoryname));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The first load uses myBooksDir, not currentBooksDir, and runs after the views from
        // onCreateView exist, because continueLoadingFragment binds the result straight to those
        // views.
        loadCurrentListOfBooks(this.myBooksDir, filesFilter, displayMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View lyV;

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // The layout inflated here decides which list field is non-null; every later branch on
        // displayMode relies on this pairing.
        if (displayMode.equals("linear")) {
            lyV = inflater.inflate(R.layout.list_books_layout, container, false);
            myBooksList = ((ListView) lyV.findViewById(R.id.BooksListView));
        } else {
            lyV = inflater.inflate(R.layout.list_exp_books_ly, container, false);
            myExpandableBooksList = ((ExpandableListView) lyV.findViewById(R.id.lvExpandable));
        }

        FloatingActionButton lyActionBtn = (FloatingActionButton) lyV.findViewById(R.id.myFAB);
        // The floating button starts the import choice through DialogsLoader, passing this
        // fragment; onActivityResult handles the DialogsLoader import request codes.
        lyActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogsLoader.askUserToChooseFileTypeToImport(MainBookSelectorFragment.this);
            }
        });

        return lyV;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.filestypes_menu, menu);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        boolean filteredListsEnabled = prefs.getBoolean("isFilteredViewEnabled", true);
        // The item is found by position 1 in filestypes_menu, so reordering the menu resource
        // changes which item is hidden. The preference is read again here rather than taken from
        // displayMode.
        if (filteredListsEnabled)
            menu.getItem(1).setVisible(false);
    }

    @Override
    public void startFragmentActivityActionMode()
    {
        // Starts a mode only when none is active, so repeated requests while items are already
        // selected keep the one already shown.
        if (mActionMode == null)
            mActionMode = getActivity().startActionMode(mActionModeCallback);
    }


    @Override
    public void onChildClicked(int groupPosition, int childPosition)
    {
        // In selection mode a tap toggles the child in the adapter's per-group selection;
        // otherwise the tap opens the book or enters the folder through onBookSelected.
        Book b = (Book) expandableBooksAdpt.getChild(groupPosition, childPosition);
        if (expandableBooksAdpt.isSelectionModeEnabled())
        {
            if (b.isDirectory())
            {
                // Release folders never enter the selection; a toast explains why and the
                // selection is left as it was.
                if (!b.getBookFilePath().equals(yWFolder.getPath()) && !b.getBookFilePath().equals(yGFolder.getPath()) && !b.getBookFilePath().equals(yKmFolder.getPath()))
                {
                    if (expandableBooksAdpt.getIsAlreadySelected(groupPosition, b))
                        expandableBooksAdpt.removeFromSelectedBooks(groupPosition, b);
                    else
                        expandableBooksAdpt.addToSelectedBooks(groupPosition, b);

                    expandableBooksAdpt.notifyDataSetChanged();
                } else {
                    Toast.makeText(PlandroidApp.getContext(), "Read only folder", Toast.LENGTH_SHORT).show();
                }

            } else {
                if (expandableBooksAdpt.getIsAlreadySelected(groupPosition, b))
                    expandableBooksAdpt.removeFromSelectedBooks(groupPosition, b);
                else
                    expandableBooksAdpt.addToSelectedBooks(groupPosition, b);

                expandableBooksAdpt.notifyDataSetChanged();
            }

            //check if we have no longer selected item to set action mode off
            if (expandableBooksAdpt.getSelectedBooks().size() == 0)
            {
                // When the last item is deselected, selection mode is turned off and the action
                // bar closed; finishing the mode also runs onDestroyActionMode, which disables
                // selection again and refreshes the list.
                expandableBooksAdpt.setSelectionModeEnabled(false);
                if (mActionMode != null)
                    mActionMode.finish();
            }

        } else {
            onBookSelected(b);
        }
    }

    @Override
    public void onChildLongClicked(int groupPosition, int childPosition)
    {
        // A long press on an unselected child replaces the whole selection with just that child,
        // while a long press on a selected child leaves the selection unchanged. Release folders
        // get the same read-only toast as a tap.
        Book b = (Book) expandableBooksAdpt.getChild(groupPosition, childPosition);
        if (b.isDirectory())
        {
            if (!b.getBookFilePath().equals(yWFolder.getPath()) && !b.getBookFilePath().equals(yGFolder.getPath()) && !b.getBookFilePath().equals(yKmFolder.getPath()))
            {
                if (!expandableBooksAdpt.getIsAlreadySelected(groupPosition, b)) {
                    expandableBooksAdpt.clearSelectedBooks();
                    expandableBooksAdpt.addToSelectedBooks(groupPosition, b);
                    expandableBooksAdpt.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(PlandroidApp.getContext(), "Read only folder", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!expandableBooksAdpt.getIsAlreadySelected(groupPosition, b)) {
                expandableBooksAdpt.clearSelectedBooks();
                expandableBooksAdpt.addToSelectedBooks(groupPosition, b);
                expandableBooksAdpt.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the lists again from the cached booksList or bookGroups without reading the disk.
     * Nothing happens when the data for the current mode is null, and a new adapter drops any
     * earlier selection.
     */
    private void refreshCurrentView()
    {
        if (displayMode.equals("linear"))
        {
            if (booksList != null)
            {
                booksAdpt = new BooksAdapter(getActivity(), R.layout.listrow_book, booksList);
                myBooksList.setAdapter(booksAdpt);
                myBooksList.setOnItemClickListener(listener);
                // CHOICE_MODE_MULTIPLE_MODAL makes a long press start the ListView's own action
                // mode, whose callbacks are handled by MultiChoiceActionMode.
                myBooksList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                myBooksList.setMultiChoiceModeListener(new MultiChoiceActionMode());
                registerForContextMenu(myBooksList);
            }
        } else {
            if (bookGroups != null)
            {
                expandableBooksAdpt = new BooksExpandableListAdapter(MainBookSelectorFragment.this, getActivity(), bookGroups);
                myExpandableBooksList.setAdapter(expandableBooksAdpt);
                // A single group is expanded at once, since there is nothing to choose between;
                // with two or more groups all start collapsed.
                if (expandableBooksAdpt.getGroupCount() == 1)
                    myExpandableBooksList.expandGroup(0);
                registerForContextMenu(myExpandableBooksList);
            }
        }
    }

    @Override
    public void continueLoadingFragment(Object o)
    {
        // Only a successful BooksSelectorLoadResult changes the screen; any other object or a
        // failed result leaves the current list as it is.
        if (o instanceof BooksSelectorLoadResult)
        {
            BooksSelectorLoadResult r = (BooksSelectorLoadResult) o;
            if (r.succeded())
            {
                if (displayMode.equals("linear"))
                {
                    booksList = r.getBooksList();

                    // The adapter is built before the null check. With a null list the ListView
                    // gets no adapter and shows as empty, and booksAdpt still points to the new
                    // adapter.
                    booksAdpt = new BooksAdapter(getActivity(), R.layout.listrow_book, booksList);

                    if (booksList == null)
                    {
                        myBooksList.setAdapter(null);

                    } else {
                        myBooksList.setAdapter(booksAdpt);
                        myBooksList.setOnItemClickListener(listener);
                        myBooksList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                        myBooksList.setMultiChoiceModeListener(new MultiChoiceActionMode());
                        registerForContextMenu(myBooksList);
                    }

                } else {
                    bookGroups = r.getBookGroups();

                    // With no groups the new adapter is discarded and the field set to null, which
                    // the action mode callbacks test for before use.
                    expandableBooksAdpt = new BooksExpandableListAdapter(MainBookSelectorFragment.this, getActivity(), bookGroups);

                    if (bookGroups == null)
                    {
                        expandableBooksAdpt = null;
                        myExpandableBooksList.setAdapter((ExpandableListAdapter) null);

                    } else {
                        myExpandableBooksList.setAdapter(expandableBooksAdpt);
                        if (expandableBooksAdpt.getGroupCount() == 1)
                            myExpandableBooksList.expandGroup(0);
                        registerForContextMenu(myExpandableBooksList);
                    }
                }

            }
        }
    }

    /**
     * Builds a fixed list of nine entries, each with a localized title, one of the codes that
     * onCreate maps to a folder, and a folder icon. Several entries share the same icon.
     */
    private ArrayList<PublicationItem> createPublicationFoldersList()
    {
        ArrayList<PublicationItem> lst = new ArrayList<PublicationItem>();

        lst.add(new PublicationItem(getString(R.string.pubs_books_title), "books", R.drawable.ic_launcher_folder_books));
        lst.add(new PublicationItem(getString(R.string.jworg_workbooks_title), "workbooks", R.drawable.ic_launcher_folder_kms));
        lst.add(new PublicationItem(getString(R.string.pubs_currentyear_title), "currentyear", R.drawable.ic_launcher_folder_current_year));
        lst.add(new PublicationItem(getString(R.string.pubs_yearbooks_title), "yearbooks", R.drawable.ic_launcher_folder_ybooks));

        lst.add(new PublicationItem(getString(R.string.pubs_brochures_title), "brochures", R.drawable.ic_launcher_folder_brochures));
        lst.add(new PublicationItem(getString(R.string.pubs_booklets_title), "booklets", R.drawable.ic_launcher_folder_brochures));
        lst.add(new PublicationItem(getString(R.string.pubs_tracts_title), "tracts", R.drawable.ic_launcher_folder_brochures));
        lst.add(new PublicationItem(getString(R.string.pubs_ministryhelp_title), "ministryhelp", R.drawable.ic_launcher_folder_brochures));

        lst.add(new PublicationItem(getString(R.string.pubs_psmaterials_title), "psmaterials", R.drawable.ic_launcher_folder_personal));

        return lst;
    }

    /**
     * Every reload goes through here. The result comes back later in continueLoadingFragment, so
     * code after a call still sees the old list and adapter.
     */
    private void loadCurrentListOfBooks(File directory, String filter, String mode)
    {
        //run an asynchronous task to load list of books
        AsyncLoadHelper.loadSelectorBooksListAsync(this, directory, filter, mode);
    }

    /**
     * Returns true on every path, so each back press is consumed here and never reaches the
     * default handling.
     */
    @Override
    public boolean onBackPressed()
    {
        // At the root the activity finishes with RESULT_OK and the book under "selectedBook" if a
        // file was opened, otherwise with RESULT_CANCELED and an empty intent. With no activity
        // attached nothing is sent.
        if (currentBooksDir == null)
        {
            Intent i = new Intent();

            if (aBookWasSelected)
            {
                i.putExtra("selectedBook", selectedBook);
                if (getActivity() != null)
                {
                    getActivity().setResult(FragmentActivity.RESULT_OK, i);
                    getActivity().finish();
                }

                return true;

            } else {
                if (getActivity() != null)
                {
                    getActivity().setResult(FragmentActivity.RESULT_CANCELED, i);
                    getActivity().finish();
                }

                return true;
            }
        } else {
            // Having navigated back to the root folder itself gives the same result as never
            // having left it.
            if (currentBooksDir.getPath().equals(myBooksDir.getPath()))
            {
                Intent i = new Intent();

                if (aBookWasSelected)
                {
                    if (getActivity() != null)
                    {
                        i.putExtra("selectedBook", selectedBook);
                        getActivity().setResult(FragmentActivity.RESULT_OK, i);
                        getActivity().finish();
                    }

                    return true;

                } else {
                    if (getActivity() != null)
                    {
                        getActivity().setResult(FragmentActivity.RESULT_CANCELED, i);
                        getActivity().finish();
                    }

                    return true;
                }

            } else if (!currentBooksDir.getParent().startsWith(FileIO.getMyAppDirectory().getPath())) {
                // A folder whose parent lies outside the app directory also finishes the screen.
                // E.g. with the app directory /a/App, a current folder /sd/Other has parent /sd,
                // which does not start with /a/App, so back ends the screen rather than browsing
                // /sd.
                Intent i = new Intent();

                if (aBookWasSelected)
                {
                    if (getActivity() != null)
                    {
                        i.putExtra("selectedBook", selectedBook);
                        getActivity().setResult(FragmentActivity.RESULT_OK, i);
                        getActivity().finish();
                    }

                    return true;

                } else {
                    if (getActivity() != null)
                    {
                        getActivity().setResult(FragmentActivity.RESULT_CANCELED, i);
                        getActivity().finish();
                    }

                    return true;
                }

            } else {
                // Otherwise back moves up one level and reloads, e.g. from App/Books/Sub/Deep to
                // App/Books/Sub; repeated presses climb until one of the finishing cases above
                // applies.
                currentBooksDir = currentBooksDir.getParentFile();
                loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);
                return true;
            }
        }
    }

    /**
     * In linear mode the filter, sort and new-folder items work only after a list has loaded and
     * while the root exists. Otherwise only new_folder is handled, and only once groups have
     * loaded. Unhandled items return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        if ((booksList!= null) && ("linear".equals(displayMode)))
        {
            if (myBooksDir.exists())
            {
                // A null current folder is pinned to the root so the reload and the new-folder
                // dialog get a real path.
                if (currentBooksDir == null)
                    currentBooksDir = myBooksDir;

                SharedPreferences prefs;

                switch (item.getItemId())
                {
                    case R.id.plaxOptItem:
                        // Type filters change only this screen's filter and are not saved, so the
                        // next onCreate goes back to the stored preference.
                        filesFilter = "plax";
                        loadCurrentListOfBooks(currentBooksDir, filesFilter, "linear");
                        result = true;
                        break;
                    case R.id.epubOptItem:
                        filesFilter = "epub";
                        loadCurrentListOfBooks(currentBooksDir, filesFilter, "linear");
                        result = true;
                        break;
                    case R.id.pdfOptItem:
                        filesFilter = "pdf";
                        loadCurrentListOfBooks(currentBooksDir, filesFilter, "linear");
                        result = true;
                        break;
                    case R.id.allByNameOptItem:
                        filesFilter = "allByName";

                        // The two sort orders are saved under filesOrder, the key onCreate reads
                        // when the filter list preference holds "all".
                        prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("filesOrder", filesFilter);
                        editor.apply();

                        loadCurrentListOfBooks(currentBooksDir, filesFilter, "linear");
                        result = true;
                        break;
                    case R.id.allByTypeOptItem:
                        filesFilter = "allByType";

                        prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
                        editor = prefs.edit();
                        editor.putString("filesOrder", filesFilter);
                        editor.apply();

                        loadCurrentListOfBooks(currentBooksDir, filesFilter, "linear");
                        result = true;
                        break;
                    case R.id.new_folder:
                        showNewDirectoryDialog(currentBooksDir.getPath());
                        result = true;
                        break;
                }
            }
        } else {
            //menu for expandable list of books
            if (bookGroups != null)
            {
                switch (item.getItemId())
                {
                    case R.id.new_folder:
                        // The dialog opens in the folder on screen, or in the root when none has
                        // been entered yet.
                        if (myBooksDir.exists())
                        {
                            if (currentBooksDir != null)
                                showNewDirectoryDialog(currentBooksDir.getPath());
                            else
                                showNewDirectoryDialog(myBooksDir.getPath());
                            result = true;
                        }
                        break;
                }
            }
        }

        return result;
    }

    public void showNewDirectoryDialog(String currentPath)
    {
        // The dialog is attached to this fragment's child fragment manager;
        // onDialogNewFolderCreated then reloads the parent folder of a created path.
        NewFolderDialogFragment.newInstance(currentPath).show(this.getChildFragmentManager(), "NewFolderDialogFragment");
    }

    /**
     * Opens the picker in paste mode at the given folder, or at the root when it is null. The
     * chosen path comes back to onActivityResult under OPEN_FILEFOLDER_PICKER_DIALOG.
     */
    private void openFolderSelectionList(File startFolder)
    {
        if (startFolder == null)
            startFolder = myBooksDir;

        Intent i = new Intent(getActivity(), DirectoryPickerDialogActivity.class);
        i.putExtra("currentDirPath", startFolder.getPath());
        i.putExtra("modePaste",true);
        startActivityForResult(i, OPEN_FILEFOLDER_PICKER_DIALOG);
    }

    /**
     * A file whose name is free in destFolder is moved at once through doMove. If the name is
     * taken, a dialog asks first, and its buttons move or refuse the file later from their click
     * handlers. A folder goes to moveRecursive, which returns nothing, so moveItemResult stays
     * true.
     */
    private boolean moveBook(Book b, File destFolder)
    {
        // Reset first so a refusal left by an earlier dialog does not carry over into this move.
        moveItemResult = true;

        if (!b.isDirectory())
        {
            //check for file move -- need to check for existence before doing another action
            final File sourceFile = new File(b.getBookFilePath());
            // The destination keeps the source name, e.g. Books/a.epub moved into Books/Sub
            // becomes Books/Sub/a.epub.
            final File destFile = new File(destFolder, sourceFile.getName());

            if (!destFile.exists())
            {
                moveItemResult = doMove(b, sourceFile, destFile);

            } else {
                Resources.Theme actTheme = getActivity().getTheme();
                int alertThemeId = PlandroidApp.getThemedResId(actTheme, R.attr.DefaultDialogTheme);

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), alertThemeId);
                builder.setTitle(getString(R.string.fileexist_Title));
                // {0} in the message is replaced by the full destination path.
                builder.setMessage(getString(R.string.fileexist_message).replace("{0}", destFile.getPath()));
                builder.setIcon(R.drawable.ic_launcher_plandroid);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.update_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes runs doMove onto the path that already exists and records its
                        // result.
                        moveItemResult = doMove(b, sourceFile, destFile);
                    }
                });

                builder.setNegativeButton(getString(R.string.update_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        moveItemResult = false;
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }

        } else {
            //move the folder and its content to the new path
            File f = new File(b.getBookFilePath());
            moveRecursive(f, destFolder);
        }

        return moveItemResult;
    }

    /**
     * The move is a copy followed by deleting the source file. The reading traces, marks, shortcut
     * and highlights stored for the book are kept.
     */
    private boolean doMove(Book b, File sourceFile, File destFile)
    {
        try
        {
            // The source is deleted only after a successful copy, so a failed copy never loses it.
            // The result is the delete result, so a delete that fails after a good copy returns
            // false and leaves two files.
            if (FileIO.copyfile(sourceFile, destFile))
                return sourceFile.delete();
            else
                return false;

        } catch (IOException ex) {
            // The error is logged with the warning style and shown in a toast; returning false
            // stops the list loop in onActivityResult.
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", ex.toString());
            Toast.makeText(PlandroidApp.getContext(), ex.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * The destination folder is created, each child is moved into it depth-first, and each source
     * file or folder is deleted once its content has been copied.
     */
    void moveRecursive(File srcFile, File destFolder)
    {
        if (srcFile.isDirectory())
        {
            // The moved folder keeps its name, e.g. moving Books/Sub into Dest creates Dest/Sub
            // and then moves each child of Sub into it.
            File d = new File(destFolder, srcFile.getName());

            FileIO.createDirectory(d);

            for (File child : srcFile.listFiles())
                moveRecursive(child, d);

            // Only an emptied folder is deleted, so files that were not copied stay in place.
            srcFile.delete();

        } else {
            try {
                if (FileIO.copyfile(srcFile, new File(destFolder, srcFile.getName())))
                    srcFile.delete();
            } catch (IOException ex) {
                // A failed copy is logged and shown, and the loop goes on with the remaining
                // children, so one bad file does not stop the others.
                PlaLogger.appendLog(TAG, "<p class='warningMsg'>", ex.toString());
                Toast.makeText(PlandroidApp.getContext(), ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens a file with the reader or viewer that fits its type, or enters a folder. Any file sets
     * aBookWasSelected, so back later returns this book even if opening it failed.
     */
    public void onBookSelected(Book b)
    {
        selectedBook = b;
        if (!selectedBook.isDirectory())
        {
            aBookWasSelected = true;

            if (selectedBook.getFileType().equals("epub"))
            {
                //epub file need to be parsed first so unzip it
                File zipFile = new File(selectedBook.getBookFilePath());
                ZipFile fileToUnzip = null;
                // The unzip target comes from the book's short file name through EpubIO, and the
                // reader starts only after the whole archive was unzipped without an IOException.
                File destDir = EpubIO.getEpubUnzipedDirectory(selectedBook.getBookShortFileName());

                try {
                    fileToUnzip = new ZipFile(zipFile);
                    EpubFileUnzipper.unzip(fileToUnzip, destDir);

                    Intent iEpub = new Intent(getActivity(), EpubBooksReaderActivity.class);
                    iEpub.putExtra("selectedBook", selectedBook);
                    startActivity(iEpub);

                } catch (IOException ex) {
                    PlaLogger.appendLog(TAG, ex);
                    Toast.makeText(getContext(), "Exception processing external epub file call.\r\n" + ex.toString(), Toast.LENGTH_LONG).show();
                } finally {
                    // The ZipFile is closed in finally whether or not the unzip worked; a failure
                    // to close is only logged.
                    if (fileToUnzip != null) {
                        try {
                            fileToUnzip.close();
                        } catch (IOException ex) {
                            PlaLogger.appendLog(TAG, ex);
                        }
                    }
                }

            }
            else if (selectedBook.getFileType().equals("plax"))
            {
                //we should get the index as that's a requirement and refresh the chapters list as well
                String fileContent = FileIO.getContents(new File(selectedBook.getBookFilePath()), selectedBook.getPlaxIndexPosition(), "utf-8");

                // Reading starts at the stored index position, so pos and the marker index count
                // from that offset, not from the start of the file.
                int pos = fileContent.indexOf("<");
                // The text read from the index position must contain a "<" before "###INDEXATION".
                // If either marker is missing, substring throws StringIndexOutOfBoundsException,
                // which is logged, and the book is not opened.
                // The chapters list must be set before the reader starts, because the Book is
                // passed in the intent.
                try {
                    String indexSection = fileContent.substring(pos, fileContent.indexOf("###INDEXATION"));
                    // The parser receives the text from the first "<" up to, but not including,
                    // "###INDEXATION".
                    selectedBook.setChaptersList(LoadHelper.ParseChaptersListIndex(indexSection));
                } catch (StringIndexOutOfBoundsException ex) {
                    PlaLogger.appendLog(TAG, ex);
                    return;
                }

                //launch the plax files reader activity
                Intent plxI = new Intent(getActivity(), PlaxFilesReaderActivity.class);
                // "books" is sent as pubType for every plax file opened here, whatever
                // selectedPubCode is.
                plxI.putExtra("pubType", "books");
                plxI.putExtra("selectedBook", selectedBook);
                startActivity(plxI);

            } else {
                //plain file paths are handed to external readers through the FileProvider (a file:// uri
                //may not leave the app from Android N on)
                String uriFilePath = selectedBook.getBookFilePath();
                // Paths already given as file or content URIs are used as they are; only plain
                // paths are wrapped in a provider URI.
                if (!uriFilePath.startsWith("file") && !uriFilePath.startsWith("content"))
                    uriFilePath= FileProvider.getUriForFile(getContext(), "dranerel.plandroid.fileprovider", new File(uriFilePath)).toString();

                if (selectedBook.getFileType().equals("pdf"))
                {
                    File f = new File(selectedBook.getBookFilePath());
                    // PDFs are opened from the File itself, not from uriFilePath.
                    PlandroidApp.openPdfContentFromFile(getActivity(), f);

                } else if (selectedBook.getFileType().equals("m4b"))
                {
                    Intent aI = new Intent(Intent.ACTION_VIEW);
                    // An explicit MIME type lets audio players match, and the read grant lets the
                    // receiving app open the provider URI.
                    aI.setDataAndType(Uri.parse(uriFilePath),"audio/x-m4b");
                    aI.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Checking for a handler first means startActivity is called only when some
                    // app can take the intent; otherwise a toast is shown.
                    if (IntentHelper.deviceHasHandlersForIntent(aI))
                        startActivity(aI);
                    else
                        Toast.makeText(PlandroidApp.getContext(), getString(R.string.no_activity_for_content), Toast.LENGTH_LONG).show();

                } else if (selectedBook.getFileType().equals("mp3"))
                {
                    Intent aI = new Intent(Intent.ACTION_VIEW);
                    aI.setDataAndType(Uri.parse(uriFilePath),"audio/mpeg");
                    aI.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (IntentHelper.deviceHasHandlersForIntent(aI))
                        startActivity(aI);
                    else
                        Toast.makeText(PlandroidApp.getContext(), getString(R.string.no_activity_for_content), Toast.LENGTH_LONG).show();

                } else if (selectedBook.getFileType().equals("zip"))
                {
                    File zipFile = new File(selectedBook.getBookFilePath());
                    // The target folder sits next to the archive and takes its name without
                    // ".zip", e.g. Books/songs.zip unzips into Books/songs.
                    File dirToUnzip = new File(zipFile.getParentFile(), zipFile.getName().replace(".zip", ""));

                    // Whether the folder exists already changes the dialog text and makes
                    // unzipFile delete the old folder first.
                    if (!dirToUnzip.exists())
                        askToUnzipInCurrentLocation(zipFile, dirToUnzip, false);
                    else
                        askToUnzipInCurrentLocation(zipFile, dirToUnzip, true);

                } else {
                    //other content types are opened with an external viewer
                    Intent aI = new Intent(Intent.ACTION_VIEW);
                    aI.setData(Uri.parse(uriFilePath));
                    aI.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (IntentHelper.deviceHasHandlersForIntent(aI))
                        startActivity(aI);
                    else
                        Toast.makeText(PlandroidApp.getContext(), getString(R.string.no_activity_for_content), Toast.LENGTH_LONG).show();
                }
            }

        } else {
            String type = "folder";

            // The folder becomes current before the type check, so even when the releases screen
            // is started, back later climbs from this folder.
            currentBooksDir = new File(selectedBook.getBookFilePath());
            if (currentBooksDir.getPath().equals(yWFolder.getPath()))
                type = "watchtowers";
            if (currentBooksDir.getPath().equals(yGFolder.getPath()))
                type = "awakes";
            if (currentBooksDir.getPath().equals(yKmFolder.getPath()))
                type = "kms";

            if (type.equals("watchtowers") || type.equals("awakes") || type.equals("kms"))
            {
                //release folders are opened through the releases selector
               if (!DocumentFileIO.isUsingExternalStorageAsDefault(getContext()))
               {
                   // The release type tells ReleasesSelectorActivity which of the three folders
                   // was opened. When external storage is the default, nothing is started for a
                   // release folder.
                   Intent i = new Intent(getActivity(), ReleasesSelectorActivity.class);
                   i.putExtra("releaseType", type);
                   startActivityForResult(i, 1);
               }

            } else {
                // Ordinary folders are listed in place with the current filter and mode.
                loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);
            }
        }
    }

    private void askToUnzipInCurrentLocation(final File fileToUnzip, final File destDir, final boolean dirAlradyExist)
    {
        //ask the user to confirm unzipping in the current folder
        Resources.Theme actTheme = getActivity().getTheme();
        int alertThemeId = PlandroidApp.getThemedResId(actTheme, R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), alertThemeId);
        builder.setTitle(getString(R.string.unzip_file_text));
        builder.setIcon(R.drawable.ic_launcher_zipfiles);
        // A dialog that is not cancelable can't be dismissed by back or an outside tap, so the
        // user must choose yes or cancel.
        builder.setCancelable(false);

        // {0} becomes the target folder name, e.g. "songs", and the text warns when that folder
        // already exists.
        String msg = (dirAlradyExist) ? getString(R.string.unzip_dir_exists) : getString(R.string.unzip_message_text);
        builder.setMessage(msg.replace("{0}", destDir.getName()));

        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                //unzip file in current folder and refresh current view

                boolean unzipDone = unzipFile(fileToUnzip, destDir, dirAlradyExist);
                // On success the folder holding the archive is reloaded so the new folder appears.
                // A failure was already logged by unzipFile and shows nothing more.
                if (unzipDone) {
                    currentBooksDir = destDir.getParentFile();
                    loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only if the optional removal of the old folder and the unzip finish without an
     * IOException. The ZipFile is closed in finally even when unzip throws.
     */
    private boolean unzipFile(File zipFile, File dirToUnzip, boolean dirAlradyExistCheck)
    {
        try {
            // With an existing folder the old contents are removed first, so files left from an
            // earlier unzip do not mix with the new ones.
            if (dirAlradyExistCheck) {
                //delete current zip content directory
                FileIO.deleteDirectory(dirToUnzip);
            }

            ZipFile fileToUnzip = new ZipFile(zipFile);
            try {
                EpubFileUnzipper.unzip(fileToUnzip, dirToUnzip);
            } finally {
                fileToUnzip.close();
            }
            return true;

        } catch (IOException ex) {
            PlaLogger.appendLog(TAG, ex);
            return false;
        }
    }

    /**
     * The caller's list is copied so later changes to it do not alter what gets moved. The move
     * itself waits for the folder picker, which opens at the folder on screen.
     */
    public void moveBooksFromList(ArrayList<Book> list)
    {
        booksToMoveFromList = new ArrayList<>();
        booksToMoveFromList.addAll(list);
        openFolderSelectionList(currentBooksDir);
    }

    public void moveBooksFromGroups(ArrayList<ExpandableBookGroup> list)
    {
        booksToMoveFromGroups = new ArrayList<>();
        for (ExpandableBookGroup g : list)
        {
            ExpandableBookGroup localSelGroup = new ExpandableBookGroup(g.getGroupLabel());
            // clone gives a new list holding the same Book objects; the cast is needed because
            // ArrayList.clone returns Object.
            localSelGroup.setChildren((ArrayList<Book>) g.getChildren().clone());
            booksToMoveFromGroups.add(localSelGroup);
        }
        openFolderSelectionList(currentBooksDir);
    }

    /**
     * Copies the selection and asks for confirmation. The buttons run after this method has
     * returned, when MultiChoiceActionMode has already cleared the adapter's selection, which is
     * why the copy is needed.
     */
    public void deleteBooksFromList(ArrayList<Book> list)
    {
        final ArrayList<Book> localSelBooks = new ArrayList<>();
        localSelBooks.addAll(list);

        Resources.Theme actTheme = getActivity().getTheme();
        int alertThemeId = PlandroidApp.getThemedResId(actTheme, R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), alertThemeId);
        builder.setTitle(getString(R.string.delete_Text));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.confirmDeleteFile));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //stop deleting at the first failure
                boolean allDeleted = true;
                // E.g. with three books where the second fails, the first is deleted, the second
                // fails, and the third is skipped.
                for (Book b : localSelBooks)
                {
                    if (allDeleted)
                        allDeleted = deleteBook(b);
                }

                // Only a run where every delete succeeded trims the list and notifies the loader;
                // after a partial failure the screen keeps showing the old list until the next
                // reload.
                if (allDeleted)
                {
                    //remove the deleted books from the list
                    if (booksList != null)
                        booksList.removeAll(localSelBooks);

                    if (currentBooksDir == null)
                        currentBooksDir = myBooksDir;

                    booksAdpt.notifyDataSetChanged();

                    // The loader is told that the folder changed after the shown list was trimmed
                    // in place.
                    AsyncLoadHelper.notifyLoaderSelectorBooksListContentChanged(MainBookSelectorFragment.this);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each book is tried, and only those actually deleted are removed from the shown groups. A
     * failure leaves its item in place and does not stop the remaining books.
     */
    public void deleteBooksFromGroups(ArrayList<ExpandableBookGroup> list)
    {
        final ArrayList<ExpandableBookGroup> localSelBooks = new ArrayList<>();

        for (ExpandableBookGroup g : list)
        {
            ExpandableBookGroup localSelGroup = new ExpandableBookGroup(g.getGroupLabel());
            localSelGroup.setChildren((ArrayList<Book>) g.getChildren().clone());
            localSelBooks.add(localSelGroup);
        }

        Resources.Theme actTheme = getActivity().getTheme();
        int alertThemeId = PlandroidApp.getThemedResId(actTheme, R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), alertThemeId);
        builder.setTitle(getString(R.string.delete_Text));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.confirmDeleteFile));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Index i pairs each copied group with bookGroups.get(i), so the selection must
                // list its groups in the same order as bookGroups.
                for (int i = 0; i < localSelBooks.size(); i++)
                {
                    ExpandableBookGroup g = localSelBooks.get(i);
                    for (Book b : g.getChildren())
                    {
                        if (deleteBook(b))
                            bookGroups.get(i).getChildren().remove(b);
                    }
                }

                // Selection mode is turned off whichever button is pressed, so the list always
                // leaves selection after the dialog.
                expandableBooksAdpt.setSelectionModeEnabled(false);

                expandableBooksAdpt.notifyDataSetChanged();

                AsyncLoadHelper.notifyLoaderSelectorBooksListContentChanged(MainBookSelectorFragment.this);
            }
        });
        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                expandableBooksAdpt.setSelectionModeEnabled(false);
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Remembers the book so the rename callbacks know its old path and title, then picks the
     * dialog: a folder dialog, a title-and-file dialog for plax files, or a plain file dialog.
     */
    public void onRenameBook(Book b)
    {
        selectedBook = b;
        if (selectedBook.isDirectory())
            showFolderRenameDialog(selectedBook.getBookFilePath());
        else if (selectedBook.getFileType().equals("plax"))
            showPlaxFileRenameDialog(selectedBook.getBookTitle(), selectedBook.getBookFilePath());
        else
            showFileRenameDialog(selectedBook.getBookFilePath());
    }

    public void showFolderRenameDialog(String path)
    {
        // Each rename dialog opens only if the path still exists; otherwise nothing happens and no
        // message is shown.
        File testFile = new File(path);
        if (testFile.exists())
        {
            FileRenameDialogFragment.newInstance(path, true).show(this.getChildFragmentManager(), "FileRenameDialogFragment");
        }
    }

    public void showFileRenameDialog(String path)
    {
        File testFile = new File(path);
        if (testFile.exists())
        {
            FileRenameDialogFragment.newInstance(path, false).show(this.getChildFragmentManager(), "FileRenameDialogFragment");
        }
    }

    public void showPlaxFileRenameDialog(String title, String path)
    {
        File testFile = new File(path);
        if (testFile.exists())
        {
            // The title-and-path overload is used only for plax files;
            // onDialogPositiveRenamePubAndFileClick handles its result.
            FileRenameDialogFragment.newInstance(title, path).show(this.getChildFragmentManager(), "FileRenameDialogFragment");
        }
    }

    /**
     * An unchanged path or a failed rename does nothing and shows no message. On success the
     * folder holding the new path is reloaded and selectedBook cleared, so a later callback
     * without a new selection returns at once.
     */
    public void onDialogPositiveRenameFileClick(String newPath)
    {
        if (selectedBook == null)
            return;

        String oldPath = selectedBook.getBookFilePath();
        if (!oldPath.equals(newPath))
        {
            if (!FileIO.renameFile(oldPath, newPath))
                return;
            else {

                File testFile = new File(newPath);
                currentBooksDir = testFile.getParentFile();
                loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);

                selectedBook = null;

                Toast.makeText(PlandroidApp.getContext(), getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onDialogPositiveRenamePubAndFileClick(String newPubTitle, String newPath)
    {
        if (selectedBook == null)
            return;

        String oldPath = selectedBook.getBookFilePath();
        if (!selectedBook.getBookTitle().equals(newPubTitle) || !oldPath.equals(newPath))
        {
            // Title and file name are handled apart: a changed title goes through
            // FileIO.renamePlaxPub and a changed path through FileIO.renameFile, and each success
            // reloads the folder of newPath.
            boolean renamePub = !selectedBook.getBookTitle().equals(newPubTitle);
            if (renamePub)
            {
                if (FileIO.renamePlaxPub(selectedBook, newPubTitle))
                {
                    //refresh the books list
                    File testFile = new File(newPath);
                    currentBooksDir = testFile.getParentFile();
                    loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);

                    selectedBook = null;

                    Toast.makeText(PlandroidApp.getContext(), getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
                }
            }

            // oldPath was read before the title step, so the file rename still works after that
            // step set selectedBook to null.
            boolean renameFile = !oldPath.equals(newPath);
            if (renameFile)
            {
                if (FileIO.renameFile(oldPath, newPath))
                {
                    File testFile = new File(newPath);
                    currentBooksDir = testFile.getParentFile();
                    loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);

                    selectedBook = null;

                    Toast.makeText(PlandroidApp.getContext(), getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the parent of the new folder so it appears among its siblings. A path that does not
     * exist is ignored without a message, while a null path shows a toast.
     */
    public void onDialogNewFolderCreated(String newDirPath)
    {
        if (newDirPath != null) {

            File testFile = new File(newDirPath);
            if (testFile.exists())
            {
                currentBooksDir = testFile.getParentFile();
                loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);
            }
        } else {
            Toast.makeText(PlandroidApp.getContext(), "Can't create the folder path was null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For a file the result is the delete result. For a folder the result is always true, because
     * deleteRecursive reports nothing.
     */
    private boolean deleteBook(Book b)
    {
        boolean deleted = true;

        File localFile = new File(b.getBookFilePath());

        if (!b.isDirectory())
        {
            deleted = localFile.delete();

            // An epub also loses its unzipped cache directory.
            if ("epub".equals(b.getFileType())) {
                EpubIO.deleteEpubCacheDirectory(localFile);
            }

            // Stored reading data is removed even when the file delete failed. Traces, marks and
            // shortcuts are found by full path, highlights by file name only.
            DataIO.deleteReadingTracesByBookFilePath(b.getBookFilePath());
            DataIO.deleteReadingMarksByBookFilePath(b.getBookFilePath());
            DataIO.deleteShortcutByFilePath(b.getBookFilePath());
            DataIO.deleteAllHighlightsData(localFile.getName());

        } else {
            deleteRecursive(localFile);
        }

        return deleted;
    }

    /**
     * Children go first because File.delete fails on a non-empty folder, e.g. A/B/c.txt is removed
     * as c.txt, then B, then A. Failed deletes are ignored.
     */
    void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Callbacks for the action mode started from the expandable list; it uses the same
     * files_context_menu as the flat list's MultiChoiceActionMode.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.files_context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Actions run only if some group has at least one selected child. selectedFile is the
            // first child found, and rename uses it when several items are selected.
            try {
                if (expandableBooksAdpt != null) {
                    ArrayList<ExpandableBookGroup> selected = expandableBooksAdpt.getSelectedBooks();
                    boolean ok = false;
                    Book selectedFile = null;
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.get(i).getChildren().size() > 0) {
                            selectedFile = selected.get(i).getChildren().get(0);
                            ok = true;
                            break;
                        }
                    }

                    if (ok) {
                        boolean actionFinished = false;
                        switch (item.getItemId()) {
                            case R.id.file_delete:
                                deleteBooksFromGroups(selected);
                                actionFinished = true;
                                break;
                            case R.id.file_rename:
                                if (selectedFile != null)
                                    onRenameBook(selectedFile);
                                actionFinished = true;
                                break;
                            case R.id.file_move:
                                // moveBooksFromGroups copies the selection before selection mode
                                // is turned off here, so the pending move keeps its items.
                                moveBooksFromGroups(selected);
                                expandableBooksAdpt.setSelectionModeEnabled(false);
                                expandableBooksAdpt.notifyDataSetChanged();
                                actionFinished = true;
                                break;
                            default:
                                // Items this menu does not know close the mode and return false.
                                mode.finish();
                                return false;
                        }

                        if (actionFinished) {
                            mode.finish();
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception is logged, and the mode is still closed below.
                PlaLogger.appendLog(TAG, ex);
            }

            //no action was applied
            mode.finish();

            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets startFragmentActivityActionMode start a fresh mode next
            // time.
            mActionMode = null;
            if (expandableBooksAdpt != null) {
                expandableBooksAdpt.setSelectionModeEnabled(false);
                expandableBooksAdpt.notifyDataSetChanged();
            }
        }
    };


    final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Taps in the flat list open the item at the tapped position through onBookSelected.
            Book b = booksAdpt.getItem(position);
            onBookSelected(b);
        }
    };

    /**
     * Handles the flat list's modal multi-selection; the ListView reports check changes, which are
     * copied into the adapter's own selection list.
     */
    private class MultiChoiceActionMode implements AbsListView.MultiChoiceModeListener
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.files_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // The selection is copied from the adapter's own list rather than the list view's
            // checked states, and the mode is then finished before acting, which clears it.
            ArrayList<Book> selected = ((booksAdpt != null) && (booksAdpt.getSelectedBooks() != null)) ? new ArrayList<>(booksAdpt.getSelectedBooks()) : null;
            mode.finish();

            try {

                if (booksAdpt != null)
                {

                    if ((selected != null) && (selected.size()> 0))
                    {
                        switch (item.getItemId())
                        {
                            case R.id.file_delete:
                                deleteBooksFromList(selected);
                                // Clearing at once is fine because deleteBooksFromList has already
                                // copied the items for its dialog.
                                booksAdpt.clearSelectedBooks();
                                booksAdpt.notifyDataSetChanged();
                                return true;
                            case R.id.file_rename:
                                // Rename needs exactly one item; with more selected, the mode
                                // closes and nothing is renamed.
                                if (selected.size() == 1)
                                    onRenameBook(selected.get(0));
                                return true;
                            case R.id.file_move:
                                moveBooksFromList(selected);
                                booksAdpt.clearSelectedBooks();
                                booksAdpt.notifyDataSetChanged();
                                return true;
                            default:
                                return false;
                        }
                    }
                }

            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            if (booksAdpt != null)
            {
                // Leaving the mode by any route empties the adapter's selection and redraws the
                // rows.
                booksAdpt.clearSelectedBooks();
                booksAdpt.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
        {
            // Newly checked items are added and unchecked ones removed; release folders are read only and can't be selected
            if (checked)
            {
                if (booksAdpt != null)
                {
                    Book b = booksAdpt.getItem(position);
                    if (b.isDirectory())
                    {
                        if (!b.getBookFilePath().equals(yWFolder.getPath()) && !b.getBookFilePath().equals(yGFolder.getPath()) && !b.getBookFilePath().equals(yKmFolder.getPath()))
                        {
                            booksAdpt.addToSelectedBooks(b);
                            booksAdpt.notifyDataSetChanged();
                        } else {
                            Toast.makeText(PlandroidApp.getContext(), "Read only folder", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        booksAdpt.addToSelectedBooks(b);
                        booksAdpt.notifyDataSetChanged();
                    }
                }
            } else if (booksAdpt != null) {
                // Unchecking removes the book at that position from the adapter's selection; a
                // book that was never added, such as a refused release folder, changes nothing.
                booksAdpt.getSelectedBooks().remove(booksAdpt.getItem(position));
                booksAdpt.notifyDataSetChanged();
            }
        }
    }


    /**
     * Handles two kinds of result: a destination folder for a pending move, and a file picked for
     * import under one of DialogsLoader's import request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OPEN_FILEFOLDER_PICKER_DIALOG)
        {
            if (resultCode == FragmentActivity.RESULT_OK) {
                String s = data.getStringExtra("directoryPath");
                URI uri;
                try {
                    // The path is percent-encoded except for slashes before parsing, and getPath
                    // decodes it again, e.g. "/x/My Books" becomes "/x/My%20Books" and then "/x/My
                    // Books".
                    s = Uri.encode(s, "/");
                    uri = new URI(s);

                } catch (URISyntaxException ex) {
                    Toast.makeText(PlandroidApp.getContext(), ex.toString(), Toast.LENGTH_LONG).show();
                    return;
                }

                // File drops the trailing separator, so chosenDir still equals a File built from
                // the same path without it.
                File chosenDir = new File(uri.getPath() + "/");
                if (currentBooksDir == null)
                    currentBooksDir = myBooksDir;

                if (chosenDir.exists()) {

                    // Choosing the folder already shown does nothing, and the pending selection is
                    // kept.
                    if (!chosenDir.equals(currentBooksDir))
                    {
                        // The release folders are rebuilt here exactly as in onCreate before the
                        // comparison.
                        yWFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.yw_directoryname));
                        yGFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.yg_directoryname));
                        yKmFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.ykm_directoryname));

                        //the chosen folder must not be a read only release folder
                        if (!chosenDir.equals(yWFolder) && !chosenDir.equals(yGFolder) && !chosenDir.equals(yKmFolder))
                        {
                            try {

                                boolean moveStatus;

                                //books to move come either from the linear list or from the groups of the expandable list
                                if ((booksToMoveFromList != null) && (booksToMoveFromList.size() > 0))
                                {
                                    // A list move stops at the first failure, e.g. with two books
                                    // where the first fails, the second is not tried, the
                                    // selection is kept and the folder is not reloaded.
                                    moveStatus = true;
                                    for (Book b : booksToMoveFromList)
                                    {
                                        if (moveStatus)
                                            moveStatus = moveBook(b, chosenDir);
                                    }

                                    if (moveStatus)
                                    {
                                        currentBooksDir = chosenDir;
                                        selectedBook = null;
                                        booksToMoveFromList = null;

                                        //need to reload the book list to ensure options as filtered views or list display as all is kept consistent
                                        loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);
                                    }

                                } else if (booksToMoveFromGroups != null)
                                {
                                    //selected books were sent by groups
                                    for (int i = 0; i < booksToMoveFromGroups.size(); i++)
                                    {
                                        // Group moves ignore each result; the selection is always
                                        // cleared and the destination shown afterwards.
                                        ExpandableBookGroup g = booksToMoveFromGroups.get(i);
                                        for (Book b : g.getChildren())
                                        {
                                            moveBook(b, chosenDir);
                                        }
                                    }

                                    selectedBook = null;
                                    booksToMoveFromGroups = null;
                                    currentBooksDir = chosenDir;

                                    //need to reload the book list to ensure options as filtered views or list display as all is kept consistent
                                    loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);
                                }

                            } catch (Exception ex) {
                                Toast.makeText(PlandroidApp.getContext(), ex.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(PlandroidApp.getContext(), getString(R.string.dir_notexist) + chosenDir.getPath(), Toast.LENGTH_LONG).show();
                }
            }
        } else if ((requestCode == DialogsLoader.IMPORT_GENERIC_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_EPUB_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_PDF_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_GENERIC_PLAX_INTENT_CALLED) ||
                (requestCode == DialogsLoader.IMPORT_GENERIC_PLAB_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_GENERIC_PLAR_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_GENERIC_PLAI_INTENT_CALLED)
                ||  (requestCode == DialogsLoader.IMPORT_GENERIC_KITKAT_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_EPUB_KITKAT_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_PDF_KITKAT_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_GENERIC_PLAX_KITKAT_INTENT_CALLED) ||
                (requestCode == DialogsLoader.IMPORT_GENERIC_PLAB_KITKAT_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_GENERIC_PLAR_KITKAT_INTENT_CALLED) || (requestCode == DialogsLoader.IMPORT_GENERIC_PLAI_KITKAT_INTENT_CALLED))
        {
            // Without an intent there is no URI to import.
            if (data == null)
                return;

            if (resultCode == FragmentActivity.RESULT_OK)
            {
                Uri uri = data.getData();

                PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "User required to open remote file with uri = " + uri.toString());

                // Any value other than "unsupported" goes on: "cloud" is copied through the
                // content resolver, and other values need a local path resolved from the URI
                // scheme.
                String fileSupportedByPla = FileIO.isFileSupportedByPla(PlandroidApp.getContext(), uri);

                if (!"unsupported".equals(fileSupportedByPla)) {

                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "PLA support check was: Ok " + fileSupportedByPla + " is supported");

                    //resolve a local path for the uri; remote files are downloaded first
                    String path = null;
                    if ("file".equals(uri.getScheme())) {
                        path = uri.getPath();
                    } else if ("content".equals(uri.getScheme())) {
                        path = FileIO.getFilePathForContentUri(getActivity(), uri);
                    } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                        //should be unsupported but this can't be determined before downloading the file first
                        String[] segments = data.getData().getLastPathSegment().split("\\.");
                        // Only names with exactly one dot are downloaded, e.g. book.epub splits
                        // into book and epub and gives the name temp_<millis>_book. Other names
                        // are dropped, and either way this method returns without importing
                        // anything itself.
                        if (segments.length == 2) {
                            String filePath = "temp_" + System.currentTimeMillis() + "_" + segments[0];
                            File f = new File(filePath);
                            DownloadHelper.startDownloadingItemWithManager(getActivity(), uri.toString(), f.getPath(), "targetDefaultAppCacheDirectory");
                        }
                        return;
                    }

                    if ("cloud".equals(fileSupportedByPla)) {
                        //the extension is given by the request code
                        String ext = null;
                        if (requestCode == DialogsLoader.IMPORT_EPUB_INTENT_CALLED) {
                            ext = "epub";
                        } else if (requestCode == DialogsLoader.IMPORT_PDF_INTENT_CALLED) {
                            ext = "pdf";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAX_INTENT_CALLED) {
                            ext = "plax";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAB_INTENT_CALLED) {
                            ext = "plab";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAR_INTENT_CALLED) {
                            ext = "plar";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAI_INTENT_CALLED) {
                            ext = "plai";
                        } else if (requestCode == DialogsLoader.IMPORT_EPUB_KITKAT_INTENT_CALLED) {
                            ext = "epub";
                        } else if (requestCode == DialogsLoader.IMPORT_PDF_KITKAT_INTENT_CALLED) {
                            ext = "pdf";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAX_KITKAT_INTENT_CALLED) {
                            ext = "plax";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAB_KITKAT_INTENT_CALLED) {
                            ext = "plab";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAR_KITKAT_INTENT_CALLED) {
                            ext = "plar";
                        } else if (requestCode == DialogsLoader.IMPORT_GENERIC_PLAI_KITKAT_INTENT_CALLED) {
                            ext = "plai";
                        }

                        // The two generic request codes set no extension, so a cloud file picked
                        // through them is reported as unsupported.
                        if (ext == null) {
                            Toast.makeText(PlandroidApp.getContext(), R.string.unsupported_file_format, Toast.LENGTH_SHORT).show();
                        } else {
                            //copy the content into a cache file and then finalize the import
                            try {

                                // The cache file is named from the current time and the extension,
                                // e.g. imported_file_<millis>.pdf, and the target location is
                                // worked out before the copy.
                                File newFile = new File(FileIO.getDefaultCacheDirectory(), "imported_file_" + Calendar.getInstance().getTimeInMillis() + "." + ext);
                                File targetFile = IntentReceiver.calculateTargetLocationFilePath(newFile, null, ext);
                                // The try-with-resources closes both streams before
                                // finalizeImportDocumentTreatment reads the cache file.
                                try (InputStream in = PlandroidApp.getContext().getContentResolver().openInputStream(uri);
                                     FileOutputStream out = new FileOutputStream(newFile)) {
                                    IOUtils.copy(in, out);
                                }
                                IntentReceiver.finalizeImportDocumentTreatment(newFile, targetFile, getActivity());

                            } catch (Exception ex) {
                                // Failures here are logged only, with no message to the user.
                                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", ex.toString());
                            }
                        }
                    } else if (path != null) {
                        File f = new File(path);
                        // An existing local file is sorted by extension: plax, epub and pdf are
                        // copied into the folder on screen, the other known kinds go to
                        // IntentReceiver, and any other extension does nothing.
                        if (f.exists()) {
                            String name = f.getName();
                            if (name.endsWith(".plab")) {
                                //delegate plab import to IntentReceiver
                                IntentReceiver.treatPlabReceivedFile(MainBookSelectorFragment.this.getActivity(), f);

                            } else if (name.endsWith(".plar")) {
                                //delegate plar import to IntentReceiver
                                IntentReceiver.treatPlarReceivedFile(MainBookSelectorFragment.this.getActivity(), f);

                            } else if (name.endsWith(".plax")) {
                                // Imports go into the folder on screen, or into the root when none
                                // has been entered.
                                if (currentBooksDir == null)
                                    currentBooksDir = myBooksDir;

                                addExternalFileDialogConfirmed(f, currentBooksDir, "plax");

                            } else if (name.endsWith(".plad")) {
                                //delegate plad import to IntentReceiver
                                IntentReceiver.treatPladReceivedFile(MainBookSelectorFragment.this.getActivity(), f);

                            } else if (name.endsWith(".plai")) {
                                //delegate plai import to IntentReceiver
                                IntentReceiver.treatPlaiReceivedFile(MainBookSelectorFragment.this.getActivity(), f);

                            } else if (name.endsWith(".epub")) {
                                if (currentBooksDir == null)
                                    currentBooksDir = myBooksDir;

                                addExternalFileDialogConfirmed(f, currentBooksDir, "epub");

                            } else if (name.endsWith(".pdf")) {
                                if (currentBooksDir == null)
                                    currentBooksDir = myBooksDir;

                                addExternalFileDialogConfirmed(f, currentBooksDir, "pdf");

                            }
                        } else {
                            Toast.makeText(PlandroidApp.getContext(), R.string.file_not_exists_anymore, Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(PlandroidApp.getContext(), R.string.unsupported_file_format, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Copies f into targetFolder under the same name, deletes the source after a good copy, and
     * shows the target folder. If a file of that name is already there, the overwrite question
     * goes to DialogsLoader and nothing is copied here.
     */
    public void addExternalFileDialogConfirmed(File f, File targetFolder, String fileKind)
    {
        try
        {
            //we have to check that file does not exist before doing the copy operation
            File newFile = new File(targetFolder, f.getName());
            if (!newFile.exists())
            {
                File folderToDelete = f.getParentFile();
                // The parent is taken before f is deleted so it can be tested as a temporary
                // folder below.
                boolean copyStatus = FileIO.copyfile(f, newFile);

                //if no error, then delete the source file and its dir if it is a temp part
                if (copyStatus)
                    f.delete();

                // E.g. a source cache/temp_123_book/book.epub is copied, its parent lies in the
                // cache and starts with temp_, so that folder is removed; a file picked from any
                // other folder leaves its folder in place.
                String cachePathPart = FileIO.getDefaultCacheDirectory().getPath();
                // Only a source folder inside the cache directory whose name starts with "temp_"
                // is deleted, together with the file, once the copy succeeded. The "temp_" prefix
                // matches the names given to http downloads above.
                if (copyStatus && folderToDelete.getPath().contains(cachePathPart) && folderToDelete.getName().startsWith("temp_"))
                {
                    f.delete();
                    FileIO.deleteDirectory(folderToDelete);
                }

                //reload the list of books of the target folder
                currentBooksDir = newFile.getParentFile();
                // The folder of the new file is shown, which may differ from the one on screen
                // before the import.
                loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);

            } else {

                String actLang = getResources().getConfiguration().locale.getLanguage();
                // The current locale's language goes to the overwrite dialog together with the
                // kind of file.
                DialogsLoader.askUserToOverwriteExistingFile(f, newFile, getActivity(), fileKind, actLang);
            }

        } catch (IOException ex) {
            // A copy error is logged and shown in a toast, and the list is not reloaded.
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", ex.toString());
            Toast.makeText(PlandroidApp.getContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the folder that holds newFile with the current filter and mode; the file itself is not
     * opened.
     */
    public void openAddedFileAfterOverwriting(File newFile, String fileKind)
    {
        //reload the list of books of the folder holding the added file
        currentBooksDir = newFile.getParentFile();
        loadCurrentListOfBooks(currentBooksDir, filesFilter, displayMode);
    }
}
