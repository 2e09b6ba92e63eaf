package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

// The start, the hall and its connection, with the stand-in server.
public class HallTest extends AtTable {
  @After
  public void restartTheServer() throws Exception {
    // Only the dropped-server test kills the process. It is restarted on the same Play.port, which
    // the MIDlet's jad already names, so later tests can join again.
    if (!Play.server.isAlive()) {
      Play.server.waitFor();
      Play.startServer();
    }
  }

  @Test
  public void joiningShowsTheGameWithItsStartPrompt() throws Exception {
    this.peer = Play.table(true);
    ChessCanvas canvas = Play.canvas();
    assertTrue(canvas.promptText.startsWith("(数字键0)开始游戏"));
    assertEquals("bob", canvas.players[canvas.findSideIndex(1)].name);
    assertEquals(3, Play.pieceAt("d1"));
  }

  @Test
  public void chatIsSentAndReceived() throws Exception {
    // With false, the opponent socket joins first and takes seat 0. The server relays CHAT only to
    // clients at the table with chat switched on, so bob's CHATROOM packet has to come before his
    // CHAT packet.
    this.peer = Play.table(false);
    Play.until(() -> Play.hall.inChatRoom);
    Packet enter = Play.Peer.packet(12, Connection.CHATROOM);
    enter.putInt(8, 1);
    this.peer.send(enter);
    Packet chat = Play.Peer.packet(30, Connection.CHAT);
    chat.putBytes(8, "bob".getBytes(), 3);
    chat.putBytes(28, "hi".getBytes(), 2);
    this.peer.send(chat);
    Play.until(() -> Play.canvas().chatRequested);
    Play.keys(51);
    Form window = (Form) Play.current();
    assertEquals("bob：hi\n", ((StringItem) window.get(0)).getText());
    ((TextField) window.get(1)).setString("hello");
    Play.press("发送");
    assertEquals("hello", this.peer.expect(Connection.CHAT).getStringAt(28));
    Play.press("返回");
    Play.until(() -> Play.current() instanceof ChessCanvas);
  }

  @Test
  public void theOpponentLeavingEndsTheTable() throws Exception {
    this.peer = Play.table(true);
    this.peer.send(Play.Peer.packet(8, Connection.LEAVE));
    Play.until(() -> Play.current() instanceof DialogBox);
    Play.press("确定");
    Play.until(() -> Play.current() instanceof GameContext);
  }

  @Test
  public void aDroppedServerLeadsToTheHall() throws Exception {
    this.peer = Play.table(true);
    Play.server.destroy();
    Play.until(() -> Play.current() instanceof DialogBox);
    assertEquals("网络连接已经断开，请点击确定进入大厅。", ((StringItem) ((Form) Play.current()).get(0)).getText());
    Play.press("确定");
    Play.until(() -> Play.current() instanceof GameContext);
  }
}
