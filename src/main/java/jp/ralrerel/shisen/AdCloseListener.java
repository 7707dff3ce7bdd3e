/*
 * Resumes the game view when the ad SDK calls c() on this listener.
 */
package jp.ralrerel.shisen;

import com.google.android.gms.ads.AdListener;

// AdMobクローズハンドラー
class AdCloseListener extends AdListener {
  final Shisen shisen;
  
  AdCloseListener(Shisen shisen) {
    this.shisen = shisen;
  }
  
  @Override
  public void c() {
    shisen.gameView.resumeAfterAd();
  }
}
