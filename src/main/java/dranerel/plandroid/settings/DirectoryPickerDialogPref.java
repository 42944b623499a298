package dranerel.plandroid.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.StorageUtils;
import dranerel.plandroid.settings.adapters.DirectoriesAdapter;

/**
 * Preference whose dialog browses the file system for a writable directory and persists the chosen
 * path as a string.
 */
public class DirectoryPickerDialogPref extends DialogPreference {

	/**
	 * Holds the directory being browsed so it survives instance-state save and restore when the
	 * preference is not persistent.
	 */
	private static class SavedState extends BaseSavedState
	{
		String value;

		public SavedState(Parcel source)
		{
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>()
				{
					public SavedState createFromParcel(Parcel in)
					{
						return new SavedState(in);
					}

					public SavedState[] newArray(int size)
					{
						return new SavedState[size];
					}
				};
	}

	TextView headerTextView;
	View myContentView;
	ListView dirsListView;
	ArrayList<File> dirsList = null;
	File selectedParentDirectory;
	File myCurrentParentAppDirectory;
	final List<StorageUtils.StorageInfo> listOfAvailableStorage;

	final Context mContext;

    public DirectoryPickerDialogPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		setDialogLayoutResource(R.layout.list_directories_layout);
		listOfAvailableStorage = StorageUtils.getStorageList();
	}

	/**
	 * Returns null unless path is an existing directory that is readable and writable, otherwise
	 * only its writable subdirectories, possibly none. Callers turn null into an empty list view.
	 */
	public static ArrayList<File> getlistOfChildDirsFromDirectory(String path)
	{
		ArrayList<File> dirs = null;
		File myDir = new File(path);
		if (myDir.exists()
				&& myDir.isDirectory()
				&& myDir.canRead()
				&& myDir.canWrite()
			)
		{
			dirs = new ArrayList<>();
			for (File f : myDir.listFiles())
			{
				if (f.isDirectory()
						&& f.canWrite())
				{
					dirs.add(f);
				}
			}
		}
		return dirs;
	}

	/**
	 * Climbing stops at device-level roots. For example "/storage/emulated/0" gives false because
	 * its parent is "/storage/emulated", and the Up button then shows the storage list instead.
	 */
	public boolean canMoveUpOnCurrentFileStructure(File currentDirectory)
	{
		/* Check if current directory has a parent which is not root of the file structure of the device */
		return (	currentDirectory != null
				&&	!currentDirectory.getPath().equals("/")
				&&	!currentDirectory.getPath().equals("/mnt")
				&&	!currentDirectory.getPath().equals("/storage")
				&&	!currentDirectory.getPath().equals("/storage/emulated")
				&&	currentDirectory.getParent() != null
				&&	!currentDirectory.getParent().equals("/mnt")
				&&	!currentDirectory.getParent().equals("/storage")
				&&	!currentDirectory.getParent().equals("/storage/emulated")
				&&	new File(currentDirectory.getParent()).canRead()
				);
	}

	/**
	 * Expects a directory with a parent, so call it only after canMoveUpOnCurrentFileStructure.
	 * setCurrentParentFolder also makes the parent the current selection.
	 */
	public void moveToUpperFolder(File currentDirectory, Context context)
	{
		File parentDirectory = currentDirectory.getParentFile();
		setCurrentParentFolder(parentDirectory, context);

		/* Get all sub-directories from parent directory */
		dirsList = getlistOfChildDirsFromDirectory(parentDirectory.getPath());

		/* Set the list of sub-directories on the ListView */
		if(dirsList == null)
			dirsListView.setAdapter(null);
		else
			dirsListView.setAdapter(new DirectoriesAdapter(mContext, R.layout.listrow_file, dirsList,false));
	}

