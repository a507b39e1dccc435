/*
 * Serves as the full-screen canvas and as a static toolkit around it. The constructor publishes
 * the instance, its off-screen Graphics and its size in static fields that the other helpers read,
 * so it must run before any of them. Key callbacks fold events into private masks that flushInput
 * publishes once per frame, and certain keys queue a script index that promoteQueuedSlot makes
 * active. MIDI players sit in a ten-slot table with one current player, which MidiPlayerListener
 * pauses and resumes. Other helpers read records, archive entries, PNG data and images, and draw
 * filled rows.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas {

	  public static GameScreen instance;

	  public static Graphics graphics;

	  public static int screenWidth;

	  public static int screenHeight;

	  /**
	   * Slots handed out by loadMidi; a null entry is free and is the only kind loadMidi will
	   * fill.
	   */
	  private final static Player[] players = new Player[10];

	  private final static MidiPlayerListener playerListener = new MidiPlayerListener();

	  private static boolean soundEnabled = true;

	  /**
	   * The one player started by playMidi; stopIfCurrent and resumeIfCurrent compare against it
	   * by identity.
	   */
	  private static Player currentPlayer;

	  /**
	   * Script read by applyState; the byte at each position decides which slot indices record
	   * that position.
	   */
	  private static byte[] stateBytes;

	  static {
	    byte[] pngSignature = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

	    byte[] iendChunk = { 0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };

	    byte[] trnsChunk = { 0, 0, 0, 1, 0x74, 0x52, 0x4E, 0x53, 0, 0x40, (byte) 0xE6, (byte) 0xD8, 0x66 };
	  }

	  /**
	   * Slot indices hold positions in stateBytes, or -1 when unset; queueSlot copies one of them
	   * into queuedSlot.
	   */
	  private static int slot0Index = -1;

	  private static int slot1Index = -1;

	  private static int slot2Index = -1;

	  public static int activeSlot = -1;

	  private static int queuedSlot = -1;

	  public static int pressedKeys;

	  public static int releasedKeys;

	  public static int repeatedKeys;

	  public static boolean anyKeyPressed;

	  /**
	   * Filled by the key callbacks between frames; flushInput copies them to the public fields
	   * and clears them.
	   */
	  private static int pressedMask;

	  private static int releasedMask;

	  private static int repeatedMask;

	  private static boolean keyPressedFlag;

	  public GameScreen() {

	    // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
	    // instead of suppressing them.
	    super(false);

	    setFullScreenMode(true);

	    instance = this;

	    // GameCanvas hands out a Graphics on its off-screen buffer; every static drawing helper
	    // goes through this one object.
	    graphics = getGraphics();

	    screenWidth = getWidth();

	    screenHeight = getHeight();

	  }

	  /**
	   * The cached size changes before the state change is reported; the scanline buffer keeps its
	   * old width until allocScanline runs again.
	   */
	  protected final void sizeChanged(int width, int height) {

	    screenWidth = width;

	    screenHeight = height;

	    CanvasState.setState(4);

	  }

	  protected final void showNotify() {

	    CanvasState.setState(3);

	  }

	  protected final void hideNotify() {

	    CanvasState.setState(1);

	  }

	  /**
	   * Stop and deallocate sit in separate try blocks so a failed stop still releases resources;
	   * the player itself stays in its slot.
	   */
	  private static void stopCurrentPlayer() {

	    if (currentPlayer != null) {

	      try {

	        currentPlayer.stop();

	      } catch (Exception e) {


	      } 
	      try {

	        currentPlayer.deallocate();

	      } catch (Exception e) {


	      } 

	      currentPlayer = null;

	    } 

	  }

	  /**
	   * Passing null asks for the types of every protocol; any failure while querying counts as no
	   * MIDI support.
	   */
	  public static boolean isMidiSupported() {

	    try {

	      String[] contentTypes = Manager.getSupportedContentTypes(null);

	      for (int i = contentTypes.length - 1; i >= 0; i--) {

	        if (contentTypes[i].equals("audio/midi"))

	          return true; 

	      } 

	      return false;

	    } catch (Exception e) {

	      return false;

	    } 

	  }

	  public static boolean isSoundEnabled() {

	    return soundEnabled;

	  }

	  /**
	   * Disabling stops the current player without deallocating it and forgets it, so the next
	   * playMidi will not stop it again; the player stays loaded in its slot.
	   */
	  public static void setSoundEnabled(boolean enabled) {

	    soundEnabled = enabled;

	    if (!enabled && currentPlayer != null) {

	      try {

	        currentPlayer.stop();

	      } catch (Exception e) {


	      } 

	      currentPlayer = null;

	    } 

	  }

	  /**
	   * Takes the lowest free slot, or returns -1 if all ten are taken. Each step swallows its own
	   * exception: a missing resource leaves the stream null, createPlayer then fails and player
	   * stays null, so -1 comes back and the slot stays free. A player that was created is kept
	   * even if realize or addPlayerListener failed. Example: with slots 0 and 1 in use,
	   * loadMidi("title") opens resource title.mid and returns 2.
	   */
	  public static int loadMidi(String name) {

	    int slot = -1;

	    boolean found = false;

	    for (int i = 0; i < 10 && (slot < 0); i++) {

	      if (players[i] == null) {

	        found = true;

	        slot = i;

	      }

	    }

	    if (!found)

	      return -1;

	    InputStream stream = null;

	    try {

	      stream = instance.getClass().getResourceAsStream(new StringBuffer().append(name).append(".mid").toString());

	    } catch (Exception e) {


	    } 

	    Player player = null;

	    try {

	      player = Manager.createPlayer(stream, "audio/midi");

	    } catch (Exception e) {


	    } 

	    try {

	      player.realize();

	    } catch (Exception e) {


	    } 

	    try {

	      player.addPlayerListener(playerListener);

	    } catch (Exception e) {


	    } 

	    if (player != null) {

	      players[slot] = player;

	      return slot;

	    } 

	    return -1;

	  }

	  /**
	   * Ignored for an out-of-range or empty slot and while sound is off. The previous player is
	   * stopped and deallocated first so only one plays; loopCount follows Player.setLoopCount,
	   * where -1 loops forever. The player becomes current even if start failed.
	   */
	  public static void playMidi(int slot, int loopCount) {

	    if (slot < 0 || slot >= 10 || (!soundEnabled) || players[slot] == null)

	      return; 

	    stopCurrentPlayer();

	    Player player = players[slot];

	    try {

	      player.prefetch();

	    } catch (Exception e) {


	    } 

	    try {

	      player.setLoopCount(loopCount);

	    } catch (Exception e) {


	    } 

	    try {

	      player.start();

	    } catch (Exception e) {


	    } 

	    currentPlayer = player;

	  }

	  /**
	   * Called from MidiPlayerListener; events from any player other than the current one are
	   * ignored. currentPlayer is kept, so resumeIfCurrent can restart the same player.
	   */
	  static void stopIfCurrent(Player player) {

	    if (player == currentPlayer) {

	      try {

	        currentPlayer.stop();

	      } catch (Exception e) {


	      } 

	    } 

	  }

	  static void resumeIfCurrent(Player player) {

	    if (player == currentPlayer) {

	      try {

	        currentPlayer.start();

	      } catch (Exception e) {


	      } 

	    } 

	  }

	  /**
	   * Out-of-range or empty slots are ignored. The current player is stopped and deallocated
	   * first, then the listener is detached and the player closed, which frees the slot for
	   * loadMidi.
	   */
	  public static void releasePlayer(int slot) {

	    if (slot < 0 || slot >= 10 || players[slot] == null) {

	      return;

	    } 

	    if (currentPlayer == players[slot])

	      stopCurrentPlayer(); 

	    try {

	      players[slot].removePlayerListener(playerListener);

	    } catch (Exception e) {


	    } 

	    try {

	      players[slot].close();

	    } catch (Exception e) {


	    } 

	    players[slot] = null;

	  }

	  /**
	   * The slot indices, the active slot and the queued slot are cleared before the new script
	   * takes over, so no index points into the old script.
	   */
	  public static void setStateScript(byte[] script) {

	    resetStates();

	    stateBytes = script;

	  }

	  /**
	   * The byte at index picks which slots record index: 0 sets slot 0, 1 sets slots 1 and 2, 2
	   * sets slots 0 and 2, and other values change nothing. setStateScript must have run and
	   * index must lie inside the script. Example: stateBytes[7] == 2 makes getSlot(0) and
	   * getSlot(2) return 7.
	   */
	  public static void applyState(int index) {

	    switch (stateBytes[index]) {

	      case 0:

	        slot0Index = index;

	        return;

	      case 1:

	        slot1Index = index;

	        slot2Index = index;

	        return;

	      case 2:

	        slot0Index = index;

	        slot2Index = index;

	        break;

	    } 

	  }

	  public static void resetStates() {

	    slot0Index = -1;

	    slot1Index = -1;

	    slot2Index = -1;

	    activeSlot = -1;

	    queuedSlot = -1;

	  }

	  /**
	   * With nothing queued, activeSlot becomes -1.
	   */
	  public static void promoteQueuedSlot() {

	    activeSlot = queuedSlot;

	    queuedSlot = -1;

	  }

	  /**
	   * 0 and 2 select their own slots; any other value falls back to slot 1.
	   */
	  public static int getSlot(int which) {

	    if (which == 0)

	      return slot0Index; 

	    if (which == 2)

	      return slot2Index; 

	    return slot1Index;

	  }

	  /**
	   * Only a slot that has been set is queued; an unset one leaves any earlier queued value in
	   * place.
	   */
	  private static void queueSlot(int which) {

	    if (which == 0 && slot0Index >= 0) {

	      queuedSlot = slot0Index;

	    } else if (which == 1 && slot1Index >= 0) {

	      queuedSlot = slot1Index;

	    } else if (which == 2 && slot2Index >= 0) {

	      queuedSlot = slot2Index;

	    } 

	  }

	  /**
	   * Clears both the pending masks and the published fields, so keys held at that moment drop
	   * out of repeatedKeys until a new press or repeat event arrives.
	   */
	  public static void resetInput() {

	    pressedKeys = 0;

	    releasedKeys = 0;

	    repeatedKeys = 0;

	    anyKeyPressed = false;

	    pressedMask = 0;

	    releasedMask = 0;

	    repeatedMask = 0;

	    keyPressedFlag = false;

	  }

	  /**
	   * A key code of 0 sets no flag and maps to mask 0. keyToMask gives 0x40000 for codes -6 and
	   * 6 and 0x80000 for -7 and 7, queueing slot 0 or 1. The key bit enters both the pressed and
	   * the held masks.
	   */
	  protected final void keyPressed(int keyCode) {

	    if (keyCode != 0)

	      keyPressedFlag = true; 

	    int mask = keyToMask(keyCode);

	    if ((mask & 0x40000) != 0) {

	      queueSlot(0);

	    } else if ((mask & 0x80000) != 0) {

	      queueSlot(1);

	    } else if ((mask & 0x100000) != 0) {

	      queueSlot(2);

	    } 

	    pressedMask |= mask;

	    repeatedMask |= mask;

	  }

	  /**
	   * The bit stays in repeatedMask until flushInput has published the release.
	   */
	  protected final void keyReleased(int keyCode) {

	    releasedMask |= keyToMask(keyCode);

	  }

	  protected final void keyRepeated(int keyCode) {

	    int mask = keyToMask(keyCode);

	    if (keyCode != 0)

	      keyPressedFlag = true; 

	    repeatedMask |= mask;

	    // A repeat clears the key from this frame's pressed set, so pressedKeys reports only fresh
	    // presses.
	    pressedMask &= ~mask;

	  }

	  /**
	   * Call once per frame. Pressed and released bits last one frame, while held bits persist
	   * until a release. Example: FIRE pressed in frame 1 gives pressedKeys and repeatedKeys
	   * 131072. In frame 2 only repeatedKeys keeps it. The frame that sees the release reports the
	   * bit in both releasedKeys and repeatedKeys, then drops it from the held mask.
	   */
	  public static void flushInput() {

	    pressedKeys = pressedMask;

	    releasedKeys = releasedMask;

	    repeatedKeys = repeatedMask;

	    anyKeyPressed = keyPressedFlag;

	    pressedMask = 0;

	    releasedMask = 0;

	    repeatedMask &= ~releasedKeys;

	    keyPressedFlag = false;

	  }

	  /**
	   * Codes ±6 and ±7 give 0x40000 and 0x80000. Digit keys give 2 << digit, so '5' gives 64 and
	   * '9' gives 1024. Other codes fall back to game actions: UP 32768, LEFT 8192, RIGHT 16384,
	   * DOWN 65536 and FIRE 131072. A code that getGameAction rejects maps to 0.
	   */
	  private static int keyToMask(int keyCode) {

	    if (keyCode != 0) {

	      if (keyCode != -6 && keyCode != 6) {

	        if (keyCode != -7 && keyCode != 7) {

	          if (keyCode != 0) {

	            int mask = 0;

	            // '#', '*' and the digit keys
	            switch (keyCode) {

	              case KEY_POUND:

	                mask = 2048;

	                break;

	              case KEY_STAR:

	                mask = 4096;

	                break;

	              case KEY_NUM0:

	                mask = 2;

	                break;

	              case KEY_NUM1:

	                mask = 4;

	                break;

	              case KEY_NUM2:

	                mask = 8;

	                break;

	              case KEY_NUM3:

	                mask = 16;

	                break;

	              case KEY_NUM4:

	                mask = 32;

	                break;

	              case KEY_NUM5:

	                mask = 64;

	                break;

	              case KEY_NUM6:

	                mask = 128;

	                break;

	              case KEY_NUM7:

	                mask = 256;

	                break;

	              case KEY_NUM8:

	                mask = 512;

	                break;

	              case KEY_NUM9:

	                mask = 1024;

	                break;

	            }

	            if (mask == 0) {

	              try {

	                switch (instance.getGameAction(keyCode)) {

	                  case UP:

	                    mask = 32768;

	                    break;

	                  case LEFT:

	                    mask = 8192;

	                    break;

	                  case RIGHT:

	                    mask = 16384;

	                    break;

	                  case DOWN:

	                    mask = 65536;

	                    break;

	                  case FIRE:

	                    mask = 131072;

	                    break;

	                } 

	              } catch (IllegalArgumentException e) {

	                mask = 0;

	              } 

	            }

	            return mask;

	          }

	          return 1048576;

	        }

	        return 524288;

	      }

	      return 262144;

	    }

	    return 0;

	  }

	  /**
	   * Sets the translation absolutely rather than adding to it. Example: with the origin at (5,
	   * 5), a call with x 20 and y 30 translates by (15, 25), leaving the origin at (20, 30). The
	   * clip is then the width-by-height area at that origin. Does nothing before the constructor
	   * has run.
	   */
	  public static void setClipRect(int x, int y, int width, int height) {

	    if (graphics != null) {

	      graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);

	      graphics.setClip(0, 0, width, height);

	    } 

	  }

	  /**
	   * Bit 1 writes records to RecordStore, 2 writes the memory cache, 4 reads RecordStore and 8
	   * reads the cache; 15 enables all four.
	   */
	  public static int storageMode = 15;

	  /**
	   * The store is deleted and recreated, so data becomes its only record, record 1, which is
	   * the one loadRecord reads. Null data caches null and only deletes the store. slot indexes
	   * the three-entry cache. Failures are rethrown unchecked.
	   */
	  public static void saveRecord(String storeName, int slot, byte[] data) {

	    try {

	      if ((storageMode & 0x2) != 0)

	        cachedRecords[slot] = data; 

	      if ((storageMode & 0x1) == 0)

	        return; 

	      try {

	        RecordStore.deleteRecordStore(storeName);

	      } catch (RecordStoreNotFoundException e) {


	      } 

	      if (data == null)

	        return; 

	      RecordStore store = RecordStore.openRecordStore(storeName, true);

	      try {

	        store.addRecord(data, 0, data.length);

	      } finally {

	        store.closeRecordStore();

	      } 

	    } catch (Throwable thrown) {

	      throw GameScreen.<RuntimeException>sneakyThrow(thrown);

	    } 

	  }

	  private static final byte[][] cachedRecords = new byte[3][];

	  /**
	   * A cached copy wins when bit 8 is set. Otherwise, with bit 4, record 1 is read and also
	   * cached when bit 2 is set. With neither a cache hit nor bit 4 the result is null. A missing
	   * store makes openRecordStore throw RecordStoreNotFoundException, which is rethrown
	   * unchecked.
	   */
	  public static byte[] loadRecord(String storeName, int slot) {

	    try {

	      byte[] data;

	      if ((storageMode & 0x8) != 0 && (data = cachedRecords[slot]) != null)

	        return data; 

	      if ((storageMode & 0x4) == 0)

	        return null; 

	      RecordStore store = RecordStore.openRecordStore(storeName, false);

	      try {

	        data = store.getRecord(1);

	      } finally {

	        store.closeRecordStore();

	      } 

	      if ((storageMode & 0x2) != 0)

	        cachedRecords[slot] = data; 

	      return data;

	    } catch (Throwable thrown) {

	      throw GameScreen.<RuntimeException>sneakyThrow(thrown);

	    } 

	  }

	  // Reads a value prefixed by its byte width (1, 2 or 4); -1 for any other width.
	  public static int readSizedInt(DataInputStream stream) {

	    try {

	      // Example: bytes 02 01 2C give width 2 and return 300. 1- and 2-byte values are
	      // unsigned, 4-byte ones signed.
	      int size = stream.readUnsignedByte();

	      int value = -1;

	      switch (size) {

	        case 4:

	          value = stream.readInt();

	          break;

	        case 2:

	          value = stream.readUnsignedShort();

	          break;

	        case 1:

	          value = stream.readUnsignedByte();

	          break;

	      } 

	      return value;

	    } catch (Throwable thrown) {

	      throw GameScreen.<RuntimeException>sneakyThrow(thrown);

	    } 

	  }

	  /**
	   * Position of the last sought entry, counted from the archive's reset point; -1 when the
	   * entry was not found.
	   */
	  private static int recordOffset;

	  private static DataInputStream archiveStream;



	  /**
	   * After the 4-byte length prefix, the stream must be able to reset to that spot. A small
	   * archive on a stream that supports mark is used directly, with a mark limit covering its
	   * length. Otherwise the whole length is read into memory, where ByteArrayInputStream resets
	   * to its start. Either way reset lands just after the length prefix.
	   */
	  public static void openArchive(String path) {

	    try {

	      DataInputStream stream = openResourceStream(path);

	      int length = stream.readInt();

	      if (length <= 65535 && stream.markSupported()) {

	        stream.mark(65535);

	        archiveStream = stream;

	        return;

	      } 

	      byte[] data = new byte[length];

	      stream.readFully(data);

	      stream.close();

	      archiveStream = new DataInputStream(new ByteArrayInputStream(data));

	    } catch (Throwable thrown) {

	      throw GameScreen.<RuntimeException>sneakyThrow(thrown);

	    } 

	  }

	  /**
	   * archiveStream is cleared only when close succeeds.
	   */
	  public static void closeArchive() {

	    if (archiveStream != null) {

	      try {

	        archiveStream.close();

	        archiveStream = null;

	      } catch (Exception e) {


	      } 

	    } 

	  }

	  /**
	   * Names without a leading slash get one, so "a.bin" and "/a.bin" open the same resource.
	   */
	  public static DataInputStream openResourceStream(String path) {

	    if (path.indexOf('/') != 0)

	      path = new StringBuffer().append("/").append(path).toString(); 

	    return new DataInputStream(instance.getClass().getResourceAsStream(path));

	  }

	  // Positions the archive stream at the given entry, or returns null if the entry does not exist.
	  public static DataInputStream seekArchiveEntry(int entryId) {

	    try {

	      DataInputStream stream = null;

	      recordOffset = -1;

	      // Only the low 12 bits select the entry, so 0x1003 seeks entry 3.
	      int entry = entryId & 4095;

	      archiveStream.reset();

	      // From the reset point the layout is: header size, entry count, then 8 bytes per entry
	      // whose second int is the data offset. An entry at or past the count leaves recordOffset
	      // at -1 and returns null.
	      int headerSize = archiveStream.readInt();

	      if (entry < archiveStream.readInt()) {

	        archiveStream.skipBytes(entry << 3);

	        archiveStream.readInt();

	        // Data lies past the two leading ints and headerSize more bytes. Example: headerSize
	        // 40 and a stored offset of 100 give position 148 from the reset point.
	        recordOffset = archiveStream.readInt() + headerSize + 8;

	      } 

	      if (recordOffset >= 0) {

	        archiveStream.reset();

	        archiveStream.skipBytes(recordOffset);

	        // The shared archive stream itself is returned, so the next seek moves every holder's
	        // position.
	        stream = archiveStream;

	      } 

	      return stream;

	    } catch (Throwable thrown) {

	      throw GameScreen.<RuntimeException>sneakyThrow(thrown);

	    } 

	  }

	  /**
	   * Follows the same slash rule as openResourceStream; an IOException from createImage is
	   * rethrown unchecked.
	   */
	  public static Image loadImage(String path) {

	    try {

	      return Image.createImage(path.indexOf('/') == 0 ? path : new StringBuffer().append("/").append(path).toString());

	    } catch (Throwable thrown) {

	      throw GameScreen.<RuntimeException>sneakyThrow(thrown);

	    } 

	  }

	  // Returns the first colour of a PNG's PLTE chunk.
	  public static int findPaletteColor(String path) {

	    try {

	      DataInputStream stream = openResourceStream(path);

	      stream.skipBytes(33);

	      int value = 0;

	      boolean found = false;

	      try {

	        do {

	          // Each chunk is read as length then type. A non-matching chunk skips its data plus
	          // the 4-byte trailer. For the matching chunk, its first three data bytes, shifted
	          // down, give 0xRRGGBB. If no chunk matches, reading past the end throws, and the
	          // exception is rethrown unchecked.
	          int chunkLength = stream.readInt();

	          if (stream.readInt() == 1347179589) {

	            value = stream.readInt() >>> 8;

	            found = true;

	            // continue jumps to the loop test, which now ends the loop.
	            continue;

	          } 

	          stream.skipBytes(chunkLength + 4);

	        } while (!found);

	      } finally {

	        stream.close();

	      } 

	      return value;

	    } catch (Throwable thrown) {

	      throw GameScreen.<RuntimeException>sneakyThrow(thrown);

	    } 

	  }

	  private static int[] scanlineBuffer;

	  /**
	   * A fresh array is all zeros, which matches currentFill 0, so fillScanline(0) can skip the
	   * fill.
	   */
	  public static void allocScanline() {

	    scanlineBuffer = new int[screenWidth];

	    currentFill = 0;

	  }

	  private static int currentFill;

	  public static void fillScanline(int color) {

	    // The buffer is refilled only when the colour changes; allocScanline must run first.
	    if (currentFill != color) {

	      currentFill = color;

	      int[] buffer = scanlineBuffer;

	      for (int i = buffer.length - 1; i >= 0; i--)

	        buffer[i] = color; 

	    } 

	  }

	  /**
	   * Draws the same row rows times, bottom row first, each at x 0 with alpha processing; width
	   * must not exceed the buffer length. Example: top 10 and rows 3 draw y 12, 11 and 10.
	   */
	  public static void drawScanlines(int top, int width, int rows) {

	    while (--rows >= 0)

	      graphics.drawRGB(scanlineBuffer, 0, scanlineBuffer.length, 0, top + rows, width, 1, true); 

	  }

	  // Rethrows a checked exception without declaring it.
	  @SuppressWarnings("unchecked")
	  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

	    // Callers bind T to RuntimeException, so no throws clause is required. The cast to T is
	    // erased, so no check runs and the original exception propagates unchanged. Callers put
	    // throw before the call so the compiler sees the path end.
	    throw (T) thrown;

	  }

	}
