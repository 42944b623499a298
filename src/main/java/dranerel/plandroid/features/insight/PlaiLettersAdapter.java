/*
 * ArrayAdapter that shows each PlaiLetter's letter in a listrow_iword row and highlights one
 * selected row. setSelectedPosition stores the index and calls notifyDataSetChanged, so the list
 * redraws. On redraw, getView gives the matching row the theme's pressed background and every
 * other row a transparent one. Rows are recycled, so the background is set on every call to clear
 * any highlight left from an earlier position.
 */
package dranerel.plandroid.features.insight;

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

public class PlaiLettersAdapter extends ArrayAdapter<PlaiLetter> {

    /**
     * These are static, so each new adapter replaces the drawables that every instance uses.
     */
    private static Drawable pressedDr, transpDr;
    /**
     * -1 means no row is selected, because no list position equals it.
     */
    private int selectedPosition=-1;
    public PlaiLettersAdapter(Context context, int resource, List<PlaiLetter> objects) {
        super(context, resource, objects);

        // Resolves the drawable resource that the current theme assigns to my_item_pressed_bg.
        int pressedBgDr = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(pressedBgDr);
        transpDr =  context.getResources().getDrawable(android.R.color.transparent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listrow_iword, parent, false);
        }

        if(selectedPosition == position) {
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(pressedDr);
            else
                view.setBackgroundDrawable(pressedDr);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(transpDr);
            else
                view.setBackgroundDrawable(transpDr);
        }

        PlaiLetter item = getItem(position);
        if (item != null) {
            TextView wordTextView = (TextView) view.findViewById(R.id.itWordTextView);
            wordTextView.setText(item.getLetter());
        }
        return view;
    }



    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
