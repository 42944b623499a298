/*
 * Turns each Release of the list into one row that shows only the release's date, inflated from
 * listrow_biblebook with its text in bibleBookTextView. As with the publications rows, a recycled
 * row is reused and its TextView is cached in a ReleaseItemViewHolder kept as the row's tag.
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
import dranerel.plandroid.features.pubs.pubselectors.Release;

/**
 * Adapter for managing displays of Release subject Lists
 */
public class ReleasesAdapter extends ArrayAdapter<Release>
{



    public ReleasesAdapter(Context context, int resource, List<Release> objects) {
        // getView always inflates listrow_biblebook, so the resource given here does not choose
        // the row layout.
        super(context, resource, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ReleaseItemViewHolder holder;

        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listrow_biblebook, parent, false);

            holder = new ReleaseItemViewHolder();
            holder.titleTvItem = (TextView) rowView.findViewById(R.id.bibleBookTextView);

            rowView.setTag(holder);

        } else {
            holder = (ReleaseItemViewHolder) rowView.getTag();

        }

        Release item = getItem(position);

        if(item != null) {
            // The release date is the only text shown, despite the holder field's name. For a null
            // item a recycled row keeps its earlier text.
            holder.titleTvItem.setText(item.getReleaseDate());

        }

        return rowView;
    }

    /**
     * ItemViewHolder class
     */
    public static class ReleaseItemViewHolder {
        //ItemViewHolder  fields

        /**
         * field for Title of the Item TextView
         */
        TextView titleTvItem;


    }
}
