/*
 * Focus-based menu. Each item keeps its own focused flag, and keyPressed finds the focused one by
 * scanning. Fire or 5 reports the focused item and its index to the listener. Arrows move the
 * focus one step with wraparound, skipping items that are hidden or not selectable. paint draws
 * only visible items, in the order they were added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A menu of items: the arrow keys move the focus among the visible ones, fire selects.
public final class MenuContainer extends GameFrame {
  public boolean autoFocus = true;
  private ActionListener listener;
  private Vector items = new Vector();

  public MenuContainer(Region region) {
    setBounds(region.x, region.y, region.width, region.height);
  }

  public final void setListener(ActionListener listener) {
    this.listener = listener;
  }

  public final void add(MenuItem item) {
    this.items.addElement(item);
    // With autoFocus, the first item added starts focused, so fire works before any arrow is
    // pressed.
    if (this.autoFocus && this.items.size() == 1) {
      item.setFocused(true);
    }
  }

  public final void show() {
    this.visible = true;
  }

  public final void hide() {
    this.visible = false;
  }

  // Focuses the item and shows the menu
  public final void select(MenuItem item) {
    // Exactly one item ends up focused when item belongs to the menu; passing any other item
    // unfocuses all of them.
    for (int i = 0; i < this.items.size(); i++) {
      MenuItem each = (MenuItem) this.items.elementAt(i);
      each.setFocused(each == item);
    }
    this.visible = true;
  }

  private final int focusedIndex() {
    for (int i = 0; i < this.items.size(); i++) {
      if (((MenuItem) this.items.elementAt(i)).isFocused()) {
        return i;
      }
    }
    return -1;
  }

  public final void keyPressed(int key) {
    int index = focusedIndex();
    // -5 and KEY_NUM5 both select; with nothing focused, the key is ignored.
    if (key == -5 || key == Canvas.KEY_NUM5) {
      if (index >= 0 && this.listener != null) {
        this.listener.onItemSelected(this.items.elementAt(index), index);
      }
      return;
    }
    // Left and up step back, right and down step forward; any other key does nothing.
    int step = (key == KEY_LEFT || key == KEY_UP) ? -1 : (key == KEY_RIGHT || key == KEY_DOWN) ? 1 : 0;
    if (step == 0) {
      return;
    }
    int size = this.items.size();
    // n stops before size, so the focused item itself is never picked again; if no other item
    // qualifies, the focus stays where it is.
    for (int n = 1; n < size; n++) {
      // The double modulo keeps the index in range because Java's % keeps the sign. For example,
      // with 4 items, focus on 0 and a left step, n = 1 gives ((-1 % 4) + 4) % 4 = 3, the last
      // item.
      MenuItem next = (MenuItem) this.items.elementAt(((index + step * n) % size + size) % size);
      if (next.visible && next.selectable) {
        select(next);
        return;
      }
    }
  }

  public final void paint(Graphics graphics) {
    for (int i = 0; i < this.items.size(); i++) {
      MenuItem item = (MenuItem) this.items.elementAt(i);
      if (item.visible) {
        item.paint(graphics);
      }
    }
  }
}
