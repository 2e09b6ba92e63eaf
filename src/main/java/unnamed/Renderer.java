/*
 * Static helpers shared by the screens: the MIDlet and settings every screen reaches, image
 * loading and slicing, a short tone, a reader for table option fields, and shortcuts that open a
 * DialogBox with fixed button labels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class Renderer {
  public static ChessMIDlet app;
  public static Settings settings = new Settings();

  // Several images in one stream: a count, then the length and the PNG bytes of each
  public static final Image[] loadImages(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    // The array is sized from the leading count; a truncated stream ends in EOFException from
    // readInt or readFully.
    Image[] images = new Image[in.readInt()];
    for (int i = 0; i < images.length; i++) {
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      images[i] = Image.createImage(bytes, 0, bytes.length);
    }
    // The stream is closed here, so the caller does not need to close it.
    in.close();
    return images;
  }

  public static final Image[][] splitGrid(Image image, int width, int height, int cols, int rows) {
    // Indexed [column][row]: with 16x16 cells, parts[1][2] is cut from (16, 32).
    Image[][] parts = new Image[cols][rows];
    for (int i = 0; i < cols; i++) {
      for (int j = 0; j < rows; j++) {
        parts[i][j] = Image.createImage(image, i * width, j * height, width, height, 0);
      }
    }
    return parts;
  }

  public static final Image[] splitStrip(Image image, int width, int height, int count, int y) {
    Image[] parts = new Image[count];
    for (int i = 0; i < count; i++) {
      // All frames share row y and sit side by side: with 30-wide frames, frame 2 starts at x 60.
      parts[i] = Image.createImage(image, i * width, y, width, height, 0);
    }
    return parts;
  }

  public static final void drawRegion(int x, int y, int width, int height, Image image,
                                      int srcX, int srcY, Graphics graphics, boolean topLeft) {
    // Transform 0 draws the region unrotated, with its top-left corner at (x, y).
    graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static final int mapKey(int keyCode) {
    return keyCode;
  }

  public static final void playSound(int id) {
    if (SoundManager.enabled) {
      try {
        // MMAPI note 60 + id, that is, id semitones above middle C, played for 80 ms at volume 60
        // out of 100.
        Manager.playTone(60 + id, 80, 60);
      } catch (Throwable e) {
        // no sound device: the game goes on silent
      }
    }
  }

  // Field n (1-based) of the table options: the n-th big-endian int, 0 past len
  public static final int readField(byte[] data, int len, int n) {
    // Field 3 sits at bytes 8..11, so it is returned only when len is at least 12; data must begin
    // at field 1, because offsets count from its start.
    int offset = (n - 1) * 4;
    if (offset + 4 > len) {
      return 0;
    }
    return Packet.getInt(data, offset);
  }

  public static final void showText(String title, String text) {
    // OK returns to the screen that was current when this was called.
    new DialogBox().open(title, text, null, 0, app.display.getCurrent(), "返回", null);
  }

  public static final void showConfirm(String title, String text, DialogListener listener, int id) {
    // Both buttons report to the listener, which is given the id; the dialog itself leaves the
    // display as it is.
    new DialogBox().open(title, text, listener, id, null, "确定", "取消");
  }

  public static final void showNotice(String title, String text, Displayable next) {
    // OK moves the display to next.
    new DialogBox().open(title, text, null, 0, next, "确定", null);
  }

  public static final void showError(String title, String text, DialogListener listener, int id) {
    // The single OK button reports RESULT_CONFIRM with the id to the listener.
    new DialogBox().open(title, text, listener, id, null, "确定", null);
  }
}
