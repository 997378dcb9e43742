/*
 * Runs a timed maze round on a 10 by 10 grid: the player steers a cursor along corridors to clear
 * every marked cell, while a few pieces roam the same corridors, and meeting a piece or running
 * out of time ends the round. layout builds the maze and draws it once into an off-screen buffer.
 * After that the owner calls update each tick (intro countdown, then cursor, pieces and timer),
 * paint each frame, and onKey to turn key bits into moves. cells holds each cell's connection mask
 * indexed [column][row], wall marks cells whose marker is still drawn, remaining counts them, and
 * timeUp stops play for either outcome.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PipeGame
{
  MainCanvas owner;
  /**
   * True for a cell that still carries a marker; buildMaze sets it for every corridor cell, and
   * eraseCell clears it when the cursor ends a step there.
   */
  boolean[][] wall = new boolean[10][10];
  boolean turnLocked = false;
  boolean introActive = true;
  boolean started = false;
  boolean timeUp = false;
  public boolean loaded = false;
  /**
   * Connection mask per cell, [column][row]: bit 1 opens right, 2 left, 4 down, 8 up, and 0 is
   * solid. Only buildMaze writes it.
   */
  byte[][] cells = new byte[10][10];
  /**
   * Per piece: 0 while the piece is choosing, otherwise the direction bit it is gliding in.
   */
  byte[] moveDirs;
  /**
   * Per piece: set to 4 when a piece cannot head for the cursor; while it is above zero the piece
   * wanders at random, and each random choice lowers it by one.
   */
  byte[] cooldowns;
  /**
   * 0 when the cursor rests, otherwise the direction bit of the step in progress (1 right, 2 left,
   * 4 down, 8 up).
   */
  byte moveState = 0;
  int[] pieceCols;
  int[] pieceRows;
  int[] pieceOffsetX;
  int[] pieceOffsetY;
  int originX;
  int originY;
  int boardSize;
  int cellSize;
  int tileSize;
  int halfTile;
  int boardX;
  int boardY;
  /**
   * Milliseconds per pixel of cursor travel, used by accumulateCursor.
   */
  int stepDivisor = 30;
  int cursorX = 4;
  int cursorY = 9;
  int pixelOffsetX = 0;
  int pixelOffsetY = 0;
  /**
   * Milliseconds per pixel of piece travel, so pieces move slower than the cursor (50 against 30).
   */
  int moveSpeed = 50;
  int cursorHalf;
  int pieceHalf;
  /**
   * Starts at 1 for the start cell (4,9), which is a wall cell without a drawn marker and is
   * erased the next time the cursor ends a step on it; layout adds one for each marker it draws.
   */
  int remaining = 1;
  int level = 3;
  /**
   * Field initialisers run in order, so this and timeLeftMs both use level 3 and do not follow
   * later changes to level: 3 pieces and 90000 ms, shown as 1:30.
   */
  int pieceCount = this.level;
  int highlightColor = 16711680;
  long timeLeftMs = 30000 * this.level;
  long introMs = 4000L;
  String hintText;
  String failText;
  Image buffer;
  Image cursorImage;
  Graphics bufferGraphics;
  ImageLoader tileSprite;
  ImageLoader cursorSprite;
  ImageLoader[] pieceSprites;
  Font font;
  static final int[][] PALETTE = { { 16751179, 16758139, 16766903, 16770255 } };

  /**
   * Milliseconds not yet turned into whole pixels, kept separately for the cursor and the pieces
   * so neither uses up the other's remainder.
   */
  long cursorFraction = 0L;
  long pieceFraction = 0L;
  /**
   * Frame indices of tileSprite; pieceType maps each connection mask to one of them.
   */
  int PIECE_CORNER_C = 0;
  int PIECE_STRAIGHT_A = 1;
  int PIECE_CORNER_D = 2;
  int PIECE_STRAIGHT_B = 3;
  int PIECE_CORNER_B = 4;
  int PIECE_TEE_A = 5;
  int PIECE_TEE_B = 6;
  int PIECE_CORNER_A = 7;
  int PIECE_TEE_D = 8;
  int PIECE_TEE_C = 9;
  int PIECE_CROSS = 10;
  int PIECE_END_UP = 11;
  int PIECE_END_RIGHT = 12;
  int PIECE_END_DOWN = 13;
  int PIECE_END_LEFT = 14;
  int PIECE_EMPTY = 15;

  public PipeGame(MainCanvas owner, int x, int y, int size)
  {
    this.owner = owner;
    layout(x, y, size);
  }

  /**
   * Rounds size down to a multiple of ten so each of the 10 cells gets the same whole width: size
   * 176 gives boardSize 170 and cellSize 17. Any exception ends setup early and leaves loaded
   * false, with no other report.
   */
  public void layout(int x, int y, int size)
  {
    try
    {
      this.font = this.owner.font;
      this.hintText = this.owner.resources.getString(377);
      this.failText = this.owner.resources.getString(376);

      this.originX = x;
      this.originY = y;
      this.boardSize = (size % 10 == 0 ? size : size - size % 10);

      this.cellSize = (this.boardSize / 10);

      this.tileSprite = ImageLoader.createSprite(this.owner, 142);

      this.cursorImage = ImageLoader.loadImage(120, PALETTE[0], 0, PALETTE[0].length, false);

      // The maze must exist before the tiles and markers below are drawn.
      buildMaze();

      // The buffer holds the static board (backdrop, tiles, markers), so paint only blits it and
      // eraseCell patches single cells.
      this.buffer = Image.createImage(this.owner.backdrop.getFrameWidth(), this.owner.backdrop.getFrameHeight());

      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferGraphics.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());

      this.owner.backdrop.paint(this.owner, this.bufferGraphics, 0, 0);

      this.owner.pixelBuffer = null;

      this.tileSize = this.tileSprite.getFrameWidth();
      this.halfTile = (this.tileSize >> 1);

      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 10; j++)
        {
          // Each tile frame comes from the cell's mask through pieceType; solid cells (mask 0) get
          // PIECE_EMPTY.
          this.tileSprite.setFrame(pieceType(this.cells[i][j])); this.tileSprite.paint(this.owner, this.bufferGraphics, this.originX + i * this.cellSize + this.halfTile, this.originY + j * this.cellSize + this.halfTile);
        }
      }

      this.owner.paintBuffer(this.bufferGraphics);

      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 10; j++)
        {
          // Markers go on every wall cell except the start cell (4,9), and each one adds one to
          // remaining.
          if ((!this.wall[i][j]) || ((i == 4) && (j == 9)))
            continue;
          this.bufferGraphics.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
          this.bufferGraphics.drawImage(this.cursorImage, this.originX + i * this.cellSize, this.originY + j * this.cellSize, 20);
          this.remaining += 1;
        }
      }

      this.cursorSprite = ImageLoader.createSprite(this.owner, 143);
      this.cursorHalf = (this.cursorSprite.getFrameWidth() >> 1);

      // These arrays are sized from pieceCount and must exist before scramble places the pieces.
      this.pieceSprites = new ImageLoader[this.pieceCount];
      this.pieceCols = new int[this.pieceCount];
      this.pieceRows = new int[this.pieceCount];
      this.pieceOffsetX = new int[this.pieceCount];
      this.pieceOffsetY = new int[this.pieceCount];
      this.moveDirs = new byte[this.pieceCount];
      this.cooldowns = new byte[this.pieceCount];

      for (int i = 0; i < this.pieceCount; i++) {
        this.pieceSprites[i] = ImageLoader.createSprite(this.owner, 144);
      }

      this.pieceHalf = (this.pieceSprites[0].getFrameWidth() >> 1);

      scramble();

      this.loaded = true;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Nothing else moves until the intro countdown has run out. After that, the cursor, the pieces
   * and the timer all advance by the same elapsed milliseconds. Pieces keep moving after timeUp,
   * but they no longer chase the cursor and collisions are no longer checked.
   */
  public void update(long elapsed)
  {
    if (this.introActive)
    {
      tickIntro(elapsed);

      return;
    }

    this.cursorSprite.update(elapsed);

    moveCursor(elapsed);
    advancePieces(elapsed);

    if (!this.timeUp)
      tickTimer(elapsed);
  }

  /**
   * Draws in layers: static buffer, pieces, cursor, then the owner's overlay, the remaining count
   * at top left, the timer and any message. x and y shift the whole board. started turns true on
   * the first frame in which owner.transitionPhase is 3, and it stays true.
   */
  public void paint(Graphics graphics, int x, int y)
  {
    this.boardX = x;
    this.boardY = y;

    if ((!this.started) && (this.owner.transitionPhase == 3)) {
      this.started = true;
    }
    graphics.drawImage(this.buffer, x, y, 20);

    drawPieces(graphics, x, y);
    drawCursor(graphics, x, y);

    this.owner.paintBuffer(graphics);

    this.owner.drawText(graphics, String.valueOf(this.remaining), 10 + x, 10 + y, this.owner.font, 20);

    drawTimer(graphics, x, y);

    if (this.introActive) {
      // introMs / 1000 truncates, so 4000 ms shows 4 and anything from 3999 to 3000 shows 3.
      this.owner.drawMessage(graphics, String.valueOf(this.introMs / 1000L), x, y);
    }
    // Once timeUp is set, remaining picks which resource string is shown: failText when every
    // marker is cleared, hintText when time or a collision ended the round first.
    if ((this.timeUp) && (this.remaining <= 0))
      this.owner.drawMessage(graphics, this.failText, x, y);
    else if (this.timeUp)
      this.owner.drawMessage(graphics, this.hintText, x, y);
  }

  /**
   * While the round runs, the sprite follows the cell position plus the in-step pixel offset every
   * frame. After timeUp it is positioned only once, when its sequence switches to 5 (all cleared)
   * or 4 (not), and it then stays at that spot.
   */
  void drawCursor(Graphics graphics, int x, int y)
  {
    if (!this.timeUp) {
      this.cursorSprite.setOffset(this.originX + x + this.cellSize * this.cursorX + this.pixelOffsetX + this.halfTile, this.originY + y + this.cursorY * this.cellSize + this.pixelOffsetY + this.halfTile);
    }
    else if ((this.remaining <= 0) && (this.cursorSprite.getSequence() != 5)) {
      this.cursorSprite.setOffset(this.originX + x + this.cursorX * this.cellSize + this.pixelOffsetX + this.halfTile, this.originY + y + this.cursorY * this.cellSize + this.pixelOffsetY + this.halfTile);

      this.cursorSprite.setSequence(5);
    } else if ((this.remaining > 0) && (this.cursorSprite.getSequence() != 4)) {
      this.cursorSprite.setOffset(this.originX + x + this.cursorX * this.cellSize + this.pixelOffsetX + this.halfTile, this.originY + y + this.cursorY * this.cellSize + this.pixelOffsetY + this.halfTile);

      this.cursorSprite.setSequence(4);
    }

    this.cursorSprite.paint(this.owner, graphics);
  }

  /**
   * Each piece is drawn at its cell plus its pixel offset, centred by halfTile like the tiles.
   */
  void drawPieces(Graphics graphics, int x, int y)
  {
    for (int i = 0; i < this.pieceCount; i++) {
      this.pieceSprites[i].setOffset(this.originX + x + this.pieceCols[i] * this.cellSize + this.pieceOffsetX[i] + this.halfTile, this.originY + y + this.pieceRows[i] * this.cellSize + this.pieceOffsetY[i] + this.halfTile);

      this.pieceSprites[i].paint(this.owner, graphics);
    }
  }

  /**
   * Returns true only when a move starts: bit 0x20000 starts state 1, 0x10000 state 2, 0x40000
   * state 8 and 0x80000 state 4. Horizontal keys are read only when no vertical step is running,
   * and vertical keys only when no horizontal one is, so a step can be reversed but not turned.
   * Each move needs hasConnection toward the neighbour and the cursor not on the matching edge.
   */
  public boolean onKey(long keys)
  {
    if ((this.timeUp) || (this.introActive)) {
      return false;
    }
    if ((this.moveState != 4) && (this.moveState != 8))
    {
      if (((keys & 0x20000) != 0L) && (hasConnection(this.cursorX, this.cursorY, (byte)1)) && (this.cursorX != 9))
      {
        // Reversing mid-step flips turnLocked so the cell index is not advanced when the offset
        // returns to zero; a second reversal heads on to the next cell again.
        if (this.moveState == 2) {
          this.turnLocked = !this.turnLocked;
        }
        this.moveState = 1;
        this.cursorSprite.setSequence(0);

        return true;
      }if (((keys & 0x10000) != 0L) && (hasConnection(this.cursorX, this.cursorY, (byte)2)) && (this.cursorX != 0))
      {
        if (this.moveState == 1) {
          this.turnLocked = !this.turnLocked;
        }
        this.moveState = 2;
        this.cursorSprite.setSequence(1);

        return true;
      }
    }

    if ((this.moveState != 2) && (this.moveState != 1))
    {
      if (((keys & 0x40000) != 0L) && (hasConnection(this.cursorX, this.cursorY, (byte)8)) && (this.cursorY != 0))
      {
        if (this.moveState == 4) {
          this.turnLocked = !this.turnLocked;
        }
        this.moveState = 8;
        this.cursorSprite.setSequence(3);

        return true;
      }if (((keys & 0x80000) != 0L) && (hasConnection(this.cursorX, this.cursorY, (byte)4)) && (this.cursorY != 9))
      {
        if (this.moveState == 8) {
          this.turnLocked = !this.turnLocked;
        }
        this.moveState = 4;
        this.cursorSprite.setSequence(2);

        return true;
      }
    }
    return false;
  }

  /**
   * Advances the running step by the pixels earned since the last tick. With tileSize 16, moving
   * right from offset 12 with a step of 5 reaches 17, so the cursor moves to cursorX+1 and both
   * the offset and moveState reset to 0.
   */
  void moveCursor(long elapsed)
  {
    int step = accumulateCursor(elapsed, this.stepDivisor);

    if (this.moveState == 1)
    {
      // A forward step grows from 0 toward tileSize; a reversed left step starts below zero and
      // only needs to climb back to 0.
      if (((this.pixelOffsetX >= 0) && (this.pixelOffsetX + step < this.tileSize)) || ((this.pixelOffsetX < 0) && (this.pixelOffsetX + step < 0)))
      {
        this.pixelOffsetX += step;
      }
      else
      {
        // A set turnLocked means this step was a reversal, so the cursor ends on the cell it left
        // and only the flag is cleared.
        if (!this.turnLocked) {
          this.cursorX += 1;
        }
        else {
          this.turnLocked = false;
        }
        // Ending on a cell that still has its marker erases the marker, which may end the round.
        if (this.wall[this.cursorX][this.cursorY]) {
          eraseCell();
        }
        this.pixelOffsetX = 0;
        this.moveState = 0;
      }
    }
    else
    {
      if (this.moveState == 2)
      {
        // Mirror of the right step: from 0 down toward -tileSize, or a reversed right step falling
        // back to 0.
        if (((this.pixelOffsetX > 0) || (this.pixelOffsetX - step > -this.tileSize)) && ((this.pixelOffsetX <= 0) || (this.pixelOffsetX - step > 0)))
        {
          this.pixelOffsetX -= step;
        }
        else
        {
          if (!this.turnLocked) {
            this.cursorX -= 1;
          }
          else {
            this.turnLocked = false;
          }
          if (this.wall[this.cursorX][this.cursorY]) {
            eraseCell();
          }
          this.pixelOffsetX = 0;
          this.moveState = 0;
        }
      }
      else
      {
        if (this.moveState == 4)
        {
          // Same two cases as the right step, on the vertical offset.
          if (((this.pixelOffsetY >= 0) && (this.pixelOffsetY + step < this.tileSize)) || ((this.pixelOffsetY < 0) && (this.pixelOffsetY + step < 0)))
          {
            this.pixelOffsetY += step;
          }
          else
          {
            if (!this.turnLocked) {
              this.cursorY += 1;
            }
            else {
              this.turnLocked = false;
            }
            if (this.wall[this.cursorX][this.cursorY]) {
              eraseCell();
            }
            this.pixelOffsetY = 0;
            this.moveState = 0;
          }
          return;
        }
        if (this.moveState == 8)
        {
          // Same as the left step, on the vertical offset.
          if (((this.pixelOffsetY > 0) || (this.pixelOffsetY - step > -this.tileSize)) && ((this.pixelOffsetY <= 0) || (this.pixelOffsetY - step > 0)))
          {
            this.pixelOffsetY -= step;
          }
          else
          {
            if (!this.turnLocked) {
              this.cursorY -= 1;
            }
            else {
              this.turnLocked = false;
            }
            if (this.wall[this.cursorX][this.cursorY]) {
              eraseCell();
            }
            this.pixelOffsetY = 0;
            this.moveState = 0;
          }
        }
      }
    }
  }

  /**
   * All pieces share one pixel count per tick from accumulatePieces. An idle piece heads for the
   * cursor when they share a row or column and its cooldown is 0; otherwise it picks a random open
   * direction. A moving piece carries on along straight corridor cells and stops to choose again
   * at any other cell.
   */
  void advancePieces(long elapsed)
  {
    int i = accumulatePieces(elapsed, this.moveSpeed);

    for (int j = 0; j < this.pieceCount; j++)
    {
      this.pieceSprites[j].update(elapsed);

      if (this.moveDirs[j] == 0) {
        // Chasing checks only the first step. If that direction is not connected, cooldown becomes
        // 4, so the next four choices are random before chasing is tried again.
        if ((!this.timeUp) && (this.cooldowns[j] == 0) && (this.pieceCols[j] < this.cursorX) && (this.pieceRows[j] == this.cursorY))
        {
          if (hasConnection(this.pieceCols[j], this.pieceRows[j], (byte)1))
            this.moveDirs[j] = 1;
          else this.cooldowns[j] = 4;
        }
        else if ((!this.timeUp) && (this.cooldowns[j] == 0) && (this.pieceCols[j] > this.cursorX) && (this.pieceRows[j] == this.cursorY))
        {
          if (hasConnection(this.pieceCols[j], this.pieceRows[j], (byte)2))
            this.moveDirs[j] = 2;
          else this.cooldowns[j] = 4;
        }
        else if ((!this.timeUp) && (this.cooldowns[j] == 0) && (this.pieceCols[j] == this.cursorX) && (this.pieceRows[j] < this.cursorY))
        {
          if (hasConnection(this.pieceCols[j], this.pieceRows[j], (byte)4))
            this.moveDirs[j] = 4;
          else this.cooldowns[j] = 4;
        }
        else if ((!this.timeUp) && (this.cooldowns[j] == 0) && (this.pieceCols[j] == this.cursorX) && (this.pieceRows[j] > this.cursorY))
        {
          if (hasConnection(this.pieceCols[j], this.pieceRows[j], (byte)8))
            this.moveDirs[j] = 8;
          else this.cooldowns[j] = 4;
        }
        else {
          // Pick a random open direction
          byte[] dirs = new byte[4];
          int dirCount = 0;
          // b runs through 1, 2, 4 and 8, collecting each direction that hasConnection allows.
          for (byte b = 1; b < 16; b = (byte)(b << 1)) {
            if (!hasConnection(this.pieceCols[j], this.pieceRows[j], b))
              continue;
            dirs[dirCount] = b;
            dirCount++;
          }

          this.moveDirs[j] = dirs[RandomUtil.nextInt(dirCount)];

          if (this.cooldowns[j] > 0) { this.cooldowns[j] = (byte)(this.cooldowns[j] - 1);
          }
        }
      }

      if (this.moveDirs[j] == 1)
      {
        // A full tileSize of travel moves the piece one column. It keeps going only if the path
        // still connects and the new cell's mask is exactly 3 (left and right only), so corners,
        // junctions and ends stop it.
        if (this.pieceOffsetX[j] + i >= this.tileSize)
        {
          this.pieceOffsetX[j] = 0;
          this.pieceCols[j] += 1;

          if (this.pieceCols[j] == 10)
            this.moveDirs[j] = 0;
          else if (!hasConnection(this.pieceCols[j], this.pieceRows[j], this.moveDirs[j]))
            this.moveDirs[j] = 0;
          else if (connectionMask(this.pieceCols[j], this.pieceRows[j]) != 3)
            this.moveDirs[j] = 0;
        }
        else {
          this.pieceOffsetX[j] += i;
        }

      }
      else if (this.moveDirs[j] == 2)
      {
        // Moving left also stops on column 0, besides any cell that is not a plain horizontal run.
        if (this.pieceOffsetX[j] - i <= -this.tileSize)
        {
          this.pieceOffsetX[j] = 0;
          this.pieceCols[j] -= 1;

          if (this.pieceCols[j] == 0)
            this.moveDirs[j] = 0;
          else if (!hasConnection(this.pieceCols[j], this.pieceRows[j], this.moveDirs[j]))
            this.moveDirs[j] = 0;
          else if (connectionMask(this.pieceCols[j], this.pieceRows[j]) != 3)
            this.moveDirs[j] = 0;
        }
        else {
          this.pieceOffsetX[j] -= i;
        }

      }
      else if (this.moveDirs[j] == 4)
      {
        // Vertical runs work the same way, with mask 12 (up and down only).
        if (this.pieceOffsetY[j] + i >= this.tileSize)
        {
          this.pieceOffsetY[j] = 0;
          this.pieceRows[j] += 1;

          if (this.pieceRows[j] == 10)
            this.moveDirs[j] = 0;
          else if (!hasConnection(this.pieceCols[j], this.pieceRows[j], this.moveDirs[j]))
            this.moveDirs[j] = 0;
          else if (connectionMask(this.pieceCols[j], this.pieceRows[j]) != 12)
            this.moveDirs[j] = 0;
        }
        else {
          this.pieceOffsetY[j] += i;
        }

      }
      else if (this.moveDirs[j] == 8)
      {
        if (this.pieceOffsetY[j] - i <= -this.tileSize)
        {
          this.pieceOffsetY[j] = 0;
          this.pieceRows[j] -= 1;

          if (this.pieceRows[j] == 0)
            this.moveDirs[j] = 0;
          else if (!hasConnection(this.pieceCols[j], this.pieceRows[j], this.moveDirs[j]))
            this.moveDirs[j] = 0;
          else if (connectionMask(this.pieceCols[j], this.pieceRows[j]) != 12)
            this.moveDirs[j] = 0; 
        }
        else {
          this.pieceOffsetY[j] -= i;
        }
      }
      // Collision is tested after each piece moves, against the cursor's current step.
      if (!this.timeUp)
        checkCollision(j);
    }
  }

  /**
   * Clamps at zero so drawTimer never shows a negative time.
   */
  void tickTimer(long elapsed)
  {
    this.timeLeftMs -= elapsed;

    if (this.timeLeftMs <= 0L) {
      this.timeLeftMs = 0L;
      this.timeUp = true;
    }
  }

  void tickIntro(long elapsed)
  {
    this.introMs -= elapsed;

    if (this.introMs <= 0L)
      this.introActive = false;
  }

  /**
   * Formats timeLeftMs as m:ss with the seconds zero-padded: 65000 ms gives 1:05 and 90000 gives
   * 1:30. Anchor 17 is TOP|HCENTER, which centres the text on half the screen width.
   */
  void drawTimer(Graphics graphics, int x, int y)
  {
    int minutes = (int)(this.timeLeftMs / 60000L);
    int seconds = (int)(this.timeLeftMs % 60000L / 1000L);

    String str = minutes + ":" + (seconds >= 10 ? "" : "0") + seconds;

    this.owner.drawText(graphics, str, this.owner.screenWidth / 2 + x, 10 + y, this.owner.font, 17);
  }

  /**
   * Counts a hit only between neighbouring cells in the same row or column, when the piece or the
   * cursor is partway across toward the other. For example, a piece one column to the right with a
   * negative offset ends the round. A hit sets timeUp while remaining is still above zero.
   */
  void checkCollision(int index)
  {
    if ((this.pieceRows[index] == this.cursorY) && (this.pieceCols[index] <= this.cursorX + 1) && (this.pieceCols[index] >= this.cursorX - 1))
    {
      if ((this.pieceCols[index] == this.cursorX + 1) && ((this.pieceOffsetX[index] < 0) || (this.pixelOffsetX > 0)))
        this.timeUp = true;
      else if ((this.pieceCols[index] == this.cursorX - 1) && ((this.pieceOffsetX[index] > 0) || (this.pixelOffsetX < 0))) {
        this.timeUp = true;
      }
    }
    else if ((this.pieceCols[index] == this.cursorX) && (this.pieceRows[index] <= this.cursorY + 1) && (this.pieceRows[index] >= this.cursorY - 1))
    {
      if ((this.pieceRows[index] == this.cursorY + 1) && ((this.pieceOffsetY[index] < 0) || (this.pixelOffsetY > 0)))
        this.timeUp = true;
      else if ((this.pieceRows[index] == this.cursorY - 1) && ((this.pieceOffsetY[index] > 0) || (this.pixelOffsetY < 0)))
        this.timeUp = true;
    }
  }

  /**
   * Repaints only the cursor's cell tile over its marker in the static buffer, clipped to that
   * cell so neighbours stay untouched. It then clears wall and counts down remaining; clearing the
   * last marker sets timeUp.
   */
  void eraseCell()
  {
    this.bufferGraphics.setClip(this.originX + this.cursorX * this.cellSize, this.originY + this.cursorY * this.cellSize, this.tileSize, this.tileSize);

    this.tileSprite.setFrame(pieceType(this.cells[this.cursorX][this.cursorY]));

    this.tileSprite.paint(this.owner, this.bufferGraphics, this.originX + this.cursorX * this.cellSize + this.halfTile, this.originY + this.cursorY * this.cellSize + this.halfTile);

    this.owner.paintBuffer(this.bufferGraphics);
    this.wall[this.cursorX][this.cursorY] = false;
    this.remaining -= 1;

    if (this.remaining <= 0)
      this.timeUp = true;
  }

  /**
   * Turns elapsed milliseconds into whole pixels and keeps the remainder. With divisor 30, 50 ms
   * gives 1 pixel and leaves 20; the next 50 ms gives 70 / 30 = 2 and leaves 10.
   */
  int accumulateCursor(long elapsed, int divisor)
  {
    int i = 0;
    this.cursorFraction += elapsed;
    i = (int)(this.cursorFraction / divisor);
    this.cursorFraction %= divisor;
    return i;
  }

  /**
   * Same carry scheme for the pieces, with their own remainder.
   */
  int accumulatePieces(long elapsed, int divisor)
  {
    int i = 0;
    this.pieceFraction += elapsed;
    i = (int)(this.pieceFraction / divisor);
    this.pieceFraction %= divisor;
    return i;
  }

  /**
   * Marks the border and level spaced rows and columns as corridors (15), opening each spaced line
   * from both ends, then replaces every 15 with the mask of its connected neighbours. With level 3
   * the spacing is 10 / 4 = 2, so rows and columns 2, 4 and 6 get corridors.
   */
  void buildMaze()
  {
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++)
      {
        this.cells[j][i] = 0;
      }
    }
    for (int i = 0; i < 10; i++)
    {
      this.cells[i][0] = 15;
      this.cells[i][9] = 15;
      this.wall[i][0] = true;
      this.wall[i][9] = true;
    }

    for (int i = 0; i < 10; i++)
    {
      this.cells[0][i] = 15;
      this.cells[9][i] = 15;
      this.wall[0][i] = true;
      this.wall[9][i] = true;
    }

    // Evenly spaced rows and columns, each open from both edges to a random depth
    int spacing = 10 / (this.level + 1);

    int row = spacing;
    for (int k = 1; k < this.level + 1; k++) {
      // Each side's run length is 4 plus RandomUtil.nextInt(2). With a draw of 0 on both sides,
      // columns 0 to 3 and 6 to 9 open and 4 and 5 stay solid; with 1 on both, the whole line
      // opens.
      int length = RandomUtil.nextInt(2) + 4;

      for (int m = 0; m < length; m++)
      {
        this.cells[m][row] = 15;
        this.wall[m][row] = true;
      }

      int end = 9 - (RandomUtil.nextInt(2) + 4);

      for (int m = 9; m > end; m--)
      {
        this.cells[m][row] = 15;
        this.wall[m][row] = true;
      }

      row += spacing;
    }

    int col = spacing;
    for (int k = 1; k < this.level + 1; k++) {
      int length = RandomUtil.nextInt(2) + 4;

      for (int m = 0; m < length; m++)
      {
        this.cells[col][m] = 15;
        this.wall[col][m] = true;
      }

      int end = 9 - (RandomUtil.nextInt(2) + 4);

      for (int m = 9; m > end; m--)
      {
        this.cells[col][m] = 15;
        this.wall[col][m] = true;
      }

      col += spacing;
    }

    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 10; j++) {
        // Every neighbour is still nonzero at this point, so the masks come out the same whatever
        // order the cells are rewritten in.
        if (this.cells[j][i] != 0)
          this.cells[j][i] = connectionMask(j, i);
      }
    }
  }

  /**
   * Reads only the neighbour in direction dir and asks whether it opens back toward this cell; for
   * example, dir 1 from (4,9) tests bit 2 of cells[5][9]. The edge checks keep indices inside 0 to
   * 9.
   */
  boolean hasConnection(int col, int row, byte dir)
  {
    if ((dir == 1) && (col < 9) && ((this.cells[(col + 1)][row] & 0x2) > 0))
      return true;
    if ((dir == 2) && (col > 0) && ((this.cells[(col - 1)][row] & 0x1) > 0))
      return true;
    if ((dir == 4) && (row < 9) && ((this.cells[col][(row + 1)] & 0x8) > 0))
      return true;
    if ((dir == 8) && (row > 0) && ((this.cells[col][(row - 1)] & 0x4) > 0))
      return true;
    return false;
  }

  /**
   * Adds up the same four neighbour tests into one mask, so a cell open to the left and right gets
   * 3 and one open above and below gets 12.
   */
  byte connectionMask(int col, int row)
  {
    byte b = 0;

    if ((col < 9) && ((this.cells[(col + 1)][row] & 0x2) > 0))
      b = 1;
    else b = 0;

    if ((col > 0) && ((this.cells[(col - 1)][row] & 0x1) > 0))
      b += 2;
    if ((row < 9) && ((this.cells[col][(row + 1)] & 0x8) > 0))
      b += 4;
    if ((row > 0) && ((this.cells[col][(row - 1)] & 0x4) > 0))
      b += 8;
    return b;
  }

  /**
   * Every mask from 1 to 15 has its own frame, and only 0 falls through to PIECE_EMPTY; for
   * example, mask 3 gives frame 4 and mask 12 gives frame 7.
   */
  int pieceType(byte mask)
  {
    if (mask == 15)
      return this.PIECE_CROSS;
    if (mask == 7)
      return this.PIECE_TEE_A;
    if (mask == 11)
      return this.PIECE_TEE_B;
    if (mask == 14)
      return this.PIECE_TEE_C;
    if (mask == 13)
      return this.PIECE_TEE_D;
    if (mask == 1)
      return this.PIECE_END_UP;
    if (mask == 2)
      return this.PIECE_END_RIGHT;
    if (mask == 8)
      return this.PIECE_END_LEFT;
    if (mask == 4)
      return this.PIECE_END_DOWN;
    if (mask == 12)
      return this.PIECE_CORNER_A;
    if (mask == 3)
      return this.PIECE_CORNER_B;
    if (mask == 5)
      return this.PIECE_CORNER_C;
    if (mask == 9)
      return this.PIECE_CORNER_D;
    if (mask == 6)
      return this.PIECE_STRAIGHT_A;
    if (mask == 10) {
      return this.PIECE_STRAIGHT_B;
    }
    return this.PIECE_EMPTY;
  }

  // Places each piece on an occupied cell of the top four rows after skipping a random number of cells
  void scramble()
  {
    int i = 0;
    nextPiece:
    while (i < this.pieceCount) {
      // skipped counts every scanned cell, corridor or not, across the 40 cells of rows 0 to 3,
      // wrapping round as often as needed. With skip 45, the first pass counts 40, the next five
      // cells bring it to 45, and the piece lands on (5,0). Row 0 is all border, so a cell is
      // always found, and pieces may share a cell.
      int skip = RandomUtil.nextInt(100);
      int skipped = 0;
      while (true) {
        for (int m = 0; m < 4; m++)
        {
          for (int n = 0; n < 10; n++)
          {
            if ((this.cells[n][m] != 0) && (skipped >= skip))
            {
              this.pieceCols[i] = n;
              this.pieceRows[i] = m;
              i++;
              continue nextPiece;
            }
            if (skipped < skip) {
              skipped++;
            }
          }
        }
      }
    }
  }
}
