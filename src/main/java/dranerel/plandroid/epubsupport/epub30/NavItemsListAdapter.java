/*
 * Binds NavItem entries to list rows and shows each item's title. The row at selectedPosition gets
 * the theme's pressed background and every other row gets a transparent one. Callers move the
 * highlight with setSelectedPosition, which redraws the list.
 */
package dranerel.plandroid.epubsupport.epub30;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

public class NavItemsListAdapter extends ArrayAdapter<NavItem> {
    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int selectedPosition = -1;

    public NavItemsListAdapter(Context context, int textViewResourceId, List<NavItem> objects) {
        super(context, textViewResourceId, objects);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int pos)  {
        selectedPosition = pos;
        // Forces a redraw so that getView reapplies the backgrounds to the visible rows.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Recycled rows are reused, and a row is inflated only when none is passed in.
        if (v == null) {

            LayoutInflater vi =  (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(R.layout.listrow_biblebook , parent, false);

        }
        // Highlight the selected row with the theme's pressed background.
        int pressedBgResId = PlandroidApp.getThemedResId(this.getContext().getTheme(), R.attr.my_item_pressed_bg);
        Drawable pressedBg = v.getResources().getDrawable(pressedBgResId);
        Drawable transparentBg = v.getResources().getDrawable(android.R.color.transparent);
        // Both branches must set a background, because a recycled row may still carry the
        // highlight from another position.
        if (selectedPosition == position)  {
            v.setBackgroundDrawable(pressedBg);
        } else {
            v.setBackgroundDrawable(transparentBg);
        }

        NavItem i = getItem(position);

        // A null item leaves whatever title the recycled row already showed.
        if(i != null)
        {
            TextView titleTextView = (TextView) v.findViewById(R.id.bibleBookTextView);
            titleTextView.setText(i.getTitle());
        }

        return v;

    }
}
