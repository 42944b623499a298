package dranerel.plandroid.asyncDownloaders;

import android.net.Uri;

class CalculateLocalTargetUriResult {
    private Uri defaultFileUri;
    /**
     * Null when no matching document folder was found or creating the document failed.
     */
    private Uri targetDocUri;
    private boolean documentExist;

    public CalculateLocalTargetUriResult() { super(); }

    public Uri getDefaultFileUri() { return defaultFileUri; }
    public void setDefaultFileUri(Uri defaultFileUri) { this.defaultFileUri = defaultFileUri; }

    public boolean isDocumentExist() { return documentExist; }
    public void setDocumentExist(boolean documentExist) { this.documentExist = documentExist; }

    public Uri getTargetDocUri() { return targetDocUri; }
    public void setTargetDocUri(Uri targetDocUri) { this.targetDocUri = targetDocUri; }

}
