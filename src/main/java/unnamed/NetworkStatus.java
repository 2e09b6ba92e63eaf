/*
 * Holds the outgoing packet queue shared by Connection's send and its writer thread; the queue's
 * size is the number of packets not yet fully written.
 */
package unnamed;

import java.util.Vector;

public final class NetworkStatus {
  // packets queued for the connection's writer and not yet written
  static final Vector queue = new Vector();

  public static final int pendingCount() {
    return queue.size();
  }
}
