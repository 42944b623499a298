/*
 * Shows one daily-text HTML page from an unpacked EPUB in a PLAWebView and saves highlights and
 * notes for it in the database. loadDailyText runs once the activity exists, sets up the view and
 * loads the file through loadUrl. loadUrl reads the page from disk, inserts a theme script after
 * <head>, cuts out the <aside> span and hands the markup to the view. When a page finishes
 * loading, a delayed task replays the saved highlights and applies any pending scroll fraction.
 * Visited URLs collect in webHistory, so goBack can step back one page and return to where that
 * page was left.
 */
package dranerel.plandroid.features.dailytext.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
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
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

public class Dt_EpubReaderFragment extends Fragment implements PLAWebView.HighlightListener {

	private static final String TAG = Dt_EpubReaderFragment.class.getSimpleName();

	private PLAWebView wView;
	private String myDayTextFilePath;
	private File myDayTextFile;
	/**
	 * Font size handed to the WebView settings; onCreate replaces this default with the value from
	 * the arguments.
	 */
	private int defaultTextSize = 16;
	private View dtReaderView;
	/**
	 * Visited URLs in order, with the page on screen as the last entry, so a size above one means
	 * there is a page to return to.
	 */
	private ArrayList<String> webHistory;
	private String epubIdentifier;
	/**
	 * Scroll fraction to apply after the next page finishes loading; zero means the page opens at
	 * the top, and it is reset to zero once applied.
	 */
	private float percentProgression = 0f;
	/**
	 * Scroll fraction of the page being left, captured at the start of every loadUrl so that
	 * reLoadUrl can return to it.
	 */
	private float previousPercentProgression = 0f;
	/**
	 * Highlight record for currentlocalFileName, reloaded on each loadUrl; loadCurrentHighlights
	 * never leaves it null.
	 */
	private EpubHighlight currentPageHighlights;
	/**
	 * Filesystem path of the page last read, taken from the path part of its file URL.
	 */
	private String currentlocalFileName;
	private int historyItemIndex;
	
	
	/**
	 * The values go into the fragment's arguments and are read back in onCreate, so a recreated
	 * fragment gets the same file, identifier and size.
	 */
	public static Dt_EpubReaderFragment newInstance(String epubIdentifier, String dailyTextFilePath, int webSize) {
		Dt_EpubReaderFragment epubReader = new Dt_EpubReaderFragment();

		Bundle args = new Bundle();
		args.putString("epubIdentifier", epubIdentifier);
		args.putString("myDayTextFilePath", dailyTextFilePath);
		args.putInt("currentTextSize", webSize);
		epubReader.setArguments(args);

		return epubReader;
	}
	
