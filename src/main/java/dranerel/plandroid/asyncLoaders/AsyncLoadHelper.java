/*
 * Starts background loaders through the androidx LoaderManager of an activity or fragment, packing
 * each request's inputs into a Bundle under fixed string keys and a fixed loader ID. The activity
 * or fragment passed in is cast to LoaderManager.LoaderCallbacks and used as the callbacks, so it
 * must implement that interface or a ClassCastException is thrown. The onCreateLoader that
 * receives the ID has to read back the same keys. initLoader is used where a loader already
 * running under the ID should be kept, and restartLoader where new arguments must replace it.
 */
package dranerel.plandroid.asyncLoaders;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.io.File;

import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.insight.PlaiWord;
import dranerel.plandroid.features.pubs.pubselectors.Document;

/**
 * Helper class to start the asynchronous loaders (Epub files, Bibles, selector lists...),
 * each one with a given purpose and loading model
 */

public abstract class AsyncLoadHelper {

    /**
     * Loader IDs. Each ID is one loader slot within a LoaderManager. A second initLoader call
     * under the same ID gets back the existing loader and ignores the new Bundle.
     */
    public static final int EPUB_LOADER_ID=90;
    public static final int EPUB_EXTERNAL_LOADER_ID=91;
    public static final int EPUB_SONGS_LOADER_ID=92;
    /**
     * The two dual-screen slots are separate, so two epubs can load side by side without one
     * replacing the other.
     */
    public static final int EPUB_1DUAL_LOADER_ID=93;
    public static final int EPUB_2DUAL_LOADER_ID=94;

    /**
     * The default and secondary Bibles have separate slots, so both can be loaded at the same
     * time.
     */
    public static final int DEFAULT_BIBLE_LOADER_ID=70;
    public static final int SECONDARY_BIBLE_LOADER_ID=71;
    public static final int LOAD_BIBLES_LIST=72;

    public static final int IT_WORD_LOADER_ID=80;

    public static final int LOAD_BOOKS_LIST_FOR_SELECTOR=50;
    public static final int LOAD_DOCUMENTS_LIST_FOR_SELECTOR=60;

    /**
     * This is distinct from LOAD_BOOKS_LIST_FOR_SELECTOR (50) and also lives in the activity's
     * LoaderManager, so the file dialog and the books selector do not replace each other.
     */
    public static final int LOAD_FILE_ITEMS_LIST_FOR_DIALOG=51;

    public static final int LOAD_RELEASES_MAPS_FOR_SELECTOR=11;

    public static void loadEpubFromFile(FragmentActivity activity, String epubFullFilePath){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("epubFilePath",epubFullFilePath);
        LoaderManager loaderManager=LoaderManager.getInstance(activity);
        // restartLoader drops any earlier loader under this ID, so each call loads the new
        // external file.
        loaderManager.restartLoader(EPUB_EXTERNAL_LOADER_ID,bundle,myLoaderCallbacks);
    }

    /**
     * Because this uses initLoader, once a songs loader exists a later call with another path
     * keeps the first loader and its result.
     */
    public static void loadEpubSongsFile(FragmentActivity activity, String epubFullFilePath){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("epubFilePath",epubFullFilePath);
        LoaderManager loaderManager=LoaderManager.getInstance(activity);
        loaderManager.initLoader(EPUB_SONGS_LOADER_ID,bundle,myLoaderCallbacks);
    }

    public static void loadEpubFromBookMark(FragmentActivity activity, String epubFullFilePath, String bookmarkType, ReadingMark rMark){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("epubFilePath",epubFullFilePath);
        bundle.putString("bookmarkType",bookmarkType);
        bundle.putParcelable("rMark",rMark);
        LoaderManager loaderManager=LoaderManager.getInstance(activity);
        // This shares EPUB_EXTERNAL_LOADER_ID with loadEpubFromFile. Restarting it makes the
        // bookmark arguments take effect.
        loaderManager.restartLoader(EPUB_EXTERNAL_LOADER_ID,bundle,myLoaderCallbacks);
    }

    /**
     * Assets epub in the activity's slot 90. Like the songs loader, a loader already present under
     * this ID wins over a new path.
     */
    public static void loadEpub(FragmentActivity activity, String epubAssetsFilePath){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("epubFilePath",epubAssetsFilePath);
        LoaderManager loaderManager=LoaderManager.getInstance(activity);
        loaderManager.initLoader(EPUB_LOADER_ID,bundle,myLoaderCallbacks);
    }

    /**
     * Stores instanceId 1 so the loader and its callbacks can tell which pane the result is for.
     * restartLoader lets a new file replace the one already shown in that pane.
     */
    public static void loadEpubForFirstDualScreen(FragmentActivity activity, String epubFilePath, String pubIdentifier){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("epubFilePath",epubFilePath);
        bundle.putString("epubIdentifier",pubIdentifier);
        bundle.putInt("instanceId",1);

        LoaderManager loaderManager=LoaderManager.getInstance(activity);
        loaderManager.restartLoader(EPUB_1DUAL_LOADER_ID,bundle,myLoaderCallbacks);
    }

