/*
 * Runs a self-rescheduling poll on the shared Shisen state. Each message handles one of three
 * cases, in this order of priority. If the banner is suppressed, the show flags are cleared and
 * the banner is hidden. Otherwise, if an interstitial is requested, it is shown or loaded.
 * Otherwise the banner's visibility follows the show flags. After each message the handler queues
 * the next one 500 ms later, as long as shisen.adRefreshHandler is still set.
 */
package jp.ralrerel.shisen;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

// AdMobのリフレッシュハンドラー
public class AdRefreshHandler extends Handler {
  final Shisen shisen;
  public AdRefreshHandler(Shisen shisen) {
    this.shisen = shisen;
  }
  
  public void scheduleRefresh(long time) {
    // Clearing any queued message first leaves at most one pending, so repeated calls restart the
    // delay instead of stacking polls.
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), time);
  }
  
  @Override
  public void handleMessage(Message msg) {
    if (shisen.bannerSuppressed) {
      if (shisen.bannerShow || Shisen.bannerShowRequest) {
        shisen.bannerShow = false;
        Shisen.bannerShowRequest = false;
      }
      
      if (shisen.bannerView != null) {
        // 表示を隠す
        shisen.bannerView.setVisibility(View.GONE);
      }
    } else if (shisen.interstitialRequest) {
      // インタースティシャル処理
      if (shisen.interstitial.a()) {
        // インタースティシャルがロード済の場合
        Log.i("MyTrace", "interstitial now isLoaded! adInterCnt=" + shisen.adInterCnt + ",ANDROID_ADMOB_INTER=2");
        // Only the 2nd, 6th, 10th and later counts spaced by four show the ad; for example, counts
        // 3, 4 and 5 just clear the pending flag.
        if ((shisen.adInterCnt == 2) ||
            ((shisen.adInterCnt - 2) % 4) == 0) {
          // インタースティシャルを表示
          shisen.gameView.pauseForAd();
          shisen.interstitialShown = true;
          shisen.interstitial.b();
        } else {
          // インタースティシャルを初期化
          Shisen.interstitialPending = false;
        }
      } else {
        // インタースティシャルをロード
        Log.i("MyTrace", "interstitial.loadAd");
        shisen.interstitial.a((new com.google.android.gms.ads.e()).a());
        
        Shisen.interstitialPending = false;
      }
      
      // Cleared after either branch, so each request is acted on in exactly one poll.
      shisen.interstitialRequest = false;
    } else {
      // 広告バナーの表示切替
      if (shisen.bannerView != null) {
        if (shisen.bannerShow || Shisen.bannerShowRequest) {
          // 表示する
          shisen.bannerView.setVisibility(View.VISIBLE);
          // Capped at 5, so the counter cannot grow without bound while the banner stays visible.
          if (shisen.bannerShownTicks < 5) {
            shisen.bannerShownTicks++;
          }
        } else {
          // 非表示とする
          shisen.bannerView.setVisibility(View.GONE);
        }
      }
    }
    
    // Nulling this field ends the loop after the current message.
    if (shisen.adRefreshHandler != null) {
      // ハンドラを再スケジューリング
      shisen.adRefreshHandler.scheduleRefresh(500);
    }
  }
}
