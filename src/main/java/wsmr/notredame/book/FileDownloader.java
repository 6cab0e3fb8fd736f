/*
 * Runs download requests as a started service. onStartCommand queues each non-CANCEL intent on a
 * single worker thread. A CANCEL stores a cutoff time per uri in cancelTimes, and the worker
 * checks it before and during each transfer. The worker streams the response body to a file and
 * broadcasts DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The jobs
 * counter is kept on the main thread, and the service stops itself when it drops back to zero.
 */
package wsmr.notredame.book;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one at a time, in order of request. Every broadcast
 * carries the extras of the request. CANCEL stops the downloads of FROM_URI requested before its
 * TIMESTAMP.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "wsmr.notredame.book.extra.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a uri to its cancel cutoff time. Entries are never removed, so a cutoff keeps applying
     * to any later request whose TIMESTAMP is older or equal.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts queued or running downloads. It is read and changed only on the main thread, because
     * the decrement is posted through handler.
     */
    private int jobs;
    private int lastStartId;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // stopSelf(int) stops the service only if the id is the latest one delivered. Keeping the
        // newest id lets the last finishing job stop the service even when several starts arrived.
        lastStartId = startId;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("wsmr.notredame.book.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            // With nothing queued, no job will call stopSelf, so the CANCEL request stops the
            // service itself.
            if (jobs == 0)
                stopSelf(startId);
        } else {
            jobs++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--jobs == 0)
                                stopSelf(lastStartId);
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request) {
        Long time = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a cutoff of 1500 cancels requests stamped 1000 or 1500 but not one stamped
        // 2000. A request without a TIMESTAMP counts as 0.
        return time != null && time >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent reply(String what, Intent request) {
        Intent intent = new Intent("wsmr.notredame.book.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra onto the reply, so listeners can match replies by FROM_URI or
        // TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent request, long done, long total) {
        send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void download(Intent request) {
        if (isCancelled(request)) {
            send(reply("CANCELLED", request));
            return;
        }
        send(reply("DOWNLOADING", request));
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES").contains(type))
                throw new IOException("Unacceptable content type " + type);
            // getContentLength gives -1 when the length is unknown; that case is sent as a total
            // of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0, shown = 0;
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int n;
                // The cancel check runs before every read, so a cancel sent mid-transfer takes
                // effect within one 16 KB chunk.
                while (!(cancelled = isCancelled(request)) && (n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                    done += n;
                    // shown starts at 0, so the first chunk always broadcasts progress; after
                    // that, at most once every 250 ms.
                    if (System.currentTimeMillis() - shown >= 250) {
                        shown = System.currentTimeMillis();
                        sendProgress(request, done, total);
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            if (!cancelled) {
                // Sends one final PROGRESS with the full count, since the throttle may have
                // skipped the last chunks.
                sendProgress(request, done, total);
                send(reply("DOWNLOADED", request));
                return;
            }
            // Removes the partial file so a cancelled download leaves nothing at TO_PATH.
            file.delete();
            send(reply("CANCELLED", request));
        } catch (Exception e) {
            // Any failure, whether from the HTTP status, the content type or I/O, also removes the
            // partial file. ERROR_MESSAGE falls back to the exception's toString when the
            // exception has no message.
            file.delete();
            String message = e.getMessage();
            send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message != null ? message : e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
