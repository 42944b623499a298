/*
 * Builds a list of Month objects from a SAX event stream. MonthsList starts the list, and each
 * Month is created from its number attribute. Each Chapter element yields a Chapter plus the
 * DayText that wraps it. Text inside title, sPos and ePos is gathered in per-field buffers and
 * stored on the current Chapter when the element closes. Elements must nest as MonthsList, Month,
 * Chapter, then the value elements, because each closing step writes into the object opened by the
 * enclosing start tag.
 */
package dranerel.plandroid.plaIO;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.features.dailytext.DayText;
import dranerel.plandroid.features.dailytext.Month;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;

public class XMLPladFileHandler extends DefaultHandler {

	private ArrayList<Month> monthsList;
	private Month currentMonth;
	private DayText currentDayText;
	
	private Chapter currentChapter;

	boolean currentElement = false;
	private StringBuilder currentTitleValue;
	private StringBuilder currentStartPosValue;
	private StringBuilder currentEndPosValue;
	private Boolean isTitleValue = false, isEndPosValue = false, isStartPosValue = false;
	
	@Override
	public void characters(char ch[], int start, int length){
		// A parser may split one text node over several calls, so each active buffer appends
		// rather than replaces. Each flag is true only between the start and end tag of its
		// element.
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

		if(localName.equals("MonthsList")){
			monthsList = new ArrayList<Month>();
		}

		if(localName.equals("Month")){
			currentMonth = new Month(Integer.parseInt(attributes.getValue("number")));
		}

		if(localName.equals("Chapter")){
			currentDayText = new DayText();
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
		
		// This runs for every start tag, so the ePos buffer is empty whenever an ePos opens and
		// only its own text reaches it.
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
			currentChapter.setStartPosition(Integer.parseInt(currentStartPosValue.toString()));	
		}
		
		if (localName.equals("ePos")) {
			isEndPosValue = false;
			currentChapter.setEndPosition(Integer.parseInt(currentEndPosValue.toString()));	
		}
		
		if(localName.equals("Chapter")){
			currentDayText.setDayChapter(currentChapter);
			// The day text joins the month's list here, and the month joins monthsList only at its
			// end tag. So getMonthsList returns months in document order, each with its chapters
			// in order.
			currentMonth.getDayTextsList().add(currentDayText);
		}

		if(localName.equals("Month")){
			monthsList.add(currentMonth);
		}
	}

	public ArrayList<Month> getMonthsList() {
		return monthsList;
	}
}
