// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
// serves: the emulator has no backlight or vibrator, so the stand-in only keeps what was asked.
package com.nokia.mid.ui;

public class DeviceControl {
  public static int lightLevel;
  public static long vibraEnd;

  public static void setLights(int num, int level) {
    lightLevel = level;
  }

  public static void startVibra(int freq, long duration) {
    vibraEnd = System.currentTimeMillis() + duration;
  }
}
