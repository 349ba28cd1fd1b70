// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

import android.net.Uri;

public class Request {
    private final String url, file;
    Priority priority = Priority.NORMAL;
    NetworkType networkType = NetworkType.ALL;

    public Request(String url, Uri file) { this.url = url; this.file = file.getPath(); }

    public int getId() { return (url + file).hashCode(); }
    public String getUrl() { return url; }
    public String getFile() { return file; }
    public void setPriority(Priority p) { priority = p; }
    public void setNetworkType(NetworkType n) { networkType = n; }
}
