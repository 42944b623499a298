package dranerel.plandroid.epubsupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.planavigation.NavigationHelper;
import dranerel.plandroid.planavigation.ScriptureReference;

/**
 * Shows an EPUB footnote (its HTML, read from the page that holds it) with one button per
 * scripture reference found in it. "Open" asks the host activity to open the note's page in the
 * EPUB reader.
 */
public class NoteRefDialogFragment extends DialogFragment {

    public static final String TAG = NoteRefDialogFragment.class.getSimpleName();
    private static final String NOTE_FILE_PATH = "noteRefFilePath";
    private static final String NOTE_HTML = "noteRefHtml";
    private static final String NOTE_REFS = "scriptureReferences";
    private static final String NOTE_BOOK = "bibleBook";

    public static NoteRefDialogFragment newInstance(String noteRefFilePath, String noteRefHtml,
                                                    ArrayList<ScriptureReference> references, BibleBook book) {
        NoteRefDialogFragment frag = new NoteRefDialogFragment();
        Bundle args = new Bundle();
        args.putString(NOTE_FILE_PATH, noteRefFilePath);
        args.putString(NOTE_HTML, noteRefHtml);
        args.putParcelableArrayList(NOTE_REFS, references);
        args.putParcelable(NOTE_BOOK, book);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final String noteRefFilePath = getArguments().getString(NOTE_FILE_PATH);
        final ArrayList<ScriptureReference> references = getArguments().getParcelableArrayList(NOTE_REFS);
        final BibleBook book = getArguments().getParcelable(NOTE_BOOK);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        PLANoteRefWebView noteWebView = new PLANoteRefWebView(activity);
        noteWebView.setBackgroundColor(0);
        noteWebView.loadDataWithBaseURL("file://" + noteRefFilePath, getArguments().getString(NOTE_HTML),
                "text/html", "utf-8", null);
        layout.addView(noteWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        if (references != null) {
            for (final ScriptureReference reference : references) {
                Button refButton = new Button(activity);
                refButton.setText(reference.getTitle());
                refButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationHelper.openScriptureReference(activity, book, reference);
                        dismiss();
                    }
                });
                layout.addView(refButton);
            }
        }

        int style = PlandroidApp.getThemedResId(activity.getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, style);
        builder.setView(layout);
        builder.setPositiveButton(R.string.open_doc, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof FootnoteLinkListener) {
                    ((FootnoteLinkListener) activity).requestLoadingFootnoteLink("file://" + noteRefFilePath);
                }
            }
        });
        builder.setNegativeButton(R.string.cancelText, null);
        return builder.create();
    }

    /**
     * Implemented by the reader activities that can open the note's page.
     */
    public interface FootnoteLinkListener {
        void requestLoadingFootnoteLink(String fullFootnoteLink);
    }
}
