/*
 * Hosts a chapter-based reader that puts a ChapterTextFragment into book_chaptertext_frame for one
 * chapter of a chapter list. newInstance stores the paths, the list, the file type, the chapter
 * index and the progress, and onCreate reads them back. onActivityCreated opens the selected
 * chapter: type "plax" loads from filePath, any other type from releaseFilePath. The two public
 * load methods can open another chapter later; each replaces the child and makes sure it is shown.
 * Text size and progress go to the current child, and progress is 0 when there is none.
 */
package dranerel.plandroid.features.pubs.pubreaders.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;

public class MainPubReaderFragment extends Fragment {

    //Private Variables
    private ArrayList<Chapter> chList;
    /**
     * Handed to each new chapter fragment before its transaction commits.
     */
    private float percentProgression;
    private Chapter selectedChapter;
    private ChapterTextFragment fmChapterText;
    private View myBookReaderParentLayout;

    /**
     * Used as the source for "plax" chapters; releaseFilePath serves every other file type.
     */
    private String filePath;
    private String releaseFilePath;
    private String fileType;
    private int selectedChapterIndex;

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param filePath main file path or root chapter text.
     * @param releaseFilePath release zip file path.
     * @param _chList list of chapters.
     * @return A new instance of fragment MainPubReaderFragment.
     */
    public static MainPubReaderFragment newInstance(String filePath,String releaseFilePath,ArrayList<Chapter> _chList,String fileType, int selectedChapterIndex,float percentProgression) {
        MainPubReaderFragment fragment = new MainPubReaderFragment();
        Bundle args = new Bundle();

        args.putString("filePath", filePath);
        args.putString("releaseFilePath", releaseFilePath);
        args.putParcelableArrayList("chList", _chList);
        args.putString("fileType", fileType);
        args.putInt("selectedChapterIndex", selectedChapterIndex);
        args.putFloat("percentProgression", percentProgression);

        fragment.setArguments(args);

        return fragment;
    }
    public MainPubReaderFragment(){

    }
    //region <Lifecycle>
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the state
        this.filePath = getArguments().getString("filePath");
        this.releaseFilePath = getArguments().getString("releaseFilePath");
        this.chList = getArguments().getParcelableArrayList("chList");
        this.fileType = getArguments().getString("fileType");
        this.selectedChapterIndex = getArguments().getInt("selectedChapterIndex");
        this.percentProgression = getArguments().getFloat("percentProgression");
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that showChaptersTextFrame can find the chapter frame later.
        myBookReaderParentLayout = inflater.inflate(R.layout.reader_book_chapterslist_layout, container, false);

        return myBookReaderParentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the frame the chapter is placed in already exists.
        loadSavedState(this.selectedChapterIndex, this.percentProgression);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    //endregion

    /**
     * Load saved instance State
     */
    private void loadSavedState(int selectedChapterIndex, float percentProgression) {
        // Without a chapter at selectedChapterIndex (no list, or a shorter one) the frame stays
        // empty until a chapter is picked in the drawer.
        if (this.chList == null || selectedChapterIndex < 0 || selectedChapterIndex >= this.chList.size()) return;
        this.selectedChapter = this.chList.get(selectedChapterIndex);
        // A null fileType falls through to the release-file branch.
        if (this.fileType != null && "plax".equals(this.fileType)){
            // Without the matching path nothing is loaded, and the frame stays empty.
            if (this.filePath!=null){
                loadPlaxChapterContent(this.filePath, this.selectedChapter, percentProgression);
            }
        }else {
            if (this.releaseFilePath!=null){
                loadPlarChapterContent(this.releaseFilePath,this.fileType,this.selectedChapter, percentProgression);
            }

        }
    }

    /**
     * Unlike the release loader, this one uses the given path without storing it and keeps the
     * current fileType.
     */
    public void loadPlaxChapterContent(String selectedBookFilePath, Chapter _selectedChapter,float percentProgression) {
        this.selectedChapter=_selectedChapter;
        this.percentProgression = percentProgression;

        //generar el layout y cargar su contenido
        this.fmChapterText = ChapterTextFragment.newInstance(_selectedChapter, selectedBookFilePath, this.fileType);

        // Progress is set before the fragment is added, so the value is already there when it is
        // placed in the frame.
        this.fmChapterText.setPercentProgression(this.percentProgression);

        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
        // replace drops the previously shown chapter fragment.
        ft.replace(R.id.book_chaptertext_frame, this.fmChapterText);

        ft.commit();

        showChaptersTextFrame(true);

    }

    /**
     * Stores the release path, type, chapter and progress in fields, then replaces the child with
     * a fragment for that chapter.
     */
    public void loadPlarChapterContent(String releaseFilePath, String _fileType, Chapter _selectedChapter,float percentProgression) {
        this.releaseFilePath=releaseFilePath;
        this.fileType=_fileType;
        this.selectedChapter=_selectedChapter;
        this.percentProgression = percentProgression;

        //generar el layout y cargar su contenido
        this.fmChapterText = ChapterTextFragment.newInstance(_selectedChapter, this.releaseFilePath, this.fileType);

        this.fmChapterText.setPercentProgression(this.percentProgression);

        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
        ft.replace(R.id.book_chaptertext_frame, this.fmChapterText);

        ft.commit();

        showChaptersTextFrame(true);

    }

    /**
     * Shows or hides the chapter fragment and its frame together, acting only when they differ
     * from the request; nothing happens when no chapter fragment exists.
     */
    public void showChaptersTextFrame(boolean show) {

        if (this.fmChapterText != null) {
            View chaptersTextFrame = this.myBookReaderParentLayout.findViewById(R.id.book_chaptertext_frame);

            if (this.fmChapterText.isHidden() || chaptersTextFrame.getVisibility() != View.VISIBLE) {
                if (show) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
                    ft.show(this.fmChapterText);

                    ft.commit();

                    chaptersTextFrame.setVisibility(View.VISIBLE);
                }
            } else {
                if (!show) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
                    ft.hide(this.fmChapterText);

                    ft.commit();

                    chaptersTextFrame.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setTextSize(int size) {
        if (this.fmChapterText != null) {
            this.fmChapterText.setTextSize(size);
        }
    }

    /**
     * Returns false when there is no chapter fragment.
     */
    public boolean chapterTextIsHidden() {
        boolean result = false;

        if (this.myBookReaderParentLayout != null && this.fmChapterText != null) {

            result = this.fmChapterText.isHidden();
        }

        return result;
    }

    /**
     * Returns 0 until a chapter fragment exists.
     */
    public float calculateReadingPercentProgression() {
        float result = 0f;

        if (this.fmChapterText != null) {
            result = this.fmChapterText.calculatePercentProgression();
        }

        return result;
    }

}
