/*
 * Expandable-list adapter that shows groups of documents as header rows with child rows for each
 * document, and keeps a per-group record of which documents are selected. The owning fragment is
 * cast to OnChildInteractionsListener in the constructor, and shared click and long-click
 * listeners report taps back to it using the group and child positions stored in each row's view
 * holder. A long press switches selection mode on and asks the fragment to start its action mode;
 * the fragment is then expected to call addToSelectedDocs or removeFromSelectedDocs and refresh
 * the list. getChildView reads the same selection record to paint a selected row with the theme's
 * pressed background, and turning selection mode off clears every group's selected documents.
 */
package dranerel.plandroid.features.pubs.pubselectors.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.ExpandableDocumentGroup;

public class DocumentsExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The group list passed to the constructor is kept as the same reference, so group positions
     * used by every method index straight into it.
     */
    private final ArrayList<ExpandableDocumentGroup> groups;
    public LayoutInflater inflater;
    /**
     * Parallel selection record: one ExpandableDocumentGroup per entry in groups, whose children
     * are the selected documents of the group at the same index.
     */
    private ArrayList<ExpandableDocumentGroup> selectedItems;
    /**
     * Receives child clicks, long clicks and the request to start action mode; set once in the
     * constructor from the fragment.
     */
    OnChildInteractionsListener mListener;
    private boolean selectionModeEnabled;
    /**
     * These bitmaps are static, so every instance shares them, and each constructor decodes and
     * replaces the whole set.
     */
    private static Bitmap bookBitmap;
    private static Bitmap epubBookBitmap;
    private static Bitmap pdfBookBitmap;
    private static Bitmap bookletBitmap;
    private static Bitmap tractBitmap;
    private static Bitmap brochureBitmap;
    private static Bitmap externalDirBitmap;
    private static Bitmap mp3BookBitmap;

    /**
     * The pressed and transparent backgrounds are also static and reassigned by each constructor;
     * getChildView applies them to show selected and unselected rows.
     */
    private static Drawable pressedDr;
    private static Drawable transpDr;

    /**
     * The fragment passed to the constructor must implement this interface or construction fails.
     */
    public interface OnChildInteractionsListener {
        void onChildClicked(int groupPosition, int childPosition);

        void onChildLongClicked(int groupPosition, int childPosition);

        void startFragmentActivityActionMode();
    }

    public static class ExpandableDocGroupViewHolder {
        TextView titleTvItem;
        ImageView imgItem;
        ImageView expandedIconItem, collapseiconItem;
    }

    /**
     * groupPosition and childPosition are written at bind time so the shared click listeners can
     * recover which child a tapped row belongs to from the view tag.
     */
    public static class DocumentItemViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
        int groupPosition;
        int childPosition;
    }

    public boolean isSelectionModeEnabled() {
        return selectionModeEnabled;
    }

    /**
     * Turning the mode off clears every group's selected documents first, while turning it on
     * keeps any selection already present.
     */
    public void setSelectionModeEnabled(boolean isSelectionModeEnabled) {
        if (!isSelectionModeEnabled) {
            clearSelectedDocs();
        }

        this.selectionModeEnabled = isSelectionModeEnabled;
    }

    /**
     * Builds the empty selection record, keeps the group list, gets the layout inflater and
     * decodes the icon bitmaps and background drawables that getGroupView and getChildView reuse.
     */
    public DocumentsExpandableListAdapter(
            Fragment fragment, Context context, ArrayList<ExpandableDocumentGroup> pubGroups) {
        try {
            // The fragment itself acts as the listener; a fragment that does not implement the
            // interface gets a ClassCastException whose message names the fragment.
            mListener = (OnChildInteractionsListener) fragment;
        } catch (final ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnChildInteractionsListener");
        }

        //create selected items array list to keep track of selected childs
        selectedItems = new ArrayList<>();
        // Seeds one empty selection group per document group, each built from its index as a
        // string, so selectedItems.get(groupPosition) lines up with groups; for example, three
        // groups give selection groups built from "0", "1" and "2". A null or empty list leaves
        // the selection record empty.
        if (pubGroups != null && pubGroups.size() > 0) {
            for (int i = 0; i < pubGroups.size(); i++) {
                selectedItems.add(new ExpandableDocumentGroup(String.valueOf(i)));
            }
        }

        this.groups = pubGroups;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);
        epubBookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_epub_book);
        pdfBookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pdf_book);
        bookletBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_booklet_item);
        brochureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_brochure_item);
        tractBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tract_item);
        externalDirBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_external_item);
        mp3BookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_mp3);

        // The pressed background is resolved through a theme attribute, so the colour follows the
        // current theme rather than a fixed drawable.
        int savedResId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(savedResId);
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getChildren().get(childPosition);
    }

    /**
     * Group and child ids are all 0, matching hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupRowView = convertView;

        // if there is only one group hide the group view
        if (this.getGroupCount() == 1) {
            // The list is shown flat when there is only one group: an empty FrameLayout stands in
            // for the header and the recycled view is not used.
            return new FrameLayout(parent.getContext());
        }

        ExpandableDocGroupViewHolder holder;
        if (groupRowView == null) {
            groupRowView = inflater.inflate(R.layout.list_exp_booksheader_ly, parent, false);
            holder = new ExpandableDocGroupViewHolder();
            holder.titleTvItem = groupRowView.findViewById(R.id.lblExpandableListHeader);
            holder.imgItem = groupRowView.findViewById(R.id.groupImageView);
            holder.expandedIconItem = groupRowView.findViewById(R.id.groupIndicatorExpandedIcon);
            holder.collapseiconItem = groupRowView.findViewById(R.id.groupIndicatorCollapsedIcon);
            groupRowView.setTag(holder);
        } else {
            holder = (ExpandableDocGroupViewHolder) groupRowView.getTag();
        }

        ExpandableDocumentGroup item = (ExpandableDocumentGroup) getGroup(groupPosition);
        if (item != null) {
            holder.titleTvItem.setText(item.getGroupLabel());

            // A group with no image gets a fallback chosen by its type ("epub", "pdf" or anything
            // else for the plain book icon), and the fallback is stored back on the group so later
            // binds take the first branch.
            Bitmap groupImage = item.getGroupImage();
            if (groupImage != null) {
                holder.imgItem.setImageBitmap(groupImage);
            } else {
                // check if book type is epub or pdf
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

            // Only one of the two indicator icons is visible at a time, chosen by the current
            // expanded state.
            if (isExpanded) {
                //show collapse icon
                holder.collapseiconItem.setVisibility(View.VISIBLE);
                holder.expandedIconItem.setVisibility(View.GONE);
            } else {
                //show expanded icon
                holder.expandedIconItem.setVisibility(View.VISIBLE);
                holder.collapseiconItem.setVisibility(View.GONE);
            }
        }

        return groupRowView;
    }

    /**
     * A single listener is shared by all child rows; it reads the row's view holder from the tag
     * to find the positions, and does nothing if the tag is missing.
     */
    final View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final DocumentItemViewHolder holder = (DocumentItemViewHolder) view.getTag();
            if (holder != null) {
                mListener.onChildClicked(holder.groupPosition, holder.childPosition);
            }
        }
    };

    /**
     * Shared long-click listener for all child rows that starts selection on a long press.
     */
    final View.OnLongClickListener myChildLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The field is set directly rather than through setSelectionModeEnabled, so an
            // existing selection is not cleared; action mode is started before the long-clicked
            // child is reported.
            selectionModeEnabled = true;
            mListener.startFragmentActivityActionMode();

            final DocumentItemViewHolder holder = (DocumentItemViewHolder) view.getTag();
            if (holder != null) {
                mListener.onChildLongClicked(holder.groupPosition, holder.childPosition);
            }
            // Returning true consumes the long press, so the short-click listener does not also
            // fire for it.
            return true;
        }
    };

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View childRowView = convertView;
        DocumentItemViewHolder holder;
        if (childRowView == null) {
            childRowView = inflater.inflate(R.layout.listrow_book, parent, false);
            holder = new DocumentItemViewHolder();
            holder.imgItem = childRowView.findViewById(R.id.bookIconView);
            holder.titleTvItem = childRowView.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = childRowView.findViewById(R.id.bookDescriptionTextView);
            childRowView.setTag(holder);
        } else
            holder = (DocumentItemViewHolder) childRowView.getTag();

        Document item = (Document) getChild(groupPosition, childPosition);
        if (item != null) {

            // selected items, so change thier background
            if (selectedItems.get(groupPosition).getChildren().indexOf(item) >= 0) {
                // setBackground exists only from Jelly Bean on; older releases use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    childRowView.setBackground(pressedDr);
                } else {
                    childRowView.setBackgroundDrawable(pressedDr);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    childRowView.setBackground(transpDr);
                } else {
                    childRowView.setBackgroundDrawable(transpDr);
                }
            }

            // check to see whether this is directory or file, so set the approriate icon
            if (!item.isDirectory()) {
                // check filetype so we present different icons
                if ("epub".equals(item.getFileType())) {
                    // For epub and pdf files the document's own cover image is preferred; without
                    // one, epub falls back to the plain book icon and pdf to the pdf icon.
                    Bitmap coverImage = item.getCoverImage();
                    if (coverImage != null) {
                        // set cover image
                        holder.imgItem.setImageBitmap(coverImage);
                    } else {
                        // set book simple icon
                        holder.imgItem.setImageBitmap(bookBitmap);
                    }
                } else if ("plax".equals(item.getFileType())) {
                    // Publication files ("plax") choose their icon by publication type; for
                    // example, type "booklet" shows the booklet icon and an unknown type shows the
                    // plain book icon.
                    if ("tracts".equals(item.getPlaxPubType())) {
                        // set tract icon
                        holder.imgItem.setImageBitmap(tractBitmap);
                    } else if ("brochures".equals(item.getPlaxPubType())) {
                        // set brochure icon
                        holder.imgItem.setImageBitmap(brochureBitmap);
                    } else if ("booklet".equals(item.getPlaxPubType())) {
                        // set booklet icon
                        holder.imgItem.setImageBitmap(bookletBitmap);
                    } else {
                        // set book simple icon
                        holder.imgItem.setImageBitmap(bookBitmap);
                    }
                } else if ("pdf".equals(item.getFileType())) {
                    Bitmap coverImage = item.getCoverImage();
                    if (coverImage != null) {
                        // set cover image
                        holder.imgItem.setImageBitmap(coverImage);
                    } else {
                        // set pdf book icon
                        holder.imgItem.setImageBitmap(pdfBookBitmap);
                    }
                } else if ("mp3".equals(item.getFileType())) {
                    // set audio book icon
                    holder.imgItem.setImageBitmap(mp3BookBitmap);
                } else if ("m4b".equals(item.getFileType())) {
                    // set audio book icon
                    holder.imgItem.setImageBitmap(mp3BookBitmap);
                } else {
                    // set book simple icon
                    holder.imgItem.setImageBitmap(bookBitmap);
                }
            } else {
                // Directories always show the folder icon whatever their file type.
                holder.imgItem.setImageBitmap(externalDirBitmap);
            }
            holder.titleTvItem.setText(item.getBookTitle());
            holder.descrTvItem.setText(item.getBookShortFileName());
            // save childPosition and groupPosition (to be used later
            // when performing an action on this child item)
            holder.groupPosition = groupPosition;
            holder.childPosition = childPosition;
        }

        // The listeners are reattached on every bind, so recycled rows and newly inflated rows
        // behave alike.
        childRowView.setOnLongClickListener(myChildLongClickListener);
        childRowView.setOnClickListener(myClickListener);
        return childRowView;
    }

    /**
     * Returns the live selection record, not a copy, so changes made by the caller affect the
     * highlighted rows.
     */
    public ArrayList<ExpandableDocumentGroup> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Only the selected documents are removed; the selection groups stay, so indexes keep matching
     * groups.
     */
    public void clearSelectedDocs() {
        for (ExpandableDocumentGroup expdGroup : selectedItems) {
            expdGroup.getChildren().clear();
        }
    }

    /**
     * selectedGroupIndex must be a valid group position; nothing stops the same document being
     * added twice.
     */
    public void addToSelectedDocs(int selectedGroupIndex, Document document) {
        selectedItems.get(selectedGroupIndex).getChildren().add(document);
    }

    /**
     * Removes only the first document equal to the given one.
     */
    public void removeFromSelectedDocs(int selectedGroupIndex, Document document) {
        selectedItems.get(selectedGroupIndex).getChildren().remove(document);
    }

    /**
     * Uses the same indexOf test as getChildView, so it agrees with what the row shows as
     * selected.
     */
    public boolean getIsAlreadySelected(int groupPosition, Document document) {
        return selectedItems.get(groupPosition).getChildren().indexOf(document) >= 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
