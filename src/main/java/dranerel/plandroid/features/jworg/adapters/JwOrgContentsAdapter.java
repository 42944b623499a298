/*
 * Binds a list of JwOrgContentItem entries into listrow_book rows. Each row shows the item's
 * feature title, its own image resource, and an optional description. getView inflates a row only
 * when no recycled view is passed in, and keeps the icon, title and description views in a
 * BookItemViewHolder stored as the view's tag.
 */
package dranerel.plandroid.features.jworg.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.jworg.JwOrgContentItem;

public class JwOrgContentsAdapter extends ArrayAdapter<JwOrgContentItem> {

    public JwOrgContentsAdapter(Context context, int textViewResourceId, List<JwOrgContentItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        BookItemViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listrow_book, parent, false);

            holder = new BookItemViewHolder();
            holder.imgItem = v.findViewById(R.id.bookIconView);
            holder.titleTvItem = v.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = v.findViewById(R.id.bookDescriptionTextView);
            v.setTag(holder);
        } else {
            holder = (BookItemViewHolder) v.getTag();
        }

        JwOrgContentItem book_item = this.getItem(position);
        if (book_item != null) {
            holder.titleTvItem.setText(book_item.getFeatureTitle());
            // The image comes from each item's getRessourceImageId(), so the icon changes per
            // item, unlike the link adapters, which always use the same icon.
            holder.imgItem.setImageResource(book_item.getRessourceImageId());
            // When there is no description, the line is set to GONE, so the title takes up the
            // row. Visibility is reset both ways because the row may be recycled.
            if(book_item.getFeatDescription() != null) {
                holder.descrTvItem.setText(book_item.getFeatDescription());
                holder.descrTvItem.setVisibility(View.VISIBLE);
            }else
                holder.descrTvItem.setVisibility(View.GONE);
        }

        return v;
    }

    public static class BookItemViewHolder {
        TextView titleTvItem;
        TextView descrTvItem;
        ImageView imgItem;
    }

}
