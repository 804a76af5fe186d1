package com.fensatra.detector.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Makes a written file known to the media store, so it shows when the device is browsed.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection mConnection;
    private String mPath;
    private String mMimeType;

    public MediaScanner(Context context) {
        mConnection = new MediaScannerConnection(context, this);
    }

    /** A null mime type lets the scanner tell it from the file name. */
    public void scanFile(java.io.File file, String mimeType) {
        mPath = file.getAbsolutePath();
        mMimeType = mimeType;
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mConnection.scanFile(mPath, mMimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mConnection.disconnect();
    }
}
