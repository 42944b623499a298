package dranerel.plandroid.epubsupport;

/**
 * Implemented by the fragments whose web view shows scripture references: the view passes on the
 * index, in the fragment's parsed list, of the reference that was tapped.
 */
public interface ScriptureReferenceRequestListener {

    void onScriptureRequested(int referenceIndex);
}
