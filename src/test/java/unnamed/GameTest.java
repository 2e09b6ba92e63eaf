/*
 * End-to-end tests of the game screen. The player's side is driven with Play's key, cursor and
 * popup helpers, and the opponent's side with a Play.Peer socket that sends and expects raw
 * packets. Most tests seat the MIDlet with Play.table and store the peer that AtTable's @After
 * removes. Assertions read the canvas directly (pieceAt, gameStage, players, moveCount) or the
 * packets the peer receives. Play.until waits for conditions that other threads change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// Each job of the game screen, through the MIDlet, the hall and the stand-in server, the opponent a socket.
public class GameTest extends AtTable {
  /**
   * Builds a 16-byte packet of the given command with the answer int at offset 8.
   */
  private static Packet reply(int command, int answer) {
    Packet packet = Play.Peer.packet(16, command);
    packet.putInt(8, answer);
    return packet;
  }

  private void peerIsReady() throws Exception {
    // Sends 72 bytes with the name bob at 12 and 10 at 36, then waits until the peer receives
    // 28673 in turn.
    Packet ready = Play.Peer.packet(72, 28673);
    ready.putBytes(12, "bob".getBytes(), 3);
    ready.putInt(36, 10);
    this.peer.send(ready);
    this.peer.expect(28673);
  }

  @Test
  public void aMoveShowsOnBothSidesAndAnIllegalOneIsNotSent() throws Exception {
    this.peer = Play.table(true);
    // g1 to g3 is not a legal knight move, so nothing may be sent for it: the first move packet
    // the peer gets must be the one for e2 to e4.
    Play.cursor(Play.square("g1", true));
    Play.keys(53);
    Play.cursor(Play.square("g3", true));
    Play.keys(53);
    Play.move("e2", "e4");
    Packet move = this.peer.expect(28674);
    // The shorts read column 4, row 6 to row 4, with column a as 0 and rank 8 as row 0; the
    // watcher test sends the same four values.
    assertEquals(4, move.getShort(8));
    assertEquals(6, move.getShort(10));
    assertEquals(4, move.getShort(14));
    assertEquals(5, Play.pieceAt("e4"));
    // The peer's reply move must appear on the MIDlet's board, leaving e7 empty (-1).
    this.peer.move("e7", "e5");
    assertEquals(5, Play.pieceAt("e5"));
    assertEquals(-1, Play.pieceAt("e7"));
  }

  @Test
  public void enPassantAndPromotionThroughTheChoice() throws Exception {
    this.peer = Play.table(true);
    // Moves alternate between the sides. e5 takes on d6 in passing, so the pawn that had just
    // reached d5 must be gone.
    Play.play(this.peer, "e2", "e4", "a7", "a6", "e4", "e5", "d7", "d5", "e5", "d6");
    assertEquals(-1, Play.pieceAt("d5"));
    // d6 takes on c7, and the peer's h-pawn move gives the turn back for the promotion.
    Play.play(this.peer, "h7", "h6", "d6", "c7", "h6", "h5");
    Play.cursor(Play.square("c7", true));
    Play.keys(53);
    Play.cursor(Play.square("b8", true));
    // Fire on b8 opens the promotion choice; one step left moves the choice before the last fire
    // confirms it.
    Play.keys(53, GameFrame.KEY_LEFT);
    // moveCount is read before the confirming fire, so the wait below sees exactly one new move.
    int count = Play.canvas().moveCount;
    Play.keys(53);
    Play.until(() -> Play.canvas().moveCount == count + 1);
    assertEquals(1, Play.pieceAt("b8"));
  }

  @Test
  public void theSideWhoseTimeRunsOutLoses() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    long now = System.currentTimeMillis();
    // Two clock calls 601000 ms apart make 601 s pass on the game clock in one tick, with no
    // real-time wait.
    canvas.updateClock(now);
    canvas.updateClock(now + 601000L);
    this.peer.expect(28677);
    Play.until(() -> canvas.gameStage == 1);
    // The win is credited to the side at seat 1.
    assertEquals(1, canvas.players[canvas.findSideIndex(1)].wins);
  }

  @Test
  public void bothReadySetTheBoardAgain() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    // Each round the peer's 28677 ends the game at stage 1, then the MIDlet readies in a different
    // way: the 0 key, popup entry 0, or autoReady once the peer answers. Each way must send 28673
    // and, once the peer is ready too, set the board back to 32 pieces.
    for (int round = 0; round < 3; round++) {
      Renderer.settings.autoReady = round == 2;
      this.peer.send(Play.Peer.packet(12, 28677));
      Play.until(() -> canvas.gameStage == 1);
      if (round == 0) {
        Play.keys(48);
      } else if (round == 1) {
        Play.popup(0);
      } else {
        this.peer.send(reply(-2147454971, 1));
      }
      this.peer.expect(28673);
      peerIsReady();
      Play.until(() -> canvas.gameStage == 0);
      assertEquals(32, count(canvas));
    }
    // Settings are static, so autoReady is put back for the tests that follow.
    Renderer.settings.autoReady = false;
  }

  /**
   * Counts occupied squares; pieceIdAt returns a negative id for empty ones.
   */
  private static int count(ChessCanvas canvas) {
    int pieces = 0;
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        pieces += canvas.pieceIdAt(x, y) < 0 ? 0 : 1;
      }
    }
    return pieces;
  }

  @Test
  public void undoRequestsAnsweredBothWays() throws Exception {
    this.peer = Play.table(true);
    Play.move("e2", "e4");
    // Popup entry 1 with a yes answer must send 28675 with 0 at offset 12.
    Play.popup(1);
    Play.answer(true);
    assertEquals(0, this.peer.expect(28675).getInt(12));
    // The peer accepts with 1. The MIDlet sends -2147454973 on and shows the notice, and e4 must
    // be empty again.
    this.peer.send(reply(-2147454973, 1));
    this.peer.expect(-2147454973);
    Play.dismiss("对方同意悔棋");
    assertEquals(-1, Play.pieceAt("e4"));
    Play.move("d2", "d4");
    // Now the peer asks and the player refuses: the refusal travels as 2 at offset 8, and d4 keeps
    // its piece.
    this.peer.send(reply(28675, 0));
    Play.answer(false);
    assertEquals(2, this.peer.expect(-2147454973).getInt(8));
    assertEquals(5, Play.pieceAt("d4"));
  }

  @Test
  public void drawOffersAnsweredBothWays() throws Exception {
    this.peer = Play.table(true);
    Play.move("e2", "e4");
    // Popup entry 3 makes the offer; after the peer's refusal (2) the game must stay at stage 2.
    Play.popup(3);
    Play.answer(true);
    this.peer.expect(28676);
    this.peer.send(reply(-2147454972, 2));
    this.peer.expect(-2147454972);
    Play.dismiss("对方不同意和棋");
    assertEquals(2, Play.canvas().gameStage);
    // Accepting the peer's offer sends 1 and ends the game at stage 1.
    this.peer.send(reply(28676, 0));
    Play.answer(true);
    assertEquals(1, this.peer.expect(-2147454972).getInt(8));
    Play.until(() -> Play.canvas().gameStage == 1);
  }

  @Test
  public void colourSwapsAnsweredBothWays() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    // Refusing the peer's 28672 request sends 2 at offset 8 before the notice is dismissed.
    this.peer.send(reply(28672, 0));
    Play.answer(false);
    assertEquals(2, this.peer.expect(-2147454976).getInt(8));
    Play.dismiss("对方不同意交换");
    // Popup entry 4 makes the request; after the peer accepts with 1, the side at seat 0 must play
    // colour 1.
    Play.popup(4);
    Play.answer(true);
    this.peer.expect(28672);
    this.peer.send(reply(-2147454976, 1));
    Play.until(() -> canvas.players[canvas.findSideIndex(0)].color == 1);
    assertEquals(2, Play.pieceAt("e8"));
  }

  @Test
  public void resigningEndsTheGameForTheOpponent() throws Exception {
    this.peer = Play.table(true);
    // Popup entry 2, confirmed, sends 28677 and credits the win to players[1].
    Play.popup(2);
    Play.answer(true);
    this.peer.expect(28677);
    Play.until(() -> Play.canvas().gameStage == 1);
    assertEquals(1, Play.canvas().players[1].wins);
  }

  @Test
  public void theOpponentsResignationIsReportedAsOurWinUnderBothNames() throws Exception {
    this.peer = Play.table(true, "王后");
    Packet resign = Play.Peer.packet(12, 28677);
    resign.putInt(8, 1);
    Packet result;
    // the server keeps the result to itself: read it from the queue, the writer held back meanwhile
    synchronized (NetworkStatus.queue) {
      Play.canvas().handlePacket(28677, resign);
      result = (Packet) NetworkStatus.queue.lastElement();
    }
    // The two 20-byte name fields sit back to back, the MIDlet's own name first at 8 and the
    // opponent's at 28, so the ints start at 8 + 20 + 20 = 48.
    assertEquals(28684, result.getInt(0));
    assertEquals("王后", result.getString(8, 20));
    assertEquals("bob", result.getString(28, 20));
    assertEquals(1, result.getInt(48));
    assertEquals(0, result.getInt(52));
  }

  @Test
  public void theMenuItemsReachTheirScreens() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    // Chat is on by default, so the TABLE's chat room request must be answered before the menu is
    // tested.
    Play.until(() -> Play.hall.inChatRoom);
    // -6 opens the menu. Each pass steps one item further right, so the four screens are reached
    // in turn and each is left with its own back label.
    Play.keys(-6);
    assertTrue(canvas.menuOpen);
    String[] titles = {"聊天室", "游戏设置", "用户信息", "帮助"};
    String[] back = {"返回", "取消", "返回", "返回"};
    for (int i = 0; i < titles.length; i++) {
      Play.keys(GameFrame.KEY_RIGHT, 53);
      Play.until(() -> Play.current() instanceof Form);
      assertEquals(titles[i], Play.current().getTitle());
      Play.press(back[i]);
      Play.until(() -> Play.current() == canvas);
    }
    // Two lefts from the help item reach the settings screen. Ticking all three boxes must turn on
    // sound and autoReady and block chat, and blocking chat also leaves the chat room.
    Play.keys(GameFrame.KEY_LEFT, GameFrame.KEY_LEFT, 53);
    Play.until(() -> Play.current() instanceof Form);
    ChoiceGroup choices = (ChoiceGroup) ((Form) Play.current()).get(0);
    choices.setSelectedFlags(new boolean[] {true, true, true});
    Play.press("确定");
    Play.until(() -> !Play.hall.inChatRoom);
    assertTrue(SoundManager.enabled && Renderer.settings.autoReady && !Renderer.settings.chatEnabled);
    // The static settings are restored for the other tests.
    SoundManager.enabled = Renderer.settings.autoReady = false;
    Renderer.settings.chatEnabled = true;
    // Two more lefts reach the item that closes the menu.
    Play.keys(GameFrame.KEY_LEFT, GameFrame.KEY_LEFT, 53);
    assertFalse(canvas.menuOpen);
  }

  @Test
  public void theShortcutKeys() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    // Key codes are MIDP's: 57 is KEY_NUM9 (help), 42 is KEY_STAR, 51 is KEY_NUM3 (chat) and 35 is
    // KEY_POUND, which toggles chatEnabled.
    Play.keys(57);
    Play.until(() -> "帮助".equals(Play.current().getTitle()));
    Play.press("返回");
    Play.until(() -> Play.current() == canvas);
    Play.keys(42);
    assertTrue(SoundManager.enabled);
    Play.keys(42);
    Play.until(() -> Play.hall.inChatRoom);
    Play.keys(51);
    Play.until(() -> Play.current() instanceof ChatWindow);
    Play.press("返回");
    Play.until(() -> Play.current() == canvas);
    // With chat blocked by #, 3 shows an alert instead of the chat window; the next # unblocks it.
    Play.keys(35, 51);
    Play.until(() -> Play.current() instanceof Alert);
    assertTrue(((Alert) Play.current()).getString().startsWith("聊天功能已被屏蔽"));
    Play.keys(35);
    assertTrue(Renderer.settings.chatEnabled);
  }

  @Test
  public void exitAsksFirstAndWarnsOfThePenaltyDuringAGame() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    // The exit item sits one step left of where the menu opens; before any move, its dialog can be
    // cancelled back to the canvas.
    Play.keys(-6, GameFrame.KEY_LEFT, 53);
    Play.until(() -> Play.current() instanceof DialogBox);
    Play.press("取消");
    Play.until(() -> Play.current() == canvas);
    Play.keys(-6);
    Play.move("e2", "e4");
    // After a move, the dialog warns of a penalty; confirming returns to the hall, and the peer
    // then receives a MESSAGE.
    Play.keys(-6, GameFrame.KEY_LEFT, 53);
    Play.until(() -> Play.current() instanceof DialogBox);
    assertEquals("强行退出游戏将被扣分，您是否要强行退出游戏？", text());
    Play.press("确定");
    Play.until(() -> Play.current() instanceof GameContext);
    this.peer.expect(Connection.MESSAGE);
  }

  private static String text() {
    return ((StringItem) ((Form) Play.current()).get(0)).getText();
  }

  @Test
  public void aWatcherSeesTheReplayAndMovesNothing() throws Exception {
    // Here both peers sit first and play e2 to e4, coded as in the first test, before the MIDlet
    // joins as alice and becomes a watcher.
    Play.start();
    this.peer = new Play.Peer("bob", true);
    Play.Peer black = new Play.Peer("carol", false);
    try {
      this.peer.expect(Connection.TABLE);
      Packet move = Play.Peer.packet(40, 28674);
      move.putShort(8, (short) 4);
      move.putShort(10, (short) 6);
      move.putShort(12, (short) 4);
      move.putShort(14, (short) 4);
      this.peer.send(move);
      this.peer.expect(28674);
      ((TextField) Play.hall.get(0)).setString("alice");
      Play.press("进入");
      Play.until(() -> Play.current() instanceof ChessCanvas && !Play.canvas().loading);
      assertTrue(Play.hall.watching);
      assertEquals(5, Play.pieceAt("e4"));
      // As a watcher, fire, up, fire must leave no square selected.
      Play.keys(53, GameFrame.KEY_UP, 53);
      assertEquals(-1, Play.canvas().moveFrom[0]);
      Play.keys(-6, GameFrame.KEY_LEFT, 53);
      Play.until(() -> Play.current() instanceof DialogBox);
      assertEquals("您是否要退出旁观返回大厅？", text());
      Play.press("确定");
      Play.until(() -> Play.current() instanceof GameContext);
    } finally {
      // The second peer is removed here; the first is removed by @After.
      Play.leave(black);
    }
  }

  @Test
  public void theOpponentsDroppedConnectionIsFlagged() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    // Closing the peer's socket must mark seat 1's player with state 4, and a new bob connecting
    // must restore state 1.
    this.peer.close();
    Play.until(() -> canvas.players[1].state == 4);
    this.peer = new Play.Peer("bob", false);
    Play.until(() -> canvas.players[1].state == 1);
  }

  @Test
  public void aPromptCountdownAnswersItself() throws Exception {
    this.peer = Play.table(true);
    // No answer is given, so the prompt must run out and send the refusal, 2, by itself.
    this.peer.send(reply(28672, 0));
    assertEquals(2, this.peer.expect(-2147454976).getInt(8));
  }
}
