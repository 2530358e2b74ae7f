/*
 * Gets a single file indexed by the Android media scanner as soon as an instance is built. The
 * constructor connects, onMediaScannerConnected requests the scan, and onScanCompleted
 * disconnects. If connecting throws, the file is announced with an ACTION_MEDIA_SCANNER_SCAN_FILE
 * broadcast instead. Callers need nothing beyond the constructor.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection connection;
    private final File file;
    private final Context context;

    MediaFileScanner(Context context, File file) {

        this.file = file;
        this.context = context;
        connection = new MediaScannerConnection(context, this);
        try {
            connection.connect();
        } catch (Exception e){
            e.printStackTrace();
            sendScanBroadcast(file);
        }
    }

    private void sendScanBroadcast(File file){
        try {
            Uri scanFileUri = Uri.fromFile(file);
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(scanFileUri);
            context.sendBroadcast(scanIntent);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
