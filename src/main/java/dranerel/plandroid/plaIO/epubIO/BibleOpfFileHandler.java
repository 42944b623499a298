package dranerel.plandroid.plaIO.epubIO;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.LocalizationHelper;
import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.OpfManifestItem;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.plaIO.FileFilters.FileFilterBi12EpubInner;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.XmlEpubInnerBooksNavPageFileHandler;
import dranerel.plandroid.plaIO.XmlEpubInnerChapterNavPageFileHandler;

/**
 * SAX handler for a Bible EPUB's OPF file. It collects the manifest and spine, and builds exactly
 * 66 BibleBook entries by matching item hrefs against per-book start hrefs read from string
 * resources. setFilesLocation must be called before parsing, because href resolution dereferences
 * filesLocation. Once isError is set, later element callbacks do nothing.
 */
public class BibleOpfFileHandler extends DefaultHandler
{
	private static final String TAG = BibleOpfFileHandler.class.getSimpleName();
	private HashMap<String, dranerel.plandroid.epubsupport.OpfManifestItem> manifestItemsList;
	private HashMap<String, dranerel.plandroid.epubsupport.OpfManifestItem> spineList;
	private File ncxFile;		 //the toc file is in the manifest
	private File filesLocation;
	private HashMap<String, Integer> itemIdOrderMap;
	//parsing info
	boolean currentElement = false;
	StringBuffer currentValue = new StringBuffer();
	/**
	 * Counts only the itemrefs whose idref is in the manifest map, so the first such itemref gets
	 * 1.
	 */
	private int n;		//the order of the spine items
	private ArrayList<BibleBook> bibleBooksList;
	/**
	 * Advances only when an item matches the expected start href of this book, so book start items
	 * must appear in the manifest in book order 1 to 66.
	 */
	private int bookNumber = 1;
	/**
	 * Null until the language element ends, so no manifest item can match before that. Set to null
	 * after book 66, so no further item matches.
	 */
	private String aBibleBookStartChapterHRef;	//href attr of the current bible book start chapter
	private SparseArray<String> bibleBooksChaptersIdMap;
	private boolean isError;
	private boolean isModifiedMeta;
	
	//references and info about the current epub book files
	String opfFileFullPath;
	private String bibleLanguage = "zz";
	private String bibleType = "bi12";
	private String uid;
	//internal identifier for the unique-identifier attribute
	private String uidName;
	private boolean isUidIdentifier;
	
	private boolean isNoMatchIdWarning;
	private String noMatchIdWarningMessage;
	
	private boolean isModifiedDatedWarning;
	private String modifiedDateWarningMessage;
	
	//resources used for the epub resource strings, localized for the epub language
	private Resources tempResources = PlandroidApp.getContext().getResources();

	
	private String biblebookNavPageContent;

	/**
	 * Constructor
	 * 
	 */
	public BibleOpfFileHandler()
	{
		super();
		currentValue = new StringBuffer();
		currentElement = false;
		isError = false;
	}

	/**
	 * Resolves every external entity to empty content
	 * @param xr the reader to configure
	 */
	private static void ignoreExternalEntities(XMLReader xr) {
		// Every external entity, including a DOCTYPE's DTD, resolves to empty content, so parsing
		// never loads anything outside the given text.
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
	}
	
	/**
	 * Get the first chapter href from the chapter navigation xhtml page
	 * @param pageContent
	 * @return string: href to the first chapter, or null
	 */
	static public String parseEpubFirstChapterRefFromChaptersNavigationPage(String pageContent) {
		// Null or empty content returns null without creating a parser.
		if(pageContent == null || "".equals(pageContent)) return null;
		
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
	
        try {
                sp = spf.newSAXParser();
		
                /* Get the XMLReader of the SAXParser we created. */
                XMLReader xr = sp.getXMLReader();
                ignoreExternalEntities(xr);
                /* Create a new ContentHandler and apply it to the XML-Reader*/
                XmlEpubInnerChapterNavPageFileHandler xctHandler = new XmlEpubInnerChapterNavPageFileHandler();
                xr.setContentHandler(xctHandler);
                
                /* Parse the xml-data from the page content
                 * wrapped in a ByteArrayInputStream.
                 */
                xr.parse(new InputSource(new ByteArrayInputStream(pageContent.getBytes())));
                return xctHandler.getFirstChapterHref();
        } catch (ParserConfigurationException e) {
        	PlaLogger.appendLog(TAG,"<p class='exceptionMsg'>", e.toString());
        	return null;   
	    } catch (SAXException e) {
	    	PlaLogger.appendLog(TAG,"<p class='exceptionMsg'>", e.toString());
	    	return null;
	    } catch (IOException e) {
	    	PlaLogger.appendLog(TAG,"<p class='exceptionMsg'>", e.toString());
	    	return null;
		}
	}

