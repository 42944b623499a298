/*
 * Shows one chapter page of an EPUB Bible in a PLAWebView and keeps that page's highlights and
 * notes. The factory packs the chapter settings into the arguments, onCreate reads them back, and
 * onActivityCreated wires the web view before loadChapter edits and loads the page. loadChapter
 * sets two shared fields: verseKeyWordForScroll, the element the page scrolls to, and
 * currentPageHighlights, the stored highlight record. The page-finished callback reads both to
 * restore saved highlights and scroll. Later the page's reports come back through the
 * HighlightListener methods, which save the highlights and notes through DataIO.
 */
package dranerel.plandroid.features.bible.fragments;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.epubsupport.PLAWebView;
import dranerel.plandroid.epubsupport.SelectionModeActivationListener;
import dranerel.plandroid.epubsupport.WebViewJavaInterface;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

/**
 * Shows one chapter of an EPUB Bible (its xhtml page) in a PLAWebView, with the selected verses
 * highlighted and scrolled to, or the searched words marked. The EPUB twin of
 * Plab_ChapterReaderFragment.
 */
public class Epub_ChapterReaderFragment extends Fragment implements PLAWebView.HighlightListener {

	private static final String TAG = Epub_ChapterReaderFragment.class.getSimpleName();

	/** Id of the first searched word, the scroll target when a search opened the chapter */
	private static final String SEARCH_QUERY_ELEMENT_ID = "plaSearchQuery";

	private String epubBibleIdentifier;
	private String chapterXhtmlPath;
	private int chapterNumber;
	private String selectedVerse;
	private String refTitle;
	/**
	 * Replaced in onCreate by the argument value, which is 0 when the argument is missing.
	 */
	private int webTextSize = 16;
	private String searchQuery;
	private String secondBibleName;
	/**
	 * An empty string means no scroll. loadChapter sets it to a verse key or to the search mark
	 * id, and the page-finished callback reads it.
	 */
	private String verseKeyWordForScroll = "";
	private PLAWebView wView;
	private View bibleReaderView;
	/**
	 * The page's highlight record. It is created in memory when the database has none and gets a
	 * database id on its first save.
	 */
	private EpubHighlight currentPageHighlights;

	// to inform the Activity that secondBible has to be loaded
	private CompareBiblesRequester myCompareBiblesRequester;
	/**
	 * Set in onAttach. onSelectionModeActivated calls it without a null check, so it relies on
	 * onAttach having run first.
	 */
	private SelectionModeActivationListener mSelectionListener;

	/**
	 * @param chapterXhtmlPath absolute path of the chapter page in the unzipped EPUB
	 * @param selectedVerse "0" for none, "5" or "5-9"
	 * @param searchQuery words to mark, or null
	 * @param secondBibleName the Bible's name when this is the second (compared) Bible, else null
	 */
	public static Epub_ChapterReaderFragment newInstance(String epubBibleIdentifier, String chapterXhtmlPath, int chapterNumber,
			String selectedVerse, String refTitle, int webTextSize, String searchQuery, String secondBibleName) {
		// The values go in the arguments bundle so that a fragment recreated by the system reads
		// them again in onCreate.
		final Epub_ChapterReaderFragment myFragment = new Epub_ChapterReaderFragment();
		Bundle bundle = new Bundle();
		bundle.putString("epubBibleIdentifier", epubBibleIdentifier);
		bundle.putString("chapterXhtmlPath", chapterXhtmlPath);
		bundle.putInt("chapterNumber", chapterNumber);
		bundle.putString("selectedVerse", selectedVerse);
		bundle.putString("refTitle", refTitle);
		bundle.putInt("webTextSize", webTextSize);
		bundle.putString("searchQuery", searchQuery);
		bundle.putString("secondBibleName", secondBibleName);
		myFragment.setArguments(bundle);
		return myFragment;
	}

