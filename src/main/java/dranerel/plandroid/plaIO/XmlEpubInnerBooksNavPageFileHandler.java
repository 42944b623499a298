/*
 * Finds the href of the n-th a element in a navigation page, where n is set with setBookNumber
 * before parsing. Once it is found, later anchors are not counted.
 */
package dranerel.plandroid.plaIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlEpubInnerBooksNavPageFileHandler  extends DefaultHandler {

	StringBuffer currentValue;
	private String hRef;
	private int bookNumber;
	
	boolean currentElement = false, skipNext;
	private int bookCount = 0;

	/**
	 * Counting starts at 1, so the default of 0 never matches and getFirstChapterHref stays null.
	 */
	public void setBookNumber(int bookNumber){
		this.bookNumber = bookNumber;
	}
	
	@Override
	public void characters(char ch[], int start, int length){
		if (currentElement)
			currentValue.append(ch, start, length);	
	}

	@Override
	public void startDocument() throws SAXException {
		currentValue=new StringBuffer();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
	
		currentElement = true;
		currentValue = new StringBuffer();
	
		if(localName.equals("a")){
		
			if(!skipNext){
				++bookCount;
				// For bookNumber 3, the first two anchors raise bookCount to 1 and 2, and the
				// third anchor's href is captured.
				if(bookCount == bookNumber){
					hRef = attributes.getValue("href");
					skipNext=true;
				}
			}
		}
		
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals("a")){
			if(!skipNext)
				currentElement = false;
		}
		
	}
	
	public String getFirstChapterHref(){
		return hRef;
	}
	
}
