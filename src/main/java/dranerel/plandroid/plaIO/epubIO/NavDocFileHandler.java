/*
 * SAX handler that turns an EPUB 3 navigation document into NavList objects, one per nav element,
 * rebuilding the nested ol and li structure as NavItems that hold child lists. Nested items are
 * attached through a stack of open group items. The stack is pushed when a group heading span ends
 * or a nested ol starts, and popped when that ol ends, so the enclosing li then files the group
 * into its own parent. Anchor hrefs are prefixed with the location folder, and page-list navs also
 * build a flat EpubPageItem list. Results are read through the getters after parsing.
 */
package dranerel.plandroid.plaIO.epubIO;

import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.epubsupport.epub30.NavItem;
import dranerel.plandroid.epubsupport.epub30.NavList;

public class NavDocFileHandler extends DefaultHandler {
	
	StringBuffer currentValue;
	boolean parsingElement = false, parsingNavItemList = false;
	private ArrayList<NavList> navLists;
	/**
	 * Stack of group items whose nested ol is still open; its top receives each li that closes
	 * while parsingNavItemList is set.
	 */
	ArrayList<NavItem> tempListOfNavItemsOfGroupType = null;
	ArrayList<NavItem> tempNavListSectionList = null;
	private NavItem currentNavItem = null;
	private NavList currentNavList;
	private EpubPageItem currentPageItem;
	ArrayList<EpubPageItem> epubPagesList;
	String currentNavListType;
	private File locationFolder;
	/**
	 * Position of the nav typed toc in navLists; stays 0 when no toc nav is seen.
	 */
	private int indexOfTocInList;
	/**
	 * Set between an a start tag and its end tag, so a span inside a link is not taken as a group
	 * heading.
	 */
	private boolean parsingAnchor = false;
	
    public NavDocFileHandler(File locationFolder) {
        this.locationFolder = locationFolder;
    }

    public int getIndexOfTocInList() {
		return indexOfTocInList;
	}
    
    /****** Save current value of elements ******/
	public void characters( char[] ch, int start, int length ) {
		if ( parsingElement ) {
			currentValue.append( ch, start, length );
		}
	}

	public void startDocument() throws SAXException {
		navLists = new ArrayList<NavList>();
		tempListOfNavItemsOfGroupType = new ArrayList<NavItem>(); 
	}
	
