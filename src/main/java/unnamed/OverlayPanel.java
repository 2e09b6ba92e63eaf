/*
 * Keeps the menus drawn over the canvas in the order they were added, so later menus paint on top.
 * Each key goes to every visible menu, not just the last one, and the canvas is repainted after
 * every key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The menus drawn over the game canvas.
public final class OverlayPanel {
  private Canvas canvas;
  private Vector menus = new Vector();

  public OverlayPanel(Canvas canvas) {
    this.canvas = canvas;
  }

  public final void add(MenuContainer menu) {
    this.menus.addElement(menu);
  }

  public final void paint(Graphics graphics) {
    for (int i = 0; i < this.menus.size(); i++) {
      MenuContainer menu = (MenuContainer) this.menus.elementAt(i);
      if (menu.visible) {
        menu.paint(graphics);
      }
    }
  }

  public final void keyPressed(int key) {
    for (int i = 0; i < this.menus.size(); i++) {
      MenuContainer menu = (MenuContainer) this.menus.elementAt(i);
      if (menu.visible) {
        menu.keyPressed(key);
      }
    }
    // A repaint is requested even when no menu is visible or the key changed nothing.
    this.canvas.repaint();
  }
}
