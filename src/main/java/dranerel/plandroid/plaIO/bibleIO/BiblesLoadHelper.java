package dranerel.plandroid.plaIO.bibleIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;
import dranerel.plandroid.R;
import dranerel.plandroid.asyncLoaders.DefaultBibleAsyncLoader;
import dranerel.plandroid.epubsupport.OpfManifestItem;
import dranerel.plandroid.epubsupport.fileContainers.BibleOpfFileContainer;
import dranerel.plandroid.features.bible.Bible;
import dranerel.plandroid.features.bible.BibleBook;
import dranerel.plandroid.features.bible.BibleFileInfo;
import dranerel.plandroid.plaIO.EpubIO;
import dranerel.plandroid.plaIO.epubIO.EpubFileUnzipper;
import dranerel.plandroid.plaIO.epubIO.LoadHelper;

public abstract class BiblesLoadHelper {
	
	private static final String TAG = BiblesLoadHelper.class.getSimpleName();

	/**
	 * Loads an EPUB bible. It unzips the file, finds the OPF path in META-INF/container.xml, and
	 * builds a Bible from the OPF spine and book list. It throws when the file is missing, when
	 * bFileInfo is null, or when any step fails. It returns a result with no bible when the
	 * container stream, the OPF path or the book list is null. Loads run one at a time: the two
	 * book lists load the Bible at once, and each load unzips into the same folder.
	 */
	public static synchronized LoadBibleResults loadEpubBible(File bibleFile, BibleFileInfo bFileInfo)
			throws EpubBibleLoaderException {

		InputStream xmlContInput = null;
		ZipFile bibleZipFile = null;
		
		if (bibleFile == null || !bibleFile.exists()){
			throw new EpubBibleLoaderException(TAG + 
					" The bible file specified doesn't exist.", null);
		}
		if (bFileInfo == null ){
			throw new EpubBibleLoaderException(TAG + " The bFileInfo specified is null.", null);
		}
		
		LoadBibleResults loadResult = new LoadBibleResults(DefaultBibleAsyncLoader.TAG, bibleFile.getPath());; 
		
		String bibleFileName = bibleFile.getName();		
		File epubUnzipedFilesDir = EpubIO.getEpubUnzipedDirectory(bibleFileName);

		String[] supportedLanguages = PlandroidApp.getContext().getResources().getStringArray(R.array.ui_languagesvalues);
		String currentLanguage = bFileInfo.getBibleLanguage();
		
		try {
			bibleZipFile = new ZipFile(bibleFile);

			// The unzip must come first, because the OPF file is read from the unzipped directory,
			// not from the zip.
			EpubFileUnzipper.unzip(bibleZipFile, epubUnzipedFilesDir);
			
			ZipEntry xmlContZipEntry = bibleZipFile.getEntry("META-INF/container.xml");
			
			xmlContInput = EpubIO.getXmlContainerInputStream(bibleZipFile, xmlContZipEntry);

			if (xmlContInput != null){
				String currentOpfRelativePath = 
						EpubIO.readOpfPathFromXmlContainer(xmlContInput);

				if (currentOpfRelativePath != null){

					File opfFile = new File(epubUnzipedFilesDir, currentOpfRelativePath);
					
					BibleOpfFileContainer opfFileContainer = 
							LoadHelper.ReadBibleOpfFile(opfFile);

					ArrayList<OpfManifestItem> 	epubOpfSpineChaptersList = opfFileContainer.getSpineChaptersList();
					
					Bible loadedBible = new Bible(bFileInfo);
					loadedBible.setIsEpub(true);
					loadedBible.setSpineList(epubOpfSpineChaptersList);
					loadedBible.setBibleShortFileName(bibleFileName);
					
					ArrayList<BibleBook> bibleBooksList = 
							opfFileContainer.getBibleBooksList();

					// The bible is stored on the result only when a book list exists, so callers
					// must check getLoadedBible for null.
					if (bibleBooksList != null) {
						loadedBible.setBibleBooksLists(bibleBooksList);
						loadResult.setLoadedBible(loadedBible);

						if (opfFileContainer.isNoMatchIdWarning()) {
							loadResult.setIsNoMatchIdWarning(true);
							loadResult.setNoMatchIdWarningMessage(opfFileContainer.
									getNoMatchIdWarningMessage());
						}
						if (opfFileContainer.isModifiedDatedWarning()) {
							loadResult.setIsModifiedDatedWarning(true);
							loadResult.setModifiedDateWarningMessage(opfFileContainer.
									getModifiedDateWarningMessage());
						}
					}

				}

			}
		} catch (Exception e) {
			// The no-match warning is added to the exception text only if it was recorded before
			// the failure.
			String noMatchIdWarningString = "";
			if (loadResult.isNoMatchIdWarning){
				noMatchIdWarningString = loadResult.getNoMatchIdWarningMessage();
			}
			PlaLogger.appendLog(TAG, e);
			throw new EpubBibleLoaderException(TAG +
					" " + e.toString() + "\r\n" + noMatchIdWarningString, e);
		} finally {
			// Each close catches and logs its own IOException. A failed close then neither skips
			// the other close nor replaces an exception already being thrown.
			if (bibleZipFile!= null) {
				try {
					bibleZipFile.close();
				} catch (IOException e) {
					PlaLogger.appendLog(TAG, e);
				}
			}
			if (xmlContInput != null) {
				try {
					xmlContInput.close();
				} catch (IOException e) {
					PlaLogger.appendLog(TAG, e);
				}
			}
		}
		return loadResult;
	}
}
