import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The sprite sheet a SpriteFrameSet paints with: frames cut from one Image by rectangles
// (x, y, width, height per frame). Ids from spriteCount / 2 up are the same frames mirrored.
public final class PaintTarget {

	  // The number of frame ids, mirrored copies included.
	  public int spriteCount;

	  private final Image image;

	  private final short[] frameRects;

	  public PaintTarget(Image image, short[] frameRects) {

	    this.image = image;

	    this.frameRects = frameRects;

	    // Two ids per rectangle, so 3 rectangles (12 shorts) give ids 0 to 5, and 3 to 5 are
	    // mirrored.
	    spriteCount = (frameRects.length >> 2) << 1;

	  }

	  public final int frameWidth(int sprite) {

	    // Mirrored ids wrap to their plain frame's rectangle. With 6 ids, id 4 reads frame 1.
	    return frameRects[((sprite % (spriteCount >> 1)) << 2) + 2];

	  }

	  public final int frameHeight(int sprite) {

	    return frameRects[((sprite % (spriteCount >> 1)) << 2) + 3];

	  }

	  public final void drawSprite(int sprite, int x, int y) {

	    int base = (sprite % (spriteCount >> 1)) << 2;

	    // The region's top-left stays at (x, y) whether mirrored or not.
	    GameScreen.graphics.drawRegion(image, frameRects[base], frameRects[base + 1], frameRects[base + 2], frameRects[base + 3],
	        sprite < (spriteCount >> 1) ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);

	  }

	}
