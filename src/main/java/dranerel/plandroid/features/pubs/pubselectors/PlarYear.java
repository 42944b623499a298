/*
 * Describes one release year of a given release type, with a file name, path, index position and
 * list of Release entries, and is passed around as a Parcelable. Ordering, equality and hashing
 * all use the numeric year from getIntReleaseYear. So two entries of different types but the same
 * year are equal.
 */
package dranerel.plandroid.features.pubs.pubselectors;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlarYear implements Parcelable, Comparable <PlarYear>{

	private String rType;
	private String rYear;
	private String fName;
	private String fPath;
	private int idxPos;
	private ArrayList<Release> rList;
	
	public PlarYear(String type, String year) {
		setReleaseType(type);
		setReleaseYear(year);
	}
	
	/**
	 * Leaves the year null, so setReleaseYear must be called before compareTo, equals, hashCode or
	 * getIntReleaseYear.
	 */
	public PlarYear(String file) {
		setFilePath(file);
	}
	
	public PlarYear(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Sorts ascending by year: 1999 comes before 2003, and "99" compared with "1999" returns 0.
	 */
	@Override
	public int compareTo(PlarYear another) {
		if (another.getIntReleaseYear() > getIntReleaseYear()) return -1;
		if (another.getIntReleaseYear() == getIntReleaseYear()) return 0;
		return 1;

	}
	@Override
	public boolean equals(Object o) {
		if (o==null) return false;
		if (this.getClass() != o.getClass()) return false;
		PlarYear p = (PlarYear)o;
		return p.getIntReleaseYear() == this.getIntReleaseYear();
	}

	@Override
	public int hashCode() {
		return this.getIntReleaseYear();
	}

	public String getFileName() {
		return fName;
	}
	public void setFileName(String name) { this.fName = name; }

	public String getFilePath() {
		return fPath;
	}
	public void setFilePath(String path) { this.fPath = path; }

	public int getIndexPosition() {
		return idxPos;
	}
	public void setIndexPosition(int pos) {
		this.idxPos = pos;
	}

	/**
	 * Two-digit years pivot at 50: "49" gives 2049 and "50" gives 1950. Four-digit years are
	 * parsed as they stand. Any other length, or non-digit text, throws NumberFormatException.
	 */
	public int getIntReleaseYear() {
		int iYr;
		if (rYear.length() == 2) {
			iYr = Integer.parseInt(rYear);
			if (iYr < 50) iYr += 2000;
			else iYr += 1900;
		}
		else if (rYear.length() == 4) {
			iYr = Integer.parseInt(rYear);
			}
		else throw new NumberFormatException();
		return iYr;
	}
		
	public ArrayList<Release> getReleasesList() {
		return rList;
	}
	public void setReleasesList(ArrayList<Release> rls) { this.rList = rls; }

	public String getReleaseType() {
		return rType;
	}
	public void setReleaseType(String type) {
		this.rType = type;
	}

	public String getReleaseYear() {
		return rYear;
	}
	public void setReleaseYear(String year) {
		this.rYear = year;
	}

	public static final Creator<PlarYear> CREATOR = new Creator<PlarYear>() {
		public PlarYear createFromParcel(Parcel in) {
			return new PlarYear(in);
		}

		public PlarYear[] newArray(int size) {
			return new PlarYear[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {
		fName = in.readString();
		fPath = in.readString();
		idxPos = in.readInt();
		rType = in.readString();
		rYear = in.readString();
		rList = new ArrayList<>();
		in.readTypedList(rList, Release.CREATOR);
	}

	/**
	 * Written as file name, path, index, type, year, releases, and readFromParcel must follow this
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(fName);
		out.writeString(fPath);
		out.writeInt(idxPos);
		out.writeString(rType);
		out.writeString(rYear);
		out.writeTypedList(rList);
		
	}	
}
