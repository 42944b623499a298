package dranerel.plandroid.ui;

import android.content.Context;

/**
 * Helpers for laying out views by hand.
 */
public class UiHelper {

    /**
     * Converts a density-independent value (dp) into pixels for the screen of the given context.
     */
    public static float getDensityDependentValue(float value, Context context) {
        return value * context.getResources().getDisplayMetrics().density;
    }
}
