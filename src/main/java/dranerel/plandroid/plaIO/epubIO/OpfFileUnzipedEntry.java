/*
 * Holds one FileUnzipper.ZipInflaterInputStream behind a plain getter and setter; the field is
 * null until the setter runs.
 */
package dranerel.plandroid.plaIO.epubIO;

import dranerel.plandroid.plaIO.FileUnzipper;

public class OpfFileUnzipedEntry
{
    FileUnzipper.ZipInflaterInputStream opfFileInputStream;

    public FileUnzipper.ZipInflaterInputStream getOpfFileInputStream()
    {
        return opfFileInputStream;
    }

    public void setOpfFileInputStream(FileUnzipper.ZipInflaterInputStream opfFileInputStream)
    {
        this.opfFileInputStream = opfFileInputStream;
    }

}
