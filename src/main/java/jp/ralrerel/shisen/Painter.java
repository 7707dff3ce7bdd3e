package jp.ralrerel.shisen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

// 描画クラス: 裏画面 (Sprite) に論理座標で描き、フレームを閉じたときに画面へ転送する
class Painter {
  // 裏画面
  private final Sprite target;
  private final Canvas canvas;
  // 図形・画像用 (アンチエイリアスなし) と文字用
  private final Paint paint = new Paint();
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  // 転送先 (画面用の Painter のみ)
  private SurfaceHolder holder;
  private int fontSize;
  // beginDraw の入れ子数
  private int frameDepth;
  // lockCanvas の入れ子数: ゲームスレッドが画面全体を描き直している間、転送を止める
  private int lockCount;
  // 次の転送で画面へ送る回数 (画面側のバッファ数)
  private int refreshCount;
  
  /**
   * Draws into target. Without attach, coordinates are the target's own pixels (1:1), as used for
   * screen snapshots.
   */
  public Painter(Sprite target) {
    this.target = target;
    this.canvas = new Canvas(target.bitmap);
    paint.setFilterBitmap(false);
    setFontSize(12);
  }
  
  /**
   * Makes this the screen painter: logical (x, y) lands on buffer pixel
   * (originX + x * scale, originY + y * scale), and closed frames are posted to holder.
   */
  public synchronized void attach(SurfaceHolder holder, float scale, float originX, float originY) {
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);
    matrix.postTranslate(originX, originY);
    canvas.setMatrix(matrix);
    this.holder = holder;
  }
  
  // 裏画面の画素 (画面に見えているもの)
  public Bitmap getBuffer() {
    return target.bitmap;
  }
  
  // ---- フレーム ----
  public synchronized void beginDraw() {
    frameDepth++;
  }
  
  // The outermost close posts the buffer unless the canvas is locked; so does a close with no
  // frame open.
  public synchronized void endDraw() {
    if (frameDepth > 0) {
      frameDepth--;
    }
    if (frameDepth == 0 && lockCount == 0) {
      post();
    }
  }
  
  public synchronized boolean isDrawing() {
    return frameDepth > 0;
  }
  
  // 画面全体の描き直しの開始: unlockCanvas まで転送しない
  public synchronized void lockCanvas() {
    lockCount++;
  }
  
  public synchronized void unlockCanvas() {
    if (lockCount > 0) {
      lockCount--;
    }
    if (lockCount == 0 && frameDepth == 0) {
      post();
    }
  }
  
  public synchronized boolean isCanvasLocked() {
    return lockCount > 0;
  }
  
  // 画面のバッファ times 枚を裏画面で描き直す (フレーム中なら閉じたときに)
  public synchronized void requestRefresh(int times) {
    refreshCount = Math.max(refreshCount, times);
    if (frameDepth == 0 && lockCount == 0) {
      post();
    }
  }
  
  // 裏画面を画面へ転送 (画面のキャンバスが得られないときは裏画面がそのまま画面)
  private void post() {
    int times = Math.max(1, refreshCount);
    refreshCount = 0;
    if (holder == null) {
      return;
    }
    for (int i = 0; i < times; i++) {
      Canvas screen = holder.lockCanvas();
      if (screen == null) {
        return;
      }
      try {
        screen.drawColor(Color.BLACK);
        screen.drawBitmap(target.bitmap, 0, 0, null);
      } finally {
        holder.unlockCanvasAndPost(screen);
      }
    }
  }
  
  // ---- 色・文字 ----
  public void setColor(int color) {
    paint.setColor(color);
    textPaint.setColor(color);
  }
  
  public void setFontSize(int size) {
    fontSize = size;
    textPaint.setTextSize(size);
  }
  
  public int getFontSize() {
    return fontSize;
  }
  
  // 行の高さ (ascent + descent)
  public int getFontHeight() {
    Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
    return metrics.descent - metrics.ascent;
  }
  
  public int getDescent() {
    return textPaint.getFontMetricsInt().descent;
  }
  
  public int stringWidth(String text) {
    return (int) Math.ceil(textPaint.measureText(text));
  }
  
  // y is the baseline.
  public void drawString(String text, int x, int y) {
    canvas.drawText(text, x, y, textPaint);
  }
  
  // ---- 図形 ----
  public void fillRect(int x, int y, int width, int height) {
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(x, y, x + width, y + height, paint);
  }
  
  // Outline through (x, y) and (x + width, y + height), both corners included.
  public void drawRect(int x, int y, int width, int height) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
  }
  
  // Both end points are drawn.
  public void drawLine(int x1, int y1, int x2, int y2) {
    if (x1 == x2 || y1 == y2) {
      fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
      return;
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    paint.setStrokeCap(Paint.Cap.SQUARE);
    canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
  }
  
  // Drawing stays inside (x, y, width, height) until unclip.
  public void clip(int x, int y, int width, int height) {
    canvas.save();
    canvas.clipRect(x, y, x + width, y + height);
  }
  
  public void unclip() {
    canvas.restore();
  }
  
  // ---- 画像 ----
  public void drawImage(Sprite image, int x, int y) {
    canvas.drawBitmap(image.bitmap, x, y, paint);
  }
  
  // Copies the width x height block at (srcX, srcY) of image to (x, y).
  public void drawRegion(Sprite image, int x, int y, int srcX, int srcY, int width, int height) {
    canvas.drawBitmap(image.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
        new Rect(x, y, x + width, y + height), paint);
  }
}
