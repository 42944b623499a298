/*
 * Static helpers for the stopwatch. One starts ChronoIntentService and marks it running in shared
 * preferences. Another decides whether it is still running by combining that flag with the
 * service's heartbeat. Two more build matching slide, fade and scale animations for showing and
 * hiding a stopwatch view.
 */
package dranerel.plandroid.features.chrono;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ChronoServiceHelper {

	public static void startChronoService(AppCompatActivity activity)
	{
		// Must happen before the service starts; a leftover true would end the loop on its first
		// check.
		ChronoIntentService.userCanceled = false;
		Intent chronoIntentServiceIntent = new Intent(activity, ChronoIntentService.class);

		Toast.makeText(activity, "Chrono started", Toast.LENGTH_LONG).show();

		//set the chronoIsRunning flag to true before starting the service
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("chronoIsRunning", true);
		// commit stores the flag synchronously before the service is launched.
		editor.commit();

		activity.startService(chronoIntentServiceIntent);
	}

	public static boolean isChronoServiceRunning(SharedPreferences prefs)
	{
		// The flag alone is not enough. A stored true counts only while the service's heartbeat is
		// recent, and a stale heartbeat clears the flag.
		boolean chronoRunning = prefs.getBoolean("chronoIsRunning", false);
		if (chronoRunning)
		{
			//check when the last time chrono was running... if it was running like over
			//3 seconds ago, we would assume the thread was killed and set the chronoIsRunning
			//flag to false
			long diff = System.currentTimeMillis() - ChronoIntentService.lastChronoExecTime;//in milliseconds
			
			// Ticks come about 1000 ms apart, so 3000 ms tolerates a couple of late ticks. A gap
			// of 1000 ms returns true, while 3500 ms clears the flag and returns false.
			if (diff > 3000)//over 3 seconds ago
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("chronoIsRunning", false);
				editor.commit();
				return false;
			}
			else
				return true;
		}
		else
			return false;
	}

	public static AnimationSet getChronoDefaultEnterAnim(AppCompatActivity activity, int offsetX, int offsetY)
	{
		// Passing true shares the set's interpolator with every child animation.
		AnimationSet entranceAnimation = new AnimationSet(true);
		AlphaAnimation alphaAnim = new AlphaAnimation(0.2f, 1.0f);
		ScaleAnimation scaleAnim = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f);
		
		// Horizontal start offset: a 1080 px wide decor view with offsetX 200 makes the view slide
		// in from 880 px to the right.
		int cwidth = activity.getWindow().getDecorView().getWidth() - offsetX;
		
		// These are absolute pixel deltas from the view's final spot. It starts cwidth to the
		// right and offsetY above, then ends at 0,0.
		TranslateAnimation translateAnim = new TranslateAnimation(cwidth, 0, 0-offsetY, 0);
		entranceAnimation.addAnimation(translateAnim);
		entranceAnimation.addAnimation(alphaAnim);
		entranceAnimation.addAnimation(scaleAnim);
		// The set's duration overrides every child's, so all three parts run together for 5000 ms.
		entranceAnimation.setDuration(5000);
		
		entranceAnimation.setInterpolator(new AccelerateInterpolator());
		
		return entranceAnimation;
	}
	
	public static AnimationSet getChronoDefaultExitAnim(AppCompatActivity activity, int offsetX, int offsetY)
	{
		AnimationSet exitAnimation = new AnimationSet(true);
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		// Mirrors the enter animation in reverse, fading out and shrinking to 0.2 toward the same
		// offset. No pivot is given, so scaling is about the view's top-left corner.
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f);
		int cwidth = activity.getWindow().getDecorView().getWidth() - offsetX;
		
		TranslateAnimation translateAnim = new TranslateAnimation(0, cwidth, 0, 0-offsetY);
		exitAnimation.addAnimation(translateAnim);
		exitAnimation.addAnimation(alphaAnim);
		exitAnimation.addAnimation(scaleAnim);
		exitAnimation.setDuration(5000);
		
		exitAnimation.setInterpolator(new AccelerateInterpolator());
		
		return exitAnimation;
	}
}
