/*
 * Shows one day's text in an editable text view with clickable scripture and Watchtower
 * references. newInstance packs the file path, chapter and text size into arguments, and onCreate
 * reads them back. onActivityCreated loads the chapter from the file, spaces out paragraphs, adds
 * the spans and an italic opening, then sets size, text and movement method. Span offsets are
 * found in the same final string that becomes the spannable text, so both must come from one
 * string.
 */
package dranerel.plandroid.features.dailytext.fragments;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.MovementMethod;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.ReaderMouvementMethod;
import dranerel.plandroid.features.dailytext.DtIO;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.PLAParser;
import dranerel.plandroid.planavigation.ScriptureClickableSpan;
import dranerel.plandroid.planavigation.WatchtowerClickableSpan;

public class DailyTextReaderFragment extends Fragment {
    /**
     * Static, so every instance shares it and each onCreate overwrites it with its own argument's
     * path.
     */
    private static File myDayTextFile;
    private View dtReaderView;
    private EditText myDTTextView;
    private Chapter aChapter;

    /**
     * Reapplies the reader movement method on long press and returns false, so the long click is
     * not consumed and the registered context menu can still open.
     */
    private final View.OnLongClickListener myLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            MovementMethod movementMethod = ReaderMouvementMethod.getInstance();
            myDTTextView.setMovementMethod(movementMethod);
            return false;
        }
    };
    private int currentTextSize = 16;

    public static DailyTextReaderFragment newInstance(String dayTextFilePath, Chapter chapter, int dtTextSize) {
        DailyTextReaderFragment f = new DailyTextReaderFragment();

        // Supply the file path, chapter and text size as arguments.
        Bundle args = new Bundle();
        args.putString("myDayTextFilePath", dayTextFilePath);
        args.putParcelable("aChapter", chapter);

        args.putInt("currentTextSize", dtTextSize);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments written by newInstance; the keys here must match the ones used
        // there.
        String myDayTextFilePath = getArguments().getString("myDayTextFilePath");
        myDayTextFile = new File(myDayTextFilePath);
        aChapter = getArguments().getParcelable("aChapter");

        currentTextSize = getArguments().getInt("currentTextSize");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dtReaderView = inflater.inflate(R.layout.reader_dailytext_std_layout, container, false);
        return dtReaderView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myDTTextView = dtReaderView.findViewById(R.id.myDTTextView);
        String loadedDayText = DtIO.loadDailyText(myDayTextFile, aChapter, getActivity());
        // A paragraph break of two CRLFs becomes three after replace and four after replaceAll,
        // because the second pass matches the first two of the three.
        loadedDayText = loadedDayText.replace("\r\n\r\n", "\r\n\r\n\r\n");
        loadedDayText = loadedDayText.replaceAll("\r\n\r\n", "\r\n\r\n\r\n");
        // Add extra information for end-of-text
        loadedDayText = loadedDayText + "\r\n---------\r\n";

        // Using the Spannable string to add the clickable spans
        SpannableString displayableDayTextSpannbleStr = addSpannableScriptureMarks(loadedDayText);

        // Add other clickble marks
        Configuration config = getActivity().getResources().getConfiguration();
        ArrayList<WatchtowerClickableSpan> listOfMatchesFound = PLAParser.getListOfWatchtowerClickableSpans(loadedDayText, getActivity(), config.locale);
        int listOfMatchesFoundSz = listOfMatchesFound.size();
        if (listOfMatchesFoundSz > 0) {
            WatchtowerClickableSpan aSpan;
            for (int k = 0; k < listOfMatchesFoundSz; k++) {
                aSpan = listOfMatchesFound.get(k);
                displayableDayTextSpannbleStr.setSpan(aSpan, aSpan.getStartPos(), aSpan.getEndPos(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Make scripture text italic
        int dtRefEndIndx = loadedDayText.indexOf(":");
        int scriptureItalicEnd = loadedDayText.indexOf(".", dtRefEndIndx); // Get first period
        if (scriptureItalicEnd > 0 && scriptureItalicEnd < loadedDayText.length()) {
            displayableDayTextSpannbleStr.setSpan(new StyleSpan(Typeface.ITALIC), 0, (scriptureItalicEnd), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        myDTTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
        myDTTextView.setText(aChapter.getChapterTitle());
        myDTTextView.setText(displayableDayTextSpannbleStr, TextView.BufferType.SPANNABLE);

        MovementMethod movementMethod = ReaderMouvementMethod.getInstance();
        myDTTextView.setMovementMethod(movementMethod);

        myDTTextView.setOnLongClickListener(myLongClickListener);
        registerForContextMenu(myDTTextView);

        // Places both the view's cursor and the spannable's selection at the start of the text.
        myDTTextView.setSelection(0);
        Selection.setSelection(myDTTextView.getText(), 0);

    }

    /**
     * Returns a SpannableString of the page carrying scripture spans when a Bible is loaded; with
     * none loaded, the plain text comes back without spans.
     */
    public SpannableString addSpannableScriptureMarks(String pageStr) {

        if (BibleIO.getCurrentBible() != null) {
            // Using the Spannable string to add the clickable spans
            SpannableString spanStr = new SpannableString(pageStr);

            // Add scripture clickable marks
            ArrayList<ScriptureClickableSpan> listOfMatchesFound = PLAParser.getListOfScriptureClickableSpans(pageStr);
            int listOfMatchesFoundSz = listOfMatchesFound.size();
            if (listOfMatchesFoundSz > 0) {
                ScriptureClickableSpan aSpan;
                for (int k = 0; k < listOfMatchesFoundSz; k++) {
                    aSpan = listOfMatchesFound.get(k);
                    spanStr.setSpan(aSpan, aSpan.getStartPos(), aSpan.getEndPos(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spanStr;
        } else return new SpannableString(pageStr);
    }

}
