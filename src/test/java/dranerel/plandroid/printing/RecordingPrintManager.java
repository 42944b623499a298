package dranerel.plandroid.printing;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of the system print manager (Robolectric has no print service): it keeps the name of
 * each job it is handed.
 */
@Implements(PrintManager.class)
public class RecordingPrintManager {

    static final List<String> jobNames = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobNames.add(printJobName);
        return null;
    }
}
