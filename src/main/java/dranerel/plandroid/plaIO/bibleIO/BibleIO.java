/*
 * Keeps the app's primary and secondary Bible in two static fields and decides whether the primary
 * one must be loaded again. That decision compares preferences, the default Bible file names in
 * string resources and the loaded Bible's path. The load entry points turn a content-URI choice
 * into a local temp copy, check that the file exists, then pass its path to AsyncLoadHelper, or
 * show a not-found toast. Other helpers build BibleFileInfo from epub metadata or from a plab
 * file's trailing indexation line. loadCurrentScriptureAsHtml reads one chapter's range from the
 * file, marks its verses, highlights the requested ones through highLightSelectedVerses and wraps
 * the result in the themed HTML page.
 */
package dranerel.plandroid.plaIO.bibleIO;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.dialogs.DialogsLoader;
import dranerel.plandroid.epubsupport.EpubFileDescription;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.features.bible.Bible;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.planavigation.PLAParser;
import dranerel.plandroid.planavigation.ScriptureParsingResult;

/**
 * Declared abstract and made only of static members plus a static nested result type, so it is
 * used through the class name.
 */
public abstract class BibleIO {

    /**
     * Tag passed to PlaLogger for every log entry written here.
     */
    public static final String TAG = BibleIO.class.getSimpleName();

    //private field--------------------------------------------------------------------------------------------------------
    private static Bible currentBible;
    /**
     * Process-wide state: currentBible is what every need-load check compares against, with null
     * meaning no Bible is loaded. This secondary Bible is only stored and returned. Both are set
     * through the plain setters below.
     */
    private static Bible secondaryBible;


    //Epub operations-----------------------------------------------------------------------------------------------------
    public static boolean isEpubBibleUnzippedOnCache(File bibleFile) {
        // The cache directory is looked up by file name only, so two Bibles with the same name in
        // different folders get one shared answer; only the directory's existence is tested, not
        // its contents.
        final File epubBibleUnzippedDirectory = EpubIO.getEpubUnzipedDirectory(bibleFile.getName());

        return epubBibleUnzippedDirectory.exists();
    }
    //Bible object management--------------------------------------------------------------------------------------------------------
    public static Bible getSecondaryBible() {
        return secondaryBible;
    }

    public static void setSecondaryBible(Bible secondaryBible) {
        BibleIO.secondaryBible = secondaryBible;
    }

    public static Bible getCurrentBible() {
        return currentBible;
    }

    public static void setCurrentBible(Bible currentBible) {
        BibleIO.currentBible = currentBible;
    }

    /**
     * Returns true when the primary Bible has to be loaded. A null fileName asks about the default
     * Bible from preferences, otherwise about that specific file; the work is done by one of the
     * two checks below.
     */
    public static boolean needLoadCurrentBible(Context context, String fileName) {

        boolean answer = true;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean useExternalStorageAsDefault = prefs.getBoolean("useExternalStorageAsDefault", false);

        // The external-storage check runs only when a tree URI has been granted and the preference
        // is on; with the preference on but no granted tree, the app-directory check is used
        // instead.
        if (DocumentFileIO.getMyAppExternalDirectoryTreeUri() != null && useExternalStorageAsDefault) {

            answer = checkExternalNeedLoadCurrentBible(context, fileName, prefs);

        } else {

            answer = checkDefaultNeedLoadCurrentBible(context, fileName, prefs);
        }

        return answer;
    }

    /**
     * With no Bible loaded, a null fileName gives true only if the default file exists in the app
     * directory, and a given fileName gives true. With a Bible loaded, a null fileName follows the
     * default-feature branches below, and a given fileName gives true unless the loaded path
     * contains it.
     */
    public static boolean checkDefaultNeedLoadCurrentBible(Context context, String fileName, SharedPreferences prefs) {

        boolean answer = true;

        // The default feature is stored per UI language: with uilanguageslist "en" the key read is
        // "default_bible_featureen", and "xx" is used when no language was ever saved.
        final String locale = prefs.getString("uilanguageslist", "xx");
        final String defaultBibleFeature
                = prefs.getString("default_bible_feature" + locale, PlandroidApp.getDefaultValueForPreference("default_bible_feature", locale));

        final String nwtFileName = context.getString(R.string.defaultnwt_filename);
        final String bi12FileName = context.getString(R.string.defaultbi12_filename);
        final String epubFileName = context.getString(R.string.defaultnwt_epub_filename);

        if (getCurrentBible() == null) {

            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "There is no loaded bible in memory");

            if (fileName == null) {

                // The tests run in this order: a value ending in "plab" means the NWT plab file,
                // else one containing "bi12" means the bi12 epub, and anything else means the
                // default NWT epub.
                if (defaultBibleFeature.endsWith("plab")) {
                    answer = new File(FileIO.getMyAppDirectory(), nwtFileName).exists();
                } else if (defaultBibleFeature.contains("bi12")) {
                    answer = new File(FileIO.getMyAppDirectory(), bi12FileName).exists();
                } else {
                    answer = new File(FileIO.getMyAppDirectory(), epubFileName).exists();
                }

            }

        } else {

            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "There is already a bible loaded in memory");

