/*
 * Checked exception carrying a message and, through the second constructor, an underlying cause.
 */
package dranerel.plandroid.plaIO.bibleIO;

public class BibleOpfHandlerException extends Exception{
    
    public BibleOpfHandlerException(String message){
        super(message);
    }
    public BibleOpfHandlerException(String message, Throwable cause){
        super(message, cause);
    }
}
