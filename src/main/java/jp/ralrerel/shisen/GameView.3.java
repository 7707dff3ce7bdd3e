package jp.ralrerel.shisen;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;

/**
 * Surface view that draws through the shared static painter; every painter call from here that
 * starts or ends a frame runs under Locks.lock.
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static Graphics painter;

	private Thread gameThread;
	private boolean paused;
	private boolean paused2;
	/**
	 * Volatile so the polling loops in runMainLoop see a value written from another thread.
	 */
	private volatile boolean exitRequested;
	private boolean drawingScreen;
	private boolean initDone;

	private ImageBitmap canvasTarget;
	private ImageBitmap boardImage;
	private Graphics boardBuffer;

	ImageBitmap bannerSprite;
	ImageBitmap backgroundSprite;
	ImageBitmap bmpCursor;
	ImageBitmap bmpIcons;
	ImageBitmap cancelButton;
	ImageBitmap bgImage;

	private int screenState;
	private boolean configMode;

	private int elapsedFrames;
	private long frameStartMillis;
	private int randomSeed;
	/**
	 * Two ideographic spaces (U+3000) each; setHeaderFooter replaces both.
	 */
	private String indentText = "" + (char) 0x3000 + (char) 0x3000;
	private String blankPad2 = "" + (char) 0x3000 + (char) 0x3000;

	private StringBuffer textBufferA;
	private StringBuffer textBufferB;
	private boolean[] flagsA;
	private boolean dirtyKey7;
	private boolean dirtyKey8;
	private boolean dirtyKey9;
	private boolean dirtyKey10;
	private boolean dirtyKey11;
	private boolean dirtyKey12;
	private int panelWidth;

	private boolean clampCoords;
	private boolean inputLocked;
	private boolean choiceMade;
	private boolean boardVisible;
	private long durationMillis;
	private boolean digitsEnabled;
	private int boardState;
	private int returnState;
	private int configStep;

	private int minRow;
	private int maxCol;
	private int generatedCount;
	private int cellWidth;
	private int boardHeight;

	private int[] cellRows;
	private int[] cellCols;

	private int[] cellIds;
	private String savedDisplayA;
	private String savedDisplayB;
	private int hintCount;
	private boolean hasHint;
	private boolean hasUndo;
	private boolean extendedMenu;
	private boolean hasDpad;
	private boolean pendingActive;
	private boolean arrowPending;
	private int arrowStateSaved;
	private int menuCount;
	private int[] menuActions;
	private int inputCooldown;
	private boolean flashOn;
	private int minX;
	private int[] labelXs;
	private int[] labelYs;
	private int[] labelWidths;
	private int[] labelHeights;
	private final String[] labelOnText;
	private final String[] labelOffText;
	private int[] colBonus;
	final int[] cellCounts;
	private boolean[] buttonEnabled3;
	final int[][] buttonPositions;
	private long lastAdTime;
	private boolean adShown;

	private String[] menuItems;
	private int[][] board;
	private int[][] pathCells;
	private int[][] boardTypes;
	private StringBuffer[] cellLabels;
	private String[] dialogLabel;
	public int flagBits;
	public int lives;
	private Shisen game = null;
	private boolean pausedAtTouch;
	private boolean validTouch;

	private void setCellFlag(int index, boolean enabled) {
		int slot = findSlot(index);

		if (slot >= 0) {
			buttonEnabled3[slot] = enabled;
		}
	}

	private void setTimeout(long timeoutMs) {
		// Negative timeouts are taken by magnitude, so -500 and 500 both give 500.
		this.durationMillis = (timeoutMs < 0 ? (timeoutMs * -1) : timeoutMs);
		this.elapsedFrames = 0;
	}

	private void drawLineBelow(String message) {
		// Adds 24 pixels to the text width, so 100-pixel text gives a 124-pixel box.
		int width = textWidth(message) + 24;
		drawMessageBox(message, width);
	}

	private void drawTextCentered(String text, int y) {
		boolean extraSpacing = true;
		drawCenteredLine(text, y, extraSpacing);
	}

	private void drawTextBox(String title, int x, int y) {
		boolean outlined = true;
		drawButton(title, x, y, outlined);
	}

	// Draws the text so that it ends at the given right edge.
	private void drawTextRightEdge(String s, int screenWidth, int y, int color) {
		// For example, 40-pixel text with edge 212 starts at x 172.
		int textX = screenWidth - boardBuffer.stringWidth(s);
		drawTextLine2(s, textX, y, color);
	}

	private void drawButtonText(String text, int fontSize, int lineSpacing, int lineHeight, int color) {
		drawTextLine(text, fontSize, lineSpacing, color);
		boardBuffer.setColor(lineHeight);
		drawMultilineText(text, fontSize, lineSpacing);
	}

	private void drawButton(String text, int x, int y, boolean enabled) {
		if (enabled)
			drawShadowText(text, x, y,
					Color.rgb((int) 255, (int) 255, (int) 255),
					Color.rgb((int) 0, (int) 0, (int) 0));
		else
			drawShadowText(text, x, y,
					Color.rgb((int) 170, (int) 170, (int) 170),
					Color.rgb((int) 0, (int) 0, (int) 0));
	}

	private void drawCenteredLine(String text, int y, boolean extraSpacing) {
		// Centres on a 240-pixel-wide area: 100-pixel text starts at x 70. The flag picks white
		// (true) or grey (false) text.
		drawButton(text,
				(240 - textWidth(text)) / 2, y, extraSpacing);
	}

	private void setHeaderFooter(String header, String footer) {
		this.indentText = header;
		this.blankPad2 = footer;
		setTextField(1, indentText);
		setTextField(2, blankPad2);
		syncSound();
	}

	private void drawDialogBox(String left, String right,
			int x, int y, int width, int height, int fontSize, boolean enabled) {
		// Restored at the end so the caller's font size survives.
		int backupSize = painter.getFontSize();
		painter.setFontSize(fontSize);
		int w1 = measureMaxWidth(left);

		drawFrame(x, y, width, height, enabled);

		// Without a right string the left one is centred; otherwise both sit 8 pixels inside the
		// frame edges.
		if (right == null) {
			if (enabled) {
				drawTextLine2(left, x + (width - w1) / 2, y + (height - fontSize)
						/ 2, Color.rgb((int) 0, (int) 0, (int) 0));
			} else {
				drawShadowedText(left, x + (width - w1) / 2, y + (height
						- fontSize) / 2, Color.rgb((int) 255,
						(int) 255, (int) 255), Color.rgb((int) 0,
						(int) 0, (int) 0));
			}
		} else {
			int w2 = measureMaxWidth(right);

			if (enabled) {
				drawTextLine2(left, x + 8, y + (height - fontSize) / 2, Color.rgb(
						(int) 0, (int) 0, (int) 0));
				drawTextLine2(right, x + width - w2 - 8, y
						+ (height - fontSize) / 2, Color.rgb((int) 0,
						(int) 0, (int) 0));
			} else {
				drawShadowedText(left, x + 8, y + (height - fontSize) / 2,
						Color.rgb((int) 255, (int) 255, (int) 255), Color
								.rgb((int) 0, (int) 0, (int) 0));
				drawShadowedText(right, x + width - w2 - 8, y
						+ (height - fontSize) / 2, Color.rgb((int) 255,
						(int) 255, (int) 255), Color.rgb((int) 0,
						(int) 0, (int) 0));
			}
		}

		painter.setFontSize(backupSize);
	}

	private void drawMenuItemRow(String label, String value, String hint, int index) {
		int rowHeight = (18 + ifTouchMode(10));
		// With an 18-pixel row height, index 2 sits at y = 36 + 18 * 2 = 72.
		int y = (0 + 36 + (rowHeight) * (index - 0));

		drawTextLine2(label, 40, y, Color.rgb((int) 255, (int) 255, (int) 255));
		drawTextRightEdge(value, 212, y, Color.rgb((int) 255, (int) 255, (int) 255));
		if (index == 0) {
			setHighlight();
		}
		addLabelWithHint(36, y, 180, (16 + ifTouchMode(10)), index, label, value);

		// Only the row matching boardState gets the arrow and its hint text.
		if (boardState == index) {
			drawArrowGlyph(24, y + 6 + ifTouchMode(5), Color.rgb((int) 255, (int) 255,
					(int) 0), 1);
			drawCenteredMessage(hint, 150, Color.rgb((int) 255,
					(int) 255, (int) 255), 200);
		}
	}

	private void setOptionLabels4(String line7, String line8, String line9,
			String line10) {
		// Key labels stay untouched while the previous/next pair is shown on hint or undo layouts.
		if (pendingActive && (hasHint || hasUndo) || screenState == -4)
			return;

		// With flag bit 2 set and no hint, labels change only on the listed screen states.
		if (!hasHint && clampCoords && (flagBits & 2) != 0) {
			switch (screenState) {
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
		// Unlike setOptionLabels4, the flag-bit-2 case here returns on every screen state.
		if (pendingActive && (hasHint || hasUndo)
				|| (!hasHint && clampCoords && (flagBits & 2) != 0)
				|| screenState == -4)
			return;

		// Without the extended menu, keys 11 and 12 are not updated.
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
		drawCenteredText(text + "\n", 0, textWidth(text) + 16, extraSpacing);
	}

	private void switchDisplay(boolean enabled, String reason) {

		// digitsEnabled is recorded only after drawing, so a call skipped while paused2 is set is
		// redone later.
		if (digitsEnabled == enabled)
			return;

		if (paused2)
			return;

		inputLocked = flagsA[0];

		for (int i = 21; i <= 30; i++) {
			setCellFlag(i, enabled);
		}

		// If a frame is open, draw into it. If drawing is suspended, only the game thread draws,
		// resuming drawing just for the message. Otherwise open and close a frame here.
		synchronized (Locks.lock) {
			if (painter.isDrawing()) {
				drawMessage(enabled, reason);
			} else if (painter.isSuspended()) {
				if (Thread.currentThread().getId() == gameThread.getId()) {
					if (!painter.isActive()) {
						painter.resumeDrawing();
					}

					drawMessage(enabled, reason);

					if (!painter.isActive()) {
						painter.suspendDrawing();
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
		// bitmap needs 11 entries; bit col of entry row-1 fills board[row][col + 1], so board must
		// be at least 12 by 18.
		int tileNo = 0;
		for (int row = 1; row <= 11; row++) {
			for (int col = 0; col < 17; col++) {
				if ((bitmap[row - 1] & 1 << col) != 0) {
					tileNo++;
					board[row][col + 1] = pickTileLimited();
				}
			}
		}
	}

	private void drawRowNumbers(int[] t, int x, int y, int count) {
		for (int i = 0; i < count; i++) {
			// Index 0 is skipped; t[1] through t[count] are drawn.
			drawTile(t[i + 1], cellWidth * i + x, y);
		}
	}

	private void drawList(String[] req, int y) {
		drawListAtRow(req, y, (boolean[]) null);
	}

	private void drawListAtColumn(String[] lines, int columnStart, int y) {
		drawListCentered(lines, columnStart, y, (boolean[]) null);
	}

	private void drawListPanel(String[] lines, int x, int y,
			int panelHeightBase, int panelWidth, boolean[] highlight) {
		int panelWidth2 = panelWidth;
		int padding = 11;
		// Height is 11 plus one button per line. panelHeightBase is passed on as the index of the
		// highlighted row.
		int panelHeight = (padding + lines.length * getButtonSize());
		drawPanel(x, y, panelWidth2, panelHeight);

		drawListSelectable(lines, x, y, panelHeightBase, highlight);
	}

	private void drawListSelectable(String[] t, int x, int y, int selected,
			boolean[] optional) {
		drawListItems(t, x, y, selected, optional, 0);
	}

	private void drawListItems(String[] labels, int boxX, int boxTop,
			int highlightIndex, boolean[] selectable, int failedIndex) {
		int count = labels.length;
		int topOffset = 7;

		// Screen state 1 reads selectable[0] to selectable[4], so there it must hold at least five
		// entries.
		switch (screenState) {
		case 0:
			setLayout(boxX + 20, boxTop + topOffset,
					maxTextWidth(labels), getButtonSize(), count, true,
					paused, true);
			break;
		case 1:
			setLayoutFull(boxX
					+ 20, boxTop + topOffset, maxTextWidth(labels), getButtonSize(),
					count, selectable[0], selectable[1], selectable[2],
					selectable[3], selectable[4]);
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

			if (hasHint || hasUndo) {
				drawFilledRect(boxX + 6, boxTop + 6, panelWidth - 12, 26,
						Color.rgb((int) 51, (int) 51, (int) 51));
			}

			if (selectable == null || selectable[i]) {
				drawButton(labels[i], boxX
						+ 36 - 12, curY + titleOffset, true);
			} else {
				drawButton(labels[i], boxX
						+ 36 - 12, curY + titleOffset, false);
			}

			if (i == highlightIndex) {
				// failedIndex shifts the icon to the right.
				drawIcon(boxX + 10 + failedIndex, curY + titleOffset);
			}

			// The pending row is drawn again as black text on yellow.
			if (getPendingIndex() == i) {
				if (hasHint || hasUndo) {
					drawFilledRect(boxX + 6, boxTop + 6, panelWidth - 12, 26,
							Color.rgb((int) 255, (int) 255, (int) 0));
				} else {
					drawFilledRect(boxX + 36 - 12 - 2, curY
							+ titleOffset - 1, maxTextWidth(labels) + 4,
							boardBuffer.getFontSize() + 2,
							Color.rgb((int) 255, (int) 255, (int) 0));
				}

				drawTextLine2(labels[i], boxX
						+ 36 - 12, titleOffset + boxTop + topOffset,
						Color.rgb((int) 0, (int) 0, (int) 0));
			}
			boxTop += getButtonSize();
		}

		adShown = false;
	}

	private void drawListCentered(String[] lines, int offsetY, int x,
			boolean[] highlight) {
		int maxWidth = 0;

		for (int i = 0; i < lines.length; i++) {
			if (maxWidth <= boardBuffer.stringWidth(lines[i]))
				maxWidth = boardBuffer.stringWidth(lines[i]);
		}

		// The widest line plus 36 gives the width, and the panel is centred: a 100-pixel line
		// gives width 136 at x (240 - 136) / 2 = 52. The x argument becomes the highlighted index.
		int panelWidth = maxWidth + 16 + 20;
		int panelHeight = (240 - panelWidth) / 2;
		drawListPanel(lines, panelHeight, offsetY, x, panelWidth, highlight);
	}

	private void drawListAtRow(String[] lines, int x, boolean[] unused) {
		int count = lines.length;
		// Height is 11 plus one button per line; with three 20-pixel buttons that is 71, so the
		// top goes to (240 - 71) / 2 = 84.
		int panelWidth = 7 + getButtonSize() * count + 4 + 0;
		drawListCentered(lines, (240 - panelWidth) / 2, x, unused);
	}

	private boolean handleTouchDown(int num, float x0, float y0, int type) {
		return false;
	}

	// Succeeds when all cells strictly between the two points of one row or
	// column are empty; the segment is then stored at index idx.
	private boolean tryStraightPath(int i, int j, int k, int l, int idx) {
		boolean handled = false;

		if (i == k) {
			if (j > l) {
				for (int n = l + 1; n <= j - 1; n++) {
					if (board[n][i] != 0x100000)
						return handled;
				}

				pathCells[idx][0] = i;
				pathCells[idx][1] = i;
				boardTypes[idx][0] = j;
				boardTypes[idx][1] = l;
				return true;
			}

			for (int n = l - 1; n >= j + 1; n--) {
				if (board[n][i] != 0x100000)
					return handled;
			}

			pathCells[idx][0] = i;
			pathCells[idx][1] = i;
			boardTypes[idx][0] = j;
			boardTypes[idx][1] = l;
			return true;
		}

		if (j == l) {
			if (i > k) {
				for (int n = k + 1; n <= i - 1; n++) {
					if (board[j][n] != 0x100000)
						return handled;
				}
				pathCells[idx][0] = i;
				pathCells[idx][1] = k;
				boardTypes[idx][0] = j;
				boardTypes[idx][1] = j;
				return true;
			}

			for (int n = k - 1; n >= i + 1; n--) {
				if (board[j][n] != 0x100000)
					return handled;
			}
			pathCells[idx][0] = i;
			pathCells[idx][1] = k;
			boardTypes[idx][0] = j;
			boardTypes[idx][1] = j;
			handled = true;
		}

		return handled;
	}

	private boolean handleTouchPoints(int action, int current, int count, float[] xs, float[] ys) {
		int handled = 0;

		synchronized (Locks.lock) {
			// Returns false while drawing is suspended; otherwise true, even for actions it
			// ignores.
			if (painter.isSuspended()) {
				return handled != 0;
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.onTouchDown((int) xs[current], (int) ys[current], current);
				break;
			case MotionEvent.ACTION_UP:
				this.onTouchUp((int) xs[current], (int) ys[current], current);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move reports every pointer, each with its array index as its id.
				for (int i = 0; i < count; i++) {
					this.onTouchMove((int) xs[i], (int) ys[i], i);
				}
				break;
			default:
				break;
			}

			handled = 1;
			return handled != 0;
		}
	}

	private boolean postScore(int level, int score, String playerName,
			int rankingType) {
		// The name is cut to 20 characters before encoding.
		if (playerName.length() > 20) {
			playerName = playerName.substring(0, 20);
		}

		String request = "http://scores.example/shisen/rankingreg.php?app=Shisen_"
				+ (rankingType + 1) + "&score=" + this.generateCode(level)
				+ "&id=" + this.colBonus[rankingType] + "&comment="
				+ this.urlEncode(playerName);
		request += "&ver=1";

		String response = fetchText(request);
		// splitString pads the result, so result[0] exists even for an empty response.
		String[] result = this.splitString('|', response);
		return result[0].equals("OK");
	}

	private byte[] readAllBytes(InputStream instream) throws IOException {
		int cur = 0;
		// Once the buffer is full, the requested length is 0 and read returns 0, which ends the
		// loop, so at most 20480 bytes are returned.
		byte[] resultBuffer = new byte[20480];

		while (true) {
			byte[] storeBuffer = resultBuffer;
			int totalAmount = cur;
			int amount = resultBuffer.length - cur;
			int read = instream.read(storeBuffer, totalAmount, amount);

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

		// The first pass counts fields and the second fills them. For example, "OK|5" becomes
		// "OK", "5" and 22 empty strings.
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

	private String getYesNoLabel() {
		// These labels read flagBits bits 1, 2, 4 and 0x400, and whether lives is 0.
		return (flagBits & 1) != 0 ? ("有り") : ("無し");
	}

	private String getTerminalLabel() {
		return lives == 0 ? ("端末設定") : ("しない");
	}

	private String getDisplayLabel() {
		return (flagBits & 0x400) != 0 ? ("表示無し") : ("有り");
	}

	private String getDoLabel() {
		return (flagBits & 2) != 0 ? ("しない") : ("する");
	}

	private String getPanelSideLabel() {
		return (flagBits & 4) != 0 ? ("下側") : ("上側");
	}

	/**
	 * At most four actions are stored, because 1 and 2 exclude each other through hasDpad. The
	 * list always ends with 3, 4, 5.
	 */
	private void buildMenuItems() {
		this.menuCount = 0;
		if (!this.clampCoords)
			this.menuActions[this.menuCount++] = 0;
		if (this.clampCoords) {
			if (!this.hasDpad && !hasHint && !hasUndo)
				this.menuActions[this.menuCount++] = 1;
			if (this.hasDpad)
				this.menuActions[this.menuCount++] = 2;
		}

		this.menuActions[this.menuCount++] = 3;
		this.menuActions[this.menuCount++] = 4;
		this.menuActions[this.menuCount++] = 5;
	}

	private void drawMainMenu() {
		if (boardVisible) {
			int bx = 10;
			// Each item takes 26 pixels plus a 44-pixel margin: four items give 148, placed at y
			// (240 - 148) / 2 = 46.
			int boxH = 26 * this.menuCount + 44;
			int by = (240 - boxH) / 2 + 0;
			painter.beginFrame();
			drawGradient(bx, by, 220, boxH);
			int y = by + 14;
			clearHighlight();
			for (int i = 0; i < menuCount; i++) {
				drawMenuButton(i, y);
				y += 26;
			}
			y += 8;

			drawCenteredTextAt2("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
					y, Color.rgb((int) 255, (int) 255, (int) 255), Color.rgb((int) 0, (int) 0, (int) 0));
			painter.endFrame();
		} else {
			int bx = 10;
			int by = 80;
			int boxW = 220;
			int boxH = 80;
			painter.beginFrame();
			drawGradient(bx, by, boxW, boxH);
			drawCenteredTextAt2("本当にアプリを終了しますか？", by + 10, Color
					.rgb((int) 255, (int) 255, (int) 255), Color.rgb((int) 0,
					(int) 0, (int) 0));
			clearHighlight();
			addDialog(bx + 30, boxH / 2 + by, 70, 26, 0);
			addDialog(boxW - 90, boxH / 2 + by, 70, 26, 1);
			painter.endFrame();
		}
	}

	private boolean runMainLoop() {
		boolean result = false;
		// Blocks while polling input. Returns true only when quitting is confirmed in the exit
		// dialog.
		if (Shisen.pauseOnMenu) {
			this.game.setPaused(true);
		}
		drawingScreen = true;
		choiceMade = true;
		this.exitRequested = false;

		// Keep the current screen and key labels so they can be restored.
		savedDisplayA = new String(textBufferA);
		savedDisplayB = new String(textBufferB);
		// Snapshot of the screen, copied back afterwards unless the config screen is entered.
		boardImage = ImageBitmap.create(getWidth(), getHeight());
		new Graphics(boardImage).drawImage(canvasTarget, 0, 0);

		if (boardVisible) {
			setTextField(1, "OK");
			setTextField(2, "");
		} else {
			setTextField(1, "");
			setTextField(2, "");
		}
		syncSound();
		updateCellLabels();

		painter.setFontSize(12);

		drawMainMenu();
		// Wait until every key is released.
		while (getElapsedSeconds() != 0) {
			pause(15L);
		}

		if (boardVisible) {
			// Bit 64 closes the menu and bit 0x80000 toggles lives. The loop also ends when
			// exitRequested is set.
			while (!exitRequested && (getElapsedSeconds() & 64) == 0) {
				if ((getElapsedSeconds() & 0x80000) != 0) {
					lives ^= 1;
					dialogLabel[2] = getTerminalLabel();
					drawMainMenu();
					while (getElapsedSeconds() != 0) {
						pause(15L);
					}
				}
			}

			while ((getElapsedSeconds() & 64) != 0) {
				pause(15L);
			}
		} else {
			// Bits 16 and 32 toggle the choice and bit 2 confirms it. choiceMade starts as true.
			while ((getElapsedSeconds() & 2) == 0) {
				if ((getElapsedSeconds() & 16) != 0
						|| (getElapsedSeconds() & 32) != 0) {
					choiceMade = !choiceMade;

					drawMainMenu();
					while (getElapsedSeconds() != 0) {
						pause(15L);
					}
				}
			}
		}

		resetSelection();
		clearSelections();
		this.inputCooldown = 3;

		// Key labels are restored only when returning to the game, because the config screen sets
		// its own.
		if (!this.exitRequested) {
			new Graphics(canvasTarget).drawImage(boardImage, 0, 0);
			painter.flush(3);

			setTextField(1, savedDisplayA);
			setTextField(2, savedDisplayB);
			syncSound();
		}
		drawingScreen = false;
		saveConfig();

		if (boardVisible) {
			this.game.setPaused(false);
			saveConfig();
			if (exitRequested) {
				enterConfigScreen();
			}
		} else {
			// The game stays paused once quitting is confirmed.
			if (!choiceMade) {
				this.game.setPaused(false);
			}
			saveConfig();
			result = choiceMade;
		}
		return result;
	}

	private void updateCellLabels() {
		for (int i = -1; i < 31; i++) {
			// Only keys 16 to 20 are handled.
			if (!(16 <= i && i <= 20))
				continue;

			int j = findSlot(i);

			if (j < 0)
				continue;

			switch (screenState) {
			case -10399:
			case 0:
				// While the overlay is shown, states 0 and -10399 fall through and disable the
				// keys as well. Otherwise a key is enabled only while a text field is non-empty.
				if (!drawingScreen) {
					if (!buttonEnabled3[j] && (!textBufferA.toString().equals("")
							|| !textBufferB.toString().equals(""))) {
						buttonEnabled3[j] = true;
						synchronized (Locks.lock) {
							painter.beginDraw();
							redrawKey(i, false);
							painter.endDraw();
						}

					}
					break;
				}
			default:
				if (buttonEnabled3[j]) {
					buttonEnabled3[j] = false;
					synchronized (Locks.lock) {
						painter.beginDraw();
						redrawKey(i, false);
						painter.endDraw();
					}
				}
			}
		}
	}

	private void checkPendingPair() {
		if (!(hasHint || hasUndo))
			return;

		int slot7 = findSlot(7);
		int slot8 = findSlot(8);
		int slot9 = findSlot(9);
		int slot10 = findSlot(10);

		if (arrowStateSaved == screenState && arrowPending) {
			if (slot7 >= 0 && !buttonEnabled3[slot7] && slot8 >= 0
					&& !buttonEnabled3[slot8] && slot9 >= 0 && !buttonEnabled3[slot9]
					&& slot10 >= 0 && !buttonEnabled3[slot10]) {
				// Called before pendingActive is set, because setOptionLabels4 ignores calls while
				// it is set on hint or undo layouts.
				setOptionLabels4("", "", "前へ", "次へ");
				pendingActive = true;
			}
		} else if (pendingActive) {
			if (slot7 >= 0 && !buttonEnabled3[slot7] && slot8 >= 0
					&& !buttonEnabled3[slot8] && slot9 >= 0 && buttonEnabled3[slot9]
							&& cellLabels[slot9].toString().equals("前へ")
					&& slot10 >= 0 && buttonEnabled3[slot10]
							&& cellLabels[slot10].toString().equals("次へ")) {
				// Cleared before the call for the same reason, so the blank labels actually get
				// written.
				pendingActive = false;
				setOptionLabels4("", "", "", "");
			}

			arrowStateSaved = -1;
			arrowPending = false;
			pendingActive = false;
		}
	}

	private void enterConfigScreen() {
		game.setPaused(false);
		this.configStep = 0;
		// Screen state to return to when leaving calibration.
		this.returnState = screenState;
		this.initDone = false;
		screenState = -10340;
		this.configMode = true;
	}

	private void drawConfigScreen() {
		boardBuffer.setFontSize(12);
		// configStep counts the taps made; 9 means every target is done.
		if (configStep >= 9) {
			setTextField(1, "設定");
			setTextField(2, "戻る");
		} else {
			setTextField(1, configStep == 0 ? "初期化" : "");
			setTextField(2, "戻る");
		}

		syncSound();

		drawFilledRect(0, 0, 240, 240, Color.rgb((int) 64, (int) 64, (int) 64));
		drawCenteredText2("9つの□の中心を左上から順にタップ。", 12, Color.rgb((int) 255,
				(int) 255, (int) 255));

		if (initDone) {
			drawFilledRect(40, 152, 160, 28, Color.rgb((int) 0, (int) 0, (int) 0));
			drawCenteredText2("初期化しました。", 160,
					Color.rgb((int) 255, (int) 255, (int) 255));
		} else if (configStep >= 9) {
			drawFilledRect(10, 144, 220, 44, Color.rgb((int) 0, (int) 0, (int) 0));
			drawCenteredText2("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。",
					152, Color.rgb((int) 255, (int) 255, (int) 255));
		}

		// buttonPositions needs nine entries. Tapped targets turn yellow and the rest stay white.
		for (int i = 0; i < 9; i++) {
			int x = buttonPositions[i][0];
			int y = buttonPositions[i][1];

			if (i >= configStep) {
				drawFilledBox(x - 5, y - 5, 10, 10, Color.rgb((int) 255,
						(int) 255, (int) 255));
			} else {
				drawFilledRect(x - 5, y - 5, 10, 10, Color.rgb((int) 255,
						(int) 255, (int) 0));
			}
			drawMultilineTextColor(String.valueOf(i + 1), x - 3, y + 8, Color
					.rgb((int) 255, (int) 255, (int) 255));
		}
	}

}
