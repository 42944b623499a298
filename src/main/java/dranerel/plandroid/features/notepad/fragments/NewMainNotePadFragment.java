/*
 * Shows a notes HTML file in an editable web view, turns Scripture references into links when a
 * Bible is loaded, and writes edits back to the same file. Arguments from newInstance are copied
 * into fields in onCreate. onActivityCreated then either hands Bible loading to AsyncLoadHelper or
 * calls continueLoadingFragment directly, which configures the view, wraps the notes in the page
 * template and loads them. Saving is two-step: onPause asks the notes view for its content, and
 * the view answers through lastEditedContentReceived. The reference list built while wrapping is
 * later indexed by onScriptureRequested.
 */
package dranerel.plandroid.features.notepad.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.AsyncFriendlyFragment;
import dranerel.plandroid.asyncLoaders.AsyncLoadHelper;
import dranerel.plandroid.epubsupport.ScriptureReferenceRequestListener;
import dranerel.plandroid.features.notepad.NotesViewJavaInterface;
import dranerel.plandroid.features.notepad.PLANotesView;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.plaIO.bibleIO.BibleIO;
import dranerel.plandroid.planavigation.PLAParser;
import dranerel.plandroid.planavigation.ScriptureClickableHtmlReference;
import dranerel.plandroid.planavigation.ScriptureParsingResult;
import dranerel.plandroid.printing.PrintIO;

/**
 * The notes view calls back into this fragment through the implemented listeners:
 * onScriptureRequested for reference clicks, lastEditedContentReceived for saving, and
 * onSelectionModeActivated, which does nothing here.
 */
