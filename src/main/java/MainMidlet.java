import javax.microedition.midlet.MIDlet;

/**
 * The start: the class the phone runs. It creates the one MainCanvas and shows it; leaving the
 * game saves the pet and shuts the SMS thread down.
 */
public class MainMidlet extends MIDlet
{
  MainCanvas canvas;

  protected void startApp()
  {
    if (this.canvas == null)
    {
      this.canvas = new MainCanvas(this);
      this.canvas.start();
    }
    this.canvas.show();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    if (this.canvas != null)
      this.canvas.stop();
  }

  void exit()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
