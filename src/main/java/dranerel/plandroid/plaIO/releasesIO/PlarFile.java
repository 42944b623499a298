/*
 * A java.io.File for a plar archive path that also carries three strings, pCode, rYear and lCode.
 * ReleasesLoadHelper.getParentYearsListForFile reads the first two through getPubCode and
 * getReleaseYear to find the matching cached year entry.
 */
package dranerel.plandroid.plaIO.releasesIO;

import java.io.File;

public class PlarFile extends File {

	private static final long serialVersionUID = 1L;

	private String
		pCode,
		rYear,
		lCode;					//the languageCode;//example "E"
	
	/**
	 * The path-only constructors leave pCode, rYear and lCode null until the setters are called.
	 */
	public PlarFile(File parent, String child) {
		super(parent, child);
	}
	public PlarFile(String pathname) {
		super(pathname);
	}
	
	public PlarFile(String pathname, String pCode, String rYear, String lCode) {
		super(pathname);
		this.pCode = pCode;
		this.rYear = rYear;
		this.lCode = lCode;
	}

	public String getLanguageCode() {
		return lCode;
	}

	public String getPubCode() {
		return pCode;
	}

	public String getReleaseYear() {
		return rYear;
	}

	public void setLanguageCode(String lCode) {
		this.lCode = lCode;
	}

	public void setPubCode(String pCode) {
		this.pCode = pCode;
	}

	public void setReleaseYear(String rYear) {
		this.rYear = rYear;
	}
	
}
