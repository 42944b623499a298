/*
 * Adapts a list of Book items to rows showing an icon, title and code, with save and share buttons
 * on each row. Icons follow the file type and, for plax files, the publication type; epub rows
 * prefer the book's own cover image. The constructor decodes the icon bitmaps into static fields
 * shared by all instances and resolves the pressed background from the current theme. A separate
 * selected list, filled through addToSelectedBooks and emptied by clearSelectedBooks, decides
 * which rows get that background, and button clicks go to the context when it implements
 * HighlightedBooksInteractions.
 */
package dranerel.plandroid.settings.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Book;

public class HighlightedBooksAdapter extends ArrayAdapter<Book> {

    /**
     * Books drawn highlighted; membership is tested with indexOf, so it depends on Book's equals,
     * and it is read on each bind, so changes show only when rows are next bound.
     */
    private final ArrayList<Book> selectedBooks;
    /**
     * Static, so every adapter instance shares these; each constructor call decodes them again and
     * replaces the earlier values.
     */
    private static Bitmap bookBitmap;
    private static Bitmap pdfBookBitmap;
    private static Bitmap bookletBitmap;
    private static Bitmap brochureBitmap;
    private static Bitmap tractBitmap;
    private static Bitmap mp3BookBitmap;
    private static Drawable pressedDr;
    private static Drawable transpDr;
    private HighlightedBooksInteractions mListener;

    public HighlightedBooksAdapter(Context context,
            int textViewResourceId, List<Book> objects) {
        super(context, textViewResourceId, objects);

        try {
            // If the context does not implement HighlightedBooksInteractions the cast fails,
            // mListener stays null and the save and share buttons do nothing.
            mListener = (HighlightedBooksInteractions) context;
        } catch (ClassCastException e) {
            e.toString();
        }

        bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);
        pdfBookBitmap = BitmapFactory
                .decodeResource(context.getResources(), R.drawable.ic_pdf_book_item);
        bookletBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_booklet_item);
        brochureBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_brochure_item);
        tractBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tract_item);
        mp3BookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_mp3);
        // The attribute is resolved against the theme to a resource id, so the highlight color
        // follows the active theme.
        int pressedColor = PlandroidApp.getThemedResId(getContext().getTheme(),
                R.attr.my_item_pressed_bg);
        pressedDr = context.getResources().getDrawable(pressedColor);
        transpDr = context.getResources().getDrawable(android.R.color.transparent);
        selectedBooks = new ArrayList<Book>();
    }

    /**
     * View holder class
     *
     */
    public static class BookItemViewHolder {
        /**
         * Views of one row, looked up once at inflation and reused whenever the row is recycled.
         */
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
        Button saveButton;
        Button shareButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookItemViewHolder holder;
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.listrow_hl_book, parent, false);

            // Create view holder
            holder = new BookItemViewHolder();
            holder.imgItem = (ImageView) convertView.findViewById(R.id.bookIconView);
            holder.titleTvItem = (TextView) convertView.findViewById(R.id.bookTitleTextView);
            holder.descrTvItem = (TextView) convertView.findViewById(R.id.bookDescriptionTextView);
            holder.saveButton = (Button) convertView.findViewById(R.id.btn_hl_save_file);
            // The listeners are shared by all rows; the tag holds the row's position, which is how
            // they find the row's Book.
            holder.saveButton.setOnClickListener(saveFileButtonListener);
            holder.saveButton.setTag(position);
            holder.shareButton = (Button) convertView.findViewById(R.id.btn_hl_share_file);
            holder.shareButton.setOnClickListener(shareFileButtonListener);
            holder.shareButton.setTag(position);

            // Set view holder as tag
            convertView.setTag(holder);
        } else {
            // Use view holder tag to get views
            holder = (BookItemViewHolder) convertView.getTag();
            // A recycled row may now stand for a different position, so the tags are rewritten on
            // every bind; otherwise a click would act on the book the row showed before.
            holder.saveButton.setTag(position);
            holder.shareButton.setTag(position);
        }
        Book o = getItem(position);
        if (o != null) {
            // Set highlighted background for selected books
            if (selectedBooks.indexOf(o) >= 0) {
                // setBackground exists only from Jelly Bean on; older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    convertView.setBackground(pressedDr);
                } else {
                    convertView.setBackgroundDrawable(pressedDr);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    convertView.setBackground(transpDr);
                } else {
                    convertView.setBackgroundDrawable(transpDr);
                }
            }
            // Icons are chosen only for items that are not directories.
            if (!o.isDirectory()) {
                // Example: an epub with no cover gets bookBitmap, a plax whose pub type is
                // "Brochures" gets brochureBitmap, mp3 and m4b both get mp3BookBitmap, and an
                // unknown type falls back to bookBitmap.
                if (o.getFileType().equals("epub")) {
                    Bitmap coverImg;
                    coverImg = o.getCoverImage();
                    if (coverImg != null) {
                        holder.imgItem.setImageBitmap(coverImg);
                    } else {
                        holder.imgItem.setImageBitmap(bookBitmap);
                    }
                } else if (o.getFileType().equals("plax")) {
                    if(o.getPlaxPubType().equals("Tracts")) {
                        holder.imgItem.setImageBitmap(tractBitmap);
                    } else if(o.getPlaxPubType().equals("Brochures")) {
                        holder.imgItem.setImageBitmap(brochureBitmap);
                    } else if(o.getPlaxPubType().equals("Booklet")) {
                        holder.imgItem.setImageBitmap(bookletBitmap);
                    } else {
                        holder.imgItem.setImageBitmap(bookBitmap);
                    }
                } else if (o.getFileType().equals("pdf")) {
                    holder.imgItem.setImageBitmap(pdfBookBitmap);
                } else if (o.getFileType().equals("mp3")) {
                    holder.imgItem.setImageBitmap(mp3BookBitmap);
                } else if (o.getFileType().equals("m4b")) {
                    holder.imgItem.setImageBitmap(mp3BookBitmap);
                } else {
                    holder.imgItem.setImageBitmap(bookBitmap);
                }
            }

            holder.titleTvItem.setText(o.getBookTitle());
            // The second line of the row shows the book code.
            holder.descrTvItem.setText(o.getBookCode());
        }

        return convertView;
    }

    /**
     * Interface definition for callbacks to be invoked by this class.
     *
     */
    public interface HighlightedBooksInteractions {
        /**
         * Receives the Book of the row whose save button was clicked.
         */
        public void onSaveFileRequest(Book b);

        /**
         * Receives the Book of the row whose share button was clicked.
         */
        public void onShareFileRequest(Book b);
    }

    private final View.OnClickListener saveFileButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in getView is an Integer position, which getItem maps back to the Book.
            int pos = ((Integer) v.getTag()).intValue();
            if (mListener != null) {
                Book b = getItem(pos);
                mListener.onSaveFileRequest(b);
            }
        }

    };

    private final View.OnClickListener shareFileButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = ((Integer) v.getTag()).intValue();
            if (mListener != null) {
                Book b = getItem(pos);
                mListener.onShareFileRequest(b);
            }
        }

    };

    /**
     * Returns the live list rather than a copy, so changes made by the caller change which rows
     * are highlighted.
     */
    public ArrayList<Book> getSelectedBooks() {
        return selectedBooks;
    }

    public void clearSelectedBooks() {
        selectedBooks.clear();
    }

    public void addToSelectedBooks(Book item) {
        selectedBooks.add(item);
    }

}
