/*
 * Shows the daily text for one date, either from a .plad file of monthly entries or from a
 * year-specific EPUB opened at the current month's chapter. onCreate takes the date from the
 * "timeInMillisec" extra or uses now, and builds the year's file name. It can first copy the EPUB
 * from the external document tree into a local temp file. It then either loads the .plad months,
 * or unzips the EPUB, reads its OPF plus NCX or nav document, finds the month entry and gives the
 * spine index to MainDailyTextFragment in content_frame. Date picks, font-size changes and restart
 * requests all go through reload, which restarts the activity with the new date and the same .plad
 * extras.
 */
package dranerel.plandroid.features.dailytext.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.ErrorFragment;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.epubsupport.NoteRefDialogFragment;
import dranerel.plandroid.epubsupport.OpfManifestItem;
import dranerel.plandroid.epubsupport.epub20.NavPoint;
import dranerel.plandroid.epubsupport.epub30.NavItem;
import dranerel.plandroid.epubsupport.epub30.NavList;
import dranerel.plandroid.epubsupport.fileContainers.NavDocFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.NcxFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.OpfFileContainer;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.dailytext.DtIO;
import dranerel.plandroid.features.dailytext.Month;
import dranerel.plandroid.features.dailytext.fragments.Dt_DatePickerFragment;
import dranerel.plandroid.features.dailytext.fragments.MainDailyTextFragment;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.notifications.NotificationsHelper;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.settings.FontSizeDialogFragment;

