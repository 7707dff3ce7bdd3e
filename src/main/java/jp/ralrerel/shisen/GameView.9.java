package jp.ralrerel.shisen;

import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//******************************************************************************
//
//		ゲーム画面表示用クラス
//
//******************************************************************************
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	public static Painter painter;
	private int cursorX;
	private int cursorY;
	private int selectedX;
	private int selectedY;
	private int tileCount;
	private int pairCount;
	private int hintCount;
	private int shuffleCount;
	private int menuIndex;
	private int menuCount;
	private String[] menuItems;
	private int elapsedFrames;
	private long randomBase;
	private int pageIndex;
	private int scrollPos;
	private int subState;
	private int frameCount;
	private boolean choiceMade;
	private int levelIndex;
	private int highlightStep;
	private int elapsedTime;
	private int comboCount;				// 登録結果(-1：失敗 0：未登録 1：登録)
	private int backgroundType;			// 確認ダイアログの種類
	private int selectIndex;
	private int markIndex;
	private int timeLeft;
	private int bonusScore;
	private int comboValue;
	private boolean soundOn;
	private boolean vibrateOn;
	private boolean hintShown;
	private boolean paused;
	private boolean flashOn;
	private boolean cleared;
	SpriteSet mSpSet;
	private int adDelayUnits;
	private boolean needRedraw;
	private int andReInitTime;
	private int introTimer;
	private int stageType;
	private volatile boolean mThreadRun;
	private Painter boardBackup;
	private Shisen game;
	private int offsetX;
	private int offsetY;
	private boolean isFinished;
	private String statusText;
	private int waitFrames;
	private boolean blinkState;
	private boolean canRegister;			// 登録か表示か
	private int postValue;
	Sprite tileImage;
	int messageType;
	String messageText;
	private long lastTapTime;
	private long lastGestureTime;
	private int lastInput;
	private int inputCooldown;
	private int lastGameStatus;
	private boolean andHasHardKey;
	private boolean and10key;
	private boolean backKeyLocked;
	private boolean backRequested;
	private int marginX;
	private int marginY;
	private float screenWidth;
	private float screenHeight;
	private float scale;
	private boolean isLandscape;
	private boolean andAskForUp;
	private boolean andAcceptHardBtn;
	private boolean andShowKeyGuide;
	private boolean andOrientation;
	private long lastTouchTime;
	Sprite panelImage;
	private int lastKeyCode;
	private boolean andBackKeyDown;
	private boolean andMenuKeyDown;
	private boolean andVolUpFlag;
	private boolean andVolDownFlag;
	private float trackballX;
	private float trackballY;
	private boolean trackballOnPush;
	private boolean redrawNeeded;
	private boolean configMode;
	private boolean audioPending;
	private boolean resetPending;
	private boolean layoutPending;
	private boolean inputInProgress;		// ビジーフラグ(onKeyDownの多重呼び出し対応)
	private boolean timerFiring;			// タイマ発火中フラグ
	private boolean touchRestartPending;
	Sprite numberImage;
	private int heldButton;
	private boolean touchDisabled;
	private int heldItem;
	private int swapKeyScreen;
	private boolean swapKeys;
	private long andInterTimePrev;
	Sprite cursorImage;
	private boolean hasNetworkError;
	Sprite iconImage;
	Sprite buttonImage;
	Sprite backImage;
	public int orientation;
	public int flags;
	private boolean initialized;
	private int[][] tileGrid;
	private int[][] pathGrid;
	private int[][] workGrid;
	private int[] tileOrder;
	private int[] tileStock;
	private int screenState;
	private int[][] scores;
	private int[] rankBorders;
	Sprite[] images;
	private int sdkVersion;
	private Thread mThread;
	// キーの状態監視
	private boolean[] keyHeldFlags;
	private boolean[] keyRepeatFlags;
	private int[] keyRepeatPeriods;
	private int[] keyTimers;
	private int lastTrackballDir;
	// キー押下フラグ
	private boolean[] keyPressedFlags;
	private boolean[] keyReleased;
	// One-Shot Timer
	private long[] keyDeadlines;
	private MultiTouchHelper multiTouch;

	// 指定されたミリ秒だけスレッドをスリープ。
	private void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (Exception ex) {
		}
	}

	// 線形合同法による疑似乱数
	int nextRandom() {
		// Every random draw also advances elapsedFrames.
		elapsedFrames++;
		// Linear congruential step. Masking to 31 bits and shifting right by 4 keeps results in 0
		// to 2^27-1, so they are never negative.
		randomBase = randomBase * 1103515245L + 12345L;
		return (int) ((randomBase & 0x7fffffffL) >> 4);
	}

	int nextRandomBelow(int n) {
		// A draw of 12345 gives r = 123, so n = 10 yields 3. An n of zero throws
		// ArithmeticException.
		int r = nextRandom() / 100;
		return (r < 0 ? r * -1 : r) % n;
	}

	public void onStateChanged(int event, int value) {
		// Handlers called below may set needRedraw, so it is cleared first.
		needRedraw = false;

		switch (event) {
		case 0:
			// キー押下
			needRedraw = true;
			// A new key press restarts the key-repeat tick count.
			elapsedTime = 0;
			highlightStep = value;
			onKeyPressed(value);
			break;

		case 1:
			if (isFinished) {
				isFinished = false;
				showMessage("", 0);
			}
			break;

		case 2:
			// タイマー
			onTimerTick(value);
			break;

		case 3:
			// 再表示
			needRedraw = true;
			break;

		default:
			break;
		}
		// 再描画
		if (needRedraw) {
			redrawScreen();
			redrawNeeded = false;
		}
	}

	public void onScreenChanged(int orientation, int width, int height) {

		Log.i("MyTrace", "orient = " + orientation + " width = " + width
				+ " height = " + height);
		// Every orientation other than portrait counts as landscape.
		this.isLandscape = orientation != Configuration.ORIENTATION_PORTRAIT;

		// Hard buttons take priority. The key guide is shown only when they are off, and 0x80
		// applies only when the guide is off.
		this.andAcceptHardBtn = isLandscape && (flags & 0x200) != 0;

		this.andShowKeyGuide = !andAcceptHardBtn && isLandscape && (flags & 0x100) != 0;

		this.andAskForUp = isLandscape && !andShowKeyGuide && (flags & 0x80) != 0;

		this.andOrientation = !andAcceptHardBtn
				&& (orientation == Configuration.ORIENTATION_PORTRAIT || andShowKeyGuide);

		screenWidth = width;
		screenHeight = height;
	}

	public void setMessage(int style, String text) {
		// Styles other than 1 and 2 are ignored and nothing is redrawn.
		if (style == 2 || style == 1) {
			statusText = text;

			if (statusText != "") {
				// 登録処理へ
				screenState = 8;
			} else {
				screenState = 10;
				// 0 makes screen 10 show the not-registered message.
				comboCount = 0;
			}

			redrawScreen();
		}
	}

	public void attachGame(Shisen game) {
		this.game = game;
	}

	public void setSoundState(boolean check) {
		// The interval is 20 per unit: 5 units give 100.
		if (adDelayUnits > 0 && check) {
			mSpSet.setInterval(adDelayUnits * 20);
			mSpSet.start();
		} else if (mSpSet != null) {
			mSpSet.stop();
		}
	}

	// 再描画
	public void redrawScreen() {
		boardBackup.lockCanvas();
		boardBackup.setTextSize(12);

		switch (screenState) {
		case -2:
			// 更新確認
			drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			if (!checkUpdate(true) && hasNetworkError) {
				drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
				drawTextLine2("通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。",
						15, 76, Color.rgb(255, 255, 255));
				screenState = -3;
				// This break still reaches the unlockCanvas at the end.
				break;
			}
			drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			clearFrame();
			introTimer = 0;
			// The black frame is pushed out before the canvas is relocked and the title is drawn
			// by falling into case 0.
			boardBackup.unlockCanvas();
			boardBackup.lockCanvas();
			screenState = 0;
			// そのままタイトルへ
		case 0:
			setTextField(1, "ｻｲﾄ");
			setTextField(2, "終了");
			syncSound();
			drawTitleMenu();
			break;

		case 1:
			setTextField(1, "");
			setTextField(2, "戻る");
			syncSound();
			drawSubMenu();
			break;

		case 2:
			setTextField(1, "");
			setTextField(2, "戻る");
			syncSound();
			drawScore();
			break;

		case 5:
			// Registration is offered only when the stage's top score beats its rank border;
			// otherwise the button shows rankings.
			canRegister = rankBorders[stageType] < scores[stageType][0];
			if (canRegister) {
				updateText(1, "登録");
			} else {
				updateText(1, "表示");
			}
			updateText(2, "戻る");
			drawStageInfo();
			break;

		case 6:
			showConnectingMessage();
			pickRankPiece();
			// Falls into case 7 to draw the result screen.
			screenState = 7;
		case 7:
			setHeaderFooter("", "戻る");
			drawStageInfo();
			break;

		case 8:
			// 登録
			setTextField(1, "");
			setTextField(2, "");
			syncSound();
			showConnectingMessage();
			// A successful post stores 1 and a failed one -1, then falls into case 10 to show the
			// result.
			comboCount = postScore(scores[stageType][0], postValue, statusText, stageType) ? 1 : -1;
			screenState = 10;
		case 10:
			// 登録結果
			setTextField(1, "");
			setTextField(2, "");
			syncSound();
			switch (comboCount) {
			case -1:
				drawLineBelow("登録できませんでした");
				break;
			case 0:
				drawLineBelow("登録しませんでした");
				break;
			case 1:
				drawLineBelow("登録しました");
				break;
			default:
				break;
			}
			break;

		case 15:
			// 操作説明の場合
			showHelp();
			break;

		case 16:
			setHeaderFooter("", "戻る");
			showOptions();
			break;

		case 17:
			setHeaderFooter("", "戻る");
			switch (backgroundType) {
			case 0:
				if (canRegister) {
					drawLabelRow("ネットランキングに登録(通信)しますか？", 212, choiceMade);
				} else {
					drawLabelRow("ネットランキングを表示(通信)しますか？", 212, choiceMade);
				}
				break;
			case 1:
				drawLabelRow("上位なのでコメント残せます。コメント残しますか？\n(20文字以内 絵文字不可)", 220, choiceMade);
				break;
			case 2:
				drawLabelRow("セーブ中データが消えますが本当に良いですか？", 180, choiceMade);
				break;
			default:
				break;
			}
			break;

		default:
			updateLabels();
			break;
		}

		// 裏画面から物理画面へ転送
		boardBackup.unlockCanvas();
	}

	// タイマー処理
	public void onTimerTick(int paramInt) {
		switch (paramInt) {
		case 0:
			if (andReInitTime > 0) {
				andReInitTime--;
			}

			if (canContinue()) {
				switch (highlightStep) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					if ((getElapsedSeconds() & 1 << highlightStep) != 0) {
						// 押し続けている場合はキーリピート
						elapsedTime++;
						// While a direction key is held, elapsedTime counts ticks. The repeat
						// fires on tick 3 and on every tick from 5 on; ticks 1, 2 and 4 are
						// skipped.
						if (elapsedTime != 3 && elapsedTime < 5) {
							break;
						}
						needRedraw = true;
						onKeyPressed(highlightStep);
						break;
					}
					elapsedTime = 0;
					break;
				default:
					break;
				}
			}

			// The blink state flips on every fifth tick, but only screens 0, 5 and 7 are redrawn
			// for it.
			if (introTimer++ % 5 == 0) {
				blinkState ^= true;
				switch (screenState) {
				case 0:
					needRedraw = true;
					break;
				case 5:
				case 7:
					needRedraw = true;
					break;
				default:
					break;
				}
			}
			break;

		default:
			// Timer ids other than 0 reach onTick only when screenState is 100 or more.
			if (screenState < 100) {
				break;
			}
			onTick(paramInt);
			break;
		}
	}

	private void waitForTransition() {
		// 停止中は処理しない（最大24時間待つ）
		int count = 0;
		while (game.isSuspended) {
			// 172800 waits of 500 ms is 24 hours. After that onSuspendTimeout runs once and the
			// loop ends.
			if (count++ < 172800) {
				try {
					Thread.sleep(500L);
				} catch (Exception exception) {
				}
				continue;
			}
			onSuspendTimeout();
			break;
		}
	}

	public void pressKey(int key) {
		int mapped = keyToAction(key);
		if (mapped != -1) {
			// lastInput keeps one bit per mapped key. Unmapped keys (-1) are ignored.
			lastInput |= 1 << mapped;
			keyPressedFlags[mapped] = true;
		}
	}

	public void pauseGame() {
		if (keyRepeatFlags[0]) {
			painter.requestRefresh(3);
			reinitLayout();
		}
		initSoundPool();
		lastInput = 0;
		resetPending = touchRestartPending;
	}

	public void releaseKey(int key) {
		int mapped = keyToAction(key);
		if (mapped != -1) {
			lastInput &= ~(1 << mapped);
			keyReleased[mapped] = true;
		}
	}

	// 終了処理
	public void stopGame() {
		if (mSpSet != null) {
			mSpSet.stop();
		}

		// サウンド終了
		releaseSoundPool();
	}

	// 押下して一定時間後に離す
	public void flickKey(int key) {
		pressKey(key);
		setKeyDeadline(key);
	}

	public void setKeyDeadline(int nKey) {
		int nKeycode = keyToAction(nKey);
		// The key is released 100 ms after this call.
		keyDeadlines[nKeycode] = System.currentTimeMillis() + 100L;
	}

	// BACKキーで終了確認を出す画面か
	public boolean isBackExitScreen() {
		boolean result = false;
		if (!backKeyLocked) {
			switch (screenState) {
			case -10399:
			case -4:
			case 0:
				result = true;
				break;
			default:
				break;
			}
		}
		return result;
	}

	public boolean useAdLayout() {
		return Shisen.adEnabled && !isLandscape;
	}

	void showInterstitialIfNeeded() {
		int blank;
		// The throttled path runs on play counts (playCount + 1) of 2, 6, 10, and so on. Other
		// counts call showInterstitial without the 10-minute check and without waiting.
		if (game.playCount + 1 != 2 && (game.playCount + 1 - 2) % 4 != 0) {
			blank = 0;
		} else {
			Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = " + (System.currentTimeMillis() - andInterTimePrev));
			// 前回から10分経っていなければ表示しない
			if (System.currentTimeMillis() - andInterTimePrev < 600000L) {
				return;
			}
			andInterTimePrev = System.currentTimeMillis();
			blank = 1;
		}
		game.showInterstitial();
		// On the throttled path the screen is blanked and the thread polls every 30 ms until the
		// interstitial closes.
		if (blank != 0) {
			boardBackup.lockCanvas();
			drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			boardBackup.unlockCanvas();
			while (Shisen.interstitialShowing) {
				pause(30L);
			}
		}
	}

	// キー構成から画面の向きを決める
	public int decideOrientation() {
		loadSettings();
		int before = this.orientation;
		Configuration configuration = getResources().getConfiguration();
		if (configuration.keyboard == Configuration.KEYBOARD_QWERTY && !Shisen.qwertyDisabled || KeyCharacterMap.deviceHasKey(108)) {
			andHasHardKey = true;
			// An orientation other than 0 was already set and is kept. Only the hard-key flags are
			// updated.
			if (this.orientation == 0) {
				Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
				this.orientation = 1;
			}
		} else if (configuration.keyboard == Configuration.KEYBOARD_12KEY) {
			andHasHardKey = true;
			and10key = true;
			if (this.orientation == 0) {
				this.orientation = 2;
				if (configuration.navigation == Configuration.NAVIGATION_DPAD) {
					flags |= 0x200;
					this.orientation = 2;
				}
				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else if (this.orientation == 0) {
			this.orientation = 2;
			Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
		}
		// Flag 0x100 is added only when the orientation was undecided (0) and is now 2 or 6.
		if (before == 0 && (this.orientation == 2 || this.orientation == 6)) {
			flags |= 0x100;
		}
		// Flag 0x200 survives only on 12-key devices, and never together with 0x100.
		if ((flags & 0x200) != 0 && !and10key) {
			flags &= ~0x200;
		}
		if ((flags & 0x100) != 0) {
			flags &= ~0x200;
		}
		return this.orientation;
	}

	// 画面再表示
	public void reinitLayout() {

		// Each slot is freed and then marked used again. Slot 2 is handled only when flashOn is
		// set.
		markSlotFree(0);
		markSlotUsed(0);

		markSlotFree(1);
		markSlotUsed(1);

		if (flashOn) {
			markSlotFree(2);
			markSlotUsed(2);
		}

		setSoundState(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			andBackKeyDown = true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			andMenuKeyDown = true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			andVolUpFlag = true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			andVolDownFlag = true;
		}
		switch (screenState) {
		case -10399:
		case 0:
			if (keyCode == KeyEvent.KEYCODE_BACK && !backKeyLocked) {
				backRequested = true;
			}
			break;
		default:
			break;
		}
		// OS auto-repeat of the same key is ignored until its key-up clears lastKeyCode. No key is
		// passed on while an exit request is pending.
		if (!backRequested && lastKeyCode != keyCode) {
			lastKeyCode = keyCode;
			pressKey(mapKeyCode(keyCode));
		}
		// Returning true for BACK and MENU consumes them, so the framework's default handling does
		// not run.
		return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyDown(keyCode, event) : true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// When hard buttons are accepted and input is locked, key-ups are swallowed and the down
		// flags stay set.
		if (!andAcceptHardBtn || !isInputLocked()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				andBackKeyDown = false;
			}
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				andMenuKeyDown = false;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				andVolUpFlag = false;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				andVolDownFlag = false;
			}
			lastKeyCode = -1;
			releaseKey(mapKeyCode(keyCode));
			heldButton = -1;
			heldItem = -1;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				lastInput = 0;
			}
			if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
				handled = super.onKeyUp(keyCode, event);
			}
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A release is always let through even when touch is disabled, but it is dropped while
		// input is locked.
		if ((event.getAction() == MotionEvent.ACTION_UP || !touchDisabled)
				&& (event.getAction() != MotionEvent.ACTION_UP || !isInputLocked()) && painter != null) {
			// The touch time is refreshed only once it has been set to a non-zero value.
			if (lastTouchTime != 0L) {
				lastTouchTime = System.currentTimeMillis();
			}
			float[] xs = new float[4];
			float[] ys = new float[4];
			int action = event.getAction();
			xs[0] = event.getX();
			ys[0] = event.getY();
			int pointerCount;
			int actionIndex;
			// マルチタッチ対応端末
			if (sdkVersion >= 5) {
				action = multiTouch.update(event);
				if (action == MotionEvent.ACTION_CANCEL) {
					return true;
				}
				pointerCount = multiTouch.getPointerCount();
				actionIndex = multiTouch.getActionIndex();
				multiTouch.getPoints(xs, ys);
			} else {
				pointerCount = 1;
				actionIndex = 0;
			}
			// 画面座標をゲーム座標に変換
			for (int i = 0; i < pointerCount; i++) {
				// Screen to game coordinates: with scale 2, offsetX 0 and marginX 10, x = 100
				// becomes (100 - 20) / 2 = 40. y is also shifted up by 2.
				xs[i] = (xs[i] - offsetX - marginX * scale) / scale;
				ys[i] = (ys[i] - offsetY - marginY * scale) / scale - 2.0F;
				// Screen -10340 keeps game coordinates and skips the board conversion.
				if (screenState != -10340) {
					xs[i] = toBoardX((int) xs[i]);
					ys[i] = toBoardY((int) ys[i]);
				}
			}
			// 描画中はロック解除を待つ
			int waitCount = 0;
			while (painter.isLocked()) {
				pause(5L);
				// After about 180 polls of 5 ms the canvas is force-unlocked, and again on each
				// later poll.
				if (waitCount++ > 180) {
					Log.i("MyTrace", "Force unlock!!!");
					painter.unlockCanvas();
				}
			}
			int retry = 0;
			// The handler gets up to four attempts 25 ms apart; after that the event is dropped.
			while (!handleTouchPoints(action, actionIndex, pointerCount, xs, ys)) {
				pause(25L);
				if (retry++ > 2) {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		trackballX = event.getX();
		trackballY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			trackballOnPush = true;
			pressKey(1);
			break;
		case MotionEvent.ACTION_UP:
			trackballOnPush = false;
			releaseKey(1);
			break;
		case MotionEvent.ACTION_MOVE:
			{
				// 移動量の大きい方向を採用
				int dir;
				// The larger axis wins, and ties go to vertical. 5 is right, 4 left, 3 down, 2 up
				// and 0 none.
				if ((trackballX > 0.0F ? trackballX : -trackballX) > (trackballY > 0.0F ? trackballY : -trackballY)) {
					if (trackballX > 0.0F) {
						dir = 5;
					} else if (trackballX < -0.0F) {
						dir = 4;
					} else {
						dir = 0;
					}
				} else if (trackballY > 0.0F) {
					dir = 3;
				} else if (trackballY < -0.0F) {
					dir = 2;
				} else {
					dir = 0;
				}
				long currentTimeMillis = System.currentTimeMillis();
				int interval;
				if (dir == lastTrackballDir) {
					interval = (int) (currentTimeMillis - lastGestureTime);
				} else {
					interval = 1000;
				}
				// A 25 ms gap gives step 5 and 50 ms gives 3. A direction change counts as 1000
				// ms, so it gives 1.
				int step = 100 / (interval <= 25 ? 25 : interval) + 1;
				if (handleTrackball(dir, trackballX, trackballY, step)) {
					lastTrackballDir = dir;
					lastGestureTime = currentTimeMillis;
					break;
				}
				lastGestureTime = currentTimeMillis;
				// The fallback key flick is limited to one per 100 ms.
				if (currentTimeMillis - lastTapTime > 100L) {
					flickKey(dir);
					lastTrackballDir = dir;
					lastTapTime = currentTimeMillis;
				}
				break;
			}
		default:
			break;
		}
		return true;
	}

	@Override
	public void run() {
		// スレッド生成完了まで待機
		while (mThread == null) {
			pause(50L);
		}

		drawSplash();
		SaveStorage.closeStorage("0", 8500);
		resetBoard2();
		buildMenuItems();
		int wait = 35;
		if ((flags & 0x10) != 0) {
			game.enableFeature(true);
		}
		loadAndroidImages();
		loadImages();
		initSoundPool();
		onIdle();
		setupScreen();
		redrawScreen();

		// =====================================================================
		// ゲームループ
		// =====================================================================
		while (mThread != null) {
			long start = System.currentTimeMillis();
			pause((long) wait);

			waitForTransition();

			if (lastGameStatus != screenState) {
				lastGameStatus = screenState;
				painter.requestRefresh(1);
			}

			updateClockAlarm();
			updateTimers();
			updateTimedEvents();

			// On screens 0 and -10399 the labels update after the menu key and pending pair are
			// handled; on all other screens, before.
			if (screenState != 0 && screenState != -10399) {
				updateCellLabels();
			}

			handleMenuKey();
			checkPendingPair();

			if (screenState == 0 || screenState == -10399) {
				updateCellLabels();
			}

			// キー操作の一時停止時間
			if (inputCooldown > 0) {
				inputCooldown--;
			}

			// メッセージ表示用
			if (messageType != 0) {
				painter.requestRefresh(3);
				setMessage(messageType, messageText);
				messageType = 0;
			}

			// 押下イベント
			int nKey = findFirstSelected();
			if (nKey != -1) {
				keyPressedFlags[nKey] = false;
				// On the screen chosen by swapKeyScreen, keys 22 and 23 act as 4 and 5.
				if (swapKeyScreen == screenState && swapKeys) {
					switch (nKey) {
					case 22:
						nKey = 4;
						break;
					case 23:
						nKey = 5;
						break;
					default:
						break;
					}
				}
				int pad = mapKeyCode2(nKey);
				// Presses are dropped, not queued, while the input cooldown runs.
				if (pad != -1 && inputCooldown == 0) {
					inputInProgress = true;
					handleTouch(0, pad);
					inputInProgress = false;
				}
			}

			// 解除イベント
			int released = findFirstMarked();
			if (released != -1) {
				keyReleased[released] = false;
				inputInProgress = true;
				handleTouch(1, released);
				inputInProgress = false;
			}

			if (backRequested) {
				showExitScreen();
				backRequested = false;
				redrawNeeded = true;
			}
			if (redrawNeeded || configMode) {
				redrawNeeded = false;
				configMode = false;
				handleTouch(3, 0);
			}

			if (audioPending) {
				audioPending = false;
				syncSound();
				flushDirtyLow();
			}

			if (layoutPending) {
				layoutPending = false;
				onStageLoaded();
			}

			if (resetPending) {
				resetPending = false;
				synchronized (Locks.drawLock) {
					painter.beginUpdate();
					setArrowState(4, false);
					setArrowState(5, false);
					setArrowState(6, false);
					painter.endUpdate();
				}
			}

			long clock = System.currentTimeMillis();
			long delta = clock - start;

			// 押下中のキーのタイマーを進め、時間切れなら発火
			wait = 35;
			// Each held key's timer counts down by the loop's elapsed time and fires once under 15
			// ms remain. A repeating key is re-armed by its period. A one-shot key is cleared
			// before its handler runs.
			for (int i = 0; i < 7; i++) {
				if (keyHeldFlags[i]) {
					keyTimers[i] = (int) (keyTimers[i] - delta);
					if (keyTimers[i] < 15) {
						if (keyRepeatFlags[i]) {
							// Clamping to -100 keeps a long stall from firing a burst of repeats.
							// A timer at -300 becomes -100 before the period is added.
							if (keyTimers[i] < -100) {
								keyTimers[i] = -100;
							}
							keyTimers[i] += keyRepeatPeriods[i];
						} else {
							// Release One-Shot Key
							keyHeldFlags[i] = false;
						}
						timerFiring = true;
						handleTouch(2, i);
						timerFiring = false;
					}
					// 最も先に発火するキーまでの待ち時間
					if (wait > keyTimers[i]) {
						wait = keyTimers[i];
					}
				}
			}
			if (wait < 15) {
				wait = 15;
			}

			// 発火処理にかかった時間を差し引く
			final long saveTime = System.currentTimeMillis();
			delta = saveTime - clock;
			for (int i = 0; i < 7; i++) {
				if (keyHeldFlags[i]) {
					keyTimers[i] = (int) (keyTimers[i] - delta);
				}
			}

			expireTimer(saveTime);
		}
	}

	// サーフィス表面情報が変更
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.i("MyTrace", "surfaceChanged is called!");
		if (!mThreadRun) {
			createSurface(width, height);
		}
	}

	// サーフィス表面作成
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.i("MyTrace", "surfaceCreated is called!");

		if (mThread == null) {
			createSurface(this.getWidth(), this.getHeight());
			// The game thread is created once, with a 1 MiB stack. Later surface creations only
			// restore the picture.
			mThread = new Thread(new ThreadGroup("main"), this, "name", 1048576L);
			mThread.start();
		} else {
			// 画面を再表示
			painter.restore();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.i("MyTrace", "surfaceDestroyed is called!");
	}

}
