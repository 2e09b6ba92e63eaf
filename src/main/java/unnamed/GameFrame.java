/*
 * Abstract base for canvas widgets: bounds, visibility, and the negative key codes for the arrows,
 * which MenuContainer compares raw key codes against.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Base of the widgets drawn on the game canvas.
public abstract class GameFrame {
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -2;
  public static final int KEY_LEFT = -3;
  public static final int KEY_RIGHT = -4;
  /**
   * visible starts true, so a new widget is painted until it is hidden.
   */
  public boolean visible = true;
  public boolean active;
  public int x;
  public int y;
  public int width;
  public int height;

  public final void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public abstract void paint(Graphics graphics);
}
