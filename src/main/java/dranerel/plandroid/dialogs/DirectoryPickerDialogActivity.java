/*
 * Hosts one of two folder-picker fragments and turns their callbacks into an activity result. A
 * non-null currentDirPath extra selects the File-based fragment; otherwise the currentDirDoc
 * document goes to the document-based fragment, together with the modePaste flag. The fragment
 * reports back through onFolderPathSelected, onFolderDocumentSelected or onActionCanceled, and
 * each of these finishes the activity. Back always cancels instead of navigating inside the
 * fragment.
 */
package dranerel.plandroid.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Document;

public class DirectoryPickerDialogActivity extends AppCompatActivity implements
                                                                    FileDirectoryPickerFragment.Callbacks,
                                                                    DocumentDirectoryPickerFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_frame_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        String currentDirectoryPath = getIntent().getStringExtra("currentDirPath");
        // May be null; it is only read when currentDirPath is absent.
        Document currentDirectoryDoc = getIntent().getParcelableExtra("currentDirDoc");
        boolean isPasteModeSelected = getIntent().getBooleanExtra("modePaste", false);

        // The path extra takes priority whenever both extras are present.
        if (currentDirectoryPath != null) {
            loadFileDirectoryPickerFragment(currentDirectoryPath, isPasteModeSelected);
        } else {
            loadDocumentDirectoryPickerFragment(currentDirectoryDoc, isPasteModeSelected);
        }
    }

    private void loadFileDirectoryPickerFragment(String currentDirectoryPath,
                                                 boolean isPasteModeEnabled) {
        FileDirectoryPickerFragment fragment =
                FileDirectoryPickerFragment.newInstance(currentDirectoryPath, isPasteModeEnabled);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace leaves only this fragment in the frame, and the transaction is not added to the
        // back stack.
        fragmentManager.beginTransaction()
                .replace(R.id.empty_content_frame, fragment)
                .commit();
    }

    private void loadDocumentDirectoryPickerFragment(Document currentDirectoryDoc,
                                                     boolean isPasteModeEnabled) {
        DocumentDirectoryPickerFragment fragment =
                DocumentDirectoryPickerFragment.newInstance(currentDirectoryDoc, isPasteModeEnabled);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.empty_content_frame, fragment)
                .commit();
    }

    private void doCancelAction() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and the first key event always cancel the activity, whatever folder the fragment is
        // showing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            doCancelAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A chosen File folder is returned as the path string under the directoryPath extra.
     */
    private void sendSelectedFolderPath(File directoryPath) {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);

        returnIntent.putExtra("directoryPath", directoryPath.getPath());
        finish();
    }

    /**
     * A chosen document folder is returned under the selectedDirectoryDoc extra.
     */
    private void sendSelectedFolderDocument(Document directoryDocument) {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);

        returnIntent.putExtra("selectedDirectoryDoc", directoryDocument);
        finish();
    }

    /**
     * Copies every original extra but forces modePaste off, so the restarted picker opens in
     * normal mode.
     */
    public void reload() {
        Intent intent = new Intent(getBaseContext(), DirectoryPickerDialogActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("modePaste", false);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        this.finish();
        overridePendingTransition(0, 0);
        this.startActivity(intent);
    }


    /**
     * The flag is ignored; every call simply reloads.
     */
    public void restartActivity(boolean changedLanguage) {
        reload();
    }

    @Override
    public void onActionCanceled() {
        doCancelAction();
    }

    @Override
    public void onFolderPathSelected(File directoryPath) {
        sendSelectedFolderPath(directoryPath);
    }

    @Override
    public void onFolderDocumentSelected(Document directoryDocument) {
        sendSelectedFolderDocument(directoryDocument);
    }
}// end of class Directory Picker Dialog Activity
