/*
 * Reads an EPUB container document through SAX callbacks and keeps the full-path attribute of a
 * rootfile element, returned by getOPFFileFullPath once parsing ends.
 */
package dranerel.plandroid.plaIO.epubIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContainerFileHandler extends DefaultHandler {

	// === Variables ===
	
	boolean buffering = false;
	StringBuffer buff = null;
	
	String opfFileFullPath;

	//--------------------------------------------------------------
	//callbacks methods
	//--------------------------------------------------------------

	public void characters(char[] ch, int start, int length) {
		// buff is created only when a rootfile starts, so this flag keeps text from being appended
		// to a null buffer before then.
		if (buffering) {
			buff.append(ch, start, length);
		}
	}

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) {
		if (localName.equals("rootfile")) {
			// Each rootfile overwrites this, so the last one wins; it stays null if no rootfile
			// appears.
			this.opfFileFullPath = atts.getValue("full-path");
			buff = new StringBuffer("");
			buffering = true;
		}
	}

	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException
	{
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) {	
		if (localName.equals("rootfile")) {
			buffering = false;
		}
	}

	public String getOPFFileFullPath() {
		return opfFileFullPath;
	}
	
}
