// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

public enum NetworkType { ALL }
