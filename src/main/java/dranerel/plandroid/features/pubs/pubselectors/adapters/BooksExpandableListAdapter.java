/*
 * Supplies an expandable list of book groups whose children are Book rows, and keeps a parallel
 * per-group selection used to highlight rows. The constructor requires the fragment to implement
 * OnChildInteractionsListener and builds one empty selection group per data group, so selection
 * index i always pairs with data group i. getChildView picks a row background from that selection
 * and an icon from the book's type, records the row's positions in its view holder, and attaches
 * shared listeners that report those positions to the fragment. A long click switches selection
 * mode on before the fragment is told which child was pressed; switching the mode off empties
 * every selection group.
 */
package dranerel.plandroid.features.pubs.pubselectors.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableBookGroup;

public class BooksExpandableListAdapter extends BaseExpandableListAdapter {
 
    private final ArrayList<ExpandableBookGroup> groups;
    /**
     * One entry per data group, built in the constructor; each entry's children list holds the
     * selected books of the matching group. Lookups use indexOf and remove, so matching follows
     * Book.equals.
     */
    private ArrayList<ExpandableBookGroup> selectedItems;
    /**
     * These icons are static and shared by every instance; each constructor call decodes them
     * again and reassigns them.
     */
    private static Bitmap bookBitmap;
    private static Bitmap epubBookBitmap;
    private static Bitmap pdfBookBitmap;
    private static Bitmap bookletBitmap;
	private static Bitmap brochureBitmap;
	private static Bitmap tractBitmap;
	private static Bitmap defaultDirBitmap;
	private static Bitmap mp3BookBitmap;
	private static Bitmap zipBitmap;
	
    public LayoutInflater inflater;
    /**
     * Row backgrounds for selected (pressedDr) and unselected (transpDr) children, also static and
     * reassigned per construction.
     */
    private static Drawable pressedDr;
    private static Drawable transpDr;
    
    /**
     * Set true by a long click on a child or through the setter; read by callers through
     * isSelectionModeEnabled.
     */
    private boolean selectionModeEnabled;

    public interface OnChildInteractionsListener {
        void onChildClicked(int groupPosition, int childPosition);

        void onChildLongClicked(int groupPosition, int childPosition);
        
        void startFragmentActivityActionMode();
    }

    OnChildInteractionsListener mListener;
    
