/*
 * Collects PlaiLetter entries. ItLettersIndex opens the list, and each ItLetter is created with
 * its letter and wcount from attributes. The sPos and ePos element text then set its start and end
 * positions, and the letter is added to the list at its end tag.
 */
package dranerel.plandroid.plaIO;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.features.insight.PlaiLetter;

public class XMLPlaiLettersFileHandler extends DefaultHandler {


	private ArrayList<PlaiLetter> iLettersList;
	private PlaiLetter currentLetter;

	boolean currentElement = false;
	private StringBuilder currentStartPosValue;
	private StringBuilder currentEndPosValue;
	
	private Boolean isEndPosValue = false, isStartPosValue = false;
	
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

		if(localName.equals("ItLettersIndex")){
			iLettersList = new ArrayList<PlaiLetter>();
		}

		if(localName.equals("ItLetter")){
			currentLetter = new PlaiLetter();
			
			currentLetter.setLetter(attributes.getValue("letter"));
			// wcount is parsed with Integer.parseInt, so a missing or non-numeric attribute throws
			// NumberFormatException and ends the parse.
			currentLetter.setwCount(Integer.parseInt(attributes.getValue("wcount")));
		}

		
		if (localName.equals("sPos")) {
			isStartPosValue = true;
			currentStartPosValue = new StringBuilder();
		}
		
		if (localName.equals("ePos")) {
			isEndPosValue = true;
		}
		
		// This buffer is replaced on every start tag, so an ePos always begins with an empty
		// buffer.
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
			// Positions are set on the letter opened by the enclosing ItLetter, so sPos and ePos
			// must sit inside one. The text is parsed without trimming; for example "42" gives 42.
			currentLetter.setStartPosition(Integer.parseInt(currentStartPosValue.toString()));	
		}
		
		if (localName.equals("ePos")) {
			isEndPosValue = false;
			currentLetter.setEndPosition(Integer.parseInt(currentEndPosValue.toString()));	
		}
		
		if(localName.equals("ItLetter")){
			iLettersList.add(currentLetter);
		}
	}

	public ArrayList<PlaiLetter> getLettersList() {
		return iLettersList;
	}
}
