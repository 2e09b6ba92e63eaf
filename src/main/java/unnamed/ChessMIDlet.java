/*
 * Entry point of the MIDlet: it builds the hall once, shows it on every start, and closes the
 * hall's connection when destroyed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game hall.
public final class ChessMIDlet extends MIDlet {
  public Display display;
  private GameContext hall;

  protected final void startApp() {
    // startApp runs again after a pause, so the display and hall are created only the first time.
    if (this.hall == null) {
      Renderer.app = this;
      this.display = Display.getDisplay(this);
      this.hall = new GameContext(this);
    }
    this.display.setCurrent(this.hall);
  }

  protected final void pauseApp() {}

  protected final void destroyApp(boolean unconditional) {
    // The field is cleared before closing, so the reader's onDisconnected call sees a different
    // connection and returns without touching the hall.
    Connection connection = this.hall.connection;
    this.hall.connection = null;
    if (connection != null) {
      connection.close();
    }
  }

  public final void exit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
