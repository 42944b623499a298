package dranerel.plandroid.jworg.wolreader.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.epub20.NavPointsListFragment;

/**
 * Hosts a WolContentFragment in epub_chaptertext_frame and forwards text size, back navigation and
 * progress queries to it.
 */
public class MainWolReaderFragment extends Fragment {

	private WolContentFragment fmNpContent;
	private NavPointsListFragment fmNpList;
	private boolean showChaptersList = false;
	private View myWolReaderView;
	private String currentUrl;
	private float percentProgression;
	private int currentWebTextSize = 16;

	public MainWolReaderFragment() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * Values go in the arguments Bundle, which survives fragment recreation; keys must match those
	 * read in onCreate.
	 */
	public static MainWolReaderFragment newInstance(String url, float progression) {

		MainWolReaderFragment f = new MainWolReaderFragment();

		Bundle args = new Bundle();
		args.putString("currentUrl", url);
		args.putFloat("percentProgression", progression);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() is null for an instance built without newInstance, and this line then
		// throws.
		currentUrl = getArguments().getString("currentUrl");
		percentProgression = getArguments().getFloat("percentProgression");
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		myWolReaderView = inflater.inflate(R.layout.reader_wol_layout,
				container, false);
		return myWolReaderView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference is read here because it needs the activity context from getActivity().
		currentWebTextSize =  prefs.getInt("webTextSizePref", 16);
		// Runs after onCreateView, so myWolReaderView exists before loadWolContent searches it.
		loadSavedState(currentUrl, percentProgression);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}



	/**
	 * Loads the last state (the last Content view the user was viewing, as well
	 * as the last scrolling position they were on on that page) that the user
	 * was viewing
	 */
	private void loadSavedState(String url, float percentProgression) {

		currentUrl = url;
		this.percentProgression = percentProgression;
		loadWolContent(currentUrl, percentProgression, "fade");

	}

	public void loadWolContent(String src, float percentProgression,
			String viewTransition) {

		// A null src loads nothing but still tries to show the current content.
		if (src != null) {

							
			View chapContentFrame = myWolReaderView
					.findViewById(R.id.epub_chaptertext_frame);
			if (chapContentFrame.getVisibility() != FrameLayout.VISIBLE)
				chapContentFrame.setVisibility(FrameLayout.VISIBLE);

			fmNpContent = (WolContentFragment) getChildFragmentManager()
					.findFragmentById(R.id.epub_chaptertext_frame);
			// Replaces the content when none is loaded, the source differs, or a progression above
			// 0 is asked for. The same source at 0 keeps the existing fragment and its position.
			if (fmNpContent == null || fmNpContent.getSRC() == null
					|| !fmNpContent.getSRC().equals(src)
					|| percentProgression > 0.0f) {

				final FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				// Any transition other than "forward" or "backward" uses the fade animations.
				if (viewTransition.equals("forward"))
					transaction.setCustomAnimations(R.anim.slide_right_enter,
							R.anim.slide_left_exit, R.anim.slide_right_enter,
							R.anim.slide_right_exit);
				else if (viewTransition.equals("backward"))
					transaction.setCustomAnimations(R.anim.slide_left_enter,
							R.anim.slide_right_exit, R.anim.slide_left_enter,
							R.anim.slide_right_exit);
				else
					transaction.setCustomAnimations(R.anim.pla_fade_in,
							R.anim.pla_fade_out, R.anim.pla_fade_in,
							R.anim.pla_fade_out);

				fmNpContent = WolContentFragment.newInstance(src);
				// Text size and progression are set before the commit, so the new fragment has
				// them when it starts.
				fmNpContent.setDefaultTextSize(currentWebTextSize);
				fmNpContent
						.setPercentProgression(percentProgression);

				transaction.replace(R.id.epub_chaptertext_frame,
						fmNpContent);

				// Commit the transaction
				transaction.commit();
			}

		}

		showChaptersTextFrame(true);

	}

	/**
	 * Switches between showing the content of the page (via newStatus =
	 * TRUE) or hiding it (via newStatus = FALSE)
	 * 
	 * @param newStatus
	 *            The Boolean value that specifies whether the user currently
	 *            wants to see the content of the current page or not (if
	 *            this value is TRUE, then show the content, if this value is
	 *            FALSE, then hide it)
	 */
	public void showChaptersTextFrame(boolean newStatus) {
		if (fmNpContent != null) {
			View chapContentFrame = myWolReaderView
					.findViewById(R.id.epub_chaptertext_frame);
			// Counts as hidden when either the fragment is hidden or the frame is not VISIBLE;
			// showing and hiding change both together.
			if (fmNpContent.isHidden()
					|| chapContentFrame.getVisibility() != FrameLayout.VISIBLE) {
				if (newStatus) {
					FragmentTransaction transaction = getChildFragmentManager()
							.beginTransaction();

					transaction.show(fmNpContent);
					transaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.commit();
					chapContentFrame.setVisibility(FrameLayout.VISIBLE);
				}
			}

			else {
				if (!newStatus) {
					FragmentTransaction transaction = getChildFragmentManager()
							.beginTransaction();
					transaction.hide(fmNpContent);
					transaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					transaction.commit();
					chapContentFrame.setVisibility(FrameLayout.GONE);
				}
			}
		}

	}
	
	
	public void setTextSize(int newTextSize){
		// Changes the current content fragment; a fragment created later by loadWolContent
		// takes currentWebTextSize, which this also updates.
		currentWebTextSize = newTextSize;
		if (fmNpContent != null)
			fmNpContent.setDefaultTextSize(newTextSize);
	}

	public boolean chaptersListIsHidden() {

		if (myWolReaderView != null && fmNpList != null && fmNpList.isHidden())
			return true;

		return false;
	}

	/**
	 * Also true before the view exists, so the back key then finishes the activity instead of
	 * navigating.
	 */
	public boolean chapterTextIsHidden() {

		if (fmNpContent == null || myWolReaderView == null
				|| fmNpContent == null || fmNpContent.isHidden())
			return true;

		return false;
	}

	public float calculateReadingPercentProgression(){
		
		// 0 when no content is loaded.
		if (fmNpContent != null)
			return fmNpContent.calculatePercentProgression();
		
		return 0.0f;
	}
	
	/**
	 * Gets the URL that is currently being viewed by the user
	 * 
	 * @return The URL currently being viewed by the user as a String, or null
	 *         if no content is loaded
	 */
	public String getCurrentUrl() {

		if (fmNpContent != null)
			return fmNpContent.getCurrentUrl();
		else
			return null;
	}

	
	/**
	 * Gets the current EPUB chapter that is currently being viewed by the user
	 * (the exact value if this will normally be 1 behind what the user is
	 * currently browsing/viewing since user's start counting from 1, but
	 * arrays/loops count from 0)
	 * 
	 * @return An integer specifying which EPUB chapter the user is on
	 */
	public int getCurrentIndex() {

		if (fmNpList != null)
			return fmNpList.getCurrentIndex();
		else
			return 0;
	}

	/**
	 * Gets the EPUB chapter or page title that the user is currently viewing
	 * 
	 * @return The chapter/page title, or null if there is no chapters list
	 */
	public String getEpubPageTitle() {

		if (fmNpList != null)
			return fmNpList.getSelectedNpTitle();
		else
			return null;
	}

	
	public boolean canGoBack(){
		// false when no content is loaded.
		if (fmNpContent != null && fmNpContent.canGoBack())
			return true;
		
		return false;
		
	}
	
	public void goBack(){
		if (fmNpContent != null)
			fmNpContent.goBack();
	}
}
