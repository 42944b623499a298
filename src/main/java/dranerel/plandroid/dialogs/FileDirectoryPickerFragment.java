/*
 * Lets the user pick a destination folder inside the app directory and reports it to the host
 * activity through Callbacks. newInstance stores the start path and paste mode as arguments.
 * onCreate reads them and works out the reserved folders, and onActivityCreated builds the first
 * listing, falling back to the app directory when the start path is empty or does not exist.
 * Clicks on folders that are not read-only and the up button change selectedDirItem and
 * selectedDirectory and rebuild the list. The accept or paste menu item then checks the folder in
 * doOkAction before calling onFolderPathSelected.
 */
package dranerel.plandroid.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.adapters.FileItemsAdapter;
import dranerel.plandroid.plaIO.FileFilters.FileFilterDirs;
import dranerel.plandroid.plaIO.FileIO;

public class FileDirectoryPickerFragment extends Fragment {
    TextView headerTextView;
    ImageButton goUpImgButton;
    ListView filesListView;
    ArrayList<FileItem> dirsList = null;
    private String startingDirectoryPath;
    private FileItem selectedDirItem;
    private File selectedDirectory;
    /**
     * Chooses the paste menu or the regular dialog menu; both of their accept items run
     * doOkAction.
     */
    private boolean modePaste;
    /**
     * These reserved folders under the app directory are resolved in onCreate; the listing marks
     * them read-only, so clicks cannot enter them.
     */
    private File myInsightDir;
    private File myBiblesDir;
    private File myWFolder;
    private File myGFolder;
    private File myKmFolder;
    /**
     * Set in onAttach from the host activity and used for both outcomes.
     */
    private Callbacks mListener;

    public FileDirectoryPickerFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @param startingDirectoryPath is the full path used as starting directory
     * @param modePaste indicates whether the mode is for pasting Plandroid Items
     * @return A new instance of fragment FileDirectoryPickerFragment.
     */
    public static FileDirectoryPickerFragment newInstance(String startingDirectoryPath, boolean modePaste) {
        FileDirectoryPickerFragment fragment = new FileDirectoryPickerFragment();
        Bundle args = new Bundle();
        args.putString("startingDirectoryPath", startingDirectoryPath);
        args.putBoolean("modePaste", modePaste);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without Callbacks fail as soon as the fragment attaches,
            // with a clear message, rather than on the first callback.
            mListener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FileDirectoryPickerFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myInsightDir = new File(FileIO.getMyAppDirectory(), this.getString(R.string.insight_directoryname));
        myBiblesDir = new File(FileIO.getMyAppDirectory(), this.getString(R.string.bibles_directoryname));
        myWFolder = new File(FileIO.getMyAppDirectory(), this.getString(R.string.yw_directoryname));
        myGFolder = new File(FileIO.getMyAppDirectory(), this.getString(R.string.yg_directoryname));
        myKmFolder = new File(FileIO.getMyAppDirectory(), this.getString(R.string.ykm_directoryname));


        // Assumes arguments are present, which holds when the fragment is built through
        // newInstance.
        startingDirectoryPath = getArguments().getString("startingDirectoryPath");
        modePaste = getArguments().getBoolean("modePaste");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.list_dirs_layout, container, false);
        headerTextView = (TextView) view.findViewById(R.id.HeaderTextView);
        filesListView = (ListView) view.findViewById(R.id.FilesListView);
        goUpImgButton = (ImageButton) view.findViewById(R.id.upButton);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null, empty or missing start path falls back to the app directory, and
        // startingDirectoryPath is then overwritten with the resolved path.
        if(startingDirectoryPath!=null && !"".equals(startingDirectoryPath))
            selectedDirectory = new File(startingDirectoryPath);
        if (selectedDirectory == null || !selectedDirectory.exists())
            selectedDirectory = FileIO.getMyAppDirectory();

        startingDirectoryPath=selectedDirectory.getPath();


        // Seeds the up button's starting point with the resolved folder.
        selectedDirItem = new FileItem(selectedDirectory.getPath(), selectedDirectory.getName(), true, false);
        headerTextView.setText(selectedDirectory.getName());

        //grab Array of Files from selected Dir.
        dirsList = getlistOfChildDirsFromDirectory(startingDirectoryPath);
        if (dirsList == null)
            filesListView.setAdapter(null);
        else
            //associate ArrayList Adapter with the above View
            filesListView.setAdapter(new FileItemsAdapter(getActivity(), R.layout.listrow_file, dirsList));

