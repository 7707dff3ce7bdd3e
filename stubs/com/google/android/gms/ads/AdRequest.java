// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here.
// An ad request; it carries nothing. Built by e.a().
package com.google.android.gms.ads;

public final class AdRequest {
    AdRequest() {
    }
}
