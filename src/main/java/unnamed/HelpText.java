/*
 * Reads a text resource as UTF-8 and splits it at each '\n' into a Vector of lines; the
 * constructor does all the loading, and getLine then reads lines by index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The help pages: a UTF-8 text resource, one screen line a line. If loading fails, lineCount
 * stays 0.
 */
public class HelpText {
  public int lineCount;
  private Vector lines = new Vector();

  public HelpText(String path) {
    try {
      InputStream in = getClass().getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      // Reads 256 bytes at a time until read returns -1; a missing resource gives a null stream,
      // whose read throws into the empty catch.
      for (int n; (n = in.read(buffer)) > 0;)
        out.write(buffer, 0, n);
      in.close();
      String text = new String(out.toByteArray(), "UTF-8");
      int start = 0;
      // A '\r' before a '\n' stays in the line, and a final newline adds no empty last line.
      for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1)
        lines.addElement(text.substring(start, end));
      if (start < text.length())
        lines.addElement(text.substring(start));
    } catch (Exception ignored) {
    }
    lineCount = lines.size();
  }

  public String getLine(int index) {
    return (String) lines.elementAt(index);
  }
}
