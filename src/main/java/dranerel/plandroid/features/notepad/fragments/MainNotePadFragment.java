/*
 * Shows one note's text in a disabled EditText under a file-name label, or only a spinning
 * progress bar when the fragment is built without a note. The factory methods put the note text,
 * path and wait flag into arguments, and onCreate copies them into fields before onActivityCreated
 * picks which screen to build. When a Bible is loaded, scripture references that PLAParser finds
 * in the text become clickable spans. The floating button switches to editing and reports this
 * through EditModeListener, which onAttach requires the host activity to implement. The host reads
 * the edited text with getCurrentText and renames the label with changeFileNameLabel.
 */
package dranerel.plandroid.features.notepad.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.notepad.EnhancedMovementMethod;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.PLAParser;
import dranerel.plandroid.planavigation.ScriptureClickableSpan;

public class MainNotePadFragment extends Fragment {

    private String fileText;
    private String filePath;
    private boolean waitScreen = true;
    private View myFileView;
    boolean isOnEditMode = false;
    EditModeListener mListener;

    /**
     * With waitScreen false, onActivityCreated builds a File from filePath, so a note instance
     * needs a non-null path.
     */
    public static MainNotePadFragment newInstance(String fileText, String filePath) {
        MainNotePadFragment fragment = new MainNotePadFragment();
        Bundle args = new Bundle();
        args.putBoolean("waitScreen", false);
        args.putString("fileText",fileText);
        args.putString("filePath",filePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Neither text nor path is stored here, so onCreate reads nulls; they stay unused because the
     * wait screen never reads them.
     */
    public static MainNotePadFragment newInstance() {
        MainNotePadFragment fragment = new MainNotePadFragment();
        Bundle args = new Bundle();
        args.putBoolean("waitScreen", true);
        fragment.setArguments(args);
        return fragment;
    }

    public interface EditModeListener {
        void editModeActivated(boolean isEditModeActive);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both factories set an arguments Bundle, so getArguments returns non-null for instances
        // created through them.
        fileText = getArguments().getString("fileText");
        filePath = getArguments().getString("filePath");
        waitScreen = getArguments().getBoolean("waitScreen");

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is done here so a host that lacks the interface fails on attach with a
            // clear message, not later when the button is tapped.
            mListener = (EditModeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EditModeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myFileView = inflater.inflate(R.layout.reader_notes_layout, container, false);

        return myFileView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView tv = myFileView.findViewById(R.id.tv_NoteFileName);

        EditText notesEditText = myFileView.findViewById(R.id.TextViewNotesText);

        ProgressBar progressBar = myFileView.findViewById(R.id.tempProgressBar);

        // In the wait screen both the editor and the label are hidden, and only the indeterminate
        // bar shows.
        if (waitScreen) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            notesEditText.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            File tempNoteFile = new File(filePath);

            tv.setVisibility(View.VISIBLE);
            tv.setText(tempNoteFile.getName());

            notesEditText.setVisibility(View.VISIBLE);

            // Links are only built when a Bible is loaded; otherwise the note is set as plain text
            // with no spans.
            if (BibleIO.getCurrentBible()!=null){
                addSpannableScriptureMarks(notesEditText,fileText);
            } else {
                notesEditText.setText(fileText);
            }

            // Set text to not editable by default
            notesEditText.setEnabled(false);
            progressBar.setVisibility(View.GONE);

            FloatingActionButton fab = myFileView.findViewById(R.id.myEditFAB);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Enter edit mode: hide the button and make the text editable
                    mListener.editModeActivated(true);
                    view.setVisibility(View.GONE);
                    // This looks the editor up again from myFileView rather than using the local
                    // of the enclosing method.
                    EditText notesEditText = myFileView.findViewById(R.id.TextViewNotesText);
                    notesEditText.setEnabled(true);
                    notesEditText.requestFocus();
                }
            });

        }

    }

    /**
     * This returns null until onCreateView has set myFileView; after that it returns the editor's
     * text, including any edits.
     */
    public String getCurrentText(){

        String currentText = null;
        if (myFileView!=null){
            EditText notesEditText = (EditText) myFileView.findViewById(R.id.TextViewNotesText);
            currentText = notesEditText.getText().toString();
        }

        return currentText;
    }

    public void changeFileNameLabel(String fileName){
        if (myFileView!=null){
            TextView tv = (TextView) myFileView.findViewById(R.id.tv_NoteFileName);
            tv.setText(fileName);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void addSpannableScriptureMarks(EditText myTextView, String myString){

        if (myTextView!=null) {

            // Each span from the parser is set over its own start and end offsets in this copy of
            // the text; with EXCLUSIVE_EXCLUSIVE, text typed at either edge stays outside the
            // span.
            Spannable span = new SpannableString(myString);
            ArrayList<ScriptureClickableSpan> listOfVerses = PLAParser.getListOfScriptureClickableSpans(myString);

            int listSize = listOfVerses.size();
            if (listSize > 0) {
                ScriptureClickableSpan clickSpan;

                for (int x = 0; x < listSize; x++) {
                    clickSpan = listOfVerses.get(x);
                    span.setSpan(clickSpan, clickSpan.getStartPos(), clickSpan.getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }


            // SPANNABLE keeps the spans on the text, and a movement method must be set so that
            // taps reach the clickable spans.
            myTextView.setText(span, TextView.BufferType.SPANNABLE);
            myTextView.setMovementMethod(EnhancedMovementMethod.getInstance());

        }
    }
}
