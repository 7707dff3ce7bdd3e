/*
 * Gives up to four touch pointers stable slots 0–3 in activePointerIds, keeping each slot across
 * events. Call handleTouchEvent first for every event. It folds the pointer-down and pointer-up
 * actions into DOWN and UP, refuses events with more than four pointers, and places a newly
 * pressed pointer in the first free slot. getPointerPositions then reads coordinates in slot order
 * and frees slots on UP, so it must follow each event for slots to be released.
 * getActivePointerIndex reports the slot of the pointer that caused the last event.
 */
package jp.ralrerel.shisen;

import android.view.MotionEvent;

// タッチトラッカークラス
class TouchTracker {
  // MotionEvent タッチイベント
  private MotionEvent event;
  // ポインタ数
  private int pointerCount;
  // ポインタインデックス
  private int actionIndex;
  // ポインタID
  private int pointerId;
  // アクションタイプ
  private int actionType;
  // 有効なポインタ
  private int activePointerIds[] = new int[4];
  
  public TouchTracker() {
    // 有効ポインターID初期化
    for (int i = 0; i < 4; i++) {
      activePointerIds[i] = -1;
    }
  }
  
  // 指定された位置の MotionEvent 内のインデックスを取得
  private int getPointerIndex(int id) {
    // インデックス検索
    for (int i = 0; i < pointerCount; i++) {
      // 直近のイベントからポインタのインデックスを取得
      int pointerId = event.getPointerId(i);
      // When slot id is empty (-1) or its pointer is absent from the event, the loop falls through
      // and returns 0, which reads the first pointer's coordinates.
      if (pointerId == activePointerIds[id]) {
        return i;
      }
    }
    
    return 0;
  }
  
  // ポインタ数を取得
  public int getPointerCount () {
    return pointerCount;
  }
  
  public int handleTouchEvent(MotionEvent event) {
    // タッチイベント退避
    this.event = event;
    
    // アクションインデックス
    actionIndex = (this.event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    
    // アクションタイプ
    actionType = this.event.getAction() & MotionEvent.ACTION_MASK;
    
    // マルチタッチングへのアクション種別の変換
    switch (actionType) {
      // Callers only ever see DOWN or UP, whether one finger or several are involved.
      case MotionEvent.ACTION_POINTER_DOWN:
        actionType = MotionEvent.ACTION_DOWN;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        actionType = MotionEvent.ACTION_UP;
        break;
    }
    
    // With more than four pointers this returns CANCEL before pointerCount, pointerId or any slot
    // changes, so those keep their earlier values.
    if (this.event.getPointerCount() > 4) {
      return MotionEvent.ACTION_CANCEL;
    }
    
    // ポインタ数
    pointerCount = this.event.getPointerCount();
    
    // 固有のポインタID
    pointerId = this.event.getPointerId(actionIndex);
    
    // 有効ポインターIDを設定
    switch (actionType) {
      case MotionEvent.ACTION_DOWN:
        // 有効なポインタIDの位置
        for (int i = 0; i < 4; i++) {
          // If all four slots are taken, the new pointer gets none, and getActivePointerIndex then
          // returns 0 for it.
          if (activePointerIds[i] == -1) {
            activePointerIds[i] = pointerId;
            break;
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        // Slots are not released here; getPointerPositions frees them after it has read the final
        // coordinates.
        break;
    }
    
    return actionType;
  }
  
  // タッチの位置
  public void getPointerPositions(float xPositions[], float yPositions[]) {
    // Both arrays need at least pointerCount entries. Entry i holds the position of the pointer in
    // slot i, not of event index i.
    int pointerIndex = 0;
    
    // 全てのポインタを処理
    for (int i = 0; i < pointerCount; i++) {
      // ポインタのインデックスを取得
      pointerIndex = getPointerIndex(i);
      
      // 位置を指定
      xPositions[i] = event.getX(pointerIndex);
      yPositions[i] = event.getY(pointerIndex);
    }
    
    // 有効ポインターID再計算
    switch (actionType) {
      case MotionEvent.ACTION_UP:
        // タッチが離されたポインターのIDを解除する
        for (int j = 0; j < 4; j++) {
          // Only the first slot holding the lifted ID is freed.
          if (activePointerIds[j] == pointerId) {
            activePointerIds[j] = -1;
            break;
          }
        }
        // When the last finger lifts, every slot is reset, which also clears any IDs that were
        // never released.
        if (pointerCount == 1) {
          // 最後のタッチ点だった場合
          for (int i = 0; i < 4; i++) {
            activePointerIds[i] = -1;
          }
        }
        break;
    }
  }
  
  // 直近のポインタのスロット番号を取得
  public int getActivePointerIndex() {
    // 有効IDを検索
    for (int i = 0; i < 4; i++) {
      if (pointerId == activePointerIds[i]) {
        return i;
      }
    }
    
    // A return of 0 cannot be told apart from a genuine match in slot 0.
    return 0;
  }
}
