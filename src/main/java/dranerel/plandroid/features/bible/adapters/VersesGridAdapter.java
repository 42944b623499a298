/*
 * Feeds a grid with one button per verse in a range, reusing recycled cells through a holder kept
 * in each view's tag. The range is given as the verse before the first one shown and the last
 * verse shown.
 */
package dranerel.plandroid.features.bible.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import dranerel.plandroid.R;

public class VersesGridAdapter extends BaseAdapter {

    /**
     * Cell count, lastVerse minus firstVerse.
     */
    private final int nVerses;
    private final int startPosition;

    private final Context mContext;

    public static class VerseButtonItemViewHolder{
        Button verseButtonItem;
    }

    /**
     * firstVerse is exclusive and lastVerse inclusive. With firstVerse 5 and lastVerse 12, nVerses
     * is 7 and the buttons read 6 through 12; with firstVerse 0, the labels start at 1.
     */
    public VersesGridAdapter(Context context, int lastVerse, int firstVerse) {
        mContext = context;
        nVerses = lastVerse - firstVerse;
        startPosition = firstVerse;
    }

    @Override public int getCount() {
        return nVerses;
    }

    /**
     * Cells carry no data beyond their position, so getItem returns null and every id is 0.
     */
    @Override public Object getItem(int position) {
        return null;
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Establish view holder for use in GridView processing
        VerseButtonItemViewHolder verseItemHolder;
        if (convertView == null) {
            LayoutInflater ltInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Shares the chapter grid's cell layout and button id, so verse and chapter cells look
            // the same.
            v = ltInflater.inflate(R.layout.chapter_griditem, parent, false);

            // Cache the views in the layout for later use
            verseItemHolder = new VerseButtonItemViewHolder();
            verseItemHolder.verseButtonItem = (Button)v.findViewById(R.id.chapter_item_btn);
            v.setTag(verseItemHolder);
        }
        else{
            verseItemHolder = (VerseButtonItemViewHolder) v.getTag();
        }

        // Populate the view components for each item in the grid
        verseItemHolder.verseButtonItem.setText(String.valueOf(position + startPosition + 1));

        return v;
    }
}
