/*
 * Shows this app's requested permissions as a list, with the activity title set from the installed
 * version name. It reads the app's own PackageInfo, turns each requested permission name that does
 * not start with the package name into a PermissionInfo, and hands the list to
 * PermissionsInfoAdapter for display. If the app's own package cannot be found, the error is
 * logged and the list view gets no adapter, so the screen stays empty.
 */
package dranerel.plandroid.permissionsInfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.permissionsInfo.adapters.PermissionsInfoAdapter;

public class PermissionsActivity extends AppCompatActivity
{
    private final static String TAG = PermissionsActivity.class.getSimpleName();

    ListView myPermissionsListView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_layout);
        // The list view must be looked up after setContentView; before that the layout is not
        // inflated.
        myPermissionsListView = (ListView) this.findViewById(R.id.permissionsListView);

        StringBuilder sb = new StringBuilder();
        ArrayList<PermissionInfo> myPermissionsList = new ArrayList<PermissionInfo>();

        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo;
        try
        {
            // GET_PERMISSIONS is needed so that requestedPermissions is filled in.
            packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            // For a versionName of "2.1" the title becomes "PLA 2.1".
            this.setTitle(sb.append("PLA ").append(packageInfo.versionName).toString());
            // list only permissions not defined by this package itself
            for (String perm : packageInfo.requestedPermissions)
            {
                // With package "a.b", a permission "a.b.SYNC" is left out.
                if(!perm.startsWith(packageInfo.packageName)) {
                    // An unknown permission name throws NameNotFoundException; it is logged and
                    // that permission is skipped.
                    try {
                        myPermissionsList.add(pm.getPermissionInfo(perm, PackageManager.GET_META_DATA));
                    } catch (PackageManager.NameNotFoundException e) {
                        PlaLogger.appendLog(TAG, e);
                    }
                }
            }
            // The list is complete before the adapter is built, so the adapter sees the final set
            // of entries.
            PermissionsInfoAdapter arrayAdapter = new PermissionsInfoAdapter(this, R.layout.listrow_permission, myPermissionsList);
            myPermissionsListView.setAdapter(arrayAdapter);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            PlaLogger.appendLog(TAG, e);
        }
    }

}
