import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in the headless host, as the README's start command does,
 * and sends keys to its canvas with the codes the host sends.
 */
final class GameHost
{
	/**
	 * These are the codes the host sends for the arrows, fire and soft keys; 49 is
	 * Canvas.KEY_NUM1.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49;
	// the keys of pads 0 top, 1 right, 2 bottom, 3 left
	static final int[] PAD_KEYS = {UP, RIGHT, DOWN, LEFT};

	static Main midlet;
	static SimonCanvas canvas;

	static SimonCanvas start() throws Exception
	{
		// The MIDlet starts once per JVM and every test class shares this canvas, so each test
		// leaves the menu on its main page.
		if (canvas == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640",
				"--impl", "org.microemu.cldc.file.FileSystem", "Main"});
			waitFor("the MIDlet starts", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Main
				&& ((Main) MIDletBridge.getCurrentMIDlet()).canvas != null);
			midlet = (Main) MIDletBridge.getCurrentMIDlet();
			canvas = midlet.canvas;
			waitFor("the menu opens", 20000, () -> canvas.state == 20);
		}
		return canvas;
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// Polls every 5 ms and fails through the assertion once ms has passed.
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Presses a key for two frames, then waits two frames. */
	static void press(int key) throws InterruptedException
	{
		canvas.keyPressed(key);
		// Holding the key past a frame makes it count as held there. The press event itself stays
		// latched until the next frame reads it.
		Thread.sleep(160);
		canvas.keyReleased(key);
		Thread.sleep(160);
	}

	static boolean soundPlaying()
	{
		for (Player p : canvas.audio.soundPlayers) {
			if (p.getState() == Player.STARTED) return true;
		}
		return false;
	}

	/** Opens main menu entry 0 (play) or 1 (hard play) and starts from the ready panel. */
	static void startGame(int entry) throws InterruptedException
	{
		while (canvas.stateValues[7] != entry) press(DOWN);
		press(FIRE);
		waitFor("the ready panel", 5000, () -> canvas.state == 40 && canvas.stateValues[1] == 1);
		press(KEY_1);
		waitFor("the first round", 5000, () -> canvas.stateValues[1] >= 2);
	}

	/**
	 * Waits for the board to play the round's sequence, then repeats it with the pad keys.
	 * Returns the shortest time a step of the sequence was shown.
	 */
	static long playRound() throws InterruptedException
	{
		long shortest = Long.MAX_VALUE;

		waitFor("the sequence", 5000, () -> canvas.stateValues[1] == 4);
		// Each step is timed from the moment stateValues[1] turns 4 until it leaves 4.
		while (canvas.stateValues[1] != 5) {
			long shown = System.currentTimeMillis();
			waitFor("a step's end", 5000, () -> canvas.stateValues[1] != 4);
			shortest = Math.min(shortest, System.currentTimeMillis() - shown);
			waitFor("the next step", 5000, () -> canvas.stateValues[1] == 4 || canvas.stateValues[1] == 5);
		}
		for (int pad : canvas.answerSequence) {
			// Presses are spaced by the pad sounds rather than by a fixed delay.
			waitFor("the pad sound's end", 5000, () -> !soundPlaying());
			press(PAD_KEYS[pad]);
		}
		return shortest;
	}

	/** Waits for the player's turn and presses a pad the sequence does not want. */
	static void loseRound() throws InterruptedException
	{
		waitFor("the player's turn", 10000, () -> canvas.stateValues[1] == 5);
		// (first + 1) % 4 is always a pad other than the first wanted one; 3 gives 0.
		press(PAD_KEYS[(canvas.answerSequence[0] + 1) % 4]);
		waitFor("the result panel", 5000, () -> canvas.stateValues[1] == 9);
	}
}

// EOF
