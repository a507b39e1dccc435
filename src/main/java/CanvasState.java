// The screen's state for the game loop to read: 1 hidden, 3 shown, 4 size changed.
public final class CanvasState {

	  /**
	   * Starts at 0, and the loop skips frames only when this is 1, so 0 counts as shown.
	   */
	  public static int state;

	  public static void setState(int newState) {

	    state = newState;

	  }

	}
