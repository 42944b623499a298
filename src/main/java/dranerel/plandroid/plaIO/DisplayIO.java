package dranerel.plandroid.plaIO;

import android.content.Context;

/**
 * Sizes that depend on the screen density: the height of a cover thumbnail in the lists and the
 * pixel value of a dp value.
 */
public class DisplayIO {

    /**
     * 48 dp in pixels, by density bucket, as in documentsIO.LoadHelper: 4.0 gives 192, 3.0 gives
     * 144, 2.0 gives 96, 1.5 gives 72, 0.75 or less gives 36, anything else 48.
     */
    public static int getCoverImageRequiredHeight(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return 192;
        } else if (density >= 3.0) {
            return 144;
        } else if (density >= 2.0) {
            return 96;
        } else if (density >= 1.5) {
            return 72;
        } else if (density <= 0.75) {
            return 36;
        } else {
            return 48;
        }
    }

    /**
     * Keeps the source aspect ratio: a 600×900 source at height 96 gives 64.
     */
    public static int getCoverImageRequiredWidth(PlaBitmapScaleInfo scaleInfo, int requiredHeight) {
        return Math.round((float) scaleInfo.getOutWidth() * requiredHeight / scaleInfo.getOutHeight());
    }

    /**
     * Multiplies by densityDpi / 160, so 64 at densityDpi 480 gives 192.
     */
    public static float getPixelFromDensityDependentValue(float inDpsValue, Context context) {
        return inDpsValue * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
