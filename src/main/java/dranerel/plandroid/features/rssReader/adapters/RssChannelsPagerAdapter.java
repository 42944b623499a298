/*
 * Creates one RssChannelFragment page per channel from a list supplied through setAllChannelsList,
 * using each channel's description as the tab title. The list must be set before the pager calls
 * getCount, getItem or getPageTitle, because the field starts out null.
 */
package dranerel.plandroid.features.rssReader.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.RssChannel;
import dranerel.plandroid.features.rssReader.fragments.RssChannelFragment;

/**
 * Pager adapter with one page per rss channel.
 */
public class RssChannelsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Stored by reference exactly as given to setAllChannelsList; no copy is made.
	 */
	private ArrayList<RssChannel> allChannelsList;

	public String getChildFragmentTag(int position)
	{
		return "android:switcher:" + R.id.rssPager + ":" + position;
	}

	public RssChannelsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		return RssChannelFragment.newInstance(allChannelsList.get(i));
	}

	@Override
	public int getCount() {
		return allChannelsList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return allChannelsList.get(position).getDescription();
	}
	
	public void setAllChannelsList(ArrayList<RssChannel> channels) {
		this.allChannelsList = channels;
	}
}
