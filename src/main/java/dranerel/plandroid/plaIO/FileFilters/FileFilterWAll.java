/*
 * Accepts names starting with any of the prefixes "w_", "ws_" or "wp_", matched case-sensitively.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterWAll implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String fileName) {
        return (fileName.startsWith("w_")||fileName.startsWith("ws_")||fileName.startsWith("wp_"));
    }
}
