/*
 * Shows a list of JwOrgPublication items, one row each, with a cover image in a WebView, a title,
 * and nine buttons: epub, pdf, rtf, brl, mobi, mp3, aac, online and language. getView builds a
 * small HTML page for the image, loads it into the row's WebView, and gives each button a tag of
 * the form "action#position". It also enables each button from the matching flag on the item. The
 * single shared myListener splits the tag of the clicked button and passes the action and the row
 * index to the host fragment. The constructor casts that fragment to
 * OnPublicationButtonClickedListener.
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
import dranerel.plandroid.features.jworg.JwOrgPublication;

public class JwOrgPublicationsAdapter extends ArrayAdapter<JwOrgPublication> {

    /**
     * Callback for a button click: strArg is the action from the tag, such as "online" or
     * "language", and intArg is the adapter position of the row.
     */
    public interface OnPublicationButtonClickedListener{
        void onPublicationButtonClicked(String strArg, int intArg);
    }

    /**
     * The fragment passed to the constructor, cast once. All nine buttons send their clicks to it.
     */
    private final OnPublicationButtonClickedListener mListener;
    // Button tags have the form "<action>#<position>"
    private final View.OnClickListener myListener = new View.OnClickListener(){

        // A tag "language#7" splits on '#' into ["language", "7"], giving
        // onPublicationButtonClicked("language", 7). Any tag on a button using this listener needs
        // a '#' followed by an integer.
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
     * ClassCastException when the adapter is built.
     */
    public JwOrgPublicationsAdapter(Context context, int textViewResourceId, List<JwOrgPublication> pubItemsList, Fragment frag) {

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


        JwOrgPublication pub_item = this.getItem(position);
        View v = convertView;
        JwOrgPubViewHolder holder;
        if (v == null) {
            // The inflater comes from the parent's context, so new rows pick up the theme of the
            // list that holds them.
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.jworg_pub_webitem, parent, false);

            holder = new JwOrgPubViewHolder();
            holder.jwPubItemImage = v.findViewById(R.id.jwPubImage);
            holder.jwPubItemTitle = v.findViewById(R.id.jwPubTitle);
            holder.epubBtn = v.findViewById(R.id.ButtonEpub);
            holder.pdfBtn = v.findViewById(R.id.ButtonPdf);
            holder.rtfBtn = v.findViewById(R.id.ButtonRtf);
            holder.brlBtn = v.findViewById(R.id.ButtonBrl);
            holder.mobiBtn = v.findViewById(R.id.ButtonMobi);
            holder.mp3Btn = v.findViewById(R.id.ButtonMp3);
            holder.aacBtn = v.findViewById(R.id.ButtonAac);
            holder.onlineBtn = v.findViewById(R.id.ButtonOnline);
            holder.languageBtn = v.findViewById(R.id.btnOthLanguages);
            v.setTag(holder);
        } else {
            holder = (JwOrgPubViewHolder) v.getTag();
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
                html_str.append(TextUtils.htmlEncode(String.valueOf(pub_item.getImgUrl())) + "' ");
            }
            html_str.append(" alt='' style=\"max-width:102px;max-height:202px;\"/>");
            html_str.append("</div>");
            html_str.append("</body></html>");

            holder.jwPubItemImage.setBackgroundColor(0x00000000);

            // Here the base and history URL is getJsonUrl(), not the image URL, so relative
            // references in the page resolve against the item's JSON address.
            holder.jwPubItemImage.loadDataWithBaseURL(pub_item.getJsonUrl(), html_str.toString(), "text/html", "utf-8",pub_item.getJsonUrl());
            holder.jwPubItemImage.setTag(position);

            holder.jwPubItemTitle.setText(pub_item.get_title());

            // Each tag is rewritten on every bind, so a recycled button reports the position of
            // the item it now shows. Setting the enabled state both ways keeps a button from
            // staying disabled after it showed an item that lacked that format.
            holder.epubBtn.setOnClickListener(myListener);
            holder.epubBtn.setTag("epub"+"#"+position);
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

            holder.mobiBtn.setOnClickListener(myListener);
            holder.mobiBtn.setTag("mobi"+"#"+position);
            if(!pub_item.isMobiExists())
                holder.mobiBtn.setEnabled(false);
            else
                holder.mobiBtn.setEnabled(true);

            holder.mp3Btn.setOnClickListener(myListener);
            holder.mp3Btn.setTag("mp3"+"#"+position);
            if(!pub_item.isMp3Exists())
                holder.mp3Btn.setEnabled(false);
            else
                holder.mp3Btn.setEnabled(true);

            holder.aacBtn.setOnClickListener(myListener);
            holder.aacBtn.setTag("aac"+"#"+position);
            if(!pub_item.isAacExists())
                holder.aacBtn.setEnabled(false);
            else
                holder.aacBtn.setEnabled(true);

            // The online button is enabled only when isOnlineVersionExists() is true.
            holder.onlineBtn.setOnClickListener(myListener);
            holder.onlineBtn.setTag("online"+"#"+position);
            if(!pub_item.isOnlineVersionExists())
                holder.onlineBtn.setEnabled(false);
            else
                holder.onlineBtn.setEnabled(true);

            // The language button uses the same isOnlineVersionExists() flag, so it is enabled and
            // disabled together with the online button.
            holder.languageBtn.setOnClickListener(myListener);
            holder.languageBtn.setTag("language"+"#"+position);
            if(!pub_item.isOnlineVersionExists())
                holder.languageBtn.setEnabled(false);
            else
                holder.languageBtn.setEnabled(true);
        }

        return v;
    }

    public static class JwOrgPubViewHolder
    {
        WebView jwPubItemImage;
        TextView jwPubItemTitle;
        Button epubBtn;
        Button pdfBtn;
        Button rtfBtn;
        Button brlBtn;
        Button mobiBtn;
        Button mp3Btn;
        Button aacBtn;
        Button onlineBtn;
        Button languageBtn;
    }
}
