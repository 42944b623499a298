/*
 * Accepts only non-directory entries ending in .m4b or .M4B, building a File from dir and name for
 * the directory check; a mixed case like .M4b fails.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterM4b implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String fileName) {
        File f = new File(dir, fileName);
        if (f.isDirectory()) {
            return false;//we don't want to get a directory list
        } else {
            return (fileName.endsWith(".m4b")||fileName.endsWith(".M4B"));
        }
    }
}
