/*
 * Lists bookmarks or recent reading traces and lets the user open one or delete several.
 * ReadingMarksAsyncLoader loads the list for the view type given to newInstance. A tap hands the
 * item's reading mark to the host activity, which must implement OnMarkSelectedListener. In the
 * multi-choice action mode, the checked marks' ids collect in the adapter. Delete removes them
 * from the database, as reading traces when the type is "recent" and as bookmarks otherwise, and
 * then forces the loader to reload. onCreateView must find the views before onActivityCreated
 * wires the adapter and starts the loader.
 */
package dranerel.plandroid.features.bookmarks;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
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

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.ReadingMarksAsyncLoader;
import dranerel.plandroid.db.dataIO.DataIO;

public class BookMarksListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<BookMarkItem>> {

    /**
     * The loader is registered under this id, and refreshBookMarksList looks it up by the same id.
     */
    private static final int LOADER_ID = 2;
    private final static String TAG = BookMarksListFragment.class.getSimpleName();
    ListView rMarkListView;
    OnMarkSelectedListener mListener;
    /**
     * The last mark opened by a tap. It is reset to null after a deletion.
     */
    ReadingMark selectedMark;
    ArrayList<BookMarkItem> rMarksList;
    ReadingMarksAdapter rMarksAdpt;
    String bookMarkViewType;
    View emptyView;
    ProgressBar pBar;

    public interface OnMarkSelectedListener {
        void onBookMarkSelected(ReadingMark rMark);
    }

