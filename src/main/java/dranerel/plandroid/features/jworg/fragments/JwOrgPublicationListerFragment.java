/*
 * Shows the publications of one type in a list, plus a spinner for choosing among the type's
 * result pages, and reports user actions to the host activity. onCreate reads the URL, type, title
 * and page number from the arguments and may restore earlier lists from saved state.
 * onActivityCreated then either draws those lists at once or starts a headless HtmlLoaderFragment,
 * whose onPostExecute callback fills pubsList and pagesList and draws them. Download button clicks
 * and page changes are passed to the activity through the three listener interfaces, which
 * onAttach requires the activity to implement.
 */
package dranerel.plandroid.features.jworg.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.asyncDownloaders.HtmlLoaderFragment;
import dranerel.plandroid.asyncDownloaders.JwOrgHtmlAsyncTaskResult;
import dranerel.plandroid.features.jworg.JwOrgPage;
import dranerel.plandroid.features.jworg.JwOrgPublication;
import dranerel.plandroid.features.jworg.adapters.JwOrgContentsAdapter;
import dranerel.plandroid.features.jworg.adapters.JwOrgPagesAdapter;
import dranerel.plandroid.features.jworg.adapters.JwOrgPublicationsAdapter;

/**
 * Acts as the callback target of the loader fragment, of the publications adapter's buttons and of
 * the pages spinner, so every outside event ends up in one of its overrides.
 */
public class JwOrgPublicationListerFragment extends Fragment implements HtmlLoaderFragment.TaskCallbacks , JwOrgPublicationsAdapter.OnPublicationButtonClickedListener, AdapterView.OnItemSelectedListener{

    private static final String TAG = JwOrgPublicationListerFragment.class.getSimpleName();

    /**
     * URL of the page being shown. It starts from the arguments, may be replaced by the saved
     * value, and changes when the user picks another page in the spinner.
     */
    private String url = null;
    private String pubType = null;
    private String pubTypeTitle = null;
    JwOrgPublicationsAdapter localPubsAdapter;
    JwOrgContentsAdapter localContentsAdapter;
    private OnDownloadRequestListener downloadRequestListener;
    private OnPubsListLoadedListener pubsListLoadedListener;
    private OnSelectedPageChangeListener selectedPageChangeListener;
    /**
     * Each instance keeps its own pair of lists. onCreate clears them or restores them.
     */
    private ArrayList<JwOrgPublication> pubsList = null;
    private ArrayList<JwOrgPage> pagesList = null;
    private View fragmentView;
    int currentSelectedIndex=0;
    JwOrgPublication selectedPub=null;
    /**
     * Set from the arguments in onCreate, where Bundle.getInt gives 0 if the key is missing. It is
     * used only to find which spinner entry to preselect.
     */
    private Integer pageNumber=1;

