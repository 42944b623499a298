/*
 * Shows one localized publication: its cover image in a WebView, its title with the language below
 * it, and a button for each download format. onCreate reads the title, cover URL, localized file
 * and language from the arguments, and onActivityCreated draws everything once the activity
 * exists. Each format button is enabled only when the localized file has entries for that format.
 * All format buttons share one click listener, which uses the button's tag to pick the file list
 * and passes it to the host activity through OnLocalizedDownloadRequestListener.
 */
package dranerel.plandroid.features.jworg.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dranerel.plandroid.R;
import dranerel.plandroid.jworg.webIO.JwOrgFileInfo;
import dranerel.plandroid.jworg.webIO.JwOrgLocalizedFile;

/**
 * Owns no download logic itself; every download request goes to the activity.
 */
public class JwOrgPublicationLocalizedFragment extends Fragment {
    private static final String TAG = JwOrgPublicationLocalizedFragment.class.getSimpleName();
    private View fragmentView;
    private String pubTitle;
    private String coverImgUrl;
    private OnLocalizedDownloadRequestListener downloadRequestListener;
    WebView jwPubItemImage;
    TextView jwPubItemTitle;
    /**
     * Held per instance. Each onCreate sets it from its own arguments, and the click listener
     * reads it when a click happens.
     */
    private JwOrgLocalizedFile localizedJwOrgFile = null;

    /**
     * Shown only as the second line of the title text.
     */
    private String language;

    Button epubBtn;
    Button pdfBtn;
    Button rtfBtn;
    Button brlBtn;
    Button mobiBtn;
    Button mp3Btn;
    Button aacBtn;
    Button onlineBtn;
    Button languageBtn;


    /**
     * Packs all display data into the arguments so the fragment can be rebuilt by the framework
     * through the empty constructor.
     */
    public static JwOrgPublicationLocalizedFragment newInstance(String pubTitle,String coverImgUrl, JwOrgLocalizedFile localizedFile, String language) {
        JwOrgPublicationLocalizedFragment fragment = new JwOrgPublicationLocalizedFragment();
        Bundle args = new Bundle();
        args.putString("pubTitle", pubTitle);
        args.putString("coverImgUrl",coverImgUrl);
        args.putParcelable("localizedJwOrgFile", localizedFile);
        args.putString("language",language);
        fragment.setArguments(args);
        return fragment;
    }

