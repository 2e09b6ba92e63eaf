/*
 * Base for the game tests: Play is started once per class, and after every test the peer in the
 * field is made to leave, so every test must set it.
 */
package unnamed;

import org.junit.After;
import org.junit.BeforeClass;

// Tests that seat the MIDlet at the table with an opponent socket, and leave it after each test.
public abstract class AtTable {
  protected Play.Peer peer;

  @BeforeClass
  public static void start() throws Exception {
    Play.start();
  }

  @After
  public void leave() throws Exception {
    Play.leave(this.peer);
  }
}
