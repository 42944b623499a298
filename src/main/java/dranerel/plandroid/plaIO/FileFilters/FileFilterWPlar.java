package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts .plar files whose names start with "w" but not with "ws" or "wp".
 */
public class FileFilterWPlar implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        name=name.toLowerCase();
        // Prefixes have no underscore here, so "wsx.plar" is excluded too, while "w_x.plar"
        // matches.
        return ((!name.startsWith("ws"))&&(!name.startsWith("wp"))&& (name.startsWith("w")) && (name.endsWith(".plar")));
    }
}
