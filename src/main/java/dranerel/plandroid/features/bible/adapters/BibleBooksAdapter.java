/*
 * Shows each BibleBook of a list as one row with its title, and highlights at most one row: the
 * one whose position equals selectedPosition. Callers move the highlight through
 * setSelectedPosition, which rebinds the visible rows. getView then gives each row it binds either
 * the themed pressed drawable or a transparent one.
 */
package dranerel.plandroid.features.bible.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleBook;

public class BibleBooksAdapter extends ArrayAdapter<BibleBook> {

    /**
     * Index of the highlighted row; the starting value -1 matches no position, so nothing is
     * highlighted until a position is set.
     */
    private int selectedPosition = -1;
    /**
     * Static, so each newly built adapter replaces the drawables used by every instance.
     */
    private static Drawable pressedDr;
    private static Drawable transpDr;

    public static class BibleBookItemViewHolder{
        TextView bookTitleTextViewItem;
    }

    public BibleBooksAdapter(Context context, int resource, List<BibleBook> booksList){
        super (context, resource, booksList);
        context.getTheme();
        // Resolves the drawable that the current theme assigns to my_item_pressed_bg; the
        // TypedArray is recycled as soon as that one value is read.
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.my_item_pressed_bg});
        pressedDr = ta.getDrawable(0);
        ta.recycle();
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        BibleBook p;

        // Establish view holder for use in ListView processing
        BibleBookItemViewHolder bookItemHolder;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // TextView cached in a holder stored as the view's tag; recycled rows reuse that holder
        // instead of searching the layout again.
        if (convertView == null) {
            LayoutInflater ltInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = ltInflater.inflate(R.layout.listrow_biblebook, parent, false);

            // Cache the views in the layout for later use
            bookItemHolder = new BibleBookItemViewHolder();
            bookItemHolder.bookTitleTextViewItem = (TextView)v.findViewById(R.id.bibleBookTextView);
            v.setTag(bookItemHolder);
        }
        else{
            bookItemHolder = (BibleBookItemViewHolder) v.getTag();
        }

        // Both branches set a background because a recycled row may still carry the highlight of
        // the row it showed before. On API 21 and up, elevation and Z translation are the same in
        // either branch, so only the background sets the selected row apart.
        if (selectedPosition == position){
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
                v.setElevation(2);
                v.setTranslationZ(6);
            }
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(pressedDr);
            }
            else{
                v.setBackgroundDrawable(pressedDr);
            }
        }
        else{
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
                v.setElevation(2);
                v.setTranslationZ(6);
            }
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(transpDr);
            }
            else{
                v.setBackgroundDrawable(transpDr);
            }
        }

        // Populate the view components for this item
        p = getItem(position);
        if (p != null) {
            bookItemHolder.bookTitleTextViewItem.setText(p.getBookTitle());
        }

        return v;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Any value matching no position, such as -1, clears the highlight; notifying makes the list
     * rebind its visible rows so the old row loses its background and the new one gains it.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }
}
