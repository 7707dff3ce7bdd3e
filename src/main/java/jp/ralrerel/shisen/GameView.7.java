package jp.ralrerel.shisen;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class GameView extends SurfaceView
implements SurfaceHolder.Callback, Runnable {
    static Context context;
    public static Painter painter;
    private int frameCounter;
    private int rowCount;
    private int columnCount;
    private int boardLeft;
    private int boardTop;
    private int boardMargin;
    private int tileWidth;
    private int tileHeight;
    private int cursorCol;
    private int cursorRow;
    private int selectedCol;
    private int selectedRow;
    Random random;
    private int randomSeed;
    private long resumeTime;
    private String[] menuItems;
    private int titleSelection;
    private boolean yesSelected;
    private int effectCounter;
    private int totalTiles;
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private boolean timerDisabled;
    private boolean showPath;
    private boolean timeOnlyRedraw;
    private boolean hasSelection;
    private boolean pairMatched;
    private boolean hintUsed;
    private boolean seedFixed;
    private boolean sameLayoutRestart;
    private boolean showHint;
    private int pathLength;
    private int hintModeIndex;
    private boolean keyConsumed;
    private int stageType;
    private int menuCursor;
    private Painter backBuffer;
    private int scoreValue;
    private int remainingTiles;
    private int elapsedMillis;
    private boolean resumeAvailable;
    Picture spriteImage;
    private boolean titleInitialized;
    private boolean flipAllowed;
    private boolean leftHanded;
    private boolean titleHidden;
    private boolean compactLayout;
    private boolean padVisible;
    private int padX;
    private int padY;
    private int padWidth;
    private int padHeight;
    Picture backgroundImage;
    Picture frameImage;
    private int menuScreen;
    private int menuItemCount;
    private int menuLeft;
    private int menuTop;
    private int menuWidth;
    private int menuRowHeight;
    private int buttonCount;
    Picture iconImage;
    private boolean cursorAlwaysVisible;
    Picture headerImage;
    Picture buttonImage;
    public int viewWidth;
    public int viewHeight;
    private int[][] board;
    private int[] hintCols;
    private int[] hintRows;
    private int[] stageSeeds;
    private int[][] pathCols;
    private int[][] pathRows;
    private int[] hintModes;
    private final String[] mainMenuLabels;
    private int screenState;
    final String[] modeNames;
    final String[] categoryNames;
    final String[][] stageNames;
    final String[] optionLabels;
    private boolean[] menuVisible;
    private int[] touchX;
    private int[] touchY;
    private boolean[] menuItemEnabled;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonValue;
    private int[] buttonTextHeight;
    private String[] buttonLabel;
    private String[] buttonSubLabel;

    private void handlePlayKey(int act) {
        // A matched pair stays on the board until the next key arrives. It is removed here, before
        // that key is handled, so every input first finishes the previous match.
        if (pairMatched) {
            stopSound(2);
            showPath = false;
            removeMatchedPair(true);
            // If removing the pair switched the game to screen 107, the key that caused the
            // removal is dropped rather than applied to the new screen.
            if (screenState == 107) {
                return;
            }
        }
        switch (act) {
        case 1:
            if (hasSelection) {
                // Pressing on the tile that is already selected cancels the selection instead of
                // testing the tile against itself.
                if (cursorCol == selectedCol && cursorRow == selectedRow) {
                    hasSelection = false;
                    break;
                }
                // A match only sets flags and shows the path. The tiles go on the next input,
                // through the block at the top of this method.
                if (canConnect(cursorCol, cursorRow, selectedCol, selectedRow)) {
                    pairMatched = true;
                    showPath = true;
                    stopSound(2);
                    playSound(2);
                    playSelectFeedback();
                }
                break;
            }
            // 1048576 marks an empty cell
            if (board[cursorRow][cursorCol] != 1048576) {
                selectedCol = cursorCol;
                selectedRow = cursorRow;
                hasSelection = true;
                playSelectFeedback();
            }
            break;
        case 2:
            // Cursor moves wrap from one edge of the minRow..maxRow or minCol..maxCol range to the
            // other.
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
            hasSelection = false;
            break;
        case 7:
            // Opening the menu drops the selection and any pending match. A pending pair was
            // already removed at the top of this method.
            screenState = 102;
            menuItems = mainMenuLabels;
            stopSound(2);
            hasSelection = false;
            pairMatched = false;
            showPath = false;
            break;
        // These keys run a menu entry directly by setting menuCursor and confirming: 9 runs entry
        // 0, 12 entry 1, 10 entry 2, 11 entry 3, 13 entry 4 and 19 entry 5. menuCursor keeps that
        // value afterwards.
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
        // This runs after every key, including shortcuts and unhandled keys, unless the removal
        // above switched to screen 107.
        updateAfterInput();
    }

    private void drawBoard() {
        // A time-only frame repaints just the clock strip (x 136 to 240, top 20 px) and skips the
        // board. The flag is cleared so the following frame is a full redraw.
        if (timeOnlyRedraw) {
            clearRect(136, 0, 104, 20);
            drawText(formatTime(elapsedMillis / 100), 144, 2);
            timeOnlyRedraw = false;
        } else {
            drawBackground();
            backBuffer.drawImage(headerImage, 6, 2, 0, 14, 44, 13);
            for (int row = 1; row <= rowCount; row++) {
                drawTileRow(board[row], boardLeft, boardTop + tileHeight * (row - 1), columnCount);
            }
            if (timerDisabled) {
                drawText("-:--:--", 144, 2);
            } else {
                drawText(formatTime(elapsedMillis / 100), 144, 2);
            }
            if (remainingTiles >= 10) {
                drawText("" + remainingTiles, 47, 2);
            } else {
                drawText("" + remainingTiles, 61, 2);
            }
            // The cursor frame is light blue over an empty cell and dark blue over a tile. It
            // turns red below whenever a path is drawn.
            int cursorColor = board[cursorRow][cursorCol] == 1048576 ? Color.rgb(102, 204, 255) : Color.rgb(0, 51, 204);
            if (showPath) {
                // path offsets depend on the stage's tile layout
                if (5 <= stageType && stageType <= 9 || stageType == 13) {
                    cursorColor = Color.rgb(255, 0, 0);
                    // Index 0 of pathCols and pathRows is where a segment starts and index 1 is
                    // where it ends; equal columns mean a vertical segment. A negative length is
                    // drawn from the end point, so every segment runs in the positive direction.
                    // The first segment starts at the edge of the start tile and the last stops at
                    // the edge of the end tile, so both are shortened; a one-segment path is
                    // shortened at both ends.
                    for (int seg = 0; seg < pathLength; seg++) {
                        if (pathCols[seg][0] == pathCols[seg][1]) {
                            int length = (pathRows[seg][1] - pathRows[seg][0]) * tileHeight;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        drawPathSegment(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0] + 1), length - 19, 0, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawPathSegment(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 14, -length - 16, 0, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0] + 1), length - 9, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length - 9 + 2, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length - 9 + 2, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1] + 1), -length - 9, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                // In this layout, inner segments are drawn 3 px longer than their
                                // span so they overlap at the corners. In the other layout they
                                // are exactly their span.
                                drawPathSegment(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length + 3, 0, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawPathSegment(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length + 3, 0, Color.rgb(255, 255, 0), 3);
                            }
                        } else {
                            int length = (pathCols[seg][1] - pathCols[seg][0]) * tileWidth;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        drawPathSegment(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 7, length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawPathSegment(tileX(pathCols[seg][1]) + 14, tileY(pathRows[seg][1]) + 7, -length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 7, length - 5, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length - 5, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length - 5, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1] + 1), tileY(pathRows[seg][1]) + 7, -length - 5, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                drawPathSegment(tileX(pathCols[seg][0]) + 5, tileY(pathRows[seg][0]) + 7, length + 3, 1, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawPathSegment(tileX(pathCols[seg][1]) + 5, tileY(pathRows[seg][1]) + 7, -length + 3, 1, Color.rgb(255, 255, 0), 3);
                            }
                        }
                    }
                } else {
                    cursorColor = Color.rgb(255, 0, 0);
                    for (int seg = 0; seg < pathLength; seg++) {
                        if (pathCols[seg][0] == pathCols[seg][1]) {
                            int length = (pathRows[seg][1] - pathRows[seg][0]) * tileHeight;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        drawPathSegment(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0] + 1), length - 20, 0, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawPathSegment(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 20, -length - 20, 0, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0] + 1), length - 10, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length - 10, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length - 10, 0, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1] + 1), -length - 10, 0, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                drawPathSegment(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length, 0, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawPathSegment(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length, 0, Color.rgb(255, 255, 0), 3);
                            }
                        } else {
                            int length = (pathCols[seg][1] - pathCols[seg][0]) * tileWidth;
                            if (seg == 0) {
                                if (seg == pathLength - 1) {
                                    if (length > 0) {
                                        // A horizontal one-segment path from column 2 to column 4
                                        // has length 2 × tileWidth, and the drawn span is 14 px
                                        // shorter: 18 px when tileWidth is 16.
                                        drawPathSegment(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 10, length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    } else if (length < 0) {
                                        drawPathSegment(tileX(pathCols[seg][1]) + 14, tileY(pathRows[seg][1]) + 10, -length - 14, 1, Color.rgb(255, 255, 0), 3);
                                    }
                                } else if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0] + 1), tileY(pathRows[seg][0]) + 10, length - 7, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length - 7, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (seg == pathLength - 1) {
                                if (length > 0) {
                                    drawPathSegment(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length - 7, 1, Color.rgb(255, 255, 0), 3);
                                } else if (length < 0) {
                                    drawPathSegment(tileX(pathCols[seg][1] + 1), tileY(pathRows[seg][1]) + 10, -length - 7, 1, Color.rgb(255, 255, 0), 3);
                                }
                            } else if (length > 0) {
                                drawPathSegment(tileX(pathCols[seg][0]) + 7, tileY(pathRows[seg][0]) + 10, length, 1, Color.rgb(255, 255, 0), 3);
                            } else if (length < 0) {
                                drawPathSegment(tileX(pathCols[seg][1]) + 7, tileY(pathRows[seg][1]) + 10, -length, 1, Color.rgb(255, 255, 0), 3);
                            }
                        }
                    }
                }
                // The path is drawn in this frame only. The next full redraw shows the board
                // without it, even though pairMatched is still set.
                showPath = false;
            }
            // The cursor frame is hidden once the board is empty. Otherwise it is shown only when
            // cursorAlwaysVisible is set or a matched pair is pending.
            if (remainingTiles > 0 && (cursorAlwaysVisible || pairMatched)) {
                drawFrame(tileX(cursorCol), tileY(cursorRow), tileWidth - 2, tileHeight - 2, cursorColor, 3);
            }
            if (hasSelection) {
                drawFrame(tileX(selectedCol), tileY(selectedRow), tileWidth - 2, tileHeight - 2, Color.rgb(255, 0, 0), 3);
            }
            // Hint frames are drawn once and then cleared, so the hint must be asked for again to
            // reappear.
            if (showHint) {
                drawFrame(tileX(hintCols[0]), tileY(hintRows[0]), tileWidth - 2, tileHeight - 2, Color.rgb(255, 0, 255), 3);
                drawFrame(tileX(hintCols[1]), tileY(hintRows[1]), tileWidth - 2, tileHeight - 2, Color.rgb(255, 0, 255), 3);
                showHint = false;
            }
        }
    }

    private void handleMenuKey(int act) {
        int first = 0;
        switch (act) {
        case 1:
            switch (menuCursor) {
            case 0:
                screenState = 104;
                // The yes/no prompt is skipped while at most four tiles have gone: with 144 tiles,
                // while 140 or more remain. yesSelected is forced and the restart runs at once,
                // using the screen state set just above, so that assignment must come first.
                if (remainingTiles >= totalTiles - 4) {
                    yesSelected = true;
                    handleNewGameKey(act);
                    break;
                }
                yesSelected = false;
                break;
            case 1:
                screenState = 105;
                if (remainingTiles >= totalTiles - 4) {
                    yesSelected = true;
                    handleNewGameKey(act);
                    break;
                }
                yesSelected = false;
                break;
            case 2:
                showHint = true;
                hintUsed = true;
                // A true result is treated as no pair being available. The message is shown, the
                // menu stays open, and hintUsed stays set although no hint appears. Otherwise play
                // resumes with showHint set, so the next board drawing frames the pair.
                if (searchHint(hintModes[hintModeIndex])) {
                    showHint = false;
                    setSoftKeyLabels("", "");
                    backBuffer.begin();
                    drawBoard();
                    showMessage("手詰まりです…");
                    backBuffer.end();
                    waitForKey();
                    break;
                }
                screenState = 101;
                break;
            case 3:
                screenState = 103;
                break;
            case 4:
                yesSelected = false;
                screenState = 106;
                break;
            case 5:
                {
                    // resumeAvailable is set before saveState so the saved state is marked as
                    // resumable.
                    resumeAvailable = true;
                    saveState();
                    beginDraw();
                    showMessage("保存完了！");
                    endDraw();
                    waitForKey();
                    break;
                }
            case 6:
                resumeAvailable = true;
                saveState();
                titleSelection = 1;
                screenState = 0;
                titleInitialized = false;
                break;
            case 7:
                resumeAvailable = true;
                showExitScreen();
                break;
            default:
                break;
            }
            break;
        case 2:
            // The menu cursor wraps at both ends of menuItems.
            menuCursor = menuCursor <= 0 ? menuItems.length - 1 : menuCursor - 1;
            break;
        case 3:
            menuCursor = menuCursor < menuItems.length - 1 ? menuCursor + 1 : first;
            break;
        case 7:
            // Play resumes with resumeTime set to now. Clearing timeOnlyRedraw makes the first
            // frame back redraw the whole board.
            resumeTime = System.currentTimeMillis();
            timeOnlyRedraw = false;
            screenState = 101;
            break;
        default:
            break;
        }
    }

    private void layoutPad(int left, int y) {
        int[] offset = padOffset(-1, left, y);
        int top = y + 4;
        padVisible = true;
        padX = offset[0] + left;
        padY = offset[1] + top;
        padWidth = scale(88);
        padHeight = scale(88);
        if (flipAllowed && leftHanded) {
            // Left-handed play mirrors the pad image across the 240 px width: padX 10 becomes 240
            // − 104 = 136.
            padX = 240 - (padX + 94);
        }
        // The four touch areas form a cross in an 88 × 88 box from (left, y + 4). Area 0 is above
        // the centre (x 34 to 54, y 0 to 38) and area 1 below it (y 50 to 88). Areas 2 and 3 are
        // left and right (y 34 to 60). A 12 px centre is left untouched.
        defineTouchArea(0, left + 34, top, 20, 38, true, "");
        defineTouchArea(1, left + 34, top + 50, 20, 38, true, "");
        defineTouchArea(2, left, top + 34, 38, 26, true, "");
        top += 34;
        defineTouchArea(3, left + 50, top, 38, 26, true, "");
    }

    private void addYesNoButton(int x, int y, int value) {
        String label;
        if (value == 0) {
            label = "はい";
        } else {
            label = "いいえ";
        }
        // Value 0 is the yes button and 1 the no button. The rect starts 4 px up and left of the
        // text origin and is 8 px wider and 4 px taller than the text, plus touchMargin.
        buttonX[buttonCount] = x - 4;
        buttonY[buttonCount] = y - 4;
        buttonLabel[buttonCount] = label;
        buttonSubLabel[buttonCount] = null;
        buttonWidth[buttonCount] = painter.stringWidth(label) + 8 + touchMargin(8);
        buttonTextHeight[buttonCount] = painter.fontHeight();
        buttonHeight[buttonCount] = buttonTextHeight[buttonCount] + 4 + touchMargin(4);
        buttonValue[buttonCount] = value;
        if (yesSelected && value == 0 || !yesSelected && value == 1) {
            drawRect(x - 5, y - 5, buttonWidth[buttonCount] + 1, buttonHeight[buttonCount] + 1, Color.rgb(255, 255, 0));
            drawRect(x - 6, y - 6, buttonWidth[buttonCount] + 3, buttonHeight[buttonCount] + 3, Color.rgb(255, 255, 0));
        }
        // The count rises before the touch test so the new button is already registered when the
        // current touch point is checked.
        buttonCount++;
        markButton(value, findButtonAt(touchX[0], touchY[0], false) == value);
    }

    private int hitMenuItem(int x, int y) {
        if (screenState == menuScreen && menuVisible[0]) {
            if (menuLeft <= x && x <= menuLeft + menuWidth &&
                    menuTop <= y && y < menuTop + menuItemCount * menuRowHeight) {
                // The row comes from the offset: with menuTop 40 and menuRowHeight 20, y 65 gives
                // row 1. The bottom edge is excluded, so the index never reaches menuItemCount.
                // Disabled rows and points outside the menu return -1.
                int i = (y - menuTop) / menuRowHeight;
                if (menuItemEnabled[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void drawMenu() {
        if (!titleHidden && !compactLayout) {
            // Five stage types share one category name: stageType 7 uses categoryNames[1].
            drawCenteredLabel(categoryNames[stageType / 5] + " " + stageNames[stageType][0], 20);
        }
        drawList(mainMenuLabels, menuCursor);
    }

    private void handleNewGameKey(int act) {
        boolean sameLayout = false;
        switch (act) {
        case 1:
            if (yesSelected) {
                int savedElapsed = this.elapsedMillis;
                if (screenState == 105) {
                    sameLayout = true;
                }
                if (screenState == 104) {
                    random = new Random();
                    randomSeed = random.nextInt();
                }
                // The seed is applied before newGame. A same-layout restart (105) reuses the
                // current randomSeed; a new-layout restart (104) draws a fresh one first.
                // sameLayoutRestart must be set before newGame runs.
                setRandomSeed((long) randomSeed);
                sameLayoutRestart = sameLayout;
                newGame();
                // The elapsed time saved before newGame is written back, so a same-layout restart
                // keeps the time already played.
                if (sameLayout) {
                    this.elapsedMillis = savedElapsed;
                }
                break;
            }
            // Answering no returns to play without changing the board.
            screenState = 101;
            break;
        case 4:
        case 5:
            yesSelected ^= true;
            break;
        case 7:
        case 9:
        case 12:
            screenState = 101;
            break;
        default:
            // Keys not handled here are marked as not consumed.
            keyConsumed = false;
            break;
        }
    }

    private int hitButton(int x, int y) {
        for (int i = 0; i < buttonCount; i++) {
            // Each button accepts touches up to 12 px outside its rect. Where padded areas
            // overlap, the earliest-added button wins. The result is the button's value, not its
            // index.
            if (buttonX[i] - 12 <= x &&
                x <= buttonX[i] + buttonWidth[i] + 12 &&
                buttonY[i] - 12 <= y &&
                y <= buttonY[i] + buttonHeight[i] + 12) {
                return buttonValue[i];
            }
        }
        return -1;
    }

    private void showNewLayoutPrompt() {
        setSoftKeyLabels("", "戻る");
        showConfirm("別の配置で最初からプレー\nしなおしますか？", yesSelected);
    }

    private void handleBenchmarkKey(int act) {
        switch (act) {
        case 1:
            if (yesSelected) {
                // The fixed seed is set once before the loop, so the five games always get the
                // same sequence of layouts and runs can be compared.
                setRandomSeed(1532436L);
                setTextField(1, "");
                setTextField(2, "");
                syncSound();
                int runs = 5;
                long start = System.currentTimeMillis();
                // plays five games automatically by following the hints
                while (runs-- > 0) {
                    sameLayoutRestart = false;
                    newGame();
                    do {
                        timerDisabled = true;
                        // Each pass takes the hinted pair, draws the path, removes the pair and
                        // redraws, so the measured time includes drawing. The inner loop ends when
                        // the board is empty or the screen state leaves 101.
                        searchHint(hintModes[hintModeIndex]);
                        if (screenState == 101) {
                            cursorCol = hintCols[0];
                            selectedCol = hintCols[1];
                            cursorRow = hintRows[0];
                            selectedRow = hintRows[1];
                            pairMatched = true;
                            hasSelection = true;
                            showPath = true;
                            backBuffer.begin();
                            drawBoard();
                            backBuffer.end();
                            removeMatchedPair(false);
                            backBuffer.begin();
                            drawBoard();
                            backBuffer.end();
                            if (remainingTiles <= 0) {
                                break;
                            }
                        }
                    } while (screenState == 101);
                }
                // elapsedMillis is reused to hold the wall-clock total of all five games.
                elapsedMillis = (int) (System.currentTimeMillis() - start);
                beginDraw();
                showMessage(elapsedMillis + "ms で実行完了。");
                endDraw();
                waitForKey();
                titleSelection = 0;
                // The benchmark board is saved as not resumable, and the title screen is set up
                // again.
                resumeAvailable = false;
                saveState();
                screenState = 0;
                titleInitialized = false;
                break;
            }
            screenState = 101;
            break;
        case 4:
        case 5:
            yesSelected ^= true;
            break;
        case 7:
        case 13:
            screenState = 101;
            break;
        default:
            keyConsumed = false;
            break;
        }
    }

    private void showSameLayoutPrompt() {
        setSoftKeyLabels("", "戻る");
        showConfirm("同じ配置を最初からプレー\nしなおしますか？", yesSelected);
    }

    /**
     * Keys are dispatched by screen: 101 is play, 102 the menu, 103 seed entry, 104 and 105 the
     * restart prompts, 106 the benchmark prompt. Other states ignore keys.
     */
    private void handleKey(int act) {
        switch (screenState) {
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
                // the board. seedFixed is set again after newGame so it ends true whatever newGame
                // does with it.
                randomSeed = this.stageSeeds[this.stageType];
                setRandomSeed((long) this.stageSeeds[this.stageType]);
                saveState();
                seedFixed = true;
                sameLayoutRestart = false;
                newGame();
                seedFixed = true;
                break;
            case 2:
                // Seeds stay within 0 to 999999 and wrap at both ends.
                this.stageSeeds[this.stageType]++;
                if (this.stageSeeds[this.stageType] > 999999) {
                    this.stageSeeds[this.stageType] = 0;
                }
                break;
            case 3:
                this.stageSeeds[this.stageType]--;
                if (this.stageSeeds[this.stageType] < 0) {
                    this.stageSeeds[this.stageType] = 999999;
                }
                break;
            case 6:
                this.stageSeeds[this.stageType] = 0;
                break;
            case 7:
                resumeTime = System.currentTimeMillis();
                timeOnlyRedraw = false;
                screenState = 101;
                break;
            default:
                {
                    // number keys append a digit to the six-digit seed
                    int digit = keyToDigit(act);
                    if (digit >= 0) {
                        // Seed 123456 followed by digit 7 gives 1234567 % 1000000 = 234567, so the
                        // oldest digit drops. The largest intermediate value, 9999999, stays far
                        // inside int range.
                        this.stageSeeds[this.stageType] *= 10;
                        this.stageSeeds[this.stageType] += digit;
                        this.stageSeeds[this.stageType] %= 1000000;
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

}
