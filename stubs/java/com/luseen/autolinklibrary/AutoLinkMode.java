// Replacement for the AutoLinkTextView library, written for this app: only the link mode it uses.
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_URL
}
