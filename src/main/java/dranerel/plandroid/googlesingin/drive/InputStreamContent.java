/*
 * Feeds an upload from a stream and a length, both fixed at construction.
 */
package dranerel.plandroid.googlesingin.drive;

import com.google.api.client.http.AbstractInputStreamContent;

import java.io.InputStream;

/**
 * Upload content read once from a stream whose length is known beforehand.
 */
public class InputStreamContent extends AbstractInputStreamContent {

    private final InputStream inputStream;
    /**
     * Reported as given; it is not checked against the bytes the stream actually holds.
     */
    private final long length;

    public InputStreamContent(String type, InputStream inputStream, long length) {
        super(type);
        this.inputStream = inputStream;
        this.length = length;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public boolean retrySupported() {
        // False tells the HTTP client not to retry the upload, since the stream is read only once.
        return false;
    }
}
