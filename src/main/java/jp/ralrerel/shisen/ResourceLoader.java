package jp.ralrerel.shisen;

// リソースの読み込み口 (名前は ImageResolver / GifResolver で解決する)
class ResourceLoader {
  public static ImageResource loadImage(String name) {
    return new ImageResource(name);
  }
  
  public static SoundData loadSoundData(String name) {
    return new SoundData(name);
  }
  
  // "AndUp.png" -> "AndUp-i2x.png": ImageResolver lists AndUp, AndSplash etc. only under their
  // "-i2x" file names.
  static String i2xName(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name + "-i2x" : name.substring(0, dot) + "-i2x" + name.substring(dot);
  }
}
