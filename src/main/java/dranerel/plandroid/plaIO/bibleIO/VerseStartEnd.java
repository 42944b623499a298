/*
 * Parses a verse reference such as "3" or "3-5" into a start verse and an end verse, and the end
 * is exclusive.
 */
package dranerel.plandroid.plaIO.bibleIO;

import dranerel.plandroid.PlaLogger;

public class VerseStartEnd {
	public static final String TAG = VerseStartEnd.class.getSimpleName();
	int startVerse;
	int endVerse;
	public VerseStartEnd(String verseStr){
		// These defaults remain when parsing fails. A failed end number keeps an already parsed
		// startVerse, with endVerse one past it.
		startVerse = 1;
		endVerse = 2;
		
		String[] startEndArray;
		// An en dash is checked first; a reference without one is split on hyphens.
		if (verseStr.matches(".*[\\u2013].*")) {
			startEndArray = verseStr.split("[\\u2013]");
		} else {
			startEndArray = verseStr.split("[-]");
		}
		// A single number gives a one-verse range: "7" gives start 7 and end 8.
		if (startEndArray.length == 1){
			try {
				startVerse = Integer.parseInt(startEndArray[0]);
				endVerse = startVerse + 1;
			} catch (NumberFormatException e) {
				PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", 
						"Parsing verse reference threw a NumberFormatException. " +
						"Value:" + verseStr);
			}
		} else {
			try {
				startVerse = Integer.parseInt(startEndArray[0]);
				endVerse = startVerse + 1;
				// One is added to make the end exclusive: "3-5" gives start 3 and end 6. Any parts
				// after the second are ignored.
				endVerse = Integer.parseInt(startEndArray[1]) + 1;
			} catch (NumberFormatException e) {
				PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", 
						"Parsing verse reference threw a NumberFormatException. " +
						"Value:" + verseStr);
			}
		}
	}
}
