/*
 * Plays one tone resource per instance: the constructor reads a length-prefixed byte block from
 * the resource named "/s" plus the id (id 3 gives "/s3") and wraps it as a Nokia tone Sound. A
 * state field, changed by play, pause, resume and the Sound listener, decides whether playback may
 * start. All instances share the static volume, which is capped at 255 and used as gain.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

/**
 * state: 0 means the constructor failed and play does nothing, STATE_LOADED means ready,
 * STATE_PLAYING means playing.
 */
public class SoundPlayer implements SoundListener {
  public static int DEFAULT_VOLUME = 127;

  public static byte STATE_LOADED = 1;
  public static byte STATE_PLAYING = 2;
  public static byte STATE_PAUSED = 3;
  public static byte STATE_STOPPED = 4;
  private Sound sound;
  public static int volume = 128;
  private int soundId;
  private int state = 0;

  public SoundPlayer(int soundId) {
    this.soundId = soundId;
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(getClass().getResourceAsStream("/s" + soundId));
      // The stream begins with a 4-byte big-endian length, followed by exactly that many data
      // bytes.
      byte[] soundData = new byte[dis.readInt()];
      dis.readFully(soundData);
      this.sound = new Sound(soundData, Sound.FORMAT_TONE);
      this.sound.setSoundListener(this);
      // Reached only when loading succeeded; otherwise state stays 0 and sound stays null.
      this.state = STATE_LOADED;
    } catch (Exception ignored) {
    }
    try {
      dis.close();
    } catch (Exception ignored) {
    }
  }

  private boolean stopSound() {
    if (this.sound == null) {
      return false;
    }
    try {
      this.sound.stop();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean playSound() {
    if (this.sound == null) {
      return false;
    }
    if (volume > 255) {
      volume = 255;
    }
    if (volume < 0) {
      volume = 0;
    }
    
    this.sound.setGain(volume);
    try {
      this.sound.play(1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void play() {
    if (this.sound == null) {
      return;
    }

    if (volume > 255) {
      volume = 255;
    }
    // Volume at or below 0 skips playback without clamping the shared value upward.
    if (volume <= 0) {
      return;
    }

    // Stops a sound still playing from this player and returns state to STATE_LOADED, so it starts
    // again from the beginning.
    pause();
    if (this.state != STATE_LOADED) {
      return;
    }
    this.sound.setGain(volume);

    try {
      this.sound.play(0);
      this.state = STATE_PLAYING;
    } catch (Exception ignored) {
    }
  }
  
  public void soundStateChanged(Sound source, int event) {
    // A sound that finishes on its own returns the player to STATE_LOADED, letting later play or
    // resume calls start it.
    if (event == Sound.SOUND_STOPPED) {
      markReady();
    }
  }

  public void resume() {
    // At volume 0, restart leaves a playing sound running.
    if (volume == 0) {
      return;
    }
    if (this.state == STATE_LOADED) {
      if (playSound()) {
        this.state = STATE_PLAYING;
      }
    }
  }

  public void restart() {
    if (volume == 0) {
      return;
    }
    pause();
    resume();
  }

  public void pause() {
    if (this.state == STATE_PLAYING) {
      // State changes only when stop succeeded, so a failed stop leaves STATE_PLAYING.
      if (stopSound()) {
        markReady();
      }
    }
  }

  private void markReady() {
    this.state = STATE_LOADED;
  }
}
