package jp.ralrerel.shisen;

import android.media.MediaPlayer;
import android.util.Log;

// BGM プレイヤー (MediaPlayer で raw リソースを再生)
class MelodyPlayer {
  // 再生チャンネル番号 (ログ用)
  private final int channel;
  private MediaPlayer player;
  private boolean loop;
  // 音量 0..100
  private int volume = 100;
  
  private MelodyPlayer(int channel) {
    this.channel = channel;
  }
  
  public static MelodyPlayer create(int channel) {
    return new MelodyPlayer(channel);
  }
  
  /**
   * Prepares the music of data (a loaded SoundData). When the platform cannot play it,
   * MediaPlayer.create gives null; that is logged and the player stays silent.
   */
  public void setData(SoundData data) {
    if (player != null) {
      player.release();
      player = null;
    }
    MediaPlayer created = MediaPlayer.create(GameView.appContext, data.getResId());
    if (created == null) {
      Log.w("MyTrace", "melody " + channel + ": cannot play resource " + data.getResId());
      return;
    }
    player = created;
    player.setLooping(loop);
    player.setVolume(volume / 100f, volume / 100f);
  }
  
  public void setLoop(boolean loop) {
    this.loop = loop;
    if (player != null) {
      player.setLooping(loop);
    }
  }
  
  // 音量 0..100 (0 で停止)
  public void setVolume(int volume) {
    this.volume = Math.max(0, Math.min(100, volume));
    if (player != null) {
      player.setVolume(this.volume / 100f, this.volume / 100f);
    }
    if (this.volume == 0) {
      stop();
    }
  }
  
  public void start() {
    if (player != null && volume > 0 && !player.isPlaying()) {
      player.start();
    }
  }
  
  // 停止して先頭へ戻す (次の start は最初から)
  public void stop() {
    if (player != null && player.isPlaying()) {
      player.pause();
      player.seekTo(0);
    }
  }
}
