/*
 * Supplies grid cells for a list of FeatureItems, each cell a text view showing the item's title
 * with its icon drawn above. The host context must implement MainFeaturesInteractionListener. All
 * cells share one click listener, which reads the cell's position from its tag and passes the
 * matching item to the host.
 */
package dranerel.plandroid.features;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dranerel.plandroid.R;

public class GridItemAdapter extends BaseAdapter {
   private final ArrayList<FeatureItem> localFeaturesList;
   private final Context mContext;
   /**
    * Relies on getView having stored the position as an Integer tag before any click arrives.
    */
   private final View.OnClickListener myInternalOnClickListener = new View.OnClickListener() {
     @Override
     public void onClick(View view) {
       final int position = (Integer) view.getTag();
       final FeatureItem fi = localFeaturesList.get(position);
                  
       // CallBack to Notify Fragment or Activity 
       mListener.mainFeatureItemSelected(fi);
     }
   };

   private MainFeaturesInteractionListener mListener;
   
   public GridItemAdapter(ArrayList<FeatureItem> featuresList, Context context) {				    	
     localFeaturesList = featuresList;
     mContext = context;
     
     // This makes sure that the container activity has implemented
     // the callback interface. If not, it throws an exception
     try {
       // Only the context is cast, so the hosting activity must implement the interface.
       mListener = (MainFeaturesInteractionListener) context;
     } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement MainFeaturesInteractionListener");
     }
   }

    @Override
    public int getCount() {
        return localFeaturesList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; the click listener reads the list directly instead.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
          final LayoutInflater layoutInflater;
  
          if (convertView == null) {
              layoutInflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              // Inflated without a parent, so the item layout's root layout params are not
              // resolved against the grid.
              convertView = layoutInflater.inflate(R.layout.main_griditem, null);
          }
  
          final FeatureItem fi = localFeaturesList.get(position);
          TextView tv = (TextView) convertView.findViewById(R.id.grid_item_text);
  
  				tv.setText(fi.getFeatureTitle());
  				// A custom bitmap wins over the resource id; otherwise the id is unboxed, so such
  				// items need a non-null resource id.
  				if(fi.hasCustomImage()) {
  					tv.setCompoundDrawablesWithIntrinsicBounds(null, 
                                                        new BitmapDrawable(mContext.getResources(), fi.getFeatureCustomImage()), null, null);
  				} else {
  					tv.setCompoundDrawablesWithIntrinsicBounds(0, fi.getRessourceImageId(), 0, 0);
  				}
  				tv.setCompoundDrawablePadding(10);

          convertView.setOnClickListener(myInternalOnClickListener);
          // The tag is rewritten on every bind because recycled cells move to new positions.
          convertView.setTag(position);
          
          return convertView;
    }
}
