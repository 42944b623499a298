/*
 * Turns the XML text of a releases index into a list of Release objects using a SAX reader driven
 * by XmlPlarFileHandler. The handler gathers releases while the reader walks the document, and the
 * list is taken from the handler once parse returns.
 */
package dranerel.plandroid.plaIO.releasesIO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.plaIO.XmlPlarFileHandler;

/**
 *Allow the parsing of xml release index files for Plandroid app<BR>
 */
public abstract class ReleasesParser {

	/**
	 * Returns null, not an empty list, when parser setup, reading or parsing fails. The exception
	 * text goes to the log instead of being thrown, so callers must check for null.
	 */
	public static ArrayList<Release> parseReleasesListIndex(String rawContent) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser parser;
		XMLReader xr;
		XmlPlarFileHandler xmlFileHandler;
		ArrayList<Release> parsedReleaseList = null;
		try {
			parser = spf.newSAXParser();
			xr = parser.getXMLReader();
			// external entities are not resolved where the reader supports turning them off
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			xmlFileHandler = new XmlPlarFileHandler();
			xr.setContentHandler(xmlFileHandler);
			// The string is turned into bytes with the platform default charset, and the parser
			// reads from those bytes rather than from the string itself.
			xr.parse(new InputSource(new ByteArrayInputStream(rawContent.getBytes())));
			parsedReleaseList = xmlFileHandler.getReleasesList();
		} catch (ParserConfigurationException | IOException | SAXException e) {
			PlaLogger.appendLog(ReleasesParser.class.toString(), "<p class='exceptionMsg'>", e.toString());
		}
		return parsedReleaseList;
	}
}
