import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import eltanor.QuadraPop;

/**
 * The game on the emulator's default device, whose 176x220 screen differs from the background.
 */
public class ScreenSizeTest {
	@Test
	public void otherScreenSizeShowsTheMessageAndAnyKeyQuits() throws Exception {
		Object game = Emulator.start(null, "eltanor.QuadraPop");
		Game.drawn();
		assertEquals(176, QuadraPop.width);
		assertEquals(13, QuadraPop.screenState);
		QuadraPop.canvas.keyPressed(Game.LEFT);
		Emulator.waitFor("the MIDlet to quit", () -> MIDletBridge.getCurrentMIDlet() != game);
	}
}
