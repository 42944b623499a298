/*
 * Hosts a content-list fragment and routes each tapped content item by its feature code name.
 * Items named "website", "rss", "wol" or "tv" open a URL or another screen. Any other item opens
 * the publications lister, after a language-choice dialog when an alternative-language filter is
 * configured. onCreate attaches the fragment, reusing one the fragment manager already holds, and
 * applies the keepScreenOn preference. reload and restartActivity recreate or close the activity
 * without transition animations.
 */
package dranerel.plandroid.features.jworg.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.jworg.JwOrgContentItem;
import dranerel.plandroid.features.jworg.fragments.JwOrgContentsListFragment;
import dranerel.plandroid.jworg.wolreader.activities.WolReaderActivity;

/**
 * Implementing the fragment's listener interface is what delivers list taps to
 * onJwOrgContentItemSelected.
 */
public class JwOrgContentListerActivity extends TemplateActivity implements
		JwOrgContentsListFragment.OnJwOrgContentItemSelectedListener {

	public static final String TAG = JwOrgContentListerActivity.class
			.getSimpleName();
	/**
	 * Set in loadContentsListFragment to either the fragment restored into content_frame or a
	 * newly created one.
	 */
	JwOrgContentsListFragment contentsListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadContentsListFragment();

		// The default is true, so the screen stays on unless the preference has been stored as
		// false.
		if (getPrefs().getBoolean("keepScreenOn", true)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.jworg_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}

		// Order matters: the drawer toggle gets the event first, then the superclass, and only
		// then this menu's own item; unknown items return false so the framework can keep
		// dispatching.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		int itemId = item.getItemId();
		if (itemId == R.id.showDownloadFolder) {
			PlandroidApp.openDownloads(this);
			return true;
		}

		return false;
	}

	/* Swaps fragments in the main content view */
	private void loadContentsListFragment() {

		// Retrieve existing fragment if it exists.
		contentsListFragment = (JwOrgContentsListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);

		// Null only when no fragment sits in content_frame, as on first creation; after recreation
		// the manager restores it, and adding another would stack a second list.
		if (contentsListFragment == null) {
			contentsListFragment = JwOrgContentsListFragment.newInstance();

			// Insert the fragment by replacing any existing fragment
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.content_frame,
					contentsListFragment);
			fragmentTransaction.commit();
		}
	}

	private void openPublicationsLister(JwOrgContentItem jwOrgContentItem) {
		Intent intent = new Intent(this,
				JwOrgPublicationsListerActivity.class);
		// SINGLE_TOP reuses the lister if it is already on top of the task instead of pushing
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("pubContent", jwOrgContentItem);

		startActivity(intent);
	}

	public void reload(){
		final Intent intent = new Intent(getBaseContext(), JwOrgContentListerActivity.class);
		// Copies the current extras so the relaunched instance starts with the same arguments.
		intent.putExtras(getIntent().getExtras());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Zero animation ids on both sides of finish(), together with FLAG_ACTIVITY_NO_ANIMATION,
		// keep the swap from showing a transition.
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	 public void restartActivity(boolean changedLanguage) {
		 // A language change closes the activity instead of relaunching it.
		 if(!changedLanguage)
			 reload();
		 else
			 finish();
	 }

	@Override
	public void onJwOrgContentItemSelected(int position, JwOrgContentItem content) {

		String contentFeatureCodeName = content.getFeatureCodeName();

		if (contentFeatureCodeName.equals("website")) {
			// The URL is the main-site resource followed by the language-code resource and "/", so
			// a code "xx" yields the base string plus "xx/".
			StringBuilder url = new StringBuilder(
					getString(R.string.jworg_main_url))
					.append(getString(R.string.url_lang_code)).append("/");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url.toString()));
			startActivity(intent);
		}

		else if (contentFeatureCodeName.equals("rss")) {
			PlandroidApp.openRssFeedsActivity(this);
		}

		else if (contentFeatureCodeName.equals("wol")) {
			StringBuilder url = new StringBuilder(
					getString(R.string.wol_url))
					.append(getString(R.string.url_lang_code)).append("/");

			Intent intent = new Intent(this, WolReaderActivity.class);
			intent.putExtra("currentUrl", url.toString());
			intent.putExtra("percentProgression", 0.0f);
			startActivity(intent);
		}

		else if (contentFeatureCodeName.equals("tv")) {
			String tvUrl = getString(R.string.jworg_tv_url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(tvUrl.toString()));
			startActivity(intent);
		}
		else {
			// The resource value "none" turns off the language prompt; any other value triggers it
			// if both labels resolve.
			String alternativeLangFilter = getString(R.string.jworg_alternative_lang_content_filter);
			if (alternativeLangFilter != null
					&& !"none".equals(alternativeLangFilter)) {
				
				String defaultLangLabel = getString(R.string.jworg_default_lang_content_label);
				String alternativeLangLabel = getString(R.string.jworg_alternative_lang_content_label);
				if (defaultLangLabel != null && alternativeLangLabel != null) {

					askUserToChooseAlternativeLangContentToLoad(
							alternativeLangFilter,
							content,
							new String[] {
									getString(R.string.jworg_default_lang_content_label),
									getString(R.string.jworg_alternative_lang_content_label) });

					// Returning here keeps the lister from opening twice; the dialog's click
					// handler opens it once a choice is made.
					return;
				}
			}
			openPublicationsLister(content);
		}
	}

	/**
	 * Prompts the user to choose which version of publications he/she wants to
	 * load
	 */
	public void askUserToChooseAlternativeLangContentToLoad(
			final String alternativeLangFilter,
			final JwOrgContentItem content, String[] languagesLabels) {

		int dialogTheme = PlandroidApp.getThemedResId(getTheme(),
				R.attr.DefaultDialogTheme);
		AlertDialog.Builder languageListBuilder = new AlertDialog.Builder(this, dialogTheme);
		languageListBuilder.setTitle(getString(R.string.settings_ui_languages_list_title));
		languageListBuilder.setIcon(R.drawable.ic_launcher_plandroid);
		languageListBuilder.setCancelable(true);
		// The checked index -1 preselects nothing; the labels' order fixes "which": 0 for the
		// default language, 1 for the alternative.
		languageListBuilder.setSingleChoiceItems(new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, android.R.id.text1,
				languagesLabels), -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only index 1 sets the filter on the shared content item; choosing 0
						// opens the lister with the item unchanged.
						if (which > 0) {
							content.setAlternativeLangFilter(alternativeLangFilter);
						}

						openPublicationsLister(content);

						// The dialog is dismissed after starting the lister, since a single-choice
						// click doesn't close it by itself.
						dialog.dismiss();
					}
				});
		AlertDialog alert = languageListBuilder.create();
		alert.show();
	}

	/**
	 * Download cancellation is not handled here; the callback is left empty.
	 */
	@Override
	public void cancelDownloadRequested(String taskName, int downloadRequestCode) {

	}
	
	@Override
	public void initializeNavDrawer(Resources.Theme theme, Fragment fragment, String title, Bitmap pageIcon, boolean showBack) {
		// The passed title and icon are ignored: this screen always shows "jw.org" and the jw.org
		// feature icon, while theme, fragment and showBack pass through.
		super.initializeNavDrawer(theme, fragment, "jw.org", BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_feature_jworg), showBack);
	}

}
