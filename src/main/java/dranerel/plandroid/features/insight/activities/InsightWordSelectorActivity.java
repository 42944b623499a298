/*
 * Works out which Insight data file to read, hosts the word-selector list, and opens the reader
 * activity when a word is picked. Each onCreate first points the shared itFile at a path under the
 * app directory. If the external-storage preference is on and a tree URI is stored, it walks the
 * app folder, the language folder, the insight folder and then the file in that document tree. If
 * the walk finds the file, it copies it to a local temp file and repoints itFile there. The
 * selector fragment gets this path, and OpenInsightWord checks the same file before it starts the
 * reader.
 */
package dranerel.plandroid.features.insight.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import dranerel.plandroid.R;
import dranerel.plandroid.TemplateActivity;
import dranerel.plandroid.features.insight.PlaiLetter;
import dranerel.plandroid.features.insight.PlaiWord;
import dranerel.plandroid.features.insight.fragments.MainInsightWordSelectorFragment;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileIO;

/*This activity manages the flow for Insight Words*/
public class InsightWordSelectorActivity extends TemplateActivity implements MainInsightWordSelectorFragment.OnInsightWordSelectedListener, MainInsightWordSelectorFragment.ItLetterListener {
    public static final String TAG= InsightWordSelectorActivity.class.getSimpleName();
    /**
     * Static, so every instance shares it; each onCreate reassigns it, and OpenInsightWord reads
     * whatever the latest onCreate left here.
     */
    private static File itFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation, so an earlier external copy is not reused unless the tree walk
        // below finds the file again.
        itFile = new File(FileIO.getMyAppDirectory(), getString(R.string.insight_filename));
        // 1. check if the external storage is the default, and if there is a DocumentFile found at the external tree
        boolean fromExternalStorage = prefs.getBoolean("useExternalStorageAsDefault",false);
        Uri externalTreeUri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
        // Both are needed: with no stored tree URI, or with the preference off, the local path
        // from above is used unchanged.
        if ((externalTreeUri != null)&& fromExternalStorage ) {
            //from external storage
            String currentLanguage = getResources().getConfiguration().locale.getLanguage();
            DocumentFile tree= DocumentFile.fromTreeUri(this,externalTreeUri );
            tree= tree.findFile(FileIO.getMyAppDirectory().getName());
            // Each findFile step can return null; the checks stop the walk at the first missing
            // level and leave itFile on the local path.
            if ((tree != null)&&(tree.isDirectory())) {
                tree=tree.findFile(currentLanguage);
                if ((tree != null)&&(tree.isDirectory())) {
                    String directoryInsight = getString(R.string.insight_directoryname);
                    // Only the last name segment of the configured insight directory string is
                    // used as the folder name to look up.
                    tree = tree.findFile(new File(directoryInsight).getName());
                    if (tree != null) {
                        tree = tree.findFile(itFile.getName());
                        if (tree != null) {
                            //load then this file
                            Uri uri = tree.getUri();
                            DocumentFile sfile=DocumentFile.fromSingleUri(this,uri);
                            //in here, we need to copy the source to local dir
                            InputStream is = null;
                            OutputStream os = null;
                            // The document is reachable only through a content URI, but the
                            // fragment and reader take a file path, so its bytes are copied to a
                            // local file first.
                            try {
                                is = getContentResolver().openInputStream(uri);
                                File external_it= FileIO.createEmptyLocalTempFile(sfile.getName());
                                os = new FileOutputStream(external_it);
                                IOUtils.copy(is,os); //using Apache Common IO to copy stream
                                //change the source for use from the external docs provider
                                itFile = external_it;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                              // Each stream is closed in its own try, so a failure closing one
                              // does not skip closing the other.
                              if (is!=null) try {
                                  is.close();
                              } catch (IOException e) {
                                  e.printStackTrace();
                              }
                                if (os != null) try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        loadInsightWordSelectorFragment(itFile);
    }

    private void loadInsightWordSelectorFragment(File itFile) {
        // After a rotation the fragment manager has already restored the selector into
        // content_frame, so a new one is added only when the frame is empty; replacing it again
        // would rebuild the list.
        MainInsightWordSelectorFragment mbf=(MainInsightWordSelectorFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mbf == null) {
            MainInsightWordSelectorFragment newFragment = MainInsightWordSelectorFragment.newInstance(itFile.getPath());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the fragment_container view with this fragment
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
    }

    @Override
    public void OnInsightWordSelected(PlaiWord itWord) {
        //from menu
        OpenInsightWord(itWord);
    }

    @Override
    public void onItLetterSelected(PlaiLetter itLeter) {

    }


    private void OpenInsightWord(PlaiWord itWord) {
        // A missing file gives a toast with its path instead of a reader that cannot load
        // anything.
        if (itFile.exists()) {
            Intent itIntent = new Intent(this, InsightWordReaderActivity.class);
            itIntent.putExtra("itFilePath", itFile.getPath());
            itIntent.putExtra("itWord", itWord);
            startActivity(itIntent);
        }else{
            Toast.makeText(this, getString(R.string.filenotfound_message) + itFile.getPath(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts this activity with no transition; it passes no extras, because onCreate works out
     * itFile again from preferences and storage.
     */
    public void reload() {
        Intent intent = new Intent(getBaseContext(), InsightWordSelectorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition( 0, 0);
        finish();
        overridePendingTransition( 0, 0);
        startActivity(intent);
    }

    @Override
    public void restartActivity(boolean changedLanguage) {
        // changedLanguage is ignored; the selector always restarts itself.
        this.reload();
    }

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode) {

    }

    @Override
    public void initializeNavDrawer(Resources.Theme theme, Fragment contentFragment, String title, Bitmap icon, boolean showBack) {
        // showBack is forced to true whatever the caller passes.
        super.initializeNavDrawer(theme, contentFragment, title, icon, true);
    }
}
