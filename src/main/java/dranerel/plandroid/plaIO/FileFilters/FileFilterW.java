/*
 * Accepts names starting with the case-sensitive prefix "w_", whether files or directories.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterW implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String fileName) {
        return fileName.startsWith("w_");
    }
}
