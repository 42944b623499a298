package dranerel.plandroid.jworg.webIO;

import java.util.List;

/**
 * Same fields as JwOrgNewPubItem, but languages and files go through the JwOrgLanguages and
 * JwOrgLocalizedFiles types rather than maps. All fields start null until a setter fills them.
 */
public class JwOrgPubItem {

	private String pubName;
	/**
	 * An Integer, so an unset book number reads as null; unboxing that into an int throws a
	 * NullPointerException.
	 */
	private Integer booknum;
	private String pub;
	private String issue;
	private String formattedDate;
	private List<String> fileformat;
	private String track;
	private String specialty;
	private JwOrgPubImage pubImage;
	private JwOrgLanguages languages;
	private JwOrgLocalizedFiles files;

	/**
	 * Creates an empty item; the fields are meant to be filled afterwards through the setters.
	 */
	public JwOrgPubItem() {
		super();
	}

	/**
	 * @return the pubName
	 */
	public String getPubName() {
		return pubName;
	}

	/**
	 * @param pubName
	 *            the pubName to set
	 */
	public void setPubName(String pubName) {
		this.pubName = pubName;
	}

	/**
	 * @return the booknum
	 */
	public Integer getBooknum() {
		return booknum;
	}

	/**
	 * @param booknum
	 *            the booknum to set
	 */
	public void setBooknum(Integer booknum) {
		this.booknum = booknum;
	}

	/**
	 * @return the pub
	 */
	public String getPub() {
		return pub;
	}

	/**
	 * @param pub
	 *            the pub to set
	 */
	public void setPub(String pub) {
		this.pub = pub;
	}

	/**
	 * @return the issue
	 */
	public String getIssue() {
		return issue;
	}

	/**
	 * @param issue
	 *            the issue to set
	 */
	public void setIssue(String issue) {
		this.issue = issue;
	}

	/**
	 * @return the formattedDate
	 */
	public String getFormattedDate() {
		return formattedDate;
	}

	/**
	 * @param formattedDate
	 *            the formattedDate to set
	 */
	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}

	/**
	 * @return the fileformat
	 */
	public List<String> getFileformat() {
		// Hands out the stored list, not a copy, so a caller's changes show up in this item.
		return fileformat;
	}

	/**
	 * @param fileformat
	 *            the fileformat to set
	 */
	public void setFileformat(List<String> fileformat) {
		this.fileformat = fileformat;
	}

	/**
	 * @return the track
	 */
	public String getTrack() {
		return track;
	}

	/**
	 * @param track
	 *            the track to set
	 */
	public void setTrack(String track) {
		this.track = track;
	}

	/**
	 * @return the specialty
	 */
	public String getSpecialty() {
		return specialty;
	}

	/**
	 * @param specialty
	 *            the specialty to set
	 */
	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	/**
	 * @return the pubImage
	 */
	public JwOrgPubImage getPubImage() {
		return pubImage;
	}

	/**
	 * @param pubImage
	 *            the pubImage to set
	 */
	public void setPubImage(JwOrgPubImage pubImage) {
		this.pubImage = pubImage;
	}

	/**
	 * @return the languages
	 */
	public JwOrgLanguages getLanguages() {
		return languages;
	}

	/**
	 * @param languages
	 *            the languages to set
	 */
	public void setLanguages(JwOrgLanguages languages) {
		this.languages = languages;
	}

	/**
	 * @return the files
	 */
	public JwOrgLocalizedFiles getFiles() {
		return files;
	}

	/**
	 * @param files
	 *            the files to set
	 */
	public void setFiles(JwOrgLocalizedFiles files) {
		this.files = files;
	}

}
