/*
 * Drives every screen of a four-seat card game with trump calling on a MIDP phone: logos, cover,
 * menus, help, dealing and calling, discarding, trick play, round results and game over. The
 * current screen is held in the int field screen. Handlers only queue the next screen through
 * setPendingScreen, and the change takes effect when applyPendingScreen runs, which also resets
 * the frame counters and does that screen's entry work. For each screen, handleKey routes key
 * codes, updateFrame advances timers and animations, and paintScreen draws. Hands, trump, dealer,
 * bid and points live in the CardEngine instance; this class keeps call counts, team levels,
 * cursors and the bottom-line message state. loadResources must run first, because it builds the
 * engine, sprites, sounds and message tables the other methods read.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardGameCanvas {
  public final byte stateDeal = 12;
  public final byte stateDraw = 13;
  public final byte stateRoundEnd = 15;
  public final byte stateRoundStart = 14;
  public final byte stateResolve = 16;
  public final byte stateLobby = 7;
  public final byte stateLevelSelect = 8;
  public final byte stateSettle = 9;
  public final byte stateHand = 10;
  public final byte stateCall = 11;
  public final byte stateBanner = 17;
  public final byte stateMatchInfo = 18;
  /**
   * MIDP's Font.getFont(0, 0, 8) gives the system face, plain style, small size; paintScreen
   * installs it on every paint.
   */
  public Font font = Font.getFont(0, 0, 8);
  private Image logoTop;
  private Image logoBottom;
  private Image overlayImage;
  /**
   * Three levels, each kept in 0..2 by handleLevelKey and passed as the last argument of the
   * character sprite draws. Entries 0 and 2 are set together, so both side characters share one
   * level; entry 1 belongs to the top character.
   */
  private byte[] playerLevels;
  /**
   * Reused step counter: while dealing it is the index of the next card (0 to 24), during an AI
   * turn a countdown from 10, and on the result screen 0 until the round has been scored.
   */
  private int animStep;
  /**
   * Counts calls between dealt cards; dealNextCard deals on every third call, when this reaches 2.
   */
  private int delayTimer;
  private SpriteSheet cardSprite;
  private int selectedIndex;
  private CardEngine gameEngine;
  /**
   * Call-mark counts. Entries 0 to 3 count level cards the player has been dealt in suits 0 to 3,
   * capped at 2. Entry 4 is 1 after a suit-4 or suit-5 card and 2 once either suit has come twice.
   * On-screen mark slot i reads entry 4 - i.
   */
  private byte[] callCounts;
  /**
   * Level of each team, indexed by seat parity, so seats 0 and 2 share entry 0. Both start at 2;
   * scoreRound raises one entry and copies the dealer team's entry into the engine's bid.
   */
  private byte[] teamScores;
  /**
   * During play, the seat whose turn it is: 0 is the player and 1 to 3 are played by the engine.
   * It reaches 4 after seat 3 plays, until checkRoundEnd wraps it. After the last trick it holds
   * that trick's winner.
   */
  private int roundPhase;
  /**
   * Number of plays made in the current trick, from 0 to 4; checkRoundEnd resets it at 4.
   */
  private byte phaseStep;
  /**
   * Hand slot under the selector arrow; drawSelector wraps it into 0..cardsLeft-1.
   */
  private int cursor;
  /**
   * Selected call mark: 0 is the no-trump slot, 1 to 4 select suits 3 down to 0, and -1 means no
   * mark is offered.
   */
  private int menuCursor;
  private Image deskImage;
  private Image curtainImage;
  private SpriteSheet charLeftSprite;
  private SpriteSheet charRightSprite;
  private SpriteSheet charTopSprite;
  private SpriteSheet iconSprite;
  private SpriteSheet markSprite;
  private SpriteSheet frameSprite;
  private SpriteSheet numberSprite;
  /**
   * Shown only by drawStatusBar on screen 13.
   */
  private String statusText = "";
  private byte suit4Count;
  private byte suit5Count;
  private boolean confirmPending;
  private Image coverImage;
  public SoundPlayer bgmPlayer;
  public SoundPlayer clickPlayer;
  public SoundPlayer alertPlayer;
  public SoundPlayer winPlayer;
  /**
   * Screen ids used here: 60 to 62 logos, 0 cover, 1 main menu, 2 level select, 3 about, 4 help,
   * 12 dealing and calling, 18 counter-call, 13 deal ended with no call, 16 call resolution, 7
   * discard, 10 start of play, 14 trick play, 17 in-game menu, 9 round result, 11 game over.
   */
  public int screen;
  /**
   * -1 means no screen change is queued.
   */
  public int pendingScreen = -1;
  /**
   * Reset to 0 by applyPendingScreen on every screen change; it drives the cover blink and the
   * logo animations.
   */
  public int frameCounter;
  public int phaseCounter;
  private byte menuIndex;
  public int bannerY;
  private GameCanvas owner;
  private HelpText helpText;
  private int helpPage;
  private int helpPageCount;
  /**
   * Help lines per page; drawHelp spaces them 12 px apart from y = 13.
   */
  private int linesPerPage = 8;
  private int helpLineCount;
  /**
   * One generator shared by all callers, seeded from the clock at class load.
   */
  public static Random random = new Random(System.currentTimeMillis());
  private DirectGraphics directGraphics;
  /**
   * Corner buffers reused by fillTranslucentRect on every call.
   */
  private int[] polyX = new int[4];
  private int[] polyY = new int[4];
  private byte[] creditLineLengths = { 8, 1, 7, 7, 10, 1, 15, 16 };

  private String creditsText = "声色棋牌之拖拉机 版本：V1.0中国大陆地区由示例游戏工坊独家发行 (C) SAMPLE 2004Power by EXAMPLE";
  private String gameMenuText = "继续游戏音效 开震动 开退出游戏音效 关震动 关";
  private String mainMenuText = "开始游戏游戏说明关  于退出游戏";
  private String messageText = "1正在发牌按4/6移动光标按 5 定主花色 定为主花色 扣 8 张底牌按4/6移动光标按 2 选择牌按 8 取消选择按5 结束扣牌只能扣 8 张按5反牌按4/6移动光标右软键不反牌轮到你出牌了按4/6移动光标按 2 选择牌按 8 取消选择按 5 出牌左软键 菜单不能出此牌请稍候...";
  /**
   * Index into the message tables of the text on the bottom line.
   */
  public int pendingMessage;
  public int messageTimer;
  /**
   * Text inserted into the current message, such as seat and suit names. inputWidthBits packs one
   * 4-bit length per appended string, and inputCount says which nibble comes next.
   */
  private StringBuffer inputBuffer = new StringBuffer();
  private int inputWidthBits;
  private int inputCount;
  /**
   * Message tables loaded from /dlg, 22 entries each. Entry n is the substring of messageText
   * starting at messageStarts[n] with length messageLengths[n]. messagePieces[n] packs the lengths
   * of its fixed pieces, and nextMessages[n] names the message that follows it after a timeout.
   */
  private short[] messagePieces;
  private short[] messageStarts;
  private byte[] messageLengths;
  private byte[] nextMessages;
  /**
   * Top and height of the blue band across the bottom of the screen. 113 + 15 = 128 px.
   */
  private int panelTop = 113;
  private int panelHeight = 15;

  /**
   * screen starts at -1, which matches no case in the switch statements, so nothing is drawn or
   * handled until a pending screen is applied.
   */
  public CardGameCanvas(GameCanvas owner) {
    this.owner = owner;
    GameCanvas.startLightHeartbeat();
    screen = -1;
  }

  /**
   * Example: min 2, max 5 gives a range of 4; |nextInt()| % 4 falls in 0..3, plus 2 gives 2..5.
   */
  public static int randomInRange(int min, int max) {
    if (min == max)
      return min;
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  public static int nextRandom() {
    return random.nextInt();
  }

  /**
   * Returns null instead of throwing when the image cannot be created.
   */
  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (Exception ex) {
      image = null;
    }
    return image;
  }

  /**
   * Clips to the rectangle at (clipX, clipY) and offsets the image so that its point (imageX,
   * imageY) lands on the clip's corner. Anchor 20 is TOP|LEFT. The clip is then restored to the
   * full screen.
   */
  public static void drawClippedImage(Graphics g, Image image, int clipX,
      int clipY, int imageX, int imageY, int clipWidth, int clipHeight) {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    g.drawImage(image, clipX - imageX, clipY - imageY, 20);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  /**
   * Builds every resource and resets all game state; it queues the first logo screen, but that
   * screen only shows after applyPendingScreen.
   */
  public void loadResources() {
    logoTop = loadImage("/logo1.png");
    logoBottom = loadImage("/logo2.png");
    this.helpText = new HelpText("/help.txtf");
    helpLineCount = helpText.lineCount;
    // Pages are rounded up. Example: 20 help lines at 8 per page give 2 full pages plus 4 lines,
    // so helpPageCount becomes 3.
    helpPageCount = helpLineCount / linesPerPage;
    if ((helpLineCount % linesPerPage) != 0)
      helpPageCount++;
    loadMessages();
    playerLevels = new byte[3];
    cardSprite = new SpriteSheet("/img/puke.png", 11, 17);
    curtainImage = loadImage("/img/curtain.png");
    charLeftSprite = new SpriteSheet("/img/charl.png", 43, 57);
    charRightSprite = new SpriteSheet("/img/charr.png", 43, 59);
    charTopSprite = new SpriteSheet("/img/chart.png", 38, 43);
    iconSprite = new SpriteSheet("/img/icons.png", 9, 9);
    numberSprite = new SpriteSheet("/img/num1.png", 7, 10);
    markSprite = new SpriteSheet("/img/hhmf.png", 9, 10);
    frameSprite = new SpriteSheet("/img/menufrm.png", 7, 7);

    for (int i = 0; i < 3; i++)
      playerLevels[i] = 0;
    callCounts = new byte[5];
    for (int i = 0; i < 5; i++)
      callCounts[i] = 0;
    selectedIndex = 0;
    menuIndex = 0;
    gameEngine = new CardEngine();
    animStep = delayTimer = suit5Count = suit4Count = 0;
    cursor = 0;
    menuCursor = -1;
    confirmPending = false;
    roundPhase = 0;

    teamScores = new byte[2];
    // Both teams begin at level 2, which scoreRound later copies into the bid.
    teamScores[0] = teamScores[1] = 2;

    statusText = "发牌进行中...";

    bgmPlayer = new SoundPlayer(1);
    clickPlayer = new SoundPlayer(3);
    alertPlayer = new SoundPlayer(2);
    winPlayer = new SoundPlayer(4);

    // Starts the logo sequence 60, 61, 62, which then leads to the cover screen 0.
    setPendingScreen(60);

    bannerY = -100;
  }

  /**
   * In-game menu: -7 resumes play (screen 14), select acts on the highlighted row, and up or down
   * moves the highlight, clamped to rows 0..3.
   */
  private void handleGameMenuKey(int code) {
    switch (code) {
    case -7:
      setPendingScreen(14);
      break;

    case -6:
    case 53:
      switch (menuIndex) {
      case 0:
        setPendingScreen(14);
        break;

      case 1:
        // Toggles sound between muted (0) and the default volume.
        SoundPlayer.volume = SoundPlayer.volume != 0 ? 0
            : SoundPlayer.DEFAULT_VOLUME;
        break;

      case 2:
        GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
        // A short vibration confirms that vibration was switched on.
        if (GameCanvas.vibrationEnabled)
          GameCanvas.vibrate(50, 120);
        break;

      case 3:
        setPendingScreen(1);
        break;
      }

      break;

    // Code 56 is the '8' digit key; it moves down, as -2 does.
    case -2:
    case 56:
      menuIndex++;
      if (menuIndex > 3)
        menuIndex = 3;
      break;

    case -1:
    case 50:
      menuIndex--;
      if (menuIndex < 0)
        menuIndex = 0;
      break;
    }
  }

  /**
   * Starts a new round without touching team levels or the dealer. It clears call state and
   * counters, empties the engine's hands and bid, calls dealCards then shuffleDeck, and queues
   * screen 12, where dealNextCard hands the cards out.
   */
  private void resetRound() {
    for (int i = 0; i < 5; i++)
      callCounts[i] = 0;
    animStep = delayTimer = frameCounter = phaseCounter = 0;
    cursor = 0;
    menuCursor = -1;
    suit5Count = suit4Count = 0;
    confirmPending = false;

    roundPhase = 0;

    statusText = "发牌进行中...";

    phaseStep = 0;

    gameEngine.clearHands();
    // -1 for both the trump and the dealer argument.
    gameEngine.setBid(-1, -1);
    gameEngine.dealCards();
    gameEngine.shuffleDeck();
    setPendingScreen(12);
  }

  /**
   * Counter-call screen 18, offered after another seat has called: left and right move between
   * reachable marks, select makes the player the caller with the chosen trump, and -7 declines.
   * Nothing reacts while menuCursor is -1.
   */
  private void handleCounterCallKey(int code) {
    if (menuCursor != -1) {
      switch (code) {
      case 52:
      case -3:
        for (int i = 1; i < 5; i++) {
          // Counter-calls need a pair, so only marks whose count is at least 2 are reachable.
          // Index 0 maps to callCounts[4] and indices 1 to 4 map to callCounts[3] down to
          // callCounts[0]. The search wraps over the five marks and leaves the cursor where it is
          // if nothing qualifies.
          if (callCounts[4 - ((menuCursor - i + 5) % 5)] >= 2
              && callCounts[4] > 0) {
            menuCursor = (menuCursor - i + 5) % 5;
            break;
          }
        }
        break;

      case 54:
      case -4:
        for (int i = 1; i < 5; i++) {
          if (callCounts[4 - ((menuCursor + i) % 5)] >= 2
              && callCounts[4] > 0) {
            menuCursor = (menuCursor + i) % 5;
            break;
          }
        }
        break;

      case -6:
      case 53:
        switch (menuCursor) {
        // Cursor slot 0 means no trump (-1); slot i from 1 to 4 means suit 4 - i. Seat 0 becomes
        // the caller and screen 16 resolves the call.
        case 0:
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = -1;
          menuCursor = -1;
          setPendingScreen(16);
          break;

        case 1:
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 3;
          menuCursor = -1;
          setPendingScreen(16);
          break;

        case 2:
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 2;
          menuCursor = -1;
          setPendingScreen(16);
          break;

        case 3:
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 1;
          menuCursor = -1;
          setPendingScreen(16);
          break;

        case 4:
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 0;
          menuCursor = -1;
          setPendingScreen(16);
          break;
        }

        break;

      // Declining keeps the other seat's call and moves on to resolution.
      case -7:
        setPendingScreen(16);
        menuCursor = -1;
        break;
      }
    }
  }

  /**
   * Key handler for screen 12. Each call first advances dealing, whatever the code, so calls with
   * the no-key code still deal. The first branch covers a call already made by seat 1 to 3, which
   * can only be overcalled with a pair (count 2). The else branch covers the case where nobody has
   * called, and any dealt mark may be chosen.
   */
  private void handleCallKey(int code) {
    dealNextCard();
    // The inner test passes only when a mark is offered and the caller is seat 1, 2 or 3. If the
    // player already called, or no mark is shown, keys do nothing.
    if ((menuCursor == -1) || (gameEngine.callSeat != -1)) {
      if ((menuCursor != -1) && (gameEngine.callSeat != 0)) {
        switch (code) {
        case -6:
        case 53:
          switch (menuCursor) {
          case 0: {
            gameEngine.callSeat = 0;
            gameEngine.trumpSuit = -1;
            menuCursor = -1;
            // Message 4 is the call announcement, whose seat and suit names updateFrame inserts on
            // screen 12.
            this.showMessage(4);
            break;
          }
          case 1: {
            gameEngine.callSeat = 0;
            gameEngine.trumpSuit = 3;
            menuCursor = -1;
            this.showMessage(4);
            break;
          }
          case 2: {
            gameEngine.callSeat = 0;
            gameEngine.trumpSuit = 2;
            menuCursor = -1;
            this.showMessage(4);
            break;
          }
          case 3: {
            gameEngine.callSeat = 0;
            gameEngine.trumpSuit = 1;
            menuCursor = -1;
            this.showMessage(4);
            break;
          }
          case 4: {
            gameEngine.callSeat = 0;
            gameEngine.trumpSuit = 0;
            menuCursor = -1;
            this.showMessage(4);
            break;
          }
          }

          break;

        case -4:
        case 54:
          for (int i = 1; i < 5; i++) {
            if (callCounts[4 - ((menuCursor + i) % 5)] >= 2
                && callCounts[4] > 0) {
              menuCursor = (menuCursor + i) % 5;
              break;
            }
          }
          break;

        case -3:
        case 52:
          for (int i = 1; i < 5; i++) {
            if (callCounts[4 - ((menuCursor - i + 5) % 5)] >= 2
                && callCounts[4] > 0) {
              menuCursor = (menuCursor - i + 5) % 5;
              break;
            }
          }
          break;
        }
      }
    } else {
      // Reached only when a mark is shown and callSeat is -1; drawCallMarkers sets menuCursor on
      // paint.
      switch (code) {
      case -6:
      case 53:
        switch (menuCursor) {
        case 0: {
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = -1;
          menuCursor = -1;
          this.showMessage(4);
          break;
        }
        case 1: {
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 3;
          menuCursor = -1;
          this.showMessage(4);
          break;
        }
        case 2: {
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 2;
          menuCursor = -1;
          this.showMessage(4);
          break;
        }
        case 3: {
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 1;
          menuCursor = -1;
          this.showMessage(4);
          break;
        }
        case 4: {
          gameEngine.callSeat = 0;
          gameEngine.trumpSuit = 0;
          menuCursor = -1;
          this.showMessage(4);
          break;
        }
        }

        break;

      case -4:
      case 54:
        for (int i = 1; i < 5; i++) {
          // The no-trump slot 0 can be reached only when callCounts[4] is 2. Example: cursor 4
          // moving right tries slot 0 first and skips it if callCounts[4] is 1.
          if ((((menuCursor + i) % 5) == 0) && (callCounts[4] != 2))
            continue;
          if ((callCounts[4 - ((menuCursor + i) % 5)] > 0)
              && (callCounts[4] > 0)) {
            menuCursor = (menuCursor + i) % 5;
            break;
          }
        }
        break;

      case -3:
      case 52:
        for (int i = 1; i < 5; i++) {
          if ((callCounts[4 - ((menuCursor - i + 5) % 5)] > 0)
              && (callCounts[4] > 0)) {
            if ((((menuCursor - i + 5) % 5) == 0) && (callCounts[4] != 2))
              continue;
            menuCursor = (menuCursor - i + 5) % 5;
            break;
          }
        }
        break;
      }
    }
  }

  /**
   * Level screen: row 0 sets the level of both side characters, row 1 the top character, each
   * clamped to 0..2. Select starts a new game and round, -7 returns to the main menu.
   */
  private void handleLevelKey(int code) {
    switch (code) {
    case 54:
    case -4:
      switch (menuIndex) {
      case 0:
        // Raises entry 2 and copies it into entry 0. Example: at 2, entry 2 becomes 3 and both are
        // then clamped back to 2.
        playerLevels[0] = ++playerLevels[2];
        if (playerLevels[0] > 2)
          playerLevels[0] = playerLevels[2] = 2;
        break;

      case 1:
        playerLevels[1]++;
        if (playerLevels[1] > 2)
          playerLevels[1] = 2;
        break;
      }

      break;

    case 52:
    case -3:
      switch (menuIndex) {
      case 0:
        playerLevels[0] = --playerLevels[2];
        if (playerLevels[0] < 0)
          playerLevels[0] = playerLevels[2] = 0;
        break;

      case 1:
        playerLevels[1]--;
        if (playerLevels[1] < 0)
          playerLevels[1] = 0;
        break;
      }

      break;

    // Starting resets the engine's game, then deals a fresh round via resetRound, which queues
    // screen 12.
    case -6:
    case 53:
      menuIndex = 0;
      gameEngine.newGame();
      resetRound();
      break;

    case -2:
    case 56:
      menuIndex = 1;
      break;

    case -1:
    case 50:
      menuIndex = 0;
      break;

    case -7:
      setPendingScreen(1);
      break;
    }
  }

  /**
   * Main menu rows: 0 opens level select (2), 1 help (4), 2 about (3), and 3 asks the owner canvas
   * to stop.
   */
  private void handleMainMenuKey(int code) {
    switch (code) {
    case -6:
    case 53:
      switch (menuIndex) {
      case 0:
        setPendingScreen(2);
        menuIndex = 0;
        break;

      case 1:
        setPendingScreen(4);
        break;

      case 2:
        setPendingScreen(3);
        break;

      case 3:
        owner.stop();
        break;
      }

      break;

    case -2:
    case 56:
      menuIndex++;
      if (menuIndex > 3)
        menuIndex = 3;
      break;

    case -1:
    case 50:
      menuIndex--;
      if (menuIndex < 0)
        menuIndex = 0;
      break;
    }
  }

  /**
   * Fills a rectangle whose colour may be partly transparent, by drawing it as a four-corner
   * polygon through the Nokia DirectGraphics, which takes an ARGB colour. directGraphics must
   * already be set, which paintScreen does on its first call.
   */
  private void fillTranslucentRect(int x, int y, int width, int height, int color) {
    polyX[0] = x;
    // Corners are inclusive pixels, so the right and bottom edges sit at width - 1 and height - 1.
    polyX[1] = x + width - 1;
    polyX[2] = x + width - 1;
    polyX[3] = x;
    polyY[0] = y;
    polyY[1] = y;
    polyY[2] = y + height - 1;
    polyY[3] = y + height - 1;
    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, color);
  }

  /**
   * Draws the about screen: a green background with a three-line border and the credit lines.
   */
  private void drawAbout(Graphics g) {
    // Colours are packed as red << 16 | green << 8 | blue; here 94, 136 and 34 give 0x5E8822.
    g.setColor(94 << 16 | 136 << 8 | 34);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0);
    g.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
    g.setColor(149 << 16 | 255 << 8 | 0);
    g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
    g.setColor(94 << 16 | 136 << 8 | 34);
    g.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);

    g.setColor(0x00ffffff);
    int y = 10;
    int pos = 0;
    // Each entry in creditLineLengths is the length of one credits line. The lines are cut one
    // after another from creditsText and drawn 13 px apart.
    for (int i = 0; i < creditLineLengths.length; i++) {
      g.drawSubstring(creditsText, pos, creditLineLengths[i], 5, y, 20);
      y += 13;
      pos += creditLineLengths[i];
    }
    drawRightButton(g, "返回", 0x00ffffff);
  }

  private void fillScreen(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public void paintOverlay(Graphics g) {
  }

  /**
   * Draws the current screen. Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER.
   */
  public void paintScreen(Graphics g) {
    // The DirectGraphics wrapper is made once, from the first Graphics passed in, and reused
    // afterwards.
    if (directGraphics == null)
      directGraphics = DirectUtils.getDirectGraphics(g);

    g.setFont(font);

    switch (screen) {
    case 0:
      g.drawImage(coverImage, 0, 0, 20);

      int y = 80;
      // frameCounter cycles 0..7 on the cover, so the prompt is shown for 4 of every 8 frames.
      if (frameCounter < 4) {
        // Four black copies offset by one pixel each way give the white text an outline.
        g.setColor(0);
        g.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) - 1, y, 17);
        g.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) + 1, y, 17);
        g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, y + 1, 17);
        g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, y - 1, 17);
        g.setColor(255 << 16 | 255 << 8 | 255);
        g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, y, 17);
      }

      g.setColor(0);
      g.drawString("示例站", (GameCanvas.screenWidth >> 1) + 1, 103, 17);
      g.drawString("www.portal.example", (GameCanvas.screenWidth >> 1) + 1, 117, 17);

      g.setColor(255 << 16 | 255 << 8 | 255);
      g.drawString("示例站", GameCanvas.screenWidth >> 1, 102, 17);
      g.drawString("www.portal.example", GameCanvas.screenWidth >> 1, 116, 17);

      break;

    case 1:
      g.drawImage(coverImage, 0, 0, 20);

      drawMainMenu(g);

      break;

    case 2:
      fillScreen(g, 137 << 16 | 255 << 8 | 27);

      // A 16 by 16 tile frame starting at (1, 1); see drawFrame for its extent.
      drawFrame(g, 1, 1, 16, 16);

      g.setColor(137 << 16 | 255 << 8 | 27);
      g.fillRect(8, 8, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 16);

      drawLeftButton(g, "开始", 0);
      drawRightButton(g, "返回", 0);

      drawLevelSelect(g);
      break;

    case 3:
      drawAbout(g);
      break;

    case 18:
      // The counter-call screen draws the same layers as the dealing screen 12.
      drawTable(g);
      drawHand(g);
      drawCallMarkers(g);
      drawCursor(g);

      drawInputLine(g);

      break;

    case 4:
      drawHelp(g);
      break;

    case 11:
      drawGameOver(g);
      break;

    case 7:
      drawTable(g);
      drawHand(g);
      drawSelector(g);
      drawInputLine(g);

      break;

    case 9:
      drawTable(g);

      drawRoundResult(g);
      // Seat index 4 is passed for the cards shown under the round result.
      drawPlayerCards(4, g);
      break;

    case 14:
      drawTable(g);
      drawHand(g);
      drawTrick(g);
      drawSelector(g);

      drawInputLine(g);

      break;

    case 12:
      drawTable(g);
      drawHand(g);
      drawCallMarkers(g);
      drawCursor(g);

      drawInputLine(g);

      break;

    case 13:
      drawTable(g);
      drawHand(g);
      drawStatusBar(g);

      break;

    case 60:
      fillScreen(g, 0x00ffffff);
      g.drawImage(logoTop, 5, 5, 20);

      break;

    case 61:
      fillScreen(g, 0x00ffffff);
      g.drawImage(logoTop, 5, 5, 20);

      if (phaseCounter == 0)
        g.drawImage(logoBottom, frameCounter * 26 - logoBottom.getWidth(), 78,
            20);
      else
        g.drawImage(logoBottom, 130 - logoBottom.getWidth() - frameCounter, 78,
            20);

      break;

    case 62:
      fillScreen(g, 0x00ffffff);
      g.drawImage(logoTop, 5, 5, 20);
      g.drawImage(logoBottom, 130 - logoBottom.getWidth() - 5, 78, 20);

      break;

    case 17:
      drawGameMenu(g);
      break;
    }
  }

  /**
   * Draws the blue band and the current message, with any inserted input text placed between its
   * fixed pieces.
   */
  private void drawInputLine(Graphics g) {
    g.setColor(19 << 16 | 114 << 8 | 237);
    g.fillRect(0, panelTop, GameCanvas.screenWidth, panelHeight);
    g.setColor(255 << 16 | 255 << 8 | 255);

    // When the packed pieces value equals the message length, the message is one piece with
    // nothing inserted, and it is drawn centred in one call.
    if (messagePieces[pendingMessage] == messageLengths[pendingMessage]) {
      g.drawSubstring(
              messageText,
              messageStarts[pendingMessage],
              messageLengths[pendingMessage], GameCanvas.screenWidth >> 1,
              GameCanvas.screenHeight - 14, 17);
    } else {
      int y = GameCanvas.screenHeight - 14;
      int start = messageStarts[pendingMessage];
      int length = messageLengths[pendingMessage];

      int width = font
          .substringWidth(
              messageText,
              start, length);
      width += font.stringWidth(inputBuffer.toString());

      // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2, which
      // centres the whole line.
      int x = GameCanvas.screenWidth - width >> 1;

      // each nibble holds the length of the next text piece; inserted input
      // pieces alternate with them
      int i = messagePieces[pendingMessage];
      int offset = 0;
      int insertedPieces = inputWidthBits;
      int insertedOffset = 0;

      // Example: pieces 0x32 with inputWidthBits 0x22 draws 2 fixed characters, 2 inserted ones, 3
      // fixed ones and 2 more inserted. The loop ends when the fixed nibbles run out, so inserted
      // pieces past the last fixed piece are not drawn.
      while (i > 0) {
        int len = i & 0xf;
        g.drawSubstring(
            messageText,
            start + offset, len, x, y, 20);
        x += font
            .substringWidth(
                messageText,
                start + offset, len);
        offset += len;
        i >>= 4;
        if (insertedPieces > 0) {
          len = (insertedPieces & 0xf);
          g.drawSubstring(inputBuffer.toString(), insertedOffset, len, x,
              y, 20);
          x += font.substringWidth(inputBuffer.toString(), insertedOffset,
              len);
          insertedOffset += len;
          insertedPieces >>= 4;
        }
      }
    }
  }

  public void handleKeyHeld(int code, int ticks) {
  }

  public void handleKeyRelease(int code) {
  }

  /**
   * Routes a key code by screen. Several screens act on any call, with or without a real key: 10
   * starts play, 16 resolves the call, 12 deals, 14 advances AI turns, and 9 scores on its first
   * call.
   */
  public void handleKey(int code) {
    switch (screen) {
    case 0:
      // The code 0x0FFFFFFF (no key) does not count as a key press here; any other code leaves the
      // cover screen.
      if (code != 0x0FFFFFFF)
        setPendingScreen(1);
      break;

    case 1:
      handleMainMenuKey(code);
      break;

    case 2:
      handleLevelKey(code);
      break;

    case 3:
      if (code == -7)
        setPendingScreen(1);
      return;

    case 4:
      handleHelpKey(code);
      break;

    case 7:
      handleDiscardKey(code);
      break;

    case 9:
      if (animStep == 0) {
        // When the last trick's winner is not on the dealer's team, the engine adds the bottom
        // points for that seat before scoring.
        if ((gameEngine.dealer & 1) != (roundPhase & 1))
          gameEngine.addBottomPoints(roundPhase);
        scoreRound();
        animStep++;
        break;
      }
      // After scoring, the select key starts the next round with the new dealer and bid.
      if (code == -6 || code == 53) {
        gameEngine.newGame();
        resetRound();
        setPendingScreen(12);
      }
      return;

    case 10:
      gameEngine.startPlay();
      // 25 cards per hand: 33 slots less the 8 discarded on screen 7.
      gameEngine.cardsLeft = 25;
      cursor = 0;
      setPendingScreen(14);
      // The dealer leads the first trick.
      roundPhase = gameEngine.dealer;
      phaseStep = 0;
      break;

    case 11:
      if (code == -6 || code == 53) {
        // Game over resets the bid and both teams to 2 and clears the dealer, so the next game's
        // first caller becomes dealer.
        gameEngine.bid = 2;
        gameEngine.dealer = -1;
        teamScores[0] = teamScores[1] = 2;
        setPendingScreen(1);
      }
      return;

    case 12:
      handleCallKey(code);
      break;

    case 13:
      // Reached when dealing ended with no call. Any real key deals again.
      statusText = "流局!按任意键开始.";
      if (code != 0x0FFFFFFF) {
        gameEngine.newGame();
        resetRound();
        setPendingScreen(12);
      }
      return;

    case 14:
      handlePlayKey(code);
      break;

    case 16:
      // In the first round there is no dealer yet, so the caller becomes dealer.
      if (gameEngine.dealer == -1)
        gameEngine.dealer = gameEngine.callSeat;
      gameEngine.setBid(gameEngine.trumpSuit, gameEngine.dealer);
      // The player discards by hand on screen 7; other dealers discard through the engine and play
      // starts at once.
      if (gameEngine.dealer == 0) {
        setPendingScreen(7);
        break;
      }
      gameEngine.autoDiscard();
      gameEngine.arrangeHands();
      setPendingScreen(10);
      break;

    case 17:
      handleGameMenuKey(code);
      break;

    case 18:
      handleCounterCallKey(code);
      break;
    }
  }

  /**
   * Left label, top-left anchored 14 px above the bottom.
   */
  private void drawLeftButton(Graphics g, String text, int color) {
    g.setColor(color);
    g.drawString(text, 6, GameCanvas.screenHeight - 14, 20);
  }

  /**
   * 0x08 | 0x10 is RIGHT|TOP, so the label ends 6 px from the right edge.
   */
  private void drawRightButton(Graphics g, String text, int color) {
    g.setColor(color);
    g.drawString(text, GameCanvas.screenWidth - 6,
        GameCanvas.screenHeight - 14, 0x08 | 0x10);
  }

  /**
   * Draws the translucent in-game menu with its four rows 14 px apart; the label text depends on
   * the sound and vibration settings.
   */
  private void drawGameMenu(Graphics g) {
    int y = 30;
    fillTranslucentRect((GameCanvas.screenWidth >> 1) - 31, y - 7, 62, 70,
        144 << 24 | 79 << 16 | 108 << 8 | 246);

    g.setColor(105 << 16 | 245 << 8 | 81);
    g.drawRoundRect((GameCanvas.screenWidth >> 1) - 30, y - 6, 59, 67, 2, 2);

    for (int i = 0; i < 4; i++) {
      g.setColor(240 << 16 | 240 << 8 | 250);

      // Menu labels are 4-character slots of gameMenuText. When sound is muted, row 1 uses slot
      // 16 instead of 4; when vibration is off, row 2 uses slot 20 instead of 8.
      int pos = i << 2;

      switch (i) {
      case 0:
        break;

      case 1:
        if (SoundPlayer.volume == 0)
          pos = 16;
        break;

      case 2:
        if (!GameCanvas.vibrationEnabled)
          pos = 20;
        break;

      case 3:
        break;
      }

      // The highlighted row is drawn in yellow.
      if (menuIndex == i)
        g.setColor(244 << 16 | 252 << 8 | 8);

      g.drawSubstring(gameMenuText, pos, 4,
          GameCanvas.screenWidth >> 1, y + 14 * i, 17);
    }
  }

  /**
   * Draws a frame of wc by hc inner tiles: corners from frameSprite columns 0, 2, 4 and 5, and
   * edges as filled bands with a darker line. Example: x0 = 1, wc = 16 and 7 px tiles put the
   * right corner at 1 + 7 * 17 = 120.
   */
  public void drawFrame(Graphics g, int x0, int y0, int wc, int hc) {
    int x1 = x0 + frameSprite.frameWidth * (wc + 1);
    int y1 = y0 + frameSprite.frameHeight * (hc + 1);

    frameSprite.draw(g, x0, y0, 0, 0);
    frameSprite.draw(g, x1, y0, 2, 0);
    frameSprite.draw(g, x1, y1, 4, 0);

    frameSprite.draw(g, x0, y1, 5, 0);

    g.setColor(0 << 16 | 204 << 8 | 17);
    g.fillRect(x0 + frameSprite.frameWidth, y0 + 2, frameSprite.frameWidth * wc, 3);
    g.fillRect(x0 + frameSprite.frameWidth, y1 + 2, frameSprite.frameWidth * wc, 3);
    g.fillRect(x0 + 2, y0 + frameSprite.frameWidth, 3, frameSprite.frameWidth * hc);
    g.fillRect(x1 + 2, y0 + frameSprite.frameWidth, 3, frameSprite.frameWidth * hc);

    g.setColor(17 << 16 | 136 << 8 | 34);
    g.drawLine(x0 + frameSprite.frameWidth, y0 + 3, x0 + frameSprite.frameWidth
        + frameSprite.frameWidth * wc, y0 + 3);
    g.drawLine(x0 + frameSprite.frameWidth, y1 + 3, x0 + frameSprite.frameWidth
        + frameSprite.frameWidth * wc, y1 + 3);
    g.drawLine(x0 + 3, y0 + frameSprite.frameWidth, x0 + 3, y0
        + frameSprite.frameWidth + frameSprite.frameWidth * hc);
    g.drawLine(x1 + 3, y0 + frameSprite.frameWidth, x1 + 3, y0
        + frameSprite.frameWidth + frameSprite.frameWidth * hc);
  }

  /**
   * Draws the translucent main-menu box with four 4-character labels, 14 px apart, the selected
   * one in yellow.
   */
  private void drawMainMenu(Graphics g) {
    int y = 70;
    fillTranslucentRect((GameCanvas.screenWidth >> 1) - 30, y - 6, 60, 68,
        160 << 24 | 4 << 16 | 18 << 8 | 71);

    g.setColor(160 << 16 | 160 << 8 | 160);
    g.drawRoundRect((GameCanvas.screenWidth >> 1) - 30, y - 6, 60, 68, 2, 2);

    for (int i = 0; i < 4; i++) {
      g.setColor(255 << 16 | 255 << 8 | 255);

      if (menuIndex == i)
        g.setColor(255 << 16 | 255 << 8 | 0);

      // Each main-menu label is the 4-character slot i*4 of mainMenuText.
      g.drawSubstring(mainMenuText, i << 2, 4,
          GameCanvas.screenWidth >> 1, y + 14 * i, 17);
    }
  }

  /**
   * Draws one help page, with arrows when earlier or later pages exist and a (page/total) counter
   * at the bottom.
   */
  private void drawHelp(Graphics g) {
    g.setColor(94 << 16 | 136 << 8 | 34);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0);
    g.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
    g.setColor(149 << 16 | 255 << 8 | 0);
    g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
    g.setColor(94 << 16 | 136 << 8 | 34);
    g.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);

    if (helpPage > 0) {
      g.setColor(161 << 16 | 119 << 8 | 221);
      g.drawString("<", 2, 60, 20);
      g.drawString("<", 4, 60, 20);
      g.setColor(0);
      g.drawString("<", 3, 60, 20);
    }

    if (helpPage < (helpPageCount - 1)) {
      g.setColor(161 << 16 | 119 << 8 | 221);
      g.drawString(">", 120, 60, 20);
      g.drawString(">", 118, 60, 20);
      g.setColor(0);
      g.drawString(">", 119, 60, 20);
    }

    int y = 13;
    int line = 0;

    g.setColor(255 << 16 | 255 << 8 | 255);

    line = helpPage * linesPerPage;

    for (int i = 0; (i < linesPerPage) && (line < helpLineCount); i++, line++) {
      g.drawString(helpText.getLine(line), 10, y, 20);
      y += 12;
    }

    g
        .drawString("(" + (helpPage + 1) + "/" + helpPageCount + ")",
            GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14, 17);
    drawRightButton(g, "返回", 0x00ffffff);
  }

  /**
   * Left and right page through the help, clamped to 0..helpPageCount - 1; -7 returns to the main
   * menu.
   */
  private void handleHelpKey(int code) {
    switch (code) {
    case 52:
    case -3:
      helpPage--;
      if (helpPage < 0)
        helpPage = 0;
      break;

    case 54:
    case -4:
      helpPage++;
      if (helpPage >= helpPageCount)
        helpPage = helpPageCount - 1;
      break;

    case -7:
      setPendingScreen(1);
      break;
    }
  }

  /**
   * Scores a finished round. At 80 points or more the deal passes to the next seat, whose team
   * gains (points - 80) / 40 levels. Example: 125 points moves seat 0 to 1, and team 1 gains 1.
   * Below 80 the deal passes to the partner (+2), and that team gains 1 at 40 to 79, 2 at 1 to 39
   * and 3 at 0. The new dealer's level becomes the bid, and a bid above 14 ends the game.
   */
  private void scoreRound() {
    // Trump is cleared so that drawTable shows the no-trump corner card until a new call is made.
    gameEngine.trumpSuit = -1;
    if (gameEngine.points >= 80) {
      gameEngine.dealer++;
      gameEngine.dealer %= 4;
      teamScores[gameEngine.dealer & 1] += (gameEngine.points - 80) / 40;
    } else {
      gameEngine.dealer += 2;
      gameEngine.dealer %= 4;

      if (gameEngine.points >= 40) {
        teamScores[gameEngine.dealer & 1]++;
      } else if (gameEngine.points > 0) {
        teamScores[gameEngine.dealer & 1] += 2;
      } else {
        teamScores[gameEngine.dealer & 1] += 3;
      }
    }

    gameEngine.bid = teamScores[gameEngine.dealer & 1];

    if (gameEngine.bid > 14)
      setPendingScreen(11);
  }

  /**
   * Discard screen for the player as dealer. Left and right move, up raises a card, down lowers
   * it, and select confirms. Raised cards have negative cardStates.
   */
  private void handleDiscardKey(int code) {
    // Setting this on every call makes drawSelector wrap over all 33 slots, since the hand holds
    // extra cards before the discard.
    gameEngine.cardsLeft = 33;
    switch (code) {
    case 52:
    case -3:
      cursor--;
      break;

    case 54:
    case -4:
      cursor++;
      break;

    case 50:
    case -1:
      // Only a slot that is not already raised can be raised.
      if (gameEngine.cardStates[cursor] >= 0) {

        gameEngine.cardStates[cursor] = gameEngine
            .selectCard(gameEngine.cardStates[cursor]);
      }

      break;

    case 56:
    case -2:
      if (gameEngine.cardStates[cursor] < 0) {
        gameEngine.cardStates[cursor] = gameEngine
            .deselectCard(gameEngine.cardStates[cursor]);
      }

      break;

    case 53:
    case -6:
      int sel = 0;
      for (int i = 0; i < 33; i++) {
        if (gameEngine.cardStates[i] < 0)
          sel++;
      }
      // Exactly 8 raised cards are needed. They are passed to confirmSelection, emptied from the
      // hand and subtracted from seat 0's tableCards entries; otherwise message 10 is shown.
      if (sel == 8) {
        gameEngine.confirmSelection();
        for (int i = 0; i < 33; i++) {
          if (gameEngine.cardStates[i] < 0)
            gameEngine.cardStates[i] = 0;
        }
        for (int i = 0; i < 5; i++)
          gameEngine.tableCards[0][i] -= gameEngine.playedCards[0][i];
        gameEngine.arrangeHands();
        setPendingScreen(10);
        frameCounter = phaseCounter = 0;
      } else {
        showMessage(10);
        confirmPending = true;
        frameCounter = 0;
      }
      break;
    }
  }

  /**
   * Play screen. On an AI seat's turn each call advances a 10-step countdown after that seat
   * plays. On the player's turn keys move the cursor, raise or lower cards, open the menu (-6) or
   * play (53). checkRoundEnd runs after every call.
   */
  private void handlePlayKey(int code) {
    if (roundPhase != 0) {

      if (animStep == 0) {
        gameEngine.playAiCard(roundPhase, phaseStep);
        clickPlayer.restart();
        animStep = 10;
      } else {
        animStep--;
        if (animStep == 0) {
          roundPhase++;
          // After seat 3 plays the turn counter is 4, which checkRoundEnd wraps to the player, so
          // message 14 is shown for the player's turn and 21 otherwise.
          if ((roundPhase == 4) || (roundPhase == 0))
            showMessage(14);
          else
            showMessage(21);
          phaseStep++;
        }
      }

    } else {
      switch (code) {
      case 54:
      case -4:
        cursor++;
        break;

      case 52:
      case -3:
        cursor--;
        break;

      case 50:
      case -1:
        if (gameEngine.cardStates[cursor] >= 0)

          gameEngine.cardStates[cursor] = gameEngine
              .selectCard(gameEngine.cardStates[cursor]);
        break;

      case 56:
      case -2:
        if (gameEngine.cardStates[cursor] < 0)

          gameEngine.cardStates[cursor] = gameEngine
              .deselectCard(gameEngine.cardStates[cursor]);
        break;

      case -6:
        setPendingScreen(17);
        break;

      case 53:
        gameEngine.confirmSelection();
        // Selected cards are checked against phaseStep, the number of plays already in this trick.
        // A refusal gives message 20, a sound and a vibration, and rearranges the player's seat.
        if (gameEngine.canPlay(phaseStep)) {
          for (int i = 0; i < 33; i++) {
            if (gameEngine.cardStates[i] < 0)
              gameEngine.cardStates[i] = 0;
          }
          gameEngine.startPlay();
          gameEngine.commitPlay();
          roundPhase++;
          phaseStep++;
          clickPlayer.restart();
          showMessage(21);
        } else {
          showMessage(20);
          alertPlayer.restart();
          GameCanvas.vibrate(50, 120);
          frameCounter = 0;
          gameEngine.arrangeSeat(0);
        }
        break;
      }
    }
    checkRoundEnd();
  }

  /**
   * Maintains trick state after each play. After the first play of a trick it records trickSize
   * from the leader's cards. After the fourth play it gives the lead to the winner, takes the
   * trick's cards off cardsLeft and rearranges the hands. When cardsLeft reaches 0 it moves to the
   * result screen.
   */
  private void checkRoundEnd() {
    if (phaseStep == 1) {
      // A turn value of 0 is treated as 4, so roundPhase - 1 still names seat 3.
      if (roundPhase == 0)
        roundPhase = 4;
      gameEngine.trickSize = gameEngine.playedCount(roundPhase - 1);
    }
    roundPhase %= 4;
    if (phaseStep == 4) {
      phaseStep = 0;
      roundPhase = gameEngine.trickWinner(roundPhase);

      if (roundPhase == 0)
        showMessage(14);

      // Each seat plays trickSize cards, and cardsLeft counts one hand. Example: 25 left and a
      // trick of pairs leaves 23.
      gameEngine.cardsLeft -= gameEngine.trickSize;
      gameEngine.finishTrick(roundPhase);

      if (gameEngine.cardsLeft > 0) {
        for (int i = 0; i < 4; i++)
          gameEngine.arrangeSeat(i);
      }
    }
    if (gameEngine.cardsLeft <= 0) {
      // animStep is set to 0 so that the result screen's first call does the scoring.
      animStep = 0;
      setPendingScreen(9);
    }
  }

  /**
   * Deals one card to the player on every third call, 25 cards in all. After each card it lets
   * seats 1 to 3 try to call and updates the call counts. After the last card it picks
   * counter-call (18), resolution (16) or no call (13).
   */
  private void dealNextCard() {
    if (delayTimer == 2) {
      delayTimer = 0;
      if (animStep <= 24) {
        // The next slot in deck order gets its card; the card's value is also kept for the count
        // updates below.
        short card = gameEngine.cardStates[gameEngine.deckOrder[animStep]] = gameEngine.deckCards[gameEngine.deckOrder[animStep]];
        gameEngine.updateHand();
        // Only while nobody has called: the first of seats 1 to 3 that qualifies in canCall makes
        // the call, and the player's mark cursor is hidden.
        if (gameEngine.callSeat == -1) {
          for (int seat = 1; seat < 4; seat++) {
            if (canCall(seat)) {
              showMessage(4);
              menuCursor = -1;
              break;
            }
          }

        }
        animStep++;

        switch (gameEngine.suitOf(card)) {
        case 4:
          suit4Count++;
          callCounts[4] = 1;
          break;

        case 5:
          suit5Count++;
          callCounts[4] = 1;
          break;
        }
        // callCounts[4] becomes 1 on the first card of suit 4 or 5 and 2 once either of those
        // suits has been dealt twice. A bid-level card of a suit counts toward that suit, capped
        // at 2.
        if ((suit4Count == 2) || (suit5Count == 2))
          callCounts[4] = 2;
        // A card counts as a level card when its rank is bid - 1. Example: at bid 2, rank-1 cards
        // count.
        if ((gameEngine.rankOf(card) == gameEngine.bid - 1)
            && (callCounts[gameEngine.suitOf(card)] < 2))
          callCounts[gameEngine.suitOf(card)]++;
      } else {
        animStep = 0;
        delayTimer = 0;
        if (gameEngine.callSeat != -1) {
          boolean hasDouble = false;
          for (int i = 0; i < 5; i++) {
            if (callCounts[i] >= 2)
              hasDouble = true;
          }
          // Counter-call is offered only when the caller is another seat, the player holds some
          // pair, and a suit-4 or suit-5 card has arrived.
          if (hasDouble && (callCounts[4] >= 1) && (gameEngine.callSeat != 0))
            setPendingScreen(18);
          else
            setPendingScreen(16);
        } else {
          setPendingScreen(13);
        }
      }
    } else {
      delayTimer++;
    }
  }

  /**
   * Draws the table background, the desk, the top curtain, the three characters, the dealer icon
   * by seat, the three-digit points and the trump card in the corner.
   */
  public void drawTable(Graphics g) {
    fillScreen(g, 248 << 16 | 187 << 8 | 36);

    g.drawImage(deskImage, GameCanvas.screenWidth >> 1, 39, 17);

    // 12 curtain tiles 11 px apart cover 132 px across the top.
    for (int i = 0; i < 12; i++)
      g.drawImage(curtainImage, i * 11, -4, 20);

    charLeftSprite.draw(g, -1, (GameCanvas.screenHeight / 2) - 50, 0,
        playerLevels[0]);
    charRightSprite.draw(g, (GameCanvas.screenWidth) - 40,
        (GameCanvas.screenHeight / 2) - 50, 0, playerLevels[2]);
    charTopSprite.draw(g,
        (GameCanvas.screenWidth - charTopSprite.columns) >> 1, -3, 0,
        playerLevels[1]);

    // Icon positions follow seats: 0 near the bottom centre, 1 left, 2 top, 3 right.
    switch (gameEngine.dealer) {
    case 0:
      iconSprite.draw(g, (GameCanvas.screenWidth / 2) - 10, 80, 0, 0);
      break;

    case 1:
      iconSprite.draw(g, 5, 60, 0, 0);
      break;

    case 2:
      iconSprite.draw(g, (GameCanvas.screenWidth / 2) + 10, 30, 0, 0);
      break;

    case 3:
      iconSprite.draw(g, GameCanvas.screenWidth - 15, 60, 0, 0);
      break;
    }
    // Points are split into hundreds, tens and units. Example: 85 draws 0, 8 and 5.
    numberSprite.draw(g, 105, 2, 0, gameEngine.points / 100);
    numberSprite.draw(g, 112, 2, 0, gameEngine.points % 100 / 10);
    numberSprite.draw(g, 119, 2, 0, gameEngine.points % 10);

    // The corner card shows the level. Its value index is bid - 2, so bid 2 shows index 0, and the
    // no-trump case uses suit row 4.
    if (gameEngine.trumpSuit == -1) {
      cardSprite.draw(g, 0, 0, 4, gameEngine.bid - 2);
    } else {
      cardSprite.draw(g, 0, 0, gameEngine.trumpSuit, gameEngine.bid - 2);
    }

  }

  /**
   * Lays out the player's hand in one row, or in two when it has more than 17 cards. pivot ends as
   * the last slot before the 18th card. Example: 25 cards in slots 0 to 24 give pivot 16; the
   * remaining 8 go in an upper row starting at screenWidth - 64, 18 px higher.
   */
  public void drawHand(Graphics g) {
    int x0 = 0;
    int y0 = GameCanvas.screenHeight - 40;
    int count = 0;
    int pivot = 0;

    for (int i = 0; i < 33; i++) {
      if (gameEngine.cardStates[i] != 0)
        count++;
      if (count == 17)
        pivot = i;
    }
    if (count > 17) {
      drawCardRow(g, pivot + 1, 33, GameCanvas.screenWidth - (count - 17) * 8,
          y0 - 18);
      drawCardRow(g, 0, pivot + 1, x0, y0);
    } else {
      drawCardRow(g, 0, 33, x0, y0);
    }
  }

  /**
   * Draws non-empty slots in [from, to) 7 px apart; raised (negative) cards are drawn 5 px higher.
   * Suits 0 to 3 use value index rank - 1. Suits 4 and 5 use column 13 of sprite suits 1 and 0,
   * and any other suit is not drawn.
   */
  private void drawCardRow(Graphics g, int from, int to, int startX, int y) {
    int x = startX;
    for (int i = from; i < to; i++) {
      if (gameEngine.cardStates[i] == 0)
        continue;

      if (gameEngine.suitOf(gameEngine.cardStates[i]) < 4) {
        if (gameEngine.cardStates[i] < 0) {
          cardSprite.draw(g, x, y - 5, gameEngine
              .suitOf(gameEngine.cardStates[i]), gameEngine
              .rankOf(gameEngine.cardStates[i]) - 1);
        } else {
          cardSprite.draw(g, x, y, gameEngine
              .suitOf(gameEngine.cardStates[i]), gameEngine
              .rankOf(gameEngine.cardStates[i]) - 1);
        }
        x += 7;
      } else {
        switch (gameEngine.suitOf(gameEngine.cardStates[i])) {
        case 4:
          if (gameEngine.cardStates[i] < 0) {
            cardSprite.draw(g, x, y - 5, 1, 13);
          } else {
            cardSprite.draw(g, x, y, 1, 13);
          }
          x += 7;
          break;

        case 5:
          if (gameEngine.cardStates[i] < 0) {
            cardSprite.draw(g, x, y - 5, 0, 13);
          } else {
            cardSprite.draw(g, x, y, 0, 13);
          }
          x += 7;
          break;
        }

      }

    }

  }

  /**
   * Draws the five call marks in the middle of the table, lit (frame 0) or dim (frame 1). When no
   * mark is selected it also places menuCursor on a lit mark, which enables the key handling of
   * the dealing screens. With no call yet, any dealt mark lights up; after another seat calls,
   * only pairs do; after the player's own call, nothing is drawn.
   */
  private void drawCallMarkers(Graphics g) {
    if (gameEngine.callSeat == -1) {
      if (callCounts[4] == 2) {
        markSprite.draw(g, 38, (GameCanvas.screenHeight / 2) - 9, 0, 0);
        if (menuCursor == -1)
          menuCursor = 0;
      } else {
        markSprite.draw(g, 38, (GameCanvas.screenHeight / 2) - 9, 0, 1);
      }
      for (int i = 1; i < 5; i++) {
        if ((callCounts[4 - i] > 0) && (callCounts[4] > 0)) {
          markSprite.draw(g, 38 + i * 10, (GameCanvas.screenHeight / 2) - 9, i,
              0);
        } else {
          markSprite.draw(g, 38 + i * 10, (GameCanvas.screenHeight / 2) - 9, i,
              1);
        }
      }
      if (menuCursor == -1) {
        // The loop leaves the cursor on the highest lit slot i.
        for (int i = 1; i < 5; i++) {
          if ((callCounts[4 - i] > 0) && (callCounts[4] > 0))
            menuCursor = i;
        }
      }
    } else if (gameEngine.callSeat != 0) {
      if (callCounts[4] == 2) {
        markSprite.draw(g, 38, (GameCanvas.screenHeight / 2) - 9, 0, 0);
        if (menuCursor == -1)
          menuCursor = 0;
      } else {
        markSprite.draw(g, 38, (GameCanvas.screenHeight / 2) - 9, 0, 1);
      }
      for (int i = 1; i < 5; i++) {
        if ((callCounts[4 - i] >= 2) && (callCounts[4] > 0)) {
          markSprite.draw(g, 38 + i * 10, (GameCanvas.screenHeight / 2) - 9, i,
              0);
        } else {
          markSprite.draw(g, 38 + i * 10, (GameCanvas.screenHeight / 2) - 9, i,
              1);
        }
      }

      if (menuCursor == -1) {
        for (int i = 1; i < 5; i++) {
          if ((callCounts[4 - i] >= 2) && (callCounts[4] > 0))
            menuCursor = i;
        }
      }

    }
  }

  /**
   * The arrow sits under the selected mark, at x = 40 + 10 * menuCursor.
   */
  private void drawCursor(Graphics g) {
    if (menuCursor != -1) {
      int x = 38 + menuCursor * 10 + 2;
      int y = (GameCanvas.screenHeight / 2) - 2;
      iconSprite.draw(g, x, y, 2, 0);
    }
  }

  /**
   * Draws a seat's table cards in a row from the centre. Group 4 holds 14 special bits: bits 0 to
   * 7 are level cards of suit i >> 1, bits 8 and 9 level cards in the trump suit, and bits 10 to
   * 13 sprite column 13 of suits 1 and 0. Groups 0 to 3 hold two bits per value, so value j >> 1
   * is drawn once per set bit.
   */
  private void drawPlayerCards(int seat, Graphics g) {
    int x = (GameCanvas.screenWidth / 2) - 28;
    int y = 15;
    int suit = 0;
    int value = 0;

    for (int i = 13; i >= 0; i--) {
      if (((gameEngine.tableCards[seat][4] >> i) & 1) > 0) {
        switch (i) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          suit = i >> 1;
          value = gameEngine.bid - 2;
          break;

        case 8:
        case 9:
          suit = gameEngine.trumpSuit;
          value = gameEngine.bid - 2;
          break;

        case 10:
        case 11:
          suit = 1;
          value = 13;
          break;

        case 12:
        case 13:
          suit = 0;
          value = 13;
          break;
        }
        cardSprite.draw(g, x, y, suit, value);
        x += 7;
      }
    }
    for (int i = 0; i < 4; i++) {
      if (gameEngine.tableCards[seat][i] == 0)
        continue;

      for (int j = 25; j >= 0; j--) {
        if (((gameEngine.tableCards[seat][i] >> j) & 1) > 0) {
          cardSprite.draw(g, x, y, i, j >> 1);
          x += 7;
        }
      }
    }

  }

  /**
   * Draws the cards a seat has put into the current trick, from group 4's special bits and then
   * the four suit groups, as in drawPlayerCards. The start x is shifted left by half the trick
   * width at each seat. Example: a trickSize of 4 starts seat 0 at screenWidth / 2 - 14.
   */
  private void drawPlayedCards(int seat, Graphics g) {
    int baseX = 0;
    int baseY = 0;
    int suit = 0;
    int value = 0;

    switch (seat) {
    case 0: {
      baseX = (GameCanvas.screenWidth / 2) - 7 * (gameEngine.trickSize >> 1);
      baseY = 60;
      break;
    }
    case 1: {
      baseX = 20 - 7 * (gameEngine.trickSize >> 1);
      baseY = 50;
      break;
    }
    case 2: {
      baseX = (GameCanvas.screenWidth / 2) - 7 * (gameEngine.trickSize >> 1);
      baseY = 30;
      break;
    }
    case 3: {
      baseX = GameCanvas.screenWidth - 30 - 7 * (gameEngine.trickSize >> 1);
      baseY = 50;
      break;
    }
    }

    for (int i = 13; i >= 0; i--) {
      if (((gameEngine.playedCards[seat][4] >> i) & 1) > 0) {
        switch (i) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          suit = i >> 1;
          value = gameEngine.bid - 2;
          break;

        case 8:
        case 9:
          suit = gameEngine.trumpSuit;
          value = gameEngine.bid - 2;
          break;

        case 10:
        case 11:
          suit = 1;
          value = 13;
          break;

        case 12:
        case 13:
          suit = 0;
          value = 13;
          break;
        }
        cardSprite.draw(g, baseX, baseY, suit, value);
        baseX += 7;
      }
    }

    for (int i = 0; i < 4; i++) {
      if (gameEngine.playedCards[seat][i] == 0)
        continue;

      for (int j = 25; j >= 0; j--) {
        if (((gameEngine.playedCards[seat][i] >> j) & 1) > 0) {
          cardSprite.draw(g, baseX, baseY, i, j >> 1);
          baseX += 7;
        }
      }
    }

  }

  private void drawTrick(Graphics g) {
    for (int seat = 0; seat < 4; seat++) {
      drawPlayedCards(seat, g);
    }
  }

  /**
   * Draws the result panel after scoreRound has run, so win or lose is judged by the parity of the
   * new dealer: seats 0 and 2 are the player's team. It also shows points, bid and dealer.
   */
  private void drawRoundResult(Graphics g) {
    int y = 10;
    fillTranslucentRect((GameCanvas.screenWidth >> 1) - 46, y, 92, 95,
        144 << 24 | 79 << 16 | 108 << 8 | 246);

    g.setColor(255 << 16 | 255 << 8 | 255);
    g.drawRoundRect((GameCanvas.screenWidth >> 1) - 45, y + 1, 90, 90, 2, 2);
    y += 6;
    String winner = "";

    if ((gameEngine.dealer & 1) == 0)
      winner = "本轮你赢了";
    else
      winner = "本轮你输了";

    g.drawString(winner, GameCanvas.screenWidth >> 1, y, 17);
    g.drawLine((GameCanvas.screenWidth >> 1) - 40, y + 17,
        (GameCanvas.screenWidth >> 1) + 40, y + 17);
    y += 23;
    g.drawString(winner, GameCanvas.screenWidth >> 1, y, 17);
    y += 14;
    g.drawString("分:" + gameEngine.points, GameCanvas.screenWidth >> 1, y, 17);
    y += 14;
    g.drawString("打:" + gameEngine.bid, GameCanvas.screenWidth >> 1, y, 17);
    y += 14;

    String homeName = "";

    switch (gameEngine.dealer) {
    case 0:
      homeName = "本家";
      break;

    case 1:
      homeName = "下家";
      break;

    case 2:
      homeName = "对家";
      break;

    case 3:
      homeName = "上家";
      break;
    }

    g.drawString("庄:" + homeName, GameCanvas.screenWidth >> 1, y, 17);

    g.setColor(19 << 16 | 114 << 8 | 237);
    g.fillRect(0, panelTop, GameCanvas.screenWidth, panelHeight);

    drawLeftButton(g, "继续", 0x00ffffff);
  }

  /**
   * Shows the final result, again judged by the dealer's parity, with a confirm label.
   */
  private void drawGameOver(Graphics g) {
    int y = 30;

    fillTranslucentRect((GameCanvas.screenWidth >> 1) - 50, y, 100, 30,
        144 << 24 | 79 << 16 | 108 << 8 | 246);

    g.setColor(255 << 16 | 255 << 8 | 255);
    g.drawRoundRect((GameCanvas.screenWidth >> 1) - 50, y + 1, 100, 28, 2, 2);

    y += 6;

    String result = "";

    if ((gameEngine.dealer & 1) == 0)
      result = "恭喜你,大获全胜";
    else
      result = "很可惜，你输了";

    g.drawString(result, GameCanvas.screenWidth >> 1, y, 17);
    g.setColor(19 << 16 | 114 << 8 | 237);
    g.fillRect(0, panelTop, GameCanvas.screenWidth, panelHeight);

    drawLeftButton(g, "确定", 0x00ffffff);
  }

  /**
   * Draws the arrow above the card at cursor, using the same two-row layout as drawHand. Example:
   * 25 cards and cursor 20 give an upper-row arrow at screenWidth - 64 + 21 + 2.
   */
  private void drawSelector(Graphics g) {
    int dx = cursor * 7 + 2;
    int dy = GameCanvas.screenHeight - 26;

    // Moving past either end wraps the cursor to the other end of the hand.
    if (cursor >= gameEngine.cardsLeft)
      cursor = 0;
    if (cursor < 0)
      cursor = gameEngine.cardsLeft - 1;

    if (cursor > 16) {
      dx = (GameCanvas.screenWidth - (gameEngine.cardsLeft - 17) * 8)
          + (cursor - 17) * 7 + 2;
      dy -= 18;
    }

    iconSprite.draw(g, dx, dy, 1, 0);
  }

  /**
   * Blue strip along the bottom with statusText centred on it.
   */
  private void drawStatusBar(Graphics g) {
    g.setColor(19 << 16 | 114 << 8 | 237);
    g.fillRect(0, GameCanvas.screenHeight - 17, GameCanvas.screenWidth, 17);
    g.setColor(255 << 16 | 255 << 8 | 255);
    g.drawString(statusText, GameCanvas.screenWidth / 2,
        GameCanvas.screenHeight - 17, 17);
  }

  /**
   * Draws the level screen: the characters at their chosen levels, the level label for the side
   * characters, and corner marks around the selected row.
   */
  private void drawLevelSelect(Graphics g) {
    charLeftSprite.draw(g, 70, 17, 0, playerLevels[0]);
    charRightSprite.draw(g, 22, 14, 0, playerLevels[2]);

    g.setColor(137 << 16 | 255 << 8 | 27);
    g.fillRect(12, 56, 107, 13);
    g.setColor(255 << 16 | 255 << 8 | 136);
    g.fillRect(15, 57, 100, 12);

    g.setColor(0);
    charTopSprite.draw(g, 77, 68, 0, playerLevels[1]);

    switch (playerLevels[2]) {
    case 0:
      g.drawString("初级水平", 19, 57, 20);
      break;

    case 1:
      g.drawString("中级水平", 19, 57, 20);
      break;

    case 2:
      g.drawString("高级水平", 19, 57, 20);
      break;
    }
    if (menuIndex == 0) {
      frameSprite.draw(g, 12, 46, 8, 0);
      frameSprite.draw(g, 113, 46, 9, 0);
    }
    if (menuIndex == 1) {
      frameSprite.draw(g, 66, 92, 8, 0);
      frameSprite.draw(g, 113, 92, 9, 0);
    }

    // The selected row's title is drawn in blue (0xff), the other in black.
    g.setColor(menuIndex == 0 ? 0xff : 0);
    g.drawString("选择对手", 10, 7, 20);

    g.setColor(menuIndex == 1 ? 0xff : 0);
    g.drawString("选择对家", 10, 91, 20);

  }

  /**
   * Decides whether an AI seat calls trump; on success it writes the trump and caller into the
   * engine. It requires one of bits 10 to 13 in group 4. Among suits whose level-card bits are set
   * it picks the one with the most cards, keeping the lower suit on ties. A seat on the dealer's
   * team, or any seat before a dealer exists, needs no minimum; others need 5. Failing that, bit
   * 11 or 13 with more than 6 cards in group 4 calls no trump.
   */
  private boolean canCall(int seat) {
    int best = 0;
    int suit = -1;
    if ((gameEngine.tableCards[seat][4] & 0x3c00) > 0) {
      for (int i = 0; i < 4; i++) {
        // 0x03 << (i << 1) selects suit i's two level-card bits. Example: suit 2 uses 0x30.
        if (((gameEngine.tableCards[seat][4] & (0x03 << (i << 1))) > 0)
            && (gameEngine.countSuit(seat, i) > best)) {
          best = gameEngine.countSuit(seat, i);
          suit = i;
        }
      }
      int threshold = 5;
      if (gameEngine.dealer == -1) {
        threshold = 0;
      } else if ((gameEngine.dealer & 1) == (seat & 1)) {
        threshold = 0;
      }
      if ((best >= threshold) && (suit > -1)) {
        gameEngine.trumpSuit = suit;
        gameEngine.callSeat = seat;
        return true;
      }

      if ((((gameEngine.tableCards[seat][4] & 0x0800) != 0) || ((gameEngine.tableCards[seat][4] & 0x2000) != 0))
          && (gameEngine.countSuit(seat, 4) > 6)) {
        gameEngine.trumpSuit = -1;
        gameEngine.callSeat = seat;
        return true;
      }
    }
    // A seat that does not call resets both fields to -1.
    gameEngine.callSeat = -1;
    gameEngine.trumpSuit = -1;
    return false;
  }

  private void tickRound() {
    tickTimer();
  }

  private void tickDiscard() {
    tickTimer();
  }

  /**
   * Called from updateFrame on screens 7, 12, 14 and 18, directly or through tickRound and
   * tickDiscard.
   */
  private void tickTimer() {
    // A message stays up for 21 ticks, then chains to the entry named in nextMessages. Calling
    // showMessage resets the timer, so the chain continues until an entry points back to itself or
    // the screen changes.
    if (pendingMessage >= 0) {
      messageTimer++;
      if (messageTimer > 20)
        showMessage(nextMessages[pendingMessage]);
    }
  }

  /**
   * Switching messages clears the inserted text and restarts the 21-tick timeout.
   */
  public void showMessage(int messageIndex) {
    clearInput();

    pendingMessage = messageIndex;
    messageTimer = 0;
  }

  public void clearInput() {
    inputBuffer.delete(0, inputBuffer.length());
    inputCount = inputWidthBits = 0;
  }

  /**
   * Records each appended string's length in the next 4-bit field. Example: appending two
   * 2-character names gives 2 + (2 << 4) = 0x22. A field holds at most 15 characters.
   */
  public void appendInput(String s) {
    int oldLen = inputBuffer.length();
    inputBuffer.append(s);
    int newLen = inputBuffer.length();
    inputWidthBits += (newLen - oldLen) << (inputCount << 2);
    inputCount++;
  }

  /**
   * Per-frame update for the current screen: the cover blink, message timeouts, the call
   * announcement text and the logo timing.
   */
  public void updateFrame() {
    switch (screen) {
    case 0: {
      frameCounter++;
      frameCounter &= 7;
      return;
    }
    case 14: {
      tickRound();
      return;
    }
    case 7: {
      tickDiscard();
      return;
    }
    case 12: {
      tickTimer();

      // Only message 4, the call announcement, carries inserted text. It is rebuilt from callSeat
      // and trumpSuit on every frame, and clearing it first stops the buffer from growing.
      if (pendingMessage != 4)
        return;
      clearInput();
      switch (gameEngine.callSeat) {
      case 0:
        appendInput("本家");
        break;

      case 1:
        appendInput("下家");
        break;

      case 2:
        appendInput("对家");
        break;

      case 3:
        appendInput("上家");
        break;
      }
      switch (gameEngine.trumpSuit) {
      case -1:
        appendInput("无主");
        break;

      case 0:
        appendInput("方片");
        break;

      case 1:
        appendInput("梅花");
        break;

      case 2:
        appendInput("红桃");
        break;

      case 3:
        appendInput("黑桃");
        break;
      }

      break;
    }

    case 18: {
      tickTimer();
      break;
    }
    case 60: {
      // The first logo holds for 21 frames before the slide-in screen.
      frameCounter++;
      if (frameCounter > 20)
        setPendingScreen(61);
      break;
    }
    case 61: {
      // Two phases of 6 frames each, the counter being reset between them; see the drawing for
      // screen 61.
      if (phaseCounter == 0) {
        frameCounter++;
        if (frameCounter > 5) {
          phaseCounter = 1;
          frameCounter = 0;
        }

      } else {
        frameCounter++;
        if (frameCounter > 5) {
          setPendingScreen(62);
        }

      }

      break;
    }
    case 62: {
      // The final logo holds for 20 frames, then the cover appears.
      phaseCounter++;
      if (phaseCounter == 20)
        setPendingScreen(0);
      break;
    }
    }
  }

  /**
   * Applies a queued screen change, resets frameCounter and phaseCounter, and runs the entry work
   * for the new screen: freeing or loading images, starting or pausing music, and picking the
   * first message.
   */
  public void applyPendingScreen() {
    if (pendingScreen < 0)
      return;

    screen = pendingScreen;
    pendingScreen = -1;
    frameCounter = phaseCounter = 0;

    switch (screen) {
    case 0: {
      // The logo and desk images are dropped on the cover; the cover image is loaded only if not
      // already held.
      logoTop = logoBottom = overlayImage = deskImage = null;

      if (coverImage == null)
        coverImage = loadImage("/img/cover.png");
      bgmPlayer.play();
      GameCanvas.startLightFlash(50L);
      break;
    }
    case 1: {
      menuIndex = 0;
      deskImage = null;

      if (coverImage == null)
        coverImage = loadImage("/img/cover.png");
      bgmPlayer.pause();
      GameCanvas.startLightHeartbeat();
      break;
    }
    case 2: {
      // The cover image is released on level select and reloaded by screens 0 and 1 when needed.
      coverImage = null;
      menuIndex = 0;
      if (deskImage == null)
        deskImage = loadImage("/img/desk.png");
      break;
    }
    case 4: {
      helpPage = 0;
      break;
    }
    case 7: {
      showMessage(5);

      break;
    }
    case 12: {
      showMessage(1);

      break;
    }

    case 14: {
      // Play starts with message 14 if the player leads, otherwise 21.
      if (roundPhase == 0)
        showMessage(14);
      else
        showMessage(21);
      break;
    }
    case 18: {
      menuCursor = -1;
      showMessage(11);
      // shares the help page reset with state 4
      helpPage = 0;
      break;
    }
    }
  }

  /**
   * Only the last value queued before applyPendingScreen runs takes effect.
   */
  private void setPendingScreen(int newScreen) {
    pendingScreen = newScreen;
  }

  /**
   * Reads 22 records of 6 bytes each from the /dlg resource: length byte, next-message byte,
   * pieces short and start short, big-endian as DataInputStream reads them. On any read error the
   * rest of the arrays stay 0.
   */
  private void loadMessages() {
    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream(
          "/dlg"));
      int n = 22;

      messagePieces = new short[n];
      messageStarts = new short[n];
      messageLengths = new byte[n];
      nextMessages = new byte[n];
      for (int i = 0; i < n; i++) {
        messageLengths[i] = in.readByte();
        nextMessages[i] = in.readByte();
        messagePieces[i] = in.readShort();
        messageStarts[i] = in.readShort();
      }
    } catch (Exception e) {
    }

    // Close errors are ignored, including those from a stream that was never opened.
    try {
      in.close();
    } catch (Exception e) {
    }
  }
}
