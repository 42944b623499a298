package dranerel.plandroid.features.pubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Test host set-up: PdfRenderer draws through a native library that Robolectric does not have (its constructor
 * fails there with a NoSuchMethodError). With this shadow it fails as a device does for a PDF it cannot open, so
 * the app's own handling of that case runs.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRendererWithoutNative {

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        throw new IOException("no native PDF renderer on this host");
    }
}
