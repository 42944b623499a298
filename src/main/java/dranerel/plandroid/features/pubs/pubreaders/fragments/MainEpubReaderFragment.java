/*
 * Hosts an EPUB reader that fills the epub_chaptertext_frame with one child fragment at a time:
 * either a paged reader for the main book or a side-by-side comparison reader for the main book
 * and a secondary book. onCreate reads the arguments stored by newInstance. onActivityCreated then
 * reads the saved web text size and opens the pager at the stored URL. A secondary EPUB picked by
 * URI is copied to a local temp file and loaded through AsyncLoadHelper. Its result arrives in
 * continueLoadingFragment, which maps the current main-book URL to the matching file in the
 * unzipped secondary book and opens the comparison view. Text size, highlighting, URL and title
 * calls go to the pager if it is set, otherwise to the comparison fragment.
 */
package dranerel.plandroid.features.pubs.pubreaders.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncFriendlyFragment;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.documentsIO.LoadHelper;
import dranerel.plandroid.plaIO.epubIO.LoadEpubResults;
import dranerel.plandroid.plaIO.epubIO.PageIndexResult;

public class MainEpubReaderFragment extends AsyncFriendlyFragment implements CompareEpubPageReadersFragment.PrincipalEpubPageChangeListener{

    //Private Variables
    private String epubIdentifier;
    /**
     * Taken from the description of the loaded secondary book in continueLoadingFragment and
     * passed to the comparison fragment.
     */
    private String secondaryEpubIdentifier;
    private String epubFilePath;
    private EpubNavContentPagerReaderFragment fmPagerContent;
    private CompareEpubPageReadersFragment fmCompareContents;
    private ArrayList <EpubPageItem> epubNavPagesList;
    private View myEpubBookReaderView;
    private int index;
    private String currentUrl;
    private int currentSpineItemNumber;
    /**
     * Reading position inside the current page, handed to each new child reader when it is
     * created.
     */
    private float percentProgression;
    /**
     * Starts at 16 and is replaced in onActivityCreated by the "webTextSizePref" preference; only
     * the comparison fragment receives it at creation.
     */
    private int currentWebTextSize = 16;
    /**
     * Becomes true only after continueLoadingFragment opens the comparison view, and
     * loadPagerContent sets it back to false. calculateReadingPercentProgression uses it to decide
     * which child reports progress.
     */
    private boolean secondaryEpubWasLoaded = false;
    /**
     * Local path of the secondary book, null until one is copied or loaded; intercepPageLoading
     * reloads the secondary only when it is set.
     */
    private String secondaryEpubFilePath = null;
    /**
     * Local copy of the secondary EPUB picked by URI; it is deleted before a new copy replaces it
     * and again in onDestroy.
     */
    private File secondaryTempFile;
    /**
     * Main book url handed to intercepPageLoading; used by the next continueLoadingFragment.
     */
    private String interceptedPageUrl;