public class NewMainNotePadFragment extends AsyncFriendlyFragment
        implements ScriptureReferenceRequestListener, PLANotesView.PlaNotesEditorListener, PLANotesView.EditionListener {

    private View fragmentView;

    /**
     * Stays null until onActivityCreated, so the public methods that forward to it check for null
     * first.
     */
    PLANotesView webNotesView;

    HorizontalScrollView hScrollToolbar;

    /**
     * When fileText is null, loadNotesAsHtml reads the notes from filePath instead; filePath is
     * null for fragments made with the no-argument newInstance.
     */
    private String fileText, filePath;

    /**
     * Indexed by position in onScriptureRequested; it is null when no Bible was current while
     * wrapping, so clicks are then ignored.
     */
    ArrayList<ScriptureClickableHtmlReference> listOfScriptureHtmlRefs;

    /**
     * Passed to the web view as its default font size.
     */
    private int defaultTextSize = 16;

    /**
     * Scroll target as a percentage of content height; set to 0 after the first scroll so it is
     * used once.
     */
    private int percentProgression;

    /**
     * When true, onActivityCreated skips all loading and the view stays empty.
     */
    private boolean waitScreen = true;

    /**
     * Once set, both onPause and lastEditedContentReceived skip saving, so a deleted file is not
     * written again. Nothing here sets it back to false.
     */
    boolean fileWasDeletedByUser = false;

    /**
     * Builds a fragment that loads at once; fileText may be null to read from filePath instead.
     */
    public static NewMainNotePadFragment newInstance(String fileText, String filePath, int percentProgression) {
        NewMainNotePadFragment fragment = new NewMainNotePadFragment();
        Bundle args = new Bundle();
        args.putBoolean("waitScreen", false);
        args.putString("fileText", fileText);
        args.putString("filePath", filePath);
        args.putInt("percentProgression", percentProgression);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a placeholder with waitScreen set, which loads nothing and has no file path.
     */
    public static NewMainNotePadFragment newInstance() {
        NewMainNotePadFragment fragment = new NewMainNotePadFragment();
        Bundle args = new Bundle();
        args.putBoolean("waitScreen", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factories set arguments, so getArguments is non-null. Keys absent in the
        // placeholder give null strings and a progression of 0.
        this.fileText = getArguments().getString("fileText");
        this.filePath = getArguments().getString("filePath");
        this.waitScreen = getArguments().getBoolean("waitScreen");
        this.percentProgression = getArguments().getInt("percentProgression");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so later steps can find child views after inflation.
        fragmentView = inflater.inflate(R.layout.reader_html_notes_layout, container, false);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.webNotesView = (PLANotesView) fragmentView.findViewById(R.id.myPlaNotesView);
        ProgressBar pb = (ProgressBar) fragmentView.findViewById(R.id.tempProgressBar);

        if (!waitScreen) { // We continue
            // A needed Bible is loaded through AsyncLoadHelper; otherwise loading continues at
            // once with a data value that continueLoadingFragment never reads.
            if (BibleIO.needLoadCurrentBible(getContext(), null)) {
                AsyncLoadHelper.loadDefaultBible(this);
            } else {
                continueLoadingFragment(true);
            }
        }
    }

    // Asks the notes view for its last edited content, which is then saved.
    public void requestLastEditedContent() {
        if (this.webNotesView != null) {
            this.webNotesView.requestLastEditedContent();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        // The save is not done here: the request returns at once and the content arrives later
        // through lastEditedContentReceived.
        if (this.filePath != null && !fileWasDeletedByUser)
        {
            this.requestLastEditedContent();
        }
        super.onPause();
    }

    /**
     * Null or empty notes are skipped, so an empty reply never truncates the file.
     */
    private void saveCurrentNotes(String notes)
    {
        File fileToBeSaved = new File(filePath);
        if (notes != null && !"".equals(notes)) {
            saveNotes(fileToBeSaved, notes);
        }
    }

    private void saveNotes(File fileToBeSaved,String generatedNotes) {
            FileOutputStream theFile = null;
            BufferedOutputStream writeTheFile = null;
            try {
                // Opening without append truncates any existing file before the new content is
                // written.
                theFile = new FileOutputStream(fileToBeSaved);
                writeTheFile = new BufferedOutputStream(theFile);
                writeTheFile.write(generatedNotes.getBytes());
                writeTheFile.flush();
                // The toast shows only after write and flush succeed; an IOException is logged
                // instead and no toast appears.
                Toast.makeText(PlandroidApp.getContext(), R.string.filesaved_Text,
                        Toast.LENGTH_LONG).show();
            } catch (IOException e1) {
                PlaLogger.appendLog(NewMainNotePadFragment.class.getSimpleName(), e1);
            } finally {
                // Both streams are closed in the finally block whether or not the write succeeded;
                // a failure while closing is only logged.
                try {
                    if (theFile != null) {
                        theFile.close();
                    }

                    if (writeTheFile != null) {
                        writeTheFile.close();
                    }
                } catch (IOException e) {
                    PlaLogger.appendLog(NewMainNotePadFragment.class.getSimpleName(), e, true);
                }
            }

    }


    @Override
    public void onDetach() {

        super.onDetach();
    }

    /**
     * Listeners and the JavaScript interface are attached before loadDataWithBaseURL, because an
     * injected interface becomes visible to page scripts only on the next page load.
     */
    @Override
    public void continueLoadingFragment(Object data) {
        // Find the notes view
        this.webNotesView = fragmentView.findViewById(R.id.myPlaNotesView);
        this.webNotesView.setContainerFragment(this);

        // The cast requires the host activity to be an AppCompatActivity.
        AppCompatActivity currentActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = currentActivity.getSupportActionBar();
        this.webNotesView.setCurrentActivityToolbar(actionBar);

        this.webNotesView.setPlaScriptureReferenceRequestsListener(this);
        this.webNotesView.setPlaNotesEditorListener(this);
        WebSettings webSettings = this.webNotesView.getSettings();
        webSettings.setDefaultFontSize(this.defaultTextSize);
        webSettings.setJavaScriptEnabled(true);

        // Turning off the wide viewport and turning on overview mode fits the page to the screen
        // width, while pinch zoom stays on without on-screen zoom buttons.
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        NotesViewJavaInterface notesViewJI = new NotesViewJavaInterface(getActivity(), this.webNotesView);

        this.webNotesView.addJavascriptInterface(
                notesViewJI,
                notesViewJI.getInterfaceName()
        );

        // Only text passed in is normalized; notes read from disk in loadNotesAsHtml skip this
        // step.
        if (this.fileText != null) {
            this.fileText = normalizeHtml(this.fileText);
        }

        // Requires filePath to be non-null, because loadNotesAsHtml always builds a File from it.
        this.fileText = loadNotesAsHtml(this.fileText, this.filePath);

        // An empty result means the file was missing or the notes were empty, and nothing is
        // loaded.
        if (!"".equals(this.fileText)) {
            this.webNotesView.loadDataWithBaseURL(null, this.fileText, "text/html", "UTF-8", null);
        }

        this.webNotesView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Pages starting with "http" or "www" are stopped and opened in an external app
                // through an ACTION_VIEW intent.
                String schemeHttp = "http";
                String prefixWww = "www";
                if (url.startsWith(schemeHttp) || url.startsWith(prefixWww)) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                String schemeHttp = "http";
                String prefixWww = "www";
                if (url.startsWith(schemeHttp) || url.startsWith(prefixWww))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                // Returns true for every URL, so the web view never navigates by itself; links
                // that are not http or www do nothing.
                return(true);
            }
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Keeps the notes view's stored scale in step with pinch zoom.
                updateCurrentScale(newScale);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                // The 300 ms delay gives the page time to lay out, so getContentHeight is measured
                // after loading.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Applied once and then reset to 0, so later page loads do not scroll
                        // again. y = top + (contentHeight - top) * percentProgression / 100; for
                        // example, top 0, height 2000 and progression 50 give y = 1000.
                        if (percentProgression > 0) {
                            float howMuchDown = (float) (view.getContentHeight() - view.getTop()) * percentProgression / 100f;
                            int y = Math.round(view.getTop() + howMuchDown);
                            view.scrollTo(0, y);
                            percentProgression = 0;
                        }
                    }
                }, 300);

            }
        });
    }

    public void updateCurrentScale(float newScale) {
        if (this.webNotesView != null)
            this.webNotesView.setmCurrentScale(newScale);
    }

    /**
     * Splices the notes into the page template. For a template "<html><head>\n<meta/>",
     * indexOf("<head>") is 6, so htmlHeadTag is 12 and the prefix is "<html><head>". Theme
     * JavaScript comes next, then the rest from index 13, which drops the one character after
     * "<head>". The editable-div markers, the notes and the template end follow.
     */
    private String loadNotesAsHtml(String pHtml, String filePath) {

        // The dark script is chosen only when the theme's background attribute resolves to the
        // platform dark screen background.
        final int THEME_RES_ID = PlandroidApp.getThemedResId(this.getContext().getTheme(), R.attr.theme_bg_color);

        File fileToBeOpen = new File(filePath);
        if (pHtml == null) {
            if (fileToBeOpen.exists()) {
                // A missing file gives an empty string and a toast, so the caller loads nothing.
                pHtml = FileIO.getContents(fileToBeOpen, "utf-8");
            } else {
                Toast.makeText(PlandroidApp.getContext(),
                        getString(R.string.filenotfound_message) + fileToBeOpen.getPath(), Toast.LENGTH_LONG).show();
                pHtml = "";
            }
        }
        if (!"".equals(pHtml)) {

            String htmlContentStart = getString(R.string.htmlContentStart);
            String htmlContentEnd = getString(R.string.htmlContentEnd);
            int htmlHeadTag = htmlContentStart.indexOf("<head>") + "<head>".length();
            StringBuilder sbHtml = new StringBuilder();
            sbHtml.append(htmlContentStart.substring(0, htmlHeadTag));
            sbHtml.append("\r\n");
            if (android.R.drawable.screen_background_dark == THEME_RES_ID) {
                sbHtml.append(PLANotesView.javaScriptInsertForNotesDark); // JavaScript code to be inserted.
            } else {
                sbHtml.append(PLANotesView.javaScriptInsertForNotesLight); // JavaScript code to be inserted, light variant.
            }
            String startPlaEditableToInsert = PlandroidApp.getContext().getString(R.string.startPlaEditableDivToInsert);
            String endPlaEditableToInsert = PlandroidApp.getContext().getString(R.string.endPlaEditableDivToInsert);
            int lengthHhead = "<head>".length();
            int tempLoc = htmlContentStart.indexOf("<head>");

            // With a Bible, notes are parsed twice: once to link references, then inside the
            // editable div to collect clickable references. If the first parse returns null, the
            // raw notes are returned without the template.
            if (BibleIO.getCurrentBible() != null) {
                // Add links for Scripture references
                String linkedNotesHtml = PLAParser.getNotesScriptureParsingResult(pHtml);
                if (linkedNotesHtml != null) {
                    sbHtml.append(htmlContentStart.substring(tempLoc + lengthHhead + 1));
                    StringBuilder sbScriptures = new StringBuilder(startPlaEditableToInsert);
                    sbScriptures.append("\n");
                    sbScriptures.append(linkedNotesHtml);
                    sbScriptures.append("\n");
                    sbScriptures.append(endPlaEditableToInsert);
                    ScriptureParsingResult resultScripturesHRef = PLAParser.getHtmlScriptureReferences(sbScriptures.toString());
                    String newHtmlContent = resultScripturesHRef.getNewHtmlContent();
                    sbHtml.append("\n");
                    sbHtml.append(newHtmlContent);
                    sbHtml.append("\n");
                    sbHtml.append(htmlContentEnd);

                    this.listOfScriptureHtmlRefs = resultScripturesHRef.getListOfScriptureHtmlRefs();
                    return sbHtml.toString();
                }
            } else {
                // Clearing the list makes later reference clicks do nothing.
                listOfScriptureHtmlRefs = null;
                sbHtml.append(htmlContentStart.substring(tempLoc + lengthHhead + 1));
                sbHtml.append("\r\n");
                sbHtml.append(startPlaEditableToInsert);
                sbHtml.append("\r\n");
                sbHtml.append(pHtml);
                sbHtml.append("\r\n");
                sbHtml.append(endPlaEditableToInsert);
                sbHtml.append("\r\n");
                sbHtml.append(htmlContentEnd);
                pHtml = sbHtml.toString();
            }
        }
        return pHtml;
    }

    private String normalizeHtml(String html) {
        // Jsoup builds a full document, so outerHtml adds html, head and body tags when the input
        // lacks them.
        Document notes = Jsoup.parse(html, "");
        Elements spans = notes.getElementsByTag("span");
        // We remove spans which are empty, except the first one
        for (int x = 1; x < spans.size(); x++) {
            Element span = spans.get(x);
            if ("".equals(span.text())) {
                span.remove();
            }
        }
        // Inline style is removed from every reference marked plaxScripRef except those whose
        // platype is notesScripRef.
        Elements scriptureRefs = notes.getElementsByClass("plaxScripRef").not("[platype=notesScripRef]");
        for (Element scriptureRef : scriptureRefs) {
            scriptureRef.attributes().remove("style");
        }

        return notes.outerHtml();
    }

    @Override
    public void onScriptureRequested(int position) {
        if (listOfScriptureHtmlRefs != null) {
            // position must be within the list built by loadNotesAsHtml.
            ScriptureClickableHtmlReference scriptureHRef = listOfScriptureHtmlRefs.get(position);
            scriptureHRef.onReferenceClicked(getActivity());
        }
    }

    @Override
    public void lastEditedContentReceived(String lastEditedContent) {
        // The deletion check is repeated here because the reply can arrive after
        // notifyUserDeletedCurrentFile was called.
        if (lastEditedContent != null && !"".equals(lastEditedContent) && !fileWasDeletedByUser) {
            this.saveCurrentNotes(lastEditedContent);
        }
    }

    @Override
    public void onSelectionModeActivated(boolean isActivated) { }

    /**
     * Does nothing before onActivityCreated has found the notes view.
     */
    public void showOrHideEditionToolbar() {
        if (this.webNotesView != null)
            this.webNotesView.showOrHideEditionToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Printing runs only on KitKat or later with a loaded file, and the job is named after
            // the file, so "sermon.html" gives the job name "sermon.html". The item counts as
            // handled even when nothing is printed.
            case R.id.print_chapter:

                if (this.filePath != null && this.webNotesView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        File note = new File(filePath);
                        String jobName = note.getName();
                        PrintIO.createWebPrintJob(getActivity(), this.webNotesView, jobName);
                    }
                }

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from outside the fragment when the open file is removed; from then on no save takes
     * place.
     */
    public void notifyUserDeletedCurrentFile() {
        fileWasDeletedByUser = true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}
