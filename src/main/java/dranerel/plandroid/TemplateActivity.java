/*
 * Base activity for the app's screens. It applies the saved theme, orientation and interface
 * language, builds the shared navigation drawer, and handles the callbacks of downloads, loaders
 * and background tasks. onCreate applies preferences before setContentView, so the theme is in
 * place before any view is inflated. Each kind of task or download request code has its own
 * progress dialog field: pre-execute callbacks create it, and completion, cancel, failure or
 * onDestroy dismiss it. onResume registers two local broadcast receivers, one feeding the floating
 * chrono popup and one feeding download progress, and onPause unregisters both. Subclasses supply
 * restartActivity and cancelDownloadRequested.
 */
package dranerel.plandroid;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.asyncDownloaders.DownloadJworgInsightProgress;
import dranerel.plandroid.asyncDownloaders.DownloadResult;
import dranerel.plandroid.asyncDownloaders.DownloadStateReceiver;
import dranerel.plandroid.asyncDownloaders.InsightAsyncTaskCallbacks;
import dranerel.plandroid.asyncDownloaders.JsonLoaderFragment;
import dranerel.plandroid.asyncDownloaders.MultipleFilesDownloaderFragment;
import dranerel.plandroid.asyncLoaders.AsyncTaskCallbacks;
import dranerel.plandroid.asyncLoaders.BibleFilesInfoAsyncLoader;
import dranerel.plandroid.asyncLoaders.BooksSelectorAsyncLoader;
import dranerel.plandroid.asyncLoaders.DefaultBibleAsyncLoader;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.asyncLoaders.DocumentsSelectorAsyncLoader;
import dranerel.plandroid.asyncLoaders.EpubAsyncLoader;
import dranerel.plandroid.asyncLoaders.SecondaryBibleAsyncLoader;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.dialogs.BookOrDocumentPickerActivity;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.external.IntentReceiver;
import dranerel.plandroid.features.ExpandableFeaturesGroup;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.Shortcut;
import dranerel.plandroid.features.bible.activities.BiblesSelectorActivity;
import dranerel.plandroid.features.bible.activities.ChaptersGridActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.chrono.ChronoIntentService;
import dranerel.plandroid.features.chrono.ChronoPopupWindow;
import dranerel.plandroid.features.chrono.ChronoServiceHelper;
import dranerel.plandroid.features.dailytext.activities.DailyTextActivity;
import dranerel.plandroid.features.insight.JworgInsightLetter;
import dranerel.plandroid.features.insight.activities.InsightWordSelectorActivity;
import dranerel.plandroid.features.jworg.activities.Isa5417ContentListerActivity;
import dranerel.plandroid.features.jworg.activities.JwOrgContentListerActivity;
import dranerel.plandroid.features.notepad.activities.NotesSelectorActivity;
import dranerel.plandroid.features.pubs.pubreaders.activities.EpubBooksReaderActivity;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.activities.PublicationSelectorActivity;
import dranerel.plandroid.features.rssReader.fragments.RssPostsLoaderTaskFragment;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleFilesInfoListAsyncParam;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;
import dranerel.plandroid.plaIO.documentsIO.LoadHelper;
import dranerel.plandroid.plaIO.epubIO.LoadEpubResults;
import dranerel.plandroid.plaIO.rssIO.LoadRssAsyncTaskResult;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;
import dranerel.plandroid.planavigation.leftslider.AppLeftSliderFragment;
import dranerel.plandroid.planavigation.leftslider.FeaturesDialogAdapter;
import dranerel.plandroid.planavigation.leftslider.ShortcutsLoadHelper;
import dranerel.plandroid.ui.UiHelper;

/**
 * Implements two AsyncTaskCallbacks interfaces, one from the loaders package and one from the
 * downloaders package, plus the RSS task, left slider, features dialog, LoaderManager and insight
 * download callbacks. This lets one activity instance act as the single listener that retained
 * task fragments and loaders report back to.
 */
