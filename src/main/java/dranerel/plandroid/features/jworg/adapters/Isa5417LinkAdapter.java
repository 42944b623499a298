/*
 * Binds an array of Isa5417SubPublicationLink items into listrow_book rows, each with the same
 * file icon. getView inflates a row only when no recycled view is passed in, and keeps its three
 * child views in an Isa5417LinkItemHolder stored as the view's tag. It then fills the row from the
 * item at that position. The title is the subtitle as plain text, or the URL when there is no
 * subtitle. The second line shows the URL, or is hidden.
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
import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;

public class Isa5417LinkAdapter extends ArrayAdapter<Isa5417SubPublicationLink> {

    public Isa5417LinkAdapter(Context context, int textViewResourceId, Isa5417SubPublicationLink[] linkItems) {
        super(context, textViewResourceId, linkItems);
    }


    /**
     * The holder found through the tag saves a findViewById lookup each time a row is recycled.
     */
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Isa5417LinkItemHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listrow_book, parent, false);

            holder = new Isa5417LinkItemHolder();
            holder.imgItem = v.findViewById(R.id.bookIconView);
            holder.titleTvItem = v.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = v.findViewById(R.id.bookDescriptionTextView);
            v.setTag(holder);
        } else {
            holder = (Isa5417LinkItemHolder) v.getTag();
        }

        Isa5417SubPublicationLink book_item = this.getItem(position);
        if (book_item != null) {
            // Html.fromHtml(...).toString() removes markup and decodes entities, so a subtitle of
            // "A &amp; <b>B</b>" shows as "A & B".
            if(book_item.getSubtitle() != null)
                //noinspection deprecation
                holder.titleTvItem.setText(Html.fromHtml(book_item.getSubtitle()).toString());
            else
                holder.titleTvItem.setText(book_item.getUrl());

            holder.imgItem.setImageResource(R.drawable.ic_file_item);
            // Visibility is set in both branches because a recycled row may still show or hide the
            // description of the item it held before.
            if(book_item.getUrl() != null) {
                holder.descrTvItem.setText(book_item.getUrl());
                holder.descrTvItem.setVisibility(View.VISIBLE);
            }else
                holder.descrTvItem.setVisibility(View.GONE);
        }

        return v;
    }

    public static class Isa5417LinkItemHolder {
        TextView titleTvItem;
        TextView descrTvItem;
        ImageView imgItem;
    }

}
