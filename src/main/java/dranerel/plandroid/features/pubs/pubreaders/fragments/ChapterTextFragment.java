/*
 * Shows one chapter of a plain-text book in a web view. The chapter's character range is read from
 * a file path or a content URI, HTML-escaped, given paragraph breaks and wrapped in a themed HTML
 * page, with clickable scripture references when a Bible is loaded. Setup runs in
 * continueLoadingFragment: onActivityCreated calls it at once if the current Bible needs no
 * loading, and otherwise starts AsyncLoadHelper.loadDefaultBible with this fragment. The text size
 * comes from preferences in onCreate and can be changed later. A scroll fraction set through
 * setPercentProgression is applied once, shortly after the page finishes loading.
 */
package dranerel.plandroid.features.pubs.pubreaders.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.epubsupport.ScriptureReferenceRequestListener;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.PLAParser;
import dranerel.plandroid.planavigation.ScriptureClickableHtmlReference;
import dranerel.plandroid.planavigation.ScriptureParsingResult;
import dranerel.plandroid.printing.PrintIO;

/**
 * The highlight and note callbacks do nothing here and return null, because this reader keeps no
 * highlights.
 */
public class ChapterTextFragment extends ReaderFragment implements PLAWebView.HighlightListener, ScriptureReferenceRequestListener {

    private static final String TAG = ChapterTextFragment.class.getSimpleName();
    private PLAWebView wView;

    /**
     * Read from the "textSizePref" preference in onCreate, falling back to 16. setTextSize
     * replaces it, and continueLoadingFragment applies it to the web view.
     */
    private int defaultTextSize=16;

    /**
     * Fraction of the content height to scroll to after the page loads. The delayed task in
     * onPageFinished resets it to 0, so it is applied at most once, and a value of 0 or less
     * causes no scroll.
     */
    private float percentProgression=0;

    private View fragmentView;

    /**
     * Filled only when a Bible is loaded and the parser returned new HTML; otherwise it stays
     * null, and onScriptureRequested does nothing.
     */
    private ArrayList<ScriptureClickableHtmlReference> listOfScriptureHtmlRefs;

    public ChapterTextFragment() {
        // Required empty public constructor
    }
    /**
     * The chapter, path and type go into the arguments bundle so they survive fragment recreation;
     * the getters below read them back from it.
     */
    public static ChapterTextFragment newInstance(Chapter selectedChapter, String filePath, String fileType) {
        ChapterTextFragment fragment = new ChapterTextFragment();
        Bundle args = new Bundle();
        args.putParcelable("aChapter", selectedChapter);
        args.putString("filePath", filePath);
        args.putString("fileType", fileType);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        defaultTextSize = sp.getInt("textSizePref", 16);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.fragmentView= inflater.inflate(R.layout.reader_book_html_content_layout,container, false);
        return fragmentView;
    }

    /**
     * Calculates the vertical scroll offset of the webview relative to its content height.
     * @return - the progression, or 0 when the webview or its content is not available.
     */
    @Override
    public float calculatePercentProgression() {
        // Example: with a view top of 0, scrollY of 500 and a content height of 2000, the result
        // is (500 - 0) / 2000 = 0.25. A zero content height leaves the result at 0 instead of
        // dividing by zero.
        float progression = 0;
        if (wView != null){
            float contentStart = wView.getTop();
            float contentHeight = wView.getContentHeight();
            if (contentHeight!=0){
                progression = (wView.getScrollY() - contentStart) / contentHeight;
            }
        }
        return progression;
    }

    @Override
    public boolean onBackPressed() {
        // Never reports the back press as handled by this fragment.
        return false;
    }

    public String getFilePath() {
        return getArguments().getString("filePath");
    }
    public String getFileType(){
        return getArguments().getString("fileType");
    }
    public Chapter getSelectedChapter() {
        return getArguments().getParcelable("aChapter");
    }

    public int getTextSize() {
        return defaultTextSize;
    }

    /**
     * Before continueLoadingFragment runs, wView is null and only the stored size changes; it is
     * applied when the web view is set up.
     */
    @Override
    public void setTextSize(int mTextSize) {
        this.defaultTextSize = mTextSize;
        if (wView!=null){
            wView.getSettings().setDefaultFontSize(defaultTextSize);
        }
    }


    @Override
    public EpubHighlight updateHightLightRecordForCurrentPage(String hlDqId) {
        // no implentaión.
        return null;
    }

    @Override
    public void onSelectionModeActivated(boolean isActive) {
        // No active highlights int this component
    }

    @Override
    public EpubHighlight onNoteEditionRequested() {
        // No active highlights in this component
        return null;
    }

    @Override
    public EpubHighlight onNoteEdited(String editedNoteText, EpubNote editedNote) {
        return null;
    }

