/*
 * Holds the default font and its line height, computed once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GameUtil {
  public static Font font = Font.getDefaultFont();
  public static int fontHeight = font.getHeight();
}
