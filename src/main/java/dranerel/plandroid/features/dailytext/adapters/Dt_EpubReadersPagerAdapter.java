/*
 * Supplies one EPUB reader page per day of the calendar's month, mapping each position to a spine
 * entry offset by a start index, and remembers which fragment the pager shows. Callers set the
 * spine list and the start index before pages are built. The spine must hold at least the start
 * index plus the month's day count of entries.
 */
package dranerel.plandroid.features.dailytext.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.OpfManifestItem;
import dranerel.plandroid.features.dailytext.fragments.Dt_EpubReaderFragment;

public class Dt_EpubReadersPagerAdapter extends FragmentStatePagerAdapter {

    private int currentTextSize = 16;
    private ArrayList<OpfManifestItem> spineList;
    private String epubIdentifier;
    /**
     * Index of the month's first day in the spine; with the -1 default, position 0 would read
     * index -1, so it must be set before getItem runs.
     */
    private int startMonthIndex = -1;
    /**
     * Static, so it is shared by every instance and any constructor resets it to now.
     */
    private static Calendar currentCal;
    private Fragment mCurrentFragment;

    public Dt_EpubReadersPagerAdapter(FragmentManager fm, String epubIdentifier) {
        super(fm);
        this.epubIdentifier = epubIdentifier;
        currentCal = Calendar.getInstance();
    }

    public String getChildFragmentTag(int position) {
        return "android:switcher:" + R.id.pager + ":" + position;
    }

    @Override
    public int getCount() {
        if (spineList != null) {
            return currentCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        } else {
            return 0;
        }
    }

    @Override
    public Fragment getItem(int position) {

        // For example, a start index of 59 and position 0 open spine entry 59, and position 30
        // opens entry 89.
        int theItemIndex = this.startMonthIndex + position;
        OpfManifestItem currentOpfPage = this.spineList.get(theItemIndex);

        return Dt_EpubReaderFragment.newInstance(this.epubIdentifier, currentOpfPage.getHRef(), this.currentTextSize);

    }

    @Override
    public CharSequence getPageTitle(int position) {
        int year = currentCal.get(Calendar.YEAR);
        int month = currentCal.get(Calendar.MONTH);
        Calendar theCal = new GregorianCalendar(year, month, position + 1);
        String dayTitle = DateFormat.getDateInstance().format(theCal.getTime());
        return dayTitle;
    }

    public void setCurrentDate(Date currentDate){
        currentCal.setTime(currentDate);
    }

    public void setCurrentTextSize(int currentTextSize) {
        this.currentTextSize = currentTextSize;
    }

    public void setSpineList(ArrayList<OpfManifestItem> spineList) {
        this.spineList = spineList;
    }

    public void setStartMonthIndex(int startMonthIndex) {
        this.startMonthIndex = startMonthIndex;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the fragment the pager reports as primary so getCurrentFragment can return the
        // visible page.
        if (mCurrentFragment != object) {
            mCurrentFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

}
