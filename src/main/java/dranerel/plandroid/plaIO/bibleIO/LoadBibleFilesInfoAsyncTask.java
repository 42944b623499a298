/*
 * Scans one bible directory off the main thread and returns info for each bible file found there.
 * Only the first parameter is used. Files accepted by the plab filter are listed before those
 * accepted by the EPUB filter, and files whose info comes back null are left out.
 */
package dranerel.plandroid.plaIO.bibleIO;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.plaIO.FileFilters.FileFilterEpub;
import dranerel.plandroid.plaIO.FileFilters.FileFilterPlab;

public class LoadBibleFilesInfoAsyncTask extends
		AsyncTask<LoadBibleFilesInfoListAsyncParam, Integer, ArrayList<BibleFileInfo>> {
	
	@Override
	protected ArrayList<BibleFileInfo> doInBackground(LoadBibleFilesInfoListAsyncParam... params) {

		ArrayList<BibleFileInfo> bibleFilesInfoList = new ArrayList<BibleFileInfo>();;  

		// A missing directory gives an empty list, not null, so callers can loop over the result
		// directly.
		if (params[0].getBibleDirectory().exists()){

			File[]  plabsArray = params[0].getBibleDirectory()
					.listFiles(new FileFilterPlab());

			// listFiles returns null for a non-directory or on an I/O error; the empty array makes
			// the loop do nothing in that case.
			for(File f : plabsArray != null ? plabsArray : new File[0]){
				// Plab files are read with the requested language, while the EPUB reader below
				// takes only the file.
				BibleFileInfo pfInfo =
						BibleIO.getBibleFileInfoFromPlab(f, params[0].getBibleLanguage());
				if (pfInfo != null) {
					bibleFilesInfoList.add(pfInfo);
				}
			}
			File[] epubsArray = params[0].getBibleDirectory()
					.listFiles(new FileFilterEpub());
			for(File f : epubsArray != null ? epubsArray : new File[0]){
				BibleFileInfo pfInfo =
						BibleIO.getBibleFileInfoFromEpub(f);
				if (pfInfo != null) {
					bibleFilesInfoList.add(pfInfo);
				}
			}

		}

		return bibleFilesInfoList;
	}
	
	@Override
	protected void onPostExecute(ArrayList<BibleFileInfo> bibleFilesInfo) {
		super.onPostExecute(bibleFilesInfo);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
