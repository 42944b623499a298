/*
 * Holds the data for one entry of the notes list: its path, name, optional display title,
 * directory flag, read-only flag and last-modified time, and only stores and returns these values.
 */
package dranerel.plandroid.features.notepad;

public class NoteItem {
    private String filepath, filename, notetitle;
    private boolean isDir;
    private boolean _isReadOnly;
    private long lastMod;

    public NoteItem(String filepath, String filename, boolean isDir, boolean _isReadOnly) {
        this.filepath = filepath;
        this.filename = filename;
        this.isDir = isDir;
        this._isReadOnly = _isReadOnly;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public boolean isDirectory() {
        return isDir;
    }

    public void setDirectory(boolean dir) {
        isDir = dir;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getNotetitle() {
        // Falls back from the title to the file name and then to the path, so an item built
        // without a title still shows its name; it returns null only if all three are null.
        return notetitle != null? notetitle: filename!=null?filename:filepath;
    }

    public void setNotetitle(String notetitle) {
        this.notetitle = notetitle;
    }

    public boolean isReadOnly() {
        return _isReadOnly;
    }

    public void setIsReadOnly(boolean isReadOnly) {
        this._isReadOnly = isReadOnly;
    }

    public long getLastMod() {
        return lastMod;
    }

    public void setLastMod(long lastMod) {
        this.lastMod = lastMod;
    }
}
