/*
 * A ScriptureReference that also carries an optional id, a creation time and a label. It extends
 * the parent's parcel format: its three fields are written after the parent's and read back in the
 * same order by the parcel constructor. Equality and hash use the id when one is set and fall back
 * to object identity otherwise. A static comparator orders marks by creation time.
 */
package dranerel.plandroid.planavigation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ScriptureReferenceMark extends ScriptureReference {
    private Integer id;
    private long creationDate;
    private String label;

    public ScriptureReferenceMark(Parcel in) {
        // The parent reads its fields first, which leaves the parcel positioned at this class's
        // three fields.
        super(in);
        readFromParcel(in);
    }

    public ScriptureReferenceMark(int bibleBookNumber) {
        super(bibleBookNumber);
    }

    private void readFromParcel(Parcel in) {
        // readValue paired with writeValue lets a null id come back as null.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        creationDate = in.readLong();
        label = in.readString();
    }

    public static final Parcelable.Creator<ScriptureReferenceMark> CREATOR
            = new Parcelable.Creator<ScriptureReferenceMark>() {
        public ScriptureReferenceMark createFromParcel(Parcel in) {
            return new ScriptureReferenceMark(in);
        }

        public ScriptureReferenceMark[] newArray(int size) {
            return new ScriptureReferenceMark[size];
        }
    };

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        } else if(this.getClass() != o.getClass()){
            return false;
        }else{
            ScriptureReferenceMark tmp = (ScriptureReferenceMark)o;

            // With an id set, only ids are compared; a mark without an id falls to Object.equals
            // and equals only itself.
            if(id != null){ //L'ID est unique
                return id.equals(tmp.id);
            }else{
                return super.equals(o);
            }
        }
    }

    @Override
    public int hashCode() {
        if(id != null){
            return id.hashCode();
        }else{
            return super.hashCode();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeValue(id);
        dest.writeLong(creationDate);
        dest.writeString(label);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sorts in ascending order of creation time, e.g. 100 before 200; a null on either side counts
     * as equal.
     */
    public static Comparator<? super ScriptureReferenceMark> creationDateComparator = new Comparator<ScriptureReferenceMark>() {
        @Override
        public int compare(ScriptureReferenceMark srm1, ScriptureReferenceMark srm2) {
            if(srm1 == null || srm2 == null){
                return 0;
            }else if(srm1.getCreationDate() < srm2.getCreationDate()){
                return -1;
            }else if(srm1.getCreationDate() == srm2.getCreationDate()){
                return 0;
            }else{
                return 1;
            }
        }
    };
}
