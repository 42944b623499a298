/*
 * Shows a list of PublicationItem given to newInstance and reports a tapped item to the host
 * activity. The list travels in the arguments Bundle under "pubsList" and is read back in
 * onCreate. onCreateView finds the ListView, and onActivityCreated then builds the adapter and
 * wires the click listener, so it depends on onCreateView having run first. The host must
 * implement OnPubSelectedListener, which onAttach checks by casting.
 */
package dranerel.plandroid.features.pubs.pubselectors.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;
import dranerel.plandroid.features.pubs.pubselectors.adapters.PublicationsAdapter;

/**
 * A fragment representing the preliminary publications list items.
 * Activities containing this fragment MUST implement the
 * {@link OnPubSelectedListener} interface.
 */
public class MainPubSelectorFragment extends Fragment
{

    /**
     *
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MainPubSelectorFragment()
    {
    }

    /**
     * Set in onAttach and called only from the click listener below.
     */
    OnPubSelectedListener mListener;
    ArrayList<PublicationItem> pubsList;
    PublicationsAdapter pubAdpt;
    ListView myPublicationsList;

    public static MainPubSelectorFragment newInstance(ArrayList<PublicationItem> argPubsList) {
            MainPubSelectorFragment fragment = new MainPubSelectorFragment();
            Bundle args = new Bundle();
            // Keeping the list in the arguments lets the fragment manager rebuild the fragment
            // with the same list; putParcelableArrayList requires the elements to be Parcelable.
            args.putParcelableArrayList("pubsList",argPubsList);
            fragment.setArguments(args);
            return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pubAdpt = new PublicationsAdapter(getActivity(), R.layout.listrow_pub, pubsList);
        // With a null list, no adapter and no click listener are set, so the listener can never
        // run against an empty adapter.
        if(pubsList == null) {
            myPublicationsList.setAdapter(null);

        } else {
            myPublicationsList.setAdapter(pubAdpt);
            myPublicationsList.setOnItemClickListener(listener);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's name, so a host lacking the interface
            // fails when attached rather than on the first tap.
            mListener = (OnPubSelectedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnPubSelectedListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been created through newInstance; without an arguments
        // Bundle, getArguments returns null and this line throws.
        pubsList = getArguments().getParcelableArrayList("pubsList");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pubs_layout, container,false);
        myPublicationsList = (ListView) view.findViewById(R.id.publicationsListView);
        return view;
    }

    final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The same position is used to look up the item and is passed on unchanged, so it
            // indexes both pubsList and the shown rows.
            mListener.onPubSelected(pubAdpt.getItem(position),position);
        }
    };

    /**
     * Interface for handling the publication Items selection
     */
    public interface OnPubSelectedListener {
        /**
         * Publication selected
         * @param selectedPub selected publication item
         * @param pos the position
         */
        void onPubSelected(PublicationItem selectedPub, int pos);
    }

}
