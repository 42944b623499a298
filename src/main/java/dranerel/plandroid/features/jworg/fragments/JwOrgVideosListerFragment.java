/*
 * Shows a video index page in a WebView and decides where each link goes. Links whose URL contains
 * the videos_index string load inside the WebView. Links ending in ".mp4" start a download through
 * DownloadHelper, and every other link is stopped and passed to an external app with an
 * ACTION_VIEW intent. The starting URL and title come from the arguments, or from saved state when
 * the fragment is recreated.
 */
package dranerel.plandroid.features.jworg.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import dranerel.plandroid.R;
import dranerel.plandroid.asyncDownloaders.DownloadHelper;

public class JwOrgVideosListerFragment extends Fragment {

    private static final String TAG = JwOrgVideosListerFragment.class.getSimpleName();

    private String url = null;
    private String pubTypeTitle = null;
    private View fragmentView;

    private WebView wView;

    public static JwOrgVideosListerFragment newInstance(String url, String pubTypeTitle) {
        JwOrgVideosListerFragment fragment = new JwOrgVideosListerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("pubTypeTitle", pubTypeTitle);
        fragment.setArguments(args);
        return fragment;
    }

    // Required empty public constructor
    public JwOrgVideosListerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieving the currently selected url and title.
        url = getArguments().getString("url");
        pubTypeTitle = getArguments().getString("pubTypeTitle");

        // Saved values replace the arguments, so a recreated fragment uses what
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {

            pubTypeTitle = savedInstanceState.getString("pubTypeTitle");
            url = savedInstanceState.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.jworg_videos_lister_layout, container, false);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        wView = (WebView) fragmentView.findViewById(R.id.myVideosWebView);
        WebSettings webSettings = wView.getSettings();
        // JavaScript is enabled and the page is fitted to the screen with pinch zoom but no zoom
        // buttons.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Read once and captured by the client below; any URL containing this string counts as
        // part of the index.
        final String videosIndexURL = getString(R.string.videos_index);
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String newUrl, Bitmap favicon) {
                    // Catches loads that start without going through shouldOverrideUrlLoading,
                    // including the first loadUrl. If the starting URL matches neither rule, it is
                    // also stopped and handed to another app.
                    if(newUrl.contains(videosIndexURL) || newUrl.endsWith(".mp4")){
                        //valido para descarga, no hay accion
                    } else {//no es el el indice ni para descargar videos, se llama externo
                        view.stopLoading();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(newUrl));
                        startActivity(intent);
                    }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {

                if(newUrl.endsWith(".mp4")){
                    //Si es un MP4 debe descargar
                    String name = "jworg/"+ Uri.parse(newUrl).getLastPathSegment();
                    DownloadHelper.startDownloadingVideoWithManager(getContext(), newUrl, name);
                }else if(!newUrl.contains(videosIndexURL) && !newUrl.endsWith(".mp4")){
                    //no es el indices de videos ni es mp4. Se debe llamar externamente
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(newUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app can handle this link.
                    }
                } else {
                    // Index pages are loaded explicitly here because the method returns true
                    // below.
                    view.loadUrl(newUrl);
                }

                // Returning true tells the WebView not to load the URL itself, so each link is
                // handled only by the branch chosen above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        });

        // Loading starts only after the client is installed, so the first page already goes
        // through onPageStarted.
        wView.loadUrl(url);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("url", url);
        savedInstanceState.putString("pubTypeTitle", pubTypeTitle);
    }
}
