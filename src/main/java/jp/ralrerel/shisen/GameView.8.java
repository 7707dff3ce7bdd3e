package jp.ralrerel.shisen;

import android.content.Context;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

class GameView
    extends SurfaceView
    implements SurfaceHolder.Callback, Runnable {

  static Context appContext;
  public static Painter painter;
  private int tickCount;
  private int lastKey;
  private int rowCount;
  private int boardCols;
  private int boardX;
  private int boardY;
  private int boardRows;
  private int boardCols2;
  private int tileWidth;
  private int tileHeight;
  private int cellWidth;
  private int cellHeight;
  private int pickCol;
  private int boardHeight;
  Random random;
  private int randomSeed;
  private long frameStartMillis;
  private int elapsedFrames;
  private int selectMode;
  private int cursorX;
  private int cursorY;
  private int cursorCol;
  private int cursorRow;
  private int menuCursor;
  private int cellIndex;
  private boolean choiceMade;
  private int pageIndex;
  private int backgroundType;
  private int boardWidth;
  private int generatedCount;
  private int placedTiles;
  private int pressedKey;
  private int volume;
  private boolean isPaused;
  private boolean initialized;
  private boolean flashOn;
  private boolean musicOn;
  private boolean fullscreen;
  private int levelState;
  private boolean isLoading;
  private int stageType;
  private int levelCount;
  private Painter boardBuffer;
  private Shisen game;
  private boolean isFinished;
  private int remainingPairs;
  private int elapsedTime2;
  private int bonus;
  private int savedSub;
  private int chosenStage;
  private int rankCount;
  Sprite bannerSprite;
  private int selectedTiles;
  private boolean paused2;
  Sprite bgImage;
  private boolean dirtyBoard;
  private boolean finished;
  private int cursorX2;
  private int cursorY2;
  private int cursorPadX;
  private int cursorPadY;
  private SoundPool soundPool;
  private long hintTime;
  private boolean msgShown;
  private boolean hasOverlayButton;
  Sprite frameSprite;
  private int labelIndex;
  private int hitCol;
  private int hitRow;
  Sprite bmpIcons;
  Sprite cancelButton;
  Sprite backgroundSprite;
  public int orientation;
  public int displayWidth;
  public int displayHeight;
  public int touchOffset;
  public int launchCount;
  private boolean running;

  private String indentText = "　　";

  /**
   * Per-kind counts for the 34 tile kinds, used to cap how often each kind is drawn.
   */
  private int[] tileCounts = new int[34];
  private int[][] board;
  private int[] cellCols;
  private int[][] boardTypes;
  private int[] labelXs;
  private int[] labelYs;
  private int[] labelWidths;
  private int[] labelHeights;
  private int screenState;
  private int[][] boardValues;
  final String[] commandLabels;
  final String[][] itemNames;
  final String[] categoryNames;
  private int[] menuActions;
  final int[][] buttonPositions;
  private int[] soundIds;
  private long[] soundLastPlayed;
  private String[] keyLabels;


  private void showMessage(int left, int top) {
        drawMenu();
        if (!finished) {
            if (launchCount >= 3) {
                // The message is picked once per msgShown, so it stays the same across redraws.
                if (!msgShown) {
                    msgShown = true;
                    // Picks an even index 0..18 from the last digit of selectedTiles, ignoring
                    // sign: -23 gives 6. keyLabels is read in pairs: the message at the even
                    // index, and at the next index the target opened by key 6 in state -4.
                    labelIndex = selectedTiles % 10 > 0 ? selectedTiles % 10 : -(selectedTiles % 10);
                    labelIndex *= 2;
                    hintTime = System.currentTimeMillis();
                }

                int savedSub = painter.getFontSize();
                painter.setFontSize(12);
                String body = keyLabels[labelIndex];
                int lines = 0;
                for (int idx = 0; idx < body.length(); idx++) {
                    if (body.charAt(idx) == 10) {
                        lines++;
                    }
                }
                // The box is 24 px wider than the widest line and grows 16 px per line. One '\n'
                // means two lines, which gives a height of 32 + 2*16 = 64.
                int width = maxTextWidth(body) + 24;
                int height = 32 + (lines + 1) * 16;
                drawFilledRect(left, top, width, height, Color.argb(176, 0, 0, 0));
                cursorX2 = left;
                cursorY2 = top;
                cursorPadX = width;
                cursorPadY = height;
                drawMultilineTextColor("ミニお知らせ", left + 8, top + 6, Color.rgb(255, 255, 0));
                drawMultilineTextColor(keyLabels[labelIndex], left + 12, top + 24, Color.rgb(255, 255, 255));
                // Restores the caller's font size so the size-12 text does not leak into later
                // drawing.
                painter.setFontSize(savedSub);

                hasOverlayButton = true;
            }
        }
    }



    private void showConfirmDialog() {
        setHeaderFooter("", "戻る");
        drawTextLine("四川省ベンチマークテストを\n行いますか？", choiceMade);
    }

    private void onTick(int tickCode) {
        switch (tickCode) {
            case 1: {
                if (screenState == 101 ||
                        screenState == 103) {
                    if (!isPaused) {
                        // elapsed time is kept in hundredths of a second
                        elapsedTime2 += 5;

                        // A whole-second boundary was crossed if dropping the 5 just added changes
                        // the seconds value. For example, 195 → 200 moves from 1 to 2 seconds and
                        // sets both redraw flags.
                        int sec1 = elapsedTime2 / 100;
                        int sec2 = (elapsedTime2 - 5) / 100;
                        if (sec1 != sec2) {
                            initialized = true;
                            isLoading = true;
                        }

                        // catch up when the tick arrived late
                        long current = System.currentTimeMillis();
                        // Each tick is expected 50 ms after the last one. Any excess is added in
                        // hundredths: a tick arriving 80 ms later adds 5 + 30/10 = 8. The
                        // whole-second check above sees only the fixed +5, not this catch-up.
                        long workTime = current - frameStartMillis - 50L;
                        if (workTime > 0) {
                            elapsedTime2 = (int) (workTime / 10 + elapsedTime2);
                        }
                        frameStartMillis = current;
                    }
                }
            }
            break;
            case 2: {
                if (flashOn) {
                    handleNoMoves(true);
                }
            }
            // Case 2 always sets isLoading, whether or not flashOn ran the no-moves check.
            isLoading = true;
            break;
        }
    }

    private void drawMenuButton(int pos, int top) {
        String label = "";
        String value = "";

        // An action id outside 0..5 leaves both label and value empty.
        switch (menuActions[pos]) {
            case 0:
                label = "時計表示";
                value = getYesNoLabel();
                break;
            case 1:
                label = "サブキー使用";
                value = getDoLabel();
                break;
            case 2:
                label = "サブキー位置";
                value = getPanelSideLabel();
                break;
            case 3:
                label = "画面スリープ" + (paused2 ? "(#)" : "");
                value = getTerminalLabel();
                break;
            case 4:
                label = "ﾅﾋﾞｹﾞｰｼｮﾝﾊﾞｰ";
                value = getDisplayLabel();
                break;
            case 5:
                label = "タッチ位置";
                value = "調整する";
                break;
        }
        drawShadowedText(label, 28, top + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        addLabel(128, top, 80, 22, pos, value);
    }

    private void drawScreen() {
            switch (screenState) {
                case 101:
                    setHeaderFooter("解除", "ﾒﾆｭｰ");
                    drawBoard();
                    break;
                case 102:
                    setHeaderFooter("", "戻る");
                    drawSettings();
                    break;
                case 103:
                    setTextField(1, "ｸﾘｱ");
                    setTextField(2, "戻る");
                    syncSound();
                    drawTitle("No." + padZeros(cellCols[stageType], 6));
                    break;
                case 104:
                    showRestartPrompt();
                    break;
                case 105:
                    showReplayPrompt();
                    break;
                case 106:
                    showConfirmDialog();
                    break;
            }
    }

    private void onKeyPressed(int keyCode) {
        switch (screenState) {
            case -4:
                switch (keyCode) {
                    case 1:
                        restartStage();
                        break;
                    case 6: {
                        String target = new String[]{keyLabels[labelIndex + 1]}[0];
                        openUrl(target);
                        break;
                    }
                }
                break;
            case -3:
                endGame();
                break;
            case 5:
                switch (keyCode) {
                    case 1:
                        // bonus == -99 skips the interstitial. In case 7 it also returns to state
                        // 2 instead of 0.
                        if (bonus != -99) {
                            showInterstitial();
                        }
                        bonus = 0;
                        savedSub = 0;
                        screenState = 0;
                        break;
                    case 4:
                        // The stage index wraps at both ends of 0..levelCount-1. Cursor position
                        // then follows a 5-wide grid: index 7 gives column 2, row 1.
                        cellIndex = cellIndex <= 0 ? levelCount - 1 : cellIndex - 1;
                        break;
                    case 5:
                        cellIndex = cellIndex >= levelCount - 1 ? 0 : cellIndex + 1;
                        break;
                    case 6:
                        screenState = 17;
                        backgroundType = 0;
                        break;
                    case 7:
                        if (bonus != -99) {
                            showInterstitial();
                        }
                        stageType = -1;
                        screenState = bonus == -99 ? 2 : 0;
                        bonus = 0;
                        savedSub = 0;
                        break;
                }
                cursorCol = cellIndex % 5;
                cursorRow = cellIndex / 5;
                cursorX = cursorCol;
                cursorY = cursorRow;
                stageType = getTileKind(cellIndex);
                break;
            case 7:
                switch (keyCode) {
                    case 1:
                    case 7:
                        // A stage from 1 to 100 goes to confirmation only while it is below
                        // rankCount/50 + 3. For example, rankCount 120 allows stages 1..4.
                        if (levelState == 1 && 1 <= chosenStage && chosenStage <= 100 && chosenStage < rankCount / 50 + 3) {
                            screenState = 17;
                            backgroundType = 1;
                            break;
                        }
                        screenState = 5;
                        break;
                }
                break;
            case 10:
                switch (keyCode) {
                    case 1:
                    case 7:
                        screenState = 5;
                        break;
                }
                break;
            case 15:
                switch (keyCode) {
                    case 1:
                    case 5:
                        // Pages cycle through 1..6 in both directions.
                        pageIndex = pageIndex < 6 ? pageIndex + 1 : 1;
                        break;
                    case 4:
                        pageIndex = pageIndex <= 1 ? 6 : pageIndex - 1;
                        break;
                    case 7:
                        screenState = 0;
                        break;
                }
                break;
            case 17:
                switch (keyCode) {
                    case 1:
                        // backgroundType records which question state 17 is asking. Key 1 applies
                        // choiceMade, keys 4/5 toggle it, and key 7 backs out to that question's
                        // origin state.
                        switch (backgroundType) {
                            case 0:
                                if (choiceMade) {
                                    screenState = 6;
                                } else {
                                    screenState = 5;
                                }
                                break;
                            case 1:
                                if (choiceMade) {
                                    screenState = 9;
                                    isFinished = true;
                                } else {
                                    screenState = 5;
                                }
                                break;
                            case 2:
                                if (choiceMade) {
                                    drawFadeTransition();
                                    // A new Random and seed are drawn, and fullscreen is cleared,
                                    // so newGame builds a fresh board rather than repeating the
                                    // previous one.
                                    random = new Random();
                                    randomSeed = random.nextInt();
                                    setTimeout((long) randomSeed);

                                    fullscreen = false;
                                    newGame();
                                } else {
                                    screenState = 1;
                                }
                                break;
                        }
                        break;
                    case 4:
                    case 5:
                        choiceMade = !choiceMade;
                        break;
                    case 7:
                        switch (backgroundType) {
                            case 0:
                                screenState = 5;
                                break;
                            case 1:
                                screenState = 5;
                                break;
                            case 2:
                                screenState = 1;
                                break;
                        }
                        break;
                }
                break;
            default:
                handleKey(keyCode);
                break;
        }
    }

    private boolean handleTap(int code, int value) {
        boolean handled = false;
        switch (code) {
            case 3:
                if (screenState == -10340) {
                    boardBuffer.beginDraw();
                    drawConfigScreen();
                    boardBuffer.endDraw();
                    return true;
                }
            break;
            case 0:
                if (screenState == -10340) {
                    handleStageEvent(value);
                    handled = true;
                }
                // handleStageEvent may change screenState, so the state is tested again before
                // redrawing.
                if (screenState == -10340) {
                    boardBuffer.beginDraw();
                    drawConfigScreen();
                    boardBuffer.endDraw();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /**
     * Each of the 34 kinds is handed out at most once. The caller must clear tileCounts and ask
     * for no more than 34 ids, or the loop never ends.
     */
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

        // The value is divided by 100 before it is negated, so Integer.MIN_VALUE can't overflow.
        // The result is in [0, margin), and 0 is returned when margin is 0 or less.
        int direction = random.nextInt() / 100;
        if (direction < 0) {
            direction *= -1;
        }
        return direction % margin;
    }

    private void loadSound(int id, int resourceId) {
        soundIds[id] = soundPool.load(game.getApplicationContext(), resourceId, 1);
    }

    /**
     * Key codes 8..17 map to digits 0..9, and anything else gives -1.
     */
    private int keyToDigit(int state) {
        int result = 0;
        switch (state) {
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
        // With fullscreen set, nextRandom is first called generatedCount times. Otherwise
        // generatedCount is refreshed from elapsedFrames on every attempt.
        if (fullscreen) {
            for (int idx = 0; idx < generatedCount; idx++) {
                nextRandom();
            }
        }
        // Layouts are regenerated until tryClearBoard accepts one. The progress title is redrawn
        // on each attempt.
        for (int idx = 1; ; idx++) {
            if (!fullscreen) {
                generatedCount = elapsedFrames;
            }
            buildLayout();

            boardBuffer.beginDraw();
            drawTitle("問題生成中");
            boardBuffer.endDraw();

            if (!tryClearBoard()) {
                continue;
            }
            break;
        }

        remainingPairs = boardWidth;

        // Places the cursor on the first cell, in row-major order, that no longer holds the reset
        // value 1048576. Setting idx past rowCount also ends the outer loop.
        for (int idx = 1; idx <= rowCount; idx++) {
            for (int jdx = 1; jdx <= boardCols; jdx++) {
                if (board[idx][jdx] != 1048576) {
                    pickCol = jdx;
                    boardHeight = idx;
                    idx = rowCount + 1;
                    break;
                }
            }
        }

        elapsedTime2 = 0;

        if (musicOn) {
            if (!fullscreen) {
                setHeaderFooter("", "");
                resetSelection();
                drawBoard();
                drawLineBelow("開始準備ができました。");
                resumeRendering();

                markPending();
            }
        }

        markSlotFree(1);
        markSlotUsed(1);

        computeBounds();

        frameStartMillis = System.currentTimeMillis();
        startNewGame();

        // State 101 is one of the two states in which onTick advances the timer, so
        // frameStartMillis must be set just before it.
        screenState = 101;
    }

    private void playSound(int id, int volume) {
        if (volume == 0) {
            return;
        }
        long current = System.currentTimeMillis();
        // The same sound id replays at most once every 50 ms. Volume 0..100 maps to 0.0..1.0 on
        // both channels, and volume 0 plays nothing.
        if (current - soundLastPlayed[id] >= 50) {
            soundPool.play(soundIds[id], volume / 100.0f, volume / 100.0f, 0, 0, 1.0f);
            soundLastPlayed[id] = current;
        }
    }

    /**
     * Keeps a descending top-10 list per chapter in storage slot chapter*48+8; chapter 2 uses slot
     * 104. A score equal to an existing entry is placed above it, and the last entry drops off.
     * Returns the 1-based rank, or 0 if the score did not place or the output could not be opened.
     */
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
                // i trails idx by one after the insertion, so the writes shift the remaining old
                // entries down one place.
                if (score < boardValues[chapter][idx] || inserted) {
                    dos.writeInt(boardValues[chapter][i]);
                    i++;
                } else {
                    dos.writeInt(score);
                    inserted = true;
                    rank = idx + 1;
                }
            }

            dos.close();
            SaveStorage.closeStorage();


            // The list is read back from storage so boardValues matches what was written. Read or
            // write failures are swallowed, and the rank is still returned.
            DataInputStream dis = SaveStorage.openInput("0", slot);
            for (int idx = 0; idx < 10; idx++) {
                boardValues[chapter][idx] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
        }
        return rank;
    }

    /**
     * There are three geometries. Stages 0, 3, 10 and 12 use 8x12 playable cells in a 10x14 array,
     * and stages 1, 2, 4, 11 and 14 use 9x13 in 11x15. All other stages use 12x18 in 16x19 with
     * smaller tiles.
     */
    private void configureLayout() {
        cellWidth = 17;
        cellHeight = 23;
        rowCount = 8;
        boardCols = 12;
        boardX = 19;
        boardY = 36;
        boardRows = 10;
        boardCols2 = 14;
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
                boardX = 10;
                boardY = 24;
                rowCount = 9;
                boardCols = 13;
                boardRows = 11;
                boardCols2 = 15;
                break;
            default:
                cellWidth = 13;
                cellHeight = 18;
                rowCount = 12;
                boardCols = 18;
                boardX = 10;
                boardY = 30;
                boardRows = 16;
                boardCols2 = 19;
                tileWidth = 13;
                tileHeight = 17;
        }
    }

    /**
     * Waits first for any held key to be released, then for a new press or the timeout, polling
     * every 15 ms. Duration is in milliseconds: 300 gives 20 polls. With -1 it waits for a press
     * with no timeout. Any duration from 0 to 14 gives a poll count of 0, which the pre-decrement
     * never brings back to 0, so that wait is also unbounded.
     */
    private void autoMatchTiles(int duration) {
        dirtyBoard = true;
        int value = duration / 15;
        markSlotFree(0);
        while (getPressedKey() != 0) {
            sleepFor(15);
        }
        while (getPressedKey() == 0) {
            sleepFor(15);
            if (duration != -1 && --value == 0) {
                break;
            }
        }
        markPending2();

        markSlotFree(0);
        markSlotUsed(0);
        refreshDisplay();


        dirtyBoard = false;

    }

    /**
     * Formats as H:MM:SS with hours unbounded: 3725 gives "1:02:05".
     */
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

        // Every cell, border included, is reset to 1048576 before any stage pattern is applied.
        for (int idx = 0; idx < boardRows; idx++) {
            for (int type = 0; type < boardCols2; type++) {
                board[idx][type] = 1048576;
            }
        }

        for (int idx = 0; idx < 34; idx++) {
            tileCounts[idx] = 0;
        }

        switch (stageType) {
            case 0:
            case 10:
            case 12:
                fillBoard(20, 8);
                break;
            case 1:
            case 11:
                // Cells set to 0x1000 here are marked before fillBoard runs. Each pattern is
                // mirrored left to right about the centre column.
                board[1][1] = 0x1000;
                fillBoard(24, 10);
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
                fillBoard(8, 26);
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
            fillBoard(12, 14);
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
                fillBoard(15, 14);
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
                fillBoard(11, 8);
                break;
            default:
                fillDefaultBoard();
                break;
        }
    }

    private boolean selectCellAt(int x, int y) {
        int limitX = boardX + boardCols * cellWidth;
        int limitY = boardY + rowCount * cellHeight;

        // taps just past the right or bottom edge count as the last column or row
        if (limitY <= y && y < limitY + 12) {
            y = limitY - 1;
        }
        if (limitX <= x && x < limitX + 12) {
            x = limitX - 1;
        }
        // Columns and rows are 1-based here. Index 0 and the last index are the ring around the
        // playable area.
        hitCol = (x - boardX) / cellWidth + 1;
        hitRow = (y - boardY) / cellHeight + 1;

        if (1 <= hitCol && hitCol <= boardCols &&
                1 <= hitRow && hitRow <= rowCount) {
            pickCol = hitCol;
            boardHeight = hitRow;

            return true;
        }

        return false;
    }

    /**
     * At most 3 copies of each of the 34 kinds are allowed until 100 tiles are placed, then 4.
     * 34*4 = 136 is the full capacity. Once every kind reaches the current limit, this loop cannot
     * return.
     */
    private int pickTileLimited() {
        int limit = placedTiles < 100 ? 3 : 4;
        for (; ; ) {
            int id = nextRandomBelow(34);
            if (placedTiles == 136) {
                markPending();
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
     * 10..99 and lead/tail 0..9. Example: difficulty 3, lead 4, multiplier 2, offset 15, tail 7
     * gives product (6+15)*2 = 42 and body "4242157". The digit sum is 25, so the result is
     * "5DY4242157XU2".
     */
    private String generateCode(int difficulty) {
        String code = "";
        int checkCode = 0;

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

        int product = (difficulty * 2 + offset) * multiplier;

        code += leadDigit;
        code += multiplier;
        code += product;
        code += offset;
        code += tailDigit;


        // digit sum: ones digit goes in front, the rest at the end
        for (int idx = 0; idx < code.length(); idx++) {
            // Every character is assumed to be a digit. A negative difficulty large enough to make
            // the product negative would add '-' - '0' = -3 to the sum.
            checkCode += (code.charAt(idx) - 0x30);
        }

        code = checkCode % 10 + "DY"
                + code + "XU"
                + checkCode / 10;

        return code;
    }

    private void fillDefaultBoard() {
        placedTiles = 0;

        for (int idx = 0; idx < boardRows; idx++) {
            for (int jdx = 0; jdx < boardCols2; jdx++) {
                board[idx][jdx] = 1048576;
            }
        }

        for (int idx = 0; idx < 34; idx++) {
            tileCounts[idx] = 0;
        }

        switch (stageType) {
            case 6:
                markCells(labelXs);
                break;
            case 7:
                markCells(labelYs);
                break;
            case 8:
                markCells(labelWidths);
                break;
            case 9:
                markCells(labelHeights);
                break;
            default:
                // Random stages fill rows 2..9 and columns 1..17, which is 8*17 = 136 tiles,
                // exactly the 4-per-kind capacity of pickTileLimited.
                for (int idx = 0; idx < 8; idx++) {
                    for (int jdx = 0; jdx < 17; jdx++) {
                        board[idx + 2][jdx + 1] = pickTileLimited();
                    }
                }
                break;
        }

        // 136 is set whichever branch filled the board.
        boardWidth = 136;
        remainingPairs = boardWidth;
    }


}
