package dranerel.plandroid;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host set-up: the application of every test. Robolectric runs this subclass in place of the manifest's
 * PlandroidApp (it looks for "Test" + that class name in the same package) and calls its test lifecycle. Each
 * test is one run of the app's process, while the JVM keeps static fields from one test to the next:
 * <ul>
 * <li>it starts without what androidx keeps for the process in static fields: FileProvider's roots (the folders
 * of the test that used it first) and the LocalBroadcastManager (the receivers of earlier tests' activities,
 * which would catch this test's broadcasts);</li>
 * <li>it ends once the app's background tasks and loaders (AsyncTask's pool) have finished, before Robolectric
 * tears the test down: work left running (the home's loaders, a feeds load) would deliver its results into the
 * next test's static fields and activities, or throw in the torn-down environment;</li>
 * <li>an exception that no code catches fails the test with its stack trace, where the app's handler would end
 * the whole test JVM with System.exit(1). A test that keeps that exit from ending the JVM (CrashReportTest, with
 * a SecurityManager) gets the app's own handler.</li>
 * </ul>
 */
public class TestPlandroidApp extends PlandroidApp implements TestLifecycleApplication {

    /** How long a test waits for the app's background work: generous, for a busy machine. */
    public static final long WAIT_LIMIT_MS = 120_000;

    private static final List<AssertionError> uncaught = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onCreate() {
        try {
            ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
            staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    @Override
    public void handleUncaughtException(Thread thread, Throwable e) {
        if (System.getSecurityManager() != null) {
            super.handleUncaughtException(thread, e);
        } else {
            uncaught.add(new AssertionError("an exception no code catches ended the thread " + thread.getName(), e));
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            awaitIdleBackground(false, "the end of the test");
        } catch (AssertionError e) {
            uncaught.add(e);
        }
        synchronized (uncaught) {
            if (!uncaught.isEmpty()) {
                AssertionError failure = uncaught.remove(0);
                uncaught.forEach(failure::addSuppressed);
                uncaught.clear();
                throw failure;
            }
        }
    }

    /** Runs the main looper until the condition holds: background tasks and loaders post their results there. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_LIMIT_MS;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            failOnUncaught();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause();
        }
    }

    /** Runs the main looper until the app's background tasks and loaders, and what they post, are all done. */
    public static void waitForBackgroundWork() {
        awaitIdleBackground(true, "the app's background work");
    }

    private static void awaitIdleBackground(boolean runMainLooper, String what) {
        long end = System.currentTimeMillis() + WAIT_LIMIT_MS;
        int idleChecks = 0;
        while (idleChecks < 3) {
            if (runMainLooper) {
                ShadowLooper.idleMainLooper();
                failOnUncaught();
            }
            boolean idle = backgroundIdle() && (!runMainLooper || shadowOf(Looper.getMainLooper()).isIdle());
            idleChecks = idle ? idleChecks + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; still running:\n" + busyThreads());
            }
            pause();
        }
    }

    private static void failOnUncaught() {
        synchronized (uncaught) {
            if (!uncaught.isEmpty()) {
                throw uncaught.remove(0);
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** AsyncTask's pool runs the app's tasks and loaders; it overflows into a backup pool. */
    private static boolean backgroundIdle() {
        try {
            for (Object pool : new Object[]{AsyncTask.THREAD_POOL_EXECUTOR, staticField(AsyncTask.class, "sBackupExecutor").get(null)}) {
                if (pool != null && (((ThreadPoolExecutor) pool).getActiveCount() > 0 || !((ThreadPoolExecutor) pool).getQueue().isEmpty())) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String busyThreads() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String frames = Arrays.toString(thread.getValue());
            if (thread.getKey().getName().startsWith("AsyncTask") && !frames.contains("ThreadPoolExecutor.getTask")) {
                text.append(thread.getKey().getName()).append('\n');
                for (StackTraceElement frame : thread.getValue()) {
                    text.append("\tat ").append(frame).append('\n');
                }
            }
        }
        return text.toString();
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