    private static final String TAG = MainEpubReaderFragment.class.getSimpleName();
    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param _epubFilePath to load
     * @param epubNavPagesList to get start url index .* @param myEpubVersion to create fragment.
     * @return A new instance of fragment MainEpubReaderFragment.
     */
    public static MainEpubReaderFragment newInstance(String _epubIdentifier, String _epubFilePath, String myEpubVersion,
                                                 ArrayList<EpubPageItem>epubNavPagesList, String currentUrl, int index, int currentSpineItemNumber,
                                                 float percentProgression, boolean loadChaptersList) {
        MainEpubReaderFragment fragment = new MainEpubReaderFragment();
        Bundle args = new Bundle();
        args.putString("epubIdentifier", _epubIdentifier);
        args.putString("epubFilePath", _epubFilePath);
        args.putString("myEpubVersion", myEpubVersion);
        args.putParcelableArrayList("epubNavPagesList", epubNavPagesList);
        args.putString("currentUrl", currentUrl);
        args.putInt("index", index);
        args.putInt("currentSpineItemNumber", currentSpineItemNumber);
        args.putFloat("percentProgression", percentProgression);
        args.putBoolean("loadChaptersList", loadChaptersList);
        // Stored as false whatever the caller passes.
        args.putBoolean("drawChaptersListFrmLayout", false);
        fragment.setArguments(args);
        return fragment;
    }
    public MainEpubReaderFragment(){
    }
    //region <Lifecycle>
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the state
        epubIdentifier = getArguments().getString("epubIdentifier");
        epubFilePath = getArguments().getString("epubFilePath");
        getArguments().getString("myEpubVersion");
        // The navigation page list is shared with the pager and with every EpubIO page-index
        // lookup in this class.
        epubNavPagesList = getArguments().getParcelableArrayList("epubNavPagesList");
        currentUrl = getArguments().getString("currentUrl");
        currentSpineItemNumber = getArguments().getInt("currentSpineItemNumber");
        index = getArguments().getInt("index");
        percentProgression = getArguments().getFloat("percentProgression");
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myEpubBookReaderView = inflater.inflate(R.layout.reader_book_generic_epub_layout, container, false);
        return myEpubBookReaderView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here and not in onCreate, so the activity is available for the preferences lookup.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentWebTextSize = defaultSharedPreferences.getInt("webTextSizePref", 16);
        // Must run after onCreateView, because loadPagerContent looks up the frame in
        // myEpubBookReaderView.
        loadSavedState(index, currentUrl, currentSpineItemNumber, percentProgression);
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the copied secondary book so it does not stay in temp storage after the reader
        // is gone.
        if ( secondaryTempFile != null && secondaryTempFile.exists()) {
            secondaryTempFile.delete();
        }

    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    //endregion

    private void loadSavedState(int index, String currentUrl, int currentSpineItemNumber, float percentProgression) {
        this.index = index;
        this.currentUrl = currentUrl;
        this.currentSpineItemNumber = currentSpineItemNumber;
        this.percentProgression = percentProgression;
        // The stored URL, not the index, decides which page the pager opens.
        loadPagerContent(currentUrl, percentProgression);
    }

    /**
     * Replaces whatever child is in the frame with a new pager positioned at url, or at the first
     * page when url is null.
     */
    public void loadPagerContent(String url, float percentProgression) {

        // The pager is about to replace any comparison view, so progress must no longer be read
        // from the comparison fragment.
        this.secondaryEpubWasLoaded=false;

        View chaptersTextFrame = myEpubBookReaderView.findViewById(R.id.epub_chaptertext_frame);

        if (chaptersTextFrame.getVisibility() != View.VISIBLE) {
            chaptersTextFrame.setVisibility(View.VISIBLE);
        }


        if (url != null) {
            PageIndexResult result = EpubIO.getUrlPageIndex(this.epubFilePath, this.epubNavPagesList, url);
            String secondaryAnchor = url.replace("file://", "");
            if (result.isShowSecondaryInnerPage()){
                fmPagerContent = EpubNavContentPagerReaderFragment.newInstance(this.epubIdentifier, this.epubFilePath, this.epubNavPagesList, result.getPageIndex(), percentProgression, secondaryAnchor);
            }else{
                fmPagerContent = EpubNavContentPagerReaderFragment.newInstance(this.epubIdentifier, this.epubFilePath, this.epubNavPagesList, result.getPageIndex(), percentProgression, null);
            }
        }else{
            //tomar el primer capítulo
            fmPagerContent = EpubNavContentPagerReaderFragment.newInstance(this.epubIdentifier, this.epubFilePath, this.epubNavPagesList, 0, percentProgression, null);
        }

        if (fmPagerContent != null) {
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            // The four animations are used for enter, exit, pop-enter and pop-exit.
            ft.setCustomAnimations(R.anim.pla_fade_in, R.anim.pla_fade_out, R.anim.pla_fade_in, R.anim.pla_fade_out);

            // replace removes the previous child, whether it was a pager or a comparison view.
            ft.replace(R.id.epub_chaptertext_frame, fmPagerContent);
            ft.commit();
        }
        // Makes sure the new pager is shown, even if an earlier call hid it.
        showChaptersTextFrame(true);
    }

