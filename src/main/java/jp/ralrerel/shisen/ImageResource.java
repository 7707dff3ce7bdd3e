package jp.ralrerel.shisen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

// 名前で指定した画像リソース: load() で読み込み、getImage() で取り出す
class ImageResource {
  private final String name;
  private Sprite image;
  
  ImageResource(String name) {
    this.name = name;
  }
  
  /**
   * Decodes the image from GameView.appContext's resources at its own pixel size. A name listed
   * only with "-i2x" ("AndUp.png") loads that file ("AndUp-i2x.png"), which holds the art at the
   * size it is drawn. An unknown name throws IllegalArgumentException.
   */
  public void load() {
    int resId = ImageResolver.getImageResId(name);
    if (resId == -1) {
      resId = ImageResolver.getImageResId(ResourceLoader.i2xName(name));
    }
    if (resId == -1) {
      throw new IllegalArgumentException("no image resource: " + name);
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    Bitmap bitmap = BitmapFactory.decodeResource(GameView.appContext.getResources(), resId, options);
    if (bitmap == null) {
      throw new IllegalStateException("cannot decode image: " + name);
    }
    image = new Sprite(bitmap);
  }
  
  // load() の前は null
  public Sprite getImage() {
    return image;
  }
}
