/*
 * Lets the user browse the documents of one publication category inside the app's storage-access
 * tree, open them, and delete, move or create folders. onCreate resolves the starting folder from
 * the "selectedPubCode" argument plus preferences. Each listing request goes through
 * AsyncLoadHelper, and its result comes back in continueLoadingFragment, which fills either a flat
 * ListView or a grouped ExpandableListView depending on displayMode. Selections made in the two
 * action modes feed the delete dialogs, or are copied into docsToMoveFromList/docsToMoveFromGroups
 * until the folder picker answers in onActivityResult. currentDirDocument is the shared navigation
 * cursor: opening a folder, moving, creating a folder and pressing back all change it and reload
 * the listing.
 */
package dranerel.plandroid.features.pubs.pubselectors.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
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
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import dranerel.plandroid.IntentHelper;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncFriendlyFragment;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.asyncLoaders.DocumentsSelectorLoadResult;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.DirectoryPickerDialogActivity;
import dranerel.plandroid.dialogs.NewFolderDocDialogFragment;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableDocumentGroup;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;
import dranerel.plandroid.features.pubs.pubselectors.activities.ReleasesSelectorActivity;
import dranerel.plandroid.features.pubs.pubselectors.adapters.DocumentsAdapter;
import dranerel.plandroid.features.pubs.pubselectors.adapters.DocumentsExpandableListAdapter;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;

/**
 * Fragment that also receives child tap and long-press callbacks from
 * DocumentsExpandableListAdapter, so the expandable list's selection logic lives here rather than
 * in the adapter.
 */
public class MainDocumentSelectorFragment extends AsyncFriendlyFragment implements DocumentsExpandableListAdapter.OnChildInteractionsListener {
    /**
     * Request code for DirectoryPickerDialogActivity; onActivityResult only acts on results
     * carrying this code together with RESULT_OK.
     */
    static final int OPEN_DOCFOLDER_PICKER_DIALOG = 8;
    public static final String TAG = MainDocumentSelectorFragment.class.getSimpleName();
    /**
     * Folder whose contents are listed. It stays null when onCreate cannot resolve the category
     * folder, in which case onBackPressed finishes the activity straight away.
     */
    Document currentDirDocument;
    /**
     * Filled only in linear mode by continueLoadingFragment; onOptionsItemSelected requires it to
     * be non-null before handling the linear menu items.
     */
    ArrayList<Document> docsList = null;
    /**
     * Root folder of the selected category, fixed in onCreate; back navigation stops climbing once
     * the current folder's short name matches this one's.
     */
    Document defaultDirDocument;
    /**
     * The last tapped document. aDocWasSelected turns true only when it is a file, and
     * onBackPressed then returns it to the host activity as the "selectedDoc" extra with
     * RESULT_OK.
     */
    Document selectedDoc;
    boolean aDocWasSelected;
    /**
     * Written on entry to moveDocument and by the overwrite dialog's buttons; its value is what
     * moveDocument returns.
     */
    boolean moveItemResult = true;
    /**
     * Holds either an ordering ("allByName", "allByType") or a type filter ("epub", "plax",
     * "pdf"). It is passed unchanged to every listing request.
     */
    String filesFilter = null;
    /**
     * Either "expandable" or "linear", fixed in onCreate; it decides which layout onCreateView
     * inflates and which branch continueLoadingFragment takes.
     */
    String displayMode;
    ArrayList<PublicationItem> pubsList = null;
    /**
     * Three folders under the app directory that are only compared by name. Matching folders
     * cannot be selected ("Read only folder"), cannot be move destinations, and when opened from
     * their parent they launch ReleasesSelectorActivity instead of being listed.
     */
    File yWFolder;
    File yGFolder;
    File yKmFolder;
    /**
     * Tree URI that every document URI in this fragment is rebuilt against with
     * buildDocumentUriUsingTree.
     */
    private Uri externalDirUriTree;
    String selectedPubCode;
    ListView myDocsList;
    ExpandableListView myExpandableDocsList;
    /**
     * Filled in expandable mode. The group delete dialog removes successfully deleted children
     * from it by group index.
     */
    ArrayList<ExpandableDocumentGroup> documentGroups;
    DocumentsAdapter docsAdpt;
    DocumentsExpandableListAdapter expandableDocsAdpt;
    /**
     * Set only by startFragmentActivityActionMode and cleared in onDestroyActionMode, so at most
     * one contextual bar is started for the expandable list at a time.
     */
    ActionMode mActionMode;

