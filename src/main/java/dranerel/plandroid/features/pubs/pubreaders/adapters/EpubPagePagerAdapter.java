package dranerel.plandroid.features.pubs.pubreaders.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.epubsupport.epub20.NavPointContentFragment;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.epubIO.PageIndexResult;

/**
 * Creates one content fragment per epub page. It also hears link loads inside pages and reports
 * internal links as a page index change.
 */
public class EpubPagePagerAdapter extends FragmentStatePagerAdapter implements NavPointContentFragment.EpubPageChangeListener {


    public interface PageIndexChangedFromContentListener{
        void onPageIndexChangedFromContent(int pageIndex);
    }

    private PageIndexChangedFromContentListener listener;

    private String epubFilePath;
    private String epubIdentifier;

    private final ArrayList<EpubPageItem> pagesList;

    // used for maintaining record of fragments
    final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    /**
     * Replaced by the "webTextSizePref" preference in the constructor.
     */
    private int currentWebTextSize=16;

    /**
     * Applied at most once, to the first fragment opened.
     */
    private final float initialPercentProgression;

    // the initial page index that the user wants to open
    private int initialIndex;

    // url of a saved page that is not part of the navigation list
    private String savedUrlNotInNavigationList;


    /**
     * @param startPage - the initial page index, this variable has different context depending on the state of savedUrlNotInNavigationList
     *                  If savedUrlNotInNavigationList==null - this variable acts as a page index for a page in the list.
     *                  If savedUrlNotInNavigationList!=null && startPage==-1-  means that the page to start is the page at savedUrlNotInNavigationList
     *                  You gotta ignore startPage parameter in this case, "getItem" will handle that.
     * @param percentProgression - the initial scroll position of the initial fragment.
     * @param savedUrlNotInNavigationList
     */
    public EpubPagePagerAdapter(FragmentManager fm,

                                PageIndexChangedFromContentListener listener,
                                String epubIdentifier,
                                String epubFilePath,
                                ArrayList<EpubPageItem> pagesList,
                                float percentProgression,
                                int startPage,
                                String savedUrlNotInNavigationList) {
        super(fm);
        this.listener = listener;
        this.epubIdentifier=epubIdentifier;
        this.epubFilePath=epubFilePath;
        this.pagesList=pagesList;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext());
        currentWebTextSize = sp.getInt("webTextSizePref", 16);

        this.initialPercentProgression=percentProgression;

        // initiate the page index, this will be used to set the initial percent progression,
        // We need to make sure that this percent progression is applied only once.
        this.initialIndex =startPage;

        // Pertaining to saved url text.
        this.savedUrlNotInNavigationList=savedUrlNotInNavigationList;
    }

    /**
     * Builds a tag from the pager id and viewId, e.g. "android:switcher:<pager id>:3" for viewId
     * 3.
     */
    public String getChildFragmentTag(int viewId) {
        return "android:switcher:" + R.id.epub_content_view_pager + ":" + viewId;
    }

    @Override
    public int getCount() {
        // A null page list shows no pages.
        return pagesList !=null ? pagesList.size():0;
    }

    @Override
    public Fragment getItem(int position) {


        // Only one state both opens the saved page and ignores the requested position: the saved
        // url is set and initialIndex is -1.
        if (savedUrlNotInNavigationList!=null){
            // We need to open the saved page first, and not the position indicated by the position argument to getItem() method
            if (initialIndex ==-1){
                NavPointContentFragment f =  NavPointContentFragment.newInstance(
                        epubIdentifier,
                        epubFilePath,
                        savedUrlNotInNavigationList,
                        this);
                f.setTextSize(currentWebTextSize);
                // Add the initial percent progression, so it will load the saved percent progression, after loading the page.
                f.setPercentProgression(this.initialPercentProgression);
                // We loaded the saved page, so there's no reason to call this method again.
                savedUrlNotInNavigationList=null;
                // -2 marks the saved page as opened. Positions are never negative, so no later
                // page gets the initial progression.
                this.initialIndex =-2;
                return f;
            }
            else{
                // movement of pages ot occurred yet, so continue with normal behavior.
               return instantiateDefaultItemFragment(position);
            }

        }
        else{
            // This is is all standard, simple, default behavior
            return instantiateDefaultItemFragment(position);
        }


    }

    private Fragment instantiateDefaultItemFragment(int position) {
        // Position must be within pagesList, or get() throws.
        EpubPageItem pItem = pagesList.get(position);
        NavPointContentFragment f =  NavPointContentFragment.newInstance(
                epubIdentifier,
                epubFilePath,
                pItem.getHref(),
                this);
        f.setTextSize(currentWebTextSize);
        // We need to check if the current page is the initial page.
        // if so, load the saved offset percent progression after page loading.
        if (position == this.initialIndex){
            f.setPercentProgression(this.initialPercentProgression);
            // Reset so a page recreated later at this position does not jump back to the saved
            // offset.
            initialIndex =-2;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Obtain the page title from the epub page
        EpubPageItem pItem=pagesList.get(position);
        return pItem.getTitle();

    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds because getItem only returns NavPointContentFragment instances.
        NavPointContentFragment f = (NavPointContentFragment) super.instantiateItem(container, position);
        // Live fragments are kept by position so callers can reach the visible one. destroyItem
        // removes them.
        registeredFragments.put(position, f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    public void setCurrentWebTextSize(int currentWebTextSize,int currentFragmentPosition) {
        this.currentWebTextSize=currentWebTextSize;
        // Every live fragment (the current page and those the pager built beside it) is resized
        // here. Fragments created afterwards take the size in getItem.
        notifyDataSetChanged();
        for (int i = 0; i < registeredFragments.size(); i++) {
            ((NavPointContentFragment) registeredFragments.valueAt(i)).setTextSize(currentWebTextSize);
        }
    }

    public void disableHighlighting(int position) {
        notifyDataSetChanged();
        // TODO restart fragment as well so that highlights are not shown.
        NavPointContentFragment f = (NavPointContentFragment) getRegisteredFragment(position);
        if (f!=null){
            f.disableHighlighting();
        }
    }

    public void enableHighlighting(int currentFragmentPosition) {
        notifyDataSetChanged();
        NavPointContentFragment f = (NavPointContentFragment) getRegisteredFragment(currentFragmentPosition);
        if (f!=null){
            f.enableHighlighting();
        }
    }

    @Override
    public boolean intercepPageLoading(String pageEpubFilePath, String hrefAtrribute) {
        // Get page index to compare
        PageIndexResult pagResult = EpubIO.getUrlPageIndex(epubFilePath,
                pagesList,hrefAtrribute);
        // A negative index means the href is not a page of the list, so nothing is reported.
        if (pagResult.getPageIndex() >=0){
            // We have an internal epub url to open.
            // Then notify the enclosing activity that the page index changed
            listener.onPageIndexChangedFromContent(pagResult.getPageIndex());

        }
        // The url loading is never overridden here, the page keeps loading in its own fragment.
        return false;
    }
}
