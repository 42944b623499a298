/*
 * Expandable-list adapter that shows groups of release years, each year as a child row with a
 * volume icon, its year number and its file name. The owning fragment is cast to
 * OnChildInteractionsListener in the constructor, and shared click and long-click listeners report
 * taps back to it using the positions stored in each row's view holder. A long press switches
 * selection mode on and starts the fragment's action mode; the fragment then manages selectedYears
 * through the add, remove and clear methods and refreshes the list. Unlike the document adapter,
 * selection is one flat list of years across all groups, and groups without their own image show
 * no icon.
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
import dranerel.plandroid.features.pubs.pubselectors.ExpandablePlarYearsGroup;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;

public class ExpandablePlarYearsGroupAdapter extends BaseExpandableListAdapter {

    private final ArrayList<ExpandablePlarYearsGroup> groups;
    public LayoutInflater inflater;
    /**
     * One flat selection list for all groups; a year is shown as selected in any group holding an
     * equal PlarYear.
     */
    private ArrayList<PlarYear> selectedYears;
    OnChildInteractionsListener mListener;
    private boolean selectionModeEnabled;

    private static Drawable pressedDr;
    private static Drawable transpDr;
    /**
     * Static, like the two drawables above, so all instances share them and each constructor
     * replaces them.
     */
    private static Bitmap releasesVolumeBitmap;

    /**
     * Shared by every child row; the positions come from the view holder in the row's tag and are
     * passed on unchanged.
     */
    final View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final PlarYearItemViewHolder holder = (PlarYearItemViewHolder) view.getTag();
            if (holder != null) {
                mListener.onChildClicked(holder.groupPosition, holder.childPosition);
            }
        }
    };

    final View.OnLongClickListener myChildLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Set directly so any existing selection survives; action mode is requested before the
            // long-clicked child is reported, and returning true stops the short click from firing
            // too.
            selectionModeEnabled = true;
            mListener.startFragmentActivityActionMode();

            final PlarYearItemViewHolder holder = (PlarYearItemViewHolder) view.getTag();
            if (holder != null) {
                mListener.onChildLongClicked(holder.groupPosition, holder.childPosition);
            }
            return true;
        }
    };

    public boolean isSelectionModeEnabled() {
        return selectionModeEnabled;
    }

    /**
     * Turning the mode off clears the selected years first; turning it on leaves them as they are.
     */
    public void setSelectionModeEnabled(boolean isSelectionModeEnabled) {
        if (!isSelectionModeEnabled) {
            clearSelectedPlarYears();
        }

        this.selectionModeEnabled = isSelectionModeEnabled;
    }

    public interface OnChildInteractionsListener {
        void onChildClicked(int groupPosition, int childPosition);

        void onChildLongClicked(int groupPosition, int childPosition);

        void startFragmentActivityActionMode();
    }

    public static class ExpandableYearsGroupViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        ImageView expandedIconItem, collapseiconItem;
    }

    public static class PlarYearItemViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
        int groupPosition;
        int childPosition;
    }

    /**
     * Casts the fragment to the listener, keeps the group list as the same reference, and loads
     * the inflater, backgrounds and volume icon that the row views reuse.
     */
    public ExpandablePlarYearsGroupAdapter(
            Fragment fragment, Context context, ArrayList<ExpandablePlarYearsGroup> pubGroups) {
        try {
            // The fragment must implement this adapter's own nested interface; otherwise the
            // ClassCastException is rethrown with the fragment's name in the message.
            mListener = (OnChildInteractionsListener) fragment;
        } catch (final ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnChildInteractionsListener");
        }

        this.groups = pubGroups;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int savedResId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(savedResId);
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
        releasesVolumeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mag_volume);
        selectedYears = new ArrayList<>();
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

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0, consistent with hasStableIds returning false.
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
            // With exactly one group the header is replaced by an empty FrameLayout, so the years
            // appear as a flat list.
            return new FrameLayout(parent.getContext());
        }

        ExpandableYearsGroupViewHolder holder;
        if (groupRowView == null) {
            groupRowView = inflater.inflate(R.layout.list_exp_booksheader_ly, parent, false);
            holder = new ExpandableYearsGroupViewHolder();
            holder.titleTvItem = groupRowView.findViewById(R.id.lblExpandableListHeader);
            holder.imgItem = groupRowView.findViewById(R.id.groupImageView);
            holder.expandedIconItem = groupRowView.findViewById(R.id.groupIndicatorExpandedIcon);
            holder.collapseiconItem = groupRowView.findViewById(R.id.groupIndicatorCollapsedIcon);
            groupRowView.setTag(holder);
        } else {
            holder = (ExpandableYearsGroupViewHolder) groupRowView.getTag();
        }

        ExpandablePlarYearsGroup item = (ExpandablePlarYearsGroup) getGroup(groupPosition);
        if (item != null) {
            holder.titleTvItem.setText(item.getGroupLabel());

            // There is no fallback icon here. The image view is cleared when the group has no
            // image of its own.
            Bitmap groupImage = item.getGroupImage();
            if (groupImage != null) {
                holder.imgItem.setImageBitmap(groupImage);
            } else {
                holder.imgItem.setImageDrawable(null);
            }

            // Exactly one indicator is visible, chosen by the expanded state passed in.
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

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View childRowView = convertView;
        PlarYearItemViewHolder holder;
        if (childRowView == null) {
            childRowView = inflater.inflate(R.layout.listrow_book, parent, false);
            holder = new PlarYearItemViewHolder();
            holder.imgItem = childRowView.findViewById(R.id.bookIconView);
            holder.titleTvItem = childRowView.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = childRowView.findViewById(R.id.bookDescriptionTextView);
            childRowView.setTag(holder);
        } else
            holder = (PlarYearItemViewHolder) childRowView.getTag();

        PlarYear item = (PlarYear) getChild(groupPosition, childPosition);
        if (item != null) {

            // selected items, so change thier background
            if (selectedYears.indexOf(item) >= 0) {
                // Membership is checked with indexOf, so it depends on PlarYear equality;
                // setBackground is used from Jelly Bean on, setBackgroundDrawable before.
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

            // Every year row shows the same volume icon.
            holder.imgItem.setImageBitmap(releasesVolumeBitmap);

            String releaseYearTitle;
            // The title is just the year number; for example, a release year of 2010 gives the
            // title "2010".
            releaseYearTitle = String.valueOf(item.getIntReleaseYear());

            holder.titleTvItem.setText(releaseYearTitle);
            holder.descrTvItem.setText(item.getFileName());
            // save childPosition and groupPosition (to be used later
            // when performing an action on this child item)
            holder.groupPosition = groupPosition;
            // Stored so the shared listeners can pass these positions back to the fragment.
            holder.childPosition = childPosition;
        }

        // Reattached on each bind so recycled and new rows share the same handlers.
        childRowView.setOnLongClickListener(myChildLongClickListener);
        childRowView.setOnClickListener(myClickListener);
        return childRowView;
    }

    /**
     * Returns the live list, not a copy; changes by the caller change which rows are highlighted.
     */
    public ArrayList<PlarYear> getSelectedPlarYears() {
        return selectedYears;
    }

    public void clearSelectedPlarYears() {
        selectedYears.clear();
    }

    /**
     * No duplicate check is made, so adding an equal year twice stores it twice.
     */
    public void addToSelectedPlarYears(PlarYear year) {
        selectedYears.add(year);
    }

    /**
     * Removes only the first equal year.
     */
    public void removeFromSelectedPlarYears(PlarYear year) {
        selectedYears.remove(year);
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
