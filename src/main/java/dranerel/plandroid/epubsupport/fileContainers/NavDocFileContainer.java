package dranerel.plandroid.epubsupport.fileContainers;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.epubsupport.epub30.NavList;

/** File container for the epub3's navigation document object;
 *  it also includes index of the table of contents in the list
 *  and the full list of epub pages
 *  
 */
public class NavDocFileContainer {
	/**
	 * Fixed at construction; there is no setter for the navigation document file.
	 */
	private final File mFile;
	/**
	 * Both lists stay null until their setters run, and the getters return the stored lists
	 * themselves.
	 */
	private ArrayList<NavList> nlList;
	private ArrayList<EpubPageItem> epubPagesList;
	/**
	 * Defaults to 0 until set, so 0 cannot tell "the first list" apart from "never set".
	 */
	private int indexOfTocInList;

    public NavDocFileContainer (File file) {
		mFile = file;
	}
	/**
	 * @return the nlList
	 */
	public ArrayList<NavList> getNavListsArrayList() {
		return nlList;
	}
	/**
	 * @param nlList the nlList to set
	 */
	public void setNavListsArrayList(ArrayList<NavList> nlList) {
		this.nlList = nlList;
	}
	/**
	 * @return the mFile
	 */
	public File getNavDocFile() {
		return mFile;
	}	
	/**
	 * @return the indexOfTocInList
	 */
	public int getIndexOfTocInList() {
		return indexOfTocInList;
	}
	/**
	 * @param indexOfTocInList the indexOfTocInList to set
	 */
	public void setIndexOfTocInList(int indexOfTocInList) {
		this.indexOfTocInList = indexOfTocInList;
	}
	/**
	 * @return the ePagesList
	 */
	public ArrayList<EpubPageItem> getEpubPagesList() {
		return epubPagesList;
	}
	/**
	 * @param ePagesList the ePagesList to set
	 */
	public void setEpubPagesList(ArrayList<EpubPageItem> ePagesList) {
		this.epubPagesList = ePagesList;
	}
}
