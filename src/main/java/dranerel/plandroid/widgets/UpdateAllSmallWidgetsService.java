/*
 * Refreshes every small daily-text widget whose id arrives in the start intent, then schedules
 * itself to run again just after the next midnight. For each id, onStart reads that widget's
 * language preference and applies it to the default locale and to the service's resource
 * configuration; only then does it call loadWidgetShortHtmlDailyText, which reads both the file
 * name and the month name through that configuration. That method unpacks the current year's
 * daily-text EPUB, finds the current month in the EPUB 2 NCX or the EPUB 3 navigation document,
 * and turns it into a spine position. loadShortHtmlTextForToday then picks today's chapter and
 * keeps only its opening part, which is rendered into a RemoteViews that opens the main activity
 * when tapped.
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
import java.util.zip.ZipException;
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
 * Started by PLAppSmallWidgetProvider.updateAllSmallAppWidgets through startForegroundService, and
 * later by its own alarm; each run finishes all of its work inside onStart and then stops itself.
 */
public class UpdateAllSmallWidgetsService extends Service {

	/**
	 * Tag passed to PlaLogger for the alarm debug line, the month-not-found warning and logged
	 * exceptions.
	 */
	private static final String TAG = UpdateAllSmallWidgetsService.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is only reached through the provider and the alarm.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Called before anything else because the provider launches this service with
		// startForegroundService, and Android expects such a service to call startForeground soon
		// after it starts.
		NotificationsHelper.startForeground(this);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		// The ids to refresh are taken only from this extra; the provider sets it, and the alarm
		// intent built below carries the same array forward.
		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		int[] widgetIds = manager.getAppWidgetIds(new ComponentName(getApplicationContext(), PLAppSmallWidgetProvider.class));
		
		//updates of all widgets
		for (int appWidgetId : appWidgetIds){
			
			//get the language by widget id
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The key joins a fixed prefix with the widget id, so widget 42 reads
			// "w_uilanguage_42"; when the key is absent the widget falls back to "en".
			String languageKey = "w_uilanguage_" + appWidgetId;
			String languageCode = sharedPrefs.getString(languageKey, "en");
			Locale widgetLocale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(languageCode);
		
			// Building widget layout with service context and package name
			Locale.setDefault(widgetLocale);
			// The locale is written into the resource configuration inside the loop, so each
			// widget in one run can get text in its own language; the month lookup below reads it
			// back from getResources().getConfiguration().locale.
			Configuration config = getResources().getConfiguration();
			config.locale = widgetLocale;
			getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			// Loaded once per widget, so the EPUB is unzipped and parsed again for every id in the
			// array.
			String dailyTextHtmlStr = loadWidgetShortHtmlDailyText();
			// Html.fromHtml turns the trimmed chapter markup into styled text that the widget's
			// TextView can show.
			Spanned dailyTextSpannedStr = Html.fromHtml(dailyTextHtmlStr);
			
			RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.plawidget_small_layout);
			views.setTextViewText(R.id.widget_dailytext, dailyTextSpannedStr);
		
