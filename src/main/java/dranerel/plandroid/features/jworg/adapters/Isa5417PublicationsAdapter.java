/*
 * Shows a list of Isa5417Publication items, one row each, with a cover image in a WebView, a
 * title, and five format buttons (epub, pdf, rtf, brl, mp3). getView builds a small HTML page for
 * the image and loads it into the row's WebView. Each button gets a tag of the form
 * "format#position", and a button is enabled only when the item has that format. The single shared
 * myListener splits the tag of the clicked button and passes the format and the row index to the
 * host fragment. The constructor casts that fragment to OnPublicationButtonClickedListener.
 */
package dranerel.plandroid.features.jworg.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import dranerel.plandroid.R;
import dranerel.plandroid.features.jworg.Isa5417Publication;

public class Isa5417PublicationsAdapter extends ArrayAdapter<Isa5417Publication> {


    /**
     * Callback for a format button click: strArg is the format name taken from the tag, such as
     * "pdf", and intArg is the adapter position of the row.
     */
    public interface OnPublicationButtonClickedListener{
        void onPublicationButtonClicked(String strArg, int intArg);
    }

    /**
     * The fragment passed to the constructor, cast once. Every button click is sent to it.
     */
    private final OnPublicationButtonClickedListener mListener;
    // Button tags have the form "<format>#<position>"
    private final View.OnClickListener myListener = new View.OnClickListener(){

        // A tag "mp3#4" splits on '#' into ["mp3", "4"], so the call is
        // onPublicationButtonClicked("mp3", 4). The tag needs a '#' followed by an integer, which
        // getView always writes before any click can happen.
        @Override
        public void onClick(View v) {
            Integer positionValue;
            String btnTag;

            btnTag = v.getTag().toString();
            String [] splitTabs = btnTag.split("[#]");

            positionValue= Integer.parseInt(splitTabs[1]);

            mListener.onPublicationButtonClicked(splitTabs[0], positionValue);
        }
    };

    /**
     * frag must implement OnPublicationButtonClickedListener. If it does not, the cast throws
     * ClassCastException when the adapter is built, not on the first click.
     */
    public Isa5417PublicationsAdapter(Context context, int textViewResourceId, List<Isa5417Publication> pubItemsList, Fragment frag) {

        super(context, textViewResourceId, pubItemsList);
        this.mListener = (OnPublicationButtonClickedListener) frag;
    }

    /**
     * Every row field is set again on each call, because a recycled view keeps the image, title,
     * tags and enabled states of the row it showed before.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ViewHolder"})
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {

        Isa5417Publication pub_item = this.getItem(position);

        View v = convertView;
        Isa5417PubViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.isa5417_pub_webitem, parent, false);

            holder = new Isa5417PubViewHolder();
            holder.jwPubItemImage = v.findViewById(R.id.jwPubImage);
            holder.jwPubItemTitle = v.findViewById(R.id.jwPubTitle);
            holder.epubBtn = v.findViewById(R.id.ButtonEpub);
            holder.pdfBtn = v.findViewById(R.id.ButtonPdf);
            holder.rtfBtn = v.findViewById(R.id.ButtonRtf);
            holder.brlBtn = v.findViewById(R.id.ButtonBrl);
            holder.mp3Btn = v.findViewById(R.id.ButtonMp3);
            v.setTag(holder);
        } else {
            holder = (Isa5417PubViewHolder) v.getTag();
        }

        if (pub_item != null) {
            TypedValue typedValue = new TypedValue();
            Context ctx = this.getContext();
            Resources.Theme theme = ctx.getTheme();
            theme.resolveAttribute(R.attr.reading_text_style, typedValue, true);

            // setAllowFileAccessFromFileURLs was added in API 16 (JELLY_BEAN), so the call is
            // guarded on older devices.
            WebSettings settings = holder.jwPubItemImage.getSettings();
            settings.setJavaScriptEnabled(true);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                settings.setAllowFileAccessFromFileURLs(true);
            }

            StringBuilder html_str = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            html_str.append("<html><head>");
            html_str.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");

            html_str.append("<head><body>");
            html_str.append("<div id=\"imageDiv\" style=\"max-height:202px;\">");

            html_str.append("<img src='");
            if(pub_item.getLocalImgUrl()!=null){
                String contentProviderUri = "content://dranerel.plandroid.jworg.cache.ImageFileContentProvider/"+pub_item.getLocalImgUrl();
                html_str.append(TextUtils.htmlEncode(contentProviderUri) + "' ");
            }else{
                // String.valueOf turns a null image URL into the text "null" instead of throwing.
                html_str.append(TextUtils.htmlEncode(String.valueOf(pub_item.getImgUrl())) + "' ");
            }
            html_str.append(" alt='' style=\"max-width:102px;max-height:202px;\"/>");
            html_str.append("</div>");
            html_str.append("</body></html>");

            // A fully transparent background lets the row's own background show around the image.
            holder.jwPubItemImage.setBackgroundColor(0x00000000);

            // getImgUrl() is used both as the base URL, which resolves relative references in the
            // page, and as the history URL.
            holder.jwPubItemImage.loadDataWithBaseURL(pub_item.getImgUrl(), html_str.toString(), "text/html", "utf-8",pub_item.getImgUrl());
            holder.jwPubItemImage.setTag(position);

            holder.jwPubItemTitle.setText(pub_item.get_title());

            // The tag is written on every bind, so a recycled button reports the position of the
            // item it now shows, not of the earlier one.
            holder.epubBtn.setOnClickListener(myListener);
            holder.epubBtn.setTag("epub"+"#"+position);
            // Both branches set the enabled state, so a button that was disabled for an earlier
            // item cannot stay disabled here.
            if(!pub_item.isEpubExists())
                holder.epubBtn.setEnabled(false);
            else
                holder.epubBtn.setEnabled(true);

            holder.pdfBtn.setOnClickListener(myListener);
            holder.pdfBtn.setTag("pdf"+"#"+position);
            if(!pub_item.isPdfExists())
                holder.pdfBtn.setEnabled(false);
            else
                holder.pdfBtn.setEnabled(true);

            holder.rtfBtn.setOnClickListener(myListener);
            holder.rtfBtn.setTag("rtf"+"#"+position);
            if(!pub_item.isRtfExists())
                holder.rtfBtn.setEnabled(false);
            else
                holder.rtfBtn.setEnabled(true);

            holder.brlBtn.setOnClickListener(myListener);
            holder.brlBtn.setTag("brl"+"#"+position);
            if(!pub_item.isBrlExists())
                holder.brlBtn.setEnabled(false);
            else
                holder.brlBtn.setEnabled(true);

            holder.mp3Btn.setOnClickListener(myListener);
            holder.mp3Btn.setTag("mp3"+"#"+position);
            if(!pub_item.isMp3Exists())
                holder.mp3Btn.setEnabled(false);
            else
                holder.mp3Btn.setEnabled(true);
        }

        return v;
    }

    public static class Isa5417PubViewHolder
    {
        WebView jwPubItemImage;
        TextView jwPubItemTitle;
        Button epubBtn;
        Button pdfBtn;
        Button rtfBtn;
        Button brlBtn;
        Button mp3Btn;
    }
}
