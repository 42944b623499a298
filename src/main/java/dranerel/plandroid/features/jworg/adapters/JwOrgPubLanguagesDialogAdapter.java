/*
 * Lists JwOrgLanguage names in listrow_biblebook rows and highlights one chosen row.
 * selectedPosition records the chosen row. setSelectedPosition stores it and calls
 * notifyDataSetChanged, so the visible rows are rebound and getView gives the chosen row the
 * pressed drawable and every other row the transparent one. The two drawables are loaded from the
 * context's theme and resources in the constructor, and getView uses them for every row after
 * that.
 */
package dranerel.plandroid.features.jworg.adapters;

import android.annotation.SuppressLint;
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
import dranerel.plandroid.jworg.webIO.JwOrgLanguage;

public class JwOrgPubLanguagesDialogAdapter extends ArrayAdapter<JwOrgLanguage> {

    /**
     * -1 means no row is selected, because adapter positions start at 0 and so never match it.
     */
    private int selectedPosition = -1;

    /**
     * These are static fields, so every instance of this adapter uses the pair loaded by the most
     * recently constructed adapter.
     */
    private static Drawable pressedDr = null;
    private static Drawable transpDr = null;

    public JwOrgPubLanguagesDialogAdapter(Context context, int textViewResourceId, List<JwOrgLanguage> languageList) {
        super(context, textViewResourceId, languageList);
        // The pressed background is the drawable whose id getThemedResId returns for
        // my_item_pressed_bg in the context's theme, so it follows the active theme.
        int themedValue = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(themedValue);
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ScripRefMarkItemViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listrow_biblebook, parent, false);

            holder = new ScripRefMarkItemViewHolder();
            holder.languageTitleTvItem = v.findViewById(R.id.bibleBookTextView);
            v.setTag(holder);
        } else {
            holder = (ScripRefMarkItemViewHolder) v.getTag();
        }

        // Highlight the selected row, clear the background of the others
        if (selectedPosition == position) {
            // View.setBackground exists from API 16 (JELLY_BEAN). Older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(pressedDr);
            } else {
                //noinspection deprecation
                v.setBackgroundDrawable(pressedDr);

            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(transpDr);
            } else {
                //noinspection deprecation
                v.setBackgroundDrawable(transpDr);

            }
        }

        JwOrgLanguage language = this.getItem(position);
        if (language != null) {
            holder.languageTitleTvItem.setText(language.getName());
        }

        return v;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Calling notifyDataSetChanged makes the list call getView again for its visible rows, which
     * moves the highlight at once. Passing -1 clears it.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public static class ScripRefMarkItemViewHolder {
        TextView languageTitleTvItem;
    }
}
