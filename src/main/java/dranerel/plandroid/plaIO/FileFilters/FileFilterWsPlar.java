package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts .plar files whose names start with "ws".
 */
public class FileFilterWsPlar implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        name=name.toLowerCase();
        // After lower-casing, "WS_a.PLAR" matches; any "ws" prefix is accepted, underscore or not.
        return (name.startsWith("ws") && (name.endsWith(".plar")));
    }
}
