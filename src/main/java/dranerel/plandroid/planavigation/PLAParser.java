package dranerel.plandroid.planavigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.plaIO.XmlPlabFileHandler;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.releasesIO.ReleasesLoadHelper;

/**
 * Parsing helpers: the .plab books index, and the scripture references ("Joh 3:16-18; 4:1")
 * and dated "w" release references ("w13 1/15") found in texts.
 * References are found with the current Bible's book titles and abbreviations, so nothing is
 * found while no Bible is loaded.
 */
public abstract class PLAParser {
    private static final String TAG = PLAParser.class.getSimpleName();

    /** Class of the links wrapped around references; the notes editor and its scripts know it. */
    public static final String SCRIPTURE_LINK_CLASS = "plaxScripRef";

    /**
     * Parses the index part of a .plab file (root NWT, one BibleBook per book, each with its
     * Chapter elements). Returns null when the index cannot be parsed.
     */
    public static ArrayList<BibleBook> parseBibleBooksListIndex(String xmlContent, Context ctx) {
        SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
        try {
            SAXParser mySAXParser = mySaxParserFactory.newSAXParser();
            XMLReader myXmlReader = mySAXParser.getXMLReader();
            XmlPlabFileHandler myXMLParserClass = new XmlPlabFileHandler();
            myXMLParserClass.setContext(ctx);

            myXmlReader.setContentHandler(myXMLParserClass);
            myXmlReader.setErrorHandler(myXMLParserClass);

            myXmlReader.parse(new InputSource(new ByteArrayInputStream(xmlContent.getBytes("utf-8"))));

            return myXMLParserClass.getBBooksList();

        } catch (ParserConfigurationException | IOException | SAXException | RuntimeException e) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
        }
        return null;
    }

    /**
     * Wraps each reference group of the text in a link, and lists one
     * ScriptureClickableHtmlReference per link, in link order. Never null: with no reference
     * the text comes back unchanged with an empty list.
     */
    public static ScriptureParsingResult getScriptureParsingResult(String htmlText) {
        ScriptureParsingResult result = new ScriptureParsingResult();
        result.setNewHtmlContent(addScriptureLinks(htmlText, "scripRef", result.getListOfScriptureHtmlRefs()));
        return result;
    }

    /**
     * Same links as getScriptureParsingResult, typed "notesScripRef", for the notes HTML. Links
     * already in the notes are kept as they are. Returns null when the notes cannot be parsed.
     */
    public static String getNotesScriptureParsingResult(String notesHtml) {
        try {
            return addScriptureLinks(notesHtml, "notesScripRef", new ArrayList<ScriptureClickableHtmlReference>());
        } catch (RuntimeException e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        }
    }

    /**
     * Collects the reference links already in the HTML (class plaxScripRef), in document order,
     * and numbers each link's href after its place in the returned list. A link whose text no
     * longer reads as a reference gets -1, which opens nothing.
     */
    public static ScriptureParsingResult getHtmlScriptureReferences(String html) {
        ScriptureParsingResult result = new ScriptureParsingResult();
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        ArrayList<ScriptureClickableHtmlReference> refsList = result.getListOfScriptureHtmlRefs();
        Map<String, Integer> namesIndex = getBookNamesIndex();
        Pattern refPattern = getScriptureReferencePattern(namesIndex);

        for (Element link : doc.select("a." + SCRIPTURE_LINK_CLASS)) {
            int index = -1;
            if (refPattern != null) {
                Matcher m = refPattern.matcher(link.text());
                if (m.find()) {
                    refsList.add(toClickableHtmlReference(m, namesIndex));
                    index = refsList.size() - 1;
                }
            }
            String href = link.attr("href");
            link.attr("href", href.substring(0, href.lastIndexOf('#') + 1) + index);
        }
        result.setNewHtmlContent(doc.body().html());
        return result;
    }

    /**
     * One span per reference group of a plain text, with its start and end offsets in that
     * text. Empty when nothing is found.
     */
    public static ArrayList<ScriptureClickableSpan> getListOfScriptureClickableSpans(String plainText) {
        ArrayList<ScriptureClickableSpan> spans = new ArrayList<>();
        Map<String, Integer> namesIndex = getBookNamesIndex();
        Pattern refPattern = getScriptureReferencePattern(namesIndex);
        if (refPattern == null || plainText == null) {
            return spans;
        }
        String theme = getCurrentTheme();
        Matcher m = refPattern.matcher(plainText);
        while (m.find()) {
            ScriptureClickableHtmlReference ref = toClickableHtmlReference(m, namesIndex);
            spans.add(new ScriptureClickableSpan(namesIndex.get(m.group(1)), m.start(), m.end(),
                    ref.getScriptureReferencesList(), theme));
        }
        return spans;
    }

    /**
     * One span per "w&lt;YY&gt; &lt;month&gt;/&lt;day&gt;" of the text whose year has a loaded "w"
     * file. Day and month are read in the order of the locale's short date. Never null.
     */
    public static ArrayList<WatchtowerClickableSpan> getListOfWatchtowerClickableSpans(String text, Context context, Locale locale) {
        ArrayList<WatchtowerClickableSpan> spans = new ArrayList<>();
        if (text == null || PlandroidApp.WtYearsList == null) {
            return spans;
        }
        boolean dayFirst = isDayBeforeMonth(locale);
        String theme = getCurrentTheme();
        Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}])w(\\d{2}) (\\d{1,2})/(\\d{1,2})(?!\\d)").matcher(text);
        while (m.find()) {
            PlarYear year = ReleasesLoadHelper.getParentYearsListForYearAndPubCode(m.group(1), "w");
            if (year == null || year.getFilePath() == null) {
                continue;
            }
            int first = Integer.parseInt(m.group(2));
            int second = Integer.parseInt(m.group(3));
            spans.add(new WatchtowerClickableSpan(year.getFilePath(), Integer.parseInt(m.group(1)),
                    dayFirst ? second : first, dayFirst ? first : second, m.start(), m.end(), theme));
        }
        return spans;
    }

    private static boolean isDayBeforeMonth(Locale locale) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale == null ? Locale.getDefault() : locale);
        if (df instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) df).toPattern();
            return pattern.indexOf('d') > -1 && pattern.indexOf('d') < pattern.indexOf('M');
        }
        return false;
    }

    private static String getCurrentTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        return prefs.getString("themeSettings", "light");
    }

    /**
     * Wraps the references found in the text parts of the HTML (never inside a tag or an
     * existing link) in links whose href is "bookNumber#chapter#verse#type#count#index", and
     * adds one entry per link to refsList.
     */
    private static String addScriptureLinks(String html, String plaType, ArrayList<ScriptureClickableHtmlReference> refsList) {
        Map<String, Integer> namesIndex = getBookNamesIndex();
        Pattern refPattern = getScriptureReferencePattern(namesIndex);
        if (refPattern == null || html == null) {
            return html;
        }
        StringBuilder sb = new StringBuilder();
        Matcher tags = Pattern.compile("<[^>]*>").matcher(html);
        int textStart = 0;
        boolean inLink = false;
        while (true) {
            boolean found = tags.find();
            int textEnd = found ? tags.start() : html.length();
            String text = html.substring(textStart, textEnd);
            if (inLink) {
                sb.append(text);
            } else {
                Matcher m = refPattern.matcher(text);
                int last = 0;
                while (m.find()) {
                    ScriptureClickableHtmlReference ref = toClickableHtmlReference(m, namesIndex);
                    refsList.add(ref);
                    ScriptureReference first = ref.getScriptureReferencesList().get(0);
                    String href = first.getBibleBookNumber() + "#" + first.getStartChapter() + "#"
                            + first.getCurrentSelectedVerse() + "#" + plaType + "#"
                            + ref.getScriptureReferencesList().size() + "#" + (refsList.size() - 1);
                    sb.append(text, last, m.start())
                            .append("<a class=\"").append(SCRIPTURE_LINK_CLASS).append("\" platype=\"").append(plaType)
                            .append("\" href=\"").append(href)
                            .append("\" onclick=\"PLAndroidApp.openScriptureReference(this.getAttribute('href'), this.getAttribute('platype')); return false;\">")
                            .append(m.group()).append("</a>");
                    last = m.end();
                }
                sb.append(text.substring(last));
            }
            if (!found) {
                break;
            }
            String tag = tags.group();
            if (tag.matches("(?is)<a[\\s>].*")) {
                inLink = true;
            } else if (tag.matches("(?is)</a\\s*>")) {
                inLink = false;
            }
            sb.append(tag);
            textStart = tags.end();
        }
        return sb.toString();
    }

    /**
     * Builds the pattern of a reference group: a book title or abbreviation of the current
     * Bible (several abbreviations may be listed as "Ge,Gen" in BibleBook&lt;n&gt;Ab), then
     * "chapter:verses", and more "; chapter:verses" of the same book. Verses are "16", "16-18",
     * "16-4:2" (into the next chapter) or a comma list of these. Group 1 is the book name and
     * group 2 the chapters and verses. Null when there is no name (no Bible loaded).
     */
    private static Pattern getScriptureReferencePattern(Map<String, Integer> namesIndex) {
        ArrayList<String> names = new ArrayList<>(namesIndex.keySet());
        if (names.isEmpty()) {
            return null;
        }
        // Longest first, so "1 Jo" is not taken for "Jo"
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        StringBuilder alternatives = new StringBuilder();
        for (String name : names) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            alternatives.append(Pattern.quote(name));
        }
        String book = "(?:" + alternatives + ")";
        String afterBook = "(?:\\.[ \\u00a0]*|[ \\u00a0]+)";
        String verses = "\\d+(?:[ \\u00a0]*[-\\u2013][ \\u00a0]*\\d+(?::\\d+)?)?";
        String chapterVerses = "\\d+:" + verses
                + "(?:[ \\u00a0]*,[ \\u00a0]*(?!" + book + afterBook + "\\d)" + verses + ")*";
        return Pattern.compile("(?<![\\p{L}\\p{N}])(" + book + ")" + afterBook
                + "(" + chapterVerses + "(?:[ \\u00a0]*;[ \\u00a0]*" + chapterVerses + ")*)(?![\\p{L}\\p{N}])");
    }

    /**
     * Every title and abbreviation of the current Bible's books, each with the book's index in
     * the "all" books list. Empty when no Bible is loaded.
     */
    private static Map<String, Integer> getBookNamesIndex() {
        Map<String, Integer> namesIndex = new LinkedHashMap<>();
        if (BibleIO.getCurrentBible() == null) {
            return namesIndex;
        }
        Context ctx = PlandroidApp.getContext();
        ArrayList<BibleBook> books = BibleIO.getCurrentBible().getBibleBooksList("all");
        for (int i = 0; i < books.size(); i++) {
            BibleBook book = books.get(i);
            addBookName(namesIndex, book.getBookTitle(), i);
            addBookName(namesIndex, book.getAbbreviation(), i);
            int resId = ctx.getResources().getIdentifier("BibleBook" + book.getBookNumber() + "Ab", "string", ctx.getPackageName());
            if (resId != 0) {
                for (String abbreviation : ctx.getString(resId).split(",")) {
                    addBookName(namesIndex, abbreviation, i);
                }
            }
        }
        return namesIndex;
    }

    private static void addBookName(Map<String, Integer> namesIndex, String name, int bookIndex) {
        if (name != null) {
            name = name.trim();
            if (name.endsWith(".")) {
                name = name.substring(0, name.length() - 1);
            }
            if (!name.isEmpty() && !namesIndex.containsKey(name)) {
                namesIndex.put(name, bookIndex);
            }
        }
    }

    /**
     * Turns one match into its references: one per chapter, with its verse list, and one per
     * range that runs into another chapter.
     */
    private static ScriptureClickableHtmlReference toClickableHtmlReference(Matcher m, Map<String, Integer> namesIndex) {
        int bookIndex = namesIndex.get(m.group(1));
        int bookNumber = BibleIO.getCurrentBible().getBibleBooksList("all").get(bookIndex).getBookNumber();
        ArrayList<ScriptureReference> refs = new ArrayList<>();
        String body = m.group(2).replaceAll("[ \\u00a0]", "").replace('\u2013', '-');

        for (String chapterPart : body.split(";")) {
            int colon = chapterPart.indexOf(':');
            int chapter = Integer.parseInt(chapterPart.substring(0, colon));
            ArrayList<String> versesList = new ArrayList<>();
            for (String verses : chapterPart.substring(colon + 1).split(",")) {
                int endColon = verses.indexOf(':');
                if (endColon > -1) {
                    // e.g. "16-4:2": from verse 16 to chapter 4 verse 2
                    int dash = verses.indexOf('-');
                    ArrayList<String> start = new ArrayList<>();
                    start.add(verses.substring(0, dash));
                    ArrayList<String> end = new ArrayList<>();
                    end.add(verses.substring(endColon + 1));
                    refs.add(new ScriptureReference(bookNumber, chapter, start,
                            Integer.parseInt(verses.substring(dash + 1, endColon)), end));
                } else {
                    versesList.add(verses);
                }
            }
            if (!versesList.isEmpty()) {
                refs.add(new ScriptureReference(bookNumber, chapter, versesList));
            }
        }
        return new ScriptureClickableHtmlReference(bookIndex, refs);
    }
}
