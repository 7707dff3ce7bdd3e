package jp.ralrerel.shisen;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game screen drawn on a SurfaceView by its own game thread. Screen coordinates assume a
 * 240-pixel-wide logical area, and extra bands above, below or beside it are sized by the ad
 * fields and shifted by offsetX and offsetY.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    public static Painter painter;

    private int boxX;
    private int boxY;
    private int panelWidth;
    private int boxH;
    private boolean adShown;
    private int tileWidth;
    private int tileHeight;
    private int hintState;
    private int rowOffset;
    private boolean initialized;
    private boolean initDone;
    private boolean timerDone;
    private boolean musicOn;
    private boolean fullscreen;
    private boolean blinkState;
    private boolean isDrawingLine;
    private boolean soundOn;
    private int pathCount;
    private int timerCount;
    private int stageType;
    private Painter boardBuffer;
    private Shisen game;
    private int adTopHeight;
    private int adBottomHeight;
    private int adLeftWidth;
    private boolean vibrationOn;
    Sprite bgImage;
    private int pendingKeyBits;
    private boolean touchMode;
    private boolean hintsEnabled;
    private int adRightWidth;
    private int offsetX;
    private int offsetY;
    private boolean portraitLayout;
    private boolean keyPadLayout;
    private boolean touchTopLayout;
    private boolean keyTopLayout;
    private boolean hintText;
    private long messageEndTime;
    private boolean busy;
    private boolean hasMenuKey;
    private boolean hasDpad;
    Sprite bmpCursor;
    private boolean redrawNeeded;
    private boolean repaintPending;
    private boolean dirtyKey7;
    private boolean dirtyKey8;
    private boolean dirtyKey9;
    private boolean dirtyKey10;
    private boolean dirtyKey11;
    private boolean dirtyKey12;
    private boolean button4Enabled;
    private boolean digitsEnabled;
    private boolean cancelEnabled;
    private boolean confirmEnabled;
    private boolean ready;
    private boolean drawingLocked;
    Sprite bmpLogo;
    private int hoverIndex;
    private int dragIndex;
    private boolean dragging;
    private int lastIndex;
    private int selectionCount;
    private int menuTop;
    private Sprite bottomPanelImage;
    private Sprite leftPanelImage;
    private Sprite rightPanelImage;
    private boolean finished;
    private int linkX;
    private int linkY;
    private int linkWidth;
    private int linkHeight;
    private int lastHint;
    private int dialogCount;
    private int effectPhase;
    private int arrowStateSaved;
    private boolean arrowPending;
    private boolean pendingActive;
    private long startTime;
    private boolean altTitle;
    private long hintTime;
    private boolean hintReady;
    private boolean hintActive;
    private boolean hasOverlayButton;
    Sprite bmpTiles;
    private int linkIndex;
    Sprite bmpTilesAlt;
    Sprite bmpIcons;
    Sprite bmpIconsAlt;
    Sprite bannerSprite;
    public int orientation;
    public int appliedOrientation;
    public int flagBits;
    public int errorCount;
    private int[] tileCounts = new int[34];
    private int[][] boardTypes;
    private int[] cellIds;
    private int[] cellRows;
    private int[] cellCols;
    private int[][] boardBackup;
    private int[][] pathGrid;
    private int[] columnOffsets;
    private int screenState;
    final String[] difficultyNames;
    final String[] categoryNames;
    private Thread gameThread;
    private boolean[] keyReleased;
    private long[] keyDeadlines;
    private boolean[] touchDown;
    private int[] touchX;
    private int[] touchY;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private boolean[] hasLabel;
    private boolean[] isHeld;
    private StringBuffer[] buttonLabels;
    private String[] linkTexts;

    /**
     * Places every button for the active layout and draws the ad bands in a single frame. The
     * layouts are checked in this order: key pad, touch-top, key-top, portrait, then landscape.
     * Button flags are then reset, so only button 4 starts enabled.
     */
    private void setupScreen()
    {
        painter.beginDraw();
        busy = false;
        ready = true;
        if (keyPadLayout)
        {
            placeSprite(5, 8, 248, -1, -1, false, "");
            placeSprite(6, 168, 248, -1, -1, false, "");

            // The direction and touch toggle buttons appear only when the orientation is not fixed
            // and a label exists for it.
            if (!Shisen.orientationFixed && getDirectionLabel(orientation) != null)
            {
                placeSprite(20, 8, 292, 46, 29, false, getDirectionLabel(orientation));
                placeSprite(19, 186, 292, 46, 29, false, "\u30bf\u30c3\u30c1\n\u64cd\u4f5c\u3078");
            }

            placeSprite(7, 74, 251, -1, -1, false, "");
            placeSprite(8, 120, 251, -1, -1, false, "");
            placeSprite(9, 74, 292, -1, -1, false, "");
            placeSprite(10, 120, 292, -1, -1, false, "");

            painter.drawRegion(bottomPanelImage, 0, 240, 0, 0, 240, 128);
        }
        else if (touchTopLayout)
        {
            placeSprite(7, 4, 6, -1, -1, false, "");
            placeSprite(8, 54, 6, -1, -1, false, "");
            placeSprite(9, 4, 44, -1, -1, false, "");
            placeSprite(10, 54, 44, -1, -1, false, "");
            placeSprite(11, 104, 6, -1, -1, false, "");
            placeSprite(12, 104, 44, -1, -1, false, "");
            placeSprite(19, 8, 8, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
            placeSprite(16, 8, 46, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
            placeSprite(20, 62, 46, 46, 29, false, getDirectionLabel(orientation));

            if (hasMenuKey)
            {
                placeSprite(5, 190, 6, -1, -1, false, "");
                placeSprite(6, 190, 44, -1, -1, false, "");
            }
            else
            {
                placeSprite(17, 64, adTopHeight + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
                placeSprite(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                placeSprite(5, 8, adTopHeight + 246, -1, -1, false, "");
                placeSprite(6, 186, adTopHeight + 246, -1, -1, false, "");
            }

            placeSprite(22, 4, 16, -1, -1, false, "1");
            placeSprite(23, 38, 16, -1, -1, false, "2");
            placeSprite(24, 72, 16, -1, -1, false, "3");
            placeSprite(25, 106, 16, -1, -1, false, "4");
            placeSprite(26, 140, 16, -1, -1, false, "5");
            placeSprite(27, 4, 46, -1, -1, false, "6");
            placeSprite(28, 38, 46, -1, -1, false, "7");
            placeSprite(29, 72, 46, -1, -1, false, "8");
            placeSprite(30, 106, 46, -1, -1, false, "9");
            placeSprite(21, 140, 46, -1, -1, false, "0");
            if (adTopHeight > 0)
            {
                // The top band is drawn above the board at -offsetY, and the bottom band starts
                // right below the board at y 240.
                painter.drawRegion(bottomPanelImage, 0, -offsetY, 0, 0, 240, adTopHeight);
            }

            if (adBottomHeight > 0)
            {
                painter.drawRegion(bottomPanelImage, 0, 240, 0, 0, 240, adBottomHeight);
            }
        }
        else
        {
            if (keyTopLayout)
            {
                placeSprite(5, 2, adTopHeight - 44, -1, -1, false, "");
                placeSprite(8, 50, adTopHeight - 44, -1, -1, false, "");
                placeSprite(9, 98, adTopHeight - 44, -1, -1, false, "");
                placeSprite(10, 146, adTopHeight - 44, -1, -1, false, "");
                placeSprite(6, 194, adTopHeight - 44, -1, -1, false, "");

                placeSprite(22, 70, getBaseOffset() + 4, -1, -1, false, "1");
                placeSprite(23, 104, getBaseOffset() + 4, -1, -1, false, "2");
                placeSprite(24, 138, getBaseOffset() + 4, -1, -1, false, "3");
                placeSprite(25, 172, getBaseOffset() + 4, -1, -1, false, "4");
                placeSprite(26, 206, getBaseOffset() + 4, -1, -1, false, "5");
                placeSprite(27, 70, getBaseOffset() + 34, -1, -1, false, "6");
                placeSprite(28, 104, getBaseOffset() + 34, -1, -1, false, "7");
                placeSprite(29, 138, getBaseOffset() + 34, -1, -1, false, "8");
                placeSprite(30, 172, getBaseOffset() + 34, -1, -1, false, "9");
                placeSprite(21, 206, getBaseOffset() + 34, -1, -1, false, "0");

                if (adTopHeight > 0)
                {
                    painter.drawRegion(bottomPanelImage, 0, -offsetY, 0, 0, 240, adTopHeight);
                }

                if (adBottomHeight > 0)
                {
                    painter.drawRegion(bottomPanelImage, 0, 240, 0, 0, 240, adBottomHeight);
                }
            }
            else if (portraitLayout)
            {
                placeSprite(0, 56, adTopHeight + 248, -1, -1, true, "");
                placeSprite(1, 56, adTopHeight + 328, -1, -1, true, "");
                placeSprite(2, 4, adTopHeight + 288, -1, -1, true, "");
                placeSprite(3, 108, adTopHeight + 288, -1, -1, true, "");
                placeSprite(4, 56, adTopHeight + 288, -1, -1, true, "");
                placeSprite(20, 5, adTopHeight + 328, 46, 29, false, getDirectionLabel(orientation));
                placeSprite(18, 109, adTopHeight + 328, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");

                if (touchMode)
                {
                    placeSprite(19, 109, adTopHeight + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
                }
                else
                {
                    placeSprite(19, 109, adTopHeight + 248, 46, 29, false, "\u30bf\u30c3\u30c1\n\u64cd\u4f5c\u3078");
                }


                // This key layout is used only with a d-pad and when bit value 4 of flagBits is
                // clear.
                if (hasDpad && ((flagBits & 4) == 0))
                {
                    placeSprite(7, 4, 6, -1, -1, false, "");
                    placeSprite(8, 54, 6, -1, -1, false, "");
                    placeSprite(9, 4, 44, -1, -1, false, "");
                    placeSprite(10, 54, 44, -1, -1, false, "");
                    placeSprite(11, 104, 6, -1, -1, false, "");
                    placeSprite(12, 104, 44, -1, -1, false, "");
                    placeSprite(16, 8, 8, 46, 29, false, "\u30dc\u30bf\u30f3\n \u53cd\u8ee2");
                    placeSprite(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                }
                else
                {
                    placeSprite(7, 4, adTopHeight + 248, -1, -1, false, "");
                    placeSprite(8, 108, adTopHeight + 248, -1, -1, false, "");
                    placeSprite(9, 4, adTopHeight + 328, -1, -1, false, "");
                    placeSprite(10, 108, adTopHeight + 328, -1, -1, false, "");

                    if (hasDpad)
                    {
                        placeSprite(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                    }
                }
                placeSprite(13, 26, adTopHeight + 284, -1, -1, false, "");
                placeSprite(14, 108, adTopHeight + 284, -1, -1, false, "");
                placeSprite(5, 172, adTopHeight + 258, -1, -1, false, "");
                placeSprite(6, 172, adTopHeight + 316, -1, -1, false, "");

                placeSprite(22, 10, adTopHeight + 248, -1, -1, false, "1");
                placeSprite(23, 50, adTopHeight + 248, -1, -1, false, "2");
                placeSprite(24, 90, adTopHeight + 248, -1, -1, false, "3");
                placeSprite(25, 10, adTopHeight + 288, -1, -1, false, "4");
                placeSprite(26, 50, adTopHeight + 288, -1, -1, false, "5");
                placeSprite(27, 90, adTopHeight + 288, -1, -1, false, "6");
                placeSprite(28, 10, adTopHeight + 328, -1, -1, false, "7");
                placeSprite(29, 50, adTopHeight + 328, -1, -1, false, "8");
                placeSprite(30, 90, adTopHeight + 328, -1, -1, false, "9");
                placeSprite(21, 130, adTopHeight + 328, -1, -1, false, "0");

                if (adTopHeight > 0)
                {
                    painter.drawRegion(bottomPanelImage, 0, -offsetY, 0, 0, 240, adTopHeight);
                }

                if (adBottomHeight > 0)
                {
                    painter.drawRegion(bottomPanelImage, 0, 240, 0, 0, 240, adBottomHeight);
                }
            }
            else
            {
                drawDialog(4, 132);
                placeSprite(20, 27, 90, 46, 29, false, getDirectionLabel(orientation));

                placeSprite(7, 4, 4, -1, -1, false, "");
                placeSprite(8, 52, 4, -1, -1, false, "");
                placeSprite(9, 4, 42, -1, -1, false, "");
                placeSprite(10, 52, 42, -1, -1, false, "");
                placeSprite(11, 4, 80, -1, -1, false, "");
                placeSprite(12, 52, 80, -1, -1, false, "");

                if (hasDpad)
                {
                    placeSprite(5, 348, 104, 44, 40, false, "");
                    placeSprite(6, 398, 104, 44, 40, false, "");
                    placeSprite(4, 372, 164, -1, -1, true, "");
                    placeSprite(15, 370, 18, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                }
                else
                {
                    placeSprite(5, 348, 54, 44, 40, false, "");
                    placeSprite(6, 348, 104, 44, 40, false, "");
                    placeSprite(4, 348, 164, -1, -1, true, "");
                }

                placeSprite(13, 9, 164, -1, -1, false, "");
                placeSprite(14, hasDpad ? 398 : 348, 164, -1, -1, false, "");

                placeSprite(22, 2, 14, -1, -1, false, "1");
                placeSprite(23, 34, 14, -1, -1, false, "2");
                placeSprite(24, 66, 14, -1, -1, false, "3");
                placeSprite(25, 2, 42, -1, -1, false, "4");
                placeSprite(26, 34, 42, -1, -1, false, "5");
                placeSprite(27, 66, 42, -1, -1, false, "6");
                placeSprite(28, 2, 70, -1, -1, false, "7");
                placeSprite(29, 34, 70, -1, -1, false, "8");
                placeSprite(30, 66, 70, -1, -1, false, "9");
                placeSprite(21, 34, 98, -1, -1, false, "0");

                // In landscape, the side panels are drawn left of the board at -offsetX and right
                // of it at x 240.
                painter.drawRegion(leftPanelImage, -offsetX, 0, 0, 0, adLeftWidth, 240);
                painter.drawRegion(rightPanelImage, 240, 0, 0, 0, adRightWidth, 240);
            }
        }

        redrawButtons();

        button4Enabled = true;

        digitsEnabled = false;
        cancelEnabled = false;
        confirmEnabled = false;

        drawingLocked = false;
        arrowStateSaved = -1;
        pendingActive = false;
        arrowPending = false;

        setArrowState(0, false);
        setArrowState(1, false);
        setArrowState(2, false);
        setArrowState(3, false);
        setArrowState(4, false);

        // Button 15's arrow state is reset only when the slot exists and carries a label.
        if ((findSlot(15) != -1) && hasLabel[findSlot(15)])
        {
            setArrowState(15, false);
        }

        findHitButton(-1, -1, 0);

        painter.invalidate(3);


        painter.endDraw();
    }

    /**
     * Redraws the dirty slots 7 to 10 in whatever drawing state the painter is in. drawingLocked
     * stays set during the redraw because drawButton only restores the board image under ids 7 to
     * 12 while it is true.
     */
    private void flushDirtyLow()
    {
        if (dirtyKey7 || dirtyKey8 || dirtyKey9 || dirtyKey10)
        {
            drawingLocked = true;
            synchronized (GameUtil.lock)
            {
                // A draw is already in progress, so the slots are drawn straight into it without
                // opening another frame.
                if (painter.isDrawing())
                {
                    if (dirtyKey7)
                    {
                        updateSlot(7);
                    }
                    if (dirtyKey8)
                    {
                        updateSlot(8);
                    }
                    if (dirtyKey9)
                    {
                        updateSlot(9);
                    }
                    if (dirtyKey10)
                    {
                        updateSlot(10);
                    }
                }
                else if (painter.isFrameOpen())
                {
                    // Only the game thread may draw into an open frame; others defer the repaint
                    if (Thread.currentThread().getId() != gameThread.getId())
                    {
                        // The dirty flags are left set, so a later flush on the game thread can
                        // still draw these slots.
                        repaintPending = true;
                        return;
                    }
                    if (!painter.isCanvasLocked())
                    {
                        painter.lockCanvas();
                    }

                    if (dirtyKey7)
                    {
                        updateSlot(7);
                    }
                    if (dirtyKey8)
                    {
                        updateSlot(8);
                    }
                    if (dirtyKey9)
                    {
                        updateSlot(9);
                    }
                    if (dirtyKey10)
                    {
                        updateSlot(10);
                    }

                    if (!painter.isCanvasLocked())
                    {
                        painter.unlockCanvas();
                    }
                }
                else
                {
                    // No frame is open, so this opens and closes a complete one just for these
                    // slots.
                    painter.beginDraw();
                    if (dirtyKey7)
                    {
                        updateSlot(7);
                    }
                    if (dirtyKey8)
                    {
                        updateSlot(8);
                    }
                    if (dirtyKey9)
                    {
                        updateSlot(9);
                    }
                    if (dirtyKey10)
                    {
                        updateSlot(10);
                    }
                    painter.endDraw();
                }

                // The flags are cleared inside the lock so a flag set by another thread during the
                // redraw is not lost.
                dirtyKey7 = false;
                dirtyKey8 = false;
                dirtyKey9 = false;
                dirtyKey10 = false;
            }

            drawingLocked = false;
        }
    }

    /**
     * Same as flushDirtyLow, but it also covers slots 11 and 12. Layouts that place buttons 11 and
     * 12 need this version.
     */
    private void flushDirtyHigh()
    {
        if (dirtyKey7 || dirtyKey8 || dirtyKey9 || dirtyKey10 || dirtyKey11 || dirtyKey12)
        {
            drawingLocked = true;
            synchronized (GameUtil.lock)
            {
                if (painter.isDrawing())
                {
                    if (dirtyKey7)
                    {
                        updateSlot(7);
                    }
                    if (dirtyKey8)
                    {
                        updateSlot(8);
                    }
                    if (dirtyKey9)
                    {
                        updateSlot(9);
                    }
                    if (dirtyKey10)
                    {
                        updateSlot(10);
                    }
                    if (dirtyKey11)
                    {
                        updateSlot(11);
                    }
                    if (dirtyKey12)
                    {
                        updateSlot(12);
                    }
                }
                else if (painter.isFrameOpen())
                {
                    // Only the game thread may draw into an open frame; others defer the repaint
                    if (Thread.currentThread().getId() != gameThread.getId())
                    {
                        repaintPending = true;
                        return;
                    }
                    if (!painter.isCanvasLocked())
                    {
                        painter.lockCanvas();
                    }

                    if (dirtyKey7)
                    {
                        updateSlot(7);
                    }
                    if (dirtyKey8)
                    {
                        updateSlot(8);
                    }
                    if (dirtyKey9)
                    {
                        updateSlot(9);
                    }
                    if (dirtyKey10)
                    {
                        updateSlot(10);
                    }
                    if (dirtyKey11)
                    {
                        updateSlot(11);
                    }
                    if (dirtyKey12)
                    {
                        updateSlot(12);
                    }

                    if (!painter.isCanvasLocked())
                    {
                        painter.unlockCanvas();
                    }
                }
                else
                {
                    painter.beginDraw();

                    if (dirtyKey7)
                    {
                        updateSlot(7);
                    }
                    if (dirtyKey8)
                    {
                        updateSlot(8);
                    }
                    if (dirtyKey9)
                    {
                        updateSlot(9);
                    }
                    if (dirtyKey10)
                    {
                        updateSlot(10);
                    }
                    if (dirtyKey11)
                    {
                        updateSlot(11);
                    }
                    if (dirtyKey12)
                    {
                        updateSlot(12);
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
     * Waits 150 ms before applying the orientation. appliedOrientation records what was applied
     * before the config is saved.
     */
    private void onStageLoaded()
    {
        pause(150L);
        setOrientation(orientation);
        appliedOrientation = orientation;
        saveConfig();
        redrawNeeded = true;
    }

    /**
     * The board offset is 83 while busy and 100 otherwise.
     */
    private int getBoardOffset()
    {
        return isBusy() ? 83 : 100;
    }

    /**
     * The current screen state is remembered for a later arrow update only while adShown is set.
     * Otherwise any saved state is cleared.
     */
    private void updateSelection()
    {
        if (adShown)
        {
            arrowStateSaved = screenState;
            arrowPending = true;
        }
        else
        {
            arrowStateSaved = -1;
            arrowPending = false;
        }
    }

    /**
     * Returns -1 unless the first touch point is down.
     */
    private int getPendingIndex()
    {
        return touchDown[0] ? hoverIndex : -1;
    }

    private void clearHighlight()
    {
        resetTurnState(false);
    }

    private void setHighlight()
    {
        resetTurnState(true);
    }

    /**
     * -1 marks no last index, effect phase or hint.
     */
    private void resetSelection()
    {
        selectionCount = 0;
        lastIndex = -1;
        dialogCount = 0;
        effectPhase = -1;
        lastHint = -1;
        arrowStateSaved = -1;
        arrowPending = false;
    }

    /**
     * Paints the margins outside the 240-pixel board black. This is skipped when portrait and
     * overlay mode are both on. In portrait, only the top layouts paint the band above the board.
     */
    private void drawFrame()
    {
        if (!portraitLayout || !Shisen.overlayMode)
        {
            game.showOverlay(true);

            if (portraitLayout)
            {
                if (touchTopLayout || keyTopLayout)
                {
                    boardBuffer.beginDraw();
                    drawFilledRect(0, -offsetY, 240, offsetY, Color.rgb(0, 0, 0));
                    boardBuffer.endDraw();
                }
            }
            else
            {
                boardBuffer.beginDraw();
                drawFilledRect(-offsetX, 0, offsetX, 240, Color.rgb(0, 0, 0));
                drawFilledRect(240, 0, adRightWidth, 240, Color.rgb(0, 0, 0));
                boardBuffer.endDraw();
            }
        }
    }

    /**
     * A startTime of 0 means the one-minute label timer has not started. State -4 suspends both
     * the label swap and the hint timing.
     */
    private void updateTimers()
    {
        if ((findSlot(15) != -1) && (screenState != -4))
        {
            if (startTime == 0L)
            {
                startTime = System.currentTimeMillis();
            }

            // Swap the label of button 15 once a minute
            if (System.currentTimeMillis() - startTime >= 60000L)
            {
                altTitle = !altTitle;
                startTime = System.currentTimeMillis();
                setLabelText(15, altTitle ? " \u7121\u6599\n\u30b2\u30fc\u30e0" : " Moco\n\u30b2\u30fc\u30e0");
            }
        }

        if ((screenState != -4) && !hasOverlayButton)
        {
            // Hints are only timed after 3 or more errors. A hint becomes ready after a
            // special-key state has lasted 1 second without a touch. Any touch, or leaving that
            // state, resets it.
            if (errorCount >= 3)
            {
                if (isSpecialKey(screenState))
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

                if (touchDown[0])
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
                    game.showOverlay(hintReady);
                }
            }
        }
    }

    /**
     * A messageEndTime of 0 means no message is showing. The font size is set to 12 only for this
     * box and then restored.
     */
    private void drawCenteredMessage()
    {
        if (messageEndTime != 0L)
        {
            int savedSize = painter.getFontSize();
            painter.setFontSize(12);

            String text = getModeLabel(hintText);
            int textWidth = maxTextWidth(text) + 36;
            // The box is the text width plus 36. A text width of 120 gives a 156-pixel box at x
            // 42.
            int left = (240 - textWidth) / 2;

            fillPanel(left, 108, textWidth, 24, Color.rgb(51, 51, 51));
            strokeRect(left, 108, textWidth, 24, Color.rgb(255, 255, 0));
            drawMultilineTextColor(text, left + 18, 114, Color.rgb(255, 255, 255));
            painter.setFontSize(savedSize);
        }
    }

    /**
     * Clears the message once its end time has passed. The redraw request removes it from the
     * screen.
     */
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

        if (!finished)
        {
            // The overlay button is dismissed 8 seconds after hintTime, and the screen is marked
            // finished so this runs only once.
            if (hasOverlayButton && ((System.currentTimeMillis() - hintTime) >= 8000L))
            {
                hasOverlayButton = false;
                finished = true;
                redrawNeeded = true;
            }

            switch (screenState)
            {
                case -10399:
                case 0:
                    if (touchDown[0] && hasOverlayButton)
                    {
                        int pickX = touchX[0];
                        int pickY = touchY[0];

                        // The rectangle is given as x1, x2, y1, y2, followed by the touch point.
                        // The link opened is the entry after linkIndex.
                        if (isInRect(linkX, linkWidth + linkX, linkY, linkHeight + linkY, pickX, pickY))
                        {
                            openUrl((new String[]{linkTexts[linkIndex + 1]})[0]);
                        }
                    }

                    // The overlay is kept unless the state is -10399 or hints are enabled. It is
                    // also kept in non-top layouts once menuTop is above 82.
                    if (((screenState != -10399) && !hintsEnabled) || (!touchTopLayout && !keyTopLayout && menuTop > 82))
                    {
                        break;
                    }
                    hasOverlayButton = false;
                    finished = true;
                    redrawNeeded = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The left edge is computed from the newline count and x. With one newline and x = 100, the
     * result is (240 - (16 + 48 + 100)) / 2 = 38.
     */
    private int drawCenteredText(String text, int x, int y, boolean flag)
    {
        return drawMultilineBox(text, (240 - (countChar(text, '\n') * 16 + 48 + x)) / 2, x, y, flag);
    }

    /**
     * On screen states 0, 1 and -1, this one label is swapped for a two-line label. Any other text
     * is returned as is.
     */
    private String relabelQuit(int index, String text)
    {
        return (screenState == 0 || screenState == 1 || screenState == -1) && text.equals("\u7d42\u4e86") ? "\u7aef\u672b\n\u8a2d\u5b9a" : text;
    }

    /**
     * Draws the top-left 11x11 region of the cursor bitmap.
     */
    private void drawIcon(int x, int y)
    {
        boardBuffer.drawRegion(bmpCursor, x, y, 0, 0, 11, 11);
    }

    /**
     * Id -1 draws the cell at row 0, column 9. Id 0x100000 draws nothing. Any other id is decoded
     * into a 9-column sheet: code 20 gives column 2 and row 2, read from x = tileWidth*2 and y =
     * tileHeight*2.
     */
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

        // Stage types 5 to 9 and 13 use the alternate backing and tile sheets. The backing image
        // is drawn first so the tile lands on top of it.
        if (((5 <= stageType) && (stageType <= 9)) || (stageType == 13))
        {
            boardBuffer.drawImage(bmpIconsAlt, x, y);
            boardBuffer.drawRegion(bmpTilesAlt, x, y, tileWidth * col, row * tileHeight, tileWidth, tileHeight);
        }
        else
        {
            boardBuffer.drawImage(bmpIcons, x, y);
            boardBuffer.drawRegion(bmpTiles, x, y, tileWidth * col, row * tileHeight, tileWidth, tileHeight);
        }
    }

    /**
     * The rectangle is recorded so later layout, such as the yes/no button widths, can use
     * panelWidth.
     */
    private void drawBox(int x, int y, int width, int height)
    {
        drawFilledRect(x, y, width, height, Color.rgb(0, 0, 0));
        boxX = x;
        boxY = y;
        panelWidth = width;
        boxH = height;
    }

    /**
     * Draws count parallel lines, each length pixels long. Mode 0 draws vertical lines and moves
     * right one pixel each time. Any other mode draws horizontal lines and moves down. With count
     * 3, mode 0 and x 10, lines are drawn at x 10, 11 and 12. A count of 0 or less draws nothing.
     */
    private void drawHatched(int x, int y, int length, int mode, int color, int count)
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

    /**
     * Each button is half the box width minus 8. With a width of 120, the left button spans x+6 to
     * x+58 and the right spans x+62 to x+114. The buttons sit 32 pixels above the bottom edge and
     * are 26 tall, which leaves 6 pixels below them.
     */
    private void drawYesNoDialog(int x, int y, int width, int height, boolean flag)
    {
        drawBox(x, y, width, height);

        int left = x + 6;
        int right = (panelWidth / 2) + x + 2;
        int buttonW = panelWidth / 2 - 8;
        int buttonTop = (y + height) - 32;

        drawFilledRect(left, buttonTop, buttonW, 26, Color.rgb(51, 51, 51));
        drawFilledRect(right, buttonTop, buttonW, 26, Color.rgb(51, 51, 51));

        // The centering assumes each label is 24 pixels wide.
        drawColoredText("\u306f\u3044", (buttonW - 24) / 2 + left, buttonTop + 7, Color.rgb(255, 255, 255));
        drawColoredText("\u3044\u3044\u3048", (buttonW - 24) / 2 + right, buttonTop + 7, Color.rgb(255, 255, 255));

        // Hit regions are registered after clearHighlight. Dialog index 0 is the left button and 1
        // is the right.
        clearHighlight();
        addDialog(left, buttonTop, buttonW, 26, 0);
        addDialog(right, buttonTop, buttonW, 26, 1);
    }

    /**
     * Only ids 0 to 3 and 31 to 34 can start a drag. Clearing the drag for any id leaves dragIndex
     * unchanged.
     */
    private void setDragState(int id, int index, boolean flag)
    {
        if (flag)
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
                    dragging = true;
                    dragIndex = index;
                    break;
                default:
                    break;
            }
        }
        else
        {
            dragging = false;
        }
    }

    private void drawButton(int id, boolean flag)
    {
        int index = findSlot(id);
        if (index >= 0)
        {
            if (hasLabel[index])
            {
                drawCellLabel(id, new String(buttonLabels[index]), buttonX[index] - offsetX, buttonY[index] - offsetY, buttonWidth[index], buttonHeight[index], flag);
                isHeld[index] = flag;
            }
            else if ((id != 4 || button4Enabled) && (21 > id || id > 30 || digitsEnabled) && (13 > id || id > 14 || confirmEnabled || cancelEnabled)
                    && (id != 14 || cancelEnabled || confirmEnabled) && (7 > id || id > 12 || drawingLocked))
            {
                // One pixel is added on every side so the button's edge is covered too. A 40x30
                // button restores a 42x32 area.
                drawBoardImage(buttonX[index] - 1, buttonY[index] - 1, buttonWidth[index] + 2, buttonHeight[index] + 2);
                isHeld[index] = false;
            }
        }
    }

    /**
     * Releases at most one key per call: the lowest slot from 1 to 27 whose deadline has passed.
     * Slot 0 is never checked, and a deadline of 0 means no timer is set.
     */
    private void expireTimer(long now)
    {
        for (int slot = 1; slot < 28; slot++)
        {
            if (keyDeadlines[slot] != 0L && keyDeadlines[slot] <= now)
            {
                keyReleased[slot] = true;
                keyDeadlines[slot] = 0L;
                // Clears only this slot's bit. For slot 3 this clears the value 8 from
                // pendingKeyBits.
                pendingKeyBits = ~(1 << slot) & pendingKeyBits;
                break;
            }
        }
    }

    private void drawTitle(String text)
    {
        drawDialogBox(text, maxTextWidth(text) + 24);
    }

    /**
     * Centers the panel in the 240-pixel width. A text width of 100 gives a 120-pixel panel at x
     * 60.
     */
    private void drawCenteredLabel(String text, int y)
    {
        drawTextPanel(text, (240 - (maxTextWidth(text) + 20)) / 2, y);
    }

    /**
     * The panel grows by 16 pixels per newline. Text with one newline and width 100 gives a 120x42
     * panel, and the text is inset by 10 and 7.
     */
    private void drawTextPanel(String text, int x, int y)
    {
        drawPanel(x, y, maxTextWidth(text) + 20, countChar(text, '\n') * 16 + 26);
        drawTextBox(text, x + 10, y + 7);
    }

    /**
     * Fills a rectangle the width of the text and as tall as the font size. The text itself is not
     * drawn.
     */
    private void drawTextLine(String text, int x, int y, int color)
    {
        boardBuffer.setColor(color);
        boardBuffer.fillRect(x, y, maxTextWidth(text), boardBuffer.getFontSize());
    }

}
