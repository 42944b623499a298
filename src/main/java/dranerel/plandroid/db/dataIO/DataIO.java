/*
 * Static gateway to the app's local database for reading marks and traces, shortcuts, scripture
 * reference marks, epub highlights and notes, the jw.org page cache, download traces and
 * searchable Bible text. initializeDataSources must run before any other method, because each
 * wrapper dereferences a static data source that stays null until then. Each wrapper opens its
 * data source, makes one or a few calls and closes it again, so no connection is held between
 * calls. Several methods also keep the shared lists on PlandroidApp in step with the stored rows
 * and set preference flags, such as dbModified and scriptRefMarksChanged, for other code to read.
 */
package dranerel.plandroid.db.dataIO;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.Html;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataobjects.DownloadTrace;
import dranerel.plandroid.db.dataobjects.EpubBibleContent;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.db.dataobjects.ExtractedEpubHighlight;
import dranerel.plandroid.db.dataobjects.HighlightedEpub;
import dranerel.plandroid.db.dataobjects.JwOrgCacheEntry;
import dranerel.plandroid.db.datasources.BibleReferencesDataSource;
import dranerel.plandroid.db.datasources.HighlightsDataSource;
import dranerel.plandroid.db.datasources.JwOrgCacheDataSource;
import dranerel.plandroid.db.datasources.ReadingMarksDataSource;
import dranerel.plandroid.db.datasources.SearchableBibleDataSource;
import dranerel.plandroid.db.datasources.ShortcutsDataSource;
import dranerel.plandroid.features.Shortcut;
import dranerel.plandroid.features.bible.Bible;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.jworg.Isa5417Publication;
import dranerel.plandroid.features.jworg.JwOrgPage;
import dranerel.plandroid.features.jworg.JwOrgPublication;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;

/**
 * Declared abstract and holding only static members, so it is used without instances; all of its
 * state is the data source fields below plus the lists and preferences it writes.
 */
public abstract class DataIO {
	
	private final static String TAG = DataIO.class.getSimpleName();

	/**
	 * These stay null until initializeDataSources runs, and every public method dereferences one
	 * of them.
	 */
	private static ReadingMarksDataSource rMarksDataSource;
	private static ShortcutsDataSource shcutsDataSource;
	private static BibleReferencesDataSource bRefsMarksDataSource;
	private static HighlightsDataSource highlightsDataSource;
	private static JwOrgCacheDataSource jwCacheDataSource;
	private static SearchableBibleDataSource searchBibleDs;
	
	public static final int MAX_SHORTCUTS = 10;

	/**
	 * Must run before any other method here. Calling it again replaces every source with a new one
	 * bound to the given context.
	 */
	public static void initializeDataSources(Context ctx) {
		rMarksDataSource = new ReadingMarksDataSource(ctx);
		shcutsDataSource = new ShortcutsDataSource(ctx);
		bRefsMarksDataSource = new BibleReferencesDataSource(ctx);
		highlightsDataSource = new HighlightsDataSource(ctx);
		jwCacheDataSource = new JwOrgCacheDataSource(ctx);
		searchBibleDs = new SearchableBibleDataSource(ctx);
	}
	
	//============ Bookmarks (DB) related ===========
	public static long addBookmark(ReadingMark mark){
    	// The creation date is stamped here, overwriting any value the caller set. The result is
    	// whatever insertReadingMark returns.
    	mark.setCreationDate(System.currentTimeMillis());
    	long r;
    	rMarksDataSource.open();
    		r = rMarksDataSource.insertReadingMark(mark);
    	rMarksDataSource.close();
    	return r;
    }
	
	//============ Shortcuts (DB) related ===========
	public static long addShortcut(Shortcut shortcut){
		// The device locale's language, not a publication language, picks the directory and label
		// used to reload the shortcut list after the insert.
		String currentContentLanguage = PlandroidApp.getContext().getResources()
							.getConfiguration().locale.getLanguage();
		shortcut.setCreationDate(System.currentTimeMillis());
    	long r;
    	shcutsDataSource.open();
    		r = shcutsDataSource.insertShortcut(shortcut, false);
    		File publicationsDlabelDirectory = FileIO.getDefaultLanguageDirectory(currentContentLanguage);
    		// The label is the language code framed by URL-encoded slashes, e.g. "en" gives
    		// "!%2Fen!%2F". retrieveAllShortcutsFromDb builds it the same way, so the two must
    		// stay alike.
    		String epubLanguageLabel = "!%2F" + currentContentLanguage + "!%2F";
    		// Reloading the whole list while the source is still open lets
    		// PlandroidApp.mShortcutsList include the row just inserted.
    		PlandroidApp.mShortcutsList = shcutsDataSource.getAllShortcuts(publicationsDlabelDirectory.getPath(), epubLanguageLabel);
    	shcutsDataSource.close();
    	markLocalDatabaseAsModified();
    	return r;
    }
	
	/**
	 * The shortcut lookups open and close the source around a single query and return its result
	 * unchanged.
	 */
	public static Shortcut getShortcutByFilePath(String filePath) {
		shcutsDataSource.open();
			Shortcut shortcut = shcutsDataSource.getShortcutByFilePath(filePath);  
		shcutsDataSource.close();
		return shortcut;
    }
	
