package dranerel.plandroid.asyncDownloaders;

/**
 * Result of a download task: the path it wrote and the status message the hosts test. The message
 * starts empty, never null, because callers test it with contains and endsWith.
 */
public class DownloadResult {

	private String outputFilePath;
	private String message = "";

	public DownloadResult() {

	}

	public String getOutputFilePath() {
		return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
