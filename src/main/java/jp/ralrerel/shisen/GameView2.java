package jp.ralrerel.shisen;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;
import java.util.Calendar;

class GameView2 extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	public static Painter painter;
	private int cursorCol;
	private int cursorRow;
	private int cursorMode;
	private int boardRows;
	private int boardCols;
	private int stageNumber;
	private boolean choiceMade;
	private int frameCount;
	private int menuIndex;
	private boolean drawSelected;
	private boolean selectionActive;
	// 連結判定で見つかった経路の種類
	private int pathType;
	private int stageType;
	private Painter boardBuffer;
	private Shisen game;
	private int imageIndex;
	Sprite backgroundSprite;
	private boolean inputLocked;
	private boolean showMarker;
	private int statusBarWidth;
	private boolean clampCoords;
	private boolean buttonsFrozen;
	private boolean hasUndo;
	private boolean hasRedo;
	private boolean tagVisible;
	private boolean hasHint;
	private int tagX;
	private int tagY;
	private int tagWidth;
	private int tagHeight;
	Sprite bannerSprite;
	private boolean pressInside;
	private boolean pressConsumed;
	private int pressStartX;
	private int pressStartY;
	private int flickX;
	private boolean selectionChanged;
	private boolean calibrationChanged;
	private boolean textChangedA;
	private boolean textChangedB;
	private boolean buttonsShown;
	private boolean wasTouching;
	Sprite cursorSprite;
	private boolean touchHeld;
	private int flickY;
	private boolean modalOpen;
	private boolean transitionActive;
	private long pressTime;
	private Sprite statusBarSprite;
	private boolean calibrationIdle;
	private int calibrationCount;
	private int dialogCount;
	private boolean altPalette;
	Sprite tileSprite;
	private boolean selectionHit;
	Sprite iconSprite;
	Sprite frameSprite;
	public int errorCount;
	private int[][] board;
	private int[] tileCounts;
	private int[][] pathX;
	private int[][] pathY;
	private int screenState;
	private int[][] boardValues;
	Sprite[] baseImages;
	final int[] stageSizes;
	final String[] menuLabels;
	final String[] helpTexts;
	private Thread gameThread;
	private StringBuffer textBufferA;
	private StringBuffer textBufferB;
	private boolean[] touchActive;
	private boolean[] moveMarked;
	private boolean[] touchDragged;
	private boolean[] touchDown;
	private int[] pressedAction;
	private int[] choiceX;
	private int[] choiceY;
	private int[] touchStartX;
	private int[] touchStartY;
	private boolean[] labelVisible;
	private StringBuffer[] cellLabels;
	private int[] dialogX2;
	private int[] dialogY;
	private int[] dialogWidth2;
	private int[] dialogHeight2;
	private int[] dialogChoice;
	private int[] dialogFont;
	private String[] dialogLabel;
	private String[] dialogSubLabel;
	private int[] calibrationOffsetX;
	private int[] calibrationOffsetY;
	final int[][] calibrationPoints;

	// 指定レコードを length バイトの 0 で埋める
	private void writeEmptyRecord(int recordId, int length, int mode) {
		// A length of 0 or less writes nothing but still commits an empty record. Any exception is
		// ignored, and then commit is not reached.
		try {
			DataOutputStream stream = RecordStorage.openOutput("" + recordId, mode);
			while (true) {
				int remaining = length - 1;
				if (length <= 0) {
					break;
				}
				stream.writeByte(0);
				length = remaining;
			}
			stream.close();
			RecordStorage.commit();
			return;
		} catch (Exception ex) {
		}
	}

	private void drawOkDialog(int x, int y, int w, int h) {
		drawWindowFrame(x, y, w, h);
		drawSelectedTextCentered("了解", y + h - 20, Color.rgb(0, 0, 0),
				Color.rgb(255, 255, 0));
		resetChoiceButtons();
		addOkButton(y + h - 20);
	}

	private void drawFilledRect(int i, int j, int k, int l, int color) {
		boardBuffer.setColor(color);
		boardBuffer.fillRect(i, j, k, l);
	}

	private void drawYesNoDialog(int x, int y, int w, int h, boolean yesSelected) {
		drawWindowFrame(x, y, w, h);
		// The button x positions 80 and 132 are fixed whatever x is. Both branches register the
		// same two choices.
		if (yesSelected) {
			drawSelectedText("はい", 80, y + h - 20, Color.rgb(0, 0, 0),
					Color.rgb(255, 255, 0));
			drawTextColored("いいえ", 132, y + h - 20, Color.rgb(255, 255, 255));
			resetChoiceButtons();
			addChoiceButton(80, y + h - 20, 0);
			addChoiceButton(132, y + h - 20, 1);
		} else {
			drawTextColored("はい", 80, y + h - 20, Color.rgb(255, 255, 255));
			drawSelectedText("いいえ", 132, y + h - 20, Color.rgb(0, 0, 0),
					Color.rgb(255, 255, 0));
			resetChoiceButtons();
			addChoiceButton(80, y + h - 20, 0);
			addChoiceButton(132, y + h - 20, 1);
		}
	}

	private void updateInfoText(int slot, String text) {
		String fitted = fitInfoText(slot, composeInfoText(slot, text));
		// Slot 1 feeds label 5 and slot 2 feeds label 6. Nothing changes unless the fitted text
		// differs. Empty text hides the label; other text shows it and stores the text without a
		// redraw.
		switch (slot) {
			case 1:
				if (!textBufferA.toString().equals(fitted)) {
					textBufferA = new StringBuffer(fitted);
					textChangedA = true;
					if (findLabelIndex(5) >= 0) {
						if (!fitted.equals("")) {
							setButtonVisibility(5, true);
							setCellTextQuiet(5, fitted);
							break;
						}
						setButtonVisibility(5, false);
					}
				}
				break;
			case 2:
				if (!textBufferB.toString().equals(fitted)) {
					textBufferB = new StringBuffer(fitted);
					textChangedB = true;
					if (findLabelIndex(6) >= 0) {
						if (!fitted.equals("")) {
							setButtonVisibility(6, true);
							setCellTextQuiet(6, fitted);
							break;
						}
						setButtonVisibility(6, false);
					}
				}
				break;
			default:
				break;
		}
	}

	private void drawArrowKeys(int i, boolean flag) {
		// Codes 31 to 34 each draw a pair made of image 0 or 1 together with image 2 or 3. Other
		// codes draw that single image.
		switch (i) {
			case 31:
				drawImageButton(0, flag);
				drawImageButton(2, flag);
				break;

			case 32:
				drawImageButton(0, flag);
				drawImageButton(3, flag);
				break;

			case 33:
				drawImageButton(1, flag);
				drawImageButton(2, flag);
				break;

			case 34:
				drawImageButton(1, flag);
				drawImageButton(3, flag);
				break;

			default:
				drawImageButton(i, flag);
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
		// Height is the number of newlines times 16, plus 13. Text that wraps to two lines gives
		// 29, centred at y = (240 - 29) / 2 = 105.
		int height = countChar(wrapText(text, width - 24), '\n') * 16 + 13;
		int y = (240 - height) / 2;
		drawWindowFrame(x, y, width, height);
		drawCenteredLines(wrapText(text, width - 24), y + 8);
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
		drawOutlinedText(text, x - measureText(text), y, color, outline);
	}

	private void drawWrappedBlock(String text, int width, boolean flag) {
		drawTextBlock(wrapText(text, width), 0, width + 16, flag);
	}

	// 右上のステータスバーと時計の描画
	private void drawStatusBar(boolean showClock) {
		// Nothing is drawn while clampCoords is set. The hour is space-padded and the minute
		// zero-padded, so 9:05 shows as " 9:05". The bar sits to the right of x = 240.
		if (!clampCoords) {
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			String clock = new StringBuilder()
					.append(hour < 10 ? " " + hour : "" + hour).append(":")
					.append(minute < 10 ? "0" + minute : "" + minute).toString();
			synchronized (ScreenLock.lock) {
				painter.beginFrame();
				painter.drawRegion(statusBarSprite, 240, 0, 0, 0, statusBarWidth, 14);
				if (showClock) {
					drawStatusText(showMarker ? "*LMW*" : clock,
							(statusBarWidth - 30) / 2 + 240, 1,
							Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				}
				painter.endFrame();
			}
		}
	}

	private boolean isInside(int left, int right, int top, int bottom, int px,
			int py) {
		// All bounds are inclusive.
		return left <= px && px <= right && top <= py && py <= bottom;
	}

	private int maxLineWidth(String text) {
		int start = 0;
		int widest = 0;
		// Each '\n'-separated segment is measured, including an empty last one.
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
		// This shifts rows row-1 down to 1 into the next row, then fills row 1, so row 0 is never
		// touched. For example, with row 4: board[4] gets board[3], board[3] gets board[2],
		// board[2] gets board[1], then board[1] becomes 2097152. With row 0 or 1 only board[row]
		// is overwritten.
		for (; row - 1 >= 1; row--) {
			board[row][col] = board[row - 1][col];
		}
		board[row][col] = 2097152;
	}

	private void onTouchDown(int rawX, int rawY, int pointer) {
		int x = toLocalX(rawX);
		int y = toLocalY(rawY);
		if (clampCoords) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		choiceX[pointer] = x;
		choiceY[pointer] = y;
		boolean inside;
		// The inside test accepts x from 0 to 240 inclusive, and it checks y only when clampCoords
		// is set.
		if (x >= 0 && x <= 240 && (!clampCoords || y >= 0 && y <= 240)) {
			inside = true;
		} else {
			inside = false;
		}
		// Only the first down of a pointer starts a press; repeated downs before the up are
		// ignored.
		if (!touchDown[pointer]) {
			touchDown[pointer] = true;
			touchStartX[pointer] = choiceX[pointer];
			touchStartY[pointer] = choiceY[pointer];
			touchDragged[pointer] = false;
			pressInside = false;
			pressConsumed = false;
			if (pointer == 0) {
				pressStartX = choiceX[pointer];
				pressStartY = choiceY[pointer];
				pressTime = System.currentTimeMillis();
				flickX = 0;
				flickY = 0;
				pressInside = inside;
			}
			// Order matters. The special press runs first, then the board press (pointer 0 only,
			// and only with nothing modal or locked), then the menu button, and last the generic
			// press.
			if (!handleSpecialPress(choiceX[pointer], choiceY[pointer], inside)
					&& (modalOpen || transitionActive || inputLocked || pointer != 0
					|| !handleBoardPress(choiceX[pointer], choiceY[pointer], inside))) {
				if (isMenuButtonAt(x, y) && inside) {
					playEffect(1);
					pressConsumed = true;
				} else if (screenState != -4 || clampCoords || x >= 0 && 240 > x) {
					moveMarked[pointer] = false;
					touchActive[pointer] = true;
					handlePress(choiceX[pointer], choiceY[pointer], pointer);
				}
			}
		}
	}

	private void drawBackgroundRegion(int x, int y, int w, int h) {
		boardBuffer.drawRegion(baseImages[imageIndex], x, y, x, y, w, h);
	}

	private void drawFilledBox(int x, int y, int w, int h, int color) {
		boardBuffer.setColor(color);
		boardBuffer.drawRect(x, y, w, h);
	}

	private void moveLabel(int x, int y, int height, int arrowDir, int offsetX,
			int offsetY) {
		boolean flag = true;
		boolean anyAction = hasHint || hasUndo || hasRedo;
		// In states -10398, 5 and 15 the arrow is always enabled; elsewhere only when a hint, undo
		// or redo exists. Only directions 0 and 1 add a label.
		switch (screenState) {
			case -10398:
			case 5:
			case 15:
				break;
			default:
				flag = anyAction;
				break;
		}
		switch (arrowDir) {
			case 0:
				addArrowLabel(x - 20 + offsetX, y + offsetY - 7, 3, flag);
				break;

			case 1:
				addArrowLabel(x + offsetX, y + offsetY - 7, 4, flag);
				break;

			default:
				break;
		}
	}

	// ボタン背景（選択時は黄色、非選択時はグラデーション）
	private void drawButtonBackground(int x, int y, int w, int h,
			boolean selected) {
		if (altPalette) {
			if (selected) {
				drawFilledRect(x, y, w, h, Color.rgb(255, 255, 0));
			} else {
				drawFilledRect(x, y, w, h, Color.rgb(0, 0, 0));
				int innerWidth = w - 1;
				int rows = h - 1;
				for (int row = 0; row < rows; row++) {
					// level runs from 50 to 65, so grey goes from 11900/50 = 238 down to 11900/65
					// = 183. rows - 1 is a divisor, so h is expected to be at least 3.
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
				// level runs from 50 to 85. The top row is rgb(80, 160, 255) and the bottom row is
				// about rgb(47, 94, 150).
				int level = row * 35 / (rows - 1) + 50;
				drawFilledRect(x, y + row, innerWidth, 1,
						Color.rgb(4000 / level, 8000 / level, 12750 / level));
			}
		}
	}

	private void updateInfoTextAndRefresh(int slot, String text) {
		updateInfoText(slot, text);
		refreshInfoLabels();
	}

	private void showDialog(int key, boolean isAlive) {
		int i = findLabelSlot(key);
		// An unknown key is only logged; nothing is drawn.
		if (i == -1) {
			Log.i("MyTrace", "id = " + key + " idiagEntry = " + dialogCount);
		} else {
			drawDialog(dialogLabel[i], dialogSubLabel[i], dialogX2[i],
					dialogY[i], dialogWidth2[i], dialogHeight2[i], dialogFont[i],
					isAlive);
		}
	}

	private void drawOkMessage(String text, int width) {
		int x = (240 - width) / 2;
		// The extra 21 dots over the message box leave room for the OK row drawn at y + h - 20.
		int height = countChar(wrapText(text, width - 24), '\n') * 16 + 34;
		int y = (240 - height) / 2;
		drawOkDialog(x, y, width, height);
		drawCenteredLines(wrapText(text, width - 24), y + 8);
	}

	private void drawTextRightAt(String text, int x, int y) {
		drawText(text, x - boardBuffer.stringWidth(text), y);
	}

	private void drawSelectedTextCentered(String text, int y, int color,
			int background) {
		drawSelectedText(text, (240 - measureText(text)) / 2, y, color, background);
	}

	private void drawShadowText(String text, int x, int y, int color, int shadow) {
		drawTextColored(text, x + 1, y + 1, shadow);
		drawTextColored(text, x, y, color);
	}

	private void redrawAllButtons(boolean shown) {
		// When hiding with the tag shown, only the tag area (2 dots taller) is erased and only
		// button 4 is redrawn.
		if (tagVisible && !shown) {
			eraseArea(tagX, tagY, tagWidth, tagHeight + 2);
			drawImageButton(4, false);
		} else {
			for (int i = 0; i <= 4; i++) {
				drawImageButton(i, false);
			}
		}
	}

	private boolean handleSpecialPress(int x, int y, boolean inside) {
		boolean handled = false;
		if (inside) {
			switch (screenState) {
				case -10398:
				case 5:
					if (findMenuItemAt(x, y) == -1) {
						playEffect(1);
						handled = true;
					}
					break;
				case -10340:
					// タッチ位置の補正値を記録
					calibrationIdle = false;
					// A tap is taken only while fewer than 9 points are recorded, and only if it
					// lands within 32 dots of the target on both axes. A rejected tap still clears
					// calibrationIdle but leaves the count unchanged.
					if (calibrationCount < 9) {
						int offsetX = x - calibrationPoints[calibrationCount][0];
						int offsetY = y - calibrationPoints[calibrationCount][1];
						Log.i("MyTrace", "andSetTPosTimes = " + calibrationCount
								+ " xzure = " + offsetX + " yzure = " + offsetY);
						if ((offsetX > 0 ? offsetX : -offsetX) <= 32
								&& (offsetY > 0 ? offsetY : -offsetY) <= 32) {
							calibrationOffsetX[calibrationCount] = offsetX;
							calibrationOffsetY[calibrationCount] = offsetY;
							calibrationCount++;
							calibrationChanged = true;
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

	private String getLimitedString(int id, int index) {
		return secondsToTimeStr(id, boardValues[id][index]);
	}

	private void onTouchUp(int rawX, int rawY, int pointer) {
		int x = toLocalX(rawX);
		int y = toLocalY(rawY);
		if (clampCoords) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		choiceX[pointer] = x;
		choiceY[pointer] = y;
		touchDown[pointer] = false;
		wasTouching = false;
		if (pointer == 0) {
			resetPressTimer();
		}
		// The special release handler is consulted only for pointer 0 when no modal, transition,
		// consumed press or lock applies. If it returns true and no action is pressed, the release
		// is swallowed and touchActive stays set.
		if (modalOpen || transitionActive || pressConsumed || inputLocked
				|| pointer != 0
				|| !handleSpecialRelease(choiceX[pointer], choiceY[pointer], pressInside)
				|| pressedAction[pointer] != -1) {
			handleRelease(choiceX[pointer], choiceY[pointer], pointer);
			moveMarked[pointer] = false;
			touchActive[pointer] = false;
			touchHeld = false;
		}
	}

	// 角を1ドット欠いた塗りつぶし矩形
	private void fillRoundedRect(int x, int y, int w, int h, int color) {
		// Each corner dot is left unfilled, which needs w and h of at least 2.
		drawFilledRect(x + 1, y, w - 2, 1, color);
		drawFilledRect(x, y + 1, w, h - 2, color);
		drawFilledRect(x + 1, y + h - 1, w - 2, 1, color);
	}

	private void setCellText(int id, String text) {
		int slot = findLabelIndex(id);
		if (slot >= 0) {
			// A redraw happens only when the text changed and the label is visible;
			// setCellTextQuiet never redraws.
			boolean changed = !cellLabels[slot].toString().equals(text);
			cellLabels[slot] = new StringBuffer(text);
			if (changed && labelVisible[slot]) {
				synchronized (ScreenLock.lock) {
					painter.beginFrame();
					drawImageButton(id, false);
					painter.endFrame();
				}
			}
		}
	}

	private void openUrl(String url) {
		// An empty URL is ignored. The host is rewritten, and the bare site root maps to the top
		// page.
		if (url.length() > 0) {
			String mapped = replaceString(url, "//pt.studio.example/",
					"//android.studio.example/games/");
			Uri uri = Uri.parse(mapped.equals("http://android.studio.example/")
					|| mapped.equals("https://android.studio.example/")
					? "https://studio.example/" : mapped);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			game.startActivity(intent);
		}
	}

	private void drawHighlightTextCentered(String text, int y) {
		drawHighlightText(text, (240 - measureText(text)) / 2, y);
	}

	// 改行ごとに16ドットずつ下げて描画
	private void drawText(String text, int x, int y) {
		// y is the top of the text. Lines are spaced a fixed 16 dots apart whatever the font
		// height.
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
		if (this.buttonsShown != shown && !buttonsFrozen) {
			wasTouching = touchDown[0];
			for (int i = 0; i <= 4; i++) {
				setButtonVisibility(i, shown);
			}
			synchronized (ScreenLock.lock) {
				if (painter.isFrameOpen()) {
					redrawAllButtons(shown);
				} else if (painter.isDeferred()) {
					// In deferred mode, only the game thread redraws. Calls from other threads
					// change visibility but still record the new state below.
					if (Thread.currentThread().getId() == gameThread.getId()) {
						if (!painter.isCanvasLocked()) {
							painter.lockCanvas();
						}
						redrawAllButtons(shown);
						if (!painter.isCanvasLocked()) {
							painter.unlockCanvas();
						}
					}
				} else {
					painter.beginFrame();
					redrawAllButtons(shown);
					painter.endFrame();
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
				pathType = 0;
				// The two cells must hold equal values, and a cell never pairs with itself.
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
				if (isStraightPath(x1, y1, x2, y2, 0)) {
					pathType = 1;
					return true;
				}
				if (isOneTurnPath(x1, y1, x2, y2, 0)) {
					pathType = 2;
					return true;
				}
				// For two turns, the first leg walks outward from the first cell in each
				// direction. Each walk stops at the first cell that is not 1048576. Each stop
				// point is stored in pathX[0] and pathY[0] before testing the remaining one-turn
				// path with index 1.
				pathType = 3;
				for (int x = x1 - 1; x >= 0 && board[y1][x] == 1048576; x--) {
					pathX[0][0] = x1;
					pathX[0][1] = x;
					pathY[0][0] = y1;
					pathY[0][1] = y1;
					if (isOneTurnPath(x, y1, x2, y2, 1)) {
						return true;
					}
				}
				for (int x = x1 + 1; x < boardCols && board[y1][x] == 1048576; x++) {
					pathX[0][0] = x1;
					pathX[0][1] = x;
					pathY[0][0] = y1;
					pathY[0][1] = y1;
					if (isOneTurnPath(x, y1, x2, y2, 1)) {
						return true;
					}
				}
				for (int y = y1 - 1; y >= 0 && board[y][x1] == 1048576; y--) {
					pathX[0][0] = x1;
					pathX[0][1] = x1;
					pathY[0][0] = y1;
					pathY[0][1] = y;
					if (isOneTurnPath(x1, y, x2, y2, 1)) {
						return true;
					}
				}
				for (int y = y1 + 1; y < boardRows && board[y][x1] == 1048576; y++) {
					pathX[0][0] = x1;
					pathX[0][1] = x1;
					pathY[0][0] = y1;
					pathY[0][1] = y;
					if (isOneTurnPath(x1, y, x2, y2, 1)) {
						return true;
					}
				}
				return false;
		}
	}

	private boolean handleBoardPress(int x, int y, boolean inside) {
		boolean handled = false;
		// Only state 101 handles board presses, and it reports them as handled even when no tile
		// is hit.
		if (inside) {
			switch (screenState) {
				case 101:
					if (selectionActive) {
						setSelectionMode(2);
						drawSelected = false;
						Log.i("MyTrace", "isDrawSelected = false;(1)");
						redrawBoard(true);
					}
					if (selectTileAt(x, y)) {
						selectionHit = true;
						selectionChanged = true;
					}
					handled = true;
					break;
				default:
					break;
			}
		}
		return handled;
	}

	private String secondsToTimeStr(int id, int value) {
		// The id is not used. For example, a value of 94000 gives (100000 - 94000) / 100 = 60.
		return timeToString((100000 - value) / 100);
	}

	// バイト列を %xx 形式に変換
	private String urlEncode(String text) {
		// Every byte is escaped, letters included, using the platform default charset and
		// lowercase hex. Byte -29 becomes 227, which is "%e3".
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
		int x = toLocalX(rawX);
		int y = toLocalY(rawY);
		if (clampCoords) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		choiceX[pointer] = x;
		choiceY[pointer] = y;
		// 押した位置から12ドットを超えて動いたらドラッグ扱い
		if ((touchStartX[pointer] - choiceX[pointer] > 0
				? touchStartX[pointer] - choiceX[pointer]
				: -(touchStartX[pointer] - choiceX[pointer])) > 12
				|| (touchStartY[pointer] - choiceY[pointer] > 0
				? touchStartY[pointer] - choiceY[pointer]
				: -(touchStartY[pointer] - choiceY[pointer])) > 12) {
			// The flag stays set until the next down on this pointer, even if the touch moves
			// back.
			touchDragged[pointer] = true;
		}
		if (pointer == 0) {
			resetPressTimer();
		}
		if (modalOpen || transitionActive || inputLocked || pointer != 0
				|| !handleSpecialDrag(choiceX[pointer], choiceY[pointer], pressInside)
				|| pressedAction[pointer] != -1) {
			moveMarked[pointer] = true;
			handleDrag(choiceX[pointer], choiceY[pointer], pointer);
		}
	}

	private void addDialog(int x, int y, int w, int h, int idx) {
		String label = (idx == 0) ? "はい" : "いいえ";

		dialogX2[dialogCount] = x + 2;
		dialogY[dialogCount] = y + 2;
		dialogLabel[dialogCount] = label;
		dialogSubLabel[dialogCount] = null;
		dialogWidth2[dialogCount] = w - 4;
		dialogFont[dialogCount] = painter.getFontHeight();
		dialogHeight2[dialogCount] = h - 4;
		dialogChoice[dialogCount] = idx;

		// choiceMade highlights choice 0, otherwise choice 1, with a doubled yellow frame.
		// dialogCount must be bumped before showDialog looks up the slot.
		if ((choiceMade && idx == 0) ||
				(!choiceMade && idx == 1)) {
			drawFilledBox(x + 1, y + 1, dialogWidth2[dialogCount] + 1,
					dialogHeight2[dialogCount] + 1, Color.rgb(255, 255, 0));
			drawFilledBox(x, y, dialogWidth2[dialogCount] + 3,
					dialogHeight2[dialogCount] + 3, Color.rgb(255, 255, 0));
		}

		dialogCount++;
		showDialog(idx,
				findEffectAt(choiceX[0], choiceY[0], false) == idx);
	}

	private void setCellTextQuiet(int id, String text) {
		int slot = findLabelIndex(id);
		if (slot >= 0) {
			cellLabels[slot] = new StringBuffer(text);
		}
	}

	private void drawTextLeft(String s, int i) {
		drawLabel(s, i, true);
	}
}
