/*
 * Screen that lists publications from a website section, chosen by the feature code name in the
 * "pubContent" intent extra, and turns the user's picks into file downloads. A listing fragment
 * reports download, page-change and load-finished events back here. For a file request, the target
 * folder and confirmation flag are worked out first. A headless JSON loader fragment then fetches
 * the file link, which arrives in onLoadPostExecute. The link is then saved directly or after a
 * folder-confirmation dialog. Language requests use the same loader, and its result opens a
 * language chooser that swaps in a localized fragment.
 */
package dranerel.plandroid.features.jworg.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Map;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.asyncDownloaders.DownloadResult;
import dranerel.plandroid.asyncDownloaders.JsonLoaderFragment;
import dranerel.plandroid.asyncDownloaders.MultipleFilesDownloaderFragment;
import dranerel.plandroid.asyncLoaders.AsyncTaskJsonCallbacks;
import dranerel.plandroid.features.jworg.JwOrgContentItem;
import dranerel.plandroid.features.jworg.JwOrgPage;
import dranerel.plandroid.features.jworg.JwOrgPublication;
import dranerel.plandroid.features.jworg.adapters.JwOrfFileInfoAdapter;
import dranerel.plandroid.features.jworg.adapters.JwOrgPubLanguagesDialogAdapter;
import dranerel.plandroid.features.jworg.fragments.JwOrgPublicationListerFragment;
import dranerel.plandroid.features.jworg.fragments.JwOrgPublicationLocalizedFragment;
import dranerel.plandroid.features.jworg.fragments.JwOrgVideosListerFragment;
import dranerel.plandroid.jworg.webIO.JwOrgFileInfo;
import dranerel.plandroid.jworg.webIO.JwOrgLanguage;
import dranerel.plandroid.jworg.webIO.JwOrgLocalizedFile;
import dranerel.plandroid.jworg.webIO.JwOrgNewPubItem;

