/*
 * Receives SAX events for one RSS document and builds an RssChannel with its RssItem list. For
 * channels whose id marks a magazine feed, it also merges each finished item into a caller-owned
 * list of JwMagazine issues. Element text is collected between the start and end of each element.
 * The isItem and isUrlForImage flags decide whether title, description, link and url go to the
 * current item or to the channel. The file format (epub, pdf, mp3, aac) comes from the suffix of
 * the channel id and decides which link of an issue an item fills. Each guid also yields a
 * cover-image URL built from its parts.
 */
package dranerel.plandroid.plaIO.rssIO;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.RssChannel;
import dranerel.plandroid.features.rssReader.RssItem;

public class RssHandler extends DefaultHandler {

    /**
     * True from an item start until its end. It routes title, description and link to the item
     * instead of the channel.
     */
    private boolean isItem;
    /**
     * Set at an image start and cleared at the end of any url element, so only a url inside image
     * becomes the channel image.
     */
    private boolean isUrlForImage;
    private ArrayList<RssItem> rssItemsList;
    private RssItem currentRssItem;
    private RssChannel currentChanel;
    private final String channelId;
    private final int channelType;
    private final ArrayList<JwMagazine> magazinesList;
    /**
     * Reset at every element start and appended in characters, because the parser may deliver one
     * text node in several calls. At the end of a leaf element it holds that element's full text.
     */
    StringBuffer text = new StringBuffer();
    private static final String TAG = RssHandler.class.getSimpleName();
    /**
     * Stays empty when the channel id has none of the four suffixes. Titles are then left
     * unchanged and no format link is set on an issue.
     */
    private String formatType = "";
    private boolean isMagazine = false;

    public RssHandler(String channelId, int channelType, ArrayList<JwMagazine> magazinesList) {
        this.channelId = channelId;
        this.channelType = channelType;
        this.magazinesList = magazinesList;
        if ( channelId.endsWith("epub") )
            formatType = "epub";
        else if ( channelId.endsWith("pdf") )
            formatType = "pdf";
        else if ( channelId.endsWith("mp3") )
            formatType = "mp3";
        else if ( channelId.endsWith("aac") )
            formatType = "aac";

        // These prefixes use a hyphen, while issue ids are matched on underscore prefixes
        // elsewhere.
        if ( channelId.startsWith("g-") || channelId.startsWith("w-") || channelId.startsWith("wp-")
                || channelId.startsWith("ws-") )
            isMagazine = true;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Created per document, so getRssChanel returns null before any parse has started.
        currentChanel = new RssChannel(channelId, channelType);
        rssItemsList = new ArrayList<>();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(new String(ch, start, length));
    }

