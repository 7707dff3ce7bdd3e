package jp.ralrerel.shisen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

// Board cells: 1048576 marks an empty cell, 2097152 a cell cleared in the current step.
// The board has a one-cell border, so playable cells run from 1..rowCount and 1..colCount.
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	static Context appContext;
	private int frameCounter;
	private int frameStep;
	private int drawPhase;
	private boolean layoutChanged;
	private int rowCount;
	private int colCount;
	private int firstCol;
	private int firstRow;
	private int gridRows;
	private int gridCols;
	private int secondCol;
	private int secondRow;
	private int selectCount;
	private int pairCol1;
	private int pairRow1;
	private int pairCol2;
	private int pairRow2;
	Random random;
	private int seed;
	private int titleCursor;
	private int rankingStageCol;
	private int rankingStagePage;
	private int playStageCol;
	private int playStagePage;
	private int optionCursor;
	private int stageIndex;
	private int lastClearedStage;
	private int helpPage;
	private int confirmCursor;
	private int blinkTimer;
	private int animFrame;
	private boolean redrawAll;
	private boolean resumed;
	private int hintStep;
	private int netTop2;
	private int netTop3;
	private int netResult;
	private int volume;
	private int effectLevel;
	private boolean needsRedraw;
	private int busyCount;
	private int titleFrames;
	private int ruleType;
	private int stageCount;
	private volatile boolean surfaceReady;
	private Painter painter;
	private Shisen activity;
	private int comboCount;
	private int tilesLeft;
	private boolean rankingEnabled;
	private boolean canRegister;
	private int rankPosition;
	private boolean hasSavedGame;
	private int tileDesign;
	private int netRank;
	private int netRecentRank;
	private boolean netRankIsLower;
	private int netPlayerCount;
	private int netTop1;
	Sprite tileSprite;
	private int inputMode;
	private boolean keyUsed;
	private boolean titleReady;
	private float scaleX;
	private float scaleY;
	private boolean landscape;
	Sprite backSprite;
	private boolean swapBackMenu;
	Sprite frameSprite;
	private int inputCursor;
	private boolean autoPlaying;
	private boolean nearLeft;
	private boolean nearRight;
	private boolean nearBottom;
	private long lastLeftTouch;
	private long lastRightTouch;
	private long lastBottomTouch;
	private long lastBoardTouch;
	Sprite cursorSprite;
	Sprite lineSprite;
	Sprite titleSprite;
	Sprite iconSprite;
	public int orientation;
	public int screenOffsetX;
	public int screenOffsetY;
	private String leftPad = "\u3000\u3000";
	private String rightPad = "\u3000\u3000";
	private int[] tileCounts = new int[34];
	private int[][] board;
	private int[][] boardBackup;
	private int[] pairCols;
	private int[] pairRows;
	private int[] undoCols;
	private int[] hintPairs;
	private int[] undoRows;
	private int screenState;
	private int[][] bestScores;
	private int[] registeredScores;
	final int[] stageRuleIndex;
	final String[] stageGroupNames;
	final String[][] ruleNames;
	private final String[] titleMenuLabels;
	private boolean[] timerActive;
	private int[] timerDuration;
	private int[] timerValue;
	private int[] touchOffsetX;
	private int[] touchOffsetY;
	private StringBuffer inputText;
	private StringBuffer inputName;
	private boolean[] inputFlags;
	private int[] keyRepeat;
	private boolean[] keyDown;
	private boolean[] keyPressed;

	// Handles a menu action for the title, stage select, ranking select and option screens.
	private void handleMenuKey(int action) {
		// While busyCount is positive, every menu key is dropped.
		if (busyCount > 0) {
			needsRedraw = false;
			return;
		}
		switch (screenState) {
			case 0:
				// After at least two title frames, the first key only sets titleReady and does
				// nothing else.
				if (titleFrames >= 2) {
					if (!titleReady) {
						titleReady = true;
						break;
					}
					switch (action) {
						case 1:
							switch (titleCursor) {
								case 0:
									screenState = 1;
									break;
								case 1:
									clearGame();
									loadSavedGame();
									break;
								case 2:
									screenState = 2;
									break;
								case 3:
									screenState = 15;
									helpPage = 1;
									break;
								case 4:
									screenState = 16;
									break;
								default:
									break;
							}
							break;
						case 2:
							// the continue entry is skipped while there is no saved game
							do {
								titleCursor = titleCursor <= 0 ? titleMenuLabels.length - 1 : titleCursor - 1;
							} while (!hasSavedGame && titleCursor == 1);
							break;
						case 3:
							do {
								titleCursor = titleCursor >= titleMenuLabels.length - 1 ? 0 : titleCursor + 1;
							} while (!hasSavedGame && titleCursor == 1);
							break;
						case 6:
							openUrl("http://games.example/");
							break;
						case 7:
							confirmExit();
							break;
						default:
							break;
					}
				}
				break;
			case 1:
				switch (action) {
					case 1:
						// Five stages per page: page 2, column 3 is stage 13.
						stageIndex = playStageCol + playStagePage * 5;
						ruleType = ruleForStage(stageIndex);
						rankPosition = 0;
						// When a saved game exists, confirmation screen 17 comes first, with the
						// cursor on entry 2, before the save is replaced.
						if (hasSavedGame) {
							screenState = 17;
							confirmCursor = 2;
							break;
						}
						clearGame();
						// Each game gets a fresh Random and seed, and setupBoard takes that seed.
						random = new Random();
						seed = random.nextInt();
						setupBoard((long) seed);
						resumed = false;
						startGame();
						break;
					case 2:
						playStageCol = playStageCol <= 0 ? stagesInPage(playStagePage) - 1 : playStageCol - 1;
						break;
					case 3:
						playStageCol = playStageCol < stagesInPage(playStagePage) - 1 ? playStageCol + 1 : 0;
						break;
					case 4:
						// (stageCount - 1) / 5 is the last page index; with 12 stages the pages
						// run 0..2.
						playStagePage = playStagePage <= 0 ? (stageCount - 1) / 5 : playStagePage - 1;
						playStageCol = 0;
						break;
					case 5:
						playStagePage = playStagePage >= (stageCount - 1) / 5 ? 0 : playStagePage + 1;
						playStageCol = 0;
						break;
					case 7:
						screenState = 0;
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (action) {
					case 1:
						stageIndex = rankingStageCol + rankingStagePage * 5;
						ruleType = ruleForStage(stageIndex);
						// -99 keeps drawRanking from highlighting a row, since it highlights only
						// ranks 1..5; starting a game sets 0 instead.
						rankPosition = -99;
						screenState = 5;
						break;
					case 2:
						rankingStageCol = rankingStageCol <= 0 ? stagesInPage(rankingStagePage) - 1 : rankingStageCol - 1;
						break;
					case 3:
						rankingStageCol = rankingStageCol < stagesInPage(rankingStagePage) - 1 ? rankingStageCol + 1 : 0;
						break;
					case 4:
						rankingStagePage = rankingStagePage <= 0 ? (stageCount - 1) / 5 : rankingStagePage - 1;
						rankingStageCol = 0;
						break;
					case 5:
						rankingStagePage = rankingStagePage >= (stageCount - 1) / 5 ? 0 : rankingStagePage + 1;
						rankingStageCol = 0;
						break;
					case 7:
						screenState = 0;
						break;
					default:
						break;
				}
				break;
			case 16:
				switch (action) {
					case 1:
					case 7:
						// Confirm and back both save before leaving the options.
						saveSettings();
						screenState = 0;
						break;
					case 2:
						// optionCursor wraps over 0..2; volume and effectLevel wrap over 0..5, and
						// tileDesign over 0..3.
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
								// Only volume changes are applied at once.
								applyVolume(true);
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
										tileDesign = tileDesign <= 0 ? 3 : tileDesign - 1;
										break;
									case 5:
										tileDesign = tileDesign < 3 ? tileDesign + 1 : 0;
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
				handleDialogKey(action);
				break;
			default:
				handlePlayKey(action);
				break;
		}
	}

	// Returns false and stores the pair in pairCols/pairRows when any two cells can be connected.
	private boolean noAnyPair() {
		// Scans from the bottom-right cell, and the partner search covers only cells after the
		// current one in row order, so each unordered pair is tested once.
		for (int row = rowCount; row >= 1; row--) {
			for (int col = colCount; col >= 1; col--) {
				for (int otherRow = row; otherRow <= rowCount; otherRow++) {
					int otherCol = 1;
					while (otherCol <= colCount) {
						if (otherRow == row && otherCol <= col || board[otherRow][otherCol] == 1048576
								|| !canConnect(col, row, otherCol, otherRow)) {
							otherCol++;
							continue;
						}
						pairCols[0] = col;
						pairRows[0] = row;
						pairCols[1] = otherCol;
						pairRows[1] = otherRow;
						return false;
					}
				}
			}
		}
		return true;
	}

	private void changeOrientation(int newOrientation) {
		Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + this.orientation);
		Configuration configuration = getResources().getConfiguration();
		this.orientation = newOrientation;
		// surfaceReady is cleared first, so the wait below blocks until the surface reports ready
		// again.
		surfaceReady = false;
		sleep(250L);
		// Configuration orientation 2 is landscape, and ±1 requests landscape. When they already
		// agree, only the layout is rebuilt; otherwise the activity is asked to rotate (0
		// landscape, 1 portrait).
		if ((this.orientation != 1 && this.orientation != -1 || configuration.orientation == 2)
				&& (this.orientation == 1 || this.orientation == -1 || configuration.orientation != 2)) {
			setupLayout(this.orientation, (int) scaleX, (int) scaleY);
			resize(getWidth(), getHeight());
		} else {
			this.orientation = newOrientation;
			switch (newOrientation) {
				case -1:
				case 1:
					activity.setRequestedOrientation(0);
					break;
				default:
					activity.setRequestedOrientation(1);
					break;
			}
			setupLayout(this.orientation, (int) scaleX, (int) scaleY);
		}
		// There is no timeout; this returns only once surfaceReady is set true elsewhere.
		while (!surfaceReady) {
			sleep(50L);
		}
		needsRedraw = true;
		inputText = null;
		inputName = null;
		inputText = new StringBuffer("");
		inputName = new StringBuffer("");
		inputCursor = 0;
		inputMode = 0;
		inputFlags[0] = false;
		resetInput();
		// Clears all 31 key slots so no key held across the rotation keeps repeating.
		for (int i = 0; i < 31; i++) {
			keyRepeat[i] = 0;
			keyDown[i] = false;
			keyPressed[i] = false;
		}
		resetTouch();
	}

	// Returns false and stores the pair when two equal tiles sit side by side in a row.
	private boolean noHorizontalPair() {
		for (int row = 1; row <= rowCount; row++) {
			for (int col = 1; col <= colCount; col++) {
				// col + 1 reaches colCount + 1 only at the border column, so the index stays
				// inside the board.
				if (board[row][col] != 1048576 && board[row][col + 1] != 1048576 && board[row][col] == board[row][col + 1]
						&& canConnect(col, row, col + 1, row)) {
					pairCols[0] = col;
					pairCols[1] = col + 1;
					pairRows[0] = row;
					pairRows[1] = row;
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
		for (int row = rowCount; row >= 1; row--) {
			for (int col = colCount; col >= 1; col--) {
				// row + 1 reaches rowCount + 1 only at the border row, so the index stays inside
				// the board.
				if (board[row][col] != 1048576 && board[row + 1][col] != 1048576 && board[row][col] == board[row + 1][col]
						&& canConnect(col, row, col, row + 1)) {
					pairCols[0] = col;
					pairCols[1] = col;
					pairRows[0] = row;
					pairRows[1] = row + 1;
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
		// The pair from findPair(4) is stored at hintStep; an empty hint ends the solver loop.
		hintPairs[hintStep] = findPair(4);
		return !isEmptyHint(hintPairs[hintStep]);
	}

	// Snaps touches near the screen edges onto the side buttons after recent edge taps.
	private int adjustTouchX(int x) {
		// Portrait only. Within 1200 ms of a tap on the board strip (x 24..215) nothing is
		// adjusted and no timestamp changes.
		if (!landscape && !Shisen.noTouchAdjust) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - lastBoardTouch >= 1200L) {
				// Read before nearLeft and nearRight are updated, so it reflects the previous tap.
				boolean nearEdge = nearLeft || nearRight;
				if (currentTimeMillis - lastLeftTouch < 600L) {
					// A tap within 600 ms after an edge tap that lands in the first 20 pixels
					// moves to -8, inside the left band -128..-1.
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
					// Likewise a tap in 220..239 moves to 248, inside the right band 240..287.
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
		// Snapshot of the whole grid, border included, taken before the solver clears any cell.
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				boardBackup[row][col] = board[row][col];
			}
		}
		hintStep = 0;
		// Each step records its pair in hintPairs[hintStep], so after n steps hintPairs[0..n-1]
		// holds the removal order.
		while (stepSolver()) {
			hintStep++;
			pairCol1 = pairCols[0];
			pairCol2 = pairCols[1];
			pairRow1 = pairRows[0];
			pairRow2 = pairRows[1];
			board[pairRow1][pairCol1] = 2097152;
			board[pairRow2][pairCol2] = 2097152;
			tilesLeft -= 2;
			applyGravity();
		}
		// Only a fully solved run restores the board and rewinds hintStep; otherwise the board and
		// tilesLeft stay as the solver left them.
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
		// Landscape counterpart of adjustTouchX for the bottom band, y 240..263.
		if (landscape && !Shisen.noTouchAdjust) {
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
		// Sliding runs first, while cleared cells still hold 2097152, the value this loop looks
		// for.
		if (10 <= ruleType) {
			for (int col = 1; col <= colCount; col++) {
				for (int row = 1; row <= rowCount; row++) {
					if (board[row][col] == 2097152) {
						slideCell(col, row);
					}
				}
			}
		}
		// Rule 12 also removes columns that hold no tiles, scanning right to left.
		if (ruleType == 12) {
			for (int col = colCount; col >= 1; col--) {
				// The loop only advances while the cell is empty or cleared, so reaching row ==
				// rowCount means every playable cell in the column is vacant.
				for (int row = 1; row <= rowCount && (board[row][col] == 1048576 || board[row][col] == 2097152); row++) {
					if (row == rowCount) {
						removeColumn(col);
					}
				}
			}
		}
		// This must come last, because both steps above depend on the 2097152 marker.
		for (int row = 1; row <= rowCount; row++) {
			for (int col = 1; col <= colCount; col++) {
				if (board[row][col] == 2097152) {
					board[row][col] = 1048576;
				}
			}
		}
	}

	// Interpolates the horizontal touch correction between the three calibration points.
	private int calibrateX(int x) {
		// Piecewise linear: the offsets at x = 40, 120 and 200 are touchOffsetX[0], [1] and [2],
		// held constant outside 40..200. With offsets 4 and 8, x = 80 gives (8*40 + 4*40)/80 = 6,
		// so 74; the division truncates toward zero.
		return x < 40 ? x - touchOffsetX[0]
				: x < 120 ? x - (touchOffsetX[1] * (x - 40) + touchOffsetX[0] * (120 - x)) / 80
				: x < 200 ? x - (touchOffsetX[1] * (200 - x) + touchOffsetX[2] * (x - 120)) / 80 : x - touchOffsetX[2];
	}

	private void drawRanking() {
		drawBackground();
		drawTitle(stageGroupNames[stageIndex / 5] + " " + ruleNames[stageRuleIndex[stageIndex]][0], 12);
		painter.setColor(Color.rgb(255, 255, 255));
		drawText("1\u4f4d", 40, 38);
		drawTextRight(bestScoreText(ruleType, 0), 200, 38);
		drawText("2\u4f4d", 40, 54);
		drawTextRight(bestScoreText(ruleType, 1), 200, 54);
		drawText("3\u4f4d", 40, 70);
		drawTextRight(bestScoreText(ruleType, 2), 200, 70);
		drawText("4\u4f4d", 40, 86);
		drawTextRight(bestScoreText(ruleType, 3), 200, 86);
		drawText("5\u4f4d", 40, 102);
		drawTextRight(bestScoreText(ruleType, 4), 200, 102);
		switch (screenState) {
			case 5:
				if (rankingEnabled) {
					if (canRegister) {
						drawCenteredShadow("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u53ef\u80fd", 142,
								Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
					} else {
						drawCenteredShadow("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u898b\u308c\u307e\u3059", 142,
								Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
					}
					// Rows are 16 pixels apart starting at y 38, so rank 3 sits at 70.
					int line = rankPosition - 1;
					// The highlight shows only for the stage just cleared with a rank of 1..5.
					if (1 <= rankPosition && rankPosition <= 5 && stageIndex == lastClearedStage) {
						drawTextColored(rankPosition + "\u4f4d", 40, line * 16 + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
						drawTextRightColored(bestScoreText(ruleType, line), 200, line * 16 + 38, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
						drawCenteredColored("\u30e9\u30f3\u30ad\u30f3\u30b0IN!", 128, Color.rgb(255, 255, 0));
					}
				}
				break;
			case 7:
				if (netResult == -1) {
					drawCenteredColored("\u30a8\u30e9\u30fc", 138, Color.rgb(255, 0, 0));
					drawWrapped("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u96fb\u6ce2\u30fb\u901a\u4fe1\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u304c\u5fc5\u8981\u306a\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n",
							160, Color.rgb(255, 255, 255), 196);
					break;
				}
				if (netResult == 1) {
					drawCenteredColored("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 118, Color.rgb(255, 255, 255));
					drawCentered(netRank + "\u4f4d" + (netRankIsLower ? "\u4ee5\u4e0b" : "") + "\u3067\u3059", 136);
					drawCentered("\u6700\u65b0100\u4eba\u4e2d" + netRecentRank + "\u4f4d", 220);
				} else {
					drawCenteredColored("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 132, Color.rgb(255, 255, 255));
				}
				drawText("1\u4f4d", 40, 152);
				drawTextRight(netScoreText(ruleType, netTop1), 200, 152);
				drawText("2\u4f4d", 40, 168);
				drawTextRight(netScoreText(ruleType, netTop2), 200, 168);
				drawText("3\u4f4d", 40, 184);
				drawTextRight(netScoreText(ruleType, netTop3), 200, 184);
				drawCentered("\u767b\u9332\u8005\u6570 " + netPlayerCount + "\u4eba", 206);
				// Net rows sit at 152, 168 and 184; the own rank is highlighted only after a
				// successful call and for ranks 1..3.
				if (netResult == 1 && rankingEnabled && 1 <= netRank && netRank <= 3) {
					switch (netRank) {
						case 1:
							drawTextColored("1\u4f4d", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							drawTextRightColored(netScoreText(ruleType, netTop1), 200, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							break;
						case 2:
							drawTextColored("2\u4f4d", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							drawTextRightColored(netScoreText(ruleType, netTop2), 200, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							break;
						case 3:
							drawTextColored("3\u4f4d", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
							drawTextRightColored(netScoreText(ruleType, netTop3), 200, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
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
		// Same interpolation as calibrateX, using touchOffsetY.
		return y < 40 ? y - touchOffsetY[0]
				: y < 120 ? y - (touchOffsetY[1] * (y - 40) + touchOffsetY[0] * (120 - y)) / 80
				: y < 200 ? y - (touchOffsetY[1] * (200 - y) + touchOffsetY[2] * (y - 120)) / 80 : y - touchOffsetY[2];
	}

	private void showConnecting() {
		showMessage("\u901a\u4fe1\u4e2d\u2026");
		painter.finishFrame();
		painter.refresh();
	}

	// Maps an Android key code to a game action, or -1 when the key is not used.
	private int mapKeyCode(int keyCode) {
		int action = 1;
		if (swapBackMenu) {
			// With swapBackMenu set, key codes 4 (back) and 82 (menu) trade places before any
			// other mapping, so every rule below sees the swapped code.
			if (keyCode == 4) {
				keyCode = 82;
			} else if (keyCode == 82) {
				keyCode = 4;
			}
		}
		switch (keyCode) {
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 99:
			case 100:
			case 108:
			case 109:
				// No break here: the direction and game-pad keys fall through into default, so the
				// same inner switch maps them and they only additionally set keyUsed.
				keyUsed = true;
			default:
				{
					int custom = customKey(keyCode);
					if (custom != -1) {
						action = custom;
					} else if (!KeyCharacterMap.deviceHasKey(108) || keyCode != 4) {
						switch (keyCode) {
							case 1:
							case 29:
							case 65:
							case 82:
							case 94:
							case 100:
							case 131:
							case 133:
								action = 6;
								break;
							case 2:
							case 4:
							case 27:
							case 47:
							case 95:
							case 99:
							case 132:
							case 134:
								action = 7;
								break;
							case 7:
								action = 8;
								break;
							case 8:
								action = 9;
								break;
							case 9:
								action = 10;
								break;
							case 10:
								action = 11;
								break;
							case 11:
								action = 12;
								break;
							case 12:
								action = 13;
								break;
							case 13:
								action = 14;
								break;
							case 14:
								action = 15;
								break;
							case 15:
								action = 16;
								break;
							case 16:
								action = 17;
								break;
							case 17:
							case 50:
							case 109:
								action = 18;
								break;
							case 18:
							case 30:
							case 108:
								action = 19;
								break;
							case 19:
							case 37:
								action = 2;
								break;
							case 20:
							case 41:
								action = 3;
								break;
							case 21:
							case 38:
							case 45:
							case 102:
								action = 4;
								break;
							case 22:
							case 39:
							case 40:
							case 44:
							case 103:
								action = 5;
								break;
							// These keys keep the initial action 1.
							case 23:
							case 62:
							case 66:
								break;
							case 32:
							case 96:
								action = 20;
								break;
							case 34:
							case 97:
								action = 21;
								break;
							case 52:
							case 101:
								action = 23;
								break;
							case 54:
							case 98:
								action = 22;
								break;
							default:
								action = -1;
								break;
						}
					}
					// This break keeps the default branch from falling into the volume-key case
					// below.
					break;
				}
			case 24:
			case 25:
				// Codes 24 and 25 are the volume keys; -1 leaves them out of game input.
				action = -1;
				break;
		}
		return action;
	}

	private void sendNetRanking() {
		// -1 stays when the post fails; 1 means the best score was registered, and 0 that the
		// table was only fetched by posting -1.
		netResult = -1;
		stopTimer(0);
		if (canRegister) {
			if (postNetRanking(bestScores[ruleType][0], ruleType)) {
				// The registered score is recorded and saved only after a successful post.
				registeredScores[ruleType] = bestScores[ruleType][0];
				saveSettings();
				netResult = 1;
			}
		} else if (postNetRanking(-1, ruleType)) {
			netResult = 0;
		}
		// Timer 0 restarts after the network call, so its count begins when the result is shown.
		stopTimer(0);
		startTimer(0);
		refreshScreen();
	}

	private int mapAction(int action) {
		// On screen -4, back (7) confirms as 1 and action 20 becomes 6.
		if (screenState == -4) {
			if (action == 7) {
				return 1;
			}
			if (action == 20) {
				return 6;
			}
		}
		return defaultAction(action);
	}

	private void runAutoPlay() {
		// autoPlaying is true only during this one step and redraw.
		autoPlaying = true;
		doAction(-1);
		updateScreen();
		autoPlaying = false;
	}
}
