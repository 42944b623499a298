package dranerel.plandroid.epubsupport;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONObject;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.db.dataobjects.EpubHighlight;
import dranerel.plandroid.db.dataobjects.EpubNote;
import dranerel.plandroid.dialogs.EpubNoteDialogFragment;
import dranerel.plandroid.epubsupport.highlighting.HighlightsActionProvider;
import dranerel.plandroid.epubsupport.highlighting.RangyHighlight;

/**
 * The web view of every reader page. The page's scripts (pla-epub-support.js,
 * pla-epub-selection-support.js) report through WebViewJavaInterface: text selections, the
 * highlights serialized by rangy, note taps and scripture reference taps. Highlights and notes are
 * stored by the container fragment (HighlightListener); a selection offers copy, note and the
 * highlight colours in an action mode.
 */
public class PLAWebView extends WebView
        implements TextSelJsInterfaceListener, HighlightsActionProvider.HighlightActionsListener,
        EpubNoteDialogFragment.EpubNoteDialogListener, View.OnTouchListener {

    private static final String TAG = PLAWebView.class.getSimpleName();
    private static final String NOTE_DIALOG_TAG = "epubnote_dialog";

    /**
     * Head snippets that load the page scripts, read from resources when the class loads.
     */
    public static final String javaScriptInsertTextLight = PlandroidApp.getContext().getString(R.string.jsReferencesToInsertForTextLight);
    public static final String javaScriptInsertTextDark = PlandroidApp.getContext().getString(R.string.jsReferencesToInsertForTextDark);

    /**
     * Applier type of the highlight that carries a note, before a colour is chosen.
     */
    private static final String DEFAULT_NOTE_TYPE = "noteyhl";

    private HighlightListener mHighlightListener;
    private ScriptureReferenceRequestListener mScriptureReferenceRequestListener;
    private Fragment containerFragment;
    private ActionBar toolbar;

    private long upEndTime;
    private float mCurrentScale = 1.0f;
    private float percentProgression = 0F;
    private boolean disableHighlighting;
    private int mContentWidth = 0;

    private boolean isInSelMode = false;
    private androidx.appcompat.view.ActionMode mActionMode;
    private ProgressDialog mProgressDialog;

    /* latest selection reported by the page */
    private String mSelectedRange = "";
    private String mSelectedText = "";

    /* the note dialog's highlight: the page record id, the rangy id and the applier type */
    private int noteGlobalHighlightId = -1;
    private int noteRangyHighlightId = -1;
    private String noteHighlightType;

    public PLAWebView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setup();
        }
    }

    public PLAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setup();
        }
    }

    public PLAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            setup();
        }
    }

    private void setup() {
        setOnTouchListener(this);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Keeps the time of the last touch-up, which tells the dual screen which pane was used last.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            upEndTime = ev.getEventTime();
        }
        return false;
    }

    public long getUpEndTime() {
        return upEndTime;
    }

    /**
     * The fragment must implement HighlightListener.
     */
    public void setContainerFragment(Fragment container) {
        try {
            mHighlightListener = (HighlightListener) container;
            containerFragment = container;
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString() + " must implement HighlightListener");
        }
    }

    /**
     * The fragment must implement ScriptureReferenceRequestListener.
     */
    public void setPlaScriptureReferenceRequestsListener(Fragment container) {
        try {
            mScriptureReferenceRequestListener = (ScriptureReferenceRequestListener) container;
        } catch (ClassCastException e) {
            throw new ClassCastException(container.toString() + " must implement ScriptureReferenceRequestListener");
        }
    }

    public void setCurrentActivityToolbar(ActionBar actionBar) {
        toolbar = actionBar;
    }

    public void setmCurrentScale(float mCurrentScale) {
        this.mCurrentScale = mCurrentScale;
    }

    public void setPercentProgression(float pPercentProgression) {
        this.percentProgression = pPercentProgression;
    }

    /**
     * While disabled, selections get no highlight menu and the page's selection is left alone.
     */
    public void setDisableHighlighting(boolean disable) {
        this.disableHighlighting = disable;
        if (disable && isInSelMode) {
            endSelectionMode(true);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Calls from the page (WebViewJavaInterface posts them on the main thread)
    // ---------------------------------------------------------------------------------------------

    /**
     * The reference is "a#b#c#d#e#i": i is the index of the reference in the fragment's parsed
     * list.
     */
    @Override
    public void openPlabScriptureReference(String ref, String version) {
        String[] refElements = ref.split("#");
        if (refElements.length == 6) {
            int id = -1;
            try {
                id = Integer.parseInt(refElements[5]);
            } catch (NumberFormatException e) {
                PlaLogger.appendLog(TAG, e);
            }
            if (mScriptureReferenceRequestListener != null && id > -1) {
                mScriptureReferenceRequestListener.onScriptureRequested(id);
            }
        }
    }

    /**
     * A tap on a highlight that carries a note: the page sends its highlights and the tapped
     * highlight's applier type and rangy id. The page's record is stored first if it is new, then
     * the note dialog opens.
     */
    @Override
    public void openUserNote(String rangySerialisedSelection, String serializedHighlights, String handleBounds,
                             String menuBounds, String applierType, String hlBookmark) {
        if (mHighlightListener == null) {
            return;
        }
        EpubHighlight pageHighlights = mHighlightListener.onNoteEditionRequested();
        if (pageHighlights == null || pageHighlights.getId() < 0) {
            pageHighlights = mHighlightListener.updateHightLightRecordForCurrentPage(serializedHighlights);
        }
        if (pageHighlights != null) {
            showNoteDialog(pageHighlights.getId(), hlBookmark, applierType);
        }
    }

    @Override
    public void showWaitProgressBar() {
        if (mProgressDialog == null) {
            if (containerFragment != null && !containerFragment.isDetached() && containerFragment.getActivity() != null) {
                mProgressDialog = ProgressDialog.show(containerFragment.getActivity(),
                        containerFragment.getString(R.string.app_name), containerFragment.getString(R.string.wait_message));
            }
        } else if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void hideWaitProgressBar() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void tsjiJSError(String error) {
        PlaLogger.appendLog(TAG + " - Javascript Error", "<p class='exceptionMsg'>", error);
    }

    @Override
    public void tsjiJSDebug(String debugMessage) {
        PlaLogger.appendLog(TAG + " - Javascript Debug", "<p class='debugMsg'>", debugMessage);
    }

    @Override
    public void tsjiStartSelectionMode() {
        startSelectionMode();
    }

    @Override
    public void tsjiEndSelectionMode() {
        endSelectionMode(false);
    }

    /**
     * The page reports each change of its selection. Null, empty and "undefined" ranges are
     * ignored; a new selection starts selection mode unless highlighting is disabled.
     */
    @Override
    public void tsjiSelectionChanged(String rangySerialisedSelection, String text, String handleBounds, String menuBounds, String applierType) {
        if (rangySerialisedSelection != null && !"".equals(rangySerialisedSelection) && !"undefined".equals(rangySerialisedSelection)) {
            mSelectedRange = rangySerialisedSelection;
            mSelectedText = text;
            if (!disableHighlighting && !isInSelMode) {
                startSelectionMode();
            }
        }
    }

    /**
     * The page's highlights changed (a highlight was added, recoloured or removed): they are
     * stored for the page, notes whose highlight is gone are removed, and a highlight just made
     * for a note (a "note" applier type with its rangy id) opens the note dialog.
     */
    @Override
    public void updateCurrentSerializedHighlights(String rangySerialisedSelection, String serializedHighlights,
                                                  String handleBounds, String applierType, String hlBookmark) {
        if (mHighlightListener == null || serializedHighlights == null) {
            return;
        }
        EpubHighlight pageHighlights = mHighlightListener.updateHightLightRecordForCurrentPage(serializedHighlights);
        if (pageHighlights != null && pageHighlights.getId() > 0) {
            removeNotesOfDeletedHighlights(pageHighlights.getId(), serializedHighlights);
            if (applierType != null && applierType.startsWith("note") && hlBookmark != null && !"".equals(hlBookmark)) {
                showNoteDialog(pageHighlights.getId(), hlBookmark, applierType);
            }
        }
    }

    @Override
    public void tsjiSetContentWidth(float width) {
        mContentWidth = (int) width;
    }

    // ---------------------------------------------------------------------------------------------
    // Selection mode and its action menu
    // ---------------------------------------------------------------------------------------------

    public boolean isInSelectionMode() {
        return isInSelMode;
    }

    public void startSelectionMode() {
        if (isInSelMode || disableHighlighting) {
            return;
        }
        isInSelMode = true;
        AppCompatActivity activity = getHostActivity();
        if (activity != null && mActionMode == null) {
            mActionMode = activity.startSupportActionMode(new HighlightActionModeCallBack());
        }
        if (mHighlightListener != null) {
            mHighlightListener.onSelectionModeActivated(true);
        }
    }

    /**
     * With clearSelection the page's selection is removed too.
     */
    public void endSelectionMode(boolean clearSelection) {
        if (clearSelection) {
            loadUrl("javascript:plaepub.selection.clearSelection();");
        }
        if (mActionMode != null) {
            androidx.appcompat.view.ActionMode mode = mActionMode;
            mActionMode = null;
            mode.finish();
        }
        if (toolbar != null) {
            toolbar.show();
        }
        mSelectedRange = "";
        if (isInSelMode) {
            isInSelMode = false;
            if (mHighlightListener != null) {
                mHighlightListener.onSelectionModeActivated(false);
            }
        }
    }

    /**
     * The page's own selection menu is replaced by the highlight menu while highlighting is on.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (disableHighlighting) {
            return super.startActionMode(callback, type);
        }
        loadUrl("javascript:plaepub.selection.reportSelection();");
        return null;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return startActionMode(callback, ActionMode.TYPE_PRIMARY);
    }

    /**
     * Applies the chosen colour ("yellow", "ugreen", ...) to the current selection.
     */
    @Override
    public void doHighlight(String color) {
        if (mSelectedRange != null && !"".equals(mSelectedRange)) {
            loadUrl("javascript:plaepub.selection.highlightSelection(" + JSONObject.quote(color) + ");");
        }
        endSelectionMode(false);
    }

    private void addNoteToSelection() {
        if (mSelectedRange != null && !"".equals(mSelectedRange)) {
            loadUrl("javascript:plaepub.selection.highlightSelection(" + JSONObject.quote(DEFAULT_NOTE_TYPE) + ");");
        }
        endSelectionMode(false);
    }

    private void removeSelectedHighlights() {
        loadUrl("javascript:plaepub.selection.removeHighlightsFromSelection();");
        endSelectionMode(true);
    }

    private void copyToClipboard(String text) {
        if (text != null) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    private AppCompatActivity getHostActivity() {
        if (containerFragment != null && containerFragment.getActivity() instanceof AppCompatActivity) {
            return (AppCompatActivity) containerFragment.getActivity();
        }
        Context ctx = getContext();
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof AppCompatActivity) {
                return (AppCompatActivity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    public class HighlightActionModeCallBack implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.plawebview_context_menu, menu);
            MenuItem highlightItem = menu.findItem(R.id.highlight_hl);
            MenuItemCompat.setActionProvider(highlightItem, new HighlightsActionProvider(getContext(), PLAWebView.this));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.highlight_copy) {
                copyToClipboard(mSelectedText);
                endSelectionMode(true);
                return true;
            } else if (itemId == R.id.highlight_note) {
                addNoteToSelection();
                return true;
            } else if (itemId == R.id.highlight_delete) {
                removeSelectedHighlights();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Closed by the user (back or done): the selection ends with it.
            if (mActionMode == mode) {
                mActionMode = null;
                endSelectionMode(true);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Notes
    // ---------------------------------------------------------------------------------------------

    private void showNoteDialog(int globalHighlightId, String rangyId, String applierType) {
        int rangyHighlightId;
        try {
            rangyHighlightId = Integer.parseInt(rangyId);
        } catch (NumberFormatException e) {
            PlaLogger.appendLog(TAG, e);
            return;
        }
        AppCompatActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        noteGlobalHighlightId = globalHighlightId;
        noteRangyHighlightId = rangyHighlightId;
        noteHighlightType = applierType;
        FragmentManager fm = containerFragment != null ? containerFragment.getChildFragmentManager() : activity.getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag(NOTE_DIALOG_TAG);
        if (prev != null) {
            fm.beginTransaction().remove(prev).commitNow();
        }
        EpubNoteDialogFragment dialog = EpubNoteDialogFragment.newInstance(globalHighlightId, rangyHighlightId, applierType);
        dialog.setEpubNoteDialogListener(this);
        dialog.show(fm, NOTE_DIALOG_TAG);
    }

    private void dismissNoteDialog() {
        FragmentManager fm = null;
        if (containerFragment != null) {
            fm = containerFragment.getChildFragmentManager();
        } else if (getHostActivity() != null) {
            fm = getHostActivity().getSupportFragmentManager();
        }
        if (fm != null) {
            Fragment dialog = fm.findFragmentByTag(NOTE_DIALOG_TAG);
            if (dialog instanceof DialogFragment) {
                ((DialogFragment) dialog).dismiss();
            }
        }
    }

    /**
     * Notes are kept for the highlights of type "note..." still in the serialized highlights
     * ("type|start$end$id$applierType$..."); the notes of the others are removed.
     */
    private void removeNotesOfDeletedHighlights(int globalHighlightId, String serializedHighlights) {
        ArrayList<EpubNote> epubNotes = DataIO.getAllEpubNotesRelatedToHighlight(globalHighlightId);
        if (epubNotes == null || epubNotes.isEmpty()) {
            return;
        }
        ArrayList<RangyHighlight> rangyNotes = RangyHighlight.getNoteHighlights(serializedHighlights);
        for (EpubNote note : epubNotes) {
            RangyHighlight probe = new RangyHighlight();
            probe.setId(String.valueOf(note.getRangyHighlightId()));
            if (!rangyNotes.contains(probe)) {
                DataIO.removeEpubNote(note);
            }
        }
    }

    @Override
    public void onDialogCanceled(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Saves the note through the container fragment; a colour chosen in the dialog is applied to
     * the highlight too.
     */
    @Override
    public void onNoteEdited(String highlightType, EpubNote noteModified) {
        if (mHighlightListener != null) {
            mHighlightListener.onNoteEdited(String.valueOf(noteModified.getRangyHighlightId()), noteModified);
        }
        if (highlightType != null && !highlightType.equals(noteHighlightType)) {
            onHighlightedColorChanged(highlightType, noteModified);
        }
        dismissNoteDialog();
    }

    @Override
    public void onCopyRequired() {
        EpubNote note = DataIO.getEpubNote(noteGlobalHighlightId, noteRangyHighlightId);
        if (note != null) {
            copyToClipboard(note.getNoteText());
        }
    }

    /**
     * Removes the note and its highlight; the page then reports its highlights without it.
     */
    @Override
    public void onDeleteNote(EpubNote epubNote) {
        if (epubNote.getId() >= 0) {
            DataIO.removeEpubNote(epubNote);
        }
        loadUrl("javascript:plaepub.selection.removeHighlight(" + epubNote.getRangyHighlightId() + ");");
        dismissNoteDialog();
    }

    @Override
    public void onHighlightedColorChanged(String clickedButtonType, EpubNote currentNoteedited) {
        noteHighlightType = clickedButtonType;
        loadUrl("javascript:plaepub.selection.changeHighlightType(" + currentNoteedited.getRangyHighlightId()
                + ", " + JSONObject.quote(clickedButtonType) + ");");
    }

    /**
     * Implemented by the fragments that show a PLAWebView: they keep the page's highlights record
     * and its notes.
     */
    public interface HighlightListener {
        EpubHighlight updateHightLightRecordForCurrentPage(String serializedHighlights);

        void onSelectionModeActivated(boolean selectionModeStarted);

        EpubHighlight onNoteEditionRequested();

        EpubHighlight onNoteEdited(String rangyId, EpubNote note);
    }
}