			// Register an onClickListener, when click on daily text, go to main activity
			Intent main = new Intent(getApplicationContext(), PLAndroidActivity.class);
			// With the same component, action and request code 0, every widget on every run gets
			// an equal PendingIntent that opens the daily text.
			main.setAction(String.valueOf(PlandroidApp.OPEN_DAILY_TEXT));
			PendingIntent pendingMainIntent = PendingIntent.getActivity(getApplicationContext(), 0, main, 0);
			views.setOnClickPendingIntent(R.id.widget_dailytext, pendingMainIntent);
			manager.updateAppWidget(appWidgetId, views);
		}
		
		//Create a new alarm to trigger this service again tomorrow
		Intent alarmIntent = new Intent(getApplicationContext(), UpdateAllSmallWidgetsService.class);
		// Passing the same ids keeps the set of widgets refreshed at midnight identical to this
		// run's set.
		alarmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for this service with request code
        // 0, so each run leaves a single pending alarm.
        PendingIntent alarmPendingIntent = NotificationsHelper.getServicePendingIntent(
        		getApplicationContext(), 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        //Fire one second after midnight so the next day's text is shown
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);
        // Example: a run at 17:30 on 14 March adds one day to reach 15 March 17:30, then clears
        // hour and minute, sets the second to 1 and the millisecond to 0, giving 15 March
        // 00:00:01; RTC_WAKEUP lets this wall-clock time wake the device.
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(System.currentTimeMillis());
        alarm.add(Calendar.DAY_OF_YEAR, 1);
        alarm.set(Calendar.HOUR_OF_DAY, 0);
        alarm.set(Calendar.MINUTE, 0);
        alarm.set(Calendar.SECOND, 1);
        alarm.set(Calendar.MILLISECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), alarmPendingIntent);
        PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Event alarm set:" + alarm.getTime().toString());
 
		stopSelf();

		super.onStart(intent, startId);
	}
	
	
	/**loadWidgetShortHtmlDailyText
	 * 
	 * @return the html string
	 */
	private String loadWidgetShortHtmlDailyText(){
		
		// Returned unchanged when the month is not found or a ZipException or IOException is
		// caught, so the widget then shows this text.
		String resultString = "Oops loading error";
		Calendar calendar = GregorianCalendar.getInstance();
		
		//Find the file using the year from current date
		Integer currentYear = calendar.get(Calendar.YEAR);
		// The resource name has "YY" replaced by the year text from index 2 onward, so for a
		// four-digit year such as 2025 the token becomes "25".
		String filePath = getString(R.string.dailytext_epub_filename).replace("YY", currentYear.toString().substring(2));
		
		File theEpubFile = new File(FileIO.getMyAppDirectory(), filePath);
		
		if(theEpubFile.exists()){
			// Declared outside the try so the finally block can close it whatever happens inside.
			ZipFile zipEpub = null;
			try{
				
				zipEpub = new ZipFile(theEpubFile);
				File unzippedContentDirectoryFile = EpubIO.getEpubUnzipedDirectory(theEpubFile.getName());
				
				// The archive is unpacked so the OPF, NCX and chapter files can be read as
				// ordinary files from this directory.
				EpubFileUnzipper.unzip(zipEpub, unzippedContentDirectoryFile);
				// container.xml gives the OPF path, which is then resolved against the unpacked
				// directory.
				ZipEntry xmlContainerZipEntry = zipEpub.getEntry("META-INF/container.xml");
				InputStream xmlContainerStream = EpubIO.getXmlContainerInputStream(zipEpub, xmlContainerZipEntry);
				String opfFileAddress = EpubIO.readOpfPathFromXmlContainer(xmlContainerStream);
	
				int indexOfCurrentMonth = -1;
				// "MMMM" yields the full month name in the resource locale; that name is the label
				// searched for among the navigation entries.
				String currentLocaleDateFormatSymbol = new SimpleDateFormat("MMMM", getResources().getConfiguration().locale).format(calendar.getTime());
				//some russian character fixes....
				if (currentLocaleDateFormatSymbol.endsWith("я")){
					// Replaces a final "я" with "ь", so "января" becomes "январь"; "мая" becomes "май".
					currentLocaleDateFormatSymbol = currentLocaleDateFormatSymbol.equals("мая") ? "май" : currentLocaleDateFormatSymbol.substring(0, currentLocaleDateFormatSymbol.length()-1) + "ь";
				}else if (currentLocaleDateFormatSymbol.endsWith("та")){
					// "марта" and "августа" lose their final "а".
					currentLocaleDateFormatSymbol = currentLocaleDateFormatSymbol.substring(0, currentLocaleDateFormatSymbol.length()-1);
				}
				
				OpfFileContainer opfFileContainer = LoadHelper.ReadOPFFile(new File (unzippedContentDirectoryFile,opfFileAddress));
				// epubVersion stays null when the OPF could not be read, and both branches test
				// the container first, so neither runs in that case.
				String epubVersion = opfFileContainer != null ? opfFileContainer.getEpubVersion() : null;
				if (opfFileContainer != null && !epubVersion.equals("3.0")){
					
					File ncxFile = opfFileContainer.getNcxFile();
					NcxFileContainer ncxFileContainer = LoadHelper.ReadNCXFile(ncxFile);
					// The probe carries only the month name plus null and -1 placeholders; indexOf
					// returns the first navigation point equal to it, or -1.
					NavPoint navPoint = new NavPoint(null, currentLocaleDateFormatSymbol , -1, -1);
					indexOfCurrentMonth = ncxFileContainer.getNavPointsList().indexOf(navPoint);
					// For a language starting with "de", the nav index moves one entry forward
					// before its id is read, and the resulting spine index is shifted back by one.
					if (indexOfCurrentMonth >= 0){
						Configuration config = getResources().getConfiguration();
						if (config.locale.getLanguage().startsWith("de"))
							indexOfCurrentMonth+=1;
						String currentMonthId = ncxFileContainer.getNavPointsList().get(indexOfCurrentMonth).getID();
						// The id's position from getItemIdsOrderMap is reduced by one; for example
						// an order value of 40 gives 39, or 40 again for German.
						int indexOfCurrentMonthItemRef = opfFileContainer.getItemIdsOrderMap().get(currentMonthId);
						indexOfCurrentMonthItemRef -= 1;
						if (config.locale.getLanguage().startsWith("de"))
							indexOfCurrentMonthItemRef +=1;
						resultString = loadShortHtmlTextForToday(opfFileContainer.getSpineChaptersList(), calendar, indexOfCurrentMonthItemRef);
					}
				}
				else if(opfFileContainer != null && epubVersion.equals("3.0")){
					File navDocFile = opfFileContainer.getNavDocFile();
					if (navDocFile != null && navDocFile.exists()){
						NavDocFileContainer navDocFileContainer = LoadHelper.ReadNavDocFile(navDocFile);
						Configuration config = getResources().getConfiguration();
						NavItem navItem = new NavItem(null, currentLocaleDateFormatSymbol);
						// These null checks make a missing navigation document or
						// table-of-contents list end with index -1 instead of reaching the lookup.
						Integer indexOfTocList = navDocFileContainer != null ? navDocFileContainer.getIndexOfTocInList() : 0;
						NavList tocList = navDocFileContainer != null ? navDocFileContainer.getNavListsArrayList().get(indexOfTocList) : null;
						indexOfCurrentMonth = tocList != null ? tocList.getList().indexOf(navItem) : -1;
						if (indexOfCurrentMonth >= 0){
							if (config.locale.getLanguage().startsWith("de"))
								indexOfCurrentMonth+=1;
							String currentMonthId = tocList.getList().get(indexOfCurrentMonth).getId();
							int indexOfCurrentMonthItemRef = opfFileContainer.getItemIdsOrderMap().get(currentMonthId);
							indexOfCurrentMonthItemRef -= 1;
							if (config.locale.getLanguage().startsWith("de"))
								indexOfCurrentMonthItemRef +=1;
							resultString = loadShortHtmlTextForToday(opfFileContainer.getSpineChaptersList(), calendar, indexOfCurrentMonthItemRef);
						}
					}
				}
				// Only a warning is logged here; the result keeps its placeholder.
				if (indexOfCurrentMonth < 0){
					PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Error from widgets service, current Month not found in epub file: " + theEpubFile.getPath());
				}
				xmlContainerStream.close();
				zipEpub.close();
			}catch(ZipException zipExc){
				PlaLogger.appendLog(TAG, zipExc);
			} catch (IOException ioExp) {
				PlaLogger.appendLog(TAG, ioExp);
			} finally{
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
			// When this year's EPUB is absent, the widget shows the localized not-found message
			// followed by the expected file name.
			resultString = getString(R.string.filenotfound_message) + ": " + theEpubFile.getName();
		}
		

		return resultString;
	}
	
	
	/**
	 * Today's chapter sits at month start plus day minus one in the spine: with a start of 39 on
	 * the 15th, index 53 is read; the rebuilt GregorianCalendar returns the same day number that
	 * was passed into it.
	 */
	private String loadShortHtmlTextForToday(ArrayList<OpfManifestItem> spineChaptersList, Calendar calendar, int indexOfCurrentMonthInSpine){
		String result = "";

		
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);
		Calendar validCalendarDate = new GregorianCalendar(currentYear, currentMonth, currentDay);
		int dayOfMonth = validCalendarDate.get(Calendar.DATE);
		OpfManifestItem currentDailyTextSpineChapter = spineChaptersList.get(indexOfCurrentMonthInSpine + dayOfMonth - 1 );
		String textHtml = DtIO.loadHtmlDailyText(new File (currentDailyTextSpineChapter.getHRef()), getApplicationContext());
		// Keeps the text from "<body" up to the first bodyTxt div; when that marker is missing or
		// comes before the body start, everything from "<body" to the end is kept.
		int indexOfStartBoby = textHtml.indexOf("<body");
		int indexOfPostBodyStart = textHtml.indexOf("<div class=\"bodyTxt\">");
		if (indexOfPostBodyStart > indexOfStartBoby)
			result = textHtml.substring(indexOfStartBoby, indexOfPostBodyStart);
		else
			result = textHtml.substring(indexOfStartBoby);
		// The cut removes the original closing tag, so a closing body tag is appended to keep the
		// fragment balanced for Html.fromHtml.
		result += "\r\n</body>";
		
		return  result;
	}

}
