/*
 * Shows Bible search hits in a list and opens the reader at the chapter of a tapped hit. Each
 * launch or new search intent runs handleIntent, which reloads the layout, reads the query, query
 * type and book number extras, fetches matches from DataIO and binds them through
 * EpubBibleContentAdapter. The click listener reads matchedContentList, so it always refers to the
 * list from the most recent search.
 */
package dranerel.plandroid.features;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubBibleContent;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.ScriptureReference;

public class SearchResultsActivity extends AppCompatActivity {
	private static final String TAG = SearchResultsActivity.class.getSimpleName();

	ArrayList<EpubBibleContent> matchedContentList;
	EpubBibleContentAdapter		eContentAdpt;
	ListView 					myEpubContentsList;
	
	String						currentQuery;
	String						queryType;
	String						bookNumber;

	/**
	 * Positions map directly into matchedContentList, which is set before this listener is
	 * attached. Book numbers are 1-based, so book 1 maps to index 0 of the full book list. The
	 * chapter number arrives as a string and is parsed. With no current Bible loaded, a tap does
	 * nothing.
	 */
	final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			EpubBibleContent matchedContent = matchedContentList.get(position);

			if (BibleIO.getCurrentBible() != null) {
				BibleBook bBook = BibleIO.getCurrentBible().getBibleBooksList("all").get(matchedContent.getBookNumber() - 1);
				ScriptureReference scripRef = new ScriptureReference(matchedContent.getBookNumber());
				scripRef.setStartChapter(Integer.parseInt(matchedContent.getChapterNumber()));
				scripRef.setIsFullChapterReference(true);

				Intent i = new Intent(SearchResultsActivity.this, NewBibleReaderActivity.class);
				i.putExtra("bibleBook", bBook);
				i.putExtra("scripRef", scripRef);
				i.putExtra("callingQuery", currentQuery);
				SearchResultsActivity.this.startActivity(i);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		handleIntent(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// The layout is set again on each intent, so a new search replaces the previous list view.
		setContentView(R.layout.list_search_results_layout);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			currentQuery =  intent.getStringExtra(SearchManager.QUERY);
			queryType = intent.getStringExtra("queryType");
			// bookNumber is null when the intent carries no such extra, as with global searches.
			bookNumber = intent.getStringExtra("bookNumber");
			PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "query = " + currentQuery);
			matchedContentList = DataIO.getMatchingEpubContent(currentQuery, queryType, bookNumber);
			eContentAdpt = new EpubBibleContentAdapter(SearchResultsActivity.this, R.layout.list_biblesearch_results_row, matchedContentList, currentQuery);
			myEpubContentsList = findViewById(R.id.BooksListView);

			// A null result leaves the list empty and without a click listener.
			if ( matchedContentList == null ) {
				myEpubContentsList.setAdapter(null);
			} else {
				myEpubContentsList.setAdapter(eContentAdpt);
				myEpubContentsList.setOnItemClickListener(listener);
			}
		}
	}
}
