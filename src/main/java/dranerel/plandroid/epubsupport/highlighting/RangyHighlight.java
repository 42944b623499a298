/*
 * Parses a rangy serialized highlights string into records and keeps those whose applier type
 * starts with "note". Records are equal by id alone, so a probe holding only an id, as built when
 * stale notes are removed, matches a fully parsed record in contains().
 */
package dranerel.plandroid.epubsupport.highlighting;

import java.util.ArrayList;

/**
 * One record of a rangy serialized highlights string ("start$end$id$applierType"). Two records
 * are equal when their ids are.
 */
public class RangyHighlight {

    private String start;
    private String end;
    private String id;
    private String applierType;

    /**
     * The records of a serialized highlights string ("type|start$end$id$applierType$...") whose
     * highlight carries a note.
     */
    public static ArrayList<RangyHighlight> getNoteHighlights(String highlights) {
        // The separators sit in character classes because | and $ are regex metacharacters;
        // highlights must not be null, and an empty string yields one element, so the loop below
        // never runs.
        String[] highlightsData = highlights.split("[|]");
        ArrayList<RangyHighlight> rangyNotes = new ArrayList<RangyHighlight>();

        // Index 0 is the leading type field, not a record.
        for (int highlightIndex = 1; highlightIndex < highlightsData.length; highlightIndex++) {
            String[] highlightData = highlightsData[highlightIndex].split("[$]");

            // Example: "type|1$5$3$noteyhl|6$9$4$yellow" yields one record with id "3"; records
            // with fewer than four fields are skipped.
            if (highlightData.length > 3 && highlightData[3].startsWith("note")) {
                RangyHighlight rh = new RangyHighlight();
                rh.setStart(highlightData[0]);
                rh.setEnd(highlightData[1]);
                rh.setId(highlightData[2]);
                rh.setApplierType(highlightData[3]);
                rangyNotes.add(rh);
            }
        }
        return rangyNotes;
    }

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

    /**
     * Only the id is compared, consistent with hashCode below; two records with null ids are
     * equal.
     */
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
