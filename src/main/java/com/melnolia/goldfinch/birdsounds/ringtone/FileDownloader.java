/*
 * Downloads one file per intent on the IntentService worker thread. It opens an HTTP connection to
 * the source url, rejects answers other than 200 and any listed content type, then copies the body
 * to the target path in 8 KiB chunks, sending a progress broadcast after each chunk. Every
 * broadcast is built by broadcastIntent and carries all of the start intent's extras, so receivers
 * can match it to their request. The stopped flag, set by onDestroy on the main thread, ends the
 * copy loop between chunks, and a partial file is deleted on cancel or error.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Each broadcast carries the extras it was started with:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, or ERROR (ERROR_MESSAGE)
 * when the request fails or the answer's type is one of UNACCEPTABLE_MIME_TYPES, or CANCELLED when
 * the service is stopped before the end.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.melnolia.goldfinch.birdsounds.ringtone.extra.";

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends nothing.
        if (intent == null) {
            return;
        }
        // TO_PATH must be present, because new File(null) throws NullPointerException before any
        // broadcast is sent.
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            // The Accept value comes straight from the intent. The request goes out when
            // getResponseCode is first called.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The message is the status code and reason, for example 404 Not Found, and is
                // sent as ERROR_MESSAGE.
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // becomes text/html. A missing type or a missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop. stopped is tested
                // after each read, so a stop discards the chunk already read.
                for (int count = in.read(buffer); count > 0 && !stopped; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Progress is the running total. For a 20,000-byte body whose reads each fill
                    // the buffer, the broadcasts report 8192, 16384 and then 20000.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, "PROGRESS")
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            // The try-with-resources block has already closed the output stream when the partial
            // file is deleted.
            if (stopped) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // This runs even when the request fails before any writing, so an older file at the
            // same path is deleted too.
            file.delete();
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, "ERROR")
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path, including errors thrown before the response was read.
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent startIntent, String broadcast) {
        return new Intent(BROADCAST_PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(startIntent);
    }

    private void broadcast(Intent startIntent, String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(startIntent, broadcast));
    }
}
