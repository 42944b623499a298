/*
 * Binds NavPoint entries to list rows by showing each entry's label, and marks at most one
 * selected row. The selected row gets the background drawable from the theme's pressed-item
 * attribute. Every other row gets a transparent background. Rows are inflated from
 * listrow_biblebook when no recycled view is offered. The selected position starts at -1, meaning
 * no row is marked, and setting it refreshes the list so backgrounds are redrawn.
 */
package dranerel.plandroid.epubsupport.epub20;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

/**
 * Array Adapter for NavPoints
 */

public class NavPointsListAdapter extends ArrayAdapter<NavPoint> {
    private int selectedPosition = -1;

    public NavPointsListAdapter(Context context, int resource, List<NavPoint> objects) {
        super(context, resource, objects);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * notifyDataSetChanged makes visible rows rebind, so the old selection loses its background
     * and the new one gains it.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listrow_biblebook, parent, false);
        }
        // Both drawables are resolved on each call, and every row has its background set
        // explicitly. A recycled view may still carry the selected background from another
        // position.
        Theme theme = getContext().getTheme();
        int myItemPressedBgResId = PlandroidApp.getThemedResId(theme, R.attr.my_item_pressed_bg);
        Drawable myItemPressedBgDr = convertView.getResources().getDrawable(myItemPressedBgResId);
        Drawable transparentDr = convertView.getResources().getDrawable(android.R.color.transparent);
        if (selectedPosition == position) {
            convertView.setBackgroundDrawable(myItemPressedBgDr);
        } else {
            convertView.setBackgroundDrawable(transparentDr);
        }
        NavPoint navPoint = getItem(position);
        if (navPoint != null) {
            TextView textView = convertView.findViewById(R.id.bibleBookTextView);
            textView.setText(navPoint.getLabel());
        }
        return convertView;
    }
}
