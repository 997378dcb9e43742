/**
 * State of a game of Connect 4
 */
class ConnectFourState
{
  /**
  * Number of columns.
  */
 public static int COLUMNS = 7;

 /**
  * Number of rows.
  */
 public static int ROWS = 6;

 /**
  * Empty cell constant.
  */
 public static int EMPTY = 0; // 0

 /**
  * Red disc constant.
  */
 public static int RED = 1;   // +1

 /**
  * Yellow disc constant.
  */
 public static int YELLOW = -1; // -1

 /**
  * States of every square.
  */
 private int[][] cells;

 /**
  * Whether or not it is red's turn to move.
  */
 private boolean redToMove;

 /**
  * Construct an empty board.
  */
 public ConnectFourState()
 {
   // Initialize game state to empty
   cells = new int[COLUMNS][ROWS];
   // Rows are indexed from the bottom, with row 0 being the lowest.
   for (int i = 0; i < COLUMNS; i++) {
     for (int j = 0; j < ROWS; j++) {
       cells[i][j] = EMPTY;
     }
   }

   // Yellow moves first
   redToMove = false;
 }

 /**
  * Returns a 2D array containing EMPTY, RED, and YELLOW values.
  *
  * @return 2D array of squares and their state.
  */
 public int[][] getCells()
 {
   // This returns the live array, not a copy, so writing to it changes the state.
   return cells;
 }

 /**
  * Returns if it's the red player's turn.
  */
 public boolean isRedTurn()
 {
   return redToMove;
 }

 /*
  * Set the player whose turn is next, red or yellow
  */
 public void setRedToMove(boolean isRed)
 {
   redToMove = isRed;
 }

 /*
  * Set cell to either RED, YELLOW or EMPTY
  */
 public void setCell(int x, int y, int value)
 {
   cells[x][y] = value;
 }

 /**
  * Checks if a column can be dropped on.
  *
  * @return True if the column exists and has empty squares.
  */
 boolean canDrop(int x)
 {
   if (0 > x || x >= COLUMNS) {
     return false;
   }

   // Determine next row
   int row = 0;
   // A column fills from row 0 upward with no gaps, so the first EMPTY cell found is its only free
   // slot.
   while (row < ROWS && cells[x][row] != EMPTY) {
     row++;
   }

   return row < ROWS;
 }

 /**
  * Checks if any columns can be dropped on.
  *
  * @return True if any space in any column is empty.
  */
 boolean hasMoves()
 {
   for (int i = 0; i < COLUMNS; i++) {
     if (canDrop(i)) {
       return true;
     }
   }

   return false;
 }

 /**
  * Drop in lowest slot of a column, if it is possible.
  *
  * @param x Column to drop disc in (0 is farthest left).
  * @return True if there were any empty spaces in column, false otherwise.
  */
 public boolean drop(int x)
 {
   // A refused drop leaves both the cells and the side to move unchanged.
   if (!canDrop(x)) {
     return false;
   }

   // Determine next row
   int row = 0;
   while (row < ROWS && cells[x][row] != EMPTY) {
     row++;
   }

   // Update game state
   if (redToMove) {
     cells[x][row] = RED;
   } else {
     cells[x][row] = YELLOW;
   }

   // Other player's turn
   redToMove = !redToMove;

   return true;
 }

 /**
  * Returns the height of a column, i.e. the row a dropped disc
  * would land in.
  *
  * @param x Column to examine (0 is left column).
  * @return Index of lowest EMPTY square, or ROWS - 1 if the column is full.
  */
 public int columnHeight(int x)
 {
   int y = 0;
   while (y < ROWS) {
     if (cells[x][y] == EMPTY) {
       return y;
     }
     y++;
   }
   // A full column returns ROWS - 1 (5), the same value as a column whose top cell is free.
   // Callers must check canDrop() to tell the two apart.
   return y - 1;
 }

 public boolean isRedToMove()
 {
   return redToMove;
 }

 /**
  * Gets a copy of state of this grid.
  *
  * @return Copy of the state of grid.
  */
 private ConnectFourState copy()
 {
	// This is a deep copy of the cells, so minimax can try moves without changing the game's own
	// state.
	ConnectFourState copy = new ConnectFourState();
   copy.setRedToMove(redToMove);

   for (int i = 0; i < COLUMNS; i++) {
     for (int j = 0; j < ROWS; j++) {
       copy.setCell(i, j, getCells()[i][j]);
     }
   }

   return copy;
 }

 static ConnectFourState copyOf(ConnectFourState s) {
   return s.copy();
 }
}
