/*
 * Renders RssItem rows in one of two layouts chosen by channelType: WEBITEMS rows show the
 * description as an HTML page in a WebItem, while other types use a text row with an image chosen
 * per type. setChannelType must be called before rows are inflated, because the layout is picked
 * only when convertView is null and recycled rows keep the layout they have. In both branches, the
 * row whose position equals selectedPosition gets the theme's pressed drawable and every other row
 * is reset to transparent. setSelectedPosition moves the highlight and redraws the list.
 */
package dranerel.plandroid.features.rssReader.adapters;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.RssChannel;
import dranerel.plandroid.features.rssReader.RssItem;
import dranerel.plandroid.features.rssReader.WebItem;

public class RssItemsAdapter extends ArrayAdapter<RssItem> {

	/**
	 * Fallback cover for text rows that are neither mp3 nor epub when the item has no post cover
	 * image.
	 */
	private final Bitmap defaultBitmap;
	private final Bitmap mp3DefaultBitmap;
	private final Bitmap epubDefaultBitmap;

	/**
	 * -1 matches no position, so nothing is highlighted initially.
	 */
	private int selectedPosition = -1;

	/**
	 * Rows are web rows until setChannelType sets another RssChannel constant.
	 */
	private int channelType = RssChannel.WEBITEMS;

	public RssItemsAdapter(Context context, int resource,
			List<RssItem> entries) {
		super(context, resource, entries);
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_brochure_item);
		mp3DefaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher_mp3);
		epubDefaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_epub_file_item);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			if (channelType == RssChannel.WEBITEMS) {
				v = vi.inflate(R.layout.rsschannel_webitem, parent, false);
			} else {
				v = vi.inflate(R.layout.rsschannel_textitem, parent, false);
			}
		}

		RssItem item = getItem(position);

		if (item != null) {

			Theme theme = getContext().getTheme();
			int resourceID = PlandroidApp.getThemedResId(theme, R.attr.my_item_pressed_bg);
			Drawable pressedDr = v.getResources()
					.getDrawable(resourceID);
			Drawable transpDr = v.getResources().getDrawable(
					android.R.color.transparent);
			TypedValue typedValue = new TypedValue();
			theme = getContext().getTheme();
			theme.resolveAttribute(R.attr.reading_text_style, typedValue, true);
			// The HTML font colour defaults to WhiteSmoke and becomes black only when the theme's
			// reading_text_style resolves to DefaultLightTextStyle, keeping text readable on both
			// dark and light themes.
			String textStyle = "WhiteSmoke";
			if (typedValue.resourceId == R.style.DefaultLightTextStyle) {
				textStyle = "black";
			}

			if (channelType == RssChannel.WEBITEMS) {

				TextView tvTitleItem = (TextView) v
						.findViewById(R.id.rssItemTitle);
				tvTitleItem.setText(item.getTitle());

				WebItem wvDescrItem = (WebItem) v
						.findViewById(R.id.rssItemDescription);

				WebSettings webSettings = wvDescrItem.getSettings();
				webSettings.setJavaScriptEnabled(true);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					// These two settings exist only from API 16; they stop pages loaded from file
					// URLs from reaching other files or other origins, and older devices skip
					// them.
					webSettings.setAllowFileAccessFromFileURLs(false);
					webSettings.setAllowUniversalAccessFromFileURLs(false);
				}

				// text color follows the theme's reading text style
				String desc = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
						+ "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head>"
						+ "<body><font color='" + textStyle + "'>";

				desc = desc + item.getDescription() + "</font></body></html>";

				// The item URL serves as the base URL, so relative links and images in the
				// description resolve against it, and also as the history URL.
				wvDescrItem.loadDataWithBaseURL(item.getUrl(), desc,
						"text/html", "utf-8", item.getUrl());
				wvDescrItem.setTag(position);

				TextView tvLinkItem = (TextView) v.findViewById(R.id.rssItemLink);
				tvLinkItem.setText(item.getUrl());

				// Backgrounds are set in both branches, on the row and on the WebItem, so a
				// recycled row never keeps an old highlight.
				if (this.selectedPosition == position) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						v.setBackground(pressedDr);
						wvDescrItem.setBackground(pressedDr);
					} else {
						v.setBackgroundDrawable(pressedDr);
						wvDescrItem.setBackgroundDrawable(pressedDr);
					}
				} else {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						v.setBackground(transpDr);
						wvDescrItem.setBackground(transpDr);
					} else {
						v.setBackgroundDrawable(transpDr);
						wvDescrItem.setBackgroundDrawable(transpDr);
					}
				}
				// Makes the web page content transparent so the background behind the description
				// shows through.
				wvDescrItem.setBackgroundColor(Color.TRANSPARENT);
			} else {
				ImageView imgItem = (ImageView) v
						.findViewById(R.id.rssItemImage);

				// MP3 rows always use the mp3 icon; EPUB rows and all other types prefer the
				// item's post cover and fall back to the epub or brochure bitmap respectively.
				if (channelType == RssChannel.MP3ITEMS) {
					imgItem.setImageBitmap(mp3DefaultBitmap);
				} else if (channelType == RssChannel.EPUBITEMS) {
					Bitmap itemCoverBmp = item.getPostCoverImage();
					if (itemCoverBmp != null) {
						imgItem.setImageBitmap(itemCoverBmp);
					} else {
						imgItem.setImageBitmap(epubDefaultBitmap);
					}
				} else {
					Bitmap itemCoverBmp = item.getPostCoverImage();
					if (itemCoverBmp != null) {
						imgItem.setImageBitmap(itemCoverBmp);
					} else {
						imgItem.setImageBitmap(defaultBitmap);
					}
				}

				TextView tvTitleItem = (TextView) v
						.findViewById(R.id.rssItemTitle);
				tvTitleItem.setText(item.getTitle());
				TextView tvDescrItem = (TextView) v
						.findViewById(R.id.rssItemDescription);
				// Html.fromHtml turns the description's markup into styled text for the plain
				// TextView used in these rows.
				tvDescrItem.setText(Html.fromHtml(item.getDescription()));
				TextView tvLinkItem = (TextView) v.findViewById(R.id.rssItemLink);
				tvLinkItem.setText(item.getUrl());

				if (this.selectedPosition == position) {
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

		}
		return v;
	}

	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}

	/**
	 * Changes only which layout new rows inflate and which branch fills a row; it does not call
	 * notifyDataSetChanged itself.
	 */
	public void setChannelType(int type) {
		channelType = type;
	}
}
