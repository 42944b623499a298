/*
 * Refreshes one small home-screen widget with the opening part of today's daily text, read from a
 * yearly EPUB stored in the app directory. onStart reads the widget id from the intent and
 * switches the locale to that widget's saved language. It then builds the HTML through
 * loadWidgetShortHtmlDailyText and pushes it into the small layout, with a tap action that opens
 * the main activity. The loader unzips the EPUB, finds the OPF through META-INF/container.xml,
 * then locates the current month in the NCX table of contents (EPUB 2) or in the navigation
 * document's TOC list (EPUB 3). The month's spine position plus the day of month picks the chapter
 * that loadShortHtmlTextForToday trims to its start.
 */
package dranerel.plandroid.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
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
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

public class UpdateSingleSmallWidgetService extends Service
{
	/**
	 * Tag passed to PlaLogger with each log entry from this service.
	 */
	private static final String TAG = UpdateSingleSmallWidgetService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service only does work through start requests.
		return null;
	}


	@Override
	public void onStart(Intent intent, int startId)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		// A missing widgetId extra yields -1, which the check below treats as nothing to update.
		int widgetID = intent.getIntExtra("widgetId", -1);

		if (widgetID > -1)
		{
			//TODO: handle better if pref is not found. Right now, also if it is not found we show Widget in English!
			String savedUILanguagePrefString = "w_uilanguage_" + Integer.toString(widgetID);
			String curLang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(savedUILanguagePrefString, "en");

			Locale widgetLocaleToUse;
			widgetLocaleToUse = LocalizationHelper.getLocaleFromLanguageAndCountryCode(curLang);
			// The locale is set both as the JVM default and in the resource configuration. As a
			// result, later getString calls and the "MMMM" month formatting in the loader use the
			// widget's language rather than the device's.
			Locale.setDefault(widgetLocaleToUse);
			Configuration config = getResources().getConfiguration();
			config.locale = widgetLocaleToUse;
			getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());

			String htmlDailyText = loadWidgetShortHtmlDailyText();

			// Html.fromHtml turns the trimmed body markup into styled text for the TextView inside
			// the RemoteViews.
			Spanned text = Html.fromHtml(htmlDailyText);

			RemoteViews updateViews = new RemoteViews(
					this.getApplicationContext().getPackageName(),
					R.layout.plawidget_small_layout);

			updateViews.setTextViewText(R.id.widget_dailytext, text);

	        Intent plandroidActivity = new Intent(this.getApplicationContext(), PLAndroidActivity.class);
			// The action is the string form of PlandroidApp.OPEN_DAILY_TEXT, which the activity
			// receives when the text is tapped.
			plandroidActivity.setAction(String.valueOf(PlandroidApp.OPEN_DAILY_TEXT));

			final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, plandroidActivity, 0);
			updateViews.setOnClickPendingIntent(R.id.widget_dailytext, pendingIntent);

			// Only the widget named in the intent is redrawn; other instances keep their current
			// views.
			appWidgetManager.updateAppWidget(widgetID, updateViews);
		}

		// The service stops after each start, whether or not a widget was updated, so each start
		// request performs a single update.
		this.stopSelf();

		super.onStart(intent, startId);
	}


	/**
	 * Returns HTML for the widget, or a plain message. When the yearly EPUB is absent it returns
	 * the file-not-found text. Otherwise it returns the fallback below unless the month lookup and
	 * the chapter load both succeed. Zip and IO exceptions are logged and also leave the fallback.
	 */
	private String loadWidgetShortHtmlDailyText()
	{

		String shortDailyText = "Oops loading error";

		Calendar now = Calendar.getInstance();
		Integer year = now.get(Calendar.YEAR);

		// The resource name's "YY" placeholder is replaced by the year's last two digits, because
		// substring(2) of a four-digit year drops the century.
		String epubFileName = this.getString(R.string.dailytext_epub_filename).replace("YY", year.toString().substring(2));

		File epubFile = new File(FileIO.getMyAppDirectory(), epubFileName);

		if (epubFile.exists())
		{
			ZipFile file = null;
			try
			{
				file = new ZipFile(epubFile);
				File unzipDir = EpubIO.getEpubUnzipedDirectory(epubFile.getName());
				// The archive is unpacked first because the OPF, NCX and chapter files are later
				// read as files under unzipDir rather than as zip entries.
				EpubFileUnzipper.unzip(file, unzipDir);
				ZipEntry zipEntry = file.getEntry("META-INF/container.xml");
				InputStream inputStream = EpubIO.getXmlContainerInputStream(file, zipEntry);
				// container.xml names the OPF path relative to the archive root, which is then
				// resolved against the unzip directory.
				String opfFilePath = EpubIO.readOpfPathFromXmlContainer(inputStream);
				OpfFileContainer opfFileContainer = LoadHelper.ReadOPFFile(new File(unzipDir, opfFilePath));
                String epubVersion = opfFileContainer != null ? opfFileContainer.getEpubVersion() : null;
                int monthIndexInToc =  -1;
                // Any version string other than "3.0" is read through the NCX table of contents.
                if ( opfFileContainer != null && !(epubVersion.equals("3.0")) )
                {
				    NcxFileContainer ncxFileContainer = LoadHelper.ReadNCXFile(opfFileContainer.getNcxFile());
                        Configuration currentConf = this.getResources().getConfiguration();
                        SimpleDateFormat fullMonth = new SimpleDateFormat("MMMM", currentConf.locale);
                        String curMonth = fullMonth.format(now.getTime());
                        // In Russian, "MMMM" yields a genitive month name ending in "я" or "а".
                        // Turning it into the nominative form ("мая" to "май", "я" to "ь",
                        // dropping "а") gives the ending that can match a table-of-contents title.
                        if (curMonth.equals("мая"))
                        {
                            curMonth = "май";
                        }
                        else if (curMonth.endsWith("я"))
                        {
                            curMonth = curMonth.substring(0, curMonth.length() - 1) + "ь";
                        }
                        else if (curMonth.endsWith("а"))
                        {
                            curMonth = curMonth.substring(0, curMonth.length() - 1);
                        }
                        // The probe carries only the month title; indexOf finds the matching table
                        // entry through NavPoint.equals.
                        NavPoint tempNavPoint = new NavPoint(null, curMonth, -1, -1);
                        monthIndexInToc = ncxFileContainer.getNavPointsList().indexOf(tempNavPoint);
                        if (monthIndexInToc >= 0)
                        {
                            NavPoint curMonthNavPoint = ncxFileContainer.getNavPointsList().get(monthIndexInToc);

                            String idOfCurMonth = curMonthNavPoint.getID();
                            // The month entry's id is looked up in the id-to-order map and moved
                            // down by one. For example, an order of 40 gives 39, and day 5 later
                            // lands at spine index 39 + 5 - 1 = 43.
                            int orderInSpine = opfFileContainer.getItemIdsOrderMap().get(idOfCurMonth).intValue() - 1;

                            // For German-language locales the month's first day sits one spine
                            // item later, so the start moves forward by one.
                            if (currentConf.locale.getLanguage().startsWith("de"))
                            {
                                orderInSpine = orderInSpine + 1;
                            }
                            shortDailyText = loadShortHtmlTextForToday(opfFileContainer.getSpineChaptersList(), now, orderInSpine);
                        }
                }
                else if(opfFileContainer != null && epubVersion.equals("3.0"))
                {
                    File navDocFile = opfFileContainer.getNavDocFile();
                    if(navDocFile != null && navDocFile.exists())
                    {
                        NavDocFileContainer navDocFileContainer = LoadHelper.ReadNavDocFile(navDocFile);
                        Configuration currentConf = this.getResources().getConfiguration();
                        SimpleDateFormat fullMonth = new SimpleDateFormat("MMMM", currentConf.locale);
                        String curMonth = fullMonth.format(now.getTime());
                        if (curMonth.equals("мая"))
                        {
                            curMonth = "май";
                        }
                        else if (curMonth.endsWith("я"))
                        {
                            curMonth = curMonth.substring(0, curMonth.length() - 1) + "ь";
                        }
                        else if (curMonth.endsWith("а"))
                        {
                            curMonth = curMonth.substring(0, curMonth.length() - 1);
                        }
                        NavItem tempNavPoint = new NavItem(null, curMonth);
                        // The navigation document can hold several nav lists, and only the one at
                        // the TOC index is searched. A null container leaves monthIndexInToc at
                        // -1.
                        int indexOfTocInList = navDocFileContainer != null ? navDocFileContainer.getIndexOfTocInList() : 0;
                        NavList tocList = navDocFileContainer != null ? navDocFileContainer.getNavListsArrayList().get(indexOfTocInList) : null;
                        monthIndexInToc = tocList != null ? tocList.getList().indexOf(tempNavPoint) : -1;

                        if (monthIndexInToc >= 0)
                        {
                            NavItem curMonthNavPoint = tocList.getList().get(monthIndexInToc);

                            String idOfCurMonth = curMonthNavPoint.getId();
                            int orderInSpine = opfFileContainer.getItemIdsOrderMap().get(idOfCurMonth).intValue() - 1;

                            if (currentConf.locale.getLanguage().startsWith("de"))
                            {
                                orderInSpine = orderInSpine + 1;
                            }
                            shortDailyText = loadShortHtmlTextForToday(opfFileContainer.getSpineChaptersList(), now, orderInSpine);
                        }
                    }
                }
				// Reached whenever neither branch found the month, including a null OPF container
				// or a missing nav document. In that case the fallback text is returned and a
				// warning is logged.
				if (monthIndexInToc < 0)
				{
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Error from widgets service, current Month not found in epub file: " + epubFile.getPath());
				}

                // Only the container stream is closed here; the ZipFile is closed in the finally
                // block.
                inputStream.close();
            }
			catch (ZipException e1)
			{
				PlaLogger.appendLog(TAG, e1);
			}
            catch (IOException e1)
            {
                PlaLogger.appendLog(TAG, e1);
            }
            finally
            {
                // Make sure the file is closed
                if (file != null)
                {
                    try
                    {
                        file.close();
                    }
                    catch (IOException e2)
                    {
                        PlaLogger.appendLog(TAG, e2);
                    }
                }
            }
		}
		else
		{
			shortDailyText = this.getString(R.string.filenotfound_message) + ": " + epubFile.getName();
		}

		return shortDailyText;
	}


	/**
	 * Picks today's chapter from the spine and returns its body up to the bodyTxt div. The index
	 * is orderInSpine plus the day of month minus one, so with orderInSpine 39 the 1st maps to 39
	 * and the 31st to 69.
	 */
	private String loadShortHtmlTextForToday(ArrayList<OpfManifestItem> spineChaptersList, Calendar now, int orderInSpine)
	{
		int date = now.get(Calendar.DATE);
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		// Rebuilding a calendar from year, month and date gives the same day of month as now; only
		// DATE is read from it.
		GregorianCalendar cal = new GregorianCalendar(year, month, date);
		Integer monthDay = cal.get(Calendar.DATE);
		int indexInSpine = orderInSpine + monthDay.intValue() - 1;

		OpfManifestItem dayTextResource = spineChaptersList.get(indexInSpine);
		String htmlDailyText = DtIO.loadHtmlDailyText(new File(dayTextResource.getHRef()), this.getApplicationContext());

        int bodyOpenTagIndex = htmlDailyText.indexOf("<body");
        // The part kept runs from the <body tag up to, but not including, the bodyTxt div.
        int dayTxtInHtmlIndex = htmlDailyText.indexOf("<div class=\"bodyTxt\">");

        String shortHtml;
        // A marker index of -1, or one that falls before <body, fails this test, and then
        // everything from <body onward is kept.
        if (dayTxtInHtmlIndex > bodyOpenTagIndex)
        {
            shortHtml = htmlDailyText.substring(bodyOpenTagIndex, dayTxtInHtmlIndex);
        }
        else //marker not found, keep the whole body
        {
            shortHtml = htmlDailyText.substring(bodyOpenTagIndex);
        }
        // The cut drops the original closing tag, so one is appended before the fragment goes to
        // Html.fromHtml.
        shortHtml = shortHtml + "\r\n</body>";
		return shortHtml;
	}

}