	public static Shortcut getShortcutByDocumentUri(String documentUri) {
		shcutsDataSource.open();
			Shortcut shortcut = shcutsDataSource.getShortcutByDocumentUri(documentUri);  
		shcutsDataSource.close();
		return shortcut;
    }
	
	//============ Epub Highlights&Notes (DB) related =============

	public static String getSerializedEpubHighlightsForEpubBook(Book pBook) {
		highlightsDataSource.open();
			// The highlights come back as one serialized string, which is logged at debug level
			// before it is returned.
			String serializedHls = highlightsDataSource.getSerializedEpubHighlightsForEpubBookFile(pBook);
		highlightsDataSource.close();
		PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "Epub serializedHls were: " + serializedHls);
		return serializedHls;
	}
	
	private static ArrayList<EpubHighlight> getAllEpubHighlightsForEpubBookFileName(
			String epubBookFileName) {
		// Highlights are stored under the path of the book's unzipped directory, so the epub file
		// name is mapped to that path before the query.
		File bookDirectory = EpubIO.getEpubUnzipedDirectory(epubBookFileName);
		highlightsDataSource.open();
			ArrayList<EpubHighlight> epubHighlights = 
					highlightsDataSource.getAllEpubHighlightsForBookCacheFilePath(bookDirectory.getPath());
		highlightsDataSource.close();
		return epubHighlights;
	}

	public static boolean hasEpubHighlightsForBookFilePath(String epubBookFileName) {
		// Uses the same file-name-to-directory mapping as the private lookup above, so both query
		// by the same key.
		File bookDirectory = EpubIO.getEpubUnzipedDirectory(epubBookFileName);
		highlightsDataSource.open();
				boolean hasHighlights = 
						highlightsDataSource.hasEpubHighlightsForBookCacheFilePath(bookDirectory.getPath());
			highlightsDataSource.close();
		return hasHighlights; 
	}

	public static ArrayList<String> getHighlightedEpubBookPaths() {
		highlightsDataSource.open();
			ArrayList<String> highlightedBookPaths =
					highlightsDataSource.getAllPathsOfHighlightedEpubBooks();
		highlightsDataSource.close();	
		return highlightedBookPaths;
	}

	public static EpubHighlight getEpubHighlight(String htmlFilePath) {
		highlightsDataSource.open();
			EpubHighlight highlight = highlightsDataSource.getEpubHighlight(htmlFilePath);  
		highlightsDataSource.close();
		return highlight;
	}

	/**
	 * Inserting a highlight sets the dbModified flag; updateEpubHighlight below does not call
	 * markLocalDatabaseAsModified.
	 */
	public static long addEpubHighlight(EpubHighlight hl) {
		long r;
    	highlightsDataSource.open();
    		r = highlightsDataSource.insertEpubHighlight(hl);
    	highlightsDataSource.close();
    	markLocalDatabaseAsModified();
    	return r;
	}
	
	public static long updateEpubHighlight(EpubHighlight hl) {
		long r;
    	highlightsDataSource.open();
    		r = highlightsDataSource.updateEpubHighlight(hl);
    	highlightsDataSource.close();
    	return r;
	}
	
	public static EpubNote getEpubNote(int globalHighlightId, int rangyHighlightId) {
    	highlightsDataSource.open();
    		EpubNote note = highlightsDataSource.getEpubNote(globalHighlightId, rangyHighlightId);
    	highlightsDataSource.close();
    	return note;
	}
	
	public static ArrayList<EpubNote> getAllEpubNotesRelatedToHighlight(int hlId) {
		highlightsDataSource.open();
			// The data source takes the global highlight id as a string, so the int is converted
			// here.
			ArrayList<EpubNote> notesList = highlightsDataSource.getAllNotesForGlobalHighlightId(String.valueOf(hlId));
		highlightsDataSource.close();
		return notesList;
	}

	public static long addEpubNote(EpubNote note) {
		long r;
    	highlightsDataSource.open();
    		r = highlightsDataSource.insertEpubNote(note);
    	highlightsDataSource.close();
    	return r;
	}
	
	public static long updateEpubNote(EpubNote note) {
		long r;
    	highlightsDataSource.open();
    		r = highlightsDataSource.updateEpubNote(note);
    	highlightsDataSource.close();
    	return r;
	}
	
	public static int removeEpubNote(EpubNote note) {
		int r;
    	highlightsDataSource.open();
    		r = highlightsDataSource.deleteEpubNote(note);
    	highlightsDataSource.close();
    	return r;
	}
	
	/**
	 * The jw.org cache wrappers key publication lists by page URL and inner pages by document URL.
	 * Each opens jwCacheDataSource for a single call and returns that call's count or id.
	 */
	public static int removePublicationsListFromCache(String pageUrl) {
		int r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.deleteJwOrgPubsPageCache(pageUrl);
    	jwCacheDataSource.close();
    	return r;
	}
	
	public static int removeIsa5417PublicationsListFromCache(String pageUrl) {
		int r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.deleteIsa5417PubsPageCache(pageUrl);
    	jwCacheDataSource.close();
    	return r;
	}
	
	public static int removePubsInnerPagesListFromCache(String docUrl) {
		int r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.deleteJwOrgPubsPageInnerPagesCache(docUrl);
    	jwCacheDataSource.close();
    	return r;
	}

	public static ArrayList<JwOrgPublication> getPublicationslistFromCache(
			String pageUrl) {
		jwCacheDataSource.open();
			ArrayList<JwOrgPublication> publications = 
					jwCacheDataSource.getJwOrgPubsPageCache(pageUrl);
		jwCacheDataSource.close();
		return publications;
	}
	
	public static ArrayList<Isa5417Publication> getIsa5417PublicationslistFromCache(
			String pageUrl) {
		jwCacheDataSource.open();
			ArrayList<Isa5417Publication> publications = 
					jwCacheDataSource.getIsa5417PubsPageCache(pageUrl);
		jwCacheDataSource.close();
		return publications;
	}
	
	public static ArrayList<JwOrgPage> getPageslistFromCache(String docUrl) {
		jwCacheDataSource.open();
			ArrayList<JwOrgPage> pages = 
					jwCacheDataSource.getJwOrgPubsPageInnerPagesCache(docUrl);
		jwCacheDataSource.close();
		return pages;
	}

	public static JwOrgCacheEntry getJwOrgCacheEntry(String jworgCacheEntryName) {
		JwOrgCacheEntry cacheEntry;
    	jwCacheDataSource.open();
    		cacheEntry = jwCacheDataSource.getJwOrgCacheEntry(jworgCacheEntryName); 
    	jwCacheDataSource.close();
    	return cacheEntry;
	}

	/**
	 * Items are cached one per call under the given entry name, so a caller storing a whole list
	 * opens and closes the source once per item.
	 */
	public static long addJwOrgPublicationCache(JwOrgPublication jwOrgPublication,
			String jworgCacheEntryName) {
		long r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.insertJwOrgPubCache(jwOrgPublication, jworgCacheEntryName);  
    	jwCacheDataSource.close();
    	return r;
	}
	
	public static long addIsa5417PublicationCache(Isa5417Publication isa5417Publication,
			String parentPubLabel) {
		long r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.insertIsa5417PubCache(isa5417Publication, parentPubLabel);
    	jwCacheDataSource.close();
    	return r;
	}

	public static long addJwOrgPubsInnerPageCache(JwOrgPage pubInnerPage,
			String docUrl) {
		long r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.insertJwOrgPubsPagesCache(pubInnerPage, docUrl);
    	jwCacheDataSource.close();
    	return r;
	}

	public static long addJwOrgCacheEntry(JwOrgCacheEntry cacheEntry) {
		long r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.insertJwOrgCacheEntry(cacheEntry);
    	jwCacheDataSource.close();
    	return r;
	}
	
	public static long updateJwOrgCacheEntry(JwOrgCacheEntry cacheEntry) {
		long r;
    	jwCacheDataSource.open();
    		r = jwCacheDataSource.updateJwOrgCacheEntry(cacheEntry);
    	jwCacheDataSource.close();
    	return r;
	}

	/**
	 * Used only by deleteAllHighlightsData, which calls it once per highlight, each with its own
	 * open and close.
	 */
	private static int removeEpubHighlight(EpubHighlight hl) {
		int r;
    	highlightsDataSource.open();
    		r = highlightsDataSource.deleteHighlight(hl);
    	highlightsDataSource.close();
    	return r;
	}

	/**
	 * Returns true even when the book has no highlights. It returns false only when an exception
	 * occurs, which is logged; highlights removed before the failure stay removed.
	 */
	public static boolean deleteAllHighlightsData(String epubBookFileName) {
		try {
			ArrayList<EpubHighlight> epubHighlights = 
					getAllEpubHighlightsForEpubBookFileName(epubBookFileName);
			// A null or empty result skips the loop and still counts as success.
			if (epubHighlights!=null && !epubHighlights.isEmpty()) {
				for (EpubHighlight epubHighlight : epubHighlights) {
					removeEpubHighlight(epubHighlight);
				}
			}
			return true;
		} catch (Exception e) {
			PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
		}
		return false;
	}
	

	/**
	 * Imports the highlights and notes of the .plahl file that SettingsActivity copied to
	 * tempBackedHighlightsFile, when the importHighlights flag is set. Each page path is moved onto
	 * the local unzipped book; a page that already has highlights takes the imported ones only
	 * when they are longer, as the Drive sync does. The flag is cleared afterwards.
	 */
	public static void importBackedHighlights(Context ctx) {
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// When the flag is not set, there is nothing to import and the flag is left as it is.
		if (!sPrefs.getBoolean("importHighlights", false)) {
			return;
		}
		// try-with-resources closes the reader. A missing temp file throws here and is caught
		// below, and the flag is still cleared afterwards.
		try (Reader reader = new InputStreamReader(ctx.openFileInput("tempBackedHighlightsFile"), "UTF-8")) {
			HighlightedEpub highlightedEpub = new Gson().fromJson(reader, HighlightedEpub.class);
			// Gson yields null for an empty file, and a file without an extracted-highlights list
			// is treated the same way: nothing is imported.
			if (highlightedEpub != null && highlightedEpub.getExtractedHighlights() != null) {
				String localEpubFileFolderPath = EpubIO.getEpubUnzipedDirectory(highlightedEpub.getEpubFileName()).getPath();
				String localEpubFilePath = LoadHelper.getEpubBookFilePathFromFileName(highlightedEpub.getEpubFileName());
				// One open covers the whole loop; the finally block closes the source even if an
				// insert or update throws partway through.
				highlightsDataSource.open();
				try {
				for (ExtractedEpubHighlight extractedHighlight : highlightedEpub.getExtractedHighlights()) {
					String htmlFilePath = extractedHighlight.getCurrentHtmlFilePath();
					// A page path without "OEBPS/" cannot be rebased onto the local book, so it is
					// skipped.
					if (htmlFilePath == null || !htmlFilePath.contains("OEBPS/")) {
						continue;
					}
					// 6 is the length of "OEBPS/". For example, ".../OEBPS/ch1.xhtml" with local
					// folder "/books/abc" becomes "/books/abc/OEBPS/ch1.xhtml". indexOf takes the
					// first occurrence of "OEBPS/".
					String newFullUrl = localEpubFileFolderPath + "/OEBPS/" + htmlFilePath.substring(htmlFilePath.indexOf("OEBPS/") + 6);
					// Looking up by the rebased path decides between insert, replace and skip for
					// this page.
					EpubHighlight localHighlight = highlightsDataSource.getEpubHighlight(newFullUrl);
					int globalHighlightId;
					if (localHighlight == null) {
						extractedHighlight.setCurrentHtmlFilePath(newFullUrl);
						extractedHighlight.setEpubFilePath(localEpubFilePath);
						extractedHighlight.setEpubFileId(highlightedEpub.getEpubFileId());
						// The new row id is narrowed to int because notes store the global
						// highlight id as an int.
						globalHighlightId = (int) highlightsDataSource.insertEpubHighlight(extractedHighlight);
					} else if (extractedHighlight.getSerializedHighlights().length() > localHighlight.getSerializedHighlights().length()) {
						for (EpubNote localNote : highlightsDataSource.getAllNotesForGlobalHighlightId(String.valueOf(localHighlight.getId()))) {
							highlightsDataSource.deleteEpubNote(localNote);
						}
						localHighlight.setSerializedHighlights(extractedHighlight.getSerializedHighlights());
						highlightsDataSource.updateEpubHighlight(localHighlight);
						globalHighlightId = localHighlight.getId();
					} else {
						continue;
					}
					// Imported notes are attached to the id found above, whether the page was
					// inserted or replaced.
					if (extractedHighlight.getRelatedNotes() != null) {
						for (EpubNote relatedNote : extractedHighlight.getRelatedNotes()) {
							relatedNote.setGlobalHighlightId(globalHighlightId);
							highlightsDataSource.insertEpubNote(relatedNote);
						}
					}
				}
				} finally {
					highlightsDataSource.close();
				}
				// Reached only when the file parsed with a highlight list; an import of zero pages
				// still sets the flag.
				markLocalDatabaseAsModified();
			}
		} catch (Exception e) {
			// Any failure is only logged. The flag is still cleared below, so a failed import is
			// not retried on the next call.
			PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", e.toString());
		}
		Editor sPrefsEditor = sPrefs.edit();
		sPrefsEditor.putBoolean("importHighlights", false);
		sPrefsEditor.commit();
	}
    
    //============ OTHER Bookmarks (DB) related ===========
    
    /***
     * Inserts a reading trace in database, or updates the matching
     *  existing one, and updates its id reference so that
     * the reading traces list stays ordered.
     * Note: the object param is modified to reflect the
     *      added mark.
     *      
     * @param mark
     */
    public static void addReadingTrace(ReadingMark mark){
    	mark.setCreationDate(System.currentTimeMillis()); //Position MUST be set before
    	
    	// If the list was never loaded by retrieveAllReadingTracesFromDb, the method returns after
    	// stamping the date: nothing is stored and dbModified is not set.
    	if (PlandroidApp.mReadingTraceList==null) return;

    	boolean markAlreadyExists = false;
    	
    	// A match needs the same title plus either the same publication file path or the same
    	// external URI; a null path or URI on the new mark never matches.
    	for (ReadingMark currentMark : PlandroidApp.mReadingTraceList){
    		
    		// Same titles
    		if (currentMark.getTitle().equals(mark.getTitle())){
    			
    			//Matching Epub: Same titles and filePath(s) match
    			if (mark.getPubFilePath()!=null && mark.getPubFilePath().equals(currentMark.getPubFilePath())){
    				
    				// Only the stored row of the existing id is updated; the entry in
    				// PlandroidApp.mReadingTraceList is not replaced or moved here.
    				updateReadingTrace(currentMark.getId(), mark); //Updates position and date
	    			
	    			markAlreadyExists=true;
	    			break;
	    			
				//Matching External Uri(s): Same titles and externalUris match
    			} else if (mark.getPubExternalUri()!=null && mark.getPubExternalUri().equals(currentMark.getPubExternalUri())){
					
    				updateReadingTrace(currentMark.getId(), mark); //Updates position and date
	    			
	    			markAlreadyExists=true;
	    			break;
    			}
    		}
    	}
    	
    	
    	if (markAlreadyExists==false){
    		rMarksDataSource.open();
    		
    		//If exceeds 50 traces, we'll exclude the oldest one
    		if (PlandroidApp.mReadingTraceList.size()>50) {
    			ReadingMark currentBm = null;
    			int currentIndex = PlandroidApp.mReadingTraceList.size()-1;
    			currentBm = PlandroidApp.mReadingTraceList.get(currentIndex);
    			
    			rMarksDataSource.deleteTrace(currentBm);
    			PlandroidApp.mReadingTraceList.remove(currentIndex);    			
    		}
    		
			//Finally adding the new one...
    		long insertId = rMarksDataSource.insertReadingTrace(mark);
    		// A negative id means the insert failed. The mark then keeps its old id and is not
    		// added to the list.
    		if (insertId>=0) {
    			// don't forget to update id
    			mark.setId(insertId);
    			PlandroidApp.mReadingTraceList.add(0, mark);
    		}
    		
    		rMarksDataSource.close();
    		
    	}
    	// Set on both paths, including when only an existing trace was updated.
    	markLocalDatabaseAsModified();
    }

    /**
     * Records that local data changed and when, in milliseconds since the epoch. commit() writes
     * the preferences before returning, so a reader right after this call sees both values.
     */
    public static void markLocalDatabaseAsModified() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
		Editor ed = prefs.edit();
		ed.putBoolean("dbModified", true);
		ed.putLong("dbModifiedTime", System.currentTimeMillis());
		ed.commit();
	}
    
    
    public static long updateReadingTrace(long id, ReadingMark mark){
    	// Re-stamps the date, so a trace passed through addReadingTrace is stamped twice with
    	// nearly equal times.
    	mark.setCreationDate(System.currentTimeMillis()); //Position MUST be set before
    	
    	long r;
    	rMarksDataSource.open();
    		r = rMarksDataSource.updateReadingTrace(id, mark);  
    	rMarksDataSource.close();
    	return r;
    }
    
    /**
     * Despite the name, this loads the recent reading marks, not the reading traces held in
     * PlandroidApp.mReadingTraceList.
     */
    public static ArrayList<ReadingMark> getAllBookMarks() {
    	rMarksDataSource.open();    	
			ArrayList<ReadingMark> bookMarks = rMarksDataSource.getAllRecentReadingMarks(); 
		rMarksDataSource.close();
		return bookMarks;
	}
    
    /**
     * These deletes change only the database. PlandroidApp.mReadingTraceList is left as it is.
     */
    public static void deleteReadingTracesByBookFilePath(String bookFilePath) {
    	rMarksDataSource.open();
    	rMarksDataSource.deleteReadingTracesByBookFilePath(bookFilePath);
    	rMarksDataSource.close();		
	}
    
    public static void deleteReadingTracesByDocumentUri(String docUriString) {
    	rMarksDataSource.open();
    	rMarksDataSource.deleteReadingTracesByDocumentUri(docUriString);
    	rMarksDataSource.close();		
	}
    
    public static ReadingMark getReadingTraceForBookFilePath(String filePath) {
    	rMarksDataSource.open();
			ReadingMark readingMark = rMarksDataSource.getReadingTraceForBookFilePath(filePath); 
		rMarksDataSource.close();
		return readingMark;
	}
    
    public static ReadingMark getReadingTraceForDocumentUri(String docUri) {
    	rMarksDataSource.open();
			ReadingMark readingMark = rMarksDataSource.getReadingTraceForDocumentUri(docUri); 
		rMarksDataSource.close();
		return readingMark;
	}

    public static void deleteReadingMarksByBookFilePath(String filePath){
    	rMarksDataSource.open();
    	rMarksDataSource.deleteReadingMarksByBookFilePath(filePath);
    	rMarksDataSource.close();
    }

    public static void deleteReadingMarksByDocumentUri(String docUri){
    	rMarksDataSource.open();
    	rMarksDataSource.deleteReadingMarksByDocumentUri(docUri);
    	rMarksDataSource.close();
    }

    /**
     * Deleting shortcuts by path or URI does not touch PlandroidApp.mShortcutsList.
     */
    public static void deleteShortcutByFilePath(String filePath){
    	shcutsDataSource.open();
    	shcutsDataSource.deleteShortcutByFilePath(filePath);
    	shcutsDataSource.close();
    }

    public static void deleteShortcutByDocumentUri(String docUri){
    	shcutsDataSource.open();
    	shcutsDataSource.deleteShortcutByDocumentUri(docUri);
    	shcutsDataSource.close();
    }
	
	/**
	 * Returns the count that deleteMark reports.
	 */
	public static int removeBookmark(ReadingMark mark){
    	int r;
    	rMarksDataSource.open();
    		 r = rMarksDataSource.deleteMark(mark);
    	 rMarksDataSource.close();
    	 return r;
    }
	
	//============ Shortcuts (DB) related ===========
	public static int removeShortcut(int index){
    	// index refers to PlandroidApp.mShortcutsList, so an index outside the list throws. A null
    	// entry returns 0 without any delete.
    	int r = 0;
    	shcutsDataSource.open();
    		Shortcut s = PlandroidApp.mShortcutsList.get(index);
    		if (s!=null){
    			 r = shcutsDataSource.deleteShortcut(s);
    			 // The list entry is removed only when the database reports at least one deleted
    			 // row, keeping list positions in step with stored rows.
    			 if (r>0)
    				 PlandroidApp.mShortcutsList.remove(index);
    			 shcutsDataSource.close();
    		}    
    	 return r;
    }
    
    /**
     * Removes only the stored trace; the in-memory trace list is unchanged.
     */
    public static int removeReadingTrace(ReadingMark mark){
    	int r;
    	rMarksDataSource.open();
    		 r = rMarksDataSource.deleteTrace(mark);
    	 rMarksDataSource.close();
    	 return r;
    }
	
	//============ Bible References Marks (DB) related ===========
	public static void addScriptureReferenceMark(ScriptureReferenceMark mark){
    	// The date is stamped before the duplicate check, which relies on
    	// ScriptureReferenceMark.equals through indexOf.
    	mark.setCreationDate(System.currentTimeMillis());
    	if (PlandroidApp.mScriptureReferenceMarksList==null) return;

    	boolean markAlreadyExists = false;
    	
    	// A duplicate leaves the database and list unchanged, but the changed flag below is still
    	// set.
    	if (PlandroidApp.mScriptureReferenceMarksList.indexOf(mark)>=0)
    		markAlreadyExists=true;
    			
    	if (markAlreadyExists==false){
    		bRefsMarksDataSource.open();
    		
    		//If it reaches 50 marks, we'll exclude the oldest one
    		if (PlandroidApp.mScriptureReferenceMarksList.size()>=50) {
    			ScriptureReferenceMark currentBm = null;
    			int currentIndex = PlandroidApp.mScriptureReferenceMarksList.size()-1;
    			currentBm = PlandroidApp.mScriptureReferenceMarksList.get(currentIndex);
    			
    			bRefsMarksDataSource.deleteScriptureReference(currentBm);
    			PlandroidApp.mScriptureReferenceMarksList.remove(currentIndex);    
    		}
    		// The row id is narrowed to int to fit the mark's id.
    		int insertId = (int) bRefsMarksDataSource.insertScriptureReferenceMark(mark);
    		
			if (insertId>=0) {
				// don't forget to update id
				mark.setId(insertId);
				PlandroidApp.mScriptureReferenceMarksList.add(0, mark);
			}
    		
    		bRefsMarksDataSource.close();
    		
    	}
    	
    	// Set on every path past the null check. Scripture marks do not set dbModified.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
		Editor ed = prefs.edit();
    		ed.putBoolean("scriptRefMarksChanged", true);
    	ed.commit();
    }
	
	
	/**
	 * The lookup uses the creation time that addScriptureReferenceMark stamps in milliseconds.
	 */
	public static ScriptureReferenceMark getScriptureReferenceMarkByCreationTime(long creationMillis){
    	ScriptureReferenceMark mark;
    	bRefsMarksDataSource.open();
    		mark = bRefsMarksDataSource.getScriptureReferenceMarkByCreationTime(creationMillis);  
    	bRefsMarksDataSource.close();
    	return mark;
	}
	
	// ================== RETRIEVAL FROM DB (Full lists) =================
	
	public static void retrieveAllShortcutsFromDb(String mCurrentPubLanguageCode){	
		// Replaces the shared shortcut list as a whole, using the given language code rather than
		// the device locale that addShortcut uses.
		shcutsDataSource.open();
			File publicationsDlabelDirectory = FileIO.getDefaultLanguageDirectory(mCurrentPubLanguageCode);
    		String epubLanguageLabel = "!%2F" + mCurrentPubLanguageCode + "!%2F";
    		PlandroidApp.mShortcutsList = shcutsDataSource.getAllShortcuts(publicationsDlabelDirectory.getPath(), epubLanguageLabel);
    		
		shcutsDataSource.close();
	}
	
	public static void retrieveAllReadingTracesFromDb(){
		rMarksDataSource.open();
		
			// Replaces the shared trace list. addReadingTrace does nothing until this list is
			// loaded.
			PlandroidApp.mReadingTraceList = rMarksDataSource.getAllRecentReadingTraces();
		rMarksDataSource.close();
	}
	
	
	public static void retrieveAllBibleRefsFromDb(String periodToKeep){
		
		bRefsMarksDataSource.open();
			// Old references are purged with the fixed period "oneMonth" before the list is loaded
			// with periodToKeep, so the two periods can differ.
			bRefsMarksDataSource.deleteOldScriptureReferences("oneMonth");
			PlandroidApp.mScriptureReferenceMarksList = bRefsMarksDataSource.getAllBibleReferenceMarks(periodToKeep);
		bRefsMarksDataSource.close();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
		Editor ed = prefs.edit();
			// Set after every reload, so readers of the flag rebuild their view of the list.
			ed.putBoolean("scriptRefMarksChanged", true);
		ed.commit();
	}
	
	
	//============ Epub Bible search (DB) related =============
	
	private static long addBibleContent(EpubBibleContent epubBibleContent) {
    	// Writes one chapter row per call, with its own open and close; the indexer below calls it
    	// once per chapter.
    	long r;
    	searchBibleDs.open();
    		r = searchBibleDs.insertBibleEpubContent(epubBibleContent);
    	searchBibleDs.close();
    	return r;
	}

	public static ArrayList<EpubBibleContent> getMatchingEpubContent(
			String query, String scope, String scopeParamOptional) {
		String currentBibleName = BibleIO.getCurrentBible().getBibleShortFileName();
		String bibleLanguage = BibleIO.getCurrentBible().getBibleLanguage();
		ArrayList<EpubBibleContent> matchingEntries;
		// Only "book" passes the scope and its parameter through. Any other value, including null,
		// searches "global" with a null parameter.
		if ("book".equals(scope)) {
			searchBibleDs.open();
				matchingEntries = searchBibleDs.getMatchingEpubContent(currentBibleName, bibleLanguage, query, scope, scopeParamOptional);
			searchBibleDs.close();
		} else {
			searchBibleDs.open();
				matchingEntries = searchBibleDs.getMatchingEpubContent(currentBibleName, bibleLanguage, query, "global", null);
			searchBibleDs.close();
		}
		return matchingEntries;
	}

	/***
	 * Returns if the current(default) Bible is an Epub whose
	 * 	contents are all parsed for searchable versions (it is searchable).
	 * 	Checks the preferences file first, so the
	 * 	SearchableBibleDataSource is only queried when the flag is set.
	 * 
	 * @return true - if already searchable
	 */
	public static boolean isEpubDefaultBibleAlreadySearchable(){
		
		Bible currentBible = BibleIO.getCurrentBible();
		if (currentBible==null) return false;
		
		String currentBibleName = BibleIO.getCurrentBible().getBibleShortFileName();
		String bibleLanguage = BibleIO.getCurrentBible().getBibleLanguage();
		
		boolean alreadySearchable = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
		
		// For example, "es" gives "isEpubDefBibleSearchable_es". "en" with a file name starting
		// "nwt_" gives "isEpubDefBibleSearchable_en_2013", and any other "en" file gives
		// "_en_bi12". The key must match the one addCurrentEpubBibleForSearchableFeature writes.
		String pKey = "isEpubDefBibleSearchable_" + bibleLanguage;
		if (!("en".equals(bibleLanguage) || "pt".equals(bibleLanguage))){
			alreadySearchable = prefs.getBoolean(pKey, false);
		} else { // "en" or "pt"
			String versionSuffix = currentBibleName.startsWith("nwt_") ? "2013" : "bi12";
			pKey += "_" + versionSuffix;
			alreadySearchable = prefs.getBoolean(pKey, false);
		}
		
		// The flag alone is not enough: at least one stored row for this Bible name and language
		// is also required, so an emptied table reports false while the flag is still set.
		if (alreadySearchable) {
			searchBibleDs.open();
				int cnt = searchBibleDs.getEpubContentRowsCount(currentBibleName, bibleLanguage);
			searchBibleDs.close();
			if (cnt>0) return true;
		}
		
		return false;
	}

	/**
	 * Deletes existing epub content 
	 * for current bible language (which is the same on epub)
	 * @return number of deleted rows
	 */
	private static int deleteCurrentEpubBibleSearchableEntries(){
		
		String currentBibleName = BibleIO.getCurrentBible().getBibleShortFileName();
		String bibleLanguage = BibleIO.getCurrentBible().getBibleLanguage();
		int deletedRows = -1;
		
		searchBibleDs.open();
			// Rows are keyed by Bible short file name and language, the same pair used to insert
			// and count them.
			deletedRows = searchBibleDs.deleteAllEpubContentsForBibleAndLang(currentBibleName, bibleLanguage);
		searchBibleDs.close();
		
		return deletedRows;
	}
	
	/***
	 * Scrapes all content from spine Xhtml pages
	 * and indexes it to a searchable page.
	 * This may take a time.
	 * @return "OK" on success, "NA" if the current Bible is not an Epub,
	 *  or a file not found message
	 */
	public static String addCurrentEpubBibleForSearchableFeature() {
		
		Bible currentBible = BibleIO.getCurrentBible();
		// Both book lists are fetched before the epub check, so a null current Bible throws here
		// rather than returning "NA".
		ArrayList<BibleBook> hBooksList = currentBible.getBibleBooksList("h");
		ArrayList<BibleBook> gBooksList = currentBible.getBibleBooksList("g");
		
		String currentBibleName = BibleIO.getCurrentBible().getBibleShortFileName();
		String bibleLanguage = BibleIO.getCurrentBible().getBibleLanguage();
		
		// A non-epub Bible returns before anything is deleted.
		if (currentBible.isEpub() == false) return "NA";
		
		// Clearing existing rows first keeps a second run from storing every chapter twice.
		int deletedRows = deleteCurrentEpubBibleSearchableEntries();
		if (deletedRows>0){
			PlaLogger.appendLog("EpubContentsAdder", "<p class='warningMsg'>", "EpubBible already existing searchable entries were found. DeletedRows: " + String.valueOf(deletedRows));
		}
		
		for(BibleBook bBook : hBooksList){
			// Chapters occupy consecutive spine items starting at the parsed spine id, so spine
			// index = id - 1 + chapter offset. For example, id "40" with 28 chapters reads indices
			// 39 to 66 as chapters 1 to 28. A non-numeric id throws NumberFormatException.
			int spineItemIdStartNum = Integer.parseInt(bBook.getEpubSpineItemId());//Int value of spineItem starting id
			int index = spineItemIdStartNum -1;
			for (int i = 0; i <= bBook.getNumberOfChapters()-1; i++){
				String chapterEpubPageRef = currentBible.getSpineList().get(index+i).getHRef();
				File chapterEpubPageFile = new File(chapterEpubPageRef);
				// A missing page stops the whole run with a message. Rows written up to then stay,
				// and the searchable flag is not set, so isEpubDefaultBibleAlreadySearchable keeps
				// reporting false.
				if (!chapterEpubPageFile.exists()){
					PlaLogger.appendLog("HBookEpubContentsAdder", "<p class='exceptionMsg'>", "Internal Epub file doesn't exists: " + chapterEpubPageFile.getPath());
					return PlandroidApp.getContext().getString(R.string.filenotfound_message) + " " + chapterEpubPageFile;
				}
				
				// Reads file, converts html to string and sets as reader chapter Page content:
				String contentStrRead = FileIO.getContents(chapterEpubPageFile, "utf-8");
				// Html.fromHtml drops the markup, so the stored chapter text is plain text for the
				// search queries.
				contentStrRead = Html.fromHtml(contentStrRead).toString();
		
				// directly write the page content to database table
				EpubBibleContent epubBibleContent = new EpubBibleContent();
				epubBibleContent.setBibleFileName(currentBibleName);
				epubBibleContent.setBibleLanguage(bibleLanguage);
				epubBibleContent.setBookName(bBook.getBookTitle());
				epubBibleContent.setBookNumber(bBook.getBookNumber());
				// The chapter number is stored as a string built from the 1-based loop position.
				epubBibleContent.setChapterNumber(String.valueOf(i+1));
				epubBibleContent.setChapterEpubPage(chapterEpubPageRef);
				epubBibleContent.setChapterContent(contentStrRead);

				addBibleContent(epubBibleContent);
			}
			
		}

		// The "g" books go through the same steps as the "h" books, except for the log tag.
		for(BibleBook bBook : gBooksList){
			int spineItemIdStartNum = Integer.parseInt(bBook.getEpubSpineItemId());//Int value of spineItem starting id
			int index = spineItemIdStartNum -1;
			for (int i = 0; i <= bBook.getNumberOfChapters()-1; i++){
				String chapterEpubPageRef = currentBible.getSpineList().get(index+i).getHRef();
				File chapterEpubPageFile = new File(chapterEpubPageRef);
				if (!chapterEpubPageFile.exists()){
					PlaLogger.appendLog("GBookEpubContentsAdder", "<p class='exceptionMsg'>", "Internal Epub file doesn't exists: " + chapterEpubPageFile.getPath());
					return PlandroidApp.getContext().getString(R.string.filenotfound_message) + " " + chapterEpubPageFile;
				}
				
				// Reads file, converts html to string and sets as reader chapter Page content:
				String contentStrRead = FileIO.getContents(chapterEpubPageFile, "utf-8");
				contentStrRead = Html.fromHtml(contentStrRead).toString();
		
				// directly write the page content to database table
				EpubBibleContent epubBibleContent = new EpubBibleContent();
				epubBibleContent.setBibleFileName(currentBibleName);
				epubBibleContent.setBibleLanguage(bibleLanguage);
				epubBibleContent.setBookName(bBook.getBookTitle());
				epubBibleContent.setBookNumber(bBook.getBookNumber());
				epubBibleContent.setChapterNumber(String.valueOf(i+1));
				epubBibleContent.setChapterEpubPage(chapterEpubPageRef);
				epubBibleContent.setChapterContent(contentStrRead);

				addBibleContent(epubBibleContent);
			}
			
		}
		
		// The flag is written only after both loops finish, using the same key rule as
		// isEpubDefaultBibleAlreadySearchable.
		String pKey = "isEpubDefBibleSearchable_" + bibleLanguage;
		if ("en".equals(bibleLanguage) || "pt".equals(bibleLanguage)){
			String versionSuffix = currentBibleName.startsWith("nwt_") ? "2013" : "bi12";
			pKey += "_" + versionSuffix;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
		Editor ed = prefs.edit();
			ed.putBoolean(pKey, true);
		ed.commit();
		
		return "OK";
	}
	
	/**
	 * Adds a DownloadTrace to the database
	 * 
	 * @param downloadTrace to be added (written on disk)
	 * @return insert result
	 */
	public static long addDownloadTrace(DownloadTrace downloadTrace) {
		jwCacheDataSource.open();
			long r= jwCacheDataSource.insertDownloadTrace(downloadTrace);
		jwCacheDataSource.close();
		return r;
	}

	/**
	 * Deletes a DownloadTrace from disk
	 * 
	 * @param pendingDownloadTrace
	 */
	public static void deleteDownloadTrace(DownloadTrace pendingDownloadTrace) {
		jwCacheDataSource.open();
			jwCacheDataSource.deleteDownloadTrace(pendingDownloadTrace);
		jwCacheDataSource.close();
	}

	/**
	 * Retrieves the DownloadTrace from disk
	 * 
	 * @param downloadReference
	 * @return the DownloadTrace for the given reference
	 */
	public static DownloadTrace getDownloadTrace(long downloadReference) {
		DownloadTrace downloadTrace;
		jwCacheDataSource.open();
			downloadTrace = jwCacheDataSource.getDownloadTraceForReference(downloadReference);
		jwCacheDataSource.close();
		return downloadTrace;
	}

	/**
	 * A single open covers the lookup of the whole reference array.
	 */
	public static ArrayList<DownloadTrace> getDownloadTracesForMultipleReferences(long[] requests) {
		jwCacheDataSource.open();
			ArrayList<DownloadTrace> downloadTrace;
			downloadTrace = jwCacheDataSource.getDownloadTracesForMultipleReferences(requests);
		jwCacheDataSource.close();
		return downloadTrace;
	}
	
}
