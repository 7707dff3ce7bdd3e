package jp.ralrerel.shisen;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	public static Painter painter;
	private int hintCount;
	Random random;
	private int comboCount;
	private long frameStartMillis;
	private int titleMenuIndex;
	private int lastCursorX;
	private int lastCursorY;
	private int cursorX;
	private int cursorY;
	private int pairCount;
	private int selectedIndex;
	private int moveCount;
	private boolean selecting;
	private int remainingTiles;
	private int shuffleCount;
	private int score;
	private int stageNumber;
	private int clearCount;
	private int boardLeft;
	private int boardTop;
	private int tileWidth;
	private int tileHeight;
	private int selectedX;
	private int selectedY;
	private int timerCount;
	private boolean hintActive;
	private boolean shuffling;
	private boolean gameCleared;
	private boolean gameOver;
	MelodyPlayer melodyPlayer;
	private int bgmVolume;
	private int seVolume;
	private int stageCount;
	private int pauseMenuIndex;
	private Bitmap screenImage;
	private Shisen game;
	private int screenOffsetX;
	private int screenOffsetY;
	private int bonusScore;
	private byte playMode;
	private byte dataVersion;
	private byte scoreVersion;
	private byte orientVersion;
	private byte optionVersion;
	private boolean resumeAvailable;
	private int backgroundColorIndex;
	Bitmap titleImage;
	int messageType;
	String messageText;
	private int elapsedTime;
	private int redrawCounter;
	private int lastLaunchDay;
	private int extraLaunchCount;
	private boolean showNotice;
	private boolean hasTimeAlarm;
	private int drawOriginX;
	private int drawOriginY;
	private float screenWidth;
	private float screenHeight;
	private float density;
	private boolean landscape;
	private boolean controlsVisible;
	private boolean yControlsVisible;
	private boolean miniVisible;
	Bitmap menuArrowImage;
	private int downX;
	private int downY;
	private int flickVelX;
	private boolean drawDeferred;
	private boolean controlsDirty;
	private boolean labelsDirty;
	Bitmap rightArrowImage;
	private Bitmap andYLabel2Image;
	private Bitmap andYEnterImage;
	private Bitmap andMGamesImage;
	private Bitmap andYMiniImage;
	private Bitmap splashImage;
	private int flickVelY;
	private long lastTouchTime;
	private Bitmap andBaseImage;
	private Bitmap andUpImage;
	private Bitmap andDownImage;
	private Bitmap andLeftImage;
	private Bitmap andRightImage;
	private Bitmap andLabel2Image;
	private Bitmap andLabel3Image;
	private Bitmap andLabel4Image;
	private Bitmap andEnterImage;
	private Bitmap andYBase1Image;
	private Bitmap andYBase2Image;
	private Bitmap andYUpImage;
	private Bitmap andYDownImage;
	private Bitmap andYLeftImage;
	private Bitmap andYRightImage;
	private int returnState;
	private String savedDisplayA;
	private String savedDisplayB;
	private Bitmap savedScreen;
	private volatile boolean exitRequested;
	private boolean initDone;
	private int configStep;
	private SoundPool soundPool;
	private String pendingMessage;
	private boolean hasPendingMessage;
	boolean clearRequested;
	Bitmap tilesImage;
	private boolean menuKeyPressed;
	Bitmap smallTilesImage;
	Bitmap putTilesImage;
	Bitmap smallPutTilesImage;
	Bitmap etcImage;
	Bitmap newClearImage;
	public int andConfigOrient;
	public int configOrientToSave;
	public int configFlags;
	public int configOption;
	public int launchCount;
	private int[] tileCounts = new int[34];
	private int[][] boardValues;
	private int[] labelXs;
	private int[] labelYs;
	private int[] labelWidths;
	private int boardState;
	private int[][] highScores;
	private int[] bestScores;
	Bitmap[] baseImages;
	final int[] stageTable;
	private Thread gameThread;
	private boolean[] keyPressedFlags;
	private boolean[] keyReleased;
	private int[] configOffsetX;
	private int[] configOffsetY;
	private int lastMinute;
	private boolean[] touchFlags;
	private int[] touchX;
	private int[] touchY;
	private String[] dialogLabel;
	private int[] menuActions;
	private int[] sampleX;
	private int[] sampleY;

	/**
	 * Counts launches and records today's day number. Launches 1 to 3 set extraLaunchCount to -2,
	 * -1 and 0, so it reaches 1 on the fourth launch. After that it grows each launch and resets
	 * to 0 with a notice once 5 or more days have passed, for example day 19000 to day 19005.
	 */
	private void updateLaunchInfo()
	{
		loadConfig();
		// saveConfig prefers configOrientToSave when the two differ. Copying here writes the
		// normalized orientation back.
		configOrientToSave = andConfigOrient;
		// Days since the epoch
		int today = (int) (System.currentTimeMillis() / 86400000L);
		launchCount++;
		if (launchCount > 3)
		{
			extraLaunchCount++;
			if (today - lastLaunchDay >= 5)
			{
				extraLaunchCount = 0;
				showNotice = true;
			}
		}
		else
		{
			extraLaunchCount = launchCount - 3;
		}
		if (lastLaunchDay == 0)
		{
			showNotice = true;
		}
		lastLaunchDay = today;
		saveConfig();
	}

	private String getConfigKishu()
	{
		return Build.PRODUCT + " " + Build.MODEL;
	}

	/**
	 * Reads fields in the order saveConfig writes them, with the offsets stored as interleaved X/Y
	 * pairs. On any exception the values read so far are kept, and normalization below still runs.
	 */
	private void loadConfig()
	{
		int maxOrient = 8;
		try
		{
			DataInputStream stream = Storage.openInput("config", 0);
			andConfigOrient = stream.readInt();
			configFlags = stream.readInt();
			configOption = stream.readInt();
			launchCount = stream.readInt();
			lastLaunchDay = stream.readInt();
			extraLaunchCount = stream.readInt();
			for (int i = 0; i < 3; i++)
			{
				configOffsetX[i] = stream.readInt();
				configOffsetY[i] = stream.readInt();
			}
			String kishu = stream.readUTF();
			stream.close();
			Log.i("MyTrace", "andConfigOrient = " + andConfigOrient + " kishu = " + kishu + " getConfigKishu() = " + getConfigKishu());
			// A config written on another device is reset on API 23 and later
			if (Build.VERSION.SDK_INT >= 23 && !kishu.equals("") && !kishu.equals(getConfigKishu()))
			{
				Log.i("MyTrace", "Init Config!");
				andConfigOrient = 0;
				for (int i = 0; i < 3; i++)
				{
					configOffsetX[i] = 0;
					configOffsetY[i] = 0;
				}
			}
		}
		catch (Exception e)
		{
		}

		// Older orientation values are folded into flag bits
		switch (andConfigOrient)
		{
		case 3:
			configFlags |= 0x80;
			andConfigOrient = 2;
			break;
		case 4:
			configFlags |= 0x200;
			andConfigOrient = 2;
			break;
		case 5:
			configFlags |= 0x100;
			andConfigOrient = 2;
			break;
		case 7:
			configFlags |= 0x80;
			andConfigOrient = 6;
			break;
		default:
			break;
		}
		// Keeps andConfigOrient within 0 to 8.
		andConfigOrient = andConfigOrient < 8 ? andConfigOrient : maxOrient;
		andConfigOrient = andConfigOrient > 0 ? andConfigOrient : 0;
		// Keeps configOption at 0 or 1, the bit that handleMenuItem toggles with XOR.
		configOption = configOption < 1 ? configOption : 1;
		configOption = configOption > 0 ? configOption : 0;
		for (int i = 0; i < 3; i++)
		{
			// Offsets beyond ±16 are reset to 0, not clamped.
			if (Math.abs(configOffsetX[i]) > 16)
			{
				configOffsetX[i] = 0;
			}
			if (Math.abs(configOffsetY[i]) > 16)
			{
				configOffsetY[i] = 0;
			}
		}
	}

	/**
	 * The write order must match the read order in loadConfig. The device string goes last so
	 * loadConfig can detect a config from another device. Errors are swallowed, and Storage.commit
	 * runs only if every write and the close succeeded.
	 */
	private void saveConfig()
	{
		try
		{
			DataOutputStream stream = Storage.openOutput("config", 0);
			if (configOrientToSave != andConfigOrient)
			{
				stream.writeInt(configOrientToSave);
			}
			else
			{
				stream.writeInt(andConfigOrient);
			}
			stream.writeInt(configFlags);
			stream.writeInt(configOption);
			stream.writeInt(launchCount);
			stream.writeInt(lastLaunchDay);
			stream.writeInt(extraLaunchCount);
			for (int i = 0; i < 3; i++)
			{
				stream.writeInt(configOffsetX[i]);
				stream.writeInt(configOffsetY[i]);
			}
			stream.writeUTF(getConfigKishu());
			stream.close();
			Storage.commit();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * State -4 also stops clock redraws in updateClockAlarm.
	 */
	private void stopGame()
	{
		boardState = -4;
		game.finishGame();
		gameThread = null;
	}

	private void initSound()
	{
		// The SoundPool constructor is used before API 21 and the Builder from 21 on, both with 12
		// streams. Stream 3 is STREAM_MUSIC, and usage 1 and content 2 are media and music.
		if (Build.VERSION.SDK_INT < 21)
		{
			soundPool = new SoundPool(12, 3, 0);
		}
		else
		{
			AudioAttributes attributes = new AudioAttributes.Builder().setUsage(1).setContentType(2).build();
			soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(12).build();
		}
		loadSounds();
	}

	private void releaseSound()
	{
		if (soundPool != null)
		{
			soundPool.release();
		}
	}

	/**
	 * A clear request takes priority. Only one request is handled per call, so a pending message
	 * waits for the next call.
	 */
	private boolean handlePendingRequest()
	{
		boolean handled = true;
		if (clearRequested)
		{
			clearRequested = false;
			messageType = 1;
			messageText = "";
		}
		else if (hasPendingMessage)
		{
			hasPendingMessage = false;
			showMessage(pendingMessage);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * An unknown dataVersion rebuilds the records with volumes at 3. Setting scoreVersion to -1
	 * then forces the score tables (25 stages × 10 entries) to be blanked in the next block.
	 */
	private void initGameData()
	{
		loadRecords();
		// initRecord and loadRecords may overwrite playMode, so it is kept here and put back.
		byte mode = this.playMode;
		if (dataVersion != 2)
		{
			initRecord(0, 8500, 0);
			loadRecords();
			bgmVolume = 3;
			seVolume = 3;
			this.playMode = mode;
			saveRecords();
			scoreVersion = -1;
		}
		// -80000 marks an empty record
		if (scoreVersion != 1)
		{
			for (int i = 0; i < 25; i++)
			{
				for (int j = 0; j < 10; j++)
				{
					highScores[i][j] = -80000;
				}
				bestScores[i] = -80000;
			}
			saveRecords();
		}
		if (orientVersion != 1 && orientVersion == 1)
		{
			if (andConfigOrient == 2)
			{
				andConfigOrient = 6;
			}
			saveRecords();
		}
		// For stages 10 to 24, a stored 0 is treated as an unset entry.
		for (int i = 10; i < 25; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				if (highScores[i][j] == 0)
				{
					highScores[i][j] = -80000;
				}
			}
			if (bestScores[i] == 0)
			{
				bestScores[i] = -80000;
			}
		}
		if (optionVersion != 1)
		{
			resumeAvailable = false;
			saveRecords();
		}
		if (resumeAvailable)
		{
			titleMenuIndex = 1;
		}
		initCounter(0, 100, true);
		initCounter(1, 50, true);
		initCounter(2, 700, false);
		random = new Random();
		boardState = -2;
		stageCount = stageTable.length;
		// selectedIndex runs along rows of 5, so 7 gives cursor (2, 1).
		cursorX = selectedIndex % 5;
		cursorY = selectedIndex / 5;
		lastCursorX = cursorX;
		lastCursorY = cursorY;
		initRandomSeed(random.nextLong());
	}

	private void playHitSound()
	{
		// Volume steps scale by 15, so the default level 3 gives 45.
		playSound(0, seVolume * 15);
	}

	private void playTakeSound()
	{
		playSound(1, seVolume * 15);
	}

	private void loadSounds()
	{
		loadSound(0, jp.ralrerel.shisen.R.raw.se_hit);
		loadSound(1, jp.ralrerel.shisen.R.raw.se_take);
	}

	/**
	 * The first failure skips all remaining images and the music, so setMusicReady is not reached.
	 * The layers are set up either way.
	 */
	private void loadImages()
	{
		try
		{
			ImageResource title = ResourceLoader.loadImage("Title.gif");
			title.load();
			titleImage = title.getImage();
			ImageResource menuArrow = ResourceLoader.loadImage("MenuArrow.gif");
			menuArrow.load();
			menuArrowImage = menuArrow.getImage();
			ImageResource rightArrow = ResourceLoader.loadImage("RightArrow.gif");
			rightArrow.load();
			rightArrowImage = rightArrow.getImage();
			ImageResource tiles = ResourceLoader.loadImage("HaiAll.gif");
			tiles.load();
			tilesImage = tiles.getImage();
			ImageResource smallTiles = ResourceLoader.loadImage("HaiAllS.gif");
			smallTiles.load();
			smallTilesImage = smallTiles.getImage();
			ImageResource putTiles = ResourceLoader.loadImage("HaiPut.gif");
			putTiles.load();
			putTilesImage = putTiles.getImage();
			ImageResource smallPutTiles = ResourceLoader.loadImage("HaiPutS.gif");
			smallPutTiles.load();
			smallPutTilesImage = smallPutTiles.getImage();
			ImageResource etc = ResourceLoader.loadImage("Etc.gif");
			etc.load();
			etcImage = etc.getImage();
			ImageResource newClear = ResourceLoader.loadImage("NewC.gif");
			newClear.load();
			newClearImage = newClear.getImage();
			for (int n = 1; n <= 4; n++)
			{
				ImageResource base = ResourceLoader.loadImage("Base_" + n + ".gif");
				base.load();
				// Base_1 to Base_4 fill indices 0 to 3.
				baseImages[n - 1] = base.getImage();
			}
			SoundData music = ResourceLoader.loadSoundData("Main.mld");
			music.load();
			melodyPlayer = MelodyPlayer.create(0);
			melodyPlayer.setData(music);
			melodyPlayer.setLoop(true);
			setMusicReady(true);
		}
		catch (Exception e)
		{
		}
		initLayer(0);
		initLayer(1);
	}

	private String getBackgroundColorLabel()
	{
		String label;
		switch (backgroundColorIndex)
		{
		case 0:
			label = "\u7dd1";
			break;
		case 1:
			label = "\u8d64";
			break;
		case 2:
			label = "\u9752";
			break;
		case 3:
			label = "\u7070";
			break;
		default:
			label = "";
			break;
		}
		return label;
	}

	/**
	 * Only values 1, 2 and 6 have their own label.
	 */
	private String getOrientLabel(int orient)
	{
		String label;
		switch (orient)
		{
		case 1:
			label = "\u5411\u304d\n(\u6a2a)";
			break;
		case 2:
			label = "\u5411\u304d\n(\u7e26)";
			break;
		case 6:
			label = " \u5411\u304d\n(\u81ea\u52d5)";
			break;
		default:
			label = "\u753b\u9762\n\u56de\u8ee2";
			break;
		}
		return label;
	}

	private void updateClockAlarm()
	{
		boolean showClock;
		if ((configFlags & 1) == 0 && !hasTimeAlarm)
		{
			showClock = false;
		}
		else
		{
			showClock = true;
		}

		// The time is read when the clock shows in portrait, or when lastMinute is 0 to force a
		// redraw. It is skipped in state -4. minuteOfDay runs 0 to 1439, so 13:05 gives 785.
		if ((!landscape && showClock || lastMinute == 0) && boardState != -4)
		{
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minuteOfDay = now.get(Calendar.MINUTE) + hour * 60;
			// Redraw only when the minute changes
			if (lastMinute != minuteOfDay || lastMinute == 0)
			{
				lastMinute = minuteOfDay;
				drawStatusBar(showClock);
			}
		}
	}

	/**
	 * Scans indices 1 to 27. Index 0 is never reported, and -1 means none.
	 */
	private int findFirstSelected()
	{
		for (int i = 1; i < 28; ++i)
		{
			if (this.keyPressedFlags[i])
				return i;
		}

		return -1;
	}

	/**
	 * Unknown input starts from index -1 and so returns 1. The result is always 1 or 2: 1 gives 2,
	 * and 2, 4 or 6 give 1.
	 */
	private int nextCycleValue(int cur)
	{
		int[] cycle = { 1, 2, 4, 6 };

		int idx = -1;
		for (int iCycle = 0; iCycle < 4; iCycle++)
		{
			if (cycle[iCycle] == cur)
			{
				idx = iCycle;
				break;
			}
		}

		// Values 4 and 6 are skipped
		do
		{
			idx++;
			if (idx >= 4)
			{
				idx = 0;
			}
		}
		while (cycle[idx] == 4 || cycle[idx] == 6);

		return cycle[idx];
	}

	private int findFirstMarked()
	{
		for (int i = 1; i < 28; ++i)
		{
			if (this.keyReleased[i])
				return i;
		}

		return -1;
	}

	/**
	 * Each entry flips one setting bit and refreshes its label in dialogLabel.
	 */
	private void handleMenuItem(int idx)
	{
		switch (menuActions[idx])
		{
		case 0:
			configFlags ^= 1;
			// Zero forces updateClockAlarm to redraw the clock on its next call.
			lastMinute = 0;
			dialogLabel[idx] = getYesNoLabel();
			drawStatusBar((configFlags & 1) != 0);
			break;
		case 1:
			configFlags ^= 2;
			dialogLabel[idx] = getDoLabel();
			break;
		case 2:
			configFlags ^= 4;
			dialogLabel[idx] = getPanelSideLabel();
			break;
		case 3:
			configOption ^= 1;
			dialogLabel[idx] = getTerminalLabel();
			break;
		case 4:
			configFlags ^= 1024;
			dialogLabel[idx] = getDisplayLabel();
			break;
		case 5:
			exitRequested = true;
			break;
		default:
			break;
		}
	}

	private void clearSelections()
	{
		for (int i = 1; i < 28; i++)
		{
			keyPressedFlags[i] = false;
			keyReleased[i] = false;
		}
	}

	/**
	 * Ends or cancels touch calibration. Key 6 at step 0 clears all offsets, and at step 9 or
	 * later averages the samples. Steps 1 to 8 fall through to default and change nothing. Key 7
	 * returns without saving. initDone becomes true only on the clearing path.
	 */
	private void handleStageEvent(int key)
	{
		initDone = false;

		boolean restore;

		switch (key)
		{
		case 6:
			if (configStep == 0)
			{
				// No samples taken: clear the touch calibration
				initDone = true;
				for (int i = 0; i < 3; i++)
				{
					configOffsetX[i] = 0;
					configOffsetY[i] = 0;
				}
				saveConfig();
				restore = false;
				break;
			}
			if (configStep >= 9)
			{
				// Average the nine samples: X per column, Y per row
				configOffsetX[0] = (sampleX[0] + sampleX[3] + sampleX[6]) / 3;
				configOffsetY[0] = (sampleY[0] + sampleY[1] + sampleY[2]) / 3;
				configOffsetX[1] = (sampleX[1] + sampleX[4] + sampleX[7]) / 3;
				configOffsetY[1] = (sampleY[3] + sampleY[4] + sampleY[5]) / 3;
				configOffsetX[2] = (sampleX[2] + sampleX[5] + sampleX[8]) / 3;
				configOffsetY[2] = (sampleY[6] + sampleY[7] + sampleY[8]) / 3;

				// Update offsets with limit checking
				for (int i = 0; i < 3; i++)
				{
					configOffsetX[i] = configOffsetX[i] < 16 ? configOffsetX[i] : 16;
					configOffsetY[i] = configOffsetY[i] < 16 ? configOffsetY[i] : 16;

					configOffsetX[i] = configOffsetX[i] > -16 ? configOffsetX[i] : -16;
					configOffsetY[i] = configOffsetY[i] > -16 ? configOffsetY[i] : -16;
				}

				saveConfig();
				restore = true;
				break;
			}
			// fall through
		default:
			restore = false;
			break;
		case 7:
			restore = true;
			break;
		}

		if (restore)
		{
			// Return to the previous state and restore its screen
			boardState = returnState;
			clearSelections();
			redrawCounter = 3;
			new Painter(screenImage).drawImage(savedScreen, 0, 0);
			painter.setMode(3);
			setTextField(1, savedDisplayA);
			setTextField(2, savedDisplayB);
			drawPendingControls();
		}
	}

	/**
	 * Builds a flick velocity from the last two touch samples. Elapsed time is held to at least 1
	 * ms, which also covers a clock that moved backwards. Within 100 ms the displacement is
	 * weighted by the time left: 10 px in 20 ms gives 10 × 80 = 800.
	 */
	private void updateFlickVelocity()
	{
		long elapsed;
		if (1L > System.currentTimeMillis() - lastTouchTime)
		{
			elapsed = 1L;
		}
		else
		{
			elapsed = System.currentTimeMillis() - lastTouchTime;
		}
		if (elapsed < 100L)
		{
			// Moves of 2 px or less inside 100 ms keep the previous velocity.
			if (Math.abs(touchX[0] - downX) > 2 || Math.abs(touchY[0] - downY) > 2)
			{
				flickVelX = (touchX[0] - downX) * (100 - (int) elapsed);
				flickVelY = (touchY[0] - downY) * (100 - (int) elapsed);
			}
		}
		else
		{
			flickVelX = 0;
			flickVelY = 0;
		}
		downX = touchX[0];
		downY = touchY[0];
		lastTouchTime = System.currentTimeMillis();
	}

	private boolean isSpecialKey(int key)
	{
		return false;
	}

	private int getElapsedSeconds()
	{
		updateElapsedTime(System.currentTimeMillis());
		return elapsedTime;
	}

	private int translateKey(int key)
	{
		return key;
	}

	/**
	 * The state-101 menu check uses the raw code before translation. Code 1 counts only while
	 * touch 0 is down.
	 */
	private int mapKeyCode(int key)
	{
		if (boardState == 101)
		{
			switch (key)
			{
			case 1:
				if (touchFlags[0])
				{
					menuKeyPressed = true;
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				menuKeyPressed = true;
				break;
			default:
				break;
			}
		}

		// Translate Android key codes into the game's key numbers
		switch (key)
		{
		case 20:
			key = 9;
			break;
		case 21:
			key = 12;
			break;
		case 22:
			key = 10;
			break;
		case 23:
			key = 11;
			break;
		case 24:
			key = 13;
			break;
		case 25:
			key = 19;
			break;
		default:
			break;
		}
		return key;
	}

	/**
	 * All drawing happens under DrawSync.lock. If a frame is already open, the controls join it.
	 * If the surface is locked elsewhere, only the game thread draws. Otherwise a frame of its own
	 * is opened and closed. Labels (6) are drawn before controls (5).
	 */
	private void drawPendingControls()
	{
		if (controlsDirty || labelsDirty)
		{
			synchronized (DrawSync.lock)
			{
				if (painter.isDrawing())
				{
					if (labelsDirty)
					{
						drawControl(6);
					}
					if (controlsDirty)
					{
						drawControl(5);
					}
				}
				else if (painter.isSurfaceLocked())
				{
					// Only the game thread may draw now; other threads defer the redraw
					if (Thread.currentThread().getId() != gameThread.getId())
					{
						// Both dirty flags stay set on this early return, so a later call from the
						// game thread still draws them.
						drawDeferred = true;
						return;
					}
					if (!painter.isHeld())
					{
						painter.hold();
					}
					if (labelsDirty)
					{
						drawControl(6);
					}
					if (controlsDirty)
					{
						drawControl(5);
					}
					if (!painter.isHeld())
					{
						painter.release();
					}
				}
				else
				{
					painter.beginDraw();
					if (labelsDirty)
					{
						drawControl(6);
					}
					if (controlsDirty)
					{
						drawControl(5);
					}
					painter.endDraw();
				}
				// The flags are cleared only after a draw path has run.
				controlsDirty = false;
				labelsDirty = false;
			}
		}
	}

	private int getInvalidIndex(int idx)
	{
		return -1;
	}

	/**
	 * Both the And and AndY sets load regardless of landscape or orientation.
	 */
	private void loadControlImages()
	{
		if (!landscape && andConfigOrient != 6)
		{
		}
		ImageResource base = ResourceLoader.loadImage("AndBase.png");
		base.load();
		andBaseImage = base.getImage();
		ImageResource up = ResourceLoader.loadImage("AndUp.png");
		up.load();
		andUpImage = up.getImage();
		ImageResource down = ResourceLoader.loadImage("AndDown.png");
		down.load();
		andDownImage = down.getImage();
		ImageResource left = ResourceLoader.loadImage("AndLeft.png");
		left.load();
		andLeftImage = left.getImage();
		ImageResource right = ResourceLoader.loadImage("AndRight.png");
		right.load();
		andRightImage = right.getImage();
		ImageResource label2 = ResourceLoader.loadImage("AndLabel2.png");
		label2.load();
		andLabel2Image = label2.getImage();
		ImageResource label3 = ResourceLoader.loadImage("AndLabel3.png");
		label3.load();
		andLabel3Image = label3.getImage();
		ImageResource label4 = ResourceLoader.loadImage("AndLabel4.png");
		label4.load();
		andLabel4Image = label4.getImage();
		ImageResource enter = ResourceLoader.loadImage("AndEnter.png");
		enter.load();
		andEnterImage = enter.getImage();
		if (landscape && andConfigOrient != 6)
		{
		}
		ImageResource yBase1 = ResourceLoader.loadImage("AndYBase1.png");
		yBase1.load();
		andYBase1Image = yBase1.getImage();
		ImageResource yBase2 = ResourceLoader.loadImage("AndYBase2.png");
		yBase2.load();
		andYBase2Image = yBase2.getImage();
		ImageResource yUp = ResourceLoader.loadImage("AndYUp.png");
		yUp.load();
		andYUpImage = yUp.getImage();
		ImageResource yDown = ResourceLoader.loadImage("AndYDown.png");
		yDown.load();
		andYDownImage = yDown.getImage();
		ImageResource yLeft = ResourceLoader.loadImage("AndYLeft.png");
		yLeft.load();
		andYLeftImage = yLeft.getImage();
		ImageResource yRight = ResourceLoader.loadImage("AndYRight.png");
		yRight.load();
		andYRightImage = yRight.getImage();
		ImageResource yEnter = ResourceLoader.loadImage("AndYEnter.png");
		yEnter.load();
		andYEnterImage = yEnter.getImage();
		ImageResource yLabel2 = ResourceLoader.loadImage("AndYLabel2.png");
		yLabel2.load();
		andYLabel2Image = yLabel2.getImage();
		ImageResource mGames = ResourceLoader.loadImage("AndMGames.png");
		mGames.load();
		andMGamesImage = mGames.getImage();
		ImageResource yMini = ResourceLoader.loadImage("AndYMini.png");
		yMini.load();
		andYMiniImage = yMini.getImage();
		controlsVisible = true;
		yControlsVisible = true;
		miniVisible = false;
	}

	/**
	 * Pixel sizes are divided by density to get drawing units: 1080 px at density 3 gives 360, so
	 * x = (360 - 200) / 2 before offsets. The 250 ms sleep keeps the splash visible after its
	 * image is disposed.
	 */
	private void showSplash()
	{
		ImageResource splash = ResourceLoader.loadImage("AndSplash.png");
		splash.load();
		splashImage = splash.getImage();
		painter.beginDraw();
		int width = (int) (screenWidth / density);
		int height = (int) (screenHeight / density);
		int offsetX = (int) (screenOffsetX / density);
		int offsetY = (int) (screenOffsetY / density);
		// Center the 200x33 splash image
		painter.drawImage(splashImage, (width - 200) / 2 - offsetX - drawOriginX, (height - 33) / 2 - offsetY - drawOriginY);
		painter.endDraw();
		splashImage.dispose();
		splashImage = null;
		sleepMillis(250L);
	}

	/**
	 * Only states 0, 1, 2 and 102 accept a selection, and others ignore it.
	 */
	private void setSelection(int value)
	{
		switch (boardState)
		{
		case 0:
			this.titleMenuIndex = value;
			break;
		case 1:
			cursorX = value;
			break;
		case 2:
			lastCursorX = value;
			break;
		case 102:
			pauseMenuIndex = value;
			break;
		default:
			break;
		}
	}

	private int getScrollStep(int key)
	{
		return 1;
	}

	private void onIdle()
	{
	}

	private int getScrollOffset()
	{
		return 0;
	}

	private void onKeyRepeat(int key)
	{
	}

	private int getNoneIndex(int idx)
	{
		return -1;
	}
}
