/*
 * Static helpers for launching intents only when an exported activity on the device can take them.
 * queryIntentActivities asks the package manager for matching activities and keeps the exported
 * ones; deviceHasHandlersForIntent turns that into a yes or no; the two start methods check it
 * first and then launch from an activity or a fragment, optionally through a system chooser. They
 * report "OK" or "KO" as a string instead of throwing.
 */
package dranerel.plandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class used to process Intents against installed activities
 */
public abstract class IntentHelper {

    // Constants
    private static final String TAG = IntentHelper.class.getSimpleName();

    // Static Public Methods

    public static ArrayList<ResolveInfo> queryIntentActivities(Intent intent) {
        // Uses the application context, so no activity has to be passed in to query.
        PackageManager manager = PlandroidApp.getContext().getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        ArrayList<ResolveInfo> exported = new ArrayList<>();
        for(ResolveInfo info: infos){
            // Only exported activities are kept, since only those can be started from outside
            // their own app.
            if(info.activityInfo.exported)
            {
                exported.add(info);
            }
        }

        PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "The device has: "  + exported.size() + " apps that can handle this uri");
        return exported;
    }

    public static boolean deviceHasHandlersForIntent(Intent intent) {
        boolean result = false;

        try{
            // True when at least one exported activity matches; any exception during the query is
            // logged and counted as no handler.
            result =  !queryIntentActivities(intent).isEmpty();
        }
        catch (Exception e)
        {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Exception in hasHandlersForIntent: " + e.toString());
            result = false;
        }

        return result;
    }

    public static String startActivityForResultInActivity(
            Activity sourceActivity, Intent intent, int requestCode, boolean createChooser, String chooserTitle
    ) {
        String returnValue = "OK";

        // The check runs on the original intent, not on the chooser built from it.
        if (deviceHasHandlersForIntent(intent)) {
            try {
                if(createChooser)
                {
                    Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
                    sourceActivity.startActivityForResult(chooserIntent, requestCode);
                }
                else
                {
                    sourceActivity.startActivityForResult(intent, requestCode);
                }
            } catch (SecurityException ex) {
                // A SecurityException is logged and the method still returns "OK", because only
                // the no-handler case sets "KO".
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Forbidden to launch activity.\n" + ex.toString());
            }
        } else {
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "The device doesn't handle this kind of files: " + intent.getDataString());
            // "KO" is returned only when no exported activity can take the intent.
            returnValue = "KO";
        }

        return returnValue;
    }


    /**
     * Same flow as the activity version, but launched from the fragment so the result is delivered
     * to it.
     */
    public static String startActivityForResultInFragment(
            Fragment sourceFragment, Intent intent, int requestCode, boolean createChooser, String chooserTitle
    ) {
        String returnValue = "OK";

        if (deviceHasHandlersForIntent(intent)) {
            try
            {
                if(createChooser)
                {
                    Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
                    sourceFragment.startActivityForResult(chooserIntent, requestCode);
                }
                else
                {
                    sourceFragment.startActivityForResult(intent, requestCode);
                }
            } catch (SecurityException ex) {
                PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", "Forbidden to launch activity.\n" + ex.toString());
            }
        } else {
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "The device doesn't handle this kind of files: " + intent.getDataString());
            returnValue = "KO";
        }

        return returnValue;
    }
}
