/*
 * Browses a notes folder and its subfolders in a ListView, opens writable .txt notes in
 * NewNotepadActivity, and starts new notes under a name built from the time. selectedNoteItem is
 * the shared state: loadNotesFromFolder sets it to the folder being shown, and a list click
 * replaces it with the item tapped. getShownFolder turns either case back into the folder being
 * shown, for the up button and for result handling. Editor activities are started through the host
 * activity with WAS_OPEN_FOR_EDITION. onActivityResult then reloads a folder or starts the editor
 * again, depending on the "result" extra.
 */
package dranerel.plandroid.features.notepad.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.features.notepad.NoteItem;
import dranerel.plandroid.features.notepad.NoteItemsAdapter;
import dranerel.plandroid.features.notepad.activities.NewNotepadActivity;
import dranerel.plandroid.features.notepad.activities.NotesSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;

public class MainNotesSelectorFragment extends Fragment {

    /**
     * This is the root of the notes tree. It is set in onActivityCreated, and up navigation stops
     * at it.
     */
    private File notesDir;
    ArrayList<NoteItem> notesList = null;
    private View myNotesListLayoutView;
    TextView headerTextView;
    ListView notesListView;
    private NoteItem selectedNoteItem;

    public static MainNotesSelectorFragment newInstance() {
        MainNotesSelectorFragment fragment = new MainNotesSelectorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myNotesListLayoutView = inflater.inflate(R.layout.list_notefiles_layout, container, false);

        return myNotesListLayoutView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create new note only action
        FloatingActionButton fab = myNotesListLayoutView.findViewById(R.id.myFAB);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a File path is built here; the file itself is not written to disk by this
                // method.
                File newNoteFile = createNewNoteFile();

                Intent intent = new Intent(getActivity(), NewNotepadActivity.class);
                intent.putExtra("filePath",newNoteFile.getPath());

                if (getActivity()!=null){
                    // WAS_OPEN_FOR_EDITION is the only request code onActivityResult acts on.
                    getActivity().startActivityForResult(intent, NotesSelectorActivity.WAS_OPEN_FOR_EDITION);
                }
            }
        });

        // Get Header TextView and NotesList Listview
        headerTextView = myNotesListLayoutView.findViewById(R.id.HeaderTextView);
        notesListView = myNotesListLayoutView.findViewById(R.id.lv_Notes);

        //Select notes directory and set it
        String notesDirName = getString(R.string.notes_directoryname);
        // For a java.io.File parent, the leading slash in the child name still resolves to a
        // folder inside the app directory.
        notesDir = new File(FileIO.getMyAppDirectory(), "/" + notesDirName);
        if (!notesDir.exists()) {
            FileIO.createDirectory(notesDir);
        }

        //Set the listview items with the notes
        loadNotesFromFolder(notesDir,getActivity());

        //Set listview on item click listener
        notesListView.setOnItemClickListener(noteItemsClickListener);

        // Up one folder button
        ImageButton currentFileToUpperFolderButton = myNotesListLayoutView.findViewById(R.id.upButton);
        currentFileToUpperFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // selectedNoteItem is either the folder being shown or a note in it. The shown
                // folder is taken in both cases, and its parent is one level up.
                File currentFile = getShownFolder();
                if (canMoveUpOnCurrentFileStructure(currentFile)){
                    moveToUpperFolder(currentFile,view.getContext());
                }
            }
        });

    }

    /**
     * The name is the notes title plus date and time fields without zero padding. Calendar.MONTH
     * counts from zero.
     */
    private File createNewNoteFile() {

        FileIO.getDefaultCacheDirectory();

        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);

        StringBuilder sb = new StringBuilder(getString(R.string.feature_notes_title));
        sb.append("_");

        // Example: for March 5 at 9:07:03, the part after the year is "25_973", because MONTH
        // gives 2 and no field is zero-padded.
        int num = cal.get(Calendar.YEAR);
        sb.append(String.valueOf(num));
        num = cal.get(Calendar.MONTH);
        sb.append(String.valueOf(num));
        num = cal.get(Calendar.DATE);
        sb.append(String.valueOf(num));
        sb.append("_");
        num = cal.get(Calendar.HOUR_OF_DAY);
        sb.append(String.valueOf(num));
        num = cal.get(Calendar.MINUTE);
        sb.append(String.valueOf(num));
        num = cal.get(Calendar.SECOND);
        sb.append(String.valueOf(num));

        sb.append(".txt");

        return new File(notesDir, sb.toString());
    }

    /**
     * This returns null when the path is missing, is not a directory, or is not both readable and
     * writable. Otherwise it lists every subfolder and each .txt file whose name does not end in
     * "Index.txt".
     */
    private ArrayList<NoteItem> getlistOfFilesFromDirectory(String thePath) {

        ArrayList<NoteItem> listOfFiles = null;
        File myFile = new File(thePath);
        if (myFile.exists() && myFile.isDirectory() && myFile.canRead() && myFile.canWrite()){
            listOfFiles = new ArrayList<>();

            for (File currentFile : myFile.listFiles()) {
                String filepath = currentFile.getPath();
                String filename = currentFile.getName();

                if (currentFile.isDirectory()) {
                    //Condition which defines the files which cannot be modified from the app - Can not write but can read.
                    NoteItem noteItem;
                    if (currentFile.canWrite()) {
                        noteItem = new NoteItem(filepath, filename, true, false);
                    } else {
                        noteItem = new NoteItem(filepath, filename, true, true);
                    }
                    listOfFiles.add(noteItem);
                } else {
                    // Handle only txt files
                    if (currentFile.getName().endsWith(".txt") && !currentFile.getName().endsWith("Index.txt")) {
                        NoteItem noteItem = new NoteItem(filepath, filename, false, false);
                        // Only note files record a last-modified time; folder items leave it
                        // unset.
                        noteItem.setLastMod(currentFile.lastModified());
                        listOfFiles.add(noteItem);
                    }
                }
            }
        }

        return listOfFiles;
    }

    /**
     * Depending on the last action, this may be a folder or a note, and it is null only before any
     * folder has been loaded.
     */
    public File getCurrentFile(){
        if (selectedNoteItem!=null){
            return new File(selectedNoteItem.getFilepath());
        } else {
            return null;
        }
    }

    /**
     * The check is a substring test on paths. If the shown folder is notesDir/Sub, its parent
     * notesDir contains notesDir's path, so this is true. If notesDir itself is shown, its parent
     * is the app directory, so this is false.
     */
    public boolean canMoveUpOnCurrentFileStructure(File myFile){
        return (myFile.getParent().contains(notesDir.getPath()));
    }

    public void moveToUpperFolder(File myFile, Context context){
        loadNotesFromFolder(myFile.getParentFile(),context);
    }

    /**
     * This needs selectedNoteItem to be non-null; onActivityCreated sets it through
     * loadNotesFromFolder before any button can be tapped.
     */
    private File getShownFolder() {
        File currentFile = new File(selectedNoteItem.getFilepath());
        return currentFile.isDirectory() ? currentFile : currentFile.getParentFile();
    }

    private void loadNotesFromFolder(File myDirectory, Context theContext){

        // The folder is recorded before the view check, so the shown folder is tracked even when
        // no list can be filled yet.
        selectedNoteItem = new NoteItem(myDirectory.getPath(), myDirectory.getName(), myDirectory.isDirectory(), myDirectory.canWrite());

        if (headerTextView != null && notesListView != null) {

            headerTextView.setText(myDirectory.getName());
            notesList = getlistOfFilesFromDirectory(myDirectory.getPath());
            NoteItemsAdapter noteItemsAdapter = new NoteItemsAdapter(theContext, R.layout.listrow_file, notesList);

            // A null list means the folder failed the checks in getlistOfFilesFromDirectory;
            // setting a null adapter empties the list view.
            if (notesList==null) {
                notesListView.setAdapter(null);
            } else {
                notesListView.setAdapter(noteItemsAdapter);
            }
        }
    }

    final AdapterView.OnItemClickListener noteItemsClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
            // For a folder, loadNotesFromFolder then sets selectedNoteItem again to that same
            // folder. For a note, selectedNoteItem stays the note until a reload.
            selectedNoteItem = (NoteItem) parent.getItemAtPosition(position);
            if (selectedNoteItem.isDirectory()) {
                File tempNotesDir = new File(selectedNoteItem.getFilepath());
                loadNotesFromFolder(tempNotesDir,getActivity());
            } else {
                // Open writable note files in the notepad activity
                File tempNoteFile = new File(selectedNoteItem.getFilepath());
                // Notes that cannot be written are ignored on tap, so the editor only opens files
                // it can save.
                if (tempNoteFile.canWrite()) {

                    Intent myIntent = new Intent(clickedView.getContext(), NewNotepadActivity.class);
                    myIntent.putExtra("filePath",selectedNoteItem.getFilepath());

                    if (getActivity()!=null) {
                        getActivity().startActivityForResult(myIntent, NotesSelectorActivity.WAS_OPEN_FOR_EDITION);
                    }

                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parentFile is the folder being shown: selectedNoteItem itself when it is a folder, or
        // the note's folder when it is a note.
        if (selectedNoteItem!=null && getActivity()!=null) {
            File parentFile = getShownFolder();
            // selectedNoteItem is reset to the shown folder, so later up-button and result
            // handling start from a folder and not from the note.
            selectedNoteItem = new NoteItem(parentFile.getPath(), parentFile.getName(), parentFile.isDirectory(), parentFile.canWrite());
            // First check for success
            if (resultCode == Activity.RESULT_OK) {
                // handle request
                if (requestCode == NotesSelectorActivity.WAS_OPEN_FOR_EDITION) {

                    if (data != null) {
                        String data_result = data.getStringExtra("result");
                        // This value only refreshes the list; no editor is started again.
                        if ("refreshNotesList".equals(data_result)) {
                            Boolean theFileWasCreated = data.getBooleanExtra("theFileWasCreated",false);
                            if(theFileWasCreated) {
                                // When a file was created, it went into the notes folder, so that
                                // folder is reloaded. Otherwise the note's folder is reloaded.
                                loadNotesFromFolder(notesDir, getActivity());
                            } else{
                                loadNotesFromFolder(parentFile, getActivity());
                            }
                        } else if ("reload".equals(data_result)) {
                            // With "reload", the editor is started again on the returned path, and
                            // the renamed, modified and created flags are passed on. Its result
                            // comes back to this method under the same request code.
                            String theFilePath = data.getStringExtra("filePath");
                            Boolean theFileWasRenamed = data.getBooleanExtra("theFileWasRenamed",false);
                            Boolean theFileWasModified = data.getBooleanExtra("theFileWasModified",false);
                            Boolean theFileWasCreated = data.getBooleanExtra("theFileWasCreated",false);
                            Intent intent1 = new Intent(getActivity(), NewNotepadActivity.class);
                            intent1.putExtra("filePath", theFilePath);
                            intent1.putExtra("theFileWasRenamed",theFileWasRenamed);
                            intent1.putExtra("theFileWasModified",theFileWasModified);
                            intent1.putExtra("theFileWasCreated",theFileWasCreated);
                            getActivity().startActivityForResult(intent1, NotesSelectorActivity.WAS_OPEN_FOR_EDITION);
                        }
                    } else {
                        // A null data intent under an OK result is logged as a warning, and the
                        // list is left unchanged.
                        PlaLogger.appendLog(getClass().getSimpleName(), "<p class='warningMsg'>", "Data was null");
                    }
                }
            }
        }
    }

}
