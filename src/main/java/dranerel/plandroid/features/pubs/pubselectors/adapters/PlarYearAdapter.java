/*
 * Flat list adapter for release years that draws each year with a volume icon, a title built from
 * its release type and year, and its file name. Rows whose year is in the selection list get the
 * theme's pressed background and the others a transparent one; selection changes only through the
 * add and clear methods.
 */
package dranerel.plandroid.features.pubs.pubselectors.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;

public class PlarYearAdapter extends ArrayAdapter<PlarYear> {

    /**
     * Static, so shared by every instance and replaced whenever a new adapter is constructed.
     */
    private static Drawable pressedDr;
    private static Drawable transpDr;
    /**
     * Unlike the drawables, the icon is decoded per adapter instance.
     */
    private final Bitmap releasesVolumeBitmap;
    /**
     * Years shown with the pressed background, compared by equality in getView.
     */
    private final ArrayList<PlarYear> selectedPlarYears;

    public static class PlarYearItemViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
    }

    /**
     * The pressed background is taken from a theme attribute so it follows the current theme.
     */
    public PlarYearAdapter(Context context, int resourceId, List<PlarYear> items) {
        super(context, resourceId, items);
        int savedResId = PlandroidApp.getThemedResId(getContext().getTheme(), R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(savedResId);
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
        releasesVolumeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mag_volume);
        selectedPlarYears = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        PlarYearItemViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listrow_book, parent, false);

            holder = new PlarYearItemViewHolder();
            holder.imgItem = rowView.findViewById(R.id.bookIconView);
            holder.titleTvItem = rowView.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = rowView.findViewById(R.id.bookDescriptionTextView);
            rowView.setTag(holder);
        } else
            holder = (PlarYearItemViewHolder) rowView.getTag();

        PlarYear item = getItem(position);
        if (item != null) {

            // selected items, so change thier background
            if (selectedPlarYears.indexOf(item) >= 0) {
                // Membership uses indexOf, i.e. PlarYear equality; setBackground applies from
                // Jelly Bean on and setBackgroundDrawable before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rowView.setBackground(pressedDr);
                } else {
                    rowView.setBackgroundDrawable(pressedDr);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rowView.setBackground(transpDr);
                } else {
                    rowView.setBackgroundDrawable(transpDr);
                }
            }

            holder.imgItem.setImageBitmap(releasesVolumeBitmap);

            String releaseYearTitle;
            // Release type "w" selects the watchtower title, "g" the awake title, and any other
            // type the km title; the year is then appended after a space, so type "g" with year
            // 2005 shows the awake title followed by " 2005".
            if (item.getReleaseType().equals("w")) {
                releaseYearTitle = rowView.getContext().getString(R.string.watchtower_title);
            } else if (item.getReleaseType().equals("g")) {
                releaseYearTitle = rowView.getContext().getString(R.string.awake_title);
            } else {
                releaseYearTitle = rowView.getContext().getString(R.string.km_title);
            }

            holder.titleTvItem.setText(releaseYearTitle + " " + item.getIntReleaseYear());
            holder.descrTvItem.setText(item.getFileName());
        }

        return rowView;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<PlarYear> getSelectedPlarYears() {
        return selectedPlarYears;
    }

    public void clearSelectedPlarYears() {
        selectedPlarYears.clear();
    }

    /**
     * Appends without checking for duplicates; the new highlight appears only after the list is
     * redrawn.
     */
    public void addToSelectedPlarYears(PlarYear year) {
        selectedPlarYears.add(year);
    }
}