    // Required empty public constructor
    public JwOrgPublicationLocalizedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pubTitle = getArguments().getString("pubTitle");
        coverImgUrl = getArguments().getString("coverImgUrl");
        // JwOrgLocalizedFile is stored as a Parcelable, so it must implement Parcelable to be
        // passed in the arguments.
        localizedJwOrgFile = getArguments().getParcelable("localizedJwOrgFile");
        language=getArguments().getString("language");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.jworg_pub_webitem, container, false);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // Throws with an explanatory message if the activity cannot receive download requests.
            downloadRequestListener = (OnLocalizedDownloadRequestListener) activity;
        }
        catch (ClassCastException ccEx) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLocalizedDownloadRequestListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

            // Drawing waits until here because it needs both the inflated view and getActivity().
            drawLocalizedDownloadLinks(localizedJwOrgFile, coverImgUrl);
    }

    private void drawLocalizedDownloadLinks(JwOrgLocalizedFile localizedFile, String coverImgUrl)
    {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        jwPubItemImage = (WebView)fragmentView.findViewById(R.id.jwPubImage);
        jwPubItemTitle = (TextView)fragmentView.findViewById(R.id.jwPubTitle);
        epubBtn = (Button)fragmentView.findViewById(R.id.ButtonEpub);
        pdfBtn = (Button)fragmentView.findViewById(R.id.ButtonPdf);
        rtfBtn = (Button)fragmentView.findViewById(R.id.ButtonRtf);
        brlBtn = (Button)fragmentView.findViewById(R.id.ButtonBrl);
        mobiBtn = (Button)fragmentView.findViewById(R.id.ButtonMobi);
        mp3Btn = (Button)fragmentView.findViewById(R.id.ButtonMp3);
        aacBtn = (Button)fragmentView.findViewById(R.id.ButtonAac);
        onlineBtn = (Button)fragmentView.findViewById(R.id.ButtonOnline);
        languageBtn=(Button) fragmentView.findViewById(R.id.btnOthLanguages);


        TypedValue textColor = new TypedValue();
        Activity activity = this.getActivity();
        activity.getTheme().resolveAttribute(R.attr.reading_text_style,
                textColor, true);

        WebSettings webSettings = jwPubItemImage.getSettings();

        // JavaScript is turned on for the cover WebView, which only displays the generated image
        // page.
        webSettings.setJavaScriptEnabled(true);

        // setAllowFileAccessFromFileURLs exists only from Jelly Bean (API 16), so older devices
        // skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        // The URL is HTML-escaped so quotes inside it cannot end the single-quoted src attribute.
        // For example, a'b becomes a&#39;b. String.valueOf turns null into "null". The trailing "'
        // " closes the attribute.
        String imageSrcTxt = TextUtils.htmlEncode(String.valueOf(coverImgUrl)) + "' ";
        jwPubItemImage.setBackgroundColor(Color.TRANSPARENT);

        // coverImgUrl is both the base URL and the history URL, so the page resolves against the
        // image's own location. The image is limited to 102 by 202 pixels and sits on the
        // transparent background set above.
        jwPubItemImage.loadDataWithBaseURL(coverImgUrl, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head>"
                        + "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
                        + "<head><body>" +
                        "<div id=\"imageDiv\" style=\"max-height:202px;\">" +
                        "<img src='" + imageSrcTxt +
                        " alt='' style=\"max-width:102px;max-height:202px;\"/>" +
                        "</div>" +
                        "</body></html>", "text/html", "utf-8", coverImgUrl);

        // The title and language are joined with a line break so they appear on two lines.
        jwPubItemTitle.setText(pubTitle+" \r\n"+ language);





        // All format buttons share myListener; the string tag set next is what tells the listener
        // which format was clicked.
        epubBtn.setOnClickListener(myListener);
        epubBtn.setTag("epub");
        // A format is offered only when its array is non-null and has at least one element. For
        // example, if getPDF() returns an empty array, the PDF button is disabled and cannot send
        // an empty list.
        if (localizedFile.getEPUB() != null && localizedFile.getEPUB().length > 0) {
            epubBtn.setEnabled(true);
        }
        else{
            epubBtn.setEnabled(false);
        }

        pdfBtn.setOnClickListener(myListener);
        pdfBtn.setTag("pdf");
        if (localizedFile.getPDF() != null && localizedFile.getPDF().length > 0) {
            pdfBtn.setEnabled(true);
        }
        else{
            pdfBtn.setEnabled(false);
        }

        rtfBtn.setOnClickListener(myListener);
        rtfBtn.setTag("rtf");
        if (localizedFile.getRTF() != null && localizedFile.getRTF().length > 0) {
            rtfBtn.setEnabled(true);
        }
        else{
            rtfBtn.setEnabled(false);
        }

        brlBtn.setOnClickListener(myListener);
        brlBtn.setTag("brl");
        if (localizedFile.getBRL() != null && localizedFile.getBRL().length > 0) {
            brlBtn.setEnabled(true);
        }
        else{
            brlBtn.setEnabled(false);
        }

        mobiBtn.setOnClickListener(myListener);
        mobiBtn.setTag("mobi");
        if (localizedFile.getMOBI() != null && localizedFile.getMOBI().length > 0) {
            mobiBtn.setEnabled(true);
        }
        else{
            mobiBtn.setEnabled(false);
        }

        mp3Btn.setOnClickListener(myListener);
        mp3Btn.setTag("mp3");
        if (localizedFile.getMP3() != null && localizedFile.getMP3().length > 0) {
            mp3Btn.setEnabled(true);
        }
        else{
            mp3Btn.setEnabled(false);
        }

        aacBtn.setOnClickListener(myListener);
        aacBtn.setTag("aac");
        if (localizedFile.getAAC() != null && localizedFile.getAAC().length > 0) {
            aacBtn.setEnabled(true);
        }
        else{
            aacBtn.setEnabled(false);
        }

        // The online button is always disabled and the other-languages button always hidden in
        // this view.
        onlineBtn.setEnabled(false);
        languageBtn.setVisibility(View.GONE);
    }

    /**
     * Declared as a field so that one listener object serves every format button.
     */
    private final View.OnClickListener myListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is one of the seven format strings set in drawLocalizedDownloadLinks. Any
            // other tag matches no branch and sends nothing.
            String formatType = v.getTag().toString();

            if ("epub".equals(formatType)) {
                downloadRequestListener.onLocalizedDownloadRequest(formatType, localizedJwOrgFile.getEPUB());
            }
            else if ("pdf".equals(formatType)) {
                downloadRequestListener.onLocalizedDownloadRequest(formatType, localizedJwOrgFile.getPDF());
            }
            else if ("rtf".equals(formatType)) {
                downloadRequestListener.onLocalizedDownloadRequest(formatType, localizedJwOrgFile.getRTF());
            }
            else if ("brl".equals(formatType)) {
                downloadRequestListener.onLocalizedDownloadRequest(formatType, localizedJwOrgFile.getBRL());
            }
            else if ("mp3".equals(formatType)) {
                downloadRequestListener.onLocalizedDownloadRequest(formatType, localizedJwOrgFile.getMP3());
            }
            else if ("mobi".equals(formatType)) {
                downloadRequestListener.onLocalizedDownloadRequest(formatType, localizedJwOrgFile.getMOBI());
            }
            else if ("aac".equals(formatType)) {
                downloadRequestListener.onLocalizedDownloadRequest(formatType, localizedJwOrgFile.getAAC());
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the file under the same key used in the arguments.
        savedInstanceState.putParcelable("localizedJwOrgFile", localizedJwOrgFile);
    }

    /**
     * Receives the format name, such as "pdf", and the matching file-info array from the localized
     * file.
     */
    public interface OnLocalizedDownloadRequestListener {
        void onLocalizedDownloadRequest(String formatType, JwOrgFileInfo[] jwOrgFileInfos);
    }

}
