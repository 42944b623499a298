package dranerel.plandroid.features.pubs.pubreaders.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.features.pubs.pubreaders.activities.PlaxFilesReaderActivity;
import dranerel.plandroid.features.pubs.pubreaders.adapters.ChaptersAdapter;

/**
 * Fragment showing the list of chapters of a book.
 */
public class ChaptersListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View fragmentView;
    ChaptersAdapter chAdpt;

    // The callback interface for this list fragment
    public interface OnChapterSelectedListener{
         /**
          * dualNumber is passed through from the fragment arguments.
          */
         void onChapterSelected(int indexInSelectedView, Chapter aChapter, int dualNumber);
    }

    // Keep state for single selection, we will handle highlighting by ourselves.
    int mCurCheckPosition=0;
    OnChapterSelectedListener mListener;
    boolean mDualPane;

    Chapter selectedChapter=null;
    ListView myChaptersSelectorView;

    //Create an anonymous implementation of OnItemClickListener
    private final AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCurCheckPosition=position;
            chAdpt.setSelectedPosition(mCurCheckPosition);
            selectedChapter=(Chapter) parent.getItemAtPosition(mCurCheckPosition);

            // getInt gives 0 when the fragment was created without a dualNumber.
            int dualNumber = getArguments().getInt("dualNumber");
            // mListener is set in onAttach, which runs before any click.
            mListener.onChapterSelected(mCurCheckPosition,selectedChapter,dualNumber);

        }
    };

    public static ChaptersListFragment newInstance(ArrayList<Chapter> chapters, int dualNumber) {

        ChaptersListFragment fragment = new ChaptersListFragment();
        // Create the argument list.
        Bundle args = new Bundle();
        args.putParcelableArrayList("chaptersList", chapters);
        args.putInt("dualNumber",dualNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the arguments empty, so onActivityCreated takes the chapters from the host activity.
     */
    public static ChaptersListFragment newInstance(PlaxFilesReaderActivity activity) {
        // Create the list fragment.
        ChaptersListFragment fragment = new ChaptersListFragment();
        // Create the argument list.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }
    //TODO Use this mechanism to save and restore state.
    public int getSelectedChapterIndex(){
       return mCurCheckPosition;
    }
    public void setSelectedChapterIndex(int index){
         // Reaches the highlight only if called before onActivityCreated. Later calls do not
         // update the adapter.
         mCurCheckPosition = index;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myChaptersSelectorView = (ListView) fragmentView.findViewById(R.id.BooksListView);
        ArrayList<Chapter> chapters = getArguments().getParcelableArrayList("chaptersList");
        // Chapters in the arguments take precedence. Otherwise the host must be a
        // PlaxFilesReaderActivity.
        if (chapters!=null){

            this.chAdpt = new  ChaptersAdapter(getActivity(), R.layout.listrow_biblebook,
                    chapters);
            this.chAdpt.setSelectedPosition(mCurCheckPosition);
            myChaptersSelectorView.setAdapter(this.chAdpt);
            myChaptersSelectorView.setOnItemClickListener(listViewListener);
        }
        else{

            PlaxFilesReaderActivity parent = (PlaxFilesReaderActivity) getActivity();

            this.chAdpt = new  ChaptersAdapter(parent, R.layout.listrow_biblebook,
                    parent.getChaptersList());
            this.chAdpt.setSelectedPosition(mCurCheckPosition);
            myChaptersSelectorView.setAdapter(this.chAdpt);
            myChaptersSelectorView.setOnItemClickListener(listViewListener);

            // Check to see if the reader is in dual pane mode.
            View chapterTextFrame= getActivity().findViewById(R.id.epub_chaptertext_frame);
            // Dual pane only when the chapter text frame exists in the activity and is visible.
            this.mDualPane = chapterTextFrame!=null && chapterTextFrame.getVisibility() == View.VISIBLE;
            if (mDualPane) {
                // In dual-pane mode, the list view highlights the selected item.
                myChaptersSelectorView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                // Get the current selected item in the list.
                selectedChapter=parent.getChaptersList().get(mCurCheckPosition);

            }

        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // Failing here at attach time keeps a missing listener from surfacing later on the
            // first click.
            mListener = (OnChapterSelectedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChapterSelectedListener");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.fragmentView= inflater.inflate(R.layout.list_chapters_layout,container, false);
        return fragmentView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
}
