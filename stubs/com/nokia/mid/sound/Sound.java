// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound.Sound), which no registry serves:
// the emulator has no tone player, so the stand-in plays nothing; it keeps the sound's state and
// tells its listener when the sound stops.
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private int state = SOUND_STOPPED;
  private SoundListener listener;

  public Sound(byte[] data, int type) {
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public void setGain(int gain) {
    // Nothing plays, so there is no volume to set.
  }

  public int getState() {
    return state;
  }

  public void play(int loop) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
    if (listener != null)
      listener.soundStateChanged(this, SOUND_STOPPED);
  }
}
