/*
 * Accepts names ending in .plab or .PLAB; directories are not excluded, and mixed case fails.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterPlab implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String name) {
        return (name.endsWith(".plab")||name.endsWith(".PLAB"));
    }
}
