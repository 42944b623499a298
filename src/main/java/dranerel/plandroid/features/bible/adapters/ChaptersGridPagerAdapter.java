/*
 * Builds a swipeable pager with one page per book in allBooksList. Each page is a
 * ChapterButtonsGridFragment created for that book and the requested Bible file path, and its
 * title is the book's title.
 */
package dranerel.plandroid.features.bible.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.fragments.ChapterButtonsGridFragment;

public class ChaptersGridPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference: the page count and the pages follow this list, so the list must not
     * shrink below a position the pager still shows.
     */
    private final ArrayList<BibleBook> allBooksList;
    private final String requestedBibleFilePath;

    // identifies the referenced child Fragment
    public String getChildFragmentTag(int viewId) {
        return "android:switcher:2131296405:" + viewId;
    }

    public ChaptersGridPagerAdapter(FragmentManager fm, ArrayList<BibleBook> allBooksList, String requestedBibleFilePath) {
        super(fm);
        this.allBooksList = allBooksList;
        this.requestedBibleFilePath = requestedBibleFilePath;
    }

    @Override
    public int getCount() {
        return allBooksList.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when a page's fragment has to be created; FragmentStatePagerAdapter destroys
        // pages that move away and saves their state.
        return ChapterButtonsGridFragment.newInstance(allBooksList.get(position), requestedBibleFilePath);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return allBooksList.get(position).getBookTitle();
    }
}
