package dranerel.plandroid.features.insight.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.insight.PlaiWord;
import dranerel.plandroid.features.insight.fragments.MainInsightWordReaderFragment;
import dranerel.plandroid.settings.FontSizeDialogFragment;

public class InsightWordReaderActivity extends TemplateActivity implements FontSizeDialogFragment.OnFontSizeChangedListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Defaults to keeping the screen on; the flag is cleared explicitly when the
            // preference is off, so the window never keeps a stale flag.
            boolean keep_screen_on = getPrefs().getBoolean("keepScreenOn", true);
            if (keep_screen_on) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Saved state wins over the intent, so a recreated activity reopens the same word even
            // if the intent would differ.
            if (savedInstanceState != null) {
                //retrieve parameters
                itFilePath = savedInstanceState.getString("itFilePath");
                itWord = (PlaiWord) savedInstanceState.getParcelable("itWord");

            } else {
                /* if is not a rotation, then processed the new intent*/
                itFilePath = getIntent().getStringExtra("itFilePath");
                itWord = getIntent().getParcelableExtra("itWord");
            }
            // Text size always comes from preferences, never from saved state, so a size stored by
            // the font dialog is picked up on reload. The default of 16 matches the field's
            // initial value.
            currentTextSize = getPrefs().getInt("textSizePref", 16);
            // The fragment is replaced on every creation, including recreation, so it is always
            // rebuilt with the current word, path and size.
            loadMainItReaderFragment(itWord, itFilePath, currentTextSize);
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate and the extras put by reload() and the
        // selector activity.
        outState.putString("itFilePath",itFilePath);
        outState.putParcelable("itWord",itWord);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setContentView(int layoutResID) {
        //always use the drawer reader layout, whatever layout is requested
        super.setContentView(R.layout.main_drawer_reader_layout);
    }

    private PlaiWord itWord;
    private String itFilePath;
    private int currentTextSize=16;

    private void loadMainItReaderFragment(PlaiWord itWord, String itFilePath, int currentTextSize) {
        MainInsightWordReaderFragment newFragment = MainInsightWordReaderFragment.newInstance(itWord,  itFilePath,  currentTextSize);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.insight_reader_menu, menu);
        return true;
    }

    //Listener of font-size changes for restarting the activity
    @Override
    public void OnFontSizeChanged(int pTextSize) {
        // pTextSize is not used; the size is re-read from preferences, so the dialog must have
        // stored it before calling back.
        currentTextSize = getPrefs().getInt("textSizePref", 16);

        // Remove and destroy previous dialog fragment
        Fragment prev = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        if (prev != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(prev);
            ft.commit();
        }
        //Apply the reader formatting by reloading the activity
        reload();
    }

    public void reload() {
        // The current path and word are passed on so the new instance reopens the same entry.
        // Finishing before starting, with overridePendingTransition(0, 0) on both sides, keeps the
        // swap free of animation.
        Intent intent = new Intent(PlandroidApp.getContext(), InsightWordReaderActivity.class);
        intent.putExtra("itFilePath", itFilePath);
        intent.putExtra("itWord", itWord);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition( 0, 0);
        finish();
        overridePendingTransition( 0, 0);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        //Insert this statement to handle drawer_menu event
        if(super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.font_size:
                showFontSizeDialog();
                return true;
            case R.id.show_default_bible://change Bible
                startActivity(new Intent(this, ScriptureSelectorActivity.class));
                return true;
            case R.id.mark_content:
                return true;
            default:
                return false;
        }
    }

    /**
     * Displays a FontSizeDialogFragment.
     */
    private void showFontSizeDialog() {
        // DialogFragment.show() will take care of adding the fragment in
        // a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // On the back stack, Back dismisses the dialog and pops this transaction.
        ft.addToBackStack(null);

        // Create and show the dialog.
        FontSizeDialogFragment newFragment = FontSizeDialogFragment.newInstance(false);
        newFragment.show(ft, "fontsize_dialog");
    }

    @Override
    public void restartActivity(boolean changedLanguage) {
        // false reloads the same word with fresh settings; true just closes the reader.
        if (!changedLanguage)
            this.reload();
        else
            this.finish();
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {

    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment contentFragment, String title, Bitmap icon, boolean showBack) {
        // The title and icon arguments are ignored; the insight title and icon are always used.
        super.initializeNavDrawer(theme, contentFragment, getString(R.string.feature_insight_title),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_insight),
                showBack);
    }
}
