import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play, hard play, losing with its result panel, and pause.
 */
public class PlayTest
{
	static SimonCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameHost.start();
	}

	/** Loses the game in play and quits to the menu. */
	@After
	public void backToTheMenu() throws Exception
	{
		// In play (40) short of the result panel (9), lose first; KEY_1 on that panel quits, as
		// the losing test shows.
		if (canvas.state == 40 && canvas.stateValues[1] != 9) GameHost.loseRound();
		if (canvas.state == 40) GameHost.press(GameHost.KEY_1);
		// Each test must end at the menu (20) for the next one to start a game.
		GameHost.waitFor("the menu", 10000, () -> canvas.state == 20);
	}

	/** Which of red, green and blue is strongest at the centre of a sprite drawn on black. */
	private static int strongestChannel(int sprite)
	{
		Image shot = Image.createImage(1, 1);
		int[] pixel = new int[1];
		Graphics g = shot.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 1, 1);
		canvas.sprites.drawSprite(g, sprite, 0, 0, Graphics.HCENTER | Graphics.VCENTER, false);
		shot.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		int r = pixel[0] >> 16 & 0xFF, gr = pixel[0] >> 8 & 0xFF, b = pixel[0] & 0xFF;
		// Ties go to red, then green: pure black gives 0.
		return r >= gr && r >= b ? 0 : (gr >= b ? 1 : 2);
	}

	@Test
	public void playRepeatsTheSequenceAndAddsAStepEachRound() throws Exception
	{
		GameHost.startGame(0);
		assertTrue(!canvas.hardMode);

		// each step lasts as long as its sound, and the same pad's sound plays again next round
		assertTrue(GameHost.playRound() >= 300);
		int[] first = canvas.answerSequence.clone();
		GameHost.waitFor("round 2", 5000, () -> canvas.round == 2 && canvas.stateValues[1] == 4);
		int turn = canvas.stateValues[3] * 60 + canvas.stateValues[4];
		// Turn 0 gives 100 * 64 >> 6 = 100; turn 4 gives 6000 >> 6 = 93.
		assertEquals(100 * (64 - turn) >> 6, canvas.stateValues[5]);
		// Normal play keeps the first pad and appends one.
		assertEquals(first[0], canvas.answerSequence[0]);
		assertEquals(2, canvas.answerSequence.length);

		assertTrue(GameHost.playRound() >= 300);
		int score = canvas.stateValues[5];
		GameHost.waitFor("round 3", 5000, () -> canvas.round == 3 && canvas.stateValues[1] == 4);
		assertTrue(canvas.stateValues[5] > score);
		// scoreOnes is the score's last digit: 187 gives 7.
		assertEquals(canvas.stateValues[5] % 10, canvas.scoreOnes);
	}

	@Test
	public void hardPlayDrawsANewSequenceEachRound() throws Exception
	{
		boolean drawnAnew = false;

		GameHost.startGame(1);
		assertTrue(canvas.hardMode);
		for (int round = 1; round <= 4; round++) {
			int[] before = canvas.answerSequence.clone();
			GameHost.playRound();
			int next = round + 1;
			GameHost.waitFor("the next round", 8000, () -> canvas.round == next && canvas.stateValues[1] >= 3);
			assertEquals(next, canvas.answerSequence.length);
			// Only the first round pads can be compared; one changed round in four suffices, as a
			// new draw may repeat.
			drawnAnew |= !Arrays.equals(before, Arrays.copyOf(canvas.answerSequence, round));
		}
		assertTrue(drawnAnew);
	}

	@Test
	public void wrongPadEndsTheGameAndTheResultPanelReplaysOrQuits() throws Exception
	{
		GameHost.startGame(0);
		GameHost.playRound();
		GameHost.waitFor("the player's turn", 10000, () -> canvas.stateValues[1] == 5);
		// Adding 1 mod 4 always picks another pad, 3 wrapping to 0.
		GameHost.press(GameHost.PAD_KEYS[(canvas.answerSequence[0] + 1) % 4]);

		// the failure flash lights every pad in its own colour
		GameHost.waitFor("the failure flash", 2000, () -> canvas.stateValues[1] == 8);
		for (int i = 0; i < 4; i++) {
			assertEquals("pad " + i, strongestChannel(231 + 2 * i), strongestChannel(232 + 2 * i));
		}
		assertEquals(8, canvas.stateValues[1]);
		GameHost.waitFor("the result panel", 5000, () -> canvas.stateValues[1] == 9);
		// One round was won before the wrong pad.
		assertEquals(2, canvas.round);
		assertTrue(canvas.stateValues[5] > 0);
		assertTrue(canvas.sprites.spriteWidth(4) > 0);

		// left soft replays from the ready panel with the score cleared, tapped between two frames
		canvas.keyPressed(GameHost.SOFT_LEFT);
		canvas.keyReleased(GameHost.SOFT_LEFT);
		GameHost.waitFor("the ready panel", 5000, () -> canvas.stateValues[1] == 1);
		assertEquals(0, canvas.stateValues[5]);
		// Leave the ready panel and lose again to reach the result panel once more.
		GameHost.press(GameHost.KEY_1);
		GameHost.loseRound();

		// any other key quits to the menu through the leave animation
		canvas.keyPressed(GameHost.KEY_1);
		canvas.keyReleased(GameHost.KEY_1);
		GameHost.waitFor("the leave animation", 5000, () -> canvas.stateValues[1] == 10);
		GameHost.waitFor("the menu", 10000, () -> canvas.state == 20);
	}

	@Test
	public void pauseResumesWithoutCountingThePausedTimeOrQuits() throws Exception
	{
		GameHost.startGame(0);
		GameHost.waitFor("the player's turn", 10000, () -> canvas.stateValues[1] == 5);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the pause panel", 2000, () -> canvas.stateValues[1] == 12);
		// Were this pause counted, the turn time checked below would not be 0.
		Thread.sleep(2500);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the turn again", 2000, () -> canvas.stateValues[1] == 5);
		Thread.sleep(200);
		assertEquals(0, canvas.stateValues[3] * 60 + canvas.stateValues[4]);

		// hiding the MIDlet pauses the same way
		canvas.screenManager.showInfoForm("Hidden", "", "");
		GameHost.waitFor("the pause", 2000, () -> canvas.stateValues[1] == 11);
		// Back from the form, the game shows the pause panel (12), not the turn.
		canvas.screenManager.commandAction(canvas.screenManager.cancelCommand, null);
		GameHost.waitFor("the pause panel", 2000, () -> canvas.stateValues[1] == 12);

		// hiding it while the pause panel shows keeps the game paused
		canvas.screenManager.showInfoForm("Hidden", "", "");
		GameHost.waitFor("the hide", 2000, () -> canvas.isHidden);
		canvas.screenManager.commandAction(canvas.screenManager.cancelCommand, null);
		Thread.sleep(1000);
		assertEquals(12, canvas.stateValues[1]);

		// left soft on the pause panel quits to the menu
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor("the menu", 10000, () -> canvas.state == 20);
	}
}

// EOF
