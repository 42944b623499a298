/*
 * Models one book, numbered 1 to 66, as an Android Parcelable value. The constructor checks the
 * number, reads the chapter count from the matching ChaptersByBibleBook constant, and fills a
 * table with one count per chapter through a 66-way switch. A title, an abbreviation, a list of
 * Chapter objects and two item id strings travel with the book. The list and the ids are changed
 * only through setters after construction. Equality and hashing rest on the abbreviation alone.
 * writeToParcel and readFromParcel move every field in one fixed order, so a book rebuilt through
 * CREATOR holds the same table and chapter count it was written with.
 */
package dranerel.plandroid.features.bible;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import dranerel.plandroid.ChaptersByBibleBook;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;

/**
 * Instances are built in one of two ways: from a book number, which fills the count table, or from
 * a Parcel written by writeToParcel. The Parcel path takes every value as written and does no
 * range check. Because equals and hashCode use only the abbreviation, two books with different
 * numbers but the same abbreviation count as equal in sets and maps.
 */
public class BibleBook implements Parcelable{

	/**
	 * The constructor sets this only after the range check passes, so it lies in 1..66 on that
	 * path. The parcel path copies whatever int was written. No setter exists, so it does not
	 * change after construction.
	 */
	private int bookNumber;
	/**
	 * Comes from ChaptersByBibleBook.BookN.getValue() for the given number, or from the Parcel. On
	 * both paths it is one less than nVerses.length, since each path sizes the array as nChapters
	 * + 1.
	 */
	private int nChapters;
	/**
	 * One-based table in which entry k holds the stored count for chapter k. Entry 0 is never
	 * written, so it keeps Java's default 0. getNVersesForChapter reads this array directly, and
	 * it is parcelled whole, including the unused entry 0.
	 */
	private int[] nVerses;
	private String titleText;
	/**
	 * Acts as the identity key, since equals compares it and hashCode hashes it. Do not change it
	 * while the book sits in a HashSet or serves as a HashMap key.
	 */
	private String bookAbrev;
	/**
	 * Starts empty in the number-based constructor, and nothing in this class adds to it.
	 * getChaptersList hands out this same list reference.
	 */
	private ArrayList<Chapter> listOfChapters;
	/**
	 * This id and the one below stay null after the number-based constructor until their setters
	 * are called. A null string is parcelled and read back as null.
	 */
	private String epubManifestItemId;
	private String epubSpineItemId;

