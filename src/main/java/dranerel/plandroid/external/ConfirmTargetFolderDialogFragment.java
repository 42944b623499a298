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

/** Dialog fragment which asks the user a confirmation prompt or 
 * to change the target location after the file's default target location is shown
 */
public class ConfirmTargetFolderDialogFragment extends DialogFragment {

    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface ConfirmTargetFolderListener {
        public void onTargetFolderConfirmed(DialogFragment dialog, 
                File sourceFile, File targetFile);
        public void changeTargetLocationRequested(DialogFragment dialog, 
                File sourceFile, File targetFile);
    }
    
    /** Use this instance of the interface to deliver action events */
    ConfirmTargetFolderListener mListener;
    private File mSourceFile, mTargetFile;
    
    /**
     * Method called when creating instance of the dialog fragment.
     * 
     * @param sourceFile the incoming file
     * @param targetFile the file's default target location
     */
    public static ConfirmTargetFolderDialogFragment newInstance(
            File sourceFile, File targetFile) {
        ConfirmTargetFolderDialogFragment f =
                    new ConfirmTargetFolderDialogFragment();

        // Supply values of incomingfile and targetfolder as arguments
        Bundle args = new Bundle();
        // Both files are kept in the arguments bundle so they survive recreation. The keys must
        // match those read in onCreate.
        args.putSerializable("mSourceFile", sourceFile);
        args.putSerializable("mTargetFile", targetFile);
        f.setArguments(args);

        return f;
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        // Attaching to a host without the listener interface fails at once instead of at the first
        // button press.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface.
        try {
            // Instantiate the ConfirmTargetFolderListener so we can send 
            // events to the host
            mListener = (ConfirmTargetFolderListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface; throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmTargetFolderListener");
        }
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retrieve the arguments from the bundle
        mSourceFile =
                (File) getArguments().getSerializable("mSourceFile");
        // getArguments() is null if the fragment was built without newInstance, and the first read
        // would then throw.
        mTargetFile =
                (File) getArguments().getSerializable("mTargetFile");
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Activity mActivity = getActivity();
       
        int dialogThemeId = PlandroidApp.getThemedResId(
                getActivity().getTheme(), R.attr.DefaultDialogTheme);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(mActivity, dialogThemeId);
        String dialogTitle =
                getString(R.string.chooseTargetLocation_title);
        // Only the target's parent folder fills {location}. A target with no parent makes replace
        // throw NullPointerException.
        String dialogMessage=
                getString(R.string.confirmDefaultTargetLocation_msg)
                .replace("{location}", mTargetFile.getParent());
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        // Not cancelable, so the user must either confirm or ask to change the location.
        builder.setCancelable(false);
        
        builder.setPositiveButton(mActivity.getString(R.string.update_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onTargetFolderConfirmed(
                                ConfirmTargetFolderDialogFragment.this, 
                                mSourceFile, mTargetFile);
                    }
                });
        // Both callbacks receive the same source and target pair. The host tells the answers apart
        // only by which method is called.
        builder.setNegativeButton(getString(R.string.changeLocation_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.changeTargetLocationRequested(
                                ConfirmTargetFolderDialogFragment.this, 
                                mSourceFile, mTargetFile);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
