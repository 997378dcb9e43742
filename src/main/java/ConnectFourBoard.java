import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ConnectFourBoard
{
  MainCanvas game;
  
  private final byte redPiece = 1; // red=1, yellow=2
  private final byte yellowPiece = 2;
  
  
  /** 
   * State of connect four game board.
   */
  ConnectFourState state;
  
  /**
   * A buffer containing the complete board as an image.
   * Used in paint().
   */
  Image boardBuffer;
  
  /**
   * Graphics context for drawing into buffer image.
   */
  Graphics bufferGraphics;
  
  /**
   * Image for a red disc.
   */
  private Image redDiscImage;
  
  /**
   * Image for a yellow disc.
   */
  private Image yellowDiscImage;
  
  /**
   * Image for empty hole in which a piece is placed.
   */
  private Image holeImage;
  
  /**
   * Column that cursor is located in.  0 indicates left column.
   */
  private int cursorColumn = 0;
  
  /**
   * Column that next AI turn will place a piece in.
   */
  private int aiColumn = 0;
  
  private int cellSize;
  private int boardX, boardY;
  private int boardWidth, boardHeight;
  
  
  /**
   * Search depth used when choosing the AI column.
   */
  private int searchDepth = 1;
  
  /**
   * The game result (1 human won, 2 AI won, otherwise a draw).
   */
  byte resultKind = 0; 
  
  /**
   * Message when AI achieves line.
   */
  String loseText;
  
  /**
   * Message when human achieves line.
   */
  String winText;
  
  /**
   * Message when grid is full and no one has achieved line.
   */
  String drawText;
  
  /**
   * X (of disc currently falling)
   */
  private int dropX;
  
  /**
   * Y (of disc currently falling)
   */
  private int dropRow;
  
  /** 
   * Y offset (relative to normal row coordinate) at which disc has fallen
   */
  private int dropOffset;

  /**
   * Drop base - y coordinate (based on first row in board)
   */
  private int dropBaseY;
  
  /**
   * Drop speed
   */
  private int dropSpeed = 20;
  
  /**
   * Anchor used when drawing the board buffer.
   */
  private int anchor = 20;
  
  /**
   * Display the turn hint if true
   */
  public boolean showTurnHint = false;
  
  /**
   * Cursor image.
   */
  ImageLoader cursorSprite;
  
  /**
   * Set to true once grid and pieces have been loaded from
   * resource bundle
   */
  public boolean initialized = false;
  
  /**
   * Palette colours for the red and yellow discs.
   */
  static final int[][] discColors =
  { 
    { 0xff9a4b, 0xffb57b, 0xffd7b7, 0xffe4cf },
    { 0x81ff2d, 0x9cff5a, 0xc6ffa0, 0xe2ffcf },
  };
  
  /**
   * Set once the game has ended.
   */
  boolean gameOver = false;
  
  /**
   * True if disc is currently being animated in fall.
   */
  private boolean dropping = false;
  
  /**
   * Color of drop.  True if dropping a red disc.
   */
  private boolean droppingRed = false;
  
  /**
   * Place an AI piece on next update.
   */
  private boolean aiPending = false;
  
  /**
   * Accumulated time used as part of time factor
   * calculation.
   */
  private long timeAccumulator;
  
  /**
   * Construct an unitialized connect four board.
   */
  
  public ConnectFourBoard ()
  {
  }
  
  public ConnectFourBoard (MainCanvas game)
  {
    this.game = game;
    // The arguments are not read by initialize(). If any resource fails to load, the exception is
    // swallowed and initialized stays false.
    initialize(0, 1);
  }
  
  /**
   * Initialize grid and discs.
   */
  void initialize (int time, int kind)
  {
    try
    {
      winText = game.resources.getString(376);
      loseText = game.resources.getString(377);
      drawText = game.resources.getString(378);
      
      // Both disc images come from resource 120 and differ only in the palette row from
      // discColors. The red disc uses row 0 and the yellow disc uses row 1.
      redDiscImage = ImageLoader.loadImage (120, discColors[0], 0, discColors[0].length, false);
      yellowDiscImage = ImageLoader.loadImage (120, discColors[1], 0, discColors[1].length, false);
      holeImage = game.loadImage(121);
      
      cursorSprite = ImageLoader.createSprite(game, 116);
      
      // All board geometry is derived from the hole image's width, so holes are assumed to be
      // square.
      cellSize = holeImage.getWidth();
      
      // The board is centred horizontally on the backdrop and shifted left by half a cell. For a
      // 176 pixel backdrop and 20 pixel cells, (176 - 120) / 2 - 10 = 18.
      boardX = ((game.backdrop.getFrameWidth () - 6 * cellSize) / 2 ) - (cellSize >> 1);
      boardY = (game.backdrop.getFrameHeight () - 6 * (cellSize - 1)) -4 - (cellSize >> 1) - 5;
      
      boardWidth = 7 * cellSize;
      boardHeight = 6 * cellSize;

      // dropBaseY is the centre of the top row of holes plus one pixel. Falling and settled discs
      // are drawn centred on it plus a multiple of cellSize.
      dropBaseY  = (boardY + (cellSize >> 1)) + 1;
      
      boardBuffer = Image.createImage (game.backdrop.getFrameWidth(), game.backdrop.getFrameHeight());
      bufferGraphics = boardBuffer.getGraphics ();
      
      // The holes are painted once into this buffer. paint() only blits the buffer, and settled
      // discs are drawn into it by drawDisc(), so the buffer must exist before any drop.
      bufferGraphics.setClip (0, 0, boardBuffer.getWidth (), boardBuffer.getHeight ());
      
      // Paint the backdrop
      
      game.backdrop.paint (game, bufferGraphics, 0, 0);
      bufferGraphics.setColor (0x8000);
      bufferGraphics.fillRect(boardX, boardY, boardWidth, boardHeight);
      
      // Draw the holes
      for (int y = 0; y < 6; y++)
    	  for(int x = 0; x < 7; x++)
            bufferGraphics.drawImage (holeImage, boardX + x*cellSize, boardY + y*cellSize, Graphics.TOP | Graphics.LEFT);
      
      //set up the game state
      state = new ConnectFourState();
      // initialized is set only after every image and the state have been created.
      initialized = true;
    }
    catch (Exception e)
    {
    }
  }
  
  public void chooseAiColumn ()
  {
	// With a searchDepth of 1 the AI looks one reply past each candidate move. The column is only
	// chosen here; the disc is dropped by advance() on a later update.
	aiColumn = bestColumn(state, searchDepth);
	aiPending = true;
	showTurnHint = false;
  }
  
  
  public void paint (Graphics graphics, int X, int Y)
  {
    // Draw the grid and squares
    int margin = 4;
    // The two cursor sprite frames are drawn in the bottom corners, inset by margin plus one pixel
    // from each edge.
    int halfWidth = cursorSprite.getFrameWidth() >> 1;
    int halfHeight = cursorSprite.getFrameHeight() >> 1;
    
    int screenHeight = game.screenHeight;
    
    graphics.setClip (0, 0, game.screenWidth, game.screenHeight);
    graphics.drawImage (boardBuffer, X, Y, anchor);
    
    cursorSprite.setFrame(0);
    cursorSprite.paint (game, graphics, margin + halfWidth + 1, screenHeight - margin - halfHeight - 1 + Y);
    
    cursorSprite.setFrame(1);
    cursorSprite.paint (game, graphics, game.screenWidth - margin - halfWidth -1, screenHeight - margin - halfHeight - 1 + Y);
    
    // Draw drop if dropping
    if (dropping) {
      paintDrop (graphics, Y);
    }
    // The turn hint is suppressed while a disc is falling, so it appears only after the drop
    // lands.
    if (showTurnHint && !dropping) {
      game.drawTurnHint (graphics, false);
    }
    game.paintBuffer (graphics);
    
    // Draw cursor once not animating any disc
    if (!gameOver && !dropping && !state.isRedTurn()){
      paintCursor (graphics, X, Y);
    }
    
    if (gameOver) {
      // resultKind 1 means a human win and 2 means an AI win. Any other value, including the
      // initial 0, shows the draw text.
      switch (resultKind) {
        case 1:
          game.drawMessage (graphics, winText, X, Y);
          break;
        case 2:
          game.drawMessage (graphics, loseText, X, Y);
          break;
        default:
          game.drawMessage (graphics, drawText, X, Y);
          break;
      }
    }
  }
  
  public void advance(long delta)
  {
    // Start AI piece drop
    if (aiPending && !dropping) {
      playAiColumn();
    }
    if (dropping) {
      // Animate current drop
      animateDrop(delta, 0, 0, false);
    }
  }
  
  void paintCursor (Graphics graphics, int X, int Y)
  {
    // columnHeight is the landing row counted from the bottom. The cursor frame sits at screen row
    // 6 - (height + 1), the cell where the next disc would land. When the column is full,
    // columnHeight returns 5, so the frame is drawn over the top cell.
    int row = state.columnHeight(cursorColumn) + 1;
    
    // Green (0x00ff00) means the column accepts a disc and red (0xff0000) means it is full.
    graphics.setColor (state.canDrop(cursorColumn) ? 65280 : 16711680);
    
    graphics.drawRoundRect (boardX + X + (cursorColumn) * cellSize, boardY + Y + (6 - row) * cellSize - 1, cellSize, cellSize, 5, 5);
  }
  
  public boolean handleKey (long keys)
  {
	// Allow no input while a drop is in progress, the turn hint shows or the game is over
    if (showTurnHint == false && dropping == false && gameOver == false){
    	
    	boolean moveMade = true;
      // Bit 0x20000 moves the cursor right and bit 0x10000 moves it left. Both moves are clamped
      // to columns 0 to 6.
      if ((keys & 0x20000L) != 0L && (cursorColumn < 6)) {
        cursorColumn++;
      }
      else if ((keys & 0x10000L) != 0L && cursorColumn > 0 ) {
    	--cursorColumn;
      } else if (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L) && state.canDrop(cursorColumn)) {
        // Enter move and set AI move
    	playCursorColumn();
      } else {
      	moveMade = false;
      }
      
      // While input is accepted gameOver is false, so this returns true whenever the guard above
      // passes.
      return moveMade || !gameOver;
    }
    return false;
    
  }
  
  /*
   * Draws a settled disc into the board buffer.
   */
  void drawDisc (int x, int y, boolean isRed)
  {
    if (isRed) {
      bufferGraphics.drawImage (redDiscImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    } else {
      bufferGraphics.drawImage (yellowDiscImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  void animateDrop (long delta, int column, int row, boolean isRed)
  {
    if (!dropping) {
      // Start the drop
      dropping = true;
      droppingRed = isRed;
      // The drop starts dropOffset at -(row * cellSize) so the disc appears at the top row. It
      // falls until dropOffset reaches 0. For example, row 5 with 20 pixel cells starts at -100
      // and lands after 100 steps.
      dropOffset = -(row * cellSize);
      dropX = boardX + (column * cellSize) + (cellSize >> 1);
      // Here row counts from the top of the board, so 5 is the bottom row.
      dropRow = row * cellSize;
      
      // A yellow (human) drop raises the turn hint for the AI's move, unless the game has already
      // ended.
      if (!droppingRed && !gameOver) {
        showTurnHint = true;
      }
    } else {
      // Animate the current drop
      dropOffset += accumulateTime (delta, dropSpeed);
      if (dropOffset >= 0) {
    	// Draw drop disc into board
    	drawDisc (dropX, dropRow + dropBaseY, droppingRed);
    	dropping = false;
      	if (droppingRed) {
      		checkGameEnd((byte)1);
      	}
      }
    }
  }
  
  void paintDrop (Graphics graphics, int Y)
  {
    if (droppingRed) {
      graphics.drawImage (redDiscImage, dropX, dropRow + dropBaseY + dropOffset + Y, Graphics.HCENTER | Graphics.VCENTER);
    } else {
      graphics.drawImage (yellowDiscImage, dropX, dropRow + dropBaseY + dropOffset + Y, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    // row is the board row the falling disc currently overlaps. The hole images at that row and
    // the row below are repainted over the disc, so it looks like it is falling behind the board.
    int row = (dropRow + dropOffset) / cellSize;
    
    // Redraw two holes close to drop
    graphics.drawImage(holeImage, dropX, boardY + Y + (cellSize >> 1) + cellSize * row , Graphics.HCENTER | Graphics.VCENTER );
    // Row 5 is the bottom row, so there is no hole below it to repaint.
    if (row < 5) {
      graphics.drawImage(holeImage, dropX, boardY + Y + (cellSize >> 1) + cellSize * (row + 1), Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  
  int accumulateTime (long delta, int timeFactor)
  {
    int numSteps = 0;
    timeAccumulator += delta;
    // Example: with an accumulator of 45 and a timeFactor of 20, this returns 2 steps and keeps 5
    // for the next call. A timeFactor of 0 would divide by zero.
    numSteps = (int)(timeAccumulator / timeFactor);
    timeAccumulator %= timeFactor;
    
    return numSteps;
  }
  
  void playCursorColumn() {
	// The animation is started before state.drop() because it reads the landing row and the side
	// to move from the state as it was before the move.
	animateDrop(0, cursorColumn, 5 - state.columnHeight(cursorColumn), state.isRedToMove());
	state.drop(cursorColumn);
	
    // Integer.MIN_VALUE from evaluate() means yellow, the human, has four in a row.
    if (evaluate(state) == Integer.MIN_VALUE) {
      resultKind = 0x01;
      gameOver = true;
    }
    // A full board ends the game. resultKind stays as it is, so a draw is shown unless a win was
    // already recorded.
    if (!state.hasMoves()) {
      gameOver = true;
    }
  }
  
  void playAiColumn() {
	  aiPending = false;
	  // aiPending is cleared before this check so a stale AI move is never retried after the game
	  // ends.
	  if (gameOver) {
		  return;
	  }
	animateDrop(0, aiColumn, 5 - state.columnHeight(aiColumn), state.isRedToMove());
	state.drop(aiColumn);
	
    // The AI's own disc is checked again when its drop lands, through animateDrop().
    checkGameEnd((byte)2);
  }
  
  void checkGameEnd(byte player) {
	if (evaluate(state) == Integer.MIN_VALUE) {
      resultKind = 0x01;
	  gameOver = true;
    }

    if (evaluate(state) == Integer.MAX_VALUE) {
      resultKind = 0x02;
      gameOver = true;
    }

    if (!state.hasMoves()) {
      gameOver = true;
    }
  }
  
  
  ////////////////
  // AI MINIMAX ALGORITHM
  
 
  /**
   * Scores the board from red's side: Integer.MAX_VALUE when red has four
   * in a row, Integer.MIN_VALUE when yellow has, otherwise a weighted count
   * of open twos and threes.
   */
  
   static int evaluate (ConnectFourState state) {
    // win = MAX_VALUE
    // loss = MIN_VALUE
    int[][] cells = state.getCells();
    
    int numRedTwos = 0;
    int numYellowTwos = 0;
    int numRedThrees = 0;
    int numYellowThrees = 0;
    
    // x is the column and y is the row from the bottom. Each branch checks the four-cell window
    // starting at (x, y) only where the window stays inside the 7 by 6 board.
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 6; y++) {
        // vertical
        if ((6 - y) >= 4) {
          // A four is returned immediately, so the two and three counts only matter when nobody
          // has won.
          if (countLine(cells, 1, x, y, 0, 1) == 4) {
            return Integer.MAX_VALUE;
          }
          if (countLine(cells, -1, x, y, 0, 1) == 4) {
            return Integer.MIN_VALUE;
          }
          // In each window only one count is taken, in this order: red three, yellow three, red
          // two, yellow two. A window counted as a red three is never also counted for yellow.
          if (countLine(cells, 1, x, y, 0, 1) == 3) {
            numRedThrees++;
          }
          else if (countLine(cells, -1, x, y, 0, 1) == 3) {
            numYellowThrees++;
          } else if (countLine(cells, 1, x, y, 0, 1) == 2) {
            numRedTwos++;
          }
          else if (countLine(cells, -1, x, y, 0, 1) == 2) {
            numYellowTwos++;
          }
        }
        
        // rising diagonal
        if ((6 - y) >= 4 && (7 - x) >= 4) {
          if (countLine(cells, 1, x, y, 1, 1) == 4) {
            return Integer.MAX_VALUE;
          }
          if (countLine(cells, -1, x, y, 1, 1) == 4) {
            return Integer.MIN_VALUE;
          }
          if (countLine(cells, 1, x, y, 1, 1) == 3) {
            numRedThrees++;
          }
          else if (countLine(cells, -1, x, y, 1, 1) == 3) {
            numYellowThrees++;
          } else if (countLine(cells, 1, x, y, 1, 1) == 2) {
            numRedTwos++;
          }
          else if (countLine(cells, -1, x, y, 1, 1) == 2) {
            numYellowTwos++;
          }
        }
        
        // horizontal
        if ((7 - x) >= 4) {
          if (countLine(cells, 1, x, y, 1, 0) == 4) {
            return Integer.MAX_VALUE;
          }
          if (countLine(cells, -1, x, y, 1, 0) == 4) {
            return Integer.MIN_VALUE;
          }
          if (countLine(cells, 1, x, y, 1, 0) == 3) {
            numRedThrees++;
          }
          else if (countLine(cells, -1, x, y, 1, 0) == 3) {
            numYellowThrees++;
          } else if (countLine(cells, 1, x, y, 1, 0) == 2) {
            numRedTwos++;
          }
          else if (countLine(cells, -1, x, y, 1, 0) == 2) {
            numYellowTwos++;
          }
        }

        // falling diagonal
        if ((7 - x) >= 4 && y >= 3) {
          if (countLine(cells, 1, x, y, 1, -1) == 4) {
            return Integer.MAX_VALUE;
          }
          if (countLine(cells, -1, x, y, 1, -1) == 4) {
            return Integer.MIN_VALUE;
          }
          if (countLine(cells, 1, x, y, 1, -1) == 3) {
            numRedThrees++;
          }
          else if (countLine(cells, -1, x, y, 1, -1) == 3) {
            numYellowThrees++;
          } else if (countLine(cells, 1, x, y, 1, -1) == 2) {
            numRedTwos++;
          }
          else if (countLine(cells, -1, x, y, 1, -1) == 2) {
            numYellowTwos++;
          }
        }
      }
    }

    // Yellow threes weigh 500 against 100 for red threes, so this score favours blocking yellow
    // over building red lines.
    return 1 * numRedTwos + 100 * numRedThrees - 1 * numYellowTwos - 500 * numYellowThrees;
  }
  
  /**
   * Assuming the 4 locations are within array bounds, returns the
   * number of the player's discs among them, or 0 if any of them
   * holds the other player's disc.
   */
  private static int countLine(int[][] cells, int player, int x, int y, int xDir, int yDir) {
    int count = 0;

    // Cells are either the player's cell or EMPTY
    if ((cells[x][y] == player || cells[x][y] == ConnectFourState.EMPTY) &&
      (cells[x + 1 * xDir][y + 1 * yDir] == player || cells[x + 1 * xDir][y + 1 * yDir] == ConnectFourState.EMPTY) &&
      (cells[x + 2 * xDir][y + 2 * yDir] == player || cells[x + 2 * xDir][y + 2 * yDir] == ConnectFourState.EMPTY) &&
      (cells[x + 3 * xDir][y + 3 * yDir] == player || cells[x + 3 * xDir][y + 3 * yDir] == ConnectFourState.EMPTY))
    {
      for (int i = 0; i < 4; i++) {
        if (cells[x + i * xDir][y + i * yDir] == player) {
          count++;
        }
      }
    }

    return count;
  }

  // Minimax with alpha-beta pruning
  // depth --> number of moves to look ahead
  private static int minimax(ConnectFourState s, int depth, int alpha, int beta) {
    // v starts at the bound for the side to move. For a side with no legal drop, the bound itself
    // is returned.
    int v = s.isRedTurn() ? alpha : beta;
    int newV;

    // At depth 0 the position is scored directly. A position that is already won is still searched
    // deeper until depth reaches 0.
    if (depth == 0) {
      return evaluate(s);
    }

    // For all of S's children
    for (int i = 0; i < ConnectFourState.COLUMNS; i++) {
      ConnectFourState newState = ConnectFourState.copyOf(s);
      if (newState.drop(i)) {
        newV = minimax(newState, depth - 1, alpha, beta);

        // Red, the AI, maximises and yellow minimises. Alpha and beta are narrowed after each
        // child, and the search stops once they cross.
        if (s.isRedTurn()) {
          v = Math.max(newV, v);
          alpha = v;
          if (alpha >= beta) {
            // Beta cutoff
            return beta;
          }
        } else {
          v = Math.min(newV, v);
          beta = v;
          if (beta <= alpha) {
            // Alpha cutoff
            return alpha;
          }
        }
      }
    }

    return v;
  }

  private static int bestColumn(ConnectFourState s, int depth) {
    int[] deeperColumnValue = new int[ConnectFourState.COLUMNS];

    for (int i = 0; i < ConnectFourState.COLUMNS; i++) {
      if (s.canDrop(i)) {
    	ConnectFourState newState = ConnectFourState.copyOf(s);
        newState.drop(i);
        // The child states are already one move ahead, so the total lookahead is depth + 1 plies.
        deeperColumnValue[i] = minimax(newState, depth, Integer.MIN_VALUE, Integer.MAX_VALUE);
      }
    }

    int bestColumn = -1;
    int bestValue = Integer.MIN_VALUE;

    for (int i = 0; i < ConnectFourState.COLUMNS; i++) {
      // The >= comparison makes the rightmost column win a tie. It also lets a column scoring
      // Integer.MIN_VALUE still be chosen. The result is -1 only when no column accepts a disc.
      if (deeperColumnValue[i] >= bestValue) {
        if (s.canDrop(i)) {
          bestColumn = i;
          bestValue = deeperColumnValue[i];
        }
      }
    }

    return bestColumn;
  }
  
}
