// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here.
// a(request) loads: the listener hears a() (or onAdFailedToLoad(3) when a test set failNextLoad)
// from the main looper. b() shows a loaded ad; it closes by itself after SHOW_MILLIS on the main
// looper (as if the user closed it), or earlier when a test calls close(); either tells the
// listener c().
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** Set by a test: the next load fails. Cleared by that load. */
    public static volatile boolean failNextLoad;
    static final long SHOW_MILLIS = 4000;

    private AdListener listener;
    private volatile boolean loaded;
    private volatile boolean showing;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** isLoaded */
    public boolean a() {
        return loaded;
    }

    /** loadAd */
    public void a(AdRequest request) {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loaded = !fail;
                if (listener == null) {
                    return;
                }
                if (fail) {
                    listener.onAdFailedToLoad(3);
                } else {
                    listener.a();
                }
            }
        });
    }

    /** show: only a loaded ad is shown, and it is used up. */
    public void b() {
        if (loaded) {
            loaded = false;
            showing = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::close, SHOW_MILLIS);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /** The user closes the shown ad. */
    public void close() {
        if (showing) {
            showing = false;
            if (listener != null) {
                listener.c();
            }
        }
    }
}
