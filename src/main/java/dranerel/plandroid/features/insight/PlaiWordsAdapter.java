/*
 * ArrayAdapter that shows each PlaiWord's title text in a listrow_iword row. getView reuses a
 * recycled row when one is passed in and otherwise inflates a new one, then puts the title into
 * itWordTextView. Unlike the letters adapter, it keeps no selected row.
 */
package dranerel.plandroid.features.insight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;

public class PlaiWordsAdapter extends ArrayAdapter<PlaiWord> {


    /**
     * The resource id is passed to ArrayAdapter, but getView always inflates listrow_iword itself.
     */
    public PlaiWordsAdapter(Context context, int resource, List<PlaiWord> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listrow_iword, parent, false);
        }

        PlaiWord item = getItem(position);
        if (item != null) {
            TextView wordTextView = (TextView) view.findViewById(R.id.itWordTextView);
            wordTextView.setText(item.getTitleText());
        }
        return view;
    }

}