    public static BookMarksListFragment newInstance(String type) {
        BookMarksListFragment f = new BookMarksListFragment();
        Bundle args = new Bundle();
        args.putString("bookMarkViewType", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host without the interface fail at once with a
            // descriptive message, rather than at the first tap.
            mListener = (OnMarkSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMarkSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rMarksAdpt = new ReadingMarksAdapter(getActivity(), R.layout.listrow_readingmark);

        // The loader starts only when the list view was found. refreshBookMarksList relies on the
        // loader having been started.
        if (rMarkListView != null) {
            rMarkListView.setAdapter(rMarksAdpt);
            rMarkListView.setOnItemClickListener(rMarkItemClickListener);
            // A long press starts an action mode handled by MultiChoiceActionMode. Outside that
            // mode, taps go to rMarkItemClickListener.
            rMarkListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            rMarkListView.setMultiChoiceModeListener(new MultiChoiceActionMode());
            registerForContextMenu(rMarkListView);
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookMarkViewType = getArguments().getString("bookMarkViewType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_bookmarks_layout, container, false);

        rMarkListView = (ListView)rootView.findViewById(R.id.BooksListView);
        emptyView = rootView.findViewById(android.R.id.empty);
        pBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        return rootView;
    }

    public void refreshBookMarksList() {

        // forceLoad reloads even when data was already delivered. The new list arrives through
        // onLoadFinished.
        getLoaderManager().getLoader(LOADER_ID).forceLoad();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.bookmarks_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.bookmark_delete:
                if (rMarksAdpt != null) {
                    ArrayList<Long> selectedMarksIds = rMarksAdpt.getSelectedMarkIds();

                    // The view type picks the store: "recent" ids are removed as reading traces,
                    // any other type as bookmarks. Each ReadingMark passed to DataIO carries only
                    // an id.
                    if (bookMarkViewType.equals("recent")) {
                        for (int i = 0; i < selectedMarksIds.size(); i++){
                            ReadingMark selectedMark = new ReadingMark();
                            selectedMark.setId(selectedMarksIds.get(i));
                            DataIO.removeReadingTrace(selectedMark);
                        }
                    } else {
                        for (int i = 0; i < selectedMarksIds.size(); i++){
                            ReadingMark selectedMark = new ReadingMark();
                            selectedMark.setId(selectedMarksIds.get(i));
                            DataIO.removeBookmark(selectedMark);
                        }
                    }

                    // The selection is cleared, then the loader reloads from the database, and
                    // onLoadFinished replaces the adapter data.
                    rMarksAdpt.clearSelectedMarkIds();
                    rMarksAdpt.notifyDataSetChanged();
                    refreshBookMarksList();
                    selectedMark = null;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows on return in case the adapter's selection changed.
        if (rMarksAdpt != null) rMarksAdpt.notifyDataSetChanged();
    }


    private final AdapterView.OnItemClickListener rMarkItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A position maps straight to the adapter's BookMarkItem. An item without a reading
            // mark is ignored.
            BookMarkItem selectedBMarkItem = (BookMarkItem) parent.getItemAtPosition(position);
            selectedMark = selectedBMarkItem.getReadingMark();

            if (selectedMark != null) mListener.onBookMarkSelected(selectedMark);
        }
    };



    private class MultiChoiceActionMode implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.bookmarks_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            // The mode is finished only after the deletion, because onDestroyActionMode clears
            // the selected ids held by the adapter.
             switch(item.getItemId()) {

                 case R.id.bookmark_delete:
                     if (rMarksAdpt != null) {
                         ArrayList<Long> selectedMarksIds = rMarksAdpt.getSelectedMarkIds();

                         // This is the same deletion path as onContextItemSelected, keyed on the
                         // view type.
                         if (bookMarkViewType.equals("recent")) {
                             for (int i = 0; i < selectedMarksIds.size(); i++){
                                 ReadingMark selectedMark = new ReadingMark();
                                 selectedMark.setId(selectedMarksIds.get(i));
                                 DataIO.removeReadingTrace(selectedMark);
                             }
                         } else {
                             for (int i = 0; i < selectedMarksIds.size(); i++){
                                 ReadingMark selectedMark = new ReadingMark();
                                 selectedMark.setId(selectedMarksIds.get(i));
                                 DataIO.removeBookmark(selectedMark);
                             }
                         }

                         rMarksAdpt.clearSelectedMarkIds();
                         rMarksAdpt.notifyDataSetChanged();
                         refreshBookMarksList();
                         selectedMark = null;
                     }
                     mode.finish();
                     return true;
                 default:
                     // Any other item also ends the mode but reports it as not handled.
                     mode.finish();
                     return false;
            }
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // Runs whenever the mode ends, including after the delete branch, so no selection
            // outlives the mode.
            if (rMarksAdpt != null) {
                rMarksAdpt.clearSelectedMarkIds();
                rMarksAdpt.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked){
            // Checking adds the id. Unchecking rebuilds the adapter's ids from the checked rows.
            if (checked) {
                if (rMarksAdpt != null) {
                    BookMarkItem selectedBMKItem = rMarksAdpt.getItem(position);
                    ReadingMark selectedMark = null;

                    if (selectedBMKItem != null) selectedMark = selectedBMKItem.getReadingMark();

                    if (selectedMark != null) {
                        rMarksAdpt.addToSelectedMarkIds(selectedMark.getId());
                        rMarksAdpt.notifyDataSetChanged();
                    }
                }
            } else if (rMarksAdpt != null && rMarkListView != null) {
                rMarksAdpt.clearSelectedMarkIds();
                // Unchecking can leave false entries in the array, hence the valueAt test. For
                // example, with rows 0, 2 and 5 checked, unchecking row 2 rebuilds the ids from
                // rows 0 and 5.
                SparseBooleanArray checkedPositions = rMarkListView.getCheckedItemPositions();
                for (int i = 0; checkedPositions != null && i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        BookMarkItem checkedItem = rMarksAdpt.getItem(checkedPositions.keyAt(i));
                        if (checkedItem != null && checkedItem.getReadingMark() != null) {
                            rMarksAdpt.addToSelectedMarkIds(checkedItem.getReadingMark().getId());
                        }
                    }
                }
                rMarksAdpt.notifyDataSetChanged();
            }
        }
    }


    @Override
    public Loader<ArrayList<BookMarkItem>> onCreateLoader(int id, Bundle args) {
        // Each new loader is bound to the fragment's view type.
        return new ReadingMarksAsyncLoader(getActivity(), bookMarkViewType);

    }

    @Override
    public void onLoadFinished(Loader<ArrayList<BookMarkItem>> loader, ArrayList<BookMarkItem> data) {
        // After the adapter takes the new list, setListShown(true) picks the list or the empty
        // view from the new count.
        rMarksAdpt.setData(data);

        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<BookMarkItem>> loader) {
        // Drops the adapter's hold on data the loader is discarding.
        rMarksAdpt.setData(null);
    }

    /**
     * With shown true, the progress bar hides and either the list (count above zero) or the empty
     * view appears. With false, the progress bar and empty view show and the list hides.
     */
    private void setListShown(boolean shown) {
        if (rMarkListView != null) {
            if (shown) {
                pBar.setVisibility(View.GONE);
                if (rMarksAdpt != null && rMarksAdpt.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    rMarkListView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    rMarkListView.setVisibility(View.GONE);
                }
            } else {
                pBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                rMarkListView.setVisibility(View.GONE);
            }
        }
    }
}
