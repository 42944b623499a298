/*
 * Holds one saved reading position as a Parcelable value: the publication's path or URI, its title
 * and type codes, chapter and release indices, progress and creation time. Identity rests on id
 * alone. compareTo puts higher ids first, and equals and hashCode both key on id. writeToParcel
 * and readFromParcel must move the fields in the same order, and CREATOR rebuilds a mark through
 * the Parcel constructor.
 */
package dranerel.plandroid.features.bookmarks;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class ReadingMark implements Parcelable, Comparable<ReadingMark>
{
	/**
	 * Stays 0 until setId is called, and no constructor sets it. Any two marks that were never
	 * given an id therefore compare and hash as equal.
	 */
	private long id;
	
	private String pubFilePath;
	
	private String pubExternalUri;
	
	private String currentUrl;
	
	private String title;
	private String activityCode;
	
	private String bookGroupType;
	private String pubFileType;
	
	private String plarSubFileType;
	private String plarYear;
	
	private int chapterIndex;
	private int nx;
	private int releaseIndex;
	private float percentProgression;
	/**
	 * Epoch milliseconds. The no-argument constructor stamps the current time, and the other
	 * constructors take it from the Date they are given.
	 */
	private long creationDate;
	
	public ReadingMark()
	{
		creationDate = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Fields not passed in keep their Java defaults: null for strings and 0 for id, nx and
	 * releaseIndex.
	 */
	public ReadingMark(String title, String activityCode, String pubFilePath, String pubFileType,
									int chapterIndex, float percentProgression, Date creationDate)	
	{
		this.title = title;
		this.activityCode = activityCode;
		this.pubFilePath = pubFilePath;
		this.pubFileType = pubFileType;
		this.chapterIndex = chapterIndex;
		this.percentProgression = percentProgression;
		// A null creationDate throws NullPointerException here, and the same holds for the other
		// two Date constructors.
		this.creationDate = creationDate.getTime();
	}
	
	public ReadingMark(String title, String activityCode, String pubFilePath, String pubFileType,
			String currentUrl, int nx, int chapterIndex, float percentProgression, Date creationDate)	
	{
		this.title = title;
		this.activityCode = activityCode;
		this.pubFilePath = pubFilePath;
		this.pubFileType = pubFileType;
		this.currentUrl = currentUrl;
		this.nx = nx;
		this.chapterIndex = chapterIndex;
		this.percentProgression = percentProgression;
		this.creationDate = creationDate.getTime();
	}
	
	public ReadingMark(String title, String activityCode, String pubFilePath, String pubFileType,
			String bookGroupType, String plarSubFileType, String plarYear, int releaseIndex, int chapterIndex, float percentProgression, Date creationDate)		
	{
		this.title = title;
		this.activityCode = activityCode;
		this.pubFilePath = pubFilePath;
		this.pubFileType = pubFileType;
		this.bookGroupType = bookGroupType;
		this.plarSubFileType = plarSubFileType;
		this.plarYear = plarYear;
		this.releaseIndex = releaseIndex;
		this.chapterIndex = chapterIndex;
		this.percentProgression = percentProgression;
		this.creationDate = creationDate.getTime();
		
	}
	
	/**
	 * Reads every field in parcel order, so it only accepts data written by writeToParcel.
	 */
	public ReadingMark(Parcel in) {
        readFromParcel(in);
    }
	
	@Override
	public int compareTo(ReadingMark another)
	{
		// Orders by descending id using comparisons instead of subtraction, so long overflow is
		// not an issue. For example, a mark with id 5 compared to one with id 3 returns -1, which
		// sorts 5 first.
		if (id == another.id) return 0;
		//the higher value comes first
		else if (id > another.id) return -1;
		else return 1;
	}
	
	@Override
	public boolean equals(Object o) {
	    if (o == null) {
	        return false;
	    }
	    if (o instanceof ReadingMark) {
	        ReadingMark other = (ReadingMark) o;
	        // Two marks with the same id are equal no matter what their other fields hold.
	        return id == other.id || super.equals(o);
	    } else {
	        return false;
	    }
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the decimal text of id, which keeps hashCode consistent with equals because equal
		// ids give equal strings.
		return String.valueOf(id).hashCode();
	}

	public String getActivityCode() {
		return activityCode;
	}
	
	public void setActivityCode(String activityCode) {
		this.activityCode = activityCode;
	}
	
	public String getBookGroupType() {
		return bookGroupType;
	}
	
	public void setBookGroupType(String bookGroupType) {
		this.bookGroupType = bookGroupType;
	}
	
	public int getChapterIndex() {
		return chapterIndex;
	}
	
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}
	
	public long getCreationDate() {
		return creationDate;
	}
	
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	
	public String getCurrentUrl() {
		return currentUrl;
	}
	
	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public int getNx() {
		return nx;
	}
	
	public void setNx(int nx) {
		this.nx = nx;
	}
	
	public float getPercentProgression() {
		return percentProgression;
	}
	
	public void setPercentProgression(float percentProgression) {
		this.percentProgression = percentProgression;
	}
	
	public String getPlarSubFileType() {
		return plarSubFileType;
	}
	
	public void setPlarSubFileType(String plarSubFileType) {
		this.plarSubFileType = plarSubFileType;
	}
	
	public String getPlarYear() {
		return plarYear;
	}
	
	public void setPlarYear(String plarYear) {
		this.plarYear = plarYear;
	}
	
	public String getPubFilePath() {
		return pubFilePath;
	}
	
	public void setPubFilePath(String pubFilePath) {
		this.pubFilePath = pubFilePath;
	}
	
	public String getPubFileType() {
		return pubFileType;
	}
	
	public void setPubFileType(String pubFileType) {
		this.pubFileType = pubFileType;
	}
	
	public int getReleaseIndex() {
		return releaseIndex;
	}
	
	public void setReleaseIndex(int releaseIndex) {
		this.releaseIndex = releaseIndex;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getPubExternalUri()
	{
		return pubExternalUri;
	}
	
	public void setPubExternalUri(String pubExternalUri)
	{
		this.pubExternalUri = pubExternalUri;
	}
	
	/**
	 * Parcels are read by position, so any field added here must be added at the same position in
	 * readFromParcel.
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
        dest.writeString(pubFilePath);
        dest.writeString(pubExternalUri);
        dest.writeString(currentUrl);
        dest.writeString(title);
        dest.writeString(activityCode);
        dest.writeString(bookGroupType);
        dest.writeString(pubFileType);
        dest.writeString(plarSubFileType);
        dest.writeString(plarYear);
        dest.writeInt(chapterIndex);
        dest.writeInt(nx);
        dest.writeInt(releaseIndex);
        dest.writeFloat(percentProgression);
        dest.writeLong(creationDate);
    }
    
    /**
     * Must read types and order exactly as writeToParcel writes them: a long, nine strings, three
     * ints, a float and a long.
     */
    protected void readFromParcel(Parcel in)
    {
    	id = in.readLong();
    	pubFilePath = in.readString();
    	pubExternalUri = in.readString();
    	currentUrl = in.readString();
        title = in.readString();
        activityCode = in.readString();
        bookGroupType = in.readString();
        pubFileType = in.readString();
        plarSubFileType = in.readString();
        plarYear = in.readString();
        chapterIndex = in.readInt();
        nx = in.readInt();
        releaseIndex = in.readInt();
        percentProgression = in.readFloat();
        creationDate = in.readLong();
    }
    
    /**
     * Parcelable requires this static field to turn parcels back into ReadingMark objects and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<ReadingMark> CREATOR =
            new Parcelable.Creator<ReadingMark>() {
    	public ReadingMark createFromParcel(Parcel in)
    	{
    		return new ReadingMark(in);
    	}
    	
    	public ReadingMark[] newArray(int size) {
            return new ReadingMark[size];
        }
    };
    
	@Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }
    
    @Override
	public String toString()
	{
		// Includes only six fields, each on its own line; id and the type and index fields are not
		// shown.
		String res = "Reading mark info:\r\n";
		res += "\npubFilePath: " + pubFilePath;
		res += "\npubExternalUri: " + pubExternalUri;
		res += "\ncurrentUrl: " + currentUrl;
		res += "\ntitle: " + title;
		res += "\npercentProgression: " + percentProgression;
		res += "\ncreationDate: " + creationDate;
		return res;
	}
}
