/*
 * Shows the notes list fragment in content_frame and drives navigation through its folders. The
 * back key moves the fragment up one folder until it cannot go higher, then finishes with
 * RESULT_CANCELED. Activity results are passed to the fragment, and reload replaces the activity
 * with a fresh instance without a transition.
 */
package dranerel.plandroid.features.notepad.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.notepad.fragments.MainNotesSelectorFragment;

public class NotesSelectorActivity extends TemplateActivity {

	public static final int WAS_OPEN_FOR_EDITION = 1;
	public static final String TAG = NotesSelectorActivity.class.getSimpleName();
	private MainNotesSelectorFragment mainNotesListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadMainNotesSelectorFrm();
	}

	/**
	 * Load fragment (inside the activity) for list the notesfiles available.
	 *
	 */
	private void loadMainNotesSelectorFrm() {

		// The lookup result is overwritten at once, so each onCreate puts a new list fragment in
		// the frame.
		mainNotesListFragment =  (MainNotesSelectorFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
		mainNotesListFragment = MainNotesSelectorFragment.newInstance();
    	FragmentTransaction transaction = (getSupportFragmentManager()).beginTransaction();
		//Replace the frame for the new fragment
        transaction.replace(R.id.content_frame, mainNotesListFragment);
        // Commit the transaction
        transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.notefiles_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Only the first back event counts, so holding the key does not climb several folders.
    	if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {

    		if(mainNotesListFragment != null){

    			File currentDir = mainNotesListFragment.getCurrentFile();

				// With no current folder known, back falls through to the default behaviour.
				if(currentDir == null)
					return super.onKeyDown(keyCode, event);
				else{

					// Back is consumed either way: the list moves up one folder, or the activity
					// ends because the top has been reached.
					if(mainNotesListFragment.canMoveUpOnCurrentFileStructure(currentDir))
						mainNotesListFragment.moveToUpperFolder(currentDir, this);
					else{

						Intent result = new Intent();
						setResult(RESULT_CANCELED, result);
						this.finish();
					}

					return true;
				}
    		} else
    			return super.onKeyDown(keyCode, event);
    	}
    	else{
    		return super.onKeyDown(keyCode, event);
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		// Only about and settings are handled here; other items return false.
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.show_about:
			PlandroidApp.openInformationOptionsActivity(this);
			break;
		case R.id.show_settings:
			PlandroidApp.openSettingsActivity(this, PlandroidApp.OPEN_SETTINGS);
			break;

		default:
			consumed = false;
		}

		return consumed;
	}

	/**
	 * Finishes this instance and starts a new one. The NO_ANIMATION flag and the
	 * overridePendingTransition(0,0) calls around finish() make the swap show no transition.
	 */
	public void reload(){

        //This force to reload the notes selector activity
        Intent intent = new Intent(getBaseContext(),NotesSelectorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        overridePendingTransition(0,0);
        finish();
        overridePendingTransition(0,0);
        
        startActivity(intent);
	}
	
	@Override
	public void restartActivity(boolean changedLanguage){

		reload();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Results reach the activity, so they are passed to the list fragment first, for example
		// to refresh the list after a note was edited or deleted.
		if(mainNotesListFragment != null)
			mainNotesListFragment.onActivityResult(requestCode, resultCode, intent);
		
		//must call the super class
		super.onActivityResult(requestCode, resultCode, intent);
    }
	
	@Override
	public void initializeNavDrawer(Resources.Theme theme, Fragment activityFragment, String toolbarTitle, Bitmap btnBitmap, boolean showBack) {
		// showBack is always false: the drawer menu icon is shown, whatever the caller passed.
		super.initializeNavDrawer(theme, activityFragment, toolbarTitle, btnBitmap, false);
	}

	@Override
	public void cancelDownloadRequested(String taskName, int downloadRequestCode) {

		//do nothing, since this does not requires to download anything
	}
}
