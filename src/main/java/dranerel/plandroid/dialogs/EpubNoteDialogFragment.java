/*
 * Shows, edits and manages the note attached to one highlight, identified by a global highlight id
 * and a highlight id, with a highlight type string that names its color. onCreateDialog reads the
 * arguments, looks the note up through DataIO and presses the color button matching the type. It
 * then shows the note text read-only, or opens straight into edit mode when there is no stored
 * note or its text is empty. Each button forwards to EpubNoteDialogListener (color change, accept,
 * delete, copy), and the dialog does not save anything itself. setEpubNoteDialogListener must be
 * called before any button is tapped, because every listener dereferences it.
 */
package dranerel.plandroid.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubNote;

public class EpubNoteDialogFragment extends DialogFragment {
    public static final String TAG = EpubNoteDialogFragment.class.getSimpleName();

    private ImageButton btnEditNote;
    private ImageButton btnExpandNoteOpts;
    private ImageButton btnAcceptNote;
    private EditText editNoteViewText;
    private EditText noteViewText;
    private LinearLayout optionsLayout;
    /**
     * Placeholder values; both ids and hlType are overwritten from the arguments in
     * onCreateDialog.
     */
    private int globalHlId = -1;
    private int hlId = 0;
    /**
     * Current color type. It must be non-null once set from the arguments, since it is compared
     * with equals, and it changes when the user picks another color.
     */
    private String hlType = null;

    /**
     * Set in onCreateDialog, either the stored note or a fresh one carrying both ids, so the
     * listeners always have keys to pass on.
     */
    EpubNote currentNote;
    EpubNoteDialogListener epubNoteDialogListener;

    /**
     * Acts only on an actual change. For example, with hlType "noteghl", tapping the button tagged
     * "notebhl" fires the callback and stores "notebhl"; tapping it again does nothing.
     */
    final View.OnClickListener changeColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String clickedButtonType = String.valueOf(v.getTag());

