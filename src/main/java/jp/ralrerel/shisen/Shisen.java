/*
 * Puts the game view in a vertical layout, with an ad banner under it when the view's useAdLayout
 * allows, and hands the view screen changes, focus, stray keys and the lifecycle. onCreate builds
 * the view, sets the requested orientation from the view's own setting and passes the screen size
 * before the layout is made. The volatile fields are written by the UI thread and read elsewhere:
 * requestInterstitial raises a request for AdRefreshHandler, and the interstitial's close listener
 * clears that state again. onPause suspends the game, and onResume restarts it only if a pause
 * came first.
 */
package jp.ralrerel.shisen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

// 四川省アクティビティ: GameViewと広告バナーを並べ、キー・フォーカス・画面の向き・ライフサイクルを渡す
public class Shisen extends Activity {
    // ビルド時の切替と広告の実行時フラグ (GameView・AdRefreshHandlerが読む)
    static boolean adEnabled = true;            // 広告を出す
    static boolean bannerShowRequest = false;   // バナーを画面の要求に関係なく出す
    static volatile boolean interstitialPending;    // インタースティシャル要求の処理待ち
    static volatile boolean interstitialShowing;    // インタースティシャル表示中 (GameViewはこの間待つ)
    static boolean noTouchAdjust = false;       // サイドボタン付近のタッチ補正をしない
    static boolean orientationFixed = false;    // 向きボタンを出さない
    static boolean overlayMode = false;         // 縦画面でバナーをゲームに重ねる
    static boolean pauseOnMenu = false;         // メニュー表示中はゲームを止める
    static boolean qwertyDisabled = false;      // QWERTYキーボードを横向きの理由にしない

    GameView gameView;
    AdView bannerView;
    InterstitialAd interstitial;
    AdRefreshHandler adRefreshHandler;
    volatile boolean bannerShow;        // 画面がバナー表示を求めている
    volatile boolean bannerSuppressed;  // 横画面: バナーを出さない
    int bannerShownTicks;
    volatile boolean interstitialRequest;
    volatile boolean interstitialLoaded;
    volatile boolean interstitialDone;
    volatile boolean interstitialShown;
    /**
     * Counts calls to requestInterstitial, including those made while ads are off.
     */
    volatile int playCount;
    volatile int adInterCnt;
    volatile boolean isSuspended;       // ゲームスレッドを止める
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new GameView(this);
        gameView.attachGame(this);
        setRequestedOrientation(toScreenOrientation(gameView.decideOrientation()));
        // The view gets its orientation and display size here, before placeBanner asks it for
        // useAdLayout below.
        passScreen(getResources().getConfiguration());

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the game all the height left over after the banner's fixed
        // height.
        layout.addView(gameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (adEnabled) {
            bannerView = new AdView(this);
            interstitial = new InterstitialAd(this);
            final AdCloseListener closeListener = new AdCloseListener(this);
            // One listener per ad: loading as InterstitialListener, closing as AdCloseListener.
            interstitial.setAdListener(new InterstitialListener(this) {
                @Override
                public void c() {
                    // The shown ad is used up; the next request loads another.
                    interstitialShown = false;
                    interstitialLoaded = false;
                    interstitialPending = false;
                    // The ad flags are cleared before the close listener runs; interstitialShowing
                    // is cleared last because the view waits while it is set.
                    closeListener.c();
                    interstitialShowing = false;
                }
            });
            adRefreshHandler = new AdRefreshHandler(this);
            // The first ad refresh runs 500 ms after creation.
            adRefreshHandler.scheduleRefresh(500);
        }
        // With ads off, bannerView is null and placeBanner returns at once, so the layout holds
        // only the game.
        placeBanner();
        setContentView(layout);
        // A focused view gets keys itself; the Activity's key methods forward keys only while the
        // view lacks focus.
        gameView.requestFocus();
    }

    // 1 横, 2 縦, 6 自動 (GameViewの向き設定) をActivityの向きにする
    private static int toScreenOrientation(int orient) {
        switch (orient) {
        case 1:
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        case 2:
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        default:
            // Setting 6 and any other value let the sensor choose.
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
    }

    private void passScreen(Configuration config) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The view's orientation code is the game's own setting: 1 is landscape.
        gameView.onScreenChanged(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2,
                metrics.widthPixels, metrics.heightPixels);
    }

