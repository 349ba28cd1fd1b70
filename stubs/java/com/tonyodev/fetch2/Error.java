// Small replacement of the Fetch download library, written for this app: only what it calls.
package com.tonyodev.fetch2;

public enum Error { HTTP_ERROR, IO_ERROR, REQUEST_ALREADY_EXIST }
