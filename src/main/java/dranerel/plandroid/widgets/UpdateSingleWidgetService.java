/*
 * Refreshes one full-size home-screen widget with today's daily text, taken from the yearly EPUB
 * in the app directory. onStart reads the widget id and switches the locale to the widget's saved
 * language. It then builds HTML through loadWidgetHtmlDailyText and shows it in the full layout,
 * with a tap action that opens the main activity. The loader unzips the EPUB, reaches the OPF
 * through META-INF/container.xml, and finds the current month in the NCX (EPUB 2) or in the
 * navigation document's TOC (EPUB 3). loadHtmlTextForToday then picks the day's spine chapter and
 * keeps the body up to the groupExt div.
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
import dranerel.plandroid.features.dailytext.DayText;
import dranerel.plandroid.features.dailytext.DtIO;
import dranerel.plandroid.features.dailytext.Month;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

public class UpdateSingleWidgetService extends Service
{
	/**
	 * Tag passed to PlaLogger with every log entry written by this service.
	 */
	private static final String TAG = UpdateSingleWidgetService.class.getSimpleName();


	@Override
	public IBinder onBind(Intent intent)
	{
		// No binding is offered; work happens only through start requests.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		// Without a widgetId extra the id is -1, and no widget is updated.
		int widgetID = intent.getIntExtra("widgetId", -1);

		if (widgetID > -1)
		{
			//TODO: handle better if pref is not found. Right now, also if it is not found we show Widget in English!
			String savedUILanguagePrefString = "w_uilanguage_" + Integer.toString(widgetID);
			String curLang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(savedUILanguagePrefString, "en");

			Locale widgetLocaleToUse;
			widgetLocaleToUse = LocalizationHelper.getLocaleFromLanguageAndCountryCode(curLang);
			// Setting both the JVM default locale and the resource configuration makes getString
			// and the "MMMM" month name in the loader follow the widget's language, not the
			// device's.
			Locale.setDefault(widgetLocaleToUse);
			Configuration config = getResources().getConfiguration();
			config.locale = widgetLocaleToUse;
			getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());


			String htmlDailyText = loadWidgetHtmlDailyText();

			// The HTML fragment is converted to styled text because RemoteViews holds the text
			// value rather than rendering markup.
			Spanned text = Html.fromHtml(htmlDailyText);

			RemoteViews updateViews = new RemoteViews(
					this.getApplicationContext().getPackageName(),
					R.layout.plawidget_layout);

			updateViews.setTextViewText(R.id.widget_dailytext, text);

	        Intent plandroidActivity = new Intent(this.getApplicationContext(), PLAndroidActivity.class);
			// The action carries PlandroidApp.OPEN_DAILY_TEXT as a string, which the activity
			// receives on a tap.
			plandroidActivity.setAction(String.valueOf(PlandroidApp.OPEN_DAILY_TEXT));

			final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, plandroidActivity, 0);
			updateViews.setOnClickPendingIntent(R.id.widget_dailytext, pendingIntent);

			// Only the widget whose id came in the intent receives the new views.
			appWidgetManager.updateAppWidget(widgetID, updateViews);
		}

		// Stopping after every start, even when the id was missing, limits each start request to
		// one update.
		this.stopSelf();

		super.onStart(intent, startId);
	}

	/**
	 * Returns today's text from a prebuilt per-month structure instead of the spine. The month
	 * number (1 to 12) and the day of month index the lists zero-based; for example, the 3rd of
	 * month 2 reads month list entry 1 and day entry 2. DtIO then loads the chapter address held
	 * by that DayText.
	 */
	private String loadTextForToday(Calendar now, File epubfile, ArrayList<Month> epubStructure)
	{
		int date = now.get(Calendar.DATE);
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		GregorianCalendar cal = new GregorianCalendar(year, month, date);
		Integer monthDay = cal.get(Calendar.DATE);
		Integer monthNumber = cal.get(Calendar.MONTH) + 1;

		new Month(monthNumber.intValue());

		DayText dayText = epubStructure.get(monthNumber.intValue() - 1).getDayTextsList().get(monthDay.intValue() - 1);
		Chapter currentDayTextPartAddress = dayText.getDayChapter();

		return DtIO.loadDailyText(epubfile, currentDayTextPartAddress, this.getApplicationContext());
	}


	/**
	 * Returns widget HTML or a message. The file-not-found text is returned when the yearly EPUB
	 * is absent. Otherwise the fallback below is returned unless the month is found in the table
	 * of contents and its chapter loads. Zip and IO exceptions are logged and leave the fallback.
	 */
	private String loadWidgetHtmlDailyText()
	{
        String htmlDailyText = "Oops loading error";

		Calendar now = Calendar.getInstance();
		Integer year = now.get(Calendar.YEAR);

		// Replacing "YY" with substring(2) of the four-digit year inserts its last two digits into
		// the file name.
		String epubFileName = this.getString(R.string.dailytext_epub_filename).replace("YY", year.toString().substring(2));

		File epubFile = new File(FileIO.getMyAppDirectory(), epubFileName);

		if (epubFile.exists())
		{
			ZipFile file = null;
			try
			{
				file = new ZipFile(epubFile);
				File unzipDir = EpubIO.getEpubUnzipedDirectory(epubFile.getName());
				// Unpacking comes first because the OPF, NCX, nav document and chapters are all
				// read later as files under unzipDir.
				EpubFileUnzipper.unzip(file, unzipDir);
				ZipEntry zipEntry = file.getEntry("META-INF/container.xml");
				InputStream inputStream = EpubIO.getXmlContainerInputStream(file, zipEntry);
				// container.xml gives the OPF path relative to the archive root, which is then
				// joined to the unzip directory.
				String opfFilePath = EpubIO.readOpfPathFromXmlContainer(inputStream);
				OpfFileContainer opfFileContainer = LoadHelper.ReadOPFFile(new File(unzipDir, opfFilePath));
                String epubVersion = opfFileContainer != null ? opfFileContainer.getEpubVersion() : null;
				int monthIndexInToc = -1;
                // Every version string except "3.0" takes the NCX path.
                if (opfFileContainer != null && !epubVersion.equals("3.0"))
                {
                    NcxFileContainer ncxFileContainer = LoadHelper.ReadNCXFile(opfFileContainer.getNcxFile());
                    Configuration currentConf = this.getResources().getConfiguration();
                    SimpleDateFormat fullMonth = new SimpleDateFormat("MMMM", currentConf.locale);
                    String curMonth = fullMonth.format(now.getTime());
                    // Russian "MMMM" gives a genitive month name. Turning it back into the
                    // nominative form lets it match a table-of-contents title.
                    if (curMonth.endsWith("ая"))
                    {
                        curMonth = curMonth.substring(0, curMonth.length() - 1) + "й";
                    }
                    else if (curMonth.endsWith("я"))
                    {
                        curMonth = curMonth.substring(0, curMonth.length() - 1) + "ь";
                    }
                    else if (curMonth.endsWith("та"))
                    {
                        curMonth = curMonth.substring(0, curMonth.length() - 1);
                    }
                    // Only the month title is set on the probe; indexOf relies on NavPoint.equals
                    // to match it against the table entries.
                    NavPoint tempNavPoint = new NavPoint(null, curMonth, -1, -1);
                    monthIndexInToc = ncxFileContainer.getNavPointsList().indexOf(tempNavPoint);
                    if (monthIndexInToc >= 0)
                    {
                        NavPoint curMonthNavPoint = ncxFileContainer.getNavPointsList().get(monthIndexInToc);

                        String idOfCurMonth = curMonthNavPoint.getID();
                        // The map order of the month's id, minus one, is where the month starts in
                        // the spine. For example, order 12 gives 11, so day 20 reads spine item 11
                        // + 20 - 1 = 30.
                        int orderInSpine = opfFileContainer.getItemIdsOrderMap().get(idOfCurMonth).intValue() - 1;

                        // German-language locales place the month's first day one spine item
                        // later, so the start is moved forward by one.
                        if (currentConf.locale.getLanguage().startsWith("de"))
                        {
                            orderInSpine = orderInSpine + 1;
                        }
                        htmlDailyText = loadHtmlTextForToday(opfFileContainer.getSpineChaptersList(), now, orderInSpine);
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
                        if (curMonth.endsWith("ая"))
                        {
                            curMonth = curMonth.substring(0, curMonth.length() - 1) + "й";
                        }
                        else if (curMonth.endsWith("я"))
                        {
                            curMonth = curMonth.substring(0, curMonth.length() - 1) + "ь";
                        }
                        else if (curMonth.endsWith("та"))
                        {
                            curMonth = curMonth.substring(0, curMonth.length() - 1);
                        }
                        NavItem tempNavPoint = new NavItem(null, curMonth);
                        // The nav document may contain several nav lists, and the TOC is chosen by
                        // its stored index. A null container keeps monthIndexInToc at -1.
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
                            htmlDailyText = loadHtmlTextForToday(opfFileContainer.getSpineChaptersList(), now, orderInSpine);
                        }
                    }
                }
                // Covers every path where the month was not found, including a null OPF container
                // or a missing nav document. The fallback text is kept and a warning is logged.
                if (monthIndexInToc < 0)
				{
                    PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "Error from widgets service, current Month not found in epub file: " + epubFile.getPath());
				}

                inputStream.close();
                file.close();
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
                        PlaLogger.appendLog(TAG, e2, true);
                    }
                }
            }
		}
        else
        {
            htmlDailyText = this.getString(R.string.filenotfound_message) + ": " + epubFile.getName();
        }

		return htmlDailyText;
	}

	/**
	 * Chooses today's spine chapter at orderInSpine plus day of month minus one, then keeps its
	 * body up to the groupExt div. With orderInSpine 11, the 1st maps to 11 and the 30th to 40.
	 */
	private String loadHtmlTextForToday(ArrayList<OpfManifestItem> spineChaptersList, Calendar now, int orderInSpine)
	{
		int date = now.get(Calendar.DATE);
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		// The calendar rebuilt from year, month and date yields the same day of month as now; only
		// DATE is read from it.
		GregorianCalendar cal = new GregorianCalendar(year, month, date);
		Integer monthDay = cal.get(Calendar.DATE);
		int indexInSpine = orderInSpine + monthDay.intValue() - 1;

		OpfManifestItem dayTextResource = spineChaptersList.get(indexInSpine);
		String htmlDailyText = DtIO.loadHtmlDailyText(new File(dayTextResource.getHRef()), this.getApplicationContext());

        int indexOfBodyOpenTag = htmlDailyText.indexOf("<body");
        // The kept part is everything from the <body tag up to the groupExt div, so the widget
        // shows the content that precedes that div.
        int indexOfDailyTxt = htmlDailyText.indexOf("<div class=\"groupExt\">");

        String shortHtml;
        // A missing marker (-1), or one placed before <body, fails this test, and then everything
        // from <body onward is used.
        if (indexOfDailyTxt > indexOfBodyOpenTag)
        {
            shortHtml = htmlDailyText.substring(indexOfBodyOpenTag, indexOfDailyTxt);
        }
        else //marker not found, keep the whole body
        {
            shortHtml = htmlDailyText.substring(indexOfBodyOpenTag);
        }
        // The substring loses the original closing tag, so one is added back before the fragment
        // goes to Html.fromHtml.
        shortHtml = shortHtml + "\r\n</body>";
		return shortHtml;
	}

}