    // バナーは縦画面のときだけゲームの下に置く
    private void placeBanner() {
        if (bannerView == null) {
            return;
        }
        boolean show = gameView.useAdLayout();
        bannerSuppressed = !show;
        // Checking the parent makes placeBanner safe to repeat on every configuration change: the
        // banner is never added twice or removed when absent.
        if (show && bannerView.getParent() == null) {
            // 50 density-independent pixels in real pixels, e.g. 100 px at density 2.
            int height = (int) (50 * getResources().getDisplayMetrics().density);
            layout.addView(bannerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else if (!show && bannerView.getParent() != null) {
            layout.removeView(bannerView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        passScreen(newConfig);
        placeBanner();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        gameView.windowFocused(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The suspend flag is set before the game is stopped, so onResume can tell a pause
        // happened.
        setSuspended(true);
        gameView.stopGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first start needs nothing here: the game thread sets itself up.
        if (isSuspended) {
            setSuspended(false);
            gameView.resumeGame();
            gameView.setSoundState(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the 500 ms ad loop.
        if (adRefreshHandler != null) {
            adRefreshHandler.removeMessages(0);
            adRefreshHandler = null;
        }
        super.onDestroy();
    }

    // キーは普段GameViewに直接届く。フォーカスが無いときだけここから渡す
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without the focus check a focused view would see the same key twice, once directly and
        // once from here.
        if (!gameView.isFocused() && gameView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!gameView.isFocused() && gameView.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (!gameView.isFocused()) {
            return gameView.onTrackballEvent(event);
        }
        return super.onTrackballEvent(event);
    }

    // システムの戻る: 終了画面ならGameViewに戻るキーを渡して終了を確認させる。他の画面では閉じない
    @Override
    public void onBackPressed() {
        if (gameView.isBackExitScreen()) {
            long now = SystemClock.uptimeMillis();
            // A down and an up with the same time act as one press of the back key.
            gameView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            gameView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        }
    }

    // アプリ終了 (GameViewのスレッドから呼ばれる)
    public void finishGame() {
        // finish must run on the UI thread, and this is called from the game thread.
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    public void setSuspended(boolean suspended) {
        isSuspended = suspended;
    }

    // 画面がバナー表示を求める/やめる
    public void requestBanner(boolean show) {
        bannerShow = show;
    }

    // 画面スリープしない
    public void setKeepScreenOn(final boolean keepScreenOn) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (keepScreenOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    // プレイ終了時に呼ばれる (表示する回でも前回の広告から10分以内なら呼ばれない)。表示するかどうかは
    // AdRefreshHandlerが回数 (2, 6, 10, ...) で決める
    public void requestInterstitial() {
        playCount++;
        // Whether a play is due is decided from this copy of the count.
        adInterCnt = playCount;
        // With ads off, the play is still counted but nothing else happens.
        if (interstitial == null) {
            return;
        }
        // The count is due when (count - 2) is a multiple of 4: 2, 6 and 10 give 0, 4 gives 2, and
        // 1 gives -1 in Java, so it is not due.
        boolean due = (adInterCnt - 2) % 4 == 0;
        // The view waits while this is set, so it is set only when the ad will really be shown
        // (AdRefreshHandler shows none while the banner is suppressed).
        interstitialShowing = due && interstitialLoaded && !bannerSuppressed;
        // Pending and request are set on every call, due or not, so the request is always handled.
        interstitialPending = true;
        interstitialRequest = true;
    }

    // ネットランキングのコメント入力。結果はゲームスレッドがsetMessageで受け取る
    public void showCommentInput(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                final EditText input = new EditText(Shisen.this);
                input.setSingleLine(true);
                input.setText(text);
                // The input field is handed to the view before the dialog is shown.
                gameView.nameInput = input;
                new AlertDialog.Builder(Shisen.this)
                        .setTitle("コメント (20文字以内)")
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK passes style 2 with the typed text; the cancel button and
                                // dismissing the dialog both pass style 1 with no text, so every
                                // way out of the dialog gives the game a result.
                                passComment(2, input.getText().toString());
                            }
                        })
                        .setNegativeButton("やめる", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                passComment(1, "");
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                passComment(1, "");
                            }
                        })
                        .show();
            }
        });
    }

    private void passComment(int style, String text) {
        // setMessage tells "no comment" by the "" literal itself.
        gameView.messageText = text.length() > 0 ? text : "";
        gameView.messageType = style;
    }
}
