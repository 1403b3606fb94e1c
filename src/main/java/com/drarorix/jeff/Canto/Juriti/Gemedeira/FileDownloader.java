/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING and PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads a request's extras and passes them to downloadFile, which holds a Wi-Fi
 * lock around DownloadHelper.download and reports progress through a ProgressReporter. Cancel
 * requests are examined on the main thread in onStartCommand as they arrive: one aimed at the
 * running download sets the shared cancelled flags, and one for another URI goes into
 * queuedCancels so that request is skipped at its turn.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * sourceUri, timestamp and cancelled describe the current download; onHandleIntent writes them
     * on the worker thread while onStartCommand and onDestroy use them on the main thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** URIs of queued requests that a cancel has reached before their turn. */
    private final Set<String> queuedCancels = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Made anew for each download, carrying the request's URI and a copy of its intent so every
     * PROGRESS broadcast repeats the request's extras.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        ProgressReporter(String sourceUri, Intent fromIntent) {
            fromUri = sourceUri;
            intent = fromIntent;
        }

        // At least 2 MB, or 5% of the total size for large files.
        @Override
        public final int getBufferSize() {
            // E.g. a 100 MB total gives 5,242,880 bytes, over the 2,097,152 floor; below 40 MB, or
            // while totalBytes is still 0, the floor wins.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long newBytes) {
            // This cancelled is the reporter's own field, set by onStartCommand and onDestroy;
            // once set, progress broadcasts stop and true is returned to the caller.
            if (!cancelled)
                broadcastProgress(fromUri, newBytes, totalBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        volatile boolean cancelled;
    }

    ProgressReporter progressReporter;

    private File downloadFile(String sourceUri, String saveAs, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                 boolean overwrite, Intent fromIntent) {
        if (sourceUri == null || saveAs == null)
            return null;

        File saveFile = new File(saveAs);
        // When saveAs is an existing directory the name is guessed from the URI, so a URI ending
        // in /song.mp3 saved to /sdcard/Music gives /sdcard/Music/song.mp3; the exception thrown
        // below is not caught in this class.
        if (saveFile.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            saveFile = new File(saveFile, filename);
        }

        // With overwrite false an existing file is returned untouched, with no DOWNLOADING
        // broadcast or network access, and onHandleIntent still reports it as DOWNLOADED unless
        // cancelled.
        if (!overwrite && saveFile.exists())
            return saveFile;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it; where
                // acquiring is unsupported the exception is logged and the download runs without
                // the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String path;
            try {
                path = saveFile.getAbsolutePath();
                broadcastDownloading(sourceUri, path, fromIntent);

                // Stored in the field before the download starts so a cancel arriving during it
                // can flag this reporter.
                progressReporter = new ProgressReporter(sourceUri, new Intent(fromIntent));
                DownloadHelper.download(sourceUri, saveFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                return saveFile;
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException becomes an ERROR broadcast and a null result, so no DOWNLOADED
                // broadcast follows.
                broadcastError(sourceUri, e.getMessage(), fromIntent);
                return null;
            }
        } finally {
            if (lock != null && lock.isHeld())
                lock.release();
        }
    }

    /**
     * Each broadcast copies the request's extras first and then adds its own keys, so FROM_URI and
     * TO_PATH override caller values stored under the same names.
     */
    private void broadcastDownloading(String sourceUri, String path, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null)
            intent.putExtras(fromIntent.getExtras());
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", sourceUri);
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String sourceUri, long bytes, long totalBytes, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null)
            intent.putExtras(fromIntent.getExtras());
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", sourceUri);
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String sourceUri, String errorMessage, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null)
            intent.putExtras(fromIntent);
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", sourceUri);
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String sourceUri, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel of whatever runs, like a request missing its parameters, may have no extras.
        if (fromIntent != null)
            intent.putExtras(fromIntent);
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both before the service goes down makes a running download's next onProgress
        // return true and its onHandleIntent report CANCELLED.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as each command arrives, before the intent is queued,
            // so a cancel can reach a download the worker thread is busy with.
            if (action != null && action.equals ("com.example.Canto.Juriti.Gemedeira.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI");
                long ts = intent.getLongExtra("com.example.Canto.Juriti.Gemedeira.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored.
                boolean tsOk = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A null URI cancels whatever runs, a non-empty matching URI cancels it when tsOk
                // holds, and an empty URI does nothing; with the download stamped 1000, a same-URI
                // cancel stamped 900 fails tsOk and is queued instead.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && tsOk)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    // FROM_URI is set to sourceUri, the URI of the latest handled download
                    // request, not the cancel's own.
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                } else if (uri.length() > 0)
                    queuedCancels.add(uri);
            }
        }

        // Cancel intents are queued as well, so their own turn in onHandleIntent can clear what
        // they left in queuedCancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancelling is handled in onStartCommand; by this cancel's turn, the requests queued before it have run
        if ("com.example.Canto.Juriti.Gemedeira.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Dropping the entry here stops the cancel from skipping requests for the same URI
            // sent after it.
            queuedCancels.remove(intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI"));
            return;
        }
        cancelled = false; // a cancel ends only the download it was sent for
        sourceUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.Canto.Juriti.Gemedeira.extra.TIMESTAMP", 0);
        String saveTo = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH");
        String accept = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.Canto.Juriti.Gemedeira.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.OVERWRITE", true);

        // remove both tests and consumes the entry, so a pending cancel skips only the first
        // queued request for its URI.
        if (queuedCancels.remove(sourceUri)) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        if (sourceUri == null || saveTo == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, saveTo, accept, unacceptable, overwrite, intent);

        // Tested before the result, so a download stopped by a cancel or onDestroy is reported as
        // CANCELLED even if a file came back.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        if (file != null) {
            // TO_PATH holds the final path, including the guessed file name when the request named
            // a directory.
            String filename = file.getAbsolutePath();

            Intent i = new Intent();
            i.setAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                i.putExtras(intent.getExtras());
            i.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", sourceUri);
            i.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH", filename);
            broadcastManager.sendBroadcast(i);
        }
    }
}
