/*
 * Builds the rows of a notes list from NoteItem objects, showing each item's title, its
 * last-modified time and an icon chosen from its directory and read-only flags. Row views are
 * reused through a view holder stored as the view's tag. Each adapter decodes the three icons once
 * and keeps them in static fields.
 */
package dranerel.plandroid.features.notepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import dranerel.plandroid.R;

public class NoteItemsAdapter extends ArrayAdapter<NoteItem> {
    /**
     * Static, so every adapter instance shares these bitmaps, and each new adapter decodes and
     * replaces them.
     */
    private static Bitmap defaultFolderBitmap;
    private static Bitmap fileBitmap;
    private static Bitmap disabledFolderBitmap;

    public NoteItemsAdapter(Context context, int textViewResourceId, List<NoteItem> objects) {
        super(context, textViewResourceId, objects);
        defaultFolderBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_folder_default_item);
        fileBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_file_item);
        disabledFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_disabled_folder);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemViewHolder viewHolder = null;
        // A new row is inflated and its child views are looked up only once; a recycled row gets
        // its holder back from the tag set here.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listrow_file, parent,
                    false);

            viewHolder = new FileItemViewHolder();
            viewHolder.imgItem = (ImageView) convertView
                    .findViewById(R.id.fileIconView);
            viewHolder.titleTvItem = (TextView) convertView
                    .findViewById(R.id.fileTitleTextView);
            viewHolder.descrTvItem = (TextView)  convertView
                    .findViewById(R.id.fileDescriptionTextView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileItemViewHolder)convertView.getTag();
        }

        // A null item leaves the recycled row's previous texts and icon in place.
        final NoteItem noteItem = getItem(position);
        if (noteItem != null) {
            viewHolder.titleTvItem.setText(noteItem.getNotetitle());
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(noteItem.getLastMod());
            // The time uses a fixed English-locale pattern, so a lastMod of 0 shows the epoch
            // start in the device's time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            viewHolder.descrTvItem.setText(formatter.format(cal.getTime()));
            // A directory gets the default folder icon, or the disabled one if it is read-only;
            // any non-directory gets the file icon whatever its read-only flag.
            if (noteItem.isDirectory()) {
                if (!noteItem.isReadOnly())
                    viewHolder.imgItem.setImageBitmap(defaultFolderBitmap);
                else
                    viewHolder.imgItem.setImageBitmap(disabledFolderBitmap);
            } else {
                viewHolder.imgItem.setImageBitmap(fileBitmap);
            }
        }

        return convertView;
    }

    public static class FileItemViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
    }
}
