/*
 * Runs a stopwatch on the IntentService worker thread, counting once per second until 5400 seconds
 * or until the static userCanceled flag is set. Each tick sends two local broadcasts under the
 * same action and extra key: first the raw count as an int, then a formatted string. Receivers
 * therefore have to check the extra's type. Every formatted tick refreshes lastChronoExecTime,
 * which ChronoServiceHelper reads as a heartbeat. When the loop ends, the chronoIsRunning
 * preference is cleared and the service stops itself.
 */
package dranerel.plandroid.features.chrono;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ChronoIntentService extends IntentService 
{
	private int seconds;
	/**
	 * Static heartbeat in epoch ms, written by publishProgress and read by ChronoServiceHelper.
	 */
	public static long lastChronoExecTime;
	private boolean exit;
	/**
	 * Static so other code can stop a running loop. ChronoServiceHelper resets it to false before
	 * each start.
	 */
	public static boolean userCanceled;
	
	/**
	 * This is the constructor the platform uses. It skips the resets done by the other
	 * constructor, so the fields begin at their defaults of 0 and false.
	 */
	public ChronoIntentService() 
	{
		super("ChronoIntentService");
	}

	public ChronoIntentService(String name) 
	{
		super(name);
		seconds = 0;
		exit = false;
		userCanceled = false;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		while (!exit && !userCanceled) 
		{
			seconds++;//increase the chrono seconds by one
			
			//send a broadcast back to the registered receiver
			//with the current chrono seconds
			Intent localIntent = new Intent(
						Constants.CHRONO_ACTION)
						.putExtra(Constants.CHRONO_DATA_STATUS,
				        seconds);
		
			LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
			
			// 5400 s is 90 minutes. The final tick is still formatted and published before the
			// loop exits.
			if (seconds >= 5400)
				exit = true;
			
			// Example for 3725 s: mins is 62, hours is 1, mins becomes 2, and secs is 3725 - 120 -
			// 3600 = 5, giving 01h:02m:05s.
			int mins = seconds / 60;
			int hours = mins / 60;
			mins -= (hours*60);
			
			int secs = seconds - (mins*60) - (hours*60*60);
			
			String timeStr;
			if (mins < 10)
				timeStr = "0" + String.valueOf(mins) + "m";
			else
				timeStr = String.valueOf(mins) + "m";
			timeStr += ":";

			if (secs < 10)
				timeStr += "0" + String.valueOf(secs) + "s";
			else
				timeStr += String.valueOf(secs) + "s";

			// Adds a single leading zero, which is enough because the 5400 s cap keeps hours at 0
			// or 1.
			if (hours > 0)
				timeStr = ("0" + String.valueOf(hours) + "h:") + timeStr;
					
			try 
			{
				publishProgress(timeStr);
	            Thread.sleep(1000);
	        } 
			catch (InterruptedException e) 
			{
	            // Restores the thread's interrupt status after the sleep is cut short.
	            Thread.currentThread().interrupt();	            
	        }			
		}
		
		stopService();
	}
	
	private void stopService()
	{
		//clear the chronoIsRunning flag before stopping
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("chronoIsRunning", false);
		// commit writes synchronously, so the flag is stored before stopSelf runs.
		editor.commit();
		
		stopSelf();
	}
	
	/*
     * Broadcasts the Intent to receivers
     */
    private void publishProgress(String timeStr) 
    {
    	// Records this tick's wall-clock time for the staleness check in
    	// ChronoServiceHelper.isChronoServiceRunning.
    	lastChronoExecTime = System.currentTimeMillis();
    	
        Intent intent = new Intent(Constants.CHRONO_ACTION);
        intent.putExtra(Constants.CHRONO_DATA_STATUS, timeStr);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

	/**
     * Defines a custom Intent action
     */
    public final class Constants 
    {
        // Defines a custom Intent action
        public static final String CHRONO_ACTION =
            "dranerel.plandroid.CHRONO_ACTION";
        // Defines the key for the status "extra" in an Intent
        public static final String CHRONO_DATA_STATUS =
        	"dranerel.plandroid.chrono.STATUS";
    }
}
