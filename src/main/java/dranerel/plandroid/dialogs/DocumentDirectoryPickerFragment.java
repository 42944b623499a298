/*
 * Lets the user browse a document tree from a documents provider, starting at a given folder, and
 * report the chosen folder to the hosting activity. newInstance packs the starting Document and a
 * paste flag into arguments, which onCreate reads. onActivityCreated then fills the list and wires
 * folder taps (go down) and the up button (go to parent). Every listing comes from
 * getlistOfChildDirsFromDirectory, and selectedDirectoryDoc always holds the folder on screen. The
 * accept or paste menu item reports that folder through Callbacks, and the back item reports
 * cancellation; mListener is set in onAttach, so the host must implement Callbacks.
 */
package dranerel.plandroid.dialogs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.adapters.DocumentsAdapter;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;

public class DocumentDirectoryPickerFragment extends Fragment {

    TextView headerTextView;
    ListView docsListView;
    ImageButton goUpImgButton;

    /**
     * Read from arguments; when null, onActivityCreated wires no listeners, so the list stays
     * empty and the up button does nothing.
     */
    private Document startingDirectoryDoc;
    /**
     * Folder currently shown; it starts at the starting folder, follows every navigation step, and
     * is what the accept and paste items report.
     */
    private Document selectedDirectoryDoc;
    /**
     * Root of the document tree; every child-listing and document URI is built against it, so each
     * Document's id must belong to this tree.
     */
    private Uri externalDirUriTree;
    private boolean modePaste;
    ArrayList<Document> dirsList = null;

    /**
     * The fragment's frag callbacks.
     */
    private Callbacks mListener;


