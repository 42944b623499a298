/*
 * Holds the scripture references found at one clickable spot in HTML content, all in one book, and
 * opens them on click. The book is looked up once in the current Bible when the object is built. A
 * click with one reference opens it through NavigationHelper. With several references it shows a
 * dialog of chapter:verse entries and opens the one chosen.
 */
package dranerel.plandroid.planavigation;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

public class ScriptureClickableHtmlReference {
    private final int bookIndex;
    private final ArrayList<ScriptureReference> scripRefs;
    private final BibleBook mBibleBook;

    public ScriptureClickableHtmlReference(int bookIndex,
                                           ArrayList<ScriptureReference> scripRefs) {
        this.bookIndex = bookIndex;
        this.scripRefs = scripRefs;
        // The book is looked up only here, so a Bible loaded or changed later is not seen; if no
        // Bible is loaded at this point it stays null and NavigationHelper then opens nothing.
        mBibleBook = getReferencedBibleBook();
    }

    public BibleBook getReferencedBibleBook(){
        if(BibleIO.getCurrentBible() == null){
            return null;
        }else{
            // bookIndex is used as a position in the book list returned for "all".
            return BibleIO.getCurrentBible().getBibleBooksList("all").get(bookIndex);
        }
    }

    public ArrayList<ScriptureReference> getScriptureReferencesList(){
        return scripRefs;
    }

    public void onReferenceClicked(final Activity context){
        AlertDialog.Builder builder;

        // With exactly one reference it is opened directly; an empty list reaches get(0) below and
        // throws IndexOutOfBoundsException.
        if(scripRefs.size() > 1){
            //"DefaultDialogTheme"
            int defaultDialogId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.DefaultDialogTheme);
            builder = new AlertDialog.Builder(context, defaultDialogId);
            builder.setTitle(context.getString(R.string.feature_bible_title));
            builder.setIcon(R.drawable.ic_launcher_plandroid);
            int size = scripRefs.size();
            CharSequence[] liste = new CharSequence[size];
            ScriptureReference ref;

            for(int i = 0; i < size; i++){
                ref = scripRefs.get(i);

                // Each entry is chapter:selected verse, e.g. chapter 3 with selected verse "16"
                // gives "3:16"; a whole-chapter reference has no verse list and shows "3:".
                liste[i] = String.valueOf(ref.getStartChapter()) + ":"
                        + ref.getCurrentSelectedVerse();
            }

            builder.setItems(liste, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int item) {
                    // Item positions match list indexes because liste was filled in the list's
                    // order.
                    NavigationHelper.openScriptureReference(PlandroidApp.getContext(), mBibleBook, scripRefs.get(item));
                }
            });

            builder.setNegativeButton(context.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        }else{
            NavigationHelper.openScriptureReference(context, mBibleBook, scripRefs.get(0));
        }
    }
}
