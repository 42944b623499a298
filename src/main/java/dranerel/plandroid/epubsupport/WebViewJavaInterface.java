package dranerel.plandroid.epubsupport;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;
import dranerel.plandroid.planavigation.PLAParser;
import dranerel.plandroid.planavigation.ScriptureClickableSpan;
import dranerel.plandroid.planavigation.ScriptureReference;

/**
 * This class is a java interface between the webview (javascript) side and the android side
 */

public class WebViewJavaInterface {

    private static final String TAG = WebViewJavaInterface.class.getSimpleName();
    final Handler                               mHandler  = new Handler();
    final AppCompatActivity                     fActivity;
    private final TextSelJsInterfaceListener    mListener;

    /**
     * WebViewJavaInterface constructor
     *
     * @param ctx the hosting activity
     * @param listener TextSelJsInterfaceListener listener to webview interface action
     */
    public WebViewJavaInterface(Context ctx, TextSelJsInterfaceListener listener) {
        fActivity = (AppCompatActivity) ctx;
        mListener = listener;
    }


    /**
     * Obtains an OEBPS note content from its file and footnote references, wrapped in an HTML
     * page matching the current theme
     * @param filePath file path
     * @param footnoteRef footnote to be retrieved
     * @return <code>String</code> with the note content, or an empty string if the file or the note is missing
     */
    public String getNoteRefText(String filePath, String footnoteRef) {
        String noteRefFilePath = filePath.replace("file:///", "");
        File noteRefFile = new File(noteRefFilePath);
        String noteRefText;
        try {
            noteRefText = LoadHelper.readFootNoteFromContentFile(new FileInputStream(noteRefFile),footnoteRef);
            if (noteRefText.equals("")) {
                return noteRefText;
            }
            final int bgColor = PlandroidApp.getThemedResId(PlandroidApp.getContext().getTheme(), R.attr.theme_bg_color);
            String[] htmlElements = {"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>","",""};
            if (bgColor == android.R.drawable.screen_background_dark){
                htmlElements[1] = "<html><head>\r\n"+PLANoteRefWebView.jsRefsToInsertForDialogNotesDark+"\r\n";
                htmlElements[1] += "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\r\n";
                htmlElements[1] += "</head><body bgcolor=transparent>\r\n";
                htmlElements[1] += "<font color=\"white\">\r\n";
                htmlElements[2] += "\r\n</font></body></html>";
            } else {
                htmlElements[1] = "<html><head>\r\n"+PLANoteRefWebView.jsRefsToInsertForDialogNotesLight+"\r\n";
                htmlElements[1] += "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\r\n";
                htmlElements[1] += "</head><body>\r\n";
                htmlElements[2] += "\r\n</body></html>";
            }
            htmlElements[0] += "\r\n";
            htmlElements[1] += noteRefText;
            noteRefText = htmlElements[0]+htmlElements[1]+htmlElements[2];
        } catch (FileNotFoundException e) {
            noteRefText = "";
            PlaLogger.appendLog(WebViewJavaInterface.class.getSimpleName(),
                                "<p class='exceptionMsg'>",e.toString());
        }
        return noteRefText;
    }

    /**
     * Shows a biblical reference dialog
     * @param noteRefFilePath note file path
     * @param noteRefText note text
     * @param referencesList references of the note
     * @param parsedBook biblical book
     */
    private void showBibleReferenceDialog(final String noteRefFilePath, final String noteRefText,
                                          final ArrayList<ScriptureReference> referencesList,
                                          final BibleBook parsedBook) {
        mHandler.post(new Runnable() {
            public void run() {
                FragmentTransaction ft = fActivity.getSupportFragmentManager().beginTransaction();
                Fragment prev = fActivity.getSupportFragmentManager().findFragmentByTag("noteref_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                NoteRefDialogFragment.newInstance(noteRefFilePath,noteRefText,
                                                  referencesList,parsedBook).show(ft, "noteref_dialog");
            }
        });

    }

