/*
 * Loads an image cut into equal frames of frameWidth by frameHeight pixels and draws one frame,
 * chosen by column and row, through CardGameCanvas.drawClippedImage.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
  public Image image;
  public int columns;
  public int rows;
  public int frameWidth;
  public int frameHeight;
  
  public SpriteSheet(String path, int frameWidth, int frameHeight) {
    try {
    	this.frameWidth = frameWidth; this.frameHeight = frameHeight;
      this.image = Image.createImage(path);
      // Integer division drops a partial frame: a 100-pixel-wide image with 32-pixel frames gives
      // 3 columns.
      this.columns = this.image.getWidth() / this.frameWidth;
      this.rows = this.image.getHeight() / this.frameHeight;
    } catch (IOException ignored) {}
  }
  
  public void draw(Graphics g, int x, int y, int col, int row) {
    // Column 2, row 1 with 16 by 16 frames reads from source offset (32, 16).
    CardGameCanvas.drawClippedImage(g, this.image, x, y, col * frameWidth, row * frameHeight, this.frameWidth, this.frameHeight);
  }
}