    /**
     * Argument keys must match the ones read back in onCreate; the Bundle lets the arguments
     * survive fragment recreation.
     */
    public static DocumentDirectoryPickerFragment newInstance(Document startingDirectoryDoc, boolean modePaste) {
        DocumentDirectoryPickerFragment frag = new DocumentDirectoryPickerFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("startingDirectoryDoc", startingDirectoryDoc);
        arguments.putBoolean("modePaste", modePaste);
        frag.setArguments(arguments);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this Fragment must implement its callbacks.
        try {
            // A host that does not implement Callbacks fails here with a ClassCastException
            // carrying a clearer message.
            mListener = (Callbacks) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FileDirectoryPickerFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // media directories to match pla system...
        File insightDir = new File(FileIO.getMyAppDirectory(), getString(R.string.insight_directoryname));
        File biblesDir = new File(FileIO.getMyAppDirectory(), getString(R.string.bibles_directoryname));
        File ywDir = new File(FileIO.getMyAppDirectory(), getString(R.string.yw_directoryname));
        File ygDir = new File(FileIO.getMyAppDirectory(), getString(R.string.yg_directoryname));
        File ykmDir = new File(FileIO.getMyAppDirectory(), getString(R.string.ykm_directoryname));

        // Fetched once per fragment instance; every later query reuses this tree URI.
        externalDirUriTree = DocumentFileIO.getMyAppExternalDirectoryTreeUri();

        startingDirectoryDoc = getArguments().getParcelable("startingDirectoryDoc");
        // Accepting without navigating returns the starting folder itself.
        selectedDirectoryDoc = this.startingDirectoryDoc;
        modePaste = getArguments().getBoolean("modePaste");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.list_dirs_layout, container, false);

        headerTextView = (TextView)view.findViewById(R.id.HeaderTextView);
        docsListView = (ListView)view.findViewById(R.id.FilesListView);
        goUpImgButton = (ImageButton)view.findViewById(R.id.upButton);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ( this.startingDirectoryDoc != null ) {
            headerTextView.setText(this.startingDirectoryDoc.getBookTitle());
            dirsList = getlistOfChildDirsFromDirectory(startingDirectoryDoc);
            if (dirsList == null) {
                docsListView.setAdapter(null);
            }
            else {
                docsListView.setAdapter(new DocumentsAdapter(getActivity(), R.layout.listrow_file, dirsList));
            }

            docsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The listing mixes folders and files; taps on files are ignored, so the
                    // selection can only move to a folder.
                    Document selectedFile = (Document)(parent.getItemAtPosition(position));

                    if(selectedFile.isDirectory()) {
                        selectedDirectoryDoc = selectedFile;
                        headerTextView.setText(selectedDirectoryDoc.getBookTitle());
                        dirsList = getlistOfChildDirsFromDirectory(selectedDirectoryDoc);
                        if (dirsList == null) {
                            docsListView.setAdapter(null);
                        }
                        else {
                            docsListView.setAdapter(new DocumentsAdapter(view.getContext(), R.layout.listrow_file, dirsList));
                        }
                    }
                }
            });

            View.OnClickListener goUpClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Up only works when the current folder has a parent Document. Parents are set
                    // on each child folder as it is listed, so going up retraces the folders
                    // visited and stops at a folder with no parent.
                    if (canMoveUpOnCurrentFileStructure(selectedDirectoryDoc)) {
                        moveToUpperFolder(selectedDirectoryDoc, view.getContext());
                    }
                }
            };

            goUpImgButton.setOnClickListener(goUpClickListener);
        }
    }


    /**
     * Queries the provider for the children of parentDir and returns folders first, then files,
     * each group sorted by Document's own ordering. An empty folder gives an empty list, and the
     * cursor is closed in the finally block even when the query or a read throws.
     */
    public ArrayList<Document> getlistOfChildDirsFromDirectory(Document parentDir) {
        ArrayList<Document> items = new ArrayList<>();
        ArrayList<Document> folderItems = new ArrayList<>();
        ArrayList<Document> fileItems = new ArrayList<>();

        Cursor c = null;
        Uri docUri = null;
        ContentResolver cr = getActivity().getContentResolver();

        try {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    externalDirUriTree, parentDir.getDocId());

            c = cr.query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            // Columns are read by position, so the indexes 0 to 3 must stay in step with the
            // projection order above: id, name, size, MIME type.
            while (c.moveToNext()) {
                final String docId = c.getString(0);
                final String name = c.getString(1);
                final int fileSize = c.getInt(2);
                final String documentType = c.getString(3);

                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(documentType)) {
                    docUri = DocumentsContract.buildDocumentUriUsingTree(
                            externalDirUriTree, docId);

                    // Each folder records parentDir as its parent, which is what lets
                    // moveToUpperFolder walk back up.
                    folderItems.add(new Document(docId, name, docUri, parentDir));
                } else {
                    docUri = DocumentsContract.buildDocumentUriUsingTree(
                            externalDirUriTree, docId);

                    Document doc;
                    // A file is tagged by extension or by MIME prefix. For example, "book.epub"
                    // with a generic MIME type becomes "epub" by name, and "notes.PDF" with
                    // "application/pdf" becomes "pdf" by MIME because endsWith is case-sensitive.
                    // Anything else keeps its raw MIME type.
                    if (name.endsWith(".epub") || documentType.startsWith("application/epub")) {
                        doc = new Document(null, docId, name, docUri, "epub", fileSize);
                    }
                    else if (name.endsWith(".pdf") ||  documentType.startsWith("application/pdf")) {
                        doc = new Document(null, docId, name, docUri, "pdf", fileSize);
                    } else {
                        doc = new Document(null, docId, name, docUri, documentType, fileSize);
                    }
                    fileItems.add(doc);
                }
            }

            // Sorting relies on Document being Comparable.
            Collections.sort(folderItems);
            Collections.sort(fileItems);
            items.addAll(folderItems);
            items.addAll(fileItems);
        } finally {
            closeQuietly(c);
        }

        return items;
    }


    /**
     * Null is ignored, runtime exceptions from close propagate, and checked exceptions from close
     * are swallowed.
     */
    public void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }


    /**
     * True only when both the item and its parent Document are non-null.
     */
    public boolean canMoveUpOnCurrentFileStructure(Document fileItem) {
        if (fileItem != null && fileItem.getParentDoc() != null) {
            return true;
        }
        return false;
    }


    /**
     * Precondition: fileItem must have a parent (check with canMoveUpOnCurrentFileStructure
     * first), or the header update dereferences null. The selection moves to the parent and the
     * list reloads from it.
     */
    public void moveToUpperFolder(Document fileItem, Context context) {
        selectedDirectoryDoc = fileItem.getParentDoc();
        Document parentDir = selectedDirectoryDoc;

        headerTextView.setText(parentDir.getBookTitle());
        //todo: make method shared by the 2
        dirsList = getlistOfChildDirsFromDirectory(selectedDirectoryDoc);
        if (dirsList == null) {
            docsListView.setAdapter(null);
        }
        else {
            docsListView.setAdapter(new DocumentsAdapter(context, R.layout.listrow_file, dirsList));
        }
    }


    /**
     * Nothing is reported while no folder is selected.
     */
    private void doOkAction() {
        if (selectedDirectoryDoc != null) {
            mListener.onFolderDocumentSelected(selectedDirectoryDoc);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Paste mode only changes which menu appears; paste and accept both end in doOkAction.
        if (modePaste) {
            inflater.inflate(R.menu.pasteinfolder_menu, menu);
        } else {
            inflater.inflate(R.menu.filesdialog_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // Handled items return true; anything else returns false so other handlers can process it.
        switch (item.getItemId()) {
            case R.id.pasteItem:
                doOkAction();
                retValue = true;
                break;

            case R.id.acceptItem:
                doOkAction();
                retValue = true;
                break;

            case R.id.backItem:
                mListener.onActionCanceled();
                retValue = true;
                break;

            default:
                retValue = false;
        }

        return retValue;
    }


    /**
     * Must be implemented by the hosting activity; it receives the chosen folder or the
     * cancellation.
     */
    public interface Callbacks {
        void onFolderDocumentSelected(Document folderDocument);
        void onActionCanceled();
    }
}
