/*
 * Holds the output of the jw.org HTML loading task that HtmlLoaderFragment forwards to its
 * callbacks: a publication list and a page list, each set and read on its own.
 */
package dranerel.plandroid.asyncDownloaders;

import java.util.ArrayList;

import dranerel.plandroid.features.jworg.JwOrgPage;
import dranerel.plandroid.features.jworg.JwOrgPublication;

public class JwOrgHtmlAsyncTaskResult {

    /**
     * Both lists start null, so a reader must check each one, since setting one does not set the
     * other.
     */
    private ArrayList<JwOrgPublication> listOfPubs;
    private ArrayList<JwOrgPage> listOfPages;

    public ArrayList<JwOrgPublication> getListOfPubs() {
        return listOfPubs;
    }

    public void setListOfPubs(ArrayList<JwOrgPublication> listOfPubs) {
        this.listOfPubs = listOfPubs;
    }

    public ArrayList<JwOrgPage> getListOfPages() {
        return listOfPages;
    }

    public void setListOfPages(ArrayList<JwOrgPage> listOfPages) {
        this.listOfPages = listOfPages;
    }
}
