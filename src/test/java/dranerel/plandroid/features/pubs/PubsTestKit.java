package dranerel.plandroid.features.pubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dranerel.plandroid.PLAndroidActivity;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TestPlandroidApp;
import dranerel.plandroid.features.FeatureItem;
import dranerel.plandroid.features.pubs.pubselectors.activities.BookSelectorActivity;
import dranerel.plandroid.plaIO.FileIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the home screen as the launcher does, taps its features, and writes the tiny
 * publication files the jobs read (formats as the app's readers expect them).
 */
public final class PubsTestKit {

    private PubsTestKit() {
    }

    /** The app folder of the device language, which the home features need, made if missing. */
    public static File langDir() {
        File dir = new File(FileIO.getMyAppDirectory(), "en");
        dir.mkdirs();
        return dir;
    }

    /** The app as after its first start: the first-steps wizard done, the language folder there. */
    public static void firstStartDone() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("needToShowFirstTimeTuto", false).commit();
        langDir();
    }

    /** The home screen after the first start (no first-steps wizard). */
    public static PLAndroidActivity startHome() {
        firstStartDone();
        return Robolectric.buildActivity(PLAndroidActivity.class).setup().get();
    }

    /** Taps the home cell of the feature (the first whose code starts so) and returns the intent of the screen it starts. */
    public static Intent tapFeature(PLAndroidActivity home, String featureCode) {
        GridView grid = (GridView) ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0);
        // the grid lists the features, then the user's shortcuts and the item that adds one
        ArrayList<FeatureItem> features = new ArrayList<>(PlandroidApp.getFeaturesList());
        features.addAll(PlandroidApp.generateUserFeaturesListWithOptions(home));
        for (int i = 0; i < features.size(); i++) {
            if (features.get(i).getFeatureCodeName().startsWith(featureCode)) {
                grid.getAdapter().getView(i, null, grid).performClick();
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no home feature " + featureCode);
    }

    /** Starts the screen of the intent as the platform would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper and lets background loaders and tasks work until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        TestPlandroidApp.waitFor("the publications screen", condition);
    }

    /** Clicks the list row at the position, as a tap does. */
    public static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Taps the child of the expandable list as a finger does (the adapter's own click listener). */
    public static void tapChild(ExpandableListView list, int group, int child) {
        list.getExpandableListAdapter().getChildView(group, child, false, null, list).performClick();
    }

    /** The books folder screen of a category, as the categories list starts it, once its list is loaded. */
    public static BookSelectorActivity openFolder(String pubCode) {
        BookSelectorActivity screen = launch(BookSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookSelectorActivity.class).putExtra("selectedPubCode", pubCode));
        ExpandableListView list = screen.findViewById(R.id.lvExpandable);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        return screen;
    }

    /** Installs another app with an activity that views (or receives) the given MIME type. */
    public static void installViewer(String action, String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Viewer");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = new ActivityInfo();
        info.name = viewer.getClassName();
        info.packageName = viewer.getPackageName();
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = viewer.getPackageName();
        pm.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * A .plax book: the chapters' text, the XML index (after an XML declaration), then the last
     * line giving the index's byte offset.
     */
    public static File plax(File file, String bookName, String type, String... titlesAndTexts) throws IOException {
        StringBuilder text = new StringBuilder();
        StringBuilder index = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Book bname=\"" + bookName
                + "\" type=\"" + type + "\"><ChaptersList>");
        for (int i = 0; i < titlesAndTexts.length; i += 2) {
            int start = text.length();
            text.append(titlesAndTexts[i + 1]).append('\n');
            index.append("<Chapter><title>").append(titlesAndTexts[i]).append("</title><sPos>").append(start)
                    .append("</sPos><ePos>").append(text.length()).append("</ePos></Chapter>");
        }
        index.append("</ChaptersList></Book>\n");
        return write(file, text + index.toString() + "###INDEXATION###=" + text.length() + "\n");
    }

    /** A .plar year of releases: one release per date, each with one article (title, text). */
    public static File plar(File file, String type, String year, String... datesTitlesTexts) throws IOException {
        StringBuilder text = new StringBuilder();
        StringBuilder index = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ReleasesCollection type=\""
                + type + "\" year=\"" + year + "\">");
        for (int i = 0; i < datesTitlesTexts.length; i += 3) {
            int start = text.length();
            text.append(datesTitlesTexts[i + 2]).append('\n');
            index.append("<Release date=\"").append(datesTitlesTexts[i]).append("\"><Chapter><title>")
                    .append(datesTitlesTexts[i + 1]).append("</title><sPos>").append(start).append("</sPos><ePos>")
                    .append(text.length()).append("</ePos></Chapter></Release>");
        }
        index.append("</ReleasesCollection>\n");
        return write(file, text + index.toString() + "###INDEXATION###=" + text.length() + "\n");
    }

    /**
     * An insight .plai: the articles' text, then one words index per letter, then the letters index, and the last
     * line giving where the letters index starts and ends. Entries come as (letter, word, article text), grouped by
     * letter.
     */
    public static File plai(File file, String... lettersWordsTexts) throws IOException {
        StringBuilder text = new StringBuilder();
        java.util.LinkedHashMap<String, StringBuilder> words = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (int i = 0; i < lettersWordsTexts.length; i += 3) {
            int start = text.length();
            text.append(lettersWordsTexts[i + 2]).append('\n');
            words.computeIfAbsent(lettersWordsTexts[i], k -> new StringBuilder()).append("<ItWord><title>")
                    .append(lettersWordsTexts[i + 1]).append("</title><sPos>").append(start).append("</sPos><ePos>")
                    .append(text.length()).append("</ePos></ItWord>");
            counts.merge(lettersWordsTexts[i], 1, Integer::sum);
        }
        StringBuilder letters = new StringBuilder("<ItLettersIndex>");
        for (String letter : words.keySet()) {
            int start = text.length();
            text.append("<ItLetterWordsCollection>").append(words.get(letter)).append("</ItLetterWordsCollection>\n");
            letters.append("<ItLetter letter=\"").append(letter).append("\" wcount=\"").append(counts.get(letter))
                    .append("\"><sPos>").append(start).append("</sPos><ePos>").append(text.length()).append("</ePos></ItLetter>");
        }
        letters.append("</ItLettersIndex>\n");
        int lettersStart = text.length();
        text.append(letters);
        return write(file, text + "###LETTERSINDEX=" + lettersStart + "###PAGESINDEX=" + text.length()
                + "###ENDPAGESINDEX=" + text.length() + "\n");
    }

    /** A one-page PDF, with a title in its information dictionary when one is given. */
    public static File pdf(File file, String title) throws IOException {
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            if (title != null) {
                document.getDocumentInformation().setTitle(title);
            }
            document.save(file);
        }
        return file;
    }

    /** A zip holding the given entries (name, text). */
    public static File zip(File file, String... namesAndTexts) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** The page name of a day in the daily-text EPUB that {@link #dailyTextEpub} writes, e.g. d0115 for 15 January. */
    public static String dayPage(Calendar day) {
        return String.format(Locale.US, "d%02d%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * This year's daily-text EPUB at the place the app looks for it: one page per day of the year in spine order,
     * the day's text ("Text of January 15") before the comment (bodyTxt) and the group (groupExt); the NCX holds one
     * entry per month, named as the device names the month, that points at the month's first day.
     */
    public static File dailyTextEpub() throws IOException {
        Calendar day = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 1);
        int year = day.get(Calendar.YEAR);
        String name = RuntimeEnvironment.getApplication().getString(R.string.dailytext_epub_filename)
                .replace("YY", String.valueOf(year).substring(2));
        File file = new File(FileIO.getMyAppDirectory(), name);
        file.getParentFile().mkdirs();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder navMap = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            while (day.get(Calendar.YEAR) == year) {
                String id = dayPage(day);
                String label = new SimpleDateFormat("MMMM d", Locale.getDefault()).format(day.getTime());
                manifest.append("<item id=\"").append(id).append("\" href=\"").append(id)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"").append(id).append("\"/>");
                if (day.get(Calendar.DAY_OF_MONTH) == 1) {
                    navMap.append("<navPoint id=\"").append(id).append("\" playOrder=\"").append(day.get(Calendar.MONTH) + 1)
                            .append("\"><navLabel><text>").append(new SimpleDateFormat("MMMM", Locale.getDefault()).format(day.getTime()))
                            .append("</text></navLabel><content src=\"").append(id).append(".xhtml\"/></navPoint>");
                }
                zip.putNextEntry(new ZipEntry("OEBPS/" + id + ".xhtml"));
                zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>\n"
                        + "<title>" + label + "</title></head><body><p class=\"themeScrp\">Text of " + label + "</p>"
                        + "<div class=\"bodyTxt\"><p>Comment of " + label + "</p></div>"
                        + "<div class=\"groupExt\"><p>Group</p></div></body></html>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write(("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("OEBPS/content.opf"));
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<package version=\"2.0\" unique-identifier=\"uid\" "
                    + "xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:title>Daily Text " + year + "</dc:title><dc:language>en</dc:language>"
                    + "<dc:identifier id=\"uid\">dt-" + year + "</dc:identifier></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
                    + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("OEBPS/toc.ncx"));
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                    + "version=\"2005-1\"><navMap>" + navMap + "</navMap></ncx>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    /** The view's text and its children's, to look for what a screen shows. */
    public static String textOf(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
