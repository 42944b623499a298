/*
 * Holds a subtitle and url pair and lets it travel inside a Parcel, for example within a Bundle.
 */
package dranerel.plandroid.features.jworg.fragments;

import android.os.Parcel;
import android.os.Parcelable;

public class Isa5417SubPublicationLink implements Parcelable {
    String subtitle;
    String url;

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Isa5417SubPublicationLink(){
        // Required empty constructor
    }

    protected Isa5417SubPublicationLink(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order that readFromParcel reads them; changing one order
        // without the other swaps the two values.
        dest.writeString(this.subtitle);
        dest.writeString(this.url);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single objects and arrays when
     * unparceling.
     */
    public static final Creator<Isa5417SubPublicationLink> CREATOR = new Creator<Isa5417SubPublicationLink>() {
        @Override
        public Isa5417SubPublicationLink createFromParcel(Parcel source) {
            return new Isa5417SubPublicationLink(source);
        }

        @Override
        public Isa5417SubPublicationLink[] newArray(int size) {
            return new Isa5417SubPublicationLink[size];
        }
    };

    private void readFromParcel(Parcel in) {
        this.subtitle = in.readString();
        this.url = in.readString();
    }
}
