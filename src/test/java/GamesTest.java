/*
 * Plays three mini-games through the real canvas, from the menu to their end. open picks a menu
 * entry, keeps the current win and loss counts, and ticks until a game is up. The test then drives
 * the game with keys and ticks. closeAndCheck dismisses the result with the 5 key and checks that
 * the counts rose by the outcome, both on the canvas and in record 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GamesTest
{
  /**
   * An off-screen 176 by 176 image gives paint a Graphics to draw into.
   */
  Graphics screen = Image.createImage(176, 176).getGraphics();
  int wins;
  int losses;

  MainCanvas open(int entry)
  {
    MainCanvas canvas = Phone.canvas();
    // The counts are read before the game starts, so closeAndCheck compares against the state
    // before play.
    this.wins = canvas.wins;
    this.losses = canvas.losses;
    canvas.menuAction(entry);
    Phone.tickUntilGame(canvas);
    return canvas;
  }

  /**
   * Closes the ended game with a key and checks the count that it saved.
   */
  void closeAndCheck(MainCanvas canvas, boolean won, boolean lost)
  {
    int wins = this.wins + (won ? 1 : 0);
    int losses = this.losses + (lost ? 1 : 0);
    // The ended game is painted once before 5 closes it. A popupKind of -1 afterwards means no
    // popup is left open.
    canvas.paint(this.screen);
    canvas.keyPressed(Canvas.KEY_NUM5);
    assertEquals(-1, canvas.popupKind);
    assertEquals(wins, canvas.wins);
    assertEquals(losses, canvas.losses);
    byte[] record = canvas.resources.readRecord(1);
    // Record 1 keeps wins as a big-endian 16-bit value in bytes 28 and 29, and losses in bytes 30
    // and 31. For example, 3 wins read as bytes 0x00, 0x03.
    assertEquals(wins, record[28] << 8 | record[29]);
    assertEquals(losses, record[30] << 8 | record[31]);
  }

  @Test
  public void ticTacToePlaysToItsEndOnTheKeypad()
  {
    MainCanvas canvas = open(8);
    TicTacToeBoard game = canvas.ticTacToe;
    // Zero presses 5 without moving. The other keys move the cursor first, in a snake over the
    // grid: (0,0), (0,1), (0,2), (1,2), (1,1), (1,0), (2,0), (2,1), (2,2).
    int[] moves = { 0, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT };
    for (int i = 0; i < moves.length && !game.gameOver; i++)
    {
      if (moves[i] != 0)
        canvas.keyPressed(canvas.getKeyCode(moves[i]));
      canvas.keyPressed(Canvas.KEY_NUM5);
    }
    assertTrue(game.gameOver);
    // For this game, resultKind 1 counts as a win and 4 as a loss.
    closeAndCheck(canvas, game.resultKind == 1, game.resultKind == 4);
  }

  @Test
  public void connectFourLetsThePhoneMoveAfterItsHintAndEnds()
  {
    MainCanvas canvas = open(9);
    ConnectFourBoard game = canvas.connectFour;
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    for (int i = 0; i < 3000 && !game.gameOver; i++)
    {
      // The cursor goes to the leftmost column that takes a disc.
      for (int x = 0; x < 7; x++)
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
      for (int x = 0; !game.state.canDrop(x); x++)
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
      canvas.keyPressed(Canvas.KEY_NUM5);
      // Each round moves the cursor to the leftmost open column, drops, then runs one 80 ms tick
      // and a paint. At most 3000 rounds are played.
      canvas.tick(80);
      canvas.paint(this.screen);
      if (i == 40)
        assertEquals(-1, game.state.getCells()[0][0]);
    }
    assertTrue(game.gameOver);
    int red = 0;
    for (int x = 0; x < 7; x++)
      for (int y = 0; y < 6; y++)
        red += (game.state.getCells()[x][y] == 1 ? 1 : 0);
    // At least one cell with the red value 1 shows that the phone made moves.
    assertTrue(red > 0);
    // For Connect Four, resultKind 1 is a win and 2 a loss.
    closeAndCheck(canvas, game.resultKind == 1, game.resultKind == 2);
  }

  @Test
  public void theMazeClearsACellOnAKeyAndEndsWhenTimeIsUp()
  {
    MainCanvas canvas = open(10);
    PipeGame game = canvas.pipeGame;
    for (int i = 0; i < 60; i++)
      canvas.tick(80);
    int remaining = game.remaining;
    canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
    for (int i = 0; i < 20; i++)
      canvas.tick(80);
    // After UP and twenty ticks the cursor rests at row 8, and one cell fewer remains, so moving
    // onto a cell cleared it.
    assertEquals(8, game.cursorY);
    assertEquals(remaining - 1, game.remaining);

    // 1200 ticks of 80 ms allow up to 96 seconds of game time for the timer to run out.
    for (int i = 0; i < 1200 && !game.timeUp; i++)
      canvas.tick(80);
    assertTrue(game.timeUp);
    // When time is up, the maze counts as won only if no cell remains.
    closeAndCheck(canvas, game.remaining <= 0, game.remaining > 0);
  }
}
