package dranerel.plandroid.epubsupport.fileContainers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import dranerel.plandroid.epubsupport.OpfManifestItem;

/** General file container for the Epub's package object (opf file)
 * which encloses:
 * <ul>
 * <li> paths for other epub objects (<i> {@link #ncxFile},
 * {@link #navDocFile} </i>) </li>
 * <li> manifest and spine chapters/docment lists</li>
 * </ul> 
 * 
 */
public class OpfFileContainer {

    private final File mFile;
    private File ncxFile;
    private File navDocFile;

    private String uid;
    private String language;
    private ArrayList<OpfManifestItem> spineList;
    private ArrayList<OpfManifestItem> mChList;
    private HashMap<String, Integer> itemIdsOrderMap;
    private LinkedHashMap<String, OpfManifestItem> spineHashMap;
    private String epubVersion;
    private String modifiedDateWarningMessage;
    private boolean isModifiedDatedWarning;
    private String noMatchIdWarningMessage;
    private boolean isNoMatchIdWarning;

    public OpfFileContainer(File opfFile) {
	mFile = opfFile;
    }

    /**
     * Rebuilds spineHashMap in spineList order, keyed by each item's number as a string. If
     * spineList is null it does nothing and leaves any earlier map in place. When two items share
     * a number, the later one replaces the value but keeps the earlier key's position.
     */
    public void generateHashMap() {
	if (spineList != null) {
	    spineHashMap = new LinkedHashMap<String, OpfManifestItem>();
	    for (int i = 0; i < spineList.size(); i++) {
		OpfManifestItem item = spineList.get(i);
		// Example: an item whose number is 3 is stored under the key "3".
		spineHashMap.put(String.valueOf(item.getItemNumber()), item);
	    }
	}
    }

    /**
     * @return the epubVersion
     */
    public String getEpubVersion() {
	return epubVersion;
    }

    /**
     * @param epubVersion
     *            the epubVersion to set
     */
    public void setEpubVersion(String epubVersion) {
	this.epubVersion = epubVersion;
    }

    /**
     * @return the itemIdsOrderMap
     */
    public HashMap<String, Integer> getItemIdsOrderMap() {
	return itemIdsOrderMap;
    }

    /**
     * @param itemIdsOrderMap
     *            the itemIdsOrderMap to set
     */
    public void setItemIdsOrderMap(HashMap<String, Integer> itemIdsOrderMap) {
	this.itemIdsOrderMap = itemIdsOrderMap;
    }

    /**
     * @return the mChList
     */
    public ArrayList<OpfManifestItem> getManifestChaptersList() {
	return mChList;
    }

    /**
     * @param mChList
     *            the mChList to set
     */
    public void setManifestChaptersList(ArrayList<OpfManifestItem> mChList) {
	this.mChList = mChList;
    }

    /**
     * @return the navDocFile
     */
    public File getNavDocFile() {
	return navDocFile;
    }

    /**
     * @param navDocFile
     *            the navDocFile to set
     */
    public void setNavDocFile(File navDocFile) {
	this.navDocFile = navDocFile;
    }

    /**
     * @return the ncxFile
     */
    public File getNcxFile() {
	return ncxFile;
    }

    /**
     * @param ncxFile
     *            the ncxFile to set
     */
    public void setNcxFile(File ncxFile) {
	this.ncxFile = ncxFile;
    }

    /**
     * @return the mFile
     */
    public File getOpfFile() {
	return mFile;
    }

    /**
     * @return the spineList
     */
    public ArrayList<OpfManifestItem> getSpineChaptersList() {
	return spineList;
    }

    /**
     * @param spineList
     *            the spineList to set
     */
    public void setSpineChaptersList(ArrayList<OpfManifestItem> spineList) {
	this.spineList = spineList;
	// Sorts the caller's list in place by OpfManifestItem's natural ordering. A null argument
	// throws NullPointerException after the field is already assigned. A spineHashMap built
	// earlier is not refreshed, so it can still reflect the previous list.
	Collections.sort(spineList);
    }

    /**
     * @return the spinHashMap
     */
    public LinkedHashMap<String, OpfManifestItem> getSpinHashMap() {
	// Built on first request. It stays null while spineList is null and is not rebuilt when the
	// spine list changes later.
	if (spineHashMap == null) {
	    generateHashMap();
	}
	return spineHashMap;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
	return language;
    }

    /**
     * @param language
     *            the language to set
     */
    public void setLanguage(String language) {
	this.language = language;
    }

    /**
     * @return the uid
     */
    public String getUid() {
	return uid;
    }

    /**
     * @param uid
     *            the uid to set
     */
    public void setUid(String uid) {
	this.uid = uid;
    }

    /**
     * 
     * @return true if a book id mismatch warning was raised
     */
    public boolean isNoMatchIdWarning() {
        return isNoMatchIdWarning;
    }

    /**
     * Each warning flag and its message are set separately; nothing here keeps the two consistent.
     */
    public void setIsNoMatchIdWarning(boolean isNoMatchIdWarning) {
        this.isNoMatchIdWarning = isNoMatchIdWarning;
    }

    public String getNoMatchIdWarningMessage() {
        return noMatchIdWarningMessage;
    }

    public void setNoMatchIdWarningMessage(String noMatchIdWarningMessage) {
        this.noMatchIdWarningMessage = noMatchIdWarningMessage;
    }
    /**
     * @return true if a last modified date discrepancy warning was raised
     */
    public boolean isModifiedDatedWarning() {
        return isModifiedDatedWarning;
    }

    public void setIsModifiedDatedWarning(boolean isModifiedDatedWarning) {
        this.isModifiedDatedWarning = isModifiedDatedWarning;
    }

    public String getModifiedDateWarningMessage() {
        return modifiedDateWarningMessage;
    }

    public void setModifiedDateWarningMessage(String modifiedDateWarningMessage) {
        this.modifiedDateWarningMessage = modifiedDateWarningMessage;
    }
}
