/*
 * Indexes the chapter text of epub bibles in the full-text table t_epub_bible_fts and searches it.
 * Each chapter row stores a language#file#book key and an accent-stripped ASCII copy of its text
 * next to the original. A search normalizes the user's text the same way. It then builds a MATCH
 * expression that starts with a quoted phrase of either the file name or that key, so hits must
 * also contain that term. Results are mapped back into EpubBibleContent objects by column
 * position, and open() must run before any other call.
 */
package dranerel.plandroid.db.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.Normalizer;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.db.dataIO.SearchableDbOpenHelper;
import dranerel.plandroid.db.dataobjects.EpubBibleContent;

public class SearchableBibleDataSource {
	private static final String TAG = SearchableBibleDataSource.class
			.getSimpleName();
	private SQLiteDatabase database;
	private final SearchableDbOpenHelper dbHelper;
	/**
	 * The first column is SQLite's implicit rowid. cursorToEpubBibleContent reads by position and
	 * skips index 1 (the composite key) and index 9 (the ASCII copy).
	 */
	private final String[] allColumns = { "rowid", "bLangfNamebNumb",
			"fileName", "language", "bibleBook", "bibleBookNumber",
			"chapterNumber", "epubPage", "content", "asciiContent" };

	public SearchableBibleDataSource(Context context) {
		dbHelper = new SearchableDbOpenHelper(context);
	}

	public void close() {
	}

	/**
	 * Must be called before any insert, delete, count or search, since the database field stays
	 * null until then.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * The composite key joins language, file name and book number with "#": "fr", "bible.epub" and
	 * 3 give "fr#bible.epub#3", which is what book-scoped searches match on. The content is stored
	 * twice, as given and as the accent-stripped ASCII form that searches are normalized against.
	 * Returns the new rowid, or -1 on failure.
	 */
	public long insertBibleEpubContent(EpubBibleContent bibleContent) {
		ContentValues values = new ContentValues();
		values.put("bLangfNamebNumb", bibleContent.getBibleLanguage() + "#"
				+ bibleContent.getBibleFileName() + "#"
				+ String.valueOf(bibleContent.getBookNumber()));
		values.put("fileName", bibleContent.getBibleFileName());
		values.put("language", bibleContent.getBibleLanguage());
		values.put("bibleBook", bibleContent.getBookName());
		// The book number is stored as text; cursorToEpubBibleContent parses it back into an int.
		values.put("bibleBookNumber",
				String.valueOf(bibleContent.getBookNumber()));
		values.put("chapterNumber", bibleContent.getChapterNumber());
		values.put("epubPage", bibleContent.getChapterEpubPage());
		values.put("content", bibleContent.getChapterContent());
		values.put("asciiContent",
				normalizeAsAsciiString(bibleContent.getChapterContent()));
		return database.insert("t_epub_bible_fts", null, values);

	}

	public int deleteAllEpubBibleContents() {
		// The where clause "1" is true for every row, so all content is removed and the count of
		// deleted rows is returned.
		return database.delete("t_epub_bible_fts", "1", null);
	}

	/**
	 * Removes only rows whose file name and language both match exactly; returns how many were
	 * deleted.
	 */
	public int deleteAllEpubContentsForBibleAndLang(String bibleFileName,
			String bibleLanguage) {
		return database.delete("t_epub_bible_fts", "fileName= ? AND language= ?",
				new String[] { bibleFileName, bibleLanguage });
	}

	/**
	 * scope "book" limits matches to one book through the composite key; any other value
	 * puts only the file name in front as a phrase. In both branches matchingQueryString is bound
	 * as the MATCH argument, and finalQuery is only logged.
	 */
	public ArrayList<EpubBibleContent> getMatchingEpubContent(String bibleFileName, String bibleLanguage, String requiredText, String scope, String bookNumber) {
		// The query gets the same normalization as the stored asciiContent, so an accented search
		// term matches its unaccented form.
		String normalizedRequiredText = normalizeAsAsciiString(requiredText);
		PlaLogger.appendLog(TAG, "<p class='warningMsg'>","normalizedRequiredText : "+normalizedRequiredText );
		String matchingQueryString = "";
		String finalQuery = "";
		Cursor cursor;
		if ("book".equals(scope)) {
			matchingQueryString = getMatchingQueryStringForBook(bibleFileName,
					bibleLanguage, bookNumber, normalizedRequiredText);
			finalQuery = "t_epub_bible_fts MATCH ?";
			PlaLogger.appendLog(TAG,"<p class='warningMsg'>","Book finalQuery : "+finalQuery);
			cursor = database.query("t_epub_bible_fts", allColumns, finalQuery, new String[]{matchingQueryString}, null, null, null, null);
		} else {
			matchingQueryString = getGeneralMatchingQueryString(bibleFileName,
					bibleLanguage, normalizedRequiredText);
			finalQuery = "t_epub_bible_fts MATCH '" + matchingQueryString + "'";
			PlaLogger.appendLog(TAG,"<p class='warningMsg'>","General finalQuery : "+finalQuery);
			cursor = database.query("t_epub_bible_fts", allColumns, "t_epub_bible_fts MATCH ?", new String[]{ matchingQueryString }, null, null, null, null);
		}
		
		ArrayList<EpubBibleContent> matchingContentSet = new ArrayList<EpubBibleContent>();
		// A null cursor or an empty match set yields an empty list, never null.
		if (cursor != null && cursor.getCount() > 0) {
			if (!cursor.moveToFirst()) {
				return matchingContentSet;
			}
			while (!cursor.isAfterLast()) {
				EpubBibleContent bibleEpubCont = cursorToEpubBibleContent(cursor);
				matchingContentSet.add(bibleEpubCont);
				cursor.moveToNext();
			}
			cursor.close();
			return matchingContentSet;
		}
		if (cursor != null) {
			cursor.close();
		}
		return matchingContentSet;

	}
	
