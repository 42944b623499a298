/*
 * Carries the display state of a Bible view between components as a Parcelable. The state is a
 * display moment string plus flags for whether the verses grid and the verses slider were last
 * visible and whether the compare-Bibles view is on. writeToParcel and readFromParcel must stay in
 * step, because the string is read first and the three flags come back by array position.
 */
package dranerel.plandroid.features.bible;

import android.os.Parcel;
import android.os.Parcelable;

public class BibleDisplaySetting implements Parcelable {
    private String displayMoment;
    private boolean _wasVersesGridLastVisible;
    private boolean _wasVersesSliderLastVisible;
    private boolean _isCompareBiblesView;

    public BibleDisplaySetting(String displayMoment, boolean _wasVersesGridLastVisible, boolean _wasVersesSliderLastVisible, boolean _isCompareBiblesView) {
        this.displayMoment = displayMoment;
        this._wasVersesGridLastVisible = _wasVersesGridLastVisible;
        this._wasVersesSliderLastVisible = _wasVersesSliderLastVisible;
        this._isCompareBiblesView = _isCompareBiblesView;
    }

    public BibleDisplaySetting(Parcel in) {
        readFromParcel(in);
    }

    public String getDisplayMoment() {
        return displayMoment;
    }

    public void setDisplayMoment(String displayMoment) {
        this.displayMoment = displayMoment;
    }

    public boolean wasVersesGridLastVisible() {
        return _wasVersesGridLastVisible;
    }

    public void setWasVersesGridLastVisible(boolean _wasVersesGridLastVisible) {
        this._wasVersesGridLastVisible = _wasVersesGridLastVisible;
    }

    public boolean wasVersesSliderLastVisible() {
        return _wasVersesSliderLastVisible;
    }

    public void setWasVersesSliderLastVisible(boolean _wasVersesSliderLastVisible) {
        this._wasVersesSliderLastVisible = _wasVersesSliderLastVisible;
    }

    public boolean isCompareBiblesView() {
        return _isCompareBiblesView;
    }

    public void setCompareBiblesView(boolean _isCompareBiblesView) {
        this._isCompareBiblesView = _isCompareBiblesView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayMoment);
        // The three flags are packed into one array in the order grid, slider, compare, and
        // readFromParcel reads them back by these positions.
        dest.writeBooleanArray(new boolean[]{this._wasVersesGridLastVisible, _wasVersesSliderLastVisible, _isCompareBiblesView});
    }

    /**
     * A new field has to be appended here and in writeToParcel at the same position.
     */
    private void readFromParcel(Parcel in) {
        this.displayMoment = in.readString();

        // The array length must equal the three values written, because Parcel.readBooleanArray
        // rejects a length that differs from the stored one.
        boolean[] myBoolArray = new boolean[3];
        in.readBooleanArray(myBoolArray);
        this._wasVersesGridLastVisible = myBoolArray[0];
        this._wasVersesSliderLastVisible = myBoolArray[1];
        this._isCompareBiblesView = myBoolArray[2];
    }

    public static final Parcelable.Creator<BibleDisplaySetting> CREATOR = new Parcelable.Creator<BibleDisplaySetting>() {
        public BibleDisplaySetting createFromParcel(Parcel in) {
            return new BibleDisplaySetting(in);
        }

        public BibleDisplaySetting[] newArray(int size) {
            return new BibleDisplaySetting[size];
        }
    };
}
