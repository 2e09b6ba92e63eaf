/*
 * Hall form and central state holder. It reads the nickname, opens the server connection on a
 * worker thread and sends JOIN, then dispatches every incoming packet on the connection's reader
 * thread. Hall commands are handled here; every other command goes to the game canvas, but only
 * while atTable is set. A TABLE packet stores the seats and options, requests the chat room when
 * chat is enabled and starts a session on the canvas; leaveTable and a dropped connection clear
 * atTable again. A 500 ms timer drives the canvas clock and warns after 180 s with no packet
 * received.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// The game hall: connects to the server, seats the player and hands the table to the game screen.
public final class GameContext extends Form implements CommandListener {
  // how long the server may stay silent before the player is warned
  private static final long SILENCE_LIMIT = 180000L;
  public ChessCanvas gameCanvas;
  public Connection connection;
  /**
   * The whole TABLE packet is kept, options included.
   */
  public Packet tableInfo;
  public Seat[] seats = new Seat[2];
  /**
   * Seat index from offset 8 of TABLE; showUserInfo shows it counted from 1.
   */
  public int mySeat;
  public String nickname;
  /**
   * Bit 0 of the flags int sets watching and bit 1 sets receivingHistory. For example, flags 3 set
   * both.
   */
  public boolean watching;
  public boolean receivingHistory;
  /**
   * Set only when a CHATROOM packet arrives, and cleared on leaving or disconnecting; sending a
   * request does not change it.
   */
  public boolean inChatRoom;
  private ChessMIDlet midlet;
  /**
   * Gate for MESSAGE and game packets: they reach gameCanvas only while this is set.
   */
  private boolean atTable;
  private TextField nameField;
  private StringItem status;
  private Command joinCommand;
  private Command exitCommand;
  private Command backCommand;

  public GameContext(ChessMIDlet midlet) {
    super("游戏大厅");
    this.midlet = midlet;
    this.nameField = new TextField("昵称", "", 6, TextField.ANY);
    this.status = new StringItem(null, "");
    append(this.nameField);
    append(this.status);
    this.joinCommand = new Command("进入", Command.OK, 1);
    this.exitCommand = new Command("退出", Command.EXIT, 2);
    this.backCommand = new Command("返回", Command.BACK, 1);
    addCommand(this.joinCommand);
    addCommand(this.exitCommand);
    setCommandListener(this);
    // The timer thread first fires after 500 ms and then every 500 ms; tick does nothing while the
    // player is not at a table.
    new Timer().schedule(new TimerTask() {
      public final void run() {
        tick(System.currentTimeMillis());
      }
    }, 500L, 500L);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.exitCommand) {
      this.midlet.exit();
    } else if (command == this.joinCommand) {
      // The name is read when the command is given. joinTable runs on its own thread because
      // creating the connection blocks.
      this.nickname = this.nameField.getString();
      new Thread() {
        public final void run() {
          joinTable();
        }
      }.start();
    } else if (command == this.backCommand) {
      this.midlet.display.setCurrent(this.gameCanvas);
    }
  }

  private final void joinTable() {
    // An existing connection is reused, so a second press only sends another JOIN.
    if (this.connection == null) {
      try {
        this.connection = new Connection(this, this.midlet.getAppProperty("Server-URL"));
      } catch (IOException e) {
        // On failure the connection stays null and nothing is sent, so the next press tries again.
        this.status.setText("无法连接服务器。");
        return;
      }
    }
    // JOIN is 28 bytes: the command at 0 and the nickname in a 20-byte zero-padded field at 8.
    // Longer names are cut to 20 bytes.
    Packet packet = new Packet(28);
    packet.putInt(0, Connection.JOIN);
    byte[] name = this.nickname.getBytes();
    packet.putBytes(8, name, Math.min(name.length, 20));
    this.connection.send(packet, -1);
    this.status.setText("正在等待对手...");
  }

  /**
   * Runs on the connection's reader thread, with the int at offset 0 as the command.
   */
  final void onPacket(int command, Packet packet) {
    switch (command) {
      case Connection.TABLE:
        onTable(packet);
        break;
      case Connection.MESSAGE:
        if (this.atTable) {
          // MESSAGE carries a type int at 8, then text to the end of the packet.
          this.gameCanvas.showMessage(packet.getInt(8), packet.getStringAt(12));
        }
        break;
      case Connection.CHAT:
        if (this.gameCanvas != null) {
          // initChat runs first so the line has a window to go into; if chatWindow is still null
          // afterwards, the line is dropped.
          this.gameCanvas.initChat();
          if (this.gameCanvas.chatWindow != null) {
            // Same layout ChatWindow sends: the sender in 20 bytes at 8, and the text from 28 to
            // the end.
            this.gameCanvas.chatWindow.addMessage(packet.getString(8, 20), packet.getStringAt(28));
            if (!this.gameCanvas.chatWindow.active) {
              this.gameCanvas.handleAlertAction(1);
            }
          }
        }
        break;
      case Connection.CHATROOM:
        // Any value other than 1 leaves the chat room.
        this.inChatRoom = packet.getInt(8) == 1;
        break;
      case Connection.KEEPALIVE:
        break;
      default:
        // Every command not listed above is a game packet for the canvas; packets that arrive
        // before a TABLE has seated the player are dropped.
        if (this.atTable) {
          this.gameCanvas.handlePacket(command, packet);
        }
        break;
    }
  }

  // TABLE: my seat at 8, flags at 12, the options' length at 20 and the options at 24,
  // then for seats 0 and 1 the avatar and a 20-byte nickname
  private final void onTable(Packet packet) {
    this.mySeat = packet.getInt(8);
    this.watching = (packet.getInt(12) & 1) != 0;
    this.receivingHistory = (packet.getInt(12) & 2) != 0;
    this.tableInfo = packet;
    // Example: with an options length of 8 at offset 20, the options fill bytes 24..31. Seat 0
    // then starts at 32, with its avatar int and its nickname at 36..55, and seat 1 starts at 56.
    int offset = 24 + packet.getInt(20);
    for (int i = 0; i < 2; i++) {
      // New Seat objects are made each time, so a later TABLE replaces the seats instead of
      // updating them.
      this.seats[i] = new Seat();
      this.seats[i].seatNo = i;
      this.seats[i].avatar = packet.getInt(offset);
      this.seats[i].nickname = packet.getString(offset + 4, 20);
      offset += 24;
    }
    // The chat room is requested on every TABLE while chat is on; the server's CHATROOM reply is
    // what sets inChatRoom.
    if (Renderer.settings.chatEnabled) {
      setChatEnabled(true);
    }
    // With no canvas yet, a new ChessCanvas gets the session; otherwise the existing one starts
    // again with a fresh Layout.
    if (this.gameCanvas == null) {
      new ChessCanvas(this.midlet, this).startSession(new Layout());
    } else {
      this.gameCanvas.startSession(new Layout());
    }
    // atTable is set only after the session has started, so game packets that arrive before this
    // point are not passed to the canvas.
    this.atTable = true;
    this.status.setText("");
    this.midlet.display.setCurrent(this.gameCanvas);
  }

  final void onDisconnected(Connection dropped) {
    // A drop from a connection that is no longer current changes nothing; destroyApp clears the
    // field first for exactly this reason.
    if (dropped != this.connection) {
      return;
    }
    this.connection = null;
    this.inChatRoom = false;
    // At the table the canvas shows the notice; in the hall the status text does.
    if (this.atTable) {
      this.atTable = false;
      this.gameCanvas.showDisconnectedNotice();
    } else {
      this.status.setText("网络连接已经断开。");
    }
  }

  /**
   * With the 180000 ms limit, a connection whose last packet came at time t warns on the first
   * tick after t + 180000. lastReceived is then set to now, so the next warning needs another 180
   * s of silence.
   */
  private final void tick(long now) {
    if (this.atTable) {
      this.gameCanvas.updateClock(now);
      // Read once into a local, because the reader thread can set the field to null between the
      // check and the use.
      Connection current = this.connection;
      if (current != null && now - current.lastReceived > SILENCE_LIMIT) {
        current.lastReceived = now;
        this.gameCanvas.showTimeoutWarning(0, SILENCE_LIMIT);
      }
    }
  }

  /**
   * Nothing is sent without a connection, and inChatRoom is left untouched here.
   */
  public final void setChatEnabled(boolean on) {
    if (this.connection != null) {
      // 12 bytes: CHATROOM at 0 and 1 or 0 at 8.
      Packet packet = new Packet(12);
      packet.putInt(0, Connection.CHATROOM);
      packet.putInt(8, on ? 1 : 0);
      this.connection.send(packet, -1);
    }
  }

  public final void leaveTable() {
    // atTable is cleared before LEAVE is queued, so game packets still arriving no longer reach
    // the canvas.
    this.atTable = false;
    this.inChatRoom = false;
    if (this.connection != null) {
      Packet packet = new Packet(8);
      packet.putInt(0, Connection.LEAVE);
      this.connection.send(packet, -1);
    }
    this.midlet.display.setCurrent(this);
  }

  // The player's own information
  public final void showUserInfo(boolean opponent) {
    Form info = new Form("用户信息");
    info.append(new StringItem("昵称：", this.nickname));
    // Watchers see a label instead of a seat; players see mySeat plus one.
    info.append(new StringItem("座位：", this.watching ? "旁观" : String.valueOf(this.mySeat + 1)));
    // The wins come from the canvas's player entry for the side at mySeat, so a canvas must exist
    // when this is called.
    info.append(new StringItem("胜局：", String.valueOf(
        this.gameCanvas.players[this.gameCanvas.findSideIndex(this.mySeat)].wins)));
    info.addCommand(this.backCommand);
    info.setCommandListener(this);
    this.midlet.display.setCurrent(info);
  }
}
