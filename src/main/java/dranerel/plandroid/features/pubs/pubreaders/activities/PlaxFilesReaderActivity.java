package dranerel.plandroid.features.pubs.pubreaders.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.R;
import dranerel.plandroid.db.dataIO.DataIO;
import dranerel.plandroid.features.bible.activities.ScriptureSelectorActivity;
import dranerel.plandroid.features.bookmarks.ReadingMark;
import dranerel.plandroid.features.pubs.pubreaders.Chapter;
import dranerel.plandroid.features.pubs.pubreaders.fragments.ChaptersListFragment;
import dranerel.plandroid.features.pubs.pubreaders.fragments.MainPubReaderFragment;
import dranerel.plandroid.features.pubs.pubselectors.Book;
import dranerel.plandroid.features.pubs.pubselectors.Document;
import dranerel.plandroid.features.pubs.pubselectors.Release;
import dranerel.plandroid.plaIO.FileIO;
import dranerel.plandroid.settings.FontSizeDialogFragment;

public class PlaxFilesReaderActivity extends TemplateReaderActivity implements ChaptersListFragment.OnChapterSelectedListener, FontSizeDialogFragment.OnFontSizeChangedListener
{
    public static final String TAG = PlaxFilesReaderActivity.class.getSimpleName();
	private ArrayList<Chapter> chaptersList;
	private Chapter selectedChapter;
	private MainPubReaderFragment mainPubFragment;
    private int selectedChapterIndex;
    private Release selectedRelease;
    private int selectedReleaseIndex;
    protected int currentTextSize = 16;
    private File tempFile;
    private String releaseFilePath, filePath;
    private float percentProgression = 0;
    /**
     * Any value other than "plar" is handled as a plax book throughout this class.
     */
    private String fileType = "plax";

    public PlaxFilesReaderActivity()
	{
		super();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The text size comes from shared preferences, defaulting to 16 when none was stored.
        currentTextSize = getPrefs().getInt("textSizePref", 16);
        
        boolean savedStateMode = false;
        if(savedInstanceState != null)
        {
        	savedStateMode = true;
        	restoreSavedInstance(savedInstanceState);
        }
        else
            createNewInstanceState(getIntent());

        // Runs after either branch, so the reader fragment is always rebuilt from the fields
        // restored or read above.
        loadCurrentInstanceState(savedStateMode);
    }

    public ArrayList<Chapter> getChaptersList()
    {
        return chaptersList;
    }

    public void setChaptersList(ArrayList<Chapter> chaptersList)
    {
        this.chaptersList = chaptersList;
    }

    /**
     * Used to load the current saved instance after onCreate is called
     */
	private void loadCurrentInstanceState(boolean saveModeEnabled)
	{
        //an instance is saved by user
		if(saveModeEnabled)
        	loadSavedState(filePath, releaseFilePath,getChaptersList(), fileType, selectedChapterIndex, percentProgression);
		//a instance have not been saved, so we check if reading mark have specified progression value
		else
		{
			//reading mark not null and progression is greater than 0%
			if(percentProgression > 0.0f)
				loadSavedState(filePath, releaseFilePath, getChaptersList(), fileType, selectedChapterIndex,percentProgression);
			else
				loadSavedState(filePath,releaseFilePath, getChaptersList(), fileType, selectedChapterIndex, 0.0f);
		}
	}

