/*
 * Clickable text span for scripture references in one book. It keeps the start and end positions
 * it was built for and a theme name that picks its link colour. Like the HTML variant, it looks up
 * the book in the current Bible when built. On click it opens a single reference through
 * NavigationHelper, or lists several as chapter:verse choices in a themed dialog. The span only
 * stores startPos and endPos and does not attach itself to any text.
 */
package dranerel.plandroid.planavigation;

import android.content.DialogInterface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

public class ScriptureClickableSpan extends ClickableSpan {
    private final int bookIndex;
    private final int startPos;
    private final int endPos;
    private final ArrayList<ScriptureReference> scripRefs;
    private final BibleBook mBibleBook;
    /**
     * The constructor replaces this default; a null theme makes updateDrawState throw a
     * NullPointerException.
     */
    private String selectedTheme = "light";

    public ScriptureClickableSpan(int bookIndex, int startPos, int endPos,
                                  ArrayList<ScriptureReference> scripRefs, String selectedTheme) {
        this.bookIndex = bookIndex;
        this.startPos = startPos;
        this.endPos = endPos;
        this.scripRefs = scripRefs;
        // The book is looked up before selectedTheme is set, and the order does not matter because
        // the lookup uses only bookIndex.
        mBibleBook = getReferencedBibleBook();
        this.selectedTheme = selectedTheme;
    }

    public int getEndPos() {
        return endPos;
    }

    public BibleBook getReferencedBibleBook(){
        if(BibleIO.getCurrentBible() == null){
            return null;
        }else{
            return BibleIO.getCurrentBible().getBibleBooksList("all").get(bookIndex);
        }
    }

    public ArrayList<ScriptureReference> getScriptureReferencesList(){
        return scripRefs;
    }

    public int getStartPos() {
        return startPos;
    }

    @Override
    public void onClick(View widget) {
        AlertDialog.Builder builder;
        if(scripRefs.size() > 1){
            //"DefaultDialogTheme"
            int defaultDialogId = PlandroidApp.getThemedResId(widget.getContext().getTheme(), R.attr.DefaultDialogTheme);
            builder = new AlertDialog.Builder(widget.getContext(), defaultDialogId);
            builder.setTitle(widget.getContext().getString(R.string.feature_bible_title));
            builder.setIcon(R.drawable.ic_launcher_plandroid);
            int size = scripRefs.size();
            CharSequence[] liste = new CharSequence[size];
            ScriptureReference ref;

            for(int i = 0; i < size; i++){
                ref = scripRefs.get(i);

                // A whole-chapter reference has no verse list, so its entry shows as "3:" for
                // chapter 3.
                liste[i] = String.valueOf(ref.getStartChapter()) + ":"
                        + ref.getCurrentSelectedVerse();
            }

            builder.setItems(liste, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int item) {
                    // The choice opens with PlandroidApp.getContext() rather than the view's
                    // context; NavigationHelper adds FLAG_ACTIVITY_NEW_TASK so the start works
                    // from outside an activity.
                    NavigationHelper.openScriptureReference(PlandroidApp.getContext(), mBibleBook, scripRefs.get(item));
                }
            });

            builder.setNegativeButton(widget.getContext().getString(R.string.cancelText), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        }else{
            // A single reference opens directly; an empty list throws IndexOutOfBoundsException
            // here at get(0).
            NavigationHelper.openScriptureReference(widget.getContext(), mBibleBook, scripRefs.get(0));
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setUnderlineText(true);
        // Only the exact name "light" gets pure blue (0,0,255); any other name gets the lighter
        // blue (102,178,255).
        if(selectedTheme.equals("light")){
            paint.setARGB(255, 0, 0, 255);
        }else{
            paint.setARGB(255, 102, 178, 255);

        }

    }
}
