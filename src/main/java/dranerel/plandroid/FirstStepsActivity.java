/*
 * Runs the first-time tutorial: a five-page ViewPager with a row of step indicator images, plus a
 * progress bar driven by download broadcasts. onCreate asks for storage permissions if either is
 * missing, builds the pager, and marks the tutorial as already shown. onResume creates the app
 * folder tree if it is incomplete and registers the download receiver, which onPause removes
 * again, so download events only reach this screen while it is in the foreground. The page
 * listener and the receiver share currentIndex: the listener writes it on each page change, and
 * the receiver uses it to find which fragment to refresh when a download finishes.
 */
package dranerel.plandroid;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.asyncDownloaders.DownloadStateReceiver;
import dranerel.plandroid.permisionsIO.PermissionHelper;
import dranerel.plandroid.plaIO.FileIO;

/**
 * This is the PLAndroid welcome screen. It is used during the first time tutorial
 */
public class FirstStepsActivity extends AppCompatActivity {

    // Constants
    private static  final String TAG = FirstStepsActivity.class.getSimpleName();

    // Helpers
    private LocalBroadcastReceiver mLocalBroadcastReceiver;

    // UI Controls
    ViewPager firstStepsPager;
    /**
     * Kept as a field because the download receiver asks it for the live fragment at currentIndex.
     */
    FirstStepsPagerAdapter firstStepsPagerAdpt;

    /**
     * One indicator image per tutorial page, in page order; the page listener fills exactly one of
     * them solid and leaves the others empty.
     */
    ImageView firstStepImg;
    ImageView secondStepImg;
    ImageView thirdStepImg;
    ImageView fourthtStepImg;
    ImageView fifthStepImg;

    // Progress Control
    private ProgressBar downloadProgress;

    // Instance Vars
    int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is made if either read or write permission is missing, and the layout below
        // is set without waiting for its outcome.
        if(
                !PermissionHelper.hasReadExternalStoragePermissionEnabled(this) ||
                        !PermissionHelper.hasWriteExternalStoragePermissionEnabled(this))
        {
            PermissionHelper.requestDangerousRequiredPermissions(this);
        }

        setContentView(R.layout.first_steps_layout);

        //Define Views
        if(savedInstanceState != null)
        {
            // Restores the page that was showing before the activity was recreated; on a fresh
            // start the field keeps its default of 0, the first page.
            currentIndex = savedInstanceState.getInt("currentIndex");
        }

        this.firstStepsPager = (ViewPager) this.findViewById(R.id.firsts_steps_pager);
        this.firstStepsPagerAdpt = new FirstStepsPagerAdapter(this.getSupportFragmentManager());
        this.firstStepsPager.setAdapter(firstStepsPagerAdpt);
        // The listener is attached before setCurrentItem, so the restored page is selected with it
        // already in place.
        this.firstStepsPager.setOnPageChangeListener(myOnPageChangeListener);
        // This can select a page before the indicator fields below are assigned, which is why the
        // listener looks the images up itself when they are still null.
        this.firstStepsPager.setCurrentItem(currentIndex);

        this.firstStepImg = (ImageView) this.findViewById(R.id.first_step_img1);
        this.secondStepImg = (ImageView) this.findViewById(R.id.first_step_img2);
        this.thirdStepImg = (ImageView) this.findViewById(R.id.first_step_img3);
        this.fourthtStepImg = (ImageView) this.findViewById(R.id.first_step_img4);
        this.fifthStepImg = (ImageView) this.findViewById(R.id.first_step_img5);
        this.downloadProgress = (ProgressBar) this.findViewById(R.id.downloadProgressBar);

        // Opening this screen counts as having shown the tutorial, so both tutorial flags are
        // cleared; commit writes them synchronously before onCreate returns.
        SharedPreferences defaultPreferencesFile = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defaultPreferencesFile.edit();
        editor.putBoolean("needToShowFirstTimeTuto", false);
        editor.putBoolean("showFirstTimeTutoAgain", false);
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so a receiver exists only while the screen is
        // resumed; the null check inside keeps repeated resumes from registering twice.
        this.instantiateLocalBroadcastReceiverInstance();

