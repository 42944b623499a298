package dranerel.plandroid.features.pubs.pubreaders.activities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.ExpandableFeaturesGroup;
import dranerel.plandroid.planavigation.leftslider.ReaderLeftSliderFragment;

@SuppressWarnings("UnusedParameters")
public abstract class TemplateReaderActivity extends TemplateActivity
{
	protected ReaderLeftSliderFragment readerLeftSliderFragment;

	public TemplateReaderActivity() {
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

	/**
	 * Every reader uses the drawer reader layout; the layout id passed in is ignored.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(R.layout.main_drawer_reader_layout);
	}
	
	@Override
	public  void initializeNavDrawer(Resources.Theme theme, Fragment currentFragment, String navDrawerTitle, Bitmap itemIcon, boolean showBack)
	{
		//init nav drawer instance
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		
	    //supporting navigation drawer open and close
	    setDrawerToggle(new ActionBarDrawerToggle(
				this,                  /* host Activity */
	    		mDrawerLayout,         /* DrawerLayout object */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_closed/* "close drawer" description for accessibility */
	    ) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()

				//call this method only when need to load slider
				//and not at every menu item click (user navigation)
				if(readerLeftSliderFragment != null)
					readerLeftSliderFragment.expandLastVisitedGroup();
			}
		});
					
		mDrawerLayout.setDrawerListener(getDrawerToggle());

	    //setting up the toolbar as action bar
	    Toolbar mainToolBar = (Toolbar)(mDrawerLayout.findViewById(R.id.toolbar));

        // Must come before getSupportActionBar(), which returns this toolbar's action bar.
        setSupportActionBar(mainToolBar);
	    //customize home Up button

	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setHomeAsUpIndicator(getThemedDrawerIconResId(getTheme(), R.attr.ic_action_menu));
        actionBar.setDisplayHomeAsUpEnabled(true);

        NavigationView left_drawer = (NavigationView)mDrawerLayout.findViewById(R.id.left_drawer);

		//get current folded headerView
		View headerView = left_drawer.getHeaderView(0);
		// A null icon or title keeps the header's current value, so repeated calls can pass null
		// without clearing it.
		if(headerView != null){
            //put new header icon
            if(itemIcon != null)
                ((ImageView)(headerView.findViewById(R.id.header_icon))).setImageBitmap(itemIcon);

            //put new header title
            if(navDrawerTitle != null)
                ((TextView)(headerView.findViewById(R.id.header_title))).setText(navDrawerTitle);
        }

        //load menu part
        loadCurrentLeftSlider(currentFragment);
	}
	
	@Override
	protected void loadCurrentLeftSlider(Fragment currentFragment)
	{
        // The slider is created only once; later calls and null fragments change nothing.
        if(readerLeftSliderFragment == null && currentFragment != null)
        {
            readerLeftSliderFragment = ReaderLeftSliderFragment.newInstance();

            readerLeftSliderFragment.setSecondaryFragment(currentFragment);

            FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();

            //custom transitions
            ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
            ft.replace(R.id.frame_to_replace, readerLeftSliderFragment);

            //show the left slider fragment
            ft.commit();
        }
	}
	
	@Override
	public void addFeaturesToParentDrawer(ExpandableFeaturesGroup featuresGroup)
	{
        // Does nothing until the slider exists. A group of the same type is removed first, so each
        // type appears at most once.
        if(readerLeftSliderFragment != null){
            //check if the featurePanel is already added
			int currentIndex = readerLeftSliderFragment.getFeaturesGroupIndex(featuresGroup.getGroupType());
			
			//if already added then remove it first
			if(currentIndex >= 0)
				readerLeftSliderFragment.removeSliderOnlyFeaturesGroup(currentIndex);

			readerLeftSliderFragment.addSliderOnlyFeaturesGroup(featuresGroup);
        }
	}
	
	@SuppressWarnings("UnusedDeclaration")
	@Override
	public void refreshUserShortcutsGroupOnLeftSlider()
	{
        // No-op until the left slider has been created.
        if(readerLeftSliderFragment != null)
            readerLeftSliderFragment.refreshUserShortcutsGroup();
	}

	/**
	 * To define in publication reader subclasses
	 */
	@SuppressWarnings("EmptyMethod")
	@Override
	public abstract void restartActivity(boolean changedLanguage);
}
