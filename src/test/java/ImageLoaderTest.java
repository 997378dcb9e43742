/*
 * Exercises the sprite and PNG loader on game resources. Sprite files become sequences that step
 * by elapsed milliseconds and either loop or stop. decodePng replaces a PNG's palette in place and
 * leaves chunks whose CRC32 still matches. A bad signature or sprite header raises IOException.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.zip.CRC32;

import org.junit.Test;

public class ImageLoaderTest
{
  @Test
  public void aSpriteFileBecomesSequencesThatStepLoopAndFinish() throws Exception
  {
    MainCanvas canvas = Phone.canvas();
    ImageLoader cursor = ImageLoader.createSprite(canvas, 143);
    // Resource 143 has six sequences: the first loops and the fifth does not.
    assertEquals(6, cursor.loops.length);
    assertTrue(cursor.loops[0]);
    assertFalse(cursor.loops[4]);
    assertEquals(12, cursor.getFrameWidth());

    ImageLoader piece = ImageLoader.createSprite(canvas, 144);
    // 260 ms moves the piece to frame 1, and another 250 ms wraps it back to frame 0. Its looping
    // sequence is not reported as finished.
    piece.update(260);
    assertEquals(1, piece.getFrame());
    piece.update(250);
    assertEquals(0, piece.getFrame());
    assertFalse(piece.isFinished());

    cursor.setSequence(4);
    assertFalse(cursor.isFinished());
    // Cursor sequence 4 does not loop. After 1000 ms it rests on frame 1 and reports finished.
    cursor.update(1000);
    assertEquals(1, cursor.getFrame());
    assertTrue(cursor.isFinished());
  }

  static void assertChunksValid(byte[] png)
  {
    // Chunks follow the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the
    // data, and a CRC32 over type and data, so the next chunk starts length + 12 bytes on.
    for (int i = 8; i < png.length;)
    {
      int length = (int)ImageLoader.readInt(png, i);
      CRC32 crc = new CRC32();
      crc.update(png, i + 4, length + 4);
      assertEquals((int)crc.getValue(), (int)ImageLoader.readInt(png, i + 8 + length));
      i += length + 12;
    }
  }

  @Test
  public void decodePngSwapsThePaletteWithValidChunks() throws Exception
  {
    MainCanvas canvas = Phone.canvas();
    byte[] tile = canvas.readFrameBytes(118);
    int[] colors = { 0x112233, 0x445566, 0x778899, 0xaabbcc };
    // The four colours overwrite the palette inside the tile's byte array, which is why
    // readPalette then returns them.
    assertEquals(40, ImageLoader.decodePng(tile, colors, 0, 4, false).getWidth());
    assertArrayEquals(colors, ImageLoader.readPalette(tile));
    assertChunksValid(tile);

    byte[] pet = canvas.readFrameBytes(110);
    assertEquals(9, ImageLoader.readPalette(pet).length);
    // With the last argument true, the nine-entry palette of frame 110 is cut down to the four
    // given colours.
    ImageLoader.decodePng(pet, colors, 0, 4, true);
    assertEquals(4, ImageLoader.readPalette(pet).length);
    assertChunksValid(pet);
    assertEquals(8, ImageLoader.loadPalette(32).length);
  }

  @Test
  public void aBadSignatureOrSpriteMagicIsAnError()
  {
    try
    {
      // Sixteen zero bytes have no PNG signature, so decodePng throws IOException.
      ImageLoader.decodePng(new byte[16], new int[1], 0, 1, false);
      fail();
    }
    catch (IOException e)
    {
    }
    try
    {
      // createSprite refuses resource 101 with a message starting "Old SOB".
      ImageLoader.createSprite(Phone.canvas(), 101);
      fail();
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage().startsWith("Old SOB"));
    }
  }

  /**
   * The timeout fails the test if loading or updating does not return within 10 seconds.
   */
  @Test(timeout = 10000)
  public void aStillSpriteLoadsAndItsLastFrameHolds() throws Exception
  {
    int[] colors = { 0x112233, 0x445566, 0x778899, 0xaabbcc };
    ImageLoader still = ImageLoader.createSprite(Phone.canvas(), 900, colors, 0, 4, true);
    // Resource 900 loads with no sequences and frames 24 pixels wide.
    assertEquals(0, still.loops.length);
    assertEquals(24, still.getFrameWidth());

    ImageLoader frame = new ImageLoader();
    // A loader built by hand with one sequence of one frame reports finished after 100 ms.
    frame.allocateSequences(1);
    frame.allocateSequenceFrames(0, 1);
    frame.update(100);
    assertTrue(frame.isFinished());
  }
}
