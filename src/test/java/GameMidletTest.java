/*
 * Runs the whole MIDlet in the headless emulator and drives it with raw soft key codes: the left
 * soft key (-6) flips sound and saves it, and the right soft key (-7) exits.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameMidletTest {

  // Waits for the game loop to turn sound to the given setting and save it, then reads it back.
  private static byte savedSound(boolean enabled) throws Exception {
    // Polls for up to 2 s, then waits a little longer so the loop's save, which follows the
    // toggle, has landed.
    for (int i = 0; i < 40 && GameScreen.isSoundEnabled() != enabled; i++)
      Thread.sleep(50);
    Thread.sleep(100);
    RecordStore store = RecordStore.openRecordStore("settings", false);
    byte sound = store.getRecord(1)[0];
    store.closeRecordStore();
    return sound;
  }

  @Test
  public void softKeysToggleSoundAndExit() throws Exception {
    Device.start();
    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--quiet", "GameMidlet" });
    GameScreen screen = GameScreen.instance;
    assertFalse(GameScreen.isSoundEnabled());
    screen.keyPressed(-6);
    screen.keyReleased(-6);
    assertEquals(1, savedSound(true));
    screen.keyPressed(-6);
    // A second press flips sound back even without a release in between.
    assertEquals(0, savedSound(false));

    screen.keyPressed(-7);
    boolean closed = false;
    for (int i = 0; i < 40 && !closed; i++) {
      Thread.sleep(50);
      try {
        // Once closeArchive has run, seeking throws NullPointerException.
        GameScreen.seekArchiveEntry(0);
      } catch (NullPointerException e) {
        closed = true;
      }
    }
    assertTrue("the archive is closed on exit", closed);
  }
}
