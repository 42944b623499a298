/*
 * Plain holder for four int positions: a start and an end for a letters index, and a start and an
 * end for a pages index. It only stores and returns them. Nothing here checks that a start comes
 * before its end or that a value is non-negative, and each field stays 0 until it is set.
 */
package dranerel.plandroid.features.insight;

public class PlaiFileInfo {
    /**
     * These are four independent ints declared on one line; each has its own getter and setter,
     * and no setter touches another field.
     */
    private int lettersIndexactionStartIndex,lettersIndexactionEndIndex,pagesIndexactionStartIndex,pagesIndexactionEndIndex;

    public int getLettersIndexactionStartIndex() {
        return lettersIndexactionStartIndex;
    }

    public void setLettersIndexactionStartIndex(int lettersIndexactionStartIndex) {
        this.lettersIndexactionStartIndex = lettersIndexactionStartIndex;
    }

    public int getLettersIndexactionEndIndex() {
        return lettersIndexactionEndIndex;
    }

    public void setLettersIndexactionEndIndex(int lettersIndexactionEndIndex) {
        this.lettersIndexactionEndIndex = lettersIndexactionEndIndex;
    }

    public int getPagesIndexactionStartIndex() {
        return pagesIndexactionStartIndex;
    }

    public void setPagesIndexactionStartIndex(int pagesIndexactionStartIndex) {
        this.pagesIndexactionStartIndex = pagesIndexactionStartIndex;
    }

    public int getPagesIndexactionEndIndex() {
        return pagesIndexactionEndIndex;
    }

    public void setPagesIndexactionEndIndex(int pagesIndexactionEndIndex) {
        this.pagesIndexactionEndIndex = pagesIndexactionEndIndex;
    }
}