    /**
     * Splits a guid on "_" into prefix, letter and file name, and builds an asset path from them.
     * For example, "w_E_20160901.ept" gives yearShort "16" and the path segments
     * "w16/20160901/w16_20160901_E/w_E_20160901.prd_md.jpg" under the fixed base. Unexpected
     * shapes return null.
     */
    private String constructImageUrl(String guid) {
        try{
            String[] splittedGuids = guid.split("_");
            StringBuilder sb = new StringBuilder();

            if ( splittedGuids.length == 3 ) {
                String guidPrefix = "";
                String bigImagePrefix = "";
                String guidLetter = "";

                if ( splittedGuids[0].startsWith("w") ){
                    if ( splittedGuids[0].equals("w") || splittedGuids[0].equals("ws")){
                        guidPrefix = "w";
                        bigImagePrefix = "w";
                    }else if ( splittedGuids[0].equals("wp")){
                        // The file name keeps "wp", but the folder part uses "w".
                        guidPrefix = "wp";
                        bigImagePrefix = "w";
                    } else return null;
                }else if ( splittedGuids[0].equals("g") ){
                    guidPrefix = "g";
                    bigImagePrefix = guidPrefix;
                }
                else return null;

                // matches tests the whole string, so only a single uppercase letter is kept.
                // Otherwise the letter stays empty and the path gets "__" and "_/".
                if ( splittedGuids[1].matches("^[A-Z]") )
                    guidLetter = splittedGuids[1];

                String[] fileNameAndFormat = splittedGuids[2].split("[.]");

                if ( fileNameAndFormat.length == 2 ){
                    String date;
                    String yearShort;
                    String imgLetter = guidLetter;
                    if ( bigImagePrefix.equals("w") ){
                        // Whole-string match, so exactly 8 digits for "w" and "wp" folders and
                        // exactly 6 for "g".
                        if ( fileNameAndFormat[0].matches("^[0-9]{8}" )) {
                            date = fileNameAndFormat[0];
                            // 20160901 => 16
                            yearShort = date.substring(2, 4);
                        }
                        else return null;
                    }
                    else {
                        if ( fileNameAndFormat[0].matches("^[0-9]{6}") )
                            date = fileNameAndFormat[0];
                        else return null;
                        // 150101 => 15
                        yearShort = date.substring(2, 4);
                    }

                    sb.append("http://assets.jw.org/assets/a/")
                            .append(bigImagePrefix + yearShort + "/")
                            .append(date + "/")
                            .append(bigImagePrefix+yearShort + "_" + date + "_" + imgLetter + "/")
                            .append(guidPrefix + "_" + imgLetter + "_" + date + ".prd_md.jpg");
                    return sb.toString();
                }else
                    return null;
            }else
                return null;
        }catch (Exception e){
            PlaLogger.appendLog(TAG + ":constructImageUrl()", e);
        }
        return null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        text = new StringBuffer();

        if (localName.equalsIgnoreCase("item")) {
            isItem = true;
            currentRssItem = new RssItem();
        }

        if(localName.equalsIgnoreCase("image")){
            isUrlForImage = true;
        }

        // Enclosure attributes are stored only inside an item, because currentRssItem is null
        // elsewhere.
        if(localName.equalsIgnoreCase("enclosure") && isItem) {
            String itemAudioFileLength = attributes.getValue("length") ;
            String itemAudioFileType = attributes.getValue("type") ;
            currentRssItem.setFileType(itemAudioFileType);
            currentRssItem.setFileLength(itemAudioFileLength);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if (localName.equalsIgnoreCase("title")) {
            if (isItem) {
                currentRssItem.setTitle(text.toString());
            } else {
                currentChanel.setTitle(text.toString());
            }
        }

        if (localName.equalsIgnoreCase("description")) {
            String desc = text.toString();
            if (isItem){
                currentRssItem.setDescription(desc);
            } else
                currentChanel.setDescription(desc);
        }

        if(localName.equalsIgnoreCase("pubDate")) {
            if ( currentRssItem!= null )
                currentRssItem.setPubDate(text.toString());

        }

        if(localName.equalsIgnoreCase("thumbnail")){
            // Keeps the first thumbnail of an item and ignores later ones.
            if ( currentRssItem != null && currentRssItem.getThumbnail() == null ) {
                currentRssItem.setThumbnail(text.toString());
            }
        }

        if (localName.equalsIgnoreCase("link")) {
            if ( isItem )
            currentRssItem.setUrl(text.toString());
            else
                currentChanel.setLink(text.toString());
        }

        if(localName.equalsIgnoreCase("category"))
            currentChanel.setCategory(text.toString());

        if(localName.equalsIgnoreCase("language"))
            currentChanel.setLanguage(text.toString());

        if(localName.equalsIgnoreCase("copyright"))
            currentChanel.setCopyright(text.toString());

        if(localName.equalsIgnoreCase("url")){
            if( isUrlForImage )
                currentChanel.setImageUrl(text.toString());

            isUrlForImage = false;
        }

        // Relies on the guid having been set earlier inside the same item, because the magazine id
        // is taken from it.
        if (localName.equalsIgnoreCase("item")) {
            rssItemsList.add(currentRssItem);
            if ( isMagazine ) {
                String magazineID = "";
                // mp3 guids end with 3 extra characters, which are removed to get the magazine id
                if ( formatType.equals("mp3") ) {
                    // Text before the first dot, minus its last 3 characters. For example,
                    // "g_E_150101_01.mp3" gives "g_E_150101_01" and then "g_E_150101".
                    String shortGuid = currentRssItem.getGuid().split("[.]")[0];
                    magazineID = shortGuid.substring(0,shortGuid.length() - 3);
                }
                else {
                    magazineID = currentRssItem.getGuid().split("[.]")[0];
                }

                JwMagazine tempMagazine = new JwMagazine(magazineID);
                // indexOf uses JwMagazine's equals to find an issue already added by this or an
                // earlier channel of the same task.
                int indexOfMagazine = magazinesList.indexOf(tempMagazine);
                // in case this magazine issue has not been added to the list
                if (indexOfMagazine<0){
                    // Strips the format tag and a space. For example, with format "epub" the title
                    // "EPUB Issue" becomes "Issue".
                    tempMagazine.setTitle(formatType.isEmpty() ? currentRssItem.getTitle() : currentRssItem.getTitle().replace(formatType.toUpperCase(Locale.ENGLISH) + " ", ""));

                    tempMagazine.setDescription(formatType.isEmpty() ? currentRssItem.getDescription() : currentRssItem.getDescription().replace(formatType.toUpperCase(Locale.ENGLISH) + " ", ""));

                    tempMagazine.setCoverImage(currentRssItem.getPostCoverImage());
                    if ( formatType.equals("epub") )
                        tempMagazine.setEpubVersionLink(currentRssItem.getUrl());
                    else if ( formatType.equals("pdf") )
                        tempMagazine.setPdfVersionLink(currentRssItem.getUrl());
                    else if ( formatType.equals("aac"))
                        tempMagazine.setAacVersionLink(currentRssItem.getUrl());
                    else if (formatType.equals("mp3")) {
                        tempMagazine.getListOfMp3RssItems().add(currentRssItem);
                    }

                    magazinesList.add(tempMagazine);
                }
                // in case this magazine already exists in the list
                else {
                    // An existing issue only gains this format's link or mp3 item. Its title,
                    // description and cover stay as set by the first channel that added it.
                    JwMagazine existingMagazine = magazinesList.get(indexOfMagazine);
                    if ( formatType.equals("epub") )
                        existingMagazine.setEpubVersionLink(currentRssItem.getUrl());
                    else if ( formatType.equals("pdf") )
                        existingMagazine.setPdfVersionLink(currentRssItem.getUrl());
                    else if ( formatType.equals("aac"))
                        existingMagazine.setAacVersionLink(currentRssItem.getUrl());
                    else if (formatType.equals("mp3")) {
                        existingMagazine.getListOfMp3RssItems().add(currentRssItem);
                    }
                }

            }
            // Cleared so that pubDate, thumbnail and guid elements outside an item are ignored.
            currentRssItem = null;
            isItem = false;
        }

        if (localName.equalsIgnoreCase("channel")) {
            // The item list is attached to the channel only at the channel end.
            currentChanel.setRssItemsList(rssItemsList);
        }

        if (localName.equalsIgnoreCase("guid")) {
            if ( currentRssItem != null ){
                currentRssItem.setGuid(text.toString());
                String imageUrl = constructImageUrl(text.toString());
                if ( imageUrl != null )
                    currentRssItem.setImageUrl(imageUrl);
            }
        }
    }

    public String getChanelId() {
        return channelId;
    }

    public RssChannel getRssChanel(){
        return currentChanel;
    }
}