public abstract class TemplateActivity extends AppCompatActivity
        implements AsyncTaskCallbacks
        ,dranerel.plandroid.asyncDownloaders.AsyncTaskCallbacks
        ,RssPostsLoaderTaskFragment.TaskCallbacks
        ,AppLeftSliderFragment.FeaturesCallbaks
        ,FeaturesDialogAdapter.OnFeaturesDialogListener
        ,LoaderManager.LoaderCallbacks
        ,InsightAsyncTaskCallbacks
{

  //<editor-fold defaultstate="collapsed" desc="Private Members">
  private static final String TEMPLATE_TAG=TemplateActivity.class.getSimpleName();
  /**
   * Chrono tick receiver. It is non-null only between instantiateLocalBroadcastReceiverInstance
   * and destroyDriveSynchroBroadcastReceiverInstance, and that null check is what keeps it from
   * being registered twice.
   */
  private LocalBroadcastReceiver mLocalBroadcastReceiver;
  /**
   * Download state receiver. onResume registers it and onPause unregisters it, and it is set back
   * to null on unregistering, so each resume creates a fresh one.
   */
  private LocalDownloadBroadcastReceiver mLocalDownloadBroadcastReceiver;
  /**
   * Set by loadCurrentLeftSlider. Every method that touches the slider checks it for null first,
   * because the drawer callbacks and the refresh helpers may run before the fragment is attached.
   */
  private AppLeftSliderFragment appLeftSliderFragment;
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Protected Members">
  protected ProgressDialog filesDownloaderFrmProgressDialog;
  /**
   * Shown by onDownLoadPreExecute for MultipleFilesDownloaderFragment. onProgressUpdate advances
   * it, and dismissProgressDialogByClassName closes it.
   */
  protected ProgressDialog multipleFilesDownloaderFrmProgressDialog;
  /**
   * Spinner shared by the books and documents selector loaders. dismissProgressDialogByClassName
   * also closes it whatever class name it is given.
   */
  protected ProgressDialog mProgressDialog;
  /**
   * Title restored on the action bar when the drawer closes. It is also passed as the header title
   * on every initializeNavDrawer call.
   */
  protected CharSequence mTitle;
  /**
   * Spinner shared by the default and secondary Bible loaders. onCreateLoader creates and shows it
   * only while this field is still null.
   */
  protected ProgressDialog defaultBibleLoaderFrmProgressDialog;
  protected ProgressDialog jsonLoaderFrmProgressDialog;
  protected ProgressDialog rssItemLoaderFrmProgressDialog;
  protected ProgressDialog dtEpubDownloaderFrmProgressDialog;
  protected ProgressDialog songsBookEpubDownloaderFrmProgressDialog;
  protected ProgressDialog pladDownloaderFrmProgressDialog;
  protected ProgressDialog plaiDownloaderFrmProgressDialog;
  protected ProgressDialog bi12EpubDownloaderFrmProgressDialog;
  protected ProgressDialog nwt13EpubDownloaderFrmProgressDialog;
  /**
   * Root drawer layout, looked up again on every initializeNavDrawer call.
   */
  protected DrawerLayout mDrawerLayout;
  /**
   * Title shown on the action bar while the drawer is open.
   */
  protected CharSequence mDrawerTitle;
  private ActionBarDrawerToggle mDrawerToggle;
  /**
   * Default shared preferences, set in onCreate before anything else reads them. The chrono popup
   * methods read and write its position and minimized state here.
   */
  protected SharedPreferences prefs;
  //</editor-fold>

  private ProgressDialog jworgInsightProgressDialog;

  /**
   * Language and default Bible type captured when the activity is created. After the settings
   * screen returns, they are compared with the new values to decide between a full app restart and
   * a restart of this activity only.
   */
  private String currentLanguage, currentDefaultBibleType;
  /**
   * Subclasses set this to their TAG. onNavigationDrawerItemClicked compares it with each target
   * activity's TAG, so choosing the current screen from the drawer does not start it a second
   * time.
   */
  private String activityName;
  /**
   * Layout of the full chrono popup. hideChronoPopUp clears it, so the next showChronoPopUp
   * inflates it again.
   */
  private View chronoPopUpView;
  /**
   * Points at the text view of whichever chrono layout was bound last, full or minimized. The
   * receiver writes each tick into this view.
   */
  private TextView chronoText;

  public String getActivityName() {
    return activityName;
  }

  public void setActivityName(String activityName) {
    this.activityName = activityName;
  }
  /**
   * Layout of the minimized chrono popup. Like chronoPopUpView, it is cleared on hide and inflated
   * again on the next show.
   */
  private View minimizedChronoView;

  //<editor-fold defaultstate="collapsed" desc="private methods">
  private void applyUserLanguage(String language) {
    // The sentinel "xx" means follow the device language. For example, with "xx" on a device whose
    // locale language is "fr", the locale is built from "fr". The result is pushed into the JVM
    // default, the base context resources and the application context resources, so strings
    // fetched through any of them use the chosen locale.
    Configuration config = getResources().getConfiguration();
    String uilanguagesetting = language;
    if (uilanguagesetting.equals("xx")) {
      uilanguagesetting = config.locale.getLanguage();
    }
    Locale uiLocale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(uilanguagesetting);
    Locale.setDefault(uiLocale);
    config.locale = uiLocale;
    getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    PlandroidApp.getContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());

  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Life cycle methods">
  @Override
  protected void onCreate(Bundle inState) {
    // Order matters in this method. Preferences must be loaded and applyPreferences must call
    // setTheme before setContentView, or the layout would inflate with the manifest theme.
    super.onCreate(inState);
    mTitle = getString(R.string.app_name);
    mDrawerTitle = getString(R.string.app_name);
    Resources.Theme theme = getTheme();
    setPrefs(PreferenceManager.getDefaultSharedPreferences(this));
    // The "at_creation" context also records the current language and default Bible type, which
    // the "after_settings" pass later compares against.
    applyPreferences("at_creation");
    setContentView(R.layout.main_drawerlayout);
    // No content fragment, no header icon and a menu rather than back indicator. Subclasses can
    // call initializeNavDrawer again with their own values.
    initializeNavDrawer(theme, null, mTitle.toString(), null, false);
    // The keep-screen-on preference defaults to true when it has never been set. The flag is
    // cleared explicitly in the other case, so a change made in settings takes effect on
    // recreation.
    if (getPrefs().getBoolean("keepScreenOn", true)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // The full popup layout is inflated up front, so showChronoPopUp finds chronoPopUpView and
    // chronoText already bound.
    inflateDefaultChronoPopUpContentView();
    // The chrono service's running state comes from preferences. The last minimized flag decides
    // whether the full or minimized popup comes back without animation, and a stopped service
    // hides any popup that is still held.
    boolean chronoIsMinimized = prefs.getBoolean("chronoIsMinimized", false);
    View rootView = new View(this);
    if (ChronoServiceHelper.isChronoServiceRunning(prefs)) {
      if (!chronoIsMinimized) {
        showChronoPopUp(rootView, false);
      } else {
        PlaLogger.appendLog(TEMPLATE_TAG, "<p class='debugMsg'>", "showMinimizedChrono was called here 2");
        showMinimizedChrono(rootView, false);
      }
    } else {
      hideChronoPopUp(false);
    }
  }
  //</editor-fold>

  /**
   * Resolves the resource id referenced by the given theme attribute.
   */
  public static int getThemedDrawerIconResId(Resources.Theme theme, int attrId) {
    // resolveAttribute with resolveRefs true follows the attribute to its final resource.
    // resourceId is the drawable id the theme maps the attribute to. If the theme does not define
    // the attribute, the id keeps the TypedValue default of zero.
    TypedValue resolvedAttr = new TypedValue();
    theme.resolveAttribute(attrId, resolvedAttr, true);
    int drawerIconResId = resolvedAttr.resourceId;
    return drawerIconResId;
  }

  /**
   * Called by cancelMultiDownloadListener with MultipleFilesDownloaderFragment's simple name and
   * the clicked dialog button constant as the request code. Each subclass decides how to stop the
   * task.
   */
  public abstract void cancelDownloadRequested(String taskName, int downloadRequestCode);

  //<editor-fold defaultstate="collapsed" desc="Navigation Drawer Methods">
  /**
   * Helper methods for navigation drawer menu :
   */
  public void initializeNavDrawer(Resources.Theme theme, Fragment content, String headerTitle, Bitmap headerIcon, boolean showBack) {
    // Each call creates a new drawer toggle and toolbar action bar, then makes sure a single left
    // slider fragment is present. It runs from onCreate and again at the end of every
    // onLoadFinished.
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // ActionBarDrawerToggle ties together the proper interactions
    // between the sliding drawer and the action bar app icon
    setDrawerToggle(new ActionBarDrawerToggle(this,mDrawerLayout,R.string.drawer_open, R.string.drawer_closed) {
      // Closing restores mTitle, and invalidateOptionsMenu makes onPrepareOptionsMenu show the
      // content actions again.
      public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        // Restore the activity title:
        getSupportActionBar().setTitle(mTitle);
        invalidateOptionsMenu();  //for adapting menu items visibility behaviour
      }

      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // Show the drawer title:
        getSupportActionBar().setTitle(mDrawerTitle);
        invalidateOptionsMenu(); // for adapting menu items visibility behaviour
        // Opening the drawer reopens the slider group the user last expanded, when the fragment
        // exists.
        if (appLeftSliderFragment != null) {
          appLeftSliderFragment.expandLastVisitedGroup();
        }
      }
    });
    // The toggle is the drawer's listener, so the open and close overrides above run for drawer
    // slides as well as toolbar taps.
    mDrawerLayout.setDrawerListener(getDrawerToggle());
    //reference design_library equivalent of toolbar:
    Toolbar toolbar = (Toolbar) mDrawerLayout.findViewById(R.id.toolbar);
    // The toolbar is found inside the drawer layout and becomes the support action bar.
    // getSupportActionBar is non-null from this point on.
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    // showBack swaps the themed menu icon for the themed back icon. Either way the home button
    // stays enabled.
    if (!showBack) {
      actionBar.setHomeAsUpIndicator(getThemedDrawerIconResId(getTheme(), R.attr.ic_action_menu));
    } else {
      actionBar.setHomeAsUpIndicator(getThemedDrawerIconResId(getTheme(), R.attr.ic_action_back));
    }
    actionBar.setDisplayHomeAsUpEnabled(true);
    //initialize left slider's header :
    NavigationView nview = (NavigationView) mDrawerLayout.findViewById(R.id.left_drawer);
    // Header index 0 is the NavigationView's first header. A null title or icon leaves that part
    // of the header as it is.
    View hview = nview.getHeaderView(0);
    if (hview != null) {
      if (headerIcon != null) {
        ImageView hicon = (ImageView) hview.findViewById(R.id.header_icon);
        hicon.setImageBitmap(headerIcon);
      }

      if (headerTitle != null) {
        TextView htitle = (TextView) hview.findViewById(R.id.header_title);
        htitle.setText(headerTitle);
      }
    }
    loadCurrentLeftSlider(content);
  }

  protected void loadCurrentLeftSlider(Fragment content) {
    // An existing fragment in frame_to_replace is reused, for example after recreation or a
    // repeated initializeNavDrawer call. A new one is added with slide animations only when the
    // container is empty, so slider instances are not stacked.
    appLeftSliderFragment = (AppLeftSliderFragment) getSupportFragmentManager().findFragmentById(R.id.frame_to_replace);
    if (appLeftSliderFragment == null) {
      appLeftSliderFragment = AppLeftSliderFragment.newInstance();
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
      transaction.replace(R.id.frame_to_replace, appLeftSliderFragment);
      transaction.commit();
    }
  }

  /**
   * Set the orientation of current activity according to user's settings
   */
  private void setActivityOrientation(int requestedOrientation) {
    // The value comes from the "ScreenOrientation" preference. 0 means sensor landscape, 1 means
    // sensor portrait, and any other value, including the default "4", means follow the user's
    // rotation setting. Each branch calls setRequestedOrientation only when the requested value
    // actually differs from the current one.
    switch (requestedOrientation) {
      case 0: // landscape
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        break;
      case 1: // portrait
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        break;
      default: // automatic
        // SCREEN_ORIENTATION_FULL_USER exists from API 18. Older devices fall back to
        // SCREEN_ORIENTATION_USER.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
          }
        } else {
          if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
          }

        }
        break;
    }
  }

  public SharedPreferences getPrefs() {
    return prefs;
  }

  public void setPrefs(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    getDrawerToggle().syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Pass any configuration change to the drawer toggles
    getDrawerToggle().onConfigurationChanged(newConfig);
  }

  /* Called whenever we call invalidateOptionsMenu() */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // If the nav drawer is open, hide action items related to the content view
    boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
    // Subclasses inflate different menus, so findItem returns null for the items a given menu
    // lacks. Every listed content action is hidden while the drawer is open and shown again when
    // it closes.
    MenuItem item;
    item = menu.findItem(R.id.show_books);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.show_bible_chapters);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.show_verses);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.compare_bibles);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.font_size);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }

    item = menu.findItem(R.id.show_default_bible);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.mark_content);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.saveItem);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.daily_mark_content);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.show_datepicker);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.dt_font_size);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.epub_mark_content);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.webfont_size);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.show_settings);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.show_about);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.show_bible_topics);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.show_recent_scriptures);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.new_folder);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.allByTypeOptItem);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.allByNameOptItem);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.plaxOptItem);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.pdfOptItem);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.epubOptItem);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    item = menu.findItem(R.id.search_in_def_bible);
    if (item != null) {
      item.setVisible(!drawerOpen);
    }
    // The base implementation's result decides whether the menu is displayed.
    return super.onPrepareOptionsMenu(menu);
  }

  public ActionBarDrawerToggle getDrawerToggle() {
    return mDrawerToggle;
  }

  public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
    mDrawerToggle = drawerToggle;
  }

  /**
   * Maps a drawer feature code to a screen. Codes tied to an activity are skipped when that
   * activity is already this one. "songs" and "recent" open their screen and then reach the final
   * return false. User shortcuts carry their id after "#". Any unknown code returns false.
   */
  public boolean onNavigationDrawerItemClicked(FeatureItem item) {
    // The current locale's language is read for the notes screen.
    Configuration config = getResources().getConfiguration();
    String featureCode = item.getFeatureCodeName();
    if (featureCode.equals("bible")) {
      if (!ScriptureSelectorActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openScriptureSelectorActivity(this);
      }
      return true;
    } else if (featureCode.equals("othbible")) {
      if (!BiblesSelectorActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openOtherBiblesActivity(this);
      }
      return true;
    } else if (featureCode.equals("dailytext")) {
      if (!DailyTextActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openDailyTextActivity(this);
      }
      return true;
    } else if (featureCode.equals("insight")) {
      if (!InsightWordSelectorActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openInsightWordSelectorActivity(this);
      }
      return true;
    } else if (featureCode.equals("pubs")) {
      if (!PublicationSelectorActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openPublicationSelectorActivity(this);
      }
      return true;
    } else if (featureCode.equals("songs")) {
      PlandroidApp.openSongsBookActivity(this);
    } else if (featureCode.equals("notes")) {
      if (!NotesSelectorActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openNotesActivity(this, config.locale.getLanguage(), config);
      }
      return true;
    } else if (featureCode.equals("jworg")) {
      if (!JwOrgContentListerActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openJwOrgContentsActivity(this);
      }
      return true;
    } else if (featureCode.equals("isa5417")) {
      if (!Isa5417ContentListerActivity.TAG.equals(getActivityName())) {
        PlandroidApp.openIsa5417ContentsActivity(this);
      }
      return true;
    } else if (featureCode.equals("recent")) {
      PlandroidApp.openRecentListActivity(this);
    } else if (featureCode.equals("bookmarks")) {
      PlandroidApp.openBookmarkListActivity(this);
      return true;
    } else if (featureCode.equals("dual")) {
      PlandroidApp.openDualScreenActivity(this);
      return true;
    } else if (featureCode.equals("downloads")) {
      PlandroidApp.openDownloads(this);
      return true;
    } else if (featureCode.startsWith("userShortcut#")) {
      // The shortcut id follows the "#", so "userShortcut#12" gives 12.
      Integer id = Integer.parseInt(featureCode.split("#")[1]);
      // A probe Shortcut holding only the id is passed to indexOf, which compares entries with
      // equals, to find the full stored shortcut.
      Shortcut needle = new Shortcut();
      needle.setId(id);
      Integer shortcutIndex = PlandroidApp.getUserShortcutsList().indexOf(needle);
      Shortcut shortcut = PlandroidApp.getUserShortcutsList().get(shortcutIndex);
      // Dispatch is by the shortcut's publication type. A type not listed opens nothing but still
      // counts as handled.
      if (shortcut.getPubFileType().equals("plax")) {
        ShortcutsLoadHelper.openPlaxContentFromShortcut(shortcut, this);
      } else if (shortcut.getPubFileType().equals("plar")) {
        ShortcutsLoadHelper.openPlarContentFromShortcut(shortcut, this);
      } else if (shortcut.getPubFileType().equals("plab")) {
        ShortcutsLoadHelper.openPlabContentFromShortcut(shortcut, this);
      } else if (shortcut.getPubFileType().equals("epub")) {
        ShortcutsLoadHelper.openEpubContentFromShortcut(shortcut, this);
      } else if (shortcut.getPubFileType().equals("pdf")) {
        ShortcutsLoadHelper.openPdfContentFromShortcut(shortcut, this);
      }
      return true;
    } else if (featureCode.equals("deleteShortcuts")) {
      // Opens the deletion list. Deletions come back through onDeleteFeatureRequested.
      TemplateActivity.this.openShorcutsListForDeletionDialog(this);
      return true;
    } else if (featureCode.startsWith("emptyShortcut")) {
      // Placeholder slots use a code that starts with "emptyShortcut". Choosing one starts the
      // picker for a new shortcut.
      promptUserToAddShortcut();
      return true;
    }

    return false;
  }

  private void promptUserToAddShortcut() {
    // Shortcut targets can be any of these five publication types. On API 21 and later, the
    // external folder check decides the path: "ok" offers storage options, "ko" asks to create the
    // folders in the interface language, and any other status falls back to the default picker, as
    // older devices always do.
    String[] typesToPick = {"epub", "plax", "pdf", "plar", "plab"};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      String existenceStatus = DocumentFileIO.verifyExternalFoldersStructure();
      if ("ok".equals(existenceStatus)) {
        DialogsLoader.askWhichStorageOptionToBrowse(this, typesToPick, 0);
      } else if ("ko".equals(existenceStatus)) {
        Configuration config = PlandroidApp.getContext().getResources().getConfiguration();
        DocumentFileIO.askUserToCreateRequiredFolders(this, prefs.getString("uilanguageslist", config.locale.getLanguage()), existenceStatus);
      } else {
        //option undefined = just open using default chooser interface:
        DialogsLoader.openUsingDefaultBookPickerInterface(this, typesToPick, 0);
      }
    } else {
      DialogsLoader.openUsingDefaultBookPickerInterface(this, typesToPick, 0);
    }
  }

  /**
   * The "which" value handed on is the dialog button constant, here BUTTON_NEGATIVE, not a
   * download id. The dialog is dismissed before the subclass is asked to cancel.
   */
  public final DialogInterface.OnClickListener cancelMultiDownloadListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      TemplateActivity.this.cancelDownloadRequested(MultipleFilesDownloaderFragment.class.getSimpleName(), which);
    }
  };

  /**
   * The dialog, adapter and list are kept in fields so onDeleteFeatureRequested can edit the same
   * list the open dialog displays.
   */
  AlertDialog featuresListDialog;
  FeaturesDialogAdapter featuresAdapter;
  ArrayList<FeatureItem> userFeatures;

  private void openShorcutsListForDeletionDialog(Context ctx) {
    // The list is rebuilt from the current user features each time the dialog opens.
    userFeatures = PlandroidApp.generateUserFeaturesList();
    featuresAdapter = new FeaturesDialogAdapter(ctx, R.layout.listrow_delfeatures, userFeatures);
    int theme = PlandroidApp.getThemedResId(ctx.getTheme(), R.attr.DefaultDialogTheme);
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx, theme);
    builder.setTitle(getString(R.string.delshortcuts_item_title));
    builder.setIcon(R.drawable.ic_launcher_plandroid);
    // The item click listener does nothing. Deletion is started from the adapter rows through
    // onDeleteFeatureRequested.
    builder.setSingleChoiceItems(featuresAdapter, -1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    featuresListDialog = builder.create();
    featuresListDialog.show();
  }

  @Override
  public void onDeleteFeatureRequested(int idx) {
    // Runs only after the deletion dialog has been opened at least once, since that is what sets
    // the list and adapter. The stored shortcut is removed first, then the list row, then the
    // adapter is told to redraw, and finally the slider group is rebuilt.
    if (userFeatures != null && featuresAdapter != null) {
      DataIO.removeShortcut(idx);
      userFeatures.remove(idx);
      featuresAdapter.notifyDataSetChanged();
      refreshUserShortcutsGroupOnLeftSlider();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK results are handled. A cancelled picker or settings screen changes nothing.
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == PlandroidApp.OPEN_SETTINGS) {
        // Returning from settings reapplies preferences, which may restart the app or this
        // activity.
        applyPreferences("after_settings");
      } else if (requestCode == BookOrDocumentPickerActivity.BookPickerDialogCode) {
        // A picked book becomes a shortcut keyed by its file path. A second pick of the same path
        // shows "already" and adds nothing.
        Book book = (Book) data.getParcelableExtra("selectedBook");
        if (book != null) {
          Shortcut shortcut = new Shortcut(book);
          Shortcut existingShortcut = DataIO.getShortcutByFilePath(shortcut.getPubFilePath());
          if (existingShortcut == null) {
            DataIO.addShortcut(shortcut);
            refreshUserShortcutsGroupOnLeftSlider();
            Toast.makeText(this, R.string.shortcut_added, Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(this, R.string.shortcut_already, Toast.LENGTH_LONG).show();
          }
        }
      } else if (requestCode == BookOrDocumentPickerActivity.DocumentPickerDialogCode && resultCode == RESULT_OK) {
        // Same flow as for books, but for a Document returned by the document picker.
        Document doc = (Document) data.getParcelableExtra("selectedDoc");
        if (doc != null) {
          Shortcut docShortcut = new Shortcut(doc);
          Shortcut existingShortcut = DataIO.getShortcutByFilePath(docShortcut.getPubFilePath());
          if (existingShortcut == null) {
            DataIO.addShortcut(docShortcut);
            refreshUserShortcutsGroupOnLeftSlider();
            Toast.makeText(this, R.string.shortcut_added, Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(this, R.string.shortcut_already, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * used to refresh user's shortcuts group
   */
  public void refreshUserShortcutsGroupOnLeftSlider() {
    // Does nothing until the slider fragment exists.
    if (appLeftSliderFragment != null) {
      appLeftSliderFragment.refreshUserShortcutsGroup();
    }
  }

  /**
   * apply user's preferences on interface:
   */
  private void applyPreferences(String callingContext) {
    // Preferences are read fresh here, since this also runs before onCreate's later steps. Missing
    // keys fall back to "xx" for the language, "light" for the theme and "4" for orientation,
    // which selects automatic rotation.
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    Configuration config = getResources().getConfiguration();
    String uilanguagesetting;
    uilanguagesetting = sharedPrefs.getString("uilanguageslist", "xx");
    String theme = sharedPrefs.getString("themeSettings", "light");
    String requestedOrientationSetting = sharedPrefs.getString("ScreenOrientation", "4");
    // The default Bible key is the language setting appended to "default_bible_feature", for
    // example "default_bible_featureen". The key is built before "xx" is resolved to the device
    // language, so with the system-language setting the key ends in "xx".
    String defaultBibleType = sharedPrefs.getString("default_bible_feature" + uilanguagesetting, PlandroidApp.getDefaultValueForPreference("default_bible_feature", uilanguagesetting));
    // setTheme picks the activity style, and on API 21 and later the status bar is tinted with the
    // matching dark primary color.
    PlandroidApp.applyPreferedTheme(theme);
    if (theme.equals("light")) {
      setTheme(R.style.AppLightTheme);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));
      }
    } else {
      setTheme(R.style.AppDarkTheme);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.dark_primary_dark));
      }
    }
    // The orientation preference is stored as a string, so it is parsed to an int before choosing
    // a branch.
    setActivityOrientation(Integer.parseInt(requestedOrientationSetting));
    if (uilanguagesetting.equals("xx")) {
      uilanguagesetting = config.locale.getLanguage();
    }
    applyUserLanguage(uilanguagesetting);
    // After settings, a changed language or default Bible type restarts the main activity and
    // finishes this one. Otherwise the subclass restarts itself. That branch is reached only when
    // neither changed, so restartActivity receives false there. At creation, the resolved values
    // are stored as the comparison baseline.
    if (callingContext.equals("after_settings")) {
      boolean langChanged = false;
      boolean defaultBibleTypeChanged = false;
      if (!currentLanguage.equals(uilanguagesetting)) {
        langChanged = true;
      }
      if (!currentDefaultBibleType.equals(defaultBibleType)) {
        defaultBibleTypeChanged = true;
      }
      if (langChanged || defaultBibleTypeChanged) {
        PlandroidApp.startMainActivity();
        finish();
      } else {
        restartActivity(langChanged);
      }
    } else if (callingContext.equals("at_creation")) {
      currentLanguage = uilanguagesetting;
      currentDefaultBibleType = defaultBibleType;
    }
  }

  /**
   * Subclasses recreate their own screen. The argument says whether the interface language
   * changed.
   */
  public abstract void restartActivity(boolean changedLanguage);

  /**
   * Adds the recent Scripture references group to the left slider, or refreshes it when the marks changed.
   */
  public void addScriptRefsHistoryToParentDrawer() {
    // Rebuilds the group only when it is missing or the "scriptRefMarksChanged" flag is set, then
    // clears the flag. Unchanged marks therefore cost no rebuild.
    if (appLeftSliderFragment != null) {
      //first check if scripture references group already exist on left slider
      int groupIdx = appLeftSliderFragment.getFeaturesGroupIndex("scriptures");
      SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      boolean hasChanges = defaultPrefs.getBoolean("scriptRefMarksChanged", false);
      if (groupIdx < 0 || hasChanges) {//if not exist or it has changes yet then add/refresh :
        Context ctx = PlandroidApp.getContext();
        ArrayList<FeatureItem> items = new ArrayList<FeatureItem>();
        ArrayList<ScriptureReferenceMark> scriptRefsList = PlandroidApp.getAllScriptureReferenceMarks();
        for (int i = 0; i <= scriptRefsList.size() - 1; i++) {
          ScriptureReferenceMark m = scriptRefsList.get(i);
          // A mark without a label gets one built from its creation time, as the device-formatted
          // date, " ; ", then the device-formatted time. The label is set on the mark object
          // itself.
          if (m.getLabel() == null) {
            Date creationDate = new Date(m.getCreationDate());
            java.text.DateFormat df_date = DateFormat.getDateFormat(ctx);
            java.text.DateFormat df_time = DateFormat.getTimeFormat(ctx);
            StringBuilder newLabelBuilder = new StringBuilder(df_date.format(creationDate)).append(" ; ");
            newLabelBuilder.append(df_time.format(creationDate));
            m.setLabel(newLabelBuilder.toString());
          }
          // Each child's code is "scripRef#" followed by the mark id, with the mark title as its
          // name and the label as its subtitle.
          FeatureItem item = new FeatureItem(m.getTitle(), m.getLabel(), "scripRef#" + m.getId(), R.drawable.ic_file_item);
          items.add(item);
        }
        ExpandableFeaturesGroup g = new ExpandableFeaturesGroup(ctx.getString(R.string.recent_scriptures_text));
        g.setGroupType("scriptures");
        g.setChildren(items);
        addFeaturesToParentDrawer(g);
        // The flag is cleared through the same default preferences store it was read from.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("scriptRefMarksChanged", false);
        prefsEditor.commit();
      }
    }
  }

  public void addFeaturesToParentDrawer(ExpandableFeaturesGroup featuresGroup) {
    if (appLeftSliderFragment != null) {
      // A group with the same type is removed before the new one is added, so repeated calls
      // replace the group rather than duplicate it.
      int gidx = appLeftSliderFragment.getFeaturesGroupIndex(featuresGroup.getGroupType());
      if (gidx >= 0) {
        appLeftSliderFragment.removeSliderOnlyFeaturesGroup(gidx);
      }
      appLeftSliderFragment.addSliderOnlyFeaturesGroup(featuresGroup);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismissing every progress dialog on destroy keeps a dialog window from outliving its
    // activity.
    dismissAnyActiveProgressDialog();
  }

  public void dismissProgressDialogByClassName(String className) {
    // Only three task classes have their own dialog here. The shared selector spinner is dismissed
    // afterwards whatever class name was given.
    if (className.equals(MultipleFilesDownloaderFragment.class.getSimpleName())) {
      if (multipleFilesDownloaderFrmProgressDialog != null && multipleFilesDownloaderFrmProgressDialog.isShowing()) {
        multipleFilesDownloaderFrmProgressDialog.dismiss();
      }
    } else if (className.equals(JsonLoaderFragment.class.getSimpleName())) {
      if (jsonLoaderFrmProgressDialog != null && jsonLoaderFrmProgressDialog.isShowing()) {
        jsonLoaderFrmProgressDialog.dismiss();
      }
    } else if (className.equals(RssPostsLoaderTaskFragment.class.getSimpleName())) {
      if (rssItemLoaderFrmProgressDialog != null && rssItemLoaderFrmProgressDialog.isShowing()) {
        rssItemLoaderFrmProgressDialog.dismiss();
      }
    }

    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  public void dismissAnyActiveProgressDialog() {
    // Covers every protected progress dialog field, each checked for null and visibility first.
    if (dtEpubDownloaderFrmProgressDialog != null && dtEpubDownloaderFrmProgressDialog.isShowing()) {
      dtEpubDownloaderFrmProgressDialog.dismiss();
    }
    if (songsBookEpubDownloaderFrmProgressDialog != null && songsBookEpubDownloaderFrmProgressDialog.isShowing()) {
      songsBookEpubDownloaderFrmProgressDialog.dismiss();
    }
    if (pladDownloaderFrmProgressDialog != null && pladDownloaderFrmProgressDialog.isShowing()) {
      pladDownloaderFrmProgressDialog.dismiss();
    }
    if (plaiDownloaderFrmProgressDialog != null && plaiDownloaderFrmProgressDialog.isShowing()) {
      plaiDownloaderFrmProgressDialog.dismiss();
    }

    if (bi12EpubDownloaderFrmProgressDialog != null && bi12EpubDownloaderFrmProgressDialog.isShowing()) {
      bi12EpubDownloaderFrmProgressDialog.dismiss();
    }
    if (nwt13EpubDownloaderFrmProgressDialog != null && nwt13EpubDownloaderFrmProgressDialog.isShowing()) {
      nwt13EpubDownloaderFrmProgressDialog.dismiss();
    }

    if (defaultBibleLoaderFrmProgressDialog != null && defaultBibleLoaderFrmProgressDialog.isShowing()) {
      defaultBibleLoaderFrmProgressDialog.dismiss();
    }
    if (filesDownloaderFrmProgressDialog != null && filesDownloaderFrmProgressDialog.isShowing()) {
      filesDownloaderFrmProgressDialog.dismiss();
    }
    if (multipleFilesDownloaderFrmProgressDialog != null && multipleFilesDownloaderFrmProgressDialog.isShowing()) {
      multipleFilesDownloaderFrmProgressDialog.dismiss();
    }
    if (jsonLoaderFrmProgressDialog != null && jsonLoaderFrmProgressDialog.isShowing()) {
      jsonLoaderFrmProgressDialog.dismiss();
    }
    if (rssItemLoaderFrmProgressDialog != null && rssItemLoaderFrmProgressDialog.isShowing()) {
      rssItemLoaderFrmProgressDialog.dismiss();
    }
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  public final void onCancelled(String className) {
    // Cancelling a task only closes its dialog. Stopping the work is left to the task.
    dismissProgressDialogByClassName(className);
  }

  public void onDownLoadPostExecute(String className, DownloadResult downloadResult) {
    dismissProgressDialogByClassName(className);
    // A message containing "Exception" is logged and shown as is. One containing "timeout" is
    // logged but shown as the localized timeout text. Any other message closes the dialog without
    // notice.
    if (downloadResult.getMessage().contains("Exception")) {
      PlaLogger.appendLog(TemplateActivity.class.getSimpleName(), "<p class='exceptionMsg'>", "DownloadResult message is = "+downloadResult.getMessage());
      Toast.makeText(this, downloadResult.getMessage(), Toast.LENGTH_LONG).show();
    } else if (downloadResult.getMessage().contains("timeout")) {
      PlaLogger.appendLog(TemplateActivity.class.getSimpleName(), "<p class='exceptionMsg'>", "DownloadResult message is = "+downloadResult.getMessage());
      Toast.makeText(this, getString(R.string.connection_timeout_message), Toast.LENGTH_LONG).show();
    }
  }

  public void onLoadPostExecute(String className, String result) {
    // Both completion callbacks only close the dialog for the given class. The results are not
    // read here.
    dismissProgressDialogByClassName(className);
  }

  public void onPostExecute(String className, LoadRssAsyncTaskResult result) {
    dismissProgressDialogByClassName(className);
  }

  public final void onDownLoadPreExecute(String className, String artifact) {
    // Only multi-file downloads get a dialog from this callback. A new non-cancelable dialog is
    // created on every call, and its Cancel button routes to cancelMultiDownloadListener.
    if (className.equals(MultipleFilesDownloaderFragment.class.getSimpleName())) {
      multipleFilesDownloaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
      multipleFilesDownloaderFrmProgressDialog.setIndeterminate(false);
      multipleFilesDownloaderFrmProgressDialog.setCancelable(false);
      multipleFilesDownloaderFrmProgressDialog.setMax(100);
      multipleFilesDownloaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      multipleFilesDownloaderFrmProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelText), cancelMultiDownloadListener);
      // The message's "{cloud}" placeholder is replaced with the cloud name and "{0}" with the
      // artifact name.
      String message = getString(R.string.downloading_from_jw_message).replace("{cloud}", getCloudName()).replace("{0}", artifact);
      multipleFilesDownloaderFrmProgressDialog.setMessage(message);
      multipleFilesDownloaderFrmProgressDialog.show();
    }
  }

  private String getCloudName() {
    // The alternate cloud name is used only when the interface language starts with "ru" and the
    // cloud setting starts with "isa". Every other combination, including the "xx" default, gives
    // the main name.
    String cloudName = "jw.org";
    if (prefs.getString("uilanguageslist", "xx").startsWith("ru") && prefs.getString("publicCloudsSettings", "jworg").startsWith("isa")) {
      cloudName = "isa5417.com";
    }
    return cloudName;
  }

  public void onPreExecute(String className) {
    // The RSS dialog is a horizontal bar left cancelable. The JSON dialog is an indeterminate
    // spinner that cannot be cancelled, so its max value has no visible effect.
    if (className.equals(RssPostsLoaderTaskFragment.class.getSimpleName())) {
      rssItemLoaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
      rssItemLoaderFrmProgressDialog.setIndeterminate(false);
      rssItemLoaderFrmProgressDialog.setMax(100);
      rssItemLoaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      rssItemLoaderFrmProgressDialog.setMessage(getString(R.string.updating_rss_chanels_message));
      rssItemLoaderFrmProgressDialog.show();
    } else if (className.equals(JsonLoaderFragment.class.getSimpleName())) {
      jsonLoaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
      jsonLoaderFrmProgressDialog.setIndeterminate(true);
      jsonLoaderFrmProgressDialog.setCancelable(false);
      jsonLoaderFrmProgressDialog.setMax(100);
      jsonLoaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      jsonLoaderFrmProgressDialog.setMessage(getString(R.string.wait_message));
      jsonLoaderFrmProgressDialog.show();
    }
  }

  public final void onProgressUpdate(String className, Integer... values) {
    // Only the first value is used, and only while the matching dialog is showing. Updates that
    // arrive after dismissal are dropped.
    if (className.equals(MultipleFilesDownloaderFragment.class.getSimpleName())) {
      if (multipleFilesDownloaderFrmProgressDialog != null && multipleFilesDownloaderFrmProgressDialog.isShowing()) {
        multipleFilesDownloaderFrmProgressDialog.setProgress(values[0]);
      }
    } else if (className.equals(JsonLoaderFragment.class.getSimpleName())) {
      if (jsonLoaderFrmProgressDialog != null && jsonLoaderFrmProgressDialog.isShowing()) {
        jsonLoaderFrmProgressDialog.setProgress(values[0]);
      }
    } else if (className.equals(RssPostsLoaderTaskFragment.class.getSimpleName())) {
      if (rssItemLoaderFrmProgressDialog != null && rssItemLoaderFrmProgressDialog.isShowing()) {
        rssItemLoaderFrmProgressDialog.setProgress(values[0]);
      }
    }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starting the chrono also registers the tick receiver, so updates reach the popup at once
    // instead of after the next resume. The popup opens animated.
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.start_chrono:
        ChronoServiceHelper.startChronoService(this);
        instantiateLocalBroadcastReceiverInstance();
        showChronoPopUp(new View(this), true);
        return true;

      case R.id.show_about:
        PlandroidApp.openInformationOptionsActivity(this);
        return true;

      case R.id.show_settings:
        PlandroidApp.openSettingsActivity(this, PlandroidApp.OPEN_SETTINGS);
        return true;

      default:
        // Items not listed here are reported as unhandled.
        return false;
    }

  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Listener methods">
  @Override
  public void onFeatureClicked(FeatureItem item) {
    // Navigation happens only when the app folder for the current language exists, for example the
    // "de" subfolder when the locale language is "de". The drawer closes in either case.
    Configuration config = getResources().getConfiguration();
    File contentsDir = new File(FileIO.getMyAppDirectory(), "/" + config.locale.getLanguage() + "/");
    if (contentsDir.exists()) {
      onNavigationDrawerItemClicked(item);
    }
    mDrawerLayout.closeDrawers();
  }
  //</editor-fold>

  @Override
  public void onInsightDownLoadCancelled() {
    // Closes the insight dialog if one was created and is still visible.
    if (jworgInsightProgressDialog != null) {
      if (jworgInsightProgressDialog.isShowing()) {
        jworgInsightProgressDialog.dismiss();
      }
    }
  }

  @Override
  public void onInsightDownLoadPostExecute(ArrayList<JworgInsightLetter> contentsList, String report, String message) {
    if (jworgInsightProgressDialog != null) {
      if (jworgInsightProgressDialog.isShowing()) {
        jworgInsightProgressDialog.dismiss();
      }
    }
    // A non-null list means success and reports the number of letters. Null means failure, and the
    // task's message is shown instead.
    if (contentsList != null) {
      Toast.makeText(this, "Insight content from wol.jw.org was downloaded ok. Letters count: " + contentsList.size(), Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

  }

  @Override
  public void onInsightDownLoadPreExecute() {
    // A fresh non-cancelable horizontal dialog is created for each insight download. Its max value
    // starts at 100 until a progress update supplies another.
    jworgInsightProgressDialog = new ProgressDialog(TemplateActivity.this);
    jworgInsightProgressDialog.setIndeterminate(false);
    jworgInsightProgressDialog.setCancelable(false);
    jworgInsightProgressDialog.setMax(100);
    jworgInsightProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    jworgInsightProgressDialog.show();
  }

  @Override
  public void onInsightDownLoadProgressUpdate(DownloadJworgInsightProgress... values) {
    // Only the first progress object is read. A maximum, message or percent that is zero, empty or
    // negative leaves the dialog's previous value in place. For example, maximum 26 with percent 0
    // sets the max to 26 and leaves the bar where it was.
    DownloadJworgInsightProgress progress = values[0];
    if (progress.getMaximum() > 0) {
      jworgInsightProgressDialog.setMax(progress.getMaximum());
    }
    if (progress.getMessage() != null && !"".equals(progress.getMessage())) {
      jworgInsightProgressDialog.setMessage(progress.getMessage());
    }
    if (progress.getPercent() > 0) {
      jworgInsightProgressDialog.setProgress(progress.getPercent());
    }
  }

  //<editor-fold defaultstate="collapsed" desc="Chrono PopUp Right Toolbar Methods">
  public class LocalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Writes the service's status text into chronoText while a popup is held. Other actions, and
     * intents missing the status extra, are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        if ("dranerel.plandroid.CHRONO_ACTION".equals(intent.getAction())) {
          if (isChronoPopUpShowing()) {
            String chronoVal = intent.getStringExtra("dranerel.plandroid.chrono.STATUS");
            if (chronoVal != null) {
              chronoText.setText(chronoVal);
              chronoText.invalidate();
            }
          }
        }
      }
    }
  }

  private void inflateDefaultChronoPopUpContentView() {
    // The buttons are told apart by the tags "close" and "colapse", which chronoClickListener
    // matches exactly, so the tag strings and the listener must stay in step.
    LayoutInflater inflater = getLayoutInflater();
    chronoPopUpView = inflater.inflate(R.layout.popup_chrono_ly, null);
    chronoText = (TextView) chronoPopUpView.findViewById(R.id.chronoText);
    ImageButton closeBtn = (ImageButton) chronoPopUpView.findViewById(R.id.chrono_close_btn);
    closeBtn.setTag("close");
    closeBtn.setOnClickListener(chronoClickListener);
    ImageButton colapseBtn = (ImageButton) chronoPopUpView.findViewById(R.id.chrono_colapse_btn);
    colapseBtn.setTag("colapse");
    colapseBtn.setOnClickListener(chronoClickListener);
  }

  private void inflateMinimizedChronoPopUpContentView() {
    // The whole minimized view acts as one button tagged "expand". chronoText is rebound to this
    // layout's text view so ticks now land here.
    LayoutInflater inflater = getLayoutInflater();
    minimizedChronoView = inflater.inflate(R.layout.popup_chrono_min_ly, null);
    chronoText = (TextView) minimizedChronoView.findViewById(R.id.chronoText);
    minimizedChronoView.setTag("expand");
    minimizedChronoView.setOnClickListener(chronoClickListener);
  }

  /**
   * Screen position of the full popup. Dragging updates it, and hideChronoPopUp saves it as
   * "chronoX" and "chronoY" while not minimized.
   */
  private int mCurrentX, mCurrentY;
  /**
   * The window that is currently held. Non-null means a popup is considered displayed, and
   * hideChronoPopUp sets it back to null.
   */
  private PopupWindow mChronoPopUp;

  public void showChronoPopUp(final View rootView, boolean anim) {
    // The full mode is recorded first, so onCreate and onResume restore the same mode.
    SharedPreferences.Editor prefseditor = prefs.edit();
    prefseditor.putBoolean("chronoIsMinimized", false);
    prefseditor.commit();
    // Inflates only if the views were cleared by a hide. Otherwise it rebinds chronoText, which a
    // minimized show may have pointed at the other layout.
    if (chronoPopUpView == null || chronoText == null) {
      inflateDefaultChronoPopUpContentView();
    } else {
      chronoText = (TextView) chronoPopUpView.findViewById(R.id.chronoText);
    }
    chronoPopUpView.setOnTouchListener(otListener);
    mChronoPopUp = new ChronoPopupWindow(chronoPopUpView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // With no saved position, the popup sits left and up of the decor center by the
    // density-dependent values for 98 and 24. For example, with a decor width of 1080 and a
    // converted offset of 294, x is 540 - 294 = 246.
    mCurrentX = prefs.getInt("chronoX", (getWindow().getDecorView().getWidth() / 2) - (int) UiHelper.getDensityDependentValue(98.f, this));
    mCurrentY = prefs.getInt("chronoY", (getWindow().getDecorView().getHeight() / 2) - (int) UiHelper.getDensityDependentValue(24.f, this));

    int initialPosX = (getWindow().getDecorView().getWidth() / 2) - (int) UiHelper.getDensityDependentValue(98.f, this);
    int initialPosY = 0;
    // When animated, the popup appears at the top center and moves to the saved position while
    // scaling from 0.3 to full size over 500 ms with deceleration. ObjectAnimator drives the
    // popup's "location" property through ChronoLocationEvaluator.
    if (anim) {
      mChronoPopUp.showAtLocation(rootView, Gravity.NO_GRAVITY, initialPosX, initialPosY);

      ChronoPopupWindow.ChronoLocation initLoc = new ChronoPopupWindow.ChronoLocation(initialPosX, initialPosY);
      ChronoPopupWindow.ChronoLocation endLoc = new ChronoPopupWindow.ChronoLocation(mCurrentX, mCurrentY);

      ObjectAnimator translation = ObjectAnimator.ofObject(mChronoPopUp, "location", new ChronoPopupWindow.ChronoLocationEvaluator(), initLoc, endLoc);
      translation.setInterpolator(new DecelerateInterpolator());

      ObjectAnimator scaleX = ObjectAnimator.ofFloat(chronoPopUpView, "scaleX", 0.3f, 1f);
      ObjectAnimator scaleY = ObjectAnimator.ofFloat(chronoPopUpView, "scaleY", 0.3f, 1f);

      AnimatorSet set = new AnimatorSet();
      set.setDuration(500);
      set.playTogether(translation, scaleX, scaleY);
      set.start();
    } else {
      // Without animation, showAtLocation is posted for later rather than called now. The popup
      // may have been hidden and nulled before the runnable runs, hence the check.
      rootView.post(new Runnable() {
        @Override
        public void run() {
          if (mChronoPopUp != null) {
            mChronoPopUp.showAtLocation(rootView, Gravity.NO_GRAVITY, mCurrentX, mCurrentY);
          }
        }
      });
    }
  }

  public void showMinimizedChrono(final View rootView, boolean anim) {
    // Saving the minimized flag here is what makes hideChronoPopUp skip storing the position while
    // minimized.
    SharedPreferences.Editor prefseditor = prefs.edit();
    prefseditor.putBoolean("chronoIsMinimized", true);
    prefseditor.commit();
    if (minimizedChronoView == null) {
      inflateMinimizedChronoPopUpContentView();
    } else {
      chronoText = (TextView) minimizedChronoView.findViewById(R.id.chronoText);
    }

    mChronoPopUp = new ChronoPopupWindow(minimizedChronoView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The minimized chip has a fixed spot: near the top, horizontally centered by subtracting the
    // density-dependent value for 50 from half the decor width.
    int initialPosX = (getWindow().getDecorView().getWidth() / 2) - (int) UiHelper.getDensityDependentValue(50.f, this);
    int initialPosY = (int) UiHelper.getDensityDependentValue(26.f, this);
    if (anim) {
      // The animation starts where the full popup was, shifted right by the density-dependent
      // value for 48. It shrinks from double size while accelerating toward the fixed spot.
      int temInitX = mCurrentX + (int) UiHelper.getDensityDependentValue(48.f, this);
      mChronoPopUp.showAtLocation(rootView, Gravity.NO_GRAVITY, temInitX, mCurrentY);
      ChronoPopupWindow.ChronoLocation initLoc = new ChronoPopupWindow.ChronoLocation(temInitX, mCurrentY);
      ChronoPopupWindow.ChronoLocation endLoc = new ChronoPopupWindow.ChronoLocation(initialPosX, initialPosY);
      ObjectAnimator translation = ObjectAnimator.ofObject(mChronoPopUp, "location", new ChronoPopupWindow.ChronoLocationEvaluator(), initLoc, endLoc);
      translation.setInterpolator(new AccelerateInterpolator());
      ObjectAnimator scaleX = ObjectAnimator.ofFloat(minimizedChronoView, "scaleX", 2f, 1f);
      ObjectAnimator scaleY = ObjectAnimator.ofFloat(minimizedChronoView, "scaleY", 2f, 1f);
      AnimatorSet set = new AnimatorSet();
      set.setDuration(500);
      set.playTogether(translation, scaleX, scaleY);
      set.start();
    } else {
      rootView.post(new Runnable() {
        @Override
        public void run() {
          if (mChronoPopUp != null) {
            // The target is computed again inside the runnable, so the decor view's size is read
            // when the runnable runs rather than when it was posted.
            int initialPosX = (getWindow().getDecorView().getWidth() / 2) - (int) UiHelper.getDensityDependentValue(50.f, TemplateActivity.this);
            int initialPosY = (int) UiHelper.getDensityDependentValue(26.f, TemplateActivity.this);
            mChronoPopUp.showAtLocation(rootView, Gravity.NO_GRAVITY, initialPosX, initialPosY);
          }
        }
      });
    }
  }

  public boolean isChronoPopUpShowing() {
    // Reports only whether a popup object is held, not whether its window is actually on screen.
    return mChronoPopUp != null;
  }

  public void hideChronoPopUp(boolean closed_by_user) {
    if (isChronoPopUpShowing()) {
      // Only the full popup's position is saved. Saving while minimized would replace the user's
      // chosen spot with stale coordinates.
      if (!prefs.getBoolean("chronoIsMinimized", false)) {
        SharedPreferences.Editor preferences = prefs.edit();
        preferences.putInt("chronoX", mCurrentX);
        preferences.putInt("chronoY", mCurrentY);
        preferences.commit();
      }
      // Both layouts are cleared after dismissal, so the next show inflates fresh views.
      mChronoPopUp.dismiss();
      mChronoPopUp = null;
      chronoPopUpView = null;
      minimizedChronoView = null;
      if (closed_by_user) {
        // Only a user close sets the service's cancel flag. Hides caused by pause or by switching
        // modes leave the service running.
        ChronoIntentService.userCanceled = true;
      }
    }
  }

  private final View.OnTouchListener otListener = new View.OnTouchListener() {
    // Offset between the popup origin and the finger, captured on ACTION_DOWN. For example, with
    // the popup at x 200 and the finger at raw x 260, mDx is -60, and a move to raw x 300 places
    // the popup at 240. Passing -1 keeps the window size. Returning true consumes every touch.
    private float mDx;
    private float mDy;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          mDx = mCurrentX - event.getRawX();
          mDy = mCurrentY - event.getRawY();
          break;
        case MotionEvent.ACTION_MOVE:
          mCurrentX = (int) (event.getRawX() + mDx);
          mCurrentY = (int) (event.getRawY() + mDy);
          mChronoPopUp.update(mCurrentX, mCurrentY, -1, -1);
          break;
        default:
          break;
      }
      return true;
    }
  };

  private final View.OnClickListener chronoClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Each mode switch hides the current popup first. With the full popup, the hide saves its
      // position before the minimized flag is set. It also clears both layouts, so the next show
      // inflates the right one.
      String tag = (String) v.getTag();
      if ("close".equals(tag)) {
        hideChronoPopUp(true);
      } else if ("colapse".equals(tag)) {
        hideChronoPopUp(false);
        View rootView = new View(TemplateActivity.this);
        showMinimizedChrono(rootView, true);
      } else if ("expand".equals(tag)) {
        hideChronoPopUp(false);
        View rootView = new View(TemplateActivity.this);
        showChronoPopUp(rootView, true);
      }
    }
  };
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Activity Lifecycle methods">
  @Override
  protected void onResume() {
    // The download receiver is registered on every resume. The chrono receiver and popup are
    // restored only while the service runs and no popup is held, in the mode saved in preferences.
    super.onResume();
    instantiateLocalDownloadBroadcastReceiverInstance();
    boolean chronoIsMinimized = prefs.getBoolean("chronoIsMinimized", false);
    if (ChronoServiceHelper.isChronoServiceRunning(prefs)) {
      instantiateLocalBroadcastReceiverInstance();
      if (!isChronoPopUpShowing()) {
        if (chronoIsMinimized) {
          PlaLogger.appendLog(TEMPLATE_TAG, "<p class='debugMsg'>", "showMinimizedChrono was called here 3");
          showMinimizedChrono(new View(this), false);
        } else {
          showChronoPopUp(new View(this), false);
        }
      }
    }

  }

  @Override
  protected void onPause() {
    // Both receivers are unregistered before the activity leaves the foreground. The popup is
    // hidden without the user flag, so its position is saved and the service keeps running.
    destroyDownloadItemBroadcastReceiverInstance();
    destroyDriveSynchroBroadcastReceiverInstance();
    if (isChronoPopUpShowing()) {
      hideChronoPopUp(false);
    }
    super.onPause();
  }

  private void instantiateLocalBroadcastReceiverInstance() {
    // Registers at most once between pauses, thanks to the null check. The filter matches the
    // chrono action and adds the default category.
    if (mLocalBroadcastReceiver == null) {
      IntentFilter localFilter = new IntentFilter("dranerel.plandroid.CHRONO_ACTION");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      mLocalBroadcastReceiver = new LocalBroadcastReceiver();
      LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, localFilter);
      PlaLogger.appendLog(TEMPLATE_TAG, "<p class='warningMsg'>", "mLocalBroadcastReceiver was instantiated");
    }
  }

  private void destroyDriveSynchroBroadcastReceiverInstance() {
    // Unregisters the chrono receiver and clears the field, so the next resume or chrono start can
    // register again.
    if (mLocalBroadcastReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
      mLocalBroadcastReceiver = null;
    }
  }

  private void instantiateLocalDownloadBroadcastReceiverInstance() {
    // Same single-registration pattern as the chrono receiver, for the download action.
    if (mLocalDownloadBroadcastReceiver == null) {
      IntentFilter localFilter = new IntentFilter("dranerel.plandroid.DOWNLOAD_ACTION");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      mLocalDownloadBroadcastReceiver = new LocalDownloadBroadcastReceiver();
      LocalBroadcastManager.getInstance(this).registerReceiver(mLocalDownloadBroadcastReceiver, localFilter);
    }
  }

  // Download request codes: 3216 daily text EPUB, 109620734 songs book EPUB, 3371 insight update,
  // 3021992 bi12 EPUB, 105245485 nwt13 EPUB; anything else is a generic file download.
  private class LocalDownloadBroadcastReceiver extends DownloadStateReceiver {
    /**
     * The cloud placeholder is filled once, and the artifact name is put into the shared text for
     * each known code. The update download uses its own message. An unknown code gets the generic
     * dialog, which uses the cloud text only when the artifact contains the main cloud's host
     * name.
     */
    @Override
    public void notifyPreDownload(String artifact, int requestId, long downloadId) {
      String messageText = getString(R.string.downloading_from_jw_message).replace("{cloud}", getCloudName());
      if (3216 == requestId) {
        dtEpubDownloaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
        dtEpubDownloaderFrmProgressDialog.setIndeterminate(false);
        dtEpubDownloaderFrmProgressDialog.setCancelable(false);
        dtEpubDownloaderFrmProgressDialog.setMax(100);
        dtEpubDownloaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        String message = messageText.replace("{0}", artifact);
        dtEpubDownloaderFrmProgressDialog.setMessage(message);
        dtEpubDownloaderFrmProgressDialog.show();
      } else if (109620734 == requestId) {
        songsBookEpubDownloaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
        songsBookEpubDownloaderFrmProgressDialog.setIndeterminate(false);
        songsBookEpubDownloaderFrmProgressDialog.setCancelable(false);
        songsBookEpubDownloaderFrmProgressDialog.setMax(100);
        songsBookEpubDownloaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        String message = messageText.replace("{0}", artifact);
        songsBookEpubDownloaderFrmProgressDialog.setMessage(message);
        songsBookEpubDownloaderFrmProgressDialog.show();
      } else if (3371 == requestId) {
        plaiDownloaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
        plaiDownloaderFrmProgressDialog.setIndeterminate(false);
        plaiDownloaderFrmProgressDialog.setCancelable(false);
        plaiDownloaderFrmProgressDialog.setMax(100);
        plaiDownloaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        plaiDownloaderFrmProgressDialog.setMessage(getString(R.string.downloading_update_message));
        plaiDownloaderFrmProgressDialog.show();
      } else if (3021992 == requestId) {
        bi12EpubDownloaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
        bi12EpubDownloaderFrmProgressDialog.setIndeterminate(false);
        bi12EpubDownloaderFrmProgressDialog.setCancelable(false);
        bi12EpubDownloaderFrmProgressDialog.setMax(100);
        bi12EpubDownloaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        String message = messageText.replace("{0}", artifact);
        bi12EpubDownloaderFrmProgressDialog.setMessage(message);
        bi12EpubDownloaderFrmProgressDialog.show();
      } else if (105245485 == requestId) {
        nwt13EpubDownloaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
        nwt13EpubDownloaderFrmProgressDialog.setIndeterminate(false);
        nwt13EpubDownloaderFrmProgressDialog.setCancelable(false);
        nwt13EpubDownloaderFrmProgressDialog.setMax(100);
        nwt13EpubDownloaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        String message = messageText.replace("{0}", artifact);
        nwt13EpubDownloaderFrmProgressDialog.setMessage(message);
        nwt13EpubDownloaderFrmProgressDialog.show();
      } else {
        filesDownloaderFrmProgressDialog = new ProgressDialog(TemplateActivity.this);
        filesDownloaderFrmProgressDialog.setIndeterminate(false);
        filesDownloaderFrmProgressDialog.setCancelable(false);
        filesDownloaderFrmProgressDialog.setMax(100);
        filesDownloaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (artifact.contains("jw.org")) {
          filesDownloaderFrmProgressDialog.setMessage(messageText.replace("{0}", artifact));
        } else {
          filesDownloaderFrmProgressDialog.setMessage(getString(R.string.download_message) + " " + artifact);
        }
        filesDownloaderFrmProgressDialog.show();
      }
    }

    @Override
    public void notifyDownloadStatus(int progress, int requestId, long downloadId) {
      // Progress is routed by request code to the dialog created for that code, and only while it
      // is showing. Any unknown code feeds the generic files dialog.
      if (3216 == requestId) {
        if (dtEpubDownloaderFrmProgressDialog != null && dtEpubDownloaderFrmProgressDialog.isShowing()) {
          dtEpubDownloaderFrmProgressDialog.setProgress(progress);
        }
      } else if (109620734 == requestId) {
        if (songsBookEpubDownloaderFrmProgressDialog != null && songsBookEpubDownloaderFrmProgressDialog.isShowing()) {
          songsBookEpubDownloaderFrmProgressDialog.setProgress(progress);
        }
      } else if (3371 == requestId) {
        if (plaiDownloaderFrmProgressDialog != null && plaiDownloaderFrmProgressDialog.isShowing()) {
          plaiDownloaderFrmProgressDialog.setProgress(progress);
        }
      } else if (3021992 == requestId) {
        if (bi12EpubDownloaderFrmProgressDialog != null && bi12EpubDownloaderFrmProgressDialog.isShowing()) {
          bi12EpubDownloaderFrmProgressDialog.setProgress(progress);
        }
      } else if (105245485 == requestId) {
        if (nwt13EpubDownloaderFrmProgressDialog != null && nwt13EpubDownloaderFrmProgressDialog.isShowing()) {
          nwt13EpubDownloaderFrmProgressDialog.setProgress(progress);
        }
      } else if (filesDownloaderFrmProgressDialog != null && filesDownloaderFrmProgressDialog.isShowing()) {
        filesDownloaderFrmProgressDialog.setProgress(progress);
      }
    }

    @Override
    public void notifyDownloadCompleted(String artifact, int requestId, long downloadId) {
      // The dialog is dismissed before the file is handled, so handlers that open other screens do
      // not leave it behind.
      dismissProgressDialogByRequestCode(requestId);
      if (3371 == requestId) {
        //delete old insight files and folders:
        File oldInsightFolder = new File(FileIO.getMyAppDirectory(), getString(R.string.old_insight_filename));
        File oldInsightFolder1 = new File(FileIO.getMyAppDirectory(), getString(R.string.old_insight_filename1));
        File oldInsightFolder2 = new File(FileIO.getMyAppDirectory(), getString(R.string.old_insight_filename2));
        if (oldInsightFolder.exists()) {
          oldInsightFolder.delete();
        }
        if (oldInsightFolder1.exists()) {
          oldInsightFolder1.delete();
        }
        if (oldInsightFolder2.exists()) {
          oldInsightFolder2.delete();
        }
        PlandroidApp.openInsightWordSelectorActivity(TemplateActivity.this);
      } else {
        // The artifact is read as a URI. With a file scheme, the file is handled according to its
        // extension, for example a last segment of notes.plax goes to treatPlaxReceivedFile. Other
        // schemes go through the content URI loaders, which cover five extensions. Files with any
        // other extension are left untouched.
        Uri uri = Uri.parse(artifact);
        if (uri.getScheme().startsWith("file")) {
          File receivedFile = new File(uri.getPath());
          String filename = receivedFile.getName();
          if (filename.endsWith(".plab")) {
            IntentReceiver.treatPlabReceivedFile(TemplateActivity.this, receivedFile);
          } else if (filename.endsWith(".plar")) {
            IntentReceiver.treatPlarReceivedFile(TemplateActivity.this, receivedFile);
          } else if (filename.endsWith(".plax")) {
            IntentReceiver.treatPlaxReceivedFile(TemplateActivity.this, receivedFile, null);
          } else if (filename.endsWith(".plad")) {
            IntentReceiver.treatPladReceivedFile(TemplateActivity.this, receivedFile);
          } else if (filename.endsWith(".plai")) {
            IntentReceiver.treatPlaiReceivedFile(TemplateActivity.this, receivedFile);
          } else if (filename.endsWith(".epub")) {
            IntentReceiver.treatEpubReceivedFile(TemplateActivity.this, receivedFile, null);
          } else if (filename.endsWith(".pdf")) {
            IntentReceiver.treatPdfReceivedFile(TemplateActivity.this, receivedFile, null);
          } else if (filename.endsWith(".mp3")) {
            IntentReceiver.treatMp3ReceivedFile(TemplateActivity.this, receivedFile);
          } else if (filename.endsWith(".mp4")) {
            IntentReceiver.treatMp4ReceivedFile(TemplateActivity.this, receivedFile);
          } else if (filename.endsWith(".rtf")) {
            IntentReceiver.treatRtfReceivedFile(TemplateActivity.this, receivedFile);
          } else if (filename.endsWith(".brl")) {
            IntentReceiver.treatBrlReceivedFile(TemplateActivity.this, receivedFile);
          }
        } else {
          File receivedFile = new File(uri.getPath());
          String filename = receivedFile.getName();
          if (filename.endsWith(".plab")) {
            LoadHelper.openPlabFromContentUri(uri, TemplateActivity.this);
          } else if (filename.endsWith(".plar")) {
            LoadHelper.openPlarFromContentUri(uri, TemplateActivity.this);
          } else if (filename.endsWith(".plax")) {
            LoadHelper.openPlaxFromContentUri(uri, TemplateActivity.this);
          } else if (filename.endsWith(".epub")) {
            LoadHelper.openEpubFromContentUri(uri, TemplateActivity.this);
          } else if (filename.endsWith(".pdf")) {
            LoadHelper.openPdfFromContentUri(uri, TemplateActivity.this);
          }
        }
      }
    }

    @Override
    public void notifyDownloadFailed(String artifact, int requestId, long downloadId) {
      // A failed download only closes its dialog. No message is shown here.
      dismissProgressDialogByRequestCode(requestId);
    }

    public void dismissProgressDialogByRequestCode(int requestId) {
      // Uses the same request code routing as notifyDownloadStatus, so the dialog that opened for
      // a code is the one that closes.
      if (3216 == requestId) {
        if (dtEpubDownloaderFrmProgressDialog != null && dtEpubDownloaderFrmProgressDialog.isShowing()) {
          dtEpubDownloaderFrmProgressDialog.dismiss();
        }
      } else if (109620734 == requestId) {
        if (songsBookEpubDownloaderFrmProgressDialog != null && songsBookEpubDownloaderFrmProgressDialog.isShowing()) {
          songsBookEpubDownloaderFrmProgressDialog.dismiss();
        }
      } else if (3371 == requestId) {
        if (plaiDownloaderFrmProgressDialog != null && plaiDownloaderFrmProgressDialog.isShowing()) {
          plaiDownloaderFrmProgressDialog.dismiss();
        }
      } else if (3021992 == requestId) {
        if (bi12EpubDownloaderFrmProgressDialog != null && bi12EpubDownloaderFrmProgressDialog.isShowing()) {
          bi12EpubDownloaderFrmProgressDialog.dismiss();
        }
      } else if (105245485 == requestId) {
        if (nwt13EpubDownloaderFrmProgressDialog != null && nwt13EpubDownloaderFrmProgressDialog.isShowing()) {
          nwt13EpubDownloaderFrmProgressDialog.dismiss();
        }
      } else if (filesDownloaderFrmProgressDialog != null && filesDownloaderFrmProgressDialog.isShowing()) {
        filesDownloaderFrmProgressDialog.dismiss();
      }
    }
  }

  private void destroyDownloadItemBroadcastReceiverInstance() {
    if (mLocalDownloadBroadcastReceiver != null) {
      LocalBroadcastManager.getInstance(PlandroidApp.getContext()).unregisterReceiver(mLocalDownloadBroadcastReceiver);
      mLocalDownloadBroadcastReceiver = null;
    } else {
      PlaLogger.appendLog(DownloadHelper.class.getSimpleName(), "<p class='warningMsg'>", "mLocalDownloadBroadcastReceiver was null");
    }
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    // Both Bible loader ids share one spinner. The "loaderType" argument chooses between the
    // default and secondary Bible loader.
    if (AsyncLoadHelper.DEFAULT_BIBLE_LOADER_ID == id ||
            AsyncLoadHelper.SECONDARY_BIBLE_LOADER_ID == id) {//bible files loader task :

      String loadedBiblePath = args.getString("bibleFilePath");
      String loaderType = args.getString("loaderType");
      if (defaultBibleLoaderFrmProgressDialog == null) {
        defaultBibleLoaderFrmProgressDialog = new ProgressDialog(this);
        defaultBibleLoaderFrmProgressDialog.setIndeterminate(true);
        defaultBibleLoaderFrmProgressDialog.setCancelable(false);
        defaultBibleLoaderFrmProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        defaultBibleLoaderFrmProgressDialog.setMessage(getString(R.string.loading_default_bible));
        defaultBibleLoaderFrmProgressDialog.show();
      }
      if (DefaultBibleAsyncLoader.TAG.equals(loaderType)) {
        return new DefaultBibleAsyncLoader(this, loadedBiblePath);
      } else {
        return new SecondaryBibleAsyncLoader(this, loadedBiblePath);
      }
    } else if (AsyncLoadHelper.LOAD_BIBLES_LIST == id) {
      // The bibles folder path is always joined under the app directory. When the argument is a
      // content URI, that URI is also passed, and the loader receives both.
      String biblesDirPathOrUri = args.getString("biblesDirPathOrUri");
      String bibleLanguage = args.getString("language");
      LoadBibleFilesInfoListAsyncParam infoAsyncParam;
      File bibliesDir = new File(FileIO.getMyAppDirectory(), biblesDirPathOrUri);
      if (biblesDirPathOrUri.startsWith("content")) {//uri
        Uri directoryUri = Uri.parse(biblesDirPathOrUri);
        infoAsyncParam = new LoadBibleFilesInfoListAsyncParam(bibliesDir.getPath(), directoryUri, bibleLanguage);
      } else {
        infoAsyncParam = new LoadBibleFilesInfoListAsyncParam(bibliesDir.getPath(), null, bibleLanguage);
      }
      return new BibleFilesInfoAsyncLoader(this, infoAsyncParam);
    } else if (AsyncLoadHelper.LOAD_BOOKS_LIST_FOR_SELECTOR == id) {
      // One shared dialog serves the books and documents selector loaders and is shown again on
      // each load.
      if (mProgressDialog == null) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.wait_message));
        mProgressDialog.show();
      } else {
        mProgressDialog.show();
      }
      // The books selector takes a File passed as serializable. The documents selector below takes
      // a parcelable Document. Both also take a file filter and display mode.
      File currentDir = (File) args.getSerializable("currentDirectory");
      String filesFilter = args.getString("filesFilter");
      String displayMode = args.getString("displayMode");
      return new BooksSelectorAsyncLoader(this, currentDir, filesFilter, displayMode);
    } else if (AsyncLoadHelper.LOAD_DOCUMENTS_LIST_FOR_SELECTOR == id) {
      if (mProgressDialog == null) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.wait_message));
        mProgressDialog.show();
      } else {
        mProgressDialog.show();
      }
      Document currentDir = (Document) args.getParcelable("currentDirectory");
      String filesFilter = args.getString("filesFilter");
      String displayMode = args.getString("displayMode");
      return new DocumentsSelectorAsyncLoader(this, currentDir, filesFilter, displayMode);
    } else if (AsyncLoadHelper.EPUB_LOADER_ID == id) {
      // The internal and external EPUB loaders build identical loaders from the path, bookmark
      // type and reading mark. Only the id differs, which decides how onLoadFinished handles the
      // result.
      String epubFilePath = args.getString("epubFilePath");
      String bookMarkType = args.getString("bookmarkType");
      ReadingMark rMark = (ReadingMark) args.getParcelable("rMark");
      return new EpubAsyncLoader(this, epubFilePath, bookMarkType, rMark);
    } else if (AsyncLoadHelper.EPUB_EXTERNAL_LOADER_ID == id) {
      String epubFilePath = args.getString("epubFilePath");
      String bookMarkType = args.getString("bookmarkType");
      ReadingMark rMark = (ReadingMark) args.getParcelable("rMark");
      return new EpubAsyncLoader(this, epubFilePath, bookMarkType, rMark);
    } else if (AsyncLoadHelper.EPUB_SONGS_LOADER_ID == id) {
      // The songs loader needs no bookmark. The two dual loaders pass the EPUB identifier and a
      // trailing 1 or 2 that tells them apart.
      String epubFilePath = args.getString("epubFilePath");
      return new EpubAsyncLoader(this, epubFilePath, null, null);
    } else if (AsyncLoadHelper.EPUB_1DUAL_LOADER_ID == id) {
      String epubFilePath = args.getString("epubFilePath");
      String epubIdentifier = args.getString("epubIdentifier");
      return new EpubAsyncLoader(this, epubFilePath, null, null, epubIdentifier, 1);
    } else if (AsyncLoadHelper.EPUB_2DUAL_LOADER_ID == id) {
      String epubFilePath = args.getString("epubFilePath");
      String epubIdentifier = args.getString("epubIdentifier");
      return new EpubAsyncLoader(this, epubFilePath, null, null, epubIdentifier, 2);
    } else {
      // Unknown ids create no loader.
      return null;
    }
  }

  /**
   * Bible results close their spinner and destroy the loader. Otherwise initLoader would reuse it
   * and deliver the old result again instead of loading the next Bible.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onLoadFinished(Loader loader, Object data) {
    if (data instanceof LoadBibleResults) {
      if (defaultBibleLoaderFrmProgressDialog != null) {
        defaultBibleLoaderFrmProgressDialog.dismiss();
      }
      getSupportLoaderManager().destroyLoader(loader.getId());
      LoadBibleResults loadResult = (LoadBibleResults) data;

      if (loader.getId() == AsyncLoadHelper.DEFAULT_BIBLE_LOADER_ID || loader.getId() == AsyncLoadHelper.SECONDARY_BIBLE_LOADER_ID) {
        // A failed load shows a short toast, with the loader's error text on a new line when there
        // is any.
        if (loadResult.isError()) {
          String message = "Bible loaded KO. ";
          if (loadResult.getErrorMessage() != null && !"".equals(loadResult.getErrorMessage())) {
            message = "Bible loaded KO. " + '\n' + loadResult.getErrorMessage();
          }

          Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
          if (loader.getId() == AsyncLoadHelper.DEFAULT_BIBLE_LOADER_ID) {
            // After a default Bible load that was not marked as required, the scripture selector
            // opens on that Bible, unless this screen is already the selector or the chapters
            // grid. SINGLE_TOP reuses a selector already on top of the stack.
            if (!loadResult.wasDefaultBibleRequired()) {
              if (!getClass().getSimpleName().equals(ChaptersGridActivity.class.getSimpleName()) &&
                      !getClass().getSimpleName().equals(ScriptureSelectorActivity.class.getSimpleName())) {
                Intent i = new Intent(TemplateActivity.this, ScriptureSelectorActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("requestedBibleFilePath", loadResult.getLoadedBible().getBibleFilePath());
                startActivity(i);
              }
            }
          }
          // Every successful Bible load, default or secondary, ends with the possible
          // incompatibility notice.
          DialogsLoader.informUserPossibleBibleIncompat(this, loadResult);
        }
      }
    } else if (AsyncLoadHelper.LOAD_BOOKS_LIST_FOR_SELECTOR == loader.getId()) {
      // The selector loaders only close the shared spinner here. Their lists are not read in this
      // class.
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
      }
    } else if (AsyncLoadHelper.LOAD_DOCUMENTS_LIST_FOR_SELECTOR == loader.getId()) {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
      }
    } else if (data instanceof LoadEpubResults) {
      // As for the Bible loaders, the next file opened through the external or songs EPUB loader
      // needs a new loader.
      if (loader.getId() == AsyncLoadHelper.EPUB_EXTERNAL_LOADER_ID || loader.getId() == AsyncLoadHelper.EPUB_SONGS_LOADER_ID) {
        getSupportLoaderManager().destroyLoader(loader.getId());
      }
      LoadEpubResults eresult = (LoadEpubResults) data;
      if (!eresult.isError()) {
        // Of the EPUB loaders, only the external and songs ones are acted on here.
        if (loader.getId() == AsyncLoadHelper.EPUB_EXTERNAL_LOADER_ID) {
          try {
            File epubFile = new File(eresult.getEpubFilePath());
            EpubFileDescription epubd = eresult.getLoadedEpubDescription();
            String epubShFilename = epubFile.getName();
            if (epubd != null) {
              Book bookToSend = new Book(epubd.getTitle(), epubShFilename, "epub");
              bookToSend.setBookFilePath(epubFile.getPath());
              bookToSend.setBookShortFileName(epubShFilename);
              bookToSend.setEpubBookIdentifier(epubd.getIdentifier());
              Intent i = new Intent(TemplateActivity.this, EpubBooksReaderActivity.class);
              i.putExtra("selectedBook", bookToSend);
              // A bookmark type of "bookmark" passes the mark as a reading mark. Any other
              // non-null type passes it as the recent reading position, and a null type passes
              // neither.
              if (eresult.getBookmarkType() != null) {
                if ("bookmark".equals(eresult.getBookmarkType())) {
                  i.putExtra("readingMark", eresult.getrMark());
                } else {//recent position
                  i.putExtra("currentReadingTrace", eresult.getrMark());
                }
              }
              startActivity(i);
            } else {
              // A null description means the EPUB could not be read, so the user is asked whether
              // to delete the file.
              DialogsLoader.askToDeleteWrongEpub(this, epubFile);
            }
          } catch (Exception ex) {
            PlaLogger.appendLog(this.getClass().getName(), ex);
            Toast.makeText(this, "Exception while loading EPUB file:\r\n" + ex.toString(), Toast.LENGTH_LONG).show();
          }
        } else if (loader.getId() == AsyncLoadHelper.EPUB_SONGS_LOADER_ID) {
          File epubFile = new File(eresult.getEpubFilePath());
          EpubFileDescription epubd = eresult.getLoadedEpubDescription();
          String epubShFilename = epubFile.getName();
          if (epubd != null) {
            try {
              Book bookToSend = new Book(epubd.getTitle(), epubShFilename, "epub");
              bookToSend.setEpubBookIdentifier(epubd.getIdentifier());
              bookToSend.setBookFilePath(epubFile.getPath());
              bookToSend.setBookShortFileName(epubShFilename);
              Intent i = new Intent(TemplateActivity.this, EpubBooksReaderActivity.class);
              // SINGLE_TOP reuses a reader that is already on top of the stack.
              i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              i.putExtra("selectedBook", bookToSend);
              // OPEN_SONGS_BOOK identifies this reader launch in onActivityResult.
              startActivityForResult(i, PlandroidApp.OPEN_SONGS_BOOK);
            } catch (Exception ex) {
              PlaLogger.appendLog(this.getClass().getName(), ex);
              Toast.makeText(this, "Exception while loading songs EPUB file:\r\n" + ex.toString(), Toast.LENGTH_LONG).show();
            }
          } else {
            DialogsLoader.askToDeleteWrongEpub(this, epubFile);
          }
        }
      } else {
        // Load errors are always logged. The toast is skipped for files whose name starts with
        // "temp_".
        File epubFile = new File(eresult.getEpubFilePath());
        PlaLogger.appendLog(this.getClass().getName(), "<p class='exceptionMsg'>", eresult.getErrorMessage());
        if (!epubFile.getName().startsWith("temp_")) {
          Toast.makeText(this, "Exception while loading EPUB, message:\r\n" + eresult.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
      }
    }
    // The drawer is rebuilt after every finished load, whatever its id. loadCurrentLeftSlider
    // keeps the existing slider fragment.
    initializeNavDrawer(getTheme(), null, mTitle.toString(), null, false);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // The first branch checks only whether the Bible dialog field exists, not the loader id. The
    // selector ids are tested only while that field is null.
    if (defaultBibleLoaderFrmProgressDialog != null) {
      defaultBibleLoaderFrmProgressDialog.dismiss();
    } else if (AsyncLoadHelper.LOAD_BOOKS_LIST_FOR_SELECTOR == loader.getId()) {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
      }
    } else if (AsyncLoadHelper.LOAD_DOCUMENTS_LIST_FOR_SELECTOR == loader.getId()) {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
      }
    }
  }
  //</editor-fold>

}
