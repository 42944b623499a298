package dranerel.plandroid.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a file to the apps that can receive it, through the system chooser.
 */
public class ShareHelper {

    /**
     * The uri is a content uri of the app's FileProvider; the receiving app gets a read grant on
     * it. The type is the one the provider gives for the file name, any type when it gives none.
     */
    public static void shareCurrentFile(Uri fileUri, Activity activity) {
        String type = activity.getContentResolver().getType(fileUri);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(type != null ? type : "*/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(sendIntent, null));
    }
}
