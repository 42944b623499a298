package dranerel.plandroid.epubsupport.highlighting;

/**
 * One record of a rangy serialized highlights string ("start$end$id$applierType"). Two records
 * are equal when their ids are.
 */
public class RangyHighlight {

    private String start;
    private String end;
    private String id;
    private String applierType;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApplierType() {
        return applierType;
    }

    public void setApplierType(String applierType) {
        this.applierType = applierType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RangyHighlight)) {
            return false;
        }
        String otherId = ((RangyHighlight) obj).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