        //create on click listener for the ListView items
        filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View arg1, int arg2, long arg3) {
                FileItem selectedItem = (FileItem) view.getItemAtPosition(arg2);
                // Read-only entries (the reserved folders) and plain files ignore clicks.
                if (selectedItem.isDirectory() && !selectedItem.isReadOnly()) {
                    selectedDirItem = selectedItem;
                    selectedDirectory = new File(selectedDirItem.getFilePath());
                    headerTextView.setText(selectedDirItem.getFileName());
                    //first, get the  selected  directory path
                    dirsList = getlistOfChildDirsFromDirectory(selectedDirItem.getFilePath());

                    //grab Array of Files from selected Dir.
                    if (dirsList == null)
                        filesListView.setAdapter(null);
                    else
                        //associate ArrayList Adapter with the above View
                        filesListView.setAdapter(new FileItemsAdapter(arg1.getContext(), R.layout.listrow_file, dirsList));
                }
            }
        });
        //create on click listener for the ImageButton
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Climbs only while the parent path still begins with the app directory path, so
                // browsing stays inside it; otherwise the click does nothing.
                File currentDirectory = new File(selectedDirItem.getFilePath());
                if(canMoveUpOnCurrentFileStructure(currentDirectory)) {
                    moveToUpperFolder(currentDirectory, v.getContext());
                }
            }
        };
        goUpImgButton.setOnClickListener(listener);
    }

    /**
     * <p/>
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Callbacks {

        void onActionCanceled();

        void onFolderPathSelected(File aFolderPath);

    }

    /**
     * Example: with app directory /x/app, from /x/app/notes the parent /x/app passes and the user
     * can climb, but from /x/app itself the parent /x fails.
     */
    public boolean canMoveUpOnCurrentFileStructure(final File currentFileOrDirectory){
        String plandroidDirPath = FileIO.getMyAppDirectory().getPath();
        return currentFileOrDirectory.getParent().startsWith(plandroidDirPath);
    }

    /**
     * Returns null unless the folder exists and is both readable and writable. Otherwise folders
     * come first and files after, each group in listFiles order. Files are shown for context only,
     * since clicks on them are ignored.
     */
    public ArrayList<FileItem> getlistOfChildDirsFromDirectory(String directoryPath) {
        ArrayList<FileItem> result = null;
        File targetDirectory = new File(directoryPath);
        if (targetDirectory.exists() && targetDirectory.isDirectory())
            if ((targetDirectory.canRead()) && (targetDirectory.canWrite())) {
                File[] directoryFileList = targetDirectory.listFiles();
                ArrayList<FileItem> folders = new ArrayList<>();;
                ArrayList<FileItem> files = new ArrayList<>();;
                FileItem aFileItem;
                for (File selectedFile : directoryFileList) {
                    String filePath = selectedFile.getPath();
                    String fileName = selectedFile.getName();
                    if (selectedFile.isDirectory()) {
                        //system directories should not be selectable as destinations
                        if (!selectedFile.getPath().equals(myBiblesDir.getPath()) && !selectedFile.getPath().equals(myInsightDir.getPath()) && !selectedFile.getPath().equals(myGFolder.getPath()) && !selectedFile.getPath().equals(myKmFolder.getPath()) && !selectedFile.getPath().equals(myWFolder.getPath()))
                            aFileItem = new FileItem(filePath, fileName, true, false);
                        else
                            aFileItem = new FileItem(filePath, fileName, true, true);

                        folders.add(aFileItem);
                    }else{
                        aFileItem = new FileItem(filePath, fileName, false,false);
                        files.add(aFileItem);
                    }
                }
                //we add files after directories
                folders.addAll(files);
                result=folders;
            }

        return result;
    }

    /**
     * The new selected item is never marked read-only. The up-button handler calls this only after
     * canMoveUpOnCurrentFileStructure passes, so the parent exists.
     */
    public void moveToUpperFolder(final File currentFileOrDirectory, Context context) {
        File folder = currentFileOrDirectory.getParentFile();
        selectedDirItem = new FileItem(folder.getPath(), folder.getName(), folder.isDirectory(), false);


        selectedDirectory = folder;
        headerTextView.setText(folder.getName());
        //first, get the  selected  directory path
        dirsList = getlistOfChildDirsFromDirectory(folder.getPath());

        //grab Array of Files from selected Dir.
        if (dirsList == null)
            filesListView.setAdapter(null);
        else
            //associate ArrayList Adapter with the above View
            filesListView.setAdapter(new FileItemsAdapter(context, R.layout.listrow_file, dirsList));
    }

    /**
     * Rejects the app directory and its direct child entries that FileFilterDirs accepts, so only
     * deeper folders can be chosen; a folder that no longer exists is ignored without a message.
     * Example: if notes is such an entry, choosing notes shows the toast, while notes/work is
     * passed to onFolderPathSelected.
     */
    private void doOkAction() {
        if(selectedDirectory.exists()) {
            File directories[]=FileIO.getMyAppDirectory().listFiles(new FileFilterDirs());
            boolean isAcceptedDirectory=false;
            //the app directory itself and its direct child directories are not accepted
            if(!selectedDirectory.getPath().equals(FileIO.getMyAppDirectory().getPath()) ){
                isAcceptedDirectory=true;
                for(File dirFile:directories) {
                    if (selectedDirectory.getPath().equals(dirFile.getPath())) {
                        isAcceptedDirectory = false;
                        break;
                        }
                }
            }
            if(isAcceptedDirectory){
                mListener.onFolderPathSelected(selectedDirectory);
            }else{
                Toast.makeText(getActivity(), R.string.directory_not_writable, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Paste mode inflates the paste menu; otherwise the same menu as the file dialog is used.
        if(modePaste){
            inflater.inflate(R.menu.pasteinfolder_menu, menu);
        }else {
            inflater.inflate(R.menu.filesdialog_menu, menu);
        }
    }

    /**
     * pasteItem and acceptItem run the same check, backItem tells the host to cancel, and any
     * other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean handled = false;
        switch (item.getItemId()) {
            case R.id.acceptItem:
                doOkAction();
                handled = true;
                break;
            case R.id.pasteItem:
                doOkAction();
                handled = true;
                break;
            case R.id.backItem:
                mListener.onActionCanceled();
                handled = true;
                break;
        }
        return handled;
    }
}
