/*
 * Accepts only non-directory entries ending in .mp3 or .MP3, building a File from dir and name for
 * the directory check; a mixed case like .Mp3 fails.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterMp3 implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String fileName) {
        File f = new File(dir, fileName);
        if (f.isDirectory()) {
            return false;//we don't want to get a directory list
        } else {
            return (fileName.endsWith(".mp3")||fileName.endsWith(".MP3"));
        }
    }
}
