/*
 * Shows Document rows for files and folders, each with an icon chosen by type and a highlighted
 * background when the document is in selectedDocs. Folder rows get a separate icon when their
 * short name matches one of three folder names under the app directory. getView only reads the
 * selection; callers fill and clear it through addToSelectedDocs and clearSelectedDocs.
 */
package dranerel.plandroid.features.pubs.pubselectors.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.FileIO;

public class DocumentsAdapter extends ArrayAdapter<Document> {

	/**
	 * Static icons shared by every instance; each constructor call decodes them again and
	 * reassigns them.
	 */
	private static Bitmap bookBitmap;
	private static Bitmap pdfBookBitmap;
	private static Bitmap bookletBitmap;
	private static Bitmap brochureBitmap;
	private static Bitmap tractBitmap;
	private static Bitmap externalDirBitmap;
	private static Bitmap volumesDirBitmap;
	private static Bitmap mp3BookBitmap;
	private static Bitmap fileBitmap;
	private static Drawable pressedDr;
	private static Drawable transpDr;
	/**
	 * Documents selected by the caller; getView finds them with indexOf, so matching follows
	 * Document.equals.
	 */
	private final ArrayList<Document> selectedDocs;

	/**
	 * Built from FileIO.getMyAppDirectory() and string resources, but only getName() is read, so
	 * just the final name segment matters.
	 */
	final File yWFolder;
	final File yGFolder;
	final File yKmFolder;

	public DocumentsAdapter(Context context, int textViewResourceId,
			List<Document> objects) {
		super(context, textViewResourceId, objects);
		yWFolder = new File(FileIO.getMyAppDirectory(), context.getString(R.string.yw_directoryname));
		yGFolder = new File(FileIO.getMyAppDirectory(), context.getString(R.string.yg_directoryname));
		yKmFolder = new File(FileIO.getMyAppDirectory(), context.getString(R.string.ykm_directoryname));
		bookBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_book_item);
		pdfBookBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_pdf_book_item);
		bookletBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_booklet_item);
		brochureBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_brochure_item);
		tractBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_tract_item);
		externalDirBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_folder_external_item);
		volumesDirBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher_blue_folder_mag_volumes);
		mp3BookBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher_mp3);
		fileBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_file_item);
		// The pressed background is the theme's my_item_pressed_bg attribute, resolved to a
		// resource id before loading.
		int resId = PlandroidApp.getThemedResId(getContext().getTheme(), R.attr.my_item_pressed_bg);
		pressedDr = context.getResources().getDrawable(resId);
		transpDr = context.getResources().getDrawable(android.R.color.transparent);
		this.selectedDocs = new ArrayList<Document>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		BookItemViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Uses the same listrow_book layout and view ids as the book list rows.
			v = vi.inflate(R.layout.listrow_book, parent, false);
			holder = new BookItemViewHolder();
			holder.imgItem = (ImageView) v.findViewById(R.id.bookIconView);
			holder.titleTvItem = (TextView) v.findViewById(R.id.bookTitleTextView);
			holder.descrTvItem = (TextView) v.findViewById(R.id.bookDescriptionTextView);
			v.setTag(holder);
			
		} else {
			holder = (BookItemViewHolder) v.getTag();
		}
		Document doc = getItem(position);
		if (doc != null) {
			
			if(selectedDocs.indexOf(doc) >=0){
        		// setBackground needs API 16; older versions use setBackgroundDrawable.
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
        			v.setBackground(pressedDr);
        		}else{
        			v.setBackgroundDrawable(pressedDr);
        		}
        	}else{
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
        			v.setBackground(transpDr);
        		}else{
        			v.setBackgroundDrawable(transpDr);
        		}
        	}
			
			// File icons follow the type: epub and pdf show their cover when present, plax uses
			// its pub type, mp3 and m4b share one icon. Any other type, zip included, gets the
			// generic file icon.
			if (!doc.isDirectory()) {

				if ("epub".equals(doc.getFileType())) {
					Bitmap image = doc.getCoverImage();
					if (image != null) {
						holder.imgItem.setImageBitmap(image);
					} else {
						holder.imgItem.setImageBitmap(bookBitmap);
					}
				} else if ("plax".equals(doc.getFileType())) {
					if ("Tracts".equals(doc.getPlaxPubType())) {
						holder.imgItem.setImageBitmap(tractBitmap);
					} else if ("Brochures".equals(doc.getPlaxPubType())) {
						holder.imgItem.setImageBitmap(brochureBitmap);
					} else if ("Booklet".equals(doc.getPlaxPubType())) {
						holder.imgItem.setImageBitmap(bookletBitmap);
					} else {
						holder.imgItem.setImageBitmap(bookBitmap);
					}
				} else if ("pdf".equals(doc.getFileType())) {
					Bitmap image = doc.getCoverImage();
					if (image != null) {
						holder.imgItem.setImageBitmap(image);
					} else {
						holder.imgItem.setImageBitmap(pdfBookBitmap);
					}
				}  else if ("mp3".equals(doc.getFileType())) {
						holder.imgItem.setImageBitmap(mp3BookBitmap);
				}   else if ("m4b".equals(doc.getFileType())) {
					holder.imgItem.setImageBitmap(mp3BookBitmap);
				}else {
					holder.imgItem.setImageBitmap(fileBitmap);
				}

			} else {
				// The app's own volume folders get a dedicated icon
				boolean isVolumesFolder = doc.getBookShortFileName().equals(yWFolder.getName());
				// Each |= adds one more name test; for example a folder named like yGFolder makes
				// the flag true even though the first test failed.
				isVolumesFolder |= doc.getBookShortFileName().equals(yGFolder.getName());
				isVolumesFolder |= doc.getBookShortFileName().equals(yKmFolder.getName());
				
				if (isVolumesFolder) {
					holder.imgItem.setImageBitmap(volumesDirBitmap);
				} else {
					holder.imgItem.setImageBitmap(externalDirBitmap);
				}
			}

			String titleVal = doc.getBookTitle();

			holder.titleTvItem.setText(titleVal);
			// The short file name serves as the row's description line.
			holder.descrTvItem.setText(doc.getBookShortFileName());
			
		}
		return v;
	}
	
	/**
	 * Returns the adapter's own list, so the caller's changes alter the highlighting.
	 */
	public ArrayList<Document> getSelectedDocs(){
    	return selectedDocs;
    }
    
    /**
     * Only empties the list; rows keep their highlight until they are bound again.
     */
    public void clearSelectedDocs(){
    	selectedDocs.clear();
    }
    
    /**
     * No duplicate check is made, so adding the same document twice keeps both entries.
     */
    public void addToSelectedDocs(Document item){
    	selectedDocs.add(item);
    }
	
	/**
	 * Holds the row's icon and two text views, found once at inflation and reused.
	 */
	public static class BookItemViewHolder {

		ImageView imgItem;
		TextView titleTvItem;
		TextView descrTvItem;
	}

}
