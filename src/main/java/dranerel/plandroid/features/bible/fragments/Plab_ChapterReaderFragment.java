/*
 * Shows one chapter of a Bible book, or a chosen verse range, as HTML in a PLAWebView. onCreate
 * reads the newInstance arguments, and onCreateView inflates the layout. onActivityCreated, which
 * needs that view, configures the WebView and asks BibleIO for the HTML, the verse to scroll to
 * and the list of clickable scripture references. It then loads the HTML and installs a client
 * that sends http and www links to an external viewer and scrolls to the verse once the page is
 * loaded. Reference clicks come back by index through onScriptureRequested. The highlight and note
 * callbacks return null and keep nothing.
 */
package dranerel.plandroid.features.bible.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.epubsupport.ScriptureReferenceRequestListener;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.ScriptureClickableHtmlReference;

public class Plab_ChapterReaderFragment extends Fragment implements PLAWebView.HighlightListener, ScriptureReferenceRequestListener {

	private static final String TAG = Plab_ChapterReaderFragment.class.getSimpleName();
	
	private String bibleFileName;
    private BibleBook currentBook;
    private ArrayList<ScriptureClickableHtmlReference> listOfScriptureHtmlRefs;
    private int startChapter;
    private String verseReference;
    /**
     * Empty means no scroll after loading; otherwise it is the element key passed to the page
     * script.
     */
    private String verseKeyWordForScroll = "";
    private PLAWebView wView;
    private View bibleReaderView;

	private float percentProgression = 0f;
	private float previousPercentProgression = 0f;
	/**
	 * Overwritten in onCreate from the "textsize" argument; used as the WebView default font size.
	 */
	private int textSize = 16;

	// to inform the Activity that secondBible has to be loaded
	private CompareBiblesRequester myCompareBiblesRequester;

