// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

// Order matters: Fetch treats the first three (ordinal < 3) as not finished.
public enum Status { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, CANCELLED, REMOVED, DELETED }
