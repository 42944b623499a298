/*
 * Shows one Insight word as HTML in a web view whose scripture references can be tapped.
 * newInstance puts the word, file path and text size in the arguments, and onCreate reads them
 * back, so they survive recreation. onActivityCreated sets up the web view, hides it behind a
 * spinner, and either loads the default Bible first or loads the word directly. The loader
 * callbacks chain these steps: a Bible result starts the word load, and a word result stores the
 * HTML and the reference list, shows the view and dismisses the spinner. onScriptureRequested then
 * looks up taps by index in that stored list.
 */
package dranerel.plandroid.features.insight.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.asyncLoaders.DefaultBibleAsyncLoader;
import dranerel.plandroid.asyncLoaders.InsightWordAsyncLoader;
import dranerel.plandroid.asyncLoaders.LoadInsightWordResult;
import dranerel.plandroid.asyncLoaders.SecondaryBibleAsyncLoader;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.epubsupport.ScriptureReferenceRequestListener;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.features.insight.PlaiWord;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;
import dranerel.plandroid.planavigation.ScriptureClickableHtmlReference;

public class MainInsightWordReaderFragment extends Fragment implements ScriptureReferenceRequestListener, LoaderManager.LoaderCallbacks, PLAWebView.HighlightListener{
    private static final String TAG = MainInsightWordReaderFragment.class.getSimpleName();
    private PlaiWord itWord;
    /**
     * newInstance stores no "currentText" argument, so onCreate sets this to null; it holds the
     * HTML only after onLoadFinished.
     */
    private String currentText="";
    private int currentTextSize=16;
    View iWordReaderView;
    private String itFilePath;
    /**
     * Null until the word loads; positions in this list are the indexes that onScriptureRequested
     * receives.
     */
    private ArrayList<ScriptureClickableHtmlReference> listOfScriptureHtmlRefs;

    /**
     * The highlight and note callbacks of the web view return null or do nothing in this reader.
     */
    @Override
    public EpubHighlight onNoteEditionRequested() {
        return null;
    }

    @Override
    public EpubHighlight onNoteEdited(String json, EpubNote note) {
        return null;
    }

    @Override
    public void onSelectionModeActivated(boolean selectionModeOn) {

    }

    @Override
    public EpubHighlight updateHightLightRecordForCurrentPage(String colorName) {
        return null;
    }

