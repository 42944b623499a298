package dranerel.plandroid.asyncDownloaders;

/**
 * Parameters of DownloadMultipleFiles: the URLs and the directory, relative to the app directory,
 * that receives them.
 */
public class DownloadMultipleFilesParam {

	private String targetDirectory;
	private String[] urlList;

	public DownloadMultipleFilesParam() {

	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public String[] getUrlList() {
		return urlList;
	}

	public void setUrlList(String[] urlList) {
		this.urlList = urlList;
	}
}
