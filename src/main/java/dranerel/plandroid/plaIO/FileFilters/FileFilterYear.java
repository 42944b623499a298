package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names containing "_" followed by the given year.
 */
public class FileFilterYear implements FilenameFilter {

    private final String yearCard;

    public FileFilterYear(String year) {
        // Example: year "21" gives "_21", which also matches "a_2105.plar".
        this.yearCard = "_" + year;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Matches anywhere in the name, not just at the end.
        return (name.contains(yearCard));
    }
}
