/*
 * Opens the Bible reader for one scripture reference. It marks the reference for direct reading
 * from its first verse, shows a toast with the book title, chapter and verse, and then starts
 * NewBibleReaderActivity with the book and reference as extras.
 */
package dranerel.plandroid.planavigation;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.activities.NewBibleReaderActivity;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;

public abstract class NavigationHelper {
    public static void openScriptureReference(Context context, BibleBook mBibleBook, ScriptureReference reference) {
        if (reference != null){
            reference.setIsDirectReadingReference(true);
            reference.setSelectedVerseIndex(0); //Ouvrir les versets en partant du premier verset

            // The reference is already changed before this check, so it stays marked even when no
            // Bible is loaded or the book is null and nothing opens.
            if (BibleIO.getCurrentBible() == null
                    || mBibleBook == null){
                return;
            }
            Toast.makeText(context, mBibleBook.getBookTitle() + " "
                            + reference.getStartChapter() + " : " + reference.getCurrentSelectedVerse(),
                    Toast.LENGTH_LONG).show();

            Intent intent = new Intent(context, NewBibleReaderActivity.class);
            intent.putExtra("bibleBook", mBibleBook);
            intent.putExtra("scripRef", reference);
            // Starting an activity from a context that is not an Activity needs this flag, and the
            // dialog callbacks pass PlandroidApp.getContext() here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
