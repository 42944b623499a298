/*
 * Shows one page of a five-step first-run setup, chosen by an integer passed in the fragment
 * arguments. newInstance stores the step and onCreate reads it back. onCreateView inflates the
 * matching layout into fragmentView, and onActivityCreated fills that view by calling the matching
 * load method. Steps 2 to 4 check whether an expected file is already in the app directory, show
 * its path and last-modified time, and wire a download button to DownloadHelper; step 5 finishes
 * the host activity with a result code. refreshPostDownloadStatus updates the same views for a
 * given file path and needs fragmentView already inflated.
 */
package dranerel.plandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import dranerel.plandroid.asyncDownloaders.DownloadHelper;
import dranerel.plandroid.plaIO.FileIO;

public class FirstStepFragment extends Fragment {

	/**
	 * Which setup page this instance shows, 1 to 5; set in onCreate from the arguments and read by
	 * the later lifecycle methods and by refreshPostDownloadStatus.
	 */
	int step;
    /**
     * Root view inflated for the step; every load method and refreshPostDownloadStatus looks up
     * its widgets in it, so it stays null unless onCreateView ran with a step from 1 to 5.
     */
    private View fragmentView;
	
	/**
	 * Keeps the step in the arguments Bundle rather than in a constructor, so the framework can
	 * recreate the fragment with the same step after a configuration change.
	 */
	public static FirstStepFragment newInstance(int step) {
    	FirstStepFragment fragment = new FirstStepFragment();
        Bundle args = new Bundle();
        args.putInt("step", step);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, since the step comes only from the arguments
        // Bundle.
        step = getArguments().getInt("step");
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// A step outside 1 to 5 matches no case, so null is returned and the fragment has no view.
		switch(step) {
		case 1: fragmentView = inflater.inflate(R.layout.firststep1_layout, container, false);
				view = fragmentView;
				break;
		case 2: fragmentView = inflater.inflate(R.layout.firststep2_layout, container, false);
				view = fragmentView;
				break;
		case 3: fragmentView = inflater.inflate(R.layout.firststep3_layout, container, false);
				view = fragmentView;
				break;
		case 4: fragmentView = inflater.inflate(R.layout.firststep4_layout, container, false);
				view = fragmentView;
				break;
		case 5: fragmentView = inflater.inflate(R.layout.firststep5_layout, container, false);
				view = fragmentView;
				break;
		}
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so fragmentView is already set when each load method looks up
        // its widgets.
        switch(this.step) {
		case 1: loadFirstStepLayout();
				break;
		case 2: loadSecondStepLayout();
				break;
		case 3: loadThirdStepLayout();
				break;
		case 4: loadFourthStepLayout();
				break;
		case 5: loadFifthStepLayout();
				break;
        }
	}
	
