package dranerel.plandroid.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

//------------------------------------------------------------------------------------------------

public class FileRenameDialogFragment extends DialogFragment
{
    private EditText    newDirNameView;
    private EditText    newFileNameViewText;
    private EditText    newPubNameViewText;
    private boolean     isPlax;
    private File        oldTempFile = null;

    /**
     * oldPath is a full path. Only its last segment is edited, and the parent folder is kept.
     */
    public static FileRenameDialogFragment newInstance(String oldPath, boolean bIsDir)
    {
        FileRenameDialogFragment frag = new FileRenameDialogFragment();
        Bundle args = new Bundle();
        args.putString("oldPath", oldPath);
        args.putBoolean("isDir", bIsDir);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Pub-and-file rename. isDir is not set, so it reads as false and the file layout is used.
     * isPlax shows the extra pub-name field.
     */
    public static FileRenameDialogFragment newInstance(String oldPubName, String oldPath)
    {
        FileRenameDialogFragment frag = new FileRenameDialogFragment();
        Bundle args = new Bundle();
        args.putString("oldPath", oldPath);
        args.putString("oldPubName", oldPubName);
        args.putBoolean("isPlax", true);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Resolves the app's dialog style from the activity theme before the builder is created.
        int defaultTheme = R.attr.DefaultDialogTheme;
        Resources.Theme theme = getActivity().getTheme();
        defaultTheme = PlandroidApp.getThemedResId(theme, defaultTheme);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), defaultTheme );
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A missing isDir argument reads as false.
        boolean bIsDirectory = getArguments().getBoolean( "isDir" );
        String oldPath = getArguments().getString( "oldPath" );
        View dialogView;

        if (bIsDirectory)
        {
            dialogView = inflater.inflate( R.layout.dialog_renamedir, null );

            // set dialog message
            newDirNameView = dialogView.findViewById( R.id.newFileName );
            if ( newDirNameView != null && oldPath != null )
            {
                // Kept so the OK handler can build the new path in the same parent folder.
                oldTempFile = new File( oldPath );
                String oldDirName = oldTempFile.getName();
                newDirNameView.setHint( oldDirName );
                newDirNameView.setText( oldDirName );
            }
            builder.setView( dialogView );
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    String newFileName = newDirNameView.getText().toString();
                    // Only '/' is escaped, so the name cannot add a path segment. Other characters
                    // are kept as typed. For example, "a/b c" becomes "a%2Fb c".
                    newFileName = newFileName.replace("/", "%2F");    // Keep the name in one segment

                    // The new path keeps the old parent. For example, "/x/old" renamed to "new"
                    // gives "/x/new".
                    File newfile = new File(oldTempFile.getParentFile(), newFileName);
                    // Send the positive button event back to the host activity
                    mListener.onDialogPositiveRenameFileClick(FileRenameDialogFragment.this, newfile.getPath());
                }
            });
        }
        else
        {
            dialogView = inflater.inflate( R.layout.dialog_renamefile, null );
            this.isPlax = getArguments().getBoolean( "isPlax", false );

            // Both pub views exist in the file layout. They are hidden with GONE unless isPlax is
            // set, so they take no space.
            TextView pubTitleTextView = (TextView) dialogView.findViewById(R.id.pubTitle);
            this.newPubNameViewText = (EditText) dialogView.findViewById(R.id.newPubName);

            TextView oldLocationTextView = (TextView) dialogView.findViewById(R.id.fileLocationValue);
            this.newFileNameViewText = (EditText) dialogView.findViewById(R.id.newFileName);

            if ( this.isPlax )
            {
                String oldPubName = getArguments().getString( "oldPubName" );
                this.newPubNameViewText.setVisibility( View.VISIBLE );
                this.newPubNameViewText.setHint(oldPubName);
                this.newPubNameViewText.setText(oldPubName);
                pubTitleTextView.setVisibility( View.VISIBLE );
            }
            else
            {
                this.newPubNameViewText.setVisibility( View.GONE );
                pubTitleTextView.setVisibility( View.GONE );
            }


            if ( this.newFileNameViewText != null && oldPath != null )
            {
                oldTempFile = new File( oldPath );
                String oldFileName = oldTempFile.getName();
                this.newFileNameViewText.setHint( oldFileName );
                this.newFileNameViewText.setText( oldFileName );
                // Shows the folder that the renamed file stays in.
                oldLocationTextView.setText(oldTempFile.getParent());
            }
            builder.setView( dialogView );

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    String newFileName = newFileNameViewText.getText().toString();
                    newFileName = newFileName.replace("/", "%2F");    // Keep the name in one segment

                    File newfile = new File(oldTempFile.getParentFile(), newFileName);
                    // A pub rename reports both names in one callback. A plain file rename uses
                    // the same callback as a directory rename.
                    if ( FileRenameDialogFragment.this.isPlax )
                    {
                        String newPubName = newPubNameViewText.getText().toString();

                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveRenamePubAndFileClick(FileRenameDialogFragment.this, newPubName, newfile.getPath());
                    }
                    else
                    {
                        mListener.onDialogPositiveRenameFileClick(FileRenameDialogFragment.this, newfile.getPath());
                    }
                }
            });
        }
        // Cancel goes through the shared negative callback in both modes.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                mListener.onDialogNegativeClick( FileRenameDialogFragment.this );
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
        void onDialogPositiveRenameFileClick(DialogFragment dialog, String newFilePath);
        void onDialogPositiveRenamePubAndFileClick(DialogFragment dialog, String newPubName, String newFilePath);
        void onDialogNegativeClick(DialogFragment dialog);	// Common to all
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach( Activity activity )
    {
        // The host activity must implement NoticeDialogListener. Failing here on attach gives a
        // clearer error than a failed cast later, at the first click.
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