	// asks the requester to load a new secondary Bible
	private final View.OnClickListener myCompareBiblesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (myCompareBiblesRequester != null) myCompareBiblesRequester.loadNewSecondaryBible();
		}
	};
	
	// instantiation of Plab_ChapterReaderFragment with parameters
	public static Plab_ChapterReaderFragment newInstance(String bibleFileName, BibleBook currentBook, int chapterNumber, String verseReference, int textSize) {
        final Plab_ChapterReaderFragment myFragment = new Plab_ChapterReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bibleFileName", bibleFileName);
        bundle.putParcelable("currentBook", currentBook);
        // Stored under "startChapter", the key onCreate reads back.
        bundle.putInt("startChapter", chapterNumber);
        bundle.putString("verseReference", verseReference);
        bundle.putInt("textsize", textSize);
        myFragment.setArguments(bundle);
        return myFragment;
    }
	
	public void setCompareBiblesRequester(Fragment fragment) {
        try {
        	// Fails at once with a named message if the fragment does not implement
        	// CompareBiblesRequester.
        	myCompareBiblesRequester = (CompareBiblesRequester) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement CompareBiblesRequester");
        }
    }

    /**
     * Calcul the percent of progression in the chapter
     * @return float the percent of progression, from 0 to 1
     */
    public float calculatePercentProgression () {
    	// Scroll offset minus the view's top, divided by the content height. With top 0, scrollY
    	// 500 and content height 2000 the result is 0.25. Float division by a content height of 0
    	// gives NaN or infinity instead of throwing. Returns 0 before the WebView is bound.
    	if (wView != null) {
	    	float webViewTop = wView.getTop();
	    	float contentHeight = wView.getContentHeight();
	    	float currentScrollY = wView.getScrollY();
	    	return (currentScrollY - webViewTop)/contentHeight;
    	}
    	return 0;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// bibleReaderView comes from onCreateView, which must have run first.
		wView = (PLAWebView) bibleReaderView.findViewById(R.id.WebViewChapterText);
        wView.setContainerFragment(Plab_ChapterReaderFragment.this);
        wView.setPlaScriptureReferenceRequestsListener(Plab_ChapterReaderFragment.this);
        // The host must be an AppCompatActivity; its support action bar is handed to the WebView.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        wView.setCurrentActivityToolbar(activity.getSupportActionBar());

        // all web-view settings in this code cannot be in XML
        final WebSettings settings = wView.getSettings();
        settings.setDefaultFontSize(textSize);
        // JavaScript is needed for the interface added below and for the scrollToElement call
        // after loading.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
        // Enabled only on API 16 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) settings.setAllowFileAccessFromFileURLs(true);

        // finish setup of WebView
        WebViewJavaInterface plei = new WebViewJavaInterface(getActivity(), wView);
        wView.addJavascriptInterface(plei, plei.getInterfaceName());
        // loading the body html of the chapter into wView
        BibleIO.VersesSelectionResult versesSelectionResult = BibleIO.loadCurrentScriptureAsHtml(getParentFragment() != null ? getParentFragment().getActivity() : getActivity(), bibleFileName, currentBook, startChapter, verseReference);
        verseKeyWordForScroll = versesSelectionResult.getVerseKeyWordForScroll();
        // A null base URL and no history URL; the HTML is given as UTF-8 text.
        wView.loadDataWithBaseURL(null, versesSelectionResult.getNewBodyText(), "text/html", "UTF-8", null);
        listOfScriptureHtmlRefs = versesSelectionResult.getListOfScriptureHtmlRefs();

		wView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	// Links starting with "http" or "www" are stopped in the WebView and opened
	        	// through an ACTION_VIEW intent.
	        	if (url.startsWith("http") || url.startsWith("www")) {
	        		view.stopLoading();
	        	    Intent intent = new Intent(Intent.ACTION_VIEW);
	        	    intent.setData(Uri.parse(url));
	        	    startActivity(intent);
	        	}
	        }	 
	        @Override
	        public void onPageFinished(final WebView view, String url){
	            super.onPageFinished(view, url);
	            // Runs the scroll 300 ms after the page has finished, and only if a verse keyword
	            // was returned with the HTML.
	            view.postDelayed(new Runnable() {
		              @Override
		              public void run() {
		            	  if (! "".equals(verseKeyWordForScroll)) view.loadUrl("javascript:plaepub.scrollToElement('" + verseKeyWordForScroll + "');");
		              }
		            }, 300); // 300 ms
	        }
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView wView, String url) {
	        	if (url.startsWith("http") || url.startsWith("www")) {
		    	    Intent intent = new Intent(Intent.ACTION_VIEW);
		    	    intent.setData(Uri.parse(url));
		    	    startActivity(intent);
	        	}
	        	// Returns true for every URL, so the WebView never navigates by itself: http and
	        	// www links open externally and all other links are dropped.
	        	return true;
	        }
	        @Override
	        public void onScaleChanged (WebView view,float oldScale,float newScale){
	            super.onScaleChanged(view, oldScale, newScale);
	            updateCurrentScale(newScale);
	        }
	    });
	}

    /**
     * Update the wView mCurrentScale attribute.
     * @param newScale : the new scale value
     */
    public void updateCurrentScale (float newScale) {
    	// Ignored before the WebView is bound.
    	if (wView != null) wView.setmCurrentScale(newScale);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        bibleFileName = getArguments().getString("bibleFileName");
        currentBook = getArguments().getParcelable("currentBook");
        startChapter = getArguments().getInt("startChapter");
        verseReference = getArguments().getString("verseReference");
        // The key is "textsize", all lowercase, matching newInstance.
        textSize = getArguments().getInt("textsize");
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
		bibleReaderView = inflater.inflate(R.layout.reader_book_html_content_layout, container, false);
		return bibleReaderView;
    }

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public EpubHighlight updateHightLightRecordForCurrentPage(String serializedHighlights) {
		// Returns null and stores nothing.
		return null;
	}

	@Override
	public void onSelectionModeActivated(boolean isActivated) {
	}

	@Override
	public EpubHighlight onNoteEditionRequested() {
		return null;
	}

	@Override
	public EpubHighlight onNoteEdited(String rangyId, EpubNote note) {
		return null;
	}

	public void setBibleFileName(String bibleFileName) {
		// The setters in this group affect only a later onActivityCreated. Calling one before
		// onCreate is undone, because onCreate reloads every field from the arguments.
		this.bibleFileName = bibleFileName;
	}

	public void setCurrentBook(BibleBook currentBook) {
		this.currentBook = currentBook;
	}

	public void setStartChapter(int startChapter) {
		this.startChapter = startChapter;
	}

	public void setVerseReference(String verseReference) {
		this.verseReference = verseReference;
	}

    @Override
    public void onScriptureRequested(int referenceIndex) {
        // Looks up the clicked reference by index in the list returned with the HTML. Nothing
        // happens before the HTML is loaded, and an index outside the list throws.
        if (listOfScriptureHtmlRefs != null) listOfScriptureHtmlRefs.get(referenceIndex).onReferenceClicked(getActivity());
    }
}
