import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TicTacToeBoard
{
  // Top-left corner of the grid on screen
  int originX = 0, originY = 0;

  /**
   * TicTacToe state table.
   */
  byte[][] board = new byte[3][3];
  
  /**
   * Game result kind: 1 human won, 4 AI won, otherwise a draw.
   */
  byte resultKind = 0;

  int reserved = 0;
  
  int reservedExtra = 0;

  /**
   * Column that cursor is located in.  0 indicates left column.
   */
  int cursorColumn = 0;
  
  /**
   * Row that cursor is located in.  0 indicates top row.
   */
  int cursorRow = 0;
  
  /**
   * Indicates that board has images loaded and otherwise
   * is ready for gameplay.
   */
  public boolean loaded = false;
  
  /**
   * If true, checks for empty squares that could stop the human
   * from winning.
   */
  public boolean playsSmart = false;
  
  /**
   * Containing game at which digital board represents.
   */
  MainCanvas game;
  
  /**
   * Set once the game has ended.
   */
  boolean gameOver = false;
  
  /**
   * Prevent additional input by human while ai move is calculated.
   */
  boolean aiReady = true;
  
  /**
   * Message when AI achieves tic tac toe 3-in-a-row.
   */
  String messageAiWin;
  
  /**
   * Message when human achieves tic tac toe 3-in-a-row.
   */
  String messageHumanWin;
  
  /**
   * Message when grid is full and no one has achieved three in a row.
   */
  String messageDraw;
  
  /**
   * A buffer containing the complete board as an image.
   * Used in paint().
   */
  private Image boardBuffer;
  
  /**
   * Light tile.
   */
  private Image lightTileImage;
  
  /**
   * Dark tile.
   */
  private Image darkTileImage;
  
  /**
   * X mark.
   */
  private Image xMarkImage;
  
  /**
   * O mark.
   */
  private Image oMarkImage;
  
  /**
   * Width of one cell in pixels.
   */
  int cellWidth;
  
  /**
   * Height of one cell in pixels.
   */
  int cellHeight;
  
  /**
   * Width of single X or O mark in pixels.
   */
  int markWidth;
  
  /**
   * Height of single X or O mark in pixels.
   */
  int markHeight;
  
  /**
   * Palette colours for the light and dark tiles and the X and O marks.
   */
  static final int[][] tileColors =
  { 
    { 0x17a100, 0x41b71e, 0x099200, 0x028a00 },
    { 0x0073bd, 0x279fd4, 0x004aac, 0x004ea2 },
    { 0xe09d37, 0xe5a645, 0xf9d6a0, 0x000000 },
    { 0xe0373a, 0xe9a0a1, 0xe54547, 0x000000 },
  };
  
  /**
   * Creates an unititialized TicTacToeBoard.
   */
  public TicTacToeBoard()
  {
  }
   
  /**
   * Creates an initializated TicTacToeBoard.
   * 
   * @param game  Game at which board is displayed on (required
   *              for drawing) 
   */
  public TicTacToeBoard(MainCanvas game)
  {
    this.game = game;
    initialize(0, 1);
  }
  
  /**
   * Initializes all images and resources.
   */
  public void initialize(int time, int kind)
  {
    try
    {
      messageHumanWin = game.resources.getString(376);
      messageAiWin = game.resources.getString(377);
      messageDraw = game.resources.getString(378);
      
      // Create tiles and x and o images

      lightTileImage = ImageLoader.loadImage(118, tileColors[0], 0, tileColors[0].length, false);
      darkTileImage = ImageLoader.loadImage(118, tileColors[1], 0, tileColors[1].length, false);
      // Both marks come from resource 119 and differ only in palette: row 2 for X and row 3 for O.
      xMarkImage = ImageLoader.loadImage(119, tileColors[2], 0, tileColors[2].length, false);
      oMarkImage = ImageLoader.loadImage(119, tileColors[3], 0, tileColors[3].length, false);

      // Calculate image size based on first tile
      cellWidth = lightTileImage.getWidth();
      cellHeight = lightTileImage.getHeight();
      // originX and originY centre the 3 by 3 grid on the screen.
      originX = (game.screenWidth - cellWidth * 3) / 2;
      originY = (game.screenHeight - cellHeight * 3) / 2;
      
      // Create a buffer for the board
      boardBuffer = Image.createImage(game.backdrop.getFrameWidth(), game.backdrop.getFrameHeight());
      Graphics g = boardBuffer.getGraphics();
      game.pixelBuffer = null;
      g.setClip(0, 0, boardBuffer.getWidth(), boardBuffer.getHeight());
      game.backdrop.paint(game, g, 0, 0);

      g.setClip(0,  0, boardBuffer.getWidth(), boardBuffer.getHeight());

      // For each row...
      for (int y = 0; y < 3; y++)
      {
        // For each column...
        for (int x = 0; x < 3; x++)
        {
          // Tiles alternate in a checkerboard pattern, with the light tile where x + y is even.
          if ((x + y) % 2 == 0) {
            g.drawImage(lightTileImage, originX + (x * cellWidth), originY + (y * cellHeight), Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawImage(darkTileImage, originX + (x * cellWidth), originY + (y * cellHeight), Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      
      // Store width and height of X and O images
      markWidth = xMarkImage.getWidth();
      markHeight = xMarkImage.getHeight();
      
      loaded = true;
      
      // Randomly decide whether the computer plays smart (also blocks the
      // human's lines) or not.
      
      int rnd = RandomUtil.nextInt(100);
      
      // RandomUtil.nextInt(100) below 80 turns blocking on in about 80 percent of games.
      if (rnd < 80)
    	  playsSmart = true;

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Paints the board at the point offset by (x, y).
   */
  public void paint(Graphics graphics, int x, int y)
  {
    graphics.drawImage(boardBuffer, x, y, Graphics.TOP | Graphics.LEFT);

    paintMarks(graphics, x, y);
    paintCursor(graphics, x, y);

    game.paintBuffer(graphics);
    
    if (gameOver) {
      switch (resultKind) {
        case 0x01:
          game.drawMessage(graphics, messageHumanWin, x, y);
          break;
        case 0x04:
          game.drawMessage(graphics, messageAiWin, x, y);
          break;
        default:
          game.drawMessage(graphics, messageDraw, x, y);
          break;
      }
    }
  }
  
  /**
   * Paints X and O images in their corresponding position,
   * if they exist.
   */
  void paintMarks(Graphics graphics, int x, int y)
  {
    int mx = (originX + x) + ((cellWidth - markWidth) >> 1);
    int my = (originY + y) + ((cellHeight - markHeight) >> 1);

    // For each row...
    for (int i = 0; i < 3; i++)
    {
      // For each column...
      for (int j = 0; j < 3; j++)
      {
        // The human's mark is 1 (X) and the AI's mark is 4 (O). Because these values differ, a
        // line's sum identifies its contents: for example, 2 means two Xs and a blank, and 8 means
        // two Os and a blank.
        if (board[j][i] == 0x01)
        {
          graphics.drawImage(xMarkImage, mx + (j * cellWidth), my + (i * cellHeight), Graphics.TOP | Graphics.LEFT);
        }
        else if (board[j][i] == 0x04)
        {
          graphics.drawImage(oMarkImage, mx + (j * cellWidth), my + (i * cellHeight), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  void paintCursor(Graphics graphics, int x, int y)
  {
    // Green over a free cell, red over a taken one
    graphics.setColor(isCursorEmpty() ? 0x00ff00 : 0xff0000);
    graphics.drawRoundRect (originX + x + ( cursorColumn ) * cellWidth, originY + y + cursorRow * cellHeight, cellWidth, cellHeight, 5, 5);
    graphics.drawRoundRect (originX + x + ( cursorColumn ) * cellWidth + 0x01, originY + y + cursorRow * cellHeight + 0x01, cellWidth - 2, cellHeight - 2, 3, 3);
  }
  
  /**
   * Returns true if the key was handled.
   */
  public boolean handleKey (long keys)
  {
    if (gameOver) {
      return false;
    }

    // Bit 0x40000 moves up, 0x80000 moves down, 0x10000 moves left and 0x20000 moves right. Each
    // move is clamped to the range 0 to 2.
    if ((keys & 0x40000L) != 0L && cursorRow > 0)
    {
      cursorRow--;
      return true;
    }
    else if ((keys & 0x80000L) != 0L && cursorRow < 2)
    {
      cursorRow++;
      return true;
    }
    else if ((keys & 0x10000L) != 0L && cursorColumn > 0)
    {
      cursorColumn--;
      return true;
    }
    else if ((keys & 0x20000L) != 0L && cursorColumn < 2)
    {
      cursorColumn++;
      return true;
    }
    else if ((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L)
    {
      playAiTurn();
      
      return true;
    }
    
    return false;
  }
  
  void playAiTurn() {
	  if (!aiReady || !isCursorEmpty() || gameOver) {
		  return;
	  }
      // Player's turn
      board[cursorColumn][cursorRow] = 0x01;

      // The human's win is checked before the board-full test, so a winning last mark scores as a
      // win and not a draw.
      if (hasLine((byte)1)) {
        // Player won
        setResult((byte)1); 
        return;
      }

      if (isBoardFull()) {
        setResult((byte)0);
        return;
      }

      // Computer's turn
      aiReady = false;

      int computerMark;
      // A result packs the first index in the high byte and the second in the low byte. For
      // example, 0x0102 means board[1][2].
      if ((computerMark = findWinningCell((byte)4)) != -1) {
        board[(computerMark & 0xff00) >> 0x08][computerMark & 0xff] = 0x04;
        setResult((byte)4);
      }
      else
      {
        // Without playsSmart, the AI never blocks and only takes its own wins.
        if (playsSmart && (computerMark = findWinningCell((byte)1)) != -1) {
          // Need to block
          board[(computerMark & 0xff00) >> 0x08][computerMark & 0xff] = 0x04;
        } else {
          // The scan starts at a random row and column. If nothing is free there, it restarts from
          // (0,0). It always ends, because the board-full check above guarantees at least one
          // empty cell.
          int startRow = RandomUtil.nextInt(3);
          int startColumn = RandomUtil.nextInt(3);

          // Search from a random cell first, then from the first cell until a free one is found
          while (true) {
            for (int row = startRow; row < 3; row++) {
              for (int col = startColumn; col < 3; col++) {
                if (board[row][col] == 0) {
                  board[row][col] = 0x04;
                  aiReady = true;
                  return;
                }
              }
            }

            startRow = 0;
            startColumn = 0;
          }
        }
      }

      aiReady = true;
      return;
  }

  /**
   * Returns the cell that completes a line for the player, or -1 if none exists.
   * High byte of the result holds the first board index and low byte the second.
   */
  int findWinningCell(byte player) {
    // Check if player has 2 of their 3 in a row

    // Check rows
    for (int row = 0; row < 3; row++) {
      // A sum of player * 2 can only come from two of the player's marks and one blank, because
      // the other mark is worth a different amount.
      if (board[row][0] + board[row][1] + board[row][2] == player * 2) {
        for (int col = 0; col < 3; col++) {
          if (board[row][col] == 0) {
            return (row << 8) & 0xff00 | col & 0xff;
          }
        }
      }
    }

    // Check columns
    for (int col = 0; col < 3; col++) {
      if (board[0][col] + board[1][col] + board[2][col] == player * 2) {
        for (int row = 0; row < 3; row++) {
          if (board[row][col] == 0) {
            return (row << 8) & 0xff00 | col & 0xff;
          }
        }
      }
    }

    // Check diagonal
    if (board[0][0] + board[1][1] + board[2][2] == player * 2) {
      for (int i = 0; i < 3; i++) {
        if (board[i][i] == 0) {
          return (i << 8) & 0xff00 | i & 0xff;
        }
      }
    }

    // This checks the anti-diagonal (2,0), (1,1), (0,2).
    if (board[2][0] + board[1][1] + board[0][2] == player * 2) {
      for (int i = 0; i < 3; i++) {
        if (board[2 - i][i] == 0) {
          return ((2 - i) << 8) & 0xff00 | i & 0xff;
        }
      }
    }

    return -1;
  }
  
  /**
   * Returns true if cell pointed to by cursor is empty.
   */
  boolean isCursorEmpty() {
    return isCellEmpty(cursorColumn, cursorRow);
  }
  
  /**
   * Indicates whether a cell is empty.
   * 
   * @param column Column number (0...2). 
   * @param row    Row number (0...2).
   * @return       True if specified column and row contains no X
   *               or O mark.
   */
  boolean isCellEmpty(int column, int row) {
	if (board[column][row] == 0) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if the player has three in a row.
   * 
   * @return True if the player won, false otherwise.
   */
  boolean hasLine(byte player) {
    for (int row = 0; row < 3; row++) {
      // A sum of player * 3 means all three cells hold that player's mark.
      if (board[row][0] + board[row][1] + board[row][2] == player * 3) {
        return true;
      }
    }

    // Check columns
    for (int col = 0; col < 3; col++) {
      if (board[0][col] + board[1][col] + board[2][col] == player * 3) {
        return true;
      }
    }

    // Check diagonal
    if (board[0][0] + board[1][1] + board[2][2] == player * 3) {
      return true;
    }

    if (board[2][0] + board[1][1] + board[0][2] == player * 3) {
      return true;
    }

    return false; 
  }

  void setResult(byte result)
  {
    resultKind = result;
    gameOver = true;
  }
  
  /**
   * Returns true if board does not contain any cells that are 
   * blank.  Looks at marks for O and X to determine this.
   * 
   * @return True if all cells are occupied by an X or O mark.
   */
  boolean isBoardFull()
  {
    // For each row, i...
    for (int i = 0; i < 3; i++)
    {
      // For each column, j...
      for (int j = 0; j < 3; j++)
      {
        if (board[i][j] == 0)
        {
          return false;
        }
      }
    }
    
    return true;
  }
}