    /**
     * Same as the first-pane method, but with instanceId 2 and the slot for the second pane.
     */
    public static void loadEpubForSecondDualScreen(FragmentActivity activity, String epubFilePath, String pubIdentifier){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("epubFilePath",epubFilePath);
        bundle.putString("epubIdentifier",pubIdentifier);
        bundle.putInt("instanceId",2);
        LoaderManager loaderManager=LoaderManager.getInstance(activity);
        loaderManager.restartLoader(EPUB_2DUAL_LOADER_ID,bundle,myLoaderCallbacks);
    }

    /**
     * Uses the fragment's own LoaderManager, so this slot 90 is separate from the activity's slot
     * 90 and is tied to the fragment's lifecycle.
     */
    public static void loadEpub(Fragment fragment, String epubAssetsFilePath){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=(LoaderManager.LoaderCallbacks)fragment;
        Bundle bundle=new Bundle();
        bundle.putString("epubFilePath",epubAssetsFilePath);
        LoaderManager loaderManager=LoaderManager.getInstance(fragment);
        loaderManager.initLoader(EPUB_LOADER_ID,bundle,myLoaderCallbacks);
    }

    /**
     * Picks the slot by comparing the tag with DefaultBibleAsyncLoader.TAG. equals is called on
     * the constant, so a null tag does not throw and goes, like any other tag, to
     * SECONDARY_BIBLE_LOADER_ID. The tag is also stored as "loaderType" for the loader to read.
     */
    public static void loadBible(FragmentActivity activity, String bibleFullFilePath, String loaderTag){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("bibleFilePath",bibleFullFilePath);
        bundle.putString("loaderType",loaderTag);

        if (DefaultBibleAsyncLoader.TAG.equals(loaderTag)){
            LoaderManager loaderManager=LoaderManager.getInstance(activity);
            loaderManager.initLoader(DEFAULT_BIBLE_LOADER_ID,bundle,myLoaderCallbacks);
        } else {
            LoaderManager loaderManager=LoaderManager.getInstance(activity);
            loaderManager.initLoader(SECONDARY_BIBLE_LOADER_ID,bundle,myLoaderCallbacks);
        }
    }

