package dranerel.plandroid.features.rssReader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.RssChannel;
import dranerel.plandroid.features.rssReader.adapters.RssChannelsPagerAdapter;

/**
 * Pages through the loaded RSS channels, one page per channel, and reports page changes to the
 * host activity.
 */
public class ChannelsPagerFragment extends Fragment {

	View channelsPagerView;
	ViewPager myChannelsPager;
	OnRssChannelSelectedListener mListener;
	/**
	 * Kept out of the arguments: channels carry their cover bitmaps. A recreated fragment reads the
	 * list the application holds.
	 */
	ArrayList<RssChannel> allChannelsList;
	RssChannelsPagerAdapter myChannelsPagerAdpt;
	private int currentItemPosition;

	public ChannelsPagerFragment() {

	}

	public static ChannelsPagerFragment newInstance(ArrayList<RssChannel> channels, int currentPosition) {
		ChannelsPagerFragment fragment = new ChannelsPagerFragment();
		fragment.allChannelsList = channels;
		Bundle args = new Bundle();
		args.putInt("currentItemPosition", currentPosition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (allChannelsList == null) {
			allChannelsList = PlandroidApp.getRssChannelsList();
		}
		if (savedInstanceState != null) {
			currentItemPosition = savedInstanceState.getInt("currentItemPosition");
		} else {
			currentItemPosition = getArguments().getInt("currentItemPosition", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		channelsPagerView = inflater.inflate(R.layout.pager_rsschannels_layout, container, false);
		return channelsPagerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The child fragment manager keeps the channel pages nested inside this fragment.
		myChannelsPagerAdpt = new RssChannelsPagerAdapter(getChildFragmentManager());
		// The list must be set before the adapter is, because the pager asks for the count at once.
		myChannelsPagerAdpt.setAllChannelsList(allChannelsList);
		myChannelsPager = (ViewPager) channelsPagerView.findViewById(R.id.rssPager);
		myChannelsPager.setAdapter(myChannelsPagerAdpt);

		myChannelsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItemPosition = position;
				mListener.onRssChannelSelected(position);
			}
		});

		myChannelsPager.setCurrentItem(currentItemPosition);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnRssChannelSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRssChannelSelectedListener");
		}
	}

	public interface OnRssChannelSelectedListener {

		public void onRssChannelSelected(int position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentItemPosition", currentItemPosition);
	}
}
