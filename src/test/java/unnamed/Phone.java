package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * The game on a headless 128x128 MicroEmulator device, driven as the phone drives it: keys in
 * through GameCanvas.keyPressed, frames through paint.
 */
public class Phone {
  static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, LEFT = -6, RIGHT = -7;

  static {
    Headless.main(new String[] {"--resizableDevice", "128", "128"});
  }

  final GameCanvas canvas = new GameCanvas();
  final CardGameCanvas game = (CardGameCanvas) get(canvas, "game");
  final Image image = Image.createImage(128, 128);
  private final Graphics g = image.getGraphics();

  Phone frames(int n) {
    for (int i = 0; i < n; i++)
      canvas.paint(g);
    return this;
  }

  Phone press(int... keys) {
    for (int key : keys) {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      frames(1);
    }
    return this;
  }

  /** Paints frames until the screen is reached, at most max of them. */
  Phone until(int screen, int max) {
    for (int i = 0; i < max && game.screen != screen; i++)
      frames(1);
    assertEquals(screen, game.screen);
    return this;
  }

  /** From start-up to the opponents screen. */
  static Phone opponents() {
    return new Phone().until(0, 100).press(KEY_5, KEY_5).frames(1);
  }

  CardEngine engine() {
    return (CardEngine) get(game, "gameEngine");
  }

  Object get(String name) {
    return get(game, name);
  }

  int pixel(int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static Object get(Object o, String name) {
    try {
      return field(o, name).get(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Object o, String name) throws NoSuchFieldException {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
