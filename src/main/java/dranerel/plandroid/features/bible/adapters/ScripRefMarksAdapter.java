/*
 * Shows ScriptureReferenceMark entries as rows with each mark's title, reusing the Bible book row
 * layout, and highlights the one row at selectedPosition. Selection changes go through
 * setSelectedPosition, which rebinds the visible rows. getView then applies the themed pressed
 * background to the matching row and a transparent one to all others.
 */
package dranerel.plandroid.features.bible.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.planavigation.ScriptureReferenceMark;

public class ScripRefMarksAdapter extends ArrayAdapter<ScriptureReferenceMark> {

    public static class ScripRefMarkItemViewHolder{
        TextView scripRefMarkTitleTextViewItem;
    }

    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int selectedPosition = -1;
    /**
     * Static: the most recently built adapter's drawables serve all instances.
     */
    private static Drawable pressedDr;
    private static Drawable transpDr;

    public ScripRefMarksAdapter(Context context, int resource, List<ScriptureReferenceMark> scripRefMarksList){
        super (context, resource, scripRefMarksList);

        // Resolves the theme's my_item_pressed_bg attribute to a resource id before loading the
        // drawable.
        int resId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(resId);
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ScriptureReferenceMark p;

        // Establish view holder for use in ListView processing
        ScripRefMarkItemViewHolder scripRefMarkItemViewHolder;
        if (convertView == null) {
            LayoutInflater ltInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the book row layout, so each mark's title goes into that layout's
            // bibleBookTextView.
            v = ltInflater.inflate(R.layout.listrow_biblebook, parent, false);

            // Cache the views in the layout for later use
            scripRefMarkItemViewHolder = new ScripRefMarkItemViewHolder();
            scripRefMarkItemViewHolder.scripRefMarkTitleTextViewItem = (TextView)v.findViewById(R.id.bibleBookTextView);
            v.setTag(scripRefMarkItemViewHolder);
        }
        else{
            scripRefMarkItemViewHolder = (ScripRefMarkItemViewHolder) v.getTag();
        }

        // Both branches set a background because a recycled row may still show the previous row's
        // highlight.
        if (selectedPosition == position) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                v.setBackground(pressedDr);
            }
            else{
                v.setBackgroundDrawable(pressedDr);
            }
        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                v.setBackground(transpDr);
            }
            else{
                v.setBackgroundDrawable(transpDr);
            }
        }

        // Populate the view components for this item
        p = getItem(position);
        // A null item leaves the recycled row's old title in place.
        if (p != null) {
            scripRefMarkItemViewHolder.scripRefMarkTitleTextViewItem.setText(p.getTitle());
        }

        return v;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Notifying rebinds the visible rows so the highlight moves; a value matching no row, such as
     * -1, clears it.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

}
