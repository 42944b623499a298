/*
 * Shows the chapters of one Bible book in a swipeable pager, optionally next to a second Bible for
 * comparison. onCreate copies the arguments written by newInstance into fields, and onCreateView
 * inflates the layout that holds the pager. onActivityCreated checks whether compare mode needs
 * the secondary Bible loaded first; every path ends in continueLoadingFragment, which chooses
 * between a notification dialog, a local search or a plain start. All three choices build the
 * pager in initFragment. Page changes are reported to the host activity, which must implement
 * OnChapterIndexChangedListener.
 */
package dranerel.plandroid.features.bible.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncFriendlyFragment;
import dranerel.plandroid.epubsupport.EpubViewPager;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleDisplaySetting;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.bible.adapters.ChapterReadersPagerAdapter;
import dranerel.plandroid.notifications.NotificationsHelper;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.ScriptureReference;

public class MainBibleFragment extends AsyncFriendlyFragment {

	 /**
	  * Log tag passed to PlaLogger.appendLog.
	  */
	 private static final String TAG = MainBibleFragment.class.getSimpleName();
	
	// fragment navigation parameters
	private int chapterIndex;
	/**
	 * When non-null, its start chapter replaces chapterIndex as the page that initFragment opens.
	 */
	ScriptureReference scripRef = null;
	BibleBook bibleBook;
	BibleDisplaySetting dispSettings;
	boolean showVersesButtons;
	int currentTextSize;
	BibleFileInfo secondBibleFileInfo;
    /**
     * Set by onCreate from a "callingQuery" argument that newInstance does not write, then
     * overwritten by initFragment with its query, which is null on a plain start.
     */
    String callingQuery = null;

	private View fragmentView;
	/**
	 * Null until initFragment runs, so accessors can return null and activatePagerSliding checks
	 * for it.
	 */
	private EpubViewPager myChapterReadersPager;
	ChapterReadersPagerAdapter myChapterReadersPagerAdapter;
	
	/**
	 * Callback interface that all activities using this fragment must implement.
	 */
	public interface OnChapterIndexChangedListener {public void onChapterIndexChanged(int newChapterIndex);}
	/**
	 * Set in onAttach; myOnChapterPageChangeListener calls it when the user moves to a different
	 * chapter.
	 */
	OnChapterIndexChangedListener mListener;
	
	/** instantiation of MainBibleFragment with parameters */
	public static MainBibleFragment newInstance(int chapterIndex, ScriptureReference scripRef, BibleBook bibleBook, BibleDisplaySetting dispSettings, boolean showVersesButtons,  int currentTextSize, BibleFileInfo secondBibleFileInfo) {
        final MainBibleFragment myFragment = new MainBibleFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("chapterIndex", chapterIndex);
        args.putParcelable("scripRef", scripRef);
        args.putParcelable("bibleBook", bibleBook);
        args.putParcelable("dispSettings", dispSettings);
        args.putBoolean("showVersesButtons", showVersesButtons);
        args.putInt("currentTextSize", currentTextSize);
        args.putParcelable("secondBibleFileInfo", secondBibleFileInfo);
        myFragment.setArguments(args);
        return myFragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is assumed non-null, so the fragment must be built through newInstance.
        chapterIndex = getArguments().getInt("chapterIndex");
        scripRef = getArguments().getParcelable("scripRef");
        bibleBook = getArguments().getParcelable("bibleBook");
        dispSettings = getArguments().getParcelable("dispSettings");
        showVersesButtons = getArguments().getBoolean("showVersesButtons");
        currentTextSize = getArguments().getInt("currentTextSize");
        secondBibleFileInfo = getArguments().getParcelable("secondBibleFileInfo");
        callingQuery = getArguments().getString("callingQuery");
	}

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // missing interface, not later at the first page change.
            mListener = (OnChapterIndexChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChapterIndexChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
		fragmentView = inflater.inflate(R.layout.pager_biblebook_chapters_layout, container, false);
		return fragmentView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Only compare mode may need the secondary Bible; a missing one is loaded with this
        // fragment passed to the loader. The other branches call continueLoadingFragment(true)
        // directly, so the Boolean means the secondary Bible is available.
        if (dispSettings.isCompareBiblesView()) {
            // is the second Bible loaded already?
            if (BibleIO.getSecondaryBible() == null) {
                BibleIO.loadSecondaryBible(this, secondBibleFileInfo);
            } else continueLoadingFragment(true);
        } else continueLoadingFragment(true);

	}

