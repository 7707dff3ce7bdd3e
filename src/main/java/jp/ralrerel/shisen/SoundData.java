package jp.ralrerel.shisen;

// 名前で指定した音楽リソース (raw リソース)
class SoundData {
  private final String name;
  private int resId = -1;
  
  SoundData(String name) {
    this.name = name;
  }
  
  // Resolves the name ("Main.mld" -> R.raw.main). An unknown name throws IllegalArgumentException.
  public void load() {
    int id = ImageResolver.getImageResId(name);
    if (id == -1) {
      throw new IllegalArgumentException("no sound resource: " + name);
    }
    resId = id;
  }
  
  // raw リソースID (load() の前は -1)
  int getResId() {
    return resId;
  }
}
