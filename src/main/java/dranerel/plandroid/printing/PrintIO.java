/*
 * Sends a WebView's content to the Android print framework and records the resulting print job
 * with PlandroidApp.
 */
package dranerel.plandroid.printing;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

public abstract class PrintIO
{

    public static void createWebPrintJob(Activity activity, WebView webView, String documentName)
    {
        //Create a PrintManager instance
        PrintManager printManager= (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter;

        // The named adapter overload exists from API 21. Older devices use the no-argument form,
        // so documentName is ignored there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            printAdapter= webView
                    .createPrintDocumentAdapter(documentName);
        }
        else
        {
            printAdapter = webView
                    .createPrintDocumentAdapter();
        }


        // The job is titled with the app name plus " Document" rather than documentName, and
        // default print attributes are used.
        PrintJob printJob = printManager
                .print(activity.getString(R.string.app_name)+" Document", printAdapter,
                        new PrintAttributes.Builder().build());
        PlandroidApp.addPrintJobToList(printJob);

    }




}
