/*
 * Shows a list of FileItem objects as rows inflated from listrow_file, each with a title, a path
 * and an icon chosen from what the item is. The constructor decodes the icon bitmaps from drawable
 * resources into static fields, so all instances of this class read the same set, and each new
 * instance overwrites it. getView then picks one bitmap per row. Folder icons follow the read-only
 * and document-interface flags, and file icons follow the file name's ending, with epub files
 * preferring their own custom image. Row views are recycled through a view holder kept in the
 * view's tag.
 */
package dranerel.plandroid.dialogs.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.dialogs.FileItem;

public class FileItemsAdapter extends ArrayAdapter<FileItem> {

    /**
     * These are static, so they are shared by every instance of this adapter and hold whatever the
     * most recent constructor decoded.
     */
    private static Bitmap bookBitmap, pdfBookBitmap, fileBitmap, defaultFolderBitmap, externalFolderBitmap,disabledFolderBitmap;
    private static Bitmap epubBookBitmap;
    private static Bitmap bibleBitmap;

    /**
     * Icons are decoded again on every construction, replacing the shared static bitmaps.
     */
    public FileItemsAdapter(Context context, int textViewResourceId, List<FileItem> objects) {
        super(context, textViewResourceId, objects);
        bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);
        pdfBookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pdf_book_item);
        fileBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_item);
        defaultFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_default_item);
        externalFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_external_item);
        disabledFolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_disabled_folder);
        epubBookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_epub_book);
        bibleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bible_item);
        bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemViewHolder holder;

        // A null convertView means a fresh row. It is inflated with attachToRoot false because the
        // list attaches it, and its holder is stored in the tag so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.listrow_file, parent, false);

            holder = new FileItemViewHolder();
            holder.imgItem = (ImageView) convertView.findViewById(R.id.fileIconView);
            holder.titleTvItem = (TextView) convertView.findViewById(R.id.fileTitleTextView);
            holder.descrTvItem = (TextView) convertView.findViewById(R.id.fileDescriptionTextView);
            convertView.setTag(holder);
        } else {
            holder = (FileItemViewHolder) convertView.getTag();
        }

        final FileItem item = getItem(position);
        // When getItem returns null, the row is returned without being filled.
        if (item != null) {
            holder.titleTvItem.setText(item.getFileTitle());
            holder.descrTvItem.setText(item.getFilePath());
            // The read-only check comes first, so a read-only folder that also uses the document
            // interface gets the disabled icon.
            if(item.isDirectory()){
                if(!item.isReadOnly()) {
                    if (item.isUsingDocumentInterface()) {
                        holder.imgItem.setImageBitmap(externalFolderBitmap);
                    } else {
                        holder.imgItem.setImageBitmap(defaultFolderBitmap);
                    }
                } else{
                    holder.imgItem.setImageBitmap(disabledFolderBitmap);
                }
            } else{
                // endsWith is case-sensitive. For example, "Book.EPUB" matches none of these
                // endings and gets the generic file icon. Only epub files look for a custom image
                // here.
                if(item.getFileName().endsWith(".epub")){
                    if(item.hasCustomImage()){
                        holder.imgItem.setImageBitmap(item.getFileCustomImage());
                    } else{
                        holder.imgItem.setImageBitmap(epubBookBitmap);
                    }
                } else if(item.getFileName().endsWith(".pdf")){
                    holder.imgItem.setImageBitmap(pdfBookBitmap);
                } else if(item.getFileName().endsWith(".plab")){
                    holder.imgItem.setImageBitmap(bibleBitmap);
                }  else if(item.getFileName().endsWith(".plax")){
                    holder.imgItem.setImageBitmap(bookBitmap);
                } else{
                    holder.imgItem.setImageBitmap(fileBitmap);
                }
            }
        }

        return convertView;
    }

    public static class FileItemViewHolder {
        ImageView imgItem;
        TextView titleTvItem;
        TextView descrTvItem;
    }
}
