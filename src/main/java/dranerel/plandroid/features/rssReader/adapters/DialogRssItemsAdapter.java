/*
 * Renders RssItem rows for a dialog list with the rsschannel_textitem layout, showing a fixed mp3
 * icon, text fields and the item URL. The constructor decodes the icon and resolves the themed
 * pressed background into static fields, so all instances share them and the most recently
 * constructed adapter's context supplies them. getView inflates or recycles a row, caches its
 * child views in a DialogRssItemViewHolder tag, and paints the background pressed or transparent
 * by comparing the row position with selectedPosition. setSelectedPosition stores the index and
 * triggers a redraw so the highlight moves.
 */
package dranerel.plandroid.features.rssReader.adapters;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.RssItem;

public class DialogRssItemsAdapter extends ArrayAdapter<RssItem> {

	private static Drawable pressedDr;
	private static Drawable transpDr;

	private static Bitmap mp3DefaultBitmap;

	/**
	 * -1 matches no row, so no item is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	public static class DialogRssItemViewHolder {
		TextView titleTvItem;
		TextView descrTvItem;
		TextView linkTvItem;
		ImageView imgItem;
	}

	public DialogRssItemsAdapter(Context context, int resource,
			List<RssItem> entries) {
		super(context, resource, entries);
		DialogRssItemsAdapter.mp3DefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_mp3);
		// my_item_pressed_bg is a theme attribute, so it is first resolved to a concrete drawable
		// resource ID for the context's current theme before the drawable is loaded.
		int resourceID = PlandroidApp.getThemedResId(context.getTheme(), R.attr.my_item_pressed_bg) ;
		pressedDr = context.getResources().getDrawable(resourceID);
		transpDr = context.getResources().getDrawable(android.R.color.transparent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DialogRssItemViewHolder viewHolder = null;
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.rsschannel_textitem, parent, false);
			viewHolder = new DialogRssItemViewHolder();
			viewHolder.imgItem = (ImageView) v.findViewById(R.id.rssItemImage);
			viewHolder.titleTvItem = (TextView) v.findViewById(R.id.rssItemTitle);
			viewHolder.descrTvItem = (TextView) v
					.findViewById(R.id.rssItemDescription);
			viewHolder.linkTvItem = (TextView) v.findViewById(R.id.rssItemLink);
			v.setTag(viewHolder);
		} else {
			viewHolder = (DialogRssItemViewHolder) v.getTag();
		}

		RssItem item = getItem(position);

		if (item != null) {
			TypedValue typedValue = new TypedValue();
			Theme theme = getContext().getTheme();
			theme.resolveAttribute(R.attr.reading_text_style, typedValue, true);

			viewHolder.imgItem.setImageBitmap(mp3DefaultBitmap);
			viewHolder.titleTvItem.setText(item.getDescription());
			viewHolder.descrTvItem.setText(Html.fromHtml(item.getTitle()));
			viewHolder.linkTvItem.setText(item.getUrl());

			// Both branches set a background because a recycled row keeps the previous row's
			// background; without the else branch a highlight would stay on reused views.
			if (this.selectedPosition == position) {
				// setBackground exists only from API 16 (Jelly Bean); older devices fall back to
				// the deprecated setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					v.setBackground(pressedDr);
				} else {
					v.setBackgroundDrawable(pressedDr);
				}
			} else {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					v.setBackground(transpDr);
				} else {
					v.setBackgroundDrawable(transpDr);
				}
			}
		}
		return v;
	}

	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}
}
