package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts .plar files whose names start with "wp".
 */
public class FileFilterWpPlar implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        name=name.toLowerCase();
        // After lower-casing, "WP_a.PLAR" matches; any "wp" prefix is accepted, underscore or not.
        return (name.startsWith("wp") && (name.endsWith(".plar")));
    }
}
