/*
 * Lists BibleFileInfo entries as rows with an icon, a title and the short file name, and tracks a
 * multi-row selection in selectedBibles. Both constructors go through init, which loads the shared
 * icon bitmaps and drawables and starts an empty selection. getView highlights a row when its item
 * is found in the selection. For epub entries it tries the epub's own cover before falling back to
 * a generic icon. setData replaces the whole list of entries at once.
 */
package dranerel.plandroid.features.bible.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

// This is the derived Adapter class for a list of bibles.
public class BibleFilesInfoAdapter extends ArrayAdapter<BibleFileInfo> {

    /**
     * Static icons, decoded again on each init call, so the most recent adapter's bitmaps are the
     * ones every instance shows.
     */
    private static Bitmap oldBibleBitmap;
    private static Bitmap newBibleBitmap;
    /**
     * Rows to highlight; kept apart from the displayed list, so an entry stays selected across
     * setData calls when an equal entry is shown again.
     */
    private ArrayList<BibleFileInfo> selectedBibles;
    private static Drawable pressedDr;
    private static Drawable transpDr;

    public static class BibleFileInfoItemViewHolder{
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
    }

    public BibleFilesInfoAdapter(Context context, int resource, List<BibleFileInfo> biblesList){
        super (context, resource, biblesList);
        init(context);
    }

    public BibleFilesInfoAdapter(Context context, int resource){
        super (context, resource);
        init (context);
    }

    /**
     * Calling init again on a live adapter also drops the current selection, because it replaces
     * the list with a new empty one.
     */
    public void init(Context context){
        oldBibleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bible_item);
        newBibleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_new_nwt_bible);

        // getThemedResId turns the theme attribute into a resource id, which is then loaded as the
        // highlighted-row background.
        int resId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(resId);
        transpDr = context.getResources().getDrawable(android.R.color.transparent);

        selectedBibles = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        BibleFileInfo p;

        // Establish view holder for use in ListView processing
        BibleFileInfoItemViewHolder bookItemHolder;
        // With no recycled row, a row is inflated and its icon and two text views are cached in a
        // holder stored as the tag; recycled rows take the holder back from the tag.
        if (convertView == null) {
            LayoutInflater ltInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = ltInflater.inflate(R.layout.listrow_book, parent, false);

            // Cache the views in the layout for later use
            bookItemHolder = new BibleFileInfoItemViewHolder();
            bookItemHolder.imgItem = (ImageView)v.findViewById(R.id.bookIconView);
            bookItemHolder.titleTvItem = (TextView)v.findViewById(R.id.bookTitleTextView);
            bookItemHolder.descrTvItem = (TextView)v.findViewById(R.id.bookDescriptionTextView);
            v.setTag(bookItemHolder);
        }
        else{
            bookItemHolder = (BibleFileInfoItemViewHolder) v.getTag();
        }

        // Populate the view components for this item
        p = getItem(position);
        if (p != null) {

            // indexOf compares with equals, so a row is highlighted when any selected entry equals
            // its item, not only when it is the same instance.
            int selPos =selectedBibles.indexOf(p);
            if (selPos >= 0)
            {
                // Both branches set a background because a recycled row may still show the
                // highlight of the row it held before.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    v.setBackground(pressedDr);
                }
                else{
                    v.setBackgroundDrawable(pressedDr);
                }
            }
            else{
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    v.setBackground(transpDr);
                }
                else{
                    v.setBackgroundDrawable(transpDr);
                }
            }

            // Epub files try their cover first. Non-epub files, and epubs whose cover comes back
            // null, get a generic icon: the newer one when the short file name contains "nwt", the
            // older one otherwise.
            if (p.isEpub())
            {
                // reading epub cover
                Bitmap coverBitmap = LoadHelper.loadEpubCover(new File(p.getBibleFilePath()), getContext());
                if (coverBitmap != null) {
                    bookItemHolder.imgItem.setImageBitmap(coverBitmap);
                }
                else {
                    // No cover, so use a generic icon
                    if (p.getBibleShortFileName().contains("nwt"))
                        bookItemHolder.imgItem.setImageBitmap(newBibleBitmap);
                    else
                        bookItemHolder.imgItem.setImageBitmap(oldBibleBitmap);
                }
            }
            else {
                // No cover, so use a generic icon
                if (p.getBibleShortFileName().contains("nwt"))
                    bookItemHolder.imgItem.setImageBitmap(newBibleBitmap);
                else
                    bookItemHolder.imgItem.setImageBitmap(oldBibleBitmap);
            }
            // A null item skips all of this, so a recycled row keeps its previous icon, texts and
            // background.
            bookItemHolder.titleTvItem.setText(p.getBibleTitle());
            bookItemHolder.descrTvItem.setText(p.getBibleShortFileName());
        }

        return v;
    }

    // Selection Getter/Setters ------------------------------------------------------------------
    public ArrayList<BibleFileInfo> getSelectedBibles(){ return selectedBibles;}
    /**
     * Changing the selection does not notify the list, so callers must refresh it before the
     * highlight changes; adding does not check for an entry already present.
     */
    public void clearSelectedBibles(){ selectedBibles.clear();}
    public void addToSelectedBibles(BibleFileInfo newSelBibleInfo) { selectedBibles.add(newSelBibleInfo); }

    /**
     * The old entries are always removed; with a null argument the list is left empty and
     * notifyDataSetChanged is not called here.
     */
    public void setData(ArrayList<BibleFileInfo> newPlaBiblesList) {
        clear();
        if (newPlaBiblesList != null) {
            addAll(newPlaBiblesList);
            notifyDataSetChanged();
        }
    }
}
