/*
 * Shows a yes/no prompt for sending the log file, and both answers close the activity. On yes,
 * plalog.html from the app directory is copied into an errorlogs folder under the cache directory
 * and given a content URI through FileProvider. It is then offered to a sending app through an
 * ACTION_SEND intent that grants read permission on that URI. Any failure along the way is written
 * to the log file rather than shown.
 */
package dranerel.plandroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;

import dranerel.plandroid.plaIO.FileIO;

public class SendLogActivity extends Activity {
    Button okButton, cancelButton;

    /**
     * Subfolder of the cache directory that holds the shareable copy of the log.
     */
    public static final String TMP_ERRORLOGS_DIR = "errorlogs/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window don't close it, so one of the two buttons must be pressed.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.send_log);

        okButton = (Button)findViewById(R.id.yesButton);
        okButton.setOnClickListener(myYesClickListener);
        cancelButton = (Button)findViewById(R.id.noButton);
        cancelButton.setOnClickListener(myNoClickListener);
    }

    private final View.OnClickListener myYesClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sendLogFile();
            // finish runs right after sendLogFile returns, whether or not anything was sent.
            finish();
        }
    };

    private final View.OnClickListener myNoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    private void sendLogFile()
    {
        // Only the app directory is checked, not the cache fallback that PlaLogger may use; when
        // the file is absent nothing happens.
        File srcLogFile = new File(FileIO.getMyAppDirectory(), "plalog.html");
        if (srcLogFile.exists()) {
            Uri logUri;

            try {
                // Create temporary directory in Cache dir
                File tmpDirForLogs = new File(getCacheDir(), TMP_ERRORLOGS_DIR);
                if (!tmpDirForLogs.exists()) {
                    FileIO.createDirectory(tmpDirForLogs);
                }

                // Copy log file in tmp dir w/ uri to share it
                File dstLogFile = new File(tmpDirForLogs, srcLogFile.getName());
                // When the copy fails, nothing is sent and nothing is logged here.
                if(FileIO.copyfile(srcLogFile, dstLogFile)) {
                    logUri = FileProvider.getUriForFile(this, "dranerel.plandroid.fileprovider", dstLogFile);

                    // Send the log file by e-mail.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("plain/text");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.authors_email)});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PLA log file");
                    sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);
                    // Lets the receiving app read the content URI.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Log file attached.");
                    startActivity(sendIntent);
                }
            } catch (Exception e) {
                // Errors from getUriForFile or startActivity end up as an EXCEPTION entry in the
                // same log.
                PlaLogger.appendLog(SendLogActivity.class.getSimpleName(), e);
            }

        }

    }
}
