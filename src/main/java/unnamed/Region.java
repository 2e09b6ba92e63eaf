/*
 * Rectangle handed to widgets' setBounds; the constructor sets only the corner, leaving width and
 * height at 0 until set is called.
 */
package unnamed;

public final class Region {
  public int x;
  public int y;
  public int width;
  public int height;

  public Region(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void set(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
