/*
 * Builds the list of Bible books from a SAX stream. NWT opens the list, and each BibleBook gets
 * the next sequential number and a full name looked up in Android string resources. Each Chapter
 * takes its title from an attribute and its start and end positions from sPos and ePos text.
 * Chapters join the current book at their end tag, and books join the list at theirs. setContext
 * must be called before parsing, since the name lookup needs it. Parse warnings are logged, while
 * errors and fatal errors are rethrown to stop the parse.
 */
package dranerel.plandroid.plaIO;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;

public class XmlPlabFileHandler extends DefaultHandler {

	private ArrayList<BibleBook> bbooksList;
	
	private BibleBook currentBibleBook;
	private Chapter currentChapter;

	boolean currentElement = false;

	private StringBuilder currentStartPosValue;
	private StringBuilder currentEndPosValue;
	
	private Boolean isEndPosValue = false, isStartPosValue = false;
	
	private int bookNumber = 0;
	
private Context ctx;
	
	/**
	 * Resolves the resource by name through getIdentifier in the app's own package. getIdentifier
	 * returns 0 when no such string exists, and that case becomes an IllegalArgumentException.
	 */
	public static String getResourceString(String name, Context ctx) {
	    int nameResourceID = ctx.getResources().getIdentifier(name, "string", ctx.getApplicationInfo().packageName);
	    if (nameResourceID == 0) {
	        throw new IllegalArgumentException
	          ("No resource string found with name " + name);
	    }
	    else {
	        return ctx.getString(nameResourceID);
	    }
	}
	
	@Override
	public void characters(char ch[], int start, int length){

		if (isStartPosValue)
			currentStartPosValue.append(ch, start, length);
		if (isEndPosValue)
			currentEndPosValue.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;

		if(localName.equals("NWT")){
			bbooksList = new ArrayList<BibleBook>();
		}
		
		//Cada livro da biblia
		
		if(localName.equals("BibleBook")){
			// Numbering follows document order from 1, so the third BibleBook element reads the
			// resource "BibleBook3".
			bookNumber++;
			
			String fullBookName="";
			
			try{
				fullBookName= getResourceString("BibleBook"+String.valueOf(bookNumber), ctx);
				
				currentBibleBook = new BibleBook(bookNumber, attributes.getValue("abrev"), fullBookName);
			}catch(Exception e){
				
				// A failed lookup, including one with a null context, is logged instead of thrown,
				// and parsing goes on.
				PlaLogger.appendLog(XmlPlabFileHandler.class.getSimpleName(), "<p class='exceptionMsg'>",e.toString());
			}
		}
		
		//Cada capítulo do livro
		
		if(localName.equals("Chapter")){
			currentChapter = new Chapter();
			
			currentChapter.setChapterTitle(attributes.getValue("title"));
		}
		

		if (localName.equals("sPos")) {
			isStartPosValue = true;
			currentStartPosValue = new StringBuilder();
		}
		
		if (localName.equals("ePos")) {
			isEndPosValue = true;
		}
		
		// This buffer is reset on each start tag, so an ePos opens with an empty buffer.
		currentEndPosValue = new StringBuilder();	
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("sPos")) {
			isStartPosValue = false;
			currentChapter.setStartPosition(Integer.parseInt(currentStartPosValue.toString()));	
		}
		
		if (localName.equals("ePos")) {
			isEndPosValue = false;
			currentChapter.setEndPosition(Integer.parseInt(currentEndPosValue.toString()));	
		}
		
		if(localName.equals("Chapter")){
			currentBibleBook.getChaptersList().add(currentChapter);
		}

		if(localName.equals("BibleBook")){
			bbooksList.add(currentBibleBook);
		}
	}

	public ArrayList<BibleBook> getBBooksList() {
		return bbooksList;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}
	

	//EXCEPTIONS
	/**
	 * Returns a string that identifies a particular parse exception,
	 * using both the systemID and line number.
	 */
	private String getParseExceptionInfo(SAXParseException spe) {
		String systemId = spe.getSystemId();
		if (systemId == null) {
			// The literal text is used so the message still reads "URI=null" when the source has
			// no system identifier.
			systemId = "null";
		}
			String info = "URI=" + systemId +
			" Line=" + spe.getLineNumber() + ": " + spe.getMessage();
		return info;
	}
	// The following methods are standard SAX ErrorHandler methods.

	@Override
	public void warning(SAXParseException spe) throws SAXException {
		PlaLogger.appendLog(getClass().getSimpleName(), "<p class='warningMsg'>","Warning: " + getParseExceptionInfo(spe));
	}

	@Override
	public void error(SAXParseException spe) throws SAXException {
		String message = "Error: " + getParseExceptionInfo(spe);
		// Throwing here turns a recoverable parse error into a stop, rather than letting the
		// parser continue.
		throw new SAXException(message);
	}

	@Override
	public void fatalError(SAXParseException spe) throws SAXException {
		String message = "Fatal Error: " + getParseExceptionInfo(spe);
		throw new SAXException(message);
	}

}
