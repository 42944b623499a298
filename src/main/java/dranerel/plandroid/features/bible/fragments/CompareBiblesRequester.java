/*
 * Declares one no-argument callback for loading a new secondary Bible.
 */
package dranerel.plandroid.features.bible.fragments;

public interface CompareBiblesRequester {

	public void loadNewSecondaryBible();
}
