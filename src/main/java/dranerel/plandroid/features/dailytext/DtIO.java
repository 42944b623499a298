package dranerel.plandroid.features.dailytext;

import android.content.Context;
import android.widget.Toast;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.XMLPladFileHandler;

public abstract class DtIO {
    private static final String TAG = DtIO.class.getSimpleName();

    /**
     * Gets the daily text chapter content in string format.
     *
     * @param file The file to read from.
     * @param chapter The chapter to load.
     * @param context The Activity context.
     *
     * @return The string content of the file.
     */
    public static String loadDailyText(File file, Chapter chapter, Context context) {
        // A missing file yields an empty string after a toast. Callers cannot tell that apart from
        // an empty chapter.
        String chapterHtmlText = "";
        if (file.exists()) {
            // Reads from the start position up to the end position. A chapter spanning 100 to 250
            // reads 150 from 100.
            int length = chapter.getEndPosition() - chapter.getStartPosition();
            chapterHtmlText = FileIO.getContents(file, chapter.getStartPosition(),
                    length, "utf-8");
        } else {
            // Showing a toast needs a Looper thread, normally the main thread.
            Toast.makeText(context, context.getString(R.string.filenotfound_message) + file.getPath(),
                    Toast.LENGTH_LONG).show();
        }
        return chapterHtmlText;
    }

    /**
     * Gets the daily text chapter content in HTML string format.
     *
     * @param file The file to read from.
     * @param context The Activity context.
     *
     * @return The HTML string.
     */
    public static String loadHtmlDailyText(File file, Context context) {
        // A missing file gives an empty string, as in loadDailyText.
        String htmlContent = "";
        if (file.exists()) {
            htmlContent = FileIO.getContents(file, "utf-8");
        } else {
            Toast.makeText(context, context.getString(R.string.filenotfound_message) + file.getPath(),
                    Toast.LENGTH_LONG).show();
        }
        return htmlContent;
    }

    /**
     * Reads the months of a .plad daily text, each with its days' chapters. As in the .plax and
     * .plar files, the last line "###INDEXATION###=<position>" gives the byte position of the
     * index (MonthsList), which runs up to that line.
     *
     * @param pladFile The .plad file.
     *
     * @return The months, or null (logged) when the file has no index that can be read.
     */
    public static ArrayList<Month> loadPladMonths(File pladFile) {
        try {
            String lastLine = FileIO.getFileLastLines(pladFile, 1);
            String index = FileIO.getContents(pladFile, Integer.parseInt(lastLine.substring(lastLine.indexOf("=") + 1)), "utf-8");
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            XMLPladFileHandler handler = new XMLPladFileHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(index.substring(index.indexOf("<"), index.indexOf("###INDEXATION")))));
            return handler.getMonthsList();
        } catch (Exception e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        }
    }
}
