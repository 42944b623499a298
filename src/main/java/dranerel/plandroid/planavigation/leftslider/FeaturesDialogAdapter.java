package dranerel.plandroid.planavigation.leftslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.FeatureItem;

/**
 * ArrayAdapter that represent and build each row of the list
 */

public class FeaturesDialogAdapter extends ArrayAdapter<FeatureItem> {

    /**
     * Taken from the constructor's context. It receives delete requests from every row.
     */
    OnFeaturesDialogListener mListener;

    public interface OnFeaturesDialogListener {
        // Callback when user request to delete an item
        void onDeleteFeatureRequested(int pos);
    }

    public FeaturesDialogAdapter(Context context, int textViewResourceId, List<FeatureItem> objects){
        super(context, textViewResourceId, objects);
        try {
            // The context must implement OnFeaturesDialogListener, or construction fails with a
            // ClassCastException.
            mListener = (OnFeaturesDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFeaturesInteractionsListener");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final FeatureItemViewHolder holder;
        View v = convertView;

        // On check si la rangée (ROW) contient déjà une vue, s'il n'en contient pas on la créé
        if (v == null){
            // On accroche la vue de branche avec le row que l'on veut "inflater"
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Created only when there is no convertView to reuse. The holder is stored in the
            // view's tag for later reuse.
            v = vi.inflate(R.layout.listrow_delfeatures, parent, false);

            // On créé une entité ViewHolder avec des références aux widgets compris dans le row
            holder = new FeatureItemViewHolder();
            holder.featTitle = (TextView) v.findViewById(R.id.featureTitle);
            holder.featDescription = (TextView) v.findViewById(R.id.featureDescription);
            holder.featIcon = (ImageView) v.findViewById(R.id.featureIcon);
            holder.deleteButton = (ImageButton) v.findViewById(R.id.featureDeleteButton);
            v.setTag(holder);
        }
        else{
            // La rangée (row) contient déjà une vue, nous la récupérons puisque l'on utilise le mécanisme de "pooling"
            holder = (FeatureItemViewHolder)v.getTag();
        }

        FeatureItem obj = getItem(position);
        // For a null item, the title, icon and description keep whatever the reused row showed
        // before.
        if (obj !=null) {

            holder.index = position;
            obj.getFeatureCodeName();

            String featureTitle = obj.getFeatureTitle();
            holder.featTitle.setText(featureTitle);

            // A custom bitmap takes precedence over the resource icon when the item has one.
            if (!obj.hasCustomImage()){
                int resIcon = obj.getRessourceImageId();
                holder.featIcon.setImageResource(resIcon);
            }else{
                Bitmap featCustomIcon = obj.getFeatureCustomImage();
                holder.featIcon.setImageBitmap(featCustomIcon);
            }

            // The description view is hidden when there is no text, so a reused row does not show
            // a previous item's description.
            if (obj.getFeatDescription()!=null){
                String featDescription = obj.getFeatDescription();
                holder.featDescription.setText(featDescription);
                holder.featDescription.setVisibility(View.VISIBLE);
            }else{
                holder.featDescription.setVisibility(View.GONE);
            }

        }

        // Rows are reused for other positions, so the tag is rewritten on every bind. A click then
        // reports the row's current position.
        holder.deleteButton.setOnClickListener(myClickListener);
        holder.deleteButton.setTag(position);

        return v;
    }

    final View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds an Integer position set in getView, unboxed here. Only non-negative
            // positions are forwarded.
            int pos = (int) v.getTag();
            if (pos > -1) {
                mListener.onDeleteFeatureRequested (pos);
            }
        }
    };

    // classe "ViewHolder" qui accueille des références en mémoire de widgets
    // Cette façon de procéder permet d'éviter de faire de trop nombreux appels à la méthode findviewbyid()
    // qui est très coûteuse en performance
    public static class FeatureItemViewHolder {
        /**
         * The adapter position of the row's current item, refreshed on every bind.
         */
        int index;
        TextView featTitle;
        TextView featDescription;
        ImageView featIcon;
        ImageButton deleteButton;
    }
}
