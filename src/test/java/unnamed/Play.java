package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

// Test support: the stand-in server, the MIDlet in MicroEmulator headless, and the opponent, a plain socket.
final class Play {
  static Process server;
  static int port;
  /**
   * Non-null once start has run, so later calls to start return at once and every test shares one
   * MIDlet.
   */
  static GameContext hall;

  static void start() throws Exception {
    if (hall != null) {
      return;
    }
    // Binding port 0 lets the system choose a free port, and the socket is closed again so the
    // server can bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    startServer();
    File jad = File.createTempFile("chess", ".jad");
    jad.deleteOnExit();
    Files.write(jad.toPath(), new String(Files.readAllBytes(Paths.get("chess.jad")), "UTF-8")
        .replace("localhost:9700", "localhost:" + port).getBytes("UTF-8"));
    Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
                                "unnamed.ChessMIDlet"});
    until(() -> Renderer.app != null && current() instanceof GameContext);
    hall = (GameContext) current();
    SoundManager.enabled = false;
  }

  static void startServer() throws Exception {
    // Runs the stub as a single-file source program with the tests' own JDK. The probe below
    // succeeds only once the server accepts, and each probe is dropped again at once as a client
    // never at the table.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                                "stubs/TableServer.java", String.valueOf(port))
        .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    until(() -> {
      try (Socket probe = new Socket("localhost", port)) {
        return true;
      } catch (Exception e) {
        return false;
      }
    });
  }

  /**
   * Polls every 20 ms and fails the test with an AssertionError after 8 seconds.
   */
  static void until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      pause(20);
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static Displayable current() {
    return Renderer.app.display.getCurrent();
  }

  static ChessCanvas canvas() {
    return hall.gameCanvas;
  }

  // What a user does with a command of the screen shown: find it by its label and choose it
  static void press(String label) throws Exception {
    Displayable screen = current();
    // The command list and listener are read through reflection with setAccessible. The first
    // command whose label matches goes to the listener, called directly on the test thread.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    for (Object command : (Vector) commands.invoke(screen)) {
      if (((Command) command).getLabel().equals(label)) {
        ((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen.getTitle());
  }

  static void keys(int... codes) {
    for (int code : codes) {
      canvas().keyPressed(code);
    }
  }

  // The MIDlet and an opponent at the table, the MIDlet on seat 0 (white) or 1; the start prompt answered
  static Peer table(boolean white) throws Exception {
    return table(white, "alice");
  }

  static Peer table(boolean white, String nickname) throws Exception {
    start();
    Peer peer = null;
    // With white false, the peer joins first and gets seat 0. With true, the peer is made only
    // once the MIDlet is connected, its pendingCount is zero and a further 100 ms has passed, so
    // the MIDlet takes seat 0.
    if (!white) {
      peer = new Peer("bob", !white);
    }
    ((TextField) hall.get(0)).setString(nickname);
    press("进入");
    if (white) {
      until(() -> hall.connection != null && NetworkStatus.pendingCount() == 0);
      pause(100);
      peer = new Peer("bob", !white);
    }
    until(() -> current() instanceof ChessCanvas && canvas().promptActive);
    // Key code 53 answers the start prompt; the helpers below use it as fire.
    keys(53);
    return peer;
  }

  // Ends the table from both sides
  static void leave(Peer... peers) throws Exception {
    // Each peer's LEAVE frees its seat. Once both seats are empty, the server also clears its game
    // record, so the next table starts fresh.
    hall.leaveTable();
    for (Peer peer : peers) {
      try {
        peer.send(Peer.packet(8, Connection.LEAVE));
        peer.close();
      } catch (Exception e) {
        // the server is gone
      }
    }
    until(() -> NetworkStatus.pendingCount() == 0);
    pause(100);
  }

  // The right soft key's popup (unless it is open), its item chosen with the down key and fire
  static void popup(int item) {
    if (!canvas().popupOpen) {
      // Key code -7 opens the popup. The loop gives up after 5 down presses if the item never
      // gains focus, and fire is pressed anyway.
      keys(-7);
    }
    for (int i = 0; i < 5 && !canvas().popupItems[item].isFocused(); i++) keys(GameFrame.KEY_DOWN);
    keys(53);
  }

  // A prompt with that text, once it shows, answered with fire
  static void dismiss(String text) {
    until(() -> canvas().promptActive && canvas().promptText.startsWith(text));
    pause(100);
    keys(53);
  }

  // A yes/no prompt answered: left switches to yes
  static void answer(boolean yes) {
    until(() -> canvas().promptActive && canvas().promptHasButtons);
    pause(100);
    if (yes) {
      keys(GameFrame.KEY_LEFT);
    }
    keys(53);
  }

  // Square name -> {x, y} in the view of the player of that colour
  static int[] square(String name, boolean white) {
    int file = name.charAt(0) - 'a';
    int rank = name.charAt(1) - '1';
    // White sees rank 1 at the bottom and black the board turned round: e2 gives {4, 6} for white
    // and {3, 1} for black.
    return white ? new int[] {file, 7 - rank} : new int[] {7 - file, rank};
  }

  // The MIDlet's own move, by the cursor keys, waiting until the server's echo is on its board
  static void move(String from, String to) {
    ChessCanvas canvas = canvas();
    int count = canvas.moveCount;
    boolean white = canvas.players[canvas.findSideIndex(hall.mySeat)].color == 0;
    cursor(square(from, white));
    keys(53);
    cursor(square(to, white));
    keys(53);
    until(() -> canvas.moveCount == count + 1 && canvas.moveFrom[0] == -1);
    pause(30);
  }

  // Moves in turn, each by the side to move: the MIDlet by its keys, the opponent by its socket
  static void play(Peer peer, String... squares) throws Exception {
    for (int i = 0; i < squares.length; i += 2) {
      if (canvas().currentSide == canvas().findSideIndex(hall.mySeat)) {
        move(squares[i], squares[i + 1]);
      } else {
        peer.move(squares[i], squares[i + 1]);
      }
    }
  }

  static void cursor(int[] target) {
    int[] at = canvas().selectedSquare;
    // at is the canvas's own selectedSquare array, read again after every key. Each loop stops
    // once that coordinate matches, with at most 16 presses per axis.
    for (int i = 0; i < 16 && at[0] != target[0]; i++) keys(at[0] < target[0] ? GameFrame.KEY_RIGHT : GameFrame.KEY_LEFT);
    for (int i = 0; i < 16 && at[1] != target[1]; i++) keys(at[1] < target[1] ? GameFrame.KEY_DOWN : GameFrame.KEY_UP);
  }

  // The piece type on a square of the MIDlet's board, -1 when empty
  static int pieceAt(String name) {
    ChessCanvas canvas = canvas();
    int[] at = square(name, canvas.players[canvas.findSideIndex(hall.mySeat)].color == 0);
    int id = canvas.pieceIdAt(at[0], at[1]);
    // An id splits into id / 100 and id % 100 as the two indices of pieceTypes, so 107 reads
    // pieceTypes[1][7].
    return id < 0 ? -1 : canvas.pieceTypes[id / 100][id % 100];
  }

  static final class Peer {
    final Socket socket;
    final DataOutputStream out;
    final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();
    final boolean white;

    Peer(String name, boolean white) throws Exception {
      this.white = white;
      this.socket = new Socket("localhost", port);
      this.out = new DataOutputStream(this.socket.getOutputStream());
      DataInputStream in = new DataInputStream(this.socket.getInputStream());
      // A daemon thread, so an open peer does not keep the JVM alive; it stops when the socket
      // closes or fails.
      Thread reader = new Thread(() -> {
        try {
          while (true) {
            Packet packet = new Packet(in.readInt());
            in.readFully(packet.data);
            this.received.add(packet);
          }
        } catch (Exception e) {
          // closed
        }
      });
      reader.setDaemon(true);
      reader.start();
      Packet join = packet(28, Connection.JOIN);
      join.putBytes(8, name.getBytes(), name.length());
      send(join);
      // The server handles one client's packets in order and echoes KEEPALIVE, so the echo shows
      // the JOIN was handled and the seat taken.
      send(packet(8, Connection.KEEPALIVE));
      expect(Connection.KEEPALIVE);
    }

    static Packet packet(int size, int command) {
      Packet packet = new Packet(size);
      packet.putInt(0, command);
      return packet;
    }

    void send(Packet packet) throws Exception {
      this.out.writeInt(packet.data.length);
      this.out.write(packet.data);
      this.out.flush();
    }

    // The next packet with one of the commands, others skipped
    Packet expect(int... commands) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (true) {
        // One 10-second deadline covers all the waiting; the failure message names only the first
        // command asked for.
        Packet packet = this.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        if (packet == null) {
          throw new AssertionError("no packet " + commands[0]);
        }
        for (int command : commands) {
          if (packet.getInt(0) == command) {
            return packet;
          }
        }
      }
    }

    // The opponent's move in its own view; the MIDlet's board shows it before this returns
    void move(String from, String to) throws Exception {
      int count = canvas().moveCount;
      // Coordinates go as shorts from offset 8 in the order from x, from y, to x, to y.
      int[] a = square(from, this.white);
      int[] b = square(to, this.white);
      Packet move = packet(40, 28674);
      move.putShort(8, (short) a[0]);
      move.putShort(10, (short) a[1]);
      move.putShort(12, (short) b[0]);
      move.putShort(14, (short) b[1]);
      send(move);
      // The server records a 28674 packet and sends it to the whole table, so the MIDlet's
      // moveCount rising confirms it arrived.
      until(() -> canvas().moveCount == count + 1);
      pause(30);
    }

    void close() throws Exception {
      this.socket.close();
    }
  }
}
