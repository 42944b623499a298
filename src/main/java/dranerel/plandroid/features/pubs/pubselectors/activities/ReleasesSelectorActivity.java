/*
 * Shows the release years of one publication type inside a MainReleasesSelectorFragment and opens
 * a chosen release in PlaxFilesReaderActivity. onCreate reads the type, publication code and
 * display mode, then commits the fragment; onPostCreate asks it for the list of the year passed in
 * the intent. Year clicks replace selectedYear, and release clicks build the reader intent from
 * it. Deleting years removes their files and related data, reloads the global year list and
 * commits a fresh fragment.
 */
package dranerel.plandroid.features.pubs.pubselectors.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.features.pubs.pubselectors.fragments.MainReleasesSelectorFragment;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;

public class ReleasesSelectorActivity extends TemplateActivity implements MainReleasesSelectorFragment.OnReleaseItemClickedListener,
		MainReleasesSelectorFragment.PlarYearInteractionsListener {

	/**
	 * Replaced by a new instance on every load, so it always points at the fragment last committed
	 * to R.id.content_frame.
	 */
	MainReleasesSelectorFragment relSelectorFragment;

	boolean aReleaseWasSelected;
	PlarYear selectedYear;
	Release selectedRelease;

	String releaseType, pubCode;
	String lastWFileType;
	/**
	 * Either "linear" or "expandable", chosen in onCreate and reused when the fragment is rebuilt
	 * after a deletion.
	 */
	String displayMode = "linear";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lastWFileType = PreferenceManager.getDefaultSharedPreferences(this).getString("lastWFileType", "w");

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFilteredViewEnabled", true)) {
			displayMode = "expandable";
		} else {
			displayMode = "linear";
		}

		releaseType = getIntent().getStringExtra("releaseType");
		pubCode = getIntent().getStringExtra("pubCode");

		// Only "watchtowers" honours the incoming pubCode, falling back to the saved lastWFileType
		// (default "w") when it is absent; "awakes" always becomes "g" and any other type "km",
		// overwriting any extra. For example releaseType "books" with pubCode "w" ends up as "km".
		if (releaseType.equals("watchtowers")) {
			if (pubCode == null) {
				pubCode = lastWFileType;
			}
		} else if (releaseType.equals("awakes")) {
			pubCode = "g";
		} else {
			pubCode = "km";
		}

		loadMainReleasesSelectorFragment(releaseType, pubCode, displayMode);

		// Read after the fragment transaction but before onPostCreate, which passes it to the
		// fragment; onReleaseItemClicked also needs it non-null for the file path.
		this.selectedYear = getIntent().getParcelableExtra("referencedYear");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragment's lists exist only once it has started, after onCreate.
		showReleasesList(selectedYear, this);
	}

	/**
	 * Forwards only when the fragment exists; the context parameter is not used, the activity
	 * itself is passed on.
	 */
	private void showReleasesList(PlarYear year, Context context) {
		aReleaseWasSelected = true;

		if (relSelectorFragment != null) {
			relSelectorFragment.showReleasesList(year, this);
		}
	}

	private void loadMainReleasesSelectorFragment(String type, String pcode, String mode) {
		relSelectorFragment = MainReleasesSelectorFragment.newInstance(type, pcode, mode);

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, relSelectorFragment).commit();
	}

	/**
	 * Back with a repeat count of 0 steps the fragment's switcher back one view and consumes the
	 * event while a child after the first is shown (for example child 1 goes back to child 0);
	 * otherwise, and for held or other keys, the default handling runs.
	 */
	@Override
	/**
	 * Listen for the Back event
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if ((relSelectorFragment != null) && (relSelectorFragment.getSwitcherDisplayedChild() > 0)) {
				relSelectorFragment.showSwitcherPreviousView();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item so the home button opens or closes
		// the drawer.
		if (getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}

		// Handle action buttons
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void restartActivity(boolean finish) {

		if (!finish) {
			reload();
		} else {
			finish();
		}

	}

	@Override
	public void onYearItemClicked(PlarYear pYear) {
		selectedYear = pYear;
		showReleasesList(pYear, this);
	}

	@Override
	public void onReleaseItemClicked(Release pRel, int selectedReleaseIndex) {
		selectedRelease = pRel;

		Intent i = new Intent(this, PlaxFilesReaderActivity.class);
		i.putExtra("fileType", "plar");
		i.putExtra("pubType", "releases");
		i.putExtra("selectedReleaseIndex", selectedReleaseIndex);
		i.putExtra("selectedRelease", selectedRelease);
		// The release file path comes from the current year, not from the release, so it relies on
		// selectedYear having been set from the intent or a year click.
		i.putExtra("releaseFilePath", selectedYear.getFilePath());
		startActivityForResult(i, 1);

	}

	/**
	 * Restarts with identical extras; zero transitions around finish() and the NO_ANIMATION flag
	 * keep the swap from animating.
	 */
	public void reload() {
		Intent intent = new Intent(getBaseContext(), ReleasesSelectorActivity.class);
		intent.putExtras(getIntent().getExtras());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		overridePendingTransition(0, 0);

		finish();

		overridePendingTransition(0, 0);

		startActivity(intent);
	}

	@Override
	public void initializeNavDrawer(Resources.Theme theme, Fragment navCurFragment, String navCurTitle, Bitmap navCurImageHeader,
			boolean showBack) {
		super.initializeNavDrawer(theme, navCurFragment, getString(R.string.feature_publications_title),
				BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_pubs),
				showBack);

	}

	/**
	 * 
	 * DELETE Functions Region
	 */

	@Override
	public void onDeleteYearItemsRequested(final ArrayList<PlarYear> selectedYears) {
		// A null or empty selection shows no dialog at all.
		if ((selectedYears != null) && (selectedYears.size() > 0)) {

			int customAlertDialogTheme = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ReleasesSelectorActivity.this,
					customAlertDialogTheme);

			dialogBuilder.setTitle(getString(R.string.delete_Text));
			dialogBuilder.setIcon(R.drawable.ic_launcher_plandroid);

			dialogBuilder.setCancelable(false); // TODO Est-on sûr?
			dialogBuilder.setMessage(getString(R.string.confirmDeleteFile));

			dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The displayed list is refreshed even after a partial failure.
					boolean allMatchesDeleted = true;

					// Après un échec, les fichiers suivants sont quand même supprimés
					for (PlarYear year : selectedYears) {
						// The call sits left of && so short-circuiting never skips it once
						// allMatchesDeleted turns false.
						allMatchesDeleted = deletePlarFile(year) && allMatchesDeleted;
					}

					// The global year list is rebuilt before a new fragment instance is committed,
					// so the new fragment is created after the deleted files are gone.
					ReleasesLoadHelper.loadGlobalPlarYearsList(releaseType, pubCode, true);
					loadMainReleasesSelectorFragment(releaseType, pubCode, displayMode);

				}
			});

			dialogBuilder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			dialogBuilder.create().show();
		}
	}

	/**
	 * The return value reflects only the file deletion. The database cleanup below runs only when
	 * delete() succeeds.
	 */
	private boolean deletePlarFile(PlarYear item) {
		boolean result;

		// détruire le fichier à supprimer
		File pyear = new File(item.getFilePath());
		result = pyear.delete();

		if (result) {
			// Trace, mark and shortcut rows are matched by the full path, highlights by the bare
			// file name.
			DataIO.deleteReadingTracesByBookFilePath(pyear.getPath());
			DataIO.deleteReadingMarksByBookFilePath(pyear.getPath());
			DataIO.deleteShortcutByFilePath(pyear.getPath());
			DataIO.deleteAllHighlightsData(pyear.getName());
		}

		return result;
	}

	@Override
	public void cancelDownloadRequested(String taskName, int downloadRequestCode) {

	}
}