    /**
     * The onChatpterSelected() event is defined in ChaptersListFragment interface
     * and is implemented here to load the selected chapter content
     * in the main reader fragment
     */
	@Override
	public void onChapterSelected(int index, Chapter selectedChapter, int id)
	{
		//update current chapter index for the next fragment save instance
        if ("plar".equals(this.fileType)) {
            // Stored so later bookmarks, reading traces and saved state refer to the chapter now
            // shown.
            this.selectedChapterIndex = index;
            this.selectedChapter = selectedChapter;

            mainPubFragment = ((MainPubReaderFragment) (getSupportFragmentManager().findFragmentById(R.id.content_frame)));
            if (mainPubFragment != null)
                //release book
                mainPubFragment.loadPlarChapterContent(releaseFilePath, fileType, this.selectedChapter, 0f);
        }else{
            this.selectedChapterIndex = index;
            this.selectedChapter = selectedChapter;

            mainPubFragment = ((MainPubReaderFragment) (getSupportFragmentManager().findFragmentById(R.id.content_frame)));
            if (mainPubFragment != null)
                //plax book
                mainPubFragment.loadPlaxChapterContent(this.filePath, this.selectedChapter, 0f);
        }
        //close GUI slider
        mDrawerLayout.closeDrawers();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bookreader_menu, menu);
		return true;
	}
	
	@Override
	public void OnFontSizeChanged(int fontSizeId)
	{
        Fragment fontSizeDialog = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        
        if(fontSizeDialog != null)
        {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	
        	ft.remove(fontSizeDialog);
        	ft.commit();
        }
        
        // The new size is read back from preferences, not from fontSizeId; the default here is 16.
        currentTextSize = getPrefs().getInt("textSizePref", 16);
        mainPubFragment = ((MainPubReaderFragment)(getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        if(mainPubFragment != null) mainPubFragment.setTextSize(currentTextSize);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return(super.onKeyDown(keyCode, event));
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (getDrawerToggle().onOptionsItemSelected(item)) {
          return true;
        }

        // Handle your other action bar items...
		if(super.onOptionsItemSelected(item))
			return true;
		else
		{
			switch (item.getItemId())
			{
			//get the app user's settings
			case R.id.font_size:
				showFontSizeDialog();
				return true;
			case R.id.show_default_bible:
				startActivity(new Intent(PlaxFilesReaderActivity.this, ScriptureSelectorActivity.class));
				return true;
            case R.id.mark_content:
                if(mainPubFragment!=null && selectedChapter!=null){
                    //get scrolling progression value
                    this.percentProgression = mainPubFragment.calculateReadingPercentProgression();
                    if ("plar".equals(fileType))
                    {
                        // Plar bookmarks carry the release type, year and index.
                        DataIO.addBookmark(new ReadingMark(selectedChapter.getChapterTitle(),"releases", releaseFilePath,
                                "plar", "releases", selectedRelease.getReleaseType(), String.valueOf(selectedRelease.getReleaseYear()),
                                selectedReleaseIndex, selectedChapterIndex, this.percentProgression,
                                Calendar.getInstance().getTime()));
                        //Toast info to user
                        Toast.makeText(this, R.string.message_bookmark_added, Toast.LENGTH_LONG).show();
                    }else{
                        // Plax bookmarks have no release, so type and year are empty and the
                        // release index is 0.
                        DataIO.addBookmark(new ReadingMark(selectedChapter.getChapterTitle(),"books", filePath,
                                "plax", "books", "", "",
                                0, selectedChapterIndex, this.percentProgression,
                                Calendar.getInstance().getTime()));
                        //Toast info to user
                        Toast.makeText(this, R.string.message_bookmark_added, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
			default:
				return false;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        // A reading trace is stored on every pause, but only once a reader fragment shows a chapter.
        if(mainPubFragment != null && selectedChapter != null){
            //get scrolling progression value
            this.percentProgression = mainPubFragment.calculateReadingPercentProgression();

            if ("plar".equals(this.fileType))
                DataIO.addReadingTrace(new ReadingMark(selectedChapter.getChapterTitle(),"releases",releaseFilePath,
                        "plar", "releases", selectedRelease.getReleaseType(), String.valueOf(selectedRelease.getReleaseYear()),
                        selectedReleaseIndex, selectedChapterIndex, this.percentProgression, Calendar.getInstance().getTime()));
            else
                DataIO.addReadingTrace(new ReadingMark(selectedChapter.getChapterTitle(),"books", filePath,
                        "plax", "books", "", "",
                        0, selectedChapterIndex, this.percentProgression, Calendar.getInstance().getTime()));
        }
	}
	
	/**
     * Used when onCreate is called to create the currentInstanceState object when
     * the instance state is first time called
     * @param intent The current activity intent filter argument
     */
    private void createNewInstanceState(Intent intent)
    {
        // May be overwritten below by the file type of the book or document.
        this.fileType = intent.getStringExtra("fileType");
		//if hybrid release file : plar book file
        if ("plar".equals(this.fileType)) {
            this.releaseFilePath = intent.getStringExtra("releaseFilePath");
            this.selectedReleaseIndex = intent.getIntExtra("selectedReleaseIndex",0);
            //plar files
            this.selectedRelease = intent.getParcelableExtra("selectedRelease");
            if (this.selectedRelease != null) {
                //get chapters of the selected release
                setChaptersList(this.selectedRelease.getChaptersList());
                if(getChaptersList() != null)
                {
                    //get chapter selection index( if not default value 0)
                    this.selectedChapterIndex = intent.getIntExtra("selectedChapterIndex", 0);
                    // Accepts only 0 <= index < size; otherwise selectedChapter stays null and
                    // progression stays 0.
                    if(this.selectedChapterIndex > -1 && getChaptersList().size() > selectedChapterIndex)
                    {
                        //set current open chapter
                        this.selectedChapter = getChaptersList().get(this.selectedChapterIndex);
                        this.percentProgression = intent.getFloatExtra("percentProgression", 0.0f);
                    }
                }
            }
        }
        //plax files
        else
        {
			//from releases books
			Book book = intent.getParcelableExtra("selectedBook");
			//from documents browser
			Document doc = intent.getParcelableExtra("selectedDoc");
			// A book extra takes precedence when both a book and a document are passed.
			if(book != null){
				this.fileType = book.getFileType();
				this.filePath = book.getBookFilePath();
				setChaptersList(book.getChaptersList());

				if(getChaptersList() != null)
				{
					this.selectedChapterIndex = intent.getIntExtra("selectedChapterIndex", 0);
					if(this.selectedChapterIndex > -1 && getChaptersList().size() > selectedChapterIndex)
					{
						this.selectedChapter = getChaptersList().get(this.selectedChapterIndex);
						this.percentProgression = intent.getFloatExtra("percentProgression", 0.0f);
					}
				}
            }
			else if(doc != null){ //document
				try {
					InputStream is = getContentResolver().openInputStream(doc.getDocumentUri());
					// Without a short file name nothing is copied and filePath stays null.
					if(doc.getBookShortFileName() != null){
						// The content URI is copied to a local file so the reader can open it by
						// path; onDestroy deletes this copy.
						this.tempFile = FileIO.createEmptyLocalTempFile(doc.getBookShortFileName());
						//copy the document into a local temp file with the same short file name
						FileIO.saveInputStreamToFile(is,this.tempFile);

						this.fileType = doc.getFileType();
						this.filePath = this.tempFile.getPath();
						setChaptersList(doc.getChaptersList());
						//chaplist
						if(getChaptersList() != null)
						{
							this.selectedChapterIndex = intent.getIntExtra("selectedChapterIndex", 0);
							if(this.selectedChapterIndex > -1 && getChaptersList().size() > selectedChapterIndex)
							{
								//set current open chapter
								this.selectedChapter = getChaptersList().get(this.selectedChapterIndex);
								this.percentProgression = intent.getFloatExtra("percentProgression", 0.0f);
							}
						}
						is.close();
					}

				} catch (IOException io) {
					// On failure the fields set so far are kept and the error is only logged.
					PlaLogger.appendLog(TAG, "<p class='exceptionMsg'>", io.toString());
				}
			}
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
       // State is saved only once a reader fragment exists; otherwise restoreSavedInstance finds
       // no keys and gets defaults or nulls.
       if(mainPubFragment != null){
        	outState.putString("fileType", fileType);
        	outState.putString("filePath", filePath);
            outState.putInt("selectedReleaseIndex", selectedReleaseIndex);

            //plar ressources
            outState.putParcelable("selectedRelease",selectedRelease);
            outState.putParcelable("selectedChapter", selectedChapter);
            outState.putString("releaseFilePath",releaseFilePath);

            outState.putParcelableArrayList("chaptersList", getChaptersList());
            outState.putInt("selectedChapterIndex", selectedChapterIndex);
        	//update the current progression before transition/rotation
            this.percentProgression = mainPubFragment.calculateReadingPercentProgression();
            // Recalculated just before saving so a rotation resumes at the current scroll point.
            outState.putFloat("percentProgression", this.percentProgression);

             //local book
            outState.putSerializable("tempFile", tempFile);
        }
        super.onSaveInstanceState(outState);
    }

    /**
    * Used to restore savedInstanceState after activity has been destroyed
    **/
    private void loadSavedState(String filePath, String releaseFilePath, ArrayList<Chapter> chaptersList, String fileType, int selectedChapterIndex, float percentProgression)
    {
    	mainPubFragment = (MainPubReaderFragment) (getSupportFragmentManager().findFragmentById(R.id.content_frame));
    	
    	// Always creates a new reader fragment from the arguments and replaces whatever
    	// content_frame holds.
    	mainPubFragment = MainPubReaderFragment.newInstance(filePath, releaseFilePath, chaptersList, fileType, selectedChapterIndex ,percentProgression);
    	
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
		ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit);
        ft.replace(R.id.content_frame, mainPubFragment);
		
        //swap fragment instance and display at once
        ft.commit();
    }
    
    /**
     * Keys must match those written in onSaveInstanceState.
     */
    private void restoreSavedInstance(Bundle savedInstanceState)
    {
		this.setChaptersList(savedInstanceState.getParcelableArrayList("chaptersList"));
    	this.selectedChapterIndex = savedInstanceState.getInt("selectedChapterIndex",0);
    	this.percentProgression = savedInstanceState.getFloat("percentProgression", 0.0f);

    	fileType = savedInstanceState.getString("fileType");
    	this.filePath = savedInstanceState.getString("filePath");
        
        //update the current release
		this.selectedReleaseIndex = savedInstanceState.getInt("selectedReleaseIndex");
        this.selectedRelease = savedInstanceState.getParcelable("selectedRelease");
        this.selectedChapter = savedInstanceState.getParcelable("selectedChapter");
		this.releaseFilePath = savedInstanceState.getString("releaseFilePath");

        this.tempFile = (File)savedInstanceState.getSerializable("tempFile");
    }
    
    /**
     * Shows the font size dialog, replacing any one already displayed
     */
    private void showFontSizeDialog()
    {
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("fontsize_dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        // On the back stack, so Back dismisses the dialog; any earlier instance is removed first
        // so only one is shown.
        ft.addToBackStack(null);
        
        // Create and show the dialog.
        FontSizeDialogFragment.newInstance(false).show(ft, "fontsize_dialog");
    }
    
    /**
     * Used to reload current activity
     */
    public void reload()
    {
    	Intent intent = new Intent(getBaseContext(), PlaxFilesReaderActivity.class);
    	// Restarts from the original launch extras, so the chapter and progression are those
    	// passed at launch.
    	intent.putExtras(getIntent().getExtras());
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	// Called around finish() together with FLAG_ACTIVITY_NO_ANIMATION so the restart shows no
    	// transition.
    	overridePendingTransition(0,0);
    	finish();
    	overridePendingTransition(0,0);
    	startActivity(intent);
    }

    /**
     * Reloads the current Activity, or finishes it when
     * {@code changedLanguage} is true
     * @param changedLanguage true to finish the activity, false to reload it
     */
	@Override
	public void restartActivity(boolean changedLanguage)
	{
		if(!changedLanguage)
			reload();
		else
			finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Delete the temporary copy of the document
        //if it still exists and the activity is not recreated with it
        if(!isChangingConfigurations() && tempFile != null && tempFile.exists())
        {
            tempFile.delete();
        }
    }

    /**
     * This method is used to show a default fragment
     * (typically a leftside panel with all chapters of a book displayed in a list)
     */
	@Override
	public void initializeNavDrawer(Resources.Theme theme, Fragment currentFragment, String navDrawerTitle, Bitmap itemIcon, boolean showBack)
    {
        // The file name becomes the drawer title only when filePath points to an existing file.
        if(filePath != null) {
            File book = new File(filePath);
            //load drawer with the book file name as title
            if (book.exists())
                super.initializeNavDrawer(theme,
                        ChaptersListFragment.newInstance(PlaxFilesReaderActivity.this),
                        book.getName(), null, showBack);
        }
        // Always runs; its null title leaves any header title set above unchanged, and its list
        // fragment is discarded because the left slider is created only once.
        super.initializeNavDrawer(theme,
                ChaptersListFragment.newInstance(PlaxFilesReaderActivity.this),
                null, null, showBack);
	}

    @Override
    public void cancelDownloadRequested(String taskName, int downloadRequestCode)
    {
    }
}