	/**
	 * Builds a book from its number, abbreviation and title. The number must pass the range check
	 * and also picks the switch case that sets nChapters and nVerses. For 0 or 67 it throws
	 * IndexOutOfBoundsException with a message ending in that number, for example "...parameter;
	 * 67", and the caller never gets the partly built object.
	 */
	public BibleBook (int number, String abrev, String title) throws IndexOutOfBoundsException{
		titleText = title;
		bookAbrev = abrev;
		listOfChapters = new ArrayList<Chapter>();
		// Both bounds are exclusive, so 1 and 66 pass while 0, 67 and any negative number fail.
		// The title, abbreviation and empty list are assigned before this check, but they are
		// dropped with the object when it throws.
		if (0 < number && number < 67) //There are 66 books in the Bible
		{
			bookNumber = number;
		} else {
			throw new IndexOutOfBoundsException("The BibleBook class doesn't accept this parameter; " + String.valueOf(number));
		}
		// Every number from 1 to 66 has a case, so once the check above passes exactly one case
		// runs and nChapters and nVerses are always set. No default branch is needed because no
		// other value reaches this point.
		switch (number) {
			case 1: //Book 1
					// Each case follows the same steps: read the chapter count, allocate nChapters
					// + 1 slots, then write entries 1 through the last listed index. The
					// constant's value must be at least that last index, here 50, or the first
					// out-of-range write throws ArrayIndexOutOfBoundsException and construction
					// fails.
					nChapters = ChaptersByBibleBook.Book1.getValue();
					// The extra slot lets chapter numbers serve directly as indexes. With 50
					// chapters the array has 51 entries, indexes 0 to 50, and index 0 stays 0. If
					// a constant were larger than the last written index, the unwritten entries
					// would stay 0, and getNVersesForChapter would return 0 for them rather than
					// its fallback 1.
					nVerses = new int[nChapters + 1];
					nVerses[1] = 31;
					nVerses[2] = 25;
					nVerses[3] = 24;
					nVerses[4] = 26;
					nVerses[5] = 32;
					nVerses[6] = 22;
					nVerses[7] = 24;
					nVerses[8] = 22;
					nVerses[9] = 29;
					nVerses[10] = 32;
					nVerses[11] = 32;
					nVerses[12] = 20;
					nVerses[13] = 18;
					nVerses[14] = 24;
					nVerses[15] = 21;
					nVerses[16] = 16;
					nVerses[17] = 27;
					nVerses[18] = 33;
					nVerses[19] = 38;
					nVerses[20] = 18;
					nVerses[21] = 34;
					nVerses[22] = 24;
					nVerses[23] = 20;
					nVerses[24] = 67;
					nVerses[25] = 34;
					nVerses[26] = 35;
					nVerses[27] = 46;
					nVerses[28] = 22;
					nVerses[29] = 35;
					nVerses[30] = 43;
					nVerses[31] = 55;
					nVerses[32] = 32;
					nVerses[33] = 20;
					nVerses[34] = 31;
					nVerses[35] = 29;
					nVerses[36] = 43;
					nVerses[37] = 36;
					nVerses[38] = 30;
					nVerses[39] = 23;
					nVerses[40] = 23;
					nVerses[41] = 57;
					nVerses[42] = 38;
					nVerses[43] = 34;
					nVerses[44] = 34;
					nVerses[45] = 28;
					nVerses[46] = 34;
					nVerses[47] = 31;
					nVerses[48] = 22;
					nVerses[49] = 33;
					nVerses[50] = 26;
				break;
			case 2: //Book 2
					// This case writes indexes up to 40, so Book2.getValue() must be at least 40
					// for the loop-free writes below to stay in range.
					nChapters = ChaptersByBibleBook.Book2.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 22;
					nVerses[2] = 25;
					nVerses[3] = 22;
					nVerses[4] = 31;
					nVerses[5] = 23;
					nVerses[6] = 30;
					nVerses[7] = 25;
					nVerses[8] = 32;
					nVerses[9] = 35;
					nVerses[10] = 29;
					nVerses[11] = 10;
					nVerses[12] = 51;
					nVerses[13] = 22;
					nVerses[14] = 31;
					nVerses[15] = 27;
					nVerses[16] = 36;
					nVerses[17] = 16;
					nVerses[18] = 27;
					nVerses[19] = 25;
					nVerses[20] = 26;
					nVerses[21] = 36;
					nVerses[22] = 31;
					nVerses[23] = 33;
					nVerses[24] = 18;
					nVerses[25] = 40;
					nVerses[26] = 37;
					nVerses[27] = 21;
					nVerses[28] = 43;
					nVerses[29] = 46;
					nVerses[30] = 38;
					nVerses[31] = 18;
					nVerses[32] = 35;
					nVerses[33] = 23;
					nVerses[34] = 35;
					nVerses[35] = 35;
					nVerses[36] = 38;
					nVerses[37] = 29;
					nVerses[38] = 31;
					nVerses[39] = 43;
					nVerses[40] = 38;
				break;
			case 3: //Book 3
					nChapters = ChaptersByBibleBook.Book3.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 17;
					nVerses[2] = 16;
					nVerses[3] = 17;
					nVerses[4] = 35;
					nVerses[5] = 19;
					nVerses[6] = 30;
					nVerses[7] = 38;
					nVerses[8] = 36;
					nVerses[9] = 24;
					nVerses[10] = 20;
					nVerses[11] = 47;
					nVerses[12] = 8;
					nVerses[13] = 59;
					nVerses[14] = 57;
					nVerses[15] = 33;
					nVerses[16] = 34;
					nVerses[17] = 16;
					nVerses[18] = 30;
					nVerses[19] = 37;
					nVerses[20] = 27;
					nVerses[21] = 24;
					nVerses[22] = 33;
					nVerses[23] = 44;
					nVerses[24] = 23;
					nVerses[25] = 55;
					nVerses[26] = 46;
					nVerses[27] = 34;
				break;
			case 4: //Book 4
					// The highest index written here is 36, which sets the minimum for
					// Book4.getValue(). Any larger value leaves the extra entries at 0.
					nChapters = ChaptersByBibleBook.Book4.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 54;
					nVerses[2] = 34;
					nVerses[3] = 51;
					nVerses[4] = 49;
					nVerses[5] = 31;
					nVerses[6] = 27;
					nVerses[7] = 89;
					nVerses[8] = 26;
					nVerses[9] = 23;
					nVerses[10] = 36;
					nVerses[11] = 35;
					nVerses[12] = 16;
					nVerses[13] = 33;
					nVerses[14] = 45;
					nVerses[15] = 41;
					nVerses[16] = 50;
					nVerses[17] = 13;
					nVerses[18] = 32;
					nVerses[19] = 22;
					nVerses[20] = 29;
					nVerses[21] = 35;
					nVerses[22] = 41;
					nVerses[23] = 30;
					nVerses[24] = 25;
					nVerses[25] = 18;
					nVerses[26] = 65;
					nVerses[27] = 23;
					nVerses[28] = 31;
					nVerses[29] = 40;
					nVerses[30] = 16;
					nVerses[31] = 54;
					nVerses[32] = 42;
					nVerses[33] = 56;
					nVerses[34] = 29;
					nVerses[35] = 34;
					nVerses[36] = 13;
				break;
			case 5: //Book 5
					nChapters = ChaptersByBibleBook.Book5.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 46;
					nVerses[2] = 37;
					nVerses[3] = 29;
					nVerses[4] = 49;
					nVerses[5] = 33;
					nVerses[6] = 25;
					nVerses[7] = 26;
					nVerses[8] = 20;
					nVerses[9] = 29;
					nVerses[10] = 22;
					nVerses[11] = 32;
					nVerses[12] = 32;
					nVerses[13] = 18;
					nVerses[14] = 29;
					nVerses[15] = 23;
					nVerses[16] = 22;
					nVerses[17] = 20;
					nVerses[18] = 22;
					nVerses[19] = 21;
					nVerses[20] = 20;
					nVerses[21] = 23;
					nVerses[22] = 30;
					nVerses[23] = 25;
					nVerses[24] = 22;
					nVerses[25] = 19;
					nVerses[26] = 19;
					nVerses[27] = 26;
					nVerses[28] = 68;
					nVerses[29] = 29;
					nVerses[30] = 20;
					nVerses[31] = 30;
					nVerses[32] = 52;
					nVerses[33] = 29;
					nVerses[34] = 12;
				break;
			case 6: //Book 6
					nChapters = ChaptersByBibleBook.Book6.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 18;
					nVerses[2] = 24;
					nVerses[3] = 17;
					nVerses[4] = 24;
					nVerses[5] = 15;
					nVerses[6] = 27;
					nVerses[7] = 26;
					nVerses[8] = 35;
					nVerses[9] = 27;
					nVerses[10] = 43;
					nVerses[11] = 23;
					nVerses[12] = 24;
					nVerses[13] = 33;
					nVerses[14] = 15;
					nVerses[15] = 63;
					nVerses[16] = 10;
					nVerses[17] = 18;
					nVerses[18] = 28;
					nVerses[19] = 51;
					nVerses[20] = 9;
					nVerses[21] = 45;
					nVerses[22] = 34;
					nVerses[23] = 16;
					nVerses[24] = 33;
					break;
			case 7: //Book 7
					nChapters = ChaptersByBibleBook.Book7.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 36;
					nVerses[2] = 23;
					nVerses[3] = 31;
					nVerses[4] = 24;
					nVerses[5] = 31;
					nVerses[6] = 40;
					nVerses[7] = 25;
					nVerses[8] = 35;
					nVerses[9] = 57;
					nVerses[10] = 18;
					nVerses[11] = 40;
					nVerses[12] = 15;
					nVerses[13] = 25;
					nVerses[14] = 20;
					nVerses[15] = 20;
					nVerses[16] = 31;
					nVerses[17] = 13;
					nVerses[18] = 31;
					nVerses[19] = 30;
					nVerses[20] = 48;
					nVerses[21] = 25;
					break;
			case 8: //Book 8
					// A short table with entries 1 to 4 only. With a count of exactly 4 the array
					// is {0, 22, 23, 18, 22}, so chapter 5 falls back to 1.
					nChapters = ChaptersByBibleBook.Book8.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 22;
					nVerses[2] = 23;
					nVerses[3] = 18;
					nVerses[4] = 22;
					break;
			case 9: //Book 9
					nChapters = ChaptersByBibleBook.Book9.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 28;
					nVerses[2] = 36;
					nVerses[3] = 21;
					nVerses[4] = 22;
					nVerses[5] = 12;
					nVerses[6] = 21;
					nVerses[7] = 17;
					nVerses[8] = 22;
					nVerses[9] = 27;
					nVerses[10] = 27;
					nVerses[11] = 15;
					nVerses[12] = 25;
					nVerses[13] = 23;
					nVerses[14] = 52;
					nVerses[15] = 35;
					nVerses[16] = 23;
					nVerses[17] = 58;
					nVerses[18] = 30;
					nVerses[19] = 24;
					nVerses[20] = 42;
					nVerses[21] = 15;
					nVerses[22] = 23;
					nVerses[23] = 29;
					nVerses[24] = 22;
					nVerses[25] = 44;
					nVerses[26] = 25;
					nVerses[27] = 12;
					nVerses[28] = 25;
					nVerses[29] = 11;
					nVerses[30] = 31;
					nVerses[31] = 13;
					break;
			case 10: //Book 10
					nChapters = ChaptersByBibleBook.Book10.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 27;
					nVerses[2] = 32;
					nVerses[3] = 39;
					nVerses[4] = 12;
					nVerses[5] = 25;
					nVerses[6] = 23;
					nVerses[7] = 29;
					nVerses[8] = 18;
					nVerses[9] = 13;
					nVerses[10] = 19;
					nVerses[11] = 27;
					nVerses[12] = 31;
					nVerses[13] = 39;
					nVerses[14] = 33;
					nVerses[15] = 37;
					nVerses[16] = 23;
					nVerses[17] = 29;
					nVerses[18] = 33;
					nVerses[19] = 43;
					nVerses[20] = 26;
					nVerses[21] = 22;
					nVerses[22] = 51;
					nVerses[23] = 39;
					nVerses[24] = 25;
					break;
			case 11: //Book 11
					nChapters = ChaptersByBibleBook.Book11.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 53;
					nVerses[2] = 46;
					nVerses[3] = 28;
					nVerses[4] = 34;
					nVerses[5] = 18;
					nVerses[6] = 38;
					nVerses[7] = 51;
					nVerses[8] = 66;
					nVerses[9] = 28;
					nVerses[10] = 29;
					nVerses[11] = 43;
					nVerses[12] = 33;
					nVerses[13] = 34;
					nVerses[14] = 31;
					nVerses[15] = 34;
					nVerses[16] = 34;
					nVerses[17] = 24;
					nVerses[18] = 46;
					nVerses[19] = 21;
					nVerses[20] = 43;
					nVerses[21] = 29;
					nVerses[22] = 53;
					break;
			case 12: //Book 12
					nChapters = ChaptersByBibleBook.Book12.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 18;
					nVerses[2] = 25;
					nVerses[3] = 27;
					nVerses[4] = 44;
					nVerses[5] = 27;
					nVerses[6] = 33;
					nVerses[7] = 20;
					nVerses[8] = 29;
					nVerses[9] = 37;
					nVerses[10] = 36;
					nVerses[11] = 21;
					nVerses[12] = 21;
					nVerses[13] = 25;
					nVerses[14] = 29;
					nVerses[15] = 38;
					nVerses[16] = 20;
					nVerses[17] = 41;
					nVerses[18] = 37;
					nVerses[19] = 37;
					nVerses[20] = 21;
					nVerses[21] = 26;
					nVerses[22] = 20;
					nVerses[23] = 37;
					nVerses[24] = 20;
					nVerses[25] = 30;
					break;
			case 13: //Book 13
					nChapters = ChaptersByBibleBook.Book13.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 54;
					nVerses[2] = 55;
					nVerses[3] = 24;
					nVerses[4] = 43;
					nVerses[5] = 26;
					nVerses[6] = 81;
					nVerses[7] = 40;
					nVerses[8] = 40;
					nVerses[9] = 44;
					nVerses[10] = 14;
					nVerses[11] = 47;
					nVerses[12] = 40;
					nVerses[13] = 14;
					nVerses[14] = 17;
					nVerses[15] = 29;
					nVerses[16] = 43;
					nVerses[17] = 27;
					nVerses[18] = 17;
					nVerses[19] = 19;
					nVerses[20] = 8;
					nVerses[21] = 30;
					nVerses[22] = 19;
					nVerses[23] = 32;
					nVerses[24] = 31;
					nVerses[25] = 31;
					nVerses[26] = 32;
					nVerses[27] = 34;
					nVerses[28] = 21;
					nVerses[29] = 30;
					break;
			case 14: //Book 14
					nChapters = ChaptersByBibleBook.Book14.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 17;
					nVerses[2] = 18;
					nVerses[3] = 17;
					nVerses[4] = 22;
					nVerses[5] = 14;
					nVerses[6] = 42;
					nVerses[7] = 22;
					nVerses[8] = 18;
					nVerses[9] = 31;
					nVerses[10] = 19;
					nVerses[11] = 23;
					nVerses[12] = 16;
					nVerses[13] = 22;
					nVerses[14] = 15;
					nVerses[15] = 19;
					nVerses[16] = 14;
					nVerses[17] = 19;
					nVerses[18] = 34;
					nVerses[19] = 11;
					nVerses[20] = 37;
					nVerses[21] = 20;
					nVerses[22] = 12;
					nVerses[23] = 21;
					nVerses[24] = 27;
					nVerses[25] = 28;
					nVerses[26] = 23;
					nVerses[27] = 9;
					nVerses[28] = 27;
					nVerses[29] = 36;
					nVerses[30] = 27;
					nVerses[31] = 21;
					nVerses[32] = 33;
					nVerses[33] = 25;
					nVerses[34] = 33;
					nVerses[35] = 27;
					nVerses[36] = 23;
					break;
			case 15: //Book 15
					nChapters = ChaptersByBibleBook.Book15.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 11;
					nVerses[2] = 70;
					nVerses[3] = 13;
					nVerses[4] = 24;
					nVerses[5] = 17;
					nVerses[6] = 22;
					nVerses[7] = 28;
					nVerses[8] = 36;
					nVerses[9] = 15;
					nVerses[10] = 44;
					break;
			case 16: //Book 16
					nChapters = ChaptersByBibleBook.Book16.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 11;
					nVerses[2] = 20;
					nVerses[3] = 32;
					nVerses[4] = 23;
					nVerses[5] = 19;
					nVerses[6] = 19;
					nVerses[7] = 73;
					nVerses[8] = 18;
					nVerses[9] = 38;
					nVerses[10] = 39;
					nVerses[11] = 36;
					nVerses[12] = 47;
					nVerses[13] = 31;
					break;
			case 17: //Book 17
					nChapters = ChaptersByBibleBook.Book17.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 22;
					nVerses[2] = 23;
					nVerses[3] = 15;
					nVerses[4] = 17;
					nVerses[5] = 14;
					nVerses[6] = 14;
					nVerses[7] = 10;
					nVerses[8] = 17;
					nVerses[9] = 32;
					nVerses[10] = 3;
					break;
			case 18: //Book 18
					nChapters = ChaptersByBibleBook.Book18.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 22;
					nVerses[2] = 13;
					nVerses[3] = 26;
					nVerses[4] = 21;
					nVerses[5] = 27;
					nVerses[6] = 30;
					nVerses[7] = 21;
					nVerses[8] = 22;
					nVerses[9] = 35;
					nVerses[10] = 22;
					nVerses[11] = 20;
					nVerses[12] = 25;
					nVerses[13] = 28;
					nVerses[14] = 22;
					nVerses[15] = 35;
					nVerses[16] = 22;
					nVerses[17] = 16;
					nVerses[18] = 21;
					nVerses[19] = 29;
					nVerses[20] = 29;
					nVerses[21] = 34;
					nVerses[22] = 30;
					nVerses[23] = 17;
					nVerses[24] = 25;
					nVerses[25] = 6;
					nVerses[26] = 14;
					nVerses[27] = 23;
					nVerses[28] = 28;
					nVerses[29] = 25;
					nVerses[30] = 31;
					nVerses[31] = 40;
					nVerses[32] = 22;
					nVerses[33] = 33;
					nVerses[34] = 37;
					nVerses[35] = 16;
					nVerses[36] = 33;
					nVerses[37] = 24;
					nVerses[38] = 41;
					nVerses[39] = 30;
					nVerses[40] = 24;
					nVerses[41] = 34;
					nVerses[42] = 17;
					break;
			case 19: //Book 19
					// The largest table in the switch, with indexes 1 to 150. The constant must be
					// at least 150, which gives an array of at least 151 entries.
					nChapters = ChaptersByBibleBook.Book19.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 6;
					nVerses[2] = 12;
					nVerses[3] = 8;
					nVerses[4] = 8;
					nVerses[5] = 12;
					nVerses[6] = 10;
					nVerses[7] = 17;
					nVerses[8] = 9;
					nVerses[9] = 20;
					nVerses[10] = 18;
					nVerses[11] = 7;
					nVerses[12] = 8;
					nVerses[13] = 6;
					nVerses[14] = 7;
					nVerses[15] = 5;
					nVerses[16] = 11;
					nVerses[17] = 15;
					nVerses[18] = 50;
					nVerses[19] = 14;
					nVerses[20] = 9;
					nVerses[21] = 13;
					nVerses[22] = 31;
					nVerses[23] = 6;
					nVerses[24] = 10;
					nVerses[25] = 22;
					nVerses[26] = 12;
					nVerses[27] = 14;
					nVerses[28] = 9;
					nVerses[29] = 11;
					nVerses[30] = 12;
					nVerses[31] = 24;
					nVerses[32] = 11;
					nVerses[33] = 22;
					nVerses[34] = 22;
					nVerses[35] = 28;
					nVerses[36] = 12;
					nVerses[37] = 40;
					nVerses[38] = 22;
					nVerses[39] = 13;
					nVerses[40] = 17;
					nVerses[41] = 13;
					nVerses[42] = 11;
					nVerses[43] = 5;
					nVerses[44] = 26;
					nVerses[45] = 17;
					nVerses[46] = 11;
					nVerses[47] = 9;
					nVerses[48] = 14;
					nVerses[49] = 20;
					nVerses[50] = 23;
					nVerses[51] = 19;
					nVerses[52] = 9;
					nVerses[53] = 6;
					nVerses[54] = 7;
					nVerses[55] = 23;
					nVerses[56] = 13;
					nVerses[57] = 11;
					nVerses[58] = 11;
					nVerses[59] = 17;
					nVerses[60] = 12;
					nVerses[61] = 8;
					nVerses[62] = 12;
					nVerses[63] = 11;
					nVerses[64] = 10;
					nVerses[65] = 13;
					nVerses[66] = 20;
					nVerses[67] = 7;
					nVerses[68] = 35;
					nVerses[69] = 36;
					nVerses[70] = 5;
					nVerses[71] = 24;
					nVerses[72] = 20;
					nVerses[73] = 28;
					nVerses[74] = 23;
					nVerses[75] = 10;
					nVerses[76] = 12;
					nVerses[77] = 20;
					nVerses[78] = 72;
					nVerses[79] = 13;
					nVerses[80] = 19;
					nVerses[81] = 16;
					nVerses[82] = 8;
					nVerses[83] = 18;
					nVerses[84] = 12;
					nVerses[85] = 13;
					nVerses[86] = 17;
					nVerses[87] = 7;
					nVerses[88] = 18;
					nVerses[89] = 52;
					nVerses[90] = 17;
					nVerses[91] = 16;
					nVerses[92] = 15;
					nVerses[93] = 5;
					nVerses[94] = 23;
					nVerses[95] = 11;
					nVerses[96] = 13;
					nVerses[97] = 12;
					nVerses[98] = 9;
					nVerses[99] = 9;
					nVerses[100] = 5;
					nVerses[101] = 8;
					nVerses[102] = 28;
					nVerses[103] = 22;
					nVerses[104] = 35;
					nVerses[105] = 45;
					nVerses[106] = 48;
					nVerses[107] = 43;
					nVerses[108] = 13;
					nVerses[109] = 31;
					nVerses[110] = 7;
					nVerses[111] = 10;
					nVerses[112] = 10;
					nVerses[113] = 9;
					nVerses[114] = 8;
					nVerses[115] = 18;
					nVerses[116] = 19;
					nVerses[117] = 2;
					nVerses[118] = 29;
					nVerses[119] = 176;
					nVerses[120] = 7;
					nVerses[121] = 8;
					nVerses[122] = 9;
					nVerses[123] = 4;
					nVerses[124] = 8;
					nVerses[125] = 5;
					nVerses[126] = 6;
					nVerses[127] = 5;
					nVerses[128] = 6;
					nVerses[129] = 8;
					nVerses[130] = 8;
					nVerses[131] = 3;
					nVerses[132] = 18;
					nVerses[133] = 3;
					nVerses[134] = 3;
					nVerses[135] = 21;
					nVerses[136] = 26;
					nVerses[137] = 9;
					nVerses[138] = 8;
					nVerses[139] = 24;
					nVerses[140] = 13;
					nVerses[141] = 10;
					nVerses[142] = 7;
					nVerses[143] = 12;
					nVerses[144] = 15;
					nVerses[145] = 21;
					nVerses[146] = 10;
					nVerses[147] = 20;
					nVerses[148] = 14;
					nVerses[149] = 9;
					nVerses[150] = 6;
				break;
			case 20: //Book 20
					nChapters = ChaptersByBibleBook.Book20.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 33;
					nVerses[2] = 22;
					nVerses[3] = 35;
					nVerses[4] = 27;
					nVerses[5] = 23;
					nVerses[6] = 35;
					nVerses[7] = 27;
					nVerses[8] = 36;
					nVerses[9] = 18;
					nVerses[10] = 32;
					nVerses[11] = 31;
					nVerses[12] = 28;
					nVerses[13] = 25;
					nVerses[14] = 35;
					nVerses[15] = 33;
					nVerses[16] = 33;
					nVerses[17] = 28;
					nVerses[18] = 24;
					nVerses[19] = 29;
					nVerses[20] = 30;
					nVerses[21] = 31;
					nVerses[22] = 29;
					nVerses[23] = 35;
					nVerses[24] = 34;
					nVerses[25] = 28;
					nVerses[26] = 28;
					nVerses[27] = 27;
					nVerses[28] = 28;
					nVerses[29] = 27;
					nVerses[30] = 33;
					nVerses[31] = 31;
					break;
			case 21: //Book 21
					nChapters = ChaptersByBibleBook.Book21.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 18;
					nVerses[2] = 26;
					nVerses[3] = 22;
					nVerses[4] = 16;
					nVerses[5] = 20;
					nVerses[6] = 12;
					nVerses[7] = 29;
					nVerses[8] = 17;
					nVerses[9] = 18;
					nVerses[10] = 20;
					nVerses[11] = 10;
					nVerses[12] = 14;
					break;
			case 22: //Book 22
					nChapters = ChaptersByBibleBook.Book22.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 17;
					nVerses[2] = 17;
					nVerses[3] = 11;
					nVerses[4] = 16;
					nVerses[5] = 16;
					nVerses[6] = 13;
					nVerses[7] = 13;
					nVerses[8] = 14;
					break;
			case 23: //Book 23
					nChapters = ChaptersByBibleBook.Book23.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 31;
					nVerses[2] = 22;
					nVerses[3] = 26;
					nVerses[4] = 6;
					nVerses[5] = 30;
					nVerses[6] = 13;
					nVerses[7] = 25;
					nVerses[8] = 22;
					nVerses[9] = 21;
					nVerses[10] = 34;
					nVerses[11] = 16;
					nVerses[12] = 6;
					nVerses[13] = 22;
					nVerses[14] = 32;
					nVerses[15] = 9;
					nVerses[16] = 14;
					nVerses[17] = 14;
					nVerses[18] = 7;
					nVerses[19] = 25;
					nVerses[20] = 6;
					nVerses[21] = 17;
					nVerses[22] = 25;
					nVerses[23] = 18;
					nVerses[24] = 23;
					nVerses[25] = 12;
					nVerses[26] = 21;
					nVerses[27] = 13;
					nVerses[28] = 29;
					nVerses[29] = 24;
					nVerses[30] = 33;
					nVerses[31] = 9;
					nVerses[32] = 20;
					nVerses[33] = 24;
					nVerses[34] = 17;
					nVerses[35] = 10;
					nVerses[36] = 22;
					nVerses[37] = 38;
					nVerses[38] = 22;
					nVerses[39] = 8;
					nVerses[40] = 31;
					nVerses[41] = 29;
					nVerses[42] = 25;
					nVerses[43] = 28;
					nVerses[44] = 28;
					nVerses[45] = 25;
					nVerses[46] = 13;
					nVerses[47] = 15;
					nVerses[48] = 22;
					nVerses[49] = 26;
					nVerses[50] = 11;
					nVerses[51] = 23;
					nVerses[52] = 15;
					nVerses[53] = 12;
					nVerses[54] = 17;
					nVerses[55] = 13;
					nVerses[56] = 12;
					nVerses[57] = 21;
					nVerses[58] = 14;
					nVerses[59] = 21;
					nVerses[60] = 22;
					nVerses[61] = 11;
					nVerses[62] = 12;
					nVerses[63] = 19;
					nVerses[64] = 12;
					nVerses[65] = 25;
					nVerses[66] = 24;
					break;
			case 24: //Book 24
					nChapters = ChaptersByBibleBook.Book24.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 19;
					nVerses[2] = 37;
					nVerses[3] = 25;
					nVerses[4] = 31;
					nVerses[5] = 31;
					nVerses[6] = 30;
					nVerses[7] = 34;
					nVerses[8] = 22;
					nVerses[9] = 26;
					nVerses[10] = 25;
					nVerses[11] = 23;
					nVerses[12] = 17;
					nVerses[13] = 27;
					nVerses[14] = 22;
					nVerses[15] = 21;
					nVerses[16] = 21;
					nVerses[17] = 27;
					nVerses[18] = 23;
					nVerses[19] = 15;
					nVerses[20] = 18;
					nVerses[21] = 14;
					nVerses[22] = 30;
					nVerses[23] = 40;
					nVerses[24] = 10;
					nVerses[25] = 38;
					nVerses[26] = 24;
					nVerses[27] = 22;
					nVerses[28] = 17;
					nVerses[29] = 32;
					nVerses[30] = 24;
					nVerses[31] = 40;
					nVerses[32] = 44;
					nVerses[33] = 26;
					nVerses[34] = 22;
					nVerses[35] = 19;
					nVerses[36] = 32;
					nVerses[37] = 21;
					nVerses[38] = 28;
					nVerses[39] = 18;
					nVerses[40] = 16;
					nVerses[41] = 18;
					nVerses[42] = 22;
					nVerses[43] = 13;
					nVerses[44] = 30;
					nVerses[45] = 5;
					nVerses[46] = 28;
					nVerses[47] = 7;
					nVerses[48] = 47;
					nVerses[49] = 39;
					nVerses[50] = 46;
					nVerses[51] = 64;
					nVerses[52] = 34;
					break;
			case 25: //Book 25
					nChapters = ChaptersByBibleBook.Book25.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 22;
					nVerses[2] = 22;
					nVerses[3] = 66;
					nVerses[4] = 22;
					nVerses[5] = 22;
					break;
			case 26: //Book 26
					nChapters = ChaptersByBibleBook.Book26.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 28;
					nVerses[2] = 10;
					nVerses[3] = 27;
					nVerses[4] = 17;
					nVerses[5] = 17;
					nVerses[6] = 14;
					nVerses[7] = 27;
					nVerses[8] = 18;
					nVerses[9] = 11;
					nVerses[10] = 22;
					nVerses[11] = 25;
					nVerses[12] = 28;
					nVerses[13] = 23;
					nVerses[14] = 23;
					nVerses[15] = 8;
					nVerses[16] = 63;
					nVerses[17] = 24;
					nVerses[18] = 32;
					nVerses[19] = 14;
					nVerses[20] = 49;
					nVerses[21] = 32;
					nVerses[22] = 31;
					nVerses[23] = 49;
					nVerses[24] = 27;
					nVerses[25] = 17;
					nVerses[26] = 21;
					nVerses[27] = 36;
					nVerses[28] = 26;
					nVerses[29] = 21;
					nVerses[30] = 26;
					nVerses[31] = 18;
					nVerses[32] = 32;
					nVerses[33] = 33;
					nVerses[34] = 31;
					nVerses[35] = 15;
					nVerses[36] = 38;
					nVerses[37] = 28;
					nVerses[38] = 23;
					nVerses[39] = 29;
					nVerses[40] = 49;
					nVerses[41] = 26;
					nVerses[42] = 20;
					nVerses[43] = 27;
					nVerses[44] = 31;
					nVerses[45] = 25;
					nVerses[46] = 24;
					nVerses[47] = 23;
					nVerses[48] = 35;
					break;
			case 27: //Book 27
					nChapters = ChaptersByBibleBook.Book27.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 21;
					nVerses[2] = 49;
					nVerses[3] = 30;
					nVerses[4] = 37;
					nVerses[5] = 31;
					nVerses[6] = 28;
					nVerses[7] = 28;
					nVerses[8] = 27;
					nVerses[9] = 27;
					nVerses[10] = 21;
					nVerses[11] = 45;
					nVerses[12] = 13;
					break;
			case 28: //Book 28
					// Follows the same pattern with 14 entries. A count below 14 throws on the
					// first write past the end; a count above 14 leaves the extra entries at 0.
					nChapters = ChaptersByBibleBook.Book28.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 11;
					nVerses[2] = 23;
					nVerses[3] = 5;
					nVerses[4] = 19;
					nVerses[5] = 15;
					nVerses[6] = 11;
					nVerses[7] = 16;
					nVerses[8] = 14;
					nVerses[9] = 17;
					nVerses[10] = 15;
					nVerses[11] = 12;
					nVerses[12] = 14;
					nVerses[13] = 16;
					nVerses[14] = 9;
					break;
			case 29: //Book 29
					nChapters = ChaptersByBibleBook.Book29.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 20;
					nVerses[2] = 32;
					nVerses[3] = 21;
					break;
			case 30: //Book 30
					nChapters = ChaptersByBibleBook.Book30.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 15;
					nVerses[2] = 16;
					nVerses[3] = 15;
					nVerses[4] = 13;
					nVerses[5] = 27;
					nVerses[6] = 14;
					nVerses[7] = 17;
					nVerses[8] = 14;
					nVerses[9] = 15;
					break;
			case 31: //Book 31
					nChapters = ChaptersByBibleBook.Book31.getValue();
					nVerses = new int[nChapters + 1];
					// Single-chapter cases like this one write only index 1. With a chapter count
					// of 1 the array is {0, 21}, so chapter 1 returns 21 and chapter 2 returns the
					// fallback 1.
					nVerses[1] = 21;
					break;
			case 32: //Book 32
					nChapters = ChaptersByBibleBook.Book32.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 17;
					nVerses[2] = 10;
					nVerses[3] = 10;
					nVerses[4] = 11;
					break;
			case 33: //Book 33
					nChapters = ChaptersByBibleBook.Book33.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 16;
					nVerses[2] = 13;
					nVerses[3] = 12;
					nVerses[4] = 13;
					nVerses[5] = 15;
					nVerses[6] = 16;
					nVerses[7] = 20;
					break;
			case 34: //Book 34
					nChapters = ChaptersByBibleBook.Book34.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 15;
					nVerses[2] = 13;
					nVerses[3] = 19;
					break;
			case 35: //Book 35
					nChapters = ChaptersByBibleBook.Book35.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 17;
					nVerses[2] = 20;
					nVerses[3] = 19;
					break;
			case 36: //Book 36
					nChapters = ChaptersByBibleBook.Book36.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 18;
					nVerses[2] = 15;
					nVerses[3] = 20;
					break;
			case 37: //Book 37
					nChapters = ChaptersByBibleBook.Book37.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 15;
					nVerses[2] = 23;
					break;
			case 38: //Book 38
					nChapters = ChaptersByBibleBook.Book38.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 21;
					nVerses[2] = 13;
					nVerses[3] = 10;
					nVerses[4] = 14;
					nVerses[5] = 11;
					nVerses[6] = 15;
					nVerses[7] = 14;
					nVerses[8] = 23;
					nVerses[9] = 17;
					nVerses[10] = 12;
					nVerses[11] = 17;
					nVerses[12] = 14;
					nVerses[13] = 9;
					nVerses[14] = 21;
					break;
			case 39: //Book 39
					nChapters = ChaptersByBibleBook.Book39.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 14;
					nVerses[2] = 17;
					nVerses[3] = 18;
					nVerses[4] = 6;
					break;
			case 40: //Book 40
					nChapters = ChaptersByBibleBook.Book40.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 25;
					nVerses[2] = 23;
					nVerses[3] = 17;
					nVerses[4] = 25;
					nVerses[5] = 48;
					nVerses[6] = 34;
					nVerses[7] = 29;
					nVerses[8] = 34;
					nVerses[9] = 38;
					nVerses[10] = 42;
					nVerses[11] = 30;
					nVerses[12] = 50;
					nVerses[13] = 58;
					nVerses[14] = 36;
					nVerses[15] = 39;
					nVerses[16] = 28;
					nVerses[17] = 27;
					nVerses[18] = 35;
					nVerses[19] = 30;
					nVerses[20] = 34;
					nVerses[21] = 46;
					nVerses[22] = 46;
					nVerses[23] = 39;
					nVerses[24] = 51;
					nVerses[25] = 46;
					nVerses[26] = 75;
					nVerses[27] = 66;
					nVerses[28] = 20;
					break;
			case 41: //Book 41
					nChapters = ChaptersByBibleBook.Book41.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 45;
					nVerses[2] = 28;
					nVerses[3] = 35;
					nVerses[4] = 41;
					nVerses[5] = 43;
					nVerses[6] = 56;
					nVerses[7] = 37;
					nVerses[8] = 38;
					nVerses[9] = 50;
					nVerses[10] = 52;
					nVerses[11] = 33;
					nVerses[12] = 44;
					nVerses[13] = 37;
					nVerses[14] = 72;
					nVerses[15] = 47;
					nVerses[16] = 8;
					break;
			case 42: //Book 42
					nChapters = ChaptersByBibleBook.Book42.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 80;
					nVerses[2] = 52;
					nVerses[3] = 38;
					nVerses[4] = 44;
					nVerses[5] = 39;
					nVerses[6] = 49;
					nVerses[7] = 50;
					nVerses[8] = 56;
					nVerses[9] = 62;
					nVerses[10] = 42;
					nVerses[11] = 54;
					nVerses[12] = 59;
					nVerses[13] = 35;
					nVerses[14] = 35;
					nVerses[15] = 32;
					nVerses[16] = 31;
					nVerses[17] = 37;
					nVerses[18] = 43;
					nVerses[19] = 48;
					nVerses[20] = 47;
					nVerses[21] = 38;
					nVerses[22] = 71;
					nVerses[23] = 56;
					nVerses[24] = 53;
					break;
			case 43: //Book 43
					nChapters = ChaptersByBibleBook.Book43.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 51;
					nVerses[2] = 25;
					nVerses[3] = 36;
					nVerses[4] = 54;
					nVerses[5] = 47;
					nVerses[6] = 71;
					nVerses[7] = 52;
					nVerses[8] = 59;
					nVerses[9] = 41;
					nVerses[10] = 42;
					nVerses[11] = 57;
					nVerses[12] = 50;
					nVerses[13] = 38;
					nVerses[14] = 31;
					nVerses[15] = 27;
					nVerses[16] = 33;
					nVerses[17] = 26;
					nVerses[18] = 40;
					nVerses[19] = 42;
					nVerses[20] = 31;
					nVerses[21] = 25;
					break;
			case 44: //Book 44
					nChapters = ChaptersByBibleBook.Book44.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 26;
					nVerses[2] = 47;
					nVerses[3] = 26;
					nVerses[4] = 37;
					nVerses[5] = 42;
					nVerses[6] = 15;
					nVerses[7] = 60;
					nVerses[8] = 40;
					nVerses[9] = 43;
					nVerses[10] = 48;
					nVerses[11] = 30;
					nVerses[12] = 25;
					nVerses[13] = 52;
					nVerses[14] = 28;
					nVerses[15] = 41;
					nVerses[16] = 40;
					nVerses[17] = 34;
					nVerses[18] = 28;
					nVerses[19] = 41;
					nVerses[20] = 38;
					nVerses[21] = 40;
					nVerses[22] = 30;
					nVerses[23] = 35;
					nVerses[24] = 27;
					nVerses[25] = 27;
					nVerses[26] = 32;
					nVerses[27] = 44;
					nVerses[28] = 31;
					break;
			case 45: //Book 45
					nChapters = ChaptersByBibleBook.Book45.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 32;
					nVerses[2] = 29;
					nVerses[3] = 31;
					nVerses[4] = 25;
					nVerses[5] = 21;
					nVerses[6] = 23;
					nVerses[7] = 25;
					nVerses[8] = 39;
					nVerses[9] = 33;
					nVerses[10] = 21;
					nVerses[11] = 36;
					nVerses[12] = 21;
					nVerses[13] = 14;
					nVerses[14] = 23;
					nVerses[15] = 33;
					nVerses[16] = 27;
					break;
			case 46: //Book 46
					nChapters = ChaptersByBibleBook.Book46.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 31;
					nVerses[2] = 16;
					nVerses[3] = 23;
					nVerses[4] = 21;
					nVerses[5] = 13;
					nVerses[6] = 20;
					nVerses[7] = 40;
					nVerses[8] = 13;
					nVerses[9] = 27;
					nVerses[10] = 33;
					nVerses[11] = 34;
					nVerses[12] = 31;
					nVerses[13] = 13;
					nVerses[14] = 40;
					nVerses[15] = 58;
					nVerses[16] = 24;
					break;
			case 47: //Book 47
					nChapters = ChaptersByBibleBook.Book47.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 24;
					nVerses[2] = 17;
					nVerses[3] = 18;
					nVerses[4] = 18;
					nVerses[5] = 21;
					nVerses[6] = 18;
					nVerses[7] = 16;
					nVerses[8] = 24;
					nVerses[9] = 15;
					nVerses[10] = 18;
					nVerses[11] = 33;
					nVerses[12] = 21;
					nVerses[13] = 14;
					break;
			case 48: //Book 48
					nChapters = ChaptersByBibleBook.Book48.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 24;
					nVerses[2] = 21;
					nVerses[3] = 29;
					nVerses[4] = 31;
					nVerses[5] = 26;
					nVerses[6] = 18;
					break;
			case 49: //Book 49
					nChapters = ChaptersByBibleBook.Book49.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 23;
					nVerses[2] = 22;
					nVerses[3] = 21;
					nVerses[4] = 32;
					nVerses[5] = 33;
					nVerses[6] = 24;
					break;
			case 50: //Book 50
					nChapters = ChaptersByBibleBook.Book50.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 30;
					nVerses[2] = 30;
					nVerses[3] = 21;
					nVerses[4] = 23;
					break;
			case 51: //Book 51
					nChapters = ChaptersByBibleBook.Book51.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 29;
					nVerses[2] = 23;
					nVerses[3] = 25;
					nVerses[4] = 18;
					break;
			case 52: //Book 52
					nChapters = ChaptersByBibleBook.Book52.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 10;
					nVerses[2] = 20;
					nVerses[3] = 13;
					nVerses[4] = 18;
					nVerses[5] = 28;
					break;
			case 53: //Book 53
					nChapters = ChaptersByBibleBook.Book53.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 12;
					nVerses[2] = 17;
					nVerses[3] = 18;
					break;
			case 54: //Book 54
					nChapters = ChaptersByBibleBook.Book54.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 20;
					nVerses[2] = 15;
					nVerses[3] = 16;
					nVerses[4] = 16;
					nVerses[5] = 25;
					nVerses[6] = 21;
					break;
			case 55: //Book 55
					nChapters = ChaptersByBibleBook.Book55.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 18;
					nVerses[2] = 26;
					nVerses[3] = 17;
					nVerses[4] = 22;
					break;
			case 56: //Book 56
					nChapters = ChaptersByBibleBook.Book56.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 16;
					nVerses[2] = 15;
					nVerses[3] = 15;
					break;
			case 57: //Book 57
					nChapters = ChaptersByBibleBook.Book57.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 25;
					break;
			case 58: //Book 58
					nChapters = ChaptersByBibleBook.Book58.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 14;
					nVerses[2] = 18;
					nVerses[3] = 19;
					nVerses[4] = 16;
					nVerses[5] = 14;
					nVerses[6] = 20;
					nVerses[7] = 28;
					nVerses[8] = 13;
					nVerses[9] = 28;
					nVerses[10] = 39;
					nVerses[11] = 40;
					nVerses[12] = 29;
					nVerses[13] = 25;
					break;
			case 59: //Book 59
					nChapters = ChaptersByBibleBook.Book59.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 27;
					nVerses[2] = 26;
					nVerses[3] = 18;
					nVerses[4] = 17;
					nVerses[5] = 20;
					break;
			case 60: //Book 60
					nChapters = ChaptersByBibleBook.Book60.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 25;
					nVerses[2] = 25;
					nVerses[3] = 22;
					nVerses[4] = 19;
					nVerses[5] = 14;
					break;
			case 61: //Book 61
					nChapters = ChaptersByBibleBook.Book61.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 21;
					nVerses[2] = 22;
					nVerses[3] = 18;
					break;
			case 62: //Book 62
					nChapters = ChaptersByBibleBook.Book62.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 10;
					nVerses[2] = 29;
					nVerses[3] = 24;
					nVerses[4] = 21;
					nVerses[5] = 21;
					break;
			case 63: //Book 63
					nChapters = ChaptersByBibleBook.Book63.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 13;
					break;
			case 64: //Book 64
					nChapters = ChaptersByBibleBook.Book64.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 14;
					break;
			case 65: //Book 65
					nChapters = ChaptersByBibleBook.Book65.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 25;
					break;
			case 66: //Book 66
					// Last case, writing indexes 1 to 22. As in every other case, a count below 22
					// throws before the constructor finishes.
					nChapters = ChaptersByBibleBook.Book66.getValue();
					nVerses = new int[nChapters + 1];
					nVerses[1] = 20;
					nVerses[2] = 29;
					nVerses[3] = 22;
					nVerses[4] = 11;
					nVerses[5] = 14;
					nVerses[6] = 17;
					nVerses[7] = 17;
					nVerses[8] = 13;
					nVerses[9] = 21;
					nVerses[10] = 11;
					nVerses[11] = 19;
					nVerses[12] = 17;
					nVerses[13] = 18;
					nVerses[14] = 20;
					nVerses[15] = 8;
					nVerses[16] = 21;
					nVerses[17] = 18;
					nVerses[18] = 24;
					nVerses[19] = 21;
					nVerses[20] = 15;
					nVerses[21] = 27;
					nVerses[22] = 21;
					break;
		}
	}

