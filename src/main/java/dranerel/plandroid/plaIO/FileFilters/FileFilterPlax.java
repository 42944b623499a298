/*
 * Accepts names ending in .plax or .PLAX; directories are not excluded, and mixed case fails.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterPlax implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String name) {
        return (name.endsWith(".plax")||name.endsWith(".PLAX"));
    }
}
