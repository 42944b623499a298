/*
 * Feeds a grid with one button per chapter, labelled 1 to nChapters. Recycled cells are reused
 * through a holder kept in each view's tag, so findViewById runs only when a cell is first
 * inflated.
 */
package dranerel.plandroid.features.bible.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import dranerel.plandroid.R;

public class ChaptersGridAdapter extends BaseAdapter {

    private final Context mContext;

    /**
     * Fixed at construction and returned as the cell count; 0 gives an empty grid.
     */
    private final int nChapters;

    public static class ChapterButtonItemViewHolder{
        Button chapterButtonItem;
    }

    public ChaptersGridAdapter(Context context, int nrChapters) {
        mContext = context;
        nChapters = nrChapters;
    }

    @Override public int getCount() {
        return nChapters;
    }

    /**
     * Cells carry no data beyond their position, so getItem returns null and getItemId returns 0
     * for every cell.
     */
    @Override public Object getItem(int position) {
        return null;
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    /**
     * Labels are 1-based: position 0 shows "1" and position 4 shows "5".
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Establish view holder for use in GridView processing
        ChapterButtonItemViewHolder chapterItemHolder;
        // A null convertView means a fresh cell is inflated and its button cached; otherwise the
        // cached button is taken from the tag and only its text changes.
        if (convertView == null) {
            LayoutInflater ltInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = ltInflater.inflate(R.layout.chapter_griditem, parent, false);

            // Cache the views in the layout for later use
            chapterItemHolder = new ChapterButtonItemViewHolder();
            chapterItemHolder.chapterButtonItem = (Button)v.findViewById(R.id.chapter_item_btn);
            v.setTag(chapterItemHolder);
        }
        else{
            chapterItemHolder = (ChapterButtonItemViewHolder) v.getTag();
        }

        // Populate the view components for each item in the grid
        chapterItemHolder.chapterButtonItem.setText(String.valueOf(position + 1));

        return v;
    }
}
