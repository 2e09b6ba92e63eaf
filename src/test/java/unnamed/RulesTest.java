/*
 * Each test seats the MIDlet as white or black and plays a fixed line through Play.play: the
 * MIDlet moves by its keys and the opponent by its socket. It then checks the board through
 * pieceAt, or the packets the MIDlet sent to the opponent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The chess rules the game screen checks, played through its keys against an opponent socket.
public class RulesTest extends AtTable {
  @Test
  public void aCheckThatCanBeBlockedIsNoMate() throws Exception {
    this.peer = Play.table(false);
    Play.play(this.peer, "e2", "e4", "f7", "f6", "d1", "h5", "g7", "g6");
    // pieceAt takes square names from white's side whatever the MIDlet's colour, so g6 is where
    // the MIDlet's blocking move landed; a piece there shows the game went on.
    assertEquals(5, Play.pieceAt("g6"));
  }

  @Test
  public void theMatedWhiteSideResigns() throws Exception {
    this.peer = Play.table(true);
    Play.play(this.peer, "f2", "f3", "e7", "e5", "g2", "g4", "d8", "h4");
    // 28677 reaches the peer because the server records that command and sends it to the whole
    // table.
    this.peer.expect(28677);
  }

  @Test
  public void theMatedBlackSideResignsWhenTheMatingQueenTakes() throws Exception {
    this.peer = Play.table(false);
    Play.play(this.peer, "e2", "e4", "e7", "e5", "f1", "c4", "b8", "c6", "d1", "h5", "g8", "f6", "h5", "f7");
    this.peer.expect(28677);
  }

  @Test
  public void theStalematedWhiteSideOffersADraw() throws Exception {
    this.peer = Play.table(true);
    Play.play(this.peer, "a2", "a3", "e7", "e6", "a3", "a4", "d8", "h4", "a1", "a2", "g8", "f6", "a2", "a3",
              "h4", "a4", "h2", "h4", "h7", "h5", "a3", "h3", "a4", "c2", "f2", "f3", "c2", "d2", "e1", "f2",
              "d2", "b2", "d1", "d6", "b2", "b1", "d6", "h2", "b1", "c1", "f2", "g3", "f6", "d5", "g3", "f2",
              "d5", "f4", "f2", "g3");
    // The MIDlet must not have sent 28676 before the last move; the server passes that command
    // only to the opponent.
    assertTrue(this.peer.received.stream().noneMatch(packet -> packet.getInt(0) == 28676));
    this.peer.move("c1", "e3");
    this.peer.expect(28676);
  }

  @Test
  public void aPawnDoesNotJumpOverAPiece() throws Exception {
    this.peer = Play.table(true);
    Play.play(this.peer, "b1", "c3", "h7", "h6");
    Play.cursor(Play.square("c2", true));
    Play.keys(53);
    Play.cursor(Play.square("c4", true));
    Play.keys(53);
    Play.move("d2", "d4");
    // The c2-c4 attempt past the piece on c3 changes nothing, and the legal d2-d4 after it still
    // goes through, so move's wait is met.
    assertEquals(5, Play.pieceAt("c2"));
    assertEquals(-1, Play.pieceAt("c4"));
  }

  @Test
  public void castlingNeedsOnlyTheOwnRook() throws Exception {
    this.peer = Play.table(true);
    Play.play(this.peer, "b2", "b3", "a7", "a6", "c1", "b2", "a6", "a5", "b2", "g7", "a5", "a4", "g7", "h8",
              "b7", "b6", "e2", "e3", "b6", "b5", "g1", "f3", "c7", "c6", "f1", "e2", "c6", "c5", "e1", "g1");
    assertEquals(2, Play.pieceAt("g1"));
    assertEquals(0, Play.pieceAt("f1"));
  }

  @Test
  public void aMateCheckPutsBackThePieceItTriedToTake() throws Exception {
    this.peer = Play.table(true);
    Play.play(this.peer, "e2", "e3", "a7", "a5", "e1", "e2", "a5", "a4", "e2", "d3", "b7", "b6",
              "d3", "c4", "b6", "b5", "c4", "b5", "c7", "c6");
    assertEquals(5, Play.pieceAt("a4"));
    Play.move("b5", "c4");
  }
}
