/*
 * Checks GameScreen's static services one by one in the headless emulator, using a single screen
 * instance: key events folded into masks by flushInput, soft keys mapped through the state script,
 * record saving by storageMode, scanline fills and clipping, visibility states, archive reading,
 * and MIDI players that follow the sound setting. Tests share static state, so each one resets or
 * sets what it reads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {

  private static GameScreen screen;

  @BeforeClass
  public static void setUp() {
    Device.start();
    screen = new GameScreen();
  }

  @Test
  public void keysReachTheMasksFlushInputReports() {
    // Clears anything left by an earlier test, so only the presses below count.
    GameScreen.resetInput();
    int left = screen.getKeyCode(Canvas.LEFT);
    screen.keyPressed('5');
    screen.keyPressed('#');
    screen.keyPressed('*');
    screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
    screen.keyPressed(-6);
    screen.keyPressed(-7);
    screen.keyPressed(left);
    screen.keyRepeated(left);
    GameScreen.flushInput();
    // Each key sets its own bit: '5' 64, '#' 2048, '*' 4096, FIRE 131072, left soft 0x40000, right
    // soft 0x80000. LEFT repeated before the flush, so it shows only in repeatedKeys.
    assertEquals(64 | 2048 | 4096 | 131072 | 0x40000 | 0x80000, GameScreen.pressedKeys);
    assertEquals(GameScreen.pressedKeys | 8192, GameScreen.repeatedKeys);
    assertTrue(GameScreen.anyKeyPressed);

    // A repeat stays latched until its release has been read.
    GameScreen.flushInput();
    // A flush with no new events clears the one-tick pressed mask and the any-key flag.
    assertEquals(0, GameScreen.pressedKeys);
    assertFalse(GameScreen.anyKeyPressed);
    assertEquals(8192, GameScreen.repeatedKeys & 8192);
    screen.keyReleased(left);
    GameScreen.flushInput();
    // The release appears in releasedKeys on the next flush, and the repeat bit goes on the flush
    // after that.
    assertEquals(8192, GameScreen.releasedKeys);
    GameScreen.flushInput();
    assertEquals(0, GameScreen.repeatedKeys & 8192);

    // A code that is neither a digit nor a game action maps to nothing.
    screen.keyPressed(999);
    GameScreen.flushInput();
    assertEquals(0, GameScreen.pressedKeys);
    // An unmapped code sets no mask bit but still counts as a key press.
    assertTrue(GameScreen.anyKeyPressed);
    screen.keyPressed('5');
    // resetInput discards a press that arrived since the last flush.
    GameScreen.resetInput();
    GameScreen.flushInput();
    assertEquals(0, GameScreen.repeatedKeys | GameScreen.pressedKeys);
    assertFalse(GameScreen.anyKeyPressed);
  }

  @Test
  public void softKeysQueueTheScriptSlots() {
    GameScreen.resetInput();
    GameScreen.setStateScript(new byte[] { 0, 1, 2, 7 });
    screen.keyPressed(-6);
    GameScreen.promoteQueuedSlot();
    // Before any script entry is applied, a soft key yields -1.
    assertEquals(-1, GameScreen.activeSlot);
    for (int i = 0; i < 4; i++)
      GameScreen.applyState(i);
    // Applying entries 0 to 3 of the script {0, 1, 2, 7} leaves slots 0, 1 and 2 holding 2, 1 and
    // 2.
    assertEquals(2, GameScreen.getSlot(0));
    assertEquals(1, GameScreen.getSlot(1));
    assertEquals(2, GameScreen.getSlot(2));
    screen.keyPressed(-6);
    GameScreen.promoteQueuedSlot();
    // The left soft key activates slot 0's value, and the next promote finds nothing queued.
    assertEquals(2, GameScreen.activeSlot);
    GameScreen.promoteQueuedSlot();
    assertEquals(-1, GameScreen.activeSlot);
    screen.keyPressed(-7);
    GameScreen.promoteQueuedSlot();
    // The right soft key activates slot 1's value.
    assertEquals(1, GameScreen.activeSlot);
  }

  @Test
  public void savesFollowStorageMode() throws Exception {
    GameScreen.saveRecord("save", 2, new byte[] { 1 });
    RecordStore store = RecordStore.openRecordStore("save", false);
    assertEquals(1, store.getRecord(1)[0]);
    store.closeRecordStore();
    // Under storageMode 1 the second save does not replace what mode 15 reads back; mode 4 sees it
    // and mode 3 finds nothing.
    GameScreen.storageMode = 1;
    GameScreen.saveRecord("save", 2, new byte[] { 2 });
    GameScreen.storageMode = 15;
    assertEquals(1, GameScreen.loadRecord("save", 2)[0]);
    GameScreen.storageMode = 4;
    assertEquals(2, GameScreen.loadRecord("save", 2)[0]);
    GameScreen.storageMode = 3;
    assertNull(GameScreen.loadRecord("save", 2));
    // Saving null deletes the store, so a later load fails with RecordStoreNotFoundException.
    GameScreen.saveRecord("save", 2, null);
    GameScreen.storageMode = 15;
    try {
      GameScreen.loadRecord("save", 2);
      fail("the store was deleted");
    } catch (Exception expected) {
      assertTrue(expected instanceof RecordStoreNotFoundException);
    }
  }

  @Test
  public void scanlinesFillRowsAndClipIsAbsolute() {
    Image image = Device.canvas(8, 4);
    GameScreen.allocScanline();
    GameScreen.fillScanline(0xFF00FF00);
    // Paints rows 1 and 2 across columns 0 to 4; the pixel checks on both sides confirm each edge.
    GameScreen.drawScanlines(1, 5, 2);
    assertEquals(0x00FF00, Device.pixel(image, 0, 1));
    assertEquals(0x00FF00, Device.pixel(image, 4, 2));
    assertEquals(0xFFFFFF, Device.pixel(image, 5, 1));
    assertEquals(0xFFFFFF, Device.pixel(image, 0, 3));
    GameScreen.setClipRect(2, 1, 3, 2);
    // A second call replaces the first instead of intersecting with it: the origin is (1, 3), and
    // the clip starts at 0 in the new coordinates with width 4.
    GameScreen.setClipRect(1, 3, 4, 1);
    assertEquals(1, GameScreen.graphics.getTranslateX());
    assertEquals(3, GameScreen.graphics.getTranslateY());
    assertEquals(0, GameScreen.graphics.getClipX());
    assertEquals(4, GameScreen.graphics.getClipWidth());
  }

  @Test
  public void reallocatedScanlineIsFilledAgainWithTheSameColour() {
    Image image = Device.canvas(8, 4);
    GameScreen.allocScanline();
    // After reallocation, filling again with an unchanged colour must still reach the new buffer.
    GameScreen.fillScanline(0xFF00FF00);
    GameScreen.allocScanline();
    GameScreen.fillScanline(0xFF00FF00);
    GameScreen.drawScanlines(0, 8, 1);
    assertEquals(0x00FF00, Device.pixel(image, 0, 0));
  }

  @Test
  public void screenStatesReachCanvasState() {
    screen.showNotify();
    assertEquals(3, CanvasState.state);
    screen.hideNotify();
    assertEquals(1, CanvasState.state);
    // A size change also updates the stored width.
    screen.sizeChanged(100, 50);
    assertEquals(4, CanvasState.state);
    assertEquals(100, GameScreen.screenWidth);
  }

  @Test
  public void shippedArchiveAndSheet() throws Exception {
    GameScreen.openArchive("game.dat");
    SpriteFrameSet frames = SpriteFrameSet.load(0, 0);
    DataInputStream stream = GameScreen.seekArchiveEntry(1);
    short[] rects = new short[GameScreen.readSizedInt(stream) << 2];
    for (int i = 0; i < rects.length; i++)
      rects[i] = (short) GameScreen.readSizedInt(stream);
    // Three frames: two of 16x16 side by side and one of 32x32.
    assertArrayEquals(new short[] { 0, 0, 16, 16, 16, 0, 16, 16, 32, 0, 32, 32 }, rects);
    frames.computeBounds(new PaintTarget(GameScreen.loadImage("sheet.png"), rects));
    assertEquals(36, SpriteFrameSet.maxX);
    assertEquals(24, SpriteFrameSet.maxY);
    // Seeking a missing entry gives null instead of throwing.
    assertNull(GameScreen.seekArchiveEntry(2));
    GameScreen.closeArchive();
    // A length byte of 3 followed by only two bytes gives -1.
    assertEquals(-1, GameScreen.readSizedInt(new DataInputStream(new ByteArrayInputStream(new byte[] { 3, 0, 0 }))));
    assertEquals(0x203050, GameScreen.findPaletteColor("sheet.png"));

    // An archive past mark's 65535 bytes still seeks back to its start.
    DataOutputStream out = new DataOutputStream(new FileOutputStream(
        new File(new File(GameScreenTest.class.getResource("/").toURI()), "big.dat")));
    out.writeInt(70018);
    out.writeInt(8);
    out.writeInt(1);
    out.writeInt(0);
    out.writeInt(70000);
    out.write(new byte[70000]);
    out.write(new byte[] { 1, 42 });
    out.close();
    GameScreen.openArchive("big.dat");
    // Seeking entry 0 twice reads 42 both times, so the second seek returns to the start even
    // across more than 65535 bytes.
    for (int i = 0; i < 2; i++)
      assertEquals(42, GameScreen.readSizedInt(GameScreen.seekArchiveEntry(0)));
    GameScreen.closeArchive();
  }

  @Test
  public void musicFollowsTheSoundSettingAndTheDevice() throws Exception {
    // Ten slots; an eleventh tune gets none.
    int slot = GameScreen.loadMidi("/tune");
    for (int i = 1; i < 10; i++)
      assertEquals(slot + i, GameScreen.loadMidi("/tune"));
    assertEquals(-1, GameScreen.loadMidi("/tune"));
    // Releases the extra players so only the first slot stays loaded.
    for (int i = 1; i < 10; i++)
      GameScreen.releasePlayer(slot + i);
    // The player array is private, so reflection is used to check the player's state directly.
    java.lang.reflect.Field field = GameScreen.class.getDeclaredField("players");
    field.setAccessible(true);
    Player player = ((Player[]) field.get(null))[slot];
    GameScreen.setSoundEnabled(true);
    GameScreen.playMidi(slot, -1);
    assertEquals(Player.STARTED, player.getState());
    GameScreen.setSoundEnabled(false);
    // Disabling sound stops a playing tune, and playMidi then leaves it stopped.
    assertEquals(Player.PREFETCHED, player.getState());
    GameScreen.playMidi(slot, -1);
    assertEquals(Player.PREFETCHED, player.getState());

    GameScreen.setSoundEnabled(true);
    GameScreen.playMidi(slot, -1);
    MidiPlayerListener listener = new MidiPlayerListener();
    // A lost audio device stops the tune, and its return restarts the tune because sound is on.
    listener.playerUpdate(player, PlayerListener.DEVICE_UNAVAILABLE, null);
    assertEquals(Player.PREFETCHED, player.getState());
    listener.playerUpdate(player, PlayerListener.DEVICE_AVAILABLE, null);
    assertEquals(Player.STARTED, player.getState());
    GameScreen.releasePlayer(slot);
    // Releasing a slot closes its player and empties the slot.
    assertNull(((Player[]) field.get(null))[slot]);
    assertEquals(Player.CLOSED, player.getState());
  }
}
