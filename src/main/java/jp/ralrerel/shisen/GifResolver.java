/*
 * Maps an asset file name to its generated resource ID by exact, case-sensitive string comparison.
 * Unknown names give -1. Almost every entry is a drawable; "Main.mld" instead maps to a raw
 * resource. ImageResolver falls back to this table for names it does not list.
 */
package jp.ralrerel.shisen;

// ファイル名からリソースIDを取得
class GifResolver {
  /**
   * A null name throws NullPointerException at the first equals call. Callers must check for -1
   * before using the result as an ID.
   */
  public static int getGifResId(String file) {
    int dst = -1;
    
    // ファイル名でアクセスするリソースの取得
    if (file.equals("Base_1.gif")) {
      dst = R.drawable.base_1;
    } else if (file.equals("Base_2.gif")) {
      dst = R.drawable.base_2;
    } else if (file.equals("Base_3.gif")) {
      dst = R.drawable.base_3;
    } else if (file.equals("Base_4.gif")) {
      dst = R.drawable.base_4;
    } else if (file.equals("Etc.gif")) {
      dst = R.drawable.etc;
    } else if (file.equals("HaiAll.gif")) {
      dst = R.drawable.haiall;
    } else if (file.equals("HaiAllS.gif")) {
      dst = R.drawable.haialls;
    } else if (file.equals("HaiPut.gif")) {
      dst = R.drawable.haiput;
    } else if (file.equals("HaiPutS.gif")) {
      dst = R.drawable.haiputs;
    } else if (file.equals("Icon48.gif")) {
      dst = R.drawable.icon48;
    } else if (file.equals("Main.mld")) {
      // The only non-image entry, so its ID must be opened as a raw stream rather than decoded as
      // a drawable.
      dst = R.raw.main;
    } else if (file.equals("MenuArrow.gif")) {
      dst = R.drawable.menuarrow;
    } else if (file.equals("NewC.gif")) {
      dst = R.drawable.newc;
    } else if (file.equals("RightArrow.gif")) {
      dst = R.drawable.rightarrow;
    } else if (file.equals("Title.gif")) {
      dst = R.drawable.title;
    } else if (file.equals("Etc-i2x.gif")) {
      dst = R.drawable.etc_i2x;
    } else if (file.equals("HaiAll-i2x.gif")) {
      dst = R.drawable.haiall_i2x;
    } else if (file.equals("HaiAllS-i2x.gif")) {
      dst = R.drawable.haialls_i2x;
    } else if (file.equals("HaiPut-i2x.gif")) {
      dst = R.drawable.haiput_i2x;
    } else if (file.equals("HaiPutS-i2x.gif")) {
      dst = R.drawable.haiputs_i2x;
    } else if (file.equals("Title-i2x.png")) {
      // The single .png name in this otherwise .gif table.
      dst = R.drawable.title_i2x;
    } else {
      dst = -1;   // 不正ファイル
    }
    
    return dst;
  }
}
