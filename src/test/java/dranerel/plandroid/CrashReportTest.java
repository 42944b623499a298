/*
 * Tests the app's handling of an uncaught exception. An exception thrown on a new thread must be
 * written to plalog.html in the app directory and must start the SEND_LOG activity. Tapping yes
 * there must send the log's bytes through a FileProvider uri and finish the dialog. A security
 * manager is installed only while the crashing thread runs.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import dranerel.plandroid.plaIO.FileIO;

/**
 * An uncaught exception: the app logs it and offers to send the log.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Keeps the app's System.exit from ending the test JVM: the exit throws instead, and the JVM
     * ignores what an uncaught-exception handler throws.
     */
    private static final class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // The exit status goes into the message only. The throw is what stops the exit.
            throw new SecurityException("exit " + status);
        }

        /**
         * All other permission checks pass, so installing this manager changes nothing but exits.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedAndTheLogOfferedForSending() throws Exception {
        StartTest.homeAfterFirstSteps();
        // The previous manager is put back in the finally block, so later tests run without NoExit
        // even if the join fails.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            // an exception no code catches, on a thread of the app's
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("tiny crash");
            });
            worker.start();
            // Joining waits until the thread has died and its uncaught exception has been handled,
            // so the log and the SEND_LOG start exist before they are read.
            worker.join();
        } finally {
            System.setSecurityManager(previous);
        }
        File log = new File(FileIO.getMyAppDirectory(), "plalog.html");
        String logText = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(logText.contains("<p class='exceptionMsg'>"));
        assertTrue(logText.contains("java.lang.IllegalStateException: tiny crash"));

        // The app announces the log only by action. The package manager resolves that action to
        // SendLogActivity, and setClassName then makes the intent explicit for buildActivity.
        Intent sendLog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("dranerel.plandroid.SEND_LOG", sendLog.getAction());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(sendLog, 0);
        assertEquals(SendLogActivity.class.getName(), target.activityInfo.name);
        SendLogActivity dialog = Robolectric.buildActivity(SendLogActivity.class,
                sendLog.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        dialog.findViewById(R.id.yesButton).performClick();

        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dranerel.plandroid.fileprovider", attached.getAuthority());
        // Reading the attachment back through the content resolver must give exactly the text read
        // from the log file.
        try (InputStream sent = dialog.getContentResolver().openInputStream(attached)) {
            assertEquals(logText, new String(sent.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(dialog.isFinishing());
    }
}
