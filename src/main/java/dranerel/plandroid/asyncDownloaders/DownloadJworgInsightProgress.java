package dranerel.plandroid.asyncDownloaders;

/**
 * One progress report of the insight download. A maximum or percent of 0 and a null message mean
 * "unchanged" to the progress dialog.
 */
public class DownloadJworgInsightProgress {

	private int maximum;
	private int percent;
	private String message;

	public DownloadJworgInsightProgress() {

	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
