/*
 * Pairs the downloaded insight letters with an error message; JworgInsightDownloaderFragment
 * unpacks both and passes them, with the output file name, to onInsightDownLoadPostExecute.
 */
package dranerel.plandroid.asyncDownloaders;

import java.util.ArrayList;

import dranerel.plandroid.features.insight.JworgInsightLetter;

public class JwOrgInsightAsyncTaskResult {

    private ArrayList<JworgInsightLetter> listOfLetters;
    /**
     * Null unless set; the fragment forwards it to the callback unchanged.
     */
    private String errorMessage;

    public ArrayList<JworgInsightLetter> getListOfLetters() {
        return listOfLetters;
    }

    public void setListOfLetters(ArrayList<JworgInsightLetter> listOfLetters) {
        this.listOfLetters = listOfLetters;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