	public void endDocument() throws SAXException {
		tempListOfNavItemsOfGroupType = null; 
		currentNavItem = null;
	} 
	
    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes atts)
            throws SAXException {

        // Each start tag discards earlier text and each end tag stops capture, so an element's
        // value is only the text after the latest start tag.
        parsingElement = true;
        currentValue = new StringBuffer();
        String type;

        if( localName.equals("nav")){
        	type = atts.getValue("http://www.idpf.org/2007/ops", "type");

        	currentNavListType = type;
        	currentNavList = new NavList();
        	currentNavList.setType(type);
   
        
        }else if( localName.equals("ol")){
        	// The first ol of a nav becomes its top-level item list; any later ol in the same nav
        	// is treated as a nested list.
        	if (currentNavList != null && tempNavListSectionList == null){
        		tempNavListSectionList = new ArrayList<NavItem>();
        		currentNavList.setList(tempNavListSectionList);
        	}else{
        		parsingNavItemList = true;

        		// a linked entry holding a nested list becomes the current group
        		final int lastGroup = tempListOfNavItemsOfGroupType.size() - 1;
        		// Pushes the li that owns this ol unless its span already pushed it, so a linked
        		// entry with children also becomes a group.
        		if (currentNavItem != null && (lastGroup < 0 || tempListOfNavItemsOfGroupType.get(lastGroup) != currentNavItem)){
        			tempListOfNavItemsOfGroupType.add(currentNavItem);
        		}

        		// if there is something in list
        		final int lastIndex = tempListOfNavItemsOfGroupType.size() - 1;
        		if (lastIndex >= 0){
        			tempListOfNavItemsOfGroupType.get(lastIndex).setList(new ArrayList<NavItem>());
        		}
        	}

        	if (currentNavList != null){
        		// Any ol inside a page-list nav starts a new page list.
        		if ("page-list".equals(currentNavList.getType())){
        			epubPagesList = new ArrayList<EpubPageItem>();
        		}
        	}

        }else if( localName.equals("li")){
        	currentNavItem = new NavItem();
        	final String idText = atts.getValue("id");
        	if (idText != null){
        		currentNavItem.setId(idText);
        	}

        	if ("page-list".equals(currentNavList.getType())){
        		currentPageItem = new EpubPageItem();
        	}
        	
        }else if( localName.equals("a")){
        	// set a path
			final String path = locationFolder.getPath() + "/" + atts.getValue("href");
			currentNavItem.sethRef(path);
			currentNavItem.setIsNavGroup(false);
			parsingAnchor = true;
			
			if ("page-list".equals(currentNavList.getType())){
				currentPageItem.setHref(path);
			}
        }
        
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

        parsingElement = false;
        
    	if( localName.equals("h1") || localName.equals("h2") || localName.equals("h3") 
    			||localName.equals("h4") || localName.equals("h5") || localName.equals("h6")){
    		if (currentNavList != null){
    			currentNavList.setTitle(currentValue.toString());
    		}
    		
        }else if(localName.equals("span") && !parsingAnchor){
        	currentNavItem.setTitle(currentValue.toString());
        	currentNavItem.setIsNavGroup(true);
        	tempListOfNavItemsOfGroupType.add(currentNavItem);
        	
        }else if(localName.equals("a")){
        	parsingAnchor = false;

        	currentNavItem.setTitle(currentValue.toString());
        	if (("page-list").equals(currentNavList.getType())){
        		currentPageItem.setTitle(currentValue.toString());
        	}
        	
        }else if(localName.equals("li")){
        	// When normal li ending add to a list
        	if (parsingNavItemList){
        		final int lastIndex = tempListOfNavItemsOfGroupType.size() - 1;
        		if (lastIndex >= 0){
        			tempListOfNavItemsOfGroupType.get(lastIndex).getList().add(currentNavItem);
        		}
        	}else{
        		currentNavList.getList().add(currentNavItem);
        	}

        	if (("page-list").equals(currentNavList.getType())){
        		epubPagesList.add(currentPageItem);
        	}

        }else if(localName.equals("ol")){
        	final int listSize = tempListOfNavItemsOfGroupType.size();

        	if (listSize > 1){
        		final int posOfCurrentGroup = tempListOfNavItemsOfGroupType.size() - 1;
        		if (posOfCurrentGroup >= 0){
        			currentNavItem = tempListOfNavItemsOfGroupType.get(posOfCurrentGroup);
        			tempListOfNavItemsOfGroupType.remove(posOfCurrentGroup);
        		}

        	}else if (listSize == 1){
        		parsingNavItemList = false;
        		
        		// when processed last li in OL add it to a list and remove the span from temp list of nav items
        		currentNavItem = tempListOfNavItemsOfGroupType.get(0);
        		tempListOfNavItemsOfGroupType.remove(0);
        	}

        }else if(localName.equals("nav")){
        	navLists.add(currentNavList);
        	
        	if ("toc".equals(currentNavList.getType())){
        		indexOfTocInList = navLists.size()-1;
        	}
        	
        	// Clearing both lets the next nav's first ol start a fresh top-level list.
        	currentNavList = null;
        	tempNavListSectionList = null;
        }
        
    }
    
	public ArrayList<NavList> getNavLists() {
		return navLists;
	}

	public void setNavLists(ArrayList<NavList> navLists) {
		this.navLists = navLists;
	}

	public ArrayList<EpubPageItem> getEpubPagesList() {
		return epubPagesList;
	}

	public void setLocationFile(File locationFile) {
		this.locationFolder = locationFile;
	}
    
}
