/*
 * Writes tagged messages to Logcat and, unless skipped or of debug type, appends them as HTML
 * paragraphs to plalog.html in the app directory, or in the cache directory when that directory is
 * absent. The Throwable overloads flatten an exception's message, cause and stack frames into one
 * string and pass it to the four-argument appendLog, which does all the writing. Each time the
 * file is started, a creation stamp is saved in default shared preferences, and
 * erasePreviousPlaLogFile uses that stamp to delete a log from an earlier day. While
 * PlandroidApp.LOG_ERRORS is false nothing is logged anywhere.
 */
package dranerel.plandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import dranerel.plandroid.plaIO.FileIO;

/**
 * Abstract only as a holder of static helpers; it keeps no instance state.
 */
public abstract class PlaLogger {

    /**
     * Message types, written as the opening HTML tag of a log entry.
     */
    public static final String
            EXCEPTION = "<p class='exceptionMsg'>",
            INFO      = "<p class='infoMsg'>",
            WARNING   = "<p class='warningMsg'>",
            DEBUG     = "<p class='debugMsg'>";

    /**
     * Header text read once from the logHeader string resource, the first time a new or emptied
     * file is started, and reused after that.
     */
    private static String logFileHeader = null;

    /**
     *
     * @param tag Identification of the class sending the message
     * @param msgType {@link #EXCEPTION}, {@link #INFO}, {@link #WARNING} or {@link #DEBUG}
     * @param msg Message
     * @param skipLog Don't add the message to the log file. Still logs it to Logcat.
     */
    public static void appendLog(String tag, String msgType, String msg, boolean skipLog) {
        // A null msg skips both Logcat and the file. msgType must not be null, because equals is
        // called on it; a value other than the four constants reaches no Logcat level but is still
        // written to the file.
        if(PlandroidApp.LOG_ERRORS && msg != null) {
            if(msgType.equals(EXCEPTION)){
                Log.e(tag, msg);
            } else if(msgType.equals(WARNING)){
                Log.w(tag, msg);
            } else if(msgType.equals(DEBUG)){
                Log.d(tag, msg);
            } else if(msgType.equals(INFO)){
                Log.i(tag, msg);
            }

            // DEBUG messages reach Logcat only and are never written to the file.
            if(!skipLog && !msgType.equals(DEBUG)) {

                // Same directory choice as erasePreviousPlaLogFile, so both methods act on the
                // same file.
                File myDir = FileIO.getMyAppDirectory();
                if (!myDir.exists()) {
                    myDir = FileIO.getDefaultCacheDirectory();
                }

                File logFile = new File(myDir, "plalog.html");
                boolean fileExists = logFile.exists();
                FileWriter fw = null;
                BufferedWriter out = null;
                try {

                    // Opened in append mode first; the size test below may reopen it in truncating
                    // mode.
                    fw = new FileWriter(logFile, true);

                    // Start the log over once it grows too large
                    if (logFile.exists() && logFile.length() > 200000) {
                        // Example: at 200001 bytes the appending writer is closed and a truncating
                        // one is opened, so this entry starts an empty file with a fresh header
                        // and stamp.
                        fw.close();
                        fw = new FileWriter(logFile, false);
                        fileExists = false;
                    }

                    out = new BufferedWriter(fw);
                    // The header and the creation stamp are written only when the file was absent
                    // beforehand or has just been emptied. erasePreviousPlaLogFile reads that stamp.
                    if (!fileExists) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
                        SharedPreferences.Editor edit = sp.edit();
                        // commit writes synchronously, so the stamp is stored before the entry
                        // itself is written.
                        edit.putLong("logFileCreationDate",System.currentTimeMillis());
                        edit.commit();

                        if(logFileHeader == null){
                            logFileHeader = PlandroidApp.getContext().getString(R.string.logHeader);
                        }
                        out.append(logFileHeader);
                    }

                    // Entry layout: the msgType tag opens the paragraph, followed by the current
                    // time in a span, the tag in bold, the message as given with any HTML in it
                    // left unescaped, and a closing </p>.
                    out.append(msgType);
                    out.newLine();
                    out.append("<span style=\"margin-right:10px;\">");
                    out.append(Calendar.getInstance().getTime().toString());
                    out.append("</span>");
                    out.newLine();
                    out.append("<br/>");
                    out.newLine();
                    out.append("<strong>");
                    out.append(tag);
                    out.append(": ");
                    out.append("</strong>");
                    out.newLine();
                    out.append("<br/>");
                    out.newLine();
                    out.append(msg);
                    out.newLine();
                    out.append("</p>");
                    out.newLine();

                    out.flush();
                } catch (Exception e) {
                    // Write failures go to Logcat only and are not rethrown, so callers never see
                    // them.
                    Log.e(PlaLogger.class.getSimpleName(), e.toString());
                } finally {
                    try {
                        if(fw != null) {
                            fw.close();
                        }
                        if(out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e(PlaLogger.class.getSimpleName(), e.toString());
                    }
                }
            }
        }
    }

