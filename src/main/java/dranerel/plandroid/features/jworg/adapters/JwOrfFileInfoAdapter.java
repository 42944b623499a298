/*
 * Binds an array of JwOrgFileInfo items into listrow_book rows, each with the same file icon. The
 * title is shown as plain text, and the URL of the item's file is shown below it, or that line is
 * hidden. getView inflates a row only when no recycled view is passed in, and keeps the child
 * views in a JwOrgFileInfoItemHolder stored as the view's tag.
 */
package dranerel.plandroid.features.jworg.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dranerel.plandroid.R;
import dranerel.plandroid.jworg.webIO.JwOrgFileInfo;

public class JwOrfFileInfoAdapter extends ArrayAdapter<JwOrgFileInfo> {

    public JwOrfFileInfoAdapter(Context context, int textViewResourceId, JwOrgFileInfo[] linkItems) {
        super(context, textViewResourceId, linkItems);
    }


    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        JwOrgFileInfoItemHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listrow_book, parent, false);

            holder = new JwOrgFileInfoItemHolder();
            holder.imgItem = v.findViewById(R.id.bookIconView);
            holder.titleTvItem = v.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = v.findViewById(R.id.bookDescriptionTextView);
            v.setTag(holder);
        } else {
            holder = (JwOrgFileInfoItemHolder) v.getTag();
        }

        JwOrgFileInfo book_item = this.getItem(position);
        // Html.fromHtml(...).toString() removes markup and decodes entities in the title, so
        // "&lt;b&gt;" is shown as "<b>".
        if (book_item != null) {
            //noinspection deprecation
            holder.titleTvItem.setText(Html.fromHtml(book_item.getTitle()).toString());
            holder.imgItem.setImageResource(R.drawable.ic_file_item);
            // getFile() has to return a non-null object for every item, because its URL is read
            // without a check. Visibility is set both ways because a recycled row may carry the
            // state of another item.
            if(book_item.getFile().getUrl() != null) {
                holder.descrTvItem.setText(book_item.getFile().getUrl());
                holder.descrTvItem.setVisibility(View.VISIBLE);
            }else
                holder.descrTvItem.setVisibility(View.GONE);
        }

        return v;
    }

    public static class JwOrgFileInfoItemHolder {
        TextView titleTvItem;
        TextView descrTvItem;
        ImageView imgItem;
    }

}
