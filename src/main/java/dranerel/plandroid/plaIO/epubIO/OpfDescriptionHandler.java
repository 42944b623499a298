/*
 * SAX handler that fills an EpubFileDescription from an OPF package file with the package version,
 * the title, language, publisher and identifier text, and the cover image path. Elements are
 * matched by local name, so prefixed metadata such as dc:title is found. The cover is found by
 * remembering the content of a meta named cover. A manifest item is then taken if its id equals
 * that value or cover-image and its media type starts with image.
 */
package dranerel.plandroid.plaIO.epubIO;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.epubsupport.EpubFileDescription;

public class OpfDescriptionHandler extends DefaultHandler {
	
	StringBuilder currentValue;
	boolean currentElement = false;
	private EpubFileDescription epubFileDesc;
	private String coverImageId;
	private final File opfFileLocation;

	public OpfDescriptionHandler(File opfFileLocation) {
		this.opfFileLocation = opfFileLocation;
		epubFileDesc = new EpubFileDescription();
		currentValue = new StringBuilder();
		currentElement = false;
	}
	
	/****** Save current value of elements ******/
	public void characters( char[] ch, int start, int length ) {
		if ( currentElement ) {
			currentValue.append( ch, start, length );
		}
	}

	public void endElement( String uri, String localName, String qName ) throws SAXException {
		
		if ( localName.equals( "title" ) ) {
			epubFileDesc.setTitle(currentValue.toString());
			currentElement = false;
			
		}else if ( localName.equals( "language" ) ) {
			epubFileDesc.setLanguage(currentValue.toString());
			currentElement = false;
			
		}else if ( localName.equals( "publisher" ) ) {
			epubFileDesc.setPublisher(currentValue.toString());
			currentElement = false;
			
		}else if ( localName.equals( "identifier" ) ) {
			epubFileDesc.setIdentifier(currentValue.toString());
			currentElement = false;
			
		}else if ( localName.equals( "item" ) ) {
			currentElement = false;
			
		} 

	}
	
	/****** Setter / getter, and public access methods ******/

	public EpubFileDescription getEpubFileDescription(){ 
		return epubFileDesc; 
	}
	public void setEpubFileDescription(EpubFileDescription epubFileDesc){ 
		this.epubFileDesc = epubFileDesc; 
	}

	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
		currentElement = true;
		// The buffer restarts at every start tag, so each end tag reads only the text after the
		// latest start tag.
		currentValue = new StringBuilder();
		
		if ( localName.equals( "package" ) ) {
			String version = attributes.getValue("version");
			epubFileDesc.setEpubVersion(version);
			
		} else if ( localName.equals( "item" ) ) {
			// Take the href of an image which id is specified
			if (attributes.getValue("id").equals(coverImageId) || attributes.getValue("id").equals("cover-image")){
				if (attributes.getValue("media-type").startsWith("image")){
					// Without a location the href is kept as written; otherwise it is joined to
					// the OPF folder, so OEBPS and images/c.jpg give OEBPS/images/c.jpg.
					if (opfFileLocation == null){
						epubFileDesc.setCoverImageFullPath(attributes.getValue("href"));
					}else{
						epubFileDesc.setCoverImageFullPath(opfFileLocation.getPath() + "/" + attributes.getValue("href"));
					}
				}
			}
			
		} else if ( localName.equals( "meta" ) ) {
			if (attributes.getValue("name") != null && attributes.getValue("name").equals("cover")){
				coverImageId = attributes.getValue("content");
			}
		}

	}
	
	public void endDocument() throws SAXException { }
	public void startDocument() throws SAXException { }
}
