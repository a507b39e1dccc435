import javax.microedition.lcdui.Image;

// Sets up MicroEmulator's headless device once for the tests, and a mutable Image whose
// Graphics stands in for the screen's.
final class Device {

  private static boolean started;

  static synchronized void start() {
    // Every test class calls this, and all share the one headless device.
    if (!started) {
      org.microemu.app.Headless.main(new String[] { "--quiet" });
      started = true;
    }
  }

  static Image canvas(int width, int height) {
    Image image = Image.createImage(width, height);
    // Points GameScreen's drawing at this image so tests can read pixels back.
    GameScreen.graphics = image.getGraphics();
    GameScreen.screenWidth = width;
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is dropped so tests compare plain RGB values.
    return rgb[0] & 0xFFFFFF;
  }
}
