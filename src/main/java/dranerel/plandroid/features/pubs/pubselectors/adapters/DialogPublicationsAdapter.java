/*
 * Lists publications by title with an icon drawn left of the text, and highlights at most one row,
 * the one at selectedPosition. Setting a new position redraws the list so the highlight moves.
 */
package dranerel.plandroid.features.pubs.pubselectors.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.PublicationItem;

public class DialogPublicationsAdapter extends ArrayAdapter<PublicationItem> {

	/**
	 * -1 matches no row, so nothing is highlighted until a position is set.
	 */
	private int selectedPosition = -1;
    private static Drawable pressedDr;
    private static Drawable transpDr;
    
	public DialogPublicationsAdapter(Context context, int textViewResourceId, List<PublicationItem> objects) {
		super(context, textViewResourceId, objects);
		int resId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
    	pressedDr = context.getResources().getDrawable(resId);
    	transpDr = context.getResources().getDrawable(android.R.color.transparent);
	}
	
	public int getSelectedPosition(){
		return this.selectedPosition;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        DialogPubItemViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listrow_pub, parent, false);
            holder = new DialogPubItemViewHolder();
            holder.titleTvItem = (TextView) v.findViewById(R.id.pubTitleTextView);
            v.setTag(holder);

        } else {
            holder = (DialogPubItemViewHolder) v.getTag();
        }
        // setBackground needs API 16; older versions use setBackgroundDrawable.
        if(selectedPosition == position){
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
    			v.setBackground(pressedDr);
    		}else{
    			v.setBackgroundDrawable(pressedDr);
    		}
    	}else{
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
    			v.setBackground(transpDr);
    		}else{
    			v.setBackgroundDrawable(transpDr);
    		}
    	}
        PublicationItem item = getItem(position);
        if(item != null){
        	String titleVal = item.getPublicationTitle();
    		holder.titleTvItem.setText(titleVal);
    		// The publication's image resource goes in the left slot; 0 leaves the top, right and
    		// bottom slots empty.
    		holder.titleTvItem.setCompoundDrawablesWithIntrinsicBounds(item.getRessourceImageId(), 0, 0, 0);
    		holder.titleTvItem.setCompoundDrawablePadding(4);
        }
        return v;
    }
	
	/**
	 * notifyDataSetChanged rebinds the visible rows, so the old row loses its highlight and the
	 * new one gains it.
	 */
	public void setSelectedPosition(int position){
		this.selectedPosition = position;
		notifyDataSetChanged();
	}
	
	public static class DialogPubItemViewHolder {
    	
        TextView titleTvItem;
    }
}
