/*
 * Shows a grid of verse cells for one slice of verses and reports the verse that was tapped to a
 * listener. newInstance stores the cell count and a zero-based start offset in the arguments.
 * onCreate reads them back, onCreateView inflates the layout, and onActivityCreated builds the
 * adapter and click handler from those values. setParentFragment must supply the listener before
 * any cell is clicked, because the click handler calls it without a null check.
 */
package dranerel.plandroid.features.bible.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import dranerel.plandroid.R;
import dranerel.plandroid.features.bible.adapters.VersesGridAdapter;

public class VersesGridFragment extends Fragment {

    Fragment containerFragment;
    OnVerseSelectedListener mListener;
    private int versesCount;
    private int startPosition;
    private View fragmentView;

    /**
     * num becomes the number of cells and posStart the offset of the first cell. Both travel in
     * the arguments bundle, which the framework keeps when it recreates the fragment.
     */
    public static VersesGridFragment newInstance (int num, int posStart) {
        VersesGridFragment f = new VersesGridFragment();

        Bundle args = new Bundle();
        args.putInt("versesCount", num);
        args.putInt("startPosition", posStart);
        f.setArguments(args);

        return f;
    }

    public interface OnVerseSelectedListener
    {
        void onVerseSelected (int verseNumber);
    }

    public void setParentFragment (Fragment frgmt) {
        // The cast throws ClassCastException if the given fragment does not implement
        // OnVerseSelectedListener.
        mListener = (OnVerseSelectedListener) frgmt;
    }

    final AdapterView.OnItemClickListener myVersesGridClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> items, View item, int position, long id)
        {
            // Grid positions start at zero and verses at one. With startPosition 20, the first
            // cell (position 0) reports verse 21.
            int selectedVerse = position + startPosition + 1;

            mListener.onVerseSelected(selectedVerse);

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GridView glist = (GridView)fragmentView.findViewById(R.id.versesGridView);
        glist.setAdapter(new VersesGridAdapter(getActivity(), versesCount, startPosition));
        glist.setOnItemClickListener(myVersesGridClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versesCount = getArguments().getInt("versesCount");
        startPosition = getArguments().getInt("startPosition");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.grid_bibleverses_layout, container, false);
        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
