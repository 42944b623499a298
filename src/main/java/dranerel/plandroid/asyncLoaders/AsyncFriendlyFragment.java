/*
 * Base fragment that routes the three loader callbacks to the hosting activity whenever that
 * activity is a TemplateActivity, then lets the subclass go on through continueLoadingFragment
 * once data arrives. Bible results are reduced to a success flag, while books-selector,
 * documents-selector and epub results are passed on unchanged. Any other result type reaches only
 * the activity, and the subclass is not called at all.
 */
package dranerel.plandroid.asyncLoaders;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.plaIO.bibleIO.LoadBibleResults;
import dranerel.plandroid.plaIO.epubIO.LoadEpubResults;

public abstract class AsyncFriendlyFragment extends Fragment implements LoaderManager.LoaderCallbacks{

    /**
     * The host activity builds the Loader for each ID, so every fragment uses the same loader
     * setup; outside a TemplateActivity this returns null.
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
        // The activity is told first, then the subclass. A Bible counts as loaded only if there is
        // no error and a Bible object is present; no error with a null Bible gives false.
        if (data instanceof LoadBibleResults){
            LoadBibleResults loadedResults=((LoadBibleResults)data);
            if ((!loadedResults.isError())&&(loadedResults.getLoadedBible()!=null)){
                continueLoadingFragment(true);
            } else {
                continueLoadingFragment(false);
            }
        } else if (data instanceof BooksSelectorLoadResult){
            continueLoadingFragment(data);
        } else if (data instanceof DocumentsSelectorLoadResult){
            continueLoadingFragment(data);
        } else if (data instanceof LoadEpubResults){
            continueLoadingFragment(data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (this.getActivity() instanceof TemplateActivity){
            ((TemplateActivity)getActivity()).onLoaderReset(loader);
        }
    }

    /**
     * Continues loading the fragment once the data it waits for has been loaded.
     */
    public abstract void continueLoadingFragment(Object data);

    abstract public boolean onBackPressed();

}