        // Creates the folder structure if it does not exists
        String language = PlandroidApp.getContext().getResources().getConfiguration().locale.getLanguage();

        // Any result other than "ok" is treated as an incomplete folder structure, and every
        // folder in the list below is then created again.
        String check = FileIO.checkFoldersStructureExists(language);
        try {
            if (!"ok".equals(check)) {
                // The per-language folder comes first; the remaining folders are fixed subfolders
                // of the app directory, each named from a string resource.
                File desiredFolder = FileIO.getDefaultLanguageDirectory(language);
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.bibles_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.books_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.workbooks_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.booklets_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.brochures_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.tracts_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.yearbooks_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.ministryhelp_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.psmaterials_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.currentyear_directoryname));
                FileIO.createDirectory(desiredFolder);

                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.w_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.g_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.km_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.yw_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.yg_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.ykm_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.insight_directoryname));
                FileIO.createDirectory(desiredFolder);
                desiredFolder = new File(FileIO.getMyAppDirectory(), "/" + getString(R.string.downloads_directoryname));
                FileIO.createDirectory(desiredFolder);
            }
        }
        catch (Exception e)
        {
            // An exception stops at the failing folder, so any folders after it in the list are
            // not created on this resume; the error is shown as a short toast and logged.
            Toast.makeText(this , e.toString(), Toast.LENGTH_SHORT).show();
            PlaLogger.appendLog(TAG, e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the page index here is what lets onCreate reopen the tutorial on the same page
        // after a rotation.
        outState.putInt("currentIndex", currentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.destroyDownloadItemBroadcastReceiverInstance();
    }

    private void instantiateLocalBroadcastReceiverInstance()
    {
        // Guarded so that a second call while registered does nothing; the filter matches the
        // download action broadcast with the default category.
        if(mLocalBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("dranerel.plandroid.DOWNLOAD_ACTION");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mLocalBroadcastReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "mLocalBroadcastReceiver was instantiated");
        }
    }

    private void destroyDownloadItemBroadcastReceiverInstance()
    {
        if(mLocalBroadcastReceiver != null)
        {
            // Both calls reach the same LocalBroadcastManager, since it keeps one instance per
            // application, so unregistering with the app context removes the receiver registered
            // with this activity.
            LocalBroadcastManager.getInstance(PlandroidApp.getContext()).unregisterReceiver(mLocalBroadcastReceiver);
            // Cleared so the next onResume registers a fresh receiver.
            mLocalBroadcastReceiver = null;
        }
        else
        {
            PlaLogger.appendLog(DownloadHelper.class.getSimpleName(), "<p class='warningMsg'>", "mLocalBroadcastReceiver was null");
        }
    }

    /**
     * Updates the indicator row and records the selected page; the adapter has five pages, so
     * index is 0 to 4, and any other value would leave both the images and currentIndex unchanged.
     */
    private final ViewPager.SimpleOnPageChangeListener myOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener(){

        @Override
        public void onPageSelected(int index) {

            // First check to see if UI elements are defined properly
            if(firstStepImg == null) {
                // Covers a page selected before onCreate has assigned the image fields;
                // setContentView has already run by then, so findViewById can find them.
                firstStepImg = (ImageView) findViewById(R.id.first_step_img1);
            }
            if(secondStepImg == null) {
                secondStepImg = (ImageView) findViewById(R.id.first_step_img2);
            }
            if(thirdStepImg == null) {
                thirdStepImg = (ImageView) findViewById(R.id.first_step_img3);
            }
            if(fourthtStepImg == null) {
                fourthtStepImg = (ImageView) findViewById(R.id.first_step_img4);
            }
            if(fifthStepImg == null) {
                fifthStepImg = (ImageView) findViewById(R.id.first_step_img5);
            }

            //Change step indicator images
            switch(index){
            case 0:
                // Page 0 selected: the first image is solid and the other four empty; each case
                // below moves the solid image to the matching position.
                firstStepImg.setImageResource(R.drawable.ic_action_solid_round);
                secondStepImg.setImageResource(R.drawable.ic_action_empty_round);
                thirdStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fourthtStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fifthStepImg.setImageResource(R.drawable.ic_action_empty_round);

                // Written on every page change so the download receiver refreshes the fragment on
                // screen and onSaveInstanceState stores the right page.
                currentIndex = index;
                break;
            case 1:
                firstStepImg.setImageResource(R.drawable.ic_action_empty_round);
                secondStepImg.setImageResource(R.drawable.ic_action_solid_round);
                thirdStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fourthtStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fifthStepImg.setImageResource(R.drawable.ic_action_empty_round);

                currentIndex = index;
                break;
            case 2:
                firstStepImg.setImageResource(R.drawable.ic_action_empty_round);
                secondStepImg.setImageResource(R.drawable.ic_action_empty_round);
                thirdStepImg.setImageResource(R.drawable.ic_action_solid_round);
                fourthtStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fifthStepImg.setImageResource(R.drawable.ic_action_empty_round);

                currentIndex = index;
                break;
            case 3:
                firstStepImg.setImageResource(R.drawable.ic_action_empty_round);
                secondStepImg.setImageResource(R.drawable.ic_action_empty_round);
                thirdStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fourthtStepImg.setImageResource(R.drawable.ic_action_solid_round);
                fifthStepImg.setImageResource(R.drawable.ic_action_empty_round);

                currentIndex = index;
                break;
            case 4:
                firstStepImg.setImageResource(R.drawable.ic_action_empty_round);
                secondStepImg.setImageResource(R.drawable.ic_action_empty_round);
                thirdStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fourthtStepImg.setImageResource(R.drawable.ic_action_empty_round);
                fifthStepImg.setImageResource(R.drawable.ic_action_solid_round);
                currentIndex = index;
                break;
            }
        }
    };

    // Local Helper Classes
    private class LocalBroadcastReceiver extends DownloadStateReceiver
    {
        /**
         * Resets the bar to a visible, determinate 0 to 100 scale so status updates can be given
         * as percentages; the null checks guard against the bar not being in the layout.
         */
        @Override
        public void notifyPreDownload(String fileInfo, int requestCode, long downloadId)
        {
            if (downloadProgress != null) {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setMax(100);
                downloadProgress.setProgress(0);
            }
        }

        @Override
        public void notifyDownloadStatus(int percent, int requestCode, long downloadId)
        {
            if (downloadProgress != null) {
                // percent is used directly as the bar position on the 0 to 100 scale set above.
                downloadProgress.setProgress(percent);
            }
        }

        @Override
        public void notifyDownloadCompleted(String localFileUri, int requestCode, long downloadId)
        {
            if (downloadProgress != null) {
                // The bar is reset and hidden before the page is refreshed, so it is ready for the
                // next download.
                downloadProgress.setProgress(0);
                downloadProgress.setVisibility(View.GONE);
            }

            // Only the page currently on screen is refreshed; if the adapter has already destroyed
            // that fragment, getRegisteredFragment returns null and the refresh is skipped.
            FirstStepFragment fragment = (FirstStepFragment) firstStepsPagerAdpt.getRegisteredFragment(currentIndex);
            if(fragment != null){
                fragment.refreshPostDownloadStatus(Uri.parse(localFileUri).getPath());
            }
        }

        @Override
        public void notifyDownloadFailed(String errorMsg, int requestCode, long downloadId)
        {
            // A failed download only hides and resets the bar; the fragment is not told.
            if (downloadProgress != null)
            {
                downloadProgress.setProgress(0);
                downloadProgress.setVisibility(View.GONE);
            }
        }
    }
}
