/*
 * Resolves image file names to resource IDs in two stages. The names checked here all begin with
 * "And". Any other name is passed on to GifResolver.getGifResId, so a single call covers both
 * tables. For example, "AndBase.png" matches here, "Title.gif" resolves through GifResolver, and
 * "foo.png" falls through both and yields -1.
 */
package jp.ralrerel.shisen;

// 画像リソースへのアクセス
class ImageResolver {
  /**
   * Like GifResolver, this uses case-sensitive exact matching and throws on a null name. Because
   * no name in this table begins the same way as one in GifResolver, the order of lookup cannot
   * change any result.
   */
  public static int getImageResId(String file) {
    int dst = -1;
    
    // ファイル名でアクセスする画像リソースの取得
    if (file.equals("AndBase.png")) {
      dst = R.drawable.andbase;
    } else if (file.equals("AndYBase1.png")) {
      dst = R.drawable.andybase1;
    } else if (file.equals("AndYBase2.png")) {
      dst = R.drawable.andybase2;
    } else if (file.equals("AndLabel2.png")) {
      dst = R.drawable.andlabel2;
    } else if (file.equals("AndLabel3.png")) {
      dst = R.drawable.andlabel3;
    } else if (file.equals("AndLabel4.png")) {
      dst = R.drawable.andlabel4;
    } else if (file.equals("AndEnter.png")) {
      dst = R.drawable.andenter;
    } else if (file.equals("AndYLabel2.png")) {
      dst = R.drawable.andylabel2;
    } else if (file.equals("AndYEnter.png")) {
      dst = R.drawable.andyenter;
    } else if (file.equals("AndYMini.png")) {
      dst = R.drawable.andymini;
    } else if (file.equals("AndMGames-i2x.png")) {
      dst = R.drawable.andmgames_i2x;
    } else if (file.equals("AndPlane-i2x.png")) {
      dst = R.drawable.andplane_i2x;
    } else if (file.equals("AndSplash-i2x.png")) {
      dst = R.drawable.andsplash_i2x;
    } else if (file.equals("AndUp-i2x.png")) {
      dst = R.drawable.andup_i2x;
    } else if (file.equals("AndDown-i2x.png")) {
      dst = R.drawable.anddown_i2x;
    } else if (file.equals("AndLeft-i2x.png")) {
      dst = R.drawable.andleft_i2x;
    } else if (file.equals("AndRight-i2x.png")) {
      dst = R.drawable.andright_i2x;
    } else if (file.equals("AndYUp-i2x.png")) {
      dst = R.drawable.andyup_i2x;
    } else if (file.equals("AndYDown-i2x.png")) {
      dst = R.drawable.andydown_i2x;
    } else if (file.equals("AndYLeft-i2x.png")) {
      dst = R.drawable.andyleft_i2x;
    } else if (file.equals("AndYRight-i2x.png")) {
      dst = R.drawable.andyright_i2x;
    } else {
      // This fallback supplies every result not listed above, including the -1 for unknown names.
      dst = GifResolver.getGifResId(file);
    }
    
    return dst;
  }
}
