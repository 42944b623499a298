/*
 * Fills the RSS channel grid: for each RssChannel it inflates or reuses an rsschannel_item cell
 * and sets the title, the description rendered from HTML, the link and a cover image. Child views
 * are looked up with findViewById on every call because no holder is cached. A bitmap decoded once
 * in the constructor stands in for channels without a cover.
 */
package dranerel.plandroid.features.rssReader.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.RssChannel;

/**
 * Used for displaying and filling rss channel grid with feed covers and their titles.
 */
public class RssChannelsAdapter extends ArrayAdapter<RssChannel> {

	private final Bitmap defaultrssFeedBitmap;

	public RssChannelsAdapter(Context context, int resource, List<RssChannel> objects) {
		super(context, resource, objects);
		defaultrssFeedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rss_feed);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.rsschannel_item, parent, false);
		}

		RssChannel item = getItem(position);

		if (item != null) {
			
			TextView tvTitleItem = (TextView) v.findViewById(R.id.rssChanelTitle);
			tvTitleItem.setText(item.getTitle());
			TextView tvDescrItem = (TextView) v.findViewById(R.id.rssChanelDescription);
			// A null description is shown as empty text; setting it explicitly also clears the
			// text left over in a recycled cell.
			if(item.getDescription()!=null) {
				tvDescrItem.setText(Html.fromHtml(item.getDescription()));
			}
			else {
				tvDescrItem.setText("");
			}
			
			TextView tvLinkItem = (TextView) v.findViewById(R.id.rssChanelLink);
			tvLinkItem.setText(item.getLink());
			
			ImageView imgItem = (ImageView) v.findViewById(R.id.rssChanelImage);

			// The fallback bitmap is used whenever getFeedCoverImage returns null, so a reused
			// cell never shows another channel's cover.
			if (item.getFeedCoverImage() == null) {
				imgItem.setImageBitmap(defaultrssFeedBitmap);
			}
			else {
				imgItem.setImageBitmap(item.getFeedCoverImage());
			}

		}
		return v;
	}
}
