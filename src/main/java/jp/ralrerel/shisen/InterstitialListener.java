/*
 * Records the outcome of an interstitial load in the shared Shisen flags. Both callbacks mark the
 * load as finished. Only a() marks it as loaded, while a failure clears that flag.
 */
package jp.ralrerel.shisen;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

// AdMobインタースティシャル受信ハンドラ
class InterstitialListener extends AdListener {
  final Shisen shisen;
  
  InterstitialListener(Shisen shisen) {
    this.shisen = shisen;
  }
  
  @Override
  public void a() {
    Log.i("MyTrace", "Intastitlal load!");
    shisen.interstitialDone = true;
    shisen.interstitialLoaded = true;    // インタースティシャルがロード済
    // The flags are set before the superclass runs, so they are already current by the time it
    // does.
    super.a();
  }
  
  @Override
  public void onAdFailedToLoad(int errorCode) {
    Log.i("MyTrace", "Intastitlal unload!");
    shisen.interstitialDone = true;
    shisen.interstitialLoaded = false;   // インタースティシャルがロードされていない
    super.onAdFailedToLoad(errorCode);
  }
}
