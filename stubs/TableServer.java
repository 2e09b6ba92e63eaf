/*
 * A stand-in for the chess game server, not the real one: one table with two seats, run as
 * `java stubs/TableServer.java PORT`. It seats the first two players, sends them the table,
 * routes the game packets between them, records the game for players who come back and for
 * watchers, and relays chat. No accounts, no scores, no second table.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TableServer {
  static final int JOIN = 1, TABLE = 2, LEAVE = 3, MESSAGE = 4, CHAT = 5, CHATROOM = 6, KEEPALIVE = 7;
  static final int DROPPED = 553, BACK = 554, STATUS = 28689, RESULT = 28684, HISTORY_DONE = -2147483132;
  // the table options: flags, unused, stall limit, long timer, minutes, increment
  static final int[] OPTIONS = {0, 0, 50, 0, 10, 0};
  static final Seat[] seats = new Seat[2];
  static final List<Client> clients = new ArrayList<>();
  static final List<byte[]> record = new ArrayList<>();

  static class Seat {
    String name;
    Client client;
  }

  static class Client {
    DataOutputStream out;
    String name = "";
    int seat = -1;
    boolean atTable, watching, inChat;
  }

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
    System.out.println("table server on port " + args[0]);
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  static void serve(Socket socket) {
    Client c = new Client();
    try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
      c.out = new DataOutputStream(socket.getOutputStream());
      synchronized (TableServer.class) {
        clients.add(c);
      }
      while (true) {
        byte[] p = new byte[in.readInt()];
        in.readFully(p);
        synchronized (TableServer.class) {
          handle(c, p);
        }
      }
    } catch (IOException e) {
      synchronized (TableServer.class) {
        dropped(c);
      }
    }
  }

  static void handle(Client c, byte[] p) {
    int cmd = getInt(p, 0);
    switch (cmd) {
      case JOIN: c.name = getString(p, 8); join(c); break;
      case LEAVE: leave(c); break;
      case CHATROOM: c.inChat = getInt(p, 8) == 1; send(c, packet(12, CHATROOM, c.inChat ? 1 : 0)); break;
      case CHAT:
        for (Client o : clients) if (o != c && o.atTable && o.inChat) send(o, p);
        break;
      case KEEPALIVE: send(c, p); break;
      default: route(c, cmd, p);
    }
  }

  static void join(Client c) {
    boolean back = false;
    for (int i = 0; i < 2 && c.seat < 0; i++) {
      if (seats[i] != null && seats[i].client == null && seats[i].name.equals(c.name)) {
        c.seat = i;
        back = true;
      }
    }
    for (int i = 0; i < 2 && c.seat < 0; i++) {
      if (seats[i] == null) {
        seats[i] = new Seat();
        seats[i].name = c.name;
        c.seat = i;
      }
    }
    c.atTable = true;
    if (c.seat < 0) {
      c.seat = 0;
      c.watching = true;
      replay(c, 3);
    } else if (back) {
      seats[c.seat].client = c;
      for (Client o : clients) if (o != c && o.atTable) send(o, named(BACK, c.name));
      replay(c, 2);
    } else {
      seats[c.seat].client = c;
      if (seats[1 - c.seat] != null) {
        send(seats[1 - c.seat].client, table(1 - c.seat, 0));
        send(c, table(c.seat, 0));
        send(c, status());
      }
    }
  }

  static void replay(Client c, int flags) {
    send(c, table(c.seat, flags));
    for (byte[] p : record) send(c, p);
    send(c, packet(12, HISTORY_DONE, 0));
    send(c, status());
  }

  static void leave(Client c) {
    if (c.atTable && !c.watching && c.seat >= 0) {
      seats[c.seat] = null;
      Seat other = seats[1 - c.seat];
      if (other != null && other.client != null) {
        byte[] text = "对方已经离开游戏。".getBytes();
        byte[] m = packet(12 + text.length, MESSAGE, 0);
        System.arraycopy(text, 0, m, 12, text.length);
        send(other.client, m);
      }
      if (other == null) record.clear();
    }
    c.atTable = c.watching = c.inChat = false;
    c.seat = -1;
  }

  static void dropped(Client c) {
    clients.remove(c);
    if (c.atTable && !c.watching) {
      seats[c.seat].client = null;
      for (Client o : clients) if (o.atTable) send(o, named(DROPPED, c.name));
    }
  }

  // requests go to the opponent; ready, move, resign and every reply to the whole table, recorded
  static void route(Client c, int cmd, byte[] p) {
    if (!c.atTable || c.watching) return;
    if (cmd == 28672 || cmd == 28675 || cmd == 28676 || cmd == 28678) {
      Seat other = seats[1 - c.seat];
      if (other != null && other.client != null) send(other.client, p);
    } else if (cmd == RESULT) {
      record.clear();
    } else if (cmd == 28673 || cmd == 28674 || cmd == 28677 || cmd < 0) {
      record.add(p);
      for (Client o : clients) if (o.atTable) send(o, p);
    }
  }

  static byte[] table(int seat, int flags) {
    int n = OPTIONS.length * 4;
    byte[] p = packet(24 + n + 48, TABLE, seat);
    putInt(p, 12, flags);
    putInt(p, 20, n);
    for (int i = 0; i < OPTIONS.length; i++) putInt(p, 24 + 4 * i, OPTIONS[i]);
    for (int i = 0; i < 2; i++) {
      putInt(p, 24 + n + 24 * i, i);
      putName(p, 28 + n + 24 * i, seats[i].name);
    }
    return p;
  }

  static byte[] status() {
    byte[] p = packet(56, STATUS, 2);
    for (int i = 0; i < 2; i++) {
      if (seats[i] == null) continue;
      putName(p, 12 + 22 * i, seats[i].name);
      p[12 + 22 * i + 21] = (byte) (seats[i].client == null ? 4 : 1);
    }
    return p;
  }

  static byte[] named(int cmd, String name) {
    byte[] p = packet(28, cmd, 0);
    putName(p, 8, name);
    return p;
  }

  static byte[] packet(int size, int cmd, int at8) {
    byte[] p = new byte[size];
    putInt(p, 0, cmd);
    putInt(p, 8, at8);
    return p;
  }

  static void send(Client c, byte[] p) {
    try {
      c.out.writeInt(p.length);
      c.out.write(p);
      c.out.flush();
    } catch (IOException e) {
      // the reader of that client sees the drop
    }
  }

  static int getInt(byte[] p, int off) {
    return ((p[off] & 0xff) << 24) | ((p[off + 1] & 0xff) << 16) | ((p[off + 2] & 0xff) << 8) | (p[off + 3] & 0xff);
  }

  static void putInt(byte[] p, int off, int v) {
    for (int i = 0; i < 4; i++) p[off + i] = (byte) (v >> (24 - 8 * i));
  }

  static String getString(byte[] p, int off) {
    int end = off;
    while (end < off + 20 && end < p.length && p[end] != 0) end++;
    return new String(p, off, end - off);
  }

  static void putName(byte[] p, int off, String name) {
    byte[] b = name.getBytes();
    System.arraycopy(b, 0, p, off, Math.min(b.length, 20));
  }
}
