package dranerel.plandroid.epubsupport.fileContainers;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import dranerel.plandroid.epubsupport.epub20.NavPoint;
import dranerel.plandroid.epubsupport.epub30.EpubPageItem;

/** File container for Epub2's Table of Contents object;
 *  it also includes the listing of the epub pages (see {@link dranerel.plandroid.epubsupport.epub30.EpubPageItem})
 *  
 */
public class NcxFileContainer implements Parcelable{
	private File mFile;
	private ArrayList<NavPoint> nPList;
	private ArrayList<EpubPageItem> ePagesList;
	
    public NcxFileContainer(File file) {
		mFile = file;
	}
	/**
	 * @return the nPList
	 */
	public ArrayList<NavPoint> getNavPointsList() {
		return nPList;
	}
	/**
	 * @param nPList the nPList to set
	 */
	public void setNavPointsList(ArrayList<NavPoint> nPList) {
		this.nPList = nPList;
	}
	/**
	 * @return the mFile
	 */
	public File getNcxFile() {
		return mFile;
	}
	
	

	/**
	 * @return the ePagesList
	 */
	public ArrayList<EpubPageItem> getEpubPagesList() {
		return ePagesList;
	}
	/**
	 * @param ePagesList the ePagesList to set
	 */
	public void setEpubPagesList(ArrayList<EpubPageItem> ePagesList) {
		this.ePagesList = ePagesList;
	}
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order here is path, nav points, pages, and readFromParcel must read in exactly that
		// order. mFile must be non-null or getPath throws. A null list is written as absent and
		// comes back as an empty list, not null.
		parcel.writeString(mFile.getPath());
		parcel.writeTypedList(nPList);
		parcel.writeTypedList(ePagesList);
	}
	
	/**
	 * Restores the file and both lists in the order they were written.
	 * @param parcel the parcel to read from
	 */
	private void readFromParcel(Parcel parcel) {
		mFile = new File(parcel.readString());
		// Each list is created before reading because readTypedList fills an existing list. After
		// unparceling, both lists are non-null.
		nPList = new ArrayList<NavPoint>();
		parcel.readTypedList(nPList, NavPoint.CREATOR);
		ePagesList = new ArrayList<EpubPageItem>();
		parcel.readTypedList(ePagesList, EpubPageItem.CREATOR);
	}

	/**
	 * Used by CREATOR to rebuild an instance from a parcel.
	 */
	public NcxFileContainer(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public static final Parcelable.Creator<NcxFileContainer> CREATOR = new Parcelable.Creator<NcxFileContainer>() { 
        @Override
        public NcxFileContainer createFromParcel(Parcel in) { 
        	return new NcxFileContainer(in); 
        }

        @Override
        public NcxFileContainer[] newArray(int size) { 
        	return new NcxFileContainer[size]; 
        } 
    };
}
