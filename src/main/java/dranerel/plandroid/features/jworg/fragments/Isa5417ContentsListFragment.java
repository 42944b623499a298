/*
 * Shows a fixed menu of content sections in a list and reports the tapped row to the hosting
 * activity. The static loadContentItemsList builds eight menu entries once, from string resources,
 * into a class-wide list that every instance reuses until it is emptied or
 * PlandroidApp.reloadFeeds is set. onAttach binds the activity as the selection listener and
 * onCreateView inflates the layout. onActivityCreated, which runs after both, wires the list view
 * to an adapter over the shared entries and to the click listener that forwards each selection.
 */
package dranerel.plandroid.features.jworg.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.jworg.JwOrgContentItem;
import dranerel.plandroid.features.jworg.adapters.JwOrgContentsAdapter;

public class Isa5417ContentsListFragment extends Fragment {
    private View fragmentView;
    ListView myContentItemsSelectorView;
    int currentSelectedIndex = 0;
    JwOrgContentItem selectedContent = null;
    /**
     * Shared by all instances for the life of the process, so the titles stay in whatever locale
     * the context had when the list was last rebuilt.
     */
    private  static ArrayList<JwOrgContentItem> contentItemsList;

    JwOrgContentsAdapter localContentsAdapter;

    OnIsa5417ContentItemSelectedListener mListener;

    public static Isa5417ContentsListFragment newInstance(){
        return new Isa5417ContentsListFragment();
    }

    /**
     * Rebuilds the list only when it is null, empty or a reload is flagged; otherwise it returns
     * the same cached object. Each entry gets a localized title, a null second argument, a section
     * key and a drawable, in this order: row 0 is "website", row 1 "latest", row 2 "bible",
     * through row 7 "dramatic-bible-readings".
     */
    public static ArrayList<JwOrgContentItem> loadContentItemsList(Context context) {
        if (contentItemsList == null || contentItemsList.size()<=0 || PlandroidApp.reloadFeeds) {
            contentItemsList = new ArrayList<JwOrgContentItem>();

            String contentsTitle = context.getString(R.string.isa5417_alternative_site);
            contentItemsList.add(new JwOrgContentItem(contentsTitle, null, "website", R.drawable.ic_brochure_item));

            contentsTitle = context.getString(R.string.isa5417_latest_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "latest", R.drawable.ic_brochure_item));

            contentsTitle = context.getString(R.string.feature_bible_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "bible", R.drawable.ic_brochure_item));

            contentsTitle = context.getString(R.string.isa5417_brochures_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "books", R.drawable.ic_brochure_item));

            contentsTitle = context.getString(R.string.isa5417_workbooks_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "workbooks", R.drawable.ic_brochure_item));

            contentsTitle = context.getString(R.string.jworg_music_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "music", R.drawable.ic_brochure_item));

            contentsTitle = context.getString(R.string.jworg_dramas_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "dramas", R.drawable.ic_brochure_item));

            contentsTitle = context.getString(R.string.jworg_dramaticreading_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "dramatic-bible-readings", R.drawable.ic_brochure_item));
        }
        return contentItemsList;
    }

    public interface OnIsa5417ContentItemSelectedListener {
        void onIsa5417ContentItemSelected(int index, JwOrgContentItem selectedItem);
    }

    public Isa5417ContentsListFragment(){
        //Required empty constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the selection interface; otherwise the cast fails and the
            // rethrown ClassCastException, naming the activity, stops the attach.
            mListener = (OnIsa5417ContentItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContentItemSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.list_jw_contents_layout,container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myContentItemsSelectorView = (ListView) fragmentView.findViewById(R.id.BooksListView);
        // fragmentView was set by onCreateView, which the framework calls before this method, so
        // the lookup has a view to search.
        localContentsAdapter = new JwOrgContentsAdapter(getActivity(), R.layout.listrow_book, loadContentItemsList(getActivity()));
        myContentItemsSelectorView.setAdapter(localContentsAdapter);
        myContentItemsSelectorView.setOnItemClickListener(listViewListener);
    }

    private final AdapterView.OnItemClickListener listViewListener =
            new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the tapped row and its adapter item, then passes both to the activity
                    // bound in onAttach; with the entries in build order, the third row gives
                    // index 2 and the "bible" entry.
                    currentSelectedIndex = position;
                    selectedContent = (JwOrgContentItem) parent.getItemAtPosition(position);
                    mListener.onIsa5417ContentItemSelected(position, selectedContent);
                }
            };
}
