package dranerel.plandroid.asyncLoaders;

import java.util.ArrayList;

import dranerel.plandroid.dialogs.ExpandableFileItemsGroup;
import dranerel.plandroid.dialogs.FileItem;

/**
 * Same shape as DocumentsSelectorLoadResult, plus a flag that says whether the items came from
 * Document directories or from File directories.
 */
public class FileItemsSelectorLoadResult {

    private ArrayList<FileItem> booksList = null;
    private ArrayList<ExpandableFileItemsGroup> bookGroups = null;
    private boolean wasOk;
    /**
     * Set only by the loader's Document branch, otherwise false.
     */
    private boolean usingDocumentInterface;

    /**
     * Both lists start empty, so a failed load still gives the caller non-null lists.
     */
    public FileItemsSelectorLoadResult(){
        booksList = new ArrayList<>();
        bookGroups = new ArrayList<>();
    }

    public ArrayList<FileItem> getFileItemsList() {
        return booksList;
    }

    public void setFileItemsList(ArrayList<FileItem> booksList) {
        this.booksList = booksList;
    }

    public ArrayList<ExpandableFileItemsGroup> getFileItemsGroups() {
        return bookGroups;
    }

    public void setFileItemsGroups(ArrayList<ExpandableFileItemsGroup> booksGroups) {
        this.bookGroups = booksGroups;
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
