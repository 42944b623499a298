/*
 * Binds NavPoint entries to list rows by showing each entry's label. Rows are inflated from
 * listrow_biblebook when no recycled view is offered. The resource id given to the constructor
 * goes only to ArrayAdapter, not to getView.
 */
package dranerel.plandroid.epubsupport.epub20;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;

/**
 * Array Adapter for NavPoints
 */

public class NavPointsAdapter extends ArrayAdapter<NavPoint> {

    public NavPointsAdapter(Context context, int resource, List<NavPoint> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listrow_biblebook, parent, false);
        }
        // A null entry leaves a recycled row showing its previous text.
        NavPoint navPoint = getItem(position);
        if (navPoint != null) {
            TextView textView = convertView.findViewById(R.id.bibleBookTextView);
            textView.setText(navPoint.getLabel());
        }
        return convertView;
    }


}
