/*
 * Accepts names that end in none of seven extensions (epub, pdf, plax, plar, plab, plai and plad),
 * each tested in all-lowercase or all-uppercase form. A mixed-case ending such as .Pdf is
 * therefore accepted, as are names with no extension at all.
 */
package dranerel.plandroid.plaIO.FileFilters;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterUnsupported implements FilenameFilter {
    
    @Override
    public boolean accept(File dir, String name) {
        return ((!(name.endsWith(".epub")||name.endsWith(".EPUB")))
                && (!(name.endsWith(".pdf")||name.endsWith(".PDF")))
                    && (!(name.endsWith(".plax")||name.endsWith(".PLAX")))
                        && (!(name.endsWith(".plar")||name.endsWith(".PLAR")))
                            && (!(name.endsWith(".plab")||name.endsWith(".PLAB")))
                                && (!(name.endsWith(".plai")||name.endsWith(".PLAI")))
                                    && (!(name.endsWith(".plad")||name.endsWith(".PLAD"))));
    }
}
