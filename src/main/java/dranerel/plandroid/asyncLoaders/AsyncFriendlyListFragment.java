/*
 * List-based counterpart of AsyncFriendlyFragment that sends loader creation, completion and reset
 * to a hosting TemplateActivity. Only Bible results make it call the subclass's varargs
 * continueLoadingFragment, with true or false; every other result goes only to the activity.
 */
package dranerel.plandroid.asyncLoaders;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;

/**
 * custom {@link ListFragment} with a custom single abstract method: {@link #continueLoadingFragment(Object...)}
 */

public abstract class AsyncFriendlyListFragment extends ListFragment implements LoaderManager.LoaderCallbacks{

    /**
     * Returns null when the host is not a TemplateActivity, so no loader is created for this ID.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (this.getActivity() instanceof TemplateActivity){
            return ((TemplateActivity)getActivity()).onCreateLoader(id,args);
        }
        else{
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (this.getActivity() instanceof TemplateActivity){
            ((TemplateActivity)getActivity()).onLoadFinished(loader,data);
        }
        if (data instanceof LoadBibleResults){
            LoadBibleResults loadedResults=((LoadBibleResults)data);
            // Success here depends only on isError(). Unlike AsyncFriendlyFragment, it does not
            // check whether the loaded Bible is null, so a result with no error and no Bible still
            // passes true.
            if (!loadedResults.isError()){
                continueLoadingFragment(true);
            } else {
                continueLoadingFragment(false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (this.getActivity() instanceof TemplateActivity){
            ((TemplateActivity)getActivity()).onLoaderReset(loader);
        }
    }

    /**
     * Continues loading the fragment once the Bible it waits for has been loaded.
     */
    public abstract void continueLoadingFragment(Object... data);

}
