/*
 * Accepts only non-directory entries ending in .pdf or .PDF, building a File from dir and name for
 * the directory check; a mixed case like .Pdf fails.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterPdf implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String fileName) {
        File f = new File(dir, fileName);
        if (f.isDirectory()) {
            return false;//we don't want to get a directory list
        } else {
            return (fileName.endsWith(".pdf")||fileName.endsWith(".PDF"));
        }
    }
}
