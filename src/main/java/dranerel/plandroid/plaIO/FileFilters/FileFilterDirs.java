/*
 * A FilenameFilter that accepts a name only when it resolves to an existing directory inside the
 * folder being listed.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterDirs implements FilenameFilter {

    @Override
    public boolean accept(File dir, String fileName) {
        // Only directories are listed.
        return new File(dir, fileName).isDirectory();
    }
}
