/*
 * Shows the app's information menu: a version label read from the package info and six buttons
 * that open the about, tutorial, developer website, confidentiality, permissions and licence
 * screens. Each button carries a short string tag, and one shared click listener compares that tag
 * to decide which private helper to call. Most helpers hand off to static methods on PlandroidApp;
 * the website helper starts a view intent itself.
 */
package dranerel.plandroid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InformationOptionsActivity extends AppCompatActivity {

    // Constants
    private static final String TAG = InformationOptionsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_info_options_layout);

        // Get the application version name from the AndroidManifest file...

        StringBuilder sbVersion = new StringBuilder();
        // The package manager supplies the versionName from the manifest for the label below.
        PackageManager manager = getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

            // Produces a label such as "PLA 3.1" when versionName is "3.1".
            sbVersion.append("PLA ").append(info.versionName);

            setTitle(getString(R.string.app_name));

            TextView versionDetail = (TextView)findViewById(R.id.versionText);
            versionDetail.setText(sbVersion.toString());

            // All button setup sits inside the try, so if the package lookup fails, neither the
            // tags nor the click listeners are set and the buttons do nothing.
            Button aboutBtn = (Button)findViewById(R.id.aboutBtn);
            // These tags are the keys the shared click listener compares, so a tag changed here
            // must be changed there too.
            aboutBtn .setTag("about");
            Button tutoBtn = (Button)findViewById(R.id.tutorialBtn);
            tutoBtn .setTag("tuto");
            Button devBtn = (Button)findViewById(R.id.developerWebBtn);
            devBtn .setTag("dev");
            Button confidentBtn = (Button)findViewById(R.id.confidentBtn);
            confidentBtn .setTag("confident");
            Button permBtn = (Button)findViewById(R.id.permissionsBtn);
            permBtn .setTag("perm");
            Button licenceBtn = (Button)findViewById(R.id.licenceBtn);
            licenceBtn .setTag("licence");

            aboutBtn.setOnClickListener(myButtonsClickEventsListener);
            tutoBtn.setOnClickListener(myButtonsClickEventsListener);
            devBtn.setOnClickListener(myButtonsClickEventsListener);
            confidentBtn.setOnClickListener(myButtonsClickEventsListener);
            permBtn.setOnClickListener(myButtonsClickEventsListener);
            licenceBtn.setOnClickListener(myButtonsClickEventsListener);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Only the package lookup can throw this; the title and version label are left unset
            // when it does.
            PlaLogger.appendLog(TAG, e);
        }
    }

    private void openAboutScreen()
    {
        // The about screen and the licence file both open through openAboutActivity and differ
        // only in the boolean passed.
        PlandroidApp.openAboutActivity(this, false);
    }

    private void redoTutorial()
    {
        PlandroidApp.redoFirstTimeTutorial();
    }

    private void openDevelopWebSite()
    {
        Intent developWebSiteIntent = new Intent(Intent.ACTION_VIEW);
        // The intent carries the URL from the string resource; the system picks which app shows
        // it.
        developWebSiteIntent.setData(Uri.parse(getString(R.string.developper_url)));
        startActivity(developWebSiteIntent);
    }

    private void openConfidentialityScreen()
    {
        PlandroidApp.openConfidentialityActivity(this, true);
    }

    private void openPermissionsUsedScreen()
    {
        PlandroidApp.openPermissionsActivity(this);
    }

    private void openLicenceFile()
    {
        PlandroidApp.openAboutActivity(this, true);
    }


    // UI Control Event Listeners

    final View.OnClickListener myButtonsClickEventsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
           // String.valueOf turns a missing tag into "null", which matches no branch, so a click
           // on an untagged view does nothing.
           String clickedButtonTag = String.valueOf(v.getTag());

           // One branch per tag; only the first matching branch runs.
           if("about".equals(clickedButtonTag))
           {
               openAboutScreen();
           }


           else if("tuto".equals(clickedButtonTag))
           {
               redoTutorial();
           }

           else if("dev".equals(clickedButtonTag))
           {
               openDevelopWebSite();
           }

           else if("confident".equals(clickedButtonTag))
           {
               openConfidentialityScreen();
           }

           else if("perm".equals(clickedButtonTag))
           {
               openPermissionsUsedScreen();
           }

           else if("licence".equals(clickedButtonTag))
           {
               openLicenceFile();
           }
        }
    };
}
