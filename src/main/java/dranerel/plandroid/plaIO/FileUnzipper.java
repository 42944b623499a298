package dranerel.plandroid.plaIO;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The zip types shared by the unzipped-entry holders. The unpacking itself is
 * plaIO.epubIO.EpubFileUnzipper's, which every caller uses.
 */
public final class FileUnzipper {

    private FileUnzipper() {
    }

    /**
     * Inflates the raw (deflated) data of one zip entry.
     */
    public static class ZipInflaterInputStream extends InflaterInputStream {

        public ZipInflaterInputStream(InputStream in) {
            super(in, new Inflater(true));
        }
    }
}
