/*
 * Renders Book rows for a list, each with an icon, the book title and the book code. The icon
 * depends on whether the item is a folder and on its file type, plax sub-type or cover image.
 * Folders whose path equals one of the three app volume directories get a special icon. A
 * selection list owned by the adapter, filled by callers, decides which rows get the pressed
 * background; getView reads it each time a row is drawn.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.plaIO.FileIO;

public class BooksAdapter extends ArrayAdapter<Book> {
	/**
	 * Static, so every construction reloads these drawables and bitmaps and they are shared by all
	 * adapter instances.
	 */
	private static Drawable pressedDr;
	private static Drawable transpDr;

	private static Bitmap bookBitmap;
	private static Bitmap pdfBookBitmap;
	private static Bitmap bookletBitmap;
	private static Bitmap brochureBitmap;
	private static Bitmap tractBitmap;
	private static Bitmap defaultDirBitmap;
	private static Bitmap volumesDirBitmap;
	private static Bitmap mp3BookBitmap;
	private static Bitmap zipBitmap;

	/**
	 * Allows duplicates; membership is tested with List.indexOf, so Book.equals decides which rows
	 * look selected.
	 */
	private final ArrayList<Book> selectedBooks;

	/**
	 * Built once from the app directory and string resources; compared by exact path string in
	 * getView.
	 */
	final File yWFolder;
	final File yGFolder;
	final File yKmFolder;

	public BooksAdapter(Context context, int textViewResourceId, List<Book> objects) {
		super(context, textViewResourceId, objects);

		yWFolder = new File(FileIO.getMyAppDirectory(), context.getString(R.string.yw_directoryname));
		yGFolder = new File(FileIO.getMyAppDirectory(), context.getString(R.string.yg_directoryname));
		yKmFolder = new File(FileIO.getMyAppDirectory(), context.getString(R.string.ykm_directoryname));

		bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_book_item);
		pdfBookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pdf_book_item);
		bookletBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_booklet_item);
		brochureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_brochure_item);
		tractBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tract_item);
		defaultDirBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_default_item);
		volumesDirBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_folder_mag_volumes);
		mp3BookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_mp3);
		zipBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_zipfiles);

		int resId = PlandroidApp.getThemedResId(getContext().getTheme(), R.attr.my_item_pressed_bg);
		pressedDr = context.getResources().getDrawable(resId);
		transpDr = context.getResources().getDrawable(android.R.color.transparent);

		selectedBooks = new ArrayList<Book>();
	}

	/**
	 * Reuses recycled rows through the BookItemViewHolder stored in the view tag, inflating only
	 * when convertView is null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookItemViewHolder holder;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.listrow_book, parent, false);

			holder = new BookItemViewHolder();
			holder.imgItem = (ImageView) convertView.findViewById(R.id.bookIconView);
			holder.titleTvItem = (TextView) convertView.findViewById(R.id.bookTitleTextView);
			holder.descrTvItem = (TextView) convertView.findViewById(R.id.bookDescriptionTextView);
			convertView.setTag(holder);
		} else {
			holder = (BookItemViewHolder) convertView.getTag();
		}

		Book item = getItem(position);

		if (item != null) {

			// Récupérons l'index de item dans selectedBooks.
			int index = selectedBooks.indexOf(item);

			// Both branches set a background because a recycled row may still carry the highlight
			// of the book it showed before.
			if (index >= 0) {
				// setBackground exists from Jelly Bean on; older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// Le cas de pressedDr
					convertView.setBackground(pressedDr);
				} else {
					// Le cas de pressedDr
					convertView.setBackgroundDrawable(pressedDr);
				}

			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					convertView.setBackground(transpDr);
				} else {
					convertView.setBackgroundDrawable(transpDr);
				}

			}

			// File type picks the icon: epub and pdf prefer the book's cover and fall back to
			// their generic bitmaps, plax switches on its pub type ("Brochures" gives the brochure
			// icon, an unknown type the plain book), mp3 and m4b share one icon, and unknown types
			// use the book icon.
			if (!item.isDirectory()) {
				if ("epub".equals(item.getFileType())) {

					Bitmap coverImage = item.getCoverImage();

					if (coverImage != null) {
						holder.imgItem.setImageBitmap(coverImage);
					} else {
						holder.imgItem.setImageBitmap(bookBitmap);
					}
				} else if ("plax".equals(item.getFileType())) {
					if ("Tracts".equals(item.getPlaxPubType())) {
						holder.imgItem.setImageBitmap(tractBitmap);
					} else if ("Brochures".equals(item.getPlaxPubType())) {
						holder.imgItem.setImageBitmap(brochureBitmap);
					} else if ("Booklet".equals(item.getPlaxPubType())) {
						holder.imgItem.setImageBitmap(bookletBitmap);
					} else {
						holder.imgItem.setImageBitmap(bookBitmap);
					}
				} else if ("pdf".equals(item.getFileType())) {

					Bitmap coverImage = item.getCoverImage();

					if (coverImage != null) {
						holder.imgItem.setImageBitmap(coverImage);
					} else {
						holder.imgItem.setImageBitmap(pdfBookBitmap);
					}
				} else if ("mp3".equals(item.getFileType())) {

					holder.imgItem.setImageBitmap(mp3BookBitmap);
				} else if ("m4b".equals(item.getFileType())) {

					holder.imgItem.setImageBitmap(mp3BookBitmap);
				} else if ("zip".equals(item.getFileType())) {

					holder.imgItem.setImageBitmap(zipBitmap);
				} else {
					holder.imgItem.setImageBitmap(bookBitmap);
				}
			} else {
				// Déterminer si le dossier est Yw, Yg ou Ykm
				boolean result = item.getBookFilePath().equals(yWFolder.getPath());
				result = result || item.getBookFilePath().equals(yGFolder.getPath());
				result = result || item.getBookFilePath().equals(yKmFolder.getPath());

				if (result) {
					holder.imgItem.setImageBitmap(volumesDirBitmap);
				} else {
					holder.imgItem.setImageBitmap(defaultDirBitmap);
				}
			}
			holder.titleTvItem.setText(item.getBookTitle());
			holder.descrTvItem.setText(item.getBookCode());
		}

		return convertView;
	}

	/**
	 * Returns the live list, so callers' changes affect highlighting the next time rows are drawn.
	 */
	public ArrayList<Book> getSelectedBooks() {
		return selectedBooks;
	}

	public void clearSelectedBooks() {
		selectedBooks.clear();
	}

	/**
	 * Only records the book; rows already on screen change background only when getView runs for
	 * them again.
	 */
	public void addToSelectedBooks(Book selectedBook) {
		selectedBooks.add(selectedBook);
	}

	/**
	 * Caches the three child views of a listrow_book row so findViewById runs only when a row is
	 * inflated.
	 */
	public static class BookItemViewHolder {
		ImageView imgItem;
		TextView titleTvItem, descrTvItem;
	}
}
