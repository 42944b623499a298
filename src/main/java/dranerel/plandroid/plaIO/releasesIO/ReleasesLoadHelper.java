package dranerel.plandroid.plaIO.releasesIO;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.features.pubs.pubselectors.PlarYear;
import dranerel.plandroid.plaIO.DocumentFileIO;
import dranerel.plandroid.plaIO.FileFilters.FileFilterGPlar;
import dranerel.plandroid.plaIO.FileFilters.FileFilterKmPlar;
import dranerel.plandroid.plaIO.FileFilters.FileFilterPlar;
import dranerel.plandroid.plaIO.FileFilters.FileFilterWPlar;
import dranerel.plandroid.plaIO.FileFilters.FileFilterWpPlar;
import dranerel.plandroid.plaIO.FileFilters.FileFilterWsPlar;
import dranerel.plandroid.plaIO.FileIO;

/**
 * Lists the plar files of one publication from either the app directory or the Storage Access
 * Framework tree, depending on the storage setting.
 */
public abstract class ReleasesLoadHelper {
	/**
	 * Lists the plar files of a publication and reads the release type and year
	 * from the index of each of them.<BR>
	 * The cached list of the publication is returned unless reload is set.
	 * 
	 * @param releasesType : the releases type, which selects the directory used: "watchtowers",
	 * "awakes" or "kms"
	 * @param editionCode : "wp" or "ws" to select a watchtower edition; any other value, such as
	 * "w" or null, selects the main edition
	 */
    public static ArrayList<PlarYear> loadGlobalPlarYearsList (String releasesType, String editionCode, boolean reload) {
    	
    	ArrayList<PlarYear> retour = new ArrayList<PlarYear>();
    	
    	File directory = null;
    	FilenameFilter plarFilter = new FileFilterPlar();
    	// An unknown releasesType leaves directory null and the generic plar filter in place, so the
    	// local branch adds nothing and an empty list is returned.
    	switch (releasesType) {
    	case "watchtowers":
        	directory = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.yw_directoryname));
        	// With reload false, a non-null cached list is returned before any file is touched.
        	// This method only reads these caches and never stores the list it builds into them.
        	if ("wp".equals(editionCode)){
        		plarFilter = new FileFilterWpPlar();
        		if ((PlandroidApp.WtPYearsList!=null) && (reload==false)) {
        			return PlandroidApp.WtPYearsList;}
        	} else if ("ws".equals(editionCode)){
        		plarFilter = new FileFilterWsPlar();
        		if ((PlandroidApp.WtSYearsList!=null) && (reload==false)) {
        			return PlandroidApp.WtSYearsList;}
        	} else {
        		plarFilter = new FileFilterWPlar();
        		if ((PlandroidApp.WtYearsList!=null) && (reload==false)) {
        			return PlandroidApp.WtYearsList;}
        	}
        	break;
    	case "awakes":
        	directory = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.yg_directoryname));
    		plarFilter = new FileFilterGPlar();
    		if ((PlandroidApp.AwYearsList!=null) && (reload==false)) {
    			return PlandroidApp.AwYearsList;}
    		break;
    	case "kms":
        	directory = new File(FileIO.getMyAppDirectory(), PlandroidApp.getContext().getString(R.string.ykm_directoryname));
    		plarFilter = new FileFilterKmPlar();
    		if ((PlandroidApp.KmYearsList!=null) && (reload==false)) {
    			return PlandroidApp.KmYearsList;}
    		break;
    	default:
			break;
    	}
	    		
    	// We verify if we need to search the file to external device
    	boolean useExternalDirectoryFile=false;
    	// The local File branch runs when isUsingExternalStorageAsDefault returns false; otherwise
    	// the files are listed through the SAF tree.
    	if (useExternalDirectoryFile == DocumentFileIO.isUsingExternalStorageAsDefault(PlandroidApp.getContext())){
    		
	    	if (directory!=null){
		    	if (directory.exists()){
		        	File[] plarFiles = directory.listFiles(plarFilter);
		    			    		
		    		for(File plarFile : plarFiles){
		    			String plarFileName = plarFile.getName();
		    			// Only files whose last line holds "###INDEXATION###=" are kept. The text
		    			// after the first '=' must be a plain integer, e.g.
		    			// "###INDEXATION###=52340" gives index position 52340.
		    			String lastLine = FileIO.getFileLastLines(plarFile, 1);
		    			if (lastLine.contains("###INDEXATION###=")){
		    				int indexPos = Integer.parseInt(lastLine.substring(lastLine.indexOf("=")+1, lastLine.length()));
		    				PlarYear plarFileYear = new PlarYear(plarFile.getPath());
		    				plarFileYear.setFileName(plarFileName);
		    				plarFileYear.setIndexPosition(indexPos);
		    				String firstLines = FileIO.getContents(plarFile, indexPos, 100, "utf-8");
		    				// Adding 6 skips the six characters of type=" so the value starts at
		    				// typeIdx. The value ends at the next quote, e.g. type="A" gives "A".
		    				// Only the first type and year inside the 100 units read from the
		    				// index are used.
		    				int typeIdx = firstLines.indexOf("type=\"") + 6;
		    				String type = firstLines.substring(typeIdx, firstLines.indexOf("\"", typeIdx+1));
		    				int yearIdx = firstLines.indexOf("year=\"") + 6;
		    				String pYear = firstLines.substring(yearIdx, firstLines.indexOf("\"", yearIdx+1));
		    				plarFileYear.setReleaseType(type);
		    				plarFileYear.setReleaseYear(pYear);
		    				retour.add(plarFileYear);
		    			}
		    		}
		    		// The list is in the reverse of PlarYear's own ordering.
		    		Collections.sort(retour, Collections.reverseOrder());
		    	} else {
		    		// A missing directory is only logged, and the empty list is returned.
		    		PlaLogger.appendLog(ReleasesLoadHelper.class.getSimpleName(), "<p class='infoMsg'>", PlandroidApp.getContext().getString(R.string.dir_notexist) + directory.getPath());
		    	}
	    	}    		
    	} else {
	    		// The user use the external device as the storage for his personal files.
	    		// Then we need to different action to list the files
	    		// search files of the user outside their controlled directory we need to use Storage Access Framework
	    	// code to deal with using SAF (getContentResolver) to retrieve all files
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    	// Below API 21 the SAF branch is skipped and an empty list is returned.
		    	DocumentFile releasesDocDirectory = DocumentFileIO.getReleasesVolumeDocDirectory(releasesType);
		    	if (releasesDocDirectory!=null){
		    		Uri uri = DocumentFileIO.getMyAppExternalDirectoryTreeUri();
		    		Context context = PlandroidApp.getContext();
		    		ContentResolver resolver = context.getContentResolver();
		    		Cursor cursor = null;
		    		// Children are listed by the document id of the releases directory, resolved
		    		// inside the app's tree URI.
		    		String parentDocumentId = DocumentsContract.getDocumentId(releasesDocDirectory.getUri());
		    		try {
		    			cursor = resolver.query(
		    					DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentDocumentId),
		    					new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE},
		                        null, null, null);
		    			while (cursor.moveToNext()) {
	    					String documentId = cursor.getString(0);
	    					String plarFileName = cursor.getString(1);
	    					int size = cursor.getInt(2);
	    					String mimeType = cursor.getString(3);
	    					// The filter is called with a null directory, so filters used here
	    					// must decide on the file name alone.
	    					if (plarFileName.endsWith(".plar")&&(mimeType.startsWith("application/")) && plarFilter.accept(null, plarFileName)){
				        		Uri plarUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
				        		InputStream is = resolver.openInputStream(plarUri);
				        		try {
				    			// The same stream and the cursor's size serve both the last-line
				    			// read and the index read.
				    			String lastLine = FileIO.getFileLastLines(is, plarFileName, size, 1);
				    			if (lastLine.contains("###INDEXATION###=")){
				    				int indexPos = Integer.parseInt(lastLine.substring(lastLine.indexOf("=")+1, lastLine.length()));
				    				// Here the entry's path is the content URI string, not a file
				    				// path.
				    				PlarYear plarFileYear = new PlarYear(plarUri.toString());
				    				plarFileYear.setFileName(plarFileName);
				    				plarFileYear.setIndexPosition(indexPos);
				    				String firstLines = FileIO.getContents(is, plarFileName, size, indexPos, 100, "utf-8");
				    				int typeIdx = firstLines.indexOf("type=\"") + 6;
				    				String type = firstLines.substring(typeIdx, firstLines.indexOf("\"", typeIdx+1));
				    				int yearIdx = firstLines.indexOf("year=\"") + 6;
				    				String pYear = firstLines.substring(yearIdx, firstLines.indexOf("\"", yearIdx+1));
				    				plarFileYear.setReleaseType(type);
				    				plarFileYear.setReleaseYear(pYear);
				    				retour.add(plarFileYear);
				    			}
				        		} finally {
				        			closeQuietly(is);
				        		}
		    				}
		    			}
		    		} catch (FileNotFoundException e){
		    			PlaLogger.appendLog("<p class='exceptionMsg'>", e);
		    		} finally {
		    			// The cursor is closed on every path, including when the query fails.
		    			closeQuietly(cursor);
		    		}
		    	}
		    }
	    }
    	
    	// Never null; empty when nothing matched or the directory was unavailable.
    	return retour;
    }
    
    
    /**
     * A null argument does nothing. Checked exceptions from close are swallowed, while runtime
     * exceptions are rethrown.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ignored) {
            // Ignore...
        }
    }

    /**
     * Allow to retrieve the parent of the wanted plarfile witch is the content of 
     * - the list of cumulated years of a certain publication or 
     * - null
     * Here caching lists are used to decrease greatly the CPU work
     */
    public static PlarYear getParentYearsListForFile(PlarFile plarFile) {
    	return getParentYearsListForYearAndPubCode(plarFile.getReleaseYear(), plarFile.getPubCode());
    }
    
    /**
     * Codes here are "w", "wp", "ws", "g" and "km", not the directory names used when loading. The
     * matching cache list must already be loaded. Lookup goes through PlarYear equality on a probe
     * built from the code and year, and returns the cached instance. Any other code returns null.
     */
    public static PlarYear getParentYearsListForYearAndPubCode(String releaseYear, String pubCode){
		PlarYear py = new PlarYear(pubCode, releaseYear);
		if ("w".equals(pubCode)) {
			int idx = PlandroidApp.WtYearsList.indexOf(py);
			if (idx>-1){
				return PlandroidApp.WtYearsList.get(idx);
			}
		} else if ("wp".equals(pubCode)){
			int idx = PlandroidApp.WtPYearsList.indexOf(py);
			if (idx>-1){
				return PlandroidApp.WtPYearsList.get(idx);
			}
		} else if ("ws".equals(pubCode)){
			int idx = PlandroidApp.WtSYearsList.indexOf(py);
			if (idx>-1){
				return PlandroidApp.WtSYearsList.get(idx);
			}
		} else if ("g".equals(pubCode)){
			int idx = PlandroidApp.AwYearsList.indexOf(py);
			if (idx>-1){
				return PlandroidApp.AwYearsList.get(idx);
			}
		} else if ("km".equals(pubCode)){
			int idx = PlandroidApp.KmYearsList.indexOf(py);
			if (idx>-1){
				return PlandroidApp.KmYearsList.get(idx);
			}
		}
		return null;
    }
}
