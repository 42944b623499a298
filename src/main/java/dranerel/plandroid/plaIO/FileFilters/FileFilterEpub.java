/*
 * Accepts names ending in .epub or .EPUB only; a mixed-case ending such as .Epub is rejected.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterEpub implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String name) {
        return (name.endsWith(".epub")||name.endsWith(".EPUB"));
    }
}
