/*
 * Handles search submissions from a SearchView hosted in one of three Bible activities. The host
 * activity is both the launch context and the callback target, so it must implement
 * BibleSearchCallbacks. On submit, the class of the host picks the route: a local search in the
 * reader, a book-scoped search from the chapters grid, or a global search from the scripture
 * selector. The last two open SearchResultsActivity only when the default EPUB Bible is already
 * searchable.
 */
package dranerel.plandroid.features.bible;

import android.app.SearchManager;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.SearchResultsActivity;
import dranerel.plandroid.features.bible.activities.ChaptersGridActivity;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;

public class BibleSearchQueryTextListener implements SearchView.OnQueryTextListener {
    private final AppCompatActivity frmAct;
    private BibleSearchCallbacks mListener;

    /**
     * -1 means no book is selected, and getCurrentBookNumber then returns null.
     */
    private int bookNumber = -1;

    public interface BibleSearchCallbacks {
        void performLocalSearch(String query);

        void showSearchCanceledToast(String additionalMessage);

    }

    public BibleSearchQueryTextListener(AppCompatActivity appCompatActiv) {
        this.frmAct = appCompatActiv;
        // The cast fails at construction time rather than at the first submit, with a message that
        // names the host activity.
        try {
            mListener = (BibleSearchCallbacks) appCompatActiv;
        } catch (ClassCastException e) {
            throw new ClassCastException(appCompatActiv.toString() + " must implement BibleSearchQueryTextListener");
        }
    }

    public String getCurrentBookNumber() {
        if (bookNumber >= 0) {
            return String.valueOf(bookNumber);
        } else {
            return null;
        }
    }

    public void setCurrentBookNumber(int currentBookNumber) {
        this.bookNumber = currentBookNumber;
    }

    public boolean onQueryTextChange(String newText) {
        // Returning false lets the SearchView handle text changes itself.
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        // Hosts are matched by simple class name, so a subclass of these activities matches none
        // of the branches.
        if (NewBibleReaderActivity.class.getSimpleName().equals(frmAct.getClass().getSimpleName())) {
            mListener.performLocalSearch(query);
        } else if (ChaptersGridActivity.class.getSimpleName().equals(frmAct.getClass().getSimpleName())) {
            if (DataIO.isEpubDefaultBibleAlreadySearchable()) {
                final Intent intent = new Intent(frmAct, SearchResultsActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                intent.putExtra("queryType", "book");
                // The book number goes along as a string, or as null when none was set.
                intent.putExtra("bookNumber", this.getCurrentBookNumber());
                frmAct.startActivity(intent);
            } else {
                mListener.showSearchCanceledToast(frmAct.getString(R.string.bible_search_capabilities_disabled_message));
            }
        } else if (ScriptureSelectorActivity.class.getSimpleName().equals(frmAct.getClass().getSimpleName())) {
            if (DataIO.isEpubDefaultBibleAlreadySearchable()) {
                final Intent intent = new Intent(frmAct, SearchResultsActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                intent.putExtra("queryType", "global");
                frmAct.startActivity(intent);
            } else {
                mListener.showSearchCanceledToast(frmAct.getString(R.string.bible_search_capabilities_disabled_message));
            }
        }
        // Returns true even when no branch matched, so the SearchView never runs its default
        // submit action.
        return true;
    }
}
