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
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.jworg.JwOrgContentItem;
import dranerel.plandroid.features.jworg.fragments.Isa5417ContentsListFragment;

/**
 * ISA5417ContentListerActivity is the class showing a list of isa5417.com features.
 */
public class Isa5417ContentListerActivity extends TemplateActivity implements Isa5417ContentsListFragment.OnIsa5417ContentItemSelectedListener {

	/**
	 * Class name used as the log tag.
	 */
	static final public String TAG = Isa5417ContentListerActivity.class.getSimpleName();

    Isa5417ContentsListFragment contentsListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the content list fragment
        loadContentsListFragment();

        // Keep the screen on when the user preferences ask for it
        if (getPrefs().getBoolean("keepScreenOn", true)) {
            // The preference defaults to true, so the screen stays on when keepScreenOn was never
            // set. Otherwise the flag is cleared explicitly.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.jworg_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}
		// Handle other action bar items...
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		// Reached only when neither the drawer toggle nor the parent class consumed the item.
		// Unknown items return false so the system can pass them on.
		switch (item.getItemId())
		{
			case R.id.showDownloadFolder:

				PlandroidApp.openDownloads(this);

				return true;

			default:
				return false;
		}

	}

	/**
	 * Load the content list fragment.
	 */
	private void loadContentsListFragment(){
        // On recreation the fragment manager restores the fragment already in content_frame. A new
        // one is created and committed only when none is found, so the restored list is not
        // replaced by a fresh instance.
        contentsListFragment = (Isa5417ContentsListFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Check if the fragment is already in the container for this activity
        if (contentsListFragment == null) {

            contentsListFragment = Isa5417ContentsListFragment.newInstance();
            FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();

            fragTran.replace(R.id.content_frame, contentsListFragment);
            fragTran.commit();

        }

    }

    /**
     * Start the publications lister activity for the given content item.
     */
    private void openPublicationsLister(JwOrgContentItem content) {
        Intent intent = new Intent(this, Isa5417PublicationsListerActivity.class);
        // SINGLE_TOP reuses a publications lister already on top of the task instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The publications lister reads this item back from the "pubContent" extra in its
        // onCreate.
        intent.putExtra("pubContent", content);
        startActivity(intent);
    }

	@Override
	public void restartActivity(boolean changedLanguage) {
		// false restarts this activity in place through reload(); true closes it.
		if(!changedLanguage){
			reload();
		}
		else{
		finish();	
		}
	}

	public void reload() {
	    Intent intent = new Intent(getBaseContext(), Isa5417ContentListerActivity.class);
	    // Copies the current extras so the restarted activity gets the same input.
	    intent.putExtras(getIntent().getExtras());
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    // Zero transitions around finish() and NO_ANIMATION on the intent make the restart happen
	    // without a visible close-and-open animation.
	    overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
	    startActivity(intent);
	}

	@Override
	public void onIsa5417ContentItemSelected(int selection, JwOrgContentItem content) {
        // The "website" item opens the isa5417_alternative_site URL in an external viewer. Every
        // other item goes to the publications lister.
        if(content.getFeatureCodeName().equals("website")){
            StringBuilder isa5417url = new StringBuilder(getString(R.string.isa5417_alternative_site));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(isa5417url.toString()));
            startActivity(intent);
        }
        else{
            // If an alternative language filter is configured, ask the user which one he prefers
            String theGivenFeaturePrefLanguage = getString(R.string.jworg_alternative_lang_content_filter);

            // The value "none" turns the language choice off, and the item then loads directly.
            if(theGivenFeaturePrefLanguage != null && !"none".equals(theGivenFeaturePrefLanguage)){
                String defaultLangLabel = getString(R.string.jworg_default_lang_content_label);
                String alternativeLangLabel = getString(R.string.jworg_alternative_lang_content_label);

                // Proceed only when both language labels are available
                if(defaultLangLabel != null && alternativeLangLabel != null){
                    askUserToChooseAlternativeLangContentToLoad(theGivenFeaturePrefLanguage, content, new String[]{getString(R.string.jworg_default_lang_content_label),getString(R.string.jworg_alternative_lang_content_label)});
                    // The dialog loads the item itself once a choice is made, so returning here
                    // avoids a second load.
                    return;
                }
            }

            openPublicationsLister(content);
        }
		
	}
	
    public void askUserToChooseAlternativeLangContentToLoad(final String alternativeLangFilter, final JwOrgContentItem content, String[] langList) {
        // Adapter listing the language choices
        final ArrayAdapter<String> applicableLangsForCollectionAdapt = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, langList);
        // Emulate Activity Theme For AlertDialog Builder
        int dialogTheme = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
        // Chain together various setter methods to set the dialog characteristics
        builder.setTitle(getString(R.string.settings_ui_languages_list_title));
        // Ajouter icone a cote du titre dans le AlertDialog
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        // Cancelling with back or an outside touch closes the dialog without loading anything.
        builder.setCancelable(true);

        // -1 leaves no entry preselected. Index 0 is the default-language label and index 1 the
        // alternative one, matching the array built by the caller.
        builder.setSingleChoiceItems(applicableLangsForCollectionAdapt, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // The 'index' argument contains the index position
                // of the selected item

                // Store the fact that the alternative language collection has been chosen if the given index of adapter is of the alternative language
                if(index > 0 )
                    content.setAlternativeLangFilter(alternativeLangFilter);

                // The filter is set on the item before it is handed over. The lister then appends
                // it to the index URL as a query string.
                openPublicationsLister(content);

                dialog.dismiss();
            }
        });

        // Create the AlertDialog object
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

	@Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment curFragment, String headerTitle, Bitmap bitmap, boolean isHomeUpActivity) {
        // The title and bitmap arguments are ignored. The drawer always shows "isa5417.com" with
        // the brochure icon.
        super.initializeNavDrawer(theme, curFragment, "isa5417.com", BitmapFactory.decodeResource(getResources(), R.drawable.ic_brochure_item),isHomeUpActivity);
    }

	/**
	 * Does nothing on this screen.
	 */
	@Override
	public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
		
	}
}