            // si la selection à changé
            if ( !hlType.equals(clickedButtonType) ) {
                epubNoteDialogListener.onHighlightedColorChanged(clickedButtonType, currentNote);
                hlType = clickedButtonType;
            }
        }
    };

    /**
     * Copies the edited text into currentNote, then hands the note and the current color type to
     * the listener, which is responsible for persisting it.
     */
    final View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String newNoteText = editNoteViewText.getText().toString();
            currentNote.setNoteText(newNoteText);
            PlaLogger.appendLog(TAG, "<p class='debugMsg'>","Params sent to onNoteEdited, hlId: " + hlId +
                    ", globalHlId: " + globalHlId + ", newNoteText: " + hlType);

            epubNoteDialogListener.onNoteEdited(hlType, currentNote);
        }
    };

    /**
     * Switches from read mode to edit mode: the edit and more buttons hide, accept appears, and
     * the read-only text gives way to the focused edit field.
     */
    final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnEditNote.setVisibility(View.GONE);
            btnExpandNoteOpts.setVisibility(View.GONE);
            btnAcceptNote.setVisibility(View.VISIBLE);

            noteViewText.setVisibility(View.GONE);

            editNoteViewText.setVisibility(View.VISIBLE);
            editNoteViewText.requestFocus();
        }
    };


    /**
     * Argument keys must match those read back in onCreateDialog.
     */
    public static EpubNoteDialogFragment newInstance(int globalHighLightId, int highLightId, String highLightType) {
        EpubNoteDialogFragment frag = new EpubNoteDialogFragment();
        Bundle args = new Bundle();
        args.putInt("globalHlId", globalHighLightId);
        args.putInt("hlId", highLightId);
        args.putString("hlType", highLightType);
        frag.setArguments(args);
        return frag;
    }


    public void setEpubNoteDialogListener(EpubNoteDialogListener epubNoteDialogListener) {
        this.epubNoteDialogListener = epubNoteDialogListener;
    }


    final View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            epubNoteDialogListener.onCopyRequired();
        }
    };


    /**
     * Forwards deletion of the current note; the listener decides what deletion means.
     */
    final View.OnClickListener deletedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( currentNote != null ) {
                epubNoteDialogListener.onDeleteNote(currentNote);
            }
        }
    };

    /**
     * Toggles the extra options row and swaps the arrow icon, resolved from a theme attribute, so
     * the icon always matches the row's state.
     */
    final View.OnClickListener hideShowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( optionsLayout != null ) {
                if (optionsLayout.getVisibility() == View.VISIBLE) {
                    optionsLayout.setVisibility(View.GONE);
                    int actionArrow = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.ic_action_expand_arrow);
                    btnExpandNoteOpts.setImageResource(actionArrow);
                }
                else {
                    optionsLayout.setVisibility(View.VISIBLE);
                    int actionArrow = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.ic_action_collapse_arrow);
                    btnExpandNoteOpts.setImageResource(actionArrow);
                }
            }
        }
    };


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog style comes from a theme attribute, so it follows the activity's current
        // theme.
        int style = PlandroidApp.getThemedResId(getActivity().getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), style);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        hlId = getArguments().getInt("hlId");
        globalHlId = getArguments().getInt("globalHlId");
        hlType = getArguments().getString("hlType");

        PlaLogger.appendLog(TAG, "<p class='debugMsg'>","Params passed to EpubNoteDialog, hlId: " + hlId +
                ", globalHlId: " + globalHlId + ", hlType: " + hlType);

        // A null result means no stored note for this pair of ids, which leads to the new-note
        // branch below.
        currentNote = DataIO.getEpubNote(globalHlId, hlId);

        View dialogView = inflater.inflate(R.layout.dialog_epubnote, null);

        editNoteViewText = (EditText)dialogView.findViewById(R.id.ev_notetext);
        noteViewText = (EditText)dialogView.findViewById(R.id.tv_notetext);
        ImageButton changeToGreenbtn = (ImageButton)dialogView.findViewById(R.id.btnMarkGreen);
        ImageButton changeToBluebtn = (ImageButton)dialogView.findViewById(R.id.btnMarkBlue);
        ImageButton changeToFucsiabtn = (ImageButton)dialogView.findViewById(R.id.btnMarkFucsia);
        ImageButton changeToYellowbtn = (ImageButton)dialogView.findViewById(R.id.btnMarkYellow);
        ImageButton copybtn = (ImageButton)dialogView.findViewById(R.id.btnCopy);
        btnEditNote = (ImageButton)dialogView.findViewById(R.id.btnEditNote);
        ImageButton btnDeleteNote = (ImageButton)dialogView.findViewById(R.id.btnDelete);
        btnAcceptNote = (ImageButton)dialogView.findViewById(R.id.btnAccept);
        btnExpandNoteOpts = (ImageButton)dialogView.findViewById(R.id.btnMore);
        optionsLayout = (LinearLayout)dialogView.findViewById(R.id.layoutNotesMore);

        // Marks the button matching the incoming type as selected and pressed; an unknown type
        // leaves no color marked.
        if (hlType.equals("noteghl")) { // changeBtnToPressed
            changeToGreenbtn.setSelected(true);
            changeToGreenbtn.setPressed(true);
        }
        else if (hlType.equals("notebhl")) {
            changeToBluebtn.setSelected(true);
            changeToBluebtn.setPressed(true);
        }
        else if (hlType.equals("notefhl")) {
            changeToFucsiabtn.setSelected(true);
            changeToFucsiabtn.setPressed(true);
        }
        else if (hlType.equals("noteyhl")) {
            changeToYellowbtn.setSelected(true);
            changeToYellowbtn.setPressed(true);
        }

        // if there's already a note in DB
        // display
        if (currentNote != null) {
            String noteText = currentNote.getNoteText();

            if (noteText != null && !"".equals(noteText)) { // to avoid showing <null> text when empty...
                // Both views get the text, so editing starts from the stored note rather than from
                // blank.
                noteViewText.setText(currentNote.getNoteText());
                editNoteViewText.setText(currentNote.getNoteText());
            }
            else { // start editing right away if there's no noteText...
                btnAcceptNote.setVisibility(View.VISIBLE);
                btnExpandNoteOpts.setVisibility(View.GONE);
                btnEditNote.setVisibility(View.GONE);
                noteViewText.setVisibility(View.GONE);
                editNoteViewText.setVisibility(View.VISIBLE);
                editNoteViewText.requestFocus();
            }
        }
        else {
            // start editing right away...
            btnAcceptNote.setVisibility(View.VISIBLE);
            btnExpandNoteOpts.setVisibility(View.GONE);
            btnEditNote.setVisibility(View.GONE);
            noteViewText.setVisibility(View.GONE);
            editNoteViewText.setVisibility(View.VISIBLE);
            editNoteViewText.requestFocus();

            // préparer la structure de base d'une note afin d'alimenter les clés dans le callback
            currentNote = new EpubNote();
            currentNote.setGlobalHighlightId(globalHlId);
            currentNote.setRangyHighlightId(hlId);
        }

        builder.setView(dialogView);

        // on définit tous les click listeners nécessaires
        btnEditNote.setOnClickListener(editClickListener);
        btnExpandNoteOpts.setOnClickListener(hideShowClickListener);
        btnAcceptNote.setOnClickListener(acceptClickListener);
        btnDeleteNote.setOnClickListener(deletedClickListener);
        copybtn.setOnClickListener(copyClickListener);
        // The tags must equal the type strings compared above, since changeColorClickListener
        // compares a button's tag with hlType.
        changeToGreenbtn.setTag("noteghl");
        changeToBluebtn.setTag("notebhl");
        changeToFucsiabtn.setTag("notefhl");
        changeToYellowbtn.setTag("noteyhl");

        changeToGreenbtn.setOnClickListener(changeColorClickListener);
        changeToBluebtn.setOnClickListener(changeColorClickListener);
        changeToFucsiabtn.setOnClickListener(changeColorClickListener);
        changeToYellowbtn.setOnClickListener(changeColorClickListener);

        // Cancelable, so back or an outside tap closes the dialog without forwarding any edit.
        builder.setCancelable(true);

        return builder.create();
    }

    /**
     * Implemented by whoever shows the dialog and set through setEpubNoteDialogListener; it
     * receives the note objects and performs the actual changes.
     */
    public interface EpubNoteDialogListener {
        void onDialogCanceled(DialogFragment dialog);
        void onNoteEdited(String highlightType, EpubNote noteModified);

        /**
         * User has clicked the "Copy" button.
         */
        void onCopyRequired();
        void onDeleteNote(EpubNote epubNote);

        void onHighlightedColorChanged(String clickedButtonType, EpubNote currentNoteedited);
    }
}
