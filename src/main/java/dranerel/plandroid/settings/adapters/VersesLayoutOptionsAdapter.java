/*
 * Adapts verses layout choices to rows with a title, description and icon, marking the currently
 * saved option with a selected icon variant. The constructor reads the versesLayoutOption
 * preference once, so the mark reflects the value stored when the adapter was built, not picks
 * made afterwards. In getView, an item code from "0" to "3" selects a pair of themed icon
 * attributes, normal and selected, and the saved option decides which of the two is shown.
 */
package dranerel.plandroid.settings.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.settings.VersesLayoutItem;

public class VersesLayoutOptionsAdapter extends ArrayAdapter<VersesLayoutItem> {

    /**
     * Read once in the constructor with default "0"; when nothing is stored yet, the row with code
     * "0" is the one marked as chosen.
     */
    private String savedVersesLayoutOption;

    public VersesLayoutOptionsAdapter(Context context, int textViewResourceId,
            List<VersesLayoutItem> objects) {
        super(context, textViewResourceId, objects);

        // First get saved verses layout option
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(PlandroidApp
                .getContext());
        savedVersesLayoutOption = sharedPrefs.getString("versesLayoutOption", "0");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: convertView is reused when given, and each field is rewritten below,
        // so no earlier content remains.
        View v = convertView;

        // First let's verify the convertView is not null
        if (v == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(
                    R.layout.listrow_verses_layout_opt, parent, false);
        }
        // Now we can fill the layout with the right values
        VersesLayoutItem o = getItem(position);
        if (o != null) {
            TextView tt = (TextView) v.findViewById(R.id.itemTitleTextView);

            // Set item title
            tt.setText(o.getTitle());

            // Set item description
            TextView dd = (TextView) v.findViewById(R.id.itemDescriptionTextView);
            dd.setText(o.getDescription());

            // Set layout icon
            ImageView iconImg = (ImageView) v.findViewById(R.id.itemIconView);
            // Each code maps to two theme attributes, index 0 the normal icon and index 1 the
            // selected one; obtainStyledAttributes resolves them against the context's theme, and
            // recycle releases the array once both drawables are read.
            if ("0".equals(o.getCode())) {
                int[] iconAttrs = new int[] { R.attr.ic_verses_on_auto,
                        R.attr.ic_verses_on_auto_selected };
                TypedArray ta = getContext().obtainStyledAttributes(iconAttrs);
                Drawable drawableNormal = ta.getDrawable(0);
                Drawable drawableSelected = ta.getDrawable(1);
                ta.recycle();

                // Example: with saved option "2", the row with code "0" gets its normal icon here
                // while the row with code "2" gets its selected icon further down.
                if ("0".equals(savedVersesLayoutOption)) {
                    iconImg.setImageDrawable(drawableSelected);
                } else {
                    iconImg.setImageDrawable(drawableNormal);
                }
            } else if ("1".equals(o.getCode())) {
                int[] iconAttrs = new int[] { R.attr.ic_verses_on_top,
                        R.attr.ic_verses_on_top_selected };
                TypedArray ta = getContext().obtainStyledAttributes(iconAttrs);
                Drawable drawableNormal = ta.getDrawable(0);
                Drawable drawableSelected = ta.getDrawable(1);
                ta.recycle();

                if ("1".equals(savedVersesLayoutOption)) {
                    iconImg.setImageDrawable(drawableSelected);
                } else {
                    iconImg.setImageDrawable(drawableNormal);
                }
            } else if ("2".equals(o.getCode())) {
                int[] iconAttrs = new int[] { R.attr.ic_verses_on_bottom,
                        R.attr.ic_verses_on_bottom_selected };
                TypedArray ta = getContext().obtainStyledAttributes(iconAttrs);
                Drawable drawableNormal = ta.getDrawable(0);
                Drawable drawableSelected = ta.getDrawable(1);
                ta.recycle();

                if ("2".equals(savedVersesLayoutOption)) {
                    iconImg.setImageDrawable(drawableSelected);
                } else {
                    iconImg.setImageDrawable(drawableNormal);
                }
            } else if ("3".equals(o.getCode())) {
                int[] iconAttrs = new int[] { R.attr.ic_verses_on_right,
                        R.attr.ic_verses_on_right_selected };
                TypedArray ta = getContext().obtainStyledAttributes(iconAttrs);
                Drawable drawableNormal = ta.getDrawable(0);
                Drawable drawableSelected = ta.getDrawable(1);
                ta.recycle();

                if ("3".equals(savedVersesLayoutOption)) {
                    iconImg.setImageDrawable(drawableSelected);
                } else {
                    iconImg.setImageDrawable(drawableNormal);
                }
            } else {
                // A code outside "0" to "3" uses the auto icon pair and shows the selected variant
                // whatever option is saved.
                int[] iconAttrs = new int[] { R.attr.ic_verses_on_auto,
                        R.attr.ic_verses_on_auto_selected };
                TypedArray ta = getContext().obtainStyledAttributes(iconAttrs);
                Drawable drawableNormal = ta.getDrawable(0);
                Drawable drawableSelected = ta.getDrawable(1);
                ta.recycle();

                iconImg.setImageDrawable(drawableSelected);
            }
        }

        return v;
    }

}