    public static JwOrgPublicationListerFragment newInstance(String url, String pubType, String pubTypeTitle, int pageNumber) {
        JwOrgPublicationListerFragment fragment = new JwOrgPublicationListerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("pubTypeTitle", pubTypeTitle);
        args.putString("pubType", pubType);
        args.putInt("pageNumber",pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    // Required empty public constructor
    public JwOrgPublicationListerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieving the currently selected pub type url.
        url = getArguments().getString("url");
        pubType = getArguments().getString("pubType");
        pubTypeTitle = getArguments().getString("pubTypeTitle");
        pageNumber=getArguments().getInt("pageNumber");

        // Both lists start as null, so a fresh fragment always goes through the loader; only a
        // matching saved state makes them non-null.
        pubsList = null;
        pagesList=null;
        if (savedInstanceState != null) {

            String savedType = savedInstanceState.getString("pubType");

            // pubType comes from the arguments and must not be null here. The saved URL is
            // restored together with the lists, so a page the user picked in the spinner survives
            // recreation. A different saved type leaves the lists null and forces a new download.
            if (pubType.equals(savedType)) {
                // If and only if the types coincide (old pubType and lastPubType) we restore the contents list.
                url = savedInstanceState.getString("url");
                pubsList = savedInstanceState.getParcelableArrayList("pubsList");
                pagesList= savedInstanceState.getParcelableArrayList("pagesList");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.list_jworg_pubs_layout, container, false);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // All three casts must succeed; a failing cast is rethrown with a message naming the
            // interfaces the activity lacks.
            downloadRequestListener = (OnDownloadRequestListener) activity;
            pubsListLoadedListener = (OnPubsListLoadedListener) activity;
            selectedPageChangeListener=(OnSelectedPageChangeListener) activity;
        }
        catch (ClassCastException ccEx) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDownloadRequestListener, OnPubsListLoadedListener"
                    + " and OnSelectedPageChangeListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

                // Initializing the auxiliary loader fragment once the parent activity exists.
                startLoaderFragment(url, getActivity());
    }


    /**
     * Shows the already loaded list if there is one; otherwise (re)starts the auxiliary
     * loader fragment for the given URL. Called from onActivityCreated.
     */
    private void startLoaderFragment(String newUrl, FragmentActivity activity)
    {
        // A non-null pubsList means the data came from saved state, so no download is needed; the
        // activity is still told the list is loaded, the same as after a download.
        if (pubsList!=null)
        {
            drawPubsList(pubType, pubTypeTitle);
            pubsListLoadedListener.onPubsListLoaded();

        }
        else{
            FragmentManager mainFragMan = activity.getSupportFragmentManager();
            // The loader is looked up by a fixed tag in the activity's fragment manager. An
            // existing one is removed and a new one added in a single transaction, so only the
            // loader for newUrl stays registered under that tag and it reports back to this
            // fragment.
            HtmlLoaderFragment asyncTaskFragment = (HtmlLoaderFragment) mainFragMan.findFragmentByTag("HtmlLoaderFragmentTag");

            if (asyncTaskFragment == null) {
                HtmlLoaderFragment newFragment = HtmlLoaderFragment.newInstance(newUrl);
                newFragment.setParentFragment(this);
                mainFragMan.beginTransaction().add(newFragment, "HtmlLoaderFragmentTag").commit();
            } else {
                HtmlLoaderFragment newFragment = HtmlLoaderFragment.newInstance(newUrl);
                newFragment.setParentFragment(this);
                mainFragMan.beginTransaction().remove(asyncTaskFragment).add(newFragment, "HtmlLoaderFragmentTag").commit();
            }
        }
    }

    /**
     * Fills the publications list and the pages spinner.
     * */
    private void drawPubsList(String pubType, String pubTypeTitle)
    {
        // We'll change the ListView only if the publications list is NOT empty.
        if( pubsList != null && getActivity() != null) {

            ListView listV = (ListView) fragmentView.findViewById(R.id.pubIssuesListView);
            listV.setItemsCanFocus(true);

            // The adapter receives this fragment as its button listener, so a click arrives in
            // onPublicationButtonClicked with an index into pubsList.
            localPubsAdapter = new JwOrgPublicationsAdapter(this.getActivity(), R.layout.jworg_pub_webitem, pubsList, this);

            TextView tvLabel = (TextView) fragmentView.findViewById(R.id.jwOrgPubsTitle);
            tvLabel.setText(pubTypeTitle);
            TextView tvDescription = (TextView) fragmentView.findViewById(R.id.jwOrgPubsDescription);
            tvDescription.setText(Html.fromHtml(pubTypeTitle, null, null));

            // Setting the adapter to the ListView
            if (pubsList == null) {
                //With this instruction, the list will be empty.
                listV.setAdapter(null);
            } else {
                listV.setAdapter(localPubsAdapter);
            }
        }
            // The spinner is shown only when the activity exists and a pages list was loaded;
            // otherwise it is hidden with GONE and takes no space.
            Spinner spinner = (Spinner) fragmentView.findViewById(R.id.jwOrgPagesList);

            if (getActivity() != null && pagesList!=null)
            {
                spinner.setVisibility(View.VISIBLE);
                JwOrgPagesAdapter pagesAdapter = new JwOrgPagesAdapter(getActivity(), R.layout.spinner_item, pagesList);

                pagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinner.setAdapter(pagesAdapter);
                // The listener is attached after the adapter and selection are set, and it is what
                // turns a later user pick into a page change.
                spinner.setSelection(getPagePositionOnList(pageNumber));
                spinner.setOnItemSelectedListener(this);
            }else{
                spinner.setVisibility(View.GONE);
            }
    }

    /**
     * Returns the spinner index whose page number equals page, or 0 when there is no match, no
     * list or only one page. For pages numbered "1", "2", "3" and page 2, the loop stops at index
     * 1.
     */
    private int getPagePositionOnList(int page)
    {
        int retorno = 0;

        if(pagesList != null && pagesList.size() > 1)
        {
            for (int i=0; i<pagesList.size(); i++)
            {
                int numberCurrPage=-1;
                JwOrgPage currentPage = pagesList.get(i);
                try{
                    // A page number that is not numeric stays -1 and so does not match any
                    // positive page number.
                    numberCurrPage= Integer.parseInt(currentPage.getNumber());
                }catch(NumberFormatException NFEx)
                {}
                if (page == numberCurrPage)
                {
                    retorno = i;
                    break;
                }
            }
        }
        return retorno;
    }


    @Override
    public void onPreExecute(String url)
    {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /** Called by the publications adapter when a download button of a pub is clicked. */
    @Override
    public void onPublicationButtonClicked(String downloadType, int pubIndex)
    {
        // pubIndex must be a valid position in pubsList, which must already be loaded.
        JwOrgPublication publication = pubsList.get(pubIndex);
        downloadRequestListener.onDownloadRequest(downloadType, publication);
    }

    public interface OnDownloadRequestListener {
        void onDownloadRequest(String downloadType, JwOrgPublication pub);
    }

    public interface OnPubsListLoadedListener {
        void onPubsListLoaded();
    }

    public interface OnSelectedPageChangeListener{
        void onSelectedPageChange (JwOrgPage page);
    }

    @Override
    public void onPostExecute(JwOrgHtmlAsyncTaskResult result) {


        // A null result leaves the lists and views as they were.
        if (result!=null)
        {
            pubsList = result.getListOfPubs();
            pagesList= result.getListOfPages();

            drawPubsList(pubType, pubTypeTitle);
        }
        // Runs whether or not the result is null, so the activity always learns the load has
        // ended.
        pubsListLoadedListener.onPubsListLoaded();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("url", url);
        savedInstanceState.putString("pubType", pubType);
        // The type is saved next to the lists so onCreate can restore them only for the same
        // publication type.
        savedInstanceState.putParcelableArrayList("pubsList", pubsList);
        savedInstanceState.putParcelableArrayList("pagesList",pagesList);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        JwOrgPage selectedPage=pagesList.get(position);
        // Only a page whose URL differs from the current one updates url and notifies the
        // activity; choosing the page already shown does nothing. url must be non-null here.
        if (!url.equals(selectedPage.getUrl()))
        {
            url= selectedPage.getUrl();
            selectedPageChangeListener.onSelectedPageChange(selectedPage);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onProgressUpdate(Integer... values) {

    }
}
