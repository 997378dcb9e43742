/*
 * Checks the Connect Four model and its phone player. Discs stack per column and turns alternate,
 * and evaluate scores a four in any of four directions as an extreme int. One AI move takes a win
 * and blocks one. aiMove puts a hand-built state into a fresh board, calls chooseAiColumn and then
 * advance(0), and finds the played column by comparing heights with a copy taken first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectFourTest
{
  @Test
  public void dropsFillColumnsAndTurnsAlternate()
  {
    ConnectFourState state = new ConnectFourState();
    // A new state starts with yellow to move, so the first drop puts a YELLOW disc in the bottom
    // cell of column 2.
    assertFalse(state.isRedTurn());
    assertTrue(state.drop(2));
    assertEquals(ConnectFourState.YELLOW, state.getCells()[2][0]);
    assertTrue(state.isRedTurn());
    assertEquals(1, state.columnHeight(2));
    // Five more drops give column 2 six discs. After six alternating drops it is yellow's turn
    // again, and the refused seventh drop leaves the turn unchanged.
    for (int i = 1; i < 6; i++)
      assertTrue(state.drop(2));
    assertFalse(state.canDrop(2));
    assertFalse(state.drop(2));
    assertFalse(state.isRedTurn());
    assertEquals(5, state.columnHeight(2));
    // The board has columns 0 to 6, so column 7 can't take a disc.
    assertFalse(state.canDrop(7));

    // Dropping into the copy must leave the original's column 0 empty, so copyOf can't share its
    // cell array with the source.
    ConnectFourState copy = ConnectFourState.copyOf(state);
    copy.drop(0);
    assertEquals(ConnectFourState.EMPTY, state.getCells()[0][0]);
  }

  @Test
  public void evaluateSeesFourInEveryDirection()
  {
    // Each entry is a start cell {x, y} and a step {dx, dy}: upright, sideways, rising diagonal,
    // and a falling diagonal from (0,3) to (3,0).
    int[][][] lines = { { { 0, 0 }, { 0, 1 } }, { { 0, 0 }, { 1, 0 } }, { { 0, 0 }, { 1, 1 } }, { { 0, 3 }, { 1, -1 } } };
    for (int l = 0; l < lines.length; l++)
    {
      ConnectFourState red = new ConnectFourState();
      ConnectFourState yellow = new ConnectFourState();
      for (int i = 0; i < 4; i++)
      {
        red.setCell(lines[l][0][0] + i * lines[l][1][0], lines[l][0][1] + i * lines[l][1][1], ConnectFourState.RED);
        yellow.setCell(lines[l][0][0] + i * lines[l][1][0], lines[l][0][1] + i * lines[l][1][1], ConnectFourState.YELLOW);
      }
      // A red four scores Integer.MAX_VALUE and a yellow four Integer.MIN_VALUE, so red is the
      // maximizing side.
      assertEquals(Integer.MAX_VALUE, ConnectFourBoard.evaluate(red));
      assertEquals(Integer.MIN_VALUE, ConnectFourBoard.evaluate(yellow));
    }
    ConnectFourState three = new ConnectFourState();
    for (int i = 0; i < 3; i++)
      three.setCell(i, 0, ConnectFourState.YELLOW);
    // Three yellow discs in the bottom row with no fourth still count at least 500 toward yellow.
    assertTrue(ConnectFourBoard.evaluate(three) <= -500);
  }

  static int aiMove(ConnectFourState state)
  {
    ConnectFourBoard game = new ConnectFourBoard(Phone.canvas());
    game.state = state;
    ConnectFourState before = ConnectFourState.copyOf(state);
    game.chooseAiColumn();
    // advance(0) after chooseAiColumn makes the chosen disc land. The column whose height changed
    // is the move, and -1 means no column changed.
    game.advance(0);
    for (int x = 0; x < 7; x++)
      if (state.columnHeight(x) != before.columnHeight(x))
        return x;
    return -1;
  }

  @Test
  public void thePhoneTakesAWinAndBlocksOne()
  {
    ConnectFourState win = new ConnectFourState();
    for (int y = 0; y < 3; y++)
    {
      win.setCell(3, y, ConnectFourState.RED);
      // Red stacks (3,0) to (3,2), so a red disc on column 3 makes an upright four. Yellow's discs
      // at (0,0), (1,0), (6,0) and (0,1) form no line.
      win.setCell(y == 2 ? 6 : y, 0, ConnectFourState.YELLOW);
    }
    win.setCell(0, 1, ConnectFourState.YELLOW);
    win.setRedToMove(true);
    assertEquals(3, aiMove(win));

    ConnectFourState block = new ConnectFourState();
    for (int x = 0; x < 3; x++)
      block.setCell(x, 0, ConnectFourState.YELLOW);
    block.setCell(6, 0, ConnectFourState.RED);
    block.setCell(6, 1, ConnectFourState.RED);
    block.setRedToMove(true);
    assertEquals(3, aiMove(block));
  }
}
