package dranerel.plandroid.epubsupport.fileContainers;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.features.bible.BibleBook;

/** OPF specialized file container which additionally encloses a list of 
 *  book which are present inside a Bible document {@link #bibleBooksList}
 *
 */
public class BibleOpfFileContainer extends OpfFileContainer {

	/**
	 * Stays null until setBibleBooksList is called; the getter returns this same list, so callers
	 * share and can change it.
	 */
	private ArrayList<BibleBook> bibleBooksList;
	
	public BibleOpfFileContainer(File opfFile) {
		super(opfFile);
	}

	/**
	 * @return the bibleBooksList
	 */
	public ArrayList<BibleBook> getBibleBooksList() {
		return bibleBooksList;
	}

	/**
	 * @param bibleBooksList the bibleBooksList to set
	 */
	public void setBibleBooksList(ArrayList<BibleBook> bibleBooksList) {
		this.bibleBooksList = bibleBooksList;
	}

}
