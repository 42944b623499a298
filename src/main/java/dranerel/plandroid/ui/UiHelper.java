package dranerel.plandroid.ui;

import android.content.Context;

import dranerel.plandroid.plaIO.DisplayIO;

/**
 * Helpers for laying out views by hand.
 */
public class UiHelper {

    /**
     * Converts a density-independent value (dp) into pixels for the screen of the given context
     * (the same conversion as DisplayIO's).
     */
    public static float getDensityDependentValue(float value, Context context) {
        return DisplayIO.getPixelFromDensityDependentValue(value, context);
    }
}
