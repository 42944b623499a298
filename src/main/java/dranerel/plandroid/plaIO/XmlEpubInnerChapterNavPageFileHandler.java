/*
 * Scans a navigation page for the first a element whose collected text equals "1" and keeps its
 * href. getFirstChapterHref returns null if no anchor matches.
 */
package dranerel.plandroid.plaIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlEpubInnerChapterNavPageFileHandler  extends DefaultHandler {
	
	StringBuffer currentValue;
	
	private String hRef, tempHRef;
	
	boolean currentElement = false, skipNext;
	
	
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
	
		if(localName.equals("a")){
		
			if(!skipNext){
				currentElement = true;
				currentValue = new StringBuffer();
				// The href is held here until the end tag shows whether this anchor's text
				// matches.
				tempHRef = attributes.getValue("href");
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
			if(!skipNext){
				// Text is compared exactly, so a "1" surrounded by whitespace, or joined with text
				// from nested elements, does not match.
				currentElement = false;
				
				//the link whose text is "1" points to the first chapter
				if("1".equals(currentValue.toString())){
					hRef = tempHRef;
					// skipNext stops later anchors from overwriting the match.
					skipNext=true;
				}		
			}
		}		
	}
	
	
	public String getFirstChapterHref(){
		return hRef;
	}
	
}
