/*
 * Tests the maze game on a 10 by 10 array whose outer ring is wall. It covers the barrier layout,
 * how a cell's bits join its neighbours, the three ways a round ends (last cell cleared, timer
 * out, touching a piece), and a cursor step that is reversed and resumed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PipeGameTest
{
  static PipeGame game()
  {
    return new PipeGame(Phone.canvas(), 8, 8, 160);
  }

  @Test
  public void theMazeHasWalledBordersAndBarriers()
  {
    PipeGame game = game();
    assertTrue(game.loaded);
    for (int i = 0; i < 10; i++)
      assertTrue(game.wall[i][0] && game.wall[i][9] && game.wall[0][i] && game.wall[9][i]);
    // Barriers stand at indexes 2, 4 and 6 on each edge and reach inward to index 3, leaving (1,1)
    // open.
    for (int b = 2; b <= 6; b += 2)
      assertTrue(game.wall[0][b] && game.wall[3][b] && game.wall[9][b] && game.wall[b][0] && game.wall[b][3]);
    assertFalse(game.wall[1][1]);
    assertEquals(0, game.cells[1][1]);
    // An empty cell, value 0, maps to piece type 15.
    assertEquals(15, game.pieceType(game.cells[1][1]));
  }

  @Test
  public void connectionsFollowTheNeighboursBits()
  {
    PipeGame game = game();
    game.cells = new byte[10][10];
    game.cells[5][5] = 15;
    // With only (5,5) holding all four bits, each neighbour's mask shows which side faces it: 1
    // for the cell at x-1, 2 at x+1, 4 at y-1 and 8 at y+1.
    assertEquals(1, game.connectionMask(4, 5));
    assertEquals(2, game.connectionMask(6, 5));
    assertEquals(4, game.connectionMask(5, 4));
    assertEquals(8, game.connectionMask(5, 6));
    assertTrue(game.hasConnection(4, 5, (byte)1));
    assertFalse(game.hasConnection(4, 5, (byte)2));
    assertFalse(game.hasConnection(9, 5, (byte)1));
    assertEquals(10, game.pieceType((byte)15));
    assertEquals(4, game.pieceType((byte)3));
    assertEquals(7, game.pieceType((byte)12));
    assertEquals(11, game.pieceType((byte)1));
  }

  @Test
  public void clearingTheLastCellTimeAndACollisionEndTheRound()
  {
    PipeGame cleared = game();
    cleared.remaining = 2;
    // Clearing a cell lowers remaining and opens the wall there. Clearing the last remaining cell
    // sets timeUp.
    cleared.eraseCell();
    assertEquals(1, cleared.remaining);
    assertFalse(cleared.wall[cleared.cursorX][cleared.cursorY]);
    assertFalse(cleared.timeUp);
    cleared.eraseCell();
    assertTrue(cleared.timeUp);
    Graphics screen = Image.createImage(176, 176).getGraphics();
    // Two paints after the round ends leave the cursor sprite on sequence 5.
    cleared.paint(screen, 0, 0);
    cleared.paint(screen, 0, 0);
    assertEquals(5, cleared.cursorSprite.getSequence());

    PipeGame timed = game();
    // Stopping 1 ms short of the limit keeps the round going. 5 ms more ends it and clamps
    // timeLeftMs to 0 instead of -4.
    timed.tickTimer(timed.timeLeftMs - 1);
    assertFalse(timed.timeUp);
    timed.tickTimer(5);
    assertTrue(timed.timeUp);
    assertEquals(0, timed.timeLeftMs);

    PipeGame caught = game();
    caught.pieceRows[0] = caught.cursorY;
    caught.pieceCols[0] = caught.cursorX + 1;
    caught.pieceOffsetX[0] = 0;
    // A piece in the cell right of the cursor with offset 0 does not collide. An offset of -1
    // does, and that ends the round.
    caught.checkCollision(0);
    assertFalse(caught.timeUp);
    caught.pieceOffsetX[0] = -1;
    caught.checkCollision(0);
    assertTrue(caught.timeUp);
  }

  @Test
  public void aStepTurnedBackAndForwardAgainEndsOnTheNextCell()
  {
    PipeGame game = game();
    game.introActive = false;
    game.cells = new byte[10][10];
    game.cells[3][5] = 15;
    game.cells[5][5] = 15;
    game.cursorX = 4;
    game.cursorY = 5;
    // The cursor starts between two open cells. It steps, turns back, and steps again. Moving 30 *
    // tileSize then finishes on column 5 with no pixel offset left.
    assertTrue(game.onKey(0x20000));
    game.moveCursor(60);
    assertTrue(game.onKey(0x10000));
    game.moveCursor(30);
    assertTrue(game.onKey(0x20000));
    game.moveCursor(30 * game.tileSize);
    assertEquals(5, game.cursorX);
    assertEquals(0, game.pixelOffsetX);
  }
}
