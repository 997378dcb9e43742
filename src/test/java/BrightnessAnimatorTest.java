/*
 * Checks BrightnessAnimator against the lamp's two sprite sets. Each test starts the animator with
 * a brightness, waits until MainCanvas.bufferIndex points at the set that was relit, and then
 * reads single pixels of that set's first frame. One test drives the brightness to both extremes;
 * the other makes frame bytes unreadable and checks that the shown set stays as it was.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BrightnessAnimatorTest
{
  static int pixel(MainCanvas canvas, int set, int x, int y)
  {
    int[] rgb = new int[1];
    canvas.spriteSets[set].frames[0].getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte, so the result compares with plain 0xRRGGBB values.
    return rgb[0] & 0xFFFFFF;
  }

  static void waitForSet(MainCanvas canvas, int set) throws Exception
  {
    // Polls at most 100 times at 20 ms, about two seconds, before the assertion fails.
    for (int i = 0; i < 100 && canvas.bufferIndex != set; i++)
      Thread.sleep(20);
    assertEquals(set, canvas.bufferIndex);
  }

  @Test
  public void greyAndColouredPixelsShiftAndClamp() throws Exception
  {
    MainCanvas canvas = Phone.canvas();
    int hue = MainCanvas.unpackColor(pixel(canvas, 0, 5, 3))[0];
    BrightnessAnimator animator = new BrightnessAnimator(canvas);
    animator.setDaemon(true);
    animator.brightness = 255;
    animator.start();
    waitForSet(canvas, 1);
    assertEquals(0xFFFFFF, pixel(canvas, 1, 7, 10));
    int[] shade = MainCanvas.unpackColor(pixel(canvas, 1, 5, 3));
    assertEquals(255, shade[2]);
    // At brightness 255 the coloured pixel must keep its original hue, within 2, while its value
    // reaches 255.
    assertEquals(hue, shade[0], 2);

    animator.brightness = -255;
    waitForSet(canvas, 0);
    assertEquals(0, pixel(canvas, 0, 7, 10));
    assertEquals(0, pixel(canvas, 0, 5, 3));
  }

  @Test
  public void aFailedFrameLeavesTheShownSet() throws Exception
  {
    MainCanvas canvas = new MainCanvas(Phone.midlet())
    {
      boolean broken;

      public byte[] readFrameBytes(int id)
      {
        return (this.broken && id == 161 ? null : super.readFrameBytes(id));
      }
    };
    int shown = pixel(canvas, 0, 5, 3);
    canvas.getClass().getDeclaredField("broken").setBoolean(canvas, true);
    BrightnessAnimator animator = new BrightnessAnimator(canvas);
    animator.setDaemon(true);
    animator.brightness = 100;
    animator.start();
    Thread.sleep(600);
    assertEquals(0, canvas.bufferIndex);
    assertEquals(shown, pixel(canvas, 0, 5, 3));
  }
}
