/*
 * Runs a small sprite demo. startApp shows a GameScreen, and load reads an animation and a table
 * of frame rectangles from the archive, cuts the sprite sheet with that table for plain and scaled
 * drawing, and restores the saved sound setting. The loop thread then ticks about every 50 ms: it
 * reads keys once, acts on a soft key, clears the screen, paints the animation and a scaled frame,
 * and flushes. The loop ends when destroyApp clears running or when the right soft key exits.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The start: makes the screen current, loads the archive's animation, the sprite sheet and the
// tune, and runs the game loop.
public final class GameMidlet extends MIDlet implements Runnable {

	  // Byte 0 sets slot 0 (the left soft key), byte 1 slots 1 and 2 (the right soft key).
	  private static final byte[] SOFT_KEY_SCRIPT = { 0, 1 };

	  private boolean started;

	  private boolean running;

	  private SpriteFrameSet frames;

	  private PaintTarget target;

	  private ScaledSpriteCache scaled;

	  private int background;

	  private int tune;

	  protected final void startApp() {

	    // MIDP may call startApp again after pauseApp, so this flag limits loading and the loop
	    // thread to a single run.
	    if (started)

	      return; 

	    started = true;

	    Display.getDisplay(this).setCurrent(new GameScreen());

	    load();

	    running = true;

	    new Thread(this).start();

	  }

	  protected final void pauseApp() {

	  }

	  protected final void destroyApp(boolean unconditional) {

	    running = false;

	  }

	  private void load() {

	    try {

	      GameScreen.openArchive("game.dat");

	      frames = SpriteFrameSet.load(0, 0);

	      frames.setMode(1);

	      DataInputStream stream = GameScreen.seekArchiveEntry(1);

	      // Entry 1 starts with a frame count, and each frame has four values (x, y, width,
	      // height), so the shipped three-frame table holds 12 shorts.
	      short[] rects = new short[GameScreen.readSizedInt(stream) << 2];

	      for (int i = 0; i < rects.length; i++)

	        rects[i] = (short) GameScreen.readSizedInt(stream); 

	      Image sheet = GameScreen.loadImage("sheet.png");

	      target = new PaintTarget(sheet, rects);

	      scaled = new ScaledSpriteCache();

	      scaled.frameRects = rects;

	      scaled.sourceWidth = sheet.getWidth();

	      scaled.sourceHeight = sheet.getHeight();

	      scaled.sourcePixels = new int[scaled.sourceWidth * scaled.sourceHeight];

	      sheet.getRGB(scaled.sourcePixels, 0, scaled.sourceWidth, 0, 0, scaled.sourceWidth, scaled.sourceHeight);

	      // The scratch buffer must hold the largest frame; with frames of 16x16, 16x16 and 32x32
	      // it gets 1024 ints.
	      int largest = 0;

	      for (int i = 0; i < rects.length; i += 4)

	        largest = Math.max(largest, rects[i + 2] * rects[i + 3]); 

	      scaled.scratchPixels = new int[largest];

	      scaled.buildScaledFrames(0, 2, 0, 0, false);

	      background = GameScreen.findPaletteColor("sheet.png") | 0xFF000000;

	      GameScreen.allocScanline();

	      tune = GameScreen.loadMidi("/tune");

	    } catch (Exception e) {

	      // Any load failure aborts startApp, because the loop needs every one of these resources.
	      throw new RuntimeException(e.toString());

	    } 

	    byte[] sound;

	    try {

	      sound = GameScreen.loadRecord("settings", 0);

	    } catch (Exception e) {

	      // Nothing saved yet.
	      sound = null;

	    } 

	    // With no saved byte, sound defaults to whether MIDI is supported; otherwise any nonzero
	    // byte means on.
	    GameScreen.setSoundEnabled(sound == null ? GameScreen.isMidiSupported() : sound[0] != 0);

	    GameScreen.playMidi(tune, -1);

	    GameScreen.setStateScript(SOFT_KEY_SCRIPT);

	    // Soft keys give no slot until script entries are applied; these two calls make the left
	    // and right soft keys yield 0 and 1, which the loop reads.
	    GameScreen.applyState(0);

	    GameScreen.applyState(1);

	  }

	  public final void run() {

	    // Packed animation position: time sits in the upper 16 bits and the frame index from bit
	    // 2, as SpriteTest's values show.
	    int state = 1;

	    int x = GameScreen.screenWidth >> 1;

	    int mode = 0;

	    int height = 0;

	    frames.computeBounds(target);

	    while (running) {

	      // While the screen is hidden (state 1), nothing is updated or drawn.
	      if (CanvasState.state != 1) {

	        if (CanvasState.state == 4) {

	          // After a size change the scanline buffer is reallocated for the new width;
	          // resetting to 3 makes this happen once.
	          GameScreen.allocScanline();

	          CanvasState.setState(3);

	        } 

	        GameScreen.flushInput();

	        // Moves a queued soft key into activeSlot for this tick only.
	        GameScreen.promoteQueuedSlot();

	        if (GameScreen.activeSlot == 0) {

	          GameScreen.setSoundEnabled(!GameScreen.isSoundEnabled());

	          // Turning sound off stops the tune, so after each toggle this restarts it only if
	          // sound is now on.
	          GameScreen.playMidi(tune, -1);

	          GameScreen.saveRecord("settings", 0, new byte[] { (byte) (GameScreen.isSoundEnabled() ? 1 : 0) });

	        } else if (GameScreen.activeSlot == 1) {

	          // Frees the player and the archive before notifying the platform; the return ends
	          // the loop thread.
	          GameScreen.releasePlayer(tune);

	          GameScreen.closeArchive();

	          notifyDestroyed();

	          return;

	        } 

	        // LEFT and RIGHT move the animation; FIRE toggles its mirrored drawing.
	        if ((GameScreen.repeatedKeys & 8192) != 0)

	          x -= 2; 

	        if ((GameScreen.repeatedKeys & 16384) != 0)

	          x += 2; 

	        // FIRE reads pressedKeys so one press flips the mirror once, while held LEFT and RIGHT
	        // keep moving through repeatedKeys.
	        if ((GameScreen.pressedKeys & 131072) != 0)

	          mode ^= 4; 

	        state = frames.resolvePosition(state, 1);

	        int width = GameScreen.screenWidth;

	        // setClipRect also moves the origin, so resetting it to the full screen keeps the
	        // clear and the sprites in screen coordinates.
	        GameScreen.setClipRect(0, 0, width, GameScreen.screenHeight);

	        GameScreen.fillScanline(background);

	        GameScreen.drawScanlines(0, width, GameScreen.screenHeight);

	        // Subtracting the bounds' midpoint centres the animation on x; with minX 0 and maxX 36
	        // it starts at x - 18.
	        frames.paintPoints(state, target, x - ((SpriteFrameSet.minX + SpriteFrameSet.maxX) >> 1), 40 - SpriteFrameSet.minY, mode);

	        // Cycles from 1 up to frame 0's height: with a height of 16, 16 becomes 16 % 16 + 1 =
	        // 1.
	        height = height % scaled.getFrameHeight(0) + 1;

	        // Draws the smallest scaled copy that is at least this tall, centred on the screen's
	        // middle column.
	        scaled.drawFrame(0, height, width >> 1, 120);

	        GameScreen.instance.flushGraphics();

	      } 

	      try {

	        Thread.sleep(50);

	      } catch (InterruptedException e) {


	      } 

	    } 

	  }

	}
