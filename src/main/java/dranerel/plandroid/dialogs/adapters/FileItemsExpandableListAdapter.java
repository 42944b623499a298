/*
 * Feeds an expandable list with groups of FileItem children, drawing group headers from
 * list_exp_booksheader_ly and children from listrow_book. The constructor requires the Context to
 * implement OnChildInteractionsListener, keeps an inflater and decodes the icons into static
 * fields shared by all instances of this class. getChildView records each row's group and child
 * positions in its holder and attaches one shared click listener. That listener reads the
 * positions back from the tag and passes them to the Context. When there is only one group, its
 * header is replaced by an empty FrameLayout, so the children appear as a flat list.
 */
package dranerel.plandroid.dialogs.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.ExpandableFileItemsGroup;
import dranerel.plandroid.dialogs.FileItem;

public class FileItemsExpandableListAdapter extends BaseExpandableListAdapter {


    public LayoutInflater inflater;
    /**
     * The list is stored as given, not copied, so the counts and lookups below always read its
     * current contents.
     */
    private final ArrayList<ExpandableFileItemsGroup> groups;

    /**
     * These are static and shared across instances of this class; each construction decodes them
     * again and overwrites them.
     */
    private static Bitmap bookBitmap, pdfBookBitmap, fileBitmap, defaultFolderBitmap, externalFolderBitmap,disabledFolderBitmap;
    private static Bitmap epubBookBitmap;
    private static Bitmap bibleBitmap;

    // Creating an interface for your Activity to implement
    public interface OnChildInteractionsListener{
        /**
         * The positions are the same indices that getGroup and getChild take, as recorded in the
         * clicked row's holder.
         */
        public void onChildClicked(int groupPosition, int childPosition);
    }

    /**
     * Set once in the constructor to the Context itself.
     */
    OnChildInteractionsListener mListener;