    public static void appendLog(String tag, String msgType, String msg) {
        // Defaults to writing the file as well as Logcat.
        appendLog(tag,msgType,msg,false);
    }

    public static void appendLog(String tag, Throwable t, boolean toConsoleOnly){
        // Console-only mode logs just the Throwable's toString, without stack frames; otherwise
        // the full trace is written as an EXCEPTION entry.
        if(toConsoleOnly){
            Log.e(tag,t.toString());
        } else {
            PlaLogger.appendLog(tag, t);
        }
    }

    public static void appendLog(String tag, Throwable exception) {
        // Each part ends with \r\n<br/>, so it breaks both in the raw text and on the rendered
        // page. Example: an exception with no message, no cause and two frames gives toString,
        // frame 0 and frame 1, each followed by that separator.
        StringBuilder sb = new StringBuilder();

        if(exception.getMessage() != null && !"".equals(exception.getMessage())) {
            sb.append("Exception Message:" + exception.getMessage().toString());
            sb.append("\r\n<br/>");
        }
        if(exception.getCause() != null){
            sb.append("Exception Cause:" + exception.getCause().toString());
            sb.append("\r\n<br/>");
        }

        sb.append(exception.toString());
        sb.append("\r\n<br/>");

        StackTraceElement[] stack = exception.getStackTrace();
        if(stack != null && stack.length > 0) {
            for(int i = 0;i <= stack.length-1; i++){
                sb.append(stack[i].toString());
                sb.append("\r\n<br/>");
            }
        }
        // Always logged as EXCEPTION and always written to the file.
        PlaLogger.appendLog(tag, PlaLogger.EXCEPTION, sb.toString(), false);

    }
    /**
     * Same layout as the two-argument version, with msg placed first, but the caller picks
     * msgType, so a DEBUG type keeps the trace out of the file.
     */
    public static void appendLog(String tag, String msgType, String msg, Throwable exception) {
        StringBuilder sb = new StringBuilder();
        // msg is always included; the exception message only when it is non-empty.
        sb.append(msg);
        sb.append("\r\n<br/>");
        if(exception.getMessage() != null && !"".equals(exception.getMessage())) {
            sb.append("Exception Message:" + exception.getMessage().toString());
            sb.append("\r\n<br/>");
        }
        if(exception.getCause() != null){
            sb.append("Exception Cause:" + exception.getCause().toString());
            sb.append("\r\n<br/>");
        }

        sb.append(exception.toString());
        sb.append("\r\n<br/>");

        StackTraceElement[] stack = exception.getStackTrace();
        if(stack != null && stack.length > 0) {
            for(int i = 0;i <= stack.length-1; i++){
                sb.append(stack[i].toString());
                sb.append("\r\n<br/>");
            }
        }
        PlaLogger.appendLog(tag, msgType, sb.toString(), false);
    }


    public static void erasePreviousPlaLogFile(Context context) {
        // Reads the stamp that appendLog saves whenever it starts the file.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        File myDir = FileIO.getMyAppDirectory();
        if (!myDir.exists()) {
            myDir = FileIO.getDefaultCacheDirectory();
        }
        File PlaLogFile = new File(myDir, "plalog.html");
        if (PlaLogFile.exists()) {
            // With logging off, any existing file is deleted outright.
            if(PlandroidApp.LOG_ERRORS) {
                long creationTimeMillis = sp.getLong("logFileCreationDate", 0);
                if (creationTimeMillis > 0) {
                    Date creation = new Date(creationTimeMillis);
                    Calendar creationCal = Calendar.getInstance();
                    // Example: a stamp from day 40 of one year checked on day 40 of the next has
                    // an equal DAY_OF_YEAR but a different YEAR, so the file is still deleted.
                    creationCal.setTimeInMillis(creationTimeMillis);
                    Calendar nowCal = Calendar.getInstance();
                    // The file is deleted once the calendar day differs from that of the stamp.
                    // A missing stamp (0) keeps the file.
                    if (creationCal.get(Calendar.DAY_OF_YEAR) != nowCal.get(Calendar.DAY_OF_YEAR)
                            || creationCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR)) {
                        PlaLogFile.delete();
                    }
                }
            } else {
                PlaLogFile.delete();
            }
        }
    }
}
