/*
 * Binds BookMarkItem rows into the listrow_readingmark layout. Each row shows the mark's title,
 * file path, localized creation date and an icon chosen by activity code. The adapter also tracks
 * a list of selected mark ids, and rows whose id is in that list get the theme's pressed
 * background. The selection methods do not refresh the list on their own, so callers must trigger
 * a redraw for the highlighting to change.
 */
package dranerel.plandroid.features.bookmarks;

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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;

public class ReadingMarksAdapter extends ArrayAdapter<BookMarkItem> {
	private static final String TAG = ReadingMarksAdapter.class.getSimpleName();
	private Bitmap epubBitmap;
	private Bitmap bookBitmap;
	private Bitmap releaseBitmap;
	/**
	 * These are static, so every adapter instance shares them, and each call to init overwrites
	 * them using the newest context's theme.
	 */
	private static Drawable pressedDr;
	private static Drawable transpDr;
	/**
	 * Holds boxed ids; lookups are linear and duplicates are not rejected.
	 */
	private ArrayList<Long> selectedMarkIds;
	
	public ReadingMarksAdapter(Context context, int resource,
			List<BookMarkItem> objects) 
	{
		super(context, resource, objects);
		init(context);
	}
	
	public ReadingMarksAdapter(Context context, int resource) 
	{
		super(context, resource);
		init(context);
	}
	
	public void init(Context context)
	{
		epubBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_epub_file_item);
		bookBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_book_item);
		releaseBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_brochure_item);
		// Read from a theme attribute so the highlight follows the active theme.
		int resId = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg);
		pressedDr = context.getResources().getDrawable(resId);
		transpDr = context.getResources().getDrawable(android.R.color.transparent);
		selectedMarkIds = new ArrayList<Long>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

        // Inflates a row only when there is no recycled view to reuse.
        if (v == null) 
        {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listrow_readingmark, parent, false);
        }

        BookMarkItem bookMarkItem = getItem(position);

        ReadingMark readingMark = bookMarkItem.getReadingMark();

        // Items without a ReadingMark get the inflated or recycled view back with none of its
        // fields rebound.
        if (readingMark != null) 
        {
        	// The long id is autoboxed to Long, and indexOf compares by equals, so a match depends
        	// on the value rather than the object.
        	if (selectedMarkIds.indexOf(readingMark.getId()) >= 0)
        	{
        		// setBackground exists from API 16; older devices use the deprecated
        		// setBackgroundDrawable.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            		v.setBackground(pressedDr);
            	else
            		v.setBackgroundDrawable(pressedDr);
        	}
        	else
        	{
        		// The background is reset on purpose because a recycled row may still carry the
        		// pressed highlight from another position.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        			v.setBackground(transpDr);
            	else
            		v.setBackgroundDrawable(transpDr);
        	}

            TextView rMarkTitle = (TextView) v.findViewById(R.id.rMarkTitle);
            TextView rMarkDescription = (TextView) v.findViewById(R.id.rMarkDescription);
            TextView rMarkDate = (TextView) v.findViewById(R.id.rMarkDate);
            ImageView rMarkImage = (ImageView) v.findViewById(R.id.rMarkImage);

            rMarkTitle.setText(readingMark.getTitle());

            rMarkDescription.setText(readingMark.getPubFilePath());
            
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(readingMark.getCreationDate());
            // Shows the date only, in the default locale's date style, with no time of day.
            rMarkDate.setText(DateFormat.getDateInstance().format(cal.getTime()));

            //set the icon for the bookMarked item
            if (readingMark.getActivityCode().equals("books"))
            	rMarkImage.setImageBitmap(bookBitmap);
            else if (readingMark.getActivityCode().equals("releases"))
            	rMarkImage.setImageBitmap(releaseBitmap);
            else if (readingMark.getActivityCode().equals("epub"))
            {
            	// Only epub marks use the item's cover, falling back to the generic epub icon.
            	// Activity codes other than books, releases and epub leave the image as the
            	// recycled row had it, and a null code throws.
            	Bitmap cover = bookMarkItem.getCover();
            	if (cover != null)
            		rMarkImage.setImageBitmap(cover);
            	else
            		rMarkImage.setImageBitmap(epubBitmap);
            }
        }

        return v;
	}
	
	public void addToSelectedMarkIds(long markId)
	{
		// Neither checks for duplicates nor notifies the list, so visible rows keep their old
		// background until they are redrawn.
		selectedMarkIds.add(markId);
	}
	
	public ArrayList<Long> getSelectedMarkIds()
	{
		// Returns the adapter's own list, so changes made through it alter which rows getView
		// highlights.
		return selectedMarkIds;
	}
	
	public void clearSelectedMarkIds()
	{
		selectedMarkIds.clear();
	}

	//set the list again
	public void setData(ArrayList<BookMarkItem> data)
	{
		// The list is cleared even when data is null, so passing null empties the adapter.
		clear();
		if (data != null)
		{
			this.addAll(data);
			notifyDataSetChanged();
		}
	}
}
