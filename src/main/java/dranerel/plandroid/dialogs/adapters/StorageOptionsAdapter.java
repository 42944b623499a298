/*
 * Lists storage choices as rows with a title, a location and a folder icon, reusing the
 * listrow_file layout. Position 0 is shown as the app directory from FileIO with the default
 * folder icon. Every other position shows the external document-tree URI from DocumentFileIO with
 * the external folder icon. The constructor decodes both bitmaps into static fields shared by all
 * instances of this class.
 */
package dranerel.plandroid.dialogs.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dranerel.plandroid.R;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;

public class StorageOptionsAdapter extends ArrayAdapter<String> {

    /**
     * These are static and overwritten by each construction.
     */
    private static Bitmap defaultFolderBitmap, externalFolderBitmap;

    public StorageOptionsAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        defaultFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_default_item);
        externalFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_external_item);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StorageOptionsAdapter.FileItemViewHolder holder;
        // A new row is inflated only when there is nothing to recycle. The holder in the tag lets
        // recycled rows skip the lookups.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.listrow_file, parent, false);

            holder = new StorageOptionsAdapter.FileItemViewHolder();
            holder.imgItem = (ImageView) convertView.findViewById(R.id.fileIconView);
            holder.titleTvItem = (TextView) convertView.findViewById(R.id.fileTitleTextView);
            holder.descrTvItem = (TextView) convertView.findViewById(R.id.fileDescriptionTextView);
            convertView.setTag(holder);
        } else {
            holder = (StorageOptionsAdapter.FileItemViewHolder) convertView.getTag();
        }

        final String item = getItem(position);
        // The title comes from the array, but the description and icon below depend only on the
        // position.
        holder.titleTvItem.setText(item);

        // The first option is the app directory, the others the external document tree
        if(position == 0) {
            holder.descrTvItem.setText(FileIO.getMyAppDirectory().getPath());
            holder.imgItem.setImageBitmap(defaultFolderBitmap);
        } else{
            // Every non-zero position shows this same URI. For example, with three options, rows 1
            // and 2 both display the external tree URI.
            holder.descrTvItem.setText(DocumentFileIO.getMyAppExternalDirectoryTreeUri().toString());
            holder.imgItem.setImageBitmap(externalFolderBitmap);
        }

        return convertView;
    }


    public static class FileItemViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
    }

}
