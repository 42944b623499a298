package dranerel.plandroid.jworg.wolreader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.jworg.wolreader.fragments.MainWolReaderFragment;
import dranerel.plandroid.settings.FontSizeDialogFragment;

public class WolReaderActivity extends TemplateActivity implements
		FontSizeDialogFragment.OnFontSizeChangedListener {

	private static final String TAG = WolReaderActivity.class.getSimpleName();
	private String currentUrl;
	private MainWolReaderFragment mainWolFragment;
	private float percentProgression;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {

			// Restore the values from the saved instance in case the activity
			// was destroyed
			restoreSavedInstance(savedInstanceState);
		}
		else {

			// Create a new instance now, from the Intent used to start the
			// Activity
			createNewInstanceState(this.getIntent());

		}

		// Runs on every creation, restored or new, so a fresh MainWolReaderFragment always
		// replaces whatever sits in content_frame.
		loadSavedState(currentUrl, percentProgression);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.main_drawer_reader_layout);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();
		getMenuInflater().inflate(R.menu.epubreader_menu, menu);
		return true;
	}

	@Override
	public void OnFontSizeChanged(int textSize) {
		// The open font size dialog is removed before the new size is applied, so it closes after
		// each change.
		final Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"fontsize_dialog");
		if (prev != null) {
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.remove(prev);
			ft.commit();
		}

		// Same preference key and fallback (16) the fragment reads.
		final int newTextSize = getPrefs().getInt("webTextSizePref", 16);

		if (mainWolFragment != null)
			mainWolFragment.setTextSize(newTextSize);

	}

	@Override
	public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first back event, not to auto-repeats while the
		// key is held.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			// Looks the fragment up again from content_frame rather than relying on the field.
			mainWolFragment = (MainWolReaderFragment) getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);

			// If on the Content View, then if back can be navigated within the
			// Webview's history, do so
			if (mainWolFragment != null && !mainWolFragment.chapterTextIsHidden()
					&& mainWolFragment.canGoBack()) {
				mainWolFragment.goBack();
				return true;
			}
			else {
				// If back cannot be navigated within the Webview's history,
				// finish the activity
				finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance, so its home button never reaches the switch
		// below.
		if (getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {

		case R.id.webfont_size: {
			showFontSizeDialog();
			// Consume the selection event
			return true;

		}

		// Consumed without any action.
		case R.id.epub_mark_content:
			return true;

		case R.id.show_default_bible:
			startActivity(new Intent(this, ScriptureSelectorActivity.class));

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void createNewInstanceState(Intent intent) {
		// currentUrl is null when the extra is absent; progression then falls back to 0.
		currentUrl = this.getIntent().getStringExtra("currentUrl");
		percentProgression = this.getIntent().getFloatExtra("percentProgression", 0.0f);

	}

	private void loadSavedState(String url, float percentProgression) {

		// Create a new MainWolReaderFragment for the given URL and progression
		mainWolFragment = (MainWolReaderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);

		mainWolFragment = MainWolReaderFragment.newInstance(url, percentProgression);

		final FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_left_enter,
				R.anim.slide_left_exit);
		transaction.replace(R.id.content_frame, mainWolFragment);
		transaction.commit();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Get the current URL of the page being viewed as well as the reading
		// percent progress on that page, in case the current activity or entire
		// app process is destroyed
		if (mainWolFragment != null) {

			// Key names must match those read in restoreSavedInstance and createNewInstanceState.
			outState.putString("currentUrl",
					mainWolFragment.getCurrentUrl());

			// Also updates the field, not only the bundle.
			percentProgression = mainWolFragment.calculateReadingPercentProgression();
			outState.putFloat("percentProgression", percentProgression);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Restore values from a previous saved instance of this activity.
	 * 
	 * @param savedInstanceState
	 *            The current Android instance state Bundle
	 */
	private void restoreSavedInstance(Bundle savedInstanceState) {

		// When the fragment was null at save time these keys are absent, giving a null URL and a
		// progression of 0.
		currentUrl = savedInstanceState.getString("currentUrl");

		percentProgression = savedInstanceState.getFloat("percentProgression");

	}
	
	/**
	 * Displays a Dialog Fragment allowing users to increment/decrement the base
	 * text size used on web-pages
	 */
	private void showFontSizeDialog() {
		// Any dialog already under the tag is removed in the same transaction, so at most one font
		// size dialog is shown.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"fontsize_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		FontSizeDialogFragment.newInstance(true)
				.show(ft, "fontsize_dialog");

	}
	
	public void reload() {
		// The restart copies the launch Intent's extras, so it reopens at the launch URL and
		// progression.
		Intent intent = new Intent(this.getBaseContext(),
				WolReaderActivity.class);
		intent.putExtras(this.getIntent().getExtras());

		// Animations are switched off for both the finish and the new start, so the restart shows
		// no transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.overridePendingTransition(0, 0);
		this.finish();

		this.overridePendingTransition(0, 0);

		startActivity(intent);
	}
	
	@Override
	public void restartActivity(boolean doFinish) {
		// true closes the activity without restarting it.
		if (!doFinish)
			reload();
		else
			finish();
	}

}