    /**
     * Progress and URL are read from the current child before loadPagerContent replaces it. While
     * a comparison view is loaded, the progress therefore comes from that view.
     */
    public void reloadCurrentContent(){
        percentProgression = calculateReadingPercentProgression();
        loadPagerContent(getCurrentUrl(), percentProgression);
    }
    public void loadCompareArticlesNavContent(String epubTexto1, String epubTexto2, float percentProgression) {

        if (epubTexto1 != null && epubTexto2 != null) {
            String _epubTexto1 = epubTexto1.replace("file://", "");
            String _epubTexto2 = epubTexto2.replace("file://", "");

            View chaptersTextFrame = this.myEpubBookReaderView.findViewById(R.id.epub_chaptertext_frame);

            if (chaptersTextFrame.getVisibility() != View.VISIBLE) {
                chaptersTextFrame.setVisibility(View.VISIBLE);
            }

            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.pla_fade_in, R.anim.pla_fade_out, R.anim.pla_fade_in, R.anim.pla_fade_out);

            //generar el layout y cargar su contenido
            this.fmCompareContents = CompareEpubPageReadersFragment.newInstance(_epubTexto1, _epubTexto2,
                    this.epubIdentifier, this.secondaryEpubIdentifier, this.epubFilePath, this.secondaryEpubFilePath, percentProgression, this.currentWebTextSize, MainEpubReaderFragment.this);

            ft.replace(R.id.epub_chaptertext_frame, fmCompareContents);
            ft.commit();

        }

    }
    /**
     * Shows or hides the pager and its frame together, and acts only when they differ from the
     * request. If the pager is hidden or the frame is not visible, only show=true does anything;
     * otherwise only show=false does. Nothing happens when there is no pager.
     */
    public void showChaptersTextFrame(boolean show) {

        if (this.fmPagerContent != null) {
            View chaptersTextFrame = this.myEpubBookReaderView.findViewById(R.id.epub_chaptertext_frame);

            if (this.fmPagerContent.isHidden() || chaptersTextFrame.getVisibility() != View.VISIBLE) {
                if (show) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
                    ft.show(this.fmPagerContent);

                    ft.commit();

                    chaptersTextFrame.setVisibility(View.VISIBLE);
                }
            } else {
                if (!show) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
                    ft.hide(this.fmPagerContent);

                    ft.commit();

                    chaptersTextFrame.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * The pager takes priority: the comparison fragment gets the size only when no pager has been
     * created.
     */
    public void setTextSize(int size) {
        if (this.fmPagerContent != null){
            this.fmPagerContent.setDefaultTextSize(size);
        }else
            if (this.fmCompareContents!=null){
                this.fmCompareContents.setDefaultTextSize(size);
            }
    }

    public void disableHighlighting(){
        if (this.fmPagerContent != null){
            this.fmPagerContent.disableHighlighting();
        }else
        if (this.fmCompareContents!=null){
            this.fmCompareContents.disableHighlighting();
        }
    }
    public void enableHighlighting(){
        if (this.fmPagerContent != null){
            this.fmPagerContent.enableHighlighting();
        }else
        if (this.fmCompareContents!=null){
            this.fmCompareContents.enableHighlighting();
        }
    }

    /**
     * Returns true when there is no pager, so a reader without content counts as hidden.
     */
    public boolean chapterTextIsHidden() {
        boolean result = true;

        if (this.fmPagerContent != null && this.myEpubBookReaderView != null && this.fmPagerContent != null) {
            result = this.fmPagerContent.isHidden();
        }

        return result;
    }

    /**
     * The comparison view supplies progress only while secondaryEpubWasLoaded is true; otherwise
     * the pager does, and 0 is returned when neither applies.
     */
    public float calculateReadingPercentProgression() {
        if (this.fmCompareContents != null && this.secondaryEpubWasLoaded){
            return this.fmCompareContents.getPercentProgression();
        }else
        if (this.fmPagerContent != null) {
            return this.fmPagerContent.getPercentProgression();
        }
        return 0;
    }

    /**
     * Returns null when neither child exists; theMainEpubPageWasLoaded relies on this.
     */
    public String getCurrentUrl() {
        if (this.fmPagerContent != null) {
            return this.fmPagerContent.getCurrentUrl();
        }else
            if (this.fmCompareContents != null) {
                return this.fmCompareContents.getCurrentUrl();
            }
        return null;
    }
    public String getEpubPageTitle() {
        String title = null;
        if (this.fmPagerContent != null) {
            title = this.fmPagerContent.getCurrentPageTitle();
        }else
        if (this.fmCompareContents != null) {
            title = this.fmCompareContents.getCurrentPageTitle();
        }
        // An empty title is reported as null, just like a missing one.
        if (title != null && !"".equals(title)) {
            return title;
        }
        return null;
    }

    /**
     * With a pager, the pager's own history decides. Without one, back is possible whenever a
     * comparison view exists.
     */
    public boolean canGoBack() {
        if (this.fmPagerContent!=null){
            return this.fmPagerContent.canGoBack();
        }
        else{
            return this.fmCompareContents != null;
        }
    }

    @Override
    public boolean onBackPressed() {

        return false;
    }

    /**
     * With only a pager, it steps back in the pager's history. Otherwise it rebuilds the pager at
     * the current URL and progress, then clears fmCompareContents so that later calls no longer
     * fall back to the comparison view.
     */
    public void goBack() {
        if (this.fmPagerContent != null && this.fmCompareContents == null) {
            this.fmPagerContent.goBack();
        }else{
            reloadCurrentContent();
            this.fmCompareContents=null;
        }
    }

    public void activatePagerSliding(boolean activate) {
        if (this.fmPagerContent != null) {
            this.fmPagerContent.activatePagerSliding(activate);
        }
    }


    /**
     * Copies the document behind a content URI to a local temp file, then loads that path
     * asynchronously.
     */
    public void loadSecondaryEpub(Uri data) {
        try {

            DocumentFile secondaryEpubDFsModel = DocumentFile.fromSingleUri(getActivity(), data);
            // The URI is wrapped as a DocumentFile and described as an "epub" Document; when that
            // gives null, nothing is copied or loaded.
            Document secondaryEpubDocModel = LoadHelper.getPlaDocumentFromDocumentFile(getContext(),
                    secondaryEpubDFsModel,
                    "epub",
                    null,
                    null);

            if (secondaryEpubDocModel != null) {

                InputStream inputStreamSecondaryEpub = getActivity().getContentResolver().openInputStream(data);
                if (this.secondaryTempFile != null && this.secondaryTempFile.exists()) {
                    this.secondaryTempFile.delete();
                }
                // The temp file is named after the book's short file name, and
                // continueLoadingFragment later checks that name's prefix.
                this.secondaryTempFile = FileIO.createEmptyLocalTempFile(secondaryEpubDocModel.getBookShortFileName());
                FileIO.saveInputStreamToFile(inputStreamSecondaryEpub, this.secondaryTempFile);
                this.secondaryEpubFilePath = this.secondaryTempFile.getPath();


                this.loadSecondaryEpub(this.secondaryEpubFilePath);

            }

        } catch (IOException e) {
            // On an I/O failure the error is only logged, and the secondary state is left
            // unchanged.
            PlaLogger.appendLog(TAG,e);
        }
    }

    public void loadSecondaryEpub(String openEpubPath) {
        // The load result comes back as a LoadEpubResults in continueLoadingFragment.
        AsyncLoadHelper.loadEpub(this, openEpubPath);
    }

    public boolean theMainEpubPageWasLoaded() {
        // True once a child reports a current URL.
        return this.getCurrentUrl()!=null;
    }

    public boolean isSecondaryEpubWasLoaded() {
        return this.secondaryEpubWasLoaded;
    }

    /**
     * Called by the comparison view with a main-book URL. If the URL maps to a navigation page
     * (index 0 or more) and a secondary path is known, the URL is kept and the secondary book is
     * reloaded, so that continueLoadingFragment rebuilds the comparison at that page. Returns
     * false in every case.
     */
    @Override
    public boolean intercepPageLoading(String mainPageUrl) {
        if (EpubIO.getUrlPageIndex(epubFilePath,epubNavPagesList,mainPageUrl).getPageIndex()>=0){
            if (this.secondaryEpubFilePath!=null){
                this.interceptedPageUrl = mainPageUrl;
                this.loadSecondaryEpub(this.secondaryEpubFilePath);
            }
            return false;
        }
        return false;
    }

    @Override
    public void continueLoadingFragment(Object data) {
        LoadEpubResults result = (LoadEpubResults) data;
        // The intercepted URL is taken and cleared, so a later load that was not intercepted falls
        // back to the current URL.
        String interceptedUrl = this.interceptedPageUrl;
        this.interceptedPageUrl = null;
        // On an error result no field changes and no view is opened.
        if (!result.isError()){
            this.secondaryEpubFilePath=result.getEpubFilePath();

            this.secondaryEpubIdentifier = result.getLoadedEpubDescription().getIdentifier();

            // Example: url "/m/OEBPS/Text/10_ch.xhtml" gives secondaryUrl "OEBPS/Text/10_ch.xhtml"
            // and file name "10_ch.xhtml". A secondary named "ws_…" or "temp_ws_…" gives
            // "4010_ch.xhtml"; one named "w_…" or "temp_w_…" drops the first two characters,
            // giving "_ch.xhtml". The result is appended to the secondary's unzipped directory.
            String url = interceptedUrl != null ? interceptedUrl : this.getCurrentUrl();
            if (url!=null){
                int start = url.indexOf("OEBPS");
                if (start>=0){
                    String sufijo = "40";
                    File secondaryEpubFileTmp = new File(this.secondaryEpubFilePath);
                    File secondaryEpubUnzippedFile = EpubIO.getEpubUnzipedDirectory(secondaryEpubFileTmp.getName());

                    String secondaryUrl = url.substring(start);
                    int startFileName = secondaryUrl.lastIndexOf("/") + 1;
                    String secondaryUrlFileName = secondaryUrl.substring(startFileName);
                    String secondaryUrlFinal = secondaryUrlFileName;
                    if (secondaryEpubFileTmp.getName().startsWith("ws_") || secondaryEpubFileTmp.getName().startsWith("temp_ws_")) {
                        secondaryUrlFinal = sufijo + secondaryUrlFinal;
                    }else if (secondaryEpubFileTmp.getName().startsWith("w_") || secondaryEpubFileTmp.getName().startsWith("temp_w_")) {
                        secondaryUrlFinal = secondaryUrlFinal.substring(2);
                    }
                    // String.replace swaps every occurrence of the file name inside secondaryUrl,
                    // not only the last path segment.
                    String secondaryEpubUri = secondaryEpubUnzippedFile.getPath() + "/" + secondaryUrl.replace(secondaryUrlFileName, secondaryUrlFinal);

                    // Progress is read before the flag is set, so it comes from whichever child
                    // was current before this call.
                    this.loadCompareArticlesNavContent(url, secondaryEpubUri, this.calculateReadingPercentProgression());
                    this.secondaryEpubWasLoaded=true;
                }else{
                    // A URL without "OEBPS" shows this message; a null URL does nothing at all.
                    Toast.makeText(getContext(),"The secondary bible hasn't the right EPUB format.",Toast.LENGTH_SHORT).show();
                }
            }

        }
    }
}
