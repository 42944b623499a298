/*
 * Holds one publication's title, code name and image resource id so it can be passed between
 * Android components as a Parcelable and sorted. Sorting, equality and hashing all rest on the
 * code name alone, so the title and the image id never affect them. The parcel is written and read
 * in the same field order, so writeToParcel and readFromParcel must be changed together.
 */
package dranerel.plandroid.features.pubs.pubselectors;

import android.os.Parcel;
import android.os.Parcelable;

public class PublicationItem implements Parcelable, Comparable<PublicationItem> {

    // Data members
    private String pubTitle;
    private String pubCodeName;
    /**
     * Boxed so that a null id can be stored and carried through the parcel by writeValue and
     * readValue.
     */
    private Integer resImageId;

    public PublicationItem(Parcel p_source) {

        // Initialize data members
        readFromParcel(p_source);
    }

    public PublicationItem(String p_pubTitle, String p_pubCodeName, Integer p_resImageId) {

        // Initialize data members
        this.pubTitle = p_pubTitle;
        this.pubCodeName = p_pubCodeName;
        this.resImageId = p_resImageId;
    }


    @Override
    public int compareTo(PublicationItem another) {
        // Orders items by code name with String.compareTo, so "ab" sorts before "b". Both items
        // need a non-null code name, because the call dereferences it.
        return this.pubCodeName.compareTo(another.pubCodeName);
    }

    @Override
    public boolean equals(Object o){
        if(o == null)
            return false;
        if(o instanceof PublicationItem){
            if (this.pubCodeName != null)
                return this.pubCodeName.equals(((PublicationItem) o).pubCodeName);
            else
                return false;
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Uses the code name's hash so that equal items hash alike. Without a code name it falls
        // back to the identity hash from Object.
        return (this.pubCodeName != null)?this.pubCodeName.hashCode():super.hashCode();
    }

    public String getPublicationCodeName(){

        return this.pubCodeName;
    }

    public void setPublicationCodeName(String p_pubCodeName) {

        this.pubCodeName = p_pubCodeName;
    }

    public String getPublicationTitle(){

        return this.pubTitle;
    }

    public void setPublicationTitle(String p_pubTitle) {

        this.pubTitle = p_pubTitle;
    }

    public Integer getRessourceImageId(){

        return this.resImageId;
    }

    public void setRessourceImageId(Integer p_resImageId) {

        this.resImageId = p_resImageId;
    }

    private void readFromParcel(Parcel p_source) {

        this.pubTitle = p_source.readString();
        this.pubCodeName = p_source.readString();
        // Reads the title, the code name and then the image id, mirroring writeToParcel. The
        // Integer class loader lets readValue rebuild either the boxed id or null.
        this.resImageId = (Integer) p_source.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel p_dest, int p_flags) {

        p_dest.writeString(this.pubTitle);
        p_dest.writeString(this.pubCodeName);
        p_dest.writeValue(this.resImageId);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final Parcelable.Creator<PublicationItem> CREATOR = new Parcelable.Creator<PublicationItem>() {

        @Override
        public PublicationItem createFromParcel(Parcel p_source) {
            return new PublicationItem(p_source);
        }

        @Override
        public PublicationItem[] newArray(int p_size) {
            return new PublicationItem[p_size];
        }
    };
}
