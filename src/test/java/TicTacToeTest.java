/*
 * Tests TicTacToeBoard using layouts of nine characters read row by row, with x as 1, o as 4 and
 * anything else empty. It covers line detection, finding the cell that completes a line, and the
 * outcome and choices of an AI turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TicTacToeTest
{
  static TicTacToeBoard board(String marks)
  {
    TicTacToeBoard game = new TicTacToeBoard();
    for (int i = 0; i < 9; i++)
      game.board[i / 3][i % 3] = (byte)(marks.charAt(i) == 'x' ? 1 : marks.charAt(i) == 'o' ? 4 : 0);
    return game;
  }

  @Test
  public void linesAndWinningCellsInRowsColumnsAndDiagonals()
  {
    assertTrue(board("xxx......").hasLine((byte)1));
    assertTrue(board("o..o..o..").hasLine((byte)4));
    assertTrue(board("x...x...x").hasLine((byte)1));
    assertTrue(board("..o.o.o..").hasLine((byte)4));
    assertFalse(board("xxo......").hasLine((byte)1));

    // The completing cell comes back packed as row << 8 | column, so "o..o....." gives (2,0) as
    // 0x0200 and "x...x...." gives (2,2) as 0x0202. A result of -1 means no cell completes a line.
    assertEquals(0x0002, board("xx.......").findWinningCell((byte)1));
    assertEquals(0x0200, board("o..o.....").findWinningCell((byte)4));
    assertEquals(0x0202, board("x...x....").findWinningCell((byte)1));
    assertEquals(0x0002, board("....o.o..").findWinningCell((byte)4));
    assertEquals(-1, board("xo.......").findWinningCell((byte)1));
  }

  @Test
  public void aWinningLastMarkIsAWinNotADraw()
  {
    // Only (0,2) is empty, and an x there completes the top row. The full board must be scored as
    // win 1, not as a draw.
    TicTacToeBoard game = board("xx.ooxxxo");
    game.cursorColumn = 0;
    game.cursorRow = 2;
    game.playAiTurn();
    assertTrue(game.gameOver);
    assertEquals(1, game.resultKind);
  }

  @Test
  public void theAiTakesItsWinAndBlocksOnlyWhenItPlaysSmart()
  {
    // o holds (0,0) and (0,1), so the AI puts o at (0,2) and resultKind 4 records its win.
    TicTacToeBoard win = board("oo.x.....");
    win.cursorColumn = 2;
    win.cursorRow = 2;
    win.playAiTurn();
    assertEquals(4, win.board[0][2]);
    assertEquals(4, win.resultKind);

    TicTacToeBoard smart = board("x........");
    smart.playsSmart = true;
    smart.cursorRow = 1;
    smart.playAiTurn();
    assertEquals(4, smart.board[0][2]);

    // Without playsSmart the reply varies: across 30 tries it leaves (0,2) empty at least once.
    boolean ignored = false;
    for (int i = 0; i < 30; i++)
    {
      TicTacToeBoard plain = board("x........");
      plain.cursorRow = 1;
      plain.playAiTurn();
      ignored |= plain.board[0][2] == 0;
    }
    assertTrue(ignored);
  }
}
