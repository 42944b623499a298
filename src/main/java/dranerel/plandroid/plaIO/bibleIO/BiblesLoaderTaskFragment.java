package dranerel.plandroid.plaIO.bibleIO;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.plaIO.DocumentFileIO;

/**
 * A retained fragment with no UI. It starts the bible file scan once and forwards the task's
 * events to whichever Activity is attached at the time.
 */
public class BiblesLoaderTaskFragment extends Fragment {

	private static final String TAG = BiblesLoaderTaskFragment.class.getSimpleName();
	
  /**
   * Callback interface through which the fragment can report the
   * task's progress and results back to the Activity.
   */
  public interface TaskCallbacks {
  	void onPreExecute(String CallerTag);
  	void onProgressUpdate(String CallerTag, Integer... progress);
  	void onCancelled(String CallerTag);
  	void onPostExecute(String CallerTag, ArrayList<BibleFileInfo> bibleFilesInfo);
  }

  private TaskCallbacks mCallbacks;

  /**
   * Hold a reference to the parent Activity so we can report the
   * task's current progress and results. The Android framework 
   * will pass us a reference to the newly created Activity after 
   * each configuration change.
   */
  @Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The Activity must implement TaskCallbacks, or this cast throws ClassCastException.
      mCallbacks = (TaskCallbacks) activity;
  }
	
	// static factory method to create a fragment with its arguments.
	public static BiblesLoaderTaskFragment newInstance(String biblesDirectoryPath, String language ) {
		BiblesLoaderTaskFragment task = new BiblesLoaderTaskFragment();
		Bundle arguments = new Bundle();
		// These keys must match the ones read back in onCreate.
		arguments.putString("biblesDirectoryPath", biblesDirectoryPath);
		arguments.putString("language", language);
		task.setArguments(arguments);
		return task;
	}
	
	/**
	* This method is called once when the fragment is
	* first created.  It will be retained across orientation changes.    */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment and its running task across configuration
		// changes, so the scan starts only once.
		setRetainInstance(true);
		
		String biblesDirectoryPath = getArguments().getString("biblesDirectoryPath");
		String language = getArguments().getString("language");
		LoadBibleFilesInfoListAsyncParam params;
		// From Lollipop on, the external directory with the same name as the bibles directory is
		// passed as a Uri. Earlier versions pass null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			DocumentFile externalBibleDirFile = DocumentFileIO.
					getExternalPlaSubDirectory(new File(biblesDirectoryPath).getName());
			params = new LoadBibleFilesInfoListAsyncParam(
					biblesDirectoryPath, externalBibleDirFile.getUri(), language);
		} else {
			params = new LoadBibleFilesInfoListAsyncParam(
					biblesDirectoryPath, null, language);
		}
		new LoadPlabFilesAsync().execute(params);
	}
	
	/**
	* Set the callback to null so we don't accidentally leak the
	* Activity instance.
	*/
	@Override
	public void onDetach() {
			super.onDetach();
			mCallbacks = null;
	}

	private class LoadPlabFilesAsync extends LoadBibleFilesInfoAsyncTask {
	
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Between onDetach and the next onAttach there is no Activity, so events arriving then
			// are dropped, not queued.
			if (mCallbacks != null){
				mCallbacks.onCancelled(TAG);
			}
		}
	
		@Override
		protected void onPostExecute(ArrayList<BibleFileInfo> bibleFilesInfo) {
			super.onPostExecute(bibleFilesInfo);
			if (mCallbacks != null){
				mCallbacks.onPostExecute(TAG, bibleFilesInfo);
			}
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mCallbacks != null){
				mCallbacks.onPreExecute(TAG);
			}
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (mCallbacks != null){
				mCallbacks.onProgressUpdate(TAG, values);
			}
		}
	}
}
