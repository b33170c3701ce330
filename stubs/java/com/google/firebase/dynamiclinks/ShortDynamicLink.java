/*
 * Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (firebase-dynamic-links).
 * The served client only works through Google Play services and Google's link servers, which
 * cannot run here; with no shortener, the short link is the long link itself.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {

    Uri getShortLink();
}
