/*
 * Fills a magazine grid where each cell shows a cover, a title and five format buttons. A cover
 * missing from the magazine is replaced by a default brochure bitmap. Every button shares one
 * click listener and carries a tag "<type>#<position>", which getView sets again on each call so
 * recycled cells report their current position. The listener splits the tag and forwards the type
 * string and index to the OnMagazineButtonClickedListener given at construction. A button is
 * enabled only when the magazine has the matching link, or, for mp3, a non-null list of mp3 items.
 */
package dranerel.plandroid.features.rssReader.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.fragments.MagazinesListFragment;

/**
 * Adapter to fill magazine item grid
 */
public class MagazineIssuesAdapter extends ArrayAdapter<JwMagazine> {

	/**
	 * Decoded once per adapter and reused for every magazine whose getCoverImage returns null.
	 */
	private final Bitmap defaultBitmap;

	/**
	 * Receives the button clicks; the constructor takes a MagazinesListFragment and stores it here
	 * as the listener.
	 */
	private final OnMagazineButtonClickedListener mListener;

	public static class MagazineItemViewHolder {
		TextView tvItemTitle;
		Button epubBtn;
		Button pdfBtn;
		Button mp3Btn;
		Button aacBtn;
		Button onlineBtn;
		ImageView imgItem;
	}

	// button tags have the form "<type>#<position>"
	private final View.OnClickListener myListener = new View.OnClickListener() {

		// For example the tag "pdf#3" splits on '#' into "pdf" and "3", so the listener receives
		// ("pdf", 3); a tag without '#' would throw ArrayIndexOutOfBoundsException at parts[1],
		// and a non-numeric index a NumberFormatException.
		public void onClick(View v) {
			String[] parts = v.getTag().toString().split("[#]");
			Integer itemIndex = Integer.parseInt(parts[1]);
			mListener.onMagazineButtonClicked(parts[0], itemIndex);
		}

	};

	public MagazineIssuesAdapter(Context context, int layoutResourceId,
			List<JwMagazine> objects, MagazinesListFragment listener) {
		super(context, layoutResourceId, objects);
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_brochure_item);
		this.mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MagazineItemViewHolder viewHolder = null;
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.jwmagazine_layout, parent, false);
			viewHolder = new MagazineItemViewHolder();
			viewHolder.tvItemTitle = (TextView) v
					.findViewById(R.id.magazineTitle);
			viewHolder.imgItem = (ImageView) v.findViewById(R.id.magazineImage);
			viewHolder.epubBtn = (Button) v.findViewById(R.id.ButtonEpub);
			viewHolder.pdfBtn = (Button) v.findViewById(R.id.ButtonPdf);
			viewHolder.aacBtn = (Button) v.findViewById(R.id.ButtonAac);
			viewHolder.mp3Btn = (Button) v.findViewById(R.id.ButtonMp3);
			viewHolder.onlineBtn = (Button) v.findViewById(R.id.ButtonOnline);
			v.setTag(viewHolder);
		} else {
			viewHolder = (MagazineItemViewHolder) v.getTag();
		}

		JwMagazine item = getItem(position);

		if (item != null) {
			Bitmap img = item.getCoverImage();
			// Both branches set the image so a recycled cell never keeps the previous magazine's
			// cover.
			if (img != null) {
				viewHolder.imgItem.setImageBitmap(img);
			} else {
				viewHolder.imgItem.setImageBitmap(defaultBitmap);
			}

			viewHolder.tvItemTitle.setText(item.getTitle());
			viewHolder.epubBtn.setOnClickListener(myListener);
			viewHolder.epubBtn.setTag("epub#" + position);

			// The enabled state is set in both branches for the same reason: a recycled button
			// would otherwise keep its last state.
			if (item.getEpubVersionLink() == null) {
				viewHolder.epubBtn.setEnabled(false);
			} else {
				viewHolder.epubBtn.setEnabled(true);
			}

			viewHolder.pdfBtn.setOnClickListener(myListener);
			viewHolder.pdfBtn.setTag("pdf#" + position);

			if (item.getPdfVersionLink() == null) {
				viewHolder.pdfBtn.setEnabled(false);
			} else {
				viewHolder.pdfBtn.setEnabled(true);
			}

			viewHolder.aacBtn.setOnClickListener(myListener);
			viewHolder.aacBtn.setTag("aac#" + position);

			if (item.getAacVersionLink() == null) {
				viewHolder.aacBtn.setEnabled(false);
			} else {
				viewHolder.aacBtn.setEnabled(true);
			}

			viewHolder.mp3Btn.setOnClickListener(myListener);
			viewHolder.mp3Btn.setTag("mp3#" + position);

			// The mp3 button checks a list of RSS items rather than a link, so an empty but
			// non-null list still enables it.
			if (item.getListOfMp3RssItems() == null) {
				viewHolder.mp3Btn.setEnabled(false);
			} else {
				viewHolder.mp3Btn.setEnabled(true);
			}

			viewHolder.onlineBtn.setOnClickListener(myListener);
			viewHolder.onlineBtn.setTag("online#" + position);

			if (item.getOnlineVersionLink() == null) {
				viewHolder.onlineBtn.setEnabled(false);
			} else {
				viewHolder.onlineBtn.setEnabled(true);
			}
		}
		return v;
	}

	/**
	 * Implemented by the host to act on a format button; btnType is the tag prefix (epub, pdf,
	 * aac, mp3 or online) and selectedIndex is the adapter position.
	 */
	public interface OnMagazineButtonClickedListener {
		public void onMagazineButtonClicked(String btnType, int selectedIndex);
	}

}
