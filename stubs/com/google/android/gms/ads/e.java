// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here.
// The request builder, under the name the game uses for it.
package com.google.android.gms.ads;

public final class e {
    /** Builds the request. */
    public AdRequest a() {
        return new AdRequest();
    }
}
