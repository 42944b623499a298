package dranerel.plandroid.features.rssReader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.adapters.MagazineIssuesAdapter;

/**
 * One page of the magazines pager: the issue cards of one magazine group with their format
 * buttons. A button asks the host activity to download that format of the issue.
 */
public class MagazinesListFragment extends Fragment implements MagazineIssuesAdapter.OnMagazineButtonClickedListener {

	View magazinesView;
	GridView magazinesGridView;
	String magCode;
	ArrayList<JwMagazine> magazinesList;
	OnDownloadRequestListener mListener;

	public MagazinesListFragment() {

	}

	public static MagazinesListFragment newInstance(String magCode, ArrayList<JwMagazine> magazinesList) {
		MagazinesListFragment fragment = new MagazinesListFragment();
		Bundle args = new Bundle();
		args.putString("magCode", magCode);
		args.putParcelableArrayList("magazinesList", magazinesList);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		magCode = getArguments().getString("magCode");
		magazinesList = getArguments().getParcelableArrayList("magazinesList");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		magazinesView = inflater.inflate(R.layout.grid_magazines_layout, container, false);
		return magazinesView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		magazinesGridView = (GridView) magazinesView.findViewById(R.id.magazinesGridView);
		// A group that the feeds did not fill is shown as an empty page.
		if (magazinesList != null) {
			magazinesGridView.setAdapter(new MagazineIssuesAdapter(getActivity(), R.layout.jwmagazine_layout, magazinesList, this));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnDownloadRequestListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDownloadRequestListener");
		}
	}

	/**
	 * The awake group (g) downloads into the awake folder, every other group into the watchtower
	 * folder.
	 */
	@Override
	public void onMagazineButtonClicked(String btnType, int selectedIndex) {
		String section = "g".equals(magCode) ? "awake" : "watchtower";
		mListener.onDownloadRequest(btnType, section, magazinesList.get(selectedIndex));
	}

	public interface OnDownloadRequestListener {

		public void onDownloadRequest(String type, String section, JwMagazine magazine);
	}
}