	/**
	 * Escapes text for HTML. In a run of spaces, every second space becomes &nbsp; so the run is
	 * not collapsed: "a   b" (three spaces) gives "a &nbsp; b". Newlines become <br> and a tab
	 * becomes three non-breaking spaces.
	 */
	private static String txtToHtml(String s) {
		StringBuilder builder = new StringBuilder();
		boolean previousWasASpace = false;
		for (char c : s.toCharArray()) {
			if (c == ' ') {
				if (previousWasASpace) {
					builder.append("&nbsp;");
					previousWasASpace = false;
					continue;
				}
				previousWasASpace = true;
			} else {
				previousWasASpace = false;
			}
			switch (c) {
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '&':
				builder.append("&amp;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '\n':
				builder.append("<br>");
				break;
			case '\t':
				builder.append("&nbsp; &nbsp; &nbsp;");
				break;
			default:
				builder.append(c);
			}
		}
		String converted = builder.toString();

		String str_link = "(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?\u00ab\u00bb\u201c\u201d\u2018\u2019]))";
		Pattern patt = Pattern.compile(str_link);
		Matcher matcher = patt.matcher(converted);
		converted = matcher.replaceAll("<a href=\"$1\">$1</a>");
		return converted;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		webHistory = new ArrayList<String>();
		// getArguments must not be null here, so the fragment has to be built through newInstance.
		epubIdentifier = getArguments().getString("epubIdentifier");
		myDayTextFilePath = getArguments().getString("myDayTextFilePath");
		// The File is created even when nothing exists at the path; loadDailyText checks whether
		// it exists.
		myDayTextFile = new File(myDayTextFilePath);
		defaultTextSize = getArguments().getInt("currentTextSize");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dtReaderView = inflater.inflate(R.layout.reader_dailytext_epub_layout, container, false);
		return dtReaderView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    
		// Loading waits until now because loadDailyText needs the inflated view and the activity's
		// support action bar.
		loadDailyText(getActivity());
	}

	/**
	 * Returns how far the view is scrolled, as a fraction of its content height measured from the
	 * view's top edge: scrollY 500, top 0 and content height 2000 give 0.25. With no view it
	 * returns zero, which means no scroll to restore.
	 */
	public float calculatePercentProgression(){
		if(wView != null){
			float top = wView.getTop();
			float contentH = wView.getContentHeight();
			
			float currentY = wView.getScrollY();
			return (currentY - top) / contentH;
		}
		else{
			return 0f;
		}
	}

	/**
	 * True only when a view exists and the history holds a page before the current one; goBack
	 * relies on that second entry.
	 */
	public boolean canGoBack() {
		boolean result = false;
		if(wView != null){
			if(webHistory != null){
				if(webHistory.size()>1){
					result = true;
				}
			}
		}
		return result;
	}
	
	public int getDefaultTextSize() {
		return defaultTextSize;
	}

	/**
	 * Stores the size for later loads and also applies it at once when the view already exists.
	 */
	public void setDefaultTextSize(int defaultTextSize) {
		this.defaultTextSize = defaultTextSize;
		if (wView != null) {
			WebSettings settings = wView.getSettings();
			settings.setDefaultFontSize(this.defaultTextSize);
		}
	}

	/**
	 * Drops the current page from history and reloads the page before it without recording it
	 * again: history [A, B, C] loads B and leaves [A, B]. reLoadUrl then scrolls B back to the
	 * fraction it had when it was left.
	 */
	public void goBack() {
		if (webHistory != null) {
			int wcIndex = webHistory.size();
			if (wcIndex > 1) {
				wcIndex = wcIndex - 1;
				if(wcIndex > 0){
					String urlToLoad = webHistory.get(wcIndex - 1);
					PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "urlToLoad = "+urlToLoad);
					webHistory.remove(wcIndex);
					reLoadUrl(wView, urlToLoad);
				}
				else{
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
	 * When the file is missing, only a toast naming its path is shown and wView stays null. The
	 * progress, back and text-size methods then take their null branches.
	 */
	private void loadDailyText(FragmentActivity activity) {
		
		if (myDayTextFile.exists()) {
			wView = (PLAWebView) dtReaderView.findViewById(R.id.myDTEpubView);
			wView.setContainerFragment(this);
			
			//Set toolbar and appbar for epub textSelection
			AppCompatActivity contextActivity = (AppCompatActivity) getActivity();
			// The host activity must be an AppCompatActivity, because its support action bar is
			// handed to the view for text selection.
			wView.setCurrentActivityToolbar(contextActivity.getSupportActionBar());
			
			WebSettings settings = wView.getSettings();
			settings.setDefaultFontSize(defaultTextSize);
			
			// JavaScript is needed for the theme script that loadUrl inserts and for the highlight
			// restore run after each page load.
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(false); // Don't allow for automatic
												// viewport setting.
			settings.setLoadWithOverviewMode(true); // Do allow for overviews.
			// Page script may not read other file URLs or other origins; these settings exist only
			// from API 16.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				settings.setAllowFileAccessFromFileURLs(false);
				settings.setAllowUniversalAccessFromFileURLs(false);
			}

			WebViewJavaInterface wvji = new WebViewJavaInterface(getActivity(), wView);
			// The bridge is registered before the first load, so page script can reach it under
			// the interface's name.
			wView.addJavascriptInterface(wvji, wvji.getInterfaceName());
			// This first URL becomes the bottom history entry, which goBack never removes because
			// it needs more than one entry.
			String fileUrl = "file://" + myDayTextFile.getPath();
			loadUrl(wView, fileUrl, false);

			wView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					final WebView theView = view;
					// The restore waits a fixed 300 ms after the page finishes, because the scroll
					// target is computed from getContentHeight.
					view.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(currentPageHighlights != null){
								String serializedHighlights = currentPageHighlights.getSerializedHighlights();
								if(serializedHighlights != null && !"".equals(serializedHighlights)){
									// The serialized highlights are placed inside a single-quoted
									// JavaScript string, so the stored form must not contain an
									// unescaped single quote.
									String callCommand = "javascript:plaepub.selection.restorePersistentHighlights('"+serializedHighlights+"');";
									theView.loadUrl(callCommand);
								}
							}
							if(percentProgression > 0f){
								float top = theView.getTop();
								float contentH = theView.getContentHeight();
								
								// Inverse of calculatePercentProgression: top 0, content height
								// 2000 and fraction 0.25 scroll to 500. The fraction is cleared
								// afterwards, so later loads open at the top unless a new one is
								// set.
								float newCurrentY = (contentH - top) * percentProgression;
								int targetScrollY = Math.round(top + newCurrentY);
								theView.scrollTo(0, targetScrollY);
								percentProgression = 0f;								
							}							
						}
					}, 300);
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// A web link that starts loading in the view is stopped and opened in an
					// external app with ACTION_VIEW.
					if (url.startsWith("http") || url.startsWith("www")) {
						view.stopLoading();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true keeps the view from loading any link by itself. Web links go
					// to another app, file links go through loadUrl so they get the theme and a
					// history entry, and other schemes are ignored.
					if (url.startsWith("http") || url.startsWith("www")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return true;
					} else {
						if (url.startsWith("file")) {
							loadUrl(view, url, false);
						}
						return true;
					}
				}
			});
			
		} else {
			Toast.makeText(activity, activity.getString(R.string.filenotfound_message) + myDayTextFile.getPath(),
					Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * internalLoad is true only from reLoadUrl, which must not add the page to history again. A
	 * null or empty URL does nothing.
	 */
	public void loadUrl(WebView view, String url, boolean internalLoad) {
		if(url != null && !"".equals(url)){
			if (!internalLoad){
				webHistory.add(url);
			}
			
			Context context = view.getContext();
			Resources.Theme theme = context.getTheme();			
			// The theme's background attribute picks the script: the dark one when it resolves to
			// the platform's dark screen background, the light one otherwise.
			int themeBgResId = PlandroidApp.getThemedResId(theme, R.attr.theme_bg_color);
			
			//Store the current scroll position
			previousPercentProgression = calculatePercentProgression();
			
			if(url.contains("#")){
				// Only the part before the first '#' names the file; the full URL, anchor
				// included, stays the base URL.
				String urlWOAnchor = url.split("#")[0];	
				try{
					URI uri = new URI(urlWOAnchor);
					currentlocalFileName = uri.getPath();
					File wfile = new File(currentlocalFileName);
					String decodedString = FileIO.getContents(wfile, "utf-8");
					StringBuilder sb = new StringBuilder();
					// The file must contain <head>: the first chunk runs through the end of that
					// tag, and the script follows on a new line.
					sb.append(decodedString.substring(0, decodedString.indexOf("<head>")+6));
					sb.append("\r\n");
					
					if(android.R.drawable.screen_background_dark == themeBgResId){					
						sb.append(PLAWebView.javaScriptInsertTextDark);					
					}
					else{
						sb.append(PLAWebView.javaScriptInsertTextLight);
					}
					
					// Resumes one character past the end of <head>, so that character is dropped:
					// with <head> at index 10 the first chunk ends at 15 and the rest starts at
					// 17.
					Integer headStartIndex = decodedString.indexOf("<head>") + 6 + 1;
					Integer asideStartIndex = decodedString.indexOf("<aside ");
					Integer asideEndIndex = decodedString.lastIndexOf("</aside>") + 8 + 1;
					
					// Drop the <aside> blocks when present
					if ((asideEndIndex > asideStartIndex) && (asideStartIndex > 0)) {
						sb.append(decodedString.substring(headStartIndex, asideStartIndex));
						sb.append("<br>");
						sb.append(decodedString.substring(asideEndIndex));
					} else {
						sb.append(decodedString.substring(headStartIndex));
					}
					
					decodedString = sb.toString();
					
					// The page is loaded from a string. Passing its URL as the base and history
					// URL lets relative links and anchors resolve against the page's own file.
					view.loadDataWithBaseURL(url, decodedString, "text/html", "utf-8", url);
					
				} catch (URISyntaxException e) {					
					PlaLogger.appendLog(TAG, e);
				}
			}
			else{
				// Same steps as the anchor branch, for a URL without '#'.
				try {
					URI uri = new URI(url);
					currentlocalFileName = uri.getPath();
					File wfile = new File(currentlocalFileName);
					String decodedString = FileIO.getContents(wfile, "utf-8");
					StringBuilder sb = new StringBuilder();
					sb.append(decodedString.substring(0, decodedString.indexOf("<head>")+6));
					sb.append("\r\n");
					
					if(android.R.drawable.screen_background_dark == themeBgResId){					
						sb.append(PLAWebView.javaScriptInsertTextDark);					
					}
					else{
						sb.append(PLAWebView.javaScriptInsertTextLight);
					}
					
					Integer headStartIndex = decodedString.indexOf("<head>") + 6 + 1;
					Integer asideStartIndex = decodedString.indexOf("<aside ");
					Integer asideEndIndex =	decodedString.lastIndexOf("</aside>") + 8 + 1;
					
					if ((asideEndIndex > asideStartIndex) && (asideStartIndex > 0)) {
						sb.append(decodedString.substring(headStartIndex, asideStartIndex));
						sb.append("<br>");
						sb.append(decodedString.substring(asideEndIndex));
					} else {
						sb.append(decodedString.substring(headStartIndex));
					}
					
					decodedString = sb.toString();
					
					view.loadDataWithBaseURL(url, decodedString, "text/html", "utf-8", url);
					
				} catch (URISyntaxException e) {
					PlaLogger.appendLog(TAG, e);
				}
			}
			// Runs for every non-empty URL, so the highlight record follows the page just
			// requested.
			loadCurrentHighlights(currentlocalFileName);
		}
	}

	/**
	 * Uses the stored record for this path, or a new one when none is stored, so
	 * currentPageHighlights is never null afterwards.
	 */
	private void loadCurrentHighlights(String localFileName) {
		currentPageHighlights = DataIO.getEpubHighlight(localFileName);
		if(currentPageHighlights == null){
			currentPageHighlights = new EpubHighlight(localFileName);
		}
	}
	
	/**
	 * Sets the pending scroll to the fraction saved when the current page was opened, which is
	 * where the target page was left, and loads without adding history. The saved fraction is then
	 * cleared, so a second goBack in a row opens its page at the top.
	 */
	public void reLoadUrl(WebView view, String url) {		
		
		percentProgression = previousPercentProgression;		
		loadUrl(view, url, true);
		previousPercentProgression = 0f;
	}

	/**
	 * Sets where the next loaded page opens; onPageFinished uses the value once and then clears
	 * it.
	 */
	public void setPercentProgression(float percentProgression) {
		this.percentProgression = percentProgression;
	}
	
	@Override
	public EpubHighlight updateHightLightRecordForCurrentPage(String hlString) {
		if(currentPageHighlights != null){
			if(hlString != null){
				currentPageHighlights.setSerializedHighlights(hlString);

				if(currentPageHighlights.getEpubFilePath() == null){
					// A record without a book path gets one derived from the daily-text file's
					// location; the EPUB identifier is set only together with that path.
					String highlightedEpubBookPath = LoadHelper.getHighlightedEpubBookPath(myDayTextFilePath);
					if(highlightedEpubBookPath != null){
						currentPageHighlights.setEpubFilePath(highlightedEpubBookPath);
						if(epubIdentifier != null){
							currentPageHighlights.setEpubFileId(epubIdentifier);
						}
					}
				}				
				if(currentPageHighlights.getId() < 0){
					long newId = DataIO.addEpubHighlight(currentPageHighlights);
					currentPageHighlights.setId((int) newId);
				}
				else{
					DataIO.updateEpubHighlight(currentPageHighlights);
				}								
				return currentPageHighlights;
			}
			else{
				return null;
			}
		}
		else{
			return null;
		}
	}

	@Override
	public EpubHighlight onNoteEditionRequested() {
		if(currentPageHighlights != null){
			return currentPageHighlights;
		}
		else{
			if(currentlocalFileName != null){
				loadCurrentHighlights(currentlocalFileName);
				return this.onNoteEditionRequested();
			}
			else{
				return null;
			}
		}
	}

	@Override
	public EpubHighlight onNoteEdited(String rangyId, EpubNote note) {
		int hlId = note.getGlobalHighlightId();
		int rangyApplierId = note.getRangyHighlightId();
		
		if(hlId < 0){
			if(currentPageHighlights != null){
				hlId = currentPageHighlights.getId();
				note.setGlobalHighlightId(hlId);
			}			
		}
		if(hlId > 0){
			if(rangyApplierId > 0){//Required to modify an existing note
				EpubNote oldNote = DataIO.getEpubNote(hlId, rangyApplierId);
				if(oldNote != null){
					DataIO.updateEpubNote(note);
				}
				else{
					DataIO.addEpubNote(note);
				}
			}
			else{
				DataIO.addEpubNote(note);
			}			
		}
		return currentPageHighlights;
	}

	@Override
	public void onSelectionModeActivated(boolean status) {
	}

}
