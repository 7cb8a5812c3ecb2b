/*
 * Opens the exit question from the menu with the host's key codes, answers yes, and checks that
 * the game loop and the light controller stop, the MIDlet ends and the first music player slot is
 * left empty.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The exit question's "yes" ends the MIDlet.
 */
public class ExitTest
{
	@Test
	public void yesEndsTheMidlet() throws Exception
	{
		SimonCanvas canvas = GameHost.start();

		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor("the exit question", 2000, () -> canvas.state == 25 && canvas.subStep == 1);
		// Right soft answers yes here; MenuTest shows left soft answering no.
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the game loop's end", 3000, () -> !canvas.running);
		GameHost.waitFor("the light controller's end", 1000, () -> !canvas.lights.running);
		GameHost.waitFor("the MIDlet's end", 1000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameHost.midlet);
		assertNull(canvas.audio.musicPlayers[0]);
	}
}

// EOF
