/*
 * Lists a release type's plar years and, once a year is chosen, that year's releases, as two pages
 * of one ViewSwitcher. The years page is either a flat ListView (in linear mode, or when
 * releaseType does not start with "w") or an expandable list grouped by the codes "w", "wp" and
 * "ws". The releases page is filled by showReleasesList, which parses the year's file index once
 * and then flips to it. Taps and delete requests go to the host through
 * PlarYearInteractionsListener and OnReleaseItemClickedListener. Multi-selection uses the
 * ListView's modal choice mode on the flat list, and on the grouped list mActionModeCallback
 * started from startFragmentActivityActionMode.
 */
package dranerel.plandroid.features.pubs.pubselectors.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.ExpandablePlarYearsGroup;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.features.pubs.pubselectors.adapters.ExpandablePlarYearsGroupAdapter;
import dranerel.plandroid.features.pubs.pubselectors.adapters.PlarYearAdapter;
import dranerel.plandroid.features.pubs.pubselectors.adapters.ReleasesAdapter;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;
import dranerel.plandroid.plaIO.releasesIO.ReleasesParser;

/**
 * A fragment representing a list of subject Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link PlarYearInteractionsListener}
 * and {@link OnReleaseItemClickedListener} interface.
 */
public class MainReleasesSelectorFragment extends Fragment implements
        ExpandablePlarYearsGroupAdapter.OnChildInteractionsListener
{

    /**
     * Tag used for every log entry written by this fragment.
     */
    private final static String TAG = MainReleasesSelectorFragment.class.getSimpleName();

    /**
     * plaYearsList and yearCollAdpt are set only in flat mode, and plaYearsGroups and
     * expPlarYearsAdpt only in grouped mode. That is why the selection code checks the adapters
     * for null.
     */
    ArrayList<PlarYear> plaYearsList;
    String releaseType;
    String displayMode;
    String wSubPubCode; // Used for filtering plars by type of publications (e.g : "w", "wp", "ws"...)
    PlarYearAdapter yearCollAdpt;

    ExpandablePlarYearsGroupAdapter expPlarYearsAdpt;
    ArrayList<ExpandablePlarYearsGroup> plaYearsGroups;

    ListView releasesListView;
    ViewSwitcher switcher;
    /**
     * Holds the grouped list's action mode while it is open. It is cleared in onDestroyActionMode
     * so that startFragmentActivityActionMode can start a new one.
     */
    ActionMode mActionMode;

    OnReleaseItemClickedListener mreleaseClickedListener;
    PlarYearInteractionsListener mInteractionsListener;
    View firstRootView;
    View secondRootView;


    /**
     * Flat list only; the year at the tapped position is forwarded to the host. With an empty list
     * no adapter is set, so there are no rows to tap.
     */
    final AdapterView.OnItemClickListener onPlarYearItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            mInteractionsListener.onYearItemClicked(yearCollAdpt.getItem(position));
        }
    };

    /**
     * Used by the flat list's CHOICE_MODE_MULTIPLE_MODAL. The ListView opens this mode on a long
     * press and calls onItemCheckedStateChanged for each check change, and the checked years are
     * mirrored into the adapter's selected set.
     */
    private class MultiChoiceActionMode implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
            arg0.getMenuInflater().inflate(R.menu.rel_years_context_menu, arg1);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode arg0) {

        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            // The mode is finished before the selection is read. onDestroyActionMode here is
            // empty, so finishing does not clear the adapter's selection.
            actionMode.finish();
            int id = item.getItemId();
            try {
                if (yearCollAdpt != null) {
                    ArrayList<PlarYear> plarYearsToDelete = yearCollAdpt.getSelectedPlarYears();
                    if ((plarYearsToDelete != null) && (plarYearsToDelete.size() > 0)) {
                        switch (id) {
                            case R.id.file_delete:

                                // A copy is handed over, so clearing the adapter's selection on
                                // the next line cannot empty the list the host receives.
                                mInteractionsListener.onDeleteYearItemsRequested(new ArrayList<>(plarYearsToDelete));
                                yearCollAdpt.clearSelectedPlarYears();
                                yearCollAdpt.notifyDataSetChanged();
                                break;

                            default:
                                // Any other menu item returns false and leaves the selection as it
                                // is. A null adapter, an empty selection or an exception falls
                                // through to false as well.
                                return false;

                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                PlaLogger.appendLog(TAG, e);
            }
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode arg0, int arg1, long id, boolean isChecked) {

            // Checking row 2 adds getItem(2) to the selection. Unchecking removes that year from
            // the returned list by equals, and either way the rows are redrawn to show the new
            // state.
            if (isChecked) {
                if (yearCollAdpt != null) {
                    PlarYear plarYear = yearCollAdpt.getItem(arg1);
                    yearCollAdpt.addToSelectedPlarYears(plarYear);
                    yearCollAdpt.notifyDataSetChanged();
                }
            } else if (yearCollAdpt != null) {
                ArrayList<PlarYear> selectedPlarYears = yearCollAdpt.getSelectedPlarYears();
                if (selectedPlarYears != null) {
                    selectedPlarYears.remove(yearCollAdpt.getItem(arg1));
                }
                yearCollAdpt.notifyDataSetChanged();
            }
        }
    }

    /**
     * Action mode for the grouped list. Here the selection is kept by onChildClicked and
     * onChildLongClicked, and this callback only handles the delete action and tears the mode
     * down.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.rel_years_context_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            try {


                if (expPlarYearsAdpt != null) {
                    ArrayList<PlarYear> plarYearsToDelete = expPlarYearsAdpt.getSelectedPlarYears();
                    if ((plarYearsToDelete != null) && (plarYearsToDelete.size() > 0)) {
                        int id = item.getItemId();
                        switch (id) {

                            case R.id.file_delete:

                                // Selection mode is switched off here, and finishing the mode then
                                // calls onDestroyActionMode, which switches it off again and
                                // clears mActionMode.
                                mInteractionsListener.onDeleteYearItemsRequested(new ArrayList<>(plarYearsToDelete));
                                expPlarYearsAdpt.setSelectionModeEnabled(false);
                                expPlarYearsAdpt.notifyDataSetChanged();
                                mode.finish();
                                return true;

                            default:
                                mode.finish();
                                return false;
                        }
                    }
                }

            } catch (Exception e) {
                PlaLogger.appendLog(TAG, e);
            }
            // Reached on a null adapter, an empty selection or a logged exception. Every path
            // through this method finishes the mode.
            mode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting to null reopens the guard in startFragmentActivityActionMode.
            mActionMode = null;
            if (expPlarYearsAdpt != null) {
                expPlarYearsAdpt.setSelectionModeEnabled(false);
                expPlarYearsAdpt.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MainReleasesSelectorFragment() {
    }

    /**
     * The three strings are stored as arguments, so a rebuilt fragment reads the same values back
     * in onCreate.
     */
    public static MainReleasesSelectorFragment newInstance(final String releaseType, final String wSubPubCode, final String requestedDisplayMode) {
        final MainReleasesSelectorFragment fragment = new MainReleasesSelectorFragment();
        final Bundle args = new Bundle();
        args.putString("releaseType", releaseType);
        args.putString("wSubPubCode", wSubPubCode);
        args.putString("displayMode", requestedDisplayMode);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        releaseType = getArguments().getString("releaseType");
        wSubPubCode = getArguments().getString("wSubPubCode");
        // A displayMode of "linear" forces the flat page. Any other value gives the grouped page
        // only if releaseType starts with "w".
        displayMode = getArguments().getString("displayMode");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.single_switcher_layout, container, false);
        // Every page change goes through switcher. Only getSwitcherDisplayedChild and
        // showSwitcherPreviousView guard against it being null.
        switcher = (ViewSwitcher) view.findViewById(R.id.single_switcher_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: the years page becomes child 0 and the releases page child 1. So
        // showNext moves from years to releases and showPrevious moves back.
        loadFirstViewInSwitcher(displayMode);
        loadSecondViewInSwitcher();
    }

    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mInteractionsListener = (PlarYearInteractionsListener) activity;
            mreleaseClickedListener = (OnReleaseItemClickedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlarYearInteractionsListener and OnReleaseItemClickedListener");
        }
    }

    public int getSwitcherDisplayedChild() {
        // Returns 0 before the view exists, the same value as the years page. 1 means the releases
        // page is showing.
        if (switcher != null) return switcher.getDisplayedChild();
        return 0;
    }

    public void showSwitcherPreviousView() {
        if (switcher != null) switcher.showPrevious();
    }

    /**
     * loadPlarYearsGroups()
     *
     * @return a list of ExpandablePlarYearsGroup
     */
    public ArrayList<ExpandablePlarYearsGroup> loadPlarYearsGroups() {
        // One group is built per code that has at least one year, in the order w, wp, ws. Codes
        // without years are skipped, so a group's index need not match its code's index: with
        // years only for "wp" and "ws", "wp" is group 0.
        final ArrayList<ExpandablePlarYearsGroup> plarYearsGroups = new ArrayList<>();
        final String[] wPubCodes = new String[]{"w", "wp", "ws"}; // w (study w)  wp (public w)  ws (simplified w)
        final String[] wPubNames = new String[]{getString(R.string.filter_name_W_study), getString(R.string.filter_name_W_public),
                getString(R.string.filter_name_W_simplified)};

        String currentWPubCode;
        String currentWPubName;

        // The bound 3 must match the length of both arrays, whose entries pair up by index.
        for (int i = 0; i < 3; i++) {
            currentWPubCode = wPubCodes[i];
            currentWPubName = wPubNames[i];
            final ArrayList<PlarYear> childrenGroups = ReleasesLoadHelper.loadGlobalPlarYearsList(releaseType, currentWPubCode, false);
            if (childrenGroups.size() > 0) {
                final ExpandablePlarYearsGroup curPlarYearsGroup = new ExpandablePlarYearsGroup(currentWPubName);
                curPlarYearsGroup.setChildren(childrenGroups);
                curPlarYearsGroup.setGroupType(currentWPubCode);
                plarYearsGroups.add(curPlarYearsGroup);
            }
        }

        return plarYearsGroups;
    }

    public void loadFirstViewInSwitcher(final String requestedDisplayMode) {

        // releaseType.startsWith is evaluated only when displayMode is not "linear", and it throws
        // if releaseType is null.
        if ("linear".equals(requestedDisplayMode) || !releaseType.startsWith("w")) {
            firstRootView = View.inflate(getActivity(), R.layout.list_releases_layout, null);
            // In flat mode the years are filtered by the single code wSubPubCode, whereas the
            // grouped page loads every code.
            plaYearsList = ReleasesLoadHelper.loadGlobalPlarYearsList(releaseType, wSubPubCode, false);
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "plaYearsList.size() was : " + plaYearsList.size());
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "releaseType was : " + releaseType);
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "wSubPubCode : " + wSubPubCode);
            final ListView plaYearsListView = (ListView) firstRootView.findViewById(R.id.BooksListView);
            // With no years, no adapter is set and yearCollAdpt stays null, which is why
            // MultiChoiceActionMode checks it for null.
            if (plaYearsList.isEmpty()) {
                plaYearsListView.setAdapter(null);
            } else {
                yearCollAdpt = new PlarYearAdapter(getActivity(), R.layout.listrow_book, plaYearsList);
                plaYearsListView.setAdapter(yearCollAdpt);
            }
            plaYearsListView.setOnItemClickListener(onPlarYearItemClickListener);
            // The modal choice mode is what makes a long press open MultiChoiceActionMode.
            plaYearsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            plaYearsListView.setMultiChoiceModeListener(new MultiChoiceActionMode());
            registerForContextMenu(plaYearsListView);
        } else {
            firstRootView = View.inflate(getActivity(), R.layout.list_exp_books_ly, null);
            plaYearsGroups = loadPlarYearsGroups();
            // The fragment is passed as the adapter's OnChildInteractionsListener, which routes
            // child clicks, long clicks and action-mode requests back to the methods below.
            expPlarYearsAdpt = new ExpandablePlarYearsGroupAdapter(this, getContext(), plaYearsGroups);
            final ExpandableListView expListView = (ExpandableListView) firstRootView.findViewById(R.id.lvExpandable);
            expListView.setAdapter(expPlarYearsAdpt);
            // A single group is expanded. Otherwise the matching group is expanded when plaYearsGroups
            // contains a group equal, by ExpandablePlarYearsGroup's equals, to one of type
            // wSubPubCode. A match needs at least two groups here, since size 1 is handled above.
            if (plaYearsGroups.size() == 1) {
                expListView.expandGroup(0);
            } else {
                final ExpandablePlarYearsGroup groupPlarYearsWP = new ExpandablePlarYearsGroup(wSubPubCode);
                groupPlarYearsWP.setGroupType(wSubPubCode);
                final int matchingGroupIndex = plaYearsGroups.indexOf(groupPlarYearsWP);
                // With no match, every group starts collapsed. This is also the case for an empty
                // plaYearsGroups, where indexOf returns -1.
                if (matchingGroupIndex >= 0) { // if a group matching wSubPubCode is found, expand that group
                    expListView.expandGroup(matchingGroupIndex);
                }
            }

            registerForContextMenu(expListView);
        }
        // Added before the releases page, so it is child 0.
        switcher.addView(firstRootView);
    }

    public void loadSecondViewInSwitcher() {
        // The releases page reuses list_releases_layout and its BooksListView. Its adapter is set
        // only later, by showReleasesList.
        secondRootView = View.inflate(getActivity(), R.layout.list_releases_layout, null);
        releasesListView = (ListView) secondRootView.findViewById(R.id.BooksListView);
        releasesListView.setOnItemClickListener(onReleaseItemClickListener);
        switcher.addView(secondRootView);
    }

    /**
     * A year's releases are parsed only while its list is null or empty, and the result is stored
     * on the PlarYear for later calls. A path starting with "content" is read through the
     * ContentResolver as a Uri; any other path is read from the file starting at getIndexPosition.
     */
    public void showReleasesList(final PlarYear plarYear, final Context context) {
        if (plarYear != null) {
            if ((plarYear.getReleasesList() == null) || (plarYear.getReleasesList().size() == 0)) {
                String fileContents = null;
                if (plarYear.getFilePath().startsWith("content")) {
                    try {
                        final InputStream iStream = context.getContentResolver().openInputStream(Uri.parse(plarYear.getFilePath()));
                        fileContents = FileIO.getContents(iStream, "utf-8");
                    } catch (final FileNotFoundException e) {
                        PlaLogger.appendLog("<p class='exceptionMsg'>", e);
                        // If the Uri cannot be opened, the error is logged and the method returns
                        // without switching pages.
                        return;
                    }
                } else {
                    final File file = new File(plarYear.getFilePath());
                    fileContents = FileIO.getContents(file, plarYear.getIndexPosition(), "utf-8");
                }
                if (fileContents != null) {
                    // Only the text from the first "<" up to "###INDEXATION" is parsed. If either
                    // is missing, or the marker comes before "<", substring throws
                    // StringIndexOutOfBoundsException.
                    plarYear.setReleasesList(ReleasesParser.parseReleasesListIndex(fileContents.substring(fileContents.indexOf("<"), fileContents.indexOf("###INDEXATION"))));
                }
            }
            // Reached whenever plarYear is non-null, even if the contents were null and nothing
            // was parsed.
            final ReleasesAdapter releasesAdpt = new ReleasesAdapter(context, R.layout.listrow_biblebook, plarYear.getReleasesList());
            releasesListView.setAdapter(releasesAdpt);
            // Moves from child 0 (years) to child 1 (releases).
            switcher.showNext();
        }
    }

    final AdapterView.OnItemClickListener onReleaseItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
            // The release is read from the adapter most recently set by showReleasesList.
            final Release selectedRelease = (Release) adapterView.getItemAtPosition(position);
            mreleaseClickedListener.onReleaseItemClicked(selectedRelease, position);
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface PlarYearInteractionsListener {
        /**
         * Called for taps on the flat list and for taps on grouped children outside selection
         * mode. This fragment does not call showReleasesList itself.
         */
        void onYearItemClicked(PlarYear plarYear);

        /**
         * Receives a copy of the selected years. This fragment removes nothing from its own lists.
         */
        void onDeleteYearItemsRequested(ArrayList<PlarYear> selectedPlarYears);

    }

    public interface OnReleaseItemClickedListener {
        void onReleaseItemClicked(Release itemSubject, int position);

    }

    @Override
    public void startFragmentActivityActionMode() {
        if (mActionMode == null) {
            // The mActionMode guard ensures only one mode is open at a time, even if the adapter
            // asks repeatedly.
            mActionMode = getActivity().startActionMode(mActionModeCallback);
        }
    }

    @Override
    public void onChildClicked(int groupPosition, int childPosition) {
        // In selection mode a tap toggles the year in and out of the selection. With two selected,
        // tapping one leaves one and the mode stays open; tapping the other leaves none, which
        // ends selection mode and the action mode. Outside selection mode the year goes to the
        // host.
        final PlarYear currentPlarYear = ((PlarYear) expPlarYearsAdpt.getChild(groupPosition, childPosition));

        if (expPlarYearsAdpt.isSelectionModeEnabled()) {
            if (expPlarYearsAdpt.getSelectedPlarYears().indexOf(currentPlarYear) >= 0) {
                expPlarYearsAdpt.removeFromSelectedPlarYears(currentPlarYear);
            } else {
                expPlarYearsAdpt.addToSelectedPlarYears(currentPlarYear);
            }

            expPlarYearsAdpt.notifyDataSetChanged();
            if (expPlarYearsAdpt.getSelectedPlarYears().size() == 0) {
                expPlarYearsAdpt.setSelectionModeEnabled(false);
                if (mActionMode != null) mActionMode.finish();
            }
        } else { // not selection Mode
            mInteractionsListener.onYearItemClicked(currentPlarYear);
        }
    }

    @Override
    public void onChildLongClicked(int groupPosition, int childPosition) {
        // A long press on an unselected year replaces the whole selection with it; on a year
        // already selected, nothing changes here. This method neither enables selection mode nor
        // starts the action mode.
        final PlarYear currentPlarYear = ((PlarYear) expPlarYearsAdpt.getChild(groupPosition, childPosition));
        if (expPlarYearsAdpt.getSelectedPlarYears().indexOf(currentPlarYear) < 0) { // if current PlarYear is not already selected
            expPlarYearsAdpt.clearSelectedPlarYears(); // clear selection
            expPlarYearsAdpt.addToSelectedPlarYears(currentPlarYear); // then, add clicked year in the list
            expPlarYearsAdpt.notifyDataSetChanged();
        }
    }


}