	/**
	 * Get the correct first bible book chapter href
	 * @param pageContent
	 * @param bookNumber
	 * @return string: href to the first chapter, or null
	 */
	static public String parseEpubFirstChapterRefFromBooksNavigationPage(String pageContent, int bookNumber) {
		if(pageContent == null || "".equals(pageContent)) return null;
		
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
	
        try {
                sp = spf.newSAXParser();
		
                /* Get the XMLReader of the SAXParser we created. */
                XMLReader xr = sp.getXMLReader();
                ignoreExternalEntities(xr);
                /* Create a new ContentHandler and apply it to the XML-Reader*/
                XmlEpubInnerBooksNavPageFileHandler xctHandler = new XmlEpubInnerBooksNavPageFileHandler();
                //details
                xctHandler.setBookNumber(bookNumber);
                
                xr.setContentHandler(xctHandler);
                
                /* Parse the xml-data from the page content
                 * wrapped in a ByteArrayInputStream.
                 */
                xr.parse(new InputSource(new ByteArrayInputStream(pageContent.getBytes())));
                return xctHandler.getFirstChapterHref();
        } catch (ParserConfigurationException e) {
        	PlaLogger.appendLog(TAG,"<p class='exceptionMsg'>", e.toString());
        	return null;   
	    } catch (IOException e) {
	    	PlaLogger.appendLog(TAG,"<p class='exceptionMsg'>", e.toString());
	    	return null;
		} catch (SAXException e) {
	    	PlaLogger.appendLog(TAG,"<p class='exceptionMsg'>", e.toString());
	    	return null;
		}
	}

	public boolean hasNoMatchIdWarning() {
		return isNoMatchIdWarning;
	}

	public String getNoMatchIdWarningMessage() {
		return noMatchIdWarningMessage;
	}

	public boolean hasModifiedDatedWarning() {
		return isModifiedDatedWarning;
	}

	public String getModifiedDateWarningMessage() {
		return modifiedDateWarningMessage;
	}

	//--------------------------------------------------------------
	//callbacks methods
	//--------------------------------------------------------------