public class JwOrgPublicationsListerActivity extends TemplateActivity
        implements JwOrgPublicationListerFragment.OnDownloadRequestListener,
        JwOrgPublicationLocalizedFragment.OnLocalizedDownloadRequestListener,
        JwOrgPublicationListerFragment.OnPubsListLoadedListener,
        JwOrgPublicationListerFragment.OnSelectedPageChangeListener,
        AsyncTaskJsonCallbacks {

    private static final String TAG = JwOrgPublicationsListerActivity.class.getSimpleName();
    /**
     * Feature descriptor read from the "pubContent" extra in onCreate; its code name and title
     * drive the listing URL and the fragments built later.
     */
    JwOrgContentItem content;
    JwOrgPublicationListerFragment jwOrgWebsiteFragment;
    JwOrgPublicationLocalizedFragment jwOrgPubLocalizedFragment;
    /**
     * Folder picked by calculateTargetFolder for the current request; download callbacks and
     * dialogs read it later, so it must be set before the loader is started.
     */
    String folderLocation;
    /**
     * Set only by calculateTargetFolder: true for book, generic epub and generic pdf downloads,
     * which go through the confirmation dialog instead of straight to the download manager.
     */
    private boolean needToAskUserToConfirmTargetLocation;
    /**
     * Feature code name stored when the listing loads, so calculateTargetFolder can choose a
     * folder by section as well as by file type.
     */
    String pubType = "";
    Dialog confirmTargetFolderDialog;
    /**
     * Publication from the last download request; the localized fragment takes its title and
     * image, and localized downloads take its code for folder selection.
     */
    JwOrgPublication currentPub;
    Dialog listOfOtherDownloadOptionsDialog;
    Dialog listOfOtherFolderDialog;
    ArrayAdapter<String> foldersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = getIntent().getParcelableExtra("pubContent");
        loadJwOrgWebsiteFragment(content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.jworg_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the item, then the base class, and
        // only then this screen's own menu entries.
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.showDownloadFolder:
                PlandroidApp.openDownloads(this);
                return true;
        }

        // Items not matched above are reported as unhandled.
        return false;
    }

    private void loadJwOrgWebsiteFragment(JwOrgContentItem content) {

        // URL is built as main URL, then language code and a slash, then a section index; for
        // example code name "books" appends the books index, and any unknown code name falls back
        // to the general publications index.
        StringBuilder sb = new StringBuilder(getString(R.string.jworg_main_url));
        sb.append(getString(R.string.url_lang_code));
        sb.append("/");
        pubType = content.getFeatureCodeName();
        if (pubType.equals("bible")) {
            sb.append(getString(R.string.online_bible_index));
        } else if (pubType.equals("magazines")) {
            sb.append(getString(R.string.magazines_index));
        } else if (pubType.equals("books")) {
            sb.append(getString(R.string.books_index));
        } else if (pubType.equals("workbooks")) {
            sb.append(getString(R.string.jworg_workbooks_index));
        } else if (pubType.equals("kms")) {
            sb.append(getString(R.string.kms_index));
        } else if (pubType.equals("music")) {
            sb.append(getString(R.string.music_index));
        } else if (pubType.equals("dramas")) {
            sb.append(getString(R.string.dramas_index));
        } else if (pubType.equals("dramatic-bible-readings")) {
            sb.append(getString(R.string.dramatic_reading_index));
        } else if (pubType.equals("videos")) {
            sb.append(getString(R.string.videos_index));
        } else {
            sb.append(getString(R.string.publications_index));
        }

        // An optional filter string is added as the query part after "?", unchanged.
        if (content.getAlternativeLangFilter() != null) {
            sb.append("?");
            sb.append(content.getAlternativeLangFilter());
        }

        // Only the publication listing shows the progress dialog; onPubsListLoaded dismisses it
        // once the list fragment reports it has loaded. Videos use a separate fragment and show no
        // dialog.
        if (!pubType.equals("videos")) {
            //Launch progress dialog

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.wait_message));
            mProgressDialog.show();

            //create new JwOrgPublicationListerFragment
            jwOrgWebsiteFragment = JwOrgPublicationListerFragment.newInstance(sb.toString(), pubType, content.getFeatureTitle(), 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, jwOrgWebsiteFragment);
            fragmentTransaction.commit();
        } else {
            JwOrgVideosListerFragment jwOrgVideoFragment = JwOrgVideosListerFragment.newInstance(sb.toString(), content.getFeatureTitle());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, jwOrgVideoFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Each page change replaces the whole listing fragment and shows a fresh progress dialog,
     * dismissed through onPubsListLoaded as on the first load.
     */
    private void reloadJwOrgWebsiteFragmentOnPageChange(String url, int pageNumber) {

        //Launch progress dialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.wait_message));
        mProgressDialog.show();

        //create new JwOrgPublicationListerFragment
        jwOrgWebsiteFragment = JwOrgPublicationListerFragment.newInstance(url, content.getFeatureCodeName(), content.getFeatureTitle(), pageNumber);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, jwOrgWebsiteFragment);
        fragmentTransaction.commit();
    }

    /**
     * Requires currentPub to be set, since the localized fragment reuses that publication's title
     * and image with the chosen language's file.
     */
    private void loadJwOrgWebsiteFragmentOnLanguageChange(JwOrgLocalizedFile file, String langName) {
        //create new JwOrgPublicationLocalizedFragment
        jwOrgPubLocalizedFragment = JwOrgPublicationLocalizedFragment.newInstance(currentPub.get_title(), currentPub.getImgUrl(), file, langName);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, jwOrgPubLocalizedFragment);
        fragmentTransaction.commit();
    }

    public void reload() {
        // Restarts this screen with the same extras, so the same section is loaded again.
        Intent intent = new Intent(getBaseContext(), JwOrgPublicationsListerActivity.class);
        intent.putExtras(getIntent().getExtras());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Passing 0 for both animations, before and after finish, together with the no-animation
        // flag, makes the restart show no transition.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void restartActivity(boolean finishCurrentActivityOnly) {
        // false restarts this screen through reload; true only closes it.
        if (!finishCurrentActivityOnly) {
            reload();
        } else {
            finish();
        }
    }

    @Override
    public void onPubsListLoaded() {
        //Dismiss progress dialog
        if (this.mProgressDialog != null) {
            this.mProgressDialog.dismiss();
        }
    }

    /*
    Let's first load JSON documents from here so that we will later just extract files from them.
    mp3 and aac are loaded from the audio JSON document.*/
    @Override
    public void onDownloadRequest(String fileTypeToDownload, JwOrgPublication pub) {
        // A null publication is ignored. "online" and "language" are special request types; any
        // other string is treated as a file extension to download.
        if (pub != null) {
            currentPub = pub;
            if (fileTypeToDownload.equals("online")) {
                //Use Android default application for this
                StringBuilder sb = new StringBuilder(getString(R.string.jworg_main_url));
                if (pub.getOnlineFileUrl() != null) {
                    String theOnlineFileUrl = pub.getOnlineFileUrl();
                    // A leading slash is dropped so the path is appended directly after the main
                    // URL. Nothing opens when the publication has no online URL.
                    if (theOnlineFileUrl.startsWith("/")) {
                        theOnlineFileUrl = theOnlineFileUrl.substring(1, theOnlineFileUrl.length());
                    }

                    sb.append(theOnlineFileUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(sb.toString()));
                    startActivity(i);
                }
            } else if (fileTypeToDownload.equals("language")) {
                discoverOtherLanguages(pub);
            } else {
                //download official online files using DownloadManager
                folderLocation = calculateTargetFolder(fileTypeToDownload, pub.getCode());
                calculateFilesLinks(fileTypeToDownload, pub);
            }
        }
    }

    /**
     * Checks run in order, section-specific ones first: for example section "magazines" with "pdf"
     * and code "wp" gives the w folder with no confirmation, while section "videos" with "epub"
     * skips those and reaches the generic epub folder with confirmation. Unknown types fall back
     * to the downloads folder.
     */
    private String calculateTargetFolder(String fileTypeToDownload, String pubCode) {
        String targetFolder = "";
        // Reset on every call, so a flag from an earlier request never carries over.
        needToAskUserToConfirmTargetLocation = false;

        if ((this.pubType.equals("magazines") && (fileTypeToDownload.equals("epub") || fileTypeToDownload.equals("pdf")))) {
            if (pubCode.equals("w") || pubCode.equals("wp") || pubCode.equals("ws")) {
                targetFolder = PlandroidApp.getContext().getString(R.string.w_directoryname);
            } else {
                targetFolder = PlandroidApp.getContext().getString(R.string.g_directoryname);
            }
        } else if ((this.pubType.equals("books") && (fileTypeToDownload.equals("epub") || fileTypeToDownload.equals("pdf")))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.books_directoryname);
            needToAskUserToConfirmTargetLocation = true;
        } else if ((this.pubType.equals("workbooks") && (fileTypeToDownload.equals("epub") || fileTypeToDownload.equals("pdf")))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.workbooks_directoryname);
        } else if ((this.pubType.equals("kms") && (fileTypeToDownload.equals("epub") || fileTypeToDownload.equals("pdf")))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.km_directoryname);
        } else if ((this.pubType.equals("bible") && (fileTypeToDownload.equals("epub") || fileTypeToDownload.equals("pdf")))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.bibles_directoryname);
        } else if ((fileTypeToDownload.equals("epub"))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.epub_downloads_directoryname);
            needToAskUserToConfirmTargetLocation = true;
        } else if ((fileTypeToDownload.equals("pdf"))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.pdf_downloads_directoryname);
            needToAskUserToConfirmTargetLocation = true;
        } else if ((fileTypeToDownload.equals("rtf"))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
        } else if ((fileTypeToDownload.equals("brl"))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
        } else if ((fileTypeToDownload.equals("mobi"))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
        } else if ((fileTypeToDownload.equals("mp3"))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.music_downloads_directoryname);
        } else if ((fileTypeToDownload.equals("aac"))) {
            targetFolder = PlandroidApp.getContext().getString(R.string.music_downloads_directoryname);
        } else {
            targetFolder = PlandroidApp.getContext().getString(R.string.downloads_directoryname);
        }
        return targetFolder;
    }

    /**
     * Nothing happens without a publication or JSON URL. Only one loader can run at a time: if one
     * is still attached under the shared tag, this request is not started.
     */
    private void discoverOtherLanguages(JwOrgPublication pub) {

        if (pub != null && pub.getJsonUrl() != null) {
            
            //replace language when not relevant
            String replacingRegexLanguageOnly = "&langwritten=" + getString(R.string.lang_code);
            String replacingRegexTxtCMSLangOnly = "&txtCMSLang=" + getString(R.string.lang_code);
            // The current-language parameters are stripped and the all-languages switch is forced
            // on; for example a URL ending "&langwritten=<code>&alllangs=0" becomes one ending
            // "&alllangs=1" with the language parameter gone. If no switch is present,
            // "&alllangs=1" is appended.
            String jwOrgUrlJsonAlllangs1 = pub.getJsonUrl().replace(replacingRegexLanguageOnly, "").replace(replacingRegexTxtCMSLangOnly, "");
            if (jwOrgUrlJsonAlllangs1.contains("&alllangs=0")) {
                jwOrgUrlJsonAlllangs1 = jwOrgUrlJsonAlllangs1.replace("&alllangs=0", "&alllangs=1");
            } else if (!jwOrgUrlJsonAlllangs1.contains("&alllangs=1")) {
                jwOrgUrlJsonAlllangs1 = jwOrgUrlJsonAlllangs1 + "&alllangs=1";
            }

            //create JsonLoaderFragment and start Download;
            FragmentManager fm = getSupportFragmentManager();
            JsonLoaderFragment jsonLoaderFragment = (JsonLoaderFragment) fm.findFragmentByTag("JsonLoaderFragmentTag");

            //If we haven't already created and attached the JsonLoaderFragment
            if (jsonLoaderFragment == null) {
                // The "lang" type marks this load as a language query rather than a file download.
                jsonLoaderFragment = JsonLoaderFragment.newInstance("lang", jwOrgUrlJsonAlllangs1);
                fm.beginTransaction().add(jsonLoaderFragment, "JsonLoaderFragmentTag").commit();
            }
        }
    }

    /**
     * Shares the loader tag with the language lookup, so a request made while another load is
     * still attached is not started.
     */
    private void calculateFilesLinks(String fileTypeToDownload, JwOrgPublication pub) {

        FragmentManager fm = getSupportFragmentManager();
        JsonLoaderFragment jsonLoaderFragment = (JsonLoaderFragment) fm.findFragmentByTag("JsonLoaderFragmentTag");

        PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "calculateFilesLinks was called here");

        //If we haven't already created and attached the JsonLoaderFragment
        if (jsonLoaderFragment == null) {

            JsonLoaderFragment jsonLoaderFragmentLocal;
            // Audio types are read from the publication's separate audio JSON document; every
            // other type uses the general JSON document.
            if ((fileTypeToDownload.equals("mp3")) || (fileTypeToDownload.equals("aac"))) {
                jsonLoaderFragmentLocal = JsonLoaderFragment.newInstance(fileTypeToDownload, pub.getAudioJsonUrl());
            } else {
                jsonLoaderFragmentLocal = JsonLoaderFragment.newInstance(fileTypeToDownload, pub.getJsonUrl());                
            }
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "a new JsonFragment was called here");
            fm.beginTransaction().add(jsonLoaderFragmentLocal, "JsonLoaderFragmentTag").commit();
        }
    }

    @Override
    public void onDownLoadPostExecute(String className, DownloadResult result) {
        super.onDownLoadPostExecute(className, result);
        // A toast is shown only for results whose message ends with "download_ok"; other results
        // get only the base class handling.
        if (result != null && result.getMessage().endsWith("download_ok")) {
            Toast.makeText(this, getString(R.string.filesaved_Text), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onLoadPostExecute(String className, String onlineUrl) {
        super.onLoadPostExecute(className, onlineUrl);
        //Start downloading files
        if (onlineUrl != null) {
            PlaLogger.appendLog(TAG, "<p class='warningMsg'>", "onLoadPostExecute result was:" + onlineUrl);
            // A result ending with "language_ok" signals the language lookup, whose data arrives
            // through onJsonDataLoaded, so nothing is downloaded for it.
            if (!onlineUrl.endsWith("language_ok")) {
                if (needToAskUserToConfirmTargetLocation) {
                    askUserToConfirmTargetLocation(onlineUrl, folderLocation);
                } else {
                    //Directly save to external downloads
                    DownloadHelper.startDownloadingItemWithManager(this, onlineUrl, folderLocation, "targetDefaultAppDirectory");
                }
            }
        }

        //Remove the finished JsonLoaderFragment
        FragmentManager fm = getSupportFragmentManager();
        JsonLoaderFragment jsonLoaderFragment = (JsonLoaderFragment) fm.findFragmentByTag("JsonLoaderFragmentTag");
        if (jsonLoaderFragment != null) {
            fm.beginTransaction().remove(jsonLoaderFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onSelectedPageChange(JwOrgPage page) {
        try {
            // The page number arrives as text: "3" reloads page 3, "0" or a negative value is
            // ignored, and non-numeric text is only logged.
            int pageNumber = Integer.parseInt(page.getNumber());
            if (pageNumber > 0) {
                reloadJwOrgWebsiteFragmentOnPageChange(page.getUrl(), pageNumber);
            }
        } catch (NumberFormatException ex) {
            PlaLogger.appendLog(TAG, ex);
        }
    }


    @Override
    public void onJsonDataLoaded(JwOrgNewPubItem pub) {
        openLanguageListForJwOrgPubDialog(this, pub);
    }

    /**
     * The chooser is shown only when the publication has more than one language; with one or none
     * nothing appears. Any exception is logged and shown as a toast.
     */
    private void openLanguageListForJwOrgPubDialog(Context ctx, final JwOrgNewPubItem pub) {

        //do an adapter to display languages
        try {
            Map<String, JwOrgLanguage> langsList = pub.getLanguages();
            if (langsList != null && langsList.size() > 1) {
                //Fill lang codes from map as well
                for (Map.Entry<String, JwOrgLanguage> langEnty : langsList.entrySet()) {
                    String langCode = langEnty.getKey();
                    JwOrgLanguage langItem = langEnty.getValue();
                    langItem.setLangCode(langCode);
                }

                final JwOrgPubLanguagesDialogAdapter jwOrgPubAdapter = new JwOrgPubLanguagesDialogAdapter(this, android.R.layout.select_dialog_singlechoice, new ArrayList<JwOrgLanguage>(langsList.values()));
                //AlertDialogs use the dialog theme rather than the application theme
                int dialogThemeResId = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, dialogThemeResId);
                builder.setTitle(getString(R.string.settings_ui_languages_list_title));
                builder.setIcon(R.drawable.ic_launcher_plandroid);
                builder.setSingleChoiceItems(jwOrgPubAdapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        JwOrgLanguage listLang = jwOrgPubAdapter.getItem(item);
                        // If no file exists for the chosen language, the dialog just closes and
                        // the current fragment stays.
                        JwOrgLocalizedFile subjectFile = pub.getFiles().get(listLang.getLangCode());
                        if (subjectFile != null) {
                            loadJwOrgWebsiteFragmentOnLanguageChange(subjectFile, listLang.getName());
                        }
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception ex) {
            PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", ex.toString());
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLocalizedDownloadRequest(String fileTypeToDownload, JwOrgFileInfo[] jwFileInfo) {
        // The folder is recalculated from the requested type and the current publication's code
        // before any branch, so a chooser or confirmation dialog started below uses it. A null or
        // empty file array downloads nothing.
        folderLocation = calculateTargetFolder(fileTypeToDownload, currentPub.getCode());
        if (jwFileInfo != null && jwFileInfo.length > 0) {

            JwOrgFileInfo firstFInfo = jwFileInfo[0];
            // More than one file option opens a chooser; a single option is either confirmed or
            // downloaded directly, depending on the flag set just above.
            if (jwFileInfo != null && jwFileInfo.length > 1) {
                onMultipleJsonDownloadOptionsLoaded(jwFileInfo);
            } else if (needToAskUserToConfirmTargetLocation) {
                askUserToConfirmTargetLocation(firstFInfo.getFile().getUrl(), folderLocation);
            } else {
                DownloadHelper.startDownloadingItemWithManager(this, firstFInfo.getFile().getUrl(), folderLocation, "targetDefaultAppDirectory");
            }
        }
    }

    @Override
    public void onMultipleJsonDownloadOptionsLoaded(JwOrgFileInfo[] result) {
        //do an adapter to display files
        final JwOrfFileInfoAdapter fInfoAdpt = new JwOrfFileInfoAdapter(this, R.layout.listrow_book, result);
        AlertDialog.Builder builder = new AlertDialog.Builder(JwOrgPublicationsListerActivity.this);
        builder.setTitle(getString(R.string.download_message));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setSingleChoiceItems(fInfoAdpt, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Without a folder, a selection just closes the dialog and nothing is downloaded.
                if (folderLocation == null || "".equals(folderLocation)) {
                    //do nothing
                } else {

                    JwOrgFileInfo jwFInfo = fInfoAdpt.getItem(item);

                    if (needToAskUserToConfirmTargetLocation) {
                        askUserToConfirmTargetLocation(jwFInfo.getFile().getUrl(), folderLocation);
                    } else {
                        DownloadHelper.startDownloadingItemWithManager(JwOrgPublicationsListerActivity.this, jwFInfo.getFile().getUrl(), folderLocation, "targetDefaultAppDirectory");
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        listOfOtherDownloadOptionsDialog = builder.create();
        listOfOtherDownloadOptionsDialog.show();
    }

    //<editor-fold defaultstate="collapsed" desc="Ask user to confirm target location">
    private void askUserToConfirmTargetLocation(final String url, final String targetFolderPath) {
        int dialogThemeResId = PlandroidApp.getThemedResId(getTheme(), R.attr.DefaultDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogThemeResId);
        builder.setTitle(getString(R.string.chooseTargetLocation_title));
        // The "{location}" placeholder in the message text is replaced by the proposed folder
        // name.
        builder.setMessage(getString(R.string.confirmDefaultTargetLocation_msg).replace("{location}", targetFolderPath));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.update_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onTargetFolderConfirmed(url, targetFolderPath);
                        dialog.dismiss();
                    }
                }
        );
        builder.setNegativeButton(getString(R.string.changeLocation_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        changeTargetLocationRequested(url, targetFolderPath);
                        dialog.dismiss();
                    }
                }
        );
        confirmTargetFolderDialog = builder.create();
        confirmTargetFolderDialog.show();
    }

    /**
     * Every download path ends in this same helper call, with the default app directory mode.
     */
    private void onTargetFolderConfirmed(String url, String targetFolderPath) {
        //Directly save to external downloads
        DownloadHelper.startDownloadingItemWithManager(this, url, targetFolderPath, "targetDefaultAppDirectory");
    }

    public void changeTargetLocationRequested(final String url, final String targetFolderPath) {

        // Fixed list of nine folder names; the name the user picks replaces the computed folder
        // for this one download and does not change folderLocation.
        final String[] folders = new String[]{
                this.getString(R.string.books_directoryname),
                this.getString(R.string.workbooks_directoryname),
                this.getString(R.string.yearbooks_directoryname),
                this.getString(R.string.booklets_directoryname),
                this.getString(R.string.brochures_directoryname),
                this.getString(R.string.tracts_directoryname),
                this.getString(R.string.ministryhelp_directoryname),
                this.getString(R.string.currentyear_directoryname),
                this.getString(R.string.psmaterials_directoryname)
        };
        foldersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, folders);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.changeLocation_text));
        builder.setIcon(R.drawable.ic_launcher_plandroid);
        builder.setSingleChoiceItems(foldersAdapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String targetFolderName = folders[item];
                onTargetFolderConfirmed(url, targetFolderName);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        listOfOtherFolderDialog = builder.create();
        listOfOtherFolderDialog.show();
    }
    //</editor-fold>

    @Override
    public void cancelDownloadRequested(String callerName, int downloadRequestCode) {
        // Only a cancel from the multiple-files downloader is handled, and it cancels every
        // running download; other callers are ignored.
        if (MultipleFilesDownloaderFragment.class.getSimpleName().equals(callerName)) {
            DownloadHelper.cancelDownloadingAll(this);
        }
    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment content, String title, Bitmap featureIcon, boolean showBack) {
        // The title and icon passed in are replaced by fixed values, so every drawer set up from
        // this screen shows the same title and the feature icon.
        title = "jw.org";
        featureIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_feature_jworg);
        super.initializeNavDrawer(theme, content, title, featureIcon, showBack);
    }
}