public class DailyTextActivity extends TemplateActivity
        implements Dt_DatePickerFragment.TaskCallbacks, FontSizeDialogFragment.OnFontSizeChangedListener,
        MainDailyTextFragment.OnDailyTextPageSelectedListener, NoteRefDialogFragment.FootnoteLinkListener {

    public static final String TAG = DailyTextActivity.class.getSimpleName();

    /**
     * Static, so it holds the value set by the most recently created instance. It starts as the
     * EPUB in the app directory and is swapped for a temp copy when the external copy succeeds.
     * Error messages and requestLoadingFootnoteLink read it later.
     */
    static File myDayTextFile = null;

    /**
     * Zero-based day within the shown month, reported by the fragment through
     * onDailyTextPageSelected. It stays 0 until a page is reported, so a font change before that
     * reloads the 1st of the month.
     */
    private int dayIndex;
    /**
     * The date being shown, set once in onCreate and only read afterwards (reload,
     * restartActivity, font-size reload).
     */
    private Calendar currentCal;
    /**
     * Filled only on the EPUB path; it stays null when a .plad file is shown, and
     * initEpubDailyTextPagerFragment depends on it being set.
     */
    private OpfFileContainer currentOpfContainer;
    /**
     * Set to false only when a .plad file is loaded; passed to the font-size dialog.
     */
    private boolean isEpubView;

    @Override
    public void setContentView(int layoutResID) {
        // Whatever layout id is passed in, the drawer reader layout is installed, because every
        // fragment here is placed into its content_frame.
        super.setContentView(R.layout.main_drawer_reader_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentCal = Calendar.getInstance();
        //sets the calendar to a given date instead of to now() when an intent with given date exist
        Intent intent = this.getIntent();
        // A missing extra reads as 0, so a date of exactly epoch millisecond 0 is treated the same
        // as no date, and today is shown.
        long dateInMillisec = intent.getLongExtra("timeInMillisec",0);
        if(dateInMillisec != 0) {
            currentCal.setTimeInMillis(dateInMillisec);

        }
        Integer curYear = currentCal.get(Calendar.YEAR);

        isEpubView = true;
        // The two-digit year replaces every "YY" in the file-name resource; for example, year 2024
        // gives "24".
        String epubFileName = getString(R.string.dailytext_epub_filename).replace("YY", curYear.toString().substring(2));

        myDayTextFile = new File(FileIO.getMyAppDirectory(), epubFileName);
        // The external copy is tried only when the preference is on and a tree URI is stored. The
        // search goes from the tree root to the folder named like the app directory, then the
        // device-language folder, then a file with the same name as the local EPUB.
        boolean isTryLoadFromExternal = prefs.getBoolean("useExternalStorageAsDefault",false);
		Uri uriActualExternalLocation = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
		if(uriActualExternalLocation!=null && isTryLoadFromExternal) {
            String deviceLanguage = this.getResources().getConfiguration().locale.getLanguage();
			DocumentFile dfActualExternalLocation = DocumentFile.fromTreeUri(this,uriActualExternalLocation);
			DocumentFile dfMyAppExternalLocation = dfActualExternalLocation.findFile(FileIO.getMyAppDirectory().getName());
			if(dfMyAppExternalLocation!=null && dfMyAppExternalLocation.isDirectory()) {
                DocumentFile dfLocaleExternalLocation = dfMyAppExternalLocation.findFile(deviceLanguage);
			    if( dfLocaleExternalLocation!=null && dfLocaleExternalLocation.isDirectory()) {
                    DocumentFile dfManagedEpubFile = dfLocaleExternalLocation.findFile(myDayTextFile.getName());
                    if (dfManagedEpubFile != null) {

                        Uri uriExternalLocation = dfManagedEpubFile.getUri();
                        DocumentFile dfExternalLocation = DocumentFile.fromSingleUri(this, uriExternalLocation);
                        InputStream is = null;
                        OutputStream os = null;
                        File tempFile = null;
                        try {
                            is = this.getContentResolver().openInputStream(uriExternalLocation);
                            tempFile = FileIO.createEmptyLocalTempFile(dfExternalLocation.getName());
                            os = new FileOutputStream(tempFile);
                            IOUtils.copy(is, os);

                            // The temp file is used only after the whole copy succeeds; if an
                            // IOException occurs, myDayTextFile keeps the app-directory path.
                            myDayTextFile = tempFile;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } finally {
                            // Each stream is closed in its own try, so a failure closing the input
                            // stream does not stop the output stream from being closed.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // A .plad opened for a language: the .plad file given, or else that language's .plad of
        // this year in its folder, is paged through day by day instead of the EPUB.
        String pladLanguage = intent.getStringExtra("selectedLanguage");
        String pladFilePath = intent.getStringExtra("pladFilePath");
        // Without a given path, the file is looked up as <language>/dt<YY>_<language>.plad in the
        // app directory; for example, "de" in 2024 gives "de/dt24_de.plad".
        File pladFile = pladFilePath != null ? new File(pladFilePath)
                : new File(FileIO.getMyAppDirectory(), pladLanguage + "/dt" + curYear.toString().substring(2) + "_" + pladLanguage + ".plad");
        // The .plad branch needs the language extra; a pladFilePath passed without a language
        // falls through to the EPUB branch.
        if (pladLanguage != null && pladFile.exists()) {
            isEpubView = false;
            // The plad pager starts at position 0 with no book id and no spine list; the months
            // parsed from the file are its only content.
            initMainDailyTextFragment(null, 0, pladFile.getPath(), DtIO.loadPladMonths(pladFile), null);
        }
        else if(myDayTextFile.exists()) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(myDayTextFile);

                // The unzip target directory is derived from the EPUB file name, so the temp copy
                // and the app-directory file each get a directory from their own name.
                File unzippedDirectory = EpubIO.getEpubUnzipedDirectory(myDayTextFile.getName());

                EpubFileUnzipper.unzip(zipFile, unzippedDirectory);
                //read the opf-file location from meta-inf/container.xml
                String opfPathString = EpubIO.readOpfPathFromXmlContainer(
                        EpubIO.getXmlContainerInputStream(zipFile, zipFile.getEntry("META-INF/container.xml")));
                // The OPF path from container.xml is resolved against the unzipped directory, not
                // read from the zip.
                currentOpfContainer = LoadHelper.ReadOPFFile(new File(unzippedDirectory,opfPathString));

                String currentMonth = null;

                int curNavPointIdx = -1;
                EpubFileDescription epubFileDescription = EpubIO.readEpubFileDescription(myDayTextFile);
                String epubVersion = currentOpfContainer.getEpubVersion();
                Configuration myConfig = this.getResources().getConfiguration();
                // Both lists are filled only for a Russian locale. For any other locale they stay
                // empty, indexOf returns -1, and the formatted month name is used unchanged.
                ArrayList<String> monthsNames = new ArrayList<>(); //month-array in nominative case
                ArrayList<String> monthsNamesGenitive = new ArrayList<>();
                if(myConfig.locale.getLanguage().startsWith("ru")) {
                    monthsNames.add("январь");
                    monthsNames.add("февраль");
                    monthsNames.add("март");
                    monthsNames.add("апрель");
                    monthsNames.add("май");
                    monthsNames.add("июнь");
                    monthsNames.add("июль");
                    monthsNames.add("август");
                    monthsNames.add("сентябрь");
                    monthsNames.add("октябрь");
                    monthsNames.add("ноябрь");
                    monthsNames.add("декабрь");

                    monthsNamesGenitive.add("января");
                    monthsNamesGenitive.add("февраля");
                    monthsNamesGenitive.add("марта");
                    monthsNamesGenitive.add("апреля");
                    monthsNamesGenitive.add("мая");
                    monthsNamesGenitive.add("июня");
                    monthsNamesGenitive.add("июля");
                    monthsNamesGenitive.add("августа");
                    monthsNamesGenitive.add("сентября");
                    monthsNamesGenitive.add("октября");
                    monthsNamesGenitive.add("ноября");
                    monthsNamesGenitive.add("декабря");
                }

                // Any version string other than exactly "3.0" is handled through the NCX table of
                // contents.
                boolean is30ePub = epubVersion.equals("3.0");
                if(!is30ePub) {
                    NcxFileContainer ncx = LoadHelper.ReadNCXFile(currentOpfContainer.getNcxFile());
                    currentMonth = new SimpleDateFormat("MMMM",myConfig.locale).format(currentCal.getTime());
                    // If the locale's "MMMM" output is in the genitive list, it is replaced by the
                    // nominative name at the same index, so it can match the table-of-contents
                    // label.
                    int monthIndexInGenitive = monthsNamesGenitive.indexOf(currentMonth);
                    if(monthIndexInGenitive >= 0)
                        currentMonth = monthsNames.get(monthIndexInGenitive);
                    // A lookup key with only the label filled in; the match found by indexOf
                    // depends on how NavPoint compares entries.
                    NavPoint curNavPoint = new NavPoint(null,currentMonth,-1,-1);
                    curNavPointIdx = ncx.getNavPointsList().indexOf(curNavPoint);
                    if(curNavPointIdx >= 0) {
                        String manifestItemId = ncx.getNavPointsList().get(curNavPointIdx).getID();
                        //spine list index of current month
                        int spineListIdx = currentOpfContainer.getItemIdsOrderMap().get(manifestItemId) - 1;
                        //the German epub file is shifted by one page
                        int germanShiftCorrection = 0;
                        if(myConfig.locale.getLanguage().startsWith("de"))
                            germanShiftCorrection = 1;
                        spineListIdx = spineListIdx + germanShiftCorrection;
                        //start epub fragment with current date
                        initEpubDailyTextPagerFragment(epubFileDescription.getIdentifier(), spineListIdx);
                    }
                }
                else { //epub30Version
                    File navDocFile = currentOpfContainer.getNavDocFile();
                    if(navDocFile != null && navDocFile.exists()) {
                        NavDocFileContainer navDocFileContainer = LoadHelper.ReadNavDocFile(navDocFile);
                        currentMonth = new SimpleDateFormat("MMMM",myConfig.locale).format(currentCal.getTime());
                        // Unlike the NCX branch, the genitive mapping here is guarded by the
                        // locale check, but the result is the same because the lists are only
                        // filled for "ru".
                        if(myConfig.locale.getLanguage().startsWith("ru")) {
                            int monthIndexInGenitive = monthsNamesGenitive.indexOf(currentMonth);
                            if(monthIndexInGenitive >= 0)
                                currentMonth = monthsNames.get(monthIndexInGenitive);
                        }
                        NavItem curNavItem = new NavItem(null,currentMonth);

                        // The nav document can hold several nav lists; indexOfToc selects the
                        // table of contents among them, defaulting to the first.
                        Integer indexOfToc = 0;
                        if(navDocFileContainer != null)
                            indexOfToc = navDocFileContainer.getIndexOfTocInList();
                        NavList toc = navDocFileContainer != null ? navDocFileContainer.getNavListsArrayList().get(indexOfToc) : null;
                        curNavPointIdx = toc != null ? toc.getList().indexOf(curNavItem) : -1;
                        if(curNavPointIdx >= 0) {
                            String manifestItemId = toc.getList().get(curNavPointIdx).getId();
                            //spine list index of current month
                            int spineListIdx = currentOpfContainer.getItemIdsOrderMap().get(manifestItemId) - 1;

                            //the German epub file is shifted by one page
                            int germanShiftCorrection = 0;
                            if(myConfig.locale.getLanguage().startsWith("de"))
                                germanShiftCorrection = 1;
                            spineListIdx = spineListIdx + germanShiftCorrection;
                            //start epub fragment with current date
                            initEpubDailyTextPagerFragment(epubFileDescription.getIdentifier(), spineListIdx);
                        }
                    }

                }
                // When no month entry is found, or a 3.0 EPUB has no nav document, only a toast is
                // shown and no fragment is placed in content_frame.
                if(curNavPointIdx < 0) {
                    Toast.makeText(this,"Error, current Month (" + currentMonth + ") not found in epub file: " + myDayTextFile.getPath(), Toast.LENGTH_LONG).show();
                }

                zipFile.close();
            } catch (IOException e) {
                // Any IOException while unzipping or parsing is logged and the activity is
                // finished; the rest of onCreate still runs.
                PlaLogger.appendLog(TAG, e);
                this.finish();
            } finally {
                if(zipFile!=null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
            }
        }
        else {
            // Neither a .plad file nor the EPUB exists, so the error is shown both as a toast and
            // as an ErrorFragment in content_frame.
            Toast.makeText(this, getString(R.string.filenotfound_message) + myDayTextFile.getPath(), Toast.LENGTH_LONG).show();
            loadErrorFragment(getString(R.string.filenotfound_message)  + myDayTextFile.getPath());
        }

        // The keep-screen-on preference defaults to true, so the flag is added unless the user has
        // turned it off.
        if(getPrefs().getBoolean("keepScreenOn", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the presence of the "internal_message" extra marks a notification start; then
        // the daily-text notification is cleared.
        if(this.checkIfStartedByInternalNotification(getIntent())) {
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NotificationsHelper.DT_NOTIFICATION_ID);
        }
    }

    /**
     * Puts an ErrorFragment with the message into content_frame, replacing any fragment there.
     */
    private void loadErrorFragment(String errorMessage) {
        Fragment fragment = ErrorFragment.newInstance(errorMessage);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace whatever is in the fragment_container view with fragment
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    private void initEpubDailyTextPagerFragment(String bookId, int startingChapterIndex) {
        // The epub pager needs no plad file path or month list; it pages through the spine
        // chapters from the given spine index.
        initMainDailyTextFragment(bookId, startingChapterIndex, null, null, currentOpfContainer.getSpineChaptersList());
    }

    /**
     * Builds the pager fragment from the shown date plus either the .plad arguments or the EPUB
     * arguments, and replaces content_frame with it; the commit is asynchronous.
     */
    private void initMainDailyTextFragment(String bookId, Integer startPosition,
                                           String pladFilePath, ArrayList<Month> monthsList, ArrayList<OpfManifestItem> spineChapters) {

        MainDailyTextFragment fragment = MainDailyTextFragment.newInstance(currentCal.getTime(), startPosition,
                bookId, pladFilePath,
                monthsList, spineChapters);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dailytext_menu, menu);
        return true;
    }

    /**
     * Only dates in the current calendar year are accepted, because the file names are built from
     * the year. For example, picking a 2025 date during 2024 only shows a toast. DatePicker's
     * zero-based month passes straight into GregorianCalendar, which also counts months from zero.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar currCal = Calendar.getInstance();
        int currYear = currCal.get(Calendar.YEAR);

        if(currYear == year)
            this.reload(new GregorianCalendar(year, month, day).getTime());
        else
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.onlyCurrentYearDatesAllowed),Toast.LENGTH_LONG).show();

    }

    @Override
    public void requestLoadingFootnoteLink(String footnoteLink) {
        // The EPUB reader opens the daily text at the note's link.
        AsyncLoadHelper.loadEpubFromBookMark(this, myDayTextFile.getPath(), "bookmark", new ReadingMark("", "epub",
                myDayTextFile.getPath(), "epub", footnoteLink, 0, 0, 0f, Calendar.getInstance().getTime()));
    }

    /**
     * Removes the font-size dialog if it is still attached. For sizes of 12 or more, it reloads
     * the shown day so the pages render at the new size. The day is rebuilt from the month of
     * currentCal and dayIndex + 1; for example, dayIndex 14 in March reloads March 15.
     */
    @Override
    public void OnFontSizeChanged(int fontSize) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag("fontsize_dialog");
        if (prev != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }
        //reestablish current date into current calendar
        if(fontSize >= 12) {
            int curYear = currentCal.get(Calendar.YEAR);
            int curMonth = currentCal.get(Calendar.MONTH);

            this.reload(new GregorianCalendar(curYear, curMonth, dayIndex +1).getTime());
        }
    }

    /**
     * The drawer toggle and the superclass get the item first; only if neither handles it are this
     * screen's date-picker and font-size items checked. Unknown ids return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.show_datepicker:
                showDatePickerDialog();
                return true;

            case R.id.dt_font_size:
                showFontSizeDialog();
                return true;

            default:
                return false;
        }
    }

    public void reload(Date date) {
        // Reloading finishes this instance and starts a fresh one with the date (and the .plad
        // language and file, if any) as extras.
        // Transitions are set to 0 before and after finish, and NO_ANIMATION is added, so the swap
        // shows no animation.
        Intent reloadIntent = new Intent(PlandroidApp.getContext(), DailyTextActivity.class);
        reloadIntent.putExtra("timeInMillisec", date.getTime());
        // Passing the .plad extras along keeps a .plad session in .plad mode after the reload. The
        // "internal_message" extra is not copied, so the new instance does not cancel the
        // notification again.
        reloadIntent.putExtra("selectedLanguage", getIntent().getStringExtra("selectedLanguage"));
        reloadIntent.putExtra("pladFilePath", getIntent().getStringExtra("pladFilePath"));
        reloadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(reloadIntent);
    }

    /**
     * Opens the date picker; the chosen date comes back through onDateSet.
     */
    public void showDatePickerDialog() {
        Dt_DatePickerFragment fragment = Dt_DatePickerFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Any earlier font-size dialog is removed in the same transaction that shows the new one, and
     * the transaction is put on the back stack so Back dismisses the dialog. isEpubView tells the
     * dialog which kind of view it is sizing.
     */
    private void showFontSizeDialog() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        FontSizeDialogFragment dialogFrag = FontSizeDialogFragment.newInstance(isEpubView);
        dialogFrag.show(fragmentTransaction,"fontsize_dialog");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first Back event, not key repeats, is offered to the daily-text fragment. If
        // its goBack consumes the event the activity stays open; otherwise, and when content_frame
        // holds another fragment such as the error view, default handling applies.
        if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {
            Fragment dailyTextFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (dailyTextFragment != null && dailyTextFragment instanceof MainDailyTextFragment) {
                if(((MainDailyTextFragment)dailyTextFragment).goBack())
                    return true;
                else
                    return super.onKeyDown(keyCode, event);

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDailyTextPageSelected(int dayIndex) {
        // Stored for OnFontSizeChanged, which rebuilds the date from this index.
        this.dayIndex = dayIndex;
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {
        //nothing to do here
    }

    @Override
    public void restartActivity(boolean changedLanguage) {
        if(this.currentCal != null)
            reload(currentCal.getTime());
        else
            reload(Calendar.getInstance().getTime());
    }

    /**
     * @return true if started from clicking a notification
     */
    private boolean checkIfStartedByInternalNotification(Intent intent) {
        // A null intent falls back to the activity's own launch intent.
        if(intent == null)
            intent = getIntent();
        String message = intent.getStringExtra("internal_message");
        return (message != null);
    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment fragment, String activityTitle,
                                            Bitmap drawerHeaderDrawableImage, boolean isTablet) {

        // The caller's image and title are replaced by the daily-text calendar icon and the
        // daily-text feature title before the superclass builds the drawer.
        drawerHeaderDrawableImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_dt_cal);
        super.initializeNavDrawer(theme, fragment, getString(R.string.feature_dailytext_title),
                drawerHeaderDrawableImage, isTablet);
    }

}
