package dranerel.plandroid.features.rssReader.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.plaIO.rssIO.LoadRssAsyncTaskResult;
import dranerel.plandroid.plaIO.rssIO.LoadRssPostsAsyncParam;
import dranerel.plandroid.plaIO.rssIO.LoadRssPostsAsyncTask;

/**
 * A retained fragment with no UI. It starts the RSS feeds load once and forwards the task's
 * events to whichever Activity is attached at the time.
 */
public class RssPostsLoaderTaskFragment extends Fragment {

	private static final String TAG = RssPostsLoaderTaskFragment.class.getSimpleName();

	/**
	 * Callback interface through which the fragment can report the
	 * task's progress and results back to the Activity.
	 */
	public interface TaskCallbacks {
		void onPreExecute(String CallerTag);
		void onProgressUpdate(String CallerTag, Integer... progress);
		void onCancelled(String CallerTag);
		void onPostExecute(String CallerTag, LoadRssAsyncTaskResult result);
	}

	private TaskCallbacks mCallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The Activity must implement TaskCallbacks, or this cast throws ClassCastException.
		mCallbacks = (TaskCallbacks) activity;
	}

	// static factory method to create a fragment with its arguments.
	public static RssPostsLoaderTaskFragment newInstance(ArrayList<LoadRssPostsAsyncParam> params, boolean activateRefresh) {
		RssPostsLoaderTaskFragment task = new RssPostsLoaderTaskFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelableArrayList("params", params);
		arguments.putBoolean("activateRefresh", activateRefresh);
		task.setArguments(arguments);
		return task;
	}

	/**
	 * This method is called once when the fragment is first created. It will be retained across
	 * orientation changes, so the feeds are loaded only once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		ArrayList<LoadRssPostsAsyncParam> params = getArguments().getParcelableArrayList("params");
		boolean activateRefresh = getArguments().getBoolean("activateRefresh");
		// With refresh on, every channel is downloaded again instead of read from today's cache.
		for (LoadRssPostsAsyncParam param : params) {
			param.setUpdateFromServer(activateRefresh);
		}
		new LoadRssPostsAsync().execute(params.toArray(new LoadRssPostsAsyncParam[params.size()]));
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

	private class LoadRssPostsAsync extends LoadRssPostsAsyncTask {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Between onDetach and the next onAttach there is no Activity, so events arriving then
			// are dropped, not queued.
			if (mCallbacks != null) {
				mCallbacks.onCancelled(TAG);
			}
		}

		@Override
		protected void onPostExecute(LoadRssAsyncTaskResult result) {
			super.onPostExecute(result);
			if (mCallbacks != null) {
				mCallbacks.onPostExecute(TAG, result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mCallbacks != null) {
				mCallbacks.onPreExecute(TAG);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (mCallbacks != null) {
				mCallbacks.onProgressUpdate(TAG, values);
			}
		}
	}
}
