/*
 * Calls the hall makes on the game screen: game packets, the clock tick, and the disconnect,
 * silence and message notices.
 */
package unnamed;

// What the hall and its connection call on the game screen.
public interface GameListener {
  boolean handlePacket(int command, Packet packet);

  void updateClock(long now);

  void showDisconnectedNotice();

  void showTimeoutWarning(int reason, long delay);

  void showMessage(int type, String message);
}
