/*
 * Checks the cover sizes that the publication lists use on two density buckets. The height comes
 * from the screen density and the width from the source's aspect ratio, and a dp value is turned
 * into pixels.
 */
package dranerel.plandroid.plaIO;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The cover sizes of the publication lists: 48 dp high, by density bucket, keeping the source's aspect ratio. */
@RunWith(RobolectricTestRunner.class)
public class DisplayIOTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void coverOfAnXhdpiScreen() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(96, DisplayIO.getCoverImageRequiredHeight(context));
        // A 900 by 600 source brought to a height of 96 keeps its ratio: 96 × 600 / 900 = 64.
        assertEquals(64, DisplayIO.getCoverImageRequiredWidth(FileIO.getBitmapScaleInfo(900, 600, 96), 96));
        assertEquals(128f, DisplayIO.getPixelFromDensityDependentValue(64, context), 0f);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void coverOfAnLdpiScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // At ldpi the 48 dp height is 36 pixels, and the same ratio gives 36 × 600 / 900 = 24.
        assertEquals(36, DisplayIO.getCoverImageRequiredHeight(context));
        assertEquals(24, DisplayIO.getCoverImageRequiredWidth(FileIO.getBitmapScaleInfo(900, 600, 36), 36));
    }
}
