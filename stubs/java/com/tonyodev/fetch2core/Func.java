// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2core;

public interface Func<T> { void call(T result); }
