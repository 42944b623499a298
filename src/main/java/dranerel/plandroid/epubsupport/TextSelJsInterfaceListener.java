/*
 * Declares the callbacks through which page script events reach the host: scripture references,
 * user notes, the wait progress bar, script errors and debug messages, the start and end of
 * selection mode, selection and highlight changes, and the content width. WebViewJavaInterface
 * forwards each one by posting it through its Handler, so implementers receive them on that
 * Handler's thread.
 */
package dranerel.plandroid.epubsupport;

/**
 * Interface that must be implemented by activities that want to receive information about text
 * selection in the webview.
 */
public interface TextSelJsInterfaceListener {

   void openPlabScriptureReference(String internalURI, String version);

   void openUserNote(String rangySerialisedSelection, String serializedHighlights, String handleBounds,
                     String menuBounds, String applierType, String hlBookmark);

   void showWaitProgressBar();

   void hideWaitProgressBar();

   void tsjiJSError(String error);

   void tsjiJSDebug(String debugMessage);

   void tsjiStartSelectionMode();

   void tsjiEndSelectionMode();

   void tsjiSelectionChanged(String rangySerialisedSelection,
                             String text, String handleBounds, String menuBounds, String applierType);

   void updateCurrentSerializedHighlights(String rangySerialisedSelection,
                                          String serializedHighlights,
                                          String handleBounds,
                                          String applierType, String hlBookmark);

   void tsjiSetContentWidth(float width);
}
