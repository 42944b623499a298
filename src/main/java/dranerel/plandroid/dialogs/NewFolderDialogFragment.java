package dranerel.plandroid.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.FileIO;

//------------------------------------------------------------------------------------------------

public class NewFolderDialogFragment extends DialogFragment
{
	private EditText	newFolderNameView;
	private File		parentFolder;

	/**
	 * The path travels in the arguments Bundle so that it survives re-creation of the fragment.
	 */
	public static NewFolderDialogFragment newInstance(String parentFolderPath)
	{
		NewFolderDialogFragment frag = new NewFolderDialogFragment();
		Bundle args = new Bundle();
		args.putString("parentFolderPath", parentFolderPath);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int defaultTheme = R.attr.DefaultDialogTheme;
		Resources.Theme theme = getActivity().getTheme();
		defaultTheme = PlandroidApp.getThemedResId(theme, defaultTheme);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), defaultTheme );
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate( R.layout.dialog_newfolder, null );

		String parentFolderPath = getArguments().getString( "parentFolderPath" );
		// parentFolderPath must be set, because new File(String) throws NullPointerException on
		// null.
		this.parentFolder = new File( parentFolderPath );

		// set dialog message
		this.newFolderNameView = dialogView.findViewById( R.id.newFolderName );

		builder.setView( dialogView );

		// Add the buttons
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// User touched the dialog's positive button
				String newFolderName = newFolderNameView.getText().toString();
				File newFolder = new File(parentFolder, newFolderName);
				// When a file or folder of that name already exists, the dialog closes with no
				// callback to the host.
				if (!newFolder.exists())
				{
					// The created callback sits outside the try. A RuntimeException thrown by the
					// listener is therefore not reported as a folder-creation error.
					boolean mkdir = false;
					try
					{
						FileIO.createDirectory(newFolder);
						mkdir = true;
					}
					catch (RuntimeException e)
					{
						// Failed to create folder
						mListener.onDialogNewFolderError(NewFolderDialogFragment.this, e);
					}
					if (mkdir)
					{
						mListener.onDialogNewFolderCreated(NewFolderDialogFragment.this, newFolder.getPath());
					}
				}

			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mListener.onDialogNegativeClick( NewFolderDialogFragment.this );
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}


    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener
    {
		void onDialogNegativeClick(DialogFragment dialog);	// Common to all
        void onDialogNewFolderCreated(DialogFragment dialog, String newFolderPath);
		void onDialogNewFolderError(DialogFragment dialog, RuntimeException e);
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach( Activity activity )
    {
        // The host activity must implement NoticeDialogListener, or attaching fails with a
        // ClassCastException.
        super.onAttach( activity );
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;

        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }
}
