package jp.ralrerel.shisen;

// 描画の排他用ロック
class Locks {
  // Taken around every painter frame opened outside the game loop, and around touch handling.
  static final Object lock = new Object();
}