    //Force the creation of all Fragment throw the use of a constructor Method
    public static MainInsightWordReaderFragment newInstance(PlaiWord itWord, String itFilePath, int currentTextSize) {

        MainInsightWordReaderFragment fragment = new MainInsightWordReaderFragment();

        // The arguments bundle is kept across recreation, which is why onCreate reads every value
        // from it rather than from fields set here.
        Bundle args = new Bundle();
        //to avoid displaying the progress Screen when this fragment start
        args.putBoolean("waitScreen",false);
        args.putParcelable("itWord",itWord);
        args.putString("itFilePath",itFilePath);
        args.putInt("currentTextSize",currentTextSize);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itWord=getArguments().getParcelable("itWord");
        currentText=getArguments().getString("currentText");
        itFilePath =getArguments().getString("itFilePath");
        // getInt would give 0 if the key were absent; newInstance always puts it, and the reader
        // activity passes the preference value, default 16.
        currentTextSize=getArguments().getInt("currentTextSize");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        iWordReaderView = inflater.inflate(R.layout.reader_iword_layout, container, false);
        return iWordReaderView;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so iWordReaderView is already inflated.
        wViewITWordText= (PLAWebView) iWordReaderView.findViewById(R.id.webViewITWordText);
        wViewITWordText.setContainerFragment(this);
        //link the context toolbar
        AppCompatActivity aca=(AppCompatActivity) getActivity();
        wViewITWordText.setCurrentActivityToolbar(aca.getSupportActionBar());
        //set listeners
        wViewITWordText.setPlaScriptureReferenceRequestsListener(this);

        //set web view controls
        WebSettings webSettings = wViewITWordText.getSettings();
        //apply font-size preference
        webSettings.setDefaultFontSize(currentTextSize);
        // JavaScript must be on for the interface added below to be callable from the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);//false for htmls
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        //for webview
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This setting exists only from Jelly Bean on, hence the version check.
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        WebViewJavaInterface webViewInterface = new WebViewJavaInterface(this.getActivity(), wViewITWordText);
        // Page scripts reach the Java object under the name the interface reports; this is how
        // taps on references come back to this fragment.
        wViewITWordText.addJavascriptInterface(webViewInterface, webViewInterface.getInterfaceName());
        PlandroidApp.getThemedResId(wViewITWordText.getContext().getTheme(), R.attr.theme_bg_color);
        // Stays hidden until onLoadFinished has HTML, so the spinner is the only thing shown while
        // loading.
        wViewITWordText.setVisibility(View.GONE);
        //show Screen to wait until content is loaded
        myItProgressBar = new ProgressDialog(getContext());
        myItProgressBar.setIndeterminate(true);
        myItProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myItProgressBar.show();
        //when it is instantiated, load from DB
        //load Bibles if needed
        if (BibleIO.needLoadCurrentBible(getActivity(),null)) {
            AsyncLoadHelper.loadDefaultBible(this);
        }else {
            //otherwise load directly
            loadInsightWordText(itFilePath,itWord);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Dismisses the spinner if the view goes away before loading finishes, so the dialog does
        // not outlive its window.
        if (myItProgressBar != null) myItProgressBar.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    PLAWebView wViewITWordText;

    ProgressDialog myItProgressBar;

    public ArrayList<ScriptureClickableHtmlReference> getListOfScriptureHtmlRefs() {
        return listOfScriptureHtmlRefs;
    }
    public void setListOfScriptureHtmlRefs(ArrayList<ScriptureClickableHtmlReference> listOfScriptureHtmlRefs) {
        this.listOfScriptureHtmlRefs = listOfScriptureHtmlRefs;
    }
    public void onScriptureRequested(int iReference) {
        // Taps that arrive before the word has loaded find a null list and are ignored.
        if (listOfScriptureHtmlRefs != null)
            listOfScriptureHtmlRefs.get(iReference).onReferenceClicked(getActivity());
    }

    private void loadInsightWordText(String itFilePath, PlaiWord itWord) {
        AsyncLoadHelper.loadInsightWord(this,itFilePath,itWord);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader toReturn =null;
        //loader ids 70 and 71 load a Bible, any other loads the Insight word
        if ((70==id)||(71==id)) {
            String bibleFilePath=args.getString("bibleFilePath");
            String bibleLoaderType=args.getString("loaderType");
            // The "loaderType" argument picks the loader; any value other than the default
            // loader's tag gives a secondary-Bible loader.
            if (DefaultBibleAsyncLoader.TAG.equals(bibleLoaderType)) {
                toReturn= new DefaultBibleAsyncLoader(getContext(), bibleFilePath);
            }else{
                toReturn= new SecondaryBibleAsyncLoader(getContext(),bibleFilePath);
            }
        }else  {
            // Every other id is treated as an Insight word load, reading the path and word from
            // the loader args.
            String itFilePath=args.getString("itFilePath");
            PlaiWord itWord=args.getParcelable("itWord");
            toReturn= new InsightWordAsyncLoader(getContext(), itFilePath, itWord);
        }
        return toReturn;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Bible results are not shown; they only continue the chain to the word load, with the
        // path and word kept from the arguments.
        if (data instanceof LoadBibleResults) {
            //follows by loading the Insight word
            loadInsightWordText(itFilePath, itWord);
        }else {
            // Any result that is not a Bible result is cast to a word result.
            LoadInsightWordResult itwResult = (LoadInsightWordResult) data;
            currentText = itwResult.getParsingResult().getNewHtmlContent();
            listOfScriptureHtmlRefs = itwResult.getParsingResult().getListOfScriptureHtmlRefs();
            wViewITWordText.setVisibility(View.VISIBLE);//Now show webView
            //show text
            if (!"".equals(currentText))
                wViewITWordText.loadDataWithBaseURL(null, currentText, "text/html", "UTF-8", null);
            // Dismissed even when the HTML is empty, in which case the view is shown but left
            // blank.
            if (myItProgressBar != null) myItProgressBar.dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }



}
