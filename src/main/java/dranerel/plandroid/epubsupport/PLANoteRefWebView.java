package dranerel.plandroid.epubsupport;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/**
 * The web view of the footnote dialog. The head snippets style the note for the light and the
 * dark themes.
 */
public class PLANoteRefWebView extends WebView {

    public static final String jsRefsToInsertForDialogNotesLight = PlandroidApp.getContext().getString(R.string.jsRefsToInsertForDialogNotesLight);
    public static final String jsRefsToInsertForDialogNotesDark = PlandroidApp.getContext().getString(R.string.jsRefsToInsertForDialogNotesDark);

    public PLANoteRefWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public PLANoteRefWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