	public void characters(char[] ch, int start, int length)
	{
		// Text is collected from any start tag until an item end; only leaf elements give a
		// complete value.
		if(currentElement)
			currentValue.append(ch,start,length);
	}

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) 
	throws SAXException
	{
		if(isError) return;
		
		currentElement = true;
		// Reset on every start tag, so at an end tag the buffer holds only the text after the most
		// recent start tag.
		currentValue = new StringBuffer();

		if (localName.equals("package")) {
			//uid name
			uidName = atts.getValue("unique-identifier");
		} else if (localName.equals("identifier")) {
			isUidIdentifier = uidName != null && uidName.equals(atts.getValue("id"));
		} else if (localName.equals("manifest")) {
			manifestItemsList  = new HashMap<String, dranerel.plandroid.epubsupport.OpfManifestItem>();
			itemIdOrderMap = new HashMap<String, Integer>();
			bibleBooksChaptersIdMap = new SparseArray<String>();
			bibleBooksList = new ArrayList<BibleBook>();
	    } else if (localName.equals("spine")) {
	    	spineList = new HashMap<String, dranerel.plandroid.epubsupport.OpfManifestItem>();
	    	n = 0;
	    } else if (localName.equals("item")) {
	    	if(atts.getValue("media-type").startsWith("application")) {
	    		String id = atts.getValue("id");
	    		String mediaType = atts.getValue("media-type");
	    		// The NCX is kept apart from the manifest map, so it never receives a spine
	    		// number.
	    		if(id.equals("ncx"))
	    			ncxFile = fileInFilesLocation(atts.getValue("href"));
	    		else {
	    			String href = atts.getValue("href");
	    			// Throws SAXException if the href resolves outside filesLocation.
	    			dranerel.plandroid.epubsupport.OpfManifestItem opfItem = new dranerel.plandroid.epubsupport.OpfManifestItem(id, fileInFilesLocation(href).getPath(), mediaType);
	    			manifestItemsList.put(id, opfItem);
	    			
	    			// Each item is compared only with the start href of the one book expected
	    			// next.
	    			if(href.equals(this.aBibleBookStartChapterHRef)) { //start of the current bible book
	    				BibleBook bBook = generateCurrentBibleBook(bookNumber, id);
	    				if(bBook != null) {
	    					bibleBooksList.add(bBook);
	    				} else {
	    					isError = true;
	    					// bBook is null only when the BibleBook constructor threw.
	    					throw new SAXException(TAG + " \r\nAn error ocurred while generating the epub Biblebook, bookNumber: "
	    							+ bookNumber + ". Generated book object was null.");
	    				}
	    			}
	    		}
	    	}
	    } else if (localName.equals("itemref")) {
	    	String idRef = atts.getValue("idref");
	    	// Itemrefs pointing to skipped or NCX items are ignored and do not consume a number.
	    	dranerel.plandroid.epubsupport.OpfManifestItem opfItemRef = manifestItemsList.get(idRef);
	    	if(opfItemRef != null) {
	    		opfItemRef.setItemNumber(++n);
	    		// Keyed by the order number as text in a HashMap, so the list getters return items
	    		// in no defined order. Use the item number for order.
	    		spineList.put(String.valueOf(n), opfItemRef);
	    		itemIdOrderMap.put(opfItemRef.get_id(), n);
	    	}
	    } else if(localName.equals("meta")) {
    		String attr = atts.getValue("property");
    		if(attr != null && "dcterms:modified".equals(attr)) {
    			isModifiedMeta = true;
    		}
    	}
	}

	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Null means no manifest element was seen.
		if(this.bibleBooksList == null) {
			isError = true;
			throw new SAXException(TAG + " \r\nbibleBooksList was empty");	
		}
		// Exactly 66 books must have been matched.
		if(bibleBooksList.size() != 66) {
			isError = true;
			throw new SAXException(TAG + " \r\nbibleBooksList count error:"
					+ this.bibleBooksList.size() + "<>66");	
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException{
		if(isError) return;
		
		if(localName.equals("item")) {
			currentElement = false;	
		} else if(localName.equals("spine")) {
			// Assigns each book its spine number. This needs the manifest and its itemrefs already
			// parsed.
			setSpineItemsIds();
		} else if(localName.equals("title")) {
			String epubTitle = currentValue.toString();
			// Selects which resource names (Nwt or Bi12) are used for hrefs. Because book 1's href
			// is computed when language ends, the title must come before the language element to
			// take effect for book 1.
			if(epubTitle.contains("(nwt-")) {
				bibleType = "nwt13";
    		} else if(epubTitle.contains("(bi12")) {
    			bibleType = "bi12";
    		}
		} else if(localName.equals("language")) {
			bibleLanguage = currentValue.toString();
			//init the resource strings for this epub language
			Configuration epubConfiguration = new Configuration(PlandroidApp.getContext().getResources().getConfiguration());
			// When the device language already matches, tempResources stays the app's default
			// resources.
			if(!epubConfiguration.locale.getLanguage().equals(this.bibleLanguage)) {
				String currentLanguage = epubConfiguration.locale.getLanguage();
				// Only these languages get their own resources; "no" maps to "nb" and any other
				// language falls back to "en".
				if(bibleLanguage.equals("en") || bibleLanguage.equals("es") ||bibleLanguage.equals("fr") || bibleLanguage.equals("de")
						||bibleLanguage.equals("hu") || bibleLanguage.equals("no") || bibleLanguage.equals("nb") || bibleLanguage.equals("it")
						||bibleLanguage.equals("pt") || bibleLanguage.equals("ko") || bibleLanguage.equals("ro"))
					if(bibleLanguage.equals("no"))	epubConfiguration.locale = LocalizationHelper.getLocaleFromLanguageAndCountryCode("nb");
					else
						epubConfiguration.locale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(bibleLanguage);
				else {
					//unknown language
					epubConfiguration.locale = LocalizationHelper.getLocaleFromLanguageAndCountryCode("en");
				}

				DisplayMetrics dm = new DisplayMetrics();
 				DisplayMetrics metrics = PlandroidApp.getContext().getResources().getDisplayMetrics();
 				tempResources = new Resources(PlandroidApp.getContext().getAssets(), metrics, epubConfiguration);
 				epubConfiguration.locale = LocalizationHelper.getLocaleFromLanguageAndCountryCode(currentLanguage);
			}
			// Computes book 1's expected start href; bibleType must already be known here.
			aBibleBookStartChapterHRef = getCurrentBibleBookStartChapterHRef(1, bibleType);
		} else if(localName.equals("identifier") && isUidIdentifier) {
			// The identifier named by the package's unique-identifier is taken as the uid.
			// Clearing uidName makes later identifiers ignored.
			uid = currentValue.toString();
			uidName = null;
			//uid check warning
			if(Arrays.asList(PlandroidApp.getContext().getResources().getStringArray(R.array.ui_languagesvalues)).contains(bibleLanguage)
					|| "no".equals(bibleLanguage))
			{
				if("nwt13".equals(bibleType)) {
					String targetEpubId = this.tempResources.getString(R.string.Nwt13EpubBookId);
					String storedEpubId = PlandroidApp.getUserStringPreference("userNwt13EpubBookId" + bibleLanguage);
					// "None" lets equals run without a null check.
					if(storedEpubId == null) storedEpubId = "None";
					// A warning is raised only when the uid differs from both the expected id and
					// the stored id. The new uid is then stored, so the same file does not warn
					// again.
					if(!targetEpubId.equals(uid) && !storedEpubId.equals(uid)) {
						 String message = PlandroidApp.getContext().getString(R.string.epub_id_nomatch);
						 message += "\n\nEPUB Id registered with PLA:\n" + targetEpubId + "\n";
						 message += "\nEPUB Id of local file:\n" + uid + "\n";						
						 isNoMatchIdWarning = true;
						 noMatchIdWarningMessage = message;
						 
						 //store new uid as user epub id
						 PlandroidApp.setUserStringPreference("userNwt13EpubBookId" + bibleLanguage, uid);
					}	
				}
				else { //bi12
					String storedEpubId = PlandroidApp.getUserStringPreference("userBi12EpubBookId" + bibleLanguage);
					String targetEpubId = this.tempResources.getString(R.string.Bi12EpubBookId);
					
					if(storedEpubId == null)
						storedEpubId = "None";
					if(!targetEpubId.equals(uid) && !storedEpubId.equals(uid)) {
						String message = PlandroidApp.getContext().getString(R.string.epub_id_nomatch);
						 message += "\nEPUB Id registered with PLA:\n" + targetEpubId + "\n";
						 message += "\nEPUB Id of local file:\n" + uid + "\n";
						 isNoMatchIdWarning = true;
						 noMatchIdWarningMessage = message;
						 
						 //store new uid as user epub id
						 PlandroidApp.setUserStringPreference("userBi12EpubBookId" + bibleLanguage, uid);
					}
				}
			}
		} else if (localName.equals("meta") && isModifiedMeta) {
			String epubModifiedDate = currentValue.toString();
			PlaLogger.appendLog(TAG, "<p class='infoMsg'>", "Epub file last modified:" + epubModifiedDate);
			//epub modified date check
			if(!("".equals(epubModifiedDate))) {
				if("nwt13".equals(bibleType)) {
					String targetEpubDate = this.tempResources.getString(R.string.Nwt13EpubBookModified);
					if(!targetEpubDate.equals(epubModifiedDate)) {
						// DateFormat.parse(String) ignores text after the pattern, so a trailing
						// zone suffix such as "Z" does not cause a failure.
						SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
						Date date1;
						try {
							date1 = formater.parse(targetEpubDate);
							Date date2 = formater.parse(epubModifiedDate);
							String message = PlandroidApp.getContext().getString(R.string.epub_last_modified_msg);
							String moreRecentTxt = PlandroidApp.getContext().getString(R.string.more_recent_txt);
							String olderTxt = PlandroidApp.getContext().getString(R.string.older_txt);
							
							// If both dates are the same instant but the strings differ, no
							// warning is set.
							if(date2.before(date1)) {
								message = message.replace("{0}", olderTxt);
							} else if(date2.after(date1)) {
								message = message.replace("{0}", moreRecentTxt);
							}
							if(!date2.equals(date1)) {
								isModifiedDatedWarning = true;
								modifiedDateWarningMessage = message;
							}
						} catch (ParseException e) {
							PlaLogger.appendLog(TAG, e);
						}
					}
				} else { //bi12
					String targetEpubDate = this.tempResources.getString(R.string.Bi12EpubBookModified);
					if(!targetEpubDate.equals(epubModifiedDate)) {
						SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
						Date date1;
						try {
							date1 = formater.parse(targetEpubDate);
							Date date2 = formater.parse(epubModifiedDate);
							String message = PlandroidApp.getContext().getString(R.string.epub_last_modified_msg);
							String moreRecentTxt = PlandroidApp.getContext().getString(R.string.more_recent_txt);
							String olderTxt = PlandroidApp.getContext().getString(R.string.older_txt);
							
							if(date2.before(date1)) {
								message = message.replace("{0}", olderTxt);
							} else if(date2.after(date1)) {
								message = message.replace("{0}", moreRecentTxt);
							}
							if(!date2.equals(date1)) {
								isModifiedDatedWarning = true;
								modifiedDateWarningMessage = message;
							}
						} catch (ParseException e) {
							PlaLogger.appendLog(TAG, e);
						}
					}
				}
			}
		} 
	}

	/**
	 * Records book number to manifest id, then advances to the next book and its expected href.
	 * This happens even when the BibleBook could not be built.
	 */
	private BibleBook generateCurrentBibleBook(int bookNumber, String id) {
		//search bible book props
		String bookAbrev = getCurrentBibleBookAbrev(bookNumber);
		String bookTitle = getCurrentBookTitle(bookNumber);
		
		BibleBook bBook = null;
		try {
			bBook = new BibleBook(bookNumber, bookAbrev, bookTitle);
		} catch (Exception e) {
			PlaLogger.appendLog(TAG, e);
		}
		
		bibleBooksChaptersIdMap.put(bookNumber, id);
		
		this.bookNumber = bookNumber + 1;
		//get next href to parse
		aBibleBookStartChapterHRef = getCurrentBibleBookStartChapterHRef(this.bookNumber, bibleType);
		return bBook;
	}
	
	public ArrayList<BibleBook> getBibleBooksList() {
		return bibleBooksList;
	}

	/**
	 * Read dynamically from strings.xml resource
	 * @param bookNumber
	 * @return the book abbreviation
	 */
	private String getCurrentBibleBookAbrev(int bookNumber) {
		//search bible book props
		String bookElementName = "BibleBook" + String.valueOf(bookNumber) + "Ab";
		// Throws IllegalArgumentException when the resource does not exist.
		String bookAbrev = getResourceString(bookElementName, PlandroidApp.getContext());
		//keep only the first abrev when several are listed
		
		if(bookAbrev.contains(",")) {
			// For example, "Ge,Gen" becomes "Ge".
			bookAbrev = bookAbrev.substring(0, bookAbrev.indexOf(","));
		}
		return bookAbrev;
	}


	/**
	 * Get the current target language epub book opf hrefs for the biblebooks startHrefs
	 * @return the start chapter href, or null
	 */
	private String getCurrentBibleBookStartChapterHRef(int bookNumber, String epubType) {
		String result = null;
		// Numbers above 66 give null, which never equals an href.
		if(bookNumber <= 66) {
			// For example, book 3 uses "Bi12EpubBook3Href" or "NwtEpubBook3Href".
			String bi12IndxHrefName = "Bi12EpubBook" + String.valueOf(bookNumber) + "Href";
			String nwtIndxHrefName = "NwtEpubBook" + String.valueOf(bookNumber) + "Href";

			//We search for the book first result
			result = getResourceString(bi12IndxHrefName, PlandroidApp.getContext());		
			// The Bi12 name is always looked up first, so it must exist even for nwt13; otherwise
			// getResourceString throws.
			if(epubType.equals("nwt13")) {
				result = getResourceString(nwtIndxHrefName, PlandroidApp.getContext());
			}
			//If the file does not exist, search it in the current location
			if(result != null)
				if(!new File(filesLocation.getPath() + "/" + result).exists())
					result = getCorrectBookFirstChapterHRefFromCurrentLocation(bookNumber, epubType);	
			if(result == null) {
				//these books are searched in the biblebooks navigation page, the others in their chapters navigation page
				if(bookNumber != 31 && bookNumber != 57 && bookNumber != 63 && bookNumber != 64 && bookNumber != 65) {
					result = geCorrectBookHrefFromChapterNavigationPages(bookNumber);
				} else {
					result = geCorrectBookHrefFromBibleBookNavigationPage(bookNumber);
				}
			} 
		}
		return result;
	}
	
	private String geCorrectBookHrefFromChapterNavigationPages(
			int bookNumber) {
		String result = null;
		File navigationPage = new File(filesLocation.getPath() + "/biblechapternav" + bookNumber + ".xhtml");
		if(navigationPage.exists()) {
			String pageContent = FileIO.getContents(navigationPage, "utf-8");
			result = parseEpubFirstChapterRefFromChaptersNavigationPage(pageContent);
		}		
		return result;
	}

	/**
	 * Search the book first chapter href in the biblebooks navigation page
	 * @return the href, or null
	 */
	private String geCorrectBookHrefFromBibleBookNavigationPage(
			int bookNumber) {
		String result = null;
		File navigationPage = new File(filesLocation.getPath() + "/biblebooknav.xhtml");
		if(navigationPage.exists()) {
			// Read once and reused for every book in this handler's lifetime.
			if(biblebookNavPageContent == null)
				biblebookNavPageContent = FileIO.getContents(navigationPage, "utf-8");
			result = parseEpubFirstChapterRefFromBooksNavigationPage(biblebookNavPageContent, bookNumber);
		}		
		return result;
	}

	/**
	 * Search the book first chapter file name in the files location
	 * using the generic href of the book
	 * @param bookNumber
	 * @param epubType
	 * @return the file name if exactly one matches, or null
	 */
	private String getCorrectBookFirstChapterHRefFromCurrentLocation(
			int bookNumber, String epubType) {
		//Use current location to get the correct book href
		String result = null;
		if(epubType.equals("nwt13")) {
			return result;
		}
		
		//first chapter to search
		String hrefGenName = getCurrentBibleBookStartChapterGenericHRef(bookNumber, epubType); 
		
		FileFilterBi12EpubInner filter = new FileFilterBi12EpubInner(hrefGenName);
		// File.list returns null if the folder cannot be listed. Zero or several matches give
		// null.
		String[] filteredFileNames = filesLocation.list(filter);
		if(filteredFileNames != null && filteredFileNames.length == 1) {
			result = filteredFileNames[0];
		}		
		return result;
	}

	/**
	 * Read dynamically from strings.xml resource
	 * @param epubType
	 * @return the generic href, or null
	 */
	private String getCurrentBibleBookStartChapterGenericHRef(int bookNumber, String epubType) {
		String result = null;
		if(bookNumber <= 66) {
			String bi12IndxHrefName = "Bi12EpubBook" + String.valueOf(bookNumber) + "GenHref";
			String nwtIndxHrefName = "NwtEpubBook" + String.valueOf(bookNumber) + "GenHref";
			result = getResourceString(bi12IndxHrefName, PlandroidApp.getContext());
			
			if(epubType.equals("nwt13")) {
				result = getResourceString(nwtIndxHrefName, PlandroidApp.getContext());
			}	
		}
		return result;
	}
	
	/**
	 * Read dynamically from strings.xml resource
	 * @param bookNumber
	 * @return the book title, or null
	 */
	private String getCurrentBookTitle(int bookNumber) {
		//search bible book props
		String result = null;
		if(bookNumber <= 66) {
			String bookElementName = "BibleBook" + String.valueOf(bookNumber);
			result = getResourceString(bookElementName, PlandroidApp.getContext());
		}
		return result;
	}

	
	
	/**
	 * Get a string resource by its name
	 * @param resourceName
	 * @param context
	 * @return string corresponding to the wanted resource
	 */
	public String getResourceString(String resourceName, Context context) {
		// The id is looked up through tempResources. The text also comes from tempResources, so it
		// follows the epub language.
		int resourceId = tempResources.getIdentifier(resourceName, "string", context.getApplicationInfo().packageName);
		// A resource id of 0 means no resource with that name exists.
		if (resourceId == 0) {
			//better to notify than to show unknown value to the user
			throw new IllegalArgumentException(TAG + " \r\nNo resource string found with name " + resourceName);
		} else {
			return tempResources.getString(resourceId);
		}
	}
	
	public HashMap<String, Integer> getItemIdsOrderMap() {
		return itemIdOrderMap;
	}

	public ArrayList<dranerel.plandroid.epubsupport.OpfManifestItem> getManifestChaptersList() {
		// Returns a new list on each call, in HashMap order.
		return new ArrayList<dranerel.plandroid.epubsupport.OpfManifestItem>(this.manifestItemsList.values());
	}

	public File getNcxFile() {
		return ncxFile;
	}

	public ArrayList<dranerel.plandroid.epubsupport.OpfManifestItem> getSpineChaptersList() {
		// Null when no spine element was parsed.
		if(spineList == null)
			return null; 
		return  new ArrayList<dranerel.plandroid.epubsupport.OpfManifestItem>(this.spineList.values());
	}

	public void setFilesLocation(File filesLocation) {
		this.filesLocation = filesLocation;
	}

	/**
	 * Resolve a manifest href against the files location, requiring the result to stay inside it
	 * @param href
	 * @return the file for the href
	 */
	private File fileInFilesLocation(String href) throws SAXException {
		// Canonical paths resolve ".." and links. For example, base /a/b with href "../c.xhtml"
		// gives /a/c.xhtml, which is rejected. The separator in basePrefix keeps /a/bc from
		// passing as inside /a/b.
		File file = new File(filesLocation.getPath() + "/" + href);
		try {
			String base = filesLocation.getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			if(target.equals(base) || target.startsWith(basePrefix)) {
				return file;
			}
		} catch (IOException e) {
			PlaLogger.appendLog(TAG, e);
		}
		// A canonical-path failure also rejects the href.
		isError = true;
		throw new SAXException(TAG + " \r\nManifest item href outside the epub folder: " + href);
	}

	private void setSpineItemsIds() throws SAXException {
		// The spine end requires all 66 books to have been matched.
		if(bibleBooksList == null || bibleBooksList.size() != 66) {
			if(bibleBooksList != null) {
				isError = true;
				throw new SAXException(TAG + " \r\nAn error ocurred while parsing " +
						"the epub bible file,, Bible books list count error:" + this.bibleBooksList.size() + "<>66");
			}
			isError = true;
			throw new SAXException(TAG + " \r\nAn error ocurred while parsing " +
					"the epub bible file, biblebooks list is null.");
		}
		try {
			for(BibleBook bBook : bibleBooksList) {
				String bookStartItemId = bibleBooksChaptersIdMap.get(bBook.getBookNumber());
				// A book whose start item is not in the spine gives null here. The resulting
				// exception becomes a SAXException.
				bBook.setEpubSpineItemId(String.valueOf(itemIdOrderMap.get(bookStartItemId).intValue()));
			}
		} catch (Exception e) {
			isError = true;
			throw new SAXException(TAG + " \r\nAn error ocurred while parsing " +
					"the epub bible file, bookNumber: " + bookNumber + ", Error default message:" + e.toString());
		}		
	}

	public String getBibleLanguage() {
		return bibleLanguage;
	}
	
	public String getUid() {
		return uid;
	}
}
