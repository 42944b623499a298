package dranerel.plandroid.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.plaIO.DocumentFileIO;

/**
 * SettingsActivity implements the settings and it's
 * an activity that contains PreferenceFragments
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
{
    private static final String TAG = "SettingsActivity";

    /**
     * Request codes returned to onActivityResult; they must differ from each other and from 42.
     */
    public static final int GALLERY_INTENT_CALLED = 1;
    public static final int GALLERY_KITKAT_INTENT_CALLED = 2;
    
    public static final int IMPORT_HL_INTENT_CALLED = 3;
    public static final int IMPORT_HL_KITKAT_INTENT_CALLED = 4;

    /*
     * (non-Javadoc)
     * Android doc
     * 
     * Called by Android to populate the headers screen
     * 
     * @see android.preference.PreferenceActivity#onBuildHeaders(java.util.List)
     */
    @Override
    public void onBuildHeaders(List<Header> target)
    {
	/*
	 * initialize the high-level preference
	 * which is the orientation
	 */
	currentScreenOrientation = 
		PreferenceManager.getDefaultSharedPreferences(this).getString("ScreenOrientation", "10");    
	// ScreenOrientation is stored as a string; parseInt throws on a non-numeric value, and the
	// default "10" falls into the user-orientation branch.
	setActivityOrientation(Integer.parseInt(currentScreenOrientation));

	/*
	 * initialize the high-level preference
	 * which is the theme (=light/dark)
	 */
	currentTheme = 
		PreferenceManager.getDefaultSharedPreferences(this).getString("themeSettings", "light");
	if (currentTheme.equals("light"))
	{
	    this.setTheme(R.style.AppLightTheme);
	}
	else
	{
	    this.setTheme(R.style.AppDarkTheme);
	}

	loadHeadersFromResource(R.xml.settings_headers, target);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	/*
	 * initialize the high-level preference
	 * which is the orientation
	 */
	currentScreenOrientation = 
		PreferenceManager.getDefaultSharedPreferences(this).getString("ScreenOrientation", "10");    
	setActivityOrientation(Integer.parseInt(currentScreenOrientation));

	/*
	 * initialize the high-level preference
	 * which is the theme (=light/dark)
	 */
	currentTheme = 
		PreferenceManager.getDefaultSharedPreferences(this).getString("themeSettings", "light");
	if (currentTheme.equals("light"))
	{
	    this.setTheme(R.style.AppLightTheme);
	}
	else
	{
	    this.setTheme(R.style.AppDarkTheme);
	}

	// The theme is set before super.onCreate so that the views are built with it.
	super.onCreate(savedInstanceState);
	// The caller applies the settings when this screen returns RESULT_OK.
	setResult(RESULT_OK);
    }

    /*
     * (non-Javadoc)
     * 
     * this method is called when an already launched instance receives a new Intent
     * 
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
	/*
	 * initialize the high-level preference
	 * which is the orientation
	 */
	currentScreenOrientation = 
		PreferenceManager.getDefaultSharedPreferences(this).getString("ScreenOrientation", "10");    
	setActivityOrientation(Integer.parseInt(currentScreenOrientation));

	/*
	 * initialize the high-level preference
	 * which is the theme (=light/dark)
	 */
	currentTheme = 
		PreferenceManager.getDefaultSharedPreferences(this).getString("themeSettings", "light");
	if (currentTheme.equals("light"))
	{
	    this.setTheme(R.style.AppLightTheme);
	}
	else
	{
	    this.setTheme(R.style.AppDarkTheme);
	}

	super.onNewIntent(intent);
	setIntent(intent);

	// The fragment name and its arguments come from the standard PreferenceActivity extras of the
	// new Intent; without a fragment name the screen stays as it is.
	if (getIntent().getStringExtra(":android:show_fragment") != null)
	    switchToHeader(getIntent().getStringExtra(":android:show_fragment"), getIntent().getBundleExtra(":android:show_fragment_args"));
    }
    /*
     * the current screen orientation
     */
    String currentScreenOrientation = "10";

    /*
     * the current device theme
     */
    private String currentTheme;

    /**
     * a handy method to set the current Activity screen orientation
     */
    @SuppressLint("NewApi")
    private void setActivityOrientation(int selectedOrientation)
    {
	// 0 selects sensor landscape, 1 sensor portrait, and any other value the user's rotation
	// setting. Each branch calls setRequestedOrientation only when the requested value differs.
	if (selectedOrientation == 0)
	{
	    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
	    {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }
	}
	else if (selectedOrientation == 1)
	{
	    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
	    {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }
	}
	else
	{
	    // SCREEN_ORIENTATION_FULL_USER exists only from API 18, so older devices use
	    // SCREEN_ORIENTATION_USER.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	    {
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}
	    }
	    else
	    {
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER)
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	    }
	}
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);

	if (resultCode == Activity.RESULT_OK)
	{
	    if (data == null || data.getData() == null)
	    {
		return;
	    }
	    
	    /*
	     * get the chosen file's Uri
	     */
	    Uri imageUri = data.getData();

	    if (requestCode == GALLERY_INTENT_CALLED || requestCode == GALLERY_KITKAT_INTENT_CALLED)
	    {
		saveChosenBackgroundImage(imageUri);
		// The copy runs on this thread and finishes before the activity ends.
		finish();
	    }

	    // This check runs on its own after the gallery check, so each request code reaches one
	    // branch only; 42 stores the external location chosen through the Storage Access
	    // Framework.
	    if (requestCode == IMPORT_HL_INTENT_CALLED || requestCode == IMPORT_HL_KITKAT_INTENT_CALLED)
	    {
		// Only the Uri's text is checked, so a content Uri without the ".plahl" suffix is rejected
		// even if its content is valid.
		if (imageUri.toString().endsWith(".plahl"))
		{
		    loadBackedHighlightsFile(imageUri);
		}
		else
		{
		    Toast.makeText(this, getString(R.string.hl_wrong_fileformat), Toast.LENGTH_SHORT).show();
		}
		finish();
	    }
	    else if (requestCode == DocumentFileIO.REQUEST_CODE_STORAGE_ACCESS)
	    {
		DocumentFileIO.persistentlyStoreExternalLocationPref(this, data);
	    }
	}
	else
	{
	    // RESULT_CANCELED
	    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
	    // Any result other than RESULT_OK clears both flags, whichever request was cancelled,
	    // including 42.
	    Editor sPrefsEditor = sPrefs.edit();
	    sPrefsEditor.putBoolean("bkImageChanged", false);
	    sPrefsEditor.putBoolean("importHighlights", false);
	    sPrefsEditor.commit();
	}
    }

    /**
     * copy the chosen image to the mainApplicationBackImg file
     */
    private void saveChosenBackgroundImage(Uri imageUri)
    {
	try
	{
	    InputStream imageStream = PlandroidApp.getContext().getContentResolver().openInputStream(imageUri);

	    /*
	     * copy the InputStream to the
	     * mainApplicationBackImg private file
	     */
	    FileOutputStream out = this.openFileOutput("mainApplicationBackImg", MODE_PRIVATE);
	    // MODE_PRIVATE replaces the previous image file; the flag below is set only after the copy
	    // returns, so on IOException it stays as it was.
	    IOUtils.copy(imageStream, out);

	    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
	    Editor sPrefsEditor = sPrefs.edit();
	    sPrefsEditor.putBoolean("bkImageChanged", true);
	    sPrefsEditor.commit();
	}
	catch (IOException e)
	{
	    PlaLogger.appendLog(TAG, e);
	}
    }
    
    /**
     * load the chosen backed highlights file as InputStream to a temporary file
     */
    private void loadBackedHighlightsFile(Uri backedHighlightsUri)
    {
	try
	{
	    InputStream iStream = PlandroidApp.getContext().getContentResolver().openInputStream(backedHighlightsUri);
	    
	    FileOutputStream oStream = this.openFileOutput("tempBackedHighlightsFile", MODE_PRIVATE);
	    
	    // The flag is set only after the copy, so the highlights import is signalled only for a
	    // fully written temporary file.
	    IOUtils.copy(iStream, oStream);

	    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
	    Editor sPrefsEditor = sPrefs.edit();
	    sPrefsEditor.putBoolean("importHighlights", true);
	    sPrefsEditor.commit();

	    DataIO.importBackedHighlights(this);
	}
	catch (IOException e)
	{
	    PlaLogger.appendLog(TAG, e);
	}
    }

    /**
     * Pops the backStack if it isn't empty 
     * otherwise super call performs finish()
     */
    @Override 
    public void onBackPressed() 
    { 
	// popBackStackImmediate runs synchronously, so the previous fragment is shown before this
	// method returns.
	if (getFragmentManager().getBackStackEntryCount()>0) 
	{ 
	    //fragments exist on backstack
	    getFragmentManager().popBackStackImmediate(); 
	} 
	else
	{
	    //no fragments exist on backstack
	    super.onBackPressed();  
	}
    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceActivity#isValidFragment(java.lang.String)
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
	/*
	 * only fragments of the settings package are accepted as valid
	 */
	if (fragmentName == null)
	{
	    return false;
	}
	String className = SettingsActivity.class.getName();
	// For "dranerel.plandroid.settings.SettingsActivity" this gives "dranerel.plandroid.settings.";
	// the trailing dot keeps out packages that merely share the prefix, while subpackages still
	// pass.
	String settingsPackage = className.substring(0, className.lastIndexOf('.') + 1);
	return fragmentName.startsWith(settingsPackage);
    }
}
