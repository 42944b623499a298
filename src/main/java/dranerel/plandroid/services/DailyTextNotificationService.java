/*
 * Builds today's daily-text notification from a year-specific epub in the app directory, then
 * rearms its own daily alarm and stops. onStartCommand calls
 * loadNotificationHtmlDailyTextAndComment. That method unzips the epub and finds the OPF package
 * through container.xml. It then locates the current month in the NCX (non-3.0 epubs) or the nav
 * document (3.0) and picks the day's spine chapter. Two helpers cut the chapter's HTML into a
 * short and a complete version, which become plain text for the notification. The next alarm is
 * then scheduled with AlarmManager at the saved time of day.
 */
package dranerel.plandroid.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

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

public class DailyTextNotificationService extends Service
{
    private static final String TAG = DailyTextNotificationService.class.getSimpleName();



    /**
     * Returns two HTML strings: [0] the short text and [1] the complete text. Both start as an
     * error text, so any failed step leaves them as they are; a missing epub replaces only [0]
     * with a not-found message. Only ZipException and IOException are caught here, so other
     * exceptions, such as a spine index out of range, reach onStartCommand.
     */
    private String[] loadNotificationHtmlDailyTextAndComment()
    {
        ZipFile zipFile = null;
        String[] htmlDailyTextAndComment = new String[2];
        htmlDailyTextAndComment[0] = "Oops loading error";
        htmlDailyTextAndComment[1] = "Oops loading error";
        String epubFileName = "";
        File dailyTextEpubFile;
        OpfFileContainer opfFileContainer;
        NcxFileContainer ncxFileContainer;
        NavDocFileContainer navDocFileContainer;
        InputStream containerReaderInputStream = null;
        String opfPath;
        // -1 marks "not found"; a negative monthIndex is logged as a warning further down.
        int indexInSpineItems = -1;
        int monthIndex = -1;


        //Get Current Year
        Calendar calendar = Calendar.getInstance();
        Integer year = calendar.get(Calendar.YEAR);

        //Get Current Day of month
        Integer dayOfMonth = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).get(Calendar.DAY_OF_MONTH);


