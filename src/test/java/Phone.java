import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once inside MicroEmulator's headless device, as the phone does, and hands its
 * MIDlet to the tests; lcdui works only there.
 */
class Phone
{
  private static MainMidlet midlet;

  static synchronized MainMidlet midlet()
  {
    if (midlet == null)
    {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad", "--impl", "SmsPushRegistry", "MainMidlet" });
      midlet = (MainMidlet)MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /**
   * A canvas of its own, whose loop the test drives by tick.
   */
  static MainCanvas canvas()
  {
    return new MainCanvas(midlet());
  }

  /**
   * Ticks the room 80 ms at a time, closing stage popups, until the canvas opens a game.
   */
  static void tickUntilGame(MainCanvas canvas)
  {
    for (int i = 0; i < 2000 && canvas.popupKind != 4; i++)
    {
      if (canvas.popupKind == 0)
        canvas.closePopup();
      canvas.tick(80);
    }
  }
}
