/*
 * Parses an EPUB OPF package document from SAX callbacks and keeps the results for the getters to
 * read once parsing ends. startElement reads the version and unique-identifier name, maps
 * application-type manifest items by id while setting aside the NCX or nav document, and numbers
 * spine itemrefs from 1. endElement takes the language and uid from the text that characters
 * gathered. The package element must come before any item, and the manifest before the spine,
 * because items test epubVersion and itemrefs look up manifest entries.
 */
package dranerel.plandroid.plaIO.epubIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.epubsupport.OpfManifestItem;

public class OpfFileHandler extends DefaultHandler
{
    String opfFileFullPath;
    /**
     * Gates characters: every start tag sets it to true, and only the end of an item sets it back
     * to false.
     */
    boolean currentElement = false;
    StringBuffer currentValue = new StringBuffer();
    private String epubVersion;
    private String uid;
    private String uidName;
    private boolean isUidIdentifier;
    private String language = "zz";
    private HashMap<String, OpfManifestItem> manifestItemsList;
    private HashMap<String, OpfManifestItem> spineList;
    /**
     * Maps a manifest id to its 1-based spine position.
     */
    private HashMap<String, Integer> itemIdOrderMap;
    private final File filesLocation;
    private int spineItemNumber;
    private File navDocFile;
    private File ncxFile;


    public OpfFileHandler(File filesLocation)
    {
        this.filesLocation = filesLocation;
        currentValue = new StringBuffer();
        currentElement = false;
    }

    public void characters(char[] ch, int srt, int len)
    {
        if (currentElement)
        {
            currentValue.append(ch, srt, len);
        }
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException
    {
        currentElement = true;
        currentValue = new StringBuffer();

        if (localName.equals("package"))
        {
            epubVersion = atts.getValue("version");
            uidName = atts.getValue("unique-identifier");
        } else if (localName.equals("manifest"))
        {
            manifestItemsList = new HashMap<>();
            itemIdOrderMap = new HashMap<>();
        } else if (localName.equals("spine"))
        {
            spineList = new HashMap<>();
            spineItemNumber = 0;
        } else if (localName.equals("item") && atts.getValue("media-type").startsWith("application"))
        {
            String id = atts.getValue("id");
            String properties = atts.getValue("properties");
            String mediaType = atts.getValue("media-type");
            // The href is joined to filesLocation, and an entry whose canonical path lands outside
            // it, such as href "../x.html", is dropped before any other use.
            String filePath = filesLocation.getPath() + "/" + atts.getValue("href");
            if (!isInsideFilesLocation(new File(filePath)))
            {
                return;
            }

            // Obtengo el ncx o el navDoc opcional
            if (ncxFile == null && navDocFile == null)
            {
                // Only the first match is kept: for a version other than "3.0" the item with id
                // ncx, and for "3.0" the item whose properties equal nav.
                if (!epubVersion.equals("3.0") && id.equals("ncx"))
                {
                    // Hay ncx
                    ncxFile = new File(filePath);
                } else if (epubVersion.equals("3.0") && properties != null && properties.equals("nav"))
                {
                    navDocFile = new File(filePath);
                }
            }

            // Every kept item except that NCX or nav entry goes into the manifest map by id, and a
            // repeated id replaces the earlier entry.
            if ((!epubVersion.equals("3.0") && !id.equals("ncx"))
                    || (epubVersion.equals("3.0") && properties == null)
                    || (epubVersion.equals("3.0") && (properties != null && !properties.equals("nav"))))
            {
                // No es la tabla de contenidos
                OpfManifestItem item = new OpfManifestItem(id, filePath, mediaType);
                manifestItemsList.put(id, item);
            }
        } else if (localName.equals("identifier"))
        {
            isUidIdentifier = uidName != null && uidName.equals(atts.getValue("id"));
        } else if (localName.equals("itemref"))
        {
            String idRef = atts.getValue("idref");
            // An idref missing from the manifest map, such as the NCX or an image, is skipped and
            // takes no spine number.
            OpfManifestItem item = manifestItemsList.get(idRef);
            if (item != null)
            {
                // Hay un item para ese id
                item.setItemNumber(++spineItemNumber);
                spineList.put(String.valueOf(spineItemNumber), item);
                itemIdOrderMap.put(item.get_id(), spineItemNumber);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the added separator keeps a sibling like
     * /books/a2 from matching /books/a; an IOException counts as outside.
     */
    private boolean isInsideFilesLocation(File file)
    {
        try
        {
            String base = filesLocation.getCanonicalPath();
            String target = file.getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(basePrefix);
        } catch (IOException e)
        {
            return false;
        }
    }

    public void endElement(String uri, String localName, String name)
            throws SAXException
    {
        if (localName.equals("item"))
        {
            currentElement = false;
        } else if (localName.equals("language"))
        {
            this.language = currentValue.toString();
        } else if (localName.equals("identifier") && uidName != null)
        {
            // Si obtengo el uid entonces ya no sigo preguntando
            if (isUidIdentifier || uid == null)
            {
                // The first identifier serves as a fallback until the one matching
                // unique-identifier overwrites it and clears uidName; with ids a, bookid and c and
                // unique-identifier bookid, uid comes from bookid.
                uid = currentValue.toString();
            }
            if (isUidIdentifier)
            {
                uidName = null;
            }
        }
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    public String getEpubVersion()
    {
        return epubVersion;
    }

    public HashMap<String, Integer> getItemIdsOrderMap()
    {
        return itemIdOrderMap;
    }

    public ArrayList<OpfManifestItem> getManifestChaptersList()
    {
        return new ArrayList<>(manifestItemsList.values());
    }

    public File getNavDocFile()
    {
        return navDocFile;
    }

    public File getNcxFile()
    {
        return ncxFile;
    }

    public ArrayList<OpfManifestItem> getSpineChaptersList()
    {
        // The list follows HashMap iteration order, not spine order; each item's position is the
        // number given through setItemNumber.
        return new ArrayList<>(spineList.values());
    }

    public String getLanguage()
    {
        return language;
    }

    public String getUid()
    {
        return uid;
    }
}
