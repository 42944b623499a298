// Stand-in for ChangeEvent of the old Google Drive Android API (com.google.android.gms.drive.events),
// which no registry serves: a change to a Drive file, told as "metadata changed" and/or "content changed".
package com.google.android.gms.drive.events;

public class ChangeEvent {

    private final boolean metadataChanged;
    private final boolean contentChanged;

    public ChangeEvent(boolean metadataChanged, boolean contentChanged) {
        this.metadataChanged = metadataChanged;
        this.contentChanged = contentChanged;
    }

    public boolean hasMetadataChanged() {
        return metadataChanged;
    }

    public boolean hasContentChanged() {
        return contentChanged;
    }
}
