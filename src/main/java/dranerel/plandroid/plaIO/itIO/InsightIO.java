/*
 * Turns an XML index string into a list of letters or words by running a SAX reader with the
 * matching handler and returning that handler's list. Both methods follow the same steps, and each
 * returns null after logging any configuration, I/O or parse failure.
 */
package dranerel.plandroid.plaIO.itIO;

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
import dranerel.plandroid.features.insight.PlaiLetter;
import dranerel.plandroid.features.insight.PlaiWord;
import dranerel.plandroid.plaIO.XMLPlaiLettersFileHandler;
import dranerel.plandroid.plaIO.XmlPlaiWordsFileHandler;

public abstract class InsightIO
{
    private final static String TAG = InsightIO.class.getSimpleName();

    public static ArrayList<PlaiLetter> ParseLettersListIndex(final String xmlIndex)
    {
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        try
        {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            // Desactivo entidades externas si el parser lo permite
            try
            {
                // Parsers that do not recognise or support these features throw a SAXException
                // subclass, which is ignored so that parsing still goes ahead with the parser's
                // defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored)
            {
            }
            XMLPlaiLettersFileHandler xmlPlaiLettersFileHandler = new XMLPlaiLettersFileHandler();
            xr.setContentHandler(xmlPlaiLettersFileHandler);
            // getBytes encodes with the platform default charset, so the bytes the parser reads
            // depend on it; on Android that charset is UTF-8.
            xr.parse(new InputSource(new ByteArrayInputStream(xmlIndex.getBytes())));
            // The handler has received every callback by the time parse returns, so its list is
            // complete here.
            return xmlPlaiLettersFileHandler.getLettersList();
        } catch (ParserConfigurationException
                | IOException
                | SAXException pce)
        {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", pce.toString());
        }

        // Null, not an empty list, tells callers that the parse failed.
        return null;
    }

    public static ArrayList<PlaiWord> ParseWordsListIndex(final String xmlIndex)
    {
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        try
        {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            // Desactivo entidades externas si el parser lo permite
            try
            {
                // These are the same feature switches as in ParseLettersListIndex, and a refusal
                // is likewise ignored.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored)
            {
            }
            XmlPlaiWordsFileHandler xmlPlaiWordsFileHandler = new XmlPlaiWordsFileHandler();
            xr.setContentHandler(xmlPlaiWordsFileHandler);
            xr.parse(new InputSource(new ByteArrayInputStream(xmlIndex.getBytes())));
            return xmlPlaiWordsFileHandler.getWordsList();
        } catch (ParserConfigurationException
                | IOException
                | SAXException pce)
        {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", pce.toString());
        }

        // As above, a failure yields null after logging.
        return null;
    }
}