	public void loadFirstStepLayout() {
		// Only if KitKat
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Below API 19 the message for newer versions is hidden; from 19 on it keeps the
			// visibility set in the layout.
			TextView kitkatMessT = (TextView) fragmentView.findViewById(R.id.first_step_message_upperv19);
			kitkatMessT.setVisibility(View.GONE);
		}
		TextView plaFolderLocationTv = (TextView) fragmentView.findViewById(R.id.plaFolderLocationTv);
		// Shows the path of the folder returned by FileIO.getMyAppDirectory, which the later steps
		// also use to look for their files.
		File plaFolder = FileIO.getMyAppDirectory();
		plaFolderLocationTv.setText(plaFolder.getPath()); 
	}

	public void loadSecondStepLayout() {
		TextView defaultBibleFile = (TextView) fragmentView.findViewById(R.id.defaultBibleFileTv);
		TextView downloadAgainMsgTv = (TextView) fragmentView.findViewById(R.id.downloadAgainMessageTv);
		
		// Four candidate Bible files are resolved in the app directory, with names taken from
		// string resources; which one is shown depends on the saved preference read below.
		String defaultNWTFileName = getString(R.string.defaultnwt_filename);
		File defaultNWTFile = new File(FileIO.getMyAppDirectory(), defaultNWTFileName);
		
		String defaultNWT13FileName = getString(R.string.defaultnwt13_filename);
		File defaultNWT13File = new File(FileIO.getMyAppDirectory(), defaultNWT13FileName);
		
		String defaultBI12FileName = getString(R.string.defaultbi12_filename);
		File defaultBI12File = new File(FileIO.getMyAppDirectory(), defaultBI12FileName);
		
		String defaultNWTEpubFileName = getString(R.string.defaultnwt_epub_filename);
		File defaultNWTEpubFile = new File(FileIO.getMyAppDirectory(), defaultNWTEpubFileName);

		boolean exists = false;
		boolean showDownloadAgain = true;
		String modified = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The UI language is mapped to a supported code from ui_languagesvalues, falling back to
		// en, so the preference key matches the per-language key written by
		// refreshPostDownloadStatus; a locale language missing from the array reads the en key.
		Configuration config = PlandroidApp.getContext().getResources().getConfiguration();
		String lang = "en";
		for(String code : getResources().getStringArray(R.array.ui_languagesvalues)) {
			if(config.locale.getLanguage().equals(code)) {
				lang = code;
				break;
			}
		}
		
		// The preference holds a file name, and only its ending picks the branch, with plab when
		// unset. For plab, NWT wins over NWT13; for epub, BI12 wins over the NWT epub; any other
		// ending tries NWT, NWT13, BI12, then the NWT epub.
		String bibleFormat = sharedPref.getString("default_bible_feature" + lang, "plab");
		if(bibleFormat.endsWith("plab")) {
			if (defaultNWTFile.exists()) {
				exists = true;
				defaultBibleFile.setText( defaultNWTFile.getPath() );
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(defaultNWTFile.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
				modified = sdf.format(calendar.getTime());
			}
			else {
				if(defaultNWT13File.exists()) {
					exists = true;
					defaultBibleFile.setText( defaultNWT13File.getPath() );
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(defaultNWT13File.lastModified());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
					modified = sdf.format(calendar.getTime());
				}
			}
			// In the plab branch the download-again message is hidden whether or not a file was
			// found.
			showDownloadAgain = false;
		}
		else if(bibleFormat.endsWith("epub")) {
			// In the epub branch showDownloadAgain stays true, so the message is shown even when
			// neither epub file exists.
			if(defaultBI12File.exists()) {
				exists = true;
				defaultBibleFile.setText( defaultBI12File.getPath() );
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(defaultBI12File.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
				modified = sdf.format(calendar.getTime());
			}
			else {
				if (defaultNWTEpubFile.exists()) {
					exists = true;
					defaultBibleFile.setText( defaultNWTEpubFile.getPath() );
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(defaultNWTEpubFile.lastModified());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
					modified = sdf.format(calendar.getTime());
				}
			}
		}
		else if(defaultNWTFile.exists()) {
			// The NWT and NWT13 fallbacks hide the download-again message, the BI12 and NWT epub
			// fallbacks leave it shown, and it is hidden when none of the four files exists.
			exists = true;
			showDownloadAgain = false;
			defaultBibleFile.setText( defaultNWTFile.getPath() );
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(defaultNWTFile.lastModified());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
			modified = sdf.format(calendar.getTime());
		}
		else if(defaultNWT13File.exists()) {
			exists = true;
			showDownloadAgain = false;
			defaultBibleFile.setText( defaultNWT13File.getPath() );
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(defaultNWT13File.lastModified());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
			modified = sdf.format(calendar.getTime());
		}
		else if(defaultBI12File.exists()) {
			exists = true;
			defaultBibleFile.setText( defaultBI12File.getPath() );
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(defaultBI12File.lastModified());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
			modified = sdf.format(calendar.getTime());
		}
		else {
			if (defaultNWTEpubFile.exists()) {
				exists = true;
				defaultBibleFile.setText( defaultNWTEpubFile.getPath() );
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(defaultNWTEpubFile.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
				modified = sdf.format(calendar.getTime());
			}
			else {
				showDownloadAgain = false;
			}
		}

		// The button is always shown here; the message and file path depend only on whether one of
		// the files was found.
		TextView message = (TextView) fragmentView.findViewById(R.id.first_step_message);
		Button downloadButton = (Button) fragmentView.findViewById(R.id.firstStepDownloadButton);
		downloadButton.setOnClickListener(downloadBibleListener);
		downloadButton.setVisibility(View.VISIBLE);
		if(showDownloadAgain) {
			downloadAgainMsgTv.setVisibility(View.VISIBLE);
		}
		else {
			downloadAgainMsgTv.setVisibility(View.GONE);
		}
		if(exists) {
			defaultBibleFile.setVisibility(View.VISIBLE);
			message.setText(getString(R.string.steps_second_step_message_ok));
			// The text is the download-again prompt, a blank line, then the last-modified label
			// and the file time in the yyyy-MM-dd HH:mm pattern.
			downloadAgainMsgTv.setText(getString(R.string.steps_download_again_message)+"\n\n"+getString(R.string.lastModified_text)+" "+modified);
		}
		else {
			defaultBibleFile.setVisibility(View.GONE);
			message.setText(getString(R.string.steps_second_step_message_ko));
			
		}
	}
	
	/**
	 * Chooses the download by the device language rather than by the mapped code above: languages
	 * starting with en or pt get the NWT13 epub, all others the BI12 epub, each with its own fixed
	 * number passed to DownloadHelper.
	 */
	final View.OnClickListener downloadBibleListener = new View.OnClickListener() {
		public void onClick(View v) {
			Context context = v.getContext();
			String langCode = context.getResources().getConfiguration().locale.getLanguage();
			if(langCode.startsWith("en") || langCode.startsWith("pt")) {
				DownloadHelper.startDownloadNwt13EpubBibleWithDownloadManager(getActivity(), 105245485);
			} else {
				DownloadHelper.startDownloadBi12EpubBibleWithDownloadManager(getActivity(), 3021992);
			}
		}
	};
	
	public void loadThirdStepLayout() {
		TextView defaultDailyTextFile = (TextView) fragmentView.findViewById(R.id.defaultDailyTextFileTv);
		TextView downloadAgainMsgTv = (TextView) fragmentView.findViewById(R.id.downloadAgainMessageTv);
		TextView message = (TextView) fragmentView.findViewById(R.id.first_step_message);
		Button downloadButton = (Button) fragmentView.findViewById(R.id.firstStepDownloadButton);
		downloadButton.setOnClickListener(downloadDtListener);
		downloadButton.setVisibility(View.VISIBLE);
		String dailyTextFileName = getString(R.string.dailytext_epub_filename);
		// The daily text file name carries a two-digit year: substring(2) keeps the last two
		// digits of the four-digit year string, and they replace the YY placeholder in the
		// resource name.
		Calendar c = Calendar.getInstance();
		String dt_yy = String.valueOf(c.get(Calendar.YEAR));
		dt_yy = dt_yy.substring(2);
		dailyTextFileName = dailyTextFileName.replace("YY", dt_yy);
		File dailyTextFile = new File(FileIO.getMyAppDirectory(), dailyTextFileName);
		// Only the file for the current year counts; a file named for another year has a different
		// name and is treated as missing.
		if (dailyTextFile.exists()) {
			defaultDailyTextFile.setVisibility(View.VISIBLE);
			defaultDailyTextFile.setText( dailyTextFile.getPath() );
			message.setText(getString(R.string.steps_third_step_message_ok));
			downloadAgainMsgTv.setVisibility(View.VISIBLE);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dailyTextFile.lastModified());
			Configuration config = PlandroidApp.getContext().getResources().getConfiguration();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
			String modified = sdf.format(calendar.getTime());
			// This repeats the visibility set three lines above, so the message is visible before
			// its text is replaced.
			downloadAgainMsgTv.setVisibility(View.VISIBLE);
			downloadAgainMsgTv.setText(getString(R.string.steps_download_again_message)+"\n\n"+getString(R.string.lastModified_text)+" "+modified);
		}
		else {
			defaultDailyTextFile.setVisibility(View.GONE);
			message.setText(getString(R.string.steps_third_step_message_ko));
		}
	}
	
	/**
	 * Starts the daily text epub download; the result is shown later through
	 * refreshPostDownloadStatus with step 3.
	 */
	private final View.OnClickListener downloadDtListener = new View.OnClickListener() {
		public void onClick(View v) {
			DownloadHelper.startDownloadDailyTextEpubFileWithDownloadManager(getActivity(), 3216);
		} 
	};
	
	/**
	 * Starts the songs book epub download; the result is shown later through
	 * refreshPostDownloadStatus with step 4.
	 */
	private final View.OnClickListener downloadSongsListener = new View.OnClickListener() {
		public void onClick(View v) {
			DownloadHelper.startDownloadSongsBookEpubFileWithDownloadManager(getActivity(), 109620734);
		} 
	};
	
	public void loadFourthStepLayout() {
		TextView defaultSongsFile = (TextView) fragmentView.findViewById(R.id.defaultSongsFileTv);
		TextView downloadAgainMsgTv = (TextView) fragmentView.findViewById(R.id.downloadAgainMessageTv);
		TextView message = (TextView) fragmentView.findViewById(R.id.first_step_message);
		Button downloadButton = (Button) fragmentView.findViewById(R.id.firstStepDownloadButton);
		downloadButton.setOnClickListener(downloadSongsListener);
		downloadButton.setVisibility(View.VISIBLE);
		// Made visible before the existence check, so the message shows in both cases; only the
		// found case replaces its text with the prompt and modified time.
		downloadAgainMsgTv.setVisibility(View.VISIBLE);
		String songsFileName = getString(R.string.songsbook_epub_filename);
		File songsFile = new File(FileIO.getMyAppDirectory(), songsFileName);
		if (songsFile.exists()) {
			defaultSongsFile.setVisibility(View.VISIBLE);
			defaultSongsFile.setText( songsFile.getPath() );
			message.setText(getString(R.string.steps_fourth_step_message_ok));
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(songsFile.lastModified());
			Configuration config = PlandroidApp.getContext().getResources().getConfiguration();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
			String modified = sdf.format(calendar.getTime());
			downloadAgainMsgTv.setVisibility(View.VISIBLE);
			downloadAgainMsgTv.setText(getString(R.string.steps_download_again_message)+"\n\n"+getString(R.string.lastModified_text)+" "+modified);
		}
		else {
			defaultSongsFile.setVisibility(View.GONE);
			message.setText(getString(R.string.steps_fourth_step_message_ko));
		}
	}

	public void loadFifthStepLayout() {
		Button tutorialBtn = (Button) fragmentView.findViewById(R.id.tutorialBtn);
		tutorialBtn.setOnClickListener(tutorialDoneListener);
		// Both buttons share one listener and are told apart only by these tag strings.
		tutorialBtn.setTag("tuto");

		Button doneBtn = (Button) fragmentView.findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(tutorialDoneListener);
		doneBtn.setTag("done");
		
	}
	
	private final View.OnClickListener tutorialDoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The tuto tag finishes the activity with RESULT_OK and any other tag, including done,
			// with RESULT_CANCELED, so the caller learns which button was pressed from the result
			// code alone.
			String action = (String) v.getTag();
			if("tuto".equals(action)) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} else {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		}
	};

	/**
	 * Shows filePath as the step's file, hides the download button and writes the current time,
	 * not the file's modified time, into the download-again message. Steps other than 2 to 4
	 * change nothing, and fragmentView must already be inflated.
	 */
	public void refreshPostDownloadStatus(String filePath) {
		TextView message = (TextView) fragmentView.findViewById(R.id.first_step_message);
		Button downloadButton = (Button) fragmentView.findViewById(R.id.firstStepDownloadButton);
		TextView downloadAgainTv = (TextView) fragmentView.findViewById(R.id.downloadAgainMessageTv);
		Calendar calendar = Calendar.getInstance();
		
		Configuration config = getResources().getConfiguration();
		String currentLang = config.locale.getLanguage();
		// Uses the same language mapping as loadSecondStepLayout, so the per-language key written
		// below is the one that method reads.
		String langCode = "en";
		String[] langCodes = getContext().getResources().getStringArray(R.array.ui_languagesvalues);
		for(String code : langCodes) {
			if(currentLang.equals(code)) {
				langCode = code;
				break;
			}
		}
	    // The editor is created for every step but written only in step 2, and only when the file
	    // exists.
	    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		switch(step) {
			case 2:
					TextView defaultBibleFile = (TextView) fragmentView.findViewById(R.id.defaultBibleFileTv);
					defaultBibleFile.setVisibility(View.VISIBLE);
					defaultBibleFile.setText(filePath);
					message.setText(getString(R.string.steps_second_step_message_ok));
					downloadButton.setVisibility(View.GONE);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
					String modified = sdf.format(calendar.getTime());
					downloadAgainTv.setVisibility(View.VISIBLE);
					// Unlike the load methods, the message here holds only the label and time,
					// without the download-again prompt.
					downloadAgainTv.setText(getString(R.string.lastModified_text)+" "+modified);	

					// The file name is saved under both the plain key and the per-language key;
					// commit writes synchronously, so a later loadSecondStepLayout sees the new
					// ending, plab or epub, and takes the matching branch.
					File newDefaultBibleFile = new File(filePath);
					if(newDefaultBibleFile.exists()) {
						edit.putString("default_bible_feature", newDefaultBibleFile.getName());
						edit.putString("default_bible_feature" + langCode, newDefaultBibleFile.getName());
						edit.commit();
				    }
				    break;
			case 3: 
					TextView defaultDailyTextFile = (TextView) fragmentView.findViewById(R.id.defaultDailyTextFileTv);
					defaultDailyTextFile.setVisibility(View.VISIBLE);
					defaultDailyTextFile.setText(filePath);
					message.setText(getString(R.string.steps_third_step_message_ok));
					downloadButton.setVisibility(View.GONE);					
					
					// sdf and modified are declared in case 2; all cases share one switch scope,
					// so the later cases only reassign them.
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
					modified = sdf.format(calendar.getTime());
					downloadAgainTv.setVisibility(View.VISIBLE);
					downloadAgainTv.setText(getString(R.string.lastModified_text)+" "+modified);

					break;
			case 4:
					// Same updates as step 3 but for the songs file view, with the time written
					// before the path and message.
					TextView defaultSongsFile = (TextView) fragmentView.findViewById(R.id.defaultSongsFileTv);
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", config.locale);
					modified = sdf.format(calendar.getTime());
					downloadAgainTv.setVisibility(View.VISIBLE);
					downloadAgainTv.setText(getString(R.string.lastModified_text)+" "+modified);
					defaultSongsFile.setVisibility(View.VISIBLE);
					defaultSongsFile.setText(filePath);
					message.setText(getString(R.string.steps_fourth_step_message_ok));
					downloadButton.setVisibility(View.GONE);					
					break;
				
			default: break;
		}
	}	
}
