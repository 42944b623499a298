/*
 * Declares the text size, progress and last touch time operations each concrete reader fragment
 * must provide.
 */
package dranerel.plandroid.features.pubs.pubreaders.fragments;

import dranerel.plandroid.asyncLoaders.AsyncFriendlyFragment;

public abstract class ReaderFragment extends AsyncFriendlyFragment {

    public abstract void setTextSize(int size);
    public abstract float calculatePercentProgression();
    public abstract long getLastTouchTime();
}
