// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

import android.content.Context;

public final class FetchConfiguration {
    final int limit;

    FetchConfiguration(int n) { limit = n; }

    public static class Builder {
        private int n = 1;

        public Builder(Context c) {}
        public Builder setDownloadConcurrentLimit(int n) { this.n = Math.max(1, n); return this; }
        public FetchConfiguration build() { return new FetchConfiguration(n); }
    }
}
