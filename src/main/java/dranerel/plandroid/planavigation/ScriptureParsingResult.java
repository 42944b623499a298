/*
 * Carries the result of scripture parsing: the rewritten HTML text and the clickable references
 * found in it.
 */
package dranerel.plandroid.planavigation;

import java.util.ArrayList;

public class ScriptureParsingResult {
    String newHtmlContent;
    /**
     * Starts as an empty list, so the getter returns null only after the setter is given null.
     */
    ArrayList<ScriptureClickableHtmlReference> listOfScriptureHtmlRefs = new ArrayList<>();

    public String getNewHtmlContent() {
        return newHtmlContent;
    }

    public void setNewHtmlContent(String newHtmlContent) {
        this.newHtmlContent = newHtmlContent;
    }

    public ArrayList<ScriptureClickableHtmlReference> getListOfScriptureHtmlRefs() {
        return listOfScriptureHtmlRefs;
    }

    public void setListOfScriptureHtmlRefs(ArrayList<ScriptureClickableHtmlReference> listOfScriptureHtmlRefs) {
        this.listOfScriptureHtmlRefs = listOfScriptureHtmlRefs;
    }
}
