/*
 * Parses one RSS input stream with a SAX XMLReader driven by an RssHandler. It returns the
 * handler's RssChannel, or null after any configuration, SAX or I/O failure, and the caller treats
 * null as a reason to download again.
 */
package dranerel.plandroid.plaIO.rssIO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.RssChannel;

public final class RssLoader {

    private static final String TAG = RssLoader.class.getSimpleName();

    private final String channelId;
    private final int channelType;
    private final InputStream inputChannel;
    private final ArrayList<JwMagazine> magazinesList;

    public RssLoader(String chanelId, int channelType, InputStream inputChanel, ArrayList<JwMagazine> magazinesList){
        this.channelId = chanelId;
        this.channelType = channelType;
        this.inputChannel = inputChanel;
        this.magazinesList = magazinesList;
    }

    public RssChannel parseRssChanel()
    {
        // A new handler for each parse. The magazine list it receives is shared and is filled in
        // place.
        RssHandler rssHandler = new RssHandler(channelId, channelType, magazinesList);

        // create a new SAXParserFactory
        SAXParserFactory spf = SAXParserFactory.newInstance();

        try {
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            try {
                // External entity loading is turned off where the parser supports it. If it does
                // not, the exception is ignored and parsing proceeds.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the parser does not support turning off external entities
            }
            xr.setContentHandler(rssHandler);
            InputSource is = new InputSource(inputChannel);
            // Forces UTF-8, overriding any encoding the document itself declares.
            is.setEncoding("utf-8");
            xr.parse(is);

        } catch (ParserConfigurationException e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        } catch (SAXException e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        } catch (IOException e) {
            PlaLogger.appendLog(TAG, e);
            return null;
        }

        return rssHandler.getRssChanel();
    }
}
