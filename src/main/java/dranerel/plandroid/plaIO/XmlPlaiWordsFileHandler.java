/*
 * Builds a list of PlaiWord entries. ItLetterWordsCollection opens the list, and each ItWord
 * starts a word. The text of its title, sPos and ePos children is gathered over characters calls
 * and stored on that word when each child closes. The word joins iWordsList at its ItWord end tag,
 * keeping document order.
 */
package dranerel.plandroid.plaIO;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.features.insight.PlaiWord;

public class XmlPlaiWordsFileHandler extends DefaultHandler {


	private ArrayList<PlaiWord> iWordsList;
	private PlaiWord currentWord;

	boolean currentElement = false;
	private StringBuilder currentTitleValue;
	private StringBuilder currentStartPosValue;
	private StringBuilder currentEndPosValue;
	
	private Boolean isTitleValue = false, isEndPosValue = false, isStartPosValue = false;
	
	@Override
	public void characters(char ch[], int start, int length){
		// A parser may deliver one text node in several pieces, so each active buffer appends
		// them.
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

		if(localName.equals("ItLetterWordsCollection")){
			iWordsList = new ArrayList<PlaiWord>();
		}

		if(localName.equals("ItWord")){
			currentWord = new PlaiWord(); 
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

		// This buffer is created anew for every start tag, so the end-position text of one word
		// never leaks into the next.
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
			currentWord.setTitleText(currentTitleValue.toString());
		}

		if (localName.equals("sPos")) {
			isStartPosValue = false;
			// The setters act on the word from the enclosing ItWord. parseInt takes the text
			// untrimmed, so "75" gives 75 and anything else throws NumberFormatException.
			currentWord.setStartPos(Integer.parseInt(currentStartPosValue.toString()));	
		}

		if (localName.equals("ePos")) {
			isEndPosValue = false;
			currentWord.setEndPos(Integer.parseInt(currentEndPosValue.toString()));	
		}

		if(localName.equals("ItWord")){
			iWordsList.add(currentWord);
		}
	}

	public ArrayList<PlaiWord> getWordsList() {
		return iWordsList;
	}
}
