/*
 * Checks the text pages, and the SpriteRenderer rules they rely on, by reading canvas fields and
 * by rendering into an off-screen image. paint fills a black image, runs a drawing job on its
 * Graphics and returns the ARGB pixels, so any pixel that is not black came from the job. The page
 * tests walk the shared canvas out from the menu and back to the main page. The sprite and wrap
 * tests build their own SpriteRenderer, so the canvas's own sprites stay untouched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The instructions and about pages, and the drawing rules the screens rest on.
 */
public class PagesTest
{
	static SimonCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = GameHost.start();
	}

	private static int[] paint(int w, int h, Consumer<Graphics> job)
	{
		Image shot = Image.createImage(w, h);
		int[] pixels = new int[w * h];
		Graphics g = shot.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		job.accept(g);
		shot.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/** The x range of white pixels between rows y0 and y1, as {left, right}. */
	private static int[] whiteSpan(int[] pixels, int w, int y0, int y1)
	{
		// Left starts past the right edge and right starts below zero, so a row range with no
		// white pixel gives left greater than right.
		int[] span = {w, -1};
		for (int y = y0; y < y1; y++) {
			for (int x = 0; x < w; x++) {
				// Alpha is masked off and only pure white counts.
				if ((pixels[y * w + x] & 0xFFFFFF) == 0xFFFFFF) {
					span[0] = Math.min(span[0], x);
					span[1] = Math.max(span[1], x);
				}
			}
		}
		return span;
	}

	@Test
	public void instructionsShowTheirTextAndScroll() throws Exception
	{
		// From the main page, right soft opens the instructions.
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the instructions", 2000, () -> canvas.state == 30);
		List<String> lines = Arrays.asList(canvas.lines);
		assertEquals("<c>HOW TO PLAY", lines.get(0));
		// The text must be taller than its box, so scrolling has room to move.
		assertTrue(lines.size() * canvas.sprites.fontHeight(0) > canvas.text1H);

		GameHost.press(GameHost.DOWN);
		GameHost.waitFor("the scroll to ease out", 2000, () -> canvas.scrollVelocity == 0);
		int scrolled = canvas.scrollY;
		// The eased scroll must carry scrollY further than a single textSpeed step.
		assertTrue(scrolled < -canvas.textSpeed);
		canvas.pointerPressed(100, 100);
		canvas.pointerDragged(100, 130);
		canvas.pointerReleased(100, 130);
		// A 30-pixel drag moves scrollY by exactly 30, one to one with the pointer.
		assertEquals(scrolled + 30, canvas.scrollY);

		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the menu", 2000, () -> canvas.state == 20 && canvas.stateValues[8] == 0);
	}

	@Test
	public void aboutShowsItsLogosAndCentredLines() throws Exception
	{
		while (canvas.stateValues[7] != 2) GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the options page", 2000, () -> canvas.state == 20 && canvas.stateValues[8] == 6);
		// From the options page, right soft opens the about page.
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the about page", 2000, () -> canvas.state == 30);
		assertTrue(Arrays.asList(canvas.lines).containsAll(Arrays.asList("<p>1", "<p>2")));
		// imageWidth returns 0 for an empty slot, so both image slots must be loaded.
		assertTrue(canvas.sprites.imageWidth(32) > 0 && canvas.sprites.imageWidth(33) > 0);

		// a centred line sits in the middle of the text box
		String[] page = canvas.lines;
		canvas.lines = new String[] {"<c>MMMM"};
		int[] pixels = paint(360, 640, canvas::paint);
		int[] span = whiteSpan(pixels, 360, canvas.text1Y, canvas.text1Y + canvas.sprites.fontHeight(0));
		// The middle of the white span must lie within 2 pixels of text1X + text1W / 2; for
		// example, text1X 20 and text1W 320 give 180.
		assertEquals(canvas.text1X + canvas.text1W / 2, (span[0] + span[1]) / 2, 2);

		// a text exactly as tall as the box draws without a scrollbar
		int boxHeight = canvas.text1H;
		canvas.lines = new String[] {"a", "b", "c"};
		// The box is exactly three font lines high; the paint only has to finish without throwing,
		// and the finally block restores the box and the page.
		canvas.text1H = 3 * canvas.sprites.fontHeight(0);
		try {
			paint(360, 640, canvas::paint);
		} finally {
			canvas.text1H = boxHeight;
			canvas.lines = page;
		}

		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor("the options page", 2000, () -> canvas.state == 20 && canvas.stateValues[8] == 6);
		while (canvas.stateValues[7] != 8) GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the main page", 2000, () -> canvas.stateValues[8] == 0);
	}

	@Test
	public void spritesTurnScaleAndFade()
	{
		// The constructor stores only the canvas and the image count, so null is enough for the
		// thread.
		SpriteRenderer sprites = new SpriteRenderer(canvas, null, 47);
		sprites.loadSprite(231, "/g/simon1_0.png", false);
		int pad = sprites.spriteWidth(231);
		int green = 0x20c020;

		// a pad at the top of the board turned 90 degrees about the board's centre lands on its right
		sprites.setTransform(231, 232, 180, 321 - 95, 180, 321, 90);
		int[] turned = paint(360, 640, g -> sprites.drawSprite(g, 232, 180, 321 - 95, Graphics.HCENTER | Graphics.VCENTER, false));
		// With ox 0 and oy -95, the 90-degree turn gives offsets of 95 and 95, so the centre drawn
		// at (180, 226) lands at (275, 321); that pixel is green and the old centre is black.
		assertEquals(green, turned[321 * 360 + 180 + 95] & 0xFFFFFF);
		assertEquals(green, turned[321 * 360 + 180 + 95 + pad / 2 - 2] & 0xFFFFFF);
		assertEquals(0, turned[(321 - 95) * 360 + 180] & 0xFFFFFF);

		// scale 128 halves the sprite
		sprites.setScale(231, 233, 128, 128);
		int[] half = paint(360, 640, g -> sprites.drawSprite(g, 233, 0, 0, Graphics.LEFT | Graphics.TOP, false));
		// The scaled width is pad * 128 >> 8, about pad / 2, so the pixel just inside that corner
		// is green and the pixel just outside is black.
		assertEquals(green, half[(pad / 2 - 1) * 360 + pad / 2 - 1] & 0xFFFFFF);
		assertEquals(0, half[(pad / 2 + 1) * 360 + pad / 2 + 1] & 0xFFFFFF);

		// alpha 0 draws nothing; half alpha blends
		sprites.setAlpha(231, 0);
		int[] none = paint(360, 640, g -> sprites.drawSprite(g, 231, 0, 0, Graphics.LEFT | Graphics.TOP, false));
		// drawSprite returns before drawing when alpha is 0, so the pixel stays black.
		assertEquals(0, none[10 * 360 + 10] & 0xFFFFFF);
		sprites.setAlpha(231, 128);
		int[] blended = paint(360, 640, g -> sprites.drawSprite(g, 231, 0, 0, Graphics.LEFT | Graphics.TOP, false));
		// Alpha 128 halves each pixel's alpha, so over black the green channel is about half of
		// 0xc0; doubling it allows an error of 4.
		assertEquals(green >> 8 & 0xFF, 2 * (blended[10 * 360 + 10] >> 8 & 0xFF), 4);
	}

	@Test
	public void wrappedLinesFitTheWidthAndKeepTheirTags()
	{
		SpriteRenderer sprites = new SpriteRenderer(canvas, null, 47);
		// Proportional font with 2 pixels between glyphs and case kept; the data file is read as
		// raw bytes, one width per glyph.
		sprites.loadFont(0, true, 2, false, "/g/font1.png", "/g/font1_data.png");
		String text = "<c>a centred line that is far too long for the box\n<p>1\n\nplain words wrapped between words";
		String[] lines = sprites.wrapText(0, text, 120, false, false);

		// The <p> line stays whole, and the empty line after it survives as an empty entry.
		assertEquals("<p>1", lines[Arrays.asList(lines).indexOf("<p>1")]);
		assertEquals("", lines[Arrays.asList(lines).indexOf("<p>1") + 1]);
		int centred = 0;
		StringBuilder words = new StringBuilder();
		for (String line : lines) {
			String body = line.startsWith("<c>") ? line.substring(3) : line;
			centred += line.startsWith("<c>") ? 1 : 0;
			// Every line, once its <c> tag is removed, must fit within 120 pixels.
			assertTrue(line, sprites.textWidth(0, body) <= 120);
			// Joining the bodies with spaces, and treating the empty line as a newline, must
			// rebuild every word in order, so wrapping neither lost nor repeated any.
			if (!line.startsWith("<p>")) words.append(body).append(line.isEmpty() ? "\n" : " ");
		}
		// More than one <c> line shows that the tag was copied onto each wrapped part.
		assertTrue(centred > 1);
		assertEquals("a centred line that is far too long for the box \nplain words wrapped between words ",
				words.toString());
	}
}

// EOF
