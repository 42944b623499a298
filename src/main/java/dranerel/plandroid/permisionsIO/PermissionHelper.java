package dranerel.plandroid.permisionsIO;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the storage permissions the app folders need.
 */
public class PermissionHelper {

    private static final int REQUEST_DANGEROUS_PERMISSIONS = 2017;

    public static boolean hasReadExternalStoragePermissionEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteExternalStoragePermissionEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the storage permissions. The answer is not awaited: the caller checks the
     * folders again when it resumes.
     */
    public static void requestDangerousRequiredPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_DANGEROUS_PERMISSIONS);
    }
}
