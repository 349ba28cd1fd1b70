// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

public class Download {
    final Request request;
    volatile Status status = Status.QUEUED;
    volatile long total = -1, downloaded, eta = -1, bps;
    volatile Error error;
    volatile Throwable throwable;
    volatile int run; // Fetch bumps it to stop the current transfer

    Download(Request r) { request = r; }

    public Request getRequest() { return request; }
    public int getId() { return request.getId(); }
    public long getTotal() { return total; }
    public long getDownloaded() { return downloaded; }
    public int getProgress() { long t = total; return t < 0 ? -1 : t == 0 ? 100 : (int) (downloaded * 100 / t); }
}
