/*
 * Loads and shows one page of publications of a given type, and routes each publication's download
 * buttons back to the hosting activity. newInstance packs the url, type, title and page number
 * into the arguments, which onCreate reads back, restoring a saved list when the saved type
 * matches. Once the activity exists, the fragment either draws the saved list at once or starts a
 * headless loader fragment for the url, whose result arrives through onPostExecute to be stored
 * and drawn. Either way the activity is told through OnPubsListLoadedListener, and adapter button
 * clicks become OnDownloadRequestListener calls carrying the chosen publication.
 */
package dranerel.plandroid.features.jworg.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.asyncDownloaders.Isa5417HtmlAsyncTaskResult;
import dranerel.plandroid.asyncDownloaders.Isa5417HtmlLoaderFragment;
import dranerel.plandroid.features.jworg.Isa5417Publication;
import dranerel.plandroid.features.jworg.JwOrgPublication;
import dranerel.plandroid.features.jworg.adapters.Isa5417PublicationsAdapter;
import dranerel.plandroid.features.jworg.adapters.JwOrgContentsAdapter;

public class Isa5417PublicationListerFragment extends Fragment implements
        Isa5417HtmlLoaderFragment.TaskCallbacks, Isa5417PublicationsAdapter.OnPublicationButtonClickedListener {

    private static final String TAG = Isa5417PublicationListerFragment.class.getSimpleName();

    private View fragmentView;
    Isa5417PublicationsAdapter localPubsAdapter;
    JwOrgContentsAdapter localContentsAdapter;
    int currentSelectedIndex = 0;
    JwOrgPublication selectedPub = null;
    private Integer pageNumber = 1;

    private String url;
    private String pubType;
    private String pubTypeTitle;
    /**
     * Each instance keeps its own list. onCreate clears it or restores it.
     */
    private ArrayList<Isa5417Publication> pubsList;

    /**
     * Both listeners are the hosting activity, bound in onAttach.
     */
    private Isa5417PublicationListerFragment.OnDownloadRequestListener downloadRequestListener;
    private Isa5417PublicationListerFragment.OnPubsListLoadedListener pubsListLoadedListener;

    public interface OnDownloadRequestListener {
        void onDownloadRequest(String format, Isa5417Publication selectedWebItem);
    }

    public interface OnPubsListLoadedListener {
        void onPubsListLoaded();
    }

    public static Isa5417PublicationListerFragment newInstance(String url, String pubType,
                                                                String pubTypeTitle, int pageNumber){
        Isa5417PublicationListerFragment fragment = new Isa5417PublicationListerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("pubTypeTitle", pubTypeTitle);
        bundle.putString("pubType", pubType);
        bundle.putInt("pageNumber", pageNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    public Isa5417PublicationListerFragment(){
        // Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance and are kept by the framework across recreation, so
        // these fields are filled on every creation, including pageNumber, which is not written to
        // the saved state.
        url = getArguments().getString("url");
        pubType = getArguments().getString("pubType");
        pubTypeTitle = getArguments().getString("pubTypeTitle");
        pageNumber = getArguments().getInt("pageNumber");

        // Reset first so that a list is reused only when the saved state below supplies one for
        // the same publication type.
        pubsList  = null;
        // Check for already stored data
        if (savedInstanceState != null) {
            String stored = savedInstanceState.getString("pubType");
            // Restores only when the saved type equals the argument type: a saved "books" against
            // an argument "books" brings back the earlier url and list, while any other value
            // leaves the list null and leads to a fresh load.
            if (pubType.equals(stored)) {
                url = savedInstanceState.getString("url");
                pubsList = savedInstanceState.getParcelableArrayList("pubsList");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.list_isa5417_pubs_layout,container, false);
        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            downloadRequestListener = (Isa5417PublicationListerFragment.OnDownloadRequestListener) activity;
            // Both casts must succeed; if the activity implements only one of the interfaces, the
            // catch rethrows and the attach fails.
            pubsListLoadedListener = (Isa5417PublicationListerFragment.OnPubsListLoadedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDownloadRequestListener, OnPubsListLoadedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so fragmentView exists when drawPubsList needs it.
        startLoaderFragment(url, getActivity());
    }

    private void startLoaderFragment(String myUrl, FragmentActivity activity){
        // A restored list is drawn immediately and the host is notified without any new load.
        if( pubsList != null) {
            drawPubsList(pubType, pubTypeTitle);
            pubsListLoadedListener.onPubsListLoaded();
        } else {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The loader is looked up by this fixed tag in the activity's fragment manager, so
            // every lister fragment that uses it shares the same slot.
            String fragmentTag ="Isa5417HtmlLoaderFragmentTag";

            Isa5417HtmlLoaderFragment loaderFragment = (Isa5417HtmlLoaderFragment)
                    fm.findFragmentByTag(fragmentTag);
            if (loaderFragment == null) {
                Isa5417HtmlLoaderFragment newLoaderFragment = Isa5417HtmlLoaderFragment.newInstance(myUrl);
                newLoaderFragment.setParentFragment(this);
                fm.beginTransaction().add(newLoaderFragment, fragmentTag).commit();
            } else {
                // An existing loader under the tag is removed and a new one for this url, with
                // this fragment as its parent, is added in the same transaction, so the tag always
                // points at the newest request.
                Isa5417HtmlLoaderFragment newLoaderFragment = Isa5417HtmlLoaderFragment.newInstance(myUrl);
                newLoaderFragment.setParentFragment(this);
                fm.beginTransaction().remove(loaderFragment).add(newLoaderFragment, fragmentTag).commit();
            }
        }
    }

    private void drawPubsList(String pubType, String pubTypeTitle){
        if (pubsList != null) {

            ListView pubsListView = (ListView) fragmentView.findViewById(R.id.pubIssuesListView);
            pubsListView.setItemsCanFocus(true);
            // Passing this as the button listener lets row buttons call back into
            // onPublicationButtonClicked with their position.
            localPubsAdapter = new Isa5417PublicationsAdapter(getActivity(), R.layout.isa5417_pub_webitem,
                    pubsList, this);

            TextView pubTypeText = (TextView) fragmentView.findViewById(R.id.jwOrgPubsTitle);
            pubTypeText.setText(pubTypeTitle);
            pubTypeText = (TextView) fragmentView.findViewById(R.id.jwOrgPubsDescription);
            // The same title text fills both the plain title view and the description, the latter
            // parsed as HTML.
            pubTypeText.setText(Html.fromHtml(pubTypeTitle,null, null));
            if (pubsList == null) {
                pubsListView.setAdapter(null);
            } else {
                pubsListView.setAdapter(localPubsAdapter);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onPreExecute(String url) {

    }

    @Override
    public void onProgressUpdate(Integer... percent) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPostExecute(Isa5417HtmlAsyncTaskResult result) {
        if (result != null) {
            // A null result leaves the list and view as they were; a result whose list is null
            // draws nothing, since drawPubsList checks for it.
            pubsList = result.getListOfPubs();
            drawPubsList(pubType, pubTypeTitle);
        }
        // The host is notified even when result is null.
        pubsListLoadedListener.onPubsListLoaded();
    }

    @Override
    public void onPublicationButtonClicked(String format, int position) {
        // position indexes the same pubsList that was handed to the adapter, so it maps directly
        // to the clicked row's publication.
        Isa5417Publication pub = pubsList.get(position);
        downloadRequestListener.onDownloadRequest(format, pub);
    }

    // Retain persistant data if any
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The type is saved with the list so that onCreate can check the restored list belongs to
        // the same type.
        outState.putString("url", url);
        outState.putString("pubType", pubType);
        outState.putParcelableArrayList("pubsList", pubsList);
    }

}
