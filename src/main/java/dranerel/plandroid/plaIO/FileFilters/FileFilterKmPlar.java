package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts .plar files whose names start with "km".
 */
public class FileFilterKmPlar implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String name) {
        // Lower-casing makes both checks case-insensitive, so "KM_a.Plar" matches.
        name=name.toLowerCase();
        return (name.startsWith("km") && name.endsWith(".plar"));
    }
}
