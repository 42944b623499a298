// Stand-in for DriveFile of the old Google Drive Android API (com.google.android.gms.drive), which no
// registry serves. Only the member this project uses: the download progress callback type.
package com.google.android.gms.drive;

public interface DriveFile {

    /**
     * Told how many bytes of a download have arrived.
     */
    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
