package dranerel.plandroid.external;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.FileIO;

/**
 * Use the {@link DialogFragment} class to ask user if it is ok to overwrite already existing file
 * 
 */
public class OverwriteDialogFragment extends DialogFragment {
  private static final String TAG = OverwriteDialogFragment.class.getSimpleName();
  
  private File mExternalFile, mExistingFile;
  private String mFileType, mPackLanguage;

  /**
   * Values travel in the arguments Bundle so they come back when the system recreates the
   * fragment. The keys must match those read in onCreate.
   */
  public static OverwriteDialogFragment newInstance(File externalFile, File existingFile, String fileType, String packLanguage) {
    OverwriteDialogFragment frag = new OverwriteDialogFragment();
    Bundle args = new Bundle();
    args.putSerializable("mExternalFile", externalFile);
    args.putSerializable("mExistingFile", existingFile);
    args.putString("mFileType", fileType);
    args.putString("mPackLanguage", packLanguage);
    frag.setArguments(args);
    return frag;
  }

  // Use this instance of the interface to deliver action after it is ok to overwrite current file
  OverwriteDialogListener mListener;
    
  public interface OverwriteDialogListener {
    void openAddedFileAfterOverwriting(DialogFragment dialog, File file, String fileType);
  }

  // Override the Fragment.onAttach() method to instantiate the OverwriteDialogListener
  @Override
  public void onAttach(Activity activity) {
      // The host activity must implement OverwriteDialogListener, or attaching fails with
      // ClassCastException.
      super.onAttach(activity);
      // Verify that the host activity implements the callback interface
      try {
          // Instantiate the OverwriteDialogListener so we can send events to the host
          mListener = (OverwriteDialogListener) activity;
      } catch (ClassCastException e) {
          // The activity doesn't implement the interface, throw exception
          throw new ClassCastException(activity.toString() + " must implement OverwriteDialogListener");
      }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mExternalFile = (File) getArguments().getSerializable("mExternalFile");
      mExistingFile = (File) getArguments().getSerializable("mExistingFile");
      mFileType = getArguments().getString("mFileType");
      mPackLanguage = getArguments().getString("mPackLanguage");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context ctx = getActivity();
    int themeId = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.DefaultDialogTheme);
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx, themeId);

    builder.setTitle(ctx.getString(R.string.overwritefile_title));
    // The {type} and {lang} placeholders in the message take the file type label and the pack
    // language.
    builder.setMessage(ctx.getString(R.string.overwritefile_message)
        .replace("{type}", mFileType)
        .replace("{lang}", mPackLanguage));
    builder.setIcon(R.drawable.ic_launcher_plandroid);
    
    // Back press or an outside touch cannot dismiss the dialog; only its buttons close it.
    builder.setCancelable(false);
    
    // Set call to open file automatically if user selected it
    builder.setPositiveButton(ctx.getString(R.string.update_yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        try {
          // The copy comes before the delete. If the copy throws, the external file stays in place
          // and the listener is not called.
          FileIO.copyfile(mExternalFile, mExistingFile);
          // The parent is captured before the file is deleted.
          File externalFileParentDirectory = mExternalFile.getParentFile();
          mExternalFile.delete();
          String defaultCacheDirectory = FileIO.getDefaultCacheDirectory().getPath();
          // Only a "temp_" folder inside the default cache directory is removed. Files imported
          // from anywhere else leave their folder untouched.
          if (externalFileParentDirectory.getPath().contains(defaultCacheDirectory)) {
            if (externalFileParentDirectory.getName().startsWith("temp_")) {
              // Delete temp directory
              FileIO.deleteDirectory(externalFileParentDirectory);
            }
          }
          // Hands over the overwritten file in its final location, not the deleted external one.
          mListener.openAddedFileAfterOverwriting(OverwriteDialogFragment.this, mExistingFile, mFileType);
        } catch (IOException ioe) {
          PlaLogger.appendLog(TAG, "<p class='warningMsg'>", ioe.toString());
          Toast.makeText(ctx, ioe.toString(), Toast.LENGTH_LONG).show();
        }
      }
    });
    
    builder.setNegativeButton(ctx.getString(R.string.update_no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    // Create the AlertDialog object and return it
    return builder.create();
  }
}
