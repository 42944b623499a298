/*
 * Carries what FileItemsSelectorAsyncLoader produces: a file item list in "linear" display mode,
 * item groups otherwise, a success flag, and a flag telling whether the items came from a Document
 * directory instead of a File directory.
 */
package dranerel.plandroid.asyncLoaders;

import java.util.ArrayList;

import dranerel.plandroid.dialogs.ExpandableFileItemsGroup;
import dranerel.plandroid.dialogs.FileItem;

public class FileItemsSelectorLoadResult {

    private ArrayList<FileItem> fileItemsList = null;
    private ArrayList<ExpandableFileItemsGroup> fileItemsGroups = null;
    private boolean wasOk;
    private boolean usingDocumentInterface;

    /**
     * Both lists start empty so a failed load yields empty lists; the loader sets
     * usingDocumentInterface before trying the load, so it can be true while wasOk is false.
     */
    public FileItemsSelectorLoadResult(){
        fileItemsList = new ArrayList<>();
        fileItemsGroups = new ArrayList<>();
    }

    public ArrayList<FileItem> getFileItemsList() {
        return fileItemsList;
    }

    public void setFileItemsList(ArrayList<FileItem> fileItemsList) {
        this.fileItemsList = fileItemsList;
    }

    public ArrayList<ExpandableFileItemsGroup> getFileItemsGroups() {
        return fileItemsGroups;
    }

    public void setFileItemsGroups(ArrayList<ExpandableFileItemsGroup> fileItemsGroups) {
        this.fileItemsGroups = fileItemsGroups;
    }

    public boolean succeded() {
        return wasOk;
    }

    public void setSucceded(boolean ok){
        this.wasOk = ok;
    }

    public boolean isUsingDocumentInterface() {
        return usingDocumentInterface;
    }

    public void setUsingDocumentInterface(boolean usingDocumentInterface) {
        this.usingDocumentInterface = usingDocumentInterface;
    }
}
