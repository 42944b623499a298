/*
 * Supplies one daily-text reader page per day of the month held in a calendar, building each page
 * from a parsed months list and a day-text file. The caller sets the file and the months list
 * before the pager counts pages. getItem turns a page position into a date, looks up that day's
 * chapter by month and day, and passes it to a new reader fragment with the file path and text
 * size. getPageTitle turns the same position into a date, so titles and pages stay aligned.
 */
package dranerel.plandroid.features.dailytext.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import dranerel.plandroid.R;
import dranerel.plandroid.features.dailytext.DayText;
import dranerel.plandroid.features.dailytext.Month;
import dranerel.plandroid.features.dailytext.TmsWeek;
import dranerel.plandroid.features.dailytext.fragments.DailyTextReaderFragment;

public class DailyTextReadersPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Text size handed to each fragment as it is created; changing it affects only pages built
     * afterwards.
     */
    private int currentTextSize = 16;

    private ArrayList<Month> dtMonthsList;
    private File dayTextFile;
    /**
     * Static, so one calendar is shared by every instance; each constructor resets it to now, and
     * setCurrentDate on any instance moves all of them.
     */
    private static Calendar currentCal;

    public DailyTextReadersPagerAdapter(FragmentManager fm) {
        super(fm);
        currentCal = Calendar.getInstance();
    }

    public String getChildFragmentTag(int position) {
        return "android:switcher:" + R.id.pager + ":" + position;
    }

    @Override
    public int getCount() {
        // Both the file and the months list must be set first, since exists() is called on the
        // file directly; the count is the number of days in the calendar's month, for example 29
        // for February in a leap year.
        if (dayTextFile.exists() && dtMonthsList != null) {
            return currentCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        } else {
            return 0;
        }
    }

    @Override
    public Fragment getItem(int position) {
        int year = currentCal.get(Calendar.YEAR);
        int month = currentCal.get(Calendar.MONTH);
        // Positions are zero-based and days one-based: position 4 in March gives March 5, which
        // reads month index 2 and day index 4 of the months list.
        Calendar theCal = new GregorianCalendar(year, month, position + 1);
        Integer dom = theCal.get(Calendar.DAY_OF_MONTH);
        Integer moy = theCal.get(Calendar.MONTH) + 1;
        Month currentMonth = new Month(moy);
        DayText theDayText = dtMonthsList.get(moy - 1).getDayTextsList().get(dom - 1);

        // Create the weeks
        TmsWeek currentTmsWeek = new TmsWeek();
        currentTmsWeek.setWeekId(generateWeekChapterId(theCal.getTime()));

        // Add a new fragment
        return DailyTextReaderFragment.newInstance(dayTextFile.getPath(), theDayText.getDayChapter(), currentTextSize);

    }

    /**
     * Returns the Monday that starts the given date's week as zero-padded "MM/DD".
     */
    private static String generateWeekChapterId(Date currentDayDate) {
        Calendar cDate = Calendar.getInstance();
        cDate.setTime(currentDayDate);

        Integer currentDayDOM = cDate.get(Calendar.DATE);
        Integer currentDayMOY = cDate.get(Calendar.MONTH) + 1;

        Calendar firstDayOfWeek = Calendar.getInstance();
        firstDayOfWeek.setFirstDayOfWeek(Calendar.SUNDAY);
        firstDayOfWeek.setTime(currentDayDate);
        Integer firstDayOfWeekMOY = firstDayOfWeek.get(Calendar.DAY_OF_WEEK);
        // Sunday is mapped to 8 so that, after two is subtracted, it steps back six days to the
        // previous Monday; a Wednesday (4) steps back two days and a Monday (2) stays put.
        if (firstDayOfWeekMOY == Calendar.SUNDAY) {
            firstDayOfWeekMOY = 8;
        }
        firstDayOfWeekMOY = firstDayOfWeekMOY - 1;
        firstDayOfWeekMOY = firstDayOfWeekMOY - (2 - 1); // For Monday
        firstDayOfWeek.add(Calendar.DATE, -firstDayOfWeekMOY);
        firstDayOfWeek.getTime();
        Integer firstDayOfWeekDOM = firstDayOfWeek.get(Calendar.DAY_OF_MONTH);
        firstDayOfWeekMOY = firstDayOfWeek.get(Calendar.MONTH) + 1;

        String currentMonth;
        String currentWeekRange;
        // Month 5 and day 8 give "05/08".
        if (firstDayOfWeekMOY < 10) {
            currentMonth = "0" + firstDayOfWeekMOY.toString();
        } else {
            currentMonth = firstDayOfWeekMOY.toString();
        }

        if (firstDayOfWeekDOM < 10) {
            currentWeekRange = currentMonth + "/" + "0" + firstDayOfWeekDOM.toString();
        } else {
            currentWeekRange = currentMonth + "/" + firstDayOfWeekDOM;
        }
        return currentWeekRange;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int year = currentCal.get(Calendar.YEAR);
        int month = currentCal.get(Calendar.MONTH);
        Calendar theCal = new GregorianCalendar(year, month, position + 1);
        // Uses the default locale's default date style.
        String dayTitle = DateFormat.getDateInstance().format(theCal.getTime());
        return dayTitle;
    }

    public void setCurrentDate(Date currentDate){
        currentCal.setTime(currentDate);
    }

    public void setCurrentTextSize(int currentTextSize) {
        this.currentTextSize = currentTextSize;
    }

    public void setDtMonthsList(ArrayList<Month> dtMonthsList) {
        this.dtMonthsList = dtMonthsList;
    }

    public void setDayTextFile(File dayTextFile) {
        this.dayTextFile = dayTextFile;
    }

}
