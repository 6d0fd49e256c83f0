// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
// serves: fillPolygon fills with an ARGB colour, its alpha blended over what is already drawn,
// through an MIDP 2.0 image with alpha drawn by Graphics.drawImage.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
  private Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argbColor) {
    int x0 = xPoints[xOffset], y0 = yPoints[yOffset], x1 = x0, y1 = y0;
    for (int i = 1; i < nPoints; i++) {
      x0 = Math.min(x0, xPoints[xOffset + i]);
      x1 = Math.max(x1, xPoints[xOffset + i]);
      y0 = Math.min(y0, yPoints[yOffset + i]);
      y1 = Math.max(y1, yPoints[yOffset + i]);
    }
    int w = x1 - x0 + 1, h = y1 - y0 + 1;
    int[] rgb = new int[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, x0 + x, y0 + y))
          rgb[y * w + x] = argbColor;
    g.drawImage(Image.createRGBImage(rgb, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
  }

  // A point on the outline, or with an odd number of outline crossings to its right, is inside.
  private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, int px,
      int py) {
    boolean in = false;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
      if ((px - xi) * (yj - yi) == (py - yi) * (xj - xi) && px >= Math.min(xi, xj)
          && px <= Math.max(xi, xj) && py >= Math.min(yi, yj) && py <= Math.max(yi, yj))
        return true;
      if ((yi > py) != (yj > py) && px < xi + (double) (py - yi) * (xj - xi) / (yj - yi))
        in = !in;
    }
    return in;
  }
}
