/*
 * Chat form for the table. It lists received and sent lines above a text field, and sends what the
 * player types as a CHAT packet over the hall's connection. GameContext feeds incoming lines in
 * through addMessage. setActive(true) stores the screen being left in the canvas's returnScreen
 * before taking the display. The back command does not change the display itself: it clears active
 * and calls the canvas's onChatClosed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// The chat room of the table: the messages, a text field, 发送 and 返回.
public final class ChatWindow extends Form implements CommandListener {
  /**
   * GameContext reads this flag: a CHAT that arrives while it is false also triggers the canvas's
   * alert action.
   */
  public boolean active;
  private ChessCanvas canvas;
  private Display display;
  private GameContext host;
  private TextField input;
  private Command sendCommand;
  private Command backCommand;

  public ChatWindow(ChessCanvas canvas, Display display, GameContext host) {
    super("聊天室");
    this.canvas = canvas;
    this.display = display;
    this.host = host;
    this.input = new TextField(null, "", 40, TextField.ANY);
    append(this.input);
    this.sendCommand = new Command("发送", Command.OK, 1);
    this.backCommand = new Command("返回", Command.BACK, 2);
    addCommand(this.sendCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
  }

  /**
   * Only activation moves the display; setActive(false) just clears the flag.
   */
  public final void setActive(boolean active) {
    this.active = active;
    if (active) {
      this.canvas.returnScreen = this.display.getCurrent();
      this.display.setCurrent(this);
    }
  }

  public final void addMessage(String name, String text) {
    // The text field is always the last item, so inserting at size() - 1 puts each new line after
    // the earlier ones and just above the field.
    insert(size() - 1, new StringItem(null, name + "：" + text + "\n"));
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.backCommand) {
      setActive(false);
      this.canvas.onChatClosed(false);
      return;
    }
    String text = this.input.getString();
    // Empty input or a lost connection does nothing, and the typed text stays in the field.
    if (text.length() == 0 || this.host.connection == null) {
      return;
    }
    byte[] name = this.host.nickname.getBytes();
    byte[] bytes = text.getBytes();
    // The packet has a 28-byte head: the command at 0 and the nickname in a 20-byte zero-padded
    // field at 8, cut at 20 bytes. The text follows at 28 with no terminator; the packet length
    // marks its end.
    Packet packet = new Packet(28 + bytes.length);
    packet.putInt(0, Connection.CHAT);
    packet.putBytes(8, name, Math.min(name.length, 20));
    packet.putBytes(28, bytes, bytes.length);
    this.host.connection.send(packet, -1);
    // The sent line is shown at once under the player's own nickname, and the field is cleared
    // only after the packet is queued.
    addMessage(this.host.nickname, text);
    this.input.setString("");
  }
}
