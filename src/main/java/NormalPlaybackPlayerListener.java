import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class NormalPlaybackPlayerListener implements PlayerListener {
	private PlayerInterface playerInterface;

	public NormalPlaybackPlayerListener(PlayerInterface playerInterface) {
		this.playerInterface = playerInterface;
	}

	/*
	 * Callback that moves on to the next track when the current one ends
	 * 
	 * @see
	 * javax.microedition.media.PlayerListener#playerUpdate(javax.microedition
	 * .media.Player, java.lang.String, java.lang.Object)
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		// END_OF_MEDIA comes from PlayerListener. Only this event advances the playlist; every
		// other event is ignored.
		if (event.equalsIgnoreCase(END_OF_MEDIA)) {
			playerInterface.playNextTrack();
		}
	}

}
