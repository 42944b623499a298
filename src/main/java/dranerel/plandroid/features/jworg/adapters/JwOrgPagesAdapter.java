/*
 * Supplies JwOrgPage entries to a spinner, showing each page's getNumber() as text. getView draws
 * the closed spinner with the app's spinner_item layout, and getDropDownView draws the open list
 * with the platform simple_spinner_dropdown_item layout. Both look up android.R.id.text1, so
 * spinner_item must contain a TextView with that id. Both methods keep it in a JwOrgPageViewHolder
 * stored as the view's tag and reuse it when a recycled view is passed in.
 */
package dranerel.plandroid.features.jworg.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.jworg.JwOrgPage;

public class JwOrgPagesAdapter extends ArrayAdapter<JwOrgPage> {

    public JwOrgPagesAdapter(Context context, int textViewResourceId, List<JwOrgPage> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Builds the view for the item shown in the closed spinner, using the app's own spinner_item
     * layout.
     */
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        JwOrgPageViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.spinner_item, parent, false);

            holder = new JwOrgPageViewHolder();
            holder.text1 = v.findViewById(android.R.id.text1);
            v.setTag(holder);
        } else {
            holder = (JwOrgPageViewHolder) v.getTag();
        }

        JwOrgPage page = this.getItem(position);
        if (page != null) {
            holder.text1.setText(page.getNumber());
        }

        return v;
    }

    /**
     * Builds each row of the open list. It fills the row the same way as getView but inflates the
     * platform drop-down layout.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        JwOrgPageViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

            holder = new JwOrgPageViewHolder();
            holder.text1 = v.findViewById(android.R.id.text1);
            v.setTag(holder);
        } else {
            holder = (JwOrgPageViewHolder) v.getTag();
        }

        JwOrgPage page = this.getItem(position);
        if (page != null) {
            holder.text1.setText(page.getNumber());
        }

        return v;
    }

    public static class JwOrgPageViewHolder {
        TextView text1;
    }
}
