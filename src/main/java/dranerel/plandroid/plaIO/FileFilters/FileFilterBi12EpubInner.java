/*
 * Filters file names by a suffix fixed at construction; the match is case-sensitive and looks only
 * at the name, so a directory with that suffix also passes.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names ending with the given ending.
 */

public class FileFilterBi12EpubInner implements FilenameFilter {
    
    private final String genEnding;
    
    public FileFilterBi12EpubInner(String genEnding) {
        this.genEnding = genEnding;
    }
    
    @Override
    public boolean accept(File dir, String fileName) {
        return fileName.endsWith(genEnding);
    }
}
