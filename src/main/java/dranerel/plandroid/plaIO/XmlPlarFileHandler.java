/*
 * Builds a list of Release objects, each holding its Chapter list, from SAX callbacks over a
 * release XML document. startElement creates the list and the current release or chapter and opens
 * text buffers, and characters appends text to whichever buffers are flagged open. endElement then
 * closes a buffer, stores its value on the current chapter, and attaches finished chapters to
 * their release and finished releases to the list. The ReleasesCollection element must open first,
 * since it creates the list and sets the year and type that every later Release copies;
 * getReleasesList is read after parsing.
 */
package dranerel.plandroid.plaIO;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.features.pubs.pubselectors.Release;

/*
 XmlPlarFileHandler is used by SAXParser to parse the release XML.
 */
public class XmlPlarFileHandler extends DefaultHandler {

    /**
     * Created anew at each ReleasesCollection start, so a second collection element replaces the
     * earlier list.
     */
    private ArrayList<Release> releasesList;
    private Release currentRelease;
    private Chapter currentChapter;
    boolean currentElement = false;
    private String releaseType;
    private int releaseYear;
    private StringBuilder currentTitleValue;
    private StringBuilder currentStartPosValue;
    private StringBuilder currentEndPosValue;
    /**
     * These three flags decide which buffer characters feeds; SAX may deliver one element's text
     * in several chunks, which is why the text is appended rather than assigned.
     */
    private Boolean isTitleValue = false;
    private Boolean isEndPosValue = false;
    private Boolean isStartPosValue = false;
    String opfFileFullPath;

    @Override
    public void characters(char[] ch, int start, int length) {
        if (isTitleValue) {
            currentTitleValue.append(ch, start, length);
        }
         if (isStartPosValue) {
            currentStartPosValue.append(ch, start, length);
        }
        if (isEndPosValue) {
            currentEndPosValue.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("title")) {
            isTitleValue = false;
            currentChapter.setChapterTitle(currentTitleValue.toString());
        }
        if (localName.equals("sPos")) {
            isStartPosValue = false;
            // parseInt throws NumberFormatException on empty or whitespace-padded text, and that
            // exception ends the parse.
            currentChapter.setStartPosition(Integer.parseInt(currentStartPosValue.toString()));
        }
        if (localName.equals("ePos")) {
            isEndPosValue = false;
            currentChapter.setEndPosition(Integer.parseInt(currentEndPosValue.toString()));
        }
        if (localName.equals("Chapter")) {
            // A chapter joins its release only when its closing tag arrives, after its title and
            // positions have been set.
            currentRelease.getChaptersList().add(currentChapter);
        }
        if (localName.equals("Release")) {
            releasesList.add(currentRelease); //Done processing this release
        }
    }

    /**
     * Example: "07" gives 2007, "85" gives 1985, "2011" is returned unchanged, and a
     * three-character year throws NumberFormatException.
     */
    public int getIntReleaseYear(String year) {//two-digit years below 50 map to 20xx, the others to 19xx
        int shortYear;
        if (year.length() == 2) {
            shortYear = Integer.parseInt(year);
            if (shortYear < 50) {
                shortYear += 2000;
            } else {
                shortYear += 1900;
            }
            return shortYear;
        } else if (year.length() == 4) {
            return Integer.parseInt(year);
        } else {
          throw new NumberFormatException();
        }
    }

    public ArrayList<Release> getReleasesList() {
        return releasesList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentElement = true;

        if (localName.equals("ReleasesCollection")) {
            releasesList = new ArrayList<>();
            // Year and type are kept in fields so that each Release inside this collection
            // inherits them.
            releaseYear = getIntReleaseYear(attributes.getValue("year"));
            releaseType = attributes.getValue("type");
        }
        if (localName.equals("Release")) {
            String releaseDate = attributes.getValue("date");
            currentRelease = new Release(releaseType, releaseYear, releaseDate);
        }
        if (localName.equals("Chapter")) {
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
        currentEndPosValue = new StringBuilder();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

}
