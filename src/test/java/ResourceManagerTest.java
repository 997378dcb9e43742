/*
 * Checks the record store and the colour helpers. Writes with false stay in memory until flush,
 * while writes with true reach storage at once. Colours convert to hue, saturation and value and
 * back, within 2 per channel.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceManagerTest
{
  @Test
  public void writesWaitForFlushAndSurviveIt()
  {
    Phone.midlet();
    ResourceManager resources = new ResourceManager();
    resources.writeRecord(7, new byte[] { 1, 2 }, false);
    resources.writeString("k", "Rex", false);
    assertArrayEquals(new byte[] { 1, 2 }, resources.readRecord(7));
    // A second manager sees nothing before flush, so unflushed writes live only in the instance
    // that made them.
    assertNull(new ResourceManager().readRecord(7));
    resources.flush();
    assertArrayEquals(new byte[] { 1, 2 }, new ResourceManager().readRecord(7));
    assertEquals("Rex", new ResourceManager().readString("k"));
    resources.writeRecord(7, new byte[] { 3 }, true);
    assertArrayEquals(new byte[] { 3 }, new ResourceManager().readRecord(7));
    assertEquals("You win!", resources.getString(376));
  }

  @Test
  public void colorsUnpackToHueSaturationValueAndBack()
  {
    // Grey has no hue, given as -1, with saturation 0 and value 128. Pure red is hue 0 with
    // saturation and value 255.
    assertArrayEquals(new int[] { -1, 0, 128 }, MainCanvas.unpackColor(0x808080));
    assertArrayEquals(new int[] { 0, 255, 255 }, MainCanvas.unpackColor(0xff0000));
    assertEquals(120, MainCanvas.unpackColor(0x00ff00)[0]);
    assertEquals(240, MainCanvas.unpackColor(0x0000ff)[0]);
    int[] colors = { 0xd05050, 0xf0c020, 0x3366cc, 0x20a060, 0x808080 };
    for (int i = 0; i < colors.length; i++)
    {
      int[] hsv = MainCanvas.unpackColor(colors[i]);
      int back = MainCanvas.packColor(hsv[0], hsv[1], hsv[2]);
      for (int shift = 0; shift < 24; shift += 8)
        assertEquals(colors[i] >> shift & 0xff, back >> shift & 0xff, 2);
    }
  }
}