    @Override
    public void continueLoadingFragment(Object secondBibleLoaded) {
        // Unboxes the Boolean, so a null argument throws. On false, compare mode is turned off and
        // initFragment sets up only the first Bible.
        if (! (Boolean) secondBibleLoaded) dispSettings.setCompareBiblesView(false);

        // The notification check runs first, so an intent carrying both "ISBS_message" and
        // "callingQuery" takes this branch. The pager is built before the notification is
        // cancelled and the dialog shows the message from the same extra, which the check
        // guarantees is non-null.
        if (checkIfStartedByBibleSearchInitNotification()) {
            initFragment(null);
            PlaLogger.appendLog(TAG, "<p class='infoMsg'>","Activity was started by BibleSearchInitNotification");
            PlandroidApp.destroySearchBibleBroadcastReceiverInstance();
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationsHelper.BIBLE_SEARCH_INIT_END_NOTIFICATION_ID);
            displayNotificationDialogMessage(getActivity().getIntent().getStringExtra("ISBS_message"));
        } else if (checkIfStartedByBibleSearchResultActivity())
            performLocalSearch(getActivity().getIntent().getStringExtra("callingQuery"));
        else initFragment(null);
    }

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/** pager's accessors */
	public ViewPager getChapterReadersPager() {
		return myChapterReadersPager;
	}
	
	public ChapterReadersPagerAdapter getMyChapterReadersPagerAdapter() {
		return myChapterReadersPagerAdapter;
	}	
	
	public void activatePagerSliding(boolean activate) {
		// Does nothing until initFragment has created the pager.
		if (myChapterReadersPager != null) myChapterReadersPager.setPagingEnabled(activate);
	}

    /** Performing a local search on a specific Bible */
    public void performLocalSearch(String query) {
        // Rebuilds the whole pager with a new adapter and passes the query to it as callingQuery.
        initFragment(query);
    }

    /**
     *  The ViewPager to display the chapters of the scripture
     */
    private void initFragment(String query) {

        // A plain start passes null, which clears any earlier search query.
        callingQuery = query;

        // A fresh adapter on each call, built on the child fragment manager so the chapter pages
        // are nested in this fragment.
        myChapterReadersPagerAdapter = new ChapterReadersPagerAdapter(this.getChildFragmentManager());

        if (! dispSettings.isCompareBiblesView()) {
            // Both branches set the current Bible as the first scripture; compare mode adds the
            // second one only if it is loaded.
            myChapterReadersPagerAdapter.setFirstBibleScripture(BibleIO.getCurrentBible(), bibleBook);
        } else {
            myChapterReadersPagerAdapter.setFirstBibleScripture(BibleIO.getCurrentBible(), bibleBook);
            if (BibleIO.getSecondaryBible() != null) {
                // Book numbers start at 1 and list indexes at 0, so book number 40 maps to index
                // 39 of the secondary Bible's "all" list. This assumes that list is ordered by
                // book number.
                BibleBook secondBibleBook = BibleIO.getSecondaryBible().getBibleBooksList("all").get(bibleBook.getBookNumber()-1);
                myChapterReadersPagerAdapter.setSecondBibleScripture(BibleIO.getSecondaryBible(), secondBibleBook);
            }
        }

        myChapterReadersPagerAdapter.setDisplaySettings(dispSettings);
        myChapterReadersPagerAdapter.setShowVersesButtons(showVersesButtons);
        myChapterReadersPagerAdapter.setScripRef(scripRef);
        myChapterReadersPagerAdapter.setCurrentTextSize(currentTextSize);
        myChapterReadersPagerAdapter.setCallingQuery(callingQuery);

        // fragmentView comes from onCreateView, so initFragment may only run after the view
        // exists.
        myChapterReadersPager = fragmentView.findViewById(R.id.bibleChaptersPager);
        myChapterReadersPager.setAdapter(myChapterReadersPagerAdapter);
        myChapterReadersPager.setOnPageChangeListener(myOnChapterPageChangeListener);

        // Turns the 1-based start chapter into a 0-based page index, for example chapter 3 to page
        // 2. This overrides the chapterIndex argument.
        if (scripRef != null) chapterIndex = scripRef.getStartChapter() - 1;

        myChapterReadersPager.setCurrentItem(chapterIndex);
    }

    private boolean checkIfStartedByBibleSearchResultActivity() {
        // True when the host activity's intent carries a "callingQuery" extra.
        return getActivity().getIntent().getStringExtra("callingQuery") != null;
    }

    private boolean checkIfStartedByBibleSearchInitNotification() {
        return getActivity().getIntent().getStringExtra("ISBS_message") != null;
    }

    private void displayNotificationDialogMessage(final String message) {
        // Resolves the dialog theme attribute of the current theme to a style resource id for the
        // builder.
        int ediathequeAlertTheme = PlandroidApp.getThemedResId(getContext().getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), ediathequeAlertTheme);
        builder.setTitle(getString(R.string.bible_search_capabilities_title));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
	
	@Override
	public boolean onBackPressed() {
		// Returns false in every case.
		return false;
	}

    /**
     * Listen for when another chapter page is selected
     */
    private final ViewPager.SimpleOnPageChangeListener myOnChapterPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int newPage) {
                    // Notifies only when the page really changes, then stores it. From
                    // chapterIndex 2, selecting page 3 sends 3 and stores 3, and selecting page 3
                    // again sends nothing.
                    if (chapterIndex != newPage) mListener.onChapterIndexChanged(newPage);
                    chapterIndex = newPage;
                }
    };

}
