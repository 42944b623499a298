/*
 * Bridges a WebView's script to the app: each method marked @JavascriptInterface can be called
 * from the page's JavaScript and forwards its arguments to a NotesEditionJsInterfaceListener. The
 * calls are not made directly but posted to a Handler, so the listener runs on the thread that
 * built this object rather than on the WebView's bridge thread. When no listener was given, the
 * calls are dropped.
 */
package dranerel.plandroid.features.notepad;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import dranerel.plandroid.PlaLogger;

public class NotesViewJavaInterface {
    private static final String TAG = NotesViewJavaInterface.class.getSimpleName();
    private final NotesEditionJsInterfaceListener mListener;
    final AppCompatActivity fActivity;
    /**
     * Created with no looper argument, so it binds to the looper of the constructing thread; this
     * object must be built on a thread that has one, such as the main thread, or creation throws.
     */
    final Handler mHandler = new Handler();

    public NotesViewJavaInterface(Context activity, NotesEditionJsInterfaceListener listener) {
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        fActivity = (AppCompatActivity) activity;
        mListener = listener;
    }

    /**
     * Script calls arrive on a background thread, so each method posts its work; the final
     * parameters let the Runnable capture the arguments.
     */
    @JavascriptInterface
    public void openScriptureReference(@NonNull final String href, @NonNull final String plaRefType) {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.openPlabScriptureReference(href, plaRefType);
                }
            });
        }
    }

    @JavascriptInterface
    public void showWaitProgressBar() {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.showWaitProgressBar();
                }
            });
        }
    }

    @JavascriptInterface
    public void hideWaitProgressBar() {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.hideWaitProgressBar();
                }
            });
        }
    }

    @JavascriptInterface
    public void jsError(@NonNull final String str) {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiJSError(str);
                }
            });
        }
    }

    @JavascriptInterface
    public void jsDebug(@NonNull final String str) {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiJSDebug(str);
                }
            });
        }
    }

    @JavascriptInterface
    public void startSelectionMode() {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiStartSelectionMode();
                }
            });
        }
    }

    @JavascriptInterface
    public void endSelectionMode() {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiEndSelectionMode();
                }
            });
        }
    }

    @JavascriptInterface
    public void selectionChanged(@NonNull final String serializedRange, @NonNull final String text, @NonNull final String handleBounds, @NonNull final String menuBounds, @NonNull final String applierType) {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.tsjiSelectionChanged(serializedRange, text, handleBounds, menuBounds, applierType);
                }
            });
        } else {
            // selectionChanged is the only method that logs a missing listener, writing an
            // HTML-tagged debug line.
            PlaLogger.appendLog(TAG, "<p class='debugMsg'>", "mListener null");
        }
    }

    @JavascriptInterface
    public void setContentWidth(final float w) {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.tsjiSetContentWidth(w);
                }
            });
        }
    }

    @JavascriptInterface
    public void lastEditedContentReceived(@NonNull final String html) {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.lastEditedContentReceived(html);
                }
            });
        }
    }

    @JavascriptInterface
    public void selectionHandleBoundsChanged(@NonNull final String handlesBounds) {
        if (this.mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.selectionHandleBoundsChanged(handlesBounds);
                }
            });
        }
    }

    @JavascriptInterface
    public String getInterfaceName() {
        return "PLAndroidApp";
    }
}
