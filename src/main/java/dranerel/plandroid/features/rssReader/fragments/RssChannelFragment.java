/*
 * Receives an RssChannel as a Parcelable in its arguments and reads it back in onCreate.
 * onActivityCreated binds the channel's item list to the ListView through an RssItemsAdapter,
 * gives the adapter the channel type and registers the click handler. The click handler calls the
 * OnRssItemSelectedListener that onAttach takes from the host activity.
 */
package dranerel.plandroid.features.rssReader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.RssChannel;
import dranerel.plandroid.features.rssReader.RssItem;
import dranerel.plandroid.features.rssReader.adapters.RssItemsAdapter;

/**
 * One page of the channels pager: the items of one RSS channel. A tap marks the item and hands it
 * to the host activity.
 */
public class RssChannelFragment extends Fragment {

	View channelView;
	ListView itemsListView;
	RssItemsAdapter itemsAdapter;
	RssChannel channel;
	OnRssItemSelectedListener mListener;

	public RssChannelFragment() {

	}

	public static RssChannelFragment newInstance(RssChannel channel) {
		RssChannelFragment fragment = new RssChannelFragment();
		Bundle args = new Bundle();
		args.putParcelable("channel", channel);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The channel must have been stored by newInstance, because getArguments() is null for a
		// fragment built without arguments.
		channel = getArguments().getParcelable("channel");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		channelView = inflater.inflate(R.layout.list_rssitems_layout, container, false);
		return channelView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		itemsListView = (ListView) channelView.findViewById(R.id.rssItemsListView);
		// A channel whose feed had no items is shown as an empty page.
		if (channel.getRssItemsList() != null) {
			itemsAdapter = new RssItemsAdapter(getActivity(), R.layout.rsschannel_textitem, channel.getRssItemsList());
			// The channel type is passed to the adapter before the adapter is attached to the
			// list.
			itemsAdapter.setChannelType(channel.getChannelType());
			itemsListView.setAdapter(itemsAdapter);
		}

		itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped row in the adapter first. It then passes the item at that same
				// position to the host activity.
				itemsAdapter.setSelectedPosition(position);
				mListener.onRssItemSelected(itemsAdapter.getItem(position));
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the interface. Otherwise the cast fails and is
			// rethrown naming the activity.
			mListener = (OnRssItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRssItemSelectedListener");
		}
	}

	public interface OnRssItemSelectedListener {

		public void onRssItemSelected(RssItem item);
	}
}
