/*
 * Builds and draws shrunken copies of rectangles cut from an ARGB pixel array. buildScaledFrames
 * fills one slot with sixteen images, using sourcePixels, sourceWidth and the shared
 * scratchPixels. drawFrame and getFrameHeight read that slot afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledSpriteCache {

	short[] frameRects;
	
	  private Image[][] scaledFrames = new Image[18][];
	  
	  int[] sourcePixels;
	  
	  int sourceWidth;
	  
	  int sourceHeight;
	  
	  /**
	   * Must hold width times height of the largest copy, which is the full rectangle at step 0.
	   */
	  int[] scratchPixels;
	  
	  public final int getFrameHeight(int slot) {
	    return this.scaledFrames[slot][0].getHeight();
	  }
	  
	  // Builds 16 shrinking copies of one source rectangle (x, y, width, height in frameRects).
	  public final void buildScaledFrames(int slot, int rectIndex, int reservedX, int reservedY, boolean reservedFlag) {
	    short rectX = this.frameRects[rectIndex << 2];
	    short rectY = this.frameRects[(rectIndex << 2) + 1];
	    short rectW = this.frameRects[(rectIndex << 2) + 2];
	    short rectH = this.frameRects[(rectIndex << 2) + 3];
	    this.scaledFrames[slot] = new Image[16];
	    for (int step = 0; step < 16; step++) {
	      // 15-bit fixed point 1 / (1 + step / 4)
	      int scale = 1073741824 / (32768 + (step << 13));
	      // Example: step 4 gives scale 16384, half size, so a 40-wide rectangle becomes 20. Sizes
	      // never drop below 1.
	      int width = (this.frameRects[(rectIndex << 2) + 2] * scale) >> 15;
	      int height = (this.frameRects[(rectIndex << 2) + 3] * scale) >> 15;
	      if (width == 0)
	        width = 1; 
	      if (height == 0)
	        height = 1; 
	      // A copy the same size as the previous step reuses that image instead of resampling.
	      if (step > 0 && (this.scaledFrames[slot][step - 1]).getWidth() == width && (this.scaledFrames[slot][step - 1]).getHeight() == height) {
	        this.scaledFrames[slot][step] = this.scaledFrames[slot][step - 1];
	        continue;
	      } 
	      int[] src = this.sourcePixels;
	      int[] dst = this.scratchPixels;
	      int dstIndex = 0;
	      // Nearest-neighbour sampling in 15-bit fixed point. Starting half a step in makes each
	      // output pixel take the source pixel under its centre.
	      int stepX = (rectW << 15) / width;
	      int stepY = (rectH << 15) / height;
	      int startX = (rectX << 15) + (stepX >> 1);
	      int posY = (rectY << 15) + (stepY >> 1);
	      for (int row = 0; row < height; row++) {
	        int rowStart = (posY >> 15) * this.sourceWidth;
	        int posX = startX;
	        for (int col = 0; col < width; col++) {
	          dst[dstIndex + col] = src[rowStart + (posX >> 15)];
	          posX += stepX;
	        } 
	        posY += stepY;
	        dstIndex += width;
	      } 
	      this.scaledFrames[slot][step] = Image.createRGBImage(this.scratchPixels, width, height, true);
	    } 
	  }
	  
	  // Draws the largest copy whose height does not exceed the requested height.
	  public final void drawFrame(int slot, int height, int x, int y) {
	    if (height < 1)
	      return; 
	    int index;
	    // Scans from the smallest copy toward the largest and stops at the first whose height
	    // reaches the requested height; if none does, index 0, the full-size copy, is drawn.
	    // Example: a 40-high rectangle gives heights 40, 31, 26 and so on, so a request of 30
	    // stops at the 31-high copy.
	    for (index = (this.scaledFrames[slot]).length - 1; index > 0 && this.scaledFrames[slot][index].getHeight() < height; index--);
	    GameScreen.graphics.drawImage(this.scaledFrames[slot][index], x, y, Graphics.TOP | Graphics.HCENTER);
	  }
	
}
