package jp.ralrerel.shisen;

import android.graphics.Bitmap;
import android.graphics.Color;

// ゲームの画像 (android.graphics.Bitmap を包む)
class Sprite {
  // 画素 (Painter が直接描画に使う)
  final Bitmap bitmap;
  
  Sprite(Bitmap bitmap) {
    this.bitmap = bitmap;
  }
  
  // 書き込み可能な黒い画像 (new Painter(sprite) で描く)
  public static Sprite create(int width, int height) {
    // A view that is not laid out yet reports 0, which Bitmap refuses.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLACK);
    return new Sprite(bitmap);
  }
  
  public int getWidth() {
    return bitmap.getWidth();
  }
  
  public int getHeight() {
    return bitmap.getHeight();
  }
  
  // 画素を解放 (以後は描けない)
  public void dispose() {
    bitmap.recycle();
  }
}
