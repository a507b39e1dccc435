/*
 * Checks the sprite code on a tiny 3x1 sheet in the headless emulator: SpriteFrameSet bounds,
 * timing in stop, loop and ping-pong modes, and plain and mirrored painting read back pixel by
 * pixel. It also checks ScaledSpriteCache's shrinking copies and how one is chosen and centred.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

  private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;

  @BeforeClass
  public static void setUp() {
    Device.start();
  }

  // Frame 0 is 2x1 red then blue; frame 1 is 1x1 green.
  private static PaintTarget sheet() {
    int[] pixels = { 0xFF000000 | RED, 0xFF000000 | BLUE, 0xFF000000 | GREEN };
    return new PaintTarget(Image.createRGBImage(pixels, 3, 1, true), new short[] { 0, 0, 2, 1, 2, 0, 1, 1 });
  }

  @Test
  public void frameSetPaintsItsFramesPlainAndMirrored() {
    PaintTarget target = sheet();
    SpriteFrameSet frames = new SpriteFrameSet(2, 3, 0);
    frames.addPoint(0, 0, 0, 5, 0, 0);
    frames.addPoint(1, 1, 0, 3, -4, 0);
    frames.addPoint(1, 2, 1, 3, -4, -2);
    frames.computeBounds(target);
    assertEquals(0, SpriteFrameSet.minX);
    assertEquals(6, SpriteFrameSet.maxX);
    assertEquals(3, SpriteFrameSet.maxY);

    // Stop mode: frame 1 starts at time 5, and playing stops at the total span, 8.
    int state = frames.resolvePosition(1, 5);
    // Time 5 goes in the upper 16 bits and frame 1 at bit 2.
    assertEquals(5 << 16 | 1 << 2 | 1, state);
    // Advancing 3 from time 5 reaches 8, the total span, where playing stops.
    assertEquals(8 << 16 | 1 << 2, frames.resolvePosition(state, 3));

    // Loop mode wraps time and goes back to frame 0; the range table stays in use.
    frames.setMode(0);
    // Time 7 plus 2 is 9, which wraps by the span of 8 to 1, inside frame 0.
    assertEquals(1 << 16 | 1, frames.resolvePosition(7 << 16 | 1 << 2 | 1, 2));
    Image image = Device.canvas(8, 4);
    frames.paintPoints(1 << 2, target, 0, 0, 0);
    assertEquals(0xFFFFFF, Device.pixel(image, 0, 0));
    // Column 0 stays white, so frame 1 starts at x 4 with red then blue; green sits two rows
    // lower.
    assertEquals(RED, Device.pixel(image, 4, 0));
    assertEquals(BLUE, Device.pixel(image, 5, 0));
    assertEquals(GREEN, Device.pixel(image, 4, 2));

    // Mode 4 draws the mirrored frames, measured from their right edge.
    image = Device.canvas(8, 4);
    frames.paintPoints(1 << 2, target, 8, 0, 4);
    // Mirroring from x 8 swaps the order to blue then red, at columns 2 and 3.
    assertEquals(BLUE, Device.pixel(image, 2, 0));
    assertEquals(RED, Device.pixel(image, 3, 0));
    assertEquals(GREEN, Device.pixel(image, 3, 2));
  }

  @Test
  public void pingPongPlaysForwardAgainAfterTurningBack() {
    SpriteFrameSet frames = new SpriteFrameSet(3, 3, 2);
    frames.addPoint(0, 0, 0, 5, 0, 0);
    frames.addPoint(1, 1, 0, 3, 0, 0);
    frames.addPoint(2, 2, 0, 4, 0, 0);
    int state = 1;
    for (int step = 0; step < 12; step++)
      state = frames.resolvePosition(state, 1);
    // After 12 one-step ticks the state sits at frame 2 with time 12 and low bits 2.
    assertEquals(12 << 16 | 2 << 2 | 2, state);
    for (int step = 0; step < 18; step++)
      state = frames.resolvePosition(state, 1);
    // Eighteen more ticks bring it back forward at frame 1 with time 4.
    assertEquals(4 << 16 | 1, state);
  }

  @Test
  public void scaledCacheBuildsShrinkingCopies() throws Exception {
    ScaledSpriteCache cache = new ScaledSpriteCache();
    cache.sourceWidth = 10;
    cache.sourceHeight = 4;
    cache.sourcePixels = new int[40];
    for (int i = 0; i < 40; i++)
      cache.sourcePixels[i] = (i % 10) < 2 ? 0xFF000000 | BLUE : 0xFF000000 | RED;
    cache.frameRects = new short[] { 2, 0, 8, 4 };
    cache.scratchPixels = new int[32];
    cache.buildScaledFrames(3, 0, 0, 0, false);
    java.lang.reflect.Field field = ScaledSpriteCache.class.getDeclaredField("scaledFrames");
    field.setAccessible(true);
    Image[] copies = ((Image[][]) field.get(cache))[3];
    // Sixteen copies; copy 1 of the 8x4 frame is 6x3, and copies 3 and 4 share one Image because
    // their sizes come out equal.
    assertEquals(16, copies.length);
    assertEquals(6, copies[1].getWidth());
    assertEquals(3, copies[1].getHeight());
    assertSame(copies[3], copies[4]);
    assertEquals(4, cache.getFrameHeight(3));

    // The smallest copy at least as tall as asked for, drawn centred; nothing below height 1.
    Image image = Device.canvas(16, 4);
    cache.drawFrame(3, 0, 8, 0);
    // A requested height of 0 draws nothing.
    assertEquals(0xFFFFFF, Device.pixel(image, 8, 0));
    cache.drawFrame(3, 3, 8, 0);
    // Height 3 selects the 6x3 copy centred on x 8, covering columns 5 to 10 and rows 0 to 2.
    assertEquals(RED, Device.pixel(image, 5, 2));
    assertEquals(0xFFFFFF, Device.pixel(image, 5, 3));
    assertEquals(0xFFFFFF, Device.pixel(image, 4, 0));
  }
}
