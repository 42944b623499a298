/*
 * Shows one EPUB content page in a PLAWebView and keeps that page's highlights and notes in the
 * database. The source path, book file path and book identifier travel in the arguments bundle.
 * onActivityCreated configures the web view and loads the source through loadUrl. loadUrl reads
 * the page file from disk, inserts a theme-dependent script right after the head tag, hands the
 * result to loadDataWithBaseURL, and then fetches the page's highlight record. Each load that
 * isn't forced is appended to webHistory, and goBack reloads the previous entry at the scroll
 * fraction it had. A WebViewClient sends web links to an external viewer and routes file links
 * through the page change listener or loadUrl. After a page finishes, it restores highlights and
 * scroll position.
 */
package dranerel.plandroid.epubsupport.epub20;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.epubsupport.SelectionModeActivationListener;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.features.pubs.pubreaders.fragments.ReaderFragment;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.printing.PrintIO;

public class NavPointContentFragment extends ReaderFragment implements PLAWebView.HighlightListener {
    private static final String TAG = NavPointContentFragment.class.getSimpleName();
    private static final String SRC = "src";
    private static final String EPUB_FILE_PATH = "epubFilePath";
    private static final String EPUB_IDENTIFIER = "epubIdentifier";
    private PLAWebView plaWebView;
    /**
     * Font size in pixels. It is applied as the WebView default font size and, for URLs with a
     * fragment, also as an inline body style.
     */
    private int defaultTextSize = 16;
    /**
     * URLs of loads that were not forced, oldest first. The last entry is the page now shown.
     */
    private ArrayList<String> webHistory;
    /**
     * Fraction of content height to scroll to when the next page finishes loading. It is applied
     * once and then reset to 0.
     */
    private float percentProgression = 0.0f;
    /**
     * Scroll fraction captured just before each load replaces a page, so reLoadUrl can return to
     * it.
     */
    private float previousPercentProgression = 0.0f;
    private View fragmentView;
    private EpubPageChangeListener pageChangeListener;
    /**
     * Highlight record for the file currently displayed. It is replaced by every load that reaches
     * loadCurrentHighlights.
     */
    private EpubHighlight currentPageHighlights;
    private String epubIdentifier;
    private String epubFilePath;
    private SelectionModeActivationListener mListener;
    /**
     * Filesystem path of the page taken from the last loaded URI. Highlight lookup and chapter
     * printing are keyed on it.
     */
    private String currentlocalFileName = null;


    public NavPointContentFragment() {
        //required empty constructor
    }

    /**
     * The listener is set on the instance and is not put in the bundle. A fragment rebuilt from
     * its arguments has none, and in that case file links are loaded by the fragment itself.
     */
    public static NavPointContentFragment newInstance(String epubIdentifier, String epubFilePath, String src, EpubPageChangeListener pageChangeListener) {
        NavPointContentFragment fragment = new NavPointContentFragment();
        Bundle args = new Bundle();
        args.putString(SRC, src);
        args.putString(EPUB_FILE_PATH, epubFilePath);
        args.putString(EPUB_IDENTIFIER, epubIdentifier);
        fragment.setArguments(args);
        fragment.setEpubPageChangeListener(pageChangeListener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Assumes the fragment was created through newInstance, so getArguments() is non-null.
        epubFilePath = getArguments().getString(EPUB_FILE_PATH);
        epubIdentifier = getArguments().getString(EPUB_IDENTIFIER);
        webHistory = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.reader_epub_content_layout, container, false);
        return fragmentView;
    }


    /**
     * Computes (scrollY - top) / contentHeight. For example, scrollY 500, top 0 and content height
     * 2000 give 0.25. Returns 0 when there is no web view or the content height is 0.
     */
    @Override
    public float calculatePercentProgression() {
        float p = 0.0f;
        if (plaWebView != null) {
            float pageTop = plaWebView.getTop();
            float pageContentHeight = plaWebView.getContentHeight();
            if (pageContentHeight != 0) {
                float scrollY = plaWebView.getScrollY();
                float ycorrected = scrollY - pageTop;
                float progression = ycorrected / pageContentHeight;
                p = progression;
            }

        }
        return p;
    }


