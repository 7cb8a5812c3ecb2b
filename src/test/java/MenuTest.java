/*
 * Drives the canvas that GameHost started through the menu with key presses and touches. It reads
 * the highlighted entry from stateValues[7] and the open page from stateValues[8], where 0 is the
 * main page and 6 the options page. All tests share one running game, so each one returns the
 * canvas to the main page. A test that toggles an option turns it back, because the next test
 * starts from wherever this one stopped. The settings test reads the saved record straight from
 * the record store and then reloads it into the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu, the options page, the saved settings and the exit question.
 */
public class MenuTest
{
	static SimonCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameHost.start();
	}

	/**
	 * Options is entry 2 on the main page; stepping down works from any entry because the
	 * highlight wraps.
	 */
	private static void openOptions() throws Exception
	{
		while (canvas.stateValues[7] != 2) GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the options page", 2000, () -> canvas.state == 20 && canvas.stateValues[8] == 6);
	}

	/**
	 * Highlights entry on the open page and fires it; on the options page, entry 8 leads back to
	 * the main page.
	 */
	private static void activate(int entry) throws Exception
	{
		while (canvas.stateValues[7] != entry) GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the menu", 2000, () -> canvas.state == 20);
	}

	@Test
	public void upAndDownMoveTheHighlightAndWrap() throws Exception
	{
		// Expects entry 0 highlighted on the main page; UP from 0 wraps to the last entry, 2.
		assertEquals(0, canvas.stateValues[7]);
		GameHost.press(GameHost.UP);
		assertEquals(2, canvas.stateValues[7]);
		GameHost.press(GameHost.DOWN);
		assertEquals(0, canvas.stateValues[7]);
		GameHost.press(GameHost.DOWN);
		assertEquals(1, canvas.stateValues[7]);

		// a key held down moves the highlight once
		canvas.keyPressed(GameHost.DOWN);
		// A hold of 800 ms spans many frames, against 160 ms for a press, yet the highlight moves
		// just from 1 to 2.
		Thread.sleep(800);
		canvas.keyReleased(GameHost.DOWN);
		Thread.sleep(160);
		assertEquals(2, canvas.stateValues[7]);

		// the options page wraps within 6..8
		openOptions();
		GameHost.press(GameHost.UP);
		assertEquals(8, canvas.stateValues[7]);
		GameHost.press(GameHost.DOWN);
		assertEquals(6, canvas.stateValues[7]);
		activate(8);
		// A page value of 0 confirms that entry 8 returned to the main page.
		assertEquals(0, canvas.stateValues[8]);
	}

	@Test
	public void touchesMoveTheHighlightOrSelectAnEntry() throws Exception
	{
		SpriteRenderer sprites = canvas.sprites;
		// Waits until sprite 242 is 50 high and sprite 246 is lower, so the heights measured below
		// are the settled ones.
		GameHost.waitFor("the highlight to settle", 2000, () -> canvas.stateValues[7] == 0
			&& sprites.spriteHeight(242) == 50 && sprites.spriteHeight(246) < 50);
		// the entries' centres, spaced as drawMenu spaces them
		int[] y = {canvas.menu1Y, 0, 0};
		// Each next centre is the previous centre plus half of one entry's sprite, the menu1D gap
		// and half of the next entry's sprite.
		for (int i = 0; i < 2; i++) {
			y[i + 1] = y[i] + (sprites.spriteHeight(242 + i * 2) >> 1) + canvas.menu1D
				+ (sprites.spriteHeight(244 + i * 2) >> 1);
		}
		// These points lie 5 pixels beyond the outer entries and their gaps; a touch above moves
		// the highlight up (0 wraps to 2) and a touch below moves it down (2 wraps to 0).
		int above = y[0] - (sprites.spriteHeight(242) >> 1) - canvas.menu1D - 5;
		int below = y[2] + (sprites.spriteHeight(246) >> 1) + canvas.menu1D + 5;

		touch(canvas.menu1X, above);
		assertEquals(2, canvas.stateValues[7]);
		touch(canvas.menu1X, below);
		assertEquals(0, canvas.stateValues[7]);
		touch(canvas.menu1X, y[2]);
		GameHost.waitFor("the options page", 2000, () -> canvas.state == 20 && canvas.stateValues[8] == 6);
		activate(8);
	}

	private static void touch(int x, int y)
	{
		// A press and a release at the same point, with no drag, count as a tap.
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	@Test
	public void optionsToggleMusicAndVibration() throws Exception
	{
		openOptions();
		activate(6);
		// Turning music off leaves the first player slot empty; turning it on fills the slot with
		// a started player.
		assertFalse(canvas.audio.musicEnabled);
		assertNull(canvas.audio.musicPlayers[0]);
		activate(6);
		assertTrue(canvas.audio.musicEnabled);
		assertEquals(Player.STARTED, canvas.audio.musicPlayers[0].getState());

		activate(7);
		assertFalse(canvas.audio.vibrationEnabled);
		activate(7);
		assertTrue(canvas.audio.vibrationEnabled);
		activate(8);
	}

	@Test
	public void settingsAreSavedOnLeavingTheMainPageAndReadBack() throws Exception
	{
		openOptions();
		activate(6);
		activate(8);
		// left soft saves and asks whether to exit; left soft again says no
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor("the exit question", 2000, () -> canvas.state == 25 && canvas.subStep == 1);
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor("the menu", 3000, () -> canvas.state == 20);

		RecordStore rs = RecordStore.openRecordStore("MyApp", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		// The record holds three ints, read back as 0, 1, 1 after music was turned off.
		assertEquals(0, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(1, in.readInt());

		// Setting the field by hand first shows that loadState really reads the saved off value
		// back.
		canvas.audio.musicEnabled = true;
		canvas.screenManager.loadState();
		assertFalse(canvas.audio.musicEnabled);

		// Turns music back on for later tests.
		openOptions();
		activate(6);
		activate(8);
	}
}

// EOF
