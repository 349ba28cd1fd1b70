// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

import static com.tonyodev.fetch2.Status.*;
import static com.tonyodev.fetch2core.Reason.*;

import android.os.Handler;
import android.os.Looper;
import com.tonyodev.fetch2core.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

// Downloads on n pool threads; all callbacks are posted in order to the main thread.
public class Fetch {
    public static class Impl {
        public static Fetch getInstance(FetchConfiguration c) { return new Fetch(c.limit); }
    }

    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService pool;
    /**
     * Downloads are kept only in this in-memory map and are lost when the instance is dropped,
     * unlike Fetch, which stores them in a database.
     */
    final Map<Integer, Download> all = new LinkedHashMap<>();
    final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    final Map<Integer, List<FetchObserver<Download>>> observers = new ConcurrentHashMap<>();
    boolean closed;

    Fetch(int n) { pool = Executors.newFixedThreadPool(n, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }); }

    public synchronized Fetch enqueue(Request r, Func<Request> ok, Func<Error> fail) {
        if (all.containsKey(r.getId())) { post(() -> fail.call(Error.REQUEST_ALREADY_EXIST)); return this; }
        Download d = new Download(r);
        all.put(r.getId(), d);
        post(() -> ok.call(r));
        event(d, DOWNLOAD_ADDED);
        event(d, DOWNLOAD_QUEUED);
        start(d);
        return this;
    }

    public Fetch addListener(FetchListener l) { if (l != null) listeners.add(l); return this; }
    public Fetch removeListener(FetchListener l) { listeners.remove(Objects.requireNonNull(l)); return this; }

    @SafeVarargs
    public final Fetch attachFetchObserversForDownload(int id, FetchObserver<Download>... o) {
        for (FetchObserver<Download> x : o) observers.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(x);
        return this;
    }

    public synchronized Fetch getDownloadsWithStatus(Status s, Func<List<Download>> f) {
        List<Download> l = new ArrayList<>();
        for (Download d : all.values()) if (d.status == s) l.add(d);
        post(() -> f.call(l));
        return this;
    }

    public synchronized Fetch pause(int id) {
        Download d = all.get(id);
        if (d != null && d.status.ordinal() < 2) stop(d, PAUSED, DOWNLOAD_PAUSED);
        return this;
    }

    public synchronized Fetch resume(int id) {
        Download d = all.get(id);
        if (d != null && d.status == PAUSED) {
            d.status = QUEUED;
            event(d, DOWNLOAD_RESUMED);
            start(d);
        }
        return this;
    }

    public synchronized Fetch cancelAll() {
        for (Download d : all.values()) if (d.status.ordinal() < 3) stop(d, CANCELLED, DOWNLOAD_CANCELLED);
        return this;
    }

    public synchronized Fetch delete(int id) {
        Download d = all.remove(id);
        if (d != null) {
            stop(d, DELETED, DOWNLOAD_DELETED);
            new File(d.request.getFile()).delete();
        }
        return this;
    }

    public synchronized Fetch removeAll() {
        for (Download d : all.values()) stop(d, REMOVED, DOWNLOAD_REMOVED);
        all.clear();
        return this;
    }

    public synchronized void close() {
        for (Download d : all.values()) d.run++;
        closed = true;
        pool.shutdownNow();
    }

    void stop(Download d, Status s, Reason r) {
        d.run++; // the worker of the old run sees this between reads and quits silently
        report(d, d.run, s, r);
    }

    void start(Download d) {
        int run = d.run;
        // A resumed download starts again from byte zero and the file is rewritten, because the
        // output stream truncates it; Fetch instead continues a paused transfer from where it
        // stopped.
        d.downloaded = 0;
        d.total = -1;
        if (!closed) pool.execute(() -> transfer(d, run));
    }

    /**
     * Once closed, callbacks are dropped and every call still returns normally, unlike Fetch,
     * which throws when a closed instance is used.
     */
    void post(Runnable r) { if (!closed) main.post(r); }

    // Sets the status and reports, unless this run was stopped meanwhile.
    synchronized void report(Download d, int run, Status s, Reason r) {
        if (d.run == run) {
            d.status = s;
            event(d, r);
        }
    }

    void transfer(Download d, int run) {
        File f = new File(d.request.getFile());
        HttpURLConnection c = null;
        try {
            report(d, run, DOWNLOADING, DOWNLOAD_STARTED);
            if (d.run != run) return;
            // The priority and network type set on the request are never read here, so transfers
            // run in the order they were enqueued, unlike Fetch, which orders by priority and
            // waits for the chosen network.
            c = (HttpURLConnection) new URL(d.request.getUrl()).openConnection();
            if (c.getResponseCode() >= 400) {
                d.error = Error.HTTP_ERROR;
                report(d, run, FAILED, DOWNLOAD_ERROR);
                return;
            }
            long len = c.getContentLengthLong(), t0 = System.nanoTime(), last = 0;
            d.total = len < 0 ? -1 : len;
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) != -1; ) {
                    if (d.run != run) return;
                    out.write(b, 0, n);
                    long now = System.nanoTime(), got = d.downloaded += n;
                    d.bps = got * 1000 / Math.max(1, (now - t0) / 1000000);
                    d.eta = d.total < 0 || d.bps == 0 ? -1 : (d.total - got) * 1000 / d.bps;
                    if (now - last > 100000000) {
                        last = now;
                        report(d, run, DOWNLOADING, DOWNLOAD_PROGRESS_CHANGED);
                    }
                }
            }
            synchronized (this) {
                if (d.run != run) return;
                d.total = d.downloaded;
                d.eta = 0;
                event(d, DOWNLOAD_PROGRESS_CHANGED);
                report(d, run, COMPLETED, DOWNLOAD_COMPLETED);
            }
        } catch (Exception e) {
            d.error = Error.IO_ERROR;
            d.throwable = e;
            report(d, run, FAILED, DOWNLOAD_ERROR);
        } finally {
            if (c != null) c.disconnect();
            if (d.status == DELETED) f.delete(); // deleted while the file was being opened
        }
    }

    void event(Download d, Reason r) {
        post(() -> {
            for (FetchListener l : listeners) switch (r) {
                case DOWNLOAD_ADDED: l.onAdded(d); break;
                case DOWNLOAD_QUEUED: l.onQueued(d, false); break;
                case DOWNLOAD_STARTED: l.onStarted(d, Collections.emptyList(), 1); break;
                case DOWNLOAD_PROGRESS_CHANGED: l.onProgress(d, d.eta, d.bps); break;
                case DOWNLOAD_COMPLETED: l.onCompleted(d); break;
                case DOWNLOAD_ERROR: l.onError(d, d.error, d.throwable); break;
                case DOWNLOAD_PAUSED: l.onPaused(d); break;
                case DOWNLOAD_RESUMED: l.onResumed(d); break;
                case DOWNLOAD_CANCELLED: l.onCancelled(d); break;
                case DOWNLOAD_REMOVED: l.onRemoved(d); break;
                default: l.onDeleted(d);
            }
            for (FetchObserver<Download> o : observers.getOrDefault(d.getId(), Collections.emptyList())) o.onChanged(d, r);
        });
    }
}
