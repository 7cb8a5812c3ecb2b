/*
 * The tests start the game once through GameHost and then check the running canvas and the parts
 * it owns: the images, sprites and sounds loaded by the time the menu shows, the backlight held at
 * full, the accelerometer reader's latest and previous samples, the reader's sensor lookup, the
 * screen manager's forms, text boxes and file saving, and the landscape notice. Every test shares
 * the one canvas set up for the class, so tests that change shared state (the sensor table, the
 * screen size) put it back in finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/**
 * The start, the parts it starts (lights, accelerometer, screens) and the landscape notice.
 */
public class StartTest
{
	static SimonCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameHost.start();
	}

	@Test
	public void startReachesTheMenuWithEverythingLoaded()
	{
		// State 20 is the menu, the same value PlayTest waits for after quitting a game.
		assertEquals(20, canvas.state);
		assertSame(canvas, Display.getDisplay(GameHost.midlet).getCurrent());
		int[] images = {0, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 26,
			27, 28, 29, 30, 31, 34, 35, 36, 37, 38, 43, 44, 45, 46};
		// A width above zero is taken as proof that an image or sprite was loaded.
		for (int id : images) {
			assertTrue("image " + id, canvas.sprites.imageWidth(id) > 0);
		}
		int[] sprites = {0, 1, 2, 9, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 263, 273, 285,
			286, 287, 288};
		for (int id : sprites) {
			assertTrue("sprite " + id, canvas.sprites.spriteWidth(id) > 0);
		}
		for (int id = 241; id <= 262; id++) {
			assertTrue("menu sprite " + id, canvas.sprites.spriteWidth(id) > 0);
		}
		// Each sound player must have reached PREFETCHED by the time the menu shows, while the
		// first music player must already be playing.
		for (Player p : canvas.audio.soundPlayers) {
			assertEquals(Player.PREFETCHED, p.getState());
		}
		assertEquals(Player.STARTED, canvas.audio.musicPlayers[0].getState());
		// first start: every setting on
		assertTrue(canvas.audio.musicEnabled && canvas.audio.soundEnabled && canvas.audio.vibrationEnabled);
	}

	@Test
	public void lightsAreKeptAtFull() throws Exception
	{
		// Drops the backlight to 10; the game must raise it back to 100 within a second, and the
		// DeviceControl stub reports the last level set.
		DeviceControl.setLights(0, 10);
		GameHost.waitFor("the lights back at 100", 1000, () -> DeviceControl.getLights() == 100);
	}

	@Test
	public void accelerometerKeepsTheLatestAndPreviousSample() throws Exception
	{
		AccelerometerReader reader = canvas.accelerometer;
		// setReading changes what the stub connection returns from its next sample, and with its
		// 50 ms sample period a new value reaches the reader well inside the one-second wait.
		org.microemu.cldc.sensor.Connection.setReading(3, -4, 9);
		GameHost.waitFor("the first sample", 1000, () -> reader.accelX == 3 && reader.accelY == -4);
		org.microemu.cldc.sensor.Connection.setReading(5, 6, 9);
		GameHost.waitFor("the second sample", 1000, () -> reader.accelX == 5 && reader.accelY == 6);
		// Once the second sample has arrived, the first must have moved into the prev fields.
		assertEquals(3, reader.prevX);
		assertEquals(-4, reader.prevY);
	}

	@Test
	public void oneAccelerometerLeavesTheReaderIdle() throws Exception
	{
		// Reflection reaches the stub SensorManager's private table and SensorInfo's
		// package-private constructor to swap the second accelerometer for a temperature sensor,
		// which leaves one acceleration sensor; the finally block restores it for later tests.
		Field field = SensorManager.class.getDeclaredField("SENSORS");
		field.setAccessible(true);
		SensorInfo[] sensors = (SensorInfo[]) field.get(null);
		SensorInfo second = sensors[1];
		Constructor<SensorInfo> info = SensorInfo.class.getDeclaredConstructor(String.class, String.class);
		info.setAccessible(true);
		sensors[1] = info.newInstance("temperature", "sensor:temperature");
		try {
			// A new reader built while the table holds one accelerometer must report sensorReady
			// false.
			assertFalse(new AccelerometerReader(GameHost.midlet).sensorReady);
		} finally {
			sensors[1] = second;
		}
	}

	@Test
	public void screensShowAndReturnToTheGame() throws Exception
	{
		ScreenManager screens = canvas.screenManager;
		Display display = Display.getDisplay(GameHost.midlet);
		byte[] data = {1, 2, 3, 4};

		// Files land under the emulator's file-system folder in the user's home, where c is a
		// root; a second save to the same name must replace the content, leaving only the byte 9.
		assertTrue(screens.saveFile("c/saved.bin", data));
		File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/saved.bin");
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		assertTrue(screens.saveFile("c/saved.bin", new byte[] {9}));
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(saved.toPath()));
		// A successful save shows a form titled File Saved, and cancelling it must bring the
		// canvas back.
		GameHost.waitFor("the saved form", 2000, () -> display.getCurrent() instanceof Form);
		assertEquals("File Saved", display.getCurrent().getTitle());
		screens.commandAction(screens.cancelCommand, display.getCurrent());
		GameHost.waitFor("the canvas", 2000, () -> display.getCurrent() == canvas);

		// The confirm form returns to the canvas on OK, and the text box below returns on cancel.
		screens.showConfirmForm("Sure?", "message", "");
		GameHost.waitFor("the confirm form", 2000, () -> display.getCurrent() instanceof Form);
		screens.commandAction(screens.okCommand, display.getCurrent());
		GameHost.waitFor("the canvas", 2000, () -> display.getCurrent() == canvas);

		screens.showTextBox("Name", "text", 20, 0);
		GameHost.waitFor("the text box", 2000, () -> display.getCurrent() instanceof TextBox);
		screens.commandAction(screens.cancelCommand, display.getCurrent());
		GameHost.waitFor("the canvas", 2000, () -> display.getCurrent() == canvas);

		// a file on no root of the host's file system is not saved: the error shows in a text box
		assertFalse(screens.saveFile("nowhere/saved.bin", data));
		GameHost.waitFor("the error box", 2000, () -> display.getCurrent() instanceof TextBox);
		screens.commandAction(screens.okCommand, display.getCurrent());
		GameHost.waitFor("the canvas", 2000, () -> display.getCurrent() == canvas);
	}

	@Test
	public void landscapeScreenShowsOnlyTheWrappedNotice()
	{
		// 640 by 360 is the landscape size that sizeChanged reports below.
		Image shot = Image.createImage(640, 360);
		int[] row = new int[640];
		int textRows = 0;

		// Switching back to 360 by 640 in the finally block keeps the shared canvas in portrait
		// for the other tests, even if paint throws.
		canvas.sizeChanged(640, 360);
		try {
			canvas.paint(shot.getGraphics());
		} finally {
			canvas.sizeChanged(360, 640);
		}
		// Only the leftmost pure white pixel of each row is checked, so the test proves that text
		// starts inside the left margin and that no row's text starts past 625.
		for (int y = 0; y < 360; y++) {
			shot.getRGB(row, 0, 640, 0, y, 640, 1);
			for (int x = 0; x < 640; x++) {
				if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
					assertTrue("text inside the 15 px margins", x >= 15 && x < 625);
					textRows++;
					break;
				}
			}
		}
		// More than five rows holding white shows that the notice was drawn at all.
		assertTrue(textRows > 5);
	}
}

// EOF
