package dranerel.plandroid.settings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import dranerel.plandroid.R;

/**
 * Lists directories, or storage roots when isStorageList is true. Each row shows the name, the
 * full path and an icon chosen by that flag.
 */
public class DirectoriesAdapter extends ArrayAdapter<File> {

    final boolean isStorageList;

    public DirectoriesAdapter(Context context, int textViewResourceId, List<File> objects, boolean isStorageList) {
        super(context, textViewResourceId, objects);
        this.isStorageList = isStorageList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // First let's verify the convertView is not null
        if (v == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(
                    R.layout.listrow_file, parent, false);
        }
        // Now we can fill the layout with the right values
        File o = getItem(position);
        // A reused row whose item is null keeps the text and icon it showed before.
        if (o != null) {
            TextView tt = (TextView) v.findViewById(R.id.fileTitleTextView);

            // Set file name as title
            tt.setText(o.getName());

            // Fill icon
            ImageView fileIcon = (ImageView) v.findViewById(R.id.fileIconView);

            // And full path as description
            TextView dd = (TextView) v.findViewById(R.id.fileDescriptionTextView);
            dd.setText(o.getPath());
            if(isStorageList) {
                fileIcon.setImageResource(R.drawable.ic_storage);
            } else {
                fileIcon.setImageResource(R.drawable.ic_folder_external_item);
            }
        }

        return v;
    }

}
