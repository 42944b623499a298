package dranerel.plandroid.external;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/** Dialog which prompts the user to import an external file into a respective
 * destination folder under plandroid or simply open it
 *
 */
public class AddExternalFileDialogFragment extends DialogFragment {

    private static final String TAG = AddExternalFileDialogFragment.class
            .getSimpleName();

    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface AddExternalFileDialogListener {
        public void onAddExternalFileDialogConfirmed(DialogFragment dialog, 
                File incomingFile, File destinationFile, String fileType);
        public void onJustOpenExternalFileRequired(DialogFragment dialog, 
                File incomingFile, String fileType);

    }
    
    /** Use this instance of the interface to deliver action events */
    AddExternalFileDialogListener mListener;

    private File mExternalFile, mDestinationFile;
    private String mFileType;
    
    /**
     * Method called when creating instance of the dialog fragment.
     * @param incomingFile the external file to import or open
     * @param destinationFile the file's destination when imported
     * @param fileType the type of the file shown in the message
     */
    public static AddExternalFileDialogFragment newInstance(File incomingFile, 
                        File destinationFile, String fileType) {
        // Values travel in the arguments bundle rather than fields so they survive when the
        // framework recreates the fragment. The keys must match those read in onCreate.
        AddExternalFileDialogFragment f = new AddExternalFileDialogFragment();

        // Supply values of incomingfile, destinationfolder and filetype as an
        // argument.
        Bundle args = new Bundle();
        args.putSerializable("mExternalFile", incomingFile);
        args.putSerializable("mDestinationFile", destinationFile);
        args.putString("mFileType", fileType);
        f.setArguments(args);

        return f;
    }

	/* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface.
        try {
            // Instantiate the AddExternalFileDialogListener so we can send 
            // events to the host
            mListener = (AddExternalFileDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface; throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddExternalFileDialogListener");
        }
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retrieve the arguments from the bundle
        mExternalFile = (File) getArguments().getSerializable(
                "mExternalFile");
        // getArguments() is null if the fragment was built without newInstance, and this line
        // would then throw.
        mDestinationFile = (File) getArguments().getSerializable(
                "mDestinationFile");
        mFileType = getArguments().getString("mFileType");
    }
    
    /* (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Activity mActivity = getActivity();
       
        // Takes the dialog style from the DefaultDialogTheme attribute of the host's current
        // theme.
        int dialogThemeId = PlandroidApp.getThemedResId(
                getActivity().getTheme(), R.attr.DefaultDialogTheme);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, dialogThemeId);
        String dialogTitle = mActivity.getString(R.string.includefile_title);
        // The {type} and {dir} placeholders are replaced literally. Only the destination's parent
        // folder is shown, for example "docs" for docs/book.epub. A null file type or a
        // destination without a parent makes replace throw NullPointerException.
        String dialogMessage= mActivity.getString(R.string.includefile_message)
                                    .replace("{type}", mFileType)
                                    .replace("{dir}", mDestinationFile.getParent());
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        // Back and outside taps cannot dismiss the dialog, so one of the two callbacks always
        // fires.
        builder.setCancelable(false);
        
        // Import passes both the incoming and destination files. The "open" button below passes
        // only the incoming file and its type.
        builder.setPositiveButton(mActivity.getString(R.string.import_doc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onAddExternalFileDialogConfirmed(
                                AddExternalFileDialogFragment.this, 
                                mExternalFile, mDestinationFile, mFileType);
                    }
                });
        builder.setNegativeButton(mActivity.getString(R.string.open_doc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onJustOpenExternalFileRequired(
                                AddExternalFileDialogFragment.this, 
                                mExternalFile, mFileType);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
