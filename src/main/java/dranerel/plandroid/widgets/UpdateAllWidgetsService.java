/*
 * Refreshes every large daily-text widget whose id arrives in the start intent, then arms an alarm
 * that restarts it at the next midnight. onStart applies each widget's stored language to the
 * default locale and to the service's resource configuration before calling
 * loadWidgetHtmlDailyText, because that method reads the month name and the file name through the
 * configuration. That method unpacks the current year's daily-text EPUB, locates the month through
 * the EPUB 2 NCX or the EPUB 3 navigation document, and converts it to a spine start index.
 * loadHtmlTextForToday picks today's chapter and keeps its text up to the groupExt block, and the
 * result is placed in a RemoteViews whose tap opens the main activity.
 */
package dranerel.plandroid.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dranerel.plandroid.LocalizationHelper;
import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.OpfManifestItem;
import dranerel.plandroid.epubsupport.epub20.NavPoint;
import dranerel.plandroid.epubsupport.epub30.NavItem;
import dranerel.plandroid.epubsupport.epub30.NavList;
import dranerel.plandroid.epubsupport.fileContainers.NavDocFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.NcxFileContainer;
import dranerel.plandroid.epubsupport.fileContainers.OpfFileContainer;
import dranerel.plandroid.features.dailytext.DtIO;
import dranerel.plandroid.notifications.NotificationsHelper;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

/**
 * Started through startForegroundService by PLAppWidgetProvider.updateAllAppWidgets and later by
 * its own alarm; onStart does all its work synchronously and then stops the service.
 */
public class UpdateAllWidgetsService extends Service {

	/**
	 * Log tag for the alarm message, the month-not-found warning and every exception caught while
	 * loading.
	 */
	private static final String TAG = UpdateAllWidgetsService.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service can only be started.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Goes first because the service is started with startForegroundService, after which
		// Android expects startForeground to be called promptly.
		NotificationsHelper.startForeground(this);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		// Only the ids from this extra are refreshed; the alarm set below forwards the same array.
		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		int[] widgetIds = manager.getAppWidgetIds(new ComponentName(getApplicationContext(), PLAppWidgetProvider.class));
		
		//updates of all widgets
		for (int appWidgetId : appWidgetIds){
			
			//get the language by widget id
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// One preference per widget: widget 7 uses "w_uilanguage_7", and a missing entry means
			// "en".
			String languageKey = "w_uilanguage_" + appWidgetId;
			String languageCode = sharedPrefs.getString(languageKey, "en");
			Locale widgetLocale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(languageCode);
		
			// Building widget layout with service context and package name
			Locale.setDefault(widgetLocale);
			// The resource configuration is changed before loading, so the month name and the EPUB
			// file name resolved inside loadWidgetHtmlDailyText follow this widget's language.
			Configuration config = getResources().getConfiguration();
			config.locale = widgetLocale;
			getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			// Runs once for each widget, so the archive is unpacked and parsed again on every
			// pass.
			String dailyText = loadWidgetHtmlDailyText();
			Spanned htmlDailyText = Html.fromHtml(dailyText);
			RemoteViews widget = new RemoteViews(getApplicationContext().getPackageName(), R.layout.plawidget_layout);
			widget.setTextViewText(R.id.widget_dailytext, htmlDailyText);
		
			// Register an onClickListener, when click on daily text, go to main activity
			Intent main = new Intent(getApplicationContext(), PLAndroidActivity.class);
			main.setAction(String.valueOf(PlandroidApp.OPEN_DAILY_TEXT));
			// Request code 0 with the same component and action gives every widget an equal
			// PendingIntent that opens the daily text.
			PendingIntent pendingMainIntent = PendingIntent.getActivity(getApplicationContext(), 0, main, 0);
			widget.setOnClickPendingIntent(R.id.widget_dailytext, pendingMainIntent);
			manager.updateAppWidget(appWidgetId, widget);
		}
		