	/**
	 * The view is rebuilt on every show and always starts at the parent of the app directory, not
	 * at the persisted value.
	 */
	@Override
	protected View onCreateDialogView()
	{
		LayoutInflater mInflater = ((SettingsActivity)mContext).getLayoutInflater();
		myContentView = mInflater.inflate(R.layout.list_directories_layout, null);

		//Get the directories list helper-objects from the dialog window
		headerTextView = myContentView.findViewById(R.id.HeaderTextView);
		dirsListView = myContentView.findViewById(R.id.DirectoriesListView);

		/* Get parent folder of my app's working folder and set it as selected parent
		 * If it is not writable, setCurrentParentFolder marks the header as not writable */
		myCurrentParentAppDirectory = FileIO.getMyAppDirectory().getParentFile();
		// Must run after myContentView is inflated, because the header views are looked up in it.
		// It also sets selectedParentDirectory, which the header text below reads.
		setCurrentParentFolder(myCurrentParentAppDirectory, mContext);

		/* Get all sub-directories from parent directory */
		dirsList = getlistOfChildDirsFromDirectory(myCurrentParentAppDirectory.getPath());

		/* Set header text */
		headerTextView.setText(selectedParentDirectory.getName());

		/* Set the list of sub-directories on the ListView */
		if(dirsList == null)
			dirsListView.setAdapter(null);
		else
			dirsListView.setAdapter(new DirectoriesAdapter(mContext, R.layout.listrow_file, dirsList,false));

		/* Implement onItemClick Listener of the directories list, so that when a row is clicked, to make the corresponding directory the parent directory of the current list of directories */
		dirsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a row descends into that directory and makes it the selection, even if
				// it is not writable.
				selectedParentDirectory = (File) parent.getItemAtPosition(position);
				setCurrentParentFolder(selectedParentDirectory, view.getContext());

				/* Update the list of sub-directories */
				dirsList = getlistOfChildDirsFromDirectory(selectedParentDirectory.getPath());
				if(dirsList == null)
					dirsListView.setAdapter(null);
				else
					dirsListView.setAdapter(new DirectoriesAdapter(mContext, R.layout.listrow_file, dirsList,false));
			}
		});

		/* Implement the Up button */
		ImageButton upButton =  myContentView.findViewById(R.id.upButton);
		// Shares its listener with the positive button, and onClick tells them apart by view id.
		upButton.setOnClickListener(btnClickListener);

		return myContentView;
	}

	/**
	 * Persists only on a positive result for an existing, writable directory whose parent path
	 * differs from its own path, the same checks the positive-button handler applies.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		//Set the current directory as parent if OK btn pressed
		if(positiveResult && selectedParentDirectory != null
				&& selectedParentDirectory.exists()
				&& selectedParentDirectory.canWrite()
				&& !selectedParentDirectory.getParent().equals(selectedParentDirectory.getPath())
				)
		{
			persistString(selectedParentDirectory.getPath());
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Any state not created by this class is passed to the superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class))
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState s = (SavedState) state;
		super.onRestoreInstanceState(s.getSuperState());
		// Restores the browsing selection only. The persisted value is not touched.
		selectedParentDirectory = new File(s.value);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference gets its value back from storage, so only the superclass state
		// is returned.
		if (isPersistent())
		{
			// No need to save instance state since it's persistent
			return superState;
		}

		// A missing or deleted directory is not saved, so restore falls back to the default start
		// directory.
		if (selectedParentDirectory == null || !selectedParentDirectory.exists())
		{
			return superState;
		}

		final SavedState s = new SavedState(superState);
		s.value = selectedParentDirectory.getPath();
		return s;
	}

	/**
	 * Updates the header text and colour, and also makes currentDirectory the selection. Names ""
	 * (for "/"), "mnt", "emulated" and "storage" show the device model instead.
	 */
	public void setCurrentParentFolder(File currentDirectory, Context context)
	{
		headerTextView = myContentView.findViewById(R.id.HeaderTextView);
		/* Set parent folder text */
		String dirName = currentDirectory.getName();
		if(dirName.equals("")
			|| dirName.equals("mnt")
			|| dirName.equals("emulated")
			|| dirName.equals("storage"))
		{
			headerTextView.setText(Build.MODEL);
		}
		else
			headerTextView.setText(dirName);

		View headerLayout = myContentView.findViewById(R.id.HeaderLinearLayout);
		TextView errorTextView =  myContentView.findViewById(R.id.HeaderErrorView);

		//Check if selected directory is writable
		if(currentDirectory.canWrite())
		{
			//Set Header's bg color to blue
			headerLayout.setBackgroundColor(Color.rgb(20, 152, 204));
			errorTextView.setVisibility(View.GONE);
		}
		else
		{
			//Set Header's bg color to red
			headerLayout.setBackgroundColor(Color.RED);
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(R.string.directory_not_writable);
		}

		selectedParentDirectory = currentDirectory;
	}

	/**
	 * Reached from Up once climbing is no longer allowed. The header shows currentDirectory if it
	 * is root-like, otherwise its parent. For example "/storage/emulated/0" gives
	 * "/storage/emulated", which displays as the device model. The list holds only the
	 * non-read-only storage roots.
	 */
	public void showListOfStorage(File currentDirectory, List<StorageUtils.StorageInfo> listOfAvailableStorage, Context context)
	{
		File requestedDir;
		if (currentDirectory.getPath().equals("/")
				|| currentDirectory.getPath().equals("/mnt")
				|| currentDirectory.getPath().equals("/storage")
				|| currentDirectory.getPath().equals("/storage/emulated"))
		{
			requestedDir = currentDirectory;
		}
		else
			requestedDir = currentDirectory.getParentFile();

		setCurrentParentFolder(requestedDir, context);

		/* Set the list of sub-directories on the ListView */
		ArrayList<File> storageDirsList = new ArrayList<>();
		for(StorageUtils.StorageInfo currentStorage : listOfAvailableStorage)
		{
			if (!currentStorage.readonly)
			{
				storageDirsList.add(new File(currentStorage.path));
			}
		}

		// Never null here, but it can be empty.
		dirsList = storageDirsList;

		if(dirsList == null)
			dirsListView.setAdapter(null);
		else
			dirsListView.setAdapter(new DirectoriesAdapter(mContext, R.layout.listrow_file, dirsList,true));

	}

	/**
	 * The dialog and its buttons exist only after super.showDialog. Replacing the positive
	 * listener keeps the dialog open when the selection is rejected, which the default AlertDialog
	 * handler would not do.
	 */
	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);

		Button btn =  ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		btn.setOnClickListener(btnClickListener);
	}

	final View.OnClickListener btnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v){
			// button1 is the AlertDialog positive button.
			if(v.getId() == android.R.id.button1)
			{
				final Dialog dialog = getDialog();
                /* If the app's own folder is selected, select its parent instead */
				if(selectedParentDirectory.getName().equals("PLA"))
				{
					selectedParentDirectory = selectedParentDirectory.getParentFile();
				}
				//Set the current directory as parent if OK btn pressed
				if(selectedParentDirectory != null
						&& selectedParentDirectory.exists()
						&& selectedParentDirectory.canWrite()
						)
				{
					// The dialog closes even when nothing is persisted because the path equals its
					// parent.
					if(!selectedParentDirectory.getParent().equals(selectedParentDirectory.getPath()))
						persistString(selectedParentDirectory.getPath());
					dialog.dismiss();
				}
			}
            else if (v.getId() == R.id.upButton)
			{
			    // Falls back to the storage list when climbing would reach a device root. Nothing
			    // happens if no storage list is available.
			    if(canMoveUpOnCurrentFileStructure(selectedParentDirectory))
                {
                    moveToUpperFolder(selectedParentDirectory, v.getContext());
                }
                else if (listOfAvailableStorage != null)
                {
                    showListOfStorage(selectedParentDirectory, listOfAvailableStorage, v.getContext());
                }
			}
		}
	};
}
