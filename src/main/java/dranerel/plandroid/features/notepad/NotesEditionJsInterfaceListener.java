/*
 * Callbacks that pass the note page's script events to the screen that owns it: progress display,
 * errors, debug text, selection changes, content width and the last edited HTML.
 */
package dranerel.plandroid.features.notepad;

public interface NotesEditionJsInterfaceListener {
    void showWaitProgressBar();
    void hideWaitProgressBar();
    void openPlabScriptureReference(String href, String plaRefType);
    void tsjiJSError(String str);
    void tsjiJSDebug(String str);
    void tsjiStartSelectionMode();
    void tsjiEndSelectionMode();
    void tsjiSelectionChanged(String serializedRange, String text, String handleBounds, String menuBounds, String applierType);
    void tsjiSetContentWidth(float w);
    void lastEditedContentReceived(String htmlCode);
    void selectionHandleBoundsChanged(String handleBounds);
}
