/*
 * Image button for MenuContainer. It draws its focused image while focused and its normal one
 * otherwise, anchored at its top-left corner, and draws nothing when that image is null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends GameFrame {
  /**
   * Clearing this makes arrow navigation skip the item.
   */
  public boolean selectable = true;
  private boolean focused;
  private Image normalImage;
  private Image focusedImage;

  public MenuItem() {}

  public MenuItem(Region region) {
    setRegion(region);
  }

  public final void setRegion(Region region) {
    setBounds(region.x, region.y, region.width, region.height);
  }

  public final void setImages(Image normal, Image focused, Image disabled, Image pressed) {
    this.normalImage = normal;
    this.focusedImage = focused;
  }

  public final int getX() {
    return this.x;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final boolean isFocused() {
    return this.focused;
  }

  /**
   * Package-private: MenuContainer's add and select set the focus.
   */
  final void setFocused(boolean focused) {
    this.focused = focused;
  }

  public final void paint(Graphics graphics) {
    Image image = this.focused ? this.focusedImage : this.normalImage;
    if (image != null) {
      graphics.drawImage(image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
    }
  }
}
