/*
 * Accepts names ending in .plar in any letter case, since the name is lowercased before matching.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterPlar implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String name) {
        return (name.toLowerCase().endsWith(".plar"));
    }
}
