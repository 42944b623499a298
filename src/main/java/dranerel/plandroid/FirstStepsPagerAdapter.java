/*
 * Supplies the five tutorial pages to the ViewPager, creating each page's fragment with a 1-based
 * step number, and keeps a map of the fragments currently alive so the activity can reach the one
 * on screen.
 */
package dranerel.plandroid;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Helper class used during first time tutorial
 */
public class FirstStepsPagerAdapter extends FragmentStatePagerAdapter{

    // Instance Variables
    final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public FirstStepsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Builds a tag from the pager's id and the index, for example index 2 gives
     * "android:switcher:" + id + ":2".
     */
    public String getChildFragmentTag(int index) {
        final int resID = R.id.firsts_steps_pager;

        return "android:switcher:" +
                resID + ":" +
                index;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions are 0-based but steps are 1-based, so position 0 creates step 1 and position 4
        // creates step 5.
        return FirstStepFragment.newInstance(position + 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class returns either a restored fragment or a new one from getItem; both are
        // recorded so lookups see whichever instance is actually attached.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the base class destroys the fragment, so later lookups at this position
        // return null instead of a detached fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        // Fixed at five, matching the five indicator images in the tutorial screen.
        return 5;
    }
}
