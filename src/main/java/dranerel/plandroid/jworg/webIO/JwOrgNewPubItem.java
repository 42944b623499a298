/*
 * Holds one publication entry as a mutable bean, with a no-argument constructor and a getter and
 * setter per field but no validation or logic. It matches JwOrgPubItem field for field, except
 * that languages and files are plain String-keyed maps rather than wrapper types. Every field
 * starts null until a setter runs.
 */
package dranerel.plandroid.jworg.webIO;

import java.util.List;
import java.util.Map;

public class JwOrgNewPubItem {

	private String pubName;
	/**
	 * This is boxed, so a missing book number stays null instead of reading as 0.
	 */
	private Integer booknum;
	private String pub;
	private String issue;
	private String formattedDate;
	private List<String> fileformat;
	private String track;
	private String specialty;
	private JwOrgPubImage pubImage;
	private Map<String, JwOrgLanguage> languages;
	/**
	 * Both maps, like the fileformat list, are stored and returned by reference without copying,
	 * so edits a caller makes to its map show up in this item.
	 */
	private Map<String, JwOrgLocalizedFile> files;
	
	public JwOrgNewPubItem() {
		super();
	}

	public String getPubName() {
		return pubName;
	}

	public void setPubName(String pubName) {
		this.pubName = pubName;
	}

	public Integer getBooknum() {
		return booknum;
	}

	public void setBooknum(Integer booknum) {
		this.booknum = booknum;
	}

	public String getPub() {
		return pub;
	}

	public void setPub(String pub) {
		this.pub = pub;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}

	public List<String> getFileformat() {
		return fileformat;
	}

	public void setFileformat(List<String> fileformat) {
		this.fileformat = fileformat;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public String getSpecialty() {
		return specialty;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public JwOrgPubImage getPubImage() {
		return pubImage;
	}

	public void setPubImage(JwOrgPubImage pubImage) {
		this.pubImage = pubImage;
	}

	public Map<String, JwOrgLanguage> getLanguages() {
		return languages;
	}

	public void setLanguages(Map<String, JwOrgLanguage> languages) {
		this.languages = languages;
	}

	public Map<String, JwOrgLocalizedFile> getFiles() {
		return files;
	}

	public void setFiles(Map<String, JwOrgLocalizedFile> files) {
		this.files = files;
	}
	
}