        /*
         *   Read and update dailyTextEpubFilePath
         ******************************************************/
        String dailyTextEpubFileName = getString(R.string.dailytext_epub_filename);
        // The resource file name contains "YY", which is replaced by the last two digits of the
        // four-digit year (substring(2)).
        epubFileName = dailyTextEpubFileName.replace("YY", year.toString().substring(2));
        dailyTextEpubFile = new File(FileIO.getMyAppDirectory(),epubFileName);
        if(dailyTextEpubFile.exists())
        {
            try
            {
                zipFile = new ZipFile(dailyTextEpubFile);
                File epubUnzipedDir = EpubIO.getEpubUnzipedDirectory(dailyTextEpubFile.getName());

                // The whole epub is extracted on every run, because the OPF and the chapters are
                // read below as files in the extraction directory.
                EpubFileUnzipper.unzip(zipFile, epubUnzipedDir);

                // container.xml at this fixed path names the OPF package file, as the epub
                // container format requires.
                ZipEntry containerFileEntry = zipFile.getEntry("META-INF/container.xml");
                containerReaderInputStream = EpubIO.getXmlContainerInputStream(zipFile,containerFileEntry);
                opfPath = EpubIO.readOpfPathFromXmlContainer(containerReaderInputStream);

                // The OPF path from container.xml is relative to the epub root, so it is resolved
                // against the extraction directory.
                File opfFile = new File(epubUnzipedDir,opfPath);
                opfFileContainer = LoadHelper.ReadOPFFile(opfFile);

                    // A null OPF container leaves epubVersion null and skips both branches, so no
                    // text is found. Any version other than exactly "3.0", for example "2.0",
                    // takes the NCX branch.
                    String epubVersion = opfFileContainer != null ? opfFileContainer.getEpubVersion() : null;
                    String ncxOrTocNavPointId = null;

                    if(opfFileContainer != null && !epubVersion.equals("3.0"))
                    {
                        ncxFileContainer = LoadHelper.ReadNCXFile(opfFileContainer.getNcxFile());


                        /*
                     *   Find Indexing and point IDs
                     ******************************************************/
                        Configuration deviceLocalConfig = getResources().getConfiguration();
                        SimpleDateFormat formatMonthOnly = new SimpleDateFormat("MMMM", deviceLocalConfig.locale);
                        // The full month name is formatted in the device locale. The "ая" test
                        // comes before the "я" test because "мая" also ends in "я": it becomes
                        // "май", while "января" becomes "январь" and "марта" becomes "март". Other
                        // names are used as formatted.
                        String monthOnlyStr = formatMonthOnly.format(calendar.getTime());

                        // A genitive month name ("мая", "января", "марта") is rewritten to its
                        // nominative form before the title lookup.
                        if(monthOnlyStr.endsWith("ая"))
                        {
                            monthOnlyStr = monthOnlyStr.substring(0,monthOnlyStr.length()-1)+"й";
                        }
                        else if(monthOnlyStr.endsWith("я"))
                        {
                            monthOnlyStr = monthOnlyStr.substring(0,monthOnlyStr.length()-1)+"ь";
                        }
                        else if(monthOnlyStr.endsWith("та"))
                        {
                            monthOnlyStr = monthOnlyStr.substring(0,monthOnlyStr.length()-1);
                        }

                        // indexOf looks for the first entry equal to this probe, which carries
                        // only the month name, so the match depends on how NavPoint defines
                        // equality.
                        NavPoint objWhat = new NavPoint(null,monthOnlyStr,-1, -1);
                        monthIndex = ncxFileContainer.getNavPointsList().indexOf(objWhat);
                        if(monthIndex >= 0)
                            ncxOrTocNavPointId = ncxFileContainer.getNavPointsList().get(monthIndex).getID();
                    }
                    else if(opfFileContainer != null && epubVersion.equals("3.0"))
                    {
                        File navDocFile = opfFileContainer.getNavDocFile();
                        if(navDocFile != null && navDocFile.exists())
                        {
                            navDocFileContainer = LoadHelper.ReadNavDocFile(navDocFile);

                            /*
                         *   Find Indexing and point IDs
                         ******************************************************/
                            Configuration deviceLocalConfig = getResources().getConfiguration();
                            SimpleDateFormat formatMonthOnly = new SimpleDateFormat("MMMM", deviceLocalConfig.locale);
                            String monthOnlyStr = formatMonthOnly.format(calendar.getTime());

                            // Same month-name rewrite as in the NCX branch.
                            if(monthOnlyStr.endsWith("ая"))
                            {
                                monthOnlyStr = monthOnlyStr.substring(0,monthOnlyStr.length()-1)+"й";
                            }
                            else if(monthOnlyStr.endsWith("я"))
                            {
                                monthOnlyStr = monthOnlyStr.substring(0,monthOnlyStr.length()-1)+"ь";
                            }
                            else if(monthOnlyStr.endsWith("та"))
                            {
                                monthOnlyStr = monthOnlyStr.substring(0,monthOnlyStr.length()-1);
                            }

                            NavItem navItem = new NavItem(null,monthOnlyStr);


                            // Takes the nav list at getIndexOfTocInList. A null container gives a
                            // null list and a monthIndex of -1.
                            int indexInNavDocLists = navDocFileContainer != null ? navDocFileContainer.getIndexOfTocInList() : 0;
                            NavList docList = navDocFileContainer != null ? navDocFileContainer.getNavListsArrayList().get(indexInNavDocLists) : null;
                            monthIndex = docList != null ? docList.getList().indexOf(navItem) : -1;
                            if(monthIndex >= 0)
                                ncxOrTocNavPointId = docList.getList().get(monthIndex).getId();
                        }
                    }


                    if(ncxOrTocNavPointId != null)
                    {
                        // Month start position in the spine plus the day of month
                        indexInSpineItems = (opfFileContainer.getItemIdsOrderMap().get(ncxOrTocNavPointId)) - 1 + dayOfMonth - 1;
                        // The order value is treated as a 1-based spine position: with value 40 on
                        // day 5, the index is 40 - 1 + 5 - 1 = 43, and day 1 lands on 39.
                        OpfManifestItem item = opfFileContainer.getSpineChaptersList().get(indexInSpineItems);
                        // The chapter's href is used directly as a file path to load the day's
                        // HTML.
                        String htmlDailyText = DtIO.loadHtmlDailyText(new File(item.getHRef()),getApplicationContext());

                        htmlDailyTextAndComment[0] = loadShortHtmlTextForToday(htmlDailyText);
                        htmlDailyTextAndComment[1] = loadCompleteHtmlTextForToday(htmlDailyText);
                    }



                    // Logged whenever no month entry matched, including when no OPF or nav
                    // document was read.
                    if(monthIndex < 0)
                        PlaLogger.appendLog(TAG,"<p class='warningMsg'>","Error, current Month not found in epub file: "+dailyTextEpubFile.getPath());
                    containerReaderInputStream.close();

            }
            catch (ZipException e)
            {
                PlaLogger.appendLog(TAG, e);
            }
            catch (IOException e)
            {
                PlaLogger.appendLog(TAG, e);
            }
            finally
            {
                // The zip is closed whether the lookup succeeded or failed.
                try
                {
                    if(zipFile!= null)
                        zipFile.close();
                }
                catch (IOException e)
                {
                    PlaLogger.appendLog(TAG, e);
                }
            }

        }
        else
        {
            // Only the short text gets the not-found message; the complete text keeps the error
            // default.
            htmlDailyTextAndComment[0] = getString(R.string.filenotfound_message)+": "+dailyTextEpubFile.getName();
        }

