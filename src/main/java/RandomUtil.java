import java.util.Random;

/**
 * Random numbers for the whole game, and the receiver that SmsReceiver hands each text to: a text
 * in CharacterController.encodeState's form becomes the pet that visits the room.
 */
public class RandomUtil
{
  private static Random random = new Random();
  MainCanvas game;

  public RandomUtil(MainCanvas game)
  {
    this.game = game;
  }

  /**
   * Returns 0 to n - 1.
   */
  public static int nextInt(int n)
  {
    return random.nextInt(n);
  }

  public void onMessage(String payload, String address)
  {
    CharacterController visitor = new CharacterController(this.game, true);
    visitor.initSlots();
    visitor.parseSavedState(payload);

    // parseSavedState sets the walking speed only when the whole text parsed; any other text
    // leaves the room as it was.
    if (visitor.moveSpeed != 43)
      return;

    visitor.loadPalettes();
    this.game.visitor = visitor;
  }
}
