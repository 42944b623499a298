/*
 * Abstract base that holds a letter string and an int count for the letter types; it only stores
 * and returns them and checks nothing.
 */
package dranerel.plandroid.features.insight;

public abstract class InsightLetter {
    private String letter;
    private int wCount;

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public int getwCount() {
        return wCount;
    }

    public void setwCount(int wCount) {
        this.wCount = wCount;
    }
}
