package jp.ralrerel.shisen;
import android.content.Context;
import android.media.SoundPool;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.util.Random;

/**
 * SurfaceHolder callbacks report the surface lifecycle, and the run method is meant to be driven
 * by gameThread.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * This is static and set by every constructor call, so the most recently built view's context
     * is the one all instances see.
     */
    static Context appContext = null;

    public static Painter painter = null;
    private int screenWidth;
    private int screenHeight;
    private int cellWidth;
    private int cellHeight;
    private boolean initialized;
    private int boardRows;
    private int boardCols;
    private int tileTypeCount;
    private int pairCount;
    private int remainingTiles;
    private int selectedCol;
    private int selectedRow;
    private int targetCol;
    private int targetRow;
    private int hintCol;
    private int hintRow;
    private int hintCol2;
    private int hintRow2;
    private int lineStep;
    Random random;
    private int timerValue;
    private long startTime;
    private String[] messageLines;
    private int messageLineCount;
    private long pauseStart;
    private int introTimer;
    private int cursorPadX;
    private int cursorPadY;
    private int cursorX;
    private int cursorY;
    private int cursorPage;
    private int cursorPos;
    private int dialogChoice;
    private boolean cursorVisible;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuSelection;
    private int offsetX;
    private int offsetY;
    private int tileMargin;
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private boolean hintMode;
    private boolean hasOverlayButton;
    private boolean playing;
    private boolean timeUp;
    private boolean isDrawingLine;
    private boolean needRefresh;
    private boolean roundId;
    private boolean usePersistentBoard;
    private boolean shuffleUsed;
    private boolean undoUsed;
    private int undoCount;
    private int shuffleCount;
    Ticker spriteSet;
    private int scrollX;
    private int scrollY;
    private int pageCount;
    private int pageIndex;
    private int pageItemCount;
    private boolean actionPending;
    private int stageCursor;
    private int stageTop;
    private int stageType;
    private int levelCount;
    private int moveCount;
    /**
     * This is volatile because it is read and written across threads, so one thread's write is
     * seen by the other without further locking.
     */
    private volatile boolean surfaceLocked;
    private Painter boardBuffer;
    private Sprite cursorSprite;
    private Shisen game;
    private int touchX;
    private int touchY;
    private int touchStartX;
    private int touchStartY;
    private int dragX;
    private int dragY;
    private boolean dragging;
    private String playerName;
    private int elapsedSec;
    private int bestScore;
    private int elapsedTime2;
    private boolean newRecord;
    private boolean msgShown2;
    private boolean scoreSaved;
    private byte saveVersion;
    private int headerBonus;
    private int rankIndex;
    private int rankCount;
    private byte boardFlagA;
    private byte boardFlagB;
    private byte boardFlagC;
    private byte boardFlagD;
    private boolean pause;
    private boolean resumed;
    private int resumeStage;
    private int resumeMode;
    private int resumeSeed;
    private boolean soundEnabled;
    private int bgmVolume;
    private int seVolume;
    Sprite titleSprite;
    int messageType;
    String messageText;
    private long lastFrameTime;
    private long frameInterval;
    private int keyCode;
    private int keyRepeat;
    private int touchDownX;
    private int touchDownY;
    private int touchState;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keySelect;
    private boolean keyBack;
    private boolean hasDpad;
    private int zoomLevel;
    private int zoomCenterX;
    private int zoomCenterY;
    private float scale;
    private float scaleX;
    private float scaleY;
    private boolean menuOpen;
    private boolean dialogOpen;
    private boolean helpOpen;
    private boolean scoreOpen;
    private boolean optionOpen;
    private boolean titleShown;
    private boolean stageSelectOpen;
    private boolean confirmOpen;
    private long lastTouchTime;
    private boolean touchDown;
    private boolean touchMoved;
    private boolean longPress;
    private boolean hadLongPress;
    private boolean multiTouchHandled;
    private boolean zooming;
    private boolean scrolling;
    private int multiX1;
    private int multiY1;
    private int multiX2;
    private int multiY2;
    Sprite backgroundSprite;
    private boolean swapBackKeys;
    private int zoomStartDist;
    private boolean digitsEnabled;
    private boolean confirmEnabled;
    private boolean cancelEnabled;
    private boolean swapArrowKeys;
    private float touchPosX;
    private float touchPosY;
    private boolean hintLocked;
    private boolean hintReady;
    private boolean hintActive;
    private int year;
    private int month;
    private int day;
    private boolean dirtyKey7;
    private boolean dirtyKey8;
    private boolean dirtyKey9;
    private boolean dirtyKey10;
    private boolean dirtyKey11;
    private boolean dirtyKey12;
    private boolean fxPending;
    private boolean growing;
    private boolean redrawTitle;
    private boolean redrawMenu;
    private boolean redrawBoard;
    private boolean redrawStatus;
    private boolean redrawDialog;
    private boolean redrawHelp;
    private boolean redrawScore;
    private boolean redrawOption;
    private boolean redrawCursor;
    private boolean redrawHint;
    private boolean redrawTimer;
    private boolean redrawButtons;
    private boolean redrawMessage;
    private boolean redrawBanner;
    private boolean redrawInput;
    private boolean redrawAll;
    Sprite tileSprite;
    private Sprite lineSprite;
    private Sprite selectSprite;
    private Sprite hintSprite;
    private Sprite numberSprite;
    private int effectFrame;
    private int effectX;
    private int effectY;
    private boolean effectVisible;
    private boolean effectLoop;
    private Sprite effectSprite;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int panelState;
    private boolean panelVisible;
    private boolean panelMoving;
    private long panelTime;
    private boolean timerRunning;
    private boolean timerPaused;
    private boolean timerExpired;
    private long timerStart;
    private long timerPausedAt;
    private long timerTotal;
    private long timerLimit;
    private Sprite menuSprite;
    private Sprite buttonSprite;
    private Sprite iconSprite;
    private Sprite digitSprite;
    private Sprite clearSprite;
    private Sprite overSprite;
    private Sprite pauseSprite;
    private Sprite helpSprite;
    private Sprite scoreSprite;
    private Sprite optionSprite;
    private Sprite arrowSprite;
    private Sprite checkSprite;
    private Sprite frameEdgeSprite;
    private Sprite dialogSprite;
    private Sprite keypadSprite;
    private boolean nameEntered;
    private int inputCursor;
    private int inputLength;
    private String inputText;
    private String defaultName;
    private Sprite splashImage;
    /**
     * This is volatile for the same cross-thread reason as surfaceLocked; a loop polling it sees a
     * stop request without synchronization.
     */
    private volatile boolean threadRunning;
    private boolean threadStarted;
    private int frameCount;
    private int choiceCount;
    private int choiceIndex;
    private int choiceTop;
    private int choiceResult;
    private boolean soundLoaded;
    private boolean musicPlaying;
    private SoundPool soundPool;
    EditText nameInput;
    private String infoText;
    private int infoColor;
    private boolean msgShown;
    boolean windowFocused;
    private int slotCount;
    private int slotIndex;
    private int slotTop;
    private int slotSelected;
    private int slotScroll;
    private boolean replayMode;
    private int seedValue;
    private boolean pendingActive;
    private boolean pendingActivity2;
    private long touchTimeA;
    private long touchTimeB;
    private boolean nearBottom;
    private long touchTimeC;
    private boolean nearLeft;
    private boolean nearRight;
    private boolean nearTop;
    private boolean touchCanceled;
    Sprite frameSprite;
    private boolean adVisible;
    private int adWidth;
    private int adHeight;
    private int adX;
    private int adY;
    private int adState;
    private boolean adLoaded;
    Sprite helpImage;
    Sprite stageImage;
    Sprite logoImage;
    Sprite bannerSprite;
    Sprite boardImage;
    public int displayWidth;
    public int displayHeight;
    public int orientation;
    public int densityDpi;
    public int bottomMargin;
    private boolean surfaceReady;
    private String indentText = "　　";
    private String blankPad2 = "　　";
    private int[] tileCounts = new int[34];
    /**
     * Rows and columns from 1 up to boardRows and boardCols are scanned, and row 0 and column 0
     * are never visited. With the 16 by 19 allocation, boardRows must stay at or below 15 and
     * boardCols at or below 18.
     */
    private int[][] board;
    private int[][] boardBackup;
    private int[] cellIds;
    private int[] cellRows;
    private int[] columnOffsets;
    private int[][] pathCells = new int[3][2];
    private int[][] boardTypes = new int[3][2];
    private int[] tileOrder;
    // Row bitmasks of the shaped layouts
    private int[] heartMask;
    private int[] mysteryMask;
    private int[] emojiMask;
    private int[] latticeMask;
    private final String[] labelOnText;
    private final String[] labelOffText;
    private int sceneIndex;
    /**
     * This has one row per stage type, 25 in all, matching rankScores, rankTimes and
     * columnOffsets. Column 0 is the value a new result is compared against in showStageClear.
     */
    private int[][] boardValues;
    private int[] rankScores;
    private int[] rankTimes;
    Sprite[] baseImages;
    /**
     * This holds the identity values 0 to 14, so a page slot maps straight to the same index in
     * itemNames and commandLabels, and any index above 14 fails.
     */
    final int[] cellCounts;
    final String[] difficultyNames;
    final String[] categoryNames;
    final String[][] itemNames;
    final String[] commandLabels;
    private final String[] menuItems;
    private int sdkVersion = Build.VERSION.SDK_INT;
    private Thread gameThread;
    private boolean[] buttonEnabled;
    private boolean[] buttonPressed;
    private int[] buttonTimers;
    private int[] buttonStates;
    private int buttonCount;
    private boolean[] keyPressedFlags;
    private boolean[] keyReleased;
    private long[] keyDeadlines;
    private int[] sampleX;
    private int[] sampleY;
    private StringBuffer textBufferA;
    private StringBuffer textBufferB;
    private int inputCooldown;
    private boolean[] keyHeldFlags;
    private boolean[] keyRepeatFlags;
    private boolean[] menuEnabled;
    private boolean[] arrowEnabled;
    private int[] keyRepeatPeriods;
    private int[] keyTimers;
    private int[] arrowX;
    private int[] arrowY;
    private int[] arrowWidth;
    private int[] arrowHeight;
    private int[] cellX;
    private int[] cellY;
    private int[] effectDx;
    private int[] effectDy;
    private int[] effectLife;
    private int[] effectKind;
    private int[] effectColor;
    private int[] effectSize;
    private int[] effectDelay;
    private boolean[] isHeld;
    private boolean[] moveMarked;
    private StringBuffer[] cellLabels;
    private boolean[] slotUsed;
    private int[] slotX;
    private int[] slotY;
    private int[] slotW;
    private int[] slotH;
    private int[] slotValue;
    private int[] slotColor;
    private String[] slotLabels;
    private String[] slotCaptions;
    private int[] optionValues;
    private int[] choiceX;
    private int[] choiceY;
    final int[][] buttonPositions;
    private int[] soundIds;
    private long[] soundPlayTimes;
    private String[] historyLines;
    private SurfaceHolder surfaceHolder;
    private TouchTracker multiTouch;

    public GameView(Context context)
    {
        super(context);
        this.board = new int[16][19];
        this.boardBackup = new int[16][19];
        this.cellIds = new int[2];
        this.cellRows = new int[2];
        this.columnOffsets = new int[25];
        this.tileOrder = new int[80];
        this.heartMask = new int[] { 31868, 65278, 130815, 131071, 131071, 131071, 65534, 32764, 16376, 1984, 256 };
        this.mysteryMask = new int[] { 0, 131071, 131071, 15, 15, 131071, 131071, 131008, 131071, 131071, 124927 };
        this.emojiMask = new int[] { 30780, 64638, 130815, 118503, 0, 131071, 131071, 127007, 127007, 131071, 131071 };
        this.latticeMask = new int[] { 87381, 43690, 98301, 65534, 98301, 48890, 98301, 65534, 98301, 43690, 87381 };
        this.labelOnText = new String[] { "\u5225\u306e\u914d\u7f6e\u3067\u6700\u521d\u304b\u3089(1)",
                "\u540c\u3058\u306e\u914d\u7f6e\u3067\u6700\u521d\u304b\u3089(4)",
                "\u53d6\u5f97\u53ef\u80fd\u7b87\u6240(2)", "\u554f\u984c\u756a\u53f7\u6307\u5b9a(3)",
                "\u56db\u5ddd\u7701\u30d9\u30f3\u30c1(5)", "\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)",
                "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb", "\u4fdd\u5b58\u3057\u3066\u7d42\u4e86" };
        this.labelOffText = new String[] { "\u4fdd\u5b58\u3057\u3066\u7d99\u7d9a(#)",
                "\u4fdd\u5b58\u3057\u3066\u30bf\u30a4\u30c8\u30eb", "\u4fdd\u5b58\u3057\u3066\u7d42\u4e86" };
        this.sceneIndex = -10341;
        this.boardValues = new int[25][10];
        this.rankScores = new int[25];
        this.rankTimes = new int[25];
        this.baseImages = new Sprite[4];
        this.cellCounts = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
        this.difficultyNames = new String[] { "\u901a\u5e38\u724c\u30e2\u30fc\u30c9", "\u30d5\u30eb\u724c\u30e2\u30fc\u30c9",
                "\u91cd\u529b\u4ed8\u304d\u30e2\u30fc\u30c9" };
        this.categoryNames = new String[] { "\u901a\u5e38\u724c", "\u30d5\u30eb\u724c", "\u91cd\u529b\u4ed8\u304d" };
        this.itemNames = new String[][] { { "\u30ce\u30fc\u30de\u30eb" }, { "\u30d3\u30c3\u30b0" }, { "\u30cf\u30fc\u30c8" },
                { "\u4e00\u89d2\u56db\u5ddd\u7701" }, { "\u4e00\u89d2\u56db\u5ddd\u7701\u6539" },
                { "\u30ce\u30fc\u30de\u30eb" }, { "\u30cf\u30fc\u30c8" }, { "\u8b0e\u306e\u5f62" }, { "\u7d75\u6587\u5b57" },
                { "\u683c\u5b50" }, { "\u30ce\u30fc\u30de\u30eb" }, { "\u30d3\u30c3\u30b0" },
                { "\u3055\u3081\u304c\u3081\u5f0f" }, { "\u30d5\u30eb\u724c" }, { "\u4e00\u89d2\u53d6\u308a" } };
        this.commandLabels = new String[] { "\u901a\u5e38\u724c\u3067\u306e\u56db\u5ddd\u7701\u3067\u3059\u3002",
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
        this.menuItems = new String[] { "\u30b2\u30fc\u30e0\u958b\u59cb", "\u7d9a\u304d\u304b\u3089", "\u6210\u7e3e\u8868\u793a",
                "\u904a\u3073\u65b9", "\u30aa\u30d7\u30b7\u30e7\u30f3" };
        this.gameThread = null;
        this.buttonEnabled = new boolean[7];
        this.buttonPressed = new boolean[7];
        this.buttonTimers = new int[7];
        this.buttonStates = new int[7];
        this.buttonCount = 0;
        this.keyPressedFlags = new boolean[28];
        this.keyReleased = new boolean[28];
        this.keyDeadlines = new long[28];
        this.sampleX = new int[3];
        this.sampleY = new int[3];
        this.textBufferA = new StringBuffer("");
        this.textBufferB = new StringBuffer("");
        this.inputCooldown = 0;
        this.keyHeldFlags = new boolean[4];
        this.keyRepeatFlags = new boolean[4];
        this.menuEnabled = new boolean[4];
        this.arrowEnabled = new boolean[4];
        this.keyRepeatPeriods = new int[4];
        this.keyTimers = new int[4];
        this.arrowX = new int[4];
        this.arrowY = new int[4];
        this.arrowWidth = new int[4];
        this.arrowHeight = new int[4];
        this.cellX = new int[31];
        this.cellY = new int[31];
        this.effectDx = new int[31];
        this.effectDy = new int[31];
        this.effectLife = new int[31];
        this.effectKind = new int[31];
        this.effectColor = new int[31];
        this.effectSize = new int[31];
        this.effectDelay = new int[31];
        this.isHeld = new boolean[31];
        this.moveMarked = new boolean[31];
        this.cellLabels = new StringBuffer[31];
        this.slotUsed = new boolean[16];
        this.slotX = new int[16];
        this.slotY = new int[16];
        this.slotW = new int[16];
        this.slotH = new int[16];
        this.slotValue = new int[16];
        this.slotColor = new int[16];
        this.slotLabels = new String[16];
        this.slotCaptions = new String[16];
        this.optionValues = new int[6];
        this.choiceX = new int[9];
        this.choiceY = new int[9];
        // This is a 3 by 3 grid of points on an 80-unit pitch, starting at 40 in both axes and
        // listed row by row.
        this.buttonPositions = new int[][] { { 40, 40 }, { 120, 40 }, { 200, 40 }, { 40, 120 }, { 120, 120 }, { 200, 120 },
                { 40, 200 }, { 120, 200 }, { 200, 200 } };
        this.soundIds = new int[12];
        this.soundPlayTimes = new long[12];
        this.historyLines = new String[20];
        this.appContext = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        setFocusableInTouchMode(true);
        setFocusable(true);
        // Multi-touch tracking is created only on API level 5 and above, so on older devices
        // multiTouch stays null and every use of it needs a null check.
        if (this.sdkVersion >= 5) {
            this.multiTouch = new TouchTracker();
        }
    }

    /**
     * The valid range is 0 to 14, the bounds of cellCounts.
     */
    private int getTileKind(int paramInt)
    {
        return this.cellCounts[paramInt];
    }

    private void startNewGame()
    {
        // A paused game is saved once, with the flag cleared first, before its state is
        // overwritten by the fresh round below.
        if (this.pause) {
            this.pause = false;
            saveState();
        }
        this.timeUp = false;
        this.playing = true;
        this.hasOverlayButton = false;
        this.needRefresh = false;
        this.isDrawingLine = false;
        this.roundId = false;
        this.hintMode = false;
        this.usePersistentBoard = false;
        this.moveCount = 0;
        // Wall-clock time is used here, so changing the system clock during play shifts any
        // duration measured from this value.
        this.startTime = System.currentTimeMillis();
        markSlotFree(1);
        markSlotUsed(1);
    }

    private void resetBoard()
    {
        // The steps run in this order so that computeBounds reads board, boardRows and boardCols
        // as left by loadState and configureLayout. sceneIndex is switched only after the new
        // round's flags are reset.
        loadState();
        configureLayout();
        computeBounds();
        startNewGame();
        this.sceneIndex = 101;
    }

    /**
     * Each page shows five entries, and entry i of page p is enabled when p*5+i is below
     * levelCount. For example, with levelCount 12, page 2 enables entries 0 and 1 (levels 10 and
     * 11) and disables entries 2 to 4.
     */
    private boolean[] getRowEnabled(int paramInt)
    {
        boolean[] enabled = new boolean[5];
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = (paramInt * 5 + i < this.levelCount);
        }
        return enabled;
    }

    private void computeBounds()
    {
        // The bounds start inverted, with min at 255 and max at 0, so any non-empty cell
        // overwrites them. On a board with no tiles they stay inverted and minCol ends up greater
        // than maxCol.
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
     * The five names for page p are looked up in itemNames through cellCounts. Slots beyond the
     * page's tile count get an empty string, so the array always has length 5.
     */
    private String[] getPageTileNames(int paramInt)
    {
        String[] arrayOfString = new String[5];
        // Here p*5+i must stay below 15, the length of cellCounts.
        for (int i = 0; i < 5; i++) {
            if (i < countTilesInPage(paramInt)) {
                arrayOfString[i] = itemNames[cellCounts[(paramInt * 5 + i)]][0];
            } else {
                arrayOfString[i] = "";
            }
        }
        return arrayOfString;
    }

    private int countTilesInPage(int paramInt)
    {
        // Pages before the last one hold 5 entries, and the last holds (levelCount-1)%5+1. For
        // example, levelCount 12 gives 5, 5 and then 2 on page 2, while levelCount 10 gives 5 on
        // page 1. With levelCount 0, Java's truncating division gives 0 for page 0.
        return paramInt < (this.levelCount - 1) / 5 ? 5 : (this.levelCount - 1) % 5 + 1;
    }

    private void showStageClear()
    {
        setTextField(1, "");
        setTextField(2, "");
        syncSound();
        this.isDrawingLine = false;
        // The board and the banner are drawn between one beginDraw and endDraw pair, so they
        // appear together as a single frame.
        this.boardBuffer.beginDraw();
        drawBoard();
        this.boardBuffer.drawRegion(this.bannerSprite, 35, 110,
                0, 28, 168, 25);
        this.boardBuffer.endDraw();
        try
        {
            // This blocks the calling thread for 2 seconds so the banner stays on screen. An
            // interruption only cuts the wait short and is otherwise ignored.
            Thread.sleep(2000L);
        }
        catch (Exception e) {}
        // This is a countdown from 100000. For example, an elapsedTime2 of 30000 gives an
        // elapsedSec of 70000.
        this.elapsedSec = (100000 - this.elapsedTime2);
        setTextField(1, "");
        setTextField(2, "次へ");
        syncSound();
        this.sceneIndex = 107;
        this.msgShown2 = false;
        // Results are recorded only when neither roundId nor usePersistentBoard is set.
        if ((!this.roundId) && (!this.usePersistentBoard))
        {
            // The comparison runs before saveScore, so it is made against the stored value as it
            // was before this result.
            if (this.elapsedSec > this.boardValues[this.stageType][0]) {
                this.msgShown2 = true;
            }
            // stageType indexes boardValues here and must be 0 to 24.
            this.headerBonus = saveScore(this.elapsedSec, this.stageType);
            // The state is saved and then read straight back, so the fields reflect what was
            // written.
            saveState();
            loadState();
        }
        markSlotFree(1);
    }

    private void handleAction(int paramInt)
    {
        switch (paramInt)
        {
            case 7:
                if ((!this.roundId) && (!this.usePersistentBoard)) {
                    this.sceneIndex = 5;
                } else {
                    showInterstitial();
                    this.sceneIndex = 0;
                }
                // cursorPos is split on the same 5-wide grid as the stage pages. For example,
                // cursorPos 12 gives cursorX 2 and cursorY 2.
                this.cursorX = (this.cursorPos % 5);
                this.cursorY = (this.cursorPos / 5);
                this.cursorPadX = this.cursorX;
                this.cursorPadY = this.cursorY;
                this.pause = false;
                this.introTimer = 0;
                this.dialogChoice = this.cursorPos;
                // The save runs after the cursor and pause fields are updated, so it stores the
                // post-action values.
                saveState();
                this.hasDpad = false;
                break;
            // Only action 7 is handled; any other value just clears actionPending.
            default:
                this.actionPending = false;
                break;
        }
    }

    // Returns false and stores the first connectable pair in cellIds/cellRows; true when none is left.
    private boolean noMovesLeft()
    {
        for (int i = 1; i <= this.boardRows; i++) {
            for (int j = 1; j <= this.boardCols; j++) {
                // The search starts the second cell at the first cell's row and skips columns up
                // to j in that same row. This visits each unordered pair exactly once and never
                // pairs a cell with itself. The cost grows with the square of the cell count.
                for (int k = i; k <= this.boardRows; k++) {
                    for (int m = 1; m <= this.boardCols; m++) {
                        if ((k == i) && (m <= j)) {
                            continue;
                        }
                        if (this.board[k][m] == 1048576) {
                            continue;
                        }
                        // canConnect takes the column first and then the row for each cell, so
                        // cellIds holds columns and cellRows holds rows.
                        if (canConnect(j, i, m, k))
                        {
                            this.cellIds[0] = j;
                            this.cellRows[0] = i;
                            this.cellIds[1] = m;
                            this.cellRows[1] = k;
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