    /**
     * The Context must implement OnChildInteractionsListener, otherwise construction fails with a
     * ClassCastException naming the Context.
     */
    public FileItemsExpandableListAdapter(Context context, ArrayList<ExpandableFileItemsGroup> groups) {

        // Dealing with Listener and Callback
        try {
            // Attempts to assign the activity to the listener if the activity implements the interface
            mListener = (OnChildInteractionsListener) context;
        } catch (ClassCastException e) {
            // in case the activity does not implement the required interface a meaningful exception is thrown
            throw new ClassCastException(context.toString() + " must implement OnChildInteractionsListener");
        }

        this.groups = groups;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Assigning the images to the FileItems' images
        bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);
        pdfBookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pdf_book_item);
        fileBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_item);
        defaultFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_default_item);
        externalFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_external_item);
        disabledFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_disabled_folder);
        epubBookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_epub_book);
        bibleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bible_item);
        bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);

        // Looks up the themed pressed background resource; the result is not used
        PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);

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
        // Every group and child reports id 0, and hasStableIds returns false, so the list does not
        // rely on ids to track rows across data changes.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ExpandableFileItemGroupViewHolder holder;

        // A single group gets an empty header
        if( getGroupCount() == 1){
            // A new bare FrameLayout is returned on each call. Its tag is null, so if it later
            // comes back as convertView, the instanceof check below rejects it and a real header
            // is inflated.
            return new FrameLayout(parent.getContext());
        } else {

            // The instanceof test also rejects recycled views that are not header rows, such as
            // the empty FrameLayout used for a single group.
            if (convertView == null || !(convertView.getTag() instanceof ExpandableFileItemGroupViewHolder)) {
                convertView = inflater.inflate(R.layout.list_exp_booksheader_ly, parent, false);

                holder = new ExpandableFileItemGroupViewHolder();
                holder.titleTvItem = (TextView) convertView.findViewById(R.id.lblExpandableListHeader);

                holder.imgItem = (ImageView) convertView.findViewById(R.id.groupImageView);
                holder.expandedIconItem = (ImageView) convertView.findViewById(R.id.groupIndicatorExpandedIcon);
                holder.collapseiconItem = (ImageView) convertView.findViewById(R.id.groupIndicatorCollapsedIcon);
                convertView.setTag(holder);
            } else {
                holder = (ExpandableFileItemGroupViewHolder) convertView.getTag();
            }

            final ExpandableFileItemsGroup item = (ExpandableFileItemsGroup) getGroup(groupPosition);
            if (item != null) {
                holder.titleTvItem.setText(item.getGroupLabel());
                // The chosen default is stored back into the group, so later calls take the cached
                // branch. For example, a "pdf" group with no image gets pdfBookBitmap on its first
                // bind and keeps it. A null or unknown type falls to bookBitmap, because
                // "epub".equals(null) is false.
                Bitmap itemImage = item.getGroupImage();
                if (itemImage != null) {
                    holder.imgItem.setImageBitmap(itemImage);
                } else {
                    if ("epub".equals(item.getGroupType())) {
                        item.setGroupImage(epubBookBitmap);
                        holder.imgItem.setImageBitmap(epubBookBitmap);
                    } else if ("pdf".equals(item.getGroupType())) {
                        item.setGroupImage(pdfBookBitmap);
                        holder.imgItem.setImageBitmap(pdfBookBitmap);
                    } else {
                        item.setGroupImage(bookBitmap);
                        holder.imgItem.setImageBitmap(bookBitmap);
                    }
                }
                // Exactly one of the two indicator views is visible at a time, and which one
                // depends on isExpanded.
                if (isExpanded) {
                    holder.collapseiconItem.setVisibility(View.VISIBLE);
                    holder.expandedIconItem.setVisibility(View.GONE);
                } else {
                    holder.expandedIconItem.setVisibility(View.VISIBLE);
                    holder.collapseiconItem.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    // Forwards clicks on child rows to the listener
    final View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the FileItemViewHolder set in getChildView, so the positions are those of
            // the row's most recent bind.
            FileItemViewHolder holder = (FileItemViewHolder) v.getTag();
            if(holder != null) {
                mListener.onChildClicked(holder.groupPosition, holder.childPosition);
            }
        }
    };


    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final FileItemViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_book, parent, false);
            holder = new FileItemViewHolder();
            holder.imgItem = (ImageView) convertView.findViewById(R.id.bookIconView);
            holder.titleTvItem = (TextView) convertView.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = (TextView) convertView.findViewById(R.id.bookDescriptionTextView);
            convertView.setTag(holder);
        } else {
            holder = (FileItemViewHolder) convertView.getTag();
        }

        final FileItem item = (FileItem) getChild(groupPosition, childPosition);
        if (item != null) {
            // Files are matched by case-sensitive name endings. Here both epub and pdf prefer the
            // item's custom image, while plax and plab always get fixed icons and everything else
            // gets the generic file icon.
            if(!item.isDirectory()) {
                if (item.getFileName().endsWith(".epub")) {
                    Bitmap itemImage = item.getFileCustomImage();
                    if (itemImage != null) {
                        holder.imgItem.setImageBitmap(itemImage);
                    } else {
                        holder.imgItem.setImageBitmap(epubBookBitmap);
                    }
                } else if (item.getFileName().endsWith(".plax")) {
                    holder.imgItem.setImageBitmap(bookBitmap);
                } else if (item.getFileName().endsWith(".plab")) {
                    holder.imgItem.setImageBitmap(bibleBitmap);
                } else if (item.getFileName().endsWith(".pdf")) {
                    Bitmap itemImage = item.getFileCustomImage();
                    if (itemImage != null) {
                        holder.imgItem.setImageBitmap(itemImage);
                    } else {
                        holder.imgItem.setImageBitmap(pdfBookBitmap);
                    }
                }  else {
                    holder.imgItem.setImageBitmap(fileBitmap);
                }
            } else{
                // As in the flat adapter, read-only takes precedence, so a read-only
                // document-interface folder shows the disabled icon.
                if(!item.isReadOnly()) {
                    if (item.isUsingDocumentInterface()) {
                        holder.imgItem.setImageBitmap(externalFolderBitmap);
                    } else {
                        holder.imgItem.setImageBitmap(defaultFolderBitmap);
                    }
                } else{
                    holder.imgItem.setImageBitmap(disabledFolderBitmap);
                }
            }
            holder.titleTvItem.setText(item.getFileTitle());
            // The description shows the file name here, whereas FileItemsAdapter shows the path.
            holder.descrTvItem.setText(item.getFileName());
            // Rows are recycled, so the positions must be rewritten on every bind, or a click
            // would report the row's earlier position.
            holder.groupPosition = groupPosition;
            holder.childPosition = childPosition;
        }
        // The same listener instance is set on every child row. It tells rows apart only by the
        // positions in their holder.
        convertView.setOnClickListener(myClickListener);

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // All children are reported as enabled and selectable, so every child row can receive
        // clicks.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the header views. The two indicator icons are toggled instead of swapping one image.
     */
    public static class ExpandableFileItemGroupViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        ImageView expandedIconItem;
        ImageView collapseiconItem;
    }

    /**
     * Besides the views, this carries the row's positions, which the shared click listener reads.
     */
    public static class FileItemViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
        int groupPosition;
        int childPosition;
    }

}
