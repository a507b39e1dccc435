/*
 * Forwards device loss and return from players to GameScreen, which stops or restarts a player
 * only when it is the current one.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayerListener implements PlayerListener {
	  public final void playerUpdate(Player player, String event, Object eventData) {
	    if (event == DEVICE_UNAVAILABLE) {
	      GameScreen.stopIfCurrent(player);
	    } else if (event == DEVICE_AVAILABLE) {
	      GameScreen.resumeIfCurrent(player);
	    } 
	  }
	}
