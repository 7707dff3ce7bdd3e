/*
 * Runs a tile-pair matching game in an Android SurfaceView. surfaceCreated starts a thread that
 * executes run(), which loads data and images and then loops: it counts down seven timers, turns
 * one queued key per pass into an action, and redraws when handlers ask for it. UI callbacks only
 * set key bits (pressKey, releaseKey) or press on-screen buttons. sceneIndex picks the screen, and
 * both the key handlers and redrawScreen switch on it. The board is board[row][col] with an empty
 * border, and a seeded layout is kept only if the solver clears it. Drawing shares one Painter
 * under Locks.lock, and data persists in the SaveStorage records "0" and "config".
 */
package jp.ralrerel.shisen;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Static, so it holds the context of the most recently constructed view; the constructor
     * writes it through this.
     */
    static Context appContext = null;

    /**
     * Static and replaced on every createSurface call, which also points boardBuffer at the same
     * object, so both names draw to one target.
     */
    public static Painter painter = null;
    /**
     * Last rectangle passed to drawBox; drawYesNoButtons reads boxWidth right after drawBox sets
     * it, to size its two buttons.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxH;
    /**
     * Cleared at the end of every drawListItems call; updateSelection reads it to decide whether
     * to arm the page-arrow labels.
     */
    private boolean adShown;
    /**
     * Playable rows and columns set by configureLayout. Cells 1..boardRows and 1..boardCols hold
     * tiles, while row 0, column 0 and the cells past the last ones stay empty and let paths run
     * around the outside.
     */
    private int boardRows;
    private int boardCols;
    /**
     * Pixel position of the top-left playable cell (column 1, row 1); tileX, tileY and
     * selectCellAt all measure from here.
     */
    private int boardLeft;
    private int boardTop;
    /**
     * Full extent including the border, used by the copy and clear loops; canConnect's outward
     * walks stop before gridRows and gridCols.
     */
    private int gridRows;
    private int gridCols;
    /**
     * Size of one tile picture in the sheet, cut out with drawRegion; cellWidth and cellHeight are
     * the spacing on screen, at most one pixel larger so that tiles leave a gap.
     */
    private int tileWidth;
    private int tileHeight;
    private int cellWidth;
    private int cellHeight;
    /**
     * Cursor cell as column and row; isSolvable and removeSelectedPair also use it as the first
     * cell of the pair being removed.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Cell of the first tile picked, valid while tileSelected is set; it is the second cell of a
     * removed pair.
     */
    private int selectedCol;
    private int selectedRow;
    /**
     * java.util.Random used only to draw fresh seeds and for randomBelow; board layouts come from
     * nextRandom instead.
     */
    Random random;
    /**
     * Seed of the current layout, kept so the same layout can be dealt again (state 105) and saved
     * with the game.
     */
    private int randomSeed;
    /**
     * Wall-clock reference that onTick advances on each play-clock tick; setting it to now before
     * play resumes keeps menu time out of the clock.
     */
    private long startTime;
    private String[] menuItems;
    /**
     * Number of nextRandom draws since setRandomSeed; newGame copies it into layoutDrawCount
     * before each layout attempt.
     */
    private int randomDrawCount;
    private long randomState;
    /**
     * Title menu row 0 to 4, in titleMenuLabels order.
     */
    private int titleCursor;
    private int rankCursorX;
    private int rankCursorY;
    /**
     * Stage select position: cursorX is the row within a page (0..4) and cursorY is the page, so
     * cursorPos = cursorX + cursorY * 5.
     */
    private int cursorX;
    private int cursorY;
    private int optionCursor;
    /**
     * Linear stage index 0..14, shared by stage select, the ranking view and the saved game.
     */
    private int cursorPos;
    /**
     * cursorPos at the last stage clear; drawRanking highlights the new rank only on that stage.
     */
    private int clearedStagePos;
    /**
     * Current answer of the yes/no prompts. True selects the first (yes) choice, which
     * addChoiceButton and addYesNoButton frame in yellow.
     */
    private boolean yesChosen;
    private int helpPage;
    /**
     * Direction key that timer 0 repeats while it stays held, and the number of ticks it has been
     * held.
     */
    private int repeatKey;
    private int repeatTicks;
    /**
     * Result of the comment post shown by state 10: 1 registered, -1 failed, 0 declined.
     */
    private int commentPostResult;
    /**
     * The question state 17 is asking: 0 net ranking, 1 leaving a comment, 2 overwriting the saved
     * game.
     */
    private int confirmQuestion;
    /**
     * Tiles dealt in the current layout; handleMenuKey compares tilesLeft with it to skip the
     * restart prompt early in a game.
     */
    private int totalTiles;
    /**
     * Draw count recorded for the current layout; newGame replays it for a same-layout restart.
     */
    private int layoutDrawCount;
    /**
     * Tiles placed so far by pickTileLimited in the current fillDefaultBoard run; it picks that
     * function's per-kind cap.
     */
    private int placedTiles;
    /**
     * Bounding box of the occupied cells from computeBounds; cursor movement in handlePlayKey
     * wraps inside it.
     */
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private boolean benchmarkMode;
    /**
     * One-frame flag: drawBoard draws the connecting path and then clears it.
     */
    private boolean showPath;
    private boolean playing;
    /**
     * When set, drawBoard repaints only the clock strip; onTick sets it each time the shown second
     * changes.
     */
    private boolean clockOnlyRedraw;
    private boolean tileSelected;
    /**
     * A connected pair waiting for removal; timer 2 (700 ms), the next key, or the next board tap
     * removes it.
     */
    private boolean matchPending;
    /**
     * Set once the hint is used or a numbered board is played; while either is set, the clear time
     * is not recorded.
     */
    private boolean hintUsed;
    private boolean numberedBoard;
    /**
     * Makes newGame replay the stored draw count so that the same layout is dealt again.
     */
    private boolean sameLayoutRestart;
    private boolean showHint;
    /**
     * Segment count of the last path found by canConnect: 0 adjacent, 1 straight, 2 one turn, 3
     * two turns. drawBoard draws that many segments.
     */
    private int pathLength;
    /**
     * Index into hintPairs: the solver step the player has reached, advanced by each removed pair.
     */
    private int hintStep;
    MelodyPlayer melodyPlayer;
    private int netTop2;
    private int netTop3;
    private int netResult;
    /**
     * Music volume 0 to 5, applied as 20 per step in setSoundState; effectLevel is the
     * sound-effect level 0 to 5, applied as 15 per step in playSound.
     */
    private int volume;
    private int effectLevel;
    /**
     * Set by handlers during onStateChanged to ask for a redraw at its end; cleared before each
     * dispatch.
     */
    private boolean actionPending;
    /**
     * Counts down once per timer-0 tick; while it is above zero, handleScreenKey ignores keys.
     */
    private int busyCount;
    /**
     * Timer-0 tick count; every fifth tick toggles blinkOn and redraws the blinking screens.
     */
    private int titleFrames;
    /**
     * Stage index 0..14 that picks the layout and rules; it is also the row of bestScores,
     * registeredScores, rankingIds and problemNumbers.
     */
    private int stageType;
    private int stageCount;
    private int menuCursor;
    /**
     * Set by createSurface and cleared by changeOrientation. The game thread polls it while
     * surface callbacks on the UI thread may set it.
     */
    private volatile boolean painterReady;
    private Painter boardBuffer;
    /**
     * Full-surface sprite the painter draws into; runMainLoop copies it into savedScreen and
     * copies it back to restore the screen.
     */
    private Sprite canvasTarget;
    private Shisen game;
    /**
     * Device-pixel offset that centres the scaled logical screen on the surface; onTouchEvent
     * subtracts it.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    /**
     * Sizes of the control bands around the board in logical pixels, set by createSurface;
     * setupScreen positions the buttons and band images from them.
     */
    private int adTopHeight;
    private int adBottomHeight;
    private int adLeftWidth;
    private int dragY;
    /**
     * Set when the player agrees to leave a comment; the next key release then opens the comment
     * input.
     */
    private boolean commentRequested;
    private String rankingComment;
    /**
     * Score of the last clear: 100000 minus playTime.
     */
    private int clearScore;
    private int tilesLeft;
    /**
     * Play time in hundredths of a second, saved with the game and turned into the score on a
     * clear.
     */
    private int playTime;
    /**
     * Toggled every fifth timer-0 tick to blink text on the title and ranking screens.
     */
    private boolean blinkOn;
    private boolean newRecord;
    /**
     * Whether the stage's best beats the last registered score; decided each time state 5 is
     * drawn.
     */
    private boolean canRegister;
    private byte playMode;
    /**
     * Rank of the last clear in the local top ten (1-based, 0 when not placed); -99 marks a
     * ranking view opened from the ranking list.
     */
    private int newRank;
    private int savedSub;
    private int rankCount;
    /**
     * Format bytes read from the head of record "0"; initGameData resets parts of the record when
     * they differ from what saveState writes.
     */
    private byte dataVersion;
    private byte scoreVersion;
    private byte orientVersion;
    private byte optionVersion;
    /**
     * A saved game exists that the title's second row can continue.
     */
    private boolean canResume;
    private boolean optionFlag;
    /**
     * Background picture index 0..3 into baseImages.
     */
    private int backgroundDesign;
    /**
     * Net ranking results parsed by postNetRanking for the state 7 display.
     */
    private int netRank;
    private int netRecentRank;
    private boolean netRankIsLower;
    private int netPlayerCount;
    private int netTop1;
    Sprite titleImage;
    /**
     * Request for run(): a non-zero messageType makes it call setMessage(messageType, messageText)
     * on its next pass and then clear the type.
     */
    int messageType;
    String messageText;
    /**
     * Trackball timing: lastGestureTime is the last move event, and lastTrackballFlickTime is the
     * last move turned into a key.
     */
    private long lastTrackballFlickTime;
    private long lastGestureTime;
    /**
     * Bit n is set while mapped key action n is held; the UI thread writes it and the game thread
     * reads it.
     */
    private volatile int heldKeyBits;
    /**
     * Passes of run() left during which pressed keys are dropped and held keys do not repeat.
     */
    private int inputCooldown;
    /**
     * sceneIndex seen on the previous pass; a change requests a full refresh.
     */
    private int lastSceneIndex;
    /**
     * Day number (days since the epoch) of the last launch; extraLaunchCount is the counter
     * drawNotice turns into a notice index.
     */
    private int lastLaunchDay;
    private int extraLaunchCount;
    /**
     * Set when the player uses keys; with it, ifTouchMode drops the touch spacing from lists and
     * buttons.
     */
    private boolean keyOperationMode;
    /**
     * The device reports a 12-key keyboard; this also forces the clock slot on in updateClock and
     * drawStatusBar.
     */
    private boolean has12Key;
    private boolean leftHanded;
    /**
     * BACK was pressed on a title screen; run() then shows the exit prompt, and onKeyDown passes
     * no keys on while it is set.
     */
    private boolean exitPromptRequested;
    private boolean compactLayout;
    private boolean keyBack;
    private boolean hasDpad;
    private int adRightWidth;
    /**
     * Board position in the logical screen: the width of the left panel (landscape) or the height
     * of the top band (portrait), set by createSurface.
     */
    private int drawOriginX;
    private int drawOriginY;
    /**
     * Surface size in device pixels and the logical-to-device scale.
     */
    private float screenWidth;
    private float screenHeight;
    private float density;
    /**
     * Layout flags from onScreenChanged: portraitLayout for any orientation code other than 1, and
     * three portrait variants chosen by flagBits 0x200, 0x100 and 0x80.
     */
    private boolean portraitLayout;
    private boolean keyPadLayout;
    private boolean touchTopLayout;
    private boolean keyTopLayout;
    /**
     * Whether the on-screen direction pad is in use; layoutPad sets it, and redrawAllButtons then
     * erases just the pad area when hiding.
     */
    private boolean padShown;
    private boolean hasHint;
    private boolean stageSelectOpen;
    private boolean confirmOpen;
    /**
     * Time at which the centred mode message ends, 0 when none is shown.
     */
    private long messageEndTime;
    private boolean busy;
    private boolean hasMenuKey;
    /**
     * Chooses the alternative button arrangements in setupScreen.
     */
    private boolean longPress;
    private boolean controlsVisible;
    private boolean yControlsVisible;
    private boolean miniVisible;
    private boolean scrolling;
    /**
     * Rectangle of the on-screen pad area, erased by redrawAllButtons.
     */
    private int padX;
    private int padY;
    private int padWidth;
    private int padHeight;
    Sprite menuArrowImage;
    /**
     * Set while waitForKey waits, and by onTouchDown for a pointer-0 press inside the board area;
     * passed to handleSpecialRelease and handleSpecialDrag as inside.
     */
    private boolean dirtyBoard;
    /**
     * Last key code passed to pressKey, used to drop the repeats Android sends while a key is
     * held.
     */
    private int lastKeyCode;
    /**
     * Whether digit buttons 21..30 are shown by switchDisplay; onKeyDown/onKeyUp for BACK and
     * onTouchDown also write it.
     */
    private boolean digitsEnabled;
    private boolean andMenuKeyDown;
    private boolean andVolUpFlag;
    private boolean andVolDownFlag;
    /**
     * Last trackball move and whether the trackball is pressed.
     */
    private float trackballX;
    private float trackballY;
    private boolean trackballOnPush;
    /**
     * Asks run() to redraw the current screen on its next pass.
     */
    private boolean redrawNeeded;
    /**
     * Set by enterConfigScreen so that run() redraws on its next pass.
     */
    private boolean configMode;
    /**
     * Last pointer-0 position, used with lastLeftTouch by updateFlickVelocity.
     */
    private int downX;
    private int downY;
    /**
     * Horizontal flick speed from updateFlickVelocity: pixels moved times the milliseconds left in
     * a 100 ms window.
     */
    private int flickVelX;
    /**
     * Keys 7..12 whose labels changed and still need drawing by flushDirtyLow or flushDirtyHigh.
     */
    private boolean dirtyKey7;
    private boolean dirtyKey8;
    private boolean dirtyKey9;
    private boolean dirtyKey10;
    private boolean dirtyKey11;
    private boolean dirtyKey12;
    /**
     * A soft-key or menu-key redraw was refused on another thread while the canvas was locked;
     * run() performs it later.
     */
    private boolean drawDeferred;
    private boolean resetPending;
    private boolean leftSoftKeyDirty;
    private boolean rightSoftKeyDirty;
    /**
     * Drawing conditions read by drawButton when it erases hidden buttons: button 4 only with
     * button4Enabled, digits only while growing, 13 and 14 only with confirm or cancel, and 7..12
     * only while drawingLocked.
     */
    private boolean button4Enabled;
    private boolean growing;
    private boolean cancelEnabled;
    private boolean confirmEnabled;
    private boolean ready;
    /**
     * Set by flushDirtyLow and flushDirtyHigh around their redraws, so that hidden menu keys 7..12
     * get erased.
     */
    private boolean drawingLocked;
    private boolean layoutPending;
    private boolean inputInProgress;
    private boolean timerFiring;
    private boolean touchRestartPending;
    private boolean swapBackMenu;
    private boolean redrawHint;
    private boolean buttonsShown;
    private boolean wasTouching;
    private boolean redrawMessage;
    private boolean redrawBanner;
    private boolean redrawInput;
    private boolean redrawAll;
    Sprite rightArrowImage;
    private Sprite andYLabel2Image;
    private Sprite andYEnterImage;
    private Sprite andMGamesImage;
    private Sprite andYMiniImage;
    private int hoverIndex;
    private int dragIndex;
    private int menuLeft;
    private boolean autoPlaying;
    private boolean nearLeft;
    private Sprite splashImage;
    private int flickVelY;
    private int selectionCount;
    private int menuTop;
    private int menuWidth;
    private int menuRowHeight;
    private boolean nearRight;
    private boolean nearBottom;
    private long lastLeftTouch;
    private boolean timerRunning;
    private boolean timerPaused;
    private boolean timerExpired;
    private long lastRightTouch;
    private long lastBottomTouch;
    private long lastBoardTouch;
    private long timerLimit;
    private Sprite andBaseImage;
    private Sprite andUpImage;
    private Sprite andDownImage;
    private Sprite andLeftImage;
    private Sprite andRightImage;
    private Sprite andLabel2Image;
    private Sprite andLabel3Image;
    private Sprite andLabel4Image;
    private Sprite andEnterImage;
    private Sprite andYBase1Image;
    private Sprite andYBase2Image;
    private Sprite andYUpImage;
    private Sprite andYDownImage;
    private Sprite andYLeftImage;
    private Sprite andYRightImage;
    private boolean noticeDone;
    private int linkX;
    private int returnState;
    private String savedLeftSoftKeyText;
    private String savedRightSoftKeyText;
    private Sprite savedScreen;
    /**
     * This is volatile for the same cross-thread reason as painterReady; a loop polling it sees a
     * stop request without synchronization.
     */
    private volatile boolean calibrationRequested;
    private boolean initDone;
    private int configStep;
    private int linkHeight;
    private int lastHint;
    private int choiceTop;
    private int choiceResult;
    private boolean soundLoaded;
    private boolean musicPlaying;
    private SoundPool soundPool;
    EditText nameInput;
    private String pendingMessage;
    private int infoColor;
    private boolean hasPendingMessage;
    boolean clearRequested;
    private int dialogCount;
    private int touchAreaScene;
    private int arrowStateSaved;
    private int slotSelected;
    private int slotScroll;
    private boolean arrowPending;
    private int swapKeyScreen;
    private boolean pendingActive;
    private boolean pendingActivity2;
    private long labelSwapTime;
    private long andInterTimePrev;
    private boolean altTitle;
    private long hintTime;
    private boolean hintReady;
    private boolean hintActive;
    private boolean noticeShown;
    private boolean touchCanceled;
    Sprite tilesImage;
    private boolean menuKeyPressed;
    private int linkIndex;
    private int hitCol;
    private int hitRow;
    private int lastUpdateDate;
    private int latestVersion;
    private boolean adLoaded;
    Sprite smallTilesImage;
    Sprite putTilesImage;
    Sprite smallPutTilesImage;
    Sprite bannerSprite;
    Sprite newClearImage;
    public int andConfigOrient;
    public int configOrientToSave;
    public int flagBits;
    public int noScreenSleep;
    public int launchCount;
    private boolean surfaceReady;
    private String headerText = "　　";
    private String footerText = "　　";
    private int[] tileCounts = new int[34];
    private int[][] board;
    private int[][] boardBackup;
    private int[] hintCols;
    private int[] hintRows;
    private int[] problemNumbers;
    private int[][] pathCols = new int[3][2];
    private int[][] pathRows = new int[3][2];
    private int[] hintPairs;
    // Row bitmasks of the shaped layouts
    private int[] heartRows;
    private int[] mysteryShapeRows;
    private int[] emojiRows;
    private int[] latticeRows;
    private final String[] mainMenuLabels;
    private final String[] labelOffText;
    private int sceneIndex;
    /**
     * This has one row per stage type, 25 in all, matching registeredScores, rankingIds and
     * problemNumbers. Column 0 is the value a new result is compared against in showStageClear.
     */
    private int[][] bestScores;
    private int[] registeredScores;
    private int[] rankingIds;
    Sprite[] baseImages;
    /**
     * This holds the identity values 0 to 14, so a page slot maps straight to the same index in
     * stageNames and stageDescriptions, and any index above 14 fails.
     */
    final int[] stageOrder;
    final String[] difficultyNames;
    final String[] stageGroupNames;
    final String[][] stageNames;
    final String[] stageDescriptions;
    private final String[] titleMenuLabels;
    private int sdkVersion = Build.VERSION.SDK_INT;
    private Thread gameThread;
    private boolean[] timerActive;
    private boolean[] timerRepeats;
    private int[] timerDuration;
    private int[] timerValue;
    private int lastTrackballDir;
    private boolean[] keyPressedFlags;
    private boolean[] keyReleased;
    private long[] keyDeadlines;
    private int[] touchOffsetX;
    private int[] touchOffsetY;
    private StringBuffer leftSoftKeyText;
    private StringBuffer rightSoftKeyText;
    private int lastMinute;
    private boolean[] inputFlags;
    private boolean[] moveMarked;
    private boolean[] touchDragged;
    private boolean[] pointerDown;
    private int[] pressedAction;
    private int[] touchX;
    private int[] touchY;
    private int[] touchStartX;
    private int[] touchStartY;
    private int[] arrowHeight;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] effectLife;
    private int[] effectKind;
    private int[] effectColor;
    private int[] effectSize;
    private int[] keyRepeat;
    private boolean[] buttonVisible;
    private boolean[] keyPressed;
    private StringBuffer[] cellLabels;
    private boolean[] menuItemEnabled;
    private int[] dialogX;
    private int[] dialogY;
    private int[] touchWidth;
    private int[] touchHeight;
    private int[] touchIds;
    private int[] buttonTextHeight;
    private String[] dialogLabel;
    private String[] buttonSubLabel;
    private int[] menuActions;
    private int[] calibrationOffsetX;
    private int[] calibrationOffsetY;
    final int[][] calibrationTargets;
    private int[] soundIds;
    private long[] soundLastPlayed;
    private String[] noticeEntries;
    private SurfaceHolder surfaceHolder;
    private TouchTracker multiTouch;
    private boolean overlayOpen;
    private boolean bandsBlack;     // drawFrame painted the bands black; setupScreen draws their images again
    private boolean inputLocked;
    private boolean settingsOverlay;
    private boolean extendedMenu;
    private int menuCount;
    private int menuScreen;
    private int menuItemCount;

    public GameView(Context context)
    {
        super(context);
        this.board = new int[16][19];
        this.boardBackup = new int[16][19];
        this.hintCols = new int[2];
        this.hintRows = new int[2];
        this.problemNumbers = new int[25];
        this.hintPairs = new int[80];
        this.heartRows = new int[] { 31868, 65278, 130815, 131071, 131071, 131071, 65534, 32764, 16376, 1984, 256 };
        this.mysteryShapeRows = new int[] { 0, 131071, 131071, 15, 15, 131071, 131071, 131008, 131071, 131071, 124927 };
        this.emojiRows = new int[] { 30780, 64638, 130815, 118503, 0, 131071, 131071, 127007, 127007, 131071, 131071 };
        this.latticeRows = new int[] { 87381, 43690, 98301, 65534, 98301, 48890, 98301, 65534, 98301, 43690, 87381 };
        this.mainMenuLabels = new String[] { "\u5225\u306e\u914d\u7f6e\u3067\u6700\u521d\u304b\u3089(1)",
                "\u540c\u3058\u306e\u914d\u7f6e\u3067\u6700\u521d\u304b\u3089(4)",
                "\u53d6\u5f97\u53ef\u80fd\u7b87\u6240(2)", "\u554f\u984c\u756a\u53f7\u6307\u5b9a(3)",
                "\u56db\u5ddd\u7701\u30d9\u30f3\u30c1(5)", "\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)",
                "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb", "\u4fdd\u5b58\u3057\u3066\u7d42\u4e86" };
        this.labelOffText = new String[] { "\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)",
                "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb", "\u4fdd\u5b58\u3057\u3066\u7d42\u4e86" };
        this.sceneIndex = -10341;
        this.bestScores = new int[25][10];
        this.registeredScores = new int[25];
        this.rankingIds = new int[25];
        this.baseImages = new Sprite[4];
        this.stageOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
        this.difficultyNames = new String[] { "\u901a\u5e38\u724c\u30e2\u30fc\u30c9", "\u30d5\u30eb\u724c\u30e2\u30fc\u30c9",
                "\u91cd\u529b\u4ed8\u304d\u30e2\u30fc\u30c9" };
        this.stageGroupNames = new String[] { "\u901a\u5e38\u724c", "\u30d5\u30eb\u724c", "\u91cd\u529b\u4ed8\u304d" };
        this.stageNames = new String[][] { { "\u30ce\u30fc\u30de\u30eb" }, { "\u30d3\u30c3\u30b0" }, { "\u30cf\u30fc\u30c8" },
                { "\u4e00\u89d2\u56db\u5ddd\u7701" }, { "\u4e00\u89d2\u56db\u5ddd\u7701\u6539" },
                { "\u30ce\u30fc\u30de\u30eb" }, { "\u30cf\u30fc\u30c8" }, { "\u8b0e\u306e\u5f62" }, { "\u7d75\u6587\u5b57" },
                { "\u683c\u5b50" }, { "\u30ce\u30fc\u30de\u30eb" }, { "\u30d3\u30c3\u30b0" },
                { "\u3055\u3081\u304c\u3081\u5f0f" }, { "\u30d5\u30eb\u724c" }, { "\u4e00\u89d2\u53d6\u308a" } };
        this.stageDescriptions = new String[] { "\u901a\u5e38\u724c\u3067\u306e\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u5c11\u3057\u5927\u304d\u3081\u306e\u914d\u7f6e\u306e\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u30cf\u30fc\u30c8\u914d\u7f6e\u306e\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u4e00\u89d2\u53d6\u308a\u30eb\u30fc\u30eb\u306e\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u4e00\u89d2\u56db\u5ddd\u7701\u306e\u5225\u914d\u7f6e\u7248\u3067\u3059\u3002",
                "\u30d5\u30eb\u724c\uff08\u6a19\u6e96\u914d\u7f6e\uff09\u3067\u306e\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u30cf\u30fc\u30c8\u914d\u7f6e\u3067\u306e\u30d5\u30eb\u724c\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u8b0e\u306e\u5f62\u914d\u7f6e\u3067\u306e\u30d5\u30eb\u724c\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u7d75\u6587\u5b57\u914d\u7f6e\u3067\u306e\u30d5\u30eb\u724c\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u683c\u5b50\u914d\u7f6e\u3067\u306e\u30d5\u30eb\u724c\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u7a7a\u3044\u305f\u5834\u6240\u304c\u4e0b\u306b\u8a70\u307e\u308b\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u30d3\u30c3\u30b0\u914d\u7f6e\u3067\u306e\u91cd\u529b\u4ed8\u304d\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u7a7a\u3044\u305f\u5217\u3082\u5de6\u306b\u8a70\u307e\u308b\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u30d5\u30eb\u724c\u3067\u306e\u91cd\u529b\u4ed8\u304d\u56db\u5ddd\u7701\u3067\u3059\u3002",
                "\u4e00\u89d2\u53d6\u308a\u3067\u306e\u91cd\u529b\u4ed8\u304d\u56db\u5ddd\u7701\u3067\u3059\u3002" };
        this.titleMenuLabels = new String[] { "\u30b2\u30fc\u30e0\u958b\u59cb", "\u7d9a\u304d\u304b\u3089", "\u6210\u7e3e\u8868\u793a",
                "\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3" };
        this.gameThread = null;
        this.timerActive = new boolean[7];
        this.timerRepeats = new boolean[7];
        this.timerDuration = new int[7];
        this.timerValue = new int[7];
        this.lastTrackballDir = 0;
        this.keyPressedFlags = new boolean[28];
        this.keyReleased = new boolean[28];
        this.keyDeadlines = new long[28];
        this.touchOffsetX = new int[3];
        this.touchOffsetY = new int[3];
        this.leftSoftKeyText = new StringBuffer("");
        this.rightSoftKeyText = new StringBuffer("");
        this.lastMinute = 0;
        this.inputFlags = new boolean[4];
        this.moveMarked = new boolean[4];
        this.touchDragged = new boolean[4];
        this.pointerDown = new boolean[4];
        this.pressedAction = new int[4];
        this.touchX = new int[4];
        this.touchY = new int[4];
        this.touchStartX = new int[4];
        this.touchStartY = new int[4];
        this.arrowHeight = new int[4];
        this.buttonX = new int[31];
        this.buttonY = new int[31];
        this.buttonWidth = new int[31];
        this.buttonHeight = new int[31];
        this.effectLife = new int[31];
        this.effectKind = new int[31];
        this.effectColor = new int[31];
        this.effectSize = new int[31];
        this.keyRepeat = new int[31];
        this.buttonVisible = new boolean[31];
        this.keyPressed = new boolean[31];
        this.cellLabels = new StringBuffer[31];
        this.menuItemEnabled = new boolean[16];
        this.dialogX = new int[16];
        this.dialogY = new int[16];
        this.touchWidth = new int[16];
        this.touchHeight = new int[16];
        this.touchIds = new int[16];
        this.buttonTextHeight = new int[16];
        this.dialogLabel = new String[16];
        this.buttonSubLabel = new String[16];
        this.menuActions = new int[6];
        this.calibrationOffsetX = new int[9];
        this.calibrationOffsetY = new int[9];
        this.calibrationTargets = new int[][] { { 40, 40 }, { 120, 40 }, { 200, 40 }, { 40, 120 }, { 120, 120 }, { 200, 120 },
                { 40, 200 }, { 120, 200 }, { 200, 200 } };
        this.soundIds = new int[12];
        this.soundLastPlayed = new long[12];
        this.noticeEntries = new String[20];
        java.util.Arrays.fill(this.noticeEntries, "");
        this.appContext = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        setFocusableInTouchMode(true);
        setFocusable(true);
        if (this.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
            this.multiTouch = new TouchTracker();
        }
    }

    /**
     * The valid range is 0 to 14, the bounds of stageOrder.
     */
    private int getStageAt(int slot)
    {
        return this.stageOrder[slot];
    }

    private void startNewGame()
    {
        if (this.canResume) {
            this.canResume = false;
            saveState();
        }
        this.clockOnlyRedraw = false;
        this.playing = true;
        this.showPath = false;
        this.matchPending = false;
        this.tileSelected = false;
        this.hintUsed = false;
        this.benchmarkMode = false;
        this.numberedBoard = false;
        this.menuCursor = 0;
        this.startTime = System.currentTimeMillis();
        stopTimer(1);
        startTimer(1);
    }

    private void resetBoard()
    {
        loadState();
        // A continued game keeps its hint-used and numbered-board flags (its time is still not
        // recorded); startNewGame clears them for new games.
        boolean hinted = this.hintUsed;
        boolean numbered = this.numberedBoard;
        configureLayout();
        computeBounds();
        startNewGame();
        this.hintUsed = hinted;
        this.numberedBoard = numbered;
        this.sceneIndex = 101;
        updateMenuButtons();
    }

    /**
     * Each page shows five entries, and entry i of page p is enabled when p*5+i is below
     * stageCount. For example, with stageCount 12, page 2 enables entries 0 and 1 (stages 10 and
     * 11) and disables entries 2 to 4.
     */
    private boolean[] getRowEnabled(int page)
    {
        boolean[] enabled = new boolean[5];
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = (page * 5 + i < this.stageCount);
        }
        return enabled;
    }

    private void computeBounds()
    {
        this.minCol = 255;
        this.minRow = 255;
        this.maxCol = 0;
        this.maxRow = 0;
        for (int i = 1; i <= this.boardRows; i++) {
            for (int j = 1; j <= this.boardCols; j++) {
                // 1048576 marks an empty cell
                if (this.board[i][j] != 1048576) {
                    this.minCol = (this.minCol < j ? this.minCol : j);
                    this.maxCol = (this.maxCol > j ? this.maxCol : j);
                    this.minRow = (this.minRow < i ? this.minRow : i);
                    this.maxRow = (this.maxRow > i ? this.maxRow : i);
                }
            }
        }
    }

    /**
     * The five names for page p are looked up in stageNames through stageOrder. Slots beyond the
     * page's stage count get an empty string, so the array always has length 5.
     */
    private String[] getPageStageNames(int page)
    {
        String[] names = new String[5];
        // Here p*5+i must stay below 15, the length of stageOrder.
        for (int i = 0; i < 5; i++) {
            if (i < countStagesInPage(page)) {
                names[i] = stageNames[stageOrder[(page * 5 + i)]][0];
            } else {
                names[i] = "";
            }
        }
        return names;
    }

    private int countStagesInPage(int page)
    {
        // Pages before the last one hold 5 entries, and the last holds (stageCount-1)%5+1. For
        // example, stageCount 12 gives 5, 5 and then 2 on page 2, while stageCount 10 gives 5 on
        // page 1. With stageCount 0, Java's truncating division gives 0 for page 0.
        return page < (this.stageCount - 1) / 5 ? 5 : (this.stageCount - 1) % 5 + 1;
    }

    private void showStageClear()
    {
        updateInfoText(1, "");
        updateInfoText(2, "");
        redrawSoftKeys();
        this.tileSelected = false;
        this.boardBuffer.beginDraw();
        drawBoard();
        this.boardBuffer.drawRegion(this.bannerSprite, 35, 110,
                0, 28, 168, 25);
        this.boardBuffer.endDraw();
        try
        {
            Thread.sleep(2000L);
        }
        catch (Exception e) {}
        // This is a countdown from 100000. For example, an playTime of 30000 gives an
        // clearScore of 70000.
        this.clearScore = (100000 - this.playTime);
        updateInfoText(1, "");
        updateInfoText(2, "次へ");
        redrawSoftKeys();
        this.sceneIndex = 107;
        updateMenuButtons();
        this.newRecord = false;
        // Results are recorded only when neither hintUsed nor numberedBoard is set.
        if ((!this.hintUsed) && (!this.numberedBoard))
        {
            if (this.clearScore > this.bestScores[this.stageType][0]) {
                this.newRecord = true;
            }
            // stageType indexes bestScores here and must be 0 to 24.
            this.newRank = saveScore(this.clearScore, this.stageType);
            saveState();
            loadState();
        }
        stopTimer(1);
    }

    private void handleAction(int action)
    {
        switch (action)
        {
            case 7:
                if ((!this.hintUsed) && (!this.numberedBoard)) {
                    this.sceneIndex = 5;
                } else {
                    showInterstitialIfNeeded();
                    this.sceneIndex = 0;
                }
                this.cursorX = (this.cursorPos % 5);
                this.cursorY = (this.cursorPos / 5);
                this.rankCursorX = this.cursorX;
                this.rankCursorY = this.cursorY;
                this.canResume = false;
                this.titleCursor = 0;
                this.clearedStagePos = this.cursorPos;
                // The save runs after the cursor and canResume fields are updated, so it stores the
                // post-action values.
                saveState();
                this.hasDpad = false;
                break;
            default:
                this.actionPending = false;
                break;
        }
    }

    // Returns false and stores the first connectable pair in hintCols/hintRows; true when none is left.
    private boolean noMovesLeft()
    {
        for (int i = 1; i <= this.boardRows; i++) {
            for (int j = 1; j <= this.boardCols; j++) {
                for (int k = i; k <= this.boardRows; k++) {
                    for (int m = 1; m <= this.boardCols; m++) {
                        if ((k == i) && (m <= j)) {
                            continue;
                        }
                        if (this.board[k][m] == 1048576) {
                            continue;
                        }
                        // canConnect takes the column first and then the row for each cell, so
                        // hintCols holds columns and hintRows holds rows.
                        if (canConnect(j, i, m, k))
                        {
                            this.hintCols[0] = j;
                            this.hintRows[0] = i;
                            this.hintCols[1] = m;
                            this.hintRows[1] = k;
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // Board cells: 1048576 marks an empty cell, 2097152 a cell cleared in the current step.
    // The board has a one-cell border, so playable cells run from 1..boardRows and 1..boardCols.

	// Handles a menu action for the title, stage select, ranking select and option screens.
	private void handleScreenKey(int action) {
		if (busyCount > 0) {
			actionPending = false;
			return;
		}
		switch (sceneIndex) {
			case 0:
				// After at least two title frames, the first key only sets hasDpad and does
				// nothing else.
				if (titleFrames >= 2) {
					if (!hasDpad) {
						hasDpad = true;
						break;
					}
					switch (action) {
						case 1:
							switch (titleCursor) {
								case 0:
									sceneIndex = 1;
									break;
								case 1:
									clearScreen();
									resetBoard();
									break;
								case 2:
									sceneIndex = 2;
									break;
								case 3:
									sceneIndex = 15;
									helpPage = 1;
									break;
								case 4:
									sceneIndex = 16;
									break;
								default:
									break;
							}
							break;
						case 2:
							// the continue entry is skipped while there is no saved game
							do {
								titleCursor = titleCursor <= 0 ? titleMenuLabels.length - 1 : titleCursor - 1;
							} while (!canResume && titleCursor == 1);
							break;
						case 3:
							do {
								titleCursor = titleCursor >= titleMenuLabels.length - 1 ? 0 : titleCursor + 1;
							} while (!canResume && titleCursor == 1);
							break;
						case 6:
							openUrl("http://games.example/");
							break;
						case 7:
							showDeviceSettings();
							break;
						default:
							break;
					}
				}
				break;
			case 1:
				switch (action) {
					case 1:
						cursorPos = cursorX + cursorY * 5;
						stageType = getStageAt(cursorPos);
						newRank = 0;
						if (canResume) {
							sceneIndex = 17;
							confirmQuestion = 2;
							break;
						}
						clearScreen();
						// Each game gets a fresh Random and seed, and setRandomSeed takes that seed.
						random = new Random();
						randomSeed = random.nextInt();
						setRandomSeed(randomSeed);
						sameLayoutRestart = false;
						newGame();
						break;
					case 2:
						cursorX = cursorX <= 0 ? countStagesInPage(cursorY) - 1 : cursorX - 1;
						break;
					case 3:
						cursorX = cursorX < countStagesInPage(cursorY) - 1 ? cursorX + 1 : 0;
						break;
					case 4:
						cursorY = cursorY <= 0 ? (stageCount - 1) / 5 : cursorY - 1;
						cursorX = 0;
						break;
					case 5:
						cursorY = cursorY >= (stageCount - 1) / 5 ? 0 : cursorY + 1;
						cursorX = 0;
						break;
					case 7:
						sceneIndex = 0;
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (action) {
					case 1:
						cursorPos = rankCursorX + rankCursorY * 5;
						stageType = getStageAt(cursorPos);
						newRank = -99;
						sceneIndex = 5;
						break;
					case 2:
						rankCursorX = rankCursorX <= 0 ? countStagesInPage(rankCursorY) - 1 : rankCursorX - 1;
						break;
					case 3:
						rankCursorX = rankCursorX < countStagesInPage(rankCursorY) - 1 ? rankCursorX + 1 : 0;
						break;
					case 4:
						rankCursorY = rankCursorY <= 0 ? (stageCount - 1) / 5 : rankCursorY - 1;
						rankCursorX = 0;
						break;
					case 5:
						rankCursorY = rankCursorY >= (stageCount - 1) / 5 ? 0 : rankCursorY + 1;
						rankCursorX = 0;
						break;
					case 7:
						sceneIndex = 0;
						break;
					default:
						break;
				}
				break;
			case 16:
				switch (action) {
					case 1:
					case 7:
						saveState();
						sceneIndex = 0;
						break;
					case 2:
						// optionCursor wraps over 0..2; volume and effectLevel wrap over 0..5, and
						// backgroundDesign over 0..3.
						optionCursor = optionCursor > 0 ? optionCursor - 1 : 2;
						break;
					case 3:
						optionCursor = optionCursor < 2 ? optionCursor + 1 : 0;
						break;
					case 4:
					case 5:
						switch (optionCursor) {
							case 0:
								switch (action) {
									case 4:
										volume = volume <= 0 ? 5 : volume - 1;
										break;
									case 5:
										volume = volume < 5 ? volume + 1 : 0;
										break;
									default:
										break;
								}
								setSoundState(true);
								break;
							case 1:
								switch (action) {
									case 4:
										effectLevel = effectLevel > 0 ? effectLevel - 1 : 5;
										break;
									case 5:
										effectLevel = effectLevel < 5 ? effectLevel + 1 : 0;
										break;
									default:
										break;
								}
								break;
							case 2:
								switch (action) {
									case 4:
										backgroundDesign = backgroundDesign <= 0 ? 3 : backgroundDesign - 1;
										break;
									case 5:
										backgroundDesign = backgroundDesign < 3 ? backgroundDesign + 1 : 0;
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case 107:
				handleAction(action);
				break;
			default:
				handleKey(action);
				break;
		}
	}

	// Returns false and stores the pair in hintCols/hintRows when any two cells can be connected.
	private boolean noAnyPair() {
		for (int row = boardRows; row >= 1; row--) {
			for (int col = boardCols; col >= 1; col--) {
				for (int otherRow = row; otherRow <= boardRows; otherRow++) {
					int otherCol = 1;
					while (otherCol <= boardCols) {
						if (otherRow == row && otherCol <= col || board[otherRow][otherCol] == 1048576
								|| !canConnect(col, row, otherCol, otherRow)) {
							otherCol++;
							continue;
						}
						hintCols[0] = col;
						hintRows[0] = row;
						hintCols[1] = otherCol;
						hintRows[1] = otherRow;
						return false;
					}
				}
			}
		}
		return true;
	}

	private void changeOrientation(int newOrientation) {
		Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + this.andConfigOrient);
		Configuration configuration = getResources().getConfiguration();
		this.andConfigOrient = newOrientation;
		// painterReady is cleared first, so the wait below blocks until the surface reports ready
		// again.
		painterReady = false;
		sleepQuietly(250L);
		// ±1 requests landscape. When the configuration already agrees, only the layout is
		// rebuilt; otherwise the activity is asked to rotate.
		if ((this.andConfigOrient != 1 && this.andConfigOrient != -1 || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				&& (this.andConfigOrient == 1 || this.andConfigOrient == -1 || configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
			onScreenChanged(this.andConfigOrient, (int) screenWidth, (int) screenHeight);
			createSurface(getWidth(), getHeight());
		} else {
			this.andConfigOrient = newOrientation;
			switch (newOrientation) {
				case -1:
				case 1:
					game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				default:
					game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
			}
			onScreenChanged(this.andConfigOrient, (int) screenWidth, (int) screenHeight);
		}
		// There is no timeout; this returns only once painterReady is set true elsewhere.
		while (!painterReady) {
			sleepQuietly(50L);
		}
		actionPending = true;
		leftSoftKeyText = null;
		rightSoftKeyText = null;
		leftSoftKeyText = new StringBuffer("");
		rightSoftKeyText = new StringBuffer("");
		hoverIndex = 0;
		heldKeyBits = 0;
		inputFlags[0] = false;
		clearSelections();
		for (int i = 0; i < 31; i++) {
			keyRepeat[i] = 0;
			buttonVisible[i] = false;
			keyPressed[i] = false;
		}
		resetTouch();
	}

	// Returns false and stores the pair when two equal tiles sit side by side in a row.
	private boolean noHorizontalPair() {
		for (int row = 1; row <= boardRows; row++) {
			for (int col = 1; col <= boardCols; col++) {
				// col + 1 reaches boardCols + 1 only at the border column, so the index stays
				// inside the board.
				if (board[row][col] != 1048576 && board[row][col + 1] != 1048576 && board[row][col] == board[row][col + 1]
						&& canConnect(col, row, col + 1, row)) {
					hintCols[0] = col;
					hintCols[1] = col + 1;
					hintRows[0] = row;
					hintRows[1] = row;
					return false;
				}
			}
		}
		return true;
	}

	private void startTimer(int index) {
		timerActive[index] = true;
		timerValue[index] = timerDuration[index];
	}

	// Returns false and stores the pair when two equal tiles sit on top of each other.
	private boolean noVerticalPair() {
		for (int row = boardRows; row >= 1; row--) {
			for (int col = boardCols; col >= 1; col--) {
				// row + 1 reaches boardRows + 1 only at the border row, so the index stays inside
				// the board.
				if (board[row][col] != 1048576 && board[row + 1][col] != 1048576 && board[row][col] == board[row + 1][col]
						&& canConnect(col, row, col, row + 1)) {
					hintCols[0] = col;
					hintCols[1] = col;
					hintRows[0] = row;
					hintRows[1] = row + 1;
					return false;
				}
			}
		}
		return true;
	}

	private void stopTimer(int index) {
		timerActive[index] = false;
	}

	private boolean stepSolver() {
		hintPairs[hintStep] = findPair(4);
		return !isEmptyHint(hintPairs[hintStep]);
	}

	// Snaps touches near the screen edges onto the side buttons after recent edge taps.
	private int adjustTouchX(int x) {
		// Landscape only. Within 1200 ms of a tap on the board strip (x 24..215) nothing is
		// adjusted and no timestamp changes.
		if (!portraitLayout && !Shisen.noTouchAdjust) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - lastBoardTouch >= 1200L) {
				boolean nearEdge = nearLeft || nearRight;
				if (currentTimeMillis - lastLeftTouch < 600L) {
					if (nearEdge && x >= 0 && x < 20) {
						Log.i("MyTrace", "getNearTouchX x=" + x + " -> x=-8");
						x = -8;
					}
					nearLeft = -128 <= x && x < 0;
				} else {
					nearLeft = false;
				}
				lastLeftTouch = currentTimeMillis;
				if (currentTimeMillis - lastRightTouch < 600L) {
					if (nearEdge && 220 <= x && x < 240) {
						Log.i("MyTrace", "getNearTouchX x=" + x + " -> x=248");
						x = 248;
					}
					nearRight = 240 <= x && x < 288;
				} else {
					nearRight = false;
				}
				lastRightTouch = currentTimeMillis;
				if (24 <= x && x < 216) {
					lastBoardTouch = currentTimeMillis;
				}
			}
		}
		return x;
	}

	// Plays the hint solver on a copy of the board; restores the board when every tile could be removed.
	private boolean isSolvable() {
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				boardBackup[row][col] = board[row][col];
			}
		}
		hintStep = 0;
		while (stepSolver()) {
			hintStep++;
			cursorCol = hintCols[0];
			selectedCol = hintCols[1];
			cursorRow = hintRows[0];
			selectedRow = hintRows[1];
			board[cursorRow][cursorCol] = 2097152;
			board[selectedRow][selectedCol] = 2097152;
			tilesLeft -= 2;
			applyGravity();
		}
		if (tilesLeft == 0) {
			for (int row = 0; row < gridRows; row++) {
				for (int col = 0; col < gridCols; col++) {
					board[row][col] = boardBackup[row][col];
				}
			}
			hintStep = 0;
		}
		return tilesLeft == 0;
	}

	private int adjustTouchY(int y) {
		// Portrait counterpart of adjustTouchX for the bottom band, y 240..263.
		if (portraitLayout && !Shisen.noTouchAdjust) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - lastBoardTouch >= 1200L) {
				if (currentTimeMillis - lastBottomTouch < 600L) {
					if (nearBottom && 220 <= y && y < 240) {
						Log.i("MyTrace", "getNearTouchY y=" + y + " -> y=248");
						y = 248;
					}
					nearBottom = 240 <= y && y <= 263;
				} else {
					nearBottom = false;
				}
				lastBottomTouch = currentTimeMillis;
				if (24 <= y && y < 216) {
					lastBoardTouch = currentTimeMillis;
				}
			}
		}
		return y;
	}

	// Moves tiles into cleared cells for the sliding rules and turns cleared cells into empty ones.
	private void applyGravity() {
		if (10 <= stageType) {
			for (int col = 1; col <= boardCols; col++) {
				for (int row = 1; row <= boardRows; row++) {
					if (board[row][col] == 2097152) {
						shiftColumnDown(col, row);
					}
				}
			}
		}
		if (stageType == 12) {
			for (int col = boardCols; col >= 1; col--) {
				// The loop only advances while the cell is empty or cleared, so reaching row ==
				// boardRows means every playable cell in the column is vacant.
				for (int row = 1; row <= boardRows && (board[row][col] == 1048576 || board[row][col] == 2097152); row++) {
					if (row == boardRows) {
						removeColumn(col);
					}
				}
			}
		}
		for (int row = 1; row <= boardRows; row++) {
			for (int col = 1; col <= boardCols; col++) {
				if (board[row][col] == 2097152) {
					board[row][col] = 1048576;
				}
			}
		}
	}

	// Interpolates the horizontal touch correction between the three calibration points.
	private int calibrateX(int x) {
		return x < 40 ? x - touchOffsetX[0]
				: x < 120 ? x - (touchOffsetX[1] * (x - 40) + touchOffsetX[0] * (120 - x)) / 80
				: x < 200 ? x - (touchOffsetX[1] * (200 - x) + touchOffsetX[2] * (x - 120)) / 80 : x - touchOffsetX[2];
	}

	private void drawRanking() {
		drawBackground();
		drawLabel(stageGroupNames[cursorPos / 5] + " " + stageNames[stageOrder[cursorPos]][0], 12, sceneIndex == 5);
		boardBuffer.setColor(Color.rgb(255, 255, 255));
		drawText("1\u4f4d", 40, 38);
		drawTextRightAt(getBestTimeString(stageType, 0), 200, 38);
		drawText("2\u4f4d", 40, 54);
		drawTextRightAt(getBestTimeString(stageType, 1), 200, 54);
		drawText("3\u4f4d", 40, 70);
		drawTextRightAt(getBestTimeString(stageType, 2), 200, 70);
		drawText("4\u4f4d", 40, 86);
		drawTextRightAt(getBestTimeString(stageType, 3), 200, 86);
		drawText("5\u4f4d", 40, 102);
		drawTextRightAt(getBestTimeString(stageType, 4), 200, 102);
		switch (sceneIndex) {
			case 5:
				if (blinkOn) {
					if (canRegister) {
						drawCenteredShadow("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u53ef\u80fd", 142,
								Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
					} else {
						drawCenteredShadow("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u898b\u308c\u307e\u3059", 142,
								Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
					}
					int line = newRank - 1;
					if (1 <= newRank && newRank <= 5 && cursorPos == clearedStagePos) {
						drawOutlinedText(newRank + "\u4f4d", 40, line * 16 + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
						drawOutlinedTextRight(getBestTimeString(stageType, line), 200, line * 16 + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
						drawCenteredColored("\u30e9\u30f3\u30ad\u30f3\u30b0IN!", 128, Color.rgb(255, 255, 0));
					}
				}
				break;
			case 7:
				if (netResult == -1) {
					drawCenteredColored("\u30a8\u30e9\u30fc", 138, Color.rgb(255, 0, 0));
					drawWrappedTextColored("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u96fb\u6ce2\u30fb\u901a\u4fe1\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u304c\u5fc5\u8981\u306a\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n",
							(240 - 196) / 2, 160, Color.rgb(255, 255, 255), 196);
					break;
				}
				if (netResult == 1) {
					drawCenteredColored("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 118, Color.rgb(255, 255, 255));
					drawTextCentered(netRank + "\u4f4d" + (netRankIsLower ? "\u4ee5\u4e0b" : "") + "\u3067\u3059", 136);
					drawTextCentered("\u6700\u65b0100\u4eba\u4e2d" + netRecentRank + "\u4f4d", 220);
				} else {
					drawCenteredColored("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 132, Color.rgb(255, 255, 255));
				}
				drawText("1\u4f4d", 40, 152);
				drawTextRightAt(scoreToTimeStr(stageType, netTop1), 200, 152);
				drawText("2\u4f4d", 40, 168);
				drawTextRightAt(scoreToTimeStr(stageType, netTop2), 200, 168);
				drawText("3\u4f4d", 40, 184);
				drawTextRightAt(scoreToTimeStr(stageType, netTop3), 200, 184);
				drawTextCentered("\u767b\u9332\u8005\u6570 " + netPlayerCount + "\u4eba", 206);
				if (netResult == 1 && blinkOn && 1 <= netRank && netRank <= 3) {
					switch (netRank) {
						case 1:
							drawOutlinedText("1\u4f4d", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							drawOutlinedTextRight(scoreToTimeStr(stageType, netTop1), 200, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							break;
						case 2:
							drawOutlinedText("2\u4f4d", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							drawOutlinedTextRight(scoreToTimeStr(stageType, netTop2), 200, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							break;
						case 3:
							drawOutlinedText("3\u4f4d", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							drawOutlinedTextRight(scoreToTimeStr(stageType, netTop3), 200, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
	}

	// Interpolates the vertical touch correction between the three calibration points.
	private int calibrateY(int y) {
		return y < 40 ? y - touchOffsetY[0]
				: y < 120 ? y - (touchOffsetY[1] * (y - 40) + touchOffsetY[0] * (120 - y)) / 80
				: y < 200 ? y - (touchOffsetY[1] * (200 - y) + touchOffsetY[2] * (y - 120)) / 80 : y - touchOffsetY[2];
	}

	private void showConnecting() {
		showMessage("\u901a\u4fe1\u4e2d\u2026");
		boardBuffer.endDraw();
		boardBuffer.requestRefresh(1);
	}

	// Maps an Android key code to a game action, or -1 when the key is not used.
	private int mapKeyCode(int keyCode) {
		int action = 1;
		if (swapBackMenu) {
			// With swapBackMenu set, the back and menu keys trade places before any other
			// mapping, so every rule below sees the swapped code.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				keyCode = KeyEvent.KEYCODE_MENU;
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				keyCode = KeyEvent.KEYCODE_BACK;
			}
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				// No break here: the direction and game-pad keys fall through into default, so the
				// same inner switch maps them and they only additionally set keyOperationMode.
				keyOperationMode = true;
			default:
				{
					int custom = getInvalidIndex(keyCode);
					if (custom != -1) {
						action = custom;
					} else if (!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START) || keyCode != KeyEvent.KEYCODE_BACK) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_SOFT_LEFT:
							case KeyEvent.KEYCODE_A:
							case KeyEvent.KEYCODE_ENVELOPE:
							case KeyEvent.KEYCODE_MENU:
							case KeyEvent.KEYCODE_PICTSYMBOLS:
							case KeyEvent.KEYCODE_BUTTON_Y:
							case KeyEvent.KEYCODE_F1:
							case KeyEvent.KEYCODE_F3:
								action = 6;
								break;
							case KeyEvent.KEYCODE_SOFT_RIGHT:
							case KeyEvent.KEYCODE_BACK:
							case KeyEvent.KEYCODE_CAMERA:
							case KeyEvent.KEYCODE_S:
							case KeyEvent.KEYCODE_SWITCH_CHARSET:
							case KeyEvent.KEYCODE_BUTTON_X:
							case KeyEvent.KEYCODE_F2:
							case KeyEvent.KEYCODE_F4:
								action = 7;
								break;
							case KeyEvent.KEYCODE_0:
								action = 8;
								break;
							case KeyEvent.KEYCODE_1:
								action = 9;
								break;
							case KeyEvent.KEYCODE_2:
								action = 10;
								break;
							case KeyEvent.KEYCODE_3:
								action = 11;
								break;
							case KeyEvent.KEYCODE_4:
								action = 12;
								break;
							case KeyEvent.KEYCODE_5:
								action = 13;
								break;
							case KeyEvent.KEYCODE_6:
								action = 14;
								break;
							case KeyEvent.KEYCODE_7:
								action = 15;
								break;
							case KeyEvent.KEYCODE_8:
								action = 16;
								break;
							case KeyEvent.KEYCODE_9:
								action = 17;
								break;
							case KeyEvent.KEYCODE_STAR:
							case KeyEvent.KEYCODE_V:
							case KeyEvent.KEYCODE_BUTTON_SELECT:
								action = 18;
								break;
							case KeyEvent.KEYCODE_POUND:
							case KeyEvent.KEYCODE_B:
							case KeyEvent.KEYCODE_BUTTON_START:
								action = 19;
								break;
							case KeyEvent.KEYCODE_DPAD_UP:
							case KeyEvent.KEYCODE_I:
								action = 2;
								break;
							case KeyEvent.KEYCODE_DPAD_DOWN:
							case KeyEvent.KEYCODE_M:
								action = 3;
								break;
							case KeyEvent.KEYCODE_DPAD_LEFT:
							case KeyEvent.KEYCODE_J:
							case KeyEvent.KEYCODE_Q:
							case KeyEvent.KEYCODE_BUTTON_L1:
								action = 4;
								break;
							case KeyEvent.KEYCODE_DPAD_RIGHT:
							case KeyEvent.KEYCODE_K:
							case KeyEvent.KEYCODE_L:
							case KeyEvent.KEYCODE_P:
							case KeyEvent.KEYCODE_BUTTON_R1:
								action = 5;
								break;
							case KeyEvent.KEYCODE_DPAD_CENTER:
							case KeyEvent.KEYCODE_SPACE:
							case KeyEvent.KEYCODE_ENTER:
								break;
							case KeyEvent.KEYCODE_D:
							case KeyEvent.KEYCODE_BUTTON_A:
								action = 20;
								break;
							case KeyEvent.KEYCODE_F:
							case KeyEvent.KEYCODE_BUTTON_B:
								action = 21;
								break;
							case KeyEvent.KEYCODE_X:
							case KeyEvent.KEYCODE_BUTTON_Z:
								action = 23;
								break;
							case KeyEvent.KEYCODE_Z:
							case KeyEvent.KEYCODE_BUTTON_C:
								action = 22;
								break;
							default:
								action = -1;
								break;
						}
					}
					break;
				}
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// -1 leaves the volume keys out of game input.
				action = -1;
				break;
		}
		return action;
	}

	private void sendNetRanking() {
		netResult = -1;
		stopTimer(0);
		if (canRegister) {
			if (postNetRanking(bestScores[stageType][0], stageType)) {
				registeredScores[stageType] = bestScores[stageType][0];
				saveState();
				netResult = 1;
			}
		} else if (postNetRanking(-1, stageType)) {
			netResult = 0;
		}
		stopTimer(0);
		startTimer(0);
		refreshScreen();
	}

	private int mapAction(int action) {
		if (sceneIndex == -4) {
			if (action == 7) {
				return 1;
			}
			if (action == 20) {
				return 6;
			}
		}
		return mapMenuButtons(action);
	}

	private void runAutoPlay() {
		autoPlaying = true;
		handleKey(-1);
		redrawScreen();
		autoPlaying = false;
	}

	private void setCellFlag(int index, boolean enabled) {
		int slot = findSlot(index);

		if (slot >= 0) {
			buttonVisible[slot] = enabled;
		}
	}

	private void setRandomSeed(long seed) {
		// Negative seeds are taken by magnitude, so -500 and 500 both give 500.
		this.randomState = (seed < 0 ? (seed * -1) : seed);
		this.randomDrawCount = 0;
	}

	private void drawLineBelow(String message) {
		int width = measureMultilineWidth(message) + 24;
		drawMessageBox(message, width);
	}

	private void drawTextCentered(String text, int y) {
		drawCenteredLine(text, y, true);
	}

	private void drawTextBox(String title, int x, int y) {
		drawButton(title, x, y, true);
	}

	// Draws the text so that it ends at the given right edge.
	private void drawTextRightEdge(String s, int rightX, int y, int color) {
		int textX = rightX - boardBuffer.stringWidth(s);
		drawTextColored(s, textX, y, color);
	}

	private void drawButtonText(String text, int x, int y, int textColor, int backgroundColor) {
		fillTextBackground(text, x, y, backgroundColor);
		boardBuffer.setColor(textColor);
		drawText(text, x, y);
	}

	private void drawButton(String text, int x, int y, boolean enabled) {
		if (enabled)
			drawShadowText(text, x, y,
					Color.rgb(255, 255, 255),
					Color.rgb(0, 0, 0));
		else
			drawShadowText(text, x, y,
					Color.rgb(170, 170, 170),
					Color.rgb(0, 0, 0));
	}

	private void drawCenteredLine(String text, int y, boolean enabled) {
		drawButton(text,
				(240 - measureMultilineWidth(text)) / 2, y, enabled);
	}

	private void setHeaderFooter(String header, String footer) {
		this.headerText = header;
		this.footerText = footer;
		updateInfoText(1, headerText);
		updateInfoText(2, footerText);
		redrawSoftKeys();
	}

	private void drawDialogBox(String left, String right,
			int x, int y, int width, int height, int fontSize, boolean enabled) {
		int backupSize = painter.getFontSize();
		painter.setFontSize(fontSize);
		int leftWidth = maxLineWidth(left);

		drawButtonBackground(x, y, width, height, enabled);

		if (right == null) {
			if (enabled) {
				drawTextColored(left, x + (width - leftWidth) / 2, y + (height - fontSize)
						/ 2, Color.rgb(0, 0, 0));
			} else {
				drawShadowText(left, x + (width - leftWidth) / 2, y + (height
						- fontSize) / 2, Color.rgb(255,
						255, 255), Color.rgb(0,
						0, 0));
			}
		} else {
			int rightWidth = maxLineWidth(right);

			if (enabled) {
				drawTextColored(left, x + 8, y + (height - fontSize) / 2, Color.rgb(
						0, 0, 0));
				drawTextColored(right, x + width - rightWidth - 8, y
						+ (height - fontSize) / 2, Color.rgb(0,
						0, 0));
			} else {
				drawShadowText(left, x + 8, y + (height - fontSize) / 2,
						Color.rgb(255, 255, 255), Color
								.rgb(0, 0, 0));
				drawShadowText(right, x + width - rightWidth - 8, y
						+ (height - fontSize) / 2, Color.rgb(255,
						255, 255), Color.rgb(0,
						0, 0));
			}
		}

		painter.setFontSize(backupSize);
	}

	private void drawMenuItemRow(String label, String value, String hint, int index) {
		int rowHeight = (18 + ifTouchMode(10));
		int y = (0 + 36 + (rowHeight) * (index - 0));

		drawTextColored(label, 40, y, Color.rgb(255, 255, 255));
		drawTextRightEdge(value, 212, y, Color.rgb(255, 255, 255));
		if (index == 0) {
			setHighlight();
		}
		addLabelWithHint(36, y, 180, (16 + ifTouchMode(10)), index, label, value);

		// Only the row matching optionCursor gets the arrow and its hint text.
		if (optionCursor == index) {
			drawArrowGlyph(24, y + 6 + ifTouchMode(5), Color.rgb(255, 255,
					0), 1);
			drawWrappedTextColored(hint, (240 - 200) / 2, 150, Color.rgb(255,
					255, 255), 200);
		}
	}

	private void setOptionLabels4(String line7, String line8, String line9,
			String line10) {
		if (pendingActive && (hasHint || touchTopLayout) || sceneIndex == -4)
			return;

		if (!hasHint && portraitLayout && (flagBits & 2) != 0) {
			switch (sceneIndex) {
			case -10399:
			case -10398:
			case 0:
			case 5:
				break;
			default:
				return;
			}
		}

		dirtyKey7 = updateKeyLabel(7, line7);
		dirtyKey8 = updateKeyLabel(8, line8);
		dirtyKey9 = updateKeyLabel(9, line9);
		dirtyKey10 = updateKeyLabel(10, line10);
		flushDirtyLow();
	}

	private void setOptionLabels6(String line7, String line8, String line9,
			String line10, String line11, String line12) {
		if (pendingActive && (hasHint || touchTopLayout)
				|| (!hasHint && portraitLayout && (flagBits & 2) != 0)
				|| sceneIndex == -4)
			return;

		if (!extendedMenu) {
			setOptionLabels4(line7, line8, line9, line10);
		} else {
			dirtyKey7 = updateKeyLabel(7, line7);
			dirtyKey8 = updateKeyLabel(8, line8);
			dirtyKey9 = updateKeyLabel(9, line9);
			dirtyKey10 = updateKeyLabel(10, line10);
			dirtyKey11 = updateKeyLabel(11, line11);
			dirtyKey12 = updateKeyLabel(12, line12);
			flushDirtyHigh();
		}
	}

	private void drawTextRow(String text, boolean extraSpacing) {
		drawCenteredText(text + "\n", 0, measureMultilineWidth(text) + 16, extraSpacing);
	}

	private void switchDisplay(boolean enabled, String reason) {

		// digitsEnabled is recorded only after drawing, so a call skipped while keyOperationMode is set is
		// redone later.
		if (digitsEnabled == enabled)
			return;

		if (keyOperationMode)
			return;

		inputLocked = pointerDown[0];

		for (int i = 21; i <= 30; i++) {
			setCellFlag(i, enabled);
		}

		synchronized (Locks.lock) {
			if (painter.isDrawing()) {
				drawMessage(enabled, reason);
			} else if (painter.isCanvasLocked()) {
				if (Thread.currentThread().getId() == gameThread.getId()) {
					boolean wasLocked = painter.isCanvasLocked();
					if (!wasLocked) {
						painter.lockCanvas();
					}

					drawMessage(enabled, reason);

					if (!wasLocked) {
						painter.unlockCanvas();
					}
				}
			} else {
				painter.beginDraw();
				drawMessage(enabled, reason);
				painter.endDraw();
			}
		}
		digitsEnabled = enabled;
	}

	// Places a new tile on every cell whose bit is set, one bit mask per row.
	private void markCells(int[] bitmap) {
		for (int row = 1; row <= 11; row++) {
			for (int col = 0; col < 17; col++) {
				if ((bitmap[row - 1] & 1 << col) != 0) {
					board[row][col + 1] = pickTileLimited();
				}
			}
		}
	}

	private void drawTileRow(int[] t, int x, int y, int count) {
		for (int i = 0; i < count; i++) {
			drawTile(t[i + 1], cellWidth * i + x, y);
		}
	}

	private void drawList(String[] labels, int selected) {
		drawListAtRow(labels, selected, null);
	}

	private void drawListAtColumn(String[] lines, int top, int selected) {
		drawListCentered(lines, top, selected, null);
	}

	private void drawListPanel(String[] lines, int x, int y,
			int selected, int boxWidth, boolean[] rowEnabled) {
		int padding = 11;
		// Height is 11 plus one button per line. selected is passed on as the index of the
		// highlighted row.
		int panelHeight = (padding + lines.length * getButtonSize());
		drawPanel(x, y, boxWidth, panelHeight);

		drawListSelectable(lines, x, y, selected, rowEnabled);
	}

	private void drawListSelectable(String[] labels, int x, int y, int selected,
			boolean[] rowEnabled) {
		drawListItems(labels, x, y, selected, rowEnabled, 0);
	}

	private void drawListItems(String[] labels, int boxX, int boxTop,
			int highlightIndex, boolean[] rowEnabled, int iconShiftX) {
		int count = labels.length;
		int topOffset = 7;

		// Screen state 1 reads rowEnabled[0] to rowEnabled[4], so there it must hold at least five
		// entries.
		switch (sceneIndex) {
		case 0:
			setLayout(boxX + 20, boxTop + topOffset,
					maxTextWidth(labels), getButtonSize(), count, true,
					canResume, true);
			break;
		case 1:
			setLayoutFull(boxX
					+ 20, boxTop + topOffset, maxTextWidth(labels), getButtonSize(),
					count, rowEnabled[0], rowEnabled[1], rowEnabled[2],
					rowEnabled[3], rowEnabled[4]);
			break;
		default:
			setLayout(boxX
					+ 20, boxTop + topOffset, maxTextWidth(labels), getButtonSize(),
					count, true, true, true);
			break;
		}

		for (int i = 0; i < count; i++) {
			int curY = boxTop + topOffset;
			int titleOffset = ifTouchMode(6);

			if (hasHint || touchTopLayout) {
				drawFilledRect(boxX + 6, boxTop + 6, boxWidth - 12, 26,
						Color.rgb(51, 51, 51));
			}

			if (rowEnabled == null || rowEnabled[i]) {
				drawButton(labels[i], boxX
						+ 36 - 12, curY + titleOffset, true);
			} else {
				drawButton(labels[i], boxX
						+ 36 - 12, curY + titleOffset, false);
			}

			if (i == highlightIndex) {
				// iconShiftX shifts the icon to the right.
				drawIcon(boxX + 10 + iconShiftX, curY + titleOffset);
			}

			if (getPendingIndex() == i) {
				if (hasHint || touchTopLayout) {
					drawFilledRect(boxX + 6, boxTop + 6, boxWidth - 12, 26,
							Color.rgb(255, 255, 0));
				} else {
					drawFilledRect(boxX + 36 - 12 - 2, curY
							+ titleOffset - 1, maxTextWidth(labels) + 4,
							boardBuffer.getFontSize() + 2,
							Color.rgb(255, 255, 0));
				}

				drawTextColored(labels[i], boxX
						+ 36 - 12, titleOffset + boxTop + topOffset,
						Color.rgb(0, 0, 0));
			}
			boxTop += getButtonSize();
		}

		adShown = false;
	}

	private void drawListCentered(String[] lines, int top, int selected,
			boolean[] rowEnabled) {
		int maxWidth = 0;

		for (int i = 0; i < lines.length; i++) {
			if (maxWidth <= boardBuffer.stringWidth(lines[i]))
				maxWidth = boardBuffer.stringWidth(lines[i]);
		}

		// The widest line plus 36 gives the width, and the panel is centred: a 100-pixel line
		// gives width 136 at x (240 - 136) / 2 = 52. selected is the highlighted index.
		int boxWidth = maxWidth + 16 + 20;
		int panelX = (240 - boxWidth) / 2;
		drawListPanel(lines, panelX, top, selected, boxWidth, rowEnabled);
	}

	private void drawListAtRow(String[] lines, int selected, boolean[] rowEnabled) {
		int count = lines.length;
		int panelHeight = 7 + getButtonSize() * count + 4 + 0;
		drawListCentered(lines, (240 - panelHeight) / 2, selected, rowEnabled);
	}

	private boolean handleTouchDown(int num, float x0, float y0, int type) {
		return false;
	}

	// Succeeds when all cells strictly between the two points of one row or
	// column are empty; the segment is then stored at index seg.
	private boolean tryStraightPath(int col1, int row1, int col2, int row2, int seg) {
		if (col1 == col2) {
			if (row1 > row2) {
				for (int n = row2 + 1; n <= row1 - 1; n++) {
					if (board[n][col1] != 0x100000)
						return false;
				}

				pathCols[seg][0] = col1;
				pathCols[seg][1] = col1;
				pathRows[seg][0] = row1;
				pathRows[seg][1] = row2;
				return true;
			}

			for (int n = row2 - 1; n >= row1 + 1; n--) {
				if (board[n][col1] != 0x100000)
					return false;
			}

			pathCols[seg][0] = col1;
			pathCols[seg][1] = col1;
			pathRows[seg][0] = row1;
			pathRows[seg][1] = row2;
			return true;
		}

		if (row1 == row2) {
			if (col1 > col2) {
				for (int n = col2 + 1; n <= col1 - 1; n++) {
					if (board[row1][n] != 0x100000)
						return false;
				}
				pathCols[seg][0] = col1;
				pathCols[seg][1] = col2;
				pathRows[seg][0] = row1;
				pathRows[seg][1] = row1;
				return true;
			}

			for (int n = col2 - 1; n >= col1 + 1; n--) {
				if (board[row1][n] != 0x100000)
					return false;
			}
			pathCols[seg][0] = col1;
			pathCols[seg][1] = col2;
			pathRows[seg][0] = row1;
			pathRows[seg][1] = row1;
			return true;
		}

		return false;
	}

	private boolean handleTouchPoints(int action, int current, int count, float[] xs, float[] ys) {
		synchronized (Locks.lock) {
			if (painter.isCanvasLocked()) {
				return false;
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.onTouchDown((int) xs[current], (int) ys[current], current);
				break;
			case MotionEvent.ACTION_UP:
				this.onTouchUp((int) xs[current], (int) ys[current], current);
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < count; i++) {
					this.onTouchMove((int) xs[i], (int) ys[i], i);
				}
				break;
			default:
				break;
			}

			return true;
		}
	}

	private boolean postScore(int bestScore, int score, String commentText,
			int stage) {
		if (commentText.length() > 20) {
			commentText = commentText.substring(0, 20);
		}

		String request = "http://scores.example/shisen/rankingreg.php?app=Shisen_"
				+ (stage + 1) + "&score=" + this.generateCode(bestScore)
				+ "&id=" + this.rankingIds[stage] + "&comment="
				+ this.urlEncode(commentText);
		request += "&ver=1";

		String response = fetchText(request);
		String[] result = this.splitString('|', response);
		return result[0].equals("OK");
	}

	private byte[] readAllBytes(InputStream instream) throws IOException {
		int cur = 0;
		byte[] resultBuffer = new byte[20480];

		while (true) {
			int read = instream.read(resultBuffer, cur, resultBuffer.length - cur);

			if (read <= 0) {
				byte[] actualBuffer = new byte[cur];
				System.arraycopy(resultBuffer, 0, actualBuffer, 0, cur);
				return actualBuffer;
			}

			cur += read;
		}
	}

	// Splits on the delimiter; 22 delimiters are appended first so that the
	// result always has at least that many (possibly empty) fields.
	private String[] splitString(char delimiter, String str) {
		int cur = 0;
		int next = 0;
		int resultCount = 0;
		int i = 0;

		for (; i < 22; i++) {
			str += delimiter;
		}

		next = str.indexOf(delimiter);

		while (next >= 0) {
			resultCount++;
			cur = next + 1;
			next = str.indexOf(delimiter, cur);
		}

		String[] resultStrings = new String[resultCount];
		cur = 0;
		next = str.indexOf(delimiter);
		i = 0;

		while (next >= 0) {
			resultStrings[i++] = str.substring(cur, next);
			cur = next + 1;
			next = str.indexOf(delimiter, cur);
		}

		return resultStrings;
	}

	private String getClockLabel() {
		// These labels read flagBits bits 1, 2, 4 and 0x400, and whether noScreenSleep is 0.
		return (flagBits & 1) != 0 ? ("有り") : ("無し");
	}

	private String getScreenSleepLabel() {
		return noScreenSleep == 0 ? ("端末設定") : ("しない");
	}

	private String getNavBarLabel() {
		return (flagBits & 0x400) != 0 ? ("表示無し") : ("有り");
	}

	private String getSubKeyUseLabel() {
		return (flagBits & 2) != 0 ? ("しない") : ("する");
	}

	private String getPanelSideLabel() {
		return (flagBits & 4) != 0 ? ("下側") : ("上側");
	}

	private void buildMenuItems() {
		this.menuCount = 0;
		if (!this.portraitLayout)
			this.menuActions[this.menuCount++] = 0;
		if (this.portraitLayout) {
			if (!this.hasDpad && !hasHint && !touchTopLayout)
				this.menuActions[this.menuCount++] = 1;
			if (this.hasDpad)
				this.menuActions[this.menuCount++] = 2;
		}

		this.menuActions[this.menuCount++] = 3;
		this.menuActions[this.menuCount++] = 4;
		this.menuActions[this.menuCount++] = 5;
	}

	private void drawMainMenu() {
		// Drawn from the game thread (runMainLoop) and from taps: every frame under the lock.
		synchronized (Locks.lock) {
			if (settingsOverlay) {
				int bx = 10;
				int boxH = 26 * this.menuCount + 44;
				int by = (240 - boxH) / 2 + 0;
				painter.beginDraw();
				drawButtonBackground(bx, by, 220, boxH, false);
				int y = by + 14;
				clearHighlight();
				for (int i = 0; i < menuCount; i++) {
					drawMenuButton(i, y);
					y += 26;
				}
				y += 8;

				drawCenteredShadow("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
						y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				painter.endDraw();
			} else {
				int bx = 10;
				int by = 80;
				int boxW = 220;
				int boxH = 80;
				painter.beginDraw();
				drawButtonBackground(bx, by, boxW, boxH, false);
				drawCenteredShadow("本当にアプリを終了しますか？", by + 10, Color
						.rgb(255, 255, 255), Color.rgb(0,
						0, 0));
				clearHighlight();
				addChoiceButton(bx + 30, boxH / 2 + by, 70, 26, 0);
				addChoiceButton(boxW - 90, boxH / 2 + by, 70, 26, 1);
				painter.endDraw();
			}
		}
	}

	private boolean runMainLoop() {
		boolean result = false;
		if (Shisen.pauseOnMenu) {
			this.game.setSuspended(true);
		}
		overlayOpen = true;
		yesChosen = true;
		this.calibrationRequested = false;

		// Keep the current screen and key labels so they can be restored.
		savedLeftSoftKeyText = new String(leftSoftKeyText);
		savedRightSoftKeyText = new String(rightSoftKeyText);
		savedScreen = Sprite.create(getWidth(), getHeight());
		new Painter(savedScreen).drawImage(canvasTarget, 0, 0);

		if (settingsOverlay) {
			updateInfoText(1, "OK");
			updateInfoText(2, "");
		} else {
			updateInfoText(1, "");
			updateInfoText(2, "");
		}
		redrawSoftKeys();
		updateCellLabels();

		painter.setFontSize(12);

		drawMainMenu();
		// Wait until every key is released.
		while (getHeldKeys() != 0) {
			sleepQuietly(15L);
		}

		if (settingsOverlay) {
			// Bit 64 closes the menu and bit 0x80000 toggles noScreenSleep. The loop also ends when
			// calibrationRequested is set.
			while (!calibrationRequested && (getHeldKeys() & 64) == 0) {
				if ((getHeldKeys() & 0x80000) != 0) {
					noScreenSleep ^= 1;
					dialogLabel[2] = getScreenSleepLabel();
					drawMainMenu();
					while (getHeldKeys() != 0) {
						sleepQuietly(15L);
					}
				}
			}

			while ((getHeldKeys() & 64) != 0) {
				sleepQuietly(15L);
			}
		} else {
			// Bits 16 and 32 toggle the choice and bit 2 confirms it. yesChosen starts as true.
			while ((getHeldKeys() & 2) == 0) {
				if ((getHeldKeys() & 16) != 0
						|| (getHeldKeys() & 32) != 0) {
					yesChosen = !yesChosen;

					drawMainMenu();
					while (getHeldKeys() != 0) {
						sleepQuietly(15L);
					}
				}
			}
		}

		resetSelection();
		clearSelections();
		this.inputCooldown = 3;

		if (!this.calibrationRequested) {
			new Painter(canvasTarget).drawImage(savedScreen, 0, 0);
			painter.requestRefresh(3);

			updateInfoText(1, savedLeftSoftKeyText);
			updateInfoText(2, savedRightSoftKeyText);
			redrawSoftKeys();
		}
		overlayOpen = false;
		saveConfig();

		if (settingsOverlay) {
			this.game.setSuspended(false);
			saveConfig();
			if (calibrationRequested) {
				enterConfigScreen();
			}
		} else {
			if (!yesChosen) {
				this.game.setSuspended(false);
			}
			saveConfig();
			result = yesChosen;
		}
		return result;
	}

	private void updateCellLabels() {
		for (int i = -1; i < 31; i++) {
			if (!(16 <= i && i <= 20))
				continue;

			int j = findSlot(i);

			if (j < 0)
				continue;

			switch (sceneIndex) {
			case -10399:
			case 0:
				if (!overlayOpen) {
					if (!buttonVisible[j] && (!leftSoftKeyText.toString().equals("")
							|| !rightSoftKeyText.toString().equals(""))) {
						buttonVisible[j] = true;
						synchronized (Locks.lock) {
							painter.beginDraw();
							drawButton(i, false);
							painter.endDraw();
						}

					}
					break;
				}
			default:
				if (buttonVisible[j]) {
					buttonVisible[j] = false;
					synchronized (Locks.lock) {
						painter.beginDraw();
						drawButton(i, false);
						painter.endDraw();
					}
				}
			}
		}
	}

	private void checkPendingPair() {
		if (!(hasHint || touchTopLayout))
			return;

		int slot7 = findSlot(7);
		int slot8 = findSlot(8);
		int slot9 = findSlot(9);
		int slot10 = findSlot(10);

		if (arrowStateSaved == sceneIndex && arrowPending) {
			if (slot7 >= 0 && !buttonVisible[slot7] && slot8 >= 0
					&& !buttonVisible[slot8] && slot9 >= 0 && !buttonVisible[slot9]
					&& slot10 >= 0 && !buttonVisible[slot10]) {
				setOptionLabels4("", "", "前へ", "次へ");
				pendingActive = true;
			}
		} else if (pendingActive) {
			if (slot7 >= 0 && !buttonVisible[slot7] && slot8 >= 0
					&& !buttonVisible[slot8] && slot9 >= 0 && buttonVisible[slot9]
							&& cellLabels[slot9].toString().equals("前へ")
					&& slot10 >= 0 && buttonVisible[slot10]
							&& cellLabels[slot10].toString().equals("次へ")) {
				pendingActive = false;
				setOptionLabels4("", "", "", "");
			}

			arrowStateSaved = -1;
			arrowPending = false;
			pendingActive = false;
		}
	}

	private void enterConfigScreen() {
		game.setSuspended(false);
		this.configStep = 0;
		this.returnState = sceneIndex;
		this.initDone = false;
		sceneIndex = -10340;
		this.configMode = true;
	}

	private void drawConfigScreen() {
		boardBuffer.setFontSize(12);
		if (configStep >= 9) {
			updateInfoText(1, "設定");
			updateInfoText(2, "戻る");
		} else {
			updateInfoText(1, configStep == 0 ? "初期化" : "");
			updateInfoText(2, "戻る");
		}

		redrawSoftKeys();

		drawFilledRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
		drawCenteredColored("9つの□の中心を左上から順にタップ。", 12, Color.rgb(255,
				255, 255));

		if (initDone) {
			drawFilledRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
			drawCenteredColored("初期化しました。", 160,
					Color.rgb(255, 255, 255));
		} else if (configStep >= 9) {
			drawFilledRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
			drawCenteredColored("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。",
					152, Color.rgb(255, 255, 255));
		}

		// calibrationTargets needs nine entries. Tapped targets turn yellow and the rest stay white.
		for (int i = 0; i < 9; i++) {
			int x = calibrationTargets[i][0];
			int y = calibrationTargets[i][1];

			if (i >= configStep) {
				drawRectOutline(x - 5, y - 5, 10, 10, Color.rgb(255,
						255, 255));
			} else {
				drawFilledRect(x - 5, y - 5, 10, 10, Color.rgb(255,
						255, 0));
			}
			drawTextColored(String.valueOf(i + 1), x - 3, y + 8, Color
					.rgb(255, 255, 255));
		}
	}


	private void updateLaunchInfo()
	{
		loadConfig();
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
				keyOperationMode = true;
			}
		}
		else
		{
			extraLaunchCount = launchCount - 3;
		}
		if (lastLaunchDay == 0)
		{
			keyOperationMode = true;
		}
		lastLaunchDay = today;
		saveConfig();
	}

	private String getConfigKishu()
	{
		return Build.PRODUCT + " " + Build.MODEL;
	}

	private void loadConfig()
	{
		try
		{
			DataInputStream stream = SaveStorage.openInput("config", 0);
			andConfigOrient = stream.readInt();
			flagBits = stream.readInt();
			noScreenSleep = stream.readInt();
			launchCount = stream.readInt();
			lastLaunchDay = stream.readInt();
			extraLaunchCount = stream.readInt();
			for (int i = 0; i < 3; i++)
			{
				touchOffsetX[i] = stream.readInt();
				touchOffsetY[i] = stream.readInt();
			}
			String kishu = stream.readUTF();
			stream.close();
			Log.i("MyTrace", "andConfigOrient = " + andConfigOrient + " kishu = " + kishu + " getConfigKishu() = " + getConfigKishu());
			// A config written on another device is reset on API 23 and later
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !kishu.equals("") && !kishu.equals(getConfigKishu()))
			{
				Log.i("MyTrace", "Init Config!");
				andConfigOrient = 0;
				for (int i = 0; i < 3; i++)
				{
					touchOffsetX[i] = 0;
					touchOffsetY[i] = 0;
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
			flagBits |= 0x80;
			andConfigOrient = 2;
			break;
		case 4:
			flagBits |= 0x200;
			andConfigOrient = 2;
			break;
		case 5:
			flagBits |= 0x100;
			andConfigOrient = 2;
			break;
		case 7:
			flagBits |= 0x80;
			andConfigOrient = 6;
			break;
		default:
			break;
		}
		andConfigOrient = andConfigOrient < 8 ? andConfigOrient : 8;
		andConfigOrient = andConfigOrient > 0 ? andConfigOrient : 0;
		// Keeps noScreenSleep at 0 or 1, the bit that handleMenuItem toggles with XOR.
		noScreenSleep = noScreenSleep < 1 ? noScreenSleep : 1;
		noScreenSleep = noScreenSleep > 0 ? noScreenSleep : 0;
		for (int i = 0; i < 3; i++)
		{
			if (Math.abs(touchOffsetX[i]) > 16)
			{
				touchOffsetX[i] = 0;
			}
			if (Math.abs(touchOffsetY[i]) > 16)
			{
				touchOffsetY[i] = 0;
			}
		}
	}

	/**
	 * The write order must match the read order in loadConfig. The device string goes last so
	 * loadConfig can detect a config from another device. Errors are swallowed, and SaveStorage.commit
	 * runs only if every write and the close succeeded.
	 */
	private void saveConfig()
	{
		try
		{
			DataOutputStream stream = SaveStorage.openOutput("config", 0);
			stream.writeInt(configOrientToSave);
			stream.writeInt(flagBits);
			stream.writeInt(noScreenSleep);
			stream.writeInt(launchCount);
			stream.writeInt(lastLaunchDay);
			stream.writeInt(extraLaunchCount);
			for (int i = 0; i < 3; i++)
			{
				stream.writeInt(touchOffsetX[i]);
				stream.writeInt(touchOffsetY[i]);
			}
			stream.writeUTF(getConfigKishu());
			stream.close();
			SaveStorage.commit();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * State -4 also stops clock redraws in updateClock.
	 */
	private void endGame()
	{
		sceneIndex = -4;
		game.finishGame();
		gameThread = null;
	}

	private void initSound()
	{
		// The SoundPool constructor is used before API 21 and the Builder from 21 on, both with 12
		// streams of music.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
		}
		else
		{
			AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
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

	private void initGameData()
	{
		loadState();
		if (dataVersion != 2)
		{
			writeEmptyRecord(0, 8500, 0);
			loadState();
			volume = 3;
			effectLevel = 3;
			saveState();
			scoreVersion = -1;
		}
		// -80000 marks an empty record
		if (scoreVersion != 1)
		{
			for (int i = 0; i < 25; i++)
			{
				for (int j = 0; j < 10; j++)
				{
					bestScores[i][j] = -80000;
				}
				registeredScores[i] = -80000;
			}
			saveState();
		}
		if (orientVersion != 1 && orientVersion == 1)
		{
			if (andConfigOrient == 2)
			{
				andConfigOrient = 6;
			}
			saveState();
		}
		for (int i = 10; i < 25; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				if (bestScores[i][j] == 0)
				{
					bestScores[i][j] = -80000;
				}
			}
			if (registeredScores[i] == 0)
			{
				registeredScores[i] = -80000;
			}
		}
		if (optionVersion != 1)
		{
			canResume = false;
			saveState();
		}
		if (canResume)
		{
			titleCursor = 1;
		}
		initTimer(0, 100, true);
		initTimer(1, 50, true);
		initTimer(2, 700, false);
		random = new Random();
		sceneIndex = -2;
		stageCount = stageOrder.length;
		// cursorPos runs along rows of 5, so 7 gives cursor (2, 1).
		cursorX = cursorPos % 5;
		cursorY = cursorPos / 5;
		rankCursorX = cursorX;
		rankCursorY = cursorY;
		setRandomSeed(random.nextLong());
	}

	private void playHitSound()
	{
		playSound(0, effectLevel * 15);
	}

	private void playTakeSound()
	{
		playSound(1, effectLevel * 15);
	}

	private void loadSounds()
	{
		loadSound(0, jp.ralrerel.shisen.R.raw.se_hit);
		loadSound(1, jp.ralrerel.shisen.R.raw.se_take);
	}

	/**
	 * The first failure skips all remaining images and the music, so setSoundState is not reached.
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
			bannerSprite = etc.getImage();
			ImageResource newClear = ResourceLoader.loadImage("NewC.gif");
			newClear.load();
			newClearImage = newClear.getImage();
			for (int n = 1; n <= 4; n++)
			{
				ImageResource base = ResourceLoader.loadImage("Base_" + n + ".gif");
				base.load();
				baseImages[n - 1] = base.getImage();
			}
			SoundData music = ResourceLoader.loadSoundData("Main.mld");
			music.load();
			melodyPlayer = MelodyPlayer.create(0);
			melodyPlayer.setData(music);
			melodyPlayer.setLoop(true);
			setSoundState(true);
		}
		catch (Exception e)
		{
		}
		startTimer(0);
		startTimer(1);
	}

	private String getBackgroundColorLabel()
	{
		String label;
		switch (backgroundDesign)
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

	private void updateClock()
	{
		boolean showClock = (flagBits & 1) != 0 || has12Key;

		// The time is read when the clock shows in landscape, or when lastMinute is 0 to force a
		// redraw. It is skipped in state -4. minuteOfDay runs 0 to 1439, so 13:05 gives 785.
		if ((!portraitLayout && showClock || lastMinute == 0) && sceneIndex != -4)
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

	private int findFirstPressedKey()
	{
		for (int i = 1; i < 28; ++i)
		{
			if (this.keyPressedFlags[i])
				return i;
		}

		return -1;
	}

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

	private int findFirstReleasedKey()
	{
		for (int i = 1; i < 28; ++i)
		{
			if (this.keyReleased[i])
				return i;
		}

		return -1;
	}

	private void handleMenuItem(int idx)
	{
		switch (menuActions[idx])
		{
		case 0:
			flagBits ^= 1;
			// Zero forces updateClock to redraw the clock on its next call.
			lastMinute = 0;
			dialogLabel[idx] = getClockLabel();
			drawStatusBar((flagBits & 1) != 0);
			break;
		case 1:
			flagBits ^= 2;
			dialogLabel[idx] = getSubKeyUseLabel();
			break;
		case 2:
			flagBits ^= 4;
			dialogLabel[idx] = getPanelSideLabel();
			break;
		case 3:
			noScreenSleep ^= 1;
			dialogLabel[idx] = getScreenSleepLabel();
			break;
		case 4:
			flagBits ^= 1024;
			dialogLabel[idx] = getNavBarLabel();
			break;
		case 5:
			calibrationRequested = true;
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

	private void finishCalibration(int key)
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
					touchOffsetX[i] = 0;
					touchOffsetY[i] = 0;
				}
				saveConfig();
				restore = false;
				break;
			}
			if (configStep >= 9)
			{
				// Average the nine samples: X per column, Y per row
				touchOffsetX[0] = (calibrationOffsetX[0] + calibrationOffsetX[3] + calibrationOffsetX[6]) / 3;
				touchOffsetY[0] = (calibrationOffsetY[0] + calibrationOffsetY[1] + calibrationOffsetY[2]) / 3;
				touchOffsetX[1] = (calibrationOffsetX[1] + calibrationOffsetX[4] + calibrationOffsetX[7]) / 3;
				touchOffsetY[1] = (calibrationOffsetY[3] + calibrationOffsetY[4] + calibrationOffsetY[5]) / 3;
				touchOffsetX[2] = (calibrationOffsetX[2] + calibrationOffsetX[5] + calibrationOffsetX[8]) / 3;
				touchOffsetY[2] = (calibrationOffsetY[6] + calibrationOffsetY[7] + calibrationOffsetY[8]) / 3;

				// Update offsets with limit checking
				for (int i = 0; i < 3; i++)
				{
					touchOffsetX[i] = touchOffsetX[i] < 16 ? touchOffsetX[i] : 16;
					touchOffsetY[i] = touchOffsetY[i] < 16 ? touchOffsetY[i] : 16;

					touchOffsetX[i] = touchOffsetX[i] > -16 ? touchOffsetX[i] : -16;
					touchOffsetY[i] = touchOffsetY[i] > -16 ? touchOffsetY[i] : -16;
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
			sceneIndex = returnState;
			clearSelections();
			inputCooldown = 3;
			new Painter(canvasTarget).drawImage(savedScreen, 0, 0);
			painter.requestRefresh(3);
			updateInfoText(1, savedLeftSoftKeyText);
			updateInfoText(2, savedRightSoftKeyText);
			drawPendingControls();
		}
	}

	private void updateFlickVelocity()
	{
		long elapsed;
		if (1L > System.currentTimeMillis() - lastLeftTouch)
		{
			elapsed = 1L;
		}
		else
		{
			elapsed = System.currentTimeMillis() - lastLeftTouch;
		}
		if (elapsed < 100L)
		{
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
		lastLeftTouch = System.currentTimeMillis();
	}

	private boolean isSpecialKey(int key)
	{
		return false;
	}

	private int getHeldKeys()
	{
		expireTimer(System.currentTimeMillis());
		return heldKeyBits;
	}

	private int translateKey(int key)
	{
		return key;
	}

	private int mapMenuButtons(int key)
	{
		if (sceneIndex == 101)
		{
			switch (key)
			{
			case 1:
				if (pointerDown[0])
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

		// Translate the actions 20 to 25 into the game's key numbers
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
	 * All drawing happens under Locks.lock. If a frame is already open, the controls join it.
	 * If the surface is locked elsewhere, only the game thread draws. Otherwise a frame of its own
	 * is opened and closed. Labels (6) are drawn before controls (5).
	 */
	private void drawPendingControls()
	{
		if (leftSoftKeyDirty || rightSoftKeyDirty)
		{
			synchronized (Locks.lock)
			{
				if (painter.isDrawing())
				{
					if (rightSoftKeyDirty)
					{
						redrawButton(6);
					}
					if (leftSoftKeyDirty)
					{
						redrawButton(5);
					}
				}
				else if (painter.isCanvasLocked())
				{
					// Only the game thread may draw now; other threads defer the redraw
					if (Thread.currentThread().getId() != gameThread.getId())
					{
						drawDeferred = true;
						return;
					}
					boolean wasLocked = painter.isCanvasLocked();
					if (!wasLocked)
					{
						painter.lockCanvas();
					}
					if (rightSoftKeyDirty)
					{
						redrawButton(6);
					}
					if (leftSoftKeyDirty)
					{
						redrawButton(5);
					}
					if (!wasLocked)
					{
						painter.unlockCanvas();
					}
				}
				else
				{
					painter.beginDraw();
					if (rightSoftKeyDirty)
					{
						redrawButton(6);
					}
					if (leftSoftKeyDirty)
					{
						redrawButton(5);
					}
					painter.endDraw();
				}
				leftSoftKeyDirty = false;
				rightSoftKeyDirty = false;
			}
		}
	}

	private int getInvalidIndex(int idx)
	{
		return -1;
	}

	private void loadControlImages()
	{
		if (!portraitLayout && andConfigOrient != 6)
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
		if (portraitLayout && andConfigOrient != 6)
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
		sleepQuietly(250L);
	}

	private void setSelection(int value)
	{
		switch (sceneIndex)
		{
		case 0:
			this.titleCursor = value;
			break;
		case 1:
			cursorX = value;
			break;
		case 2:
			rankCursorX = value;
			break;
		case 102:
			menuCursor = value;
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

    private void setupScreen()
    {
        painter.beginDraw();
        busy = false;
        ready = true;
        bandsBlack = false;
        // Empty the slot table first, so ids this layout does not place give findSlot -1.
        for (int i = 0; i < 31; i++)
        {
            buttonWidth[i] = 0;
        }
        if (keyPadLayout)
        {
            placeButton(5, 8, 248, -1, -1, false, "");
            placeButton(6, 168, 248, -1, -1, false, "");

            // The direction and touch toggle buttons appear only when the orientation is not
            // fixed.
            if (!Shisen.orientationFixed && getOrientLabel(andConfigOrient) != null)
            {
                placeButton(20, 8, 292, 46, 29, false, getOrientLabel(andConfigOrient));
                placeButton(19, 186, 292, 46, 29, false, "\u30bf\u30c3\u30c1\n\u64cd\u4f5c\u3078");
            }

            placeButton(7, 74, 251, -1, -1, false, "");
            placeButton(8, 120, 251, -1, -1, false, "");
            placeButton(9, 74, 292, -1, -1, false, "");
            placeButton(10, 120, 292, -1, -1, false, "");

            painter.drawRegion(andBaseImage, 0, 240, 0, 0, 240, 128);
        }
        else if (touchTopLayout)
        {
            placeButton(7, 4, 6, -1, -1, false, "");
            placeButton(8, 54, 6, -1, -1, false, "");
            placeButton(9, 4, 44, -1, -1, false, "");
            placeButton(10, 54, 44, -1, -1, false, "");
            placeButton(11, 104, 6, -1, -1, false, "");
            placeButton(12, 104, 44, -1, -1, false, "");
            placeButton(19, 8, 8, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
            placeButton(16, 8, 46, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
            placeButton(20, 62, 46, 46, 29, false, getOrientLabel(andConfigOrient));

            if (hasMenuKey)
            {
                placeButton(5, 190, 6, -1, -1, false, "");
                placeButton(6, 190, 44, -1, -1, false, "");
            }
            else
            {
                placeButton(17, 64, adTopHeight + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
                placeButton(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                placeButton(5, 8, adTopHeight + 246, -1, -1, false, "");
                placeButton(6, 186, adTopHeight + 246, -1, -1, false, "");
            }

            placeButton(22, 4, 16, -1, -1, false, "1");
            placeButton(23, 38, 16, -1, -1, false, "2");
            placeButton(24, 72, 16, -1, -1, false, "3");
            placeButton(25, 106, 16, -1, -1, false, "4");
            placeButton(26, 140, 16, -1, -1, false, "5");
            placeButton(27, 4, 46, -1, -1, false, "6");
            placeButton(28, 38, 46, -1, -1, false, "7");
            placeButton(29, 72, 46, -1, -1, false, "8");
            placeButton(30, 106, 46, -1, -1, false, "9");
            placeButton(21, 140, 46, -1, -1, false, "0");
            if (adTopHeight > 0)
            {
                // The top band is drawn above the board at -drawOriginY, and the bottom band starts
                // right below the board at y 240.
                painter.drawRegion(andBaseImage, 0, -drawOriginY, 0, 0, 240, adTopHeight);
            }

            if (adBottomHeight > 0)
            {
                painter.drawRegion(andBaseImage, 0, 240, 0, 0, 240, adBottomHeight);
            }
        }
        else
        {
            if (keyTopLayout)
            {
                placeButton(5, 2, adTopHeight - 44, -1, -1, false, "");
                placeButton(8, 50, adTopHeight - 44, -1, -1, false, "");
                placeButton(9, 98, adTopHeight - 44, -1, -1, false, "");
                placeButton(10, 146, adTopHeight - 44, -1, -1, false, "");
                placeButton(6, 194, adTopHeight - 44, -1, -1, false, "");

                placeButton(22, 70, getBoardOffset() + 4, -1, -1, false, "1");
                placeButton(23, 104, getBoardOffset() + 4, -1, -1, false, "2");
                placeButton(24, 138, getBoardOffset() + 4, -1, -1, false, "3");
                placeButton(25, 172, getBoardOffset() + 4, -1, -1, false, "4");
                placeButton(26, 206, getBoardOffset() + 4, -1, -1, false, "5");
                placeButton(27, 70, getBoardOffset() + 34, -1, -1, false, "6");
                placeButton(28, 104, getBoardOffset() + 34, -1, -1, false, "7");
                placeButton(29, 138, getBoardOffset() + 34, -1, -1, false, "8");
                placeButton(30, 172, getBoardOffset() + 34, -1, -1, false, "9");
                placeButton(21, 206, getBoardOffset() + 34, -1, -1, false, "0");

                if (adTopHeight > 0)
                {
                    painter.drawRegion(andBaseImage, 0, -drawOriginY, 0, 0, 240, adTopHeight);
                }

                if (adBottomHeight > 0)
                {
                    painter.drawRegion(andBaseImage, 0, 240, 0, 0, 240, adBottomHeight);
                }
            }
            else if (portraitLayout)
            {
                placeButton(0, 56, adTopHeight + 248, -1, -1, true, "");
                placeButton(1, 56, adTopHeight + 328, -1, -1, true, "");
                placeButton(2, 4, adTopHeight + 288, -1, -1, true, "");
                placeButton(3, 108, adTopHeight + 288, -1, -1, true, "");
                placeButton(4, 56, adTopHeight + 288, -1, -1, true, "");
                placeButton(20, 5, adTopHeight + 328, 46, 29, false, getOrientLabel(andConfigOrient));
                placeButton(18, 109, adTopHeight + 328, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");

                if (keyOperationMode)
                {
                    placeButton(19, 109, adTopHeight + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
                }
                else
                {
                    placeButton(19, 109, adTopHeight + 248, 46, 29, false, "\u30bf\u30c3\u30c1\n\u64cd\u4f5c\u3078");
                }


                if (longPress && ((flagBits & 4) == 0))
                {
                    placeButton(7, 4, 6, -1, -1, false, "");
                    placeButton(8, 54, 6, -1, -1, false, "");
                    placeButton(9, 4, 44, -1, -1, false, "");
                    placeButton(10, 54, 44, -1, -1, false, "");
                    placeButton(11, 104, 6, -1, -1, false, "");
                    placeButton(12, 104, 44, -1, -1, false, "");
                    placeButton(16, 8, 8, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
                    placeButton(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                }
                else
                {
                    placeButton(7, 4, adTopHeight + 248, -1, -1, false, "");
                    placeButton(8, 108, adTopHeight + 248, -1, -1, false, "");
                    placeButton(9, 4, adTopHeight + 328, -1, -1, false, "");
                    placeButton(10, 108, adTopHeight + 328, -1, -1, false, "");

                    if (longPress)
                    {
                        placeButton(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                    }
                }
                placeButton(13, 26, adTopHeight + 284, -1, -1, false, "");
                placeButton(14, 108, adTopHeight + 284, -1, -1, false, "");
                placeButton(5, 172, adTopHeight + 258, -1, -1, false, "");
                placeButton(6, 172, adTopHeight + 316, -1, -1, false, "");

                placeButton(22, 10, adTopHeight + 248, -1, -1, false, "1");
                placeButton(23, 50, adTopHeight + 248, -1, -1, false, "2");
                placeButton(24, 90, adTopHeight + 248, -1, -1, false, "3");
                placeButton(25, 10, adTopHeight + 288, -1, -1, false, "4");
                placeButton(26, 50, adTopHeight + 288, -1, -1, false, "5");
                placeButton(27, 90, adTopHeight + 288, -1, -1, false, "6");
                placeButton(28, 10, adTopHeight + 328, -1, -1, false, "7");
                placeButton(29, 50, adTopHeight + 328, -1, -1, false, "8");
                placeButton(30, 90, adTopHeight + 328, -1, -1, false, "9");
                placeButton(21, 130, adTopHeight + 328, -1, -1, false, "0");

                if (adTopHeight > 0)
                {
                    painter.drawRegion(andBaseImage, 0, -drawOriginY, 0, 0, 240, adTopHeight);
                }

                if (adBottomHeight > 0)
                {
                    painter.drawRegion(andBaseImage, 0, 240, 0, 0, 240, adBottomHeight);
                }
            }
            else
            {
                layoutPad(4, 132);
                placeButton(20, 27, 90, 46, 29, false, getOrientLabel(andConfigOrient));

                placeButton(7, 4, 4, -1, -1, false, "");
                placeButton(8, 52, 4, -1, -1, false, "");
                placeButton(9, 4, 42, -1, -1, false, "");
                placeButton(10, 52, 42, -1, -1, false, "");
                placeButton(11, 4, 80, -1, -1, false, "");
                placeButton(12, 52, 80, -1, -1, false, "");

                if (longPress)
                {
                    placeButton(5, 348, 104, 44, 40, false, "");
                    placeButton(6, 398, 104, 44, 40, false, "");
                    placeButton(4, 372, 164, -1, -1, true, "");
                    placeButton(15, 370, 18, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                }
                else
                {
                    placeButton(5, 348, 54, 44, 40, false, "");
                    placeButton(6, 348, 104, 44, 40, false, "");
                    placeButton(4, 348, 164, -1, -1, true, "");
                }

                placeButton(13, 9, 164, -1, -1, false, "");
                placeButton(14, longPress ? 398 : 348, 164, -1, -1, false, "");

                placeButton(22, 2, 14, -1, -1, false, "1");
                placeButton(23, 34, 14, -1, -1, false, "2");
                placeButton(24, 66, 14, -1, -1, false, "3");
                placeButton(25, 2, 42, -1, -1, false, "4");
                placeButton(26, 34, 42, -1, -1, false, "5");
                placeButton(27, 66, 42, -1, -1, false, "6");
                placeButton(28, 2, 70, -1, -1, false, "7");
                placeButton(29, 34, 70, -1, -1, false, "8");
                placeButton(30, 66, 70, -1, -1, false, "9");
                placeButton(21, 34, 98, -1, -1, false, "0");

                // In landscape, the side panels are drawn left of the board at -drawOriginX and right
                // of it at x 240.
                painter.drawRegion(andYBase1Image, -drawOriginX, 0, 0, 0, adLeftWidth, 240);
                painter.drawRegion(andYBase2Image, 240, 0, 0, 0, adRightWidth, 240);
            }
        }

        redrawButtons();

        button4Enabled = true;

        growing = false;
        cancelEnabled = false;
        confirmEnabled = false;

        drawingLocked = false;
        arrowStateSaved = -1;
        pendingActive = false;
        arrowPending = false;

        drawArrowKeys(0, false);
        drawArrowKeys(1, false);
        drawArrowKeys(2, false);
        drawArrowKeys(3, false);
        drawArrowKeys(4, false);

        // Button 15's arrow state is reset only when the slot exists and is shown.
        if ((findSlot(15) != -1) && buttonVisible[findSlot(15)])
        {
            drawArrowKeys(15, false);
        }

        findHitButton(-1, -1, 0);

        painter.requestRefresh(3);


        painter.endDraw();
    }

    private void flushDirtyLow()
    {
        if (dirtyKey7 || dirtyKey8 || dirtyKey9 || dirtyKey10)
        {
            drawingLocked = true;
            synchronized (Locks.lock)
            {
                if (painter.isDrawing())
                {
                    if (dirtyKey7)
                    {
                        redrawButton(7);
                    }
                    if (dirtyKey8)
                    {
                        redrawButton(8);
                    }
                    if (dirtyKey9)
                    {
                        redrawButton(9);
                    }
                    if (dirtyKey10)
                    {
                        redrawButton(10);
                    }
                }
                else if (painter.isCanvasLocked())
                {
                    // Only the game thread may draw into an open frame; others defer the repaint
                    if (Thread.currentThread().getId() != gameThread.getId())
                    {
                        drawDeferred = true;
                        drawingLocked = false;
                        return;
                    }
                    boolean wasLocked = painter.isCanvasLocked();
                    if (!wasLocked)
                    {
                        painter.lockCanvas();
                    }

                    if (dirtyKey7)
                    {
                        redrawButton(7);
                    }
                    if (dirtyKey8)
                    {
                        redrawButton(8);
                    }
                    if (dirtyKey9)
                    {
                        redrawButton(9);
                    }
                    if (dirtyKey10)
                    {
                        redrawButton(10);
                    }

                    if (!wasLocked)
                    {
                        painter.unlockCanvas();
                    }
                }
                else
                {
                    painter.beginDraw();
                    if (dirtyKey7)
                    {
                        redrawButton(7);
                    }
                    if (dirtyKey8)
                    {
                        redrawButton(8);
                    }
                    if (dirtyKey9)
                    {
                        redrawButton(9);
                    }
                    if (dirtyKey10)
                    {
                        redrawButton(10);
                    }
                    painter.endDraw();
                }

                dirtyKey7 = false;
                dirtyKey8 = false;
                dirtyKey9 = false;
                dirtyKey10 = false;
            }

            drawingLocked = false;
        }
    }

    private void flushDirtyHigh()
    {
        if (dirtyKey7 || dirtyKey8 || dirtyKey9 || dirtyKey10 || dirtyKey11 || dirtyKey12)
        {
            drawingLocked = true;
            synchronized (Locks.lock)
            {
                if (painter.isDrawing())
                {
                    if (dirtyKey7)
                    {
                        redrawButton(7);
                    }
                    if (dirtyKey8)
                    {
                        redrawButton(8);
                    }
                    if (dirtyKey9)
                    {
                        redrawButton(9);
                    }
                    if (dirtyKey10)
                    {
                        redrawButton(10);
                    }
                    if (dirtyKey11)
                    {
                        redrawButton(11);
                    }
                    if (dirtyKey12)
                    {
                        redrawButton(12);
                    }
                }
                else if (painter.isCanvasLocked())
                {
                    // Only the game thread may draw into an open frame; others defer the repaint
                    if (Thread.currentThread().getId() != gameThread.getId())
                    {
                        drawDeferred = true;
                        drawingLocked = false;
                        return;
                    }
                    boolean wasLocked = painter.isCanvasLocked();
                    if (!wasLocked)
                    {
                        painter.lockCanvas();
                    }

                    if (dirtyKey7)
                    {
                        redrawButton(7);
                    }
                    if (dirtyKey8)
                    {
                        redrawButton(8);
                    }
                    if (dirtyKey9)
                    {
                        redrawButton(9);
                    }
                    if (dirtyKey10)
                    {
                        redrawButton(10);
                    }
                    if (dirtyKey11)
                    {
                        redrawButton(11);
                    }
                    if (dirtyKey12)
                    {
                        redrawButton(12);
                    }

                    if (!wasLocked)
                    {
                        painter.unlockCanvas();
                    }
                }
                else
                {
                    painter.beginDraw();

                    if (dirtyKey7)
                    {
                        redrawButton(7);
                    }
                    if (dirtyKey8)
                    {
                        redrawButton(8);
                    }
                    if (dirtyKey9)
                    {
                        redrawButton(9);
                    }
                    if (dirtyKey10)
                    {
                        redrawButton(10);
                    }
                    if (dirtyKey11)
                    {
                        redrawButton(11);
                    }
                    if (dirtyKey12)
                    {
                        redrawButton(12);
                    }

                    painter.endDraw();
                }

                dirtyKey7 = false;
                dirtyKey8 = false;
                dirtyKey9 = false;
                dirtyKey10 = false;
                dirtyKey11 = false;
                dirtyKey12 = false;
            }

            drawingLocked = false;
        }
    }

    /**
     * Waits 150 ms before applying the orientation. configOrientToSave records what was applied
     * before the config is saved.
     */
    private void applyLayoutChange()
    {
        sleepQuietly(150L);
        changeOrientation(andConfigOrient);
        // 新しい向きの画面にボタンを置き直し、時計も描き直す
        setupScreen();
        lastMinute = 0;
        configOrientToSave = andConfigOrient;
        saveConfig();
        redrawNeeded = true;
    }

    private int getBoardOffset()
    {
        return isBusy() ? 83 : 100;
    }

    private void updateSelection()
    {
        if (adShown)
        {
            arrowStateSaved = sceneIndex;
            arrowPending = true;
        }
        else
        {
            arrowStateSaved = -1;
            arrowPending = false;
        }
    }

    private int getPendingIndex()
    {
        return pointerDown[0] ? hoverIndex : -1;
    }

    private void clearHighlight()
    {
        resetTouchAreas(false);
    }

    private void setHighlight()
    {
        resetTouchAreas(true);
    }

    /**
     * -1 marks no last index, touch-area scene or hint.
     */
    private void resetSelection()
    {
        selectionCount = 0;
        flickVelY = -1;
        dialogCount = 0;
        touchAreaScene = -1;
        lastHint = -1;
        arrowStateSaved = -1;
        arrowPending = false;
    }

    private void drawFrame()
    {
        if (!portraitLayout || !Shisen.overlayMode)
        {
            game.requestBanner(true);

            if (portraitLayout)
            {
                if (touchTopLayout || keyTopLayout)
                {
                    bandsBlack = true;
                    boardBuffer.beginDraw();
                    drawFilledRect(0, -drawOriginY, 240, drawOriginY, Color.rgb(0, 0, 0));
                    boardBuffer.endDraw();
                }
            }
            else
            {
                bandsBlack = true;
                boardBuffer.beginDraw();
                drawFilledRect(-drawOriginX, 0, drawOriginX, 240, Color.rgb(0, 0, 0));
                drawFilledRect(240, 0, adRightWidth, 240, Color.rgb(0, 0, 0));
                boardBuffer.endDraw();
            }
        }
    }

    /**
     * A labelSwapTime of 0 means the one-minute label timer has not started. State -4 suspends both
     * the label swap and the hint timing.
     */
    private void updateTimers()
    {
        if ((findSlot(15) != -1) && (sceneIndex != -4))
        {
            if (labelSwapTime == 0L)
            {
                labelSwapTime = System.currentTimeMillis();
            }

            // Swap the label of button 15 once a minute
            if (System.currentTimeMillis() - labelSwapTime >= 60000L)
            {
                altTitle = !altTitle;
                labelSwapTime = System.currentTimeMillis();
                setCellText(15, altTitle ? " \u7121\u6599\n\u30b2\u30fc\u30e0" : " Moco\n\u30b2\u30fc\u30e0");
            }
        }

        if ((sceneIndex != -4) && !noticeShown)
        {
            // The banner is only timed from the third launch on. It is requested after a
            // special-key state has lasted 1 second without a touch. Any touch, or leaving that
            // state, resets it.
            if (launchCount >= 3)
            {
                if (isSpecialKey(sceneIndex))
                {
                    if (!hintActive)
                    {
                        hintActive = true;
                        hintTime = System.currentTimeMillis();
                    }
                }
                else
                {
                    hintActive = false;
                    hintReady = false;
                }

                if (pointerDown[0])
                {
                    hintActive = false;
                    hintReady = false;
                }

                if (hintActive && ((System.currentTimeMillis() - hintTime) >= 1000L))
                {
                    hintReady = true;
                }
                else
                {
                    hintReady = false;
                }

                if (Shisen.overlayMode)
                {
                    game.requestBanner(hintReady);
                }
            }
        }
    }

    private void drawCenteredMessage()
    {
        if (messageEndTime != 0L)
        {
            int savedSize = painter.getFontSize();
            painter.setFontSize(12);

            String text = getModeLabel(padShown);
            int textWidth = maxLineWidth(text) + 36;
            int left = (240 - textWidth) / 2;

            fillRoundedRect(left, 108, textWidth, 24, Color.rgb(51, 51, 51));
            drawRectOutline(left, 108, textWidth, 24, Color.rgb(255, 255, 0));
            drawTextColored(text, left + 18, 114, Color.rgb(255, 255, 255));
            painter.setFontSize(savedSize);
        }
    }

    private void checkMessageTimeout()
    {
        if ((System.currentTimeMillis() >= messageEndTime) && (messageEndTime != 0L))
        {
            messageEndTime = 0L;
            redrawNeeded = true;
        }
    }

    private void updateTimedEvents()
    {
        checkMessageTimeout();

        if (!noticeDone)
        {
            // The mini notice is dismissed 8 seconds after hintTime, and noticeDone is set so this
            // runs only once.
            if (noticeShown && ((System.currentTimeMillis() - hintTime) >= 8000L))
            {
                noticeShown = false;
                noticeDone = true;
                redrawNeeded = true;
            }

            switch (sceneIndex)
            {
                case -10399:
                case 0:
                    if (pointerDown[0] && noticeShown)
                    {
                        int pickX = touchX[0];
                        int pickY = touchY[0];

                        if (isInside(linkX, configStep + linkX, returnState, linkHeight + returnState, pickX, pickY))
                        {
                            openUrl(noticeEntries[linkIndex + 1]);
                        }
                    }

                    // The notice is kept unless the state is -10399 or the device has a 12-key
                    // pad. It is also kept in layouts without keys on top once menuTop is above 82.
                    if (((sceneIndex != -10399) && !has12Key) || (!touchTopLayout && !keyTopLayout && menuTop > 82))
                    {
                        break;
                    }
                    noticeShown = false;
                    noticeDone = true;
                    redrawNeeded = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The top edge is computed from the newline count and extraHeight, so the box is centred
     * vertically. With one newline and extraHeight = 100, the result is (240 - (16 + 48 + 100)) /
     * 2 = 38.
     */
    private int drawCenteredText(String text, int extraHeight, int width, boolean yes)
    {
        return drawMultilineBox(text, (240 - (countChar(text, '\n') * 16 + 48 + extraHeight)) / 2, extraHeight, width, yes);
    }

    private String relabelQuit(int index, String text)
    {
        return (sceneIndex == 0 || sceneIndex == 1 || sceneIndex == -1) && text.equals("\u7d42\u4e86") ? "\u7aef\u672b\n\u8a2d\u5b9a" : text;
    }

    private void drawIcon(int x, int y)
    {
        boardBuffer.drawRegion(menuArrowImage, x, y, 0, 0, 11, 11);
    }

    private void drawTile(int id, int x, int y)
    {
        int row;
        int col;
        if (id == -1)
        {
            row = 0;
            col = 9;
        }
        else if (id == 0x100000)
        {
            return;
        }
        else
        {
            int code = decodeSpriteIndex(id);

            col = code % 9;
            row = code / 9;
        }

        if (((5 <= stageType) && (stageType <= 9)) || (stageType == 13))
        {
            boardBuffer.drawImage(smallPutTilesImage, x, y);
            boardBuffer.drawRegion(smallTilesImage, x, y, tileWidth * col, row * tileHeight, tileWidth, tileHeight);
        }
        else
        {
            boardBuffer.drawImage(putTilesImage, x, y);
            boardBuffer.drawRegion(tilesImage, x, y, tileWidth * col, row * tileHeight, tileWidth, tileHeight);
        }
    }

    /**
     * The rectangle is recorded so later layout, such as the yes/no button widths, can use
     * boxWidth.
     */
    private void drawBox(int x, int y, int width, int height)
    {
        drawFilledRect(x, y, width, height, Color.rgb(0, 0, 0));
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxH = height;
    }

    private void drawThickLine(int x, int y, int length, int mode, int color, int count)
    {
        boardBuffer.setColor(color);
        while (true)
        {
            int next = count - 1;
            if (count <= 0)
            {
                return;
            }

            if (mode == 0)
            {
                boardBuffer.drawLine(x, y, x, y + length - 1);
                x++;
                count = next;
            }
            else
            {
                boardBuffer.drawLine(x, y, x + length - 1, y);
                y++;
                count = next;
            }
        }
    }

    private void drawYesNoButtons(int x, int y, int width, int height, boolean flag)
    {
        drawBox(x, y, width, height);

        int left = x + 6;
        int right = (boxWidth / 2) + x + 2;
        int buttonW = boxWidth / 2 - 8;
        int buttonTop = (y + height) - 32;

        drawFilledRect(left, buttonTop, buttonW, 26, Color.rgb(51, 51, 51));
        drawFilledRect(right, buttonTop, buttonW, 26, Color.rgb(51, 51, 51));

        drawTextColored("\u306f\u3044", (buttonW - 24) / 2 + left, buttonTop + 7, Color.rgb(255, 255, 255));
        drawTextColored("\u3044\u3044\u3048", (buttonW - 24) / 2 + right, buttonTop + 7, Color.rgb(255, 255, 255));

        clearHighlight();
        addChoiceButton(left, buttonTop, buttonW, 26, 0);
        addChoiceButton(right, buttonTop, buttonW, 26, 1);
    }

    private void setDragState(int id, int pointer, boolean down)
    {
        if (down)
        {
            switch (id)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 31:
                case 32:
                case 33:
                case 34:
                    autoPlaying = true;
                    dragIndex = pointer;
                    break;
                default:
                    break;
            }
        }
        else
        {
            autoPlaying = false;
        }
    }

    private void drawButton(int id, boolean pressed)
    {
        int index = findSlot(id);
        if (index >= 0)
        {
            if (buttonVisible[index])
            {
                drawCellLabel(id, new String(cellLabels[index]), buttonX[index] - drawOriginX, buttonY[index] - drawOriginY, buttonWidth[index], buttonHeight[index], pressed);
                keyPressed[index] = pressed;
            }
            else if ((id != 4 || button4Enabled) && (21 > id || id > 30 || growing) && (13 > id || id > 14 || confirmEnabled || cancelEnabled)
                    && (id != 14 || cancelEnabled || confirmEnabled) && (7 > id || id > 12 || drawingLocked))
            {
                restoreBackground(buttonX[index] - 1, buttonY[index] - 1, buttonWidth[index] + 2, buttonHeight[index] + 2);
                keyPressed[index] = false;
            }
        }
    }

    private void expireTimer(long now)
    {
        for (int slot = 1; slot < 28; slot++)
        {
            if (keyDeadlines[slot] != 0L && keyDeadlines[slot] <= now)
            {
                keyReleased[slot] = true;
                keyDeadlines[slot] = 0L;
                // Clears only this slot's bit. For slot 3 this clears the value 8 from
                // heldKeyBits.
                heldKeyBits = ~(1 << slot) & heldKeyBits;
                break;
            }
        }
    }

    private void drawTitle(String text)
    {
        drawMessageBox(text, maxLineWidth(text) + 24);
    }

    private void drawCenteredLabel(String text, int y)
    {
        drawTextPanel(text, (240 - (maxLineWidth(text) + 20)) / 2, y);
    }

    private void drawTextPanel(String text, int x, int y)
    {
        drawPanel(x, y, maxLineWidth(text) + 20, countChar(text, '\n') * 16 + 26);
        drawTextBox(text, x + 10, y + 7);
    }

    private void fillTextBackground(String text, int x, int y, int color)
    {
        boardBuffer.setColor(color);
        boardBuffer.fillRect(x, y, maxLineWidth(text), boardBuffer.getFontSize());
    }


   private void drawOutlinedText(String str, int offset, int offsetY, int color1, int color2) {
       this.drawTextColored(str, offset, offsetY + 1, color2);
       this.drawTextColored(str, offset + 1, offsetY, color2);
       this.drawTextColored(str, offset, offsetY - 1, color2);
       this.drawTextColored(str, offset - 1, offsetY, color2);
       this.drawTextColored(str, offset, offsetY, color1);
     }

     private void drawLabel(String str, int y, boolean isActive) {
       this.drawHighlightTextCentered(str, y);
       // The markers at x 20 and 220 are drawn only for an active label, and only after
       // clearHighlight.
       if (isActive) {
         this.clearHighlight();
         this.drawPageArrow(20, y + 5, Color.rgb(255, 255, 0), 0, 0);
         this.drawPageArrow(220, y + 5, Color.rgb(255, 255, 0), 1, 0);
       }
     }

     private void removeSelectedPair(boolean playSe) {
       // Both cells are marked 0x200000 before applyGravity runs, so settling already sees them
       // gone. The counters change only after it.
       this.matchPending = false;
       this.board[this.cursorRow][this.cursorCol] = 0x200000;
       this.board[this.selectedRow][this.selectedCol] = 0x200000;
       this.tileSelected = false;
       this.showPath = false;
       this.applyGravity();
       this.hintStep++;
       this.tilesLeft -= 2;
       // While benchmarkMode, no sound, clear screen or deadlock check happens; only the board and
       // the counters change.
       if (!this.benchmarkMode) {
         if (playSe) {
           this.playTakeSound();
         }
         if (this.tilesLeft <= 0) {
           if (playSe) {
             this.showStageClear();
           }
         }
         else if (this.noMovesLeft()) {
           this.setHeaderFooter("", "");
           this.boardBuffer.beginDraw();
           this.drawBoard();
           this.drawLineBelow("\u624b\u8a70\u308a\u3067\u3059\u2026");
           this.boardBuffer.endDraw();
           if (Thread.currentThread() == this.gameThread) {
             this.reloadBoard();
           } else {
             // A tap took the pair on the UI thread, where no key can come while reloadBoard waits
             // for one: there the message stays 2 seconds, then the same layout is dealt again.
             this.waitForKey(2000);
             this.sceneIndex = 105;
             this.yesChosen = true;
             this.handleNewGameKey(1);
           }
         }
       }
     }

     private void drawMessage(boolean shown, String text) {
       for (int i = 21; i <= 30; ++i) {
         this.drawButton(i, false);
       }
       if (!text.equals("") && !this.portraitLayout) {
         int slot = this.findSlot(29);
         int x = this.buttonX[slot] + this.buttonWidth[slot] / 2;
         int y = this.buttonY[slot] + this.buttonHeight[slot] + 4;
         // When shown, the text is centred under slot 29's button; otherwise restoreBackground is
         // called for that spot instead of drawing the text.
         if (shown) {
           this.drawOutlinedText(text, x - painter.stringWidth(text) / 2 - this.drawOriginX, y + 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
         else {
           this.restoreBackground(0, y, this.drawOriginX, 16);
         }
       }
       else if (!text.equals("") && this.portraitLayout && this.findSlot(22) != -1 && this.buttonY[this.findSlot(22)] < this.adTopHeight) {
         int slot26 = this.findSlot(26);
         int slot30 = this.findSlot(30);
         int x = this.buttonX[slot26];
         int y = this.buttonY[slot30] + 7;
         if (shown) {
           this.drawOutlinedText(text, x + 2, y - this.drawOriginY, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
         else {
           this.restoreBackground(x, y - 2, 40, 16);
         }
       }
     }

     // 角を1つ挟んだ2本の直線で結べるか(角のマスは空きであること)
     private boolean isOneTurnPath(int x1, int y1, int x2, int y2, int firstSegment) {
       // Tries the two L-shaped routes between (x1,y1) and (x2,y2). One goes across and then down
       // through corner (x2,y1); the other goes down and then across through corner (x1,y2). The
       // board is indexed board[row][col], so the corner cells are board[y1][x2] and
       // board[y2][x1]. The second leg is checked with firstSegment + 1. A corner must be exactly
       // 0x100000; a cell holding 0x200000 does not count as free here.
       if (this.tryStraightPath(x1, y1, x2, y1, firstSegment) && this.tryStraightPath(x2, y1, x2, y2, firstSegment + 1) && this.board[y1][x2] == 0x100000) {
         return true;
       }
       if (this.tryStraightPath(x1, y1, x1, y2, firstSegment) && this.tryStraightPath(x1, y2, x2, y2, firstSegment + 1) && this.board[y2][x1] == 0x100000) {
         return true;
       }
       return false;
     }

     private void showOptions() {
       this.drawBackground();
       this.drawHighlightTextCentered("\u30aa\u30d7\u30b7\u30e7\u30f3", 12);
       this.drawMenuItemRow("BGM音量", padLeft(this.volume, 4), "BGMの音量の設定です。0にするとBGMは鳴りません。左右キーで設定を変更してください。", 0);
       this.drawMenuItemRow("効果音音量", padLeft(this.effectLevel, 4), "効果音の音量の設定です。0にすると効果音は鳴りません。機種によっては効果音は鳴りません。", 1);
       this.drawMenuItemRow("背景タイプ", this.getBackgroundColorLabel(), "背景のタイプの設定です。", 2);
     }

     private void showHelp() {
       this.setHeaderFooter("", "\u623b\u308b");
       this.drawBackground();
       this.drawLabel("\u904a\u3073\u65b9 " + this.helpPage + "/6", 12, true);
       String text = "";
       switch (this.helpPage) {
         case 1:
           text = text + "\u25a0\u30e2\u30d0\u30a4\u30eb\u56db\u5ddd\u7701\uff0b\n";
           text = text + "\u300c\u30e2\u30d0\u30a4\u30eb\u56db\u5ddd\u7701\uff0b\u300d\u306f\u3001\u666e\u901a\u306e\u4e8c\u89d2\u53d6\u308a\u56db\u5ddd\u7701\u306b\u52a0\u3048\u3001\u4e00\u89d2\u53d6\u308a\u56db\u5ddd\u7701\u3084\u91cd\u529b\u4ed8\u304d\u56db\u5ddd\u7701\u3082\u904a\u3079\u308b\u56db\u5ddd\u7701\u30a2\u30d7\u30ea\u3067\u3059\u3002\u521d\u671f\u724c\u306e\u6570\u3084\u5927\u304d\u3055\u3082\u3044\u308d\u3044\u308d\u7528\u610f\u3055\u308c\u3066\u3044\u307e\u3059\u3002\n\n";
           text = text + "\u25a0\u30b2\u30fc\u30e0\u30e2\u30fc\u30c9\u306b\u3064\u3044\u3066\n";
           text = text + "\u25cf\u901a\u5e38\u724c\u30e2\u30fc\u30c9\n";
           text = text + "\u724c\u306e\u6570\u304c\u30d5\u30eb\uff08136\u500b\uff09\u3067\u306f\u306a\u3044\u30e2\u30fc\u30c9\u3067\u3059\u3002\u305f\u3060\u3057\u3001\u5168\u3066\u306e\u7a2e\u985e\u306e\u724c\u306f\u4f7f\u308f\u308c\u3066\u3044\u307e\u3059\uff08\u724c\uff14\u3064\u3042\u308b\u7d44\u3068\u724c\uff12\u3064\u3042\u308b\u7d44\u304c\u5b58\u5728\u3059\u308b\uff09\u3002\n\n";
           break;
         case 2:
           text = text + "\u25cf\u30d5\u30eb\u724c\u30e2\u30fc\u30c9\n";
           text = text + "\u5168\u3066\u306e\u724c\u3092\u7528\u3044\u3066\u3044\u308b\u30e2\u30fc\u30c9\u3067\u3059\u3002\n\n";
           text = text + "\u25cf\u4e00\u89d2\u56db\u5ddd\u7701\n";
           text = text + "\u901a\u5e38\u306e\u56db\u5ddd\u7701\u3068\u7570\u306a\u308a\u3001\u4e00\u89d2\u53d6\u308a\u3067\u724c\u3092\u53d6\u308a\u53bb\u308a\u53ef\u80fd\u3067\u3059\u3002\n\n";
           break;
         case 3:
           text = text + "\u25cf\u91cd\u529b\u4ed8\u304d\u56db\u5ddd\u7701\n";
           text = text + "\u53d6\u308a\u53bb\u3089\u308c\u3066\u7a7a\u304d\u5834\u6240\u3068\u306a\u3063\u305f\u7b87\u6240\u304c\u4e0a\u304b\u3089\u8a70\u307e\u308a\u307e\u3059\u3002\n\n";
           text = text + "\u91cd\u529b\u4ed8\u304d\u56db\u5ddd\u7701\u306e\u3055\u3081\u304c\u3081\u5f0f\u306f\u3001\u901a\u5e38\u306e\u91cd\u529b\u4ed8\u304d\u306e\u52d5\u4f5c\u306b\u52a0\u3048\u3001\u724c\u304c\u4e00\u3064\u3082\u306a\u3044\u5217\u304c\u767a\u751f\u3057\u305f\u5834\u5408\u306b\u5de6\u306b\u8a70\u307e\u308a\u307e\u3059\u3002\n\n";
           break;
         case 4:
           text = text + "\u25a0\u30eb\u30fc\u30eb\u8aac\u660e\n";
           text = text + "\u724c\u3068\u724c\u3092\u7d50\u3076\u7dda\u306e\u66f2\u304c\u308b\u56de\u6570\u304c\uff12\u56de\uff08\u4e00\u89d2\u56db\u5ddd\u7701\u306e\u5834\u5408\u306f\uff11\u56de\uff09\u4ee5\u5185\u3068\u306a\u308b\u5834\u5408\u3001\u305d\u306e\u724c\u3092\u53d6\u308a\u53bb\u308b\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\n\n";
           text = text + "\u5168\u3066\u306e\u724c\u3092\u53d6\u308a\u53bb\u308c\u3070\u30af\u30ea\u30a2\u3067\u3059\u3002\u30af\u30ea\u30a2\u6642\u9593\u304c\u6210\u7e3e\u3068\u3057\u3066\u6b8b\u308a\u307e\u3059\u3002\n\n";
           text = text + "\u3053\u306e\u30a2\u30d7\u30ea\u3067\u306f\u3001\u5168\u3066\u306e\u914d\u7f6e\u306f\u30af\u30ea\u30a2\u53ef\u80fd\u306a\u914d\u7f6e\u3068\u306a\u308a\u307e\u3059\u3002\u521d\u671f\u914d\u7f6e\u72b6\u614b\u304b\u3089\u3001\u53d6\u5f97\u53ef\u80fd\u7b87\u6240\uff08\u5f8c\u8ff0\uff09\u3092\u884c\u3063\u3066\u3044\u304f\u3068\u3001\u305d\u308c\u304c\u30af\u30ea\u30a2\u624b\u9806\u3068\u306a\u308a\u307e\u3059\u3002\n\n";
           break;
         case 5:
           text = text + "\u25a0\u53d6\u5f97\u53ef\u80fd\u7b87\u6240\u306b\u3064\u3044\u3066\n";
           text = text + "\u30e1\u30cb\u30e5\u30fc\u306e\u53d6\u5f97\u53ef\u80fd\u7b87\u6240\uff08\u30d2\u30f3\u30c8\uff09\u3092\u5b9f\u884c\u3059\u308b\u3068\u3001\u53d6\u5f97\u53ef\u80fd\u306a\u7b87\u6240\u3092\u8868\u793a\u3057\u307e\u3059\u3002\u6ce8\u610f\u3068\u3057\u3066\u3001\u3053\u306e\u6a5f\u80fd\u3092\u4f7f\u3046\u3068\u6210\u7e3e\u306f\u6b8b\u308a\u307e\u305b\u3093\u3002\u624b\u8a70\u308a\u6642\u306f\u3001\u81ea\u52d5\u3067\u624b\u8a70\u308a\u3092\u6307\u6458\u3057\u307e\u3059\u3002\n\n";
           text = text + "\u25a0\u554f\u984c\u756a\u53f7\u6307\u5b9a\u306b\u3064\u3044\u3066\n";
           text = text + "\u756a\u53f7\u6307\u5b9a\u3057\u3066\u30b2\u30fc\u30e0\u3092\u958b\u59cb\u3057\u307e\u3059\u3002\u540c\u3058\u756a\u53f7\u3067\u3042\u308b\u9650\u308a\uff08\u7570\u306a\u308b\u30d7\u30e9\u30c3\u30c8\u30d5\u30a9\u30fc\u30e0\u9593\u3067\u3082\uff09\u540c\u3058\u554f\u984c\u3068\u306a\u308a\u3001\u53cb\u9054\u306a\u3069\u3068\u7af6\u3046\u7528\u3067\u3059\u3002\u3053\u306e\u5834\u5408\u306f\u6210\u7e3e\u306f\u6b8b\u308a\u307e\u305b\u3093\u3002\n\n";
           break;
         case 6:
           text = text + "\u25a0\u56db\u5ddd\u7701\u30d9\u30f3\u30c1\u306b\u3064\u3044\u3066\n";
           text = text + "CPU\u306b\u3042\u3089\u304b\u3058\u3081\u6c7a\u3081\u3089\u308c\u305f\u914d\u7f6e\u30d1\u30bf\u30fc\u30f3\u3092\u89e3\u304b\u305b\u3001\u304b\u304b\u3063\u305f\u6642\u9593\u3092\u8a08\u6e2c\u3057\u307e\u3059\u3002\n\n";
           text = text + "\u56db\u5ddd\u7701\u30d9\u30f3\u30c1\u306e\u7d50\u679c\u306f\u6a5f\u7a2e\u306e\u6f14\u7b97\u51e6\u7406\u901f\u5ea6\u3068\u63cf\u5199\u901f\u5ea6\u306b\u3088\u3063\u3066\u5927\u304d\u304f\u7570\u306a\u308b\u70ba\u3001\u7aef\u672b\u306e\u51e6\u7406\u901f\u5ea6\u3092\u77e5\u308b\u306e\u306b\u9069\u3057\u3066\u3044\u307e\u3059\u3002\n\n";
           text = text + "\u25a0\u66f2\u63d0\u4f9b\nThanks! Example Sound\u69d8";
           break;
         default:
           break;
       }
       this.drawWrappedTextColored(text, 12, 36, Color.rgb(255, 255, 255), 216);
     }

     private void loadState() {
       DataInputStream input = null;
       try {
         input = SaveStorage.openInput("0", 0);
         this.dataVersion = input.readByte();
         this.scoreVersion = input.readByte();
         this.orientVersion = input.readByte();
         this.optionVersion = input.readByte();
         this.volume = input.readInt();
         // For each row i this reads ten bestScores, then registeredScores[i], then rankingIds[i]. The
         // three are interleaved, not stored as separate blocks. The 25 rows take 25 × 12 × 4 =
         // 1200 bytes.
         for (int i = 0; i < 25; ++i) {
           for (int j = 0; j < 10; ++j) {
             this.bestScores[i][j] = input.readInt();
           }
           this.registeredScores[i] = input.readInt();
           this.rankingIds[i] = input.readInt();
         }
         for (int i = 0; i < 25; ++i) {
           this.problemNumbers[i] = input.readInt();
         }
         this.hintStep = input.readInt();
         for (int i = 0; i < 80; ++i) {
           this.hintPairs[i] = input.readInt();
         }
         // After the resumable flag: the hint-used and numbered-board flags of the saved game,
         // then optionFlag (the three bytes keep the later offsets in place).
         this.canResume = input.readBoolean();
         this.hintUsed = input.readBoolean();
         this.numberedBoard = input.readBoolean();
         this.optionFlag = input.readBoolean();
         this.cursorPos = input.readInt();
         this.stageType = input.readInt();
         this.randomSeed = input.readInt();
         this.backgroundDesign = input.readInt();
         this.cursorCol = input.readInt();
         this.cursorRow = input.readInt();
         this.tilesLeft = input.readInt();
         this.playTime = input.readInt();
         for (int i = 0; i < 16; ++i) {
           for (int j = 0; j < 19; ++j) {
             this.board[i][j] = input.readInt();
           }
         }
         this.effectLevel = input.readInt();
         this.totalTiles = input.readInt();
         this.layoutDrawCount = input.readInt();
         this.savedSub = input.readInt();
         this.lastUpdateDate = input.readInt();
         this.latestVersion = input.readInt();
         // noticeEntries are length-prefixed modified UTF-8 strings, so this tail has no fixed size
         // and has to stay last.
         for (int i = 0; i < 20; ++i) {
           this.noticeEntries[i] = input.readUTF();
         }
         input.close();
       }
       catch (Exception e) {
         try {
           input.close();
         }
         catch (Exception ex) {
         }
       }
     }

     private void saveState() {
       DataOutputStream output = null;
       try {
         output = SaveStorage.openOutput("0", 0);
         output.writeByte(2);
         output.writeByte(1);
         output.writeByte(1);
         output.writeByte(1);
         output.writeInt(this.volume);
         for (int i = 0; i < 25; ++i) {
           for (int j = 0; j < 10; ++j) {
             output.writeInt(this.bestScores[i][j]);
           }
           output.writeInt(this.registeredScores[i]);
           output.writeInt(this.rankingIds[i]);
         }
         for (int i = 0; i < 25; ++i) {
           output.writeInt(this.problemNumbers[i]);
         }
         output.writeInt(this.hintStep);
         for (int i = 0; i < 80; ++i) {
           output.writeInt(this.hintPairs[i]);
         }
         output.writeBoolean(this.canResume);
         output.writeBoolean(this.hintUsed);
         output.writeBoolean(this.numberedBoard);
         output.writeBoolean(this.optionFlag);
         output.writeInt(this.cursorPos);
         output.writeInt(this.stageType);
         output.writeInt(this.randomSeed);
         output.writeInt(this.backgroundDesign);
         output.writeInt(this.cursorCol);
         output.writeInt(this.cursorRow);
         output.writeInt(this.tilesLeft);
         output.writeInt(this.playTime);
         for (int i = 0; i < 16; ++i) {
           for (int j = 0; j < 19; ++j) {
             output.writeInt(this.board[i][j]);
           }
         }
         output.writeInt(this.effectLevel);
         output.writeInt(this.totalTiles);
         output.writeInt(this.layoutDrawCount);
         output.writeInt(this.savedSub);
         output.writeInt(this.lastUpdateDate);
         output.writeInt(this.latestVersion);
         for (int i = 0; i < 20; ++i) {
           output.writeUTF(this.noticeEntries[i]);
         }
         output.close();
         SaveStorage.closeStorage();
       }
       catch (Exception e) {
         try {
           output.close();
           SaveStorage.closeStorage();
         }
         catch (Exception ex) {
         }
       }
     }

     private void updateMenuButtons() {
       // State 101 shows six menu labels and hides the board buttons. State 103 clears the labels
       // and shows the board buttons; the menu buttons are hidden there only when portraitLayout is
       // set and keyPadLayout is not. Every other state clears the labels and shows the menu
       // buttons.
       switch (this.sceneIndex) {
         case 101:
           this.setBoardButtonsVisible(false);
           this.setOptionLabels6("\u5225\u306e\n\u914d\u7f6e", "\u6700\u521d\n\u304b\u3089", "\u30d2\u30f3\u30c8",
                   "\u554f\u984c\n\u756a\u53f7", "\u56db\u5ddd\u7701\n\u30d9\u30f3\u30c1", "\u4fdd\u5b58");
           break;
         case 103:
           this.setOptionLabels6("", "", "", "", "", "");
           if (this.portraitLayout && !this.keyPadLayout) {
             this.setButtonsShown(false);
           }
           this.setBoardButtonsVisible(true);
           break;
         default:
           this.setOptionLabels6("", "", "", "", "", "");
           this.setBoardButtonsVisible(false);
           this.setButtonsShown(true);
           break;
       }
     }

     private int getPlatformCode() {
       return 1;
     }

     private void idleHook() {}

     // タッチ位置に該当する領域のIDを返す(無ければ-1)。looseがtrueなら広めの範囲でも探す
     private int findTouchArea(int x, int y, boolean loose) {
       // Areas answer only when the current screen is the one they were registered for and
       // inputFlags[0] is set; otherwise the result is -1. The strict pass allows 4 px left and
       // right, none above and 2 below. The whole strict pass runs before the loose one, so a
       // strict hit on a later area beats a loose hit on an earlier one.
       if (this.sceneIndex == this.touchAreaScene && this.inputFlags[0]) {
         for (int i = 0; i < this.dialogCount; ++i) {
           if (this.dialogX[i] - 4 <= x && x <= this.dialogX[i] + this.touchWidth[i] + 4 && this.dialogY[i] <= y && y <= this.dialogY[i] + this.touchHeight[i] + 2) {
             return this.touchIds[i];
           }
         }
         if (loose) {
           for (int i = 0; i < this.dialogCount; ++i) {
             if (this.dialogX[i] - 12 <= x && x <= this.dialogX[i] + this.touchWidth[i] + 12 && this.dialogY[i] - 4 <= y && y <= this.dialogY[i] + this.touchHeight[i] + 6) {
               return this.touchIds[i];
             }
           }
           return -1;
         }
         return -1;
       }
       return -1;
     }

     // 複数行テキストの最大幅
     private int measureMultilineWidth(String text) {
       int start = 0;
       int maxWidth = 0;
       while (true) {
         int newline = text.indexOf(10, start);
         if (newline == -1) {
           break;
         }
         int width = this.boardBuffer.stringWidth(text.substring(start, newline));
         if (width >= maxWidth) {
           maxWidth = width;
         }
         start = newline + 1;
       }
       int width = this.boardBuffer.stringWidth(text.substring(start));
       return width >= maxWidth ? width : maxWidth;
     }

     // 4枚組をquads組、2枚組をpairs組、空きマスにランダムに配置する
     private void placeTiles(int quads, int pairs) {
       // Each group takes one nextTileId() and fills 4 (or 2) cells with it, so every type
       // placed appears an even number of times. Rows and columns are drawn from 1..boardRows and
       // 1..boardCols, so row 0 and column 0 are never filled. At least 4 × quads + 2 × pairs empty
       // cells must exist in that area, otherwise the search loop never ends. Example: quads 30
       // and pairs 4 place 128 tiles.
       int placed = 0;
       while (quads > 0) {
         int tileType = this.nextTileId();
         int count = 0;
         while (count < 4) {
           int tries = 0;
           while (true) {
             int row = this.nextRandomBelow(this.boardRows) + 1;
             int col = this.nextRandomBelow(this.boardCols) + 1;
             if (this.board[row][col] == 0x100000) {
               if (tries < 20 && !this.canPlaceInRow(row)) {
                 tries++;
                 continue;
               }
               this.board[row][col] = tileType;
               count++;
               break;
             }
           }
         }
         quads--;
         placed += 4;
       }
       while (pairs > 0) {
         int tileType = this.nextTileId();
         int count = 0;
         while (count < 2) {
           int tries = 0;
           while (true) {
             int row = this.nextRandomBelow(this.boardRows) + 1;
             int col = this.nextRandomBelow(this.boardCols) + 1;
             if (this.board[row][col] == 0x100000) {
               if (tries < 20 && !this.canPlaceInRow(row)) {
                 tries++;
                 continue;
               }
               this.board[row][col] = tileType;
               count++;
               break;
             }
           }
         }
         pairs--;
         placed += 2;
       }
       // 一時的に確保していたマス(0x1000)を空きに戻す
       for (int i = 0; i < this.gridRows; ++i) {
         for (int j = 0; j < this.gridCols; ++j) {
           if (this.board[i][j] == 0x1000) {
             this.board[i][j] = 0x100000;
           }
         }
       }
       this.tilesLeft = placed;
       this.totalTiles = placed;
     }

    private void handlePlayKey(int act) {
        if (matchPending) {
            stopTimer(2);
            showPath = false;
            removeSelectedPair(true);
            if (sceneIndex == 107) {
                return;
            }
        }
        switch (act) {
        case 1:
            if (tileSelected) {
                if (cursorCol == selectedCol && cursorRow == selectedRow) {
                    tileSelected = false;
                    break;
                }
                if (canConnect(cursorCol, cursorRow, selectedCol, selectedRow)) {
                    matchPending = true;
                    showPath = true;
                    stopTimer(2);
                    startTimer(2);
                    playHitSound();
                }
                break;
            }
            // 1048576 marks an empty cell
            if (board[cursorRow][cursorCol] != 1048576) {
                selectedCol = cursorCol;
                selectedRow = cursorRow;
                tileSelected = true;
                playHitSound();
            }
            break;
        case 2:
            cursorRow = cursorRow <= minRow ? maxRow : cursorRow - 1;
            break;
        case 3:
            cursorRow = cursorRow >= maxRow ? minRow : cursorRow + 1;
            break;
        case 4:
            cursorCol = cursorCol <= minCol ? maxCol : cursorCol - 1;
            break;
        case 5:
            cursorCol = cursorCol >= maxCol ? minCol : cursorCol + 1;
            break;
        case 6:
            tileSelected = false;
            break;
        case 7:
            sceneIndex = 102;
            menuItems = mainMenuLabels;
            stopTimer(2);
            tileSelected = false;
            matchPending = false;
            showPath = false;
            break;
        case 9:
            menuCursor = 0;
            handleMenuKey(1);
            break;
        case 10:
            menuCursor = 2;
            handleMenuKey(1);
            break;
        case 11:
            menuCursor = 3;
            handleMenuKey(1);
            break;
        case 12:
            menuCursor = 1;
            handleMenuKey(1);
            break;
        case 13:
            menuCursor = 4;
            handleMenuKey(1);
            break;
        case 19:
            menuCursor = 5;
            handleMenuKey(1);
            break;
        default:
            break;
        }
        updateMenuButtons();
    }

    private void drawBoard() {
        // A time-only frame repaints just the clock strip (x 136 to 240, top 20 px) and skips the
        // board. The flag is cleared so the following frame is a full redraw.
        // 残り牌数と時計は白(直前に描いたカーソル枠の色を引き継がない)
        boardBuffer.setColor(Color.rgb(255, 255, 255));
        if (clockOnlyRedraw) {
            drawBackgroundRegion(136, 0, 104, 20);
            drawText(formatTime(playTime / 100), 144, 2);
            clockOnlyRedraw = false;
        } else {
            drawBackground();
            boardBuffer.drawRegion(bannerSprite, 6, 2, 0, 14, 44, 13);
            for (int row = 1; row <= boardRows; row++) {
                drawTileRow(board[row], boardLeft, boardTop + cellHeight * (row - 1), boardCols);
            }
            if (benchmarkMode) {
                drawText("-:--:--", 144, 2);
            } else {
                drawText(formatTime(playTime / 100), 144, 2);
            }
            if (tilesLeft >= 10) {
                drawText("" + tilesLeft, 47, 2);
            } else {
                drawText("" + tilesLeft, 61, 2);
            }
            int cursorColor = board[cursorRow][cursorCol] == 1048576 ? Color.rgb(102, 204, 255) : Color.rgb(0, 51, 204);
            // A path through the ring below or right of the board stays on the board: only the board
            // is drawn again once the pair is gone.
            boardBuffer.clip(0, 0, 240, 240);
            if (showPath) {
                // path offsets depend on the stage's tile layout
                if (5 <= stageType && stageType <= 9 || stageType == 13) {
                    cursorColor = Color.rgb(255, 0, 0);
                    for (int seg = 0; seg < pathLength; seg++) {
                        if (pathCols[seg][0] == pathCols[seg][1]) {
                            int length = (pathRows[seg][1] - pathRows[seg][0]) * cellHeight;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        drawThickLine(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0] + 1), length - 19, 0, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawThickLine(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 14, -length - 16, 0, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0] + 1), length - 9, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length - 9 + 2, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length - 9 + 2, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1] + 1), -length - 9, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                drawThickLine(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length + 3, 0, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawThickLine(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length + 3, 0, Color.rgb(255, 255, 0), 3);
                            }
                        } else {
                            int length = (pathCols[seg][1] - pathCols[seg][0]) * cellWidth;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        drawThickLine(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 7, length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawThickLine(tileX(pathCols[seg][1]) + 14, tileY(pathRows[seg][1]) + 7, -length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 7, length - 5, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length - 5, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length - 5, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1] + 1), tileY(pathRows[seg][1]) + 7, -length - 5, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                drawThickLine(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length + 3, 1, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawThickLine(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length + 3, 1, Color.rgb(255, 255, 0), 3);
                            }
                        }
                    }
                } else {
                    cursorColor = Color.rgb(255, 0, 0);
                    for (int seg = 0; seg < pathLength; seg++) {
                        if (pathCols[seg][0] == pathCols[seg][1]) {
                            int length = (pathRows[seg][1] - pathRows[seg][0]) * cellHeight;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        drawThickLine(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0] + 1), length - 20, 0, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawThickLine(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 20, -length - 20, 0, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0] + 1), length - 10, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length - 10, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length - 10, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1] + 1), -length - 10, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                drawThickLine(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length, 0, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawThickLine(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length, 0, Color.rgb(255, 255, 0), 3);
                            }
                        } else {
                            int length = (pathCols[seg][1] - pathCols[seg][0]) * cellWidth;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        // A horizontal one-segment path from column 2 to column 4
                                        // has length 2 × cellWidth, and the drawn span is 14 px
                                        // shorter: 18 px when cellWidth is 16.
                                        drawThickLine(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 10, length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawThickLine(tileX(pathCols[seg][1]) + 14, tileY(pathRows[seg][1]) + 10, -length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 10, length - 7, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length - 7, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawThickLine(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length - 7, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawThickLine(tileX(pathCols[seg][1] + 1), tileY(pathRows[seg][1]) + 10, -length - 7, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                drawThickLine(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length, 1, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawThickLine(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length, 1, Color.rgb(255, 255, 0), 3);
                            }
                        }
                    }
                }
                // The path is drawn in this frame only. The next full redraw shows the board
                // without it, even though matchPending is still set.
                showPath = false;
            }
            boardBuffer.unclip();
            // The cursor frame is hidden once the board is empty. Otherwise it is shown only when
            // menuKeyPressed is set or a matched pair is pending.
            if (tilesLeft > 0 && (menuKeyPressed || matchPending)) {
                drawFrame(tileX(cursorCol), tileY(cursorRow), cellWidth - 2, cellHeight - 2, cursorColor, 3);
            }
            if (tileSelected) {
                drawFrame(tileX(selectedCol), tileY(selectedRow), cellWidth - 2, cellHeight - 2, Color.rgb(255, 0, 0), 3);
            }
            if (showHint) {
                drawFrame(tileX(hintCols[0]), tileY(hintRows[0]), cellWidth - 2, cellHeight - 2, Color.rgb(255, 0, 255), 3);
                drawFrame(tileX(hintCols[1]), tileY(hintRows[1]), cellWidth - 2, cellHeight - 2, Color.rgb(255, 0, 255), 3);
                showHint = false;
            }
        }
    }

    private void handleMenuKey(int act) {
        switch (act) {
        case 1:
            switch (menuCursor) {
            case 0:
                sceneIndex = 104;
                // The yes/no prompt is skipped while at most four tiles have gone: with 144 tiles,
                // while 140 or more remain. yesChosen is forced and the restart runs at once,
                // using the screen state set just above, so that assignment must come first.
                if (tilesLeft >= totalTiles - 4) {
                    yesChosen = true;
                    handleNewGameKey(act);
                    break;
                }
                yesChosen = false;
                break;
            case 1:
                sceneIndex = 105;
                if (tilesLeft >= totalTiles - 4) {
                    yesChosen = true;
                    handleNewGameKey(act);
                    break;
                }
                yesChosen = false;
                break;
            case 2:
                showHint = true;
                hintUsed = true;
                if (searchHint(hintPairs[hintStep])) {
                    showHint = false;
                    setHeaderFooter("", "");
                    boardBuffer.beginDraw();
                    drawBoard();
                    showMessage("手詰まりです…");
                    boardBuffer.endDraw();
                    waitForKey(-1);
                    break;
                }
                sceneIndex = 101;
                break;
            case 3:
                sceneIndex = 103;
                break;
            case 4:
                yesChosen = false;
                sceneIndex = 106;
                break;
            case 5:
                {
                    // canResume is set before saveState so the saved state is marked as
                    // resumable.
                    canResume = true;
                    saveState();
                    boardBuffer.beginDraw();
                    showMessage("保存完了！");
                    boardBuffer.endDraw();
                    waitForKey(-1);
                    break;
                }
            case 6:
                canResume = true;
                saveState();
                titleCursor = 1;
                sceneIndex = 0;
                keyOperationMode = false;
                break;
            case 7:
                canResume = true;
                showExitScreen();
                break;
            default:
                break;
            }
            break;
        case 2:
            menuCursor = menuCursor <= 0 ? menuItems.length - 1 : menuCursor - 1;
            break;
        case 3:
            menuCursor = menuCursor < menuItems.length - 1 ? menuCursor + 1 : 0;
            break;
        case 7:
            // Play resumes with startTime set to now. Clearing clockOnlyRedraw makes the first
            // frame back redraw the whole board.
            startTime = System.currentTimeMillis();
            clockOnlyRedraw = false;
            sceneIndex = 101;
            break;
        default:
            break;
        }
    }

    private void layoutPad(int left, int y) {
        int[] offset = padOffset(-1, left, y);
        int top = y + 4;
        padShown = true;
        padX = offset[0] + left;
        padY = offset[1] + top;
        padWidth = scale(88);
        padHeight = scale(88);
        if (has12Key && leftHanded) {
            padX = 240 - (padX + 94);
        }
        placeButton(0, left + 34, top, 20, 38, true, "");
        placeButton(1, left + 34, top + 50, 20, 38, true, "");
        placeButton(2, left, top + 34, 38, 26, true, "");
        top += 34;
        placeButton(3, left + 50, top, 38, 26, true, "");
    }

    private void addYesNoButton(int x, int y, int value) {
        String label;
        if (value == 0) {
            label = "はい";
        } else {
            label = "いいえ";
        }
        // Value 0 is the yes button and 1 the no button. The rect starts 4 px up and left of the
        // text origin and is 8 px wider and 4 px taller than the text, plus ifTouchMode's 8 and 4.
        dialogX[dialogCount] = x - 4;
        dialogY[dialogCount] = y - 4;
        dialogLabel[dialogCount] = label;
        buttonSubLabel[dialogCount] = null;
        touchWidth[dialogCount] = painter.stringWidth(label) + 8 + ifTouchMode(8);
        buttonTextHeight[dialogCount] = painter.getFontHeight();
        touchHeight[dialogCount] = buttonTextHeight[dialogCount] + 4 + ifTouchMode(4);
        touchIds[dialogCount] = value;
        if (yesChosen && value == 0 || !yesChosen && value == 1) {
            drawRectOutline(x - 5, y - 5, touchWidth[dialogCount] + 1, touchHeight[dialogCount] + 1, Color.rgb(255, 255, 0));
            drawRectOutline(x - 6, y - 6, touchWidth[dialogCount] + 3, touchHeight[dialogCount] + 3, Color.rgb(255, 255, 0));
        }
        dialogCount++;
        drawTouchArea(value, findTouchArea(touchX[0], touchY[0], false) == value);
    }

    private int hitMenuItem(int x, int y) {
        if (sceneIndex == menuScreen && pointerDown[0]) {
            if (menuLeft <= x && x <= menuLeft + menuWidth &&
                    menuTop <= y && y < menuTop + menuItemCount * menuRowHeight) {
                int i = (y - menuTop) / menuRowHeight;
                if (menuItemEnabled[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void drawMenu() {
        if (!exitPromptRequested && !compactLayout) {
            // Five stage types share one category name: stageType 7 uses stageGroupNames[1].
            drawCenteredLabel(stageGroupNames[stageType / 5] + " " + stageNames[stageType][0], 20);
        }
        drawList(mainMenuLabels, menuCursor);
    }

    private void handleNewGameKey(int act) {
        boolean sameLayout = false;
        switch (act) {
        case 1:
            if (yesChosen) {
                int savedElapsed = this.playTime;
                if (sceneIndex == 105) {
                    sameLayout = true;
                }
                if (sceneIndex == 104) {
                    random = new Random();
                    randomSeed = random.nextInt();
                }
                setRandomSeed(randomSeed);
                sameLayoutRestart = sameLayout;
                newGame();
                if (sameLayout) {
                    this.playTime = savedElapsed;
                }
                break;
            }
            sceneIndex = 101;
            break;
        case 4:
        case 5:
            yesChosen ^= true;
            break;
        case 7:
        case 9:
        case 12:
            sceneIndex = 101;
            break;
        default:
            actionPending = false;
            break;
        }
    }

    private int hitButton(int x, int y) {
        for (int i = 0; i < dialogCount; i++) {
            if (dialogX[i] - 12 <= x &&
                x <= dialogX[i] + touchWidth[i] + 12 &&
                dialogY[i] - 12 <= y &&
                y <= dialogY[i] + touchHeight[i] + 12) {
                return touchIds[i];
            }
        }
        return -1;
    }

    private void showNewLayoutPrompt() {
        setHeaderFooter("", "戻る");
        drawYesNoMessage("別の配置で最初からプレー\nしなおしますか？", 200, yesChosen);
    }

    private void handleBenchmarkKey(int act) {
        switch (act) {
        case 1:
            if (yesChosen) {
                setRandomSeed(1532436L);
                updateInfoText(1, "");
                updateInfoText(2, "");
                redrawSoftKeys();
                int runs = 5;
                long start = System.currentTimeMillis();
                // plays five games automatically by following the hints
                while (runs-- > 0) {
                    sameLayoutRestart = false;
                    newGame();
                    do {
                        benchmarkMode = true;
                        searchHint(hintPairs[hintStep]);
                        if (sceneIndex == 101) {
                            cursorCol = hintCols[0];
                            selectedCol = hintCols[1];
                            cursorRow = hintRows[0];
                            selectedRow = hintRows[1];
                            matchPending = true;
                            tileSelected = true;
                            showPath = true;
                            boardBuffer.beginDraw();
                            drawBoard();
                            boardBuffer.endDraw();
                            removeSelectedPair(false);
                            boardBuffer.beginDraw();
                            drawBoard();
                            boardBuffer.endDraw();
                            if (tilesLeft <= 0) {
                                break;
                            }
                        }
                    } while (sceneIndex == 101);
                }
                // newGame showed the play's keys; the result and the title after it show none.
                setOptionLabels6("", "", "", "", "", "");
                // playTime is reused to hold the wall-clock total of all five games.
                playTime = (int) (System.currentTimeMillis() - start);
                boardBuffer.beginDraw();
                showMessage(playTime + "ms で実行完了。");
                boardBuffer.endDraw();
                waitForKey(-1);
                titleCursor = 0;
                canResume = false;
                saveState();
                sceneIndex = 0;
                keyOperationMode = false;
                break;
            }
            sceneIndex = 101;
            break;
        case 4:
        case 5:
            yesChosen ^= true;
            break;
        case 7:
        case 13:
            sceneIndex = 101;
            break;
        default:
            actionPending = false;
            break;
        }
    }

    private void showSameLayoutPrompt() {
        setHeaderFooter("", "戻る");
        drawYesNoMessage("同じ配置を最初からプレー\nしなおしますか？", 200, yesChosen);
    }

    private void handleKey(int act) {
        switch (sceneIndex) {
        case 101:
            handlePlayKey(act);
            break;
        case 102:
            handleMenuKey(act);
            break;
        case 103:
            switch (act) {
            case 1:
                // The stage seed becomes randomSeed, and state is saved before newGame replaces
                // the board. numberedBoard is set again after newGame so it ends true whatever newGame
                // does with it.
                randomSeed = this.problemNumbers[this.stageType];
                setRandomSeed(this.problemNumbers[this.stageType]);
                saveState();
                numberedBoard = true;
                sameLayoutRestart = false;
                newGame();
                numberedBoard = true;
                break;
            case 2:
                this.problemNumbers[this.stageType]++;
                if (this.problemNumbers[this.stageType] > 999999) {
                    this.problemNumbers[this.stageType] = 0;
                }
                break;
            case 3:
                this.problemNumbers[this.stageType]--;
                if (this.problemNumbers[this.stageType] < 0) {
                    this.problemNumbers[this.stageType] = 999999;
                }
                break;
            case 6:
                this.problemNumbers[this.stageType] = 0;
                break;
            case 7:
                startTime = System.currentTimeMillis();
                clockOnlyRedraw = false;
                sceneIndex = 101;
                break;
            default:
                {
                    // number keys append a digit to the six-digit seed
                    int digit = keyToDigit(act);
                    if (digit >= 0) {
                        this.problemNumbers[this.stageType] *= 10;
                        this.problemNumbers[this.stageType] += digit;
                        this.problemNumbers[this.stageType] %= 1000000;
                    }
                    break;
                }
            }
            break;
        case 104:
        case 105:
            handleNewGameKey(act);
            break;
        case 106:
            handleBenchmarkKey(act);
            break;
        default:
            break;
        }
    }



  private void drawNotice(int left, int top) {
        if (!noticeDone) {
            if (launchCount >= 3) {
                // The message is picked once per hintActive, so it stays the same across redraws.
                if (!hintActive) {
                    hintActive = true;
                    // Picks an even index 0..18 from the last digit of extraLaunchCount, ignoring
                    // sign: -23 gives 6. noticeEntries is read in pairs: the message at the even
                    // index, and at the next index the target opened by key 6 in state -4.
                    linkIndex = extraLaunchCount % 10 > 0 ? extraLaunchCount % 10 : -(extraLaunchCount % 10);
                    linkIndex *= 2;
                    hintTime = System.currentTimeMillis();
                }

                int savedSub = painter.getFontSize();
                painter.setFontSize(12);
                String body = noticeEntries[linkIndex];
                int lines = 0;
                for (int idx = 0; idx < body.length(); idx++) {
                    if (body.charAt(idx) == 10) {
                        lines++;
                    }
                }
                int width = maxLineWidth(body) + 24;
                int height = 32 + (lines + 1) * 16;
                drawFilledRect(left, top, width, height, Color.argb(176, 0, 0, 0));
                linkX = left;
                returnState = top;
                configStep = width;
                linkHeight = height;
                drawTextColored("ミニお知らせ", left + 8, top + 6, Color.rgb(255, 255, 0));
                drawTextColored(noticeEntries[linkIndex], left + 12, top + 24, Color.rgb(255, 255, 255));
                painter.setFontSize(savedSub);

                noticeShown = true;
            }
        }
    }



    private void showConfirmDialog() {
        setHeaderFooter("", "戻る");
        drawYesNoMessage("四川省ベンチマークテストを\n行いますか？", 200, yesChosen);
    }

    private void onTick(int tickCode) {
        switch (tickCode) {
            case 1: {
                if (sceneIndex == 101 ||
                        sceneIndex == 103) {
                    if (!benchmarkMode) {
                        // elapsed time is kept in hundredths of a second
                        playTime += 5;

                        int secondsNow = playTime / 100;
                        int secondsBefore = (playTime - 5) / 100;
                        if (secondsNow != secondsBefore) {
                            clockOnlyRedraw = true;
                            actionPending = true;
                        }

                        // catch up when the tick arrived late
                        long current = System.currentTimeMillis();
                        long workTime = current - startTime - 50L;
                        if (workTime > 0) {
                            playTime = (int) (workTime / 10 + playTime);
                        }
                        startTime = current;
                    }
                }
            }
            break;
            case 2: {
                if (matchPending) {
                    removeSelectedPair(true);
                }
            }
            // Case 2 always sets actionPending, whether or not matchPending ran the no-moves check.
            actionPending = true;
            break;
        }
    }

    private void drawMenuButton(int pos, int top) {
        String label = "";
        String value = "";

        switch (menuActions[pos]) {
            case 0:
                label = "時計表示";
                value = getClockLabel();
                break;
            case 1:
                label = "サブキー使用";
                value = getSubKeyUseLabel();
                break;
            case 2:
                label = "サブキー位置";
                value = getPanelSideLabel();
                break;
            case 3:
                label = "画面スリープ" + (keyOperationMode ? "(#)" : "");
                value = getScreenSleepLabel();
                break;
            case 4:
                label = "ﾅﾋﾞｹﾞｰｼｮﾝﾊﾞｰ";
                value = getNavBarLabel();
                break;
            case 5:
                label = "タッチ位置";
                value = "調整する";
                break;
        }
        drawShadowText(label, 28, top + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        addLabel(128, top, 80, 22, pos, value);
    }

    private void drawScreen() {
            switch (sceneIndex) {
                case 101:
                    setHeaderFooter("解除", "ﾒﾆｭｰ");
                    drawBoard();
                    break;
                case 102:
                    setHeaderFooter("", "戻る");
                    drawMenu();
                    break;
                case 103:
                    updateInfoText(1, "ｸﾘｱ");
                    updateInfoText(2, "戻る");
                    redrawSoftKeys();
                    drawTitle("No." + padZeros(problemNumbers[stageType], 6));
                    break;
                case 104:
                    showNewLayoutPrompt();
                    break;
                case 105:
                    showSameLayoutPrompt();
                    break;
                case 106:
                    showConfirmDialog();
                    break;
            }
    }

    private void onKeyPressed(int action) {
        switch (sceneIndex) {
            case -4:
                switch (action) {
                    case 1:
                        returnToTitle();
                        break;
                    case 6:
                        openUrl(noticeEntries[linkIndex + 1]);
                        break;
                }
                break;
            case -3:
                endGame();
                break;
            case 5:
                switch (action) {
                    case 1:
                        if (newRank != -99) {
                            showInterstitialIfNeeded();
                        }
                        newRank = 0;
                        savedSub = 0;
                        sceneIndex = 0;
                        break;
                    case 4:
                        // The stage index wraps at both ends of 0..stageCount-1. Cursor position
                        // then follows a 5-wide grid: index 7 gives column 2, row 1.
                        cursorPos = cursorPos <= 0 ? stageCount - 1 : cursorPos - 1;
                        break;
                    case 5:
                        cursorPos = cursorPos >= stageCount - 1 ? 0 : cursorPos + 1;
                        break;
                    case 6:
                        sceneIndex = 17;
                        confirmQuestion = 0;
                        break;
                    case 7:
                        if (newRank != -99) {
                            showInterstitialIfNeeded();
                        }
                        stageType = -1;
                        sceneIndex = newRank == -99 ? 2 : 0;
                        newRank = 0;
                        savedSub = 0;
                        break;
                }
                cursorX = cursorPos % 5;
                cursorY = cursorPos / 5;
                rankCursorX = cursorX;
                rankCursorY = cursorY;
                stageType = getStageAt(cursorPos);
                break;
            case 7:
                switch (action) {
                    case 1:
                    case 7:
                        // A rank from 1 to 100 goes to confirmation only while it is below
                        // netPlayerCount/50 + 3. For example, netPlayerCount 120 allows ranks 1..4.
                        if (netResult == 1 && 1 <= netRank && netRank <= 100 && netRank < netPlayerCount / 50 + 3) {
                            sceneIndex = 17;
                            confirmQuestion = 1;
                            break;
                        }
                        sceneIndex = 5;
                        break;
                }
                break;
            case 10:
                switch (action) {
                    case 1:
                    case 7:
                        sceneIndex = 5;
                        break;
                }
                break;
            case 15:
                switch (action) {
                    case 1:
                    case 5:
                        helpPage = helpPage < 6 ? helpPage + 1 : 1;
                        break;
                    case 4:
                        helpPage = helpPage <= 1 ? 6 : helpPage - 1;
                        break;
                    case 7:
                        sceneIndex = 0;
                        break;
                }
                break;
            case 17:
                switch (action) {
                    case 1:
                        // confirmQuestion records which question state 17 is asking. Key 1 applies
                        // yesChosen, keys 4/5 toggle it, and key 7 backs out to that question's
                        // origin state.
                        switch (confirmQuestion) {
                            case 0:
                                if (yesChosen) {
                                    sceneIndex = 6;
                                } else {
                                    sceneIndex = 5;
                                }
                                break;
                            case 1:
                                if (yesChosen) {
                                    sceneIndex = 9;
                                    commentRequested = true;
                                } else {
                                    sceneIndex = 5;
                                }
                                break;
                            case 2:
                                if (yesChosen) {
                                    clearScreen();
                                    // A new Random and seed are drawn, and sameLayoutRestart is cleared,
                                    // so newGame builds a fresh board rather than repeating the
                                    // previous one.
                                    random = new Random();
                                    randomSeed = random.nextInt();
                                    setRandomSeed(randomSeed);

                                    sameLayoutRestart = false;
                                    newGame();
                                } else {
                                    sceneIndex = 1;
                                }
                                break;
                        }
                        break;
                    case 4:
                    case 5:
                        yesChosen = !yesChosen;
                        break;
                    case 7:
                        switch (confirmQuestion) {
                            case 0:
                                sceneIndex = 5;
                                break;
                            case 1:
                                sceneIndex = 5;
                                break;
                            case 2:
                                sceneIndex = 1;
                                break;
                        }
                        break;
                }
                break;
            default:
                handleScreenKey(action);
                break;
        }
    }

    private boolean handleCalibrationEvent(int code, int value) {
        boolean handled = false;
        switch (code) {
            case 3:
                if (sceneIndex == -10340) {
                    boardBuffer.beginDraw();
                    drawConfigScreen();
                    boardBuffer.endDraw();
                    return true;
                }
            break;
            case 0:
                if (sceneIndex == -10340) {
                    finishCalibration(value);
                    handled = true;
                }
                // finishCalibration may change sceneIndex, so the state is tested again before
                // redrawing.
                if (sceneIndex == -10340) {
                    boardBuffer.beginDraw();
                    drawConfigScreen();
                    boardBuffer.endDraw();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    private int nextTileId() {
        for (; ; ) {
            int id = nextRandomBelow(34);
            if (tileCounts[id] >= 1) {
                continue;
            }
            tileCounts[id]++;
            return toSpriteIndex(id);
        }
    }

    private int randomBelow(int margin) {
        if (margin <= 0) {
            return 0;
        }

        int draw = random.nextInt() / 100;
        if (draw < 0) {
            draw *= -1;
        }
        return draw % margin;
    }

    private void loadSound(int id, int resourceId) {
        soundIds[id] = soundPool.load(game.getApplicationContext(), resourceId, 1);
    }

    private int keyToDigit(int action) {
        int result = 0;
        switch (action) {
            case 8:
                result = 0;
                break;
            case 9:
                result = 1;
                break;
            case 10:
                result = 2;
                break;
            case 11:
                result = 3;
                break;
            case 12:
                result = 4;
                break;
            case 13:
                result = 5;
                break;
            case 14:
                result = 6;
                break;
            case 15:
                result = 7;
                break;
            case 16:
                result = 8;
                break;
            case 17:
                result = 9;
                break;
            default:
                result = -1;
        }

        return result;
    }

    private void newGame() {
        // With sameLayoutRestart set, nextRandom is first called layoutDrawCount times. Otherwise
        // layoutDrawCount is refreshed from randomDrawCount on every attempt.
        if (sameLayoutRestart) {
            for (int idx = 0; idx < layoutDrawCount; idx++) {
                nextRandom();
            }
        }
        // Layouts are regenerated until isSolvable accepts one. The progress title is redrawn
        // on each attempt.
        for (;;) {
            if (!sameLayoutRestart) {
                layoutDrawCount = randomDrawCount;
            }
            buildLayout();

            boardBuffer.beginDraw();
            drawTitle("問題生成中");
            boardBuffer.endDraw();

            if (!isSolvable()) {
                continue;
            }
            break;
        }

        tilesLeft = totalTiles;

        // Places the cursor on the first cell, in row-major order, that no longer holds the reset
        // value 1048576. Setting idx past boardRows also ends the outer loop.
        for (int idx = 1; idx <= boardRows; idx++) {
            for (int jdx = 1; jdx <= boardCols; jdx++) {
                if (board[idx][jdx] != 1048576) {
                    cursorCol = jdx;
                    cursorRow = idx;
                    idx = boardRows + 1;
                    break;
                }
            }
        }

        playTime = 0;

        if (numberedBoard) {
            if (!sameLayoutRestart) {
                setHeaderFooter("", "");
                resetSelection();
                drawBoard();
                drawLineBelow("開始準備ができました。");
                resumeRendering();

                waitForKey(-1);
            }
        }

        stopTimer(1);
        startTimer(1);

        computeBounds();

        startTime = System.currentTimeMillis();
        startNewGame();

        // State 101 is one of the two states in which onTick advances the timer, so
        // startTime must be set just before it.
        sceneIndex = 101;
        updateMenuButtons();
    }

    private void playSound(int id, int volume) {
        if (volume == 0) {
            return;
        }
        long current = System.currentTimeMillis();
        if (current - soundLastPlayed[id] >= 50) {
            soundPool.play(soundIds[id], volume / 100.0f, volume / 100.0f, 0, 0, 1.0f);
            soundLastPlayed[id] = current;
        }
    }

    private int saveScore(int score, int chapter) {
        int slot = chapter * 48 + 8;
        DataOutputStream dos;

        try {
            dos = SaveStorage.openOutput("0", slot);
        } catch (Exception e) {
            return 0;
        }

        boolean inserted = false;

        int rank = 0;
        try {
            for (int i = 0, idx = 0; idx < 10; idx++) {
                if (score < bestScores[chapter][idx] || inserted) {
                    dos.writeInt(bestScores[chapter][i]);
                    i++;
                } else {
                    dos.writeInt(score);
                    inserted = true;
                    rank = idx + 1;
                }
            }

            dos.close();
            SaveStorage.closeStorage();


            // The list is read back from storage so bestScores matches what was written. Read or
            // write failures are swallowed, and the rank is still returned.
            DataInputStream dis = SaveStorage.openInput("0", slot);
            for (int idx = 0; idx < 10; idx++) {
                bestScores[chapter][idx] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
        }
        return rank;
    }

    private void configureLayout() {
        cellWidth = 17;
        cellHeight = 23;
        boardRows = 8;
        boardCols = 12;
        boardLeft = 19;
        boardTop = 36;
        gridRows = 10;
        gridCols = 14;
        tileWidth = 16;
        tileHeight = 22;
        switch (stageType) {
            case 0:
            case 3:
            case 10:
            case 12:
                break;
            case 1:
            case 2:
            case 4:
            case 11:
            case 14:
                boardLeft = 10;
                boardTop = 24;
                boardRows = 9;
                boardCols = 13;
                gridRows = 11;
                gridCols = 15;
                break;
            default:
                cellWidth = 13;
                cellHeight = 18;
                boardRows = 12;
                boardCols = 18;
                boardLeft = 10;
                boardTop = 30;
                gridRows = 16;
                gridCols = 19;
                tileWidth = 13;
                tileHeight = 17;
        }
    }

    private void waitForKey(int duration) {
        dirtyBoard = true;
        int value = duration / 15;
        stopTimer(0);
        while (getHeldKeys() != 0) {
            sleep(15);
        }
        while (getHeldKeys() == 0) {
            sleep(15);
            if (duration != -1 && --value == 0) {
                break;
            }
        }
        clearSelections();

        stopTimer(0);
        startTimer(0);
        refreshDisplay();


        dirtyBoard = false;

    }

    private String formatTime(int sec) {
        int minutes = (sec / 60) % 60;

        String result = "" + (sec / 3600);
        result += ":";

        if (minutes < 10) {
            result += "0";
        }

        result += minutes;
        result += ":";

        sec %= 60;

        if (sec < 10) {
            result += "0";
        }

        result += sec;

        return result;
    }

    private void buildLayout() {
        configureLayout();

        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                board[row][col] = 1048576;
            }
        }

        for (int idx = 0; idx < 34; idx++) {
            tileCounts[idx] = 0;
        }

        switch (stageType) {
            case 0:
            case 10:
            case 12:
                placeTiles(20, 8);
                break;
            case 1:
            case 11:
                // Cells set to 0x1000 here are marked before placeTiles runs.
                board[1][1] = 0x1000;
                placeTiles(24, 10);
                break;
            case 2:
                board[9][1] = 0x1000;
                board[9][2] = 0x1000;
                board[9][3] = 0x1000;
                board[9][4] = 0x1000;
                board[9][5] = 0x1000;
                board[9][6] = 0x1000;
                board[9][8] = 0x1000;
                board[9][9] = 0x1000;
                board[9][10] = 0x1000;
                board[9][11] = 0x1000;
                board[9][12] = 0x1000;
                board[9][13] = 0x1000;
                board[8][1] = 0x1000;
                board[8][2] = 0x1000;
                board[8][3] = 0x1000;
                board[8][4] = 0x1000;
                board[8][5] = 0x1000;
                board[8][9] = 0x1000;
                board[8][10] = 0x1000;
                board[8][11] = 0x1000;
                board[8][12] = 0x1000;
                board[8][13] = 0x1000;
                board[7][1] = 0x1000;
                board[7][2] = 0x1000;
                board[7][3] = 0x1000;
                board[7][11] = 0x1000;
                board[7][12] = 0x1000;
                board[7][13] = 0x1000;
                board[6][1] = 0x1000;
                board[6][13] = 0x1000;

                board[1][1] = 0x1000;
                board[1][7] = 0x1000;
                board[1][13] = 0x1000;
                placeTiles(8, 26);
                break;
          case 3:
            board[3][3] = 0x1000;
            board[3][4] = 0x1000;
            board[3][9] = 0x1000;
            board[3][10] = 0x1000;
            board[6][3] = 0x1000;
            board[6][4] = 0x1000;
            board[6][9] = 0x1000;
            board[6][10] = 0x1000;

            board[1][1] = 0x1000;
            board[8][12] = 0x1000;
            board[1][12] = 0x1000;
            board[8][1] = 0x1000;

            board[1][6] = 0x1000;
            board[1][7] = 0x1000;
            board[8][6] = 0x1000;
            board[8][7] = 0x1000;
            board[4][6] = 0x1000;
            board[4][7] = 0x1000;
            board[5][6] = 0x1000;
            board[5][7] = 0x1000;
            placeTiles(12, 14);
            break;
            case 4:
                board[4][6] = 0x1000;
                board[4][7] = 0x1000;
                board[4][8] = 0x1000;
                board[5][6] = 0x1000;
                board[5][7] = 0x1000;
                board[5][8] = 0x1000;
                board[6][6] = 0x1000;
                board[6][7] = 0x1000;
                board[6][8] = 0x1000;

                board[1][1] = 0x1000;
                board[9][13] = 0x1000;
                board[1][13] = 0x1000;
                board[9][1] = 0x1000;

                board[3][3] = 0x1000;
                board[7][11] = 0x1000;
                board[3][11] = 0x1000;
                board[7][3] = 0x1000;

                board[2][4] = 0x1000;
                board[8][10] = 0x1000;
                board[2][10] = 0x1000;
                board[8][4] = 0x1000;


                board[5][1] = 0x1000;
                board[5][13] = 0x1000;
                board[1][7] = 0x1000;
                board[9][7] = 0x1000;

                board[5][5] = 0x1000;
                board[5][9] = 0x1000;
                board[3][7] = 0x1000;
                board[7][7] = 0x1000;
                placeTiles(15, 14);
                break;
            case 14:
                board[1][2] = 0x1000;
                board[1][3] = 0x1000;
                board[1][4] = 0x1000;
                board[1][5] = 0x1000;
                board[1][6] = 0x1000;
                board[1][7] = 0x1000;
                board[1][8] = 0x1000;
                board[1][9] = 0x1000;
                board[1][10] = 0x1000;
                board[1][11] = 0x1000;
                board[1][12] = 0x1000;
                board[2][3] = 0x1000;
                board[2][4] = 0x1000;
                board[2][5] = 0x1000;
                board[2][6] = 0x1000;
                board[2][7] = 0x1000;
                board[2][8] = 0x1000;
                board[2][9] = 0x1000;
                board[2][10] = 0x1000;
                board[2][11] = 0x1000;

                board[3][3] = 0x1000;
                board[3][4] = 0x1000;
                board[3][5] = 0x1000;
                board[3][6] = 0x1000;
                board[3][7] = 0x1000;
                board[3][8] = 0x1000;
                board[3][9] = 0x1000;
                board[3][10] = 0x1000;
                board[3][11] = 0x1000;

                board[4][4] = 0x1000;
                board[4][5] = 0x1000;
                board[4][6] = 0x1000;
                board[4][7] = 0x1000;
                board[4][8] = 0x1000;
                board[4][9] = 0x1000;
                board[4][10] = 0x1000;

                board[5][5] = 0x1000;
                board[5][6] = 0x1000;
                board[5][7] = 0x1000;
                board[5][8] = 0x1000;
                board[5][9] = 0x1000;

                board[6][6] = 0x1000;
                board[6][7] = 0x1000;
                board[6][8] = 0x1000;

                board[7][7] = 0x1000;

                board[1][1] = 0x1000;
                board[2][1] = 0x1000;
                board[3][1] = 0x1000;

                board[1][13] = 0x1000;
                board[2][13] = 0x1000;
                board[3][13] = 0x1000;


                board[5][4] = 0x1000;
                board[5][10] = 0x1000;

                board[6][4] = 0x1000;
                board[6][10] = 0x1000;


                board[7][4] = 0x1000;
                board[7][10] = 0x1000;
                placeTiles(11, 8);
                break;
            default:
                fillDefaultBoard();
                break;
        }
    }

    private boolean selectCellAt(int x, int y) {
        int limitX = boardLeft + boardCols * cellWidth;
        int limitY = boardTop + boardRows * cellHeight;

        // taps just past the right or bottom edge count as the last column or row
        if (limitY <= y && y < limitY + 12) {
            y = limitY - 1;
        }
        if (limitX <= x && x < limitX + 12) {
            x = limitX - 1;
        }
        hitCol = (x - boardLeft) / cellWidth + 1;
        hitRow = (y - boardTop) / cellHeight + 1;

        if (1 <= hitCol && hitCol <= boardCols &&
                1 <= hitRow && hitRow <= boardRows) {
            cursorCol = hitCol;
            cursorRow = hitRow;

            return true;
        }

        return false;
    }

    private int pickTileLimited() {
        int limit = placedTiles < 100 ? 3 : 4;
        for (; ; ) {
            int id = nextRandomBelow(34);
            if (placedTiles == 136) {
                waitForKey(-1);
            }
            if (tileCounts[id] >= limit) {
                continue;
            }
            placedTiles++;
            tileCounts[id]++;
            return toSpriteIndex(id);
        }
    }

    /**
     * All four random parts are divided by 10 before the sign is flipped. This keeps
     * Integer.MIN_VALUE from overflowing on negation. The ranges are multiplier 1..9, offset
     * 10..99 and lead/tail 0..9. Example: score 3, lead 4, multiplier 2, offset 15, tail 7
     * gives product (6+15)*2 = 42 and body "4242157". The digit sum is 25, so the result is
     * "5DY4242157XU2".
     */
    private String generateCode(int score) {
        String code = "";
        int digitSum = 0;

        Random codeRand = new Random();
        int multiplier = codeRand.nextInt() / 10 % 9;
        int offset = codeRand.nextInt() / 10 % 90;
        int leadDigit = codeRand.nextInt() / 10 % 10;
        int tailDigit = codeRand.nextInt() / 10 % 10;

        if (multiplier < 0) {
            multiplier *= -1;
        }
        if (offset < 0) {
            offset *= -1;
        }
        if (leadDigit < 0) {
            leadDigit *= -1;
        }
        if (tailDigit < 0) {
            tailDigit *= -1;
        }

        multiplier++;
        offset += 10;

        int product = (score * 2 + offset) * multiplier;

        code += leadDigit;
        code += multiplier;
        code += product;
        code += offset;
        code += tailDigit;


        // digit sum: ones digit goes in front, the rest at the end
        for (int idx = 0; idx < code.length(); idx++) {
            // Every character is assumed to be a digit. A negative score large enough to make
            // the product negative would add '-' - '0' = -3 to the sum.
            digitSum += (code.charAt(idx) - 0x30);
        }

        code = digitSum % 10 + "DY"
                + code + "XU"
                + digitSum / 10;

        return code;
    }

    private void fillDefaultBoard() {
        placedTiles = 0;

        for (int idx = 0; idx < gridRows; idx++) {
            for (int jdx = 0; jdx < gridCols; jdx++) {
                board[idx][jdx] = 1048576;
            }
        }

        for (int idx = 0; idx < 34; idx++) {
            tileCounts[idx] = 0;
        }

        switch (stageType) {
            case 6:
                markCells(heartRows);
                break;
            case 7:
                markCells(mysteryShapeRows);
                break;
            case 8:
                markCells(emojiRows);
                break;
            case 9:
                markCells(latticeRows);
                break;
            default:
                for (int idx = 0; idx < 8; idx++) {
                    for (int jdx = 0; jdx < 17; jdx++) {
                        board[idx + 2][jdx + 1] = pickTileLimited();
                    }
                }
                break;
        }

        totalTiles = 136;
        tilesLeft = totalTiles;
    }



    //******************************************************************************
    //
    //		ゲーム画面表示用クラス
    //
    //******************************************************************************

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
		// Every random draw also advances randomDrawCount.
		randomDrawCount++;
		randomState = randomState * 1103515245L + 12345L;
		return (int) ((randomState & 0x7fffffffL) >> 4);
	}

	int nextRandomBelow(int n) {
		int r = nextRandom() / 100;
		return (r < 0 ? r * -1 : r) % n;
	}

	public void onStateChanged(int event, int value) {
		// Touch calibration (-10340) takes its keys and redraws first (handleCalibrationEvent).
		if (handleCalibrationEvent(event, value)) {
			return;
		}
		// Handlers called below may set actionPending, so it is cleared first.
		actionPending = false;

		switch (event) {
		case 0:
			// キー押下
			actionPending = true;
			repeatTicks = 0;
			repeatKey = value;
			onKeyPressed(value);
			break;

		case 1:
			if (commentRequested) {
				commentRequested = false;
				game.showCommentInput("");
			}
			break;

		case 2:
			// タイマー
			onTimerTick(value);
			break;

		case 3:
			// 再表示
			actionPending = true;
			break;

		default:
			break;
		}
		// 再描画
		if (actionPending) {
			redrawScreen();
			redrawNeeded = false;
		}
	}

	public void onScreenChanged(int orientation, int width, int height) {

		Log.i("MyTrace", "orient = " + orientation + " width = " + width
				+ " height = " + height);
		// The orientation is the game's own code, 1 for landscape; every other code gives the
		// portrait layout.
		this.portraitLayout = orientation != 1;

		this.touchTopLayout = portraitLayout && (flagBits & 0x200) != 0;

		this.keyTopLayout = !touchTopLayout && portraitLayout && (flagBits & 0x100) != 0;

		this.keyPadLayout = portraitLayout && !keyTopLayout && (flagBits & 0x80) != 0;

		this.padShown = !touchTopLayout
				&& (orientation == 1 || keyTopLayout);

		screenWidth = width;
		screenHeight = height;
	}

	public void setMessage(int style, String text) {
		if (style == 2 || style == 1) {
			rankingComment = text;

			if (rankingComment != "") {
				// 登録処理へ
				sceneIndex = 8;
			} else {
				sceneIndex = 10;
				commentPostResult = 0;
			}

			redrawScreen();
		}
	}

	public void attachGame(Shisen game) {
		this.game = game;
	}

	public void setSoundState(boolean enabled) {
		// The volume is 20 per unit: 5 units give 100.
		if (volume > 0 && enabled) {
			melodyPlayer.setVolume(volume * 20);
			melodyPlayer.start();
		} else if (melodyPlayer != null) {
			melodyPlayer.stop();
		}
	}

	// 再描画
	public void redrawScreen() {
		boardBuffer.lockCanvas();
		boardBuffer.setFontSize(12);

		switch (sceneIndex) {
		case -2:
			// 更新確認
			drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			if (!checkUpdate(true) && menuKeyPressed) {
				drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
				drawTextColored("通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。",
						15, 76, Color.rgb(255, 255, 255));
				sceneIndex = -3;
				break;
			}
			drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			drawFrame();
			titleFrames = 0;
			boardBuffer.unlockCanvas();
			boardBuffer.lockCanvas();
			sceneIndex = 0;
			// そのままタイトルへ
		case 0:
			updateInfoText(1, "ｻｲﾄ");
			updateInfoText(2, "終了");
			redrawSoftKeys();
			drawTitleMenu();
			break;

		case 1:
			updateInfoText(1, "");
			updateInfoText(2, "戻る");
			redrawSoftKeys();
			drawSubMenu();
			break;

		case 2:
			updateInfoText(1, "");
			updateInfoText(2, "戻る");
			redrawSoftKeys();
			drawScore();
			break;

		case 5:
			// Registration is offered only when the stage's best score beats the one last
			// registered; otherwise the button shows rankings.
			canRegister = registeredScores[stageType] < bestScores[stageType][0];
			if (canRegister) {
				updateInfoTextAndRefresh(1, "登録");
			} else {
				updateInfoTextAndRefresh(1, "表示");
			}
			updateInfoTextAndRefresh(2, "戻る");
			drawRanking();
			break;

		case 6:
			showConnecting();
			sendNetRanking();
			sceneIndex = 7;
		case 7:
			setHeaderFooter("", "戻る");
			drawRanking();
			break;

		case 8:
			// 登録
			updateInfoText(1, "");
			updateInfoText(2, "");
			redrawSoftKeys();
			showConnecting();
			commentPostResult = postScore(bestScores[stageType][0], savedSub, rankingComment, stageType) ? 1 : -1;
			sceneIndex = 10;
		case 10:
			// 登録結果
			updateInfoText(1, "");
			updateInfoText(2, "");
			redrawSoftKeys();
			switch (commentPostResult) {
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
			switch (confirmQuestion) {
			case 0:
				if (canRegister) {
					drawYesNoMessage("ネットランキングに登録(通信)しますか？", 212, yesChosen);
				} else {
					drawYesNoMessage("ネットランキングを表示(通信)しますか？", 212, yesChosen);
				}
				break;
			case 1:
				drawYesNoMessage("上位なのでコメント残せます。コメント残しますか？\n(20文字以内 絵文字不可)", 220, yesChosen);
				break;
			case 2:
				drawYesNoMessage("セーブ中データが消えますが本当に良いですか？", 180, yesChosen);
				break;
			default:
				break;
			}
			break;

		default:
			drawScreen();
			break;
		}

		// 裏画面から物理画面へ転送
		boardBuffer.unlockCanvas();
	}

	// タイマー処理
	public void onTimerTick(int timerId) {
		switch (timerId) {
		case 0:
			if (busyCount > 0) {
				busyCount--;
			}

			if (canContinue()) {
				switch (repeatKey) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					if ((getHeldKeys() & 1 << repeatKey) != 0) {
						// 押し続けている場合はキーリピート
						repeatTicks++;
						// While a direction key is held, repeatTicks counts ticks. The repeat
						// fires on tick 3 and on every tick from 5 on; ticks 1, 2 and 4 are
						// skipped.
						if (repeatTicks != 3 && repeatTicks < 5) {
							break;
						}
						actionPending = true;
						onKeyPressed(repeatKey);
						break;
					}
					repeatTicks = 0;
					break;
				default:
					break;
				}
			}

			if (titleFrames++ % 5 == 0) {
				blinkOn ^= true;
				switch (sceneIndex) {
				case 0:
					actionPending = true;
					break;
				case 5:
				case 7:
					actionPending = true;
					break;
				default:
					break;
				}
			}
			break;

		default:
			// Timer ids other than 0 reach onTick only when sceneIndex is 100 or more.
			if (sceneIndex < 100) {
				break;
			}
			onTick(timerId);
			break;
		}
	}

	private void waitForTransition() {
		// 停止中は処理しない（最大24時間待つ）
		int count = 0;
		while (game.isSuspended) {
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
		int mapped = translateKey(key);
		if (mapped != -1) {
			// heldKeyBits keeps one bit per mapped key. Unmapped keys (-1) are ignored.
			heldKeyBits |= 1 << mapped;
			keyPressedFlags[mapped] = true;
		}
	}

	public void resumeGame() {
		if (timerRepeats[0]) {
			painter.requestRefresh(3);
			restartTimers();
		}
		initSound();
		heldKeyBits = 0;
		resetPending = touchRestartPending;
	}

	public void releaseKey(int key) {
		int mapped = translateKey(key);
		if (mapped != -1) {
			heldKeyBits &= ~(1 << mapped);
			keyReleased[mapped] = true;
		}
	}

	// 終了処理
	public void stopGame() {
		if (melodyPlayer != null) {
			melodyPlayer.stop();
		}

		// サウンド終了
		releaseSound();
	}

	// 押下して一定時間後に離す
	public void flickKey(int key) {
		pressKey(key);
		setKeyDeadline(key);
	}

	public void setKeyDeadline(int key) {
		int mapped = translateKey(key);
		keyDeadlines[mapped] = System.currentTimeMillis() + 100L;
	}

	// BACKキーで終了確認を出す画面か
	public boolean isBackExitScreen() {
		boolean result = false;
		if (!leftHanded) {
			switch (sceneIndex) {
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
		return Shisen.adEnabled && portraitLayout;
	}

	void showInterstitialIfNeeded() {
		int blank;
		// The throttled path runs on play counts (playCount + 1) of 2, 6, 10, and so on. Other
		// counts call requestInterstitial without the 10-minute check and without waiting.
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
		game.requestInterstitial();
		if (blank != 0) {
			boardBuffer.lockCanvas();
			drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			boardBuffer.unlockCanvas();
			while (Shisen.interstitialShowing) {
				sleepQuietly(30L);
			}
		}
	}

	// キー構成から画面の向きを決める
	public int decideOrientation() {
		updateLaunchInfo();
		int before = this.andConfigOrient;
		Configuration configuration = getResources().getConfiguration();
		if (configuration.keyboard == Configuration.KEYBOARD_QWERTY && !Shisen.qwertyDisabled || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {
			keyOperationMode = true;
			if (this.andConfigOrient == 0) {
				Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
				this.andConfigOrient = 1;
			}
		} else if (configuration.keyboard == Configuration.KEYBOARD_12KEY) {
			keyOperationMode = true;
			has12Key = true;
			if (this.andConfigOrient == 0) {
				this.andConfigOrient = 2;
				if (configuration.navigation == Configuration.NAVIGATION_DPAD) {
					flagBits |= 0x200;
				}
				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else if (this.andConfigOrient == 0) {
			this.andConfigOrient = 2;
			Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
		}
		if (before == 0 && (this.andConfigOrient == 2 || this.andConfigOrient == 6)) {
			flagBits |= 0x100;
		}
		if ((flagBits & 0x200) != 0 && !has12Key) {
			flagBits &= ~0x200;
		}
		if ((flagBits & 0x100) != 0) {
			flagBits &= ~0x200;
		}
		return this.andConfigOrient;
	}

	// 画面再表示
	public void restartTimers() {

		// Each timer is stopped and started again with a full count. Timer 2 is restarted only
		// when matchPending is set.
		stopTimer(0);
		startTimer(0);

		stopTimer(1);
		startTimer(1);

		if (matchPending) {
			stopTimer(2);
			startTimer(2);
		}

		setSoundState(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			digitsEnabled = true;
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
		switch (sceneIndex) {
		case -10399:
		case 0:
			if (keyCode == KeyEvent.KEYCODE_BACK && !leftHanded) {
				exitPromptRequested = true;
			}
			break;
		default:
			break;
		}
		if (!exitPromptRequested && lastKeyCode != keyCode) {
			lastKeyCode = keyCode;
			pressKey(mapKeyCode(keyCode));
		}
		return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyDown(keyCode, event) : true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (!touchTopLayout || !isInputLocked()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				digitsEnabled = false;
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
			hoverIndex = -1;
			flickVelY = -1;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				heldKeyBits = 0;
			}
			if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
				handled = super.onKeyUp(keyCode, event);
			}
		} else {
			// Swallowed while run() handles a key or timer: run() lets the key go at its next look
			// at the key deadlines, so it neither stays down (and repeats) nor blocks its next press.
			lastKeyCode = -1;
			int key = mapKeyCode(keyCode);
			if (key != -1) {
				keyDeadlines[key] = System.currentTimeMillis();
			}
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A release first waits (1 s at most) for run() to finish the key or timer it is handling:
		// a dropped release would leave the pointer down, and its next press would be ignored.
		for (int w = 0; event.getAction() == MotionEvent.ACTION_UP && isInputLocked() && w < 200; w++) {
			sleepQuietly(5L);
		}
		// A release is always let through even when touch is disabled, but it is dropped while
		// input is locked.
		// A second finger's release (ACTION_POINTER_UP) is a release too: it may hold an arrow.
		boolean release = event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
		if ((release || !autoPlaying)
				&& (!release || !isInputLocked()) && painter != null) {
			// A touch ends a timed message: its end time, when set, becomes now.
			if (messageEndTime != 0L) {
				messageEndTime = System.currentTimeMillis();
			}
			float[] xs = new float[4];
			float[] ys = new float[4];
			int action = event.getAction();
			xs[0] = event.getX();
			ys[0] = event.getY();
			int pointerCount;
			int actionIndex;
			// マルチタッチ対応端末
			if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
				action = multiTouch.handleTouchEvent(event);
				if (action == MotionEvent.ACTION_CANCEL) {
					return true;
				}
				pointerCount = multiTouch.getPointerCount();
				actionIndex = multiTouch.getActivePointerIndex();
				multiTouch.getPointerPositions(xs, ys);
			} else {
				pointerCount = 1;
				actionIndex = 0;
			}
			// 画面座標をゲーム座標に変換
			for (int i = 0; i < pointerCount; i++) {
				// Screen to game coordinates: with scale 2, screenOffsetX 0 and drawOriginX 10, x = 100
				// becomes (100 - 20) / 2 = 40. y is also shifted up by 2.
				xs[i] = (xs[i] - screenOffsetX - drawOriginX * density) / density;
				ys[i] = (ys[i] - screenOffsetY - drawOriginY * density) / density - 2.0F;
				if (sceneIndex != -10340) {
					xs[i] = calibrateX((int) xs[i]);
					ys[i] = calibrateY((int) ys[i]);
				}
			}
			// 描画中はロック解除を待つ
			int waitCount = 0;
			while (painter.isCanvasLocked()) {
				sleepQuietly(5L);
				if (waitCount++ > 180) {
					Log.i("MyTrace", "Force unlock!!!");
					painter.unlockCanvas();
				}
			}
			int retry = 0;
			while (!handleTouchPoints(action, actionIndex, pointerCount, xs, ys)) {
				sleepQuietly(25L);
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
				int step = 100 / (interval <= 25 ? 25 : interval) + 1;
				if (handleTouchDown(dir, trackballX, trackballY, step)) {
					lastTrackballDir = dir;
					lastGestureTime = currentTimeMillis;
					break;
				}
				lastGestureTime = currentTimeMillis;
				if (currentTimeMillis - lastTrackballFlickTime > 100L) {
					flickKey(dir);
					lastTrackballDir = dir;
					lastTrackballFlickTime = currentTimeMillis;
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
		while (gameThread == null) {
			sleepQuietly(50L);
		}

		showSplash();
		SaveStorage.closeStorage("0", 8500);
		initGameData();
		buildMenuItems();
		int wait = 35;
		if ((flagBits & 0x10) != 0) {
			game.setKeepScreenOn(true);
		}
		loadControlImages();
		loadImages();
		initSound();
		onIdle();
		setupScreen();
		redrawScreen();

		// =====================================================================
		// ゲームループ
		// =====================================================================
		while (gameThread != null) {
			long start = System.currentTimeMillis();
			sleepQuietly(wait);

			waitForTransition();

			if (lastSceneIndex != sceneIndex) {
				lastSceneIndex = sceneIndex;
				painter.requestRefresh(1);
			}

			updateClock();
			updateTimers();
			updateTimedEvents();

			if (sceneIndex != 0 && sceneIndex != -10399) {
				updateCellLabels();
			}

			checkMenuKey();
			checkPendingPair();

			if (sceneIndex == 0 || sceneIndex == -10399) {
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
			int pressed = findFirstPressedKey();
			if (pressed != -1) {
				keyPressedFlags[pressed] = false;
				if (swapKeyScreen == sceneIndex && pendingActive) {
					switch (pressed) {
					case 22:
						pressed = 4;
						break;
					case 23:
						pressed = 5;
						break;
					default:
						break;
					}
				}
				int action = mapAction(pressed);
				if (action != -1 && inputCooldown == 0) {
					inputInProgress = true;
					onStateChanged(0, action);
					inputInProgress = false;
				}
			}

			// 解除イベント
			int released = findFirstReleasedKey();
			if (released != -1) {
				keyReleased[released] = false;
				inputInProgress = true;
				onStateChanged(1, released);
				inputInProgress = false;
			}

			if (exitPromptRequested) {
				showExitScreen();
				exitPromptRequested = false;
				redrawNeeded = true;
			}
			if (redrawNeeded || configMode) {
				redrawNeeded = false;
				configMode = false;
				onStateChanged(3, 0);
			}

			if (drawDeferred) {
				drawDeferred = false;
				redrawSoftKeys();
				flushDirtyLow();
			}

			if (layoutPending) {
				layoutPending = false;
				applyLayoutChange();
			}

			if (resetPending) {
				resetPending = false;
				synchronized (Locks.lock) {
					painter.beginDraw();
					drawArrowKeys(4, false);
					drawArrowKeys(5, false);
					drawArrowKeys(6, false);
					painter.endDraw();
				}
			}

			long clock = System.currentTimeMillis();
			long delta = clock - start;

			// タイマーを進め、時間切れなら発火
			wait = 35;
			// Each active timer counts down by the loop's elapsed time and fires once under 15 ms
			// remain. A repeating timer is re-armed by its period. A one-shot timer is cleared
			// before its handler runs.
			for (int i = 0; i < 7; i++) {
				if (timerActive[i]) {
					timerValue[i] = (int) (timerValue[i] - delta);
					if (timerValue[i] < 15) {
						if (timerRepeats[i]) {
							if (timerValue[i] < -100) {
								timerValue[i] = -100;
							}
							timerValue[i] += timerDuration[i];
						} else {
							// One-shot timer
							timerActive[i] = false;
						}
						timerFiring = true;
						onStateChanged(2, i);
						timerFiring = false;
					}
					// 最も先に発火するタイマーまでの待ち時間
					if (wait > timerValue[i]) {
						wait = timerValue[i];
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
				if (timerActive[i]) {
					timerValue[i] = (int) (timerValue[i] - delta);
				}
			}

			expireTimer(saveTime);
		}
	}

	// サーフィス表面情報が変更
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.i("MyTrace", "surfaceChanged is called!");
		if (!painterReady) {
			createSurface(width, height);
		}
	}

	// サーフィス表面作成
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.i("MyTrace", "surfaceCreated is called!");

		if (gameThread == null) {
			createSurface(this.getWidth(), this.getHeight());
			gameThread = new Thread(new ThreadGroup("main"), this, "name", 1048576L);
			gameThread.start();
		} else {
			// 画面を再表示
			painter.requestRefresh(3);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.i("MyTrace", "surfaceDestroyed is called!");
	}


	// 指定レコードを length バイトの 0 で埋める
	private void writeEmptyRecord(int recordId, int length, int mode) {
		try {
			DataOutputStream stream = SaveStorage.openOutput("" + recordId, mode);
			while (length > 0) {
				stream.writeByte(0);
				length--;
			}
			stream.close();
			SaveStorage.commit();
		} catch (Exception ex) {
		}
	}

	private void drawOkDialog(int x, int y, int w, int h) {
		drawBox(x, y, w, h);
		drawSelectedTextCentered("了解", y + h - 20, Color.rgb(0, 0, 0),
				Color.rgb(255, 255, 0));
		clearHighlight();
		addOkButton(y + h - 20);
	}

	private void drawFilledRect(int x, int y, int w, int h, int color) {
		boardBuffer.setColor(color);
		boardBuffer.fillRect(x, y, w, h);
	}

	private void drawYesNoDialog(int x, int y, int w, int h, boolean yesSelected) {
		drawBox(x, y, w, h);
		if (yesSelected) {
			drawSelectedText("はい", 80, y + h - 20, Color.rgb(0, 0, 0),
					Color.rgb(255, 255, 0));
			drawTextColored("いいえ", 132, y + h - 20, Color.rgb(255, 255, 255));
			clearHighlight();
			addYesNoButton(80, y + h - 20, 0);
			addYesNoButton(132, y + h - 20, 1);
		} else {
			drawTextColored("はい", 80, y + h - 20, Color.rgb(255, 255, 255));
			drawSelectedText("いいえ", 132, y + h - 20, Color.rgb(0, 0, 0),
					Color.rgb(255, 255, 0));
			clearHighlight();
			addYesNoButton(80, y + h - 20, 0);
			addYesNoButton(132, y + h - 20, 1);
		}
	}

	private void updateInfoText(int slot, String text) {
		String fitted = fitInfoText(slot, relabelQuit(slot, text));
		switch (slot) {
			case 1:
				if (!leftSoftKeyText.toString().equals(fitted)) {
					leftSoftKeyText = new StringBuffer(fitted);
					leftSoftKeyDirty = true;
					if (findSlot(5) >= 0) {
						if (!fitted.equals("")) {
							setCellFlag(5, true);
							setCellTextQuiet(5, fitted);
							break;
						}
						setCellFlag(5, false);
					}
				}
				break;
			case 2:
				if (!rightSoftKeyText.toString().equals(fitted)) {
					rightSoftKeyText = new StringBuffer(fitted);
					rightSoftKeyDirty = true;
					if (findSlot(6) >= 0) {
						if (!fitted.equals("")) {
							setCellFlag(6, true);
							setCellTextQuiet(6, fitted);
							break;
						}
						setCellFlag(6, false);
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawArrowKeys(int id, boolean pressed) {
		// Codes 31 to 34 each draw a pair made of button 0 or 1 together with button 2 or 3. Other
		// codes draw that single button.
		switch (id) {
			case 31:
				drawButton(0, pressed);
				drawButton(2, pressed);
				break;

			case 32:
				drawButton(0, pressed);
				drawButton(3, pressed);
				break;

			case 33:
				drawButton(1, pressed);
				drawButton(2, pressed);
				break;

			case 34:
				drawButton(1, pressed);
				drawButton(3, pressed);
				break;

			default:
				drawButton(id, pressed);
				break;

		}
	}

	private void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	private void drawMessageBox(String text, int width) {
		int x = (240 - width) / 2;
		// Height is the number of newlines times 16, plus 13. Text that fits on one line gives 29,
		// centred at y = (240 - 29) / 2 = 105.
		int height = countChar(wrapText(text, width - 24), '\n') * 16 + 13;
		int y = (240 - height) / 2;
		drawBox(x, y, width, height);
		drawTextCentered(wrapText(text, width - 24), y + 8);
	}

	private void drawHighlightText(String text, int x, int y) {
		drawShadowText(text, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
	}

	private void drawTextColored(String text, int x, int y, int color) {
		boardBuffer.setColor(color);
		drawText(text, x, y);
	}

	private void drawOutlinedTextRight(String text, int x, int y, int color,
			int outline) {
		drawOutlinedText(text, x - maxLineWidth(text), y, color, outline);
	}

	private void drawWrappedBlock(String text, int width, boolean flag) {
		drawCenteredText(wrapText(text, width), 0, width + 16, flag);
	}

	// 右上のステータスバーと時計の描画
	private void drawStatusBar(boolean showClock) {
		// Nothing is drawn while portraitLayout is set. The hour is space-padded and the minute
		// zero-padded, so 9:05 shows as " 9:05". The bar sits to the right of x = 240.
		if (!portraitLayout) {
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			String clock = new StringBuilder()
					.append(hour < 10 ? " " + hour : "" + hour).append(":")
					.append(minute < 10 ? "0" + minute : "" + minute).toString();
			synchronized (Locks.lock) {
				painter.beginDraw();
				painter.drawRegion(andBaseImage, 240, 0, 0, 0, adRightWidth, 14);
				if (showClock) {
					drawOutlinedText(has12Key ? "*LMW*" : clock,
							(adRightWidth - 30) / 2 + 240, 1,
							Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				}
				painter.endDraw();
			}
		}
	}

	private boolean isInside(int left, int right, int top, int bottom, int px,
			int py) {
		return left <= px && px <= right && top <= py && py <= bottom;
	}

	private int maxLineWidth(String text) {
		int start = 0;
		int widest = 0;
		while (true) {
			int newline = text.indexOf('\n', start);
			if (newline == -1) {
				break;
			}
			int width = painter.stringWidth(text.substring(start, newline));
			if (width >= widest) {
				widest = width;
			}
			start = newline + 1;
		}
		int width = painter.stringWidth(text.substring(start));
		return width >= widest ? width : widest;
	}

	// 列 col の row より上を一段下げ、最上段を埋める
	private void shiftColumnDown(int col, int row) {
		for (; row - 1 >= 1; row--) {
			board[row][col] = board[row - 1][col];
		}
		board[row][col] = 2097152;
	}

	private void onTouchDown(int rawX, int rawY, int pointer) {
		int x = adjustTouchX(rawX);
		int y = adjustTouchY(rawY);
		if (portraitLayout) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		touchX[pointer] = x;
		touchY[pointer] = y;
		// The inside test accepts x from 0 to 240 inclusive, and it checks y only when portraitLayout
		// is set.
		boolean inside = x >= 0 && x <= 240 && (!portraitLayout || y >= 0 && y <= 240);
		if (!pointerDown[pointer]) {
			pointerDown[pointer] = true;
			touchStartX[pointer] = touchX[pointer];
			touchStartY[pointer] = touchY[pointer];
			touchDragged[pointer] = false;
			dirtyBoard = false;
			digitsEnabled = false;
			if (pointer == 0) {
				downX = touchX[pointer];
				downY = touchY[pointer];
				lastLeftTouch = System.currentTimeMillis();
				flickVelX = 0;
				flickVelY = 0;
				dirtyBoard = inside;
			}
			if (!handleSpecialPress(touchX[pointer], touchY[pointer], inside)
					&& (nearRight || nearBottom || inputLocked || pointer != 0
					|| !handleBoardPress(touchX[pointer], touchY[pointer], inside))) {
				if (isMenuButtonAt(x, y) && inside) {
					playEffect(1);
					digitsEnabled = true;
				} else if (sceneIndex != -4 || portraitLayout || x >= 0 && 240 > x) {
					moveMarked[pointer] = false;
					inputFlags[pointer] = true;
					handlePress(touchX[pointer], touchY[pointer], pointer);
				}
			}
		}
	}

	private void drawBackgroundRegion(int x, int y, int w, int h) {
		boardBuffer.drawRegion(baseImages[backgroundDesign], x, y, x, y, w, h);
	}

	private void drawRectOutline(int x, int y, int w, int h, int color) {
		boardBuffer.setColor(color);
		boardBuffer.drawRect(x, y, w, h);
	}

	private void addPageArrowArea(int x, int y, int height, int arrowDir, int offsetX,
			int offsetY) {
		boolean arrowEnabled = true;
		// In states -10398, 5 and 15 the arrow is always enabled; elsewhere only with hasHint or in
		// the layouts with keys above the board. Only directions 0 and 1 add a label.
		switch (sceneIndex) {
			case -10398:
			case 5:
			case 15:
				break;
			default:
				arrowEnabled = hasHint || touchTopLayout || keyTopLayout;
				break;
		}
		switch (arrowDir) {
			case 0:
				addArrowLabel(x - 20 + offsetX, y + offsetY - 7, 3, arrowEnabled);
				break;

			case 1:
				addArrowLabel(x + offsetX, y + offsetY - 7, 4, arrowEnabled);
				break;

			default:
				break;
		}
	}

	// ボタン背景（選択時は黄色、非選択時はグラデーション）
	private void drawButtonBackground(int x, int y, int w, int h,
			boolean selected) {
		if (arrowPending) {
			if (selected) {
				drawFilledRect(x, y, w, h, Color.rgb(255, 255, 0));
			} else {
				drawFilledRect(x, y, w, h, Color.rgb(0, 0, 0));
				int innerWidth = w - 1;
				int rows = h - 1;
				for (int row = 0; row < rows; row++) {
					int level = row * 15 / (rows - 1) + 50;
					drawFilledRect(x, y + row, innerWidth, 1,
							Color.rgb(11900 / level, 11900 / level, 11900 / level));
				}
			}
		} else if (selected) {
			drawFilledRect(x, y, w, h, Color.rgb(255, 255, 0));
		} else {
			drawFilledRect(x, y, w, h, Color.rgb(0, 0, 0));
			int innerWidth = w - 1;
			int rows = h - 1;
			for (int row = 0; row < rows; row++) {
				int level = row * 35 / (rows - 1) + 50;
				drawFilledRect(x, y + row, innerWidth, 1,
						Color.rgb(4000 / level, 8000 / level, 12750 / level));
			}
		}
	}

	private void updateInfoTextAndRefresh(int slot, String text) {
		updateInfoText(slot, text);
		redrawSoftKeys();
	}

	private void drawTouchArea(int key, boolean isAlive) {
		int area = findLabelSlot(key);
		if (area == -1) {
			Log.i("MyTrace", "id = " + key + " idiagEntry = " + dialogCount);
		} else {
			drawDialogBox(dialogLabel[area], buttonSubLabel[area], dialogX[area],
					dialogY[area], touchWidth[area], touchHeight[area], buttonTextHeight[area],
					isAlive);
		}
	}

	private void drawOkMessage(String text, int width) {
		int x = (240 - width) / 2;
		int height = countChar(wrapText(text, width - 24), '\n') * 16 + 34;
		int y = (240 - height) / 2;
		drawOkDialog(x, y, width, height);
		drawTextCentered(wrapText(text, width - 24), y + 8);
	}

	private void drawTextRightAt(String text, int x, int y) {
		drawText(text, x - boardBuffer.stringWidth(text), y);
	}

	private void drawSelectedTextCentered(String text, int y, int color,
			int background) {
		drawSelectedText(text, (240 - maxLineWidth(text)) / 2, y, color, background);
	}

	private void drawShadowText(String text, int x, int y, int color, int shadow) {
		drawTextColored(text, x + 1, y + 1, shadow);
		drawTextColored(text, x, y, color);
	}

	private void redrawAllButtons(boolean shown) {
		// When hiding with the pad shown, only the pad area (2 dots taller) is erased and only
		// button 4 is redrawn.
		if (padShown && !shown) {
			drawBackgroundRegion(padX, padY, padWidth, padHeight + 2);
			drawButton(4, false);
		} else {
			for (int i = 0; i <= 4; i++) {
				drawButton(i, false);
			}
		}
	}

	private boolean handleSpecialPress(int x, int y, boolean inside) {
		boolean handled = false;
		if (inside) {
			switch (sceneIndex) {
				case -10398:
				case 5:
					if (hitMenuItem(x, y) == -1) {
						playEffect(1);
						handled = true;
					}
					break;
				case -10340:
					// タッチ位置の補正値を記録
					initDone = false;
					// A tap is taken only while fewer than 9 points are recorded, and only if it
					// lands within 32 dots of the target on both axes. A rejected tap still clears
					// initDone but leaves the count unchanged.
					if (configStep < 9) {
						int offsetX = x - calibrationTargets[configStep][0];
						int offsetY = y - calibrationTargets[configStep][1];
						Log.i("MyTrace", "andSetTPosTimes = " + configStep
								+ " xzure = " + offsetX + " yzure = " + offsetY);
						if ((offsetX > 0 ? offsetX : -offsetX) <= 32
								&& (offsetY > 0 ? offsetY : -offsetY) <= 32) {
							calibrationOffsetX[configStep] = offsetX;
							calibrationOffsetY[configStep] = offsetY;
							configStep++;
							resetPending = true;
							handled = true;
						}
					}
					break;
				default:
					break;
			}
		}
		return handled;
	}

	private String getBestTimeString(int id, int index) {
		return scoreToTimeStr(id, bestScores[id][index]);
	}

	private void onTouchUp(int rawX, int rawY, int pointer) {
		int x = adjustTouchX(rawX);
		int y = adjustTouchY(rawY);
		if (portraitLayout) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		touchX[pointer] = x;
		touchY[pointer] = y;
		pointerDown[pointer] = false;
		wasTouching = false;
		if (pointer == 0) {
			updateFlickVelocity();
		}
		// The special release handler is consulted only for pointer 0 when no modal, transition,
		// consumed press or lock applies. If it returns true and no action is pressed, the release
		// is swallowed and inputFlags stays set.
		if (nearRight || nearBottom || digitsEnabled || inputLocked
				|| pointer != 0
				|| !handleSpecialRelease(touchX[pointer], touchY[pointer], dirtyBoard)
				|| pressedAction[pointer] != -1) {
			handleRelease(touchX[pointer], touchY[pointer], pointer);
			moveMarked[pointer] = false;
			inputFlags[pointer] = false;
			autoPlaying = false;
		}
	}

	// 角を1ドット欠いた塗りつぶし矩形
	private void fillRoundedRect(int x, int y, int w, int h, int color) {
		drawFilledRect(x + 1, y, w - 2, 1, color);
		drawFilledRect(x, y + 1, w, h - 2, color);
		drawFilledRect(x + 1, y + h - 1, w - 2, 1, color);
	}

	private void setCellText(int id, String text) {
		int slot = findSlot(id);
		if (slot >= 0) {
			boolean changed = !cellLabels[slot].toString().equals(text);
			cellLabels[slot] = new StringBuffer(text);
			if (changed && buttonVisible[slot]) {
				synchronized (Locks.lock) {
					painter.beginDraw();
					drawButton(id, false);
					painter.endDraw();
				}
			}
		}
	}

	private void openUrl(String url) {
		if (url.length() > 0) {
			String mapped = url.replace("//pt.studio.example/",
					"//android.studio.example/games/");
			Uri uri = Uri.parse(mapped.equals("http://android.studio.example/")
					|| mapped.equals("https://android.studio.example/")
					? "https://studio.example/" : mapped);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			game.startActivity(intent);
		}
	}

	private void drawHighlightTextCentered(String text, int y) {
		drawHighlightText(text, (240 - maxLineWidth(text)) / 2, y);
	}

	// 改行ごとに16ドットずつ下げて描画
	private void drawText(String text, int x, int y) {
		int baseline = y + (boardBuffer.getFontHeight() - boardBuffer.getDescent());
		int start = 0;
		while (true) {
			int newline = text.indexOf('\n', start);
			if (newline == -1) {
				boardBuffer.drawString(text.substring(start), x, baseline);
				return;
			}
			boardBuffer.drawString(text.substring(start, newline), x, baseline);
			start = newline + 1;
			baseline += 16;
		}
	}

	private void drawWrappedText(String text, int x, int y, int width) {
		drawText(wrapText(text, width), x, y);
	}

	private void drawWrappedTextColored(String text, int x, int y, int color,
			int width) {
		boardBuffer.setColor(color);
		drawWrappedText(text, x, y, width);
	}

	private void setButtonsShown(boolean shown) {
		if (this.buttonsShown != shown && !keyPadLayout) {
			wasTouching = pointerDown[0];
			for (int i = 0; i <= 4; i++) {
				setCellFlag(i, shown);
			}
			synchronized (Locks.lock) {
				if (painter.isDrawing()) {
					redrawAllButtons(shown);
				} else if (painter.isCanvasLocked()) {
					if (Thread.currentThread().getId() == gameThread.getId()) {
						boolean wasLocked = painter.isCanvasLocked();
						if (!wasLocked) {
							painter.lockCanvas();
						}
						redrawAllButtons(shown);
						if (!wasLocked) {
							painter.unlockCanvas();
						}
					}
				} else {
					painter.beginDraw();
					redrawAllButtons(shown);
					painter.endDraw();
				}
			}
			this.buttonsShown = shown;
		}
	}

	// 2つの牌が2回以内の曲がりでつながるか判定
	private boolean canConnect(int x1, int y1, int x2, int y2) {
		switch (stageType) {
			case 3:
			case 4:
			case 14:
				return canConnectSpecial(x1, y1, x2, y2);
			default:
				pathLength = 0;
				if (board[y1][x1] != board[y2][x2]) {
					return false;
				}
				if (x1 == x2 && y1 == y2) {
					return false;
				}
				if (y1 == y2 && (x1 == x2 + 1 || x1 == x2 - 1)) {
					return true;
				}
				if (x1 == x2 && (y1 == y2 + 1 || y1 == y2 - 1)) {
					return true;
				}
				if (tryStraightPath(x1, y1, x2, y2, 0)) {
					pathLength = 1;
					return true;
				}
				if (isOneTurnPath(x1, y1, x2, y2, 0)) {
					pathLength = 2;
					return true;
				}
				// For two turns, the first leg walks outward from the first cell in each
				// direction. Each walk stops at the first cell that is not 1048576. Each stop
				// point is stored in pathCols[0] and pathRows[0] before testing the remaining one-turn
				// path with index 1.
				pathLength = 3;
				for (int x = x1 - 1; x >= 0 && board[y1][x] == 1048576; x--) {
					pathCols[0][0] = x1;
					pathCols[0][1] = x;
					pathRows[0][0] = y1;
					pathRows[0][1] = y1;
					if (isOneTurnPath(x, y1, x2, y2, 1)) {
						return true;
					}
				}
				for (int x = x1 + 1; x < gridCols && board[y1][x] == 1048576; x++) {
					pathCols[0][0] = x1;
					pathCols[0][1] = x;
					pathRows[0][0] = y1;
					pathRows[0][1] = y1;
					if (isOneTurnPath(x, y1, x2, y2, 1)) {
						return true;
					}
				}
				for (int y = y1 - 1; y >= 0 && board[y][x1] == 1048576; y--) {
					pathCols[0][0] = x1;
					pathCols[0][1] = x1;
					pathRows[0][0] = y1;
					pathRows[0][1] = y;
					if (isOneTurnPath(x1, y, x2, y2, 1)) {
						return true;
					}
				}
				for (int y = y1 + 1; y < gridRows && board[y][x1] == 1048576; y++) {
					pathCols[0][0] = x1;
					pathCols[0][1] = x1;
					pathRows[0][0] = y1;
					pathRows[0][1] = y;
					if (isOneTurnPath(x1, y, x2, y2, 1)) {
						return true;
					}
				}
				return false;
		}
	}

	private boolean handleBoardPress(int x, int y, boolean inside) {
		boolean handled = false;
		if (inside) {
			switch (sceneIndex) {
				case 101:
					if (matchPending) {
						stopTimer(2);
						showPath = false;
						Log.i("MyTrace", "isDrawSelected = false;(1)");
						removeSelectedPair(true);
					}
					if (selectCellAt(x, y)) {
						menuKeyPressed = true;
						drawDeferred = true;
						// 牌をタップ: カーソルをそこへ移して選択キー(決定)を送る
						flickKey(1);
					}
					handled = true;
					break;
				default:
					break;
			}
		}
		return handled;
	}

	private String scoreToTimeStr(int id, int value) {
		return timeToString((100000 - value) / 100);
	}

	// バイト列を %xx 形式に変換
	private String urlEncode(String text) {
		byte[] bytes = text.getBytes();
		String encoded = "";
		for (int i = 0; i < bytes.length; i++) {
			String prefix = encoded + "%";
			int value = bytes[i];
			if (value < 0) {
				value += 256;
			}
			if (value >= 16) {
				encoded = prefix + Integer.toHexString(value);
			} else {
				encoded = prefix + "0" + Integer.toHexString(value);
			}
		}
		return encoded;
	}

	private void onTouchMove(int rawX, int rawY, int pointer) {
		int x = adjustTouchX(rawX);
		int y = adjustTouchY(rawY);
		if (portraitLayout) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		touchX[pointer] = x;
		touchY[pointer] = y;
		// 押した位置から12ドットを超えて動いたらドラッグ扱い
		if ((touchStartX[pointer] - touchX[pointer] > 0
				? touchStartX[pointer] - touchX[pointer]
				: -(touchStartX[pointer] - touchX[pointer])) > 12
				|| (touchStartY[pointer] - touchY[pointer] > 0
				? touchStartY[pointer] - touchY[pointer]
				: -(touchStartY[pointer] - touchY[pointer])) > 12) {
			touchDragged[pointer] = true;
		}
		if (pointer == 0) {
			updateFlickVelocity();
		}
		if (nearRight || nearBottom || inputLocked || pointer != 0
				|| !handleSpecialDrag(touchX[pointer], touchY[pointer], dirtyBoard)
				|| pressedAction[pointer] != -1) {
			moveMarked[pointer] = true;
			handleDrag(touchX[pointer], touchY[pointer], pointer);
		}
	}

	private void addChoiceButton(int x, int y, int w, int h, int idx) {
		dialogX[dialogCount] = x + 2;
		dialogY[dialogCount] = y + 2;
		dialogLabel[dialogCount] = (idx == 0) ? "はい" : "いいえ";
		buttonSubLabel[dialogCount] = null;
		touchWidth[dialogCount] = w - 4;
		buttonTextHeight[dialogCount] = painter.getFontHeight();
		touchHeight[dialogCount] = h - 4;
		touchIds[dialogCount] = idx;

		// yesChosen highlights choice 0, otherwise choice 1, with a doubled yellow frame.
		// dialogCount must be bumped before drawTouchArea looks up the slot.
		if ((yesChosen && idx == 0) ||
				(!yesChosen && idx == 1)) {
			drawRectOutline(x + 1, y + 1, touchWidth[dialogCount] + 1,
					touchHeight[dialogCount] + 1, Color.rgb(255, 255, 0));
			drawRectOutline(x, y, touchWidth[dialogCount] + 3,
					touchHeight[dialogCount] + 3, Color.rgb(255, 255, 0));
		}

		dialogCount++;
		drawTouchArea(idx,
				findTouchArea(touchX[0], touchY[0], false) == idx);
	}

	private void setCellTextQuiet(int id, String text) {
		int slot = findSlot(id);
		if (slot >= 0) {
			cellLabels[slot] = new StringBuffer(text);
		}
	}

	private void drawTextLeft(String s, int i) {
		drawLabel(s, i, true);
	}


	// One-turn rule of stages 3, 4 and 14: like canConnect, but at most one turn (side by side,
	// a straight line, or an L through one empty corner). pathLength gets the path's segment count.
	private boolean canConnectSpecial(int x1, int y1, int x2, int y2) {
		pathLength = 0;
		if (board[y1][x1] != board[y2][x2] || x1 == x2 && y1 == y2) {
			return false;
		}
		if (y1 == y2 && (x1 == x2 + 1 || x1 == x2 - 1) || x1 == x2 && (y1 == y2 + 1 || y1 == y2 - 1)) {
			return true;
		}
		if (tryStraightPath(x1, y1, x2, y2, 0)) {
			pathLength = 1;
			return true;
		}
		if (isOneTurnPath(x1, y1, x2, y2, 0)) {
			pathLength = 2;
			return true;
		}
		return false;
	}

	// placeTiles fills the rows evenly: a row takes the next tile only while it has at most one
	// free cell fewer than the row with the most free cells.
	private boolean canPlaceInRow(int row) {
		int most = 0;
		int free = 0;
		for (int r = 1; r <= boardRows; r++) {
			int n = 0;
			for (int c = 1; c <= boardCols; c++) {
				if (board[r][c] == 0x100000) {
					n++;
				}
			}
			most = n > most ? n : most;
			if (r == row) {
				free = n;
			}
		}
		return free + 1 >= most;
	}

	// A board cell holds the tile kind 0..33; the kind is also its place in the 9-column tile sheet.
	private int toSpriteIndex(int kind) {
		return kind;
	}

	private int decodeSpriteIndex(int cell) {
		return cell;
	}

	// The solver's pair search. mode is a set of searches, tried in this order: 1 side by side in a
	// row, 2 one above the other, 4 anywhere (from the bottom right). The pair found (hintCols,
	// hintRows) is returned packed as col1 | row1 << 8 | col2 << 16 | row2 << 24; 0 means none.
	private int findPair(int mode) {
		if ((mode & 1) != 0 && !noHorizontalPair() || (mode & 2) != 0 && !noVerticalPair()
				|| (mode & 4) != 0 && !noAnyPair()) {
			return hintCols[0] | hintRows[0] << 8 | hintCols[1] << 16 | hintRows[1] << 24;
		}
		return 0;
	}

	private boolean isEmptyHint(int pair) {
		return pair == 0;
	}

	// Hint: pair is the solver's pair for this step (hintPairs[hintStep]). It is used while both
	// tiles are still there and connect; otherwise the board is searched, side-by-side pairs first.
	// The pair goes to hintCols/hintRows and false is returned; true means no pair is left.
	private boolean searchHint(int pair) {
		if (!isEmptyHint(pair)) {
			int col1 = pair & 0xff;
			int row1 = pair >>> 8 & 0xff;
			int col2 = pair >>> 16 & 0xff;
			int row2 = pair >>> 24 & 0xff;
			if (col1 <= boardCols && col2 <= boardCols && 1 <= row1 && row1 <= boardRows && 1 <= row2 && row2 <= boardRows
					&& board[row1][col1] != 1048576 && canConnect(col1, row1, col2, row2)) {
				hintCols[0] = col1;
				hintRows[0] = row1;
				hintCols[1] = col2;
				hintRows[1] = row2;
				return false;
			}
		}
		return isEmptyHint(findPair(7));
	}

	// Stage 12: an empty column closes: the columns right of it move one to the left, and the
	// last column becomes empty.
	private void removeColumn(int col) {
		for (int row = 1; row <= boardRows; row++) {
			for (int c = col; c < boardCols; c++) {
				board[row][c] = board[row][c + 1];
			}
			board[row][boardCols] = 1048576;
		}
	}

	// No pair is left (手詰まりです… is on screen): after a key the same layout is dealt again from
	// the start with the clock kept, as the 105 restart does.
	private void reloadBoard() {
		waitForKey(-1);
		sceneIndex = 105;
		yesChosen = true;
		handleNewGameKey(1);
	}

	// Touch areas: a new set, numbered from 0, answering on the current screen (findTouchArea).
	// rows tells option rows (setHighlight) from dialog buttons (clearHighlight); no code reads
	// that difference, so both start alike.
	private void resetTouchAreas(boolean rows) {
		dialogCount = 0;
		touchAreaScene = sceneIndex;
	}

	// OK on the closing screen (-4) leads back to the title instead.
	private void returnToTitle() {
		sceneIndex = 0;
	}

	// Top-left pixel of board column col and row row (1-based), as drawTileRow places tiles.
	private int tileX(int col) {
		return boardLeft + cellWidth * (col - 1);
	}

	private int tileY(int row) {
		return boardTop + cellHeight * (row - 1);
	}

	// getBoardOffset: the digit keys sit at 83 while busy, else at 100 (setupScreen clears busy).
	private boolean isBusy() {
		return busy;
	}

	// Held keys repeat only after the input cooldown, the same gate run() uses for presses.
	private boolean canContinue() {
		return inputCooldown == 0;
	}

	// After 24 hours suspended the app is closed.
	private void onSuspendTimeout() {
		endGame();
	}


	// Sound effect id at the effect volume (0 se_hit, 1 se_take), as playHitSound does.
	private void playEffect(int id) {
		playSound(id, effectLevel * 15);
	}

	// Timer id fires every periodMs (repeating) or once; it stays stopped until startTimer.
	private void initTimer(int id, int periodMs, boolean repeat) {
		timerDuration[id] = periodMs;
		timerRepeats[id] = repeat;
		timerActive[id] = false;
	}

	// Before a board is built or loaded: blank soft keys and a black screen, so 問題生成中 shows
	// on a clean screen.
	private void clearScreen() {
		setHeaderFooter("", "");
		boardBuffer.beginDraw();
		drawFilledRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		boardBuffer.endDraw();
	}

	// After a wait for a key (the calibration restore does the same): a short input cooldown, so
	// the key that ended the wait neither acts again nor repeats in the burst of timer ticks that
	// follows the blocked loop, and the screen is drawn again on the next pass of run().
	private void refreshDisplay() {
		inputCooldown = 3;
		redrawNeeded = true;
	}

	// After the net ranking call: keys pressed meanwhile are dropped and the screen is drawn again
	// on the next pass (not here: this runs inside redrawScreen).
	private void refreshScreen() {
		clearSelections();
		refreshDisplay();
	}

	// newGame draws without beginDraw: post the back buffer as it is.
	private void resumeRendering() {
		boardBuffer.requestRefresh(1);
	}

	// 本当にアプリを終了しますか？ (runMainLoop without the settings board). Yes saves the state
	// (保存して終了 in the game menu) and ends the app; no goes back.
	private void showExitScreen() {
		// The BACK request is taken now: onKeyDown passes keys again, so the question can be
		// answered by keys too.
		exitPromptRequested = false;
		settingsOverlay = false;
		if (runMainLoop()) {
			saveState();
			endGame();
		}
	}

	// The device settings overlay (時計表示 … タッチ位置): the title's right soft key, shown as
	// 端末設定 there (relabelQuit), and the MENU key on the title screens.
	private void showDeviceSettings() {
		settingsOverlay = true;
		// Opened by a soft key, this runs inside run()'s key handling: the overlay's taps must not
		// wait for that to end (isInputLocked), as they do not when the MENU key or a tap opens it.
		inputInProgress = false;
		runMainLoop();
	}

	// run(): the MENU key held on the title screens opens the device settings, once per press.
	private void checkMenuKey() {
		if (andMenuKeyDown && (sceneIndex == 0 || sceneIndex == -10399)) {
			andMenuKeyDown = false;
			showDeviceSettings();
		}
	}


	private int countChar(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	// 幅 width に収まるように改行を入れる。各行は '\n' で終わる（既存の改行は残す）
	private String wrapText(String text, int width) {
		StringBuilder out = new StringBuilder();
		int start = 0;
		while (start < text.length()) {
			int newline = text.indexOf('\n', start);
			int end = newline == -1 ? text.length() : newline;
			StringBuilder line = new StringBuilder();
			for (int i = start; i < end; i++) {
				char c = text.charAt(i);
				// 句読点・閉じ括弧は行頭に置かず、行末にぶら下げる
				if (line.length() > 0 && "。、）」…".indexOf(c) < 0
						&& boardBuffer.stringWidth(line.toString() + c) > width) {
					out.append(line).append('\n');
					line.setLength(0);
				}
				line.append(c);
			}
			out.append(line).append('\n');
			start = end + 1;
		}
		return out.toString();
	}

	// 一番幅の広い項目の幅
	private int maxTextWidth(String[] lines) {
		int widest = 0;
		for (int i = 0; i < lines.length; i++) {
			widest = Math.max(widest, boardBuffer.stringWidth(lines[i]));
		}
		return widest;
	}

	private String padLeft(int value, int width) {
		StringBuilder s = new StringBuilder().append(value);
		while (s.length() < width) {
			s.insert(0, ' ');
		}
		return s.toString();
	}

	private String padZeros(int value, int width) {
		StringBuilder s = new StringBuilder().append(value);
		while (s.length() < width) {
			s.insert(0, '0');
		}
		return s.toString();
	}

	// 中央寄せの色付きテキスト（複数行は一番広い行で寄せる）
	private void drawCenteredColored(String text, int y, int color) {
		drawTextColored(text, (240 - maxLineWidth(text)) / 2, y, color);
	}

	private void drawCenteredShadow(String text, int y, int color, int shadow) {
		drawShadowText(text, (240 - maxLineWidth(text)) / 2, y, color, shadow);
	}

	// 文字の大きさの背景を塗ってから描く（選択中の表示）
	private void drawSelectedText(String text, int x, int y, int color, int background) {
		drawFilledRect(x - 2, y - 1, maxLineWidth(text) + 4,
				countChar(text, '\n') * 16 + boardBuffer.getFontSize() + 2, background);
		drawTextColored(text, x, y, color);
	}

	// 枠付きの窓。矩形は drawBox が記録する（boxWidth を drawListItems が読む）
	private void drawPanel(int x, int y, int w, int h) {
		drawBox(x, y, w, h);
		drawRectOutline(x, y, w - 1, h - 1, Color.rgb(255, 255, 255));
	}

	// 横中央の「はい/いいえ」付きの箱。top から高さ 行数*16+48+extraH、幅 width
	private int drawMultilineBox(String text, int top, int extraH, int width, boolean yes) {
		int height = countChar(text, '\n') * 16 + 48 + extraH;
		drawYesNoButtons((240 - width) / 2, top, width, height, yes);
		drawTextCentered(text, top + 8);
		return height;
	}

	// 質問の箱（drawOkMessage の「はい/いいえ」版）。width は箱の幅
	private void drawYesNoMessage(String text, int width, boolean yes) {
		String lines = wrapText(text, width - 24);
		int x = (240 - width) / 2;
		int height = countChar(lines, '\n') * 16 + 34;
		int y = (240 - height) / 2;
		drawYesNoDialog(x, y, width, height, yes);
		drawTextCentered(lines, y + 8);
	}

	private void showMessage(String text) {
		drawLineBelow(text);
	}

	// 中央に出す時間付きメッセージの文言
	private String getModeLabel(boolean onScreenPad) {
		return onScreenPad ? "画面のボタンで操作します" : "端末のキーで操作します";
	}

	private void drawBackground() {
		drawBackgroundRegion(0, 0, 240, 240);
	}

	// 背景の一部を描き直す（消したボタンの跡など）
	private void restoreBackground(int x, int y, int w, int h) {
		// x, y はボタンの表と同じ画面左上基準。盤は背景、その外は帯の絵 (縦: 上下の帯、横: 左右のパネル)。
		// drawFrame が黒く塗った帯は黒
		x -= drawOriginX;
		y -= drawOriginY;
		restoreRegion(baseImages[backgroundDesign], 0, 0, 240, 240, x, y, w, h);
		if (portraitLayout) {
			restoreRegion(bandsBlack ? null : andBaseImage, 0, -drawOriginY, 240, adTopHeight, x, y, w, h);
			restoreRegion(andBaseImage, 0, 240, 240, adBottomHeight, x, y, w, h);
		} else {
			restoreRegion(bandsBlack ? null : andYBase1Image, -drawOriginX, 0, adLeftWidth, 240, x, y, w, h);
			restoreRegion(bandsBlack ? null : andYBase2Image, 240, 0, adRightWidth, 240, x, y, w, h);
		}
	}

	// (ix, iy) に iw×ih で置いた絵のうち、矩形 (x, y, w, h) に入る部分を描き直す。絵が null なら黒
	private void restoreRegion(Sprite image, int ix, int iy, int iw, int ih, int x, int y, int w, int h) {
		int left = Math.max(x, ix), top = Math.max(y, iy);
		int right = Math.min(x + w, ix + iw), bottom = Math.min(y + h, iy + ih);
		if (left < right && top < bottom) {
			if (image == null) {
				drawFilledRect(left, top, right - left, bottom - top, Color.rgb(0, 0, 0));
			} else {
				boardBuffer.drawRegion(image, left, top, left - ix, top - iy, right - left, bottom - top);
			}
		}
	}

	// 小さな三角の矢印。dir 1 は右向き（x が底辺）、0 は左向き。y は先端の高さ
	private void drawArrowGlyph(int x, int y, int color, int dir) {
		boardBuffer.setColor(color);
		for (int i = 0; i < 6; i++) {
			int col = dir == 1 ? x + i : x - i;
			boardBuffer.drawLine(col, y - 5 + i, col, y + 5 - i);
		}
	}

	// ページ送りの矢印とそのタッチ位置（shift は矢印の向きへのずらし）
	private void drawPageArrow(int x, int y, int color, int dir, int shift) {
		int dx = dir == 1 ? shift : -shift;
		drawArrowGlyph(x + dx, y, color, dir);
		addPageArrowArea(x, y, 11, dir, dx, 0);
	}

	// 画面上のボタンの画像。横画面（左右の帯）では AndY* を使う。文字だけのボタンは null
	private Sprite getButtonImage(int id) {
		boolean side = !portraitLayout;
		switch (id) {
			case 0:
				return side ? andYUpImage : andUpImage;
			case 1:
				return side ? andYDownImage : andDownImage;
			case 2:
				return side ? andYLeftImage : andLeftImage;
			case 3:
				return side ? andYRightImage : andRightImage;
			case 4:
				return side ? andYEnterImage : andEnterImage;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				return side ? andYLabel2Image : andLabel2Image;
			case 15:
				return andMGamesImage;
			default:
				return null;
		}
	}

	// ボタン1つ: 画像（押下中は黄色の枠）か背景、その上に中央寄せのラベル
	private void drawCellLabel(int id, String label, int x, int y, int w, int h, boolean pressed) {
		Sprite image = getButtonImage(id);
		if (image != null) {
			// 絵の透けた角に前の押下枠が残らないよう、下地から描く
			restoreBackground(x + drawOriginX, y + drawOriginY, w, h);
			boardBuffer.drawImage(image, x, y);
			if (pressed) {
				drawRectOutline(x, y, w - 1, h - 1, Color.rgb(255, 255, 0));
			}
		} else {
			drawButtonBackground(x, y, w, h, pressed);
		}
		if (label.length() > 0) {
			int savedSize = boardBuffer.getFontSize();
			boardBuffer.setFontSize(10);
			int textH = countChar(label, '\n') * 16 + boardBuffer.getFontHeight();
			drawTextColored(label, x + (w - maxLineWidth(label)) / 2, y + (h - textH) / 2,
					pressed && image == null ? Color.rgb(0, 0, 0) : Color.rgb(255, 255, 255));
			boardBuffer.setFontSize(savedSize);
		}
	}


	// タイトル画面: 絵、メニュー（セーブが無ければ「続きから」は灰色）、ミニお知らせ
	private void drawTitleMenu() {
		boardBuffer.drawImage(titleImage, 0, 0);
		int height = 11 + titleMenuLabels.length * getButtonSize();
		// The cursor shows once a key has been pressed on the title (hasDpad).
		drawListCentered(titleMenuLabels, 240 - height - 8, hasDpad ? titleCursor : -1,
				new boolean[] { true, canResume, true, true, true });
		drawNotice(4, 4);
	}

	// ステージ選択（画面1）
	private void drawSubMenu() {
		drawStageSelect(difficultyNames[cursorY], cursorX, cursorY);
	}

	// 成績表示のステージ選択（画面2）
	private void drawScore() {
		drawStageSelect("\u6210\u7e3e\u8868\u793a " + stageGroupNames[rankCursorY], rankCursorX, rankCursorY);
	}

	// 見出し（左右でページ送り）、そのページの5ステージ、カーソル位置のステージの説明
	private void drawStageSelect(String title, int row, int page) {
		drawBackground();
		drawLabel(title, 12, true);
		int height = 11 + 5 * getButtonSize();
		int top = (240 - height) / 2;
		drawListCentered(getPageStageNames(page), top, row, getRowEnabled(page));
		drawTextCentered(stageDescriptions[getStageAt(page * 5 + row)], top + height + 6);
	}

	// count 本の入れ子の枠（牌のカーソル・選択・ヒント）
	private void drawFrame(int x, int y, int w, int h, int color, int count) {
		boardBuffer.setColor(color);
		for (int i = 0; i < count; i++) {
			boardBuffer.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
		}
	}

	// 記録の時間 (秒) を H:MM:SS に。空き記録 (-80000) は 30分ちょうどになるので空欄
	// (30分以上の時間は空きより下なので表に残らない)
	private String timeToString(int sec) {
		return sec >= 1800 ? "" : formatTime(sec);
	}

	// HTTP GET: 本文を UTF-8 で返す。失敗したときは "" (呼び出し側は splitString の先頭が "OK" かを見る)
	private String fetchText(String url) {
		java.net.HttpURLConnection connection = null;
		try {
			connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				return new String(readAllBytes(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.i("MyTrace", "fetchText failed: " + e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The update check of screen -2. With whenDue it asks the server only once 90 days have passed
	 * since the stored date (lastUpdateDate holds the saved last update date). A good reply
	 * "OK|date|version|notice|link|..." stores the date, the latest version and the ten notice/link
	 * pairs (missing ones empty) in noticeEntries, saves, and returns true. Not due returns false; a
	 * failed fetch also sets the network error flag (menuKeyPressed) and returns false.
	 */
	private boolean checkUpdate(boolean whenDue) {
		menuKeyPressed = false;
		int today = (int) (System.currentTimeMillis() / 86400000L);
		if (whenDue && today - lastUpdateDate < 90) {
			return false;
		}
		String[] reply = splitString('|', fetchText("http://scores.example/shisen/update.php?app=Shisen&ver=" + latestVersion));
		int date = -1;
		int version = 0;
		if (reply[0].equals("OK")) {
			try {
				date = Integer.parseInt(reply[1]);
				version = Integer.parseInt(reply[2]);
			} catch (NumberFormatException e) {
				date = -1;
			}
		}
		if (date < 0) {
			menuKeyPressed = true;
			return false;
		}
		lastUpdateDate = date;
		latestVersion = version;
		// splitString pads with empty fields, so absent notices become "".
		for (int i = 0; i < 20; i++) {
			noticeEntries[i] = reply[3 + i];
		}
		saveState();
		return true;
	}

	/**
	 * Net ranking of a stage: registers score (the stage's best, sent as its check code) or, with
	 * -1, only asks for the table. The reply "OK|rank|tied|rank in latest 100|players|top1|top2|top3|id"
	 * fills the net fields and the player's id for the stage (rankingIds). False when it fails.
	 */
	private boolean postNetRanking(int score, int stage) {
		String[] reply = splitString('|', fetchText("http://scores.example/shisen/rankingreg.php?app=Shisen_"
				+ (stage + 1) + "&score=" + generateCode(score) + "&id=" + rankingIds[stage] + "&ver=1"));
		if (!reply[0].equals("OK")) {
			return false;
		}
		try {
			int rank = Integer.parseInt(reply[1]);
			boolean tied = reply[2].equals("1");
			int recentRank = Integer.parseInt(reply[3]);
			int players = Integer.parseInt(reply[4]);
			int top1 = Integer.parseInt(reply[5]);
			int top2 = Integer.parseInt(reply[6]);
			int top3 = Integer.parseInt(reply[7]);
			int id = Integer.parseInt(reply[8]);
			netRank = rank;
			// A shared time is shown as "N位以下".
			netRankIsLower = tied;
			netRecentRank = recentRank;
			netPlayerCount = players;
			netTop1 = top1;
			netTop2 = top2;
			netTop3 = top3;
			rankingIds[stage] = id;
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	// インタースティシャル表示の間、ゲームスレッドとBGMを止める (AdRefreshHandler, UIスレッド)
	public void pauseForAd() {
		game.setSuspended(true);
		setSoundState(false);
	}

	// 広告が閉じたら再開し、広告に隠れていた画面を出し直す (AdCloseListener)
	public void resumeAfterAd() {
		game.setSuspended(false);
		setSoundState(true);
		if (painter != null) {
			painter.requestRefresh(3);
		}
	}

	// ウィンドウのフォーカス (Shisen.onWindowFocusChanged)
	public void windowFocused(boolean hasFocus) {
		if (hasFocus) {
			// ダイアログなどに隠れていた画面を出し直す
			if (painter != null) {
				painter.requestRefresh(3);
			}
		} else {
			// フォーカスの無い間に離したキーは届かないので、押下中のキーを無しにする
			heldKeyBits = 0;
		}
	}

	/**
	 * Builds the screen painter for a w x h pixel surface. The logical screen is the 240 x 240
	 * board plus the layout's bands: in landscape (!portraitLayout) side panels of 104 on both sides
	 * (setupScreen places their buttons at x 2..98 and 348..442), in portrait a 128 band below the
	 * board (buttons at y 248..357) and, for the layouts with keys above the board (touchTopLayout,
	 * keyTopLayout), an 84 band above it. The scale fits that screen into the surface, the pixel
	 * offsets (screenOffsetX, screenOffsetY) centre it, and drawOriginX/drawOriginY are the board's
	 * place in it: onTouchEvent's (x - screenOffsetX - drawOriginX * density) / density undone.
	 */
	private void createSurface(int w, int h) {
		int screenW = 240;
		int screenH = 240;
		drawOriginX = 0;
		drawOriginY = 0;
		if (portraitLayout) {
			if (touchTopLayout || keyTopLayout) {
				drawOriginY = 84;
			}
			screenH = drawOriginY + 240 + 128;
		} else {
			adLeftWidth = 104;
			adRightWidth = 104;
			drawOriginX = adLeftWidth;
			screenW = adLeftWidth + 240 + adRightWidth;
		}
		adTopHeight = drawOriginY;
		adBottomHeight = screenH - drawOriginY - 240;
		density = Math.min((float) w / screenW, (float) h / screenH);
		screenOffsetX = (int) ((w - screenW * density) / 2);
		screenOffsetY = (int) ((h - screenH * density) / 2);

		canvasTarget = Sprite.create(w, h);
		painter = new Painter(canvasTarget);
		painter.attach(surfaceHolder, density, screenOffsetX + drawOriginX * density, screenOffsetY + drawOriginY * density);
		boardBuffer = painter;
		// changeOrientation waits for this
		painterReady = true;
	}


	// ===== 画面上のボタンとタッチ =====
	// ボタンの表: スロット番号 = ボタン id (0〜30)。buttonX/Y/Width/Height は画面左上基準の矩形
	// (描画・判定では drawOriginX/Y を引く)、buttonVisible = 表示中、keyPressed = 押下表示、
	// cellLabels = 文字。幅 0 はこのレイアウトに置かれていない id。
	// id: 0〜3 上下左右、4 決定、5/6 ソフトキー、7〜12 メニューキー、13/14 予備キー、15 ゲーム紹介、
	// 16〜18 ボタン反転、19 タッチ/キー切替、20 向き、21〜30 数字 0〜9、31〜34 斜め(上下と左右の組)。
	// タッチ領域(はい/いいえ、了解、行、矢印): dialogX/dialogY/touchWidth/touchHeight/touchIds、
	// 件数 dialogCount。ポインタ p ごとに pressedAction[p] = 押しているボタン id(無ければ -1)。

	private int findSlot(int id) {
		return (id >= 0 && id < 31 && buttonWidth[id] > 0) ? id : -1;
	}

	// ボタン id を置く。w, h が -1 なら drawCellLabel が描く画像の大きさ(文字だけのボタンは 30×26)
	private void placeButton(int id, int x, int y, int w, int h, boolean visible, String label) {
		Sprite image = getButtonImage(id);
		buttonX[id] = x;
		buttonY[id] = y;
		buttonWidth[id] = w >= 0 ? w : (image != null ? image.getWidth() : 30);
		buttonHeight[id] = h >= 0 ? h : (image != null ? image.getHeight() : 26);
		buttonVisible[id] = visible;
		keyPressed[id] = false;
		cellLabels[id] = new StringBuffer(label);
	}

	// 1つのボタンを今の押下状態のまま描き直す
	private void redrawButton(int id) {
		int slot = findSlot(id);
		drawButton(id, slot >= 0 && keyPressed[slot]);
	}

	private void redrawButtons() {
		for (int id = 0; id < 31; id++) {
			if (findSlot(id) >= 0) {
				drawButton(id, false);
			}
		}
	}

	// 文字が空ならボタンを隠す。文字か表示が変わったら true(呼び出し側が描き直す)
	private boolean updateKeyLabel(int id, String text) {
		int slot = findSlot(id);
		if (slot < 0) {
			return false;
		}
		boolean visible = !text.equals("");
		boolean changed = visible != buttonVisible[slot] || !cellLabels[slot].toString().equals(text);
		cellLabels[slot] = new StringBuffer(text);
		buttonVisible[slot] = visible;
		return changed;
	}

	// ソフトキーの文字をラベル幅に収める。1行で入らなければ真ん中で2行に分ける
	private String fitInfoText(int slot, String text) {
		int button = findSlot(slot == 1 ? 5 : 6);
		if (button < 0 || text.indexOf('\n') >= 0 || painter.stringWidth(text) <= buttonWidth[button] - 4) {
			return text;
		}
		int half = (text.length() + 1) / 2;
		return text.substring(0, half) + "\n" + text.substring(half);
	}

	// updateInfoText で変わったソフトキー(5/6)を描き直す。音とは無関係
	private void redrawSoftKeys() {
		if (!leftSoftKeyDirty && !rightSoftKeyDirty) {
			return;
		}
		synchronized (Locks.lock) {
			boolean drawing = painter.isDrawing();
			if (!drawing && painter.isCanvasLocked() && Thread.currentThread() != gameThread) {
				// 画面を押さえているのはゲームスレッド: フラグを残し、run() の後始末で描く
				drawDeferred = true;
				return;
			}
			boolean frame = !drawing && !painter.isCanvasLocked();
			if (frame) {
				painter.beginDraw();
			}
			if (leftSoftKeyDirty) {
				redrawButton(5);
			}
			if (rightSoftKeyDirty) {
				redrawButton(6);
			}
			if (frame) {
				painter.endDraw();
			}
			leftSoftKeyDirty = false;
			rightSoftKeyDirty = false;
		}
	}

	// 数字キー 21〜30 の表示切替
	private void setBoardButtonsVisible(boolean visible) {
		switchDisplay(visible, "");
	}

	// タッチ向けの行間: タッチ操作のときだけ n
	private int ifTouchMode(int n) {
		return keyOperationMode ? 0 : n;
	}

	// 一覧の1行の高さ
	private int getButtonSize() {
		return 20 + ifTouchMode(8);
	}

	// パッド画像の描く大きさ(画像が 88 単位なら等倍)
	private int scale(int n) {
		return andYMiniImage == null ? n : n * andYMiniImage.getWidth() / 88;
	}

	// パッド画像(id -1 = パッド全体)のタッチ枠 88×88 からのずれ {dx, dy}: 枠の中央に置く
	private int[] padOffset(int id, int left, int y) {
		int d = (88 - scale(88)) / 2;
		return new int[] { d, d };
	}

	// run() がキーやタイマーを処理している間(inputInProgress / timerFiring)
	private boolean isInputLocked() {
		return inputInProgress || timerFiring;
	}

	// 一覧の行のタッチ範囲(hitMenuItem が読む): 行 0、行 1、残りの行の有効/無効
	private void setLayout(int x, int y, int w, int rowHeight, int count, boolean row0, boolean row1,
			boolean rest) {
		menuScreen = sceneIndex;
		menuLeft = x;
		menuTop = y;
		menuWidth = w;
		menuRowHeight = rowHeight;
		menuItemCount = count;
		for (int i = 0; i < count && i < menuItemEnabled.length; i++) {
			menuItemEnabled[i] = i == 0 ? row0 : i == 1 ? row1 : rest;
		}
	}

	// ステージ一覧用: 5行それぞれの有効/無効
	private void setLayoutFull(int x, int y, int w, int rowHeight, int count, boolean e0, boolean e1,
			boolean e2, boolean e3, boolean e4) {
		setLayout(x, y, w, rowHeight, count, e0, e1, e2);
		menuItemEnabled[3] = e3;
		menuItemEnabled[4] = e4;
	}

	// タッチ領域を1つ登録して番号を返す(満杯なら -1)
	private int addTouchArea(int x, int y, int w, int h, int value, String label, String sub) {
		int i = dialogCount;
		if (i >= dialogX.length) {
			return -1;
		}
		dialogX[i] = x;
		dialogY[i] = y;
		touchWidth[i] = w;
		touchHeight[i] = h;
		touchIds[i] = value;
		dialogLabel[i] = label;
		buttonSubLabel[i] = sub;
		buttonTextHeight[i] = painter.getFontHeight();
		dialogCount++;
		return i;
	}

	private int findLabelSlot(int key) {
		for (int i = 0; i < dialogCount; i++) {
			if (touchIds[i] == key) {
				return i;
			}
		}
		return -1;
	}

	// 文字 text のボタン(値 idx)を登録して描く。指が乗っていれば押下表示
	private void addLabel(int x, int y, int w, int h, int idx, String text) {
		addTouchArea(x + 2, y + 2, w - 4, h - 4, idx, text, null);
		drawTouchArea(idx, findTouchArea(touchX[0], touchY[0], false) == idx);
	}

	// 項目名と値を描いた行(値 index)を登録する。指が乗っているときだけ押下表示で描く
	private void addLabelWithHint(int x, int y, int w, int h, int index, String label, String value) {
		addTouchArea(x, y, w, h, index, label, value);
		if (findTouchArea(touchX[0], touchY[0], false) == index) {
			drawTouchArea(index, true);
		}
	}

	// 中央に描いた「了解」を値 0 で登録する
	private void addOkButton(int y) {
		int w = painter.stringWidth("了解") + 8 + ifTouchMode(8);
		int h = painter.getFontHeight() + 4 + ifTouchMode(4);
		addTouchArea((240 - w) / 2, y - 4 - ifTouchMode(2), w, h, 0, "了解", null);
	}

	// ラベル横の矢印(値 3 = 左、4 = 右)。無効なら登録しない
	private void addArrowLabel(int x, int y, int value, boolean enabled) {
		if (enabled) {
			addTouchArea(x - ifTouchMode(6), y - ifTouchMode(6), 20 + ifTouchMode(12), 14 + ifTouchMode(12),
					value, "", null);
		}
	}

	// (x, y) の表示中のボタン id。十字キーの外接矩形の角なら斜め 31〜34、何も無ければ -1
	private int buttonAt(int x, int y) {
		int sx = x + drawOriginX;
		int sy = y + drawOriginY;
		for (int i = 0; i < 31; i++) {
			if (buttonWidth[i] > 0 && buttonVisible[i] && buttonX[i] <= sx && sx < buttonX[i] + buttonWidth[i]
					&& buttonY[i] <= sy && sy < buttonY[i] + buttonHeight[i]) {
				return i;
			}
		}
		for (int i = 0; i < 4; i++) {
			if (buttonWidth[i] == 0 || !buttonVisible[i]) {
				return -1;
			}
		}
		if (buttonX[2] <= sx && sx < buttonX[3] + buttonWidth[3] && buttonY[0] <= sy
				&& sy < buttonY[1] + buttonHeight[1]) {
			boolean up = sy < buttonY[2];
			boolean down = sy >= buttonY[2] + buttonHeight[2];
			boolean right = sx >= buttonX[0] + buttonWidth[0];
			if ((up || down) && (right || sx < buttonX[0])) {
				return (down ? 33 : 31) + (right ? 1 : 0);
			}
		}
		return -1;
	}

	// ボタン id が送るゲームのキー(mapKeyCode と同じ番号)。15〜20 はキーを持たない
	private int buttonKey(int id) {
		if (id <= 3) {
			return id + 2;
		}
		if (7 <= id && id <= 12) {
			return id + 13; // mapMenuButtons でメニュー項目 9/12/10/11/13/19 になる
		}
		if (21 <= id && id <= 30) {
			return id - 13; // 数字 0〜9
		}
		switch (id) {
			case 4:
				return 1;
			case 5:
				return 6;
			case 6:
				return 7;
			case 13:
				return 18;
			case 14:
				return 19;
			default:
				return -1;
		}
	}

	// ポインタ p でボタン id を押す/離す: キーを送り、押下表示を描く
	private void pressButton(int id, int p, boolean down) {
		int[] keys = id >= 31 ? new int[] { id <= 32 ? 2 : 3, id % 2 == 1 ? 4 : 5 } : new int[] { buttonKey(id) };
		if (id == 6 && cellLabels[6].toString().equals("\u7aef\u672b\n\u8a2d\u5b9a")) {
			// タイトルの「端末設定」(relabelQuit): MENU キーと同じく run() が端末設定を開く
			keys = new int[0];
			andMenuKeyDown |= down;
		}
		for (int key : keys) {
			if (key < 0) {
				continue;
			}
			if (down) {
				pressKey(key);
			} else {
				releaseKey(key);
			}
		}
		setDragState(id, p, down);
		painter.beginDraw();
		drawArrowKeys(id, down);
		painter.endDraw();
	}

	private void releaseButton(int p) {
		int id = pressedAction[p];
		pressedAction[p] = -1;
		if (id >= 0 && inputFlags[p]) {
			pressButton(id, p, false);
		}
	}

	// ポインタ p の押下を (x, y) のボタンに移す。押下中でなければ解除だけ
	private void findHitButton(int x, int y, int p) {
		releaseButton(p);
		int id = inputFlags[p] ? buttonAt(x, y) : -1;
		if (id >= 0) {
			pressedAction[p] = id;
			pressButton(id, p, true);
		}
	}

	private void handlePress(int x, int y, int p) {
		if (p == 0) {
			hoverIndex = -1;
		}
		findHitButton(x, y, p);
		// ボタンが無ければタッチ領域: 指の下の領域を押下表示にするため描き直す
		if (pressedAction[p] < 0 && p == 0 && findTouchArea(x, y, false) >= 0) {
			redrawNeeded = true;
		}
	}

	// 押しているボタンから指が外れたら離す(他のボタンは押さない)
	private void handleDrag(int x, int y, int p) {
		if (pressedAction[p] >= 0 && buttonAt(x, y) != pressedAction[p]) {
			releaseButton(p);
		}
	}

	private void handleRelease(int x, int y, int p) {
		int id = pressedAction[p];
		if (id >= 0 && inputFlags[p]) {
			releaseButton(p);
			if (buttonAt(x, y) == id) {
				tapButton(id);
			}
		} else if (p == 0 && hoverIndex >= 0) {
			// メニュー行: 動かさずに離したらその行を選んで決定
			if (!touchDragged[0]) {
				setSelection(hoverIndex);
				flickKey(1);
			}
		} else if (p == 0 && inputFlags[0]) {
			int v = findTouchArea(x, y, true);
			if (v >= 0) {
				tapArea(v);
			} else if (findTouchArea(touchStartX[0], touchStartY[0], false) >= 0) {
				redrawNeeded = true; // 領域の外で離した: 押下表示を消す
			}
		}
		pressedAction[p] = -1;
		if (p == 0) {
			hoverIndex = -1;
		}
	}

	// キーを持たないボタンを離したときの動作
	private void tapButton(int id) {
		switch (id) {
			case 15:
				openUrl("http://games.example/");
				break;
			case 16:
			case 17:
			case 18:
				// ボタン反転: パネルの左右(flagBits 4)を入れ替えて並べ直す
				flagBits ^= 4;
				layoutPending = true; // run(): layoutPending → applyLayoutChange
				break;
			case 19:
				keyOperationMode = !keyOperationMode;
				if (portraitLayout) {
					setCellText(19, keyOperationMode ? "10\u30ad\u30fc\n\u64cd\u4f5c\u3078" : "\u30bf\u30c3\u30c1\n\u64cd\u4f5c\u3078");
				}
				break;
			case 20:
				andConfigOrient = nextCycleValue(andConfigOrient);
				setCellText(20, getOrientLabel(andConfigOrient));
				layoutPending = true; // run(): layoutPending → applyLayoutChange が向きを変える
				break;
			default:
				break;
		}
	}

	// タッチ領域(値 v)で離したときの動作
	private void tapArea(int v) {
		if (overlayOpen) {
			// runMainLoop のオーバーレイ: 端末設定の行を切り替える / 終了確認に答える
			if (settingsOverlay) {
				handleMenuItem(v);
			} else {
				yesChosen = v == 0;
			}
			inputFlags[0] = false; // 押下は終わった: 描き直しで押下表示にしない
			drawMainMenu();
			if (!settingsOverlay) {
				flickKey(1);
			}
		} else if (v == 3 || v == 4) {
			flickKey(v + 1); // 矢印: 左キー 4 / 右キー 5
		} else if (sceneIndex == 16) {
			// オプションの行: 選ぶ。選択中の行なら値を変える
			if (optionCursor == v) {
				flickKey(5);
			} else {
				optionCursor = v;
				redrawNeeded = true;
			}
		} else {
			// はい(0)/いいえ(1)/了解(0): 選んで決定
			yesChosen = v == 0;
			flickKey(1);
		}
	}

	// 押下時、選べるメニュー行の上ならクリックだけにする(行は離したときに選ぶ)。
	// runMainLoop のオーバーレイが一覧を覆っている間は行を見ない
	private boolean isMenuButtonAt(int x, int y) {
		hoverIndex = overlayOpen ? -1 : hitMenuItem(x, y);
		return hoverIndex >= 0;
	}

	// ポインタ 0 の特別な離し方。通常の押下(inputFlags)なら handleRelease に任せる
	private boolean handleSpecialRelease(int x, int y, boolean inside) {
		if (inputFlags[0]) {
			return false;
		}
		switch (sceneIndex) {
			case -10398:
			case 5:
				// 横のフリックで左右キー、矢印ラベルのタップはその向き
				int dx = x - touchStartX[0];
				int dy = y - touchStartY[0];
				if (touchDragged[0] && Math.abs(dx) > Math.abs(dy)) {
					flickKey(dx < 0 ? 5 : 4);
				} else if (inside) {
					int v = areaAt(x, y);
					if (v == 3 || v == 4) {
						flickKey(v + 1);
					}
				}
				break;
			case -10340:
				redrawNeeded = true; // 補正の次の的を描く
				break;
			default:
				break;
		}
		return true;
	}

	// (x, y) を含むこの画面のタッチ領域の値(押下中かどうかを問わない)、無ければ -1
	private int areaAt(int x, int y) {
		for (int i = 0; sceneIndex == touchAreaScene && i < dialogCount; i++) {
			if (dialogX[i] <= x && x <= dialogX[i] + touchWidth[i] && dialogY[i] <= y && y <= dialogY[i] + touchHeight[i]) {
				return touchIds[i];
			}
		}
		return -1;
	}

	// ポインタ 0 の移動: 通常の押下でなければ(盤面・特別・メニュー行)ここで止める
	private boolean handleSpecialDrag(int x, int y, boolean inside) {
		return !inputFlags[0];
	}

	// 4つのポインタの状態を消す(キーは呼び出し側が消している)
	private void resetTouch() {
		for (int p = 0; p < 4; p++) {
			pointerDown[p] = false;
			inputFlags[p] = false;
			moveMarked[p] = false;
			touchDragged[p] = false;
			pressedAction[p] = -1;
		}
		hoverIndex = -1;
		autoPlaying = false;
	}
}
