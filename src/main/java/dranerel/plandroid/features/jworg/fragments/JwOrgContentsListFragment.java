/*
 * Shows the main menu of content sections in a list and hands the tapped row to the hosting
 * activity. loadContentItemsList builds thirteen entries from string resources into a static list
 * owned by this class, which every instance reuses until it is emptied or PlandroidApp.reloadFeeds
 * is set. onAttach binds the activity as the OnJwOrgContentItemSelectedListener, and onCreateView
 * inflates the contents layout. onActivityCreated then connects the list view to an adapter over
 * the cached entries and to the click listener.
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

public class JwOrgContentsListFragment extends Fragment {
    private View fragmentView;
    ListView myContentItemsSelectorView;
    int currentSelectedIndex = 0;
    JwOrgContentItem selectedContent = null;
    /**
     * Static, so it outlives each fragment; the titles stay in the locale that was current at the
     * last rebuild.
     */
    private  static ArrayList<JwOrgContentItem> contentItemsList;

    JwOrgContentsAdapter localContentsAdapter;

    OnJwOrgContentItemSelectedListener mListener;

    public static JwOrgContentsListFragment newInstance(){
        return new JwOrgContentsListFragment();
    }

    /**
     * Returns the cached list unless it is null, empty or a reload is flagged. Entries keep this
     * order, so index 0 is "website", 2 "magazines", 10 "rss" and 12 "tv". The "rss" and "wol"
     * entries use their own icons and the rest share one. The first title comes from the
     * jworg_main_url string rather than a title string.
     */
    public static ArrayList<JwOrgContentItem> loadContentItemsList(Context context) {
        if (contentItemsList == null || contentItemsList.size()<=0 || PlandroidApp.reloadFeeds) {
            contentItemsList = new ArrayList<JwOrgContentItem>();

            String contentsTitle = context.getString(R.string.jworg_main_url);
            contentItemsList.add(new JwOrgContentItem(contentsTitle, null, "website", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.feature_bible_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "bible", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.jworg_magazines_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "magazines", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.jworg_books_brochures_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "books", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.jworg_workbooks_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "workbooks", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.jworg_kms_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "kms", R.drawable.ic_feature_jworg));
            
            contentsTitle = context.getString(R.string.jworg_music_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "music", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.jworg_dramas_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "dramas", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.jworg_dramaticreading_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "dramatic-bible-readings", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.jworg_videos_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "videos", R.drawable.ic_feature_jworg));

            contentsTitle = context.getString(R.string.main_rssfeeds_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "rss", R.drawable.ic_rss_feed));

            contentsTitle = context.getString(R.string.jworg_wol_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "wol", R.drawable.ic_wol));

            contentsTitle = context.getString(R.string.jworg_tv_title);
            contentItemsList.add(new JwOrgContentItem(contentsTitle,null, "tv", R.drawable.ic_feature_jworg));
        }
        return contentItemsList;
    }

    public interface OnJwOrgContentItemSelectedListener {
        void onJwOrgContentItemSelected(int index, JwOrgContentItem selectedItem);
    }

    public JwOrgContentsListFragment(){
        //Required empty constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails with a ClassCastException naming the activity if it does not
            // implement the listener.
            mListener = (OnJwOrgContentItemSelectedListener) activity;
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
        // The view comes from onCreateView, which runs first; BooksListView is the list inside
        // list_jw_contents_layout.
        myContentItemsSelectorView = (ListView) fragmentView.findViewById(R.id.BooksListView);
        localContentsAdapter = new JwOrgContentsAdapter(getActivity(), R.layout.listrow_book, loadContentItemsList(getActivity()));
        myContentItemsSelectorView.setAdapter(localContentsAdapter);
        myContentItemsSelectorView.setOnItemClickListener(listViewListener);
    }

    private final AdapterView.OnItemClickListener listViewListener =
            new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Records the row and its item, then reports both to the activity; in build
                    // order, tapping the eleventh row gives index 10 and the "rss" entry.
                    currentSelectedIndex = position;
                    selectedContent = (JwOrgContentItem) parent.getItemAtPosition(position);
                    mListener.onJwOrgContentItemSelected(position, selectedContent);
                }
            };
}
