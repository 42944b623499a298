package dranerel.plandroid.epubsupport;

/**
 * Implemented by the reader activities, which stop paging while text is being selected.
 */
public interface SelectionModeActivationListener {

    void onSelectionModeActivated(boolean selectionModeStarted);
}
