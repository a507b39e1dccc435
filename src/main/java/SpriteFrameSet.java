/*
 * Holds a timed animation whose frames are runs of points, each naming a sprite and an offset.
 * load reads one archive entry through addPoint. resolvePosition advances a packed state word
 * through the cumulative frame end times, and paintPoints draws the points of the state's frame on
 * a PaintTarget. computeBounds writes the box covering every point into the shared static fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrameSet {
	  public static int minX = 0;
	  
	  public static int maxX = 0;
	  
	  public static int minY = 0;
	  
	  public static int maxY = 0;
	  
	  // Point triples (sprite, x, y); with flag 0x10 the last index of each frame follows them.
	  private short[] points;
	  
	  /**
	   * Cumulative end time of each frame; the last entry equals totalSpan.
	   */
	  private short[] frameEnds;
	  
	  private int pointCount;
	  
	  /**
	   * The low bits hold the playback mode read by resolvePosition, and 0x10 marks the index
	   * table.
	   */
	  private int flags;
	  
	  private int totalSpan;
	  
	  public SpriteFrameSet(int frameCount, int pointCount, int flags) {
	    this.pointCount = pointCount;
	    int size = pointCount * 3;
	    // When frames and points match, frame n is point n and no table is needed. Example: 3
	    // frames and 7 points need 21 + 3 shorts.
	    if (frameCount != pointCount) {
	      flags |= 0x10;
	      size += frameCount;
	    } 
	    this.points = new short[size];
	    this.frameEnds = new short[frameCount];
	    this.flags = flags;
	  }
	  
	  /**
	   * Each sprite spans from its negated offset to that point plus the target's frame size.
	   * Example: one point at (5, 3) with a 10 by 8 sprite gives minX -5, maxX 5, minY -3 and maxY
	   * 5.
	   */
	  public final void computeBounds(PaintTarget target) {
	    int left = 0;
	    int right = 0;
	    int top = 0;
	    int bottom = 0;
	    int runRight;
	    int runLeft = runRight = -this.points[1];
	    int runBottom;
	    int runTop = runBottom = -this.points[2];
	    for (int point = 0; point <= pointCount - 1; point++) {
	      int base = point * 3;
	      short sprite = this.points[base];
	      int width = target.frameWidth(sprite);
	      int height = target.frameHeight(sprite);
	      int x1 = -this.points[base + 1];
	      int y1 = -this.points[base + 2];
	      int x2 = x1 + width;
	      int y2 = y1 + height;
	      if (x1 < runLeft)
	        runLeft = x1; 
	      if (y1 < runTop)
	        runTop = y1; 
	      if (x2 > runRight)
	        runRight = x2; 
	      if (y2 > runBottom)
	        runBottom = y2; 
	      x1 = runLeft;
	      y1 = runTop;
	      x2 = runRight;
	      y2 = runBottom;
	      if (point == 0) {
	        left = x1;
	        top = y1;
	        right = x2;
	        bottom = y2;
	      } else {
	        if (x1 < left)
	          left = x1; 
	        if (y1 < top)
	          top = y1; 
	        if (x2 > right)
	          right = x2; 
	        if (y2 > bottom)
	          bottom = y2; 
	      } 
	    } 
	    minX = left;
	    minY = top;
	    maxX = right;
	    maxY = bottom;
	  }
	  
	  public final void addPoint(int frame, int pointIndex, int sprite, int span, int x, int y) {
	    int base = pointIndex * 3;
	    this.points[base++] = (short)sprite;
	    this.points[base++] = (short)x;
	    this.points[base] = (short)y;
	    if ((this.flags & 0x10) != 0) {
	      int offset = this.points.length - this.frameEnds.length;
	      // Each point of the frame overwrites this entry, so it ends as the frame's last point
	      // index.
	      this.points[offset + frame] = (short)pointIndex;
	    } 
	    // Only the frame's first point sets its end time. Example: spans 100, 50 and 80 give ends
	    // 100, 150 and 230, and totalSpan 230.
	    if (this.frameEnds[frame] == 0) {
	      this.frameEnds[frame] = (short)(frame == 0 ? span : (this.frameEnds[frame - 1] + span));
	      this.totalSpan += span;
	    } 
	  }
	  
	  // State packs time << 16 | frame << 2 | direction.
	  public final int resolvePosition(int state, int delta) {
	    int direction = state & 0x3;
	    // Frame occupies bits 2 to 15 and time, signed, the upper 16 bits; direction 1 plays
	    // forward, 2 backward, and 0 holds still.
	    int frame = (state & 0xFFFC) >>> 2;
	    int time = state >> 16;
	    switch (direction) {
	      case 1:
	        time += delta;
	        break;
	      case 2:
	        time -= delta;
	        break;
	    } 
	    // Mode 0 stops at either end without clamping time, mode 1 wraps time and restarts at
	    // frame 0, and mode 2 reverses direction.
	    switch (this.flags & ~0x10) {
	      case 0:
	        if (time >= this.totalSpan || time <= 0)
	          direction = 0; 
	        break;
	      case 1:
	        if (time >= this.totalSpan) {
	          time -= this.totalSpan;
	          frame = 0;
	        } 
	        break;
	      case 2:
	        if (time < 0) {
	          direction = 1;
	        } else if (time >= this.totalSpan) {
	          direction = 2;
	        } 
	        break;
	    } 
	    // The frame then walks through the end times. Example, mode 1 with ends 100, 150, 230:
	    // time 220, frame 2, playing forward, delta 30 gives 250, which wraps to 20 at frame 0, so
	    // the result is 20 << 16 | 1.
	    switch (direction) {
	      case 1:
	        int lastFrame = this.frameEnds.length - 1;
	        while (frame < lastFrame && time >= this.frameEnds[frame])
	          frame++; 
	        break;
	      case 2:
	        while (frame > 0 && time < this.frameEnds[frame - 1])
	          frame--; 
	        break;
	    } 
	    // Time must fit in 16 signed bits to survive the packing.
	    return time << 16 | frame << 2 | direction;
	  }
	  
	  public final void paintPoints(int state, PaintTarget target, int x, int y, int mode) {
	    int first = (state & 0xFFFC) >>> 2;
	    int last = first;
	    if ((this.flags & 0x10) != 0) {
	      // With the table, a frame's points run from one past the previous frame's last index to
	      // its own last index. Example: a table of 2, 4, 6 and frame 1 give points 3 to 4.
	      int offset = this.points.length - this.frameEnds.length + first;
	      if (first != 0)
	        first = this.points[offset - 1] + 1; 
	      last = this.points[offset];
	    } 
	    // Multiplying by 3 turns point indices into array offsets.
	    first += first << 1;
	    last += last << 1;
	    if (mode == 4) {
	      // In mode 4, sprite ids are shifted by half of spriteCount, and x is measured from the right
	      // edge of each frame.
	      int spriteOffset = target.spriteCount >> 1;
	      while (first <= last) {
	        int sprite = this.points[first] + spriteOffset;
	        target.drawSprite(sprite, this.points[first + 1] + x - target.frameWidth(sprite), y - this.points[first + 2]);
	        first += 3;
	      } 
	    } else {
	      while (first <= last) {
	    	    // Offsets are subtracted, matching the negated offsets that computeBounds
	    	    // measures.
	    	    target.drawSprite(this.points[first], x - this.points[first + 1], y - this.points[first + 2]);
	    	    first += 3;
	      } 
	    } 
	  }
	  
	  /**
	   * Entry layout: a skipped boolean, the frame and point counts, then for each frame its span,
	   * its point count and that many sprite, x, y records. The entry must exist, and the
	   * per-frame point counts must add up to the declared total.
	   */
	  public static SpriteFrameSet load(int entryId, int flags) throws IOException {
	      DataInputStream stream = GameScreen.seekArchiveEntry(entryId);
	      stream.readBoolean();
	      int frameCount = stream.readUnsignedByte();
	      int pointCount = stream.readUnsignedByte();
	      SpriteFrameSet frameSet = new SpriteFrameSet(frameCount, pointCount, flags);
	      int pointIndex = 0;
	      for (int frame = 0; frame < frameCount; frame++) {
	        int span = stream.readShort();
	        int framePoints = stream.readUnsignedByte();
	        for (int i = 0; i < framePoints; i++) {
	          int sprite = stream.readUnsignedByte();
	          int x = stream.readShort();
	          int y = stream.readShort();
	          frameSet.addPoint(frame, pointIndex, sprite, span, x, y);
	          pointIndex++;
	        } 
	      } 
	      return frameSet;
	  }
	  
	  /**
	   * Switches to looping mode 1 while keeping the table flag.
	   */
	  public final void setMode(int mode) {
	    int rangeFlag = this.flags & 0x10;
	    this.flags = 1;
	    this.flags |= rangeFlag;
	  }
	}