    /**
     * Fragment version of the activity overload; the slots live in the fragment's LoaderManager
     * rather than the activity's.
     */
    public static void loadBible(Fragment fragment, String bibleFullFilePath, String loaderTag){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)fragment);
        Bundle bundle=new Bundle();
        bundle.putString("bibleFilePath",bibleFullFilePath);
        bundle.putString("loaderType",loaderTag);

        if (DefaultBibleAsyncLoader.TAG.equals(loaderTag)){
            LoaderManager loaderManager= LoaderManager.getInstance(fragment);
            loaderManager.initLoader(DEFAULT_BIBLE_LOADER_ID,bundle,myLoaderCallbacks);
        } else {
            LoaderManager loaderManager= LoaderManager.getInstance(fragment);
            loaderManager.initLoader(SECONDARY_BIBLE_LOADER_ID,bundle,myLoaderCallbacks);
        }
    }

    /**
     * Passes a null path, so the loader receives a Bundle whose "bibleFilePath" is null and the
     * default tag.
     */
    public static void loadDefaultBible(FragmentActivity activity){
        AsyncLoadHelper.loadBible(activity,null,DefaultBibleAsyncLoader.TAG);
    }

    public static void loadDefaultBible(Fragment fragment){
        AsyncLoadHelper.loadBible(fragment,null,DefaultBibleAsyncLoader.TAG);
    }

    /**
     * Uses the default tag, so the file goes to DEFAULT_BIBLE_LOADER_ID. Because that slot uses
     * initLoader, the new path is used only if no default Bible loader exists yet.
     */
    public static void loadOtherBible(FragmentActivity activity,String bibleFullFilePath){
        AsyncLoadHelper.loadBible(activity,bibleFullFilePath,DefaultBibleAsyncLoader.TAG);
    }

    public static void loadOtherBible(Fragment fragment,String bibleFullFilePath){
        AsyncLoadHelper.loadBible(fragment,bibleFullFilePath,DefaultBibleAsyncLoader.TAG);
    }

    /**
     * Secondary tag: the file goes to SECONDARY_BIBLE_LOADER_ID, with the same initLoader reuse as
     * the default slot.
     */
    public static void loadSecondaryBible(FragmentActivity activity,String bibleFullFilePath){
        AsyncLoadHelper.loadBible(activity,bibleFullFilePath,SecondaryBibleAsyncLoader.TAG);
    }

    public static void loadSecondaryBible(Fragment fragment,String bibleFullFilePath){
        AsyncLoadHelper.loadBible(fragment,bibleFullFilePath,SecondaryBibleAsyncLoader.TAG);
    }

    /**
     * getSupportLoaderManager gives the activity's loader manager, the same one the other activity
     * overloads get with LoaderManager.getInstance. With initLoader, an existing list loader is
     * kept even if the directory or locale changes.
     */
    public static void loadListOfBibles(FragmentActivity activity, String biblesPathOrUri, String interfaceLocale){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("biblesDirPathOrUri",biblesPathOrUri);
        bundle.putString("language",interfaceLocale);
        activity.getSupportLoaderManager().initLoader(LOAD_BIBLES_LIST,bundle,myLoaderCallbacks);
    }

    /**
     * The word travels as a Parcelable under "itWord". Because this uses initLoader on the
     * fragment's manager, looking up a second word while the loader exists keeps the first one's
     * arguments.
     */
    public static void loadInsightWord(Fragment fragment, String itFileFullPath, PlaiWord itWord){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)fragment);
        Bundle bundle=new Bundle();
        bundle.putString("itFilePath",itFileFullPath);
        bundle.putParcelable("itWord",itWord);
        fragment.getLoaderManager().initLoader(IT_WORD_LOADER_ID,bundle,myLoaderCallbacks);
    }

    /**
     * restartLoader makes each move to a new directory replace the previous listing. The File is
     * stored as a Serializable under "currentDirectory".
     */
    public static void loadSelectorBooksListAsync(Fragment fragment, File baseDirectory, String fileExtension, String displayMode){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)fragment);
        Bundle bundle=new Bundle();
        bundle.putSerializable("currentDirectory",baseDirectory);
        bundle.putString("filesFilter",fileExtension);
        bundle.putString("displayMode",displayMode);
        fragment.getLoaderManager().restartLoader(LOAD_BOOKS_LIST_FOR_SELECTOR,bundle,myLoaderCallbacks);
    }

    /**
     * Uses the same "currentDirectory" key as the books selector, but here it holds a Parcelable
     * Document and the loader has its own ID, 60.
     */
    public static void loadSelectorDocumentsListAsync(Fragment fragment, Document baseDocDirectory, String fileExtension, String displayMode){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)fragment);
        Bundle bundle=new Bundle();
        bundle.putParcelable("currentDirectory",baseDocDirectory);
        bundle.putString("filesFilter",fileExtension);
        bundle.putString("displayMode",displayMode);
        fragment.getLoaderManager().restartLoader(LOAD_DOCUMENTS_LIST_FOR_SELECTOR,bundle,myLoaderCallbacks);
    }

    /**
     * Destroying the loader discards its cached result, so the next request for this ID builds the
     * list again.
     */
    public static void notifyLoaderSelectorBooksListContentChanged(Fragment fragment){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)fragment);
        fragment.getLoaderManager().destroyLoader(LOAD_BOOKS_LIST_FOR_SELECTOR);
    }

    /**
     * Same as the books variant, for the documents selector slot.
     */
    public static void notifyLoaderSelectorDocumentsListContentChanged(Fragment fragment){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)fragment);
        fragment.getLoaderManager().destroyLoader(LOAD_DOCUMENTS_LIST_FOR_SELECTOR);
    }

    /**
     * Both overloads share LOAD_FILE_ITEMS_LIST_FOR_DIALOG but use different keys,
     * "currentDirectory" here and "currentDocDirectory" in the Document version. Each Bundle holds
     * only one of the two keys, so the loader must check for either.
     */
    public static void loadAsyncListOfFilesFromDirectory(FragmentActivity activity, File baseDirectory, String[] allowedExtensions, String displayMode){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putSerializable("currentDirectory",baseDirectory);
        bundle.putStringArray("allowedExtensions",allowedExtensions);
        bundle.putString("displayMode",displayMode);
        activity.getSupportLoaderManager().restartLoader(LOAD_FILE_ITEMS_LIST_FOR_DIALOG,bundle,myLoaderCallbacks);
    }

    /**
     * Document-based variant. restartLoader means this request replaces any listing the File
     * overload started under the same ID.
     */
    public static void loadAsyncListOfFilesFromDirectory(FragmentActivity activity, Document currentDocDirectory, String[] allowedExtensions, String displayMode){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putParcelable("currentDocDirectory",currentDocDirectory);
        bundle.putStringArray("allowedExtensions",allowedExtensions);
        bundle.putString("displayMode",displayMode);
        activity.getSupportLoaderManager().restartLoader(LOAD_FILE_ITEMS_LIST_FOR_DIALOG,bundle,myLoaderCallbacks);
    }

    /**
     * The Bundle holds only the "loaderType" tag and no other input, and restartLoader forces a
     * fresh load on every call.
     */
    public static void loadAsyncReleasesMaps(FragmentActivity activity){
        LoaderManager.LoaderCallbacks myLoaderCallbacks=((LoaderManager.LoaderCallbacks)activity);
        Bundle bundle=new Bundle();
        bundle.putString("loaderType",ReleasesMapsAsyncLoader.TAG);
        activity.getSupportLoaderManager().restartLoader(LOAD_RELEASES_MAPS_FOR_SELECTOR,bundle,myLoaderCallbacks);
    }

}