	public void setCompareBiblesRequester(Fragment fragment) {
		try {
			myCompareBiblesRequester = (CompareBiblesRequester) fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(fragment.toString() + " must implement CompareBiblesRequester");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement the interface fails here, at attach time, with a
		// message naming it.
		try {
			mSelectionListener = (SelectionModeActivationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SelectionModeActivationListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		epubBibleIdentifier = getArguments().getString("epubBibleIdentifier");
		chapterXhtmlPath = getArguments().getString("chapterXhtmlPath");
		chapterNumber = getArguments().getInt("chapterNumber");
		selectedVerse = getArguments().getString("selectedVerse");
		refTitle = getArguments().getString("refTitle");
		webTextSize = getArguments().getInt("webTextSize");
		searchQuery = getArguments().getString("searchQuery");
		secondBibleName = getArguments().getString("secondBibleName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bibleReaderView = inflater.inflate(R.layout.reader_book_html_content_layout, container, false);
		return bibleReaderView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The view must know this fragment before any page loads, because highlight and selection
		// reports from the page are routed to it as HighlightListener.
		wView = (PLAWebView) bibleReaderView.findViewById(R.id.WebViewChapterText);
		wView.setContainerFragment(Epub_ChapterReaderFragment.this);
		// The host must be an AppCompatActivity, or this cast throws.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		wView.setCurrentActivityToolbar(activity.getSupportActionBar());

		final WebSettings settings = wView.getSettings();
		settings.setDefaultFontSize(webTextSize);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// From API 16 this lets scripts on a file: page reach other file: URLs, such as resources
		// next to the chapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) settings.setAllowFileAccessFromFileURLs(true);

		// The interface is registered before loadChapter so that the page's scripts can call it as
		// soon as they run.
		WebViewJavaInterface plei = new WebViewJavaInterface(getActivity(), wView);
		wView.addJavascriptInterface(plei, plei.getInterfaceName());

		// The second Bible shows its name, and a tap on it asks for another second Bible
		if (secondBibleName != null) {
			TextView secondBibleNameTv = (TextView) bibleReaderView.findViewById(R.id.secondBibleNameTv);
			secondBibleNameTv.setText(secondBibleName);
			secondBibleNameTv.setVisibility(View.VISIBLE);
			secondBibleNameTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (myCompareBiblesRequester != null) myCompareBiblesRequester.loadNewSecondaryBible();
				}
			});
		}

		wView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A web link that starts loading is stopped and handed to an external viewer, so
				// the reader never leaves the chapter.
				if (url.startsWith("http") || url.startsWith("www")) {
					view.stopLoading();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}

			@Override
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
				// After a 300 ms delay, the saved highlights are restored first and then the page
				// scrolls to the verse or search mark, if one is set.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (currentPageHighlights != null) {
							String serializedHighlights = currentPageHighlights.getSerializedHighlights();
							if (serializedHighlights != null && !"".equals(serializedHighlights)) {
								view.loadUrl("javascript:plaepub.selection.restorePersistentHighlights('" + serializedHighlights + "');");
							}
						}
						if (!"".equals(verseKeyWordForScroll)) view.loadUrl("javascript:plaepub.scrollToElement('" + verseKeyWordForScroll + "');");
					}
				}, 300); // 300 ms
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every URL keeps the chapter as the only page. Web links open
				// outside the app and other links do nothing.
				if (url.startsWith("http") || url.startsWith("www")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
				// the chapter stays the only page of this reader
				return true;
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				// The view keeps the current zoom scale for its own use.
				if (wView != null) wView.setmCurrentScale(newScale);
			}
		});

		loadChapter();
	}

	/**
	 * Reads the chapter page, highlights the selected verses (or marks the searched words),
	 * inserts the reading scripts after head and shows it with the page as base URL.
	 */
	private void loadChapter() {
		File chapterFile = new File(chapterXhtmlPath);
		if (!chapterFile.exists()) {
			Toast.makeText(getActivity(), getString(R.string.filenotfound_message) + chapterXhtmlPath, Toast.LENGTH_LONG).show();
			return;
		}
		String html = FileIO.getContents(chapterFile, "utf-8");

		// The verse highlighting always rewrites the body, but its scroll keyword is used only
		// when a verse was chosen; "0" means none.
		BibleIO.VersesSelectionResult versesSelectionResult = BibleIO.highLightSelectedVerses(html, chapterNumber, selectedVerse);
		html = versesSelectionResult.getNewBodyText();
		if (!"0".equals(selectedVerse)) {
			verseKeyWordForScroll = versesSelectionResult.getVerseKeyWordForScroll();
		}
		if (searchQuery != null && !"".equals(searchQuery)) {
			String markedHtml = markSearchQuery(html, searchQuery);
			// A search mark takes over the scroll target only when at least one mark was added,
			// that is when the html changed.
			if (!markedHtml.equals(html)) {
				html = markedHtml;
				verseKeyWordForScroll = SEARCH_QUERY_ELEMENT_ID;
			}
		}

		int themeBgResId = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.theme_bg_color);
		// Finds the opening head tag in any letter case, with or without attributes. For example,
		// "<HEAD lang='en'>" matches and "<header>" does not. Without a head tag, headEnd stays 0
		// and the scripts are inserted before the whole page.
		Matcher headMatcher = Pattern.compile("(?i)<head(\\s[^>]*)?>").matcher(html);
		int headEnd = headMatcher.find() ? headMatcher.end() : 0;
		StringBuilder sb = new StringBuilder();
		sb.append(html.substring(0, headEnd));
		sb.append("\r\n");
		// The dark snippet is used when the theme's background attribute resolves to the platform
		// dark background drawable, and the light one otherwise.
		if (android.R.drawable.screen_background_dark == themeBgResId) {
			sb.append(PLAWebView.javaScriptInsertTextDark);
		} else {
			sb.append(PLAWebView.javaScriptInsertTextLight);
		}
		// the rest of the page, from just after the head tag
		sb.append(html.substring(headEnd));

		String baseUrl = "file://" + chapterXhtmlPath;
		wView.loadDataWithBaseURL(baseUrl, sb.toString(), "text/html", "utf-8", null);

		// The load runs asynchronously and its page-finished callback runs on the main thread
		// after this method returns, so the record is set before the callback reads it.
		currentPageHighlights = DataIO.getEpubHighlight(chapterXhtmlPath);
		if (currentPageHighlights == null) {
			currentPageHighlights = new EpubHighlight(chapterXhtmlPath);
		}
	}

	/**
	 * Marks the searched words (the query without the "*" of the full-text search) in the text of
	 * the body, not inside tags; the first mark gets the id the page scrolls to.
	 */
	private static String markSearchQuery(String html, String query) {
		// The asterisks and quotes of the full-text query are dropped. For example, "*lamb*"
		// becomes "lamb" and "\"good shepherd\"" becomes "good shepherd".
		String words = query.replace("*", "").replace("\"", "").trim();
		int bodyIndex = html.indexOf("<body");
		if ("".equals(words) || bodyIndex < 0) {
			return html;
		}
		// The lookbehind anchors each match just after a tag, and group 1 spans text without '<',
		// so words inside tags are never matched. Because the next match again needs a '>' before
		// it, only the first occurrence in each text run is marked. Pattern.quote makes the words
		// literal, and the match ignores case.
		Matcher m = Pattern.compile("(?i)(?<=>)([^<]*?)(" + Pattern.quote(words) + ")").matcher(html);
		StringBuffer sb = new StringBuffer();
		int count = 0;
		while (m.find()) {
			// A match before the body tag, such as one in the title, is copied back unchanged so
			// that appendReplacement keeps the output in order.
			if (m.start() < bodyIndex) {
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
				continue;
			}
			String id = count == 0 ? " id=\"" + SEARCH_QUERY_ELEMENT_ID + "\"" : "";
			// quoteReplacement keeps any '$' or '\' in the page text from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "<span" + id + " class=\"highlightVerse\">" + m.group(2) + "</span>"));
			count++;
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Override
	public EpubHighlight updateHightLightRecordForCurrentPage(String serializedHighligths) {
		// Returns null when there is no record or no string; otherwise it returns the same record
		// after saving it.
		if (currentPageHighlights != null && serializedHighligths != null) {
			currentPageHighlights.setSerializedHighlights(serializedHighligths);
			// The book path and identifier are filled in only on the record's first save, when it
			// has no path yet.
			if (currentPageHighlights.getEpubFilePath() == null) {
				currentPageHighlights.setEpubFilePath(LoadHelper.getHighlightedEpubBookPath(chapterXhtmlPath));
				currentPageHighlights.setEpubFileId(epubBibleIdentifier);
			}
			if (currentPageHighlights.getId() < 0) {
				// A record without an id is inserted, and the returned row id, narrowed to int,
				// becomes its id. Later calls update that row.
				int newId = (int) DataIO.addEpubHighlight(currentPageHighlights);
				currentPageHighlights.setId(newId);
			} else {
				DataIO.updateEpubHighlight(currentPageHighlights);
			}
			return currentPageHighlights;
		}
		return null;
	}

	@Override
	public EpubHighlight onNoteEditionRequested() {
		return currentPageHighlights;
	}

	@Override
	public EpubHighlight onNoteEdited(String rangyId, EpubNote note) {
		// A note that has no page record id yet takes the id of the current page record.
		if (note.getGlobalHighlightId() < 0 && currentPageHighlights != null) {
			note.setGlobalHighlightId(currentPageHighlights.getId());
		}
		int globalHighlightId = note.getGlobalHighlightId();
		int rangyHightlightId = note.getRangyHighlightId();
		// A note is stored only under a saved page record. It updates the stored note found by its
		// record and rangy ids, and otherwise it is added as new.
		if (globalHighlightId > 0) {
			if (rangyHightlightId > 0 && DataIO.getEpubNote(globalHighlightId, rangyHightlightId) != null) {
				DataIO.updateEpubNote(note);
			} else {
				DataIO.addEpubNote(note);
			}
		}
		return currentPageHighlights;
	}

	@Override
	public void onSelectionModeActivated(boolean isActivated) {
		// Passes the change on to the host activity.
		mSelectionListener.onSelectionModeActivated(isActivated);
	}
}
