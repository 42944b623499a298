/*
 * Tests the Google sign-in screen reached from the Data settings. The test builds the screen from
 * the intent the preference tap records. The screen starts the library's sign-in for a result, and
 * the test answers that request with a locally built account. After the answer, the screen shows
 * the signed-in status, hides the sign-in button and shows the sync button.
 */
package dranerel.plandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


/**
 * The Google sign-in screen, opened from the Data settings. Google's servers are not reached: the
 * account comes back the way the sign-in screen of the library hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Test
    public void signInScreenStartsGoogleSignInThenShowsTheAccountAndOffersSync() {
        PLAndroidActivity home = HomeScreen.launch();
        // Opens the settings fragment at index 4, the one holding the driveSync preference.
        PreferenceFragment data = HomeScreen.openSettings(home, 4);
        HomeScreen.tapPreference(data, "driveSync");
        // The tap only records the start on the application's shadow. The activity is then built
        // here from that intent.
        Intent signInScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NewGoogleSignInActivity signIn = Robolectric.buildActivity(NewGoogleSignInActivity.class, signInScreen).setup().get();
        // Idling runs the work the screen posts at startup, including its start of the sign-in
        // request.
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult googleSignIn = shadowOf(signIn).getNextStartedActivityForResult();
        // The request code the screen uses for the sign-in; the result below is delivered against
        // this same request.
        assertEquals(9001, googleSignIn.requestCode);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.sign_in_button).getVisibility());

        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("reader@example.com", "com.google"));
        shadowOf(signIn).receiveResult(googleSignIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        ShadowLooper.idleMainLooper();

        // The status text is the signed_in_fmt string filled with the account name.
        assertEquals(signIn.getString(R.string.signed_in_fmt, "reader@example.com"), ((TextView) signIn.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, signIn.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.sync_now_button).getVisibility());
    }
}
