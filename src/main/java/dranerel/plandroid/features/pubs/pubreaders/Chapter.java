/*
 * Holds one e-book chapter and carries it between Android components as a Parcelable. A chapter is
 * located either by an href file path for plax files or by start and end positions for plar files,
 * plus a title and an order number. readFromParcel must read the fields in the same order that
 * writeToParcel writes them: href, order, title, end, start.
 */
package dranerel.plandroid.features.pubs.pubreaders;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an EbookFile chapter
 */
public class Chapter implements Parcelable
{	
	private String chapterTitle;
	//used for plax chapters 'href' file path
	private String _href;

	//used for plar chapters
	private Integer sPos, ePos;
	/**
	 * No constructor sets this, so it stays 0 until setChapterNumber is called.
	 */
	private int chOrder;

	public Chapter()
	{
		
	}
	
    public Chapter(Parcel in){
        readFromParcel(in);
    }
	
	public Chapter(String chapterTitle)
	{
		this.chapterTitle = chapterTitle;
	}
	
	public Chapter(String chapterTitle, Integer sPos, Integer ePos)
	{
		this.chapterTitle=chapterTitle;
		this.sPos=sPos;
		this.ePos=ePos;
	}
	
	public Chapter(String chapterTitle, String chapterHref)
	{
		this.chapterTitle = chapterTitle;
		this._href = chapterHref;
	}
	
	public String getChapterHref()
	{
		return _href;
	}
	
	public void setChapterHref(String _href)
	{
		this._href = _href;
	}
	
	public int getChapterNumber()
	{
		return chOrder;
	}
	
	public void setChapterNumber(int number)
	{
		this.chOrder = number;
	}
	
	public String getChapterTitle()
	{
		return chapterTitle;
	}
	
	public void setChapterTitle(String chapterTitle)
	{
		this.chapterTitle = chapterTitle;
	}

	/**
	 * Unboxes ePos, so this throws NullPointerException on chapters built without positions.
	 * getStartPosition behaves the same way.
	 */
	public int getEndPosition()
	{
		return this.ePos;
	}
	
	public void setEndPosition(int ePos)
	{
		this.ePos = ePos;
	}

	public int getStartPosition()
	{
		return this.sPos;
	}
	
	public void setStartPosition(int sPos)
	{
		this.sPos = sPos;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {

		//plax
		_href = in.readString();
		//plar
		chOrder = in.readInt();
		chapterTitle = in.readString();
		// writeValue records null separately from a number, so unset positions come back as null.
		ePos = (Integer) in.readValue(Integer.class.getClassLoader());
		sPos = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		//plax
		dest.writeString(_href);
		//plar
		dest.writeInt(chOrder);
		dest.writeString(chapterTitle);
		dest.writeValue(ePos);
		dest.writeValue(sPos);
	}
	
    /**
     * Android looks up this static field to rebuild Chapter objects, for example from a parcelable
     * list in a Bundle.
     */
    public static final Parcelable.Creator<Chapter> CREATOR
			= new Parcelable.Creator<Chapter>()
			{

				@Override
				public Chapter createFromParcel(Parcel source) {
					return new Chapter(source);  //using parcelable constructor
				}

				@Override
				public Chapter[] newArray(int size) {
					return new Chapter[size];
				}

			};
}
