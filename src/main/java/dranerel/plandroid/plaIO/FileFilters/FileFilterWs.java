/*
 * Accepts names starting with the case-sensitive prefix "ws_"; names starting "w_" or "wp_" are
 * rejected.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterWs implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String fileName) {
        return fileName.startsWith("ws_");
    }
}
