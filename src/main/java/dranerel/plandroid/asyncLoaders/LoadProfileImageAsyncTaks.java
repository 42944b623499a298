package dranerel.plandroid.asyncLoaders;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.URL;

import dranerel.plandroid.PlandroidApp;

/**
 * Loads an image from a URL on a background thread and shows it as a circular drawable in the
 * given ImageView.
 */
public class LoadProfileImageAsyncTaks extends AsyncTask<String, Void, RoundedBitmapDrawable> {

    /*PROPERTIES*/
    final ImageView profileImageView;

    /*CONSTRUCTORS*/
    /**
     * Constructor
     * @param profileImageView The ImageView that will receive the resulting bitmap
     */
    public LoadProfileImageAsyncTaks(ImageView profileImageView) {
        this.profileImageView = profileImageView;
    }

    /*METHODS*/

    /**
     * Override of the regular method
     * @param params The url to load, as a single string
     * @return The circular RoundedBitmapDrawable object that will be used to set the ImageView
     */
    @Override
    protected RoundedBitmapDrawable doInBackground(final String... params) {

        // Only the first parameter is read; any extra URLs are ignored.
        String urlToLoad = params[0];
        RoundedBitmapDrawable profileImageDrawable = null;

        try (InputStream in = new URL(urlToLoad).openStream()) {
            profileImageDrawable = RoundedBitmapDrawableFactory
                    .create(PlandroidApp.getContext().getResources(), in);
            profileImageDrawable.setCircular(true);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        // Stays null if opening or decoding fails, and onPostExecute then sets null, clearing the
        // ImageView.
        return profileImageDrawable;
    }

    /**
     * Override of the regular method
     * @param result The RoundedBitmapDrawable object that had been loaded in the background thread
     */
    @Override
    protected void onPostExecute(final RoundedBitmapDrawable result) {
        this.profileImageView.setImageDrawable(result);
    }
}
