/*
 * Feeds an expandable list of feature groups, each holding FeatureItem children, and forwards
 * child taps to a listener. The constructor picks the layout family: given a fragment, it uses the
 * list layouts and casts the fragment to the listener; given a null fragment, it uses the main
 * layouts and casts the context. getGroupView and getChildView bind rows through view holders kept
 * in the view tag, and the shared click listener reads the group and child positions back from
 * that holder. Expanding a group records its index in the default shared preferences.
 */
package dranerel.plandroid.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

public class ExpandableFeaturesAdapter extends BaseExpandableListAdapter {

    /**
     * Backing data held by reference, so changes to the list appear after the adapter is notified.
     */
    private final ArrayList<ExpandableFeaturesGroup> groups;
    public LayoutInflater inflater;

    /**
     * Group icons decoded in each constructor and shared statically; getGroupView also stores them
     * on the groups themselves.
     */
    private static Bitmap fileBitmap;
    private static Bitmap plaBitmap;
    private static Bitmap bookBitmap;
    private static Bitmap bibleBitmap;

    private static Drawable pressedDr;
    private static Drawable transpDr;
    
    /**
     * Drawable resource id for child row backgrounds; 0, the default, keeps the layout's own
     * background.
     */
    private int gradientBackGroudResourceId;
    
    /**
     * True when no fragment was given; selects the main-screen layouts and hides the group expand
     * indicators.
     */
    private boolean mainDesing = false;

    /**
     * Receiver of child taps; set in the constructor, which throws if the chosen host does not
     * implement the interface.
     */
    OnFeaturesInteractionsListener mListener;

    // Container fragment or activity must implement this interface
    public interface OnFeaturesInteractionsListener {
        /**
         * Receives the positions stored in the tapped row's holder.
         */
        public void onChildFeatureClicked(int groupPosition, int childPosition);
    }