		//Create a new alarm to trigger this service again tomorrow
		Intent alarmIntent = new Intent(getApplicationContext(), UpdateAllWidgetsService.class);
		// Keeps the midnight run working on the same ids as this run.
		alarmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service with request
        // code 0, leaving a single pending alarm.
        PendingIntent alarmPendingIntent = NotificationsHelper.getServicePendingIntent(
        		getApplicationContext(), 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        //Fire at midnight so the next day's text is shown
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);
        // Example: at 22:10 on 30 June, adding a day gives 1 July 22:10, and zeroing hour, minute,
        // second and millisecond gives 1 July 00:00:00.
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(System.currentTimeMillis());
        alarm.add(Calendar.DAY_OF_YEAR, 1);
        alarm.set(Calendar.HOUR_OF_DAY, 0);
        alarm.set(Calendar.MINUTE, 0);
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), alarmPendingIntent);
        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Event alarm set:" + alarm.getTime().toString());
 
		stopSelf();

		super.onStart(intent, startId);
	}
	
	
	/**
	 * 
	 * @return the html string
	 */
	private String loadWidgetHtmlDailyText(){
		
		// Left as the result whenever the month is not found or any exception is caught below.
		String resultString = "Oops loading error";
		Calendar calendar = GregorianCalendar.getInstance();
		
		//Find the file using the year from current date
		Integer currentYear = calendar.get(Calendar.YEAR);
		// "YY" in the resource name becomes the year text from index 2 onward, so 2025 gives "25".
		String filePath = getString(R.string.dailytext_epub_filename).replace("YY", currentYear.toString().substring(2));
		
		File theEpubFile = new File(FileIO.getMyAppDirectory(), filePath);
		
		if(theEpubFile.exists()){
			// Kept outside the try so the finally block can close the archive after success or an
			// exception.
			ZipFile zipEpub = null;
			try{
				
				zipEpub = new ZipFile(theEpubFile);
				File unzippedContentDirectoryFile = EpubIO.getEpubUnzipedDirectory(theEpubFile.getName());
				
				EpubFileUnzipper.unzip(zipEpub, unzippedContentDirectoryFile);
				ZipEntry xmlContainerZipEntry = zipEpub.getEntry("META-INF/container.xml");
				InputStream xmlContainerStream = EpubIO.getXmlContainerInputStream(zipEpub, xmlContainerZipEntry);
				// container.xml names the OPF path, which is resolved against the unpacked
				// directory.
				String opfFileAddress = EpubIO.readOpfPathFromXmlContainer(xmlContainerStream);

				int indexOfCurrentMonth = -1;
				// "MMMM" yields the full month name in the resource locale, the label searched for
				// in the navigation entries.
				String currentLocaleDateFormatSymbol = new SimpleDateFormat("MMMM", getResources().getConfiguration().locale).format(calendar.getTime());
				//some russian character fixes....
				if (currentLocaleDateFormatSymbol.endsWith("я")){
					// A final "я" becomes "ь", so "января" matches "январь"; "мая" matches "май".
					currentLocaleDateFormatSymbol = currentLocaleDateFormatSymbol.equals("мая") ? "май" : currentLocaleDateFormatSymbol.substring(0, currentLocaleDateFormatSymbol.length()-1) + "ь";
				}else if (currentLocaleDateFormatSymbol.endsWith("та")){
					// "марта" and "августа" lose their final "а".
					currentLocaleDateFormatSymbol = currentLocaleDateFormatSymbol.substring(0, currentLocaleDateFormatSymbol.length()-1);
				}
				
				OpfFileContainer opfFileContainer = LoadHelper.ReadOPFFile(new File (unzippedContentDirectoryFile,opfFileAddress));
				// Read before the null checks below, so a missing OPF ends in the general catch
				// and the placeholder is returned.
				String epubVersion = opfFileContainer.getEpubVersion();
				if (opfFileContainer != null && !epubVersion.equals("3.0")){
					
					File ncxFile = opfFileContainer.getNcxFile();
					NcxFileContainer ncxFileContainer = LoadHelper.ReadNCXFile(ncxFile);
					// A probe holding only the month name; indexOf returns the first navigation
					// point equal to it, or -1.
					NavPoint navPoint = new NavPoint(null, currentLocaleDateFormatSymbol , -1, -1);
					indexOfCurrentMonth = ncxFileContainer.getNavPointsList().indexOf(navPoint);
					if (indexOfCurrentMonth >= 0){
						Configuration config = getResources().getConfiguration();
						String currentMonthId = ncxFileContainer.getNavPointsList().get(indexOfCurrentMonth).getID();
						// The order value of the month's id is reduced by one, except for
						// languages starting with "de", where it stays as is: 40 becomes 39, or
						// stays 40 in German.
						int indexOfCurrentMonthItemRef = opfFileContainer.getItemIdsOrderMap().get(currentMonthId);
						indexOfCurrentMonthItemRef -= 1;
						if (config.locale.getLanguage().startsWith("de"))
							indexOfCurrentMonthItemRef +=1;
						resultString = loadHtmlTextForToday(opfFileContainer.getSpineChaptersList(), calendar, indexOfCurrentMonthItemRef);
					}
				}
				else if(opfFileContainer != null && epubVersion.equals("3.0")){
					File navDocFile = opfFileContainer.getNavDocFile();
					if (navDocFile != null && navDocFile.exists()){
						NavDocFileContainer navDocFileContainer = LoadHelper.ReadNavDocFile(navDocFile);
						Configuration config = getResources().getConfiguration();
						NavItem navItem = new NavItem(null, currentLocaleDateFormatSymbol);
						// Here the navigation document must parse, since its table-of-contents
						// list is used without null checks; any failure falls to the catch below.
						Integer indexOfTocList = navDocFileContainer.getIndexOfTocInList();
						NavList tocList = navDocFileContainer.getNavListsArrayList().get(indexOfTocList);
						indexOfCurrentMonth = tocList.getList().indexOf(navItem);
						if (indexOfCurrentMonth >= 0){
							String currentMonthId = tocList.getList().get(indexOfCurrentMonth).getId();
							int indexOfCurrentMonthItemRef = opfFileContainer.getItemIdsOrderMap().get(currentMonthId);
							indexOfCurrentMonthItemRef -= 1;
							if (config.locale.getLanguage().startsWith("de"))
								indexOfCurrentMonthItemRef +=1;
							resultString = loadHtmlTextForToday(opfFileContainer.getSpineChaptersList(), calendar, indexOfCurrentMonthItemRef);
						}
					}
				}
				// Only logged; the result keeps its placeholder.
				if (indexOfCurrentMonth < 0){
					PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Error from widgets service, current Month not found in epub file: " + theEpubFile.getPath());
				}
				xmlContainerStream.close();
			}catch(Exception exc){
				PlaLogger.appendLog(TAG, exc);
			}finally{
				if(zipEpub != null){
					try{
						zipEpub.close();
					}catch(IOException exc){
						PlaLogger.appendLog(TAG, exc);
					}
				}
			}
		}
		else{
			// With no EPUB for the current year, the widget shows the localized not-found message
			// and the expected file name.
			resultString = getString(R.string.filenotfound_message) + ": " + theEpubFile.getName();
		}
		

		return resultString;
	}
	
	
	/**
	 * The chapter for today is at month start plus day minus one in the spine: a start of 39 on
	 * the 1st reads index 39, and on the 31st reads index 69.
	 */
	private String loadHtmlTextForToday(ArrayList<OpfManifestItem> spineChaptersList, Calendar calendar, int indexOfCurrentMonthInSpine){
		String result = "";

		
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);
		Calendar validCalendarDate = new GregorianCalendar(currentYear, currentMonth, currentDay);
		int dayOfMonth = validCalendarDate.get(Calendar.DATE);
		OpfManifestItem currentDailyTextSpineChapter = spineChaptersList.get(indexOfCurrentMonthInSpine + dayOfMonth - 1 );
		String textHtml = DtIO.loadHtmlDailyText(new File (currentDailyTextSpineChapter.getHRef()), getApplicationContext());
		// Keeps the text from "<body" up to the first groupExt div; if that marker is absent or
		// lies before the body start, the rest of the document from "<body" is kept.
		int indexOfStartBoby = textHtml.indexOf("<body");
		int indexOfPostBodyStart = textHtml.indexOf("<div class=\"groupExt\">");
		if (indexOfPostBodyStart > indexOfStartBoby)
			result = textHtml.substring(indexOfStartBoby, indexOfPostBodyStart);
		else
			result = textHtml.substring(indexOfStartBoby);
		// Appends a closing body tag, since the cut drops the original one.
		result += "\r\n</body>";
		
		return  result;
	}


}
