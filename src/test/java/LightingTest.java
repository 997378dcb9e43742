/*
 * Checks that a BrightnessAnimator thread dims the room while the pet rests and restores it on
 * waking. It reads the red channel of pixel (5,3) in the current buffer's first frame before and
 * after each change.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LightingTest
{
  static int red(MainCanvas canvas)
  {
    int[] rgb = new int[1];
    canvas.spriteSets[canvas.bufferIndex].frames[0].getRGB(rgb, 0, 1, 5, 3, 1, 1);
    return rgb[0] >> 16 & 0xFF;
  }

  @Test
  public void restingDimsTheLampAndWakingLightsItAgain() throws Exception
  {
    MainCanvas canvas = Phone.canvas();
    canvas.animator = new BrightnessAnimator(canvas);
    canvas.animator.setDaemon(true);
    canvas.animator.start();
    int bright = red(canvas);

    canvas.pet.resetToIdle();
    CareTest.tickUntilState(canvas, 0);
    Thread.sleep(1000);
    assertTrue(red(canvas) < bright);

    canvas.pet.resume();
    canvas.tick(80);
    Thread.sleep(1000);
    assertEquals(bright, red(canvas));
  }
}