    public ExpandableFeaturesAdapter(Fragment fragment, Context context, ArrayList<ExpandableFeaturesGroup> groups) {
        // This makes sure that the container has implemented
        // the callback interface. If not, it throws an exception
        try {
        		// A fragment, when present, takes precedence over the context both as the listener
        		// and for the layout choice.
        		if(fragment != null) {
        			mainDesing = false;
            mListener = (OnFeaturesInteractionsListener) fragment;
        		}  else {
        			mainDesing = true;
            mListener = (OnFeaturesInteractionsListener) context;
        		}
        } catch (ClassCastException e) {
        		// Rethrows with a message naming the object that failed the cast.
        		if(fragment != null) throw new ClassCastException(fragment.toString() + " must implement OnFeaturesInteractionsListener");
        		else throw new ClassCastException(context.toString() + " must implement OnFeaturesInteractionsListener");
        }
        
        this.groups = groups;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        plaBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_plandroid);
        // The scriptures icon id is taken from the app at construction time.
        bibleBitmap = BitmapFactory.decodeResource(context.getResources(), PlandroidApp.getCurrentBibleBitmapId());
        bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);
        fileBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_item);

  			PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    	  super.onGroupExpanded(groupPosition);
		  	// Shared Preferences
			  SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(PlandroidApp.getContext()).edit();
			  // Stores the last expanded group under featuresLastSelectedGroupIndex; commit writes
			  // synchronously on the calling thread.
			  prefsEditor.putInt("featuresLastSelectedGroupIndex", groupPosition); 	    
			  prefsEditor.commit();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0 and hasStableIds is false, so the list cannot tell items apart by id.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, 
    		                                                      ViewGroup parent) {
        
        ExpandableFeaturesGroupViewHolder myholder = null;

        // Creating only one group for the general category 
        // all the categories will be defined in the code 
        // internally, so hide the group itself and 
        // return an empty Frame Layout
        if (getGroupCount() == 1) {
            // A new empty FrameLayout is built on each call instead of reusing convertView, so
            // group headers take no visible space when there is just one group.
            FrameLayout emptyLayout = new FrameLayout(parent.getContext());
            return emptyLayout;
        }

        // The layout is chosen only on inflation; a recycled header keeps the layout it was
        // created with, which matches because mainDesing is fixed for the adapter's lifetime.
        if (convertView == null) {
        	
        		if(mainDesing == true)
        			convertView = inflater.inflate(R.layout.mainlist_expandable_header_layout, parent, false);
            else
            		convertView = inflater.inflate(R.layout.list_expandable_header_layout, parent, false);
            
            myholder = new ExpandableFeaturesAdapter.ExpandableFeaturesGroupViewHolder();
            
            myholder.titleTvItem = (TextView) convertView.findViewById(R.id.lblExpandableListHeader);
            myholder.imgItem = (ImageView) convertView.findViewById(R.id.groupImageView);
           
            myholder.expandedIconItem = (ImageView) convertView.findViewById(R.id.groupIndicatorExpandedIcon);
            myholder.collapseiconItem = (ImageView) convertView.findViewById(R.id.groupIndicatorCollapsedIcon);

            convertView.setTag(myholder);
        } else {
        	    myholder = (ExpandableFeaturesAdapter.ExpandableFeaturesGroupViewHolder) convertView.getTag();
        }

        ExpandableFeaturesGroup fg = (ExpandableFeaturesGroup) getGroup(groupPosition);
        
        if (fg != null) {
        		myholder.titleTvItem.setText(fg.getGroupLabel());
        		
        		// The icon is picked from groupType on first display and cached on the group, so
        		// later calls skip the type check; an unknown or null type gets the file icon.
        		Bitmap img = fg.getGroupImage();
        		if (img != null) { 	
                myholder.imgItem.setImageBitmap(img);
        		} else {	        		
	        		// Calling equals on the literal lets a null group type fall through to the
	        		// file icon.
	        		if("default".equals(fg.getGroupType())) {
                fg.setGroupImage(plaBitmap); // cache the image on the group
	        			myholder.imgItem.setImageBitmap(plaBitmap);
	        		} else if("scriptures".equals(fg.getGroupType())) {
                fg.setGroupImage(bibleBitmap); // cache the image on the group
	        			myholder.imgItem.setImageBitmap(bibleBitmap);
	        		} else if("shortcuts".equals(fg.getGroupType())) {
                fg.setGroupImage(bookBitmap); // cache the image on the group
	        			myholder.imgItem.setImageBitmap(bookBitmap);
	        		 } else {
                fg.setGroupImage(fileBitmap); // cache the image on the group
	        			myholder.imgItem.setImageBitmap(fileBitmap);
	        	  }
        		}
        		
        		// to hold the grouppostion of the feature for further references/retrieving.
        		myholder.groupPosition = groupPosition; 

            // Shows the indicator for the current state; the next block hides both for groups
            // without children and for the main design.
            if (isExpanded) {
               myholder.collapseiconItem.setVisibility(View.VISIBLE);
               myholder.expandedIconItem.setVisibility(View.GONE);
            } else {
               myholder.expandedIconItem.setVisibility(View.VISIBLE);
               myholder.collapseiconItem.setVisibility(View.GONE);
            }
            
            if(getChildrenCount(groupPosition) == 0 || mainDesing == true) {
               myholder.collapseiconItem.setVisibility(View.GONE);
               myholder.expandedIconItem.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public static class FeatureItemViewHolder {
    	LinearLayout featureLayout;
    	LinearLayout subtitleLayout;
    	TextView featTitle;
    	TextView  featDescription;
    	ImageView featIcon;
    	TextView tvSubtitle;
   	 	
   	 	int groupPosition;
   	 	int childPosition;
    }

    public static class ExpandableFeaturesGroupViewHolder {
    	TextView titleTvItem;
		ImageView  imgItem;
		ImageView  expandedIconItem;
		ImageView  collapseiconItem;
   	 	
   	 	// to hold the grouppostion of the feature 
   	 	//for further references/retrieving.
   	 	int groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, 
    												View convertView, ViewGroup parent) {
        FeatureItemViewHolder myholder = null;

        if (convertView == null) {
        	if(mainDesing == true)
            convertView = inflater.inflate(R.layout.main_listrow_navfeatures, parent,false);
          else
            convertView = inflater.inflate(R.layout.listrow_navfeatures, parent,false);
        	
        	// The background is applied only when a row is inflated, so changing the id afterwards
        	// affects only rows created later.
        	if(gradientBackGroudResourceId != 0) {
	        	Resources.Theme theme = parent.getContext().getTheme();
	        	Drawable dwbg = null;
	  			// The theme-aware getDrawable overload exists from Lollipop on; earlier releases
	  			// use the plain one.
	  			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	  				dwbg = convertView.getContext().getResources().getDrawable(gradientBackGroudResourceId, theme); 	  				
	  			} else {
	  				dwbg = convertView.getContext().getResources().getDrawable(gradientBackGroudResourceId); 	  				
	  			}
	        	
	        	if(dwbg != null) {
		  			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		          convertView.setBackground(dwbg); 				
		        } else {
		          convertView.setBackgroundDrawable(dwbg); 
		        }
	        }
        	}
            
            myholder = new ExpandableFeaturesAdapter.FeatureItemViewHolder();

            myholder.featureLayout = (LinearLayout) convertView.findViewById(R.id.featureItemLayout);
            myholder.subtitleLayout = (LinearLayout) convertView.findViewById(R.id.featureSubtitleLayout);

            myholder.featTitle = (TextView) convertView.findViewById(R.id.featureTitle);
            myholder.featDescription = (TextView) convertView.findViewById(R.id.featureDescription);
            myholder.featIcon = (ImageView) convertView.findViewById(R.id.featureIcon);
            myholder.tvSubtitle = (TextView) convertView.findViewById(R.id.list_subtitle);

            convertView.setTag(myholder);
        } else {
        	    myholder = (ExpandableFeaturesAdapter.FeatureItemViewHolder) convertView.getTag();
        }

        // getChild reads the list by position, so an index beyond the group's children throws
        // rather than returning null.
        FeatureItem feature = (FeatureItem) getChild(groupPosition, childPosition);

        if(feature != null) {
        	// codeName is dereferenced below, so each child must carry a non-null code name;
        	// separator and subtitle items come from FeatureItem.getFeatureItemSeparator.
        	String codeName = feature.getFeatureCodeName();
           	
        	// Check if this is a seperator or not
        	if (!codeName.equals("separator") &&  
        			!codeName.equals("subtitle")) {

        		// Ordinary feature: show the feature layout and hide the subtitle strip, undoing
        		// any state left by a recycled separator row.
        		myholder.featureLayout.setVisibility(View.VISIBLE);
        		myholder.subtitleLayout.setVisibility(View.GONE);
        		myholder.featTitle.setText(feature.getFeatureTitle());

            // hasCustomImage returns a Boolean that is auto-unboxed; without a custom image, the
            // item's resource id supplies the icon.
            if (!feature.hasCustomImage()) {
            		myholder.featIcon.setImageResource(feature.getRessourceImageId());
            } else {
            		myholder.featIcon.setImageBitmap(feature.getFeatureCustomImage());
            }

        		// A null description hides its view, so rows without one collapse.
        		if (feature.getFeatDescription() != null) {
        			myholder.featDescription.setText(feature.getFeatDescription());
        			myholder.featDescription.setVisibility(View.VISIBLE);
        		} else {
        			myholder.featDescription.setVisibility(View.GONE);
        		}
        		
        	} else { // this is a separation item
        		// Separator and subtitle rows share the subtitle layout: a subtitle shows its
        		// title text, while a plain separator shows only the strip.
        		myholder.featureLayout.setVisibility(View.GONE);
        		myholder.subtitleLayout.setVisibility(View.VISIBLE);
        		
        		if (codeName.equals("subtitle")) {
        			myholder.tvSubtitle.setText(feature.getFeatureTitle());
        			myholder.tvSubtitle.setVisibility(View.VISIBLE);
        		} else if (codeName.equals("separator")) {
        			myholder.tvSubtitle.setVisibility(View.GONE);        				
        		}
        	}
        	
        	// to hold the grouppostion of the feature 
        	// for further references/retrieving.
        	myholder.groupPosition = groupPosition; 
        	// These positions are what the click listener reports, so they must be refreshed on
        	// every bind of a recycled row.
        	myholder.childPosition = childPosition;
        }

        // One listener instance serves all child rows and tells them apart only through the holder
        // in the tag.
        convertView.setOnClickListener(myChildClickListener);

        return convertView;
    }
    
    final View.OnClickListener myChildClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {           
        	
        	// Rows built by getChildView carry a FeatureItemViewHolder tag set when the row was
        	// inflated.
        	FeatureItemViewHolder holder = (FeatureItemViewHolder)view.getTag();
            if(holder != null) {
                // CallBack to Notify Fragment or Activity if user touched a child 
                mListener.onChildFeatureClicked(holder.groupPosition, holder.childPosition);
            }
        }
    };

    public int getGradientBackGroudResourceId() {
			return gradientBackGroudResourceId;
	}

	/**
	 * Must be set before child rows are inflated for it to affect them.
	 */
	public void setGradientBackGroudResourceId(int gradientBackGroudResourceId) {
			this.gradientBackGroudResourceId = gradientBackGroudResourceId;
	}

	@Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Every child is selectable and every item is enabled, separators and subtitles included.
        return true;
    }

    @Override 
    public boolean areAllItemsEnabled() {
        return true;
    }
}
