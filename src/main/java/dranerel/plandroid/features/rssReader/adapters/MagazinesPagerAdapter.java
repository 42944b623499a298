/*
 * Supplies one MagazinesListFragment page per magazine code "w", "ws", "wp" and "g", each built
 * from the matching list in the map passed to the constructor. getItem and getPageTitle map
 * positions 0 to 3 to the same code order, so tab titles line up with page contents. The page
 * count is taken from the map's size.
 */
package dranerel.plandroid.features.rssReader.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.fragments.MagazinesListFragment;

/**
 * Pager adapter with one magazine list page per magazine type.
 */
public class MagazinesPagerAdapter extends FragmentStatePagerAdapter {

	private final HashMap<String,ArrayList<JwMagazine>> myMags;

	/**
	 * Builds a tag string from the magazinePager view ID and the page position.
	 */
	public String getChildFragmentTag(int position)
	{
		return "android:switcher:" + R.id.magazinePager + ":" + position;
	}

	public MagazinesPagerAdapter(FragmentManager fm,HashMap<String,ArrayList<JwMagazine>> magsHash) {
		super(fm);
		myMags = magsHash;
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment;
		// Positions outside 0..3 yield null, and a code missing from the map passes a null list to
		// newInstance.
		if(i==0) {
			fragment = MagazinesListFragment.newInstance("w", myMags.get("w"));
		}
		else if(i==1) {
			fragment = MagazinesListFragment.newInstance("ws", myMags.get("ws"));
		}
		else if(i==2){
			fragment = MagazinesListFragment.newInstance("wp", myMags.get("wp"));
		}
		else if(i==3) {
			fragment = MagazinesListFragment.newInstance("g", myMags.get("g"));
		}
		else {
			fragment = null;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return myMags.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String strTitle;
		// Uses the application context, so titles come from the app's string resources rather than
		// from the hosting activity.
		Context myContext = PlandroidApp.getContext();
		
		// Each title pairs a localized name with the code; for example position 3 gives the
		// awake_title string followed by " (g)".
		if(position==0) {
			strTitle = myContext.getString(R.string.watchtower_title) + " (w)";
		}
		else if(position==1) {
			strTitle = myContext.getString(R.string.watchtower_title) + " (ws)";
		}
		else if(position==2){
			strTitle = myContext.getString(R.string.watchtower_title) + " (wp)";
		}
		else if(position==3) {
			strTitle = myContext.getString(R.string.awake_title) + " (g)";
		}
		else {
			strTitle = "";
		}

		return strTitle;

	}
}
