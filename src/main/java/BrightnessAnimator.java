import javax.microedition.lcdui.Image;

/**
 * Background thread that rebuilds the three sprite frames whenever the requested brightness
 * changes, then swaps buffers.
 */
public class BrightnessAnimator extends Thread
{
  MainCanvas owner;
  private boolean stopped = false;
  private int previousBrightness;
  public int brightness;
  public int flag;

  public BrightnessAnimator(MainCanvas owner)
  {
    this.owner = owner;
    this.previousBrightness = 0;
    this.brightness = 0;
    this.flag = 0;
  }

  public void run()
  {
    while (!this.stopped)
    {
      // Only a change triggers work; setting the same value again costs nothing.
      if (this.brightness != this.previousBrightness)
      {
        renderFrame(this.brightness);
      }

      // An interrupt, as the canvas sends when the game ends, stops the thread.
      try
      {
        Thread.sleep(250L);
      } catch (Exception e) {
        this.stopped = true;
      }
    }
  }

  private int[] shiftBrightness(int[] pixels, int delta)
  {
    for (int i = 0; i < pixels.length; i++)
    {
      int[] components = MainCanvas.unpackColor(pixels[i]);

      // A first component of -1 marks a grey pixel, which is rebuilt from its brightness alone
      if (components[0] == -1)
      {
        // The grey value is clamped to 0..255 and copied into all three channels, e.g. 250 plus
        // delta 20 gives 0xFFFFFF.
        int value = Math.max(Math.min(components[2] + delta, 255), 0);
        pixels[i] = (value & 0xFF) << 16 | (value & 0xFF) << 8 | value & 0xFF;
      }
      else
      {
        components[2] += delta;

        // The third component is clamped to 0..255 after the shift so repacking never overflows a
        // channel.
        components[2] = Math.max(Math.min(components[2], 255), 0);

        pixels[i] = MainCanvas.packColor(components[0], components[1], components[2]);
      }
    }

    return pixels;
  }

  private void renderFrame(int delta)
  {
    int firstFrame = 160;
    int target;
    int loaded;
    int index;
    synchronized (this.owner.frameLock)
    {
      // Frames are built into the buffer not in use, so drawing never sees a half-built set.
      target = (this.owner.bufferIndex + 1) % 2;
      loaded = 0;
      index = 0;
    }

    // Builds the three frames into the back buffer; stops at the first failure
    while (index < 3)
    {
      try
      {
        byte[] frameBytes = this.owner.readFrameBytes(firstFrame + index);

        int[] pixels = shiftBrightness(ImageLoader.readPalette(frameBytes), delta);

        Image image = ImageLoader.decodePng(frameBytes, pixels, 0, pixels.length, false);

        synchronized (this.owner.frameSetLock)
        {
          this.owner.spriteSets[target].setImage(image, index);
          loaded++;
          index++;
          continue;
        }
      }
      catch (Exception e)
      {
      }
      break;
    }

    // The buffer is swapped and the brightness remembered only when all three frames loaded; a
    // failure leaves the shown set untouched and is tried again.
    if (loaded == 3)
    {
      this.owner.bufferIndex = ((this.owner.bufferIndex + 1) % 2);
      this.previousBrightness = delta;
    }
  }
}
