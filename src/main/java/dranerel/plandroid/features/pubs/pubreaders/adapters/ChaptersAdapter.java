package dranerel.plandroid.features.pubs.pubreaders.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;

/**
 * Shows each chapter's title in a row and highlights at most one selected row.
 */
public class ChaptersAdapter extends ArrayAdapter<Chapter> {
    /**
     * -1 means no row is highlighted, because no list position is negative.
     */
    private int selectedPosition = -1;

    public ChaptersAdapter(Context context, int resp, ArrayList<Chapter> chaptersList) {
        super(context, resp, chaptersList);
    }
    public int getSelectedPosition() {
        return selectedPosition;
    }
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws the rows so the highlight moves to the new position at once.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        if (v == null) {
            LayoutInflater i = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = i.inflate(R.layout.listrow_biblebook, parent, false);
        }
        int defaultSelectionBackgroundColorId = PlandroidApp.getThemedResId(
                getContext().getTheme(),
                R.attr.my_item_pressed_bg);
        // Both backgrounds are resolved per row because a recycled view may still carry the
        // highlight from another position.
        Drawable selectionBackgroundDrawbale = v.getResources().getDrawable(defaultSelectionBackgroundColorId);
        // Every row gets one of the two backgrounds, so a reused view never keeps a stale
        // highlight.
        Drawable transparentBackground=v.getResources().getDrawable(android.R.color.transparent);
        // Highlight the selected row, clear the background of the others.
        if(selectedPosition==position)
            v.setBackgroundDrawable(selectionBackgroundDrawbale);
        else
            v.setBackgroundDrawable(transparentBackground);

        Chapter currentChapter = getItem(position);

        if (currentChapter!= null) {

            // This is how you obtain a reference to the TextViews.
            // These TextViews are created in the XML files we defined.

            TextView tt = (TextView) v.findViewById(R.id.bibleBookTextView);
            tt.setText(currentChapter.getChapterTitle());
        }
        return v;
    }
}
