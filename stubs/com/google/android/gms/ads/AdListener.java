// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here.
// Only the members the game calls: the listener hooks, no-ops unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Ad loaded. */
    public void a() {
    }

    /** Ad closed. */
    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