            if (fileName == null) {
                if (defaultBibleFeature.endsWith("plab")) {
                    // With a plab default, the loaded Bible is kept only when it is a non-epub
                    // whose path contains the NWT plab file name.
                    answer = (getCurrentBible().isEpub() || !getCurrentBible().getBibleFilePath().contains(nwtFileName)) ? true : false;
                } else {
                    if (getCurrentBible().isEpub()) {//an epub bible is loaded, reload only if it is not the default one
                        if (defaultBibleFeature.contains("bi12")) {
                            answer = !getCurrentBible().getBibleFilePath().contains(bi12FileName);
                        } else {
                            answer = !getCurrentBible().getBibleFilePath().contains(epubFileName);
                        }
                    } else {
                        // A non-epub Bible loaded while an epub default is wanted always forces a
                        // load.
                        answer = true;
                    }
                }

            } else {
                // This is a substring test on the path: "nwt.plab" matches both ".../nwt.plab" and
                // ".../mynwt.plab".
                answer = !getCurrentBible().getBibleFilePath().contains(fileName);
            }

        }

        return answer;
    }

    /**
     * Makes the same decision as the app-directory check, but looks for the default file in the
     * Bibles sub-folder of the granted external tree. A null folder or a missing file gives false.
     * With no Bible loaded and a fileName given, the answer is true without checking the file.
     */
    public static boolean checkExternalNeedLoadCurrentBible(Context context, String fileName, SharedPreferences prefs) {

        boolean answer = false;

        final String locale = prefs.getString("uilanguageslist", "xx");
        final String defaultBibleFeature
                = prefs.getString("default_bible_feature" + locale, PlandroidApp.getDefaultValueForPreference("default_bible_feature", locale));

        final String nwtFileName = context.getString(R.string.defaultnwt_filename);
        final String bi12FileName = context.getString(R.string.defaultbi12_filename);
        final String epubFileName = context.getString(R.string.defaultnwt_epub_filename);

        final String bibleFolderName = context.getString(R.string.bibles_directoryname);

        // new File(...).getName() keeps only the last path segment of the resource value, so
        // "a/Bibles" looks up the "Bibles" sub-folder.
        DocumentFile gbmExternalBibleFolder = DocumentFileIO.getExternalPlaSubDirectory(new File(bibleFolderName).getName());

        if (getCurrentBible() == null) {

            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "There is no loaded bible in memory");

            if (fileName == null) {

                if (defaultBibleFeature.endsWith("plab")) {
                    // The default file names are also reduced to their last segment, since
                    // findFile searches only the folder's direct children.
                    answer = (gbmExternalBibleFolder != null && gbmExternalBibleFolder.findFile(new File(nwtFileName).getName()) != null) ? true : false;
                } else if (defaultBibleFeature.contains("bi12")) {
                    answer = (gbmExternalBibleFolder != null && gbmExternalBibleFolder.findFile(new File(bi12FileName).getName()) != null) ? true : false;
                } else {
                    answer = (gbmExternalBibleFolder != null && gbmExternalBibleFolder.findFile(new File(epubFileName).getName()) != null) ? true : false;
                }

            } else {
                answer = true;
            }

        } else {

            if (fileName == null) {
                if (defaultBibleFeature.endsWith("plab")) {
                    answer = (getCurrentBible().isEpub() || !getCurrentBible().getBibleFilePath().contains(nwtFileName)) ? true : false;
                } else {
                    if (getCurrentBible().isEpub()) {//an epub bible is loaded, reload only if it is not the default one
                        if (defaultBibleFeature.contains("bi12")) {
                            answer = !getCurrentBible().getBibleFilePath().contains(bi12FileName);
                        } else {
                            answer = !getCurrentBible().getBibleFilePath().contains(epubFileName);
                        }
                    } else {
                        answer = true;
                    }
                }

            } else {

                // A "content" prefix marks a content-URI string. Such Bibles are loaded from a
                // local temp copy (see LoadOtherAsMainBible), so the comparison uses the temp-file
                // path built from the document's display name rather than the URI.
                if (fileName.startsWith("content")) {//content uri: compare with the local temp copy

                    File bibleFile = FileIO.createEmptyLocalTempFile(DocumentFile.fromSingleUri(context, Uri.parse(fileName)).getName());

                    answer = !getCurrentBible().getBibleFilePath().contains(bibleFile.getPath());

                } else {

                    // File drops duplicate and trailing separators from a plain path before the
                    // same substring test.
                    File bibleFile = new File(fileName);

                    answer = !getCurrentBible().getBibleFilePath().contains(bibleFile.getPath());
                }
            }
        }

        return answer;
    }

    /**
     * True only when the start-up preference is on and the last saved secondary-Bible path names
     * an existing file. With no saved path, the default "" yields a File that does not exist, so
     * the answer is false.
     */
    public static boolean canLoadSecondaryBibleDirectly(Context context) {

        boolean answer = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean useDefaultSecondaryBible = prefs.getBoolean("loadSecondaryBibleAtStartUp", false);

        String lastSecondaryBibleLoaded = prefs.getString(context.getString(R.string.pref_LastSecondaryBibleLoaded), "");

        if (useDefaultSecondaryBible && lastSecondaryBibleLoaded != null) {

            File bibleFile = new File(lastSecondaryBibleLoaded);

            if (bibleFile.exists()) {

                answer = true;

            }

        }

        return answer;
    }
    //Loading operations--------------------------------------------------------------------------------------------------
    public static void LoadOtherAsMainBible(FragmentActivity activity, BibleFileInfo bibleFileInfo) {

        // A content-URI choice is copied once into a local temp file and loaded from there; an
        // existing temp file of the same name is reused without copying again. A failed copy is
        // only logged, and the existence check below then chooses between loading and the
        // not-found toast.
        String bibleFilePath = bibleFileInfo.getBibleFilePath();

        if (bibleFileInfo.getBibleFileUri() != null) {//this is a content resolver path

            String bibleFileName = bibleFileInfo.getBibleFileUri().getLastPathSegment();
            // The last segment can still hold slashes, e.g. a document id decoding to
            // "primary:Download/nwt.plab"; keeping the text after the last "/" gives "nwt.plab".
            bibleFileName = bibleFileName.substring(bibleFileName.lastIndexOf("/") + 1);

            File bibleFile = FileIO.createEmptyLocalTempFile(bibleFileName);

            if (!bibleFile.exists()) {

                try {

                    // FileNotFoundException from openInputStream is an IOException, so an
                    // unreadable URI is caught and logged here too.
                    FileIO.saveInputStreamToFile(activity.getContentResolver().openInputStream(bibleFileInfo.getBibleFileUri()), bibleFile);

                } catch (IOException ex) {
                    PlaLogger.appendLog(TAG, ex);
                }
            }

            bibleFilePath = bibleFile.getPath();
        }

        File bibleFile = new File(bibleFilePath);

        if (bibleFile.exists()) {

            // Loading itself runs in AsyncLoadHelper; this method only hands over the checked
            // local path.
            AsyncLoadHelper.loadOtherBible(activity, bibleFile.getPath());

        } else {

            Toast.makeText(PlandroidApp.getContext(), PlandroidApp.getContext().getString(R.string.filenotfound_message) + bibleFile.getPath(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Unlike the Fragment overload, this one uses the stored path as is, with no content-URI copy,
     * and does nothing beyond the toast when the file is missing.
     */
    public static void loadSecondaryBible(FragmentActivity activity, BibleFileInfo bibleFileInfo) {

        File bibleFile = new File(bibleFileInfo.getBibleFilePath());

        if (bibleFile.exists()) {

            AsyncLoadHelper.loadSecondaryBible(activity, bibleFileInfo.getBibleFilePath());

        } else {

            Toast.makeText(PlandroidApp.getContext(), PlandroidApp.getContext().getString(R.string.filenotfound_message) + bibleFile.getPath(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies a content-URI choice to a local temp file like LoadOtherAsMainBible. On a null info
     * or a missing file it still calls AsyncLoadHelper, with a null path, so the helper is reached
     * on every path through this method.
     */
    public static void loadSecondaryBible(Fragment fragment, BibleFileInfo bibleFileInfo) {

        if (bibleFileInfo != null) {

            String bibleFilePath = bibleFileInfo.getBibleFilePath();

            if (bibleFileInfo.getBibleFileUri() != null) {//this is a content resolver path

                String bibleFileName = bibleFileInfo.getBibleFileUri().getLastPathSegment();
                bibleFileName = bibleFileName.substring(bibleFileName.lastIndexOf("/") + 1);

                File bibleFile = FileIO.createEmptyLocalTempFile(bibleFileName);

                if (!bibleFile.exists()) {

                    try {

                        FileIO.saveInputStreamToFile(fragment.getContext().getContentResolver().openInputStream(bibleFileInfo.getBibleFileUri()), bibleFile);

                    } catch (IOException ex) {
                        PlaLogger.appendLog(TAG, ex);
                    }
                }

                bibleFilePath = bibleFile.getPath();
            }

            File bibleFile = new File(bibleFilePath);

            if (bibleFile.exists()) {

                AsyncLoadHelper.loadSecondaryBible(fragment, bibleFile.getPath());

            } else {

                Toast.makeText(PlandroidApp.getContext(), PlandroidApp.getContext().getString(R.string.filenotfound_message) + bibleFile.getPath(), Toast.LENGTH_LONG).show();

                AsyncLoadHelper.loadSecondaryBible(fragment, null);
            }

        } else {

            AsyncLoadHelper.loadSecondaryBible(fragment, null);
        }

    }
    //Utilities-----------------------------------------------------------------------------------------------------------
    public static BibleFileInfo getBibleFileInfoFromEpub(File obbEpubBible){
        
        // Accepts only epubs whose title contains "bi12" or "nwt-"; any other title, or a
        // description that cannot be read, gives null.
        BibleFileInfo bibleFileInfo = null;
                
        final EpubFileDescription epubDescription = EpubIO.readEpubFileDescription(obbEpubBible);
        
        if(epubDescription != null && (epubDescription.getTitle().contains("bi12") || epubDescription.getTitle().contains("nwt-"))){

            // The epub identifier goes both into the constructor and into setEpubIdentifier.
            bibleFileInfo = new BibleFileInfo(epubDescription.getTitle(), obbEpubBible.getPath(), epubDescription.getLanguage(), epubDescription.getIdentifier());
            bibleFileInfo.setBibleShortFileName(obbEpubBible.getName());
            bibleFileInfo.setEpubIdentifier(epubDescription.getIdentifier());
            bibleFileInfo.setIsEpub(true);
        }
        
        return bibleFileInfo;
    }

    /**
     * Expects the file's last line to be "###INDEXATION###=<offset>", the position of an index
     * header, and reads 100 units from that offset. The file is accepted only if that header holds
     * "<NWT", a bname attribute and a culture starting with the first two letters of bibleLang;
     * otherwise null is returned.
     */
    public static BibleFileInfo getBibleFileInfoFromPlab(File plabFile, String bibleLang){
        
        BibleFileInfo bibleFileInfo = null;
        
        final String plabBibleName = plabFile.getName();
        final String indexationInfo = FileIO.getFileLastLines(plabFile, 1);
        
        if(indexationInfo != null && indexationInfo.contains("###INDEXATION###=")){//check if there is indexation meta data
            
            // Everything after the first "=" must parse as an int, e.g. "###INDEXATION###=52311"
            // gives 52311; any other text there throws NumberFormatException.
            final int bibleIndexPosition = Integer.parseInt(indexationInfo.substring(indexationInfo.indexOf("=") + 1, indexationInfo.length()));

            
            final String fileHeader = FileIO.getContents(plabFile, bibleIndexPosition, 100, "utf-8");

            // Each marker must be found after index 0. bibleLang needs at least two characters:
            // "en-US" requires culture="en, and a shorter value throws
            // StringIndexOutOfBoundsException.
            if(fileHeader.indexOf("<NWT") > 0 
                    && fileHeader.indexOf("bname=\"") > 0 
                    && fileHeader.indexOf("culture=\"" + bibleLang.substring(0, 2)) > 0){
                
                // The file name is the fallback display name.
                String bname = plabBibleName;
                
                // 7 is the length of bname=", so bnameValueStart points at the first character of the
                // value. E.g. with bname="Bible", bnameValueStart is at 'B' and the value ends at the next
                // quote.
                int bnameValueStart = fileHeader.indexOf("bname=\"") + 7;
                
                // Without a closing quote past bnameValueStart + 1, the file name is kept as the display
                // name. The value is HTML-decoded, so entities such as &amp; become plain text.
                if(fileHeader.indexOf("\"", bnameValueStart + 1) > bnameValueStart + 1){
                    bname = Html.fromHtml(fileHeader.substring(bnameValueStart, fileHeader.indexOf("\"", bnameValueStart + 1))).toString();
                }
                
                // Plab files get no epub identifier, and the language is the caller's, not the
                // header's; the offset is stored on the info as the plax index position.
                bibleFileInfo = new BibleFileInfo(bname, plabFile.getPath(), bibleLang, null);
                bibleFileInfo.setBibleShortFileName(plabBibleName);
                bibleFileInfo.setPlaxIndexPosition(bibleIndexPosition); 
            }
        }
        
        return bibleFileInfo;
    }

    /**
     * chapterNumber is 1-based: chapter 1 reads the list's element 0, and 0 or a number past the
     * list throws. The chapter text is read from startPosition with a length of end minus start. A
     * missing file shows a toast, and the page is still built around an empty body.
     */
    public static VersesSelectionResult loadCurrentScriptureAsHtml(Context context, String fileName, BibleBook book, int chapterNumber, String verseKeyWord) {

        VersesSelectionResult answer = new VersesSelectionResult();

        final int themeBgColorBestMatchId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.theme_bg_color);

        File bibleFile = new File(fileName);

        int startPosition = -1;
        int endPosition = -1;
        int length = -1;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean increasePharagraphEspacing = prefs.getBoolean("increasePharagraphEspacing", false);

        final Chapter chapterObj = book.getChaptersList().get(chapterNumber - 1);
        startPosition = chapterObj.getStartPosition();
        endPosition = chapterObj.getEndPosition();
        length = endPosition - startPosition;

        //read the Chapter text
        String bodyText = "";

        if (bibleFile.exists()) {
            bodyText = FileIO.getContents(bibleFile, startPosition, length, "utf-8");
        } else {
            Toast.makeText(context, context.getString(R.string.filenotfound_message) + bibleFile.getPath(), Toast.LENGTH_LONG).show();
        }

        //Search Cross reference
        final ScriptureParsingResult parsingResult = PLAParser.getScriptureParsingResult(bodyText);
        bodyText = parsingResult.getNewHtmlContent();

        // Verse spans are added only when the chapter has no cross references; otherwise only line
        // breaks are converted and the found references are put into the result.
        if (parsingResult.getListOfScriptureHtmlRefs().size() == 0) {

            bodyText = formatVersesWithHtmlMarks(bodyText, chapterNumber, increasePharagraphEspacing);

        } else {
            bodyText = formatContentWithBibleReferences(bodyText, increasePharagraphEspacing);

            answer.setListOfScriptureHtmlRefs(parsingResult.getListOfScriptureHtmlRefs());
        }

        String htmlHeader = context.getString(R.string.htmlContentStart);
        String htmlFooter = context.getString(R.string.htmlContentEnd);

        StringBuilder html = new StringBuilder();

        //Add the beginning of html content
        html.append(htmlHeader.substring(0, htmlHeader.indexOf("<head>") + 6));
        // The header resource is split right after "<head>" (6 characters) so the theme script is
        // the first thing inside head. The second part starts one character further, skipping the
        // character that follows the tag.
        html.append("\r\n");

        //add the javascript matching the current theme
        if (android.R.drawable.screen_background_dark == themeBgColorBestMatchId) {
            // The dark script is chosen only when theme_bg_color resolves to the platform's
            // screen_background_dark drawable; every other theme gets the light one.
            html.append(PLAWebView.javaScriptInsertTextDark);
        } else {
            html.append(PLAWebView.javaScriptInsertTextLight);
        }

        //add the rest of the html header
        html.append(htmlHeader.substring(htmlHeader.indexOf("<head>") + 6 + 1));
        html.append("\r\n");

        //add bible file contents
        final VersesSelectionResult bibleContentResult = highLightSelectedVerses(bodyText, chapterNumber, verseKeyWord);
        
        // Only the chapter body passes through highLightSelectedVerses; the header and footer are
        // added around it.
        html.append(bibleContentResult.getNewBodyText());
        html.append("\r\n");

        html.append(htmlFooter);
        answer.setNewBodyText(html.toString());

        // The scroll keyword is set even when no verse was highlighted.
        answer.setVerseKeyWordForScroll(bibleContentResult.getVerseKeyWordForScroll());

        return answer;
    }

    /**
     * Every line break becomes two <br/> lines: "a\r\nb" turns into "a<br/>\n<br/>\nb". \r\n is
     * folded to \n first, so a Windows line end gives one break pair and no stray \r.
     */
    public static String formatContentWithBibleReferences(String newHtmlContent, boolean increasePharagraphEspacing) {

        String bodyText = "";
        
        bodyText = newHtmlContent;

        bodyText = bodyText.replaceAll("\\r\\n", "\n").replaceAll("\\n", "<br/>\n<br/>\n");

        if (increasePharagraphEspacing) {
            // With extra spacing, an empty plaEspacing div follows each break pair.
            bodyText = bodyText.replaceAll("<br/>\\n<br/>\\n", "<br/>\n<br/>\n<div class=\"plaEspacing\"></div>");
        }
        
        return bodyText;
        
    }

    /**
     * Applies the same break conversion, then wraps verse numbers in spans with ids of the form
     * chapterN_verseM. These are the ids that highLightSelectedVerses and the scroll keyword look
     * for.
     */
    public static String formatVersesWithHtmlMarks(String bodyText, int chapterNumber, boolean increasePharagraphEspacing) {

        String sourceText = "";

        sourceText = bodyText;

        sourceText = sourceText.replaceAll("\\r\\n", "\n").replaceAll("\\n", "<br/>\n<br/>\n");

        if (increasePharagraphEspacing) {
            sourceText = sourceText.replaceAll("<br/>\\n<br/>\\n", "<br/>\n<br/>\n<div class=\"plaEspacing\"></div>");
        }

        String chapterFirstVersePattern = String.valueOf(chapterNumber) + " ";

        // For chapter 3 text "3 In the beginning" the result is "3 <span id="chapter3_verse1"
        // class="verseAppearance"></span>In the beginning". The chapter number stays visible and
        // verse 1 gets an empty mark.
        if (sourceText.startsWith(chapterFirstVersePattern)) {
            //Verse one starts with the chapter number, so it gets its own mark here
            sourceText = sourceText.replaceFirst(chapterFirstVersePattern, chapterFirstVersePattern + "<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse1\" " + "class=\"verseAppearance\"></span>");
        }

        //verse numbers preceded by a space
        String ch_vRegex = " ([0-9]+) *";

        // First pass: any digit run right after a space. The match starts at the space, so p + 1
        // keeps it in the output: " 12 The" becomes " <span id="chapter3_verse12"
        // class="verseAppearance">12 </span>The".
        final Pattern pattern1 = Pattern.compile(ch_vRegex, Pattern.DOTALL);

        //verse numbers at the start of a line (after a line break, or after the spacing div)
        String chvRegex2 = "(?:\n|(?<=</div)>)([0-9]+) *";

        // Second pass, run on the first pass's output: a number after a newline, or after the ">"
        // closing a div. The lookbehind consumes nothing, so p + 1 keeps just the newline or ">",
        // e.g. "\n5 text" becomes "\n<span id="chapter3_verse5" class="verseAppearance">5
        // </span>text". Spans from the first pass end in "</span>", so they are never marked
        // again.
        final Pattern pattern2 = Pattern.compile(chvRegex2, Pattern.DOTALL);

        Matcher matcher = pattern1.matcher(sourceText);

        int e = 0;
        int p = 0;

        int lastEndT1 = 0;
        int lastEndT2 = 0;

        StringBuilder html = new StringBuilder();

        boolean pattern1Match = false;

        while (matcher.find()) {

            p = matcher.start();
            e = matcher.end();

            html.append(sourceText.substring(lastEndT1, p + 1));

            String verseNumberStr = sourceText.substring(p + 1, e).trim();

            String innertSpanHtmlOfVerse = "<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verseNumberStr + "\" class=\"verseAppearance\">"
                    + verseNumberStr + " </span>";

            html.append(innertSpanHtmlOfVerse);

            lastEndT1 = e;

            pattern1Match = true;

        }
        
        // Appends the tail after the last match; with no match this copies the whole text.
        html.append(sourceText.substring(lastEndT1));

        sourceText = html.toString();
        html.setLength(0);
        lastEndT2 = 0;
        
        matcher = pattern2.matcher(sourceText);
        
        boolean pattern2Match = false;
        
        while (matcher.find()) {

            p = matcher.start();
            e = matcher.end();

            html.append(sourceText.substring(lastEndT2, p + 1));

            String verseNumberStr = sourceText.substring(p + 1, e).trim();

            String innertSpanHtmlOfVerse = "<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verseNumberStr + "\" class=\"verseAppearance\">"
                    + verseNumberStr + " </span>";

            html.append(innertSpanHtmlOfVerse);

            lastEndT2 = e;

            pattern2Match = true;

        }
        
        html.append(sourceText.substring(lastEndT2));

        if(pattern1Match || pattern2Match){
            sourceText = html.toString();
        }       
        
        return sourceText;
    }

    /**
     * VerseStartEnd parses verseKeyWord into start and end verses. The body is returned unchanged
     * unless a start mark is found before the end point. When it is, the slice from the start mark
     * up to the end mark (or the first footnote group, or the end of text) is rewritten by
     * insertSpanTagsOnVersesUsingDom.
     */
    public static VersesSelectionResult highLightSelectedVerses(String newBodyText, int chapterNumber, String verseKeyWord) {
        
        VersesSelectionResult answer = new VersesSelectionResult();
        
        answer.setNewBodyText(newBodyText);
        
        final VerseStartEnd verse = new VerseStartEnd(verseKeyWord);
        
        answer.setVerseKeyWordForScroll(getVerseKeyWordForScroll(chapterNumber, verse));
                
        final String verseStartHtmlAnchor = "<a id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verse.startVerse + "\"></a>";
        String verseEndTag = "<a id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verse.endVerse + "\"></a>";
        
        // Three markup forms are tried in turn: a bare anchor, a bare span, then the marked span
        // built by formatVersesWithHtmlMarks (whose verse 1 is an empty marked span). verseEndTag
        // is rewritten with each fallback, so the end is searched in the same form as the start.
        int startVersePosition = newBodyText.indexOf(verseStartHtmlAnchor);
        
        if(startVersePosition < 0){//anchor matching was not found, try 2nd option
            final String verseStartSpanTag = "<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verse.startVerse + "\"></span>";
            verseEndTag = "<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verse.endVerse + "\"></span>";
            
            startVersePosition = newBodyText.indexOf(verseStartSpanTag);
        }
        
        if(startVersePosition < 0){//span tag matching was not found, try 3rd option (text)
            
            final String verseStartSpanTag = "<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verse.startVerse + "\" " + "class=\"verseAppearance\">"
                                            + verse.startVerse + " </span>";
            
            verseEndTag = "<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verse.endVerse + "\" " + "class=\"verseAppearance\">"
                                            + verse.endVerse + " </span>";
            
            startVersePosition = newBodyText.indexOf(verseStartSpanTag);

            if(startVersePosition < 0){
                startVersePosition = newBodyText.indexOf("<span id=\"chapter" + String.valueOf(chapterNumber) + "_verse" + verse.startVerse + "\" " + "class=\"verseAppearance\"></span>");
            }
        }
        
        // The end is searched from the start mark on. When no start was found the index is -1,
        // which indexOf treats as 0, and the guard below discards the result.
        int endVersePosition = newBodyText.indexOf(verseEndTag, startVersePosition);
                
        if(startVersePosition > -1 && endVersePosition == -1){//no end verse found: stop at the footnotes or at the end of the text
            endVersePosition = newBodyText.indexOf("<div class=\"groupFootnote\">");//assuming that this is the first footnote in the page            
            
            if(endVersePosition == -1){
                endVersePosition = newBodyText.length();
            }            
        }
        
        // Also rejects a footnote group lying before the start mark, which leaves the text
        // unhighlighted. Example: a start at 100 and an end mark at 400 highlight the text from
        // 100 up to 400 and keep the rest as is.
        if(startVersePosition > -1 && startVersePosition < endVersePosition){
            
            //Only highlight when there is a start position before the end position
            
            final String beforeVerseText = newBodyText.substring(0, startVersePosition);
            
            String versesScripture = newBodyText.substring(startVersePosition, endVersePosition);
            
            versesScripture = insertSpanTagsOnVersesUsingDom(versesScripture);
            
            final String afterVerseText = newBodyText.substring(endVersePosition);
            
            answer.setNewBodyText(beforeVerseText + versesScripture + afterVerseText);            
        }       
                
        return answer;
    }
    
    /**
     * Chapter 3 with start verse 5 gives "chapter3_verse5", the id used by the verse marks.
     */
    private static String getVerseKeyWordForScroll(int chapterNumber, VerseStartEnd verse) {
        return "chapter" + String.valueOf(chapterNumber) + "_verse" + verse.startVerse;
    }

    /**
     * If the slice opens inside a paragraph (its first </p> comes before any <p), the text up to
     * that </p> is wrapped in a highlight span; with no </p> at all, the whole slice is wrapped.
     * jsoup then parses the result, each <p> gets the highlightVerse class and an inner highlight
     * span, and the body's inner HTML is returned, so jsoup's tag balancing and reformatting shape
     * the output.
     */
    private static String insertSpanTagsOnVersesUsingDom(String versesScripture) {
            
        String answer = null;
        
        final StringBuilder finalContent = new StringBuilder();
                
        final int endOfParagraphPosition = versesScripture.indexOf("</p>");
        
        if(endOfParagraphPosition >= 0){
            
            final int startOfParagraphPosition = versesScripture.indexOf("<p");
            
            if(startOfParagraphPosition < 0 || startOfParagraphPosition > endOfParagraphPosition){//content starts inside a paragraph
                
                finalContent.append("<span class=\"highlightVerse\">");
                finalContent.append("\r\n");
                finalContent.append(versesScripture.substring(0, endOfParagraphPosition));
                finalContent.append("\r\n");
                finalContent.append("</span>");
                
                finalContent.append(versesScripture.substring(endOfParagraphPosition));
                
            } else {
                
                finalContent.append(versesScripture);
            }
            
        } else {
            
            finalContent.append("<span class=\"highlightVerse\">");
            finalContent.append("\r\n");
            finalContent.append(versesScripture);
            finalContent.append("\r\n");
            finalContent.append("</span>");
        }
        
        final Document d = Jsoup.parse(finalContent.toString());
        
        if(d != null){
            
            final Elements pTags = d.getElementsByTag("p");
            
            for (Element pTag : pTags) {
              pTag.addClass("highlightVerse"); 
              pTag.html("<span class=\"highlightVerse\">" + pTag.html() + "\r\n</span>");
            }
            
            final Elements bodyTags = d.getElementsByTag("body");
            // jsoup's parse always builds a body element, so index 0 exists.
            final Element bodyTag = bodyTags.get(0);
            
            answer = bodyTag.html();
        } else {
            
            answer = versesScripture;
        }        
        
        return answer;
    }

    /**
     * Returns null both when the epub's description cannot be read, after asking whether to delete
     * the file, and when reading throws, after a toast and a log entry.
     */
    public static Book openEpubBibleAsBook(AppCompatActivity activity, File bible){
        
        Book epubBible = null;
        
        try {
            
            EpubFileDescription epubDescription = EpubIO.readEpubFileDescription(bible);
            String fileName = bible.getName();
            
            if(epubDescription != null){
                
                // The Book has type "epub", takes its title from the epub metadata and uses the
                // file name as its short name.
                epubBible = new Book(epubDescription.getTitle(), fileName, "epub");
                epubBible.setEpubBookIdentifier(epubDescription.getIdentifier());
                
                epubBible.setBookFilePath(bible.getPath());
                epubBible.setBookShortFileName(fileName);
                
            } else {
                DialogsLoader.askToDeleteWrongEpub(activity, bible);
            }            
        } catch (Exception ex) {
            
            Toast.makeText(activity, "Problem with file: " + bible.getPath()
                                    + "\r\n" + ex.toString(), Toast.LENGTH_LONG).show();
            
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", ex.toString() + ",  Message: " + ex.toString());
        }
        
        return epubBible;
    }
    //Deletion operations-------------------------------------------------------------------------------------------------
    public static void deleteBibleEpubCache(File bibleFile){
        // Delegates to EpubIO to remove this epub's cache directory.
        EpubIO.deleteEpubCacheDirectory(bibleFile);
    }
    /**
     * 
     *  This class provides a structure to hold the results after the bible content had been processed
     * 
     */
    public static class VersesSelectionResult extends ScriptureParsingResult {

        //private field---------------------------------------------------------------------------------------------------
        private String verseKeyWordForScroll;
        /**
         * newBodyText holds the full HTML page after loadCurrentScriptureAsHtml but only the
         * chapter body after highLightSelectedVerses; verseKeyWordForScroll is an element id such
         * as "chapter3_verse5".
         */
        private String newBodyText;

        //Getters and setters---------------------------------------------------------------------------------------------
        public String getVerseKeyWordForScroll() {
            return verseKeyWordForScroll;
        }

        public void setVerseKeyWordForScroll(String verseKeyWordForScroll) {
            this.verseKeyWordForScroll = verseKeyWordForScroll;
        }

        public String getNewBodyText() {
            return newBodyText;
        }

        public void setNewBodyText(String newBodyText) {
            this.newBodyText = newBodyText;
        }  

    }
}