        return htmlDailyTextAndComment;
    }

    /**
     * Keeps the HTML from "<body" up to the first div of class bodyTxt and appends a closing body
     * tag. If that div is absent (index -1) or comes before the body tag, everything from the body
     * tag on is kept. Example: "<body><p>t</p><div class="bodyTxt">x" gives "<body><p>t</p>" plus
     * CR LF and "</body>".
     */
    private String loadShortHtmlTextForToday(String htmlDailyText)
    {
        int indexOfStartBody = htmlDailyText.indexOf("<body");
        int indexOfDiv = htmlDailyText.indexOf("<div class=\"bodyTxt\">");
        String resultTxT;
        if(indexOfDiv > indexOfStartBody)
            resultTxT = htmlDailyText.substring(indexOfStartBody, indexOfDiv);
        else
            resultTxT = htmlDailyText.substring(indexOfStartBody);

        return resultTxT + "\r\n"+"</body>";
    }
    /**
     * Same cut as the short version, but it ends at the first div of class groupExt.
     */
    private String loadCompleteHtmlTextForToday(String htmlDailyText)
    {
        int indexOfCompleteStartBody = htmlDailyText.indexOf("<body");
        int indexOfCompleteDiv = htmlDailyText.indexOf("<div class=\"groupExt\">");
        String resultTxT;
        if(indexOfCompleteDiv > indexOfCompleteStartBody)
            resultTxT = htmlDailyText.substring(indexOfCompleteStartBody, indexOfCompleteDiv);
        else
            resultTxT = htmlDailyText.substring(indexOfCompleteStartBody);

        return resultTxT+ "\r\n"+"</body>";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationsHelper.startForeground(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());

        // Text is loaded when the intent is null, as when the system restarts the service, or
        // lacks a true "calledFromSettings" extra. A start flagged from settings only rearms the
        // alarm.
        if(intent == null || !intent.getBooleanExtra("calledFromSettings", false))
        {
            String htmlDtAndComment [] = loadNotificationHtmlDailyTextAndComment();
            // Html.fromHtml followed by toString drops the markup, so the notification gets plain
            // text.
            Spanned dailyTextWithCommentShort = Html.fromHtml(htmlDtAndComment[0]);
            Spanned dailyTextWithCommentComplete = Html.fromHtml(htmlDtAndComment[1]);


            boolean internalNotifications = sharedPref.getBoolean("in_notifs", true);
            boolean dailyTextNotifications = sharedPref.getBoolean("dt_notifs", true);



            // Both preferences default to true, so a fresh install sends the notification.
            if(internalNotifications && dailyTextNotifications)
            {
                NotificationsHelper.sendDailyTextNotification(
                        this.getApplicationContext(),
                        dailyTextWithCommentShort.toString(),
                        dailyTextWithCommentComplete.toString());
            }
        }




        /*
        *   Rearm Daily text alarm
         */

        Intent alarmIntent = new Intent(getApplicationContext(), DailyTextNotificationService.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // service, so only the alarm set below stays armed.
        PendingIntent pendingAlarmIntent = NotificationsHelper.getServicePendingIntent(getApplicationContext(),
                0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        AlarmManager manager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);


        //Setting next Daily Alarm
        Calendar calTime = Calendar.getInstance();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only the hour and minute of the saved "dt_notifs_time" are used; without a saved value,
        // the current time is used.
        calTime.setTimeInMillis(sharedPref.getLong("dt_notifs_time", calTime.getTimeInMillis()));

        int nextAlarmHour = calTime.get(Calendar.HOUR_OF_DAY);
        int nextAlarmMinutes = calTime.get(Calendar.MINUTE);

        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(System.currentTimeMillis());

        int currentHour = alarm.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = alarm.get(Calendar.MINUTE);
        // If the target minute has already been reached today, the alarm moves to tomorrow. With a
        // target of 07:30, a run at 08:00 or 07:30 schedules tomorrow, while a run at 07:29
        // schedules today. This keeps an alarm from being set in the past, which would fire at
        // once.
        if (currentHour > nextAlarmHour || (currentHour == nextAlarmHour && currentMinutes >= nextAlarmMinutes)) {
            alarm.add(Calendar.DAY_OF_YEAR, 1);
        }

        alarm.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        alarm.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        // Seconds and milliseconds are zeroed so the alarm falls at the start of the target
        // minute.
        alarm.set(Calendar.SECOND, 00);
        alarm.set(Calendar.MILLISECOND, 0);


        // From API 19, set() may be delayed by the system, so setExact keeps the alarm at the
        // chosen time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pendingAlarmIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pendingAlarmIntent);
        }

        // Records the scheduled time under "dt_notif_alarm"; commit writes it synchronously.
        editor.putLong("dt_notif_alarm",alarm.getTimeInMillis());
        editor.commit();


        PlaLogger.appendLog(TAG,"<p class='infoMsg'>", "Daily text alarm set:"+ alarm.getTime().toString());
        // The service stops after a single pass; the next run comes from the alarm.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so clients cannot bind to this service.
        return null;
    }
}
