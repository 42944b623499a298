/*
 * Holds one navigation (table-of-contents) entry of an EPUB book: its id, label, display order,
 * group, spine item number and source path, and lets it travel through a Parcel. Entries built
 * with the four-argument constructor get their source path and spine number later through setters.
 * Equality and hashing use the label, compared case-insensitively under the app's current locale,
 * when it is present. Otherwise they fall back to the id and then to object identity.
 */
package dranerel.plandroid.epubsupport.epub20;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.PlandroidApp;

public class NavPoint implements Parcelable {
    /**
     * Spine item number, set only through setSpineItemNumber or a parcel. The four-argument
     * constructor leaves it 0 and leaves _src null.
     */
    private int _spineItemNum;
    protected String _id;
    protected String _label;
    protected int _dorder;
    private int _sGroup;
    private String _src;


    public static final Parcelable.Creator<NavPoint> CREATOR = new Parcelable.Creator<NavPoint>() {
        public NavPoint createFromParcel(Parcel in) {
            return new NavPoint(in);
        }

        public NavPoint[] newArray(int size) {
            return new NavPoint[size];
        }
    };

    /**
     * Fills every field from the parcel, in the exact order that writeToParcel wrote them.
     */
    public NavPoint(Parcel p) {
        readFromParcel(p);
    }

    public NavPoint(String id, String label, int dorder, int group) {

        _id = id;
        _label = label;
        _dorder = dorder;
        _sGroup = group;

    }

    /**
     * Two entries that both have labels compare by label, lowercased with the locale from the
     * app's current configuration, so "Chapter 1" equals "CHAPTER 1". If either label is null, the
     * ids are compared when both are present. Otherwise Object identity decides. Any exception,
     * such as one from the context lookup, is logged and also falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        try {
            NavPoint n = (NavPoint) obj;
            if (this._label != null && n._label != null) {
                Configuration configuration = PlandroidApp.getContext().getResources().getConfiguration();
                return this._label.toLowerCase(configuration.locale)
                        .equals(n._label.toLowerCase(configuration.locale));
            } else if (this._id != null && n._id != null) {
                return this._id.equals(n._id);
            } else {
                return super.equals(obj);
            }
        } catch (Exception ex) {
            PlaLogger.appendLog("NavPoint", ex);
            return super.equals(obj);
        }

    }

    /**
     * Mirrors the label rule in equals. The label is lowercased with the same locale first, so
     * labels that differ only in case produce the same hash. The id is the next fallback, then the
     * identity hash.
     */
    @Override
    public int hashCode() {
        if (_label != null) {
            try {
                Configuration configuration = PlandroidApp.getContext().getResources().getConfiguration();
                return _label.toLowerCase(configuration.locale).hashCode();
            } catch (Exception ex) {
                PlaLogger.appendLog("NavPoint", ex);
                return super.hashCode();
            }
        } else if (_id != null) {
            return _id.hashCode();
        } else {
            return super.hashCode();
        }
    }

    public int getDisplayOrder() {
        return _dorder;
    }

    public void setDisplayOrder(int order) {
        _dorder = order;
    }

    public int getGroup() {
        return _sGroup;
    }

    public void setGroup(int group) {
        _sGroup = group;
    }

    public String getID() {
        return _id;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public int getSpineItemNumber() {
        return _spineItemNum;
    }

    public void setSpineItemNumber(int spineItemNumber) {
        _spineItemNum = spineItemNumber;
    }

    public String getSRC() {
        return _src;
    }

    public void setSRC(String src) {
        _src = src;
    }

    public void setId(String id) {
        _id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes three ints and then three strings. readFromParcel reads them back positionally, so
     * reordering or adding a field here without the same change there would put values into the
     * wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_spineItemNum);
        dest.writeInt(_dorder);
        dest.writeInt(_sGroup);
        dest.writeString(_id);
        dest.writeString(_label);
        dest.writeString(_src);
    }

    private void readFromParcel(Parcel in) {
        _spineItemNum = in.readInt();
        _dorder = in.readInt();
        _sGroup = in.readInt();
        _id = in.readString();
        _label = in.readString();
        _src = in.readString();
    }
}
