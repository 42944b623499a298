/*
 * Reads a chapter list. ChaptersList creates the list and sets bookType, and each Chapter element
 * creates a Chapter. The text of its title, sPos and ePos children is buffered across characters
 * calls and stored on that Chapter when each child closes. A Chapter enters bChaptersList at its
 * end tag, so the getter returns chapters in document order, or null if no ChaptersList element
 * was seen.
 */
package dranerel.plandroid.plaIO;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.features.pubs.pubreaders.Chapter;

public class XMLPlaxFileHandler extends DefaultHandler {

	private ArrayList<Chapter> bChaptersList;
	
	private Chapter currentChapter;

	boolean currentElement = false;
	String opfFileFullPath;
	boolean bookType = false; //set to true once a ChaptersList element is found
	
	private StringBuilder currentTitleValue;
	private StringBuilder currentStartPosValue;
	private StringBuilder currentEndPosValue;
	
	private Boolean isTitleValue = false, isEndPosValue = false, isStartPosValue = false;
	
	@Override
	public void characters(char ch[], int start, int length){
		// Each flag is set only from its start tag to its end tag, so text outside title, sPos and
		// ePos is ignored.
		if (isTitleValue)
			currentTitleValue.append(ch, start, length);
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

		if(localName.equals("ChaptersList")){
			bChaptersList = new ArrayList<Chapter>();
			bookType = true;
		}

		if(localName.equals("Chapter")){
		
			currentChapter = new Chapter();
		}
		

		if (localName.equals("title")) {
			isTitleValue = true;
			currentTitleValue = new StringBuilder();
		}
		
		if (localName.equals("sPos")) {
			isStartPosValue = true;
			currentStartPosValue = new StringBuilder();
		}
		
		if (localName.equals("ePos")) {
			isEndPosValue = true;
		}
		
		// This buffer is renewed for each start tag, including ePos itself, so end-position text
		// never carries over between chapters.
		currentEndPosValue = new StringBuilder();	
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("title")) {
			isTitleValue = false;
			currentChapter.setChapterTitle(currentTitleValue.toString());
		}
		
		if (localName.equals("sPos")) {
			isStartPosValue = false;
			// Integer.parseInt does not trim whitespace. sPos text such as "350" becomes 350;
			// anything else throws NumberFormatException.
			currentChapter.setStartPosition(Integer.parseInt(currentStartPosValue.toString()));	
		}
		
		if (localName.equals("ePos")) {
			isEndPosValue = false;
			currentChapter.setEndPosition(Integer.parseInt(currentEndPosValue.toString()));	
		}
		
		if(localName.equals("Chapter")){
			bChaptersList.add(currentChapter);
		}
		
	}

	public ArrayList<Chapter> getBookChaptersList() {
		return bChaptersList;
	}

}
