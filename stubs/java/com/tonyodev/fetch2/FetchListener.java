// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;
import java.util.List;

public interface FetchListener {
    void onAdded(Download d);
    void onQueued(Download d, boolean waitingNetwork);
    void onWaitingNetwork(Download d);
    void onStarted(Download d, List<? extends DownloadBlock> blocks, int count);
    void onDownloadBlockUpdated(Download d, DownloadBlock block, int count);
    void onProgress(Download d, long etaMillis, long bytesPerSecond);
    void onCompleted(Download d);
    void onError(Download d, Error e, Throwable t);
    void onPaused(Download d);
    void onResumed(Download d);
    void onCancelled(Download d);
    void onRemoved(Download d);
    void onDeleted(Download d);
}
