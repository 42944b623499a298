/*
 * Checked exception for failures while loading an EPUB bible; it carries a message, a cause, or
 * both.
 */
package dranerel.plandroid.plaIO.bibleIO;

public class EpubBibleLoaderException extends Exception {

	public EpubBibleLoaderException(String detailMessage) {
		super(detailMessage);
	}
	
	public EpubBibleLoaderException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}

	public EpubBibleLoaderException(Throwable e) {
		super(e);
	}
}