    public void setPercentProgression(float percentProgression) {
        this.percentProgression=percentProgression;
    }


    /**
     * Requires wView to be set, because the theme lookup goes through its context, so it is only
     * called from continueLoadingFragment. Returns an empty string when the file is missing or
     * cannot be opened.
     */
    private String LoadChapterTextAsHtml(Context context, Chapter chapterToRead, String bookFilePath, String bookFileType) {

        String chapterText="";
        // The themed background id is compared with the platform dark background drawable id to
        // choose the dark or the light script.
        int colorId = PlandroidApp.getThemedResId(wView.getContext().getTheme(),R.attr.theme_bg_color);
        int screenBackgroundDarkId = android.R.drawable.screen_background_dark;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean increasePharagraphEspacing = sp.getBoolean("increasePharagraphEspacing",false);
        // Length of the range to read, starting at the chapter's start position.
        int chlen = chapterToRead.getEndPosition() - chapterToRead.getStartPosition();
        // Paths starting with "content" are treated as URIs and read through the content resolver;
        // every other path is opened as a plain file.
        if (bookFilePath.startsWith("content")){

            // if the user selected his file using the Storage access frameowrk open his file this way
            try {
                InputStream input = context.getContentResolver().openInputStream(Uri.parse(bookFilePath));
                DocumentFile sourceDocFile = DocumentFile.fromSingleUri(context, Uri.parse(bookFilePath));

                chapterText = FileIO.getContents(input,
                        sourceDocFile.getName(),
                        (int)sourceDocFile.length(),
                        chapterToRead.getStartPosition(),
                        chlen ,"utf-8");

            } catch (FileNotFoundException e) {
                // The exception is only logged; chapterText stays empty, so nothing is loaded into
                // the web view.
                PlaLogger.appendLog("<p class='exceptionMsg'>",e);
            }
        }else {
            File f = new File(bookFilePath);

            if (f.exists()) {
                //getting content
                chapterText = FileIO.getContents(f,chapterToRead.getStartPosition(),chlen,"utf-8");
            }
            else{
                // The missing path is shown in a toast, and the text stays empty.
                Toast.makeText(context,
                        getString(R.string.filenotfound_message) + f.getPath(),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

        // converting no html tags to html tags to display in the webview
        chapterText=TextUtils.htmlEncode(chapterText);
        // Escaping happens first, so the tags added below stay markup while any markup in the file
        // shows as text. Example: "a\r\nb" becomes "a\nb", then "a<br/>\r\n<br/>\r\nb".
        chapterText=chapterText.replaceAll("\r\n", "\n");
        chapterText=chapterText.replaceAll("\\n", "<br/>\r\n<br/>\r\n");
        if (increasePharagraphEspacing){
            // The regex matches the break pairs inserted just above, so every line break also gets
            // the spacing div.
            chapterText=chapterText.replaceAll("<br/>\\r\\n<br/>\\r\\n","<br/>\n<br/>\n<div class=\"plaEspacing\"></div>");
        }

        //Surround the full html-structure-less text with html stuff
        if (!"".equals(chapterText)){

            String htmlContentStart = getString(R.string.htmlContentStart);
            String htmlContentEnd = getString(R.string.htmlContentEnd);
            // If the parser returns no new content, this branch adds no wrapper, and the last
            // return gives back the bare escaped text.
            if ( BibleIO.getCurrentBible() !=null){
                ScriptureParsingResult pResult = PLAParser.getScriptureParsingResult(chapterText);
                String newHtmlContent = pResult.getNewHtmlContent();

                if (newHtmlContent!=null){
                    // Insert the theme specific script right after the <head> tag.
                    StringBuilder sb = new StringBuilder();
                    // Splits the page start after the "<head>" tag so the theme script goes first
                    // in the head. The second part resumes one character past the tag, dropping
                    // that one character.
                    sb.append(htmlContentStart.substring(0,htmlContentStart.indexOf("<head>") + "<head>".length()));
                    sb.append("\r\n");
                    if (screenBackgroundDarkId==colorId){
                        sb.append(PLAWebView.javaScriptInsertTextDark);
                    }else{
                        sb.append(PLAWebView.javaScriptInsertTextLight);
                    }
                    sb.append(htmlContentStart.substring(htmlContentStart.indexOf("<head>") + "<head>".length() +1));
                    sb.append("\r\n");
                    sb.append(newHtmlContent);
                    sb.append("\r\n");
                    sb.append(htmlContentEnd);
                    String result = sb.toString();
                    // Keep the parsed scripture references to answer later scripture requests.
                    listOfScriptureHtmlRefs = pResult.getListOfScriptureHtmlRefs();
                    return result;
                }
            }else{
                StringBuilder sb = new StringBuilder();
                sb.append(htmlContentStart.substring(0,htmlContentStart.indexOf("<head>") + "<head>".length()));
                sb.append("\r\n");
                if (screenBackgroundDarkId==colorId){
                    sb.append(PLAWebView.javaScriptInsertTextDark);
                }else{
                    sb.append(PLAWebView.javaScriptInsertTextLight);
                }
                sb.append(htmlContentStart.substring(htmlContentStart.indexOf("<head>") + "<head>".length() +1));
                sb.append("\r\n");
                sb.append(chapterText);
                sb.append("\r\n");
                sb.append(htmlContentEnd);
                return sb.toString();
            }
        }
        return chapterText;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The true passed below is only a placeholder argument; continueLoadingFragment ignores
        // its data.
        if (BibleIO.needLoadCurrentBible(getContext(),null)){
            AsyncLoadHelper.loadDefaultBible(this);
        }
        else {
            // Load the actual fragment, ignore the returned empty object
            continueLoadingFragment(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            // Print this book.
            case R.id.print_chapter:{
                // print the current book
                if (getFilePath() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && wView != null) {
                    File f = new File(getFilePath());
                    // Send the webview to the print manager to print, along with the desired print job name to identify the document.
                    PrintIO.createWebPrintJob(getActivity(), wView,f .getName());
                }
                break;
            }
            default:
                // Unhandled items go to the superclass, while a handled print item returns true
                // below.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    //region Zooming

    public void updateCurrentScale(float scale){
        if (wView!=null){
            wView.setmCurrentScale(scale);
        }
    }

    //endregion

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onScriptureRequested(int referenceIndex) {
        // The index refers to the list built by the last parse; get throws if it lies outside that
        // list.
        if (listOfScriptureHtmlRefs!=null){
            listOfScriptureHtmlRefs.get(referenceIndex).onReferenceClicked(this.getActivity());
        }
    }
    @Override
    public long getLastTouchTime(){
        // Returns 0 until the web view exists.
        long lastTouchTime = 0;
        if (wView!=null){
            lastTouchTime = wView.getUpEndTime();
        }
        return lastTouchTime;
    }

    @Override
    public void continueLoadingFragment(Object data){
        // Needs fragmentView from onCreateView and an AppCompatActivity host, whose action bar is
        // handed to the web view.
        this.wView = (PLAWebView) fragmentView.findViewById(R.id.WebViewChapterText);
        wView.setContainerFragment(this);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        wView.setCurrentActivityToolbar(activity.getSupportActionBar());

        wView.setPlaScriptureReferenceRequestsListener(this);
        WebSettings wSettings = wView.getSettings();
        wSettings.setDefaultFontSize(defaultTextSize);
        wSettings.setJavaScriptEnabled(true);
        wSettings.setUseWideViewPort(false);
        wSettings.setLoadWithOverviewMode(true);
        wSettings.setBuiltInZoomControls(true);
        wSettings.setDisplayZoomControls(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            wSettings.setAllowFileAccessFromFileURLs(true);
        }

        // The Java interface is registered before any content is loaded, so the page's scripts can
        // reach it from the start.
        final WebViewJavaInterface wvji = new WebViewJavaInterface(getActivity(), wView);
        wView.addJavascriptInterface(wvji, wvji.getInterfaceName());

        String htmlContent = LoadChapterTextAsHtml(getActivity(), getSelectedChapter(), getFilePath(), getFileType());
        // Empty content, from a missing or unreadable file, leaves the web view blank; the null
        // base URL gives the page no origin.
        if (!"".equals(htmlContent)) {
            wView.loadDataWithBaseURL(null, htmlContent.toString(), "text/html", "UTF-8", null);
        }
        wView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // External web links stop loading in this view and open through an ACTION_VIEW
                // intent instead.
                if (url.startsWith("http") || url.startsWith("www")) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") || url.startsWith("www")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Returning true for every URL keeps the web view from navigating by itself; URLs
                // other than web links are simply ignored.
                return true;
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                updateCurrentScale(newScale);
            }
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                // Wait a moment so the content is laid out before scrolling to the saved position.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: top 0, content height 2000 and progression 0.25 give round(0 +
                        // 2000 * 0.25) = 500. Resetting to 0 keeps later page loads from scrolling
                        // again.
                        if (percentProgression > 0){
                            float contentStart = view.getTop();
                            float contentHeight = view.getContentHeight();
                            float amountScrolted = (contentHeight - contentStart) * percentProgression;
                            int scrollPosition = Math.round(contentStart + amountScrolted);
                            view.scrollTo(0, scrollPosition);
                            percentProgression = 0;
                        }
                    }
                }, 300);
            }

        });
    }
}
