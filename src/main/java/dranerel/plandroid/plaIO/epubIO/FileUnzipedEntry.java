/*
 * Mutable holder for one FileUnzipper.ZipInflaterInputStream, set and read through its accessor
 * pair; the field stays null until the setter is called.
 */
package dranerel.plandroid.plaIO.epubIO;

import dranerel.plandroid.plaIO.FileUnzipper;

public class FileUnzipedEntry
{
	FileUnzipper.ZipInflaterInputStream unzippedFileInputStream;

	public FileUnzipedEntry()
	{
	}

	public FileUnzipper.ZipInflaterInputStream getUnzippedFileInputStream()
	{
		return unzippedFileInputStream;
	}

	public void setUnzippedFileInputStream(
			FileUnzipper.ZipInflaterInputStream unzippedFileInputStream )
	{
		this.unzippedFileInputStream = unzippedFileInputStream;
	}	
}
