package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The chess rules the game screen checks, played through its keys against an opponent socket.
public class RulesTest {
  private Play.Peer peer;

  @BeforeClass
  public static void start() throws Exception {
    Play.start();
  }

  @After
  public void leave() throws Exception {
    Play.leave(this.peer);
  }

  @Test
  public void aCheckThatCanBeBlockedIsNoMate() throws Exception {
    this.peer = Play.table(false);
    this.peer.move("e2", "e4");
    Play.move("f7", "f6");
    this.peer.move("d1", "h5");
    Play.move("g7", "g6");
    assertEquals(5, Play.pieceAt("g6"));
  }

  @Test
  public void theMatedWhiteSideResigns() throws Exception {
    this.peer = Play.table(true);
    Play.move("f2", "f3");
    this.peer.move("e7", "e5");
    Play.move("g2", "g4");
    this.peer.move("d8", "h4");
    this.peer.expect(28677);
  }

  @Test
  public void theMatedBlackSideResignsWhenTheMatingQueenTakes() throws Exception {
    this.peer = Play.table(false);
    this.peer.move("e2", "e4");
    Play.move("e7", "e5");
    this.peer.move("f1", "c4");
    Play.move("b8", "c6");
    this.peer.move("d1", "h5");
    Play.move("g8", "f6");
    this.peer.move("h5", "f7");
    this.peer.expect(28677);
  }

  @Test
  public void aPawnDoesNotJumpOverAPiece() throws Exception {
    this.peer = Play.table(true);
    Play.move("b1", "c3");
    this.peer.move("h7", "h6");
    Play.cursor(Play.square("c2", true));
    Play.keys(53);
    Play.cursor(Play.square("c4", true));
    Play.keys(53);
    Play.move("d2", "d4");
    assertEquals(5, Play.pieceAt("c2"));
    assertEquals(-1, Play.pieceAt("c4"));
  }

  @Test
  public void castlingNeedsOnlyTheOwnRook() throws Exception {
    this.peer = Play.table(true);
    String[] moves = {"b2", "b3", "a7", "a6", "c1", "b2", "a6", "a5", "b2", "g7", "a5", "a4", "g7", "h8",
                      "b7", "b6", "e2", "e3", "b6", "b5", "g1", "f3", "c7", "c6", "f1", "e2", "c6", "c5"};
    for (int i = 0; i < moves.length; i += 4) {
      Play.move(moves[i], moves[i + 1]);
      this.peer.move(moves[i + 2], moves[i + 3]);
    }
    Play.move("e1", "g1");
    assertEquals(2, Play.pieceAt("g1"));
    assertEquals(0, Play.pieceAt("f1"));
  }

  @Test
  public void aMateCheckPutsBackThePieceItTriedToTake() throws Exception {
    this.peer = Play.table(true);
    String[] moves = {"e2", "e3", "a7", "a5", "e1", "e2", "a5", "a4", "e2", "d3", "b7", "b6",
                      "d3", "c4", "b6", "b5", "c4", "b5", "c7", "c6"};
    for (int i = 0; i < moves.length; i += 4) {
      Play.move(moves[i], moves[i + 1]);
      this.peer.move(moves[i + 2], moves[i + 3]);
    }
    assertEquals(5, Play.pieceAt("a4"));
    Play.move("b5", "c4");
  }
}
