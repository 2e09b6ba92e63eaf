/*
 * Runs one networked two-player chess table on a 208 by 208 pixel full-screen canvas. It loads the
 * sprite sheet, draws the board, pieces, player panels and clocks, and turns key presses into
 * cursor moves, menu actions and outgoing packets. Packets from the host connection come in
 * through handlePacket and change the board. Board state lives in parallel arrays indexed by side
 * and slot (pieceTypes, piecePositions, moveCounts). The move checks borrow the shared currentSide
 * and pieceIndex fields, flipping and restoring them as they probe positions. All modal prompts
 * share one set of prompt fields and one Timer, whose countdown ends in afterPrompt, which sends
 * the current answer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One object serves as game listener, menu listener, dialog listener and settings-form command
 * listener, so every callback lands here and works on the same shared fields.
 */
public final class ChessCanvas extends Canvas
    implements GameListener, ActionListener, CommandListener, DialogListener {
  private MIDlet midlet;
  public Display display;
  public MenuItem[] menuItems;
  public OverlayPanel overlayPanel;
  private Image[][] menuIcons;
  public ChatWindow chatWindow;
  /**
   * Index into players of the side to move. The move checks also overwrite it for a moment,
   * flipping it to look from the other side and flipping it back before they return.
   */
  public int currentSide;
  /**
   * True once a piece of the side to move has been picked with the confirm key and moveFrom holds
   * its square; the next confirm either moves it, reselects, or drops it.
   */
  public boolean pieceSelected;
  public MenuContainer popupMenu;
  public MenuContainer mainMenu;
  public MenuItem[] popupItems;
  private Image[] flagImages;
  public Image[][] popupIcons;
  public boolean menuOpen;
  public boolean initialized;
  /**
   * Time of the last keep-alive; updateClock sends another one once more than 59 seconds have
   * passed since this value.
   */
  private long lastSyncTime;
  public PlayerState[] players;
  public boolean clockRunning;
  /**
   * Timestamp of the previous clock update; 0 means none has happened since resetClock, so the
   * next update only records the time. Guarded by clockLock.
   */
  private long lastTickTime = 0L;
  /**
   * Milliseconds under one whole second carried from one clock update to the next, so short update
   * gaps still add up to charged seconds.
   */
  private long accumulatedMillis = 0L;
  private Object clockLock;
  /**
   * While set, updateClock runs but takes no time off the side to move. It is set when a move or
   * request has been sent or a new game waits for players, and cleared when the answer or the move
   * arrives.
   */
  private boolean waitingForOpponent;
  public boolean chatPending;
  public boolean popupOpen;
  /**
   * The single countdown timer for prompts; startTimer always cancels and replaces it, so at most
   * one countdown runs at a time.
   */
  private Timer timer = new Timer();
  /**
   * Half-moves applied in the current game. Its parity decides in onMoveReceived whether incoming
   * coordinates must be rotated, and values of 1 or less enable the early-timeout rule in
   * checkTimeout.
   */
  public int moveCount;
  public boolean timeWarned;
  public boolean promptActive;
  public int lineCells;
  /**
   * Character offsets where wrapped prompt lines start. Slot 0 stays 0, and the first zero slot
   * after it ends the list, so at most 19 lines can be recorded.
   */
  public int[] textLineBreaks;
  /**
   * Seconds left on the current prompt. tick lowers it once per second, the prompt box shows it,
   * and paint draws the prompt only while it is above zero.
   */
  public int promptTimeout;
  public boolean promptHasButtons;
  public String promptText;
  public boolean choiceYes;
  /**
   * Which question the prompt asks: 0 a plain notice, -1 a waiting notice that never counts down,
   * 2 to 10 the swap, resign, draw, undo and restart questions, and 11 the promotion picker. Both
   * the confirm key and the countdown's end dispatch on it.
   */
  public short promptType;
  private Form settingsForm;
  private ChoiceGroup settingsChoices;
  private Command okCommand;
  private Command cancelCommand;
  public boolean loading;
  /**
   * Slot of the piece being moved or examined. It is shared scratch for the move checks: canMove,
   * isPieceOnSide and isStalemated overwrite it, and the attack probes save and restore it around
   * each test.
   */
  public int pieceIndex;
  /**
   * Bits 0 and 1 of the flags field in the table record; loadSavedGame refuses a table with both
   * set, and sendResult reports bit 0.
   */
  public boolean remoteFlagOne;
  public boolean remoteFlagTwo;
  /**
   * Number of quiet half-moves after which applyMove offers a draw.
   */
  public int stallLimit;
  /**
   * Selects the clock mode: when true the total and extra minute and second fields apply,
   * otherwise minutes plus a per-move increment.
   */
  public boolean longTimer;
  public int minutes;
  public int increment;
  public int totalMinutes;
  public int totalSeconds;
  public int extraMinutes;
  public int extraSeconds;
  /**
   * Board cursor as column and row, -1 when there is none. It also serves as the destination of
   * the move being sent or applied.
   */
  public int[] selectedSquare = {-1, -1};
  /**
   * Origin square of the move being built, -1 in both entries when no piece is picked.
   */
  public int[] moveFrom = {-1, -1};
  public int maxTextWidth;
  public int cellWidth = 4;
  public int cellHeight = 4;
  public int paddingRows = 2;
  public int paddingCols = 3;
  public int textRows = 5;
  public Image[] images;
  /**
   * Table phase, also used to pick the popup buttons. Stage 1 means waiting for players to get
   * ready and hides the pieces; onReady sets it to 2 minus the number of ready players; after each
   * move it becomes 2 on the opponent's turn, or 3 or 4 on this player's turn, with 3 only after
   * the first move.
   */
  public byte gameStage;
  public int lightSquare;
  public int darkSquare;
  /**
   * Piece type of each of the 16 slots per side, using the numbering above setupPieces; -1 marks a
   * captured piece, which pieceIdAt and the painters skip.
   */
  public int[][] pieceTypes;
  /**
   * Column and row of each slot. The board is always shown from this viewer's side: its own pieces
   * start on rows 6 and 7, the opponent's on rows 0 and 1.
   */
  public int[][][] piecePositions;
  public int[][] moveHistory;
  /**
   * How many times each slot has moved. It takes away castling rights, marks a pawn's first move
   * and, at exactly 1, allows an en passant capture of that pawn.
   */
  public int[][][] moveCounts;
  /**
   * The fields from here to capturedIndex describe the last applied half-move so undoMove can
   * revert it: whether it captured, the victim's type and slot, and whether a pawn was promoted.
   */
  public boolean lastCapture;
  public int[][] lastMove;
  public int capturedType;
  public boolean lastPromoted;
  public byte capturedIndex;
  public byte requestedSide;
  public int startSide;
  /**
   * Half-moves since the last pawn move or capture; compared against stallLimit in applyMove.
   */
  public byte quietMoves;
  /**
   * Slot of the piece standing on the destination of the move being applied, or -1 for an empty
   * square.
   */
  public int targetIndex;
  /**
   * Undo requests and draw offers made by this player in the current game; showPopupMenu hides the
   * matching button once the count reaches 1.
   */
  public byte undoCount;
  public byte drawOffers;
  /**
   * Fixed on the first move of a game: true when that move's origin held a piece of the side to
   * move in this viewer's coordinates. onMoveReceived derives from it which moves need rotating.
   */
  public boolean firstMoverSameView;
  /**
   * While the promotion picker is open it is the highlighted slot, 0 to 3. On the wire it is the
   * piece type plus one, with 0 meaning no promotion.
   */
  public int promoteIndex;
  /**
   * Full time per player in seconds, derived from the clock settings; clocks are reset to it at
   * each new game and color swap.
   */
  public int turnSeconds;
  public boolean resigned;
  /**
   * Loading notice box as left x, top y and width; its height is the font height plus 8.
   */
  public int[] loadingBox;
  /**
   * When true the seconds of a clock are drawn one row below the minutes instead of beside them.
   */
  public boolean compactTimer;
  public byte squareSize;
  public byte buttonHeight;
  public byte buttonWidth;
  public byte iconWidth;
  public byte iconHeight;
  public byte digitWidth;
  public byte digitHeight;
  public byte cellSize;
  public byte boardMargin;
  public byte pieceSize;
  public byte chatIconWidth;
  public byte popupItemWidth;
  public byte popupItemHeight;
  /**
   * Screen positions of the board and the two player panels. The self variants belong to the panel
   * placed at ownX and ownY, the other variants to the opponent's panel at oppX and oppY.
   */
  public int boardX;
  public int boardY;
  public int ownX;
  public int ownY;
  public int oppX;
  public int oppY;
  public int selfNumX;
  public int selfNumY;
  public int otherNumX;
  public int otherNumY;
  public int chatIconX;
  public int chatIconY;
  public int selfPieceX;
  public int selfPieceY;
  public int otherPieceX;
  public int otherPieceY;
  public int selfMinX;
  public int selfMinY;
  public int otherMinX;
  public int otherMinY;
  // When set, move checks temporarily place the moving piece on the target square
  private boolean simulateMove;
  public GameContext host;
  public Layout layout;
  /**
   * Set when a chat message waits to be read while the chat window is hidden; it switches the chat
   * icon to its second frame.
   */
  public boolean chatRequested;
  private boolean chatVisible;
  /**
   * Screen to return to when the chat window or an alert closes; cleared after use.
   */
  public Displayable returnScreen;
  /**
   * Background fill colour shared by all instances because it is static.
   */
  public static int backgroundColor = 33412;

  /**
   * Shown by key 9 and the help menu item. The constructor appends the shortcut key list and
   * further help lines to this static string.
   */
  public static String helpText =
      "国际象棋由黑白两棋组成，执白先行，国际象棋的对局目的是把对方的王将死。\n" +

      "详细规则、胜负判定方法：\n" +

      "一方的王受到对方棋子攻击时，成为王被照将，攻击方称为“将军”，此时被攻击方必须立即“应将”，如果无法避开将军，王即被将死。除“将死”外，还有“超时判负”与“和局”。\n" +

      "以下情况，和局：\n" + "1、一方轮走时，提议作和，对方同意；\n" +
      "2、双方都无法将死对方王时，判和；\n" +
      "3、一方连续不断将军，对方王却无法避开将军时，成为“长将和”；\n" +

      "4、轮到一方走棋，王没有被将军，但却无路可走，成为“逼和”；\n" + "5、对局中同一局面出现三次，而且每次都是同一方走的，判为和局。\n\n" +

      "走子规则：\n" + "王：横、直、斜都可以走，但每招限走一步。\n" +

      "后：横、直、斜都可以走，步数不受限制，但不能越子。它是国际象棋中威力最大的子。\n" +

      "象：只能斜走。格数不限，不能越子。每方有两象，一个占白格，一个占黑格。\n" +

      "马：每步棋先横走或直走一格，然后再斜走一格，可以越子，也没有“中国象棋”中“蹩马腿”的限制。\n" +

      "兵：只能向前直走，每着只能走一格。但走第一步时，可以最多直进两格。兵的吃子方法与行棋方向不一样，它是直进斜吃，即如果兵的斜进一格内有对方棋子，就可以吃掉它而占据该格。\n\n" +

      "特殊着法：\n" +
      "1、吃过路兵：如果对方的兵第一次行棋且直进两格，刚好形成本方有兵与其横向紧贴并列，则本方的兵可以立即斜进，把对方的兵吃掉。这个动作必须立刻进行，缓着后无效。\n" +
      "2、兵的升变：任何一个兵直进达到对方底线时，即可升变为除“王”和“兵”以外的任何一种棋子。\n" +
      "3、王车易位：每局棋中，双方各有一次机会，让王朝车的方向移动两格，然后车越过王，放在与王紧邻的一格上。王车易位根据左右分为“长易位”和“短易位”。\n" +
      "在下面四种情况下，王车易位不允许：\n" +
      "1、王或车已经移动过；\n" +
      "2、王和车之间有其他棋子阻隔；\n" +
      "3、王正被对方将军；\n" +
      "4、王经过或达到的位置受对方棋子的攻击。\n\n" +

      "功能选项:\n" +

      "返回：关闭系统菜单，返回游戏界面。\n" +

      "聊天室：可以同参与游戏的玩家聊天。\n" +

      "设置：游戏的功能设置。\n" +

      "用户: 查看用户信息。\n" +

      "帮助：游戏的使用方法。\n" +

      "退出：返回到游戏大厅，游戏将会退出。";

  /**
   * Builds the canvas in full-screen mode, loads sprites and menus, allocates board arrays for two
   * sides of 16 slots each and fixes every screen position on the 208 by 208 layout.
   */
  public ChessCanvas(MIDlet midlet, GameContext host) {
    setFullScreenMode(true);
    this.midlet = midlet;
    this.host = host;
    this.display = Display.getDisplay(this.midlet);
    // Must run before the position math below, because loadResources inside it sets iconHeight and
    // squareSize, which the number and piece-icon offsets read.
    initScreens();
    this.clockLock = new Object();
    this.players = new PlayerState[2];
    for (int i = 0; i < this.players.length; i++) {
      this.players[i] = new PlayerState();
    }
    this.textLineBreaks = new int[20];
    this.pieceTypes = new int[2][16];
    this.piecePositions = new int[2][16][2];
    this.moveHistory = new int[32][2];
    this.moveCounts = new int[2][16][1];
    this.lastMove = new int[2][2];
    this.lightSquare = 16764820;
    this.darkSquare = 9725266;
    this.loadingBox = new int[3];
    // Centres the loading box: its width is the text width plus 6 pixels of padding on each side.
    // For a text 100 pixels wide the box is 112 wide and starts at x = (208 - 100 - 12) / 2 = 48.
    int textWidth = GameUtil.font.stringWidth("正在接收历史数据..");
    this.loadingBox[0] = (208 - textWidth - 12) / 2;
    this.loadingBox[1] = (208 - GameUtil.fontHeight - 8) / 2;
    this.loadingBox[2] = textWidth + 12;
    this.compactTimer = true;
    this.cellSize = 17;
    this.boardMargin = 6;
    this.pieceSize = 15;
    this.boardX = 40;
    this.boardY = 28;
    this.ownX = 10;
    this.ownY = 132;
    this.oppX = this.ownX;
    this.oppY = 32;
    this.selfNumX = 17;
    // Own wins number sits just above the own avatar and the own piece icon above that; the
    // opponent's number and icon sit just below its avatar.
    this.selfNumY = this.ownY - this.iconHeight - 1;
    this.otherNumX = this.selfNumX;
    this.otherNumY = this.oppY + this.squareSize + 1;
    this.selfPieceX = 14;
    this.selfPieceY = this.selfNumY - this.pieceSize;
    this.otherPieceX = this.selfPieceX;
    this.otherPieceY = this.otherNumY + this.iconHeight;
    this.chatIconX = 12;
    this.chatIconY = 86;
    this.selfMinX = 12;
    this.selfMinY = this.ownY + this.squareSize;
    this.otherMinX = this.selfMinX;
    this.otherMinY = 8;
    this.maxTextWidth = 168;

    helpText = helpText +
        "\n\n快捷键：\n　左软键：唤醒／隐藏功能菜单。\n　右软键：控制游戏按钮“开始”（开始游戏）、“悔棋”、“认输”、“和棋”、“交换”（交换颜色）。\n\n　3：进入聊天室\n　0：开始游戏\n　5：确定\n　9：游戏帮助\n　＊：声音开关\n　＃：聊天信息开关";

    helpText = helpText +
        "\n\n示例客服电话：\n000-00000000。\n示例客服信箱：\nsupport@mail.example。\n示例手机游戏主页：\nhttp://games.example。";

    // Height of one text line in cells, rounded up by adding one: a 14-pixel font with 4-pixel
    // cells gives 14 / 4 + 1 = 4 cells.
    this.lineCells = GameUtil.font.getHeight() / this.cellHeight + 1;
  }

  /**
   * Reads the packed sprite file and slices it by fixed counts: image 9 holds 11 clock glyphs,
   * image 7 ten number icons, image 2 two avatar frames, image 4 a 6 by 2 grid of main menu
   * buttons, image 8 two flags, image 3 three chat icon frames and image 5 a 5 by 2 grid of popup
   * buttons. Each sheet that is split into pieces is dropped from the images array afterwards.
   */
  private final void loadResources() {
    try {
      this.images = Renderer.loadImages(getClass().getResourceAsStream("/gameres.png"));
      this.digitHeight = (byte) this.images[9].getHeight();
      this.digitWidth = (byte) (this.images[9].getWidth() / 11);
      this.iconHeight = (byte) this.images[7].getHeight();
      this.iconWidth = (byte) (this.images[7].getWidth() / 10);
      this.squareSize = (byte) (this.images[2].getWidth() / 2);
      this.buttonHeight = (byte) (this.images[4].getHeight() / 2);
      this.buttonWidth = (byte) (this.images[4].getWidth() / 6);
      this.menuIcons = Renderer.splitGrid(this.images[4], this.buttonWidth,
                                          this.buttonHeight, 6, 2);
      // Only the split pieces are kept from here on, so later code must read menuIcons instead of
      // images[4]; the same goes for images[8] and images[5] below.
      this.images[4] = null;
      this.flagImages = Renderer.splitStrip(this.images[8],
                                            this.images[8].getWidth() / 2,
                                            this.images[8].getHeight(), 2, 0);
      this.images[8] = null;
      this.chatIconWidth = (byte) (this.images[3].getWidth() / 3);
      this.popupItemWidth = (byte) (this.images[5].getWidth() / 5);
      this.popupItemHeight = (byte) (this.images[5].getHeight() / 2);
      this.popupIcons = Renderer.splitGrid(this.images[5], this.popupItemWidth,
                                           this.popupItemHeight, 5, 2);
      this.images[5] = null;
    } catch (Exception e) {
    }
  }

  /**
   * The layout is treated as connected while its state is 2 or more; startGame lowers the state by
   * 2 once it has taken over.
   */
  public final boolean isConnected() {
    return this.layout.state >= 2;
  }

  /**
   * Registers this canvas with the host before starting, so the host can route later packets and
   * callbacks to it.
   */
  public final boolean startSession(Layout layout) {
    this.layout = layout;
    this.host.gameCanvas = this;
    return startGame(this.layout);
  }

  /**
   * Creates the chat window once, and only while chat is enabled in the settings.
   */
  public final void initChat() {
    if ((Renderer.settings.chatEnabled) && (this.chatWindow == null)) {
      this.chatWindow = new ChatWindow(this, Renderer.app.display, this.host);
    }
  }

  /**
   * Leaves the table through the host and then asks for garbage collection.
   */
  public final void releaseResources() {
    this.host.leaveTable();
    System.gc();
  }

  /**
   * Whenever this canvas becomes visible again, the chat window is no longer the one on screen.
   */
  public final void showNotify() {
    this.chatVisible = false;
  }

  /**
   * Action 1 flags an unread chat message when the chat is not on screen and repaints the 12-pixel
   * chat corner; action 2 returns to the saved screen and forgets it.
   */
  public final void handleAlertAction(int action) {
    switch (action) {
      case 1:
        if (!this.chatVisible) {
          this.chatRequested = true;
        }
        repaintArea(2);
        break;
      case 2:
        this.chatVisible = false;
        if (null != this.returnScreen) {
          this.display.setCurrent(this.returnScreen);
        }
        this.returnScreen = null;
        return;
      default:
        break;
    }
  }

  /**
   * Opens the chat only when chat is enabled and the host is in the chat room; otherwise it shows
   * a tip and returns false. When not in the room it also asks the host to enable chat so a later
   * try can succeed. The window is created on first use and the unread flag is cleared.
   */
  public final boolean openChat() {
    if (!Renderer.settings.chatEnabled) {
      new DialogBox().showTip(
          "聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
      return false;
    }
    if (!this.host.inChatRoom) {
      new DialogBox().showTip(
          "聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
      this.host.setChatEnabled(true);
      return false;
    }

    this.chatVisible = true;
    this.chatRequested = false;
    if (null == this.chatWindow)
      this.chatWindow = new ChatWindow(this, Renderer.app.display, this.host);
    this.chatWindow.setActive(true);
    repaintArea(2);
    return true;
  }

  /**
   * Handles one key. Nothing happens while history loads. While a prompt is up, left and right
   * change the choice and 5 (or -5) answers it. Otherwise 9, star, 3 and pound are shortcuts, 0
   * gets ready, arrows or 2, 4, 6, 8 move the board cursor or the popup selection, -6 toggles the
   * main menu, -7 the popup, and 5 picks or moves a piece. Keys also reach the overlay panel while
   * a menu is open.
   */
  public final void keyPressed(int keyCode) {
    int key = Renderer.mapKey(keyCode);

    if (this.loading) {
      return;
    }
    if (this.promptActive) {
      if ((key != -5) && (key != KEY_NUM5)) {
        if (key == GameFrame.KEY_LEFT) {
          Renderer.playSound(6);
          // The promotion picker wraps around its four slots: left from slot 0 goes to slot 3, and
          // right from slot 3 goes back to 0.
          if (this.promptType == 11) {
            this.promoteIndex--;
            if (this.promoteIndex == -1) {
              this.promoteIndex = 3;
            }
          }
          // With two buttons, left and right both simply flip between yes and no.
          if (this.promptHasButtons) {
            this.choiceYes = !this.choiceYes;
          }
          repaintArea(-1);
          return;
        }
        if (key == GameFrame.KEY_RIGHT) {
          Renderer.playSound(6);
          if (this.promptType == 11) {
            this.promoteIndex++;
            if (this.promoteIndex == 4) {
              this.promoteIndex = 0;
            }
          }
          if (this.promptHasButtons) {
            this.choiceYes = !this.choiceYes;
          }
          repaintArea(-1);
        }
        return;
      }
      Renderer.playSound(6);
      // The answers that send a request return early and skip clearPrompt, because sendAction(0),
      // sendAction(2), requestUndo and requestRestart have just put up the waiting notice through
      // setWaiting, which clearPrompt would wipe out.
      if (this.promptHasButtons) {
        switch (this.promptType) {
          case 2:
            sendSwapReply();
            break;
          case 3:
            if (this.choiceYes) {
              sendAction(0);
              return;
            }
            break;
          case 4:
            if (this.choiceYes)
              sendAction(1);
            break;
          case 5:
            if (this.choiceYes) {
              sendAction(2);
              return;
            }
            break;
          case 6:
            sendDrawReply();
            break;
          case 7:
            sendUndoReply();
            break;
          case 8:
            if (this.choiceYes) {
              requestUndo();
              return;
            }
            break;
          case 9:
            sendRestartReply();
            break;
          case 10:
            if (this.choiceYes) {
              requestRestart();
              return;
            }
            break;
          default:
            break;
        }
        clearPrompt();
        repaintArea(-1);
        return;
      }

      // Maps the picker slot to the wire value, which is the piece type plus one: slots 0, 1, 2
      // and 3 become 1, 2, 4 and 5, that is rook, knight, queen and bishop. For example the
      // default slot 2 becomes 3, then 4, and applyMove turns the pawn into type 3.
      if (this.promptType == 11) {
        // skip the king slot when mapping the choice to a piece type
        this.promoteIndex++;
        if (this.promoteIndex > 2)
          this.promoteIndex++;
        sendMove();
      }
      clearPrompt();
      repaintArea(-1);
      return;
    }

    Renderer.playSound(6);

    if (key == KEY_NUM9) {
      Renderer.showText("帮助", helpText);
      return;
    }

    if (key == KEY_STAR) {
      SoundManager.enabled = !SoundManager.enabled;
      return;
    }

    if (key == KEY_NUM3) {
      openChat();
      return;
    }

    if (key == KEY_POUND) {
      Renderer.settings.chatEnabled = !Renderer.settings.chatEnabled;
      return;
    }

    // Key 0 sends ready only while the table waits for players, this player is not already ready
    // (state 2) and the clock is held.
    if (key == KEY_NUM0 && this.gameStage == 1
        && this.players[findSideIndex(this.host.mySeat)].state != 2
        && this.waitingForOpponent) {
      sendReady();
    }

    // Watchers cannot move the cursor, and left or right are also ignored while either menu is
    // open; anything else falls through to the soft-key checks at the innermost level.
    if ((key != -5) && (key != KEY_NUM5)) {
      if (key != GameFrame.KEY_UP && key != KEY_NUM2 || this.host.watching) {
        if (key != GameFrame.KEY_DOWN && key != KEY_NUM8 || this.host.watching) {
          if (key != GameFrame.KEY_LEFT && key != KEY_NUM4 || this.popupOpen || this.menuOpen || this.host.watching) {
            if (key != GameFrame.KEY_RIGHT && key != KEY_NUM6 || this.popupOpen || this.menuOpen || this.host.watching) {
              if (key == -6) {
                toggleMenu();
                repaintArea(-1);
              } else if (key == -7) {
                if (this.popupOpen) {
                  showPopupMenu(-1);
                  this.popupMenu.hide();
                } else {
                  showPopupMenu(this.gameStage);
                  this.mainMenu.visible = false;
                  this.menuOpen = false;
                }
                repaintArea(-1);
              }
            } else {
              // The cursor moves only on this player's turn and only when it exists; columns wrap
              // around, so right from column 7 goes to column 0.
              if (this.currentSide != findSideIndex(this.host.mySeat))
                return;
              if (this.selectedSquare[0] == -1 || this.selectedSquare[1] == -1)
                return;
              this.selectedSquare[0]++;
              if (this.selectedSquare[0] > 7)
                this.selectedSquare[0] = 0;
              repaintArea(-1);
            }
          } else {
            if (this.currentSide != findSideIndex(this.host.mySeat))
              return;
            if (this.selectedSquare[0] == -1 || this.selectedSquare[1] == -1)
              return;
            this.selectedSquare[0]--;
            if (this.selectedSquare[0] < 0)
              this.selectedSquare[0] = 7;
            repaintArea(-1);
          }
        } else {
          // Down moves the popup selection when the popup is open; with only the main menu open it
          // just repaints, and the key reaches the overlay panel at the end.
          if (!this.popupOpen && !this.menuOpen) {
            if (this.currentSide != findSideIndex(this.host.mySeat))
              return;
            if (this.selectedSquare[0] == -1 || this.selectedSquare[1] == -1)
              return;
            this.selectedSquare[1]++;
            if (this.selectedSquare[1] > 7)
              this.selectedSquare[1] = 0;
          } else if (this.popupOpen) {
            moveMenuSelection(false);
            return;
          }
          repaintArea(-1);
        }
      } else {
        if (!this.popupOpen && !this.menuOpen) {
          if (this.currentSide != findSideIndex(this.host.mySeat))
            return;
          if (this.selectedSquare[0] == -1 || this.selectedSquare[1] == -1)
            return;
          this.selectedSquare[1]--;
          if (this.selectedSquare[1] < 0)
            this.selectedSquare[1] = 7;
        } else {
          if (this.popupOpen) {
            moveMenuSelection(true);
            return;
          }
          // Up while the main menu is open closes it.
          toggleMenu();
        }
        repaintArea(-1);
      }
    } else if (!this.popupOpen && !this.menuOpen && !this.host.watching) {
      if (this.currentSide == findSideIndex(this.host.mySeat)) {
        boolean reselect = false;
        boolean ownPiece = isMovableSquare(this.selectedSquare[0], this.selectedSquare[1]);
        if (this.pieceSelected) {
          if (ownPiece)
            reselect = true;
        } else if (!ownPiece) {
          return;
        }
        // A move is tried only from a picked origin onto a non-own square; canMove checks the
        // movement rule and that the own king is not left attacked. It also leaves pieceIndex on
        // the moving piece, which the promotion test below reads.
        if ((this.moveFrom[0] != -1) && (this.moveFrom[1] != -1) && !reselect
            && canMove(this.moveFrom[0], this.moveFrom[1],
                       this.selectedSquare[0], this.selectedSquare[1], false)) {
          // Own pawns always move up the screen, so row 0 is the last row. A pawn arriving there
          // opens the promotion picker with an 11-second countdown and slot 2 (queen) highlighted;
          // the move is sent when the picker is answered or its time runs out.
          if ((this.pieceTypes[this.currentSide][this.pieceIndex] == 5)
              && (this.selectedSquare[1] == 0)) {
            this.promptText = "请选择兵生变后的身份";
            this.promptHasButtons = false;
            this.promptActive = true;
            this.choiceYes = false;
            this.promptTimeout = 11;
            this.promptType = 11;
            this.promoteIndex = 2;
            startTimer(this.promptTimeout, 5L, 1);
            showPopupMenu(-1);
            return;
          }

          // An ordinary move is sent with promotion value 0.
          this.promoteIndex = 0;
          sendMove();
        }
        // After a move is sent the cursor sits on the destination and pieceSelected is still true,
        // so the final branch clears moveFrom to -1 and pieceSelected to false. Confirming the
        // picked square itself drops the pick; confirming an own piece with nothing picked makes
        // it the origin.
        if ((this.selectedSquare[0] == this.moveFrom[0])
            && (this.selectedSquare[1] == this.moveFrom[1])) {
          this.moveFrom[0] = -1;
          this.moveFrom[1] = -1;
          this.pieceSelected = false;
        } else if (reselect) {
          this.moveFrom[0] = this.selectedSquare[0];
          this.moveFrom[1] = this.selectedSquare[1];
        } else {
          this.moveFrom[0] = this.pieceSelected ? -1 : this.selectedSquare[0];
          this.moveFrom[1] = this.pieceSelected ? -1 : this.selectedSquare[1];
          this.pieceSelected = (this.moveFrom[0] != -1) || (this.moveFrom[1] != -1);
        }
      }
      repaintArea(-1);
    }

    // Open menus still get the key so they can move their focus and fire items.
    if ((this.popupOpen) || (this.menuOpen))
      this.overlayPanel.keyPressed(key);
  }

  /**
   * Redraws the whole screen from the fields: background, both player panels with avatar, flag,
   * wins, colour icon and clock, then the board. During loading only the loading notice is added;
   * otherwise pieces, chat icon, menus, cursor and origin frames, soft-key labels and the prompt
   * box are drawn on top, in that order.
   */
  public final void paint(Graphics graphics) {
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, 208, 208);
    graphics.setColor(255);

    for (int i = 0; i < this.players.length; i++) {
      // The avatar frame is chosen by the parity of the avatar number, so only two looks are
      // possible.
      Renderer.drawRegion(this.players[i].x, this.players[i].y,
                          this.squareSize, this.squareSize, this.images[2],
                          this.players[i].avatar % 2 * this.squareSize,
                          0, graphics, true);

      // State 4 (dropped) always shows the first flag slot's other image; state 2 (ready) shows
      // its flag only while the table waits for players.
      if (this.players[i].state == 4) {
        graphics.drawImage(this.flagImages[1], this.players[i].x,
                           this.players[i].y + this.squareSize
                           - this.flagImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
      } else if ((this.players[i].state == 2) && (this.gameStage == 1)) {
        graphics.drawImage(this.flagImages[0], this.players[i].x,
                           this.players[i].y + this.squareSize
                           - this.flagImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      // A panel counts as the own one when it sits at the own position, which decides which set of
      // number, icon and clock positions it uses.
      boolean self = (this.players[i].y == this.ownY) && (this.players[i].x == this.ownX);
      drawNumber(graphics, this.players[i].wins,
                 self ? this.selfNumX : this.otherNumX,
                 self ? this.selfNumY : this.otherNumY,
                 (byte) 0);

      Renderer.drawRegion(self ? this.selfPieceX : this.otherPieceX,
                          self ? this.selfPieceY : this.otherPieceY,
                          this.pieceSize, this.pieceSize,
                          this.players[i].color == 0 ? this.images[6] : this.images[1],
                          3 * this.pieceSize, 0, graphics, true);

      // Clock as minutes, a separator glyph two digits to the right, then seconds. For 125 seconds
      // left this draws 02 and 05; compact mode puts the seconds one glyph height plus 1 pixel
      // below the minutes, otherwise two and a half digits to the right.
      drawNumber(graphics, this.players[i].timeLeft / 60,
                 self ? this.selfMinX : this.otherMinX,
                 self ? this.selfMinY : this.otherMinY,
                 (byte) 1);

      Renderer.drawRegion((self ? this.selfMinX : this.otherMinX) + 2 * this.digitWidth,
                          self ? this.selfMinY : this.otherMinY,
                          this.digitWidth, this.digitHeight, this.images[9], 0, 0,
                          graphics, true);

      drawNumber(graphics, this.players[i].timeLeft % 60,
                 (self ? this.selfMinX : this.otherMinX)
                 + (this.compactTimer ? 0 : 2 * this.digitWidth + this.digitWidth / 2),
                 (self ? this.selfMinY : this.otherMinY)
                 + (this.compactTimer ? this.digitHeight + 1 : 0),
                 (byte) 1);
    }

    drawBoard(graphics);

    if (this.loading) {
      graphics.setColor(14737648);
      graphics.fillRoundRect(this.loadingBox[0], this.loadingBox[1], this.loadingBox[2],
                             GameUtil.fontHeight + 8, 8, 8);

      graphics.setColor(0);
      graphics.drawString("正在接收历史数据..",
                          this.loadingBox[0] + 6, this.loadingBox[1] + 4, Graphics.TOP | Graphics.LEFT);
      return;
    }

    // Pieces stay hidden while the table waits for players to get ready.
    if (this.gameStage != 1)
      drawPieces(graphics);

    boolean chatEnabled = Renderer.settings.chatEnabled;
    // Chat icon frame: 2 when chat is disabled or the host is not in the chat room, otherwise 1
    // when a message waits and 0 when none does.
    int chatState = (chatEnabled) && (this.host.inChatRoom) ? (this.chatRequested) ? 1 : 0 : 2;

    Renderer.drawRegion(this.chatIconX, this.chatIconY, this.chatIconWidth,
                        this.images[3].getHeight(), this.images[3],
                        chatState * this.chatIconWidth, 0, graphics, true);

    if (this.overlayPanel != null) {
      this.overlayPanel.paint(graphics);
    }

    // Cursor and origin frames are hidden while the popup is open so they do not show through it.
    if ((this.selectedSquare[0] >= 0) && (this.selectedSquare[1] >= 0) && (!this.popupOpen)) {
      graphics.setColor(65280);
      graphics.drawRect(this.selectedSquare[0] * this.cellSize + this.boardX + this.boardMargin,
                        this.selectedSquare[1] * this.cellSize + this.boardY + this.boardMargin,
                        this.cellSize, this.cellSize);
    }
    if ((this.moveFrom[0] >= 0) && (this.moveFrom[1] >= 0) && (!this.popupOpen)) {
      graphics.setColor(255);
      graphics.drawRect(this.moveFrom[0] * this.cellSize + this.boardX + this.boardMargin,
                        this.moveFrom[1] * this.cellSize + this.boardY + this.boardMargin,
                        this.cellSize, this.cellSize);
    }

    // Soft-key labels: the left half of image 0 at the bottom left, the right half at the bottom
    // right; watchers get only the left one.
    if (!this.menuOpen) {
      Renderer.drawRegion(2, 208 - this.buttonHeight,
                          this.images[0].getWidth() / 2, this.images[0].getHeight(),
                          this.images[0], 0, 0, graphics, true);
      if (!this.host.watching)
        Renderer.drawRegion(208 - this.images[0].getWidth() / 2 - 2,
                            208 - this.buttonHeight,
                            this.images[0].getWidth() / 2, this.images[0].getHeight(),
                            this.images[0], this.images[0].getWidth() / 2,
                            0, graphics, true);
    }
    // The prompt box is drawn only while its countdown is above zero.
    if (this.promptTimeout > 0)
      drawPrompt(graphics);
  }

  /**
   * Handles clicks from both menus. Main menu items 0 to 5 are back, chat, settings, user info,
   * help and exit, and act only while the main menu is open. Popup items 0 to 4 are ready, undo,
   * resign, draw and swap; the last four open a yes or no prompt that starts on no and counts down
   * 6 seconds, then close the popup.
   */
  public final void onItemSelected(Object source, int count) {
    if (this.loading)
      return;

    if (source instanceof MenuItem) {
      Renderer.playSound(6);
      // Exit asks for confirmation: watchers and players before a game get dialog 1, while a
      // player in a running game (stage above 1) gets dialog 7 with a penalty warning.
      // onDialogResult acts on the answer.
      if ((source == this.menuItems[5]) && (this.menuOpen)) {
        if (this.host.watching) {
          Renderer.showConfirm("提示", "您是否要退出旁观返回大厅？", this, 1);
          return;
        }
        if (this.gameStage > 1) {
          Renderer.showConfirm("提示",
              "强行退出游戏将被扣分，您是否要强行退出游戏？", this, 7);
        } else {
          Renderer.showConfirm("提示", "您确定要退出游戏吗？", this, 1);
        }
      } else if ((source == this.menuItems[2]) && (this.menuOpen)) {
        showSettings();
      } else if ((source == this.menuItems[3]) && (this.menuOpen)) {
        this.host.showUserInfo(false);
      } else if ((source == this.menuItems[1]) && (this.menuOpen)) {
        openChat();
      } else if ((source == this.menuItems[4]) && (this.menuOpen)) {
        new DialogBox().showText("帮助", helpText, this, 814, "返回", 1);
      } else if ((source == this.menuItems[0]) && (this.menuOpen)) {
        toggleMenu();
      }
      if (source == this.popupItems[0]) {
        if (this.waitingForOpponent) {
          sendReady();
        }
        showPopupMenu(-1);
        return;
      }
      if (source == this.popupItems[1]) {
        this.promptText = "您确定要悔棋吗?";
        this.promptHasButtons = true;
        this.promptActive = true;
        this.choiceYes = false;
        this.promptTimeout = 6;
        this.promptType = 8;
        // Remembers the colour of the side to move when this undo question is raised.
        this.requestedSide = (byte) this.players[this.currentSide].color;
        startTimer(this.promptTimeout, 5L, 1);
        showPopupMenu(-1);
        return;
      }
      if (source == this.popupItems[2]) {
        this.promptText = "您确定要认输吗?";
        this.promptHasButtons = true;
        this.promptActive = true;
        this.choiceYes = false;
        this.promptTimeout = 6;
        this.promptType = 4;
        startTimer(this.promptTimeout, 5L, 1);
        showPopupMenu(-1);
        return;
      }
      if (source == this.popupItems[3]) {
        this.promptText = "您确定要和棋吗?";
        this.promptHasButtons = true;
        this.promptActive = true;
        this.choiceYes = false;
        this.promptTimeout = 6;
        this.promptType = 5;
        startTimer(this.promptTimeout, 5L, 1);
        showPopupMenu(-1);
        return;
      }
      if (source == this.popupItems[4]) {
        this.promptText = "您是否要请求交换颜色！";
        this.promptHasButtons = true;
        this.promptActive = true;
        this.choiceYes = false;
        this.promptTimeout = 6;
        this.promptType = 3;
        startTimer(this.promptTimeout, 5L, 1);
        showPopupMenu(-1);
      }
    }
  }

  public final void onChoice(Object source, boolean selected) {}

  /**
   * Called when the chat window closes or changes visibility; a visible chat clears the unread
   * flag, and any saved screen is brought back and forgotten.
   */
  public final void onChatClosed(boolean visible) {
    this.chatVisible = visible;
    if (visible) {
      this.chatRequested = false;
    }
    if (null != this.returnScreen) {
      Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
    }
    this.returnScreen = null;
  }

  /**
   * Prepares a fresh table. It needs a connection and the host's table info, reads the saved table
   * settings, resets the board and menus, and for a seated player not receiving history shows a
   * 10-second notice listing the main keys. Returns what loadSavedGame returned.
   */
  public final boolean startGame(Layout layout) {
    // Mirrors the host's history flag; while true, keys and taps are ignored and only the loading
    // notice is drawn, until onHistoryDone clears it.
    this.loading = this.host.receivingHistory;
    if (this.host.connection == null) {
      return false;
    }

    // Lowers the layout state by 2, so a state of 3 becomes 1 and isConnected reads false
    // afterwards.
    if (isConnected())
      layout.state -= 2;
    Packet info;
    if ((info = this.host.tableInfo) == null) {
      return false;
    }

    boolean loaded = loadSavedGame(info);

    resetBoard();
    this.chatRequested = false;

    initChat();
    this.promptTimeout = 0;
    this.timeWarned = false;
    this.promptActive = false;
    this.mainMenu.visible = false;
    this.menuOpen = false;

    if ((!this.host.watching) && (!this.host.receivingHistory)) {
      this.promptText =
          "(数字键0)开始游戏,(数字键5)确定,(数字键9)游戏帮助,(＊)声音开关.";
      this.promptHasButtons = false;
      this.promptActive = true;
      this.promptTimeout = 10;
      this.promptType = 0;
      startTimer(this.promptTimeout, 5L, 1);
    }
    return loaded;
  }

  /**
   * Reads the table options: the int at offset 20 gives the length of a record starting at offset
   * 24, whose fields are fetched by number through Renderer.readField. Field 1 holds the flags;
   * when bit 1 is clear, field 3 is the quiet-move limit, field 4 picks the clock mode and fields
   * 5 to 8 or 5 to 6 give the times. Then both players are filled in from the host's seats.
   */
  private final boolean loadSavedGame(Packet packet) {
    this.lastSyncTime = System.currentTimeMillis();
    Packet info = this.host.tableInfo;
    int length;
    if ((length = packet.getInt(20)) > 0) {
      byte[] data = new byte[length];
      info.getBytes(24, data, length);
      int flags = Renderer.readField(data, length, 1);
      this.remoteFlagOne = (flags & 1) != 0;
      this.remoteFlagTwo = (flags & 2) != 0;
      if ((this.remoteFlagOne) && (this.remoteFlagTwo))
        return false;
      if (!this.remoteFlagTwo) {
        Renderer.readField(data, length, 2);
        this.stallLimit = Renderer.readField(data, length, 3);
        this.longTimer = Renderer.readField(data, length, 4) != 0;
        if (this.longTimer) {
          this.totalMinutes = Renderer.readField(data, length, 5);
          this.totalSeconds = Renderer.readField(data, length, 6);
          this.extraMinutes = Renderer.readField(data, length, 7);
          this.extraSeconds = Renderer.readField(data, length, 8);
        } else {
          this.minutes = Renderer.readField(data, length, 5);
          this.increment = Renderer.readField(data, length, 6);
        }
      }
    }

    // Minutes mode with 10 minutes gives 600 seconds; total mode with 5 minutes and 30 seconds
    // gives 330.
    this.turnSeconds = this.longTimer
        ? this.totalMinutes * 60 + this.totalSeconds
        : this.minutes * 60;

    for (int i = 0; i < 2; i++) {
      // A seated player skips seats whose pending field is set; watchers fill in every seat.
      if (!this.host.watching && this.host.seats[i].pending != null) {
        continue;
      } else {
        this.players[i].seat = this.host.seats[i].seatNo;
        // Colour starts equal to the seat number, so seat 0 has colour 0 and becomes the side to
        // move.
        this.players[i].color = this.players[i].seat;
        this.players[i].name = this.host.seats[i].nickname;
        this.players[i].wins = 0;
        this.players[i].avatar = this.host.seats[i].avatar;
        this.players[i].state = 1;
        this.players[i].timeLeft = this.turnSeconds;
        this.players[i].timeLimit = this.turnSeconds;
        if (this.players[i].seat == this.host.mySeat) {
          this.players[i].x = this.ownX;
          this.players[i].y = this.ownY;
        } else {
          this.players[i].x = this.oppX;
          this.players[i].y = this.oppY;
        }
        this.currentSide = this.players[i].seat == 0 ? i : this.currentSide;
      }
    }

    // A start side of 0 keeps resetBoard from flipping the turn.
    this.startSide = 0;
    return true;
  }

  public final void showDisconnectedNotice() {
    Renderer.showNotice("提示",
        "网络连接已经断开，请点击确定进入大厅。", this.host);
  }

  /**
   * Chooses between a blocked-network message when the network status reports pending items and a
   * server-timeout message otherwise.
   */
  public final void showTimeoutWarning(int reason, long delay) {
    if (NetworkStatus.pendingCount() > 0) {
      new DialogBox().showAlert("提示消息",
          "您手机网络已阻塞，请稍候或者退出游戏重新进入。", this);
      return;
    }
    new DialogBox().showAlert("提示消息",
        "您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。", this);
  }

  /**
   * Builds the images and menus on the first call only; later calls skip all work and return true.
   * The main menu is six equal buttons along the bottom edge, each 208 / 6 = 34 pixels wide, and
   * the popup is five items in a column at the centre whose vertical places showPopupMenu sets.
   * Both menus go into the overlay panel, which paints them and receives keys.
   */
  public final boolean initScreens() {
    boolean ok = true;

    if (!this.initialized) {
      try {
        loadResources();
      } catch (Exception e) {
        ok = false;
      }

      // One region object is reused for every item; its fields are changed before each item is
      // built.
      Region region = new Region(0, 0);
      this.overlayPanel = new OverlayPanel(this);
      region.set(0, 0, 208, 208);
      this.mainMenu = new MenuContainer(region);
      this.mainMenu.autoFocus = false;
      this.mainMenu.setListener(this);
      this.menuItems = new MenuItem[6];

      for (int i = 0; i < this.menuItems.length; i++) {
        region.x = i * (208 / this.menuItems.length);
        region.y = 208 - this.buttonHeight;
        region.width = 208 / this.menuItems.length;
        region.height = this.buttonHeight;
        this.menuItems[i] = new MenuItem(region);
        this.menuItems[i].setImages(this.menuIcons[i][0], this.menuIcons[i][1], null, null);
        this.mainMenu.add(this.menuItems[i]);
      }

      region.set(0, 0, 208, 208);
      this.popupMenu = new MenuContainer(region);
      this.popupMenu.autoFocus = false;
      this.popupMenu.setListener(this);
      this.popupItems = new MenuItem[5];
      region.x = (208 - this.popupItemWidth) / 2;
      region.y = (208 - this.popupItemHeight * 3) / 2;
      region.width = this.popupItemWidth;
      region.height = this.popupItemHeight;

      for (int i = 0; i < this.popupItems.length; i++) {
        this.popupItems[i] = new MenuItem();
        this.popupItems[i].setRegion(region);
        this.popupItems[i].setImages(this.popupIcons[i][0], this.popupIcons[i][1],
                                     null, this.popupIcons[i][1]);
        // Popup items start hidden; showPopupMenu decides which ones a stage shows.
        this.popupItems[i].visible = false;
        this.popupItems[i].selectable = true;
        this.popupMenu.add(this.popupItems[i]);
      }

      this.overlayPanel.add(this.popupMenu);
      this.overlayPanel.add(this.mainMenu);

      this.okCommand = new Command("确定", Command.OK, 1);
      this.cancelCommand = new Command("取消", Command.CANCEL, 2);

      this.initialized = true;
      return ok;
    }
    return ok;
  }

  /**
   * Clears selection and counters, lays the pieces out again, hides the popup and returns to stage
   * 0. Because the stage is then 0, setClockActive(true) resets the clock and lets it run.
   */
  public final void resetBoard() {
    this.pieceSelected = false;
    this.selectedSquare[0] = -1;
    this.selectedSquare[1] = -1;
    this.moveFrom[0] = -1;
    this.moveFrom[1] = -1;
    this.moveCount = 0;
    setupPieces();
    showPopupMenu(-1);
    this.gameStage = 0;
    this.undoCount = 0;
    this.drawOffers = 0;
    this.timeWarned = false;
    // A non-zero start side flips the turn; loadSavedGame sets it to 0, so normally the turn stays
    // as it is.
    this.currentSide = this.startSide == 0 ? this.currentSide : 1 - this.currentSide;
    // The player to move gets the cursor on column 0, row 6, the left end of its own pawn row.
    if ((!this.host.watching) && (this.currentSide == findSideIndex(this.host.mySeat))) {
      this.selectedSquare[0] = 0;
      this.selectedSquare[1] = 6;
    }
    this.quietMoves = 0;
    this.resigned = false;
    setClockActive(this.gameStage != 1);
    this.waitingForOpponent = false;
  }

  /**
   * Routes a command code to its handler; ready and move each have two codes that share one
   * handler. Unknown codes are ignored, and the method returns true for every code.
   */
  public final boolean handlePacket(int command, Packet packet) {
    switch (command) {
      case -2147483132:
        onHistoryDone(packet);
        break;
      case -2147454976:
        onSwapResponse(packet);
        break;
      case -2147454975:
      case 28673:
        onReady(packet);
        break;
      case -2147454974:
        onMoveReceived(packet);
        break;
      case -2147454973:
        onUndoReply(packet);
        break;
      case -2147454972:
        onDrawReply(packet);
        break;
      case -2147454971:
        onNewGame(packet);
        break;
      case 553:
        onPlayerDropped(packet);
        break;
      case 554:
        onPlayerBack(packet);
        break;
      case 28672:
        onSwapRequest(packet);
        break;
      case 28674:
        onMoveReceived(packet);
        break;
      case 28675:
        onUndoRequest(packet);
        break;
      case 28676:
        onDrawRequest(packet);
        break;
      case 28677:
        onResign(packet);
        break;
      case 28678:
        onRestartRequest(packet);
        break;
      case 28689:
        onStatusUpdate(packet);
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * True resets the second counters and lets the clock run; false holds it through pauseClock and
   * stops it. Either way the screen is repainted.
   */
  private final void setClockActive(boolean active) {
    if (active) {
      resetClock();
      this.clockRunning = true;
    } else {
      pauseClock();
      this.clockRunning = false;
    }
    repaintArea(-1);
  }

  public final void resetClock() {
    synchronized (this.clockLock) {
      this.lastTickTime = 0L;
      this.accumulatedMillis = 0L;
    }
  }

  /**
   * Holding sets waitingForOpponent, which updateClock checks before charging time.
   */
  public final void pauseClock() {
    synchronized (this.clockLock) {
      this.waitingForOpponent = true;
    }
  }

  /**
   * Takes the current time in milliseconds. It sends a keep-alive once more than 59 seconds have
   * passed since the last one, then, while the clock runs, adds the elapsed time to the carried
   * remainder and charges whole seconds to the side to move. For example a remainder of 700 ms and
   * 1500 ms since the last call give 2200 ms: 2 seconds are charged and 200 ms carried.
   */
  public final void updateClock(long now) {
    if (now - this.lastSyncTime > 59000L) {
      if (this.host.connection != null) {
        this.host.connection.keepAlive();
      }
      this.lastSyncTime = now;
    }

    if (this.clockRunning) {
      synchronized (this.clockLock) {
        // The first update after a reset only records the time, so nothing is charged for the gap
        // before it.
        if (0L == this.lastTickTime)
          this.lastTickTime = now;

        long elapsed = now - this.lastTickTime + this.accumulatedMillis;
        this.lastTickTime = now;

        if (elapsed < 1000L) {
          this.accumulatedMillis = elapsed;
          return;
        }

        int seconds = (int) (elapsed / 1000L);
        this.accumulatedMillis = elapsed % 1000L;

        // No time is charged while waiting for the opponent or once the clock has reached zero,
        // but the check still runs.
        if ((!this.waitingForOpponent) && (this.players[this.currentSide].timeLeft > 0)) {
          this.players[this.currentSide].timeLeft -= seconds;
        }
        checkTimeout();
      }
    }
  }

  /**
   * Acts at most once per game, guarded by timeWarned. It fires when the side to move has no time
   * left, or during the first two half-moves once that side has used half the turn time: with 600
   * seconds, using 300 triggers it while moveCount is 1 or less. Both cases go to resignForTime.
   */
  private final void checkTimeout() {
    if (this.players[this.currentSide].timeLeft <= 0) {
      if (!this.timeWarned) {
        resignForTime(0);
      }
      this.timeWarned = true;
    } else if ((this.moveCount <= 1)
               && (this.players[this.currentSide].timeLimit
                   - this.players[this.currentSide].timeLeft >= this.turnSeconds / 2)) {
      if (!this.timeWarned) {
        resignForTime(1);
      }
      this.timeWarned = true;
    }

    // Repaints the chat corner while a chat message is pending, so its icon keeps up with the
    // state.
    if (this.chatPending) {
      repaintArea(2);
    }
    if (this.clockRunning)
      repaintArea(-1);
  }

  /**
   * Resigns only for this seated player and only when it is the side to move; reason 1 also
   * requires the game still to be within its first two half-moves.
   */
  public final void resignForTime(int reason) {
    if ((!this.host.watching)
        && (this.currentSide == findSideIndex(this.host.mySeat))
        && ((reason == 0) || ((reason == 1) && (this.moveCount <= 1)))) {
      sendAction(1);
    }
  }

  /**
   * Repaints one part of the screen and waits for it: 2 is the 12 by 12 chat corner at the top
   * right, 4 the popup column, 5 the bottom button strip, any other value the whole screen.
   */
  public final void repaintArea(int area) {
    int x = 0;
    int y = 0;
    int width = 208;
    int height = 208;
    switch (area) {
      case 2:
        x = 196;
        y = 0;
        width = 12;
        height = 12;
        break;
      case 4:
        x = this.popupItems[0].getX();
        y = (208 - this.popupItemHeight * 3) / 2;
        width = this.popupItemWidth;
        height = this.popupItemHeight * 3;
        break;
      case 5:
        x = 0;
        y = 208 - this.buttonHeight;
        width = 208;
        height = this.buttonHeight;
        break;
      default:
        break;
    }
    repaint(x, y, width, height);
    serviceRepaints();
  }

  /**
   * Flips the main menu. Opening it focuses the back item and hides the popup, so only one of the
   * two menus is open at a time; the bottom strip is repainted.
   */
  public final void toggleMenu() {
    this.mainMenu.active = true;
    this.mainMenu.visible = !this.mainMenu.visible;

    if (this.mainMenu.visible) {
      this.mainMenu.show();
      this.mainMenu.select(this.menuItems[0]);
      this.menuOpen = true;
      hidePopupMenu();
    } else {
      this.mainMenu.hide();
      this.menuOpen = false;
    }

    repaintArea(5);
  }

  /**
   * Schedules one tick after delay milliseconds on a fresh timer; tick schedules the next one a
   * second later. Prompts pass 5 ms, so the first tick comes almost at once and lowers the shown
   * count right away. Only kind 1 does anything.
   */
  public final void startTimer(final int value, final long delay, final int kind) {
    if (this.timer != null)
      this.timer.cancel();
    this.timer = new Timer();
    TimerTask task = new TimerTask() {
      public final void run() {
        // tick sets the timer field to null when the countdown ends, which stops a task that was
        // already queued from doing more.
        if (timer != null) {
          switch (kind) {
            case 1:
              tick(value, delay, 1);
              break;
            default:
              break;
          }
        }
      }
    };
    this.timer.schedule(task, delay);
  }

  /**
   * value is only carried along as a flag: while positive, each tick lowers promptTimeout and
   * schedules the next one; when the count reaches zero value becomes -1, so the tick a second
   * later cancels the timer and calls afterPrompt. A 6-second prompt shows 5, 4, 3, 2, 1 and 0.
   * Waiting notices (type -1) never count down and keep ticking until replaced.
   */
  private final synchronized void tick(int value, long delay, int kind) {
    if (value > 0) {
      if (this.promptType > -1) {
        this.promptTimeout--;
        if (this.promptTimeout <= 0) {
          value = -1;
          this.promptActive = false;
        }
      }

      startTimer(value, 1000L, kind);
      repaint();
      serviceRepaints();
      return;
    }
    this.promptActive = false;
    this.timer.cancel();
    this.timer = null;
    afterPrompt();
    repaintArea(-1);
  }

  /**
   * Shows the popup buttons for a stage; -1 or any unlisted stage hides the popup, and watchers
   * never see it. Stage 0 shows swap, plus resign on this player's turn; 1 shows ready unless
   * already ready, and resign; 2 shows resign, draw until one offer was made and undo until one
   * was used; 3 and 4 show resign only.
   */
  public final void showPopupMenu(int stage) {
    for (int k = 0; k < this.popupItems.length; k++) {
      this.popupItems[k].visible = false;
    }
    if (this.host.watching) {
      return;
    }

    this.popupOpen = true;

    switch (stage) {
      case 0:
        if (this.currentSide == findSideIndex(this.host.mySeat))
          this.popupItems[2].visible = true;
        this.popupItems[4].visible = true;
        this.popupMenu.select(this.popupItems[4]);
        break;
      case 1:
        if (this.players[findSideIndex(this.host.mySeat)].state != 2)
          this.popupItems[0].visible = true;
        this.popupItems[2].visible = true;
        this.popupMenu.select(this.popupItems[2]);
        break;
      case 2:
        this.popupItems[2].visible = true;
        if (this.drawOffers < 1) {
          this.popupItems[3].visible = true;
        }
        if (this.undoCount < 1) {
          this.popupItems[1].visible = true;
        }
        this.popupMenu.select(this.popupItems[this.undoCount < 1 ? 1 : 2]);
        break;
      case 3:
        this.popupItems[2].visible = true;
        this.popupMenu.select(this.popupItems[2]);
        break;
      case 4:
        this.popupItems[2].visible = true;
        this.popupMenu.select(this.popupItems[2]);
        break;
      default:
        this.popupOpen = false;
        this.popupMenu.hide();
        break;
    }

    // Visible items are stacked from the top of a centred three-item column: with 20-pixel items
    // they sit at y 74, 94 and 114.
    int y = (208 - this.popupItemHeight * 3) / 2;

    for (int k = 0; k < this.popupItems.length; k++) {
      if (this.popupItems[k].visible) {
        this.popupItems[k].setBounds(this.popupItems[k].getX(), y,
                                     this.popupItems[k].getWidth(),
                                     this.popupItems[k].getHeight());
        y += this.popupIcons[0][0].getHeight();
      }
    }

    repaintArea(4);
  }

  /**
   * Returns -1 when no player holds the seat; callers index players with the result, so a seat
   * missing from players is not expected.
   */
  public final int findSideIndex(int seat) {
    for (int i = 0; i < 2; i++) {
      if (this.players[i].seat == seat) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Draws the prompt box, measured in cells of cellWidth by cellHeight pixels. The promotion
   * picker shows four pieces of the mover's colour two piece widths apart with the chosen one
   * framed, the text, one button and the countdown. Other prompts wrap the text through wrapText
   * and add either yes and no buttons with the current choice framed or one centred button, plus
   * the countdown at the right; waiting notices get neither.
   */
  public final void drawPrompt(Graphics graphics) {
    if (this.promptText.length() < 1) {
      return;
    }
    if (this.promptType == 11) {
      int left = (208 - this.paddingCols * 2 * this.cellWidth - this.pieceSize * 7) / 2;
      int top = (208 - (this.paddingRows * 2 + this.textRows) * this.cellHeight
                 - this.pieceSize * 2 - GameUtil.fontHeight) / 2;
      int boxCols = this.pieceSize * 7 / this.cellWidth + this.paddingCols * 2;
      int boxRows = this.pieceSize * 2 / this.cellWidth + this.paddingRows * 2 + this.textRows
                    + GameUtil.fontHeight / this.cellWidth;
      graphics.setColor(13421772);
      graphics.fillRect(left, top, (boxCols - 1) * this.cellWidth, (boxRows - 1) * this.cellHeight);

      for (int i = 0; i < 4; i++) {
        Renderer.drawRegion(left + this.paddingCols * this.cellWidth + i * this.pieceSize * 2,
                            top + this.paddingRows * this.cellWidth + 4,
                            this.pieceSize, this.pieceSize,
                            this.players[this.currentSide].color == 0 ? this.images[6] : this.images[1],
                            ((i == 3) ? 4 : i) * this.pieceSize, 0, graphics, true);

        if (i == this.promoteIndex) {
          graphics.setColor(16645449);
          graphics.drawRect(left + this.paddingCols * this.cellWidth + i * this.pieceSize * 2 - 1,
                            top + this.paddingRows * this.cellWidth + 3,
                            this.pieceSize + 2, this.pieceSize + 2);
        }
      }

      graphics.setColor(255);
      graphics.drawString(this.promptText, left + this.paddingCols * this.cellWidth,
                          top + this.paddingRows * this.cellHeight + 3 + this.pieceSize * 3 / 2,
                          Graphics.TOP | Graphics.LEFT);

      // A 30-pixel button at x 89 is centred on the 208-pixel screen, since 89 + 15 = 104.
      Renderer.drawRegion(89, top + this.paddingRows * this.cellHeight + 2 * this.pieceSize
                          + GameUtil.fontHeight, 30, 16, DialogBox.buttonImage, 60, 0, graphics, true);

      if (this.promptTimeout < 1000) {
        graphics.setColor(16711680);
        graphics.drawString(String.valueOf(this.promptTimeout), 125,
                            top + this.paddingRows * this.cellHeight + 2 * this.pieceSize
                            + GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
      }
      return;
    }

    int[] size = {0, 0};
    int lineWidth = GameUtil.font.stringWidth(this.promptText);
    wrapText(lineWidth, size);

    // Box width is the text columns plus padding on both sides: 100 pixels of text gives 25
    // columns, (25 + 6) * 4 = 124 pixels, and a left edge of 42.
    int centerX = (208 - (size[0] + this.paddingCols * 2) * this.cellWidth) / 2;
    int centerY = (208 - (size[1] + this.paddingRows * 2 + this.textRows) * this.cellHeight) / 2;
    graphics.setColor(13421772);
    graphics.fillRect(centerX, centerY,
                      (size[0] + this.paddingCols * 2) * this.cellWidth,
                      (size[1] + this.paddingRows * 2 + this.textRows) * this.cellHeight);
    graphics.setColor(14616614);
    // More rows than one line means wrapText recorded breaks; each line is cut between consecutive
    // offsets and drawn lineCells rows below the previous one.
    if (this.lineCells != size[1]) {
      for (int idx = 1; idx < 20; idx++) {
        if (this.textLineBreaks[idx] != 0) {
          graphics.drawString(this.promptText.substring(this.textLineBreaks[idx - 1],
                                                        this.textLineBreaks[idx]),
                              centerX + this.paddingCols * this.cellWidth,
                              centerY + this.paddingRows * this.cellHeight
                              + (idx - 1) * this.lineCells * this.cellHeight, Graphics.TOP | Graphics.LEFT);
        }
      }
    } else {
      graphics.drawString(this.promptText, centerX + this.paddingCols * this.cellWidth,
                          centerY + this.paddingRows * this.cellHeight, Graphics.TOP | Graphics.LEFT);
    }

    if (this.promptType >= 0) {
      if (this.promptHasButtons) {
        Renderer.drawRegion(centerX + this.paddingCols * this.cellWidth,
                            centerY + (size[1] + this.paddingRows * 2) * this.cellHeight, 30, 16,
                            DialogBox.buttonImage, 0, 0, graphics, true);
        Renderer.drawRegion(centerX + (size[0] + this.paddingCols) * this.cellWidth - 30,
                            centerY + (size[1] + this.paddingRows * 2) * this.cellHeight, 30, 16,
                            DialogBox.buttonImage, 30, 0, graphics, true);
        graphics.setColor(16645449);

        if (this.choiceYes) {
          graphics.drawRect(centerX + this.paddingCols * this.cellWidth - 1,
                            centerY + (size[1] + this.paddingRows * 2) * this.cellHeight - 1, 32, 18);
          graphics.drawRect(centerX + this.paddingCols * this.cellWidth,
                            centerY + (size[1] + this.paddingRows * 2) * this.cellHeight, 30, 16);
        } else {
          graphics.drawRect(centerX + (size[0] + this.paddingCols) * this.cellWidth - 30 - 1,
                            centerY + (size[1] + this.paddingRows * 2) * this.cellHeight - 1, 32, 18);
          graphics.drawRect(centerX + (size[0] + this.paddingCols) * this.cellWidth - 30,
                            centerY + (size[1] + this.paddingRows * 2) * this.cellHeight, 30, 16);
        }
      } else {
        Renderer.drawRegion(89, centerY + (size[1] + this.paddingRows * 2) * this.cellHeight, 30, 16,
                            DialogBox.buttonImage, 60, 0, graphics, true);
        graphics.setColor(16645449);
        graphics.drawRect(88, centerY + (size[1] + this.paddingRows * 2) * this.cellHeight - 1, 32, 18);
        graphics.drawRect(89, centerY + (size[1] + this.paddingRows * 2) * this.cellHeight, 30, 16);
      }

      graphics.setColor(255);
      graphics.drawString(String.valueOf(this.promptTimeout),
                          centerX + size[0] * this.cellWidth + 2 * this.paddingCols * this.cellWidth
                          - GameUtil.font.stringWidth(String.valueOf(this.promptTimeout)),
                          centerY + (size[1] + this.paddingRows * 2) * this.cellHeight,
                          Graphics.TOP | Graphics.LEFT);
    }
  }

  // Computes the prompt box size in cells; text between full-width brackets is kept on one line
  public final void wrapText(int textWidth, int[] size) {
    // Short text simply rounds its width up to whole cells, e.g. 101 pixels gives 26 columns on
    // one line. Longer text gets a fixed width of maxTextWidth / cellWidth = 42 columns and a
    // break wherever the running width reaches maxTextWidth, each adding lineCells rows. A
    // bracketed group that would cross the limit moves whole to the next line, starting at its
    // opening bracket.
    if (textWidth > this.maxTextWidth) {
      for (int i = 0; i < 20; i++) {
        this.textLineBreaks[i] = 0;
      }
      size[0] = this.maxTextWidth / this.cellWidth;
      size[1] = this.lineCells;
      int lineWidth = 0;
      int groupStart = 0;
      int groupWidth = 0;
      boolean inGroup = false;
      for (int i = 0; i < this.promptText.length(); i++) {
        if (this.promptText.substring(i, i + 1).compareTo("［") == 0) {
          inGroup = true;
          groupStart = i;
        } else if (this.promptText.substring(i, i + 1).compareTo("］") == 0) {
          if (inGroup) {
            groupWidth += GameUtil.font.stringWidth(this.promptText.substring(i, i + 1));
          }
          inGroup = false;
        }
        if (inGroup) {
          groupWidth += GameUtil.font.stringWidth(this.promptText.substring(i, i + 1));
          // Room for the closing bracket is reserved so the group still fits on the line once it
          // is closed.
          if (lineWidth + groupWidth + GameUtil.font.stringWidth("］") >= this.maxTextWidth) {
            size[1] += this.lineCells;
            for (int j = 1; j < 20; j++) {
              if (this.textLineBreaks[j] == 0) {
                this.textLineBreaks[j] = groupStart;
                break;
              }
            }
            inGroup = false;
            groupStart = 0;
            lineWidth = groupWidth;
            groupWidth = 0;
          }
        } else {
          if (groupWidth == 0) {
            lineWidth += GameUtil.font.stringWidth(this.promptText.substring(i, i + 1));
          } else {
            lineWidth += groupWidth;
            groupWidth = 0;
          }
          if (lineWidth >= this.maxTextWidth) {
            size[1] += this.lineCells;
            inGroup = false;
            for (int j = 1; j < 20; j++) {
              if (this.textLineBreaks[j] == 0) {
                this.textLineBreaks[j] = groupWidth == 0 ? i : groupStart;
                break;
              }
            }
            groupStart = 0;
            lineWidth = groupWidth;
            groupWidth = 0;
          }
        }
      }
      // The text length is stored after the last break, so drawPrompt's loop can cut the final
      // line up to the end.
      for (int i = 1; i < 20; i++) {
        if (this.textLineBreaks[i] == 0) {
          this.textLineBreaks[i] = this.promptText.length();
          return;
        }
      }
      return;
    }
    int cols = textWidth / this.cellWidth;
    if (textWidth % this.cellWidth != 0) {
      cols++;
    }
    size[0] = cols;
    size[1] = this.lineCells;
  }

  /**
   * Runs when a prompt's countdown ends and answers it with the current choice, which starts on
   * no. It dispatches like the confirm key in keyPressed, and for the promotion picker it maps the
   * highlighted slot to the wire value and sends the move. Watchers only clear the prompt.
   */
  public final void afterPrompt() {
    if (this.host.watching) {
      clearPrompt();
      return;
    }
    if ((this.promptType > 0) && (this.promptType != 100)) {
      switch (this.promptType) {
        case 2:
          sendSwapReply();
          break;
        case 3:
          if (this.choiceYes) {
            sendAction(0);
            return;
          }
          break;
        case 4:
          if (this.choiceYes)
            sendAction(1);
          break;
        case 5:
          if (this.choiceYes) {
            sendAction(2);
            return;
          }
          break;
        case 6:
          sendDrawReply();
          break;
        case 7:
          sendUndoReply();
          break;
        case 8:
          if (this.choiceYes) {
            requestUndo();
            return;
          }
          break;
        case 9:
          sendRestartReply();
          break;
        case 10:
          if (this.choiceYes) {
            requestRestart();
            return;
          }
          break;
        case 11:
          this.promoteIndex++;
          if (this.promoteIndex > 2)
            this.promoteIndex++;
          sendMove();
          break;
        default:
          break;
      }
      clearPrompt();
      return;
    }
    clearPrompt();
  }

  /**
   * Moves focus from the focused popup item to the next visible one, wrapping between 0 and 4;
   * setting i to 10 ends the outer search after the first match.
   */
  public final void moveMenuSelection(boolean up) {
    for (int i = 0; i < 5; i++) {
      if (this.popupItems[i].isFocused()) {
        int next = i;
        do {
          if (up)
            next = (next - 1 < 0) ? 4 : next - 1;
          else
            next = (next + 1 > 4) ? 0 : next + 1;
        } while (!this.popupItems[next].visible);

        this.popupMenu.select(this.popupItems[next]);
        i = 10;
      }
    }
  }

  public final void hidePopupMenu() {
    showPopupMenu(-1);
    this.popupMenu.hide();
    this.popupOpen = false;
  }

  /**
   * Builds a fresh settings form every time with three check boxes: sound on, chat blocked (the
   * inverse of chatEnabled) and automatic ready after matching. The boxes start from the current
   * settings.
   */
  private final void showSettings() {
    String[] labels = {
        "开启声音",
        "屏蔽聊天消息",
        "匹配后自动举手"};
    this.settingsForm = null;
    if (null == this.settingsForm) {
      this.settingsForm = new Form("游戏设置");
      this.settingsChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, labels, null);
      this.settingsForm.append(this.settingsChoices);
      this.settingsForm.addCommand(this.cancelCommand);
      this.settingsForm.addCommand(this.okCommand);
      this.settingsForm.setCommandListener(this);
    }

    this.settingsChoices.setSelectedIndex(0, SoundManager.enabled);
    this.settingsChoices.setSelectedIndex(1, !Renderer.settings.chatEnabled);
    this.settingsChoices.setSelectedIndex(2, Renderer.settings.autoReady);
    this.display.setCurrent(this.settingsForm);
  }

  /**
   * OK applies the boxes; OK and cancel both return to this canvas.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (displayable == this.settingsForm) {
      if (command == this.okCommand) {
        applySettings();
      }
      Renderer.app.display.setCurrent(this);
    }
  }

  /**
   * The host is told only when the chat setting really changes; turning chat off also clears the
   * pending-chat flag.
   */
  private final void applySettings() {
    SoundManager.enabled = this.settingsChoices.isSelected(0);

    boolean chatOn = !this.settingsChoices.isSelected(1);

    if (Renderer.settings.chatEnabled != chatOn) {
      Renderer.settings.chatEnabled = chatOn;
      if (!chatOn) {
        this.chatPending = false;
      }
      this.host.setChatEnabled(chatOn);
    }

    Renderer.settings.autoReady = this.settingsChoices.isSelected(2);
  }

  /**
   * Dialog 1 (plain exit) goes back to the canvas on cancel and leaves the table otherwise. Dialog
   * 7 (forced exit) leaves and shows the host screen only on confirm. The error dialog raised by
   * showMessage always leaves, and the help dialog (814) returns to the canvas on confirm.
   */
  public final void onDialogResult(int result, int dialogId) {
    if (dialogId == 1) {
      if (result == DialogBox.RESULT_CANCEL) {
        this.display.setCurrent(this);
        return;
      }
      releaseResources();
      return;
    }
    if (dialogId == 7) {
      if (result == DialogBox.RESULT_CONFIRM) {
        releaseResources();
        Renderer.app.display.setCurrent(this.host);
        return;
      }
      this.display.setCurrent(this);
      return;
    }
    if (dialogId == 20050225) {
      releaseResources();
      return;
    }
    if ((dialogId == 814) && (result == DialogBox.RESULT_CONFIRM))
      this.display.setCurrent(this);
  }

  /**
   * Every message is shown as an error dialog whose dismissal leaves the table through
   * onDialogResult.
   */
  public final void showMessage(int type, String message) {
    Renderer.showError("提示", message, this, 20050225);
  }

  /**
   * The name sits in a 20-byte field at offset 8; the matching player gets state 4, which shows
   * the dropped flag and hides its pieces.
   */
  public final void onPlayerDropped(Packet packet) {
    for (int i = 0; i < 2; i++) {
      if (this.players[i].name.compareTo(packet.getString(8, 20)) == 0) {
        this.players[i].state = 4;
      }
    }
    repaintArea(-1);
  }

  /**
   * The matching player returns to state 1, which draws its pieces again.
   */
  public final void onPlayerBack(Packet packet) {
    for (int i = 0; i < 2; i++) {
      if (this.players[i].name.compareTo(packet.getString(8, 20)) == 0) {
        this.players[i].state = 1;
      }
    }
    repaintArea(-1);
  }

  /**
   * Fills the board and its margin with the light colour, then paints dark squares: even columns
   * start one row down and odd columns at row 0, every other row, so column 0, row 0 stays light.
   */
  public final void drawBoard(Graphics graphics) {
    graphics.setColor(this.lightSquare);
    graphics.fillRect(this.boardX, this.boardY,
                      this.cellSize * 8 + this.boardMargin * 2,
                      this.cellSize * 8 + this.boardMargin * 2);

    graphics.setColor(this.darkSquare);

    for (int i = 0; i < 8; i++) {
      byte offset = i % 2 == 0 ? this.cellSize : 0;
      for (int j = 0; j < 8; j += 2) {
        graphics.fillRect(this.boardX + this.boardMargin + i * this.cellSize,
                          this.boardY + this.boardMargin + offset + j * this.cellSize,
                          this.cellSize, this.cellSize);
      }
    }
    graphics.setColor(0);
    graphics.drawRect(this.boardX, this.boardY,
                      this.cellSize * 8 + this.boardMargin * 2,
                      this.cellSize * 8 + this.boardMargin * 2);
    graphics.drawRect(this.boardX + this.boardMargin, this.boardY + this.boardMargin,
                      this.cellSize * 8, this.cellSize * 8);
  }

  /**
   * Draws each live piece of sides in state 1, inset by one pixel inside its cell, in its owner's
   * colour image; sides that are dropped, finished or only ready are not drawn.
   */
  public final void drawPieces(Graphics graphics) {
    int left = this.boardX + this.boardMargin + 1;
    int top = this.boardY + this.boardMargin + 1;

    for (int i = 0; i < 2; i++) {
      if (this.players[i].state == 1) {
        for (int m = 0; m < 16; m++) {
          if (this.pieceTypes[i][m] > -1) {
            // king and queen frames are swapped in the piece image
            Renderer.drawRegion(left + this.piecePositions[i][m][0] * this.cellSize,
                                top + this.piecePositions[i][m][1] * this.cellSize,
                                this.pieceSize, this.pieceSize,
                                this.players[i].color == 0 ? this.images[6] : this.images[1],
                                this.pieceSize * (this.pieceTypes[i][m] != 2 && this.pieceTypes[i][m] != 3
                                                  ? this.pieceTypes[i][m]
                                                  : 5 - this.pieceTypes[i][m]),
                                0, graphics, true);
          }
        }
      }
    }
  }

  // Piece types: 0 rook, 1 knight, 2 king, 3 queen, 4 bishop, 5 pawn
  public final void setupPieces() {
    // This viewer's side always starts at the bottom (pawns on row 6, back rank on row 7), the
    // opponent at the top. Slots 0 to 7 are pawns and 8 to 15 the back rank from column 0. King
    // and queen go to slots 11 and 12 by colour so both kings share a column: with own colour 0,
    // own and opponent kings are both slot 12 on column 4. kingSlot relies on this layout.
    for (int i = 0; i < 2; i++) {
      boolean own = this.players[i].seat == this.host.mySeat;

      for (int k = 0; k < 16; k++) {
        if (k < 8) {
          this.pieceTypes[i][k] = 5;
          this.piecePositions[i][k][0] = k;
          this.piecePositions[i][k][1] = own ? 6 : 1;
          this.moveCounts[i][k][0] = 0;
        } else {
          this.piecePositions[i][k][0] = k - 8;
          this.piecePositions[i][k][1] = own ? 7 : 0;

          if ((k == 8) || (k == 15))
            this.pieceTypes[i][k] = 0;
          else if ((k == 9) || (k == 14))
            this.pieceTypes[i][k] = 1;
          else if ((k == 10) || (k == 13))
            this.pieceTypes[i][k] = 4;
          else if (this.players[i].color == 1) {
            if (own)
              this.pieceTypes[i][k] = k == 11 ? 2 : 3;
            else
              this.pieceTypes[i][k] = k == 11 ? 3 : 2;
          } else if (own) {
            this.pieceTypes[i][k] = k == 11 ? 3 : 2;
          } else {
            this.pieceTypes[i][k] = k == 11 ? 2 : 3;
          }
          this.moveCounts[i][k][0] = 0;
        }
      }
    }
  }

  /**
   * Draws a non-negative number from glyph strips; negative values draw nothing. Style 0 uses the
   * icon strip with glyph n for digit n. Style 1 uses the clock strip, where digit n is glyph n +
   * 1 and glyph 0 is the separator, and pads single digits with a leading zero: 7 draws glyphs 1
   * and 8, and 42 draws glyphs 5 and 3.
   */
  public final void drawNumber(Graphics graphics, int value, int x, int y, byte style) {
    if (value < 0) {
      return;
    }

    Image image;
    byte glyphWidth;
    byte glyphHeight;
    if (style == 0) {
      image = this.images[7];
      glyphWidth = this.iconWidth;
      glyphHeight = this.iconHeight;
    } else {
      image = this.images[9];
      glyphWidth = this.digitWidth;
      glyphHeight = this.digitHeight;
    }

    if (value < 10) {
      if (style == 1) {
        // leading zero
        Renderer.drawRegion(x, y, glyphWidth, glyphHeight, image, glyphWidth, 0, graphics, true);
        x += glyphWidth;
      }
      Renderer.drawRegion(x, y, glyphWidth, glyphHeight, image,
                          glyphWidth * (value + style), 0, graphics, true);
      return;
    }

    String digits = String.valueOf(value);
    int m = 0;
    int end = 1;
    while (m < digits.length()) {
      Renderer.drawRegion(x + m * glyphWidth, y, glyphWidth, glyphHeight, image,
                          glyphWidth * (Integer.parseInt(digits.substring(m, end)) + style),
                          0, graphics, true);
      m++;
      end++;
    }
  }

  /**
   * An int of 1 at offset 8 means the swap was accepted: a seated player's prompt is cleared and
   * colours are swapped. Any other value shows a 6-second refusal notice to a seated player. The
   * popup is closed in both cases, except for watchers after a refusal.
   */
  public final void onSwapResponse(Packet packet) {
    if (packet.getInt(8) == 1) {
      if (!this.host.watching) {
        this.promptActive = false;
        this.promptTimeout = 0;
        this.promptType = 0;
      }
      swapSides();
    } else {
      if (this.host.watching) {
        return;
      }
      this.promptText = "对方不同意交换颜色！";
      this.promptHasButtons = false;
      this.promptActive = true;
      this.promptTimeout = 6;
      this.promptType = 0;
      startTimer(this.promptTimeout, 5L, 1);
    }
    showPopupMenu(-1);
  }

  /**
   * Opens a 6-second yes or no question about the opponent's swap request; silence sends the
   * default no through afterPrompt.
   */
  public final void onSwapRequest(Packet packet) {
    this.promptText = "对方请求交换颜色！";
    this.promptHasButtons = true;
    this.promptActive = true;
    this.choiceYes = false;
    this.promptTimeout = 6;
    this.promptType = 2;
    startTimer(this.promptTimeout, 5L, 1);
  }

  /**
   * Answers 1 for yes and 2 for no.
   */
  public final void sendSwapReply() {
    Packet packet = new Packet(12);
    packet.putInt(0, -2147454976);
    packet.putInt(4, 0);
    if (this.choiceYes)
      packet.putInt(8, 1);
    else
      packet.putInt(8, 2);
    this.host.connection.send(packet, -1);
  }

  /**
   * Hands the turn to the other side, flips both colours, resets both clocks to the full turn time
   * and lays the pieces out again for the new colours; the player to move gets the cursor unless
   * the table is waiting for players.
   */
  public final void swapSides() {
    this.currentSide = 1 - this.currentSide;
    for (int i = 0; i < 2; i++) {
      this.players[i].color = 1 - this.players[i].color;
      this.players[i].timeLeft = this.turnSeconds;
      this.players[i].timeLimit = this.turnSeconds;
    }

    setupPieces();
    if ((!this.host.watching)
        && (this.currentSide == findSideIndex(this.host.mySeat))
        && (this.gameStage != 1)) {
      this.selectedSquare[0] = 0;
      this.selectedSquare[1] = 6;
    }
    this.waitingForOpponent = false;
    repaintArea(-1);
  }

  public final void onHistoryDone(Packet packet) {
    this.loading = false;
  }

  public final void clearPrompt() {
    this.promptType = 0;
    this.promptActive = false;
    this.promptTimeout = 0;
    this.promptHasButtons = false;
  }

  /**
   * Sends one of three requests with this player's seat: 0 asks to swap colours, 1 resigns and
   * marks resigned so onResign knows who lost, and 2 offers a draw and counts the offer. Watchers
   * send nothing. The even actions expect an answer, so they show a waiting notice through
   * setWaiting.
   */
  public final void sendAction(int action) {
    if (this.host.watching) {
      return;
    }
    Packet packet = new Packet(12);
    switch (action) {
      case 0:
        packet.putInt(0, 28672);
        break;
      case 1:
        packet.putInt(0, 28677);
        this.resigned = true;
        break;
      case 2:
        packet.putInt(0, 28676);
        this.drawOffers++;
        break;
      default:
        break;
    }

    packet.putInt(4, 4);
    packet.putInt(8, this.host.mySeat);
    this.host.connection.send(packet, -1);
    if (action % 2 == 0) {
      this.promptText = "正在与对方协商..."
          + ((action == 0) ? "请求交换颜色！" : "请求和棋！");
      setWaiting();
    }
  }

  /**
   * Applies a move for either side, including this player's own move when it comes back from the
   * server. Each sender gives coordinates in its own view, with its pieces at the bottom, so moves
   * from the side whose view differs are rotated 180 degrees (x to 7 - x, y to 7 - y). For example
   * the opponent's move from (4, 6) to (4, 4) becomes (3, 1) to (3, 3) here.
   */
  public final void onMoveReceived(Packet packet) {
    showPopupMenu(-1);
    clearPrompt();
    this.simulateMove = false;

    int fromX = packet.getShort(8);
    int fromY = packet.getShort(10);
    int toX = packet.getShort(12);
    int toY = packet.getShort(14);
    // Moves off the 8 by 8 board are dropped before any state changes.
    if (!isOnBoard(fromX, fromY) || !isOnBoard(toX, toY)) {
      return;
    }
    boolean ownPiece = isPieceOnSide(fromX, fromY);

    // On the first move the origin is tested unrotated; if it holds a piece of the side to move,
    // even-numbered moves share this view and odd-numbered ones are rotated, otherwise the other
    // way round.
    this.firstMoverSameView = (this.moveCount == 0) ? ownPiece : this.firstMoverSameView;

    // coordinates arrive from the sender's point of view
    boolean sameView = this.moveCount % 2 == 1 ? !this.firstMoverSameView : this.firstMoverSameView;

    if (!sameView) {
      fromX = 7 - fromX;
      fromY = 7 - fromY;
    }

    // A move whose origin is empty after rotation is dropped.
    int movedId = pieceIdAt(fromX, fromY);
    if (movedId == -1) {
      return;
    }
    this.pieceIndex = movedId;
    this.pieceIndex = (this.pieceIndex > 99) ? this.pieceIndex - 100 : this.pieceIndex;
    this.moveFrom[0] = fromX;
    this.moveFrom[1] = fromY;

    if (!sameView) {
      toX = 7 - toX;
      toY = 7 - toY;
    }

    this.targetIndex = pieceIdAt(toX, toY);
    this.targetIndex = (this.targetIndex > 99) ? this.targetIndex - 100 : this.targetIndex;
    this.capturedIndex = (byte) this.targetIndex;
    this.selectedSquare[0] = toX;
    this.selectedSquare[1] = toY;
    this.promoteIndex = packet.getInt(16);
    // The last move is remembered in this viewer's coordinates so undoMove can put the pieces
    // back.
    this.lastMove[0][0] = this.moveFrom[0];
    this.lastMove[0][1] = this.moveFrom[1];
    this.lastMove[1][0] = this.selectedSquare[0];
    this.lastMove[1][1] = this.selectedSquare[1];
    applyMove(toX, toY);
    this.moveHistory[this.pieceIndex % 100][0] = this.moveFrom[0];
    this.moveHistory[this.pieceIndex % 100][1] = this.moveFrom[1];
    // In minutes mode the mover's limit grows by the increment, and the time left is that limit
    // minus the elapsed milliseconds at offset 24: limit 600 plus 5 is 605, and 125000 ms elapsed
    // leave 480 seconds.
    this.players[this.currentSide].timeLimit += this.longTimer ? 0 : this.increment;
    this.players[this.currentSide].timeLeft =
        this.players[this.currentSide].timeLimit - packet.getInt(24) / 1000;
    this.moveCounts[this.currentSide][this.pieceIndex][0]++;
    this.currentSide = 1 - this.currentSide;
    // applyMove has already counted this move, so a count of 1 means the first move was just
    // played; the stage becomes 3 or 4 on this player's turn and 2 otherwise.
    if (this.moveCount == 1) {
      this.gameStage = this.currentSide == findSideIndex(this.host.mySeat) ? (byte) 3 : (byte) 2;
    } else {
      this.gameStage = this.currentSide == findSideIndex(this.host.mySeat) ? (byte) 4 : (byte) 2;
    }
    this.pieceSelected = false;
    this.moveFrom[0] = -1;
    this.moveFrom[1] = -1;
    this.waitingForOpponent = false;
    repaintArea(-1);
  }

  private boolean isOnBoard(int x, int y) {
    return x >= 0 && x < 8 && y >= 0 && y < 8;
  }

  /**
   * Finds the piece on the square, leaves its slot in pieceIndex and tells whether it belongs to
   * the side to move; an empty square returns false and leaves pieceIndex unchanged.
   */
  public final boolean isPieceOnSide(int x, int y) {
    boolean own = false;

    for (int i = 0; i < 2; i++) {
      for (int k = 0; k < 16; k++) {
        if ((this.pieceTypes[i][k] > -1)
            && (this.piecePositions[i][k][0] == x)
            && (this.piecePositions[i][k][1] == y)) {
          this.pieceIndex = k;
          own = this.currentSide == i;
        }
      }
    }
    return own;
  }

  // Returns index + side * 100 of the piece on the square, or -1
  public final int pieceIdAt(int x, int y) {
    // For example 112 means side 1, slot 12; callers get the slot with % 100 or by subtracting 100
    // and the side with / 100.
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 16; j++)
        if ((this.pieceTypes[i][j] > -1)
            && (this.piecePositions[i][j][0] == x)
            && (this.piecePositions[i][j][1] == y))
          return j + i * 100;
    return -1;
  }

  /**
   * Moves the piece in pieceIndex of the side to move to selectedSquare and updates the counters.
   * A capture removes the victim and may promote. A quiet move handles castling, promotion and en
   * passant. When the opponent moved and this player is seated, it then checks whether this
   * player's king is checkmated (resign) or this player is stalemated (draw offer), and finally
   * the quiet-move and material draw rules.
   */
  public final void applyMove(int toX, int toY) {
    // Any pawn move resets the quiet-move counter.
    if (this.pieceTypes[this.currentSide][this.pieceIndex] == 5) {
      this.quietMoves = 0;
    }
    this.piecePositions[this.currentSide][this.pieceIndex][0] = this.selectedSquare[0];
    this.piecePositions[this.currentSide][this.pieceIndex][1] = this.selectedSquare[1];
    this.lastPromoted = false;

    if (this.targetIndex != -1) {
      this.lastCapture = true;
      this.capturedType = this.pieceTypes[1 - this.currentSide][this.targetIndex];
      if ((this.promoteIndex > 0)
          && ((this.selectedSquare[1] == 7) || (this.selectedSquare[1] == 0))
          && (this.pieceTypes[this.currentSide][this.pieceIndex] == 5)) {
        this.pieceTypes[this.currentSide][this.pieceIndex] = this.promoteIndex - 1;
        this.lastPromoted = true;
      }
      this.pieceTypes[1 - this.currentSide][this.targetIndex] = -1;

      // isNextKingInCheck flips the turn to this player's side; the next flip returns to the
      // mover, and isKingTrapped flips again to test this player's escapes. The paired flips and
      // the restored pieceIndex hand the mover's side and slot back to onMoveReceived, which flips
      // the turn itself.
      if ((this.currentSide != findSideIndex(this.host.mySeat)) && (!this.host.watching)) {
        int moved = this.pieceIndex;
        if (isNextKingInCheck()) {
          this.currentSide = 1 - this.currentSide;
          this.pieceIndex = moved;
          if (isKingTrapped(0)) {
            this.currentSide = 1 - this.currentSide;
            sendAction(1);
          }
        } else if ((this.players[this.currentSide].color == 0)
                   && (isStalemated(this.currentSide))) {
          sendAction(2);
        }
        this.currentSide = 1 - this.currentSide;
        this.pieceIndex = moved;
      }

      this.quietMoves = 0;
      this.moveCount++;
      return;
    }

    this.quietMoves++;
    this.lastCapture = false;
    // A king that moves two columns along its row is castling. The rook slot is the king slot plus
    // or minus (rookOffset + 2), and the rook lands next to the king's origin. For a king in slot
    // 12 on column 4, moving to column 6 gives rookOffset 1, slot 15, rook to column 5; moving to
    // column 2 gives offset 2, slot 8, rook to column 3.
    if (this.pieceTypes[this.currentSide][this.pieceIndex] == 2) {
      int rookOffset = 0;
      if ((this.moveFrom[1] == this.selectedSquare[1])
          && (Math.abs(this.moveFrom[0] - this.selectedSquare[0]) == 2)) {
        // castling: move the rook next to the king
        if ((this.selectedSquare[0] == 1) || (this.selectedSquare[0] == 6))
          rookOffset = 1;
        if ((this.selectedSquare[0] == 2) || (this.selectedSquare[0] == 5))
          rookOffset = 2;
        this.piecePositions[this.currentSide][this.pieceIndex][0] = this.selectedSquare[0];
        int rookIndex = this.pieceIndex
            + (rookOffset + 2) * (this.selectedSquare[0] > this.moveFrom[0] ? 1 : -1);
        // Guards the slot arithmetic so an unexpected king column cannot index outside the 16
        // slots.
        if ((rookIndex >= 0) && (rookIndex < this.piecePositions[this.currentSide].length)) {
          this.piecePositions[this.currentSide][rookIndex][0] =
              this.moveFrom[0] + (this.selectedSquare[0] > this.moveFrom[0] ? 1 : -1);
        }
      }
    }

    if ((this.promoteIndex > 0)
        && ((this.selectedSquare[1] == 7) || (this.selectedSquare[1] == 0))
        && (this.pieceTypes[this.currentSide][this.pieceIndex] == 5)) {
      this.pieceTypes[this.currentSide][this.pieceIndex] = this.promoteIndex - 1;
      this.lastPromoted = true;
    }

    // A pawn moving diagonally onto an empty square can only be an en passant capture: the piece
    // standing beside the origin on the destination column is removed and counted as the captured
    // piece for undo.
    int passedPawn;
    if ((this.pieceTypes[this.currentSide][this.pieceIndex] == 5)
        && (this.targetIndex == -1)
        && (this.selectedSquare[0] != this.moveFrom[0])
        && (this.selectedSquare[1] != this.moveFrom[1])
        && ((passedPawn = pieceIdAt(this.selectedSquare[0], this.moveFrom[1])) > -1)) {
      // en passant capture
      this.capturedType = this.pieceTypes[1 - this.currentSide][passedPawn % 100];
      this.pieceTypes[1 - this.currentSide][passedPawn % 100] = -1;
      this.lastCapture = true;
      this.quietMoves = 0;
    }

    if ((this.currentSide != findSideIndex(this.host.mySeat)) && (!this.host.watching)) {
      int moved = this.pieceIndex;
      if (isNextKingInCheck()) {
        this.currentSide = 1 - this.currentSide;
        this.pieceIndex = moved;
        if (isKingTrapped(1)) {
          this.currentSide = 1 - this.currentSide;
          sendAction(1);
        }
      } else if ((this.players[this.currentSide].color == 0)
                 && (isStalemated(this.currentSide))) {
        sendAction(2);
      }
      this.currentSide = 1 - this.currentSide;
      this.pieceIndex = moved;
    }

    // Once more quiet half-moves have passed than the table allows, a draw is offered.
    if (this.quietMoves > this.stallLimit) {
      sendAction(2);
    }

    // Offers a draw when neither side can mate, but only from the side whose colour is 0, and
    // never from a watcher.
    if ((isInsufficientMaterial()) && (!this.host.watching)
        && (this.players[this.currentSide].color == 0)) {
      sendAction(2);
    }
    this.moveCount++;
  }

  /**
   * Flips currentSide to the side under test and looks for any escape. First it tries king steps
   * to adjacent on-board squares not holding an own piece; then every rook, knight, queen, bishop
   * and pawn move that canMove accepts, with simulateMove set so the king-safety test sees the
   * piece on its target. Returns true only when no escape exists, and leaves currentSide flipped
   * in both cases for the caller to restore.
   */
  public final boolean isKingTrapped(int mode) {
    this.currentSide = 1 - this.currentSide;
    int king = kingSlot();

    for (int x = this.piecePositions[this.currentSide][king][0] - 1;
         x <= this.piecePositions[this.currentSide][king][0] + 1; x++) {
      for (int y = this.piecePositions[this.currentSide][king][1] - 1;
           y <= this.piecePositions[this.currentSide][king][1] + 1; y++) {
        if ((x != this.piecePositions[this.currentSide][king][0]
             || y != this.piecePositions[this.currentSide][king][1])
            && x < 8 && x > -1 && y < 8 && y > -1
            && !isMovableSquare(x, y)
            && canMove(this.piecePositions[this.currentSide][king][0],
                       this.piecePositions[this.currentSide][king][1], x, y, false)) {
          return false;
        }
      }
    }

    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        int id;
        if ((id = pieceIdAt(x, y)) != -1 && id / 100 == this.currentSide) {
          // Ids of side 1 are 100 and above, so subtracting 100 gives the slot.
          int index = id > 90 ? id - 100 : id;
          switch (this.pieceTypes[this.currentSide][index]) {
            case 0:
              for (int tx = x + 1; tx < 8; tx++) {
                this.simulateMove = true;
                if (canMove(x, y, tx, y, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x - 1; tx >= 0; tx--) {
                this.simulateMove = true;
                if (canMove(x, y, tx, y, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int ty = y + 1; ty < 8; ty++) {
                this.simulateMove = true;
                if (canMove(x, y, x, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int ty = y - 1; ty >= 0; ty--) {
                this.simulateMove = true;
                if (canMove(x, y, x, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              break;
            case 1:
              this.simulateMove = true;
              if (canMove(x, y, x - 1, y - 2, false)) {
                this.simulateMove = false;
                return false;
              }
              this.simulateMove = true;
              if (canMove(x, y, x - 1, y + 2, false)) {
                this.simulateMove = false;
                return false;
              }
              if (canMove(x, y, x - 2, y - 1, false)) {
                this.simulateMove = false;
                return false;
              }
              if (canMove(x, y, x - 2, y + 1, false)) {
                this.simulateMove = false;
                return false;
              }
              if (canMove(x, y, x + 1, y - 2, false)) {
                this.simulateMove = false;
                return false;
              }
              if (canMove(x, y, x + 1, y + 2, false)) {
                this.simulateMove = false;
                return false;
              }
              if (canMove(x, y, x + 2, y - 1, false)) {
                this.simulateMove = false;
                return false;
              }
              if (canMove(x, y, x + 2, y + 1, false)) {
                this.simulateMove = false;
                return false;
              }
              break;
            case 3:
              for (int tx = x + 1; tx < 8; tx++) {
                this.simulateMove = true;
                if (canMove(x, y, tx, y, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x - 1; tx >= 0; tx--) {
                this.simulateMove = true;
                if (canMove(x, y, tx, y, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int ty = y + 1; ty < 8; ty++) {
                this.simulateMove = true;
                if (canMove(x, y, x, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int ty = y - 1; ty >= 0; ty--) {
                this.simulateMove = true;
                if (canMove(x, y, x, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x + 1, ty = y + 1; tx < 8 && ty < 8; tx++, ty++) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x - 1, ty = y - 1; tx >= 0 && ty >= 0; tx--, ty--) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x - 1, ty = y + 1; tx >= 0 && ty < 8; tx--, ty++) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x + 1, ty = y - 1; tx < 8 && ty >= 0; tx++, ty--) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              break;
            case 4:
              for (int tx = x + 1, ty = y + 1; tx < 8 && ty < 8; tx++, ty++) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x - 1, ty = y - 1; tx >= 0 && ty >= 0; tx--, ty--) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x - 1, ty = y + 1; tx >= 0 && ty < 8; tx--, ty++) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              for (int tx = x + 1, ty = y - 1; tx < 8 && ty >= 0; tx++, ty--) {
                this.simulateMove = true;
                if (canMove(x, y, tx, ty, false)) {
                  this.simulateMove = false;
                  return false;
                }
              }
              break;
            case 5:
              // A pawn that has moved tries all eight neighbouring squares; an unmoved pawn also
              // tries two rows up and down, and canMove rejects every shape a pawn cannot take.
              if (this.moveCounts[this.currentSide][index][0] > 0) {
                for (int tx = x - 1; tx <= x + 1; tx++) {
                  for (int ty = y - 1; ty <= y + 1; ty++) {
                    if (tx != x || ty != y) {
                      this.simulateMove = true;
                      if (canMove(x, y, tx, ty, false)) {
                        this.simulateMove = false;
                        return false;
                      }
                    }
                  }
                }
                break;
              }
              for (int tx = x - 1; tx <= x + 1; tx++) {
                for (int ty = y - 2; ty <= y + 2; ty++) {
                  if (tx != x || ty != y) {
                    this.simulateMove = true;
                    if (canMove(x, y, tx, ty, false)) {
                      this.simulateMove = false;
                      return false;
                    }
                  }
                }
              }
              break;
            default:
              break;
          }
        }
      }
    }

    this.simulateMove = false;
    return true;
  }

  // Slot of the king of the current side
  public final int kingSlot() {
    // Mirrors setupPieces: own colour 1 puts the king in slot 11 and own colour 0 in slot 12,
    // while the opponent's king is in slot 12 for colour 1 and in slot 11 for colour 0.
    int slot = 0;
    boolean own = this.currentSide == findSideIndex(this.host.mySeat);

    if (this.players[this.currentSide].color == 1) {
      slot = own ? 11 : 12;
    } else {
      slot = own ? 12 : 11;
    }
    return slot;
  }

  // Makes the other side the current one and tells whether its king is attacked
  public final boolean isNextKingInCheck() {
    // The flip is not undone here; callers flip currentSide back themselves. isSafeSquare probes
    // the king's own square with pieceIndex as the piece standing in for it.
    this.currentSide = 1 - this.currentSide;
    int king = kingSlot();
    return !isSafeSquare(this.piecePositions[this.currentSide][king][0],
                         this.piecePositions[this.currentSide][king][1]);
  }

  /**
   * True only when the square holds a piece of the side to move; negative coordinates, meaning
   * there is no cursor, and empty squares give false.
   */
  public final boolean isMovableSquare(int x, int y) {
    if ((x >= 0) && (y >= 0)) {
      int id;
      if ((id = pieceIdAt(x, y)) < 0) {
        return false;
      }
      if (((id > 99) && (this.currentSide == 0)) || ((id < 100) && (this.currentSide == 1))) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Checks a move by the side to move. The target must be empty or an enemy, and the movement rule
   * must pass. For a piece other than the king, its own king must not be attacked afterwards; king
   * moves are already tested for safety inside isLegalMove. During the king test a captured enemy
   * is hidden by setting its type to -1, and with simulateMove the mover is placed on the target;
   * both are restored before returning.
   */
  public final boolean canMove(int fromX, int fromY, int toX, int toY, boolean attackOnly) {
    // Leaves pieceIndex on the moving piece, which keyPressed reads right after this call to
    // detect a promotion.
    this.pieceIndex = pieceIdAt(fromX, fromY);
    this.pieceIndex = (this.pieceIndex > 99) ? this.pieceIndex - 100 : this.pieceIndex;
    int target = pieceIdAt(toX, toY);
    boolean legal = (target == -1 || target / 100 != this.currentSide)
        && isLegalMove(fromX, fromY, toX, toY, target, attackOnly);

    if ((legal) && (this.pieceTypes[this.currentSide][this.pieceIndex] != 2)) {
      int savedType = target;
      if (target != -1) {
        savedType = this.pieceTypes[1 - this.currentSide][target % 100];
        this.pieceTypes[1 - this.currentSide][target % 100] = -1;
      }

      int king = kingSlot();

      if (this.simulateMove) {
        this.piecePositions[this.currentSide][this.pieceIndex][0] = toX;
        this.piecePositions[this.currentSide][this.pieceIndex][1] = toY;
      }

      if (wouldBeInCheck(this.piecePositions[this.currentSide][king][0],
                         this.piecePositions[this.currentSide][king][1])) {
        if (this.simulateMove) {
          this.piecePositions[this.currentSide][this.pieceIndex][0] = fromX;
          this.piecePositions[this.currentSide][this.pieceIndex][1] = fromY;
        }
        if (target != -1) {
          this.pieceTypes[1 - this.currentSide][target % 100] = savedType;
        }
        return false;
      }

      if (this.simulateMove) {
        this.piecePositions[this.currentSide][this.pieceIndex][0] = fromX;
        this.piecePositions[this.currentSide][this.pieceIndex][1] = fromY;
      }
      if (target != -1) {
        this.pieceTypes[1 - this.currentSide][target % 100] = savedType;
      }
    }
    return legal;
  }

  /**
   * Movement rules for the piece in pieceIndex of the side to move; the caller has already checked
   * that the target is not an own piece. attackOnly asks only whether the piece attacks the
   * square: castling and king moves skip their safety probes, which keeps isSafeSquare from
   * recursing into itself, and pawns are taken to move down the screen, as the opponent's pawns do
   * in this view.
   */
  public final boolean isLegalMove(int fromX, int fromY, int toX, int toY, int target, boolean attackOnly) {
    switch (this.pieceTypes[this.currentSide][this.pieceIndex]) {
      case 0:
        if ((toY != fromY) && (toX != fromX)) {
          return false;
        }
        if (toY == fromY) {
          for (int j = 1; j < Math.abs(toX - fromX); j++) {
            if (toX > fromX) {
              if (pieceIdAt(fromX + j, fromY) != -1) {
                return false;
              }
            } else if (pieceIdAt(fromX - j, fromY) != -1) {
              return false;
            }
          }
          break;
        }
        for (int j = 1; j < Math.abs(toY - fromY); j++) {
          if (toY > fromY) {
            if (pieceIdAt(fromX, fromY + j) != -1) {
              return false;
            }
          } else if (pieceIdAt(fromX, fromY - j) != -1) {
            return false;
          }
        }
        break;
      case 1:
        // A knight move covers three squares in total and changes both coordinates, so (1, 2) and
        // (2, 1) pass while (0, 3) and (3, 0) fail.
        if (Math.abs(toY - fromY) + Math.abs(toX - fromX) != 3) {
          return false;
        }
        if ((toY != fromY) && (toX != fromX)) {
          break;
        }
        return false;
      case 2:
        // Castling needs an unmoved king, empty squares up to the corner, an unmoved rook in that
        // corner and, unless only attacks are asked for, no attacked square between the king's
        // origin and target.
        if ((toY == fromY) && (Math.abs(toX - fromX) == 2)) {
          // castling
          if (this.moveCounts[this.currentSide][this.pieceIndex][0] > 0) {
            return false;
          }
          if (toX > fromX) {
            for (int j = fromX + 1; j < 7; j++) {
              if (pieceIdAt(j, toY) != -1) {
                return false;
              }
            }
            int rook;
            if ((rook = pieceIdAt(7, toY)) == -1) {
              return false;
            }
            if (this.pieceTypes[this.currentSide][rook % 100] != 0) {
              return false;
            }
            if (this.moveCounts[this.currentSide][rook % 100][0] > 0) {
              return false;
            }
            for (int j = fromX; j <= toX; j++) {
              if (!attackOnly && !isSafeSquare(j, toY)) {
                return false;
              }
            }
            break;
          }
          for (int j = 1; j < fromX; j++) {
            if (pieceIdAt(j, toY) != -1) {
              return false;
            }
          }
          int rook;
          if ((rook = pieceIdAt(0, toY)) == -1) {
            return false;
          }
          if (this.pieceTypes[this.currentSide][rook % 100] != 0) {
            return false;
          }
          if (this.moveCounts[this.currentSide][rook % 100][0] > 0) {
            return false;
          }
          for (int j = toX; j <= fromX; j++) {
            if (!attackOnly && !isSafeSquare(j, toY)) {
              return false;
            }
          }
          break;
        }
        if ((Math.abs(toY - fromY) <= 1) && (Math.abs(toX - fromX) <= 1)) {
          if (!attackOnly && !isSafeSquare(toX, toY)) {
            return false;
          }
          break;
        }
        return false;
      case 3: {
        // A queen needs equal steps on both axes or one unchanged axis; distance is the number of
        // steps, and each square before the target is checked for a blocker along that direction.
        if ((Math.abs(toY - fromY) != Math.abs(toX - fromX)) && (toY != fromY) && (toX != fromX)) {
          return false;
        }
        int distance;
        if (Math.abs(toX - fromX) != 0) {
          distance = Math.abs(toX - fromX);
        } else {
          distance = Math.abs(toY - fromY);
        }
        for (int p = 1; p < distance; p++) {
          if (toX == fromX) {
            if (toY > fromY) {
              if (pieceIdAt(fromX, fromY + p) != -1) {
                return false;
              }
            } else if (pieceIdAt(fromX, fromY - p) != -1) {
              return false;
            }
          } else if (toX > fromX) {
            if (toY > fromY) {
              if (pieceIdAt(fromX + p, fromY + p) != -1) {
                return false;
              }
            } else if (toY == fromY) {
              if (pieceIdAt(fromX + p, fromY) != -1) {
                return false;
              }
            } else if (pieceIdAt(fromX + p, fromY - p) != -1) {
              return false;
            }
          } else if (toY > fromY) {
            if (pieceIdAt(fromX - p, fromY + p) != -1) {
              return false;
            }
          } else if (toY == fromY) {
            if (pieceIdAt(fromX - p, fromY) != -1) {
              return false;
            }
          } else if (pieceIdAt(fromX - p, fromY - p) != -1) {
            return false;
          }
        }
        break;
      }
      case 4:
        if (Math.abs(toY - fromY) != Math.abs(toX - fromX)) {
          return false;
        }
        for (int j = 1; j < Math.abs(toX - fromX); j++) {
          if (toX > fromX) {
            if (toY > fromY) {
              if (pieceIdAt(fromX + j, fromY + j) != -1) {
                return false;
              }
            } else if (pieceIdAt(fromX + j, fromY - j) != -1) {
              return false;
            }
          } else if (toY > fromY) {
            if (pieceIdAt(fromX - j, fromY + j) != -1) {
              return false;
            }
          } else if (pieceIdAt(fromX - j, fromY - j) != -1) {
            return false;
          }
        }
        break;
      case 5: {
        // The two-square step needs a pawn on row 6 moving up, with the middle square and the
        // target empty.
        if ((Math.abs(toY - fromY) == 2) && (Math.abs(toX - fromX) == 0) && (target == -1)) {
          if ((pieceIdAt(fromX, (fromY + toY) / 2) != -1) || (toY > fromY)
              || (this.piecePositions[this.currentSide][this.pieceIndex][1] != 6)) {
            return false;
          }
          break;
        }
        if (Math.abs(toY - fromY) != 1) {
          return false;
        }
        if (Math.abs(toX - fromX) > 1) {
          return false;
        }
        // One-row steps: attackers may move only down the screen and ordinary moves only up it. A
        // straight step needs an empty target, and a diagonal step needs a piece to take.
        if (attackOnly) {
          if (fromY > toY) {
            return false;
          }
        } else if (fromY < toY) {
          return false;
        }
        if (toX == fromX) {
          if (target != -1) {
            return false;
          }
          break;
        }
        int passed;
        // En passant passes when an enemy pawn that has moved exactly once stands beside the
        // origin and the pawn lands on row 2. An empty square gives -1, and -1 % 100 stays -1 in
        // Java, so the test fails there.
        if (((passed = pieceIdAt(toX, fromY) % 100) > -1)
            && (toY == 2)
            && (this.pieceTypes[1 - this.currentSide][passed] == 5)
            && (this.moveCounts[1 - this.currentSide][passed][0] == 1)) {
          return true;
        }
        if (target == -1) {
          return false;
        }
        break;
      }
      default:
        break;
    }
    return true;
  }

  /**
   * Tells whether square (x, y), the own king's square, is attacked once the pending move is made.
   * It hides an enemy standing on that square, moves the current piece to selectedSquare unless
   * simulateMove already placed it, then asks every enemy piece through isLegalMove with
   * attackOnly. pieceIndex, the piece's position, the hidden type and currentSide are restored on
   * both returns.
   */
  public final boolean wouldBeInCheck(int x, int y) {
    int target = pieceIdAt(x, y);
    int savedIndex = this.pieceIndex;
    int[] savedPosition = {
        this.piecePositions[this.currentSide][this.pieceIndex][0],
        this.piecePositions[this.currentSide][this.pieceIndex][1]};
    int[] captured = {-1, 0};

    if ((target != -1) && (target / 100 != this.currentSide)) {
      captured[0] = target % 100;
      captured[1] = this.pieceTypes[1 - this.currentSide][captured[0]];
      this.pieceTypes[1 - this.currentSide][captured[0]] = -1;
    }
    if (!this.simulateMove) {
      this.piecePositions[this.currentSide][this.pieceIndex][0] = this.selectedSquare[0];
      this.piecePositions[this.currentSide][this.pieceIndex][1] = this.selectedSquare[1];
    }

    for (int i = 0; i < 8; i++) {
      for (int k = 0; k < 8; k++) {
        int attacker;
        if ((attacker = pieceIdAt(i, k)) != -1 && attacker / 100 != this.currentSide) {
          this.currentSide = 1 - this.currentSide;
          this.pieceIndex = attacker % 100;

          if (isLegalMove(i, k, x, y, pieceIdAt(x, y), true)) {
            this.currentSide = 1 - this.currentSide;
            this.pieceIndex = savedIndex;
            this.piecePositions[this.currentSide][this.pieceIndex][0] = savedPosition[0];
            this.piecePositions[this.currentSide][this.pieceIndex][1] = savedPosition[1];
            if (captured[0] != -1) {
              this.pieceTypes[1 - this.currentSide][captured[0]] = captured[1];
            }
            return true;
          }

          this.pieceIndex = savedIndex;
          this.currentSide = 1 - this.currentSide;
        }
      }
    }

    if (captured[0] != -1) {
      this.pieceTypes[1 - this.currentSide][captured[0]] = captured[1];
    }
    this.piecePositions[this.currentSide][this.pieceIndex][0] = savedPosition[0];
    this.piecePositions[this.currentSide][this.pieceIndex][1] = savedPosition[1];
    return false;
  }

  /**
   * Same scan as wouldBeInCheck, but the current piece itself is placed on (x, y), which suits
   * king moves: the king stands on the probed square while the enemy pieces are asked. Returns
   * true when no enemy piece reaches it.
   */
  public final boolean isSafeSquare(int x, int y) {
    int target = pieceIdAt(x, y);
    int savedIndex = this.pieceIndex;
    int[] savedPosition = {
        this.piecePositions[this.currentSide][this.pieceIndex][0],
        this.piecePositions[this.currentSide][this.pieceIndex][1]};
    int[] captured = {-1, 0};

    if ((target != -1) && (target / 100 != this.currentSide)) {
      captured[0] = target % 100;
      captured[1] = this.pieceTypes[1 - this.currentSide][captured[0]];
      this.pieceTypes[1 - this.currentSide][captured[0]] = -1;
    }
    this.piecePositions[this.currentSide][this.pieceIndex][0] = x;
    this.piecePositions[this.currentSide][this.pieceIndex][1] = y;

    for (int i = 0; i < 8; i++) {
      for (int k = 0; k < 8; k++) {
        int attacker;
        if ((attacker = pieceIdAt(i, k)) != -1 && attacker / 100 != this.currentSide) {
          this.currentSide = 1 - this.currentSide;
          this.pieceIndex = attacker % 100;

          if (isLegalMove(i, k, x, y, pieceIdAt(x, y), true)) {
            this.currentSide = 1 - this.currentSide;
            this.pieceIndex = savedIndex;
            this.piecePositions[this.currentSide][this.pieceIndex][0] = savedPosition[0];
            this.piecePositions[this.currentSide][this.pieceIndex][1] = savedPosition[1];
            if (captured[0] != -1) {
              this.pieceTypes[1 - this.currentSide][captured[0]] = captured[1];
            }
            return false;
          }

          this.pieceIndex = savedIndex;
          this.currentSide = 1 - this.currentSide;
        }
      }
    }

    if (captured[0] != -1) {
      this.pieceTypes[1 - this.currentSide][captured[0]] = captured[1];
    }
    this.piecePositions[this.currentSide][this.pieceIndex][0] = savedPosition[0];
    this.piecePositions[this.currentSide][this.pieceIndex][1] = savedPosition[1];
    return true;
  }

  /**
   * Sends the built move: origin and destination as shorts in this viewer's coordinates, the
   * promotion value, seat plus 1, and the elapsed milliseconds of the side to move and of the
   * other side. With 600 seconds allowed and 480 left, 120000 goes in at offset 24. The board is
   * not changed here; it changes in onMoveReceived, which handles this same command code. Nothing
   * is sent without an origin.
   */
  public final void sendMove() {
    if ((this.moveFrom[0] >= 0) && (this.moveFrom[1] >= 0)) {
      // Holding the clock at once stops time being charged while the move travels.
      this.waitingForOpponent = true;
      Packet packet = new Packet(40);
      packet.putInt(0, 28674);
      packet.putInt(4, 32);
      packet.putShort(8, (short) this.moveFrom[0]);
      packet.putShort(10, (short) this.moveFrom[1]);
      packet.putShort(12, (short) this.selectedSquare[0]);
      packet.putShort(14, (short) this.selectedSquare[1]);
      packet.putInt(16, this.promoteIndex);
      packet.putInt(20, 1 + this.host.mySeat);
      packet.putInt(24, (this.players[this.currentSide].timeLimit
                         - this.players[this.currentSide].timeLeft) * 1000);
      packet.putInt(28, 0);
      packet.putInt(32, (this.players[1 - this.currentSide].timeLimit
                         - this.players[1 - this.currentSide].timeLeft) * 1000);
      packet.putInt(36, 0);
      this.host.connection.send(packet, -1);
    }
  }

  /**
   * Handles a resignation: a seated player answers with a new-game command carrying its seat. If
   * this player set resigned, the opponent wins; otherwise this player wins. sendResult gets 1 for
   * the winner's position in players and 0 for the loser, and the winner's win count goes up
   * before the next game starts with swapped colours.
   */
  public final void onResign(Packet packet) {
    if (!this.host.watching) {
      Packet reply = new Packet(12);
      reply.putInt(0, -2147454971);
      reply.putInt(4, 0);
      reply.putInt(8, this.host.mySeat);
      this.host.connection.send(reply, -1);
    }
    if (this.resigned) {
      if (findSideIndex(this.host.mySeat) == 1) {
        System.out.println("0");
        sendResult(1, 0);
      } else {
        System.out.println("1");
        sendResult(0, 1);
      }
      this.players[1 - findSideIndex(this.host.mySeat)].wins++;
    } else {
      sendResult(findSideIndex(this.host.mySeat) == 0 ? 1 : 0,
                 findSideIndex(this.host.mySeat) == 1 ? 1 : 0);
      this.players[findSideIndex(this.host.mySeat)].wins++;
    }

    startNewGame();
    repaintArea(-1);
  }

  /**
   * Starts waiting for a new game: all players go to state 0, the board resets, the cursor
   * disappears, the clock is held and the popup shows the ready buttons. Colours are kept, unlike
   * startNewGame.
   */
  public final void onNewGame(Packet packet) {
    for (int i = 0; i < 2; i++) {
      this.players[i].state = 0;
    }

    resetBoard();
    this.selectedSquare[0] = -1;
    this.selectedSquare[1] = -1;
    this.moveFrom[0] = -1;
    this.moveFrom[1] = -1;
    this.gameStage = 1;
    this.waitingForOpponent = true;
    showPopupMenu(this.gameStage);
    this.mainMenu.visible = false;
    this.menuOpen = false;
    // the opponent's reply is the last one of the two: ready after it
    if (Renderer.settings.autoReady && !this.host.watching && packet.getInt(8) != this.host.mySeat)
      sendReady();
  }

  /**
   * Reports a finished game: both names in 20-byte fields at offsets 8 and 28, their results at 48
   * and 52 (1 win, 0 otherwise), the table's first flag, and the seconds each player used.
   * Watchers send nothing.
   */
  public final void sendResult(int firstResult, int secondResult) {
    if (this.host.watching)
      return;
    Packet packet = new Packet(68);
    packet.putInt(0, 28684);
    packet.putInt(4, 60);
    packet.putBytes(8, this.players[0].name.getBytes(), this.players[0].name.getBytes().length);
    packet.putBytes(28, this.players[1].name.getBytes(), this.players[1].name.getBytes().length);
    packet.putInt(48, firstResult);
    packet.putInt(52, secondResult);
    packet.putInt(56, this.remoteFlagOne ? 1 : 0);
    packet.putInt(60, this.players[0].timeLimit - this.players[0].timeLeft);
    packet.putInt(64, this.players[1].timeLimit - this.players[1].timeLeft);
    this.host.connection.send(packet, -1);
  }

  /**
   * Opens an 11-second yes or no question about the opponent's draw offer; silence answers no.
   */
  public final void onDrawRequest(Packet packet) {
    this.promptText = "对方请求和棋! 您是否同意?";
    this.promptHasButtons = true;
    this.promptActive = true;
    this.choiceYes = false;
    this.promptTimeout = 11;
    this.promptType = 6;
    startTimer(this.promptTimeout, 5L, 1);
  }

  public final void sendDrawReply() {
    Packet packet = new Packet(12);
    packet.putInt(0, -2147454972);
    packet.putInt(4, 0);
    packet.putInt(8, this.choiceYes ? 1 : 2);
    this.host.connection.send(packet, -1);
  }

  /**
   * An int of 2 means the draw was refused. Any other value reports a draw (0 and 0), starts the
   * next game and, with automatic ready on, gets ready at once. The notice only appears when a
   * prompt was already up, such as the waiting notice shown after the offer.
   */
  public final void onDrawReply(Packet packet) {
    this.waitingForOpponent = false;

    if (packet.getInt(8) == 2) {
      this.promptText = "对方不同意和棋! ";
    } else {
      sendResult(0, 0);
      this.promptText = "对方同意和棋! ";
      startNewGame();
      if (Renderer.settings.autoReady && !this.host.watching)
        sendReady();
    }
    if (this.promptActive) {
      this.promptHasButtons = false;
      this.promptActive = true;
      this.choiceYes = false;
      this.promptTimeout = 6;
      this.promptType = 0;
      startTimer(this.promptTimeout, 5L, 1);
      return;
    }
    repaintArea(-1);
  }

  /**
   * Prepares the next game with colours swapped, clocks reset and every player in state 0, then
   * holds the clock in stage 1 and shows the ready buttons.
   */
  public final void startNewGame() {
    for (int i = 0; i < 2; i++) {
      this.players[i].color = 1 - this.players[i].color;
      this.players[i].timeLeft = this.turnSeconds;
      this.players[i].timeLimit = this.turnSeconds;
      this.players[i].state = 0;
    }

    resetBoard();
    this.selectedSquare[0] = -1;
    this.selectedSquare[1] = -1;
    this.moveFrom[0] = -1;
    this.moveFrom[1] = -1;
    this.gameStage = 1;
    this.waitingForOpponent = true;
    showPopupMenu(this.gameStage);
    this.mainMenu.visible = false;
    this.menuOpen = false;
  }

  /**
   * Remembers which side the request names and holds the clock while this player decides within 11
   * seconds; silence answers no.
   */
  public final void onUndoRequest(Packet packet) {
    this.waitingForOpponent = true;
    this.requestedSide = (byte) packet.getInt(8);
    this.promptText = "对方请求悔棋! 您是否同意?";
    this.promptHasButtons = true;
    this.promptActive = true;
    this.choiceYes = false;
    this.promptTimeout = 11;
    this.promptType = 7;
    startTimer(this.promptTimeout, 5L, 1);
  }

  /**
   * Answers 1 for yes or 2 for no together with the side named in the request, then lets the clock
   * run again.
   */
  public final void sendUndoReply() {
    Packet packet = new Packet(16);
    packet.putInt(0, -2147454973);
    packet.putInt(4, 4);
    packet.putInt(8, this.choiceYes ? 1 : 2);
    packet.putInt(12, this.requestedSide);
    this.host.connection.send(packet, -1);
    this.waitingForOpponent = false;
  }

  /**
   * A refusal only shows a notice, and only when a prompt was already up; an agreement reverts the
   * last half-move. Both close the popup and let the clock run.
   */
  public final void onUndoReply(Packet packet) {
    showPopupMenu(-1);
    if (packet.getInt(8) == 2) {
      this.promptText = "对方不同意悔棋! ";
    } else {
      this.promptText = "对方同意悔棋! ";
      undoMove();
    }
    if (this.promptActive) {
      this.promptHasButtons = false;
      this.promptActive = true;
      this.choiceYes = false;
      this.promptTimeout = 6;
      this.promptType = 0;
      startTimer(this.promptTimeout, 5L, 1);
    }
    this.waitingForOpponent = false;
    repaintArea(-1);
  }

  /**
   * Reverts the last half-move only, using lastMove. The moved piece stands on the destination and
   * belongs to the side that just moved, while the side now to move is the one that may have lost
   * a piece: that piece returns to the destination and the mover goes back to its origin. A
   * promotion goes back to a pawn, the move count drops, and the turn returns to the mover.
   */
  public final void undoMove() {
    int moved;
    if ((moved = pieceIdAt(this.lastMove[1][0], this.lastMove[1][1])) < 0) {
      return;
    }
    if (this.lastCapture) {
      if (this.capturedIndex < 0) {
        return;
      }
      this.pieceTypes[this.currentSide][this.capturedIndex] = this.capturedType;
      this.piecePositions[this.currentSide][this.capturedIndex][0] = this.lastMove[1][0];
      this.piecePositions[this.currentSide][this.capturedIndex][1] = this.lastMove[1][1];
    }
    this.piecePositions[1 - this.currentSide][moved % 100][0] = this.lastMove[0][0];
    this.piecePositions[1 - this.currentSide][moved % 100][1] = this.lastMove[0][1];
    if (this.lastPromoted) {
      this.pieceTypes[1 - this.currentSide][moved % 100] = 5;
    }
    this.moveCounts[1 - this.currentSide][moved % 100][0]--;
    this.currentSide = 1 - this.currentSide;
    this.moveCount--;
    repaintArea(-1);
  }

  /**
   * Counts the request so showPopupMenu hides the undo button, sends players[0]'s colour and this
   * player's seat, and shows a waiting notice until the answer arrives.
   */
  public final void requestUndo() {
    this.undoCount++;
    Packet packet = new Packet(16);
    packet.putInt(0, 28675);
    packet.putInt(4, 8);
    packet.putInt(8, this.players[0].color);
    packet.putInt(12, this.host.mySeat);
    this.host.connection.send(packet, -1);
    this.promptText = "正在与对方协商...请求悔棋！";
    setWaiting();
  }

  /**
   * Handles a ready announcement from either player. It adopts the clock settings in the packet
   * and resets both clocks. The named player gets state 2 and the packet's colour minus one, with
   * anything outside 0 or 1 becoming 1, and the other player gets the opposite colour; colour 0
   * moves first. When both are ready, both go to state 1, counters from a finished game are
   * cleared and the pieces are laid out.
   */
  public final void onReady(Packet packet) {
    this.longTimer = packet.getInt(32) != 0;

    if (this.longTimer) {
      this.totalMinutes = packet.getInt(36);
      this.totalSeconds = packet.getInt(40);
      this.extraMinutes = packet.getInt(44);
      this.extraSeconds = packet.getInt(48);
    } else {
      this.minutes = packet.getInt(36);
      this.increment = packet.getInt(40);
    }
    this.turnSeconds = this.longTimer
        ? this.totalMinutes * 60 + this.totalSeconds
        : this.minutes * 60;
    int ready = 0;

    for (int i = 0; i < 2; i++) {
      if (this.players[i].name.compareTo(packet.getStringAt(12)) == 0) {
        this.players[i].timeLeft = this.turnSeconds;
        this.players[i].timeLimit = this.turnSeconds;
        this.players[1 - i].timeLeft = this.turnSeconds;
        this.players[1 - i].timeLimit = this.turnSeconds;
        this.players[i].state = 2;
        this.players[i].color = packet.getInt(8) - 1;
        if ((this.players[i].color < 0) || (this.players[i].color > 1))
          this.players[i].color = 1;
        this.players[1 - i].color = 1 - this.players[i].color;
        this.currentSide = (this.players[i].color == 0) ? i : this.currentSide;
        if (this.players[i].seat == this.host.mySeat) {
          showPopupMenu(-1);
        }
      }
      if (this.players[i].state == 2) {
        ready++;
      }
    }
    // Two ready players give stage 0 and play starts; one gives stage 1 and the clock stays held.
    this.gameStage = (byte) (2 - ready);
    if (this.gameStage == 0) {
      this.players[0].state = 1;
      this.players[1].state = 1;
      if (this.moveCount > 0) {
        this.moveCount = 0;
        this.undoCount = 0;
        this.drawOffers = 0;
        this.quietMoves = 0;
        this.resigned = false;
      }
      showPopupMenu(-1);
      setupPieces();
    }
    this.waitingForOpponent = this.gameStage == 1;
    if ((!this.host.watching) && (this.currentSide == findSideIndex(this.host.mySeat))
        && (this.gameStage == 0)) {
      this.selectedSquare[0] = 0;
      this.selectedSquare[1] = 6;
    }
    repaintArea(-1);
  }

  /**
   * Announces ready with players[0]'s colour, this player's nickname at offset 12, the clock mode
   * at 32, the active mode's times from offset 36 followed by the other mode's values, and two win
   * counts doubled at offsets 68 and 70, picked by players[0]'s colour.
   */
  public final void sendReady() {
    Packet packet = new Packet(72);
    packet.putInt(0, 28673);
    packet.putInt(4, 64);
    packet.putInt(8, this.players[0].color);
    packet.putBytes(12, this.host.nickname.getBytes(), this.host.nickname.getBytes().length);
    packet.putInt(32, this.longTimer ? 1 : 0);

    if (this.longTimer) {
      packet.putInt(36, this.totalMinutes);
      packet.putInt(40, this.totalSeconds);
      packet.putInt(44, this.extraMinutes);
      packet.putInt(48, this.extraSeconds);
      packet.putInt(52, this.minutes);
      packet.putInt(56, this.increment);
    } else {
      packet.putInt(36, this.minutes);
      packet.putInt(40, this.increment);
      packet.putInt(44, this.totalMinutes);
      packet.putInt(48, this.totalSeconds);
      packet.putInt(52, this.extraMinutes);
      packet.putInt(56, this.extraSeconds);
    }

    packet.putShort(68, (short) (this.players[this.players[0].color].wins * 2));
    packet.putShort(70, (short) (this.players[1 - this.players[0].color].wins * 2));
    this.host.connection.send(packet, -1);
  }

  /**
   * Holds the clock while this player decides within 11 seconds whether to restart; silence
   * answers no.
   */
  public final void onRestartRequest(Packet packet) {
    this.waitingForOpponent = true;
    this.promptText = "对方请求重新开始! 您是否同意?";
    this.promptHasButtons = true;
    this.promptActive = true;
    this.choiceYes = false;
    this.promptTimeout = 11;
    this.promptType = 9;
    startTimer(this.promptTimeout, 5L, 1);
  }

  /**
   * Answers 1 or 2 and, like sendReady, adds players[0]'s colour, the nickname and both sets of
   * clock settings, each block shifted four bytes further.
   */
  public final void sendRestartReply() {
    Packet packet = new Packet(76);
    packet.putInt(0, -2147454970);
    packet.putInt(4, 64);
    packet.putInt(8, this.choiceYes ? 1 : 2);
    packet.putInt(12, this.players[0].color);
    packet.putBytes(16, this.host.nickname.getBytes(), this.host.nickname.getBytes().length);
    packet.putInt(36, this.longTimer ? 1 : 0);

    if (this.longTimer) {
      packet.putInt(40, this.totalMinutes);
      packet.putInt(44, this.totalSeconds);
      packet.putInt(48, this.extraMinutes);
      packet.putInt(52, this.extraSeconds);
      packet.putInt(56, this.minutes);
      packet.putInt(60, this.increment);
    } else {
      packet.putInt(40, this.minutes);
      packet.putInt(44, this.increment);
      packet.putInt(48, this.totalMinutes);
      packet.putInt(52, this.totalSeconds);
      packet.putInt(56, this.extraMinutes);
      packet.putInt(60, this.extraSeconds);
    }

    this.host.connection.send(packet, -1);
  }

  /**
   * Shows the waiting notice before sending the restart request with this player's seat.
   */
  public final void requestRestart() {
    this.promptText = "正在与对方协商...请求重新开始！";
    setWaiting();
    Packet packet = new Packet(12);
    packet.putInt(0, 28678);
    packet.putInt(4, 4);
    packet.putInt(8, this.host.mySeat);
    this.host.connection.send(packet, -1);
  }

  /**
   * A waiting notice has type -1, which tick never counts down, so it stays on screen until
   * another prompt or clearPrompt replaces it; holding the clock keeps the wait from costing time.
   */
  public final void setWaiting() {
    this.waitingForOpponent = true;
    this.promptHasButtons = false;
    this.promptActive = true;
    this.promptTimeout = 2;
    this.promptType = -1;
    startTimer(this.promptTimeout, 5L, 1);
  }

  /**
   * True when the side has no move. Every piece of that side tries every square that is empty or
   * holds an enemy: non-king pieces need only their movement rule, while king moves also need
   * isSafeSquare. pieceIndex is left on the last piece tried.
   */
  public final boolean isStalemated(int side) {
    for (int i = 0; i < 8; i++) {
      for (int k = 0; k < 8; k++) {
        int id;
        if ((id = pieceIdAt(i, k)) != -1 && side == id / 100) {
          this.pieceIndex = id % 100;
          if (this.pieceTypes[side][id % 100] != 2) {
            for (int n = 0; n < 8; n++) {
              for (int m = 0; m < 8; m++) {
                if ((pieceIdAt(n, m) == -1 || pieceIdAt(n, m) / 100 != side)
                    && isLegalMove(i, k, n, m, pieceIdAt(n, m), false)) {
                  return false;
                }
              }
            }
            continue;
          }
          for (int n = 0; n < 8; n++) {
            for (int m = 0; m < 8; m++) {
              if ((pieceIdAt(n, m) == -1 || pieceIdAt(n, m) / 100 != side)
                  && isLegalMove(i, k, n, m, pieceIdAt(n, m), false) && isSafeSquare(n, m)) {
                return false;
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Counts the pieces on the board. More than 4 can still mate. Exactly 2 means two kings. With 3,
   * the extra piece must be a knight or bishop. With 4, all pieces must be kings and bishops, and
   * the two bishops must belong to different sides and stand on squares of the same colour.
   */
  public final boolean isInsufficientMaterial() {
    int count = 0;

    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        if (pieceIdAt(x, y) != -1) {
          count++;
        }
      }
    }
    if (count > 4)
      return false;
    if (count == 2)
      return true;
    if (count == 3) {
      for (int x = 0; x < 8; x++) {
        for (int y = 0; y < 8; y++) {
          int id;
          if ((id = pieceIdAt(x, y)) != -1
              && this.pieceTypes[id / 100][id % 100] != 1
              && this.pieceTypes[id / 100][id % 100] != 2
              && this.pieceTypes[id / 100][id % 100] != 4)
            return false;
        }
      }
      return true;
    }

    if (count == 4) {
      for (int x = 0; x < 8; x++) {
        for (int y = 0; y < 8; y++) {
          int id;
          if ((id = pieceIdAt(x, y)) != -1
              && this.pieceTypes[id / 100][id % 100] != 2
              && this.pieceTypes[id / 100][id % 100] != 4)
            return false;
        }
      }
      int firstBishop = 0;
      int secondBishop = 0;
      boolean firstPending = true;

      // Square colour is the parity of column plus row: (2, 5) and (4, 1) both sum to odd numbers,
      // 7 and 5, so bishops there stand on squares of one colour.
      for (int x = 0; x < 8; x++) {
        for (int y = 0; y < 8; y++) {
          int id;
          if ((id = pieceIdAt(x, y)) != -1 && this.pieceTypes[id / 100][id % 100] == 4) {
            if (firstPending) {
              firstPending = false;
              firstBishop = id;
            } else {
              secondBishop = id;
            }
          }
        }
      }
      // opposing bishops on squares of the same color
      if ((this.piecePositions[firstBishop / 100][firstBishop % 100][0]
           + this.piecePositions[firstBishop / 100][firstBishop % 100][1]) % 2
          == (this.piecePositions[secondBishop / 100][secondBishop % 100][0]
              + this.piecePositions[secondBishop / 100][secondBishop % 100][1]) % 2
          && firstBishop / 100 != secondBishop / 100)
        return true;
      return false;
    }
    return false;
  }

  /**
   * Taps are ignored; the loading check only returns early.
   */
  public final void pointerReleased(int x, int y) {
    if (this.loading)
      return;
  }

  /**
   * Reads two player records of 22 bytes each from offset 12: a name, then a short status 20 bytes
   * in. Only status 4 is adopted, marking that player dropped; watchers ignore the update.
   */
  public final void onStatusUpdate(Packet packet) {
    if (this.host.watching) {
      return;
    }
    int offset = 12;
    int i = 0;
    while (i < 2) {
      for (int k = 0; k < 2; k++) {
        if ((packet.getStringAt(offset).compareTo(this.players[k].name) == 0)
            && (packet.getShort(offset + 20) == 4)) {
          this.players[k].state = packet.getShort(offset + 20);
        }
      }
      i++;
      offset += 22;
    }
  }
}
