import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's one screen. A loop thread ticks the room (the pet, a visiting pet, the room's items
 * and lighting) or the game that a popup of kind 4 shows; keys reach popups and games as bit
 * masks, and the care calls come through two soft keys and a menu.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener
{
  // Sprite ids of the room; each sprite file names its own images.
  static final int BACKDROP = 100;
  static final int ITEMS = 102;
  static final int STATUS_BAR = 108;
  static final int LAMP = 163;
  // Sounds: music tracks are MUSIC plus an entry of soundSet.
  static final int MUSIC = 234;
  static final int SMS_PORT = 5000;
  // String ids of the labels and prompts.
  static final int MENU = 400;
  static final int MENU_ENTRIES = 401;
  static final int BACK = 413;
  static final int OK = 414;
  static final int NAME_PROMPT = 415;
  static final int NUMBER_PROMPT = 416;
  static final int TURN_HINT = 417;
  static final int FLOOR_Y = 104;
  static final long TICK_MS = 80L;

  MainMidlet midlet;
  public ResourceManager resources = new ResourceManager();
  public int screenWidth;
  public int screenHeight;
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public ImageLoader backdrop;
  public ImageLoader statusBar;
  public ImageLoader[] currentSprites = new ImageLoader[3];
  public int[] spriteOffsets = new int[3];
  public int[] spriteSet = CharacterController.ZERO_ONLY_ALT;
  public int[] soundSet = CharacterController.ZERO_ONLY;
  public int stageIndex = 1;
  public int scrollOffset = 0;
  /**
   * Width of the room's world; positions run from 0 to it.
   */
  public int levelLimit = 390;
  /**
   * World x of the rest spot, the call spot, the toy's start and the game table.
   */
  public int[] markers = { 40, 195, 150, 300 };
  public CharacterController pet;
  public CharacterController visitor;
  /**
   * The painted backdrop, kept between frames; games drop it and the room paints it again.
   */
  public Image pixelBuffer;
  private int paintedStage;
  public int wins;
  public int losses;
  public String enteredName = "";
  /**
   * String ids of the soft-key labels: [0] rest (247) or wake (246), [1] the menu.
   */
  public int[] menuCommands = { 247, MENU };
  public int transitionPhase = 0;

  public ImageLoader[] spriteSets = new ImageLoader[2];
  public int bufferIndex = 0;
  public Object frameLock = new Object();
  public Object frameSetLock = new Object();
  BrightnessAnimator animator;
  SmsReceiver receiver;

  int screen = 0;
  int pendingState = 1;
  int popupKind = -1;
  int popupType = 0;
  int popupIcon = 0;
  String popupText = "";
  TicTacToeBoard ticTacToe;
  ConnectFourBoard connectFour;
  PipeGame pipeGame;
  boolean turnHintShown = false;

  Player music;
  Player effect;

  Command leftCommand;
  int leftLabel = -1;
  Command menuCommand;
  List menu;
  TextBox nameBox;
  TextBox numberBox;
  Command okCommand;
  Command backCommand;
  boolean running;

  public MainCanvas(MainMidlet midlet)
  {
    this.midlet = midlet;
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

    this.okCommand = new Command(this.resources.getString(OK), Command.OK, 1);
    this.backCommand = new Command(this.resources.getString(BACK), Command.BACK, 1);
    reloadImages(true);

    this.pet = new CharacterController(this, false);
    this.pet.initSlots();
    if (!this.pet.restoreState())
      this.pet.startNewGame();
    this.pet.loadPalettes();

    this.menuCommand = new Command(this.resources.getString(this.menuCommands[1]), Command.SCREEN, 1);
    addCommand(this.menuCommand);
    updateCommands();
    setCommandListener(this);

    this.screen = 1;
  }

  /**
   * Starts the lighting, the SMS receiver and the loop.
   */
  void start()
  {
    this.animator = new BrightnessAnimator(this);
    this.animator.setDaemon(true);
    this.animator.start();

    this.receiver = new SmsReceiver(new RandomUtil(this), "sms://:" + SMS_PORT);
    this.receiver.start();

    this.running = true;
    new Thread(this).start();
  }

  /**
   * Shows the name prompt of a new pet, else the room.
   */
  void show()
  {
    Display.getDisplay(this.midlet).setCurrent(this.nameBox != null ? (Displayable)this.nameBox : this);
  }

  void stop()
  {
    this.running = false;
    synchronized (this)
    {
      this.pet.saveState(true);
    }
    this.receiver.shutdown();
    this.animator.interrupt();
    resetAudio();
  }

  public void run()
  {
    long last = System.currentTimeMillis();
    while (this.running)
    {
      long now = System.currentTimeMillis();
      tick(now - last);
      last = now;
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(Math.max(10L, TICK_MS - (System.currentTimeMillis() - now)));
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * One step of the loop: the game of an open popup of kind 4, else the room while no popup shows.
   */
  synchronized void tick(long elapsed)
  {
    if (this.popupKind == 4)
    {
      if (this.connectFour != null)
      {
        // The phone takes its turn once its hint has been painted.
        if (this.turnHintShown)
        {
          this.turnHintShown = false;
          this.connectFour.chooseAiColumn();
        }
        this.connectFour.advance(elapsed);
      }
      if (this.pipeGame != null)
        this.pipeGame.update(elapsed);
    }
    else if (this.popupKind == -1 && this.screen == 1)
    {
      this.pet.update(elapsed, true);
      if (this.visitor != null)
        this.visitor.update(elapsed, true);

      // The view follows the pet across the room.
      this.scrollOffset = Math.min(0, Math.max(this.screenWidth - this.levelLimit, (this.screenWidth >> 1) - this.pet.position));
      if (this.animator != null)
        this.animator.brightness = (this.pet.getState() == 0 ? -96 : 0);
      updateCommands();
    }
    this.spriteSets[0].update(elapsed);
    this.spriteSets[1].update(elapsed);
  }

  protected synchronized void paint(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    if (this.popupKind == 4)
    {
      if (this.ticTacToe != null)
        this.ticTacToe.paint(g, 0, 0);
      else if (this.connectFour != null)
        this.connectFour.paint(g, 0, 0);
      else if (this.pipeGame != null)
        this.pipeGame.paint(g, 0, 0);
      return;
    }
    if (this.screen != 1)
      return;

    if (this.pixelBuffer == null || this.paintedStage != this.stageIndex)
    {
      this.pixelBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.backdrop.setSequence(this.stageIndex - 1);
      this.backdrop.paint(this, this.pixelBuffer.getGraphics());
      this.paintedStage = this.stageIndex;
    }
    g.drawImage(this.pixelBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

    for (int i = 0; i < this.spriteSet.length; i++)
      this.currentSprites[this.spriteSet[i]].paint(this, g, this.spriteOffsets[this.spriteSet[i]] + this.scrollOffset, FLOOR_Y);

    if (this.visitor != null)
      this.visitor.render(g);
    this.pet.render(g);

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    paintBuffer(g);

    if (this.popupKind == 0)
    {
      drawMessage(g, this.popupText, 0, 0);
      if (this.popupIcon == 2)
      {
        g.setColor(0xff0000);
        g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
        g.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
      }
    }
  }

  /**
   * Paints the room's lamp from the sprite set that BrightnessAnimator last finished.
   */
  public void paintBuffer(Graphics g)
  {
    int index;
    synchronized (this.frameLock)
    {
      index = this.bufferIndex;
    }
    synchronized (this.frameSetLock)
    {
      this.spriteSets[index].paint(this, g, this.screenWidth - 14, 14);
    }
  }

  public void drawText(Graphics g, String text, int x, int y, Font font, int anchor)
  {
    g.setFont(font);
    g.setColor(0x000000);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(0xffffff);
    g.drawString(text, x, y, anchor);
  }

  /**
   * A box with the text wrapped to the screen's width, centred on the screen shifted by (x, y).
   */
  public void drawMessage(Graphics g, String text, int x, int y)
  {
    int width = this.screenWidth - 24;
    Vector lines = new Vector();
    int start = 0;
    while (start < text.length())
    {
      int end = start;
      int lastSpace = -1;
      while (end < text.length() && this.font.substringWidth(text, start, end - start + 1) <= width)
      {
        if (text.charAt(end) == ' ')
          lastSpace = end;
        end++;
      }
      if (end < text.length() && lastSpace > start)
        end = lastSpace;
      if (end == start)
        end++;
      lines.addElement(text.substring(start, end).trim());
      start = end;
      while (start < text.length() && text.charAt(start) == ' ')
        start++;
    }

    int lineHeight = this.font.getHeight();
    int height = lines.size() * lineHeight + 12;
    int boxY = y + (this.screenHeight - height) / 2;
    g.setClip(x, y, this.screenWidth, this.screenHeight);
    g.setColor(0xffffff);
    g.fillRect(x + 8, boxY, this.screenWidth - 16, height);
    g.setColor(0x000000);
    g.drawRect(x + 8, boxY, this.screenWidth - 17, height - 1);
    g.setFont(this.font);
    for (int i = 0; i < lines.size(); i++)
      g.drawString((String)lines.elementAt(i), x + (this.screenWidth >> 1), boxY + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * The hint shown while the phone takes its Connect Four turn, at the top of the screen when
   * atTop is set, else at the bottom.
   */
  public void drawTurnHint(Graphics g, boolean atTop)
  {
    int y = (atTop ? 2 : this.screenHeight - this.font.getHeight() - 2);
    drawText(g, this.resources.getString(TURN_HINT), this.screenWidth >> 1, y, this.font, Graphics.TOP | Graphics.HCENTER);
    this.turnHintShown = true;
  }

  /**
   * Bytes of PNG id as stored, a fresh copy each call.
   */
  public byte[] readFrameBytes(int id)
  {
    byte[] bytes = ResourceManager.loadRawBytes(id);
    if (bytes == null)
      bytes = ResourceManager.loadResourceBytes("/_" + Integer.toHexString(id).toUpperCase() + ".png");
    return bytes;
  }

  public Image loadImage(int id)
  {
    byte[] bytes = readFrameBytes(id);
    return Image.createImage(bytes, 0, bytes.length);
  }

  /**
   * rgb as { hue 0..359, or -1 for grey; saturation 0..255; value 0..255 }.
   */
  public static int[] unpackColor(int rgb)
  {
    int r = rgb >> 16 & 0xFF;
    int g = rgb >> 8 & 0xFF;
    int b = rgb & 0xFF;
    int max = Math.max(r, Math.max(g, b));
    int delta = max - Math.min(r, Math.min(g, b));
    if (delta == 0)
      return new int[] { -1, 0, max };

    int hue;
    if (max == r)
      hue = 60 * (g - b) / delta;
    else if (max == g)
      hue = 120 + 60 * (b - r) / delta;
    else
      hue = 240 + 60 * (r - g) / delta;
    if (hue < 0)
      hue += 360;
    return new int[] { hue, delta * 255 / max, max };
  }

  public static int packColor(int hue, int saturation, int value)
  {
    if (hue < 0)
      return value << 16 | value << 8 | value;

    int f = hue % 60;
    int p = value * (255 - saturation) / 255;
    int q = value * (255 * 60 - saturation * f) / (255 * 60);
    int t = value * (255 * 60 - saturation * (60 - f)) / (255 * 60);
    switch (hue / 60 % 6)
    {
      case 0: return value << 16 | t << 8 | p;
      case 1: return q << 16 | value << 8 | p;
      case 2: return p << 16 | value << 8 | t;
      case 3: return p << 16 | q << 8 | value;
      case 4: return t << 16 | p << 8 | value;
      default: return value << 16 | p << 8 | q;
    }
  }

  /**
   * Gives each coloured entry of a pet palette the pet's hues of row index in turn, keeping its
   * saturation and value; grey entries stay.
   */
  public void applyPalette(int[] palette, int index, int[][] hues)
  {
    int[] row = hues[index];
    for (int i = 0; i < palette.length; i++)
    {
      int[] color = unpackColor(palette[i]);
      if (color[0] != -1)
        palette[i] = packColor(row[i % row.length], color[1], color[2]);
    }
  }

  /**
   * Loads the backdrop, the status bar and the room's items, and puts the items at their spots;
   * with lighting set also the two sets of the lamp that BrightnessAnimator relights.
   */
  public void reloadImages(boolean lighting)
  {
    try
    {
      this.backdrop = ImageLoader.createSprite(this, BACKDROP);
      this.statusBar = ImageLoader.createSprite(this, STATUS_BAR);
      for (int i = 0; i < this.currentSprites.length; i++)
        this.currentSprites[i] = ImageLoader.createSprite(this, ITEMS + 2 * i);
      if (lighting)
      {
        this.spriteSets[0] = ImageLoader.createSprite(this, LAMP);
        this.spriteSets[1] = ImageLoader.createSprite(this, LAMP);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.spriteOffsets[0] = this.markers[2];
    this.spriteOffsets[1] = this.markers[0];
    this.spriteOffsets[2] = this.markers[3];
    this.pixelBuffer = null;
  }

  /**
   * 0 follows a new game, whose pet's name is asked (naming it wakes it); 99 a restore and 5 the
   * wake-up need nothing more here.
   */
  public void setSubState(int subState)
  {
    if (subState == 0)
    {
      this.nameBox = new TextBox(this.resources.getString(NAME_PROMPT), "", 12, TextField.ANY);
      this.nameBox.addCommand(this.okCommand);
      this.nameBox.setCommandListener(this);
    }
  }

  public int getItemPosition()
  {
    return this.spriteOffsets[0];
  }

  public void showPopup(int kind, String title)
  {
    this.popupKind = kind;
    this.popupText = title;
    this.popupIcon = 0;
    this.transitionPhase = 3;
  }

  public void showText(String text, int icon)
  {
    this.popupText = (this.popupText + " " + text).trim();
    this.popupIcon = icon;
  }

  public void setPendingState(int state)
  {
    this.pendingState = state;
  }

  public void setPopupType(int type)
  {
    this.popupType = type;
  }

  /**
   * The screen of a popup of kind 4: game 0 tic-tac-toe, 1 Connect Four, 2 the maze.
   */
  public void startScreen(int code)
  {
    if (code == 0)
      this.ticTacToe = new TicTacToeBoard(this);
    else if (code == 1)
      this.connectFour = new ConnectFourBoard(this);
    else
      this.pipeGame = new PipeGame(this, 8, 8, Math.min(this.screenWidth, this.screenHeight) - 16);
  }

  /**
   * Ends the popup: a finished game is counted and played with, the alarm grows the pet, and the
   * pending state shows.
   */
  void closePopup()
  {
    if (this.popupKind == 4)
    {
      boolean won;
      boolean lost;
      if (this.ticTacToe != null)
      {
        won = this.ticTacToe.resultKind == 1;
        lost = this.ticTacToe.resultKind == 4;
      }
      else if (this.connectFour != null)
      {
        won = this.connectFour.resultKind == 1;
        lost = this.connectFour.resultKind == 2;
      }
      else
      {
        won = this.pipeGame.remaining <= 0;
        lost = !won;
      }
      if (won)
        this.wins++;
      if (lost)
        this.losses++;
      this.ticTacToe = null;
      this.connectFour = null;
      this.pipeGame = null;
      this.pet.play(255);
      this.pet.saveState(true);
    }
    if (this.popupIcon == 2)
      this.pet.switchToLargeMode();
    this.popupKind = -1;
    this.popupIcon = 0;
    this.transitionPhase = 0;
    this.screen = this.pendingState;
  }

  boolean gameOver()
  {
    if (this.ticTacToe != null)
      return this.ticTacToe.gameOver;
    if (this.connectFour != null)
      return this.connectFour.gameOver;
    return this.pipeGame.timeUp;
  }

  protected synchronized void keyPressed(int keyCode)
  {
    long keys = 0L;
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      keys = 1L << (keyCode - KEY_NUM0);
    try
    {
      switch (getGameAction(keyCode))
      {
        case LEFT: keys |= 0x10000L; break;
        case RIGHT: keys |= 0x20000L; break;
        case UP: keys |= 0x40000L; break;
        case DOWN: keys |= 0x80000L; break;
        case FIRE: keys |= 0x100000L; break;
      }
    }
    catch (IllegalArgumentException e)
    {
    }

    if (this.popupKind == 4)
    {
      if (!gameOver())
      {
        if (this.ticTacToe != null)
          this.ticTacToe.handleKey(keys);
        else if (this.connectFour != null)
          this.connectFour.handleKey(keys);
        else
          this.pipeGame.onKey(keys);
      }
      else if (this.popupType == 1)
        closePopup();
    }
    else if (this.popupKind == 0 && this.popupType == 1)
      closePopup();
  }

  /**
   * Puts the label of menuCommands[0] on the left soft key when it has changed.
   */
  void updateCommands()
  {
    if (this.leftLabel == this.menuCommands[0])
      return;
    if (this.leftCommand != null)
      removeCommand(this.leftCommand);
    this.leftLabel = this.menuCommands[0];
    this.leftCommand = new Command(this.resources.getString(this.leftLabel), Command.BACK, 1);
    addCommand(this.leftCommand);
  }

  public synchronized void commandAction(Command c, Displayable d)
  {
    Display display = Display.getDisplay(this.midlet);
    if (d == this.nameBox)
    {
      this.enteredName = this.nameBox.getString();
      this.nameBox = null;
      // The new pet waits in its looping start animation until it has a name, then wakes up.
      this.pet.resume();
      this.pet.saveState(true);
      display.setCurrent(this);
    }
    else if (d == this.numberBox)
    {
      if (c == this.okCommand)
        sendPet(this.numberBox.getString());
      display.setCurrent(this);
    }
    else if (d == this.menu)
    {
      display.setCurrent(this);
      if (c == List.SELECT_COMMAND)
        menuAction(this.menu.getSelectedIndex());
    }
    else if (this.popupKind != -1)
    {
      return;
    }
    else if (c == this.leftCommand)
    {
      if (this.menuCommands[0] == 247)
        this.pet.resetToIdle();
      else
        this.pet.resume();
    }
    else if (c == this.menuCommand)
    {
      this.menu = new List(this.resources.getString(MENU), List.IMPLICIT);
      for (int i = 0; i < 12; i++)
        this.menu.append(this.resources.getString(MENU_ENTRIES + i), null);
      this.menu.addCommand(this.backCommand);
      this.menu.setCommandListener(this);
      display.setCurrent(this.menu);
    }
  }

  /**
   * The care calls of the menu, in the order of its entries.
   */
  void menuAction(int entry)
  {
    switch (entry)
    {
      case 0:
        this.pet.feed(255);
        break;
      case 1:
        // Need 0 runs from -127 (starving) to 127 (full); hunger from 0 to 254.
        this.pet.setHunger(127 - this.pet.levels[0]);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        this.pet.setActivity(entry - 2);
        break;
      case 6:
        this.pet.moveToSafe();
        break;
      case 7:
        this.numberBox = new TextBox(this.resources.getString(NUMBER_PROMPT), "", 20, TextField.PHONENUMBER);
        this.numberBox.addCommand(this.okCommand);
        this.numberBox.addCommand(this.backCommand);
        this.numberBox.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(this.numberBox);
        break;
      case 8:
      case 9:
      case 10:
        this.pet.startMessage(entry - 8);
        break;
      default:
        this.midlet.exit();
        break;
    }
  }

  /**
   * Sends the pet as encodeState's text to the push port of the phone with that number.
   */
  void sendPet(String number)
  {
    try
    {
      MessageConnection connection = (MessageConnection)Connector.open("sms://" + number + ":" + SMS_PORT);
      TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(this.pet.encodeState());
      connection.send(message);
      connection.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void playEffect(int id)
  {
    if (this.effect != null)
      this.effect.close();
    this.effect = play(id, 1);
  }

  /**
   * Music on plays one of the tracks that the stage's soundSet allows, looping.
   */
  public void setMusicOn(boolean on)
  {
    if (this.music != null)
      this.music.close();
    this.music = (on ? play(MUSIC + this.soundSet[RandomUtil.nextInt(this.soundSet.length)], -1) : null);
  }

  public void resetAudio()
  {
    setMusicOn(false);
    if (this.effect != null)
      this.effect.close();
    this.effect = null;
  }

  /**
   * A player of sound id, or null where the phone can't play it.
   */
  Player play(int id, int loops)
  {
    try
    {
      Player player = Manager.createPlayer(ResourceManager.openResource(id), "audio/x-wav");
      player.setLoopCount(loops);
      player.start();
      return player;
    }
    catch (Throwable e)
    {
      return null;
    }
  }
}
