package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import game.Gamelet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {
  static int state(SoundPlayer player) {
    return ((Sound) Phone.get(player, "sound")).getState();
  }

  @Test
  public void theLogosLeadToTheCoverWhereAnyKeyOpensTheMenu() {
    Phone p = new Phone().frames(2);
    assertEquals(60, p.game.screen);
    // Each until fails unless its screen is reached within that many frames, so the screens come
    // in the order 60, 61, 62, 0.
    p.until(61, 30).until(62, 20).until(0, 30);
    // The prompt blinks: drawn over the cover in 4 frames of 8.
    int shown = 0;
    for (int i = 0; i < 8; i++) {
      int[] prompt = new int[60 * 12];
      p.frames(1).image.getRGB(prompt, 0, 60, 34, 80, 60, 12);
      // A frame counts as showing the prompt when any pixel of the 60x12 block at (34,80) differs
      // from its first pixel.
      shown += java.util.Arrays.stream(prompt).anyMatch(c -> c != prompt[0]) ? 1 : 0;
    }
    assertEquals(4, shown);
    p.press(KEY_4).frames(1);
    assertEquals(1, p.game.screen);
  }

  @Test
  public void theMainMenuMovesWithinItsRowsAndOpensEachScreen() {
    Phone p = new Phone().until(0, 100).press(KEY_5).frames(1);
    p.press(KEY_2);
    assertEquals((byte) 0, p.get("menuIndex"));
    p.press(KEY_8, -2, KEY_8, KEY_8);
    assertEquals((byte) 3, p.get("menuIndex"));
    // From row 3, KEY_2 and -1 each move up one row to row 1, which opens screen 4 as in the help
    // test.
    p.press(KEY_2, -1, KEY_5).frames(1);
    assertEquals(4, p.game.screen);
    // The later selections land as if the menu returns on row 0: two downs then LEFT open screen
    // 3, and KEY_5 opens screen 2.
    p.press(RIGHT).frames(1).press(KEY_8, KEY_8, LEFT).frames(1);
    assertEquals(3, p.game.screen);
    p.press(RIGHT).frames(1).press(KEY_5).frames(1);
    assertEquals(2, p.game.screen);
  }

  @Test
  public void theOpponentsScreenSetsLevelsWithinBounds() {
    Phone p = opponents();
    assertEquals(2, p.game.screen);
    // The frame's right bar runs down the screen's right edge.
    assertEquals(0x00cc11, p.pixel(122, 60));
    // The array is read once, so the checks below see the game's presses only because the game
    // changes this same array in place.
    byte[] levels = (byte[]) p.get("playerLevels");
    p.press(KEY_6, KEY_6, KEY_6);
    assertEquals("[2, 0, 2]", java.util.Arrays.toString(levels));
    p.press(KEY_8, KEY_6, KEY_2, KEY_4, KEY_4, KEY_4);
    assertEquals("[0, 1, 0]", java.util.Arrays.toString(levels));
    p.press(RIGHT).frames(1);
    assertEquals(1, p.game.screen);
  }

  @Test
  public void helpTurnsItsPagesWithinBounds() {
    Phone p = new Phone().until(0, 100).press(KEY_5, KEY_8, KEY_5).frames(1);
    assertEquals(4, p.game.screen);
    int pages = (Integer) p.get("helpPageCount");
    assertTrue(pages > 2);
    // Pages hold 8 lines, rounded up: for example, 17 lines give (17 + 7) / 8 = 3 pages.
    assertEquals(pages, ((Integer) p.get("helpLineCount") + 7) / 8);
    p.press(KEY_4);
    assertEquals(0, p.get("helpPage"));
    // One press more than needed to pass the last page, so the page must stop at pages - 1.
    for (int i = 0; i < pages + 1; i++)
      p.press(KEY_6);
    assertEquals(pages - 1, p.get("helpPage"));
    p.press(RIGHT).frames(1);
    assertEquals(1, p.game.screen);
  }

  @Test
  public void aboutGoesBackOnlyWithTheRightSoftKey() {
    Phone p = new Phone().until(0, 100).press(KEY_5, KEY_8, KEY_8, KEY_5).frames(1);
    assertEquals(3, p.game.screen);
    // Neither KEY_5 nor the left soft key leaves screen 3.
    p.press(KEY_5, LEFT).frames(1);
    assertEquals(3, p.game.screen);
    p.press(RIGHT).frames(1);
    assertEquals(1, p.game.screen);
  }

  @Test
  public void theCoverStartsMusicAndFlashTheMenuPausesAndBeats() {
    Phone p = new Phone().until(0, 100);
    assertEquals(Sound.SOUND_PLAYING, state(p.game.bgmPlayer));
    assertEquals((byte) 1, Phone.get(p.canvas, "lightMode"));
    assertEquals(100, DeviceControl.lightLevel);
    p.press(KEY_5).frames(1);
    assertEquals(Sound.SOUND_STOPPED, state(p.game.bgmPlayer));
    assertEquals((byte) 2, Phone.get(p.canvas, "lightMode"));
    // Muted while the music plays, the menu still stops it.
    p = new Phone().until(0, 100);
    SoundPlayer.volume = 0;
    // The finally restores the shared static volume so later tests are not left muted.
    try {
      p.press(KEY_5).frames(1);
      assertEquals(Sound.SOUND_STOPPED, state(p.game.bgmPlayer));
    } finally {
      SoundPlayer.volume = SoundPlayer.DEFAULT_VOLUME;
    }
  }

  @Test(timeout = 20000)
  public void quittingFromTheMainMenuEndsTheLoopAndTheMidlet() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "game.Gamelet"});
    Gamelet gamelet = Gamelet.instance;
    assertSame(gamelet, MIDletBridge.getCurrentMIDlet());
    CardGameCanvas game = (CardGameCanvas) Phone.get(gamelet.gameCanvas, "game");
    int[] keys = {KEY_5, KEY_8, KEY_8, KEY_8, KEY_5};
    for (int i = 0; i < keys.length; i++) {
      // Key 0 waits for screen 0, the others for screen 1; the 300 ms sleep lets the running game
      // act on each key before the next.
      while (game.screen != (i == 0 ? 0 : 1))
        Thread.sleep(20);
      gamelet.gameCanvas.keyPressed(keys[i]);
      Thread.sleep(300);
    }
    // Waits until the emulator no longer reports this MIDlet; the 20 second timeout fails the test
    // otherwise.
    while (MIDletBridge.getCurrentMIDlet() == gamelet)
      Thread.sleep(20);
    assertNotSame(gamelet, MIDletBridge.getCurrentMIDlet());
  }
}