	/**
	 * NFD splits accented letters into a base letter plus combining marks, and stripping all
	 * non-ASCII then drops the marks. So "l'été" becomes "l'ete", and removing apostrophes gives
	 * "lete". A character with no ASCII base disappears entirely.
	 */
	private String normalizeAsAsciiString(String src) {
		String srcNormalized = Normalizer.normalize(src, Normalizer.Form.NFD);
		String srcNormalizedStripped = srcNormalized.replaceAll(
				"[^\\p{ASCII}]", "");
		srcNormalizedStripped = srcNormalizedStripped.replace("\u2019", "");
		srcNormalizedStripped = srcNormalizedStripped.replace("'", "");
        return srcNormalizedStripped;
	}

	/**
	 * Picks the FTS form of the text that follows the quoted file-name phrase. Text with spaces
	 * and no * or NEAR becomes one quoted phrase, as in "living water". Text holding "* " and
	 * ending in * is quoted too. Text with NEAR is passed raw, as an operator expression. Anything
	 * else, such as the single word grace, gets a trailing * for prefix matching, giving
	 * "bible.epub" grace*.
	 */
	private String getGeneralMatchingQueryString(String bibleFileName,
			String bibleLanguage, String normalizedRequiredText) {
		String matchPrefix = bibleFileName;
		if (normalizedRequiredText.contains(" ")
				&& !normalizedRequiredText.contains("*")
				&& !normalizedRequiredText.contains("NEAR")) {
			return "\"" + matchPrefix + "\"" + " \"" + normalizedRequiredText
					+ "\"";
		} else if (normalizedRequiredText.contains("* ")
				&& normalizedRequiredText.endsWith("*")) {
			return "\"" + matchPrefix + "\"" + " \"" + normalizedRequiredText
					+ "\"";
		} else if (normalizedRequiredText.contains("NEAR")) {
			return "\"" + matchPrefix + "\"" + " " + normalizedRequiredText;
		} else {
			return "\"" + matchPrefix + "\"" + " " + normalizedRequiredText + "*";
		}
	}

	/**
	 * Same four cases as getGeneralMatchingQueryString, but the leading phrase is the
	 * language#file#book key, for example "fr#bible.epub#3" "living water", so only chapters of
	 * that book match.
	 */
	private String getMatchingQueryStringForBook(String bibleFileName,
			String bibleLanguage, String bookNumber,
			String normalizedRequiredText) {
		String matchPrefix = bibleLanguage + "#" + bibleFileName + "#"
				+ bookNumber;
		if (normalizedRequiredText.contains(" ")
				&& !normalizedRequiredText.contains("*")
				&& !normalizedRequiredText.contains("NEAR")) {
			return "\"" + matchPrefix + "\"" + " \"" + normalizedRequiredText
					+ "\"";
		} else if (normalizedRequiredText.contains("* ")
				&& normalizedRequiredText.endsWith("*")) {
			return "\"" + matchPrefix + "\"" + " \"" + normalizedRequiredText
					+ "\"";
		} else if (normalizedRequiredText.contains("NEAR")) {
			return "\"" + matchPrefix + "\"" + " " + normalizedRequiredText + "";
		} else {
			return "\"" + matchPrefix + "\"" + " " + normalizedRequiredText
					+ "*";
		}
	}

	/**
	 * Counts rows by fetching only rowid and taking the cursor's size; returns 0 when none match.
	 */
	public int getEpubContentRowsCount(String bibleFileName,
			String bibleLanguage) {
		Cursor cursor = database.query("t_epub_bible_fts", new String[] {"rowid"}, "fileName= ? AND language= ?",
				new String[] { bibleFileName, bibleLanguage }, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int cursorCount = cursor.getCount();
			cursor.close();
			return cursorCount;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return 0;
		}
	}

	/**
	 * Maps the current row and returns null only for an empty result set. Integer.parseInt expects
	 * the book number column to hold digits, as insertBibleEpubContent writes it.
	 */
	private EpubBibleContent cursorToEpubBibleContent(Cursor cursor) {
		if (cursor.getCount() == 0) {
			return null;
		} else {
			EpubBibleContent bibleEpubContent = new EpubBibleContent();

			bibleEpubContent.setId(cursor.getLong(0));
			bibleEpubContent.setBibleFileName(cursor.getString(2));
			bibleEpubContent.setBibleLanguage(cursor.getString(3));
			bibleEpubContent.setBookName(cursor.getString(4));
			bibleEpubContent.setBookNumber(Integer.parseInt(cursor.getString(5)));
			bibleEpubContent.setChapterNumber(cursor.getString(6));
			bibleEpubContent.setChapterEpubPage(cursor.getString(7));
			bibleEpubContent.setChapterContent(cursor.getString(8));

			return bibleEpubContent;
		}
	}

}
