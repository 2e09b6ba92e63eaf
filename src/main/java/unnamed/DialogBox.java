/*
 * Form used for confirmation and notice screens. open sets the title and text, adds an OK command
 * and an optional cancel command, then takes the display through Renderer.app. With a listener,
 * every command is turned into RESULT_CONFIRM or RESULT_CANCEL and sent along with the dialog id.
 * Without one, any command shows the screen passed as next. The alert helpers show a timed INFO
 * alert instead, which returns to a given screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

// A text screen whose commands answer a listener or go back to the screen given.
public final class DialogBox extends Form implements CommandListener {
  /**
   * Result codes passed to DialogListener.onDialogResult.
   */
  public static final int RESULT_CONFIRM = 31;
  public static final int RESULT_CANCEL = 32;
  // three 30x16 frames: yes, no, ok
  public static Image buttonImage;
  private DialogListener listener;
  private int dialogId;
  private Displayable next;
  private Command okCommand;

  static {
    try {
      buttonImage = Image.createImage("/button.png");
    } catch (IOException e) {
      // A missing or unreadable image falls back to a blank mutable image of the same 90x16 size,
      // so drawing code still finds room for three 30-wide frames.
      buttonImage = Image.createImage(90, 16);
    }
  }

  public DialogBox() {
    super("");
  }

  public final void showTip(String title, String text) {
    // The tip returns to whatever screen is current when it is shown.
    showAlert(title, text, Renderer.app.display.getCurrent());
  }

  public final void showAlert(String title, String text, Displayable returnTo) {
    Alert alert = new Alert(title, text, null, AlertType.INFO);
    // The alert stays 3000 ms before the display moves to returnTo.
    alert.setTimeout(3000);
    Renderer.app.display.setCurrent(alert, returnTo);
  }

  public final void showText(String title, String text, DialogListener listener, int id,
                             String buttonLabel, int buttons) {
    open(title, text, listener, id, null, buttonLabel, null);
  }

  /**
   * Renderer's helpers build a new DialogBox for every call, because open appends its text and
   * commands to whatever the form already holds.
   */
  final void open(String title, String text, DialogListener listener, int id, Displayable next,
                  String okLabel, String cancelLabel) {
    setTitle(title);
    append(text);
    this.listener = listener;
    this.dialogId = id;
    this.next = next;
    // The OK command is kept in a field because commandAction tells confirm from cancel by
    // identity with it.
    this.okCommand = new Command(okLabel, Command.OK, 1);
    addCommand(this.okCommand);
    if (cancelLabel != null) {
      addCommand(new Command(cancelLabel, Command.CANCEL, 2));
    }
    setCommandListener(this);
    Renderer.app.display.setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (this.listener != null) {
      // Any command other than the OK one, the cancel command included, counts as RESULT_CANCEL.
      // This branch leaves the display unchanged.
      this.listener.onDialogResult(command == this.okCommand ? RESULT_CONFIRM : RESULT_CANCEL,
                                   this.dialogId);
    } else {
      Renderer.app.display.setCurrent(this.next);
    }
  }
}
