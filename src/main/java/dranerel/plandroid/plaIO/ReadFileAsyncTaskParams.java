/*
 * Carries the one File that ReadFileAsync reads from params[0]; the field is final, so it is fixed
 * at construction.
 */
package dranerel.plandroid.plaIO;

import java.io.File;

/**
 * The file that ReadFileAsync reads.
 */
public class ReadFileAsyncTaskParams {
    private final File file;

    public ReadFileAsyncTaskParams(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