	/**
	 * CREATOR uses this to rebuild a book. Unlike the number-based constructor, it neither checks
	 * the book number nor consults ChaptersByBibleBook, and it relies entirely on readFromParcel.
	 */
	public BibleBook(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public boolean equals(Object obj) {
		// Returns false for null up front; the instanceof test below would reject null anyway.
		if (obj == null ) {
			return false;
		}
	    // Only the abbreviation is compared, so number, title, table, chapter list and ids play no
	    // part. When this book's abbreviation is null the method falls through to false. A
	    // non-null abbreviation compared with another book's null abbreviation also yields false
	    // through String.equals.
	    if (obj instanceof BibleBook && getAbbreviation() != null) {
	    	BibleBook book = (BibleBook)obj;
	        return getAbbreviation().equals(book.getAbbreviation());
	    }
	   // Reached for arguments that are not BibleBook instances, and for any argument when this
	   // book has no abbreviation.
	   return false;
	}

	@Override
	public int hashCode() {
		// Mirrors equals, so books with equal non-null abbreviations hash alike. For example, two
		// books abbreviated "Ab" both return "Ab".hashCode(). With a null abbreviation it falls
		// back to Object's identity hash, which agrees with equals returning false in that case.
		if(getAbbreviation() != null)
		{
			return getAbbreviation().hashCode();
		} else {
			return super.hashCode();
		}
	}

	public String getAbbreviation() {
		return bookAbrev;
	}

	/**
	 * Changing the abbreviation changes both equals and hashCode. Remove a book from any
	 * hash-based collection before calling this, and add it back afterwards.
	 */
	public void setAbbreviation(String bookAbrev) {
		this.bookAbrev = bookAbrev;
	}

	/**
	 * Returns the number checked by the constructor, or the raw parcelled value for a book rebuilt
	 * from a Parcel.
	 */
	public int getBookNumber() {
		return bookNumber;
	}

	public String getBookTitle() {
		return titleText;
	}

	public void setBookTitle(String titleText) {
		this.titleText = titleText;
	}

	/**
	 * Returns the field itself rather than a copy. Changes the caller makes appear in this book
	 * and in what writeToParcel later writes.
	 */
	public ArrayList<Chapter> getChaptersList() {
		return listOfChapters;
	}

	/**
	 * Stores the given reference as is. A null list is accepted here and is passed on to
	 * writeTypedList when the book is parcelled.
	 */
	public void setChaptersList(ArrayList<Chapter> listOfChapters) {
		this.listOfChapters = listOfChapters;
	}

	public String getEpubManifestItemId() {
		return epubManifestItemId;
	}

	public void setEpubManifestItemId(String epubManifestItemId) {
		this.epubManifestItemId = epubManifestItemId;
	}

	public String getEpubSpineItemId() {
		return epubSpineItemId;
	}

	public void setEpubSpineItemId(String epubSpineItemId) {
		this.epubSpineItemId = epubSpineItemId;
	}

	/**
	 * Returns the constant read in the constructor or the count read from the Parcel. Chapter
	 * numbers that hit written table entries run from 1 up to this value.
	 */
	public int getNumberOfChapters()
	{
		return nChapters;
	}

	/**
	 * Looks up the table by chapter number. Any index below nVerses.length returns the stored
	 * entry, so 0 returns 0 and each written chapter returns its listed value. Any index at or
	 * past the length returns 1. For a table of length 5, chapter 4 returns entry 4, while
	 * chapters 5 and 1000 return 1.
	 */
	public int getNVersesForChapter (int chapterNumber)
	{
		// Only the upper bound is tested. A negative chapter number passes this test and then
		// throws ArrayIndexOutOfBoundsException on the array access.
		if (chapterNumber < nVerses.length)
		{
			return nVerses[chapterNumber];
		} else {
			return 1;
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: book number, chapter count,
	 * count table, title, abbreviation, chapter list, manifest id, spine id. Reordering either
	 * method without the other shifts every later read onto the wrong value.
	 */
	private void readFromParcel(Parcel in)
	{
		bookNumber = in.readInt();
		nChapters = in.readInt();
		// The table must exist before reading, because Parcel.readIntArray fills an existing array
		// and throws a RuntimeException when the stored length differs. Sizing it as nChapters + 1
		// matches the writer, whose array was built the same way.
		nVerses = new int[nChapters+1];
		in.readIntArray(nVerses);
		titleText = in.readString();
		bookAbrev = in.readString();
		// A fresh list is created because readTypedList fills the list it is given. Each element
		// is rebuilt through Chapter.CREATOR, so the elements must have been written with
		// writeTypedList.
		listOfChapters = new ArrayList<Chapter>();
		in.readTypedList(listOfChapters,Chapter.CREATOR);
		epubManifestItemId = in.readString();
		epubSpineItemId = in.readString();
	}

	/**
	 * The flags argument is ignored, so the output is the same whatever flags the framework
	 * passes. Fields are written in the order readFromParcel expects.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1) {

		out.writeInt(bookNumber);
		out.writeInt(nChapters);
		// writeIntArray records the array length before the entries. That stored length is what
		// readIntArray checks against the nChapters + 1 array on the way back.
		out.writeIntArray(nVerses);
		out.writeString(titleText);
		out.writeString(bookAbrev);
		// Each Chapter is written through its own writeToParcel, which matches the readTypedList
		// call with Chapter.CREATOR in readFromParcel.
		out.writeTypedList(listOfChapters);
		out.writeString(epubManifestItemId);
		out.writeString(epubSpineItemId);
	}

	/**
	 * The entry point Android uses to turn a Parcel back into a BibleBook, for example when the
	 * book is passed in a Bundle or Intent extra. It delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<BibleBook> CREATOR = new Parcelable.Creator<BibleBook>() {
		public BibleBook createFromParcel(Parcel in) {
			return new BibleBook(in);
		}

		// Returns an array of nulls of the requested size, which the framework fills when reading
		// arrays of books.
		public BibleBook[] newArray(int size) {
			return new BibleBook[size];
		}
	};

	/**
	 * Returns 0 because no field is a file descriptor or another object that would need a content
	 * flag.
	 */
	@Override
	public int describeContents() {
		return 0;
	}


}
