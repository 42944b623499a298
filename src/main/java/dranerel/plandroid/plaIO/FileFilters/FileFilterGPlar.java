package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts .plar files whose names start with "g".
 */
public class FileFilterGPlar implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        // Lower-casing makes prefix and extension case-insensitive, so "G1.PLAR" matches.
        name=name.toLowerCase();
        return (name.startsWith("g") && (name.endsWith(".plar")));
    }
}
