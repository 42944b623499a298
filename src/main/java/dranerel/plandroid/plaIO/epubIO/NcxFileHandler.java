/*
 * SAX handler for an EPUB 2 NCX file. It flattens the navMap into NavPoints that carry a nesting
 * depth and collects pageList targets as EpubPageItems, both with src paths prefixed by the
 * location folder. A navPoint is emitted when its end tag arrives while it is still pending. It is
 * also emitted, as a parent, when a child navPoint starts, and the depth then rises. As a result,
 * parents always precede their children in the list.
 */
package dranerel.plandroid.plaIO.epubIO;

import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.epubsupport.epub20.NavPoint;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;

public class NcxFileHandler extends DefaultHandler {
	
	StringBuffer currentValue;
	boolean currentElement = false, currentNavPoint = false, currentNavPage = false;
	private ArrayList<NavPoint> navPointsList;
	private ArrayList<EpubPageItem> epubPagesList;
	private String navId;
	private String navLabel;
	private String navSrc;
	private String navOrder;
	private final File locationFolder;
	/**
	 * Depth given to the next emitted NavPoint, starting at 1 for top-level points.
	 */
	private int navPointSubGroup = 1;

	public NcxFileHandler(File opfFileLocation) {
		locationFolder = opfFileLocation;
	}

	/****** Save current value of elements ******/
	public void characters( char[] ch, int start, int length ) {
		if ( currentElement ) {
			currentValue.append( ch, start, length );
		}
	}

	public void endElement( String uri, String localName, String qName ) throws SAXException {
		if ( localName.equals( "text" ) ) {
			if ( currentElement && ( currentNavPoint || currentNavPage ) ) {
				currentElement = false;
				this.navLabel = currentValue.toString();
			}
			
		} else if ( localName.equals( "navPoint" ) ) {
			
			// A still-pending point is a leaf and is emitted at the current depth; otherwise it
			// was already emitted as a parent, and closing it drops back one level.
			if (currentNavPoint){
				NavPoint navPoint = new NavPoint(navId, navLabel, Integer.parseInt(navOrder), navPointSubGroup);
				navPoint.setSRC(locationFolder.getPath() + "/" + navSrc);
				navPointsList.add(navPoint);
			}else{
				navPointSubGroup-=1;
			}
			currentNavPoint = false;
			
		}else if(localName.equals("pageTarget")){
			if (currentNavPage){
				EpubPageItem epubPageItem = new EpubPageItem(navLabel, locationFolder.getPath() + "/" + navSrc);
				epubPagesList.add(epubPageItem);
			}
			currentNavPage = false;
		}

	}
	
	/****** Setter / getter, and public access methods ******/
	public ArrayList<NavPoint> getNavPointsList(){ 
		return navPointsList; 
	}

	@Override
	public void startElement( String uri, String localName, String qName, Attributes attributes )
			throws SAXException {

		if ( localName.equals( "navMap" ) ) {
			navPointsList = new ArrayList<NavPoint>();

		} else if ( localName.equals( "navPoint" ) ) {
			// Trace: A containing B. Starting B emits A at depth 1 and raises the depth to 2;
			// ending B emits B at 2; ending A lowers the depth to 1.
			if (currentNavPoint){
				NavPoint parentNavPoint = new NavPoint(navId, navLabel, Integer.parseInt(navOrder), navPointSubGroup);
				parentNavPoint.setSRC(locationFolder.getPath() + "/" + navSrc);
				navPointsList.add(parentNavPoint);
				navPointSubGroup +=1;
			}
			currentNavPoint = true;
			navId = attributes.getValue("id");
			navOrder = attributes.getValue("playOrder");
			// A missing playOrder defaults to 0; a non-numeric value makes parseInt throw when the
			// point is emitted.
			if (navOrder == null){
				navOrder = "0";
			}

		} else if ( localName.equals( "content" ) ) {
			if ( currentNavPoint || currentNavPage ) {
				navSrc = attributes.getValue("src");
			}
			
		}else if(localName.equals("pageList")){
			epubPagesList = new ArrayList<EpubPageItem>();
			
		}else if(localName.equals("pageTarget")){
			currentNavPage = true;
		}

        // The text element does not switch capture on itself; it relies on the flag left set by
        // its enclosing label element, while the reset below keeps only the label's characters.
        if (!localName.equals("text"))
        	currentElement = true;
        
        currentValue = new StringBuffer();
	}
	
	public ArrayList<EpubPageItem> getEpubPagesList() {
		return epubPagesList;
	}
	
	public void endDocument() throws SAXException { }
	public void startDocument() throws SAXException { }
}