    /**
     * Needs at least two entries, because the last entry is the current page.
     */
    public boolean canGoBack() {
        return webHistory != null && webHistory.size() > 1;
    }

    public String getCurrentUrl() {
        String s = "";
        if (plaWebView != null) {
            s = plaWebView.getUrl();
        }
        return s;
    }

    public int getDefaultTextSize() {
        return defaultTextSize;
    }

    @Override
    public void setTextSize(int textSize) {
        defaultTextSize = textSize;
        if (plaWebView != null) {
            plaWebView.getSettings().setDefaultFontSize(defaultTextSize);
        }
    }

    public String getSRC() {
        return getArguments().getString(SRC);
    }

    public void setSRC(String src) {
        getArguments().putString(SRC, src);
        if (plaWebView != null) {
            plaWebView.getSettings().setDefaultFontSize(defaultTextSize);
            String urlToLoad = getSRC();
            if (!urlToLoad.startsWith("file:")) {
                urlToLoad = "file://" + getSRC();
            }
            plaWebView.setPercentProgression(percentProgression);
            loadUrl(plaWebView, urlToLoad, false);
        }

    }

    /**
     * With history [a, b, c] this loads b and removes c, leaving [a, b]. Because reLoadUrl forces
     * the load, b is not appended a second time.
     */
    public void goBack() {
        if (webHistory != null) {
            if (webHistory.size() > 1) {
                int historyIndex = webHistory.size() - 1;
                if (historyIndex > 0) {
                    String urlToLoad = webHistory.get(historyIndex - 1);
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "urlToLoad = " + urlToLoad);
                    webHistory.remove(historyIndex);
                    reLoadUrl(plaWebView, urlToLoad);
                } else {
                    PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Web current index history was <=0");
                }
            } else {
                PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Web history was empty");
            }
        } else {
            PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Web history was null");
        }
    }

    /**
     * Null or empty URLs are ignored. A forced reload skips the history append, which keeps goBack
     * from duplicating entries. The entry is appended before the file is read, so it stays in
     * history even if reading fails.
     */
    public void loadUrl(WebView webView, String urlToLoad, boolean isForcedReload) {
        if (urlToLoad != null && !"".equals(urlToLoad)) {
            if (!isForcedReload) {
                webHistory.add(urlToLoad);
            }
            Resources.Theme theme = webView.getContext().getTheme();
            int themeResId = PlandroidApp.getThemedResId(theme, R.attr.theme_bg_color);
            // Captures the scroll fraction of the page still on screen before it is replaced.
            previousPercentProgression = calculatePercentProgression();
            // For a URL with a fragment, only the part before '#' names the file to read. The full
            // URL, fragment included, is still passed as base and history URL.
            if (urlToLoad.contains("#")) {
                String[] parts = urlToLoad.split("#");
                String localFileNamePath = parts[0];
                try {
                    URI uri = new URI(localFileNamePath);
                    currentlocalFileName = uri.getPath();
                    if (currentlocalFileName != null) {
                        java.io.File localFile = new java.io.File(currentlocalFileName);
                        String contents = FileIO.getContents(localFile, "utf-8");
                        // Only this branch adds the inline font size, to every occurrence of
                        // "<body". With size 16 this gives <body style="font-size:16px;".
                        contents = contents.replace("<body", "<body style=\"font-size:" + defaultTextSize + "px;\"");
                        StringBuilder htmlContentSb = new StringBuilder();
                        // headEndIndex gives the position right after the head tag. Text up to
                        // and including the tag goes first, then CRLF and the script, then the
                        // rest starting right after the tag.
                        htmlContentSb.append(contents.substring(0, headEndIndex(contents)));
                        htmlContentSb.append("\r\n");
                        // The dark script is chosen when the theme background attribute resolves
                        // to the platform dark background drawable. Any other value gets the light
                        // script.
                        if (android.R.drawable.screen_background_dark == themeResId) {
                            htmlContentSb.append(PLAWebView.javaScriptInsertTextDark);
                        } else {
                            htmlContentSb.append(PLAWebView.javaScriptInsertTextLight);
                        }
                        //insert text right after <head>
                        htmlContentSb.append(contents.substring(headEndIndex(contents)));
                        String htmlContent = htmlContentSb.toString();
                        // Using the page URL as base lets relative links, images and stylesheets
                        // resolve against the page's own directory.
                        webView.loadDataWithBaseURL(urlToLoad, htmlContent, "text/html", "utf-8", urlToLoad);
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "currentlocalFileName was null for url=" + urlToLoad);

                    }
                } catch (Exception ex) {
                    // Failures in this branch are only logged, and execution still reaches
                    // loadCurrentHighlights.
                    PlaLogger.appendLog(TAG, ex);
                }
            } else {
                try {
                    URI url = new URI(urlToLoad);
                    currentlocalFileName = url.getPath();
                    if (currentlocalFileName != null) {
                        java.io.File localFile = new java.io.File(currentlocalFileName);
                        String contents = FileIO.getContents(localFile, "utf-8");
                        StringBuilder htmlContentSb = new StringBuilder();
                        htmlContentSb.append(contents.substring(0, headEndIndex(contents)));
                        htmlContentSb.append("\r\n");
                        if (android.R.drawable.screen_background_dark == themeResId) {
                            htmlContentSb.append(PLAWebView.javaScriptInsertTextDark);
                        } else {
                            htmlContentSb.append(PLAWebView.javaScriptInsertTextLight);
                        }
                        //insert text right after <head>
                        htmlContentSb.append(contents.substring(headEndIndex(contents)));
                        String htmlContent = htmlContentSb.toString();
                        webView.loadDataWithBaseURL(urlToLoad, htmlContent, "text/html", "utf-8", urlToLoad);
                    } else {
                        PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "currentlocalFileName was null for url=" + urlToLoad);
                    }
                } catch (Exception ex) {
                    // Here a failure shows a toast and returns before the highlight record is
                    // refreshed.
                    Toast.makeText(PlandroidApp.getContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                    PlaLogger.appendLog(TAG, ex);
                    return;
                }
            }
            // Highlights are keyed by file path, so different anchors in one file share a single
            // record.
            loadCurrentHighlights(currentlocalFileName);
        }
    }


    /**
     * Returns the index just past the first "<head>" or "<head ...>" tag, case-insensitive.
     * "<header" does not match, because whitespace or '>' must follow "head". For
     * "<html><head><title>" the result is 12. With no head tag it returns 0, and the script ends
     * up at the very start of the document.
     */
    private static int headEndIndex(String contents) {
        Matcher m = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(contents);
        return m.find() ? m.end() : 0;
    }

    /**
     * Uses the stored record for the path if one exists. Otherwise it uses a new EpubHighlight for
     * that path, which reaches the database only through updateHightLightRecordForCurrentPage.
     */
    private void loadCurrentHighlights(String currentlocalFileName) {
        EpubHighlight epubHighlight = DataIO.getEpubHighlight(currentlocalFileName);
        if (epubHighlight != null) {
            currentPageHighlights = epubHighlight;
        } else {
            currentPageHighlights = new EpubHighlight(currentlocalFileName);
        }
    }

    /**
     * Requires onCreateView to have produced fragmentView and the host to be an AppCompatActivity.
     * Local file URLs are denied access to other files and origins on API 16 and above. The
     * JavaScript interface is registered before the first page load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        plaWebView = fragmentView.findViewById(R.id.WebViewChapterText);

        plaWebView.setContainerFragment(this);
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        plaWebView.setCurrentActivityToolbar(activity.getSupportActionBar());
        WebSettings settings = plaWebView.getSettings();
        settings.setDefaultFontSize(defaultTextSize);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        WebViewJavaInterface wjInterface = new WebViewJavaInterface(getActivity(), plaWebView);
        plaWebView.addJavascriptInterface(wjInterface, wjInterface.getInterfaceName());

        String urlToLoad = getSRC();
        if (urlToLoad != null) {
            if (!urlToLoad.startsWith("file:")) {
                urlToLoad = "file://" + getSRC();
            }
            plaWebView.setPercentProgression(percentProgression);
            loadUrl(plaWebView, urlToLoad, false);
        }
        plaWebView.setWebViewClient(new WebViewClient() {

            // Web addresses (http, https or www prefixes) are stopped before they render inside
            // the reader and are handed to an ACTION_VIEW intent instead.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith("http") || url.startsWith("www")) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return;
                }
            }

            // Always returns true, so the WebView never navigates by itself. File links go to the
            // listener first, and only when it declines are they loaded through loadUrl, which
            // injects the script. URLs with any other scheme are dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") || url.startsWith("www")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("file")) {
                    if (pageChangeListener != null) {
                        boolean intercepted = pageChangeListener.intercepPageLoading(epubFilePath, url);
                        if (!intercepted) {
                            loadUrl(view, url, false);
                        }
                    } else {
                        loadUrl(view, url, false);
                    }
                    return true;
                } else {
                    return true;
                }

            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                updateCurrentScale(newScale);
            }

            // Waits 300 ms after the page finishes before restoring saved highlights through the
            // injected script and then scrolling. The serialized highlights are embedded inside
            // single quotes in the javascript: URL.
            @Override
            public void onPageFinished(WebView wView, final String url) {
                super.onPageFinished(wView, url);
                final WebView webViewContent = wView;
                Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (currentPageHighlights != null) {
                            String serializedRanges = currentPageHighlights.getSerializedHighlights();
                            if (serializedRanges != null && !"".equals(serializedRanges)) {
                                String methodToCall = "javascript:plaepub.selection.restorePersistentHighlights('" + serializedRanges + "');";
                                webViewContent.loadUrl(methodToCall);
                            }
                        }
                        // Scrolls only for URLs without a fragment and a positive fraction. Top 0,
                        // content height 2000 and fraction 0.25 give scrollTo(0, 500). Resetting
                        // the fraction to 0 means later pages open at the top.
                        if (percentProgression > 0 && !url.contains("#")) {
                            PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "percentProgression=" + percentProgression + ", url=" + url);
                            float targetY = webViewContent.getContentHeight() * percentProgression;
                            int targetYvalue = Math.round(webViewContent.getTop() + targetY);
                            webViewContent.scrollTo(0, targetYvalue);
                            percentProgression = 0;
                        }
                    }
                };
                wView.postDelayed(mRunnable, 300);
            }
        });
    }

    /**
     * The saved fraction must be read before loadUrl runs, because loadUrl overwrites
     * previousPercentProgression with the current page's position. The load is forced so history
     * is unchanged, and the saved fraction is cleared afterwards.
     */
    public void reLoadUrl(WebView webView, String url) {
        percentProgression = previousPercentProgression;
        plaWebView.setPercentProgression(percentProgression);
        loadUrl(webView, url, true);
        previousPercentProgression = 0;
    }

    /**
     * Only records the fraction that the next onPageFinished will apply. It does not scroll now.
     */
    public void setPercentProgression(float percentProgression) {
        this.percentProgression = percentProgression;

    }

    public void updateCurrentScale(float newScale) {
        if (plaWebView != null) {
            plaWebView.setmCurrentScale(newScale);
        }
    }


    /**
     * Stores the serialized highlights and fills in the book path and identifier on first save. A
     * record whose id is below 0 is inserted, and it keeps the returned row id cast to int. Any
     * other record is updated. Returns null when no record is loaded or the string is null.
     */
    @Override
    public EpubHighlight updateHightLightRecordForCurrentPage(String serializedHighligths) {
        if (currentPageHighlights != null && serializedHighligths != null) {
            currentPageHighlights.setSerializedHighlights(serializedHighligths);
            if (currentPageHighlights.getEpubFilePath() == null) {
                currentPageHighlights.setEpubFilePath(epubFilePath);
                currentPageHighlights.setEpubFileId(epubIdentifier);
            }
            if (currentPageHighlights.getId() < 0) {
                int newId = (int) DataIO.addEpubHighlight(currentPageHighlights);
                currentPageHighlights.setId(newId);
            } else {
                DataIO.updateEpubHighlight(currentPageHighlights);
            }
            return currentPageHighlights;
        }
        return null;
    }

    /**
     * A note with a negative highlight id takes the current page record's id. The note is saved
     * only when that id is above 0. It is updated when a row exists for the (highlight id, rangy
     * id) pair and inserted otherwise. A rangy id of 0 or less always inserts.
     */
    @Override
    public EpubHighlight onNoteEdited(String rangyId, EpubNote note) {
        if (note.getGlobalHighlightId() < 0) {
            EpubHighlight epubPageHighlightGroup = currentPageHighlights;
            if (epubPageHighlightGroup != null) {
                note.setGlobalHighlightId(epubPageHighlightGroup.getId());
            }
        }
        int globalHighlightId = note.getGlobalHighlightId();
        int rangyHightlightId = note.getRangyHighlightId();
        if (globalHighlightId > 0) {
            if (rangyHightlightId > 0) {
                EpubNote dbNote = DataIO.getEpubNote(globalHighlightId, rangyHightlightId);
                if (dbNote != null) {
                    DataIO.updateEpubNote(note);
                } else {
                    DataIO.addEpubNote(note);
                }
            } else {
                DataIO.addEpubNote(note);
            }
        }
        return currentPageHighlights;
    }

    /**
     * When no record is loaded yet but a file was loaded, it fetches the record and calls itself
     * once more. loadCurrentHighlights always leaves the record non-null, so the recursion stops
     * there. Returns null if no page was ever loaded.
     */
    @Override
    public EpubHighlight onNoteEditionRequested() {
        EpubHighlight epubPageHighlightGroup = null;
        if (currentPageHighlights != null) {
            epubPageHighlightGroup = currentPageHighlights;
        } else {
            if (currentlocalFileName != null) {
                loadCurrentHighlights(currentlocalFileName);
                return onNoteEditionRequested();
            }
        }
        return epubPageHighlightGroup;
    }


    @Override
    public void onSelectionModeActivated(boolean selectionModeStarted) {
        mListener.onSelectionModeActivated(selectionModeStarted);
    }


    /**
     * The implementation returns true when it handles the file link itself. Returning false makes
     * the fragment load the link.
     */
    public interface EpubPageChangeListener {
        boolean intercepPageLoading(String epubFilePath, String pageUrl);
    }


    /**
     * The host activity must implement SelectionModeActivationListener, otherwise a
     * ClassCastException naming the activity is thrown. The listener from the first attach is
     * kept.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (mListener == null) {
                mListener = (SelectionModeActivationListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SelectionModeActivationListener");
        }
    }

    public String getCurrentPageTitle() {
        String title = null;
        if (plaWebView != null) {
            title = plaWebView.getTitle();
        }
        return title;
    }


    /**
     * Printing needs a loaded file and API 19 or above. The job is named after the file, so
     * "/x/ch3.xhtml" becomes "ch3.xhtml". The item counts as handled even when nothing is printed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.print_chapter) {
            if (currentlocalFileName != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                File currentPageFile = new File(currentlocalFileName);
                String fileName = currentPageFile.getName();
                PrintIO.createWebPrintJob(getActivity(), plaWebView, fileName);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void disableHighlighting() {
        if (plaWebView != null) {
            plaWebView.setDisableHighlighting(true);
        }
    }

    public void enableHighlighting() {
        if (plaWebView != null) {
            plaWebView.setDisableHighlighting(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns 0 when the web view does not exist yet.
     */
    @Override
    public long getLastTouchTime() {
        long t = 0;
        if (plaWebView != null) {
            t = plaWebView.getUpEndTime();
        }
        return t;
    }

    @Override
    public void continueLoadingFragment(Object control) {
        // No additional content needs to be loaded here
    }

    public void setEpubPageChangeListener(EpubPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }
}
