package dranerel.plandroid.plaIO;

/**
 * Size of a source image and the power-of-two sample size chosen to decode it (see
 * FileIO.getBitmapScaleInfo).
 */
public class PlaBitmapScaleInfo {
    private int outHeight;
    private int outWidth;
    private int outScale;

    public int getOutHeight() {
        return outHeight;
    }

    public void setOutHeight(int outHeight) {
        this.outHeight = outHeight;
    }

    public int getOutWidth() {
        return outWidth;
    }

    public void setOutWidth(int outWidth) {
        this.outWidth = outWidth;
    }

    public int getOutScale() {
        return outScale;
    }

    public void setOutScale(int outScale) {
        this.outScale = outScale;
    }
}
