/*
 * Client socket that frames each packet as a length followed by its bytes, and runs two threads.
 * The reader hands every packet to the hall's onPacket, keyed by the int at offset 0. The writer
 * drains the shared NetworkStatus.queue in order. send only queues and notifies, so callers never
 * block on the network. A read failure closes the connection and reports it through
 * onDisconnected; a write failure only closes it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// The socket to the game server: each packet goes as a 4-byte big-endian length, then its bytes.
public final class Connection implements Runnable {
  // hall packets; game packets carry the game screen's own codes
  public static final int JOIN = 1;
  public static final int TABLE = 2;
  public static final int LEAVE = 3;
  public static final int MESSAGE = 4;
  public static final int CHAT = 5;
  public static final int CHATROOM = 6;
  public static final int KEEPALIVE = 7;
  /**
   * Time of the last packet read. The hall's timer compares it with its silence limit and resets
   * it after warning.
   */
  public long lastReceived;
  private GameContext host;
  private StreamConnection socket;
  private DataInputStream in;
  private DataOutputStream out;
  private boolean closed;

  public Connection(GameContext host, String url) throws IOException {
    this.host = host;
    // Connector.open blocks, which is why the hall creates connections on a thread of their own.
    this.socket = (StreamConnection) Connector.open(url);
    this.in = this.socket.openDataInputStream();
    this.out = this.socket.openDataOutputStream();
    this.lastReceived = System.currentTimeMillis();
    // The queue is static, so packets left from an earlier connection are dropped before this
    // connection's writer starts.
    NetworkStatus.queue.removeAllElements();
    new Thread(this).start();
    new Thread() {
      public final void run() {
        write();
      }
    }.start();
  }

  public final void send(Packet packet, int timeout) {
    synchronized (NetworkStatus.queue) {
      NetworkStatus.queue.addElement(packet);
      NetworkStatus.queue.notify();
    }
  }

  public final void keepAlive() {
    Packet packet = new Packet(8);
    packet.putInt(0, KEEPALIVE);
    send(packet, -1);
  }

  // the reader
  public final void run() {
    try {
      while (true) {
        // The length prefix sizes the buffer, and readFully waits for that many bytes, so a packet
        // is never handed on half-read.
        Packet packet = new Packet(this.in.readInt());
        this.in.readFully(packet.data);
        this.lastReceived = System.currentTimeMillis();
        // onPacket runs on this reader thread, so everything it calls, the game screen's
        // handlePacket included, runs off the UI thread.
        this.host.onPacket(packet.getInt(0), packet);
      }
    } catch (IOException e) {
      // A read error ends the loop. The socket is closed first and the hall told after; the hall
      // ignores the report if it has already moved on to another connection.
      close();
      this.host.onDisconnected(this);
    }
  }

  private final void write() {
    try {
      while (!this.closed) {
        Packet packet;
        synchronized (NetworkStatus.queue) {
          if (NetworkStatus.queue.isEmpty()) {
            // After waking, the loop goes round again, so closed is checked before the queue is
            // looked at; close notifies to end this wait.
            NetworkStatus.queue.wait();
            continue;
          }
          // The packet is only peeked here and removed after the flush, so pendingCount still
          // counts it while it is being written.
          packet = (Packet) NetworkStatus.queue.firstElement();
        }
        this.out.writeInt(packet.data.length);
        this.out.write(packet.data);
        this.out.flush();
        NetworkStatus.queue.removeElement(packet);
      }
    } catch (Exception e) {
      close();
    }
  }

  public final void close() {
    // Set before the writer is woken, so its loop exits instead of waiting again.
    this.closed = true;
    synchronized (NetworkStatus.queue) {
      NetworkStatus.queue.removeAllElements();
      NetworkStatus.queue.notify();
    }
    try {
      this.socket.close();
      this.in.close();
      this.out.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
