/*
 * Shows pages from the wol.jw.org site in a PLAWebView and sends links to any other host to the
 * system through an ACTION_VIEW intent. The starting URL lives in the fragment arguments under
 * "src"; onActivityCreated sets up the view, loads that URL and installs a WebViewClient that
 * decides which links load and records each finished page in a DataIO cache table keyed by a hex
 * hash of its Uri. Scroll position travels as a fraction of content height: loadUrl saves the
 * fraction of the page being left, and the client applies percentProgression 300 ms after a page
 * finishes. Back navigation uses a snapshot of the WebView history, and canGoBack moves its index,
 * so callers must call canGoBack before each later goBack.
 */
package dranerel.plandroid.jworg.wolreader.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.db.dataobjects.JwOrgCacheEntry;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.plaIO.FileIO;

/**
 * {@link Fragment} for displaying wol.jw.org content
 * Use the {@link WolContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WolContentFragment extends Fragment implements PLAWebView.HighlightListener {
    private static final String TAG = WolContentFragment.class.getSimpleName();

    private PLAWebView plaWebView;
    private View fragmentView;
    /**
     * Snapshot of the WebView back/forward list taken on the first goBack; while it is null,
     * canGoBack asks the WebView itself, and any load not from history sets it back to null.
     */
    private WebBackForwardList myHistory;
    /**
     * Position in myHistory of the entry goBack loads next; canGoBack lowers it by one per call,
     * and a value below zero means no earlier entry.
     */
    private int historyItemIndex;
    private final EpubHighlight currentPageHighlights = null;
    private int defaultTextSize = 16; //Will be set by preference
    /**
     * Scroll fraction to restore once the next page finishes loading; onPageFinished sets it back
     * to zero after using it.
     */
    private float percentProgression = 0.0f;
    /**
     * Scroll fraction of the page shown just before the latest load; reLoadUrl reuses it and then
     * clears it.
     */
    private float previousPercentProgression = 0.0f;


    public WolContentFragment() {
    }

    /**
     * Stores the URL in the arguments Bundle rather than a field, so getSRC still finds it after
     * the system recreates the fragment.
     */
    public static WolContentFragment newInstance(String src) {
        WolContentFragment fragment = new WolContentFragment();
        Bundle args = new Bundle();
        args.putString("src", src);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflate the layout for this fragment
     * @param inflater The layout inflater
     * @return The fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.reader_wol_content_layout, container, false);
        return fragmentView;
    }

    /**
     * WebView complete configuration
     * @param savedInstanceState
     */
    @Override
    @SuppressWarnings("deprecated")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fragmentView is set in onCreateView, which runs before this method.
        plaWebView = (PLAWebView) fragmentView.findViewById(R.id.WebViewChapterText);
        plaWebView.setContainerFragment(this);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        plaWebView.setCurrentActivityToolbar(supportActionBar);

        final WebSettings webSettings = plaWebView.getSettings();
        webSettings.setDefaultFontSize(defaultTextSize);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        // Cache mode is chosen once from connectivity at this moment: online uses normal caching,
        // offline reads only cached content, and a later change in connectivity does not change
        // this mode.
        if (FileIO.isNetworkAvailable(getActivity())) {
            // 1024 * 1024 * 128 = 134,217,728 bytes, that is 128 MiB.
            webSettings.setAppCacheMaxSize(1024*1024*128);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        webSettings.setAppCachePath(FileIO.getDefaultCacheDirectory().getAbsolutePath());
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //Overriding of the web view javascript-Android interface
        WebViewJavaInterface jsInterface = new WebViewJavaInterface(getActivity(), plaWebView);
        // The JavaScript bridge is added before the first load, so the first page can already call
        // it.
        plaWebView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
        //Load the source given in the fragment arguments

        String src = getSRC();

        // An empty or missing source leaves the view blank until setSRC is called.
        if (src != null && !"".equals(src)) {
            plaWebView.setPercentProgression(percentProgression);
            loadUrl(plaWebView, src, false);
        }

        plaWebView.setWebViewClient(new WebViewClient() {
            // Found lazily on first use by setSourceOrigin and then kept.
            TextView tvOriginDesc = null;

            // For a host other than wol.jw.org, the load is stopped and the system chooses an app
            // to open the URL.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //In case the url is not of the wol domain, the system will run the OS intent application choice
                if (!"wol.jw.org".equals(Uri.parse(url).getAuthority())) {
                    view.stopLoading();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }

            // Always returns true, so the WebView never follows a link by itself; allowed links go
            // through loadUrl, which also clears the copied back history. Offline, a link loads
            // only when a cache entry exists for its hash; otherwise a toast reports no
            // connection.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                if (FileIO.isNetworkAvailable(PlandroidApp.getContext())) {
                    if (!"wol.jw.org".equals(uri.getAuthority())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        loadUrl(view, url, false);
                    }
                } else {
                    // Same key form as in onPageFinished: the Uri hash code as eight lowercase hex
                    // digits, so 255 gives "000000ff" and -1 gives "ffffffff".
                    String internUri_hash_id = String.format("%08x", uri.hashCode());
                    JwOrgCacheEntry jwOrgCacheEntry = DataIO.getJwOrgCacheEntry(internUri_hash_id);
                    if (jwOrgCacheEntry != null) {
                        loadUrl(view, url, false);
                    } else {
                        //show offline toast
                        Toast toast = Toast.makeText(PlandroidApp.getContext(), PlandroidApp.getContext().getString(R.string.inactive_network_connection), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    }
                }
                return (true);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Keeps the view's own scale value in step with the zoom level the WebView
                // reports.
                updateCurrentScale(newScale);
            }

            // The null check lets this run on a layout that has no tv_loadingSource view.
            public void setSourceOrigin(String message) {
                if (tvOriginDesc == null) {
                    //Load the text view if needed (first time)
                    tvOriginDesc = (TextView) fragmentView.findViewById(R.id.tv_loadingSource);
                }
                if (tvOriginDesc != null) {
                    tvOriginDesc.setText(message);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Cache and scroll work runs 300 ms later on the view's thread, after layout has
                // had time to report a content height.
                super.onPageFinished(view, url);

                // Give the page a short delay before processing it
                view.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        String uri_hash_id = String.format("%08x", Uri.parse(url).hashCode());
                        JwOrgCacheEntry jwOrgCacheEntry = DataIO.getJwOrgCacheEntry(uri_hash_id);

                        // No entry yet means the page was fetched from the network, so it gets an
                        // entry with an unknown content type, the current time in milliseconds and
                        // the pending scroll fraction.
                        if (jwOrgCacheEntry == null) {
                            String message = "Url: " + url
                                    + "\r\nLoaded from network.";
                            setSourceOrigin(message);

                            //Add the page to the cache
                            jwOrgCacheEntry = new JwOrgCacheEntry();
                            jwOrgCacheEntry.setUri_hash_id(uri_hash_id);
                            jwOrgCacheEntry.setUrl(url);
                            jwOrgCacheEntry.setContentType("unknown");
                            jwOrgCacheEntry.setCreationDate(System.currentTimeMillis());
                            jwOrgCacheEntry.setProgression(percentProgression);

                            DataIO.addJwOrgCacheEntry(jwOrgCacheEntry);
                        } else {
                            // An existing entry only changes the message shown; the stored entry
                            // is not updated.
                            if (!FileIO.isNetworkAvailable(PlandroidApp.getContext())) {
                                String message = "Url: " + url
                                        + "\r\nLoaded from local cache. Internal Id: " + uri_hash_id;
                                setSourceOrigin(message);
                            } else {
                                String message = "Url: " + url
                                        + "\r\nCache data exists, the content will be loaded from network if needed.";
                                setSourceOrigin(message);
                            }
                        }

                        if (currentPageHighlights != null) {
                            String highlights = currentPageHighlights.getSerializedHighlights();
                            if (highlights != null && !"".equals(highlights)) {
                                String urlCall = "javascript:plaepub.selection.restorePersistentHighlights('" + highlights + "');";
                                view.loadUrl(urlCall);
                            }
                        }
                        // Worked example: fraction 0.3, top 0, content height 2000 gives a scroll
                        // to y = 600.
                        if (percentProgression > 0) {
                            //Restoring the scroll at its correct position
                            float progress = percentProgression;
                            float destinationPoint = (view.getContentHeight() - view.getTop()) * progress;
                            destinationPoint += view.getTop();

                            int positionY = Math.round(destinationPoint);
                            view.scrollTo(0, positionY);

                            // Reset so a later page load does not reuse this position.
                            percentProgression = 0.0f;
                        }
                    }
                }, 300L);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl) {
                // Returns to the previous page, if there is one, before reporting the error text
                // in a toast.
                if (view.canGoBack()) {
                    view.goBack( );
                }
                Toast toast = Toast.makeText(PlandroidApp.getContext(), description, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Fraction of the content scrolled past: scrollY 600, top 0 and content height 2000 give 0.3.
     * With no view the result is 0; with a content height of 0, float division gives infinity or
     * NaN instead of throwing.
     */
    public float calculatePercentProgression() {
        float progresss = 0;
        if (plaWebView != null) {
            float top = plaWebView.getTop();
            float contentHeight = plaWebView.getContentHeight();

            progresss = (plaWebView.getScrollY() - top) / contentHeight;
        }
        return progresss;
    }

    /**
     * Only the WebView's own history is asked until goBack has copied it; after that, each call
     * lowers historyItemIndex by one and reports whether it is still at least zero.
     */
    public boolean canGoBack() {
        boolean canGoBack = false;
        if (plaWebView != null) {
            if (myHistory == null) {
                canGoBack = plaWebView.canGoBack();
            } else {
                historyItemIndex -= 1;
                if (historyItemIndex >= 0) {
                    canGoBack = true;
                }
            }
        }
        return(canGoBack);
    }

    /**
     * Returns an empty string only when the view does not exist yet.
     */
    public String getCurrentUrl() {
        String currentUrl = "";
        if (plaWebView != null) {
            currentUrl = plaWebView.getUrl();
        }
        return (currentUrl);
    }

    public int getDefaultTextSize() {
        return defaultTextSize;
    }

    /**
     * Sets the default Text size and adjust as needed
     * @param defaultTextSize default text size
     */
    public void setDefaultTextSize(int defaultTextSize) {
        // The new size applies to the live view at once; before the view exists, onActivityCreated
        // applies it.
        this.defaultTextSize = defaultTextSize;
        if (plaWebView != null) {
            plaWebView.getSettings().setDefaultFontSize(defaultTextSize);
        }
    }

    /**
     * Relies on arguments set by newInstance.
     */
    public String getSRC() {
        return getArguments().getString("src");
    }

    /**
     * Sets the source of the html. It should be set in the View Arguments
     */
    public void setSRC(String src) {
        // Stores the new source in the arguments so getSRC and a later onActivityCreated see it,
        // then loads it if the view exists, which drops any copied history.
        getArguments().putString("src", src);

        if (plaWebView != null) {
            plaWebView.getSettings().setDefaultFontSize(defaultTextSize);
            String loadedUrl = getSRC();
            plaWebView.setPercentProgression(percentProgression);
            loadUrl(plaWebView, loadedUrl, false);
        }
    }

    public void goBack() {
        if (plaWebView != null) {
            // The first back step copies the history and loads the entry before the current one;
            // later steps load the entry canGoBack has already selected by lowering
            // historyItemIndex.
            if (myHistory == null) {
                // myHistory : make a history list out-of the WebView, of the new navigation
                myHistory = plaWebView.copyBackForwardList();
                // now go back to previous page, reload and scroll from the history
                historyItemIndex = myHistory.getCurrentIndex() - 1;  //  going back, it's the previous
                // A copied history that is already at its first entry gives -1, and nothing is
                // loaded.
                if (historyItemIndex >= 0) {
                    WebHistoryItem historyItem = myHistory.getItemAtIndex(historyItemIndex);
                    plaWebView.setPercentProgression(percentProgression);
                    reLoadUrl(plaWebView, historyItem.getUrl());
                }
            } else {
                // we're moving through the copied history
                if (historyItemIndex >= 0) {
                    WebHistoryItem historyItem = myHistory.getItemAtIndex(historyItemIndex);
                    plaWebView.setPercentProgression(percentProgression);
                    reLoadUrl(plaWebView, historyItem.getUrl());
                }
            }
        }
    }

    public void loadUrl( WebView view, String url, boolean fromHistory) {
        // keep the current progression to scroll back later
        if (!fromHistory) {
            // clear the browsing history
            if (myHistory != null) {
                // A new navigation outside the copied history invalidates it, so both the WebView
                // history and the snapshot are cleared.
                view.clearHistory();
                myHistory = null;
            }
        }
        // Saved before the load starts, while the view still shows the page being left.
        previousPercentProgression = calculatePercentProgression();
        view.loadUrl(url);
    }

    public void reLoadUrl( WebView view, String url) {
        // Applies the fraction saved by the last loadUrl to the page loaded from history.
        percentProgression = previousPercentProgression;

        plaWebView.setPercentProgression(percentProgression);
        loadUrl(view, url, true);

        // Clears the fraction loadUrl just saved, so the next history step starts from zero unless
        // another load saves a new one.
        previousPercentProgression = 0.0f;
    }

    public void setPercentProgression(float percentProgression) {
        this.percentProgression = percentProgression;
    }

    public void updateCurrentScale(float newScale) {
        if (plaWebView != null) {
            plaWebView.setmCurrentScale(newScale);
        }
    }

    /**************************************************************************************************
     * HighlightListener overriden methods
     *************************************************************************************************/
    @Override
    public EpubHighlight onNoteEditionRequested() {
        // Highlight and note callbacks from the view do nothing in this fragment; each returns
        // null or has an empty body.
        return null;
    }

    @Override
    public EpubHighlight onNoteEdited(String newContent, EpubNote note) {
        return null;
    }

    @Override
    public void onSelectionModeActivated(boolean isCurrentlyActive) {

    }

    @Override
    public EpubHighlight updateHightLightRecordForCurrentPage(String uriId) {
        return null;
    }
}