    /**
     * Throws ClassCastException with a message if fragmet does not implement
     * OnChildInteractionsListener. The groups list is kept as given, and all later positions index
     * into it.
     */
    public BooksExpandableListAdapter(Fragment fragmet, Context activity, ArrayList<ExpandableBookGroup> groups) {
    	try {
            this.mListener = (OnChildInteractionsListener) fragmet;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragmet.toString() + " must implement OnChildInteractionsListener");
        }
    	// The selection list is sized only here, so its indexes match groups as they were at
    	// construction; a null or empty groups list leaves it empty. Each selection group is
    	// labelled with its index, for example "0" and "1" for two groups.
    	this.selectedItems = new ArrayList<ExpandableBookGroup>();
        if(groups != null && groups.size() >0){
        	for(int i=0; i < groups.size(); i++) {
        		this.selectedItems.add(new ExpandableBookGroup(String.valueOf(i)));
    		}
        }
        this.groups = groups;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bookBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_book_item);
        epubBookBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_epub_book);
        pdfBookBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_pdf_book);
        bookletBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_booklet_item);
 		brochureBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_brochure_item);
 		tractBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_tract_item);
 		defaultDirBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_folder_default_item);
 		mp3BookBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_launcher_mp3);
 		zipBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.ic_launcher_zipfiles);
 		
        // The pressed background comes from the activity theme's my_item_pressed_bg attribute,
        // resolved to a resource id before loading the drawable.
        int resId = PlandroidApp.getThemedResId(activity.getTheme(), R.attr.my_item_pressed_bg);
    	pressedDr = activity.getResources().getDrawable(resId);
    	transpDr = activity.getResources().getDrawable(android.R.color.transparent);
    }
    
    public boolean isSelectionModeEnabled(){
    	return this.selectionModeEnabled;
    }
    
    /**
     * Turning the mode off clears every selection group first; turning it on keeps any selection
     * already made.
     */
    public void setSelectionModeEnabled(boolean selectionModeEnabled){
    	if(!selectionModeEnabled){
    		clearSelectedBooks();
    	}
    	this.selectionModeEnabled = selectionModeEnabled;
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.groups.get(groupPosition).getChildren().get(childPosititon);
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }
 
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        
    	BookItemViewHolder holder;
        // A new row is inflated only when there is no view to reuse; its child views are found
        // once and kept in a holder stored as the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_book, parent, false);
            holder = new BookItemViewHolder();
            holder.imgItem =(ImageView)convertView.findViewById(R.id.bookIconView);
            holder.titleTvItem = (TextView) convertView.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = (TextView) convertView.findViewById(R.id.bookDescriptionTextView);
            convertView.setTag(holder);

        } else {
            holder = (BookItemViewHolder) convertView.getTag();
        }
        
        final Book book = (Book) getChild(groupPosition, childPosition);
        if(book != null){
        	// A book is selected when an equal book sits in the selection group at the same group
        	// position.
        	if(selectedItems.get(groupPosition).getChildren().indexOf(book) >=0){
        		// setBackground needs API 16 (Jelly Bean); older versions use
        		// setBackgroundDrawable instead.
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
        			convertView.setBackground(pressedDr);
        		}else{
        			convertView.setBackgroundDrawable(pressedDr);
        		}
        	}else{
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
        			convertView.setBackground(transpDr);
        		}else{
        			convertView.setBackgroundDrawable(transpDr);
        		}
        	}
        	// Folders get the folder icon; files get an icon by type. epub and pdf show their
        	// cover when present, otherwise the book or pdf icon; a plax file uses its pub type,
        	// e.g. "Brochures" gives the brochure icon; mp3 and m4b share one icon; any other type
        	// gets the book icon.
        	if(!book.isDirectory()){
	        	if("epub".equals(book.getFileType())){
	        		Bitmap image = book.getCoverImage();
	        		if(image != null){
	        			holder.imgItem.setImageBitmap(image);
	        		} else {
	        			holder.imgItem.setImageBitmap(bookBitmap);
	        		}
	        	} else if("plax".equals(book.getFileType())) {
	        		if("Tracts".equals(book.getPlaxPubType())){
	        			holder.imgItem.setImageBitmap(tractBitmap);
	        		} else if("Brochures".equals(book.getPlaxPubType())) {
	        			holder.imgItem.setImageBitmap(brochureBitmap);
	        		} else if("Booklet".equals(book.getPlaxPubType())) {
	        			holder.imgItem.setImageBitmap(bookletBitmap);
	        		} else {
	        			holder.imgItem.setImageBitmap(bookBitmap);
	        		}
	        	} else if("pdf".equals(book.getFileType())){
	        		Bitmap image = book.getCoverImage();
	        		if(image != null){
	        			holder.imgItem.setImageBitmap(image);
	        		} else {
	        			holder.imgItem.setImageBitmap(pdfBookBitmap);
	        		}
	        	}  else if("mp3".equals(book.getFileType())){
	        			holder.imgItem.setImageBitmap(mp3BookBitmap);
	        	}  else if("m4b".equals(book.getFileType())){
        			holder.imgItem.setImageBitmap(mp3BookBitmap);
	        	} else if("zip".equals(book.getFileType())) {
	        			holder.imgItem.setImageBitmap(zipBitmap);
	        	}  else {
	        		holder.imgItem.setImageBitmap(bookBitmap);
	        	} 
        	} else {
        		holder.imgItem.setImageBitmap(defaultDirBitmap);
        	}
        	String bookLabel = book.getBookTitle();
        	String descriptionVal = book.getBookCode();
    		holder.titleTvItem.setText(bookLabel);
    		holder.descrTvItem.setText(descriptionVal);
    		// The shared listeners read these positions from the tag, since one listener object
    		// serves every row.
    		holder.groupPosition = groupPosition;
    		holder.childPosition = childPosition;
        }
        convertView.setOnLongClickListener(myChildLongClickListener);
        convertView.setOnClickListener(myClickListener);
        return convertView;
    }
    
    /**
     * Forwards the tapped row's group and child positions to the fragment; a view without a holder
     * tag is ignored.
     */
    final View.OnClickListener myClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	BookItemViewHolder holder = (BookItemViewHolder) view.getTag();
        	if(holder != null){
        		mListener.onChildClicked(holder.groupPosition, holder.childPosition);
            }
        };
    };
    
    /**
     * Order matters: selection mode is enabled and the action mode started before the child is
     * reported. Returning true consumes the event, so no normal click follows.
     */
    final View.OnLongClickListener myChildLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
        	selectionModeEnabled = true;
        	mListener.startFragmentActivityActionMode();
        	BookItemViewHolder holder = (BookItemViewHolder) view.getTag();
        	if(holder != null){
        		mListener.onChildLongClicked(holder.groupPosition, holder.childPosition);
        	}
            return true;
        }

    };
 
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getChildren().size();
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }
 
    @Override
    public int getGroupCount() {
        return this.groups.size();
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
    	// A single group is shown without a header
    	if(getGroupCount() == 1){
    		// A fresh empty FrameLayout is returned each time in this case, and convertView is not
    		// reused.
    		return new FrameLayout(parent.getContext());
    	}
    	ExpandableBookGroupViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_exp_booksheader_ly, parent, false);
            holder = new ExpandableBookGroupViewHolder();
            holder.titleTvItem = (TextView) convertView.findViewById(R.id.lblExpandableListHeader);
            holder.imgItem =(ImageView)convertView.findViewById(R.id.groupImageView);
            holder.expandedIconItem =(ImageView)convertView.findViewById(R.id.groupIndicatorExpandedIcon);
            holder.collapseiconItem =(ImageView)convertView.findViewById(R.id.groupIndicatorCollapsedIcon);
            convertView.setTag(holder);
        } else {
            holder = (ExpandableBookGroupViewHolder) convertView.getTag();
        }
        
        ExpandableBookGroup group = (ExpandableBookGroup) getGroup(groupPosition);
        
        if(group!= null){
	        String titleLabel = group.getGroupLabel();
	        	
			holder.titleTvItem.setText(titleLabel);
			
			// A group without an image gets one chosen by group type (epub, pdf, else book), and
			// it is stored on the group so later binds take the first branch.
			Bitmap image = group.getGroupImage();
			
			if(image != null){
				holder.imgItem.setImageBitmap(image);
	    	} else {
	    		if("epub".equals(group.getGroupType())){
					group.setGroupImage(epubBookBitmap);
					holder.imgItem.setImageBitmap(epubBookBitmap);
		    	} else if("pdf".equals(group.getGroupType())){
					group.setGroupImage(pdfBookBitmap);
					holder.imgItem.setImageBitmap(pdfBookBitmap);
		    	} else {
		    		group.setGroupImage(bookBitmap);
					holder.imgItem.setImageBitmap(bookBitmap);
		    	}
	    	}
			// When expanded, the collapseiconItem view is shown and expandedIconItem hidden; the
			// reverse when collapsed.
			if(isExpanded){
				holder.collapseiconItem.setVisibility(View.VISIBLE);
				holder.expandedIconItem.setVisibility(View.GONE);
			}else{
				holder.expandedIconItem.setVisibility(View.VISIBLE);
				holder.collapseiconItem.setVisibility(View.GONE);
			}
        }
        
        return convertView;
    }
    
    /**
     * Returns the adapter's own list, so changes made by the caller alter which rows are
     * highlighted.
     */
    public ArrayList<ExpandableBookGroup> getSelectedBooks(){
    	return selectedItems;
    }
    
    /**
     * Only the children are removed; the per-group entries stay so indexes remain aligned. No
     * redraw is requested here.
     */
    public void clearSelectedBooks(){
    	for(ExpandableBookGroup group : selectedItems){
    		group.getChildren().clear();
    	}
    }
    
    /**
     * No duplicate check is made; getIsAlreadySelected lets callers test first. groupPos must be
     * within the selection list.
     */
    public void addToSelectedBooks(int groupPos, Book item){
    	selectedItems.get(groupPos).getChildren().add(item);
    }
    
    public boolean getIsAlreadySelected(int groupPos, Book item){
    	return selectedItems.get(groupPos).getChildren().indexOf(item) >=0;
    }
    
    /**
     * Removes the first book equal to item, if any.
     */
    public void removeFromSelectedBooks(int groupPos, Book item){
    	selectedItems.get(groupPos).getChildren().remove(item);
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    @Override
	public boolean areAllItemsEnabled()
    {
      return true;
    }
    
    /**
     * Holds the row's views plus the group and child positions that the click listeners report.
     */
    public static class BookItemViewHolder {
    	int groupPosition;
    	int childPosition;
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
    }
    
    public static class ExpandableBookGroupViewHolder {
        ImageView imgItem;
        ImageView expandedIconItem;
        ImageView collapseiconItem;
        TextView titleTvItem;
    }
}
