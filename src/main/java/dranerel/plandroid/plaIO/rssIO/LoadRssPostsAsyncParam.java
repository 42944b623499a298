/*
 * Carries the arguments of an RSS posts load: a channel id, a channel type, a source URL and an
 * update-from-server flag. It can travel inside an Android Parcel. writeToParcel and
 * readFromParcel must keep the same order: URL, id, type, then the flag as a one-element boolean
 * array. getApplicationContext returns the context held by PlandroidApp rather than anything
 * stored in the object.
 */
package dranerel.plandroid.plaIO.rssIO;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import dranerel.plandroid.PlandroidApp;

public final class LoadRssPostsAsyncParam implements Parcelable {
    String sourceUrl;
    boolean updateFromServer;
    String chanelId;
    int chanelType;
    
    /**
     * updateFromServer starts false here; call setUpdateFromServer to request a refresh.
     */
    public LoadRssPostsAsyncParam(String chanelId, int chanelType, String url)
    {
    	this.chanelId = chanelId;
    	this.chanelType = chanelType;
    	this.sourceUrl = url;
    }
    
   public Context getApplicationContext(){
    	return PlandroidApp.getContext();
    }
    
    public String getChanelId() {
		return chanelId;
	}

	public int getChanelType() {
		return chanelType;
	}

	public String getRssUrl() {
		return sourceUrl;
	}

	public boolean isToBeUpdatedFromServer() {
		return updateFromServer;
	}
	
	public void setChanelId(String chanelId) {
		this.chanelId = chanelId;
	}

	public void setChanelType(int chanelType) {
		this.chanelType = chanelType;
	}

	public void setRssUrl(String url) {
		this.sourceUrl = url;
	}
	
	public void setUpdateFromServer(boolean update) {
		this.updateFromServer = update;
	}
	
	/** Creator */
    public static final Parcelable.Creator<LoadRssPostsAsyncParam> CREATOR
            = new Parcelable.Creator<LoadRssPostsAsyncParam>() {
        // Called by the Android framework when unparceling, and rebuilds the object through the
        // Parcel constructor.
        public LoadRssPostsAsyncParam createFromParcel(Parcel in) {
            return new LoadRssPostsAsyncParam(in);
        }

        public LoadRssPostsAsyncParam[] newArray(int size) {
            return new LoadRssPostsAsyncParam[size];
        }
    };
 
    
    public LoadRssPostsAsyncParam(Parcel in)
    {
        readFromParcel(in);
    }
    

    private void readFromParcel(Parcel in) 
    {
        sourceUrl = in.readString();
        chanelId = in.readString();
        chanelType = in.readInt();
        // readBooleanArray fills an existing array whose length must match the written one, so a
        // one-element array is allocated before reading.
        boolean bol[] = {false};
        in.readBooleanArray(bol);
        updateFromServer = bol[0];
    }
    
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match readFromParcel; changing one without the other mixes up the fields
		// on reading.
		dest.writeString(sourceUrl);
		dest.writeString(chanelId);
		dest.writeInt(chanelType);
		boolean bol[] = {updateFromServer};
		dest.writeBooleanArray(bol);
	}

}
