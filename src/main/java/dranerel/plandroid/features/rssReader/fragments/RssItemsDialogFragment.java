/*
 * Builds an AlertDialog over the RssItem list passed in the arguments, shown through a
 * DialogRssItemsAdapter. onAttach casts the host activity to both listener interfaces. A row tap
 * marks that row and calls onRssItemSelected with its item. The positive button passes the whole
 * list to onDownloadAllItemsSelected, and the negative button cancels the dialog.
 */
package dranerel.plandroid.features.rssReader.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.RssItem;
import dranerel.plandroid.features.rssReader.adapters.DialogRssItemsAdapter;

/**
 * Lists the audio files of a magazine issue. A tap downloads that file, the positive button
 * downloads them all.
 */
public class RssItemsDialogFragment extends DialogFragment {

	ArrayList<RssItem> rssItems;
	OnRssSubItemSelectedListener mListener;
	OnDownloadAllItemsSelectedListener mListener2;

	public RssItemsDialogFragment() {

	}

	public static RssItemsDialogFragment newInstance(ArrayList<RssItem> rssItems) {
		RssItemsDialogFragment fragment = new RssItemsDialogFragment();
		Bundle args = new Bundle();
		// The list travels as Parcelables, so onCreateDialog can rebuild the same dialog from the
		// arguments after the fragment is recreated.
		args.putParcelableArrayList("rssItems", rssItems);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnRssSubItemSelectedListener) activity;
			// Both casts use the same activity. If either interface is missing, the
			// ClassCastException is rethrown with a message naming the activity and both
			// interfaces.
			mListener2 = (OnDownloadAllItemsSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRssSubItemSelectedListener and OnDownloadAllItemsSelectedListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The list is kept in the field so that the positive button sends exactly the list the
		// dialog shows.
		rssItems = getArguments().getParcelableArrayList("rssItems");
		final DialogRssItemsAdapter itemsAdapter = new DialogRssItemsAdapter(getActivity(), R.layout.rsschannel_textitem, rssItems);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.download_message));
		builder.setIcon(R.drawable.ic_launcher_mp3);
		builder.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				itemsAdapter.setSelectedPosition(which);
				// The items are audio files, which go to the music folder whatever the section.
				mListener.onRssItemSelected(itemsAdapter.getItem(which), "unknown");
			}
		});
		builder.setPositiveButton(getString(R.string.download_all_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mListener2.onDownloadAllItemsSelected(rssItems);
			}
		});
		builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling, rather than dismissing, goes through the dialog's cancel path.
				dialog.cancel();
			}
		});
		return builder.create();
	}

	public interface OnRssSubItemSelectedListener {

		public void onRssItemSelected(RssItem item, String section);
	}

	public interface OnDownloadAllItemsSelectedListener {

		public void onDownloadAllItemsSelected(ArrayList<RssItem> items);
	}
}