    /**
     * Shows a note reference dialog
     * @param href note reference, the file path and the footnote separated by '#'
     */
    @JavascriptInterface
    public void showNoteRefDialog(String href, String type, String value, String value1) {
        final String[] refParts = href.split("#");
        final String noteRefFilePath = refParts[0];
        final String noteRefText = getNoteRefText(noteRefFilePath,refParts[1]);
        if (!noteRefText.equals("")) {
            final ArrayList<ScriptureClickableSpan> scriptRefList = PLAParser.getListOfScriptureClickableSpans(Html.fromHtml(noteRefText).toString());
            ScriptureClickableSpan sccs;
            ArrayList<ScriptureReference> referencesList;
            if (scriptRefList.size()>0) {
                sccs = scriptRefList.get(0);
                referencesList = sccs.getScriptureReferencesList();
                if (referencesList != null && !referencesList.isEmpty()) {
                    showBibleReferenceDialog(noteRefFilePath, noteRefText, referencesList,
                                             sccs.getReferencedBibleBook());
                } else {
                    showBibleReferenceDialog(noteRefFilePath, noteRefText, null, null);
                }
            } else {
                showBibleReferenceDialog(noteRefFilePath, noteRefText, null, null);
            }
        } else {
            // Called on the page script's thread: the toast is made on the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(fActivity, "Note target not found", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Opens a scripture reference
     * @param href reference destination
     * @param plaRefType reference type
     */
    @JavascriptInterface
    public void openScriptureReference(final String href, final String plaRefType) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.openPlabScriptureReference(href, plaRefType);
                }
            });
        }

    }

    /**
     * Shows a wait progress bar
     */
    @JavascriptInterface
    public void showWaitProgressBar() {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.showWaitProgressBar();
                }
            });
        }
    }

    /**
     * Hides a wait progress bar
     */
    @JavascriptInterface
    public void hideWaitProgressBar() {

        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.hideWaitProgressBar();
                }
            });
        }
    }

    /**
     * Forwards a javascript error to the listener
     * @param err error message
     */
    @JavascriptInterface
    public void jsError(final String err) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiJSError(err);
                }
            });
        }
    }

    /**
     * Forwards a javascript debug message to the listener
     * @param debugMessage debug message
     */
    @JavascriptInterface
    public void jsDebug(final String debugMessage) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiJSDebug(debugMessage);
                }
            });
        }
    }

    /**
     * Redoes _first time tutorial_
     */
    @JavascriptInterface
    public void redoFirstTimeTutorial() {
       PlandroidApp.redoFirstTimeTutorial();
    }

    /**
     * Starts selection mode
     */
    @JavascriptInterface
    public void startSelectionMode() {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiStartSelectionMode();
                }
            });
        }
    }

    /**
     * Ends selection mode
     */
    @JavascriptInterface
    public void endSelectionMode() {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiEndSelectionMode();
                }
            });
        }
    }

    /**
     * Action to be executed when the selection changes
     * @param serializedRange rangy serialized selection
     * @param text text selected
     * @param handleBounds selection handle bounds
     * @param menuBounds selection menu bounds
     * @param applierType highlight applier type
     */
    @JavascriptInterface
    public void selectionChanged(final String serializedRange, final String text,
                                 final String handleBounds, final String menuBounds,
                                 final String applierType) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiSelectionChanged(serializedRange, text, handleBounds, menuBounds, applierType);
                }
            });
        } else {
            PlaLogger.appendLog(TAG,"<p class='warningMsg'>",
                                "jsListener was null");
        }
    }

    /**
     * Sets the content width for allowing the webview part to render correctly the selection
     * elements
     * @param contentWidth content width
     */
    @JavascriptInterface
    public void setContentWidth(final float contentWidth) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.tsjiSetContentWidth(contentWidth);
                }
            });
        }

    }

    /**
     * Forwards the current serialized highlights to the listener
     */
    @JavascriptInterface
    public void updateCurrentSerializedHighlights(final String rangySerialisedSelection,
                                                  final String serializedHighlights,
                                                  final String handleBounds,
                                                  final String applierType,
                                                  final String hlBookmark) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.updateCurrentSerializedHighlights(rangySerialisedSelection,
                            serializedHighlights, handleBounds,
                            applierType, hlBookmark);
                }
            });
        }
    }

    /**
     * Opens _user note_ showing whole note data
     * @param rangySerialisedSelection rangy serialized selection
     * @param serializedHighlights serialized highlights
     * @param handleBounds selection handle bounds
     * @param menuBounds selection menu bounds
     * @param applierType highlight applier type
     * @param hlBookmark highlight bookmark
     */
    @JavascriptInterface
    public void openUserNote(final String rangySerialisedSelection, final String serializedHighlights,
                             final String handleBounds, final String menuBounds, final String applierType,
                             final String hlBookmark) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.openUserNote(rangySerialisedSelection, serializedHighlights, handleBounds,
                                                  menuBounds, applierType, hlBookmark);
                }
            });
        }
    }

    public
    @JavascriptInterface
    String getInterfaceName() {
        return "PLAndroidApp";
    }


}
