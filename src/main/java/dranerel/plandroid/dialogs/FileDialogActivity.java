/*
 * Lets the user browse folders to open a note, or to choose a file path for saving, and hands the
 * chosen path back to the calling activity. onCreate reads the setSaveMode, filesFilter and
 * fileName extras, picks a starting folder and fills the list through getlistOfFilesFromDirectory.
 * After that, item clicks and the back key move between folders by rebuilding the adapter.
 * selectedDirectory and selectedFileItem are the shared state: clicks, moveToUpperFolder and
 * onKeyDown update them, and doOkAction joins selectedDirectory with the footer text to build the
 * final path. In save mode the path returns through setResult; in browse mode a writable file
 * opens in NewNotepadActivity.
 */
package dranerel.plandroid.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.adapters.FileItemsAdapter;
import dranerel.plandroid.features.notepad.activities.NewNotepadActivity;
import dranerel.plandroid.plaIO.FileIO;

public class FileDialogActivity extends AppCompatActivity {
    /**
     * Request codes offered to callers; nothing inside this class reads either value.
     */
    public static final int OPEN_FILEDIALOG_FOR_SAVE = 0;
    public static final int OPEN_FILEDIALOG_FOR_SAVE_HL = 10;
    ListView filesListView;
    TextView headerTextView;
    /**
     * Null when the current folder cannot be listed; the list view then gets no adapter and shows
     * nothing.
     */
    ArrayList<FileItem> filesList = null;
    /**
     * Holds the path the back key climbs from, so after a file click it is replaced by an entry
     * for the file's parent folder.
     */
    private FileItem selectedFileItem;
    /**
     * Set only in save mode with the txt filter; doOkAction compares against it so that saving
     * over the caller's own file skips the overwrite prompt.
     */
    private String originalFilePath;
    /**
     * Folder that doOkAction joins with the typed name to build the save path.
     */
    private File selectedDirectory;
    private boolean saveFileMode;
    /**
     * onCreate replaces this with the filesFilter extra; any value other than txt or plahl lists
     * folders only and adds no extension on save.
     */
    private String filesFilter="txt";
    View footerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_list_files_layout);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(getTitle());

        // Save mode shows the footer with an editable file name; browse mode hides it, and file
        // clicks open the file instead.
        setSaveFileMode(getIntent().getBooleanExtra("setSaveMode",false));
        filesFilter=getIntent().getStringExtra("filesFilter");//can be "txt" or "plahl"
        headerTextView = (TextView) findViewById(R.id.HeaderTextView);
        footerView = findViewById(R.id.layoutFooter);

        String startingDirectory;
        if(isSaveFileMode()){
            footerView.setVisibility(View.VISIBLE);
            // The fileName extra is required in save mode; it supplies the suggested name and,
            // unless it is cached, the starting folder.
            File targetFile=new File(getIntent().getStringExtra("fileName"));
            if("txt".equals(filesFilter)) {
                originalFilePath=targetFile.getPath();//used to remember the original filePath in case the modifications are overwriting the same file
                // A target in the cache directory, or in any path that contains the cache path, is
                // redirected to the notes folder under the app directory, which is created if
                // absent; any other target starts in its own parent folder.
                if (FileIO.getDefaultCacheDirectory().getPath().equals(targetFile.getParentFile().getPath()) || targetFile.getParentFile().getPath().contains(FileIO.getDefaultCacheDirectory().getPath())) {
                    String notesFolderName=getString(R.string.notes_directoryname);
                    File folder = new File(FileIO.getMyAppDirectory(), "/" + notesFolderName);
                    if (!folder.exists()) FileIO.createDirectory(folder);//create directory
                    startingDirectory = folder.getPath();
                    selectedDirectory = folder;
                } else {
                    startingDirectory = targetFile.getParentFile().getPath();
                    selectedDirectory = targetFile.getParentFile();
                }
                // The item's path is the starting folder itself, so the first back press moves to
                // that folder's parent when the parent is writable.
                selectedFileItem = new FileItem(startingDirectory, targetFile.getName(), false, false);
                EditText filePathTextView = (EditText) findViewById(R.id.FooterFilePathTextView);

                filePathTextView.setText(targetFile.getName());
            }else{
                    // For the plahl filter (or any other) the target keeps its own folder and
                    // originalFilePath stays null, so an existing file always triggers the
                    // overwrite prompt.
                    startingDirectory = targetFile.getParentFile().getPath();
                selectedDirectory = targetFile.getParentFile();
                selectedFileItem = new FileItem(startingDirectory, targetFile.getName(), false, false);
                EditText filePathTextView = (EditText) findViewById(R.id.FooterFilePathTextView);
                filePathTextView.setText(targetFile.getName());
            }
        }else {
            // Browse mode always starts in the notes folder and creates it if it is missing.
            footerView.setVisibility(View.GONE);
            String folderName=getString(R.string.notes_directoryname);
            File notesFolder = new File(FileIO.getMyAppDirectory(), "/" + folderName);
            if (!notesFolder.exists()) FileIO.createDirectory(notesFolder);
            selectedDirectory = notesFolder;
            startingDirectory = selectedDirectory.getPath();
            selectedFileItem = new FileItem(selectedDirectory.getPath(), selectedDirectory.getName(), true, false);
        }
        // The header shows the full path at first, while later navigation shows only the folder
        // name.
        headerTextView.setText(selectedDirectory.getPath());

        //grab Array of Files from selected Dir.
        filesList = getlistOfFilesFromDirectory(startingDirectory);
        //instantiate ListView from a XML layout
        filesListView = (ListView) findViewById(R.id.FilesListView);
        // A null list means the folder is missing, is not a directory, or is not both readable and
        // writable.
        if (filesList == null)
            filesListView.setAdapter(null);
        else
            //associate ArrayList Adapter with the above View
            filesListView.setAdapter(new FileItemsAdapter(this, R.layout.listrow_file, filesList));

        //create on click listener for the ListView items
        filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View arg1, int arg2, long arg3) {
                // arg2 is the clicked position in the list.
                selectedFileItem = (FileItem) view.getItemAtPosition(arg2);
                // Folders are entered by listing them again, with no read-only check here, so a
                // folder that cannot be listed simply shows an empty list.
                if (selectedFileItem.isDirectory()) {
                    selectedDirectory = new File(selectedFileItem.getFilePath());

                    headerTextView = (TextView) findViewById(R.id.HeaderTextView);
                    headerTextView.setText(selectedFileItem.getFileName());

                    //first, get the  selected  directory path
                    filesList = getlistOfFilesFromDirectory(selectedFileItem.getFilePath());

                    //grab Array of Files from selected Dir.
                    if (filesList == null)
                        filesListView.setAdapter(null);
                    else
                        //associate ArrayList Adapter with the above View
                        filesListView.setAdapter(new FileItemsAdapter(arg1.getContext(), R.layout.listrow_file, filesList));
                } else {
                    File selectedFileOrFolder = new File(selectedFileItem.getFilePath());
                    selectedDirectory = selectedFileOrFolder.getParentFile();
                    // Outside save mode only writable files open, passing the path as the filePath
                    // extra; clicks on other files do nothing.
                    if (!isSaveFileMode()) {
                        //writable files are opened in the notepad
                        if (selectedFileOrFolder.canWrite()) {
                            Intent intent = new Intent(arg1.getContext(), NewNotepadActivity.class);
                            intent.putExtra("filePath", selectedFileItem.getFilePath());
                            startActivity(intent);

                        }
                    } else {
                        //we set files text name of file into the text field
                        EditText filePathTextView = (EditText) findViewById(R.id.FooterFilePathTextView);
                        filePathTextView.setText(selectedFileOrFolder.getName());
                    }
                    // Resetting to the parent folder keeps the back key working on a folder path;
                    // left on the file, the back key would climb only to the folder already shown.
                    selectedFileItem = new FileItem(selectedDirectory.getPath(), selectedDirectory.getName(), true, false);
                }
            }
        });
    }

    /**
     * Climbing is allowed only when a parent exists and is writable; when it is not, onKeyDown
     * cancels, so the highest writable level acts as the exit point.
     */
    public boolean canMoveUpOnCurrentFileStructure(File currentFileOrDirectory){
        boolean canMoveUp = false;
        // If its not the root directory
        if ((currentFileOrDirectory.getParent() != null)) {
                    canMoveUp = currentFileOrDirectory.getParentFile().canWrite();
        }
        return canMoveUp;
    }
    /**
     * Returns RESULT_CANCELED with an empty intent and closes the activity.
     */
    private void doCancelAction() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }


    /**
     * Builds the save path from selectedDirectory and the footer name. An empty name does nothing
     * and keeps the activity open. With the txt filter, typing notes gives notes.txt and notes.txt
     * stays as it is.
     */
    private void doOkAction() {
        EditText filePathTextView = (EditText) findViewById(R.id.FooterFilePathTextView);

        String fileName = filePathTextView.getText().toString();
        if(!fileName.equals("")){
            //we give extension to filename if not added by user
            if("txt".equals(filesFilter) && !fileName.endsWith(".txt")){
                fileName=fileName+".txt";
            }else if("plahl".equals(filesFilter) && !fileName.endsWith(".plahl")){
                fileName=fileName+".plahl";
            }

            File file = new File(selectedDirectory, fileName);
            // An existing file is replaced without asking only when it is the same path the caller
            // passed in; a path that does not exist yet never prompts.
            if (file.exists()) {
                if (file.getPath().equals(originalFilePath)) {//Note modified in situ
                    sendFileNameToBeSaved(file.getPath());
                } else {//Note being modified is a "copy" and there is asking to overwrite existing file
                    promptUserConfirmOverwrite(file.getPath());
                }
            } else {
                sendFileNameToBeSaved(file.getPath());
            }
        }
    }


    /**
     * Returns null unless the folder exists and is both readable and writable. Every subfolder is
     * included, with unwritable ones flagged, while files are kept only if they match filesFilter.
     * With txt, a.txt is shown but notesIndex.txt is hidden, because any name ending in Index.txt
     * is skipped. Entries keep the order of listFiles, which the platform does not define.
     */
    public ArrayList<FileItem> getlistOfFilesFromDirectory(String directoryPath) {
        ArrayList<FileItem> result = null;
        File targetDirectory = new File(directoryPath);
        if (targetDirectory.exists() && targetDirectory.isDirectory())
            if ((targetDirectory.canRead()) && (targetDirectory.canWrite())) {
                File[] directoryFileList = targetDirectory.listFiles();
                result = new ArrayList<FileItem>();
                FileItem aFileItem;
                for (File selectedFile : directoryFileList) {
                    String filePath = selectedFile.getPath();
                    String fileName = selectedFile.getName();
                    // The fourth FileItem argument flags unwritable folders, but this dialog's
                    // click handler still enters them.
                    if (selectedFile.isDirectory()) {
                        //we are constructing aFilterIem in Directories
                        if (selectedFile.canWrite())
                            aFileItem = new FileItem(filePath, fileName, true, false);
                        else
                            aFileItem = new FileItem(filePath, fileName, true, true);
                        result.add(aFileItem);
                    }else {//Files are constructed here
                        if("txt".equals(filesFilter)) {
                            if(selectedFile.getName().endsWith(".txt") && !selectedFile.getName().endsWith("Index.txt")) {//in case of txt text files
                                aFileItem = new FileItem(filePath, fileName, false, false);
                                result.add(aFileItem);
                            }

                        }else if("plahl".equals(filesFilter)){
                            if(selectedFile.getName().endsWith(".plahl")) {//in case of plahl hightlight notes
                                aFileItem = new FileItem(filePath, fileName, false, false);
                                result.add(aFileItem);
                            }
                        }
                    }
                }
            }

        return result;
    }


    public boolean isSaveFileMode() {
        return saveFileMode;
    }

    public void setSaveFileMode(boolean saveFileMode) {
        this.saveFileMode = saveFileMode;
    }

    /**
     * Shows the parent of currentFolder and makes it the new back-key origin. Callers check
     * canMoveUpOnCurrentFileStructure first, which guarantees the parent is not null.
     */
    public void moveToUpperFolder(File currentFolder, Context context) {
        File folder = currentFolder.getParentFile();
        selectedDirectory = folder;
        selectedFileItem = new FileItem(folder.getPath(), folder.getName(), folder.isDirectory(),folder.canWrite());
        headerTextView = (TextView) findViewById(R.id.HeaderTextView);
        headerTextView.setText(folder.getName());
        //first, get the  selected  directory path
        filesList = getlistOfFilesFromDirectory(folder.getPath());

        //grab Array of Files from selected Dir.
        if (filesList == null)
            filesListView.setAdapter(null);
        else
            //associate ArrayList Adapter with the above View
            filesListView.setAdapter(new FileItemsAdapter(context, R.layout.listrow_file, filesList));
    }


    /**
     * The first menu item and the footer are shown only in save mode, so the menu matches the mode
     * read in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filesdialog_menu, menu);
        MenuItem menuItem = menu.getItem(0);
        if (this.isSaveFileMode()) {
            footerView.setVisibility(View.VISIBLE);
            menuItem.setEnabled(true);
            menuItem.setVisible(true);
        } else {
            footerView.setVisibility(View.GONE);
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one folder while the parent is writable and cancels otherwise. Repeat events
        // from a held key are ignored, so one press moves exactly one level.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            File currentFileOrDirectory = new File(selectedFileItem.getFilePath());
            if(canMoveUpOnCurrentFileStructure(currentFileOrDirectory)) {
                moveToUpperFolder(currentFileOrDirectory, this);
            }
            else{
                doCancelAction();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not matched return false, leaving them to the default handling.
        Boolean handled = false;
        switch (item.getItemId()) {
            case R.id.acceptItem:
                doOkAction();
                handled = true;
                break;
            case R.id.backItem:
                doCancelAction();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Asks before replacing an existing file. The dialog cannot be dismissed with back or an
     * outside touch, so the user must pick a button. Yes returns the path to the caller, and No
     * only closes the dialog and leaves the picker open.
     */
    private void promptUserConfirmOverwrite(final String aFileName) {
        //used for creating dialog themes: Light or Dark
        int theme=PlandroidApp.getThemedResId(this.getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,theme);
        alertDialogBuilder.setTitle(getString(R.string.fileexist_Title));
        // The {0} placeholder in the message resource receives the full path.
        String confirmOverwriteMessage=getString(R.string.fileexist_message).replace("{0}",aFileName);
        alertDialogBuilder.setMessage(confirmOverwriteMessage);

        alertDialogBuilder.setIcon(R.drawable.ic_launcher_plandroid);
        alertDialogBuilder.setCancelable(false);
        //Overwrite accepted option setup
        alertDialogBuilder.setPositiveButton(getString(R.string.update_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendFileNameToBeSaved(aFileName);
                    }
                });
        // Overwrite canceled option setup
        alertDialogBuilder.setNegativeButton(getString((R.string.update_no)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns RESULT_OK with the full chosen path in the fileName extra, then closes the activity.
     */
    private void sendFileNameToBeSaved(String fileName) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("fileName",fileName);
        finish();
    }

    /**
     * Restarts this activity with the same three extras and no transition animation. The listing
     * is rebuilt from the starting folder, so the current navigation position is lost.
     */
    public void reload() {
        Intent intent = new Intent(getBaseContext(), FileDialogActivity.class);
        //Let's keep parameters
        boolean paramSaveFileMode=getIntent().getBooleanExtra("setSaveMode",false);
        String paramFileName=getIntent().getStringExtra("fileName");
        String paramFilesFilter=getIntent().getStringExtra("filesFilter");
        //Add keeping parameters for the new activity
        intent.putExtra("setSaveMode",paramSaveFileMode);
        intent.putExtra("fileName",paramFileName);
        intent.putExtra("filesFilter",paramFilesFilter);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * changedLanguage is not used; every call reloads.
     */
    public void restartActivity(boolean changedLanguage) {
        reload();
    }
}
