/*
 * Holds what DocumentsSelectorAsyncLoader produces: a flat document list when the display mode is
 * "linear", document groups otherwise, and a success flag that the loader sets only after the
 * matching load call returns.
 */
package dranerel.plandroid.asyncLoaders;

import java.util.ArrayList;

import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableDocumentGroup;

public class DocumentsSelectorLoadResult {

    private ArrayList<Document> docsList = null;
    private ArrayList<ExpandableDocumentGroup> docsGroups = null;
    private boolean wasOk;

    /**
     * Both lists start empty, so a caller reading a failed load (wasOk still false) gets empty
     * lists rather than null.
     */
    public DocumentsSelectorLoadResult(){
        docsList = new ArrayList<>();
        docsGroups = new ArrayList<>();
    }

    public ArrayList<Document> getDocsList() {
        return docsList;
    }

    public void setDocsList(ArrayList<Document> docsList) {
        this.docsList = docsList;
    }

    public ArrayList<ExpandableDocumentGroup> getDocsGroups() {
        return docsGroups;
    }

    public void setDocsGroups(ArrayList<ExpandableDocumentGroup> docsGroups) {
        this.docsGroups = docsGroups;
    }

    public boolean succeded() {
        return wasOk;
    }

    public void setSucceded(boolean ok){
        this.wasOk = ok;
    }
}
