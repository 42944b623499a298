/*
 * Shows one bundled HTML page (licence, privacy or about, chosen by intent extras) in a WebView,
 * unpacking it from a zip asset into the cache directory when it is not already there. Every page
 * load goes through loadUrl, which reads the file from disk, splices a theme-dependent script in
 * right after the <head> tag and loads the result with the file URL as base. A WebViewClient sends
 * http and www links to an external activity and routes file links back through loadUrl. Back
 * navigation replays a copied history snapshot by index, and a swipe with direction 4 closes the
 * activity.
 */
package dranerel.plandroid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipInputStream;

import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;

/**
 * Gesture callbacks come from the SimpleGestureFilter built in onCreate, which is fed each touch
 * by dispatchTouchEvent.
 */
public class AboutActivity extends AppCompatActivity implements
        SimpleGestureFilter.SimpleGestureListener {

    private static final String TAG                 = AboutActivity.class.getSimpleName();
    private PLAWebView mWebView;
    /**
     * Copy of the back/forward list taken on the first goBack; while it is non-null, back
     * navigation walks this copy and each non-reload load clears the live WebView history.
     */
    private WebBackForwardList myHistory;
    /**
     * Index into myHistory of the entry to show next; a negative value means there is nothing left
     * to go back to.
     */
    private int historyItemIndex;
    private SimpleGestureFilter detector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector = new SimpleGestureFilter(this, this);

        // If both extras are true the licence page wins, and with neither the about page loads.
        final boolean openLicenceDirectly = getIntent().getBooleanExtra("openLicenceDirectly", false);
        final boolean openConfidentDirectly = getIntent().getBooleanExtra("openConfidentDirectly", false);

        // load the layout
        setContentView(R.layout.main_about_layout);


        StringBuilder sb = new StringBuilder();
        final PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // The title becomes "PLA " plus the installed version name; if the lookup fails the
            // error is logged and the default title stays.
            setTitle(sb.append("PLA ").append(packageInfo.versionName).toString());
        } catch (PackageManager.NameNotFoundException e1) {
            PlaLogger.appendLog(TAG, e1);
        }

        mWebView = findViewById(R.id.myAboutWebView);
        mWebView.setDisableHighlighting(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Just for Android >= 4.1
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        // register interface for java call from javascript code
        WebViewJavaInterface wvji = new WebViewJavaInterface(this, mWebView);
        mWebView.addJavascriptInterface(wvji, wvji.getInterfaceName());

        // check about file already present and load it, otherwise create it
        final String cacheDirectory = FileIO.getDefaultCacheDirectory().getPath() + "/";
        String filename;
        if (openLicenceDirectly)
            filename = getString(R.string.licence_filename);
        else if (openConfidentDirectly)
            filename = getString(R.string.privacy_filename);
        else
            filename = getString(R.string.about_filename);

        File file = new File(cacheDirectory, filename);

        final String url = new StringBuilder().append("file://").append(file.getPath()).toString();

        // A cached page is reused; otherwise the zip is unpacked into the same cache directory,
        // and if that fails nothing is loaded.
        if (file.exists()) {
            loadUrl(mWebView, url, false);
        } else {
            // extract files from zip
            if (createAboutFiles(FileIO.getDefaultCacheDirectory()))
                loadUrl(mWebView, url, false);
        }

        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith("http") || url.startsWith("www")){
                    view.stopLoading();
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browse);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning true for every URL stops the WebView from navigating on its own: web
                // links go to another activity, file links are re-rendered through loadUrl as
                // fresh loads, and anything else is ignored.
                if (url.startsWith("http") || url.startsWith("www")){
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browse);
                }else if(url.startsWith("file")){
                    loadUrl(view, url, false);
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is shown to the gesture detector first and then dispatched as usual, so
        // swipes are observed without consuming events.
        detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onSwipe(int direction) {
        // Only direction value 4 closes the activity, reporting RESULT_CANCELED with an empty
        // intent.
        if (direction == 4) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    public void onDoubleTap() {
    }

    /**
     * With no snapshot it asks the live WebView. Once a snapshot exists, every call decrements
     * historyItemIndex before testing it, so it must be called once before each goBack. Example: a
     * snapshot at current index 3 leaves index 2 after goBack; the next canGoBack moves it to 1
     * and returns true, and goBack then loads entry 1.
     */
    public boolean canGoBack(){
        if (mWebView != null) {
            if (myHistory == null) {
                return mWebView.canGoBack();
            } else {
                historyItemIndex--;
                return historyItemIndex >= 0;
            }
        }else{
            return false;
        }
    }

    /**
     * The first call copies the history and loads the entry just before the current one; later
     * calls load whatever index canGoBack left.
     */
    public void goBack(){
        if (mWebView != null) {
            if (myHistory == null) {
                myHistory = mWebView.copyBackForwardList();
                historyItemIndex = myHistory.getCurrentIndex() - 1;
                if (historyItemIndex >= 0) {
                    WebHistoryItem historyItem = myHistory.getItemAtIndex(historyItemIndex);
                    reLoadUrl(mWebView, historyItem.getUrl());
                }
            } else {
                if (historyItemIndex >= 0) {
                    WebHistoryItem historyItem = myHistory.getItemAtIndex(historyItemIndex);
                    reLoadUrl(mWebView, historyItem.getUrl());
                }
            }
        }
    }

    /**
     * Reads the HTML file behind a file URL, inserts the theme script after <head>, and loads the
     * result with the URL as both base and history URL. The parameter hides the field of the same
     * name.
     */
    public void loadUrl(WebView mWebView, String url, boolean reload){
        // Only fresh loads clear history, and only after a snapshot exists; reloads from goBack
        // leave it alone.
        if (!reload && (myHistory != null))
            mWebView.clearHistory();

        Resources.Theme theme = mWebView.getContext().getTheme();
        // The theme counts as dark only when its background attribute resolves to the platform
        // dark screen background; any other value gets the light script.
        int themeBgResId = PlandroidApp.getThemedResId(theme, R.attr.theme_bg_color);

        String text;
        if (url.contains("#")) {
            final String fileUrl = url.split("#")[0];
            String fileName;
            try {
                // URI.getPath decodes percent escapes, so %20 becomes a space in the file path.
                fileName = new URI(fileUrl).getPath();
                text = FileIO.getContents(new File(fileName), "utf-8");
                StringBuilder sb = new StringBuilder();
                // HTML header up to and including <head>
                sb.append(text.substring(0, text.indexOf("<head>") + 6));
                sb.append("\r\n");
                // check theme color
                if (android.R.drawable.screen_background_dark == themeBgResId) { // is theme DARK
                    sb.append(PLAWebView.javaScriptInsertTextDark);
                } else {    // LIGHT theme
                    sb.append(PLAWebView.javaScriptInsertTextLight);
                }
                // + 1 : skips the character following <head>
                sb.append(text.substring(text.indexOf("<head>") + 6 + 1));
                mWebView.loadDataWithBaseURL(url, sb.toString(), "text/html", "utf-8", url);
            } catch (URISyntaxException e) {
                // A malformed URL is only logged, and the WebView keeps its current content.
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
            }
        }else {
            String fileName;
            try {
                fileName = new URI(url).getPath();
                text = FileIO.getContents(new File(fileName), "utf-8");
                StringBuilder sb = new StringBuilder();
                // HTML header up to and including <head>
                sb.append(text.substring(0, text.indexOf("<head>") + 6));
                sb.append("\r\n");
                // check theme color
                if (android.R.drawable.screen_background_dark == themeBgResId) { // is theme DARK
                    sb.append(PLAWebView.javaScriptInsertTextDark);
                } else {    // LIGHT theme
                    sb.append(PLAWebView.javaScriptInsertTextLight);
                }
                // + 1 : skips the character following <head>
                sb.append(text.substring(text.indexOf("<head>") + 6 + 1));
                mWebView.loadDataWithBaseURL(url, sb.toString(), "text/html", "utf-8", url);
            } catch (URISyntaxException e) {
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
            }
        }
    }

    /**
     * Streams the zip asset to EpubFileUnzipper with targetDirectory as destination; an
     * IOException while opening or unzipping is logged and yields false.
     */
    public boolean createAboutFiles(File targetDirectory){
        // unzip the about files from the zip in assets into the given folder
        try {
            final String fn = getString(R.string.about_zip_filename);
            InputStream is = getAssets().open(fn);
            ZipInputStream zis = new ZipInputStream(is);
            try {
                EpubFileUnzipper.unzip(new File(fn), zis, targetDirectory);
            } finally {
                // Closing the ZipInputStream also closes the asset stream it wraps.
                zis.close();
            }
        }catch (IOException exception){
            PlaLogger.appendLog(TAG, exception);
            return false;
        }
        return true;
    }

    /**
     * Used for history navigation: reload is true, so the live history is not cleared.
     */
    public void reLoadUrl(WebView v, String url) {
        loadUrl(v, url, true);
    }

}
