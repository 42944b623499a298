/*
 * Accepts names ending in lowercase .zip only, so .ZIP is rejected; directories are not checked.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterZip implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String name) {
        return (name.endsWith(".zip"));
    }
}
