/*
 * Turns each PublicationItem of the list into one row inflated from listrow_pub, showing the
 * item's title with its image to the left of the text. getView reuses a recycled row whenever the
 * list passes one in. The row's TextView is kept in a PublicationItemViewHolder stored as the
 * row's tag, so findViewById runs only when a row is first inflated.
 */
package dranerel.plandroid.features.pubs.pubselectors.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;

public class PublicationsAdapter extends ArrayAdapter<PublicationItem> {

    /**
     * Constructor of PublicationsAdapter
     * @param context the context
     * @param resource the resource
     * @param objects the list of PublicationItem objects
     */
    public PublicationsAdapter(Context context, int resource, List<PublicationItem> objects) {
        // The list is held by ArrayAdapter and read back through getItem. Since getView is
        // overridden and inflates listrow_pub itself, the resource passed here does not choose the
        // row layout.
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        PublicationItemViewHolder holder;

        // A null convertView means there is no row to recycle. The tag set below is what the else
        // branch casts back, so that cast holds only for rows created by this method.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listrow_pub,parent,false);

            holder = new PublicationItemViewHolder();
            holder.titleTvItem = (TextView) rowView.findViewById(R.id.pubTitleTextView);
            rowView.setTag(holder);

        } else {
            holder = (PublicationItemViewHolder) rowView.getTag();
        }

        PublicationItem item = getItem(position);

        // For a null item the row is returned untouched, so a recycled row keeps whatever it
        // showed before.
        if(item != null) {
            holder.titleTvItem.setText(item.getPublicationTitle());
            // The image id goes in the left slot, and the three zeros leave the top, right and
            // bottom slots empty. The padding of 4 is in pixels.
            holder.titleTvItem.setCompoundDrawablesWithIntrinsicBounds(item.getRessourceImageId(),0,0,0);
            holder.titleTvItem.setCompoundDrawablePadding(4);
        }

        return rowView;
    }

    /**
     * PublicationItemViewHolder class
     */
    public static class PublicationItemViewHolder {
        //PublicationItemViewHolder  fields

        /**
         * field for Title of the Item TextView
         */
        TextView titleTvItem;
    }
}
