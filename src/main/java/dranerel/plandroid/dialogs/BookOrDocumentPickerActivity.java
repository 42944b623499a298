/*
 * Shows a browsable list of the app's language-pack folder for the current locale and returns the
 * file the user picks, using either plain File paths or Storage Access Framework documents
 * depending on the useDocumentInterface extra. Each folder change goes through
 * loadAsyncListOfFilesFromDirectory, whose loader callbacks show a spinner and then fill either a
 * flat ListView or an ExpandableListView. Tapping a writable folder descends into it, and Back
 * climbs until the language root. Tapping a file ends the activity with a Book or Document extra,
 * or with RESULT_CANCELED. selectedFileItem, selectedDirectory and selectedDocDirectory are the
 * shared state that both click paths and onKeyDown read and replace.
 */
package dranerel.plandroid.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.asyncLoaders.FileItemsSelectorAsyncLoader;
import dranerel.plandroid.asyncLoaders.FileItemsSelectorLoadResult;
import dranerel.plandroid.dialogs.adapters.FileItemsAdapter;
import dranerel.plandroid.dialogs.adapters.FileItemsExpandableListAdapter;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.booksIO.LoadHelper;

public class BookOrDocumentPickerActivity extends AppCompatActivity 
                                implements  LoaderManager.LoaderCallbacks,
                                            FileItemsExpandableListAdapter.OnChildInteractionsListener {
	/**
	 * Request codes for callers to pass to startActivityForResult so they can tell which picker
	 * answered; this class never reads them itself.
	 */
	public final static int BookPickerDialogCode = 77;
    public final static int DocumentPickerDialogCode = 88;

	/**
	 * Folder shown in file mode; selectedDocDirectory plays the same role in document mode, and
	 * only the field for the active mode is kept current.
	 */
	private File selectedDirectory;
    private Document selectedDocDirectory;
	private String[] allowedExtensions;
	/**
	 * Describes the folder on screen or the last file tapped; onKeyDown reads it to decide where
	 * Back goes, and it stays null when no start folder could be found.
	 */
	private FileItem selectedFileItem;
    /**
     * Root of the language pack in file mode; canMoveUpOnCurrentFileStructure uses it as the
     * ceiling for climbing with Back.
     */
    private File myLanguagePackFolder;
    private Document myLanguagePackDocFolder;
	private ProgressDialog mProgressDialog;

	ListView filesListView;
    ExpandableListView myExpandableFileItemsListView;
    ArrayList<FileItem> filesList = null;
    ArrayList<ExpandableFileItemsGroup> filesGroups = null;

	/**
	 * Set once in onCreate from a preference and passed to every load, so it also decides which
	 * view onLoadFinished fills and which click path runs.
	 */
	String displayMode = "linear";
    
    Toolbar toolbar;
    
    /* OnItemClickListener */
	private AdapterView.OnItemClickListener myFileItemsClickListener =
        new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                File selectedFile;
                
                // Obtenemos el elemento pulsado (FileItem)
                FileItem clickedItem = (FileItem)parentAdapter.getItemAtPosition(position);
                if(clickedItem.isDirectory() && clickedItem.isReadOnly())
                    return;
                selectedFileItem = clickedItem;
                
                // Only writable directories are opened. A read-only directory click does nothing
                // and keeps the current folder marker.
                if(selectedFileItem.isDirectory() && ! selectedFileItem.isReadOnly()){
                    if(selectedFileItem.isUsingDocumentInterface()){
                        // The new Document keeps the tapped item's parent document, so a later
                        // Back can climb through moveToUpperDocFolder.
                        selectedDocDirectory = new Document(
                                selectedFileItem.getDocumentId(),
                                selectedFileItem.getFileName(),
                                selectedFileItem.getDocumentUri(), 
                                selectedFileItem.getParentDoc());
                        
                        toolbar.setTitle(selectedFileItem.getFileName());

                        loadAsyncListOfFilesFromDirectory(selectedDocDirectory, 
                                allowedExtensions, displayMode);

                    }else {
                        selectedDirectory = new File(selectedFileItem.getFilePath());
                        toolbar.setTitle(selectedDirectory.getName());

                        selectedFile = new File(selectedFileItem.getFilePath());

                        loadAsyncListOfFilesFromDirectory(selectedFile,
                                allowedExtensions, displayMode);
                    }
                    return;
                }
                
                // Se ha pulsado un elemento no directorio (fichero).
                if(!selectedFileItem.isDirectory()){
                    if(selectedFileItem.isUsingDocumentInterface()){
                        // The DocumentFile is only needed here to read the file's byte length for
                        // the returned Document.
                        DocumentFile docs = DocumentFile.fromSingleUri(
                                BookOrDocumentPickerActivity.this,
                                selectedFileItem.getDocumentUri());
                                
                        if (docs != null) {
                            // This constructor takes the parent first, then id, name, URI, type
                            // and the length narrowed to int; the caller receives it under the
                            // selectedDoc extra.
                            Document selectedDoc = new Document(
                                    selectedFileItem.getParentDoc(),
                                    selectedFileItem.getDocumentId(),
                                    selectedFileItem.getFileName(),
                                    selectedFileItem.getDocumentUri(),
                                    selectedFileItem.getFileType(),
                                    (int) docs.length());
                            
                            if (selectedFileItem.getFileTitle() != null)
                                selectedDoc.setBookTitle(selectedFileItem.getFileTitle());

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("selectedDoc", selectedDoc);
                            setResult(Activity.RESULT_OK, returnIntent);

                            finish();
                        }else{
                            // El DocumentFile es null
                            setResult(Activity.RESULT_CANCELED);
                            
                            finish();
                        }
                    } else {
                        // Fichero seleccionado, seleccionamos y regresamos los datos del fichero seleccionado
                        selectedFile = new File(selectedFileItem.getFilePath());
                        
                        // Parent is recorded even though the activity finishes right after.
                        selectedDirectory = selectedFile.getParentFile();

                        // Only a writable file is turned into a Book; a read-only file, or one for
                        // which LoadHelper returns null, falls through to RESULT_CANCELED below.
                        if(selectedFile.canWrite()) {
                            Book selectedBook = LoadHelper.getSelectedBookFromFile(
                                BookOrDocumentPickerActivity.this, selectedFile);

                            if (selectedBook != null) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("selectedBook", selectedBook);
                                setResult(Activity.RESULT_OK, returnIntent);

                                finish();
                                return;
                            }
                        }
                    }
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        };

    /**
     * Allows climbing only while the parent path still contains the language folder path. Example:
     * with root /app/es, the folder /app/es/sub has parent /app/es, so this returns true; /app/es
     * itself has parent /app, so it returns false and Back cancels.
     */
    public boolean canMoveUpOnCurrentFileStructure(File directory){
        if(directory.getParent() != null) {
            File mParent = directory.getParentFile();
            if (mParent.getPath().contains(myLanguagePackFolder.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The language root built in instantiateUsingDocumentsInterface has a null parent, so this
     * returns false there and Back ends the picker.
     */
    public boolean canMoveUpOnCurrentDocStructure(FileItem docDirectory) {
        Document parentDoc = docDirectory.getParentDoc();
        return parentDoc != null;
    }
    private void doCancelAction() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }
    /**
     * Replaces selectedFileItem with the parent folder so the next Back test starts one level
     * higher, then reloads the list for that parent.
     */
    public void moveToUpperFolder(File directory, Context context){
        File mParent = directory.getParentFile();
        selectedFileItem = new FileItem(mParent.getPath(),mParent.getName(),mParent.isDirectory(),mParent.canWrite());
        selectedDirectory = new File(selectedFileItem.getFilePath());
        toolbar.setTitle(selectedDirectory.getName());
        loadAsyncListOfFilesFromDirectory(selectedDirectory, allowedExtensions, displayMode);
    }

    /**
     * The rebuilt FileItem is marked as a writable directory and carries the grandparent document,
     * which lets repeated Back presses keep climbing until a document with no parent is reached.
     */
    public void moveToUpperDocFolder(FileItem selectedDoc){
        Document mParent = selectedDoc.getParentDoc();

        selectedFileItem = new FileItem(
                mParent.getDocId(),
                mParent.getBookShortFileName(),
                mParent.getDocumentUri(),
                true,
                false,
                mParent.getParentDoc(),
                mParent.getFileType());

        selectedDocDirectory = new Document(
                mParent.getDocId(),
                mParent.getBookShortFileName(),
                mParent.getDocumentUri(),
                mParent.getParentDoc());

        toolbar.setTitle(selectedDocDirectory.getBookTitle());
        loadAsyncListOfFilesFromDirectory(selectedDocDirectory, allowedExtensions, displayMode);
    }

	/**
	 * The layout must be chosen before any findViewById call because each mode uses its own
	 * layout. The toolbar must be set before the instantiate methods run, since they set its
	 * title.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        // The preference defaults to true, so with nothing stored the expandable grouped view is
        // used.
        boolean isFilteredViewEnabled = sharedPref.getBoolean("isFilteredViewEnabled",true);

        if ( ! isFilteredViewEnabled)
            displayMode = "linear";
        else
            displayMode = "expandable";

        if(displayMode.equals("linear")){
            this.setContentView(R.layout.main_list_book_picker_layout);
            filesListView = (ListView) this.findViewById(R.id.FilesListView);
        } else {
            this.setContentView(R.layout.main_list_exp_book_picker_layout);
            myExpandableFileItemsListView = (ExpandableListView) this.findViewById(R.id.lvExpandable);
        }

        // Passed unchanged to every load; it is null if the caller did not supply it.
        allowedExtensions = getIntent().getStringArrayExtra("allowedExtensions");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Defaults to the plain File interface when the extra is missing.
        if(getIntent().getBooleanExtra("useDocumentInterface", false)) {
            instantiateUsingDocumentsInterface();
        }else{
            instantiateUsingFilesInterface();
        }
	}// onCreate

    public void instantiateUsingFilesInterface() {
        // The language code, e.g. es, gives the start folder <app directory>/es/.
        String mCurrentLanguage = this.getResources().getConfiguration().locale.getLanguage();
        myLanguagePackFolder = new File(FileIO.getMyAppDirectory(), "/" + mCurrentLanguage + "/");

        selectedDirectory = myLanguagePackFolder;
        selectedFileItem = new FileItem(myLanguagePackFolder.getPath(), selectedDirectory.getName(), true, false);

        toolbar.setTitle(selectedDirectory.getName());

        loadAsyncListOfFilesFromDirectory(selectedDirectory, allowedExtensions, displayMode);
    }

    public void instantiateUsingDocumentsInterface() {
        // Walks the granted tree: app directory name, then a child named after the language code.
        Uri directoryUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
        Uri childUri;
        Document childDoc;

        String mCurrentLanguage = this.getResources().getConfiguration().locale.getLanguage();

        DocumentFile appExternalTreeDir = DocumentFile.fromTreeUri(this, directoryUri);
        // On any failed lookup in this method nothing is loaded and selectedFileItem stays null,
        // so the list is empty and Back cancels.
        if(appExternalTreeDir == null) return ;

        DocumentFile appDirectory = appExternalTreeDir.findFile(FileIO.getMyAppDirectory().getName());
        if(appDirectory != null && appDirectory.isDirectory()) {
            DocumentFile candidateLangDirectory = appDirectory.findFile(mCurrentLanguage);

            // Recuperamos el documentID correspondiente al directorio (idioma actual) deseado...
            if(candidateLangDirectory != null && candidateLangDirectory.isDirectory()) {
                // The child's id is rebuilt into a URI under the granted tree URI, so later child
                // listings go through the tree grant.
                String langDirectoryDocumentId = DocumentsContract.getDocumentId(candidateLangDirectory.getUri());
                childUri = DocumentsContract.buildDocumentUriUsingTree(directoryUri, langDirectoryDocumentId);

                // A null parent marks this as the top of the document hierarchy.
                childDoc = new Document(
                        langDirectoryDocumentId,
                        candidateLangDirectory.getName(),
                        childUri,
                        null);

                myLanguagePackDocFolder = childDoc;
                selectedDocDirectory = myLanguagePackDocFolder;

                selectedFileItem = new FileItem(
                        myLanguagePackDocFolder.getDocId(),
                        myLanguagePackDocFolder.getBookShortFileName(),
                        myLanguagePackDocFolder.getDocumentUri(),
                        true,
                        false,
                        null,
                        null);

                toolbar.setTitle(selectedDocDirectory.getBookShortFileName());

                loadAsyncListOfFilesFromDirectory(selectedDocDirectory, allowedExtensions, displayMode);
            }
        }
    }

	/**
	 * Both overloads hand the work to AsyncLoadHelper, which is expected to start the loader that
	 * ends in onCreateLoader and onLoadFinished here.
	 */
	public void loadAsyncListOfFilesFromDirectory(File directory, 
	                                               String[] extensions, String displayMode) {
        AsyncLoadHelper.loadAsyncListOfFilesFromDirectory(
                BookOrDocumentPickerActivity.this,
                directory, extensions, displayMode);
	}

    public void loadAsyncListOfFilesFromDirectory(Document rootDocument,
                                                   String[] extensions, String displayMode) {
        AsyncLoadHelper.loadAsyncListOfFilesFromDirectory(
                BookOrDocumentPickerActivity.this,
                rootDocument, extensions, displayMode);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event is handled (repeat count 0), and the event is always consumed,
		// so the default finish never runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			// Sin directorio inicial (p. ej. no existe la carpeta del idioma): se cancela
			if (selectedFileItem == null) {
				doCancelAction();
				return true;
			}

			// Back climbs one folder while that is allowed, otherwise it cancels the picker.
			if(selectedFileItem.isUsingDocumentInterface()){
                if(canMoveUpOnCurrentDocStructure(selectedFileItem)){
                    moveToUpperDocFolder(selectedFileItem);
                } else {
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                }
            } else {
				File currentFolder = new File(selectedFileItem.getFilePath());

				if ( canMoveUpOnCurrentFileStructure(currentFolder) ) {
					moveToUpperFolder(currentFolder, this);
				}else{
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_CANCELED, returnIntent);
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Restarts without animation. Only the fileName extra is copied, so the new instance starts
     * without allowedExtensions and in file mode, because useDocumentInterface then defaults to
     * false.
     */
    public void reload() {
        Intent intent = new Intent(getBaseContext(),BookOrDocumentPickerActivity.class);
        intent.putExtra("fileName", getIntent().getStringExtra("fileName"));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        this.finish();
        overridePendingTransition(0, 0);
        this.startActivity(intent);
    }


    /**
     * The flag is ignored; every call simply reloads.
     */
    public void restartActivity(boolean changedLanguage) {
        this.reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.book_picker_dialog_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the back menu item is handled, and it cancels like Back at the top level; any other
        // item returns false without calling super.
        Boolean processNomalItemSelection = false;

        switch(item.getItemId()){
            case R.id.backItem:
                doCancelAction();
                processNomalItemSelection = true;
                break;
        }

        return processNomalItemSelection;
    }

    /**
     * Only LOAD_FILE_ITEMS_LIST_FOR_DIALOG gets a loader; any other id returns null before the
     * bundle is read. The spinner is not cancelable, so the list cannot be touched mid-load. One
     * dialog is reused across loads and dismissed in onLoadFinished.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Progress Dialog...

        if (AsyncLoadHelper.LOAD_FILE_ITEMS_LIST_FOR_DIALOG == id) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(BookOrDocumentPickerActivity.this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(R.string.wait_message));
                mProgressDialog.show();
            } else {
                mProgressDialog.show();
            }
        }else{
            return null;
        }
        // Reads the bundle built for the load. A non-null document takes priority, so File mode
        // relies on the document entry being absent.
        File rootDirectory = (File) args.getSerializable("currentDirectory");
        Document rootDocument = (Document) args.getParcelable("currentDocDirectory");
        String loadMode = args.getString("displayMode");
        String[] extensions  = args.getStringArray("allowedExtensions");

        if(rootDocument != null){
            return new FileItemsSelectorAsyncLoader(BookOrDocumentPickerActivity.this,
                    rootDocument, extensions, loadMode);
        }else {
            return new FileItemsSelectorAsyncLoader(BookOrDocumentPickerActivity.this,
                    rootDirectory, extensions, loadMode);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Progress Dialog off...
        if(mProgressDialog != null) {
            // The dialog is dismissed before the result is checked, so a failed load still removes
            // the spinner.
            mProgressDialog.dismiss();
        }

        // If the result is not a FileItemsSelectorLoadResult or did not succeed, the previous
        // adapter stays on screen unchanged.
        if (data instanceof FileItemsSelectorLoadResult) {
            FileItemsSelectorLoadResult datasource = (FileItemsSelectorLoadResult) data;
            if (datasource.succeded()) {

                if (displayMode.equals("linear")) {
                    filesList = datasource.getFileItemsList();

                    FileItemsAdapter fileItemAdapter = new FileItemsAdapter(
                            BookOrDocumentPickerActivity.this,
                            R.layout.listrow_file, filesList);

                    // A new adapter is built for each load, and the click listener is set again
                    // each time.
                    filesListView.setAdapter(fileItemAdapter);
                    filesListView.setOnItemClickListener(myFileItemsClickListener);

                } else {
                    // Groups are kept in the field because onChildClicked looks up tapped items by
                    // group and child position.
                    filesGroups = datasource.getFileItemsGroups();

                    FileItemsExpandableListAdapter adapter =
                            new FileItemsExpandableListAdapter(
                                    BookOrDocumentPickerActivity.this,
                                    filesGroups);

                    // Setting Adapter for ExpandableListView
                    myExpandableFileItemsListView.setAdapter(adapter);

                    // Si solo hay un grupo, lo expandimos
                    if (adapter.getGroupCount() == 1)
                        myExpandableFileItemsListView.expandGroup(0);
                }

            }

        } // fin del if data

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Called by FileItemsExpandableListAdapter in expandable mode and applies the same rules as
     * the linear click listener.
     */
    @Override
    public void onChildClicked(int groupPosition, int childPosition) {
        // getting the child...
        if (filesGroups == null || filesGroups.get(groupPosition).getChildren() == null)
            return ;

        FileItem clickedItem = filesGroups.get(groupPosition).getChildren().get(childPosition);
        if(clickedItem.isDirectory() && clickedItem.isReadOnly())
            return;
        selectedFileItem = clickedItem;

        if(selectedFileItem.isDirectory() && ! selectedFileItem.isReadOnly()){

            if(selectedFileItem.isUsingDocumentInterface()){
                selectedDocDirectory = new Document(
                        selectedFileItem.getDocumentId(),
                        selectedFileItem.getFileName(),
                        selectedFileItem.getDocumentUri(),
                        selectedFileItem.getParentDoc());

                // The title comes from the new Document's book title, while the linear path uses
                // the file name.
                toolbar.setTitle(selectedDocDirectory.getBookTitle());

                loadAsyncListOfFilesFromDirectory(selectedDocDirectory,
                        allowedExtensions, displayMode);

            }else {
                selectedDirectory = new File(selectedFileItem.getFilePath());
                toolbar.setTitle(selectedDirectory.getName());

                loadAsyncListOfFilesFromDirectory(new File(selectedFileItem.getFilePath()),
                        allowedExtensions, displayMode);
            }

            return;
        }

        if(!selectedFileItem.isDirectory()){
            if(selectedFileItem.isUsingDocumentInterface()){
                DocumentFile docs;

                docs = DocumentFile.fromSingleUri(
                        BookOrDocumentPickerActivity.this,
                        selectedFileItem.getDocumentUri());

                if (docs != null) {

                    // The caller receives the parent document, id, name, URI, type and byte length
                    // narrowed to int under the selectedDoc extra.
                    Document selectedDoc = new Document(
                            selectedFileItem.getParentDoc(),
                            selectedFileItem.getDocumentId(),
                            selectedFileItem.getFileName(),
                            selectedFileItem.getDocumentUri(),
                            selectedFileItem.getFileType(),
                            (int) docs.length());

                    if (selectedFileItem.getFileTitle() != null)
                        selectedDoc.setBookTitle(selectedFileItem.getFileTitle());

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("selectedDoc", selectedDoc);
                    setResult(Activity.RESULT_OK, returnIntent);

                    finish();
                } else {
                    setResult(Activity.RESULT_CANCELED);

                    finish();
                }
            } else {
                File selectedFile = new File(selectedFileItem.getFilePath());

                selectedDirectory = selectedFile.getParentFile();

                // A read-only file, or one LoadHelper cannot turn into a Book, ends with
                // RESULT_CANCELED.
                if(selectedFile.canWrite()) {

                    Book selectedBook = LoadHelper.getSelectedBookFromFile(
                            BookOrDocumentPickerActivity.this, selectedFile);

                    if (selectedBook != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("selectedBook", selectedBook);
                        setResult(Activity.RESULT_OK, returnIntent);

                        finish();
                        return;
                    }
                }

                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }
}// end of class BookOrDocumentPickerActivity