    /**
     * The pub code goes into the fragment arguments so it is still there after the fragment is
     * recreated; onCreate reads it back under the same "selectedPubCode" key.
     */
    public static MainDocumentSelectorFragment newInstance(String aPubCode) {
        MainDocumentSelectorFragment fragment = new MainDocumentSelectorFragment();
        Bundle args = new Bundle();

        args.putString("selectedPubCode", aPubCode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before anything else because every DocumentFile lookup and URI rebuild below
        // depends on this tree URI.
        externalDirUriTree = DocumentFileIO.getMyAppExternalDirectoryTreeUri();

        selectedPubCode = getArguments().getString("selectedPubCode");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        // The "filesFilterslist" preference wins unless it is "all"; in that case the saved
        // "filesOrder" ordering is used. For example, "all" with a saved "allByName" gives
        // "allByName", and with nothing saved either, filesFilter ends as "allByType".
        filesFilter = prefs.getString("filesFilterslist", "all");
        if ("all".equals(filesFilter)) {
            filesFilter = prefs.getString("filesOrder", "allByType");
        }
        // The preference defaults to true, so the grouped expandable view is used unless the user
        // has turned it off.
        boolean isFilteredViewEnabled = prefs.getBoolean("isFilteredViewEnabled", true);
        if (isFilteredViewEnabled) {
            displayMode = "expandable";
        }else{
            displayMode = "linear";
        }

        // Only the names of these File objects, and the names of their parents, are used later;
        // nothing is read from these paths.
        yWFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.yw_directoryname));
        yGFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.yg_directoryname));
        yKmFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.ykm_directoryname));

        // The language code of the current locale picks the subfolder inside the app directory of
        // the tree, for example "en" under an English locale.
        String lang = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();

        // The lookup goes tree root, then the folder named like the app directory, then the
        // language folder, then the category folder. Any missing level leaves currentDirDocument
        // and defaultDirDocument null.
        DocumentFile treeRootDir = DocumentFile.fromTreeUri(getContext(), externalDirUriTree);
        DocumentFile publicationsDir = treeRootDir.findFile(FileIO.getMyAppDirectory().getName());

        if(publicationsDir != null && publicationsDir.isDirectory()) {

            DocumentFile langDir = publicationsDir.findFile(lang);

            if(langDir != null && langDir.isDirectory()) {

                File dirToAccess = null;
                // Each pub code maps to a directory-name string resource, and only the resulting
                // File's name is used for findFile. An unknown code leaves dirToAccess null, so no
                // default folder is set.
                if (selectedPubCode.equals("books")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.books_directoryname));
                } else if (selectedPubCode.equals("bibles")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.bibles_directoryname));
                } else if (selectedPubCode.equals("watchtowers")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.w_directoryname));
                } else if (selectedPubCode.equals("awakes")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.g_directoryname));
                } else if (selectedPubCode.equals("workbooks")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.workbooks_directoryname));
                } else if (selectedPubCode.equals("kms")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.km_directoryname));
                } else if (selectedPubCode.equals("yearbooks")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.yearbooks_directoryname));
                } else if (selectedPubCode.equals("booklets")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.booklets_directoryname));
                } else if (selectedPubCode.equals("brochures")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.brochures_directoryname));
                } else if (selectedPubCode.equals("currentyear")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.currentyear_directoryname));
                } else if (selectedPubCode.equals("psmaterials")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.psmaterials_directoryname));
                } else if (selectedPubCode.equals("ministryhelp")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.ministryhelp_directoryname));
                } else if (selectedPubCode.equals("tracts")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.tracts_directoryname));
                } else if (selectedPubCode.equals("downloads")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.downloads_directoryname));
                } else if (selectedPubCode.equals("epub-downloads")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.epub_downloads_directoryname));
                } else if (selectedPubCode.equals("pdf-downloads")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.pdf_downloads_directoryname));
                } else if (selectedPubCode.equals("music-downloads")) {
                    dirToAccess = new File(FileIO.getMyAppDirectory(), getString(R.string.music_downloads_directoryname));
                }

                if (dirToAccess != null) {

                    // The language folder's document ID is re-expressed as a document URI under
                    // externalDirUriTree, the same way onNewFolderDocCreated builds URIs for new
                    // folders.
                    String docUriID = DocumentsContract.getDocumentId(langDir.getUri());
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(externalDirUriTree, docUriID);

                    // The language folder is created with a null parent, so the parent chain that
                    // onBackPressed walks ends at it.
                    Document includingFolderDocument = new Document(docUriID, langDir.getName(), docUri, null);

                    DocumentFile curDirDoc = langDir.findFile(dirToAccess.getName());

                    if (curDirDoc != null && curDirDoc.exists()) {

                        // A category entry that exists but is a file is ignored, leaving both
                        // folder fields null.
                        if (curDirDoc.isDirectory()) {

                            String directoryDocID = DocumentsContract.getDocumentId(curDirDoc.getUri());

                            Uri directoryUri = DocumentsContract.buildDocumentUriUsingTree(externalDirUriTree, directoryDocID);

                            defaultDirDocument = new Document(directoryDocID, curDirDoc.getName(), directoryUri, includingFolderDocument);
                            // Navigation starts at the category root; both fields point to the
                            // same Document object until the user moves elsewhere.
                            currentDirDocument = defaultDirDocument;
                        }
                    }
                }
			}
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first listing is requested once the activity exists. currentDirDocument may still be
        // null here, and the result arrives later in continueLoadingFragment.
        loadCurrentListOfDocuments(currentDirDocument, filesFilter, displayMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filestypes_menu, menu);
        boolean isFilteredViewEnabled = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext()).getBoolean("isFilteredViewEnabled", true);
        if(isFilteredViewEnabled) {
            // In expandable mode the second item of filestypes_menu is hidden;
            // onOptionsItemSelected only handles new_folder in that mode anyway.
            menu.getItem(1).setVisible(false);
        }
    }

    private void loadCurrentListOfDocuments(Document currentDirDocument, String aFilesFilter, String displayMode) {
        // The load is asynchronous: the result is delivered to this fragment through
        // continueLoadingFragment rather than returned here.
        AsyncLoadHelper.loadSelectorDocumentsListAsync(this,currentDirDocument, aFilesFilter, displayMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {

        // Indicate that this fragment would like to influence the set of actions in the ActionBar.
        setHasOptionsMenu(true);

        View rootView;

        // The inflated layout must match displayMode, since continueLoadingFragment only touches
        // myDocsList in linear mode and myExpandableDocsList otherwise; the unused view field
        // stays null.
        if (displayMode.equals("linear")) {
            rootView = inflater.inflate(R.layout.list_documents_layout, containerView, false);
            myDocsList = rootView.findViewById(R.id.BooksListView);
        }else{
            rootView = inflater.inflate(R.layout.list_exp_documents_ly, containerView, false);
            myExpandableDocsList = rootView.findViewById(R.id.lvExpandable);
        }

        return rootView;
    }

    /**
     * Starts the contextual bar for the expandable list; a call while a bar is already active does
     * nothing.
     */
    public void startFragmentActivityActionMode() {
        if (mActionMode == null) {
            // Start the CAB using mActionModeCallback
            mActionMode = getActivity().startActionMode(mActionModeCallback);
        }
    }

    /**
     * Pending move sources, kept between opening the folder picker and its answer in
     * onActivityResult. The list copy is checked first and cleared only when every move succeeded;
     * the groups copy is cleared after its pass.
     */
    private ArrayList<Document> docsToMoveFromList;
    private ArrayList<ExpandableDocumentGroup> docsToMoveFromGroups;

    /**
     * Contextual bar for the expandable list; its actions work on the adapter's selection, which
     * onChildClicked and onChildLongClicked maintain.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startFragmentActivityActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.files_context_menu, menu);
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Nothing happens unless some selected group has at least one child; otherwise the
            // mode is finished below and false is returned.
            try {
                if (expandableDocsAdpt != null) {

                    ArrayList<ExpandableDocumentGroup> selectedItems = expandableDocsAdpt.getSelectedItems();

                    Document doc = null;
                    boolean hasDocument = false;
                    // Finds the first child of the first non-empty group; for groups with 0, 2 and
                    // 1 children, doc becomes the first child of the second group and is used only
                    // for rename.
                    for(int i=0;i<selectedItems.size();i++){
                        if(selectedItems.get(i).getChildren().size()>0){
                            hasDocument = true;
                            doc = selectedItems.get(i).getChildren().get(0);
                            break;
                        }
                    }

                    if(hasDocument) {
                        switch (item.getItemId()) {
                            case R.id.file_delete:
                                // This only shows the confirmation dialog; the mode is finished
                                // right after, before the user answers, and the dialog works on
                                // its own copy of the groups.
                                deleteDocumentsFromGroups(selectedItems);
                                break;
                            case R.id.file_move:

                                moveDocumentsFromGroups(selectedItems);

                                // Selection mode is switched off only after
                                // moveDocumentsFromGroups has copied the groups, so the pending
                                // move keeps its documents.
                                expandableDocsAdpt.setSelectionModeEnabled(false);
                                expandableDocsAdpt.notifyDataSetChanged();
                                break;
                            case R.id.file_rename:
                                if(doc!=null) {
                                    onRenameDocument(doc);
                                }
                                break;
                            default:
                                // Unknown items close the bar and report the click as not handled.
                                mode.finish();
                                return false;
                        }

                        mode.finish();
                        return true;
                    }
                }
            } catch (Exception ex) {
                // Exceptions are logged and then fall through to finishing the mode with a false
                // result.
                PlaLogger.appendLog(TAG, ex);
            }

            mode.finish();
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets startFragmentActivityActionMode open a new bar later;
            // turning selection mode off and notifying redraws the rows without selection marks.
            mActionMode = null;
            if(expandableDocsAdpt!=null) {
                expandableDocsAdpt.setSelectionModeEnabled(false);
                expandableDocsAdpt.notifyDataSetChanged();
            }
        }

        // Returning false tells the framework the menu was not changed.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

    };

    @Override
    public void onChildClicked(int groupPosition, int childPosition) {

        // Looks up the tapped document first, because both the selection branch and the open
        // branch need it.
        Document doc = (Document) expandableDocsAdpt.getChild(groupPosition, childPosition);

        // In selection mode a tap toggles the document in its group's selection; outside selection
        // mode the tap opens it through onDocumentSelected.
        if(expandableDocsAdpt.isSelectionModeEnabled()){

            if (doc.isDirectory()) {
                // The match is by short file name only, so any folder anywhere with one of these
                // three names is refused.
                if (doc.getBookShortFileName().equals(yWFolder.getName()) || doc.getBookShortFileName().equals(yGFolder.getName()) || doc.getBookShortFileName().equals(yKmFolder.getName()) ) {
                    Toast.makeText(PlandroidApp.getContext(), "Read only folder", Toast.LENGTH_SHORT).show();
                }else {
                    if (expandableDocsAdpt.getIsAlreadySelected(groupPosition, doc)) {
                        expandableDocsAdpt.removeFromSelectedDocs(groupPosition, doc);
                    } else {
                        expandableDocsAdpt.addToSelectedDocs(groupPosition, doc);
                    }

                    expandableDocsAdpt.notifyDataSetChanged();
                }

            } else {
                if (expandableDocsAdpt.getIsAlreadySelected(groupPosition, doc)) {
                    expandableDocsAdpt.removeFromSelectedDocs(groupPosition, doc);
                } else {
                    expandableDocsAdpt.addToSelectedDocs(groupPosition, doc);
                }
                expandableDocsAdpt.notifyDataSetChanged();
            }

            // Once the last selection is removed, selection mode ends and the bar is closed, which
            // also runs onDestroyActionMode.
            if(expandableDocsAdpt.getSelectedItems().size()==0){
                expandableDocsAdpt.setSelectionModeEnabled(false);
                if(mActionMode!=null) {
                    mActionMode.finish();
                }
            }
        } else {
            onDocumentSelected(doc);
        }
    }

    @Override
    public void onChildLongClicked(int groupPosition, int childPosition) {

        // A long press replaces the whole selection with this one document unless it is already
        // selected, in which case nothing changes; it does not itself start the contextual bar.
        Document doc = (Document) expandableDocsAdpt.getChild(groupPosition, childPosition);

        if (doc.isDirectory()) {
            // The same three folder names as in onChildClicked are refused here.
            if (doc.getBookShortFileName().equals(yWFolder.getName()) || doc.getBookShortFileName().equals(yGFolder.getName()) || doc.getBookShortFileName().equals(yKmFolder.getName())
                    ) {
                Toast.makeText(PlandroidApp.getContext(), "Read only folder", Toast.LENGTH_SHORT).show();
            }else{
                if (!expandableDocsAdpt.getIsAlreadySelected(groupPosition, doc)) {
                    expandableDocsAdpt.clearSelectedDocs();
                    expandableDocsAdpt.addToSelectedDocs(groupPosition, doc);

                    expandableDocsAdpt.notifyDataSetChanged();
                }
            }

        } else {
            if (!expandableDocsAdpt.getIsAlreadySelected(groupPosition, doc)) {
                expandableDocsAdpt.clearSelectedDocs();
                expandableDocsAdpt.addToSelectedDocs(groupPosition, doc);

                expandableDocsAdpt.notifyDataSetChanged();
            }
        }
    }

    /**
     * Listener for the linear ListView in CHOICE_MODE_MULTIPLE_MODAL; it mirrors checked rows into
     * the adapter's own selected-documents list, which the actions then use.
     */
    private class MultiChoiceActionMode implements AbsListView.MultiChoiceModeListener {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (docsAdpt != null) {
                // A new bar starts from an empty adapter selection so picks from an earlier bar do
                // not carry over.
                docsAdpt.clearSelectedDocs();
            }
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.files_context_menu, menu);
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The bar is finished before acting; the selection is read afterwards from the
            // adapter, and onDestroyActionMode below leaves that list untouched.
            mode.finish();
            try {
                if (docsAdpt != null) {

                    ArrayList<Document> selectedDocs = docsAdpt.getSelectedDocs();

                    // A null or empty selection skips every action and ends with false.
                    if (selectedDocs != null && selectedDocs.size() > 0) {
                        switch (item.getItemId()) {
                            case R.id.file_delete:
                                deleteDocumentsFromList(selectedDocs);
                                docsAdpt.clearSelectedDocs();
                                docsAdpt.notifyDataSetChanged();
                                return true;
                            case R.id.file_move:
                                // The selection is copied into docsToMoveFromList before it is
                                // cleared here, so the pending move keeps its documents.
                                moveBooksFromList(selectedDocs);
                                docsAdpt.clearSelectedDocs();
                                docsAdpt.notifyDataSetChanged();
                                return true;
                            case R.id.file_rename:
                                // Rename is only passed on when exactly one document is selected.
                                if (selectedDocs.size() == 1) {
                                    onRenameDocument(selectedDocs.get(0));
                                }
                                return true;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                PlaLogger.appendLog(TAG, ex);
            }

            // Reached for an empty selection, an unknown item or a logged exception.
            return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * Checking an item adds it to the adapter's selection. Unchecking removes it.
         */
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // Checking adds the row's document to the adapter selection unless it is one of the
            // three guarded folders, which only shows a toast.
            if (checked && docsAdpt != null) {

                Document doc = docsAdpt.getItem(position);

                if (doc.isDirectory()) {
                    if (doc.getBookShortFileName().equals(yWFolder.getName()) || doc.getBookShortFileName().equals(yGFolder.getName()) || doc.getBookShortFileName().equals(yKmFolder.getName())
                    ) {
                        Toast.makeText(PlandroidApp.getContext(), "Read only folder", Toast.LENGTH_SHORT).show();
                    } else {
                        docsAdpt.addToSelectedDocs(doc);

                        docsAdpt.notifyDataSetChanged();
                    }
                } else {
                    docsAdpt.addToSelectedDocs(doc);

                    docsAdpt.notifyDataSetChanged();
                }

            } else if (docsAdpt != null) {

                // Unchecking removes the row's document by equality; if it was never added, the
                // list stays as it is.
                docsAdpt.getSelectedDocs().remove(docsAdpt.getItem(position));
                docsAdpt.notifyDataSetChanged();
            }

        }

    }

    /**
     * Taps on linear rows open the tapped document, or descend into it if it is a folder.
     */
    final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            onDocumentSelected(docsAdpt.getItem(position));
        }
    };

    /**
     * Creates a folder at the root document of the given tree, not in the current folder. The
     * outcome is logged and shown as a toast; exceptions are only logged.
     */
    void createDirectory(Uri rootDirUri, String aDirectoryName) {

        ContentResolver contentResolver = getActivity().getContentResolver();
        String rootDirDocumentID = DocumentsContract.getTreeDocumentId(rootDirUri);
        // The root document ID from the tree URI is turned into a document URI, which
        // createDocument needs as the parent.
        Uri documentsTreeUri = DocumentsContract.buildDocumentUriUsingTree(rootDirUri, rootDirDocumentID);

        try {
            Uri directoryUri = DocumentsContract.createDocument(contentResolver, documentsTreeUri, DocumentsContract.Document.MIME_TYPE_DIR, aDirectoryName);

            if (directoryUri != null) {

                PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Created directory : " + aDirectoryName + ", Document Uri : " + documentsTreeUri + ", Created directory Uri : " + directoryUri);
                Toast.makeText(getActivity(), String.format("Created a directory [%s]", aDirectoryName), Toast.LENGTH_SHORT).show();

            } else {
                PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Failed to create a directory : " + aDirectoryName + ", Uri " + documentsTreeUri);
                Toast.makeText(getActivity(), String.format("Failed to created a directory [%s] : ", aDirectoryName), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            PlaLogger.appendLog("<p class='exceptionMsg'>", ex);
        }
    }

    /**
     * Receives the loader's result. Anything other than a successful DocumentsSelectorLoadResult
     * leaves the views unchanged. Each call builds a new adapter that replaces the previous one.
     */
    public void continueLoadingFragment(Object loadResultObj) {

        if (loadResultObj instanceof DocumentsSelectorLoadResult) {
            DocumentsSelectorLoadResult loadResult = (DocumentsSelectorLoadResult) loadResultObj;
            if (loadResult.succeded()) {
                if (displayMode.equals("linear")) {
                    docsList = loadResult.getDocsList();

                    docsAdpt = new DocumentsAdapter(getActivity(), R.layout.listrow_book, docsList);

                    // A null list clears the ListView and attaches no listeners.
                    if (docsList == null) {
                        myDocsList.setAdapter(null);
                    } else {
                        myDocsList.setAdapter(docsAdpt);
                        myDocsList.setOnItemClickListener(listener);
                        // With this choice mode a long press starts MultiChoiceActionMode and each
                        // check calls onItemCheckedStateChanged.
                        myDocsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                        myDocsList.setMultiChoiceModeListener(new MultiChoiceActionMode());
                        registerForContextMenu(myDocsList);
                    }
                } else {
                    documentGroups = loadResult.getDocsGroups();

                    // The adapter is built before the null check and dropped when there are no
                    // groups, so code that checks expandableDocsAdpt for null then skips its
                    // actions.
                    expandableDocsAdpt = new DocumentsExpandableListAdapter(this, getActivity(), documentGroups);

                    if (documentGroups == null) {
                        expandableDocsAdpt = null;
                        myExpandableDocsList.setAdapter((ExpandableListAdapter) null);
                    } else {
                        myExpandableDocsList.setAdapter(expandableDocsAdpt);

                        // A single group is expanded automatically; with more groups all start
                        // collapsed.
                        if(expandableDocsAdpt.getGroupCount()==1){
                            myExpandableDocsList.expandGroup(0);
                        }

                        registerForContextMenu(myExpandableDocsList);
                    }

                }
            }
        }

    }

    /**
     * Files are dispatched on getFileType and mark aDocWasSelected. Folders either become the new
     * current folder, or, for the three named folders reached from their parent, open
     * ReleasesSelectorActivity.
     */
    public void onDocumentSelected(Document selectedDoc) {
        this.selectedDoc = selectedDoc;

        if (!this.selectedDoc.isDirectory()) {
            aDocWasSelected = true;

            if(this.selectedDoc.getFileType().equals("epub")){

                try {
                    // An epub's content is first copied into a local temp file named after the
                    // document's short name. A failed copy is only logged, and the reader is still
                    // started.
                    FileIO.saveInputStreamToFile(getActivity().getContentResolver().openInputStream(this.selectedDoc.getDocumentUri()),  FileIO.createEmptyLocalTempFile(this.selectedDoc.getBookShortFileName()));
                }catch(IOException ex) {
                    PlaLogger.appendLog(TAG, ex);
                }

                Intent contentReaderIntent = new Intent(getActivity(), EpubBooksReaderActivity.class);

                contentReaderIntent.putExtra("selectedDoc", selectedDoc);
                startActivity(contentReaderIntent);

            }else if(this.selectedDoc.getFileType().equals("plax")) {
                // A plax file is read with its stored data size and index position, and its
                // chapter list is parsed into selectedDoc before the document is handed to the
                // reader.
                try (InputStream contentReaderStream = getActivity().getContentResolver().openInputStream(this.selectedDoc.getDocumentUri())) {

                    String plxTextData = FileIO.getContents(contentReaderStream, this.selectedDoc.getBookShortFileName(), this.selectedDoc.getDataSize(), this.selectedDoc.getPlaxIndexPosition(), "utf-8");
                    // The chapter index is the text from the first "<" up to the "###INDEXATION"
                    // marker. If either is missing, indexOf gives -1 and substring throws
                    // StringIndexOutOfBoundsException, which is caught below together with
                    // IOException.
                    String fileIndexText = plxTextData.substring(plxTextData.indexOf("<"), plxTextData.indexOf("###INDEXATION"));

                    // The chapter list must be set before putExtra, because the Document is passed
                    // in the intent as it is at that moment.
                    this.selectedDoc.setChaptersList(LoadHelper.ParseChaptersListIndex(fileIndexText));

                    contentReaderStream.close();

                    Intent contentReaderIntent = new Intent(getActivity(), PlaxFilesReaderActivity.class);

                    contentReaderIntent.putExtra("pubType", "books");
                    contentReaderIntent.putExtra("selectedDoc", this.selectedDoc);

                    startActivity(contentReaderIntent);
                } catch (IOException | StringIndexOutOfBoundsException ioEx) {
                    PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", ioEx.toString());
                }
            }else {
                Uri documentUri = this.selectedDoc.getDocumentUri();

                if(this.selectedDoc.getFileType().equals("pdf")){
                    // PDFs go to the helper with the content URI and context.
                    dranerel.plandroid.plaIO.documentsIO.LoadHelper.openPdfFromContentUri(documentUri, getContext());
                } else if(this.selectedDoc.getFileType().equals("m4b")){

                    Intent dataIntent = new Intent(Intent.ACTION_VIEW);
                    dataIntent.setDataAndType(documentUri, "audio/x-m4b");

                    // m4b and mp3 get an explicit MIME type and a handler check, and a toast is
                    // shown when no app can take them.
                    if (IntentHelper.deviceHasHandlersForIntent(dataIntent)) {
                        startActivity(dataIntent);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_activity_for_content), Toast.LENGTH_LONG).show();
                    }
                } else if(this.selectedDoc.getFileType().equals("mp3")){

                    Intent dataIntent = new Intent(Intent.ACTION_VIEW);
                    dataIntent.setDataAndType(documentUri, "audio/mpeg");

                    if (IntentHelper.deviceHasHandlersForIntent(dataIntent)) {
                        startActivity(dataIntent);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_activity_for_content), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Other types get no MIME type, so the view intent is resolved from the URI
                    // alone.
                    Intent dataIntent = new Intent(Intent.ACTION_VIEW);
                    dataIntent.setData(documentUri);
                    startActivity(dataIntent);
                }

            }
        } else {

            // docType stays "folder" unless the current folder is named like one guarded folder's
            // parent and the chosen folder is named like that guarded folder; for example, current
            // named like yWFolder's parent and selected named like yWFolder gives "watchtowers".
            String docType="folder";
            if (currentDirDocument.getBookShortFileName().equals(yWFolder.getParentFile().getName()) && this.selectedDoc.getBookShortFileName().equals(yWFolder.getName())
                   ) {
                docType = "watchtowers";
            }

            if (currentDirDocument.getBookShortFileName().equals(yGFolder.getParentFile().getName()) && this.selectedDoc.getBookShortFileName().equals(yGFolder.getName())
                   ) {
                docType = "awakes";
            }

            if (currentDirDocument.getBookShortFileName().equals(yKmFolder.getParentFile().getName()) && this.selectedDoc.getBookShortFileName().equals(yKmFolder.getName())
                    ) {
                docType = "kms";
            }

            // Ordinary folders become the current folder and are listed with the same filter and
            // mode.
            if (!docType.equals("watchtowers") && !docType.equals("awakes") && !docType.equals("kms")) {

                currentDirDocument = this.selectedDoc;
                loadCurrentListOfDocuments(currentDirDocument, filesFilter, displayMode);
            } else {
                Intent releasesSelectionIntent = new Intent(getActivity(), ReleasesSelectorActivity.class);

                releasesSelectionIntent.putExtra("releaseType", docType);
                releasesSelectionIntent.putExtra("currentDirDocument", currentDirDocument);

                // Request code 1 is not handled in onActivityResult, so whatever that activity
                // returns is ignored here.
                startActivityForResult(releasesSelectionIntent, 1);
            }
        }
    }

    /**
     * Each group is copied with a cloned child list, so clearing the adapter's selection later
     * does not empty the pending move. The clone is shallow, so the Document objects are shared.
     * The picker then opens at the current folder.
     */
    public void moveDocumentsFromGroups(ArrayList<ExpandableDocumentGroup> groups) {

        docsToMoveFromGroups = new ArrayList<>();
        for (ExpandableDocumentGroup group : groups) {
            ExpandableDocumentGroup newGroup = new ExpandableDocumentGroup(group.getGroupLabel());
            newGroup.setChildren((ArrayList<Document>) group.getChildren().clone());
            docsToMoveFromGroups.add(newGroup);
        }
        openFolderSelectionList(currentDirDocument);
    }

    /**
     * Copies the selection before the caller clears the adapter's list, then opens the picker at
     * the current folder.
     */
    public void moveBooksFromList(ArrayList<Document> aList){
        docsToMoveFromList = new ArrayList<>();
        docsToMoveFromList.addAll(aList);
        openFolderSelectionList(currentDirDocument);
    }

    /**
     * Works on a snapshot of the groups. On confirmation it deletes each document, removes the
     * successful ones from documentGroups, and asks the loader to refresh.
     */
    public void deleteDocumentsFromGroups(ArrayList<ExpandableDocumentGroup> groups) {

        final ArrayList<ExpandableDocumentGroup> localSelDocs = new ArrayList<>();
        for (ExpandableDocumentGroup group : groups) {
            ExpandableDocumentGroup newGroup = new ExpandableDocumentGroup(group.getGroupLabel());
            newGroup.setChildren((ArrayList<Document>) group.getChildren().clone());
            localSelDocs.add(newGroup);
        }

        int resourceId = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.DefaultDialogTheme);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), resourceId);
        alertDialogBuilder.setTitle(getString(R.string.delete_Text));
        alertDialogBuilder.setIcon(R.drawable.ic_launcher_plandroid);
        // The dialog cannot be dismissed by back or an outside tap, so one of the two buttons is
        // required.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getString(R.string.confirmDeleteFile));

        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                for(int i=0;i<localSelDocs.size();i++) {
                    ExpandableDocumentGroup group = localSelDocs.get(i);

                    for (Document doc : group.getChildren()) {
                        boolean delResult = deleteDocument(doc);
                        if (delResult) {
                            // A deleted document is removed from the documentGroups group at the
                            // same index i as its group in the snapshot.
                            documentGroups.get(i).getChildren().remove(doc);
                        }
                    }

                }

                expandableDocsAdpt.setSelectionModeEnabled(false);
                expandableDocsAdpt.notifyDataSetChanged();

                // Notifies the loader that the content changed so the listing is reloaded from
                // storage.
                AsyncLoadHelper.notifyLoaderSelectorDocumentsListContentChanged(MainDocumentSelectorFragment.this);

            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancelText),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only leaves selection mode; no files or data are touched.
                        expandableDocsAdpt.setSelectionModeEnabled(false);
                        dialog.cancel();
                    }
                });

        AlertDialog filesDialog = alertDialogBuilder.create();
        filesDialog.show();

    }

    /**
     * Works on a copy of the selection. Deleting stops at the first failure, and the list and
     * adapter are only updated when every document was deleted.
     */
    public void deleteDocumentsFromList(ArrayList<Document> selectedBooks) {

        final ArrayList<Document> localSelBooks = new ArrayList<>();
        localSelBooks.addAll(selectedBooks);

        int resourceId = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.DefaultDialogTheme);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), resourceId);
        alertDialogBuilder.setTitle(getString(R.string.delete_Text));
        alertDialogBuilder.setIcon(R.drawable.ic_launcher_plandroid);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getString(R.string.confirmDeleteFile));

        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Stop deleting after the first failure
                boolean docsListDeleted = true;
                for(Document doc : localSelBooks){
                    // For documents A, B, C where B fails: A is deleted, B fails, C is skipped,
                    // docsListDeleted ends false, and the on-screen list is left as it was.
                    boolean delResult = docsListDeleted;
                    if(delResult)
                        delResult = deleteDocument(doc);
                    docsListDeleted = delResult;
                }

                if(docsListDeleted){
                    if(docsList!=null) {
                        docsList.removeAll(localSelBooks);
                    }

                    // A null current folder falls back to the category root before the reload is
                    // triggered.
                    if(currentDirDocument==null){
                        currentDirDocument = defaultDirDocument;
                    }

                    docsAdpt.notifyDataSetChanged();

                    AsyncLoadHelper.notifyLoaderSelectorDocumentsListContentChanged(MainDocumentSelectorFragment.this);
                }
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancelText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog filesDialog = alertDialogBuilder.create();
        filesDialog.show();

    }

    /**
     * Removes the document's reading traces, marks and shortcut by URI string, and its highlights
     * by short file name, before deleting the file. The data cleanup runs even if the file
     * deletion then fails; the result is that of the file deletion alone.
     */
    private boolean deleteDocument(Document aDocument){

        DataIO.deleteReadingTracesByDocumentUri(aDocument.getDocumentUri().toString());
        DataIO.deleteReadingMarksByDocumentUri(aDocument.getDocumentUri().toString());
        DataIO.deleteShortcutByDocumentUri(aDocument.getDocumentUri().toString());
        DataIO.deleteAllHighlightsData(aDocument.getBookShortFileName());

        return DocumentFileIO.deleteDocument(getContext(), aDocument);
    }

    /**
     * Opens the directory picker at the given folder in paste mode; the chosen folder comes back
     * in onActivityResult under "selectedDirectoryDoc".
     */
    private void openFolderSelectionList(Document currentDocument) {
        Intent docPickerIntent = new Intent(getContext(), DirectoryPickerDialogActivity.class);
        docPickerIntent.putExtra("currentDirDoc", currentDocument);
        docPickerIntent.putExtra("modePaste",true);
        startActivityForResult(docPickerIntent, OPEN_DOCFOLDER_PICKER_DIALOG);
    }

    /**
     * Files without a same-named entry in the destination are moved by copy-then-delete. show()
     * does not block, so when the name already exists this returns true, the value set on entry,
     * and the dialog buttons overwrite moveItemResult later. Folders go to moveRecursive, whose
     * outcome is not captured.
     */
    private boolean moveDocument(final Document aDoc, final Document destinationFolder) {

        moveItemResult = true;

        if (!aDoc.isDirectory()) {
            boolean isfileExist = dranerel.plandroid.plaIO.documentsIO.LoadHelper.checkIfExist(getContext(), aDoc, destinationFolder);
            if (!isfileExist) {
                moveItemResult = doMove(aDoc, destinationFolder);
            } else {

                int resourceId = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.DefaultDialogTheme);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), resourceId);
                alertDialogBuilder.setTitle(getString(R.string.fileexist_Title));
                alertDialogBuilder.setMessage(getString(R.string.fileexist_message).replace("{0}", aDoc.getBookShortFileName()));
                alertDialogBuilder.setIcon(R.drawable.ic_launcher_plandroid);
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setPositiveButton(getString(R.string.update_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        moveItemResult = doMove(aDoc, destinationFolder);
                    }
                });

                alertDialogBuilder.setNegativeButton(getString(R.string.update_no),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                moveItemResult = false;
                            }
                        });

                AlertDialog filesDialog = alertDialogBuilder.create();
                filesDialog.show();

            }
        } else {

            moveRecursive(aDoc, destinationFolder);
        }

        return moveItemResult;

    }

    private void moveRecursive(Document sourceDoc, Document destination){
        DocumentFileIO.moveRecursive(getContext(), sourceDoc, destination);
    }

    /**
     * The source is deleted only after a successful copy; if the copy fails, false is returned and
     * the source stays in place.
     */
    private boolean doMove(Document source, Document destination){
        boolean result;
        result = DocumentFileIO.copyDocument(getContext(), source, destination);
        if(result)
            result = DocumentFileIO.deleteDocument(getContext(), source);

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful answer from the folder picker is handled; cancellations and other
        // request codes are ignored.
        if (requestCode == OPEN_DOCFOLDER_PICKER_DIALOG && resultCode == Activity.RESULT_OK) {
            Document destinationDoc = data.getParcelableExtra("selectedDirectoryDoc");

            // Picking the folder currently shown is ignored, compared with Document.equals.
            if(destinationDoc!=null && !destinationDoc.equals(currentDirDocument)) {

                boolean canMove = true;
                Document parentDoc = destinationDoc.getParentDoc();
                if(parentDoc!=null) {

                    String destBookShort = destinationDoc.getBookShortFileName();
                    String parentDocBookShort = parentDoc.getBookShortFileName();
                    String ywBookShort = yWFolder.getParentFile().getName();
                    String ygBookShort = yGFolder.getParentFile().getName();
                    String ykBookShort = yKmFolder.getParentFile().getName();
                    String ywFolderBookShort = yWFolder.getName();
                    String ygFolderBookShort = yGFolder.getName();
                    String ykFolderBookShort = yKmFolder.getName();
                    // A destination is refused when it carries one of the three guarded folder
                    // names and its parent carries that folder's expected parent name; then
                    // nothing moves and the pending copies are kept.
                    if ((parentDocBookShort.equals(ywBookShort) && destBookShort.equals(ywFolderBookShort)) ||
                            (parentDocBookShort.equals(ygBookShort) && destBookShort.equals(ygFolderBookShort)) ||
                            (parentDocBookShort.equals(ykBookShort) && destBookShort.equals(ykFolderBookShort))
                            ) {
                        canMove = false;
                    }
                }

                try {
                    if (canMove) {

                        if (docsToMoveFromList!=null && docsToMoveFromList.size() > 0) {

                            // Stop moving after the first failure
                            boolean allMoved = true;
                            // Moves stop at the first failure. Only when all succeed does
                            // navigation switch to the destination and the pending list get
                            // cleared.
                            for (Document aDoc : docsToMoveFromList) {
                                boolean moveSuccess = allMoved;

                                if(moveSuccess)
                                    moveSuccess = moveDocument(aDoc, destinationDoc);

                                allMoved = moveSuccess;
                            }

                            if(allMoved) {
                                currentDirDocument = destinationDoc;
                                selectedDoc = null;
                                docsToMoveFromList = null;

                                loadCurrentListOfDocuments(currentDirDocument, filesFilter, displayMode);
                            }
                        }else if(docsToMoveFromGroups!=null){
                            // Every grouped document is attempted and the results are ignored;
                            // afterwards navigation always switches to the destination folder.
                            for (int i=0;i<docsToMoveFromGroups.size();i++) {
                                for (Document doc : docsToMoveFromGroups.get(i).getChildren()) {
                                    moveDocument(doc, destinationDoc);
                                }
                            }
                            selectedDoc = null;
                            docsToMoveFromGroups = null;

                            currentDirDocument = destinationDoc;

                            loadCurrentListOfDocuments(currentDirDocument, filesFilter, displayMode);
                        }

                    }
                } catch (Exception e) {
                    // Any exception from the moves is shown to the user as a long toast with its
                    // text.
                    Toast.makeText(PlandroidApp.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Always consumes the back press. With no current folder, or at the category root, the host
     * activity is finished, with RESULT_OK and the last selected document if a file was opened,
     * otherwise RESULT_CANCELED. Otherwise it climbs one level to the parent folder.
     */
    @Override
    public boolean onBackPressed() {

        if(currentDirDocument==null){
            Intent intent = new Intent();
            if(aDocWasSelected) {
                intent.putExtra("selectedDoc", selectedDoc);
                if(getActivity()!=null) {
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                return true;
            } else {
                if(getActivity()!=null) {
                    getActivity().setResult(Activity.RESULT_CANCELED, intent);
                    getActivity().finish();
                }
                return true;
            }
        }else {

            // The root check compares short names, so a nested folder named like the category root
            // also finishes the activity instead of climbing.
            if (!currentDirDocument.getBookShortFileName().equals(defaultDirDocument.getBookShortFileName()) && currentDirDocument.getParentDoc() != null) {
                currentDirDocument = currentDirDocument.getParentDoc();

                loadCurrentListOfDocuments(currentDirDocument, filesFilter, displayMode);
                return true;
            } else {
                Intent intent = new Intent();
                if (aDocWasSelected) {
                    if (getActivity() != null) {
                        intent.putExtra("selectedDoc", selectedDoc);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                    return true;
                } else {
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_CANCELED, intent);
                        getActivity().finish();
                    }
                    return true;
                }
            }
        }
    }

    /**
     * In linear mode, with a listing and a category root, the items change the ordering or type
     * filter and reload; only the two orderings are saved to "filesOrder", while type filters last
     * for this fragment only. In expandable mode only new_folder is handled. Anything else returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean eventHandled = false;

        if (docsList != null && "linear".equals(displayMode) && defaultDirDocument!=null) {

           // A null current folder falls back to the category root so the reload and the
           // new-folder dialog have a target.
           if(currentDirDocument==null){
                currentDirDocument = defaultDirDocument;
            }

            switch (item.getItemId()) {
                case R.id.allByNameOptItem:
                    filesFilter = "allByName";
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("filesOrder", filesFilter);
                    editor.apply();
                    loadCurrentListOfDocuments(currentDirDocument, filesFilter, "linear");
                    eventHandled = true;
                    break;
                case R.id.allByTypeOptItem:
                    filesFilter = "allByType";
                    prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
                    editor = prefs.edit();
                    editor.putString("filesOrder", filesFilter);
                    editor.apply();
                    loadCurrentListOfDocuments(currentDirDocument, filesFilter, "linear");
                    eventHandled = true;
                    break;
                case R.id.epubOptItem:
                    filesFilter = "epub";
                    loadCurrentListOfDocuments(currentDirDocument, filesFilter, "linear");
                    eventHandled = true;
                    break;
                case R.id.plaxOptItem:
                    filesFilter = "plax";
                    loadCurrentListOfDocuments(currentDirDocument, filesFilter, "linear");
                    eventHandled = true;
                    break;
                case R.id.pdfOptItem:
                    filesFilter = "pdf";
                    loadCurrentListOfDocuments(currentDirDocument, filesFilter, "linear");
                    eventHandled = true;
                    break;
                case R.id.new_folder:
                    showNewDirectoryDocDialog(currentDirDocument);
                    eventHandled = true;
                    break;
            }
        }else if (documentGroups != null && defaultDirDocument!=null){
            switch (item.getItemId()) {
                case R.id.new_folder:
                    if(currentDirDocument!=null){
                        showNewDirectoryDocDialog(currentDirDocument);
                    }else {
                        showNewDirectoryDocDialog(defaultDirDocument);
                    }
                    eventHandled = true;
                    break;
            }
        }

        return eventHandled;
    }

    public void showNewDirectoryDocDialog(Document currentDirDocument){
        // The parameter shadows the field of the same name; the dialog is created for the folder
        // passed in and shown through the child fragment manager.
        NewFolderDocDialogFragment alertDialog = NewFolderDocDialogFragment.newInstance(currentDirDocument);
        alertDialog.show(getChildFragmentManager(), "NewFolderDocDialogFragment");
    }

    /**
     * The new folder's URI is rebuilt under externalDirUriTree, and its listing is loaded.
     * currentDirDocument is set to the new folder.
     */
    public void onNewFolderDocCreated(Uri newFolderDocUri, String newFolderName, Document parentFolderDoc){
        // If either input is null, only a warning is logged and the current folder stays
        // unchanged.
        if(newFolderDocUri!=null && parentFolderDoc!=null) {

            // The document ID taken from the new folder's URI is rebuilt under externalDirUriTree,
            // the same way onCreate builds its folder URIs.
            String docID = DocumentsContract.getDocumentId(newFolderDocUri);
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(externalDirUriTree, docID);

            if(docUri!=null && docID!=null) {
                Document newFolderDoc = new Document(docID, newFolderName, docUri, parentFolderDoc);
                currentDirDocument = newFolderDoc;

                loadCurrentListOfDocuments(newFolderDoc, filesFilter, displayMode);
            }else{
                PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "onNewFolderDocCreated docUri or docid was null");
            }
        }else{
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "onNewFolderDocCreated newFolderDocUri or parentFolderDoc was null");
        }
    }

    public void onRenameDocument(Document document){

    }
}
