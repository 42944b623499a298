package dranerel.plandroid.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.DocumentFileIO;

//------------------------------------------------------------------------------------------------

public class NewFolderDocDialogFragment extends DialogFragment
{
	public static final String TAG = NewFolderDocDialogFragment.class.getSimpleName();

	private EditText	newFolderNameView;
	private Document parentFolderDoc;

	/**
	 * The parent Document is passed as a Parcelable in the arguments so that it survives
	 * re-creation.
	 */
	public static NewFolderDocDialogFragment newInstance(Document parentFolderDoc)
	{
		NewFolderDocDialogFragment frag = new NewFolderDocDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("parentFolderDoc", parentFolderDoc);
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

		// Read on every dialog creation. Both the OK handler and the duplicate check use it.
		parentFolderDoc = getArguments().getParcelable( "parentFolderDoc" );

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

				// Check to see if the folder name already exists
				if ( !newFolderNameExists(parentFolderDoc, newFolderName) )
				{
					// The created callback sits outside the try, so listener exceptions are not
					// reported as creation errors.
					boolean mkdir = false;
					Uri newFolderUri = null;
					try
					{
						// Success counts only when a non-null URI comes back. A null result gives
						// neither callback.
						newFolderUri = DocumentsContract.createDocument(getContext().getContentResolver(), parentFolderDoc.getDocumentUri(),
								DocumentsContract.Document.MIME_TYPE_DIR, newFolderName );
						mkdir = (newFolderUri != null);
					}
					catch (Exception e)
					{
						// Failed to create folder
						RuntimeException rte = new RuntimeException( e );
						// Checked exceptions are wrapped so they fit the listener's
						// RuntimeException parameter.
						mListener.onDialogNewFolderError(NewFolderDocDialogFragment.this, rte);
					}
					if (mkdir)
					{
						mListener.onNewFolderDocCreated(NewFolderDocDialogFragment.this, newFolderUri, newFolderName, parentFolderDoc);
					}
				}

			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mListener.onDialogNegativeClick( NewFolderDocDialogFragment.this );
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Check to see if the folder name already exists in the parent folder
	 * @param parentFolderDoc the folder to look in
	 * @param newFolderName the folder name to look for
	 * @return true if a folder with that name exists
	 */
	private boolean newFolderNameExists(Document parentFolderDoc, String newFolderName)
	{
		// Children are listed through the app's external directory tree URI. The parent's document
		// id must therefore lie inside that tree.
		final ContentResolver resolver = getContext().getContentResolver();
		final Uri myExternalDirectoryTreeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
		Cursor cursor = null;
		try {
			cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(myExternalDirectoryTreeUri,
					parentFolderDoc.getDocId()), new String[] {
					DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				// Indexes follow the projection order: 0 is the id, 1 the display name, 2 the MIME
				// type. Only directories whose name matches exactly (case-sensitive) count, so a
				// file of the same name does not block creation.
				final String documentName = cursor.getString(1);
				final String mime = cursor.getString(2);

				// Check if this is a folder with the name of interest
				if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime) && documentName.equals(newFolderName))
				{
					// This new folder name already exists in the parent folder
					return true;
				}
			}
		} finally {
			// Runs on every exit, including the early return true.
			closeQuietly(cursor);
		}
		return false;
	}

	/**
	 * A null argument is accepted. Runtime exceptions from close() are rethrown, and checked ones
	 * are dropped.
	 */
	public void closeQuietly(AutoCloseable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (RuntimeException rethrown) {
			throw rethrown;
		} catch (Exception ignored) {
		}
	}

    // Use this instance of the interface to deliver action events
	NewFolderDocDialogResultListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NewFolderDocDialogResultListener
    {
		// Common to all
		void onDialogNegativeClick(DialogFragment dialog);
        void onNewFolderDocCreated(DialogFragment dialog, Uri newFolderUri, String newFolderName, Document parentFolderDocument);
		void onDialogNewFolderError(DialogFragment dialog, RuntimeException e);
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach( Activity activity )
    {
        // The host activity must implement NewFolderDocDialogResultListener, or attaching fails
        // with a ClassCastException.
        super.onAttach( activity );
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NewFolderDocDialogResultListener) activity;

        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }
}
