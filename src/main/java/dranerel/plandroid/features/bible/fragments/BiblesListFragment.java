/*
 * Lists the Bible files found for a directory path or document Uri and lets the user open one or
 * delete several. onCreateView finds the list, progress bar and empty view. onActivityCreated then
 * attaches the adapter, enables modal multi-selection and starts a loader whose result fills the
 * adapter in onLoadFinished. Row taps and delete requests go to the host activity through
 * OnBibleInteractionListener, and the checked rows are kept in the adapter's selected-Bibles list
 * between the action-mode callbacks.
 */
package dranerel.plandroid.features.bible.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.BibleFilesInfoAsyncLoader;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.bible.activities.BiblesSelectorActivity;
import dranerel.plandroid.features.bible.adapters.BibleFilesInfoAdapter;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleFilesInfoListAsyncParam;

public class BiblesListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<BibleFileInfo>> {

	public static final String TAG = BiblesListFragment.class.getSimpleName();
	
	OnBibleInteractionListener mListener;
	ListView myBiblesList;
	ProgressBar pBar;
	BibleFilesInfoAdapter bAdpt;
	View emptyView;
	private static final int LOADER_ID = 1;
	/**
	 * Passes the tapped row's BibleFileInfo and its position to the host activity; mListener is
	 * set in onAttach, before any tap can arrive.
	 */
	final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mListener.onBibleSelected(bAdpt.getItem(position), position);
		}
	};

	public static BiblesListFragment newInstance(String biblesDirPathOrUri) {
        
    	BiblesListFragment fragment = new BiblesListFragment();
		
		Bundle args = new Bundle();
        args.putString("biblesDirPathOrUri", biblesDirPathOrUri);
        fragment.setArguments(args);

        return fragment;
    }

	/**
	 * The host activity must implement OnBibleInteractionListener, or attaching fails with a
	 * ClassCastException.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
            mListener = (OnBibleInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBibleInteractionListener");
        }
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Besides implementing the listener interface, the host must be a BiblesSelectorActivity,
		// or this cast throws.
		final BiblesSelectorActivity activity = (BiblesSelectorActivity) getActivity();
		bAdpt = new BibleFilesInfoAdapter(activity, R.layout.listrow_book);
		myBiblesList.setAdapter(bAdpt);
		myBiblesList.setOnItemClickListener(listener);
		myBiblesList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		myBiblesList.setMultiChoiceModeListener(new MultiChoiceActionMode());
		registerForContextMenu(myBiblesList);

		String biblesDirPathOrUri = getArguments().getString("biblesDirPathOrUri");
		Bundle args = new Bundle();
		args.putString("biblesDirPathOrUri", biblesDirPathOrUri);
		// initLoader reuses an existing loader with this ID, for instance after a rotation, and
		// then ignores the bundle; onCreateLoader only sees it when a new loader is made.
		getLoaderManager().initLoader(LOADER_ID, args, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View theView = inflater.inflate(R.layout.list_bibles_layout, container, false);
		
		myBiblesList = (ListView) theView.findViewById(R.id.BooksListView);
		pBar = (ProgressBar) theView.findViewById(R.id.progressBar);
		emptyView = theView.findViewById(android.R.id.empty);
		
		return theView;
	}

	public interface OnBibleInteractionListener {
		void onDeleteBible(ArrayList<BibleFileInfo> bibles) ;
		void onBibleSelected(BibleFileInfo bible, int position);
	}
	
	/**
	 * Makes the existing loader reload. This is only valid after onActivityCreated has started the
	 * loader, since getLoader returns null before that.
	 */
	public void refreshBiblesList() {
		
		getLoaderManager().getLoader(LOADER_ID).forceLoad();
	}

	@Override
	public Loader<ArrayList<BibleFileInfo>> onCreateLoader(int id, Bundle args) {
		LoadBibleFilesInfoListAsyncParam param;

		String biblesDirPathOrUri = args.getString("biblesDirPathOrUri");
		// The loader always gets the app's own Bibles subdirectory path, whatever kind of location
		// the argument holds.
		File aFilesDir = new File(FileIO.getMyAppDirectory(), getString(R.string.bibles_directoryname));
		// The device language code, such as "en" or "es", is handed to the loader.
		String lanCode = getResources().getConfiguration().locale.getLanguage();

		if (biblesDirPathOrUri.startsWith("content")) {
			Uri documentUri = Uri.parse(biblesDirPathOrUri);
			param = new LoadBibleFilesInfoListAsyncParam(aFilesDir.getPath(), documentUri, lanCode);
		} else {
			param = new LoadBibleFilesInfoListAsyncParam(aFilesDir.getPath(), null, lanCode);
		}
		return new BibleFilesInfoAsyncLoader(getActivity(), param);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<BibleFileInfo>> loader, ArrayList<BibleFileInfo> data) {
		// Replaces the adapter data before setListShown, which picks between the list and the
		// empty view from the adapter count.
		bAdpt.setData(data);

		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<BibleFileInfo>> loader) {
		// Drops the adapter's data when the loader is reset, so it holds no stale results.
		bAdpt.setData(null);
	}

	/**
	 * With shown true, the progress bar goes away and the list appears only if the adapter has
	 * rows; with zero rows the empty view appears instead. With shown false, the progress bar and
	 * empty view show and the list hides.
	 */
	private void setListShown(boolean shown) {
		if (myBiblesList != null) {
			if (shown) {
				pBar.setVisibility(View.GONE);
				if (bAdpt != null && bAdpt.getCount() > 0) {
					emptyView.setVisibility(View.GONE);
					myBiblesList.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
					myBiblesList.setVisibility(View.GONE);
				}
			} else {
				pBar.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.VISIBLE);
				myBiblesList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The adapter's selected-Bibles list is the shared state here: check changes add or remove
	 * entries, and the delete action reads it.
	 */
	private class MultiChoiceActionMode implements AbsListView.MultiChoiceModeListener {

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

			// Checking a row adds its BibleFileInfo to the selection, and unchecking removes it
			// again. notifyDataSetChanged redraws the rows so their look follows the selection.
			if (checked) {
				if (bAdpt != null) {
					BibleFileInfo bInfo = bAdpt.getItem(position);
					bAdpt.addToSelectedBibles(bInfo);
					bAdpt.notifyDataSetChanged();
				}
			} else if (bAdpt != null && bAdpt.getSelectedBibles() != null) {
				bAdpt.getSelectedBibles().remove(bAdpt.getItem(position));
				bAdpt.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// A new selection session starts with no Bibles selected.
			if (bAdpt != null && bAdpt.getSelectedBibles() != null) {
				bAdpt.getSelectedBibles().clear();
				bAdpt.notifyDataSetChanged();
			}
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.files_context_menu, menu);
			// Hides the first two items of the inflated menu, so only the remaining ones are
			// offered while rows are checked.
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Finishing first does not lose the selection: onDestroyActionMode clears nothing, so
			// the list below is still filled.
			mode.finish();

			try {
				if (bAdpt != null) {
					ArrayList<BibleFileInfo> selectedBibles = bAdpt.getSelectedBibles();

					// Only file_delete with at least one checked Bible reaches the listener and
					// returns true; any other item or an empty selection returns false.
					if (selectedBibles != null && !selectedBibles.isEmpty()) {
						switch (item.getItemId()) {
							case R.id.file_delete:
								mListener.onDeleteBible(selectedBibles);
								return true;
							default:
								break;
						}
					}
				}
			} catch (Exception e) {
				// Errors while handing over the selection are logged rather than propagated to the
				// action mode.
				PlaLogger.appendLog(TAG, e);
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}
	}
}
