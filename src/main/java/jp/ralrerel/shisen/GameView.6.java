package jp.ralrerel.shisen;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 四川省のゲーム画面
 */
class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static Painter painter;
    private int clearTimer;
    private int clearStep;
    private int playRows;
    private int playCols;
    private int settleStep;
    private int boardRows;
    private int boardCols;
    private int reloadCount;
    private int firstCol;
    private int firstRow;
    private int secondCol;
    private int secondRow;
    private int randomSeed;
    private int cellIndex;
    private int helpPage;
    private int soundId;
    private int backgroundType;
    private int totalTiles;
    private int boardHeight2;
    private boolean autoPlaying;
    private boolean selecting;
    private boolean drawSelected;
    private boolean awaitingClick;
    private int removedPairs;
    private int bgmVolume;
    private int effectVolume;
    private int stageType;
    private Painter bufferPainter;
    private int adTopHeight;
    private boolean benchmarkMode;
    private String statusMsg;
    private int helpScroll;
    private int remaining;
    private int elapsedTime;
    private boolean repaintNeeded;
    private int comboCount;
    private byte saveVersion;
    private byte saveRevision;
    private byte saveMinor;
    private byte savePatch;
    private boolean paused;
    private boolean optionFlag;
    private int backgroundIndex;
    ImageBitmap iconImage;
    private int offsetX2;
    private int offsetY2;
    private boolean clampCoords;
    private boolean menuLocked;
    ImageBitmap cancelImage;
    private int touchAreaCount;
    private int touchScreenState;
    ImageBitmap bannerImage;
    private int lastUpdateDate;
    private int latestVersion;
    ImageBitmap bgImage;
    ImageBitmap frameImage;
    public int currentTileType;
    // 盤面 (0x100000:空き 0x200000:取り去り済み)
    private int[][] board;
    private int[] tileCounts;
    private int[] cellCols;
    private int[] columnOffsets;
    private int screenState;
    private int[][] boardValues;
    private int[] levelCounts;
    private int[] colBonus;
    final String[] menuLabels;
    private boolean[] touchFlags;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] touchX;
    private int[] touchY;
    private int[] touchWidth;
    private int[] touchHeight;
    private int[] touchIds;
    private String[] keyLabels;

   private void drawAround(String str, int offset, int offsetY, int color1, int color2) {
       // Four copies in color2, shifted one pixel up, down, left and right, form the outline.
       // color1 is drawn last so it sits on top.
       this.drawTextLine2(str, offset, offsetY + 1, color2);
       this.drawTextLine2(str, offset + 1, offsetY, color2);
       this.drawTextLine2(str, offset, offsetY - 1, color2);
       this.drawTextLine2(str, offset - 1, offsetY, color2);
       this.drawTextLine2(str, offset, offsetY, color1);
     }

     private void drawLabel(String str, int y, boolean isActive) {
       this.drawCenteredTextRow(str, y);
       // The markers at x 20 and 220 are drawn only for an active label, and only after
       // clearSelection.
       if (isActive) {
         this.clearSelection();
         this.drawByFrame(20, y + 5, Color.rgb(255, 255, 0), 0, 0);
         this.drawByFrame(220, y + 5, Color.rgb(255, 255, 0), 1, 0);
       }
     }

     private void removeSelectedPair(boolean playSe) {
       // Both cells are marked 0x200000 before settleBoard runs, so settling already sees them
       // gone. The counters change only after it.
       this.awaitingClick = false;
       this.board[this.firstRow][this.firstCol] = 0x200000;
       this.board[this.secondRow][this.secondCol] = 0x200000;
       this.drawSelected = false;
       this.selecting = false;
       this.settleBoard();
       this.removedPairs++;
       this.remaining -= 2;
       // While autoPlaying, no sound, clear screen or deadlock check happens; only the board and
       // the counters change.
       if (!this.autoPlaying) {
         if (playSe) {
           this.playTakeSound();
         }
         // The clear screen is shown only when playSe is true. A removal with playSe false that
         // empties the board shows nothing here.
         if (this.remaining <= 0) {
           if (playSe) {
             this.showStageClear();
           }
         }
         else if (this.isDeadlocked()) {
           this.setHeaderFooter("", "");
           this.bufferPainter.beginDraw();
           this.drawBoard();
           this.drawLineBelow("\u624b\u8a70\u308a\u3067\u3059\u2026");
           this.bufferPainter.endDraw();
           this.reloadBoard();
         }
       }
     }

     private void drawMessage(boolean success, String text) {
       // Buttons 21 to 30 are redrawn first; with empty text that is all this method does.
       for (int i = 21; i <= 30; ++i) {
         this.drawButton(i, false);
       }
       if (!text.equals("") && !this.clampCoords) {
         int slot = this.findSlot(29);
         int x = this.buttonX[slot] + this.buttonWidth[slot] / 2;
         int y = this.buttonY[slot] + this.buttonHeight[slot] + 4;
         // On success the text is centred under slot 29's button; otherwise drawBoardImage is
         // called for that spot instead of drawing the text.
         if (success) {
           this.drawOutlinedText(text, x - painter.measureWidth(text) / 2 - this.offsetX2, y + 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
         else {
           this.drawBoardImage(0, y, this.offsetX2, 16);
         }
       }
       else if (!text.equals("") && this.clampCoords && this.findSlot(22) != -1 && this.buttonY[this.findSlot(22)] < this.adTopHeight) {
         int x = this.findSlot(26);
         int slot2 = this.findSlot(30);
         int slot3 = this.buttonX[x];
         int y2 = this.buttonY[slot2] + 7;
         if (success) {
           this.drawOutlinedText(text, slot3 + 2, y2 - this.offsetY2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
         }
         else {
           this.drawBoardImage(slot3, y2 - 2, 40, 16);
         }
       }
     }

     // 角を1つ挟んだ2本の直線で結べるか(角のマスは空きであること)
     private boolean canConnect(int x1, int y1, int x2, int y2, int maxTurns) {
       // Tries the two L-shaped routes between (x1,y1) and (x2,y2). One goes across and then down
       // through corner (x2,y1); the other goes down and then across through corner (x1,y2). The
       // board is indexed board[row][col], so the corner cells are board[y1][x2] and
       // board[y2][x1]. The second leg is checked with maxTurns + 1. A corner must be exactly
       // 0x100000; a cell holding 0x200000 does not count as free here.
       if (this.tryStraightPath(x1, y1, x2, y1, maxTurns) && this.tryStraightPath(x2, y1, x2, y2, maxTurns + 1) && this.board[y1][x2] == 0x100000) {
         return true;
       }
       // Same test with the legs swapped. The first route wins when both would work.
       if (this.tryStraightPath(x1, y1, x1, y2, maxTurns) && this.tryStraightPath(x1, y2, x2, y2, maxTurns + 1) && this.board[y2][x1] == 0x100000) {
         return true;
       }
       return false;
     }

     private void showOptions() {
       this.drawBackground();
       this.drawCenteredTextRow("\u30aa\u30d7\u30b7\u30e7\u30f3", 12);
       // Volumes pass through padLeft with width 4. The last argument is the row index, 0 to 2.
       this.drawMenuItemRow("BGM音量", padLeft(this.bgmVolume, 4), "BGMの音量の設定です。0にするとBGMは鳴りません。左右キーで設定を変更してください。", 0);
       this.drawMenuItemRow("効果音音量", padLeft(this.effectVolume, 4), "効果音の音量の設定です。0にすると効果音は鳴りません。機種によっては効果音は鳴りません。", 1);
       this.drawMenuItemRow("背景タイプ", this.getColorName(), "背景のタイプの設定です。", 2);
     }

     private void showHelp() {
       this.setHeaderFooter("", "\u623b\u308b");
       this.drawBackground();
       this.drawLabel("\u904a\u3073\u65b9 " + this.helpPage + "/6", 12, true);
       String text = "";
       // Only pages 1 to 6 have text. Any other helpPage leaves it empty, while the title still
       // shows the number over 6.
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
       this.drawCenteredText2(text, 12, 36, Color.rgb(255, 255, 255), 216);
     }

     private void loadState() {
       // Reads fields in exactly the order saveState writes them. If the file is missing or short,
       // the exception stops the read: fields already read keep the loaded values and the rest
       // keep their current values. When opening fails, input is still null, so the close in the
       // catch throws and the inner catch swallows it.
       DataInputStream input = null;
       try {
         input = SaveStorage.openInput("0", 0);
         this.saveVersion = input.readByte();
         this.saveRevision = input.readByte();
         this.saveMinor = input.readByte();
         this.savePatch = input.readByte();
         this.bgmVolume = input.readInt();
         // For each row i this reads ten boardValues, then levelCounts[i], then colBonus[i]. The
         // three are interleaved, not stored as separate blocks. The 25 rows take 25 × 12 × 4 =
         // 1200 bytes.
         for (int i = 0; i < 25; ++i) {
           for (int j = 0; j < 10; ++j) {
             this.boardValues[i][j] = input.readInt();
           }
           this.levelCounts[i] = input.readInt();
           this.colBonus[i] = input.readInt();
         }
         for (int i = 0; i < 25; ++i) {
           this.cellCols[i] = input.readInt();
         }
         this.removedPairs = input.readInt();
         for (int i = 0; i < 80; ++i) {
           this.columnOffsets[i] = input.readInt();
         }
         // optionFlag is stored three times. Only the last read counts, but all three bytes must
         // stay so the later offsets still line up.
         this.paused = input.readBoolean();
         this.optionFlag = input.readBoolean();
         this.optionFlag = input.readBoolean();
         this.optionFlag = input.readBoolean();
         this.cellIndex = input.readInt();
         this.stageType = input.readInt();
         this.randomSeed = input.readInt();
         this.backgroundIndex = input.readInt();
         this.firstCol = input.readInt();
         this.firstRow = input.readInt();
         this.remaining = input.readInt();
         this.elapsedTime = input.readInt();
         // The full 16 × 19 board array is stored, border cells included: 304 ints, or 1216 bytes.
         for (int i = 0; i < 16; ++i) {
           for (int j = 0; j < 19; ++j) {
             this.board[i][j] = input.readInt();
           }
         }
         this.effectVolume = input.readInt();
         this.totalTiles = input.readInt();
         this.boardHeight2 = input.readInt();
         this.comboCount = input.readInt();
         this.lastUpdateDate = input.readInt();
         this.latestVersion = input.readInt();
         // keyLabels are length-prefixed modified UTF-8 strings, so this tail has no fixed size
         // and has to stay last.
         for (int i = 0; i < 20; ++i) {
           this.keyLabels[i] = input.readUTF();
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
         // Save layout: four header bytes (always 2, 1, 1, 1 here), then every field in a fixed
         // order that loadState reads back the same way. Moving, adding or removing any write
         // breaks files already saved unless loadState changes in step.
         output.writeByte(2);
         output.writeByte(1);
         output.writeByte(1);
         output.writeByte(1);
         output.writeInt(this.bgmVolume);
         for (int i = 0; i < 25; ++i) {
           for (int j = 0; j < 10; ++j) {
             output.writeInt(this.boardValues[i][j]);
           }
           output.writeInt(this.levelCounts[i]);
           output.writeInt(this.colBonus[i]);
         }
         for (int i = 0; i < 25; ++i) {
           output.writeInt(this.cellCols[i]);
         }
         output.writeInt(this.removedPairs);
         for (int i = 0; i < 80; ++i) {
           output.writeInt(this.columnOffsets[i]);
         }
         output.writeBoolean(this.paused);
         output.writeBoolean(this.optionFlag);
         output.writeBoolean(this.optionFlag);
         output.writeBoolean(this.optionFlag);
         output.writeInt(this.cellIndex);
         output.writeInt(this.stageType);
         output.writeInt(this.randomSeed);
         output.writeInt(this.backgroundIndex);
         output.writeInt(this.firstCol);
         output.writeInt(this.firstRow);
         output.writeInt(this.remaining);
         output.writeInt(this.elapsedTime);
         for (int i = 0; i < 16; ++i) {
           for (int j = 0; j < 19; ++j) {
             output.writeInt(this.board[i][j]);
           }
         }
         output.writeInt(this.effectVolume);
         output.writeInt(this.totalTiles);
         output.writeInt(this.boardHeight2);
         output.writeInt(this.comboCount);
         output.writeInt(this.lastUpdateDate);
         output.writeInt(this.latestVersion);
         for (int i = 0; i < 20; ++i) {
           output.writeUTF(this.keyLabels[i]);
         }
         // Storage is closed only after the stream, on both the normal and the failure path.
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
       // and shows the board buttons; the menu buttons are hidden there only when clampCoords is
       // set and menuLocked is not. Every other state clears the labels and shows the menu
       // buttons.
       switch (this.screenState) {
         case 101:
           this.setBoardButtonsVisible(false);
           this.setMenuButtons("\u5225\u306e\n\u914d\u7f6e", "\u6700\u521d\n\u304b\u3089", "\u30d2\u30f3\u30c8",
                   "\u554f\u984c\n\u756a\u53f7", "\u56db\u5ddd\u7701\n\u30d9\u30f3\u30c1", "\u4fdd\u5b58");
           break;
         case 103:
           this.setMenuButtons("", "", "", "", "", "");
           if (this.clampCoords && !this.menuLocked) {
             this.setMenuButtonsVisible(false);
           }
           this.setBoardButtonsVisible(true);
           break;
         default:
           this.setMenuButtons("", "", "", "", "", "");
           this.setBoardButtonsVisible(false);
           this.setMenuButtonsVisible(true);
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
       // touchFlags[0] is set; otherwise the result is -1. The strict pass allows 4 px left and
       // right, none above and 2 below. The whole strict pass runs before the loose one, so a
       // strict hit on a later area beats a loose hit on an earlier one.
       if (this.screenState == this.touchScreenState && this.touchFlags[0]) {
         for (int i = 0; i < this.touchAreaCount; ++i) {
           if (this.touchX[i] - 4 <= x && x <= this.touchX[i] + this.touchWidth[i] + 4 && this.touchY[i] <= y && y <= this.touchY[i] + this.touchHeight[i] + 2) {
             return this.touchIds[i];
           }
         }
         if (loose) {
           for (int i = 0; i < this.touchAreaCount; ++i) {
             // Loose margins are 12 px left and right, 4 above and 6 below. Within either pass the
             // lowest index wins where areas overlap.
             if (this.touchX[i] - 12 <= x && x <= this.touchX[i] + this.touchWidth[i] + 12 && this.touchY[i] - 4 <= y && y <= this.touchY[i] + this.touchHeight[i] + 6) {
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
       // Splits on '\n' (10). The part after the last newline is measured too, so "ab\ncde"
       // returns the larger of width("ab") and width("cde"). Text with no newline is measured
       // once.
       int start = 0;
       int maxWidth = 0;
       while (true) {
         int newline = text.indexOf(10, start);
         if (newline == -1) {
           break;
         }
         int width = this.bufferPainter.measureWidth(text.substring(start, newline));
         if (width >= maxWidth) {
           maxWidth = width;
         }
         start = newline + 1;
       }
       int width = this.bufferPainter.measureWidth(text.substring(start));
       return width >= maxWidth ? width : maxWidth;
     }

     // 4枚組をquads組、2枚組をpairs組、空きマスにランダムに配置する
     private void placeTiles(int quads, int pairs) {
       // Each group takes one nextTileType() and fills 4 (or 2) cells with it, so every type
       // placed appears an even number of times. Rows and columns are drawn from 1..playRows and
       // 1..playCols, so row 0 and column 0 are never filled. At least 4 × quads + 2 × pairs empty
       // cells must exist in that area, otherwise the search loop never ends. Example: quads 30
       // and pairs 4 place 128 tiles.
       int placed = 0;
       while (quads > 0) {
         int tileType = this.nextTileType();
         int count = 0;
         while (count < 4) {
           int tries = 0;
           while (true) {
             int row = this.randomInt(this.playRows) + 1;
             int col = this.randomInt(this.playCols) + 1;
             if (this.board[row][col] == 0x100000) {
               // A row refused by canPlaceInRow is retried up to 20 times per tile; after that the
               // next empty cell drawn is taken regardless. Draws that land on non-empty cells do
               // not count as tries.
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
         int tileType = this.nextTileType();
         int count = 0;
         while (count < 2) {
           int tries = 0;
           while (true) {
             int row = this.randomInt(this.playRows) + 1;
             int col = this.randomInt(this.playCols) + 1;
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
       for (int i = 0; i < this.boardRows; ++i) {
         for (int j = 0; j < this.boardCols; ++j) {
           if (this.board[i][j] == 0x1000) {
             this.board[i][j] = 0x100000;
           }
         }
       }
       // remaining and totalTiles start equal; removeSelectedPair lowers remaining by 2 per pair.
       this.remaining = placed;
       this.totalTiles = placed;
     }
}
