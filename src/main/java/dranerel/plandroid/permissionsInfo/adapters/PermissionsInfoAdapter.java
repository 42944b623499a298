/*
 * Adapts a list of PermissionInfo to rows showing the permission's icon, label and description,
 * each loaded through the PackageManager. Rows are inflated only when no recycled view is offered;
 * a holder in the row's tag keeps the child views so recycled rows skip findViewById. Every bound
 * row gets a transparent background from a static drawable, which each new adapter instance
 * replaces.
 */
package dranerel.plandroid.permissionsInfo.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

public class PermissionsInfoAdapter extends ArrayAdapter<PermissionInfo> {

    private static Drawable transpDr;
    final PackageManager pm ;

    public PermissionsInfoAdapter(Context context, int textViewResourceId, ArrayList<PermissionInfo> data) {
        super(context, textViewResourceId, data);

        PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
        // transpDr is static, so every constructor call overwrites the drawable shared by all
        // instances.
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
        // The PackageManager is kept because icon, label and description are loaded from it on
        // every bind.
        pm =  getContext().getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PermissionInfoItemViewHolder holder;

        // A null convertView means the list has no row to recycle, so one is inflated and its
        // child views are cached.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.listrow_permission, parent, false);

            holder = new PermissionInfoItemViewHolder();
            holder.imgItem = (ImageView)row.findViewById(R.id.permissionIcon);
            holder.titleTvItem = (TextView)row.findViewById(R.id.permissionLabel);
            holder.descrTvItem = (TextView)row.findViewById(R.id.permissionDescription);


            row.setTag(holder);
        }
        else
        {
            // Recycled rows came from this adapter, so their tag is always a
            // PermissionInfoItemViewHolder.
            holder = (PermissionInfoItemViewHolder)row.getTag();
        }

        PermissionInfo permissionItem = getItem(position);
        // For a null item the row is returned without rebinding, keeping whatever content it last
        // held.
        if(permissionItem!=null) {

            // View.setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                row.setBackground(transpDr);
            } else {

                row.setBackgroundDrawable(transpDr);
            }


                Drawable myNextDrawable = permissionItem.loadIcon(pm);
                holder.imgItem.setImageDrawable( myNextDrawable );


            holder.titleTvItem.setText(permissionItem.loadLabel(pm));
            // loadDescription returns null when the permission has no description; setText then
            // shows empty text.
            holder.descrTvItem.setText(permissionItem.loadDescription(pm));

        }

        return row;
    }



    /**
     * Holds the three child views of one row so a recycled row can be rebound without searching
     * its layout again.
     */
    static public class PermissionInfoItemViewHolder
    {
        ImageView imgItem ;
        TextView titleTvItem ;
        TextView descrTvItem ;

    }

}
