/*
 * Holds the publication list that the Isa5417 HTML loading task hands to its callbacks when it
 * finishes.
 */
package dranerel.plandroid.asyncDownloaders;

import java.util.ArrayList;

import dranerel.plandroid.features.jworg.Isa5417Publication;

public class Isa5417HtmlAsyncTaskResult {

    /**
     * Stays null until set, and the getter returns this same reference.
     */
    private ArrayList<Isa5417Publication> listOfPubs;

    public ArrayList<Isa5417Publication> getListOfPubs() {
        return listOfPubs;
    }

    public void setListOfPubs(ArrayList<Isa5417Publication> listOfPubs) {
        this.listOfPubs = listOfPubs;
    }

}
