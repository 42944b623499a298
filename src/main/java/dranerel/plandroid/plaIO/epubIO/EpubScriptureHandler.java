/*
 * SAX handler whose only working state is a text buffer. Every start tag turns capture on and
 * replaces the buffer, and characters are appended while capture is on. The buffer therefore holds
 * only the text that followed the most recent start tag.
 */
package dranerel.plandroid.plaIO.epubIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpubScriptureHandler extends DefaultHandler
{	
	StringBuffer currentValue;
	boolean currentElement = false, currentNavPoint = false;

	public EpubScriptureHandler()
	{
	}

	public void characters( char[] ch, int start, int length )
	{
		if ( currentElement )
		{
			currentValue.append( ch, start, length );
		}
	}

	@Override
	public void endElement( String uri, String localName, String qName )
			throws SAXException
	{
		localName.equals( "text" );
	}

	@Override
	public void endDocument() throws SAXException
	{
	}

	@Override
	public void startDocument() throws SAXException
	{
	}

	@Override
	public void startElement( String uri, String localName, String qName,
			Attributes attributes ) throws SAXException
	{
		localName.equals( "navMap" );

		currentElement = true;

		currentValue = new StringBuffer();
	}
}
