import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite Renderer Class: plain images, sprites with alpha, scale and rotation, a bitmap font
 * and text wrapping. Sprites keep their ARGB pixels (Image.getRGB) and are drawn through an
 * image built from them (Image.createRGBImage) whenever they change.
 */
public final class SpriteRenderer
{
	/**
	 * Sprite ids must be below this; image ids must be below the constructor's imageCount.
	 */
	private static final int SPRITE_COUNT = 293;
	private static final int FONT_COUNT = 1;
	// a font sheet holds the printable ASCII glyphs, ' ' to '~', side by side
	private static final char FIRST_GLYPH = ' ';
	/**
	 * Glyph i is the character ' ' + i, so '~' is glyph 94.
	 */
	private static final int GLYPH_COUNT = 95;

	/**
	 * One sprite: its pixels, its opacity (0 not seen .. 256 opaque), the offset a turn about
	 * another pivot moved it by, and the image last built for drawing.
	 */
	private static final class SpriteImage
	{
		int[] pixels;
		int width, height;
		int alpha;
		int offsetX, offsetY;
		Image view;
	}

	private Canvas canvas;
	private Image[] images;
	private SpriteImage[] sprites = new SpriteImage[SPRITE_COUNT];

	private Image[] fontSheets = new Image[FONT_COUNT];
	private int[][] glyphX = new int[FONT_COUNT][];
	private int[][] glyphWidth = new int[FONT_COUNT][];
	private int[][] glyphAdvance = new int[FONT_COUNT][];
	private int[] fontSpacing = new int[FONT_COUNT];
	private boolean[] fontUpperCase = new boolean[FONT_COUNT];

///////////////////////////////////////////////////////////////////////////////
	/**
	 * The game thread does all loading and changing; drawing happens in the canvas's paint.
	 */
	public SpriteRenderer(Canvas canvas, Thread gameThread, int imageCount)
	{
		this.canvas = canvas;
		images = new Image[imageCount];
	}

///////////////////////////////////////////////////////////////////////////////
	private Image createImage(String path)
	{
		try {
			return Image.createImage(path);
		} catch (IOException ioe) {
// A missing or unreadable file gives null. Callers treat a null image as absent: it draws nothing
// and its size reads 0.
System.err.println("IMAGE (" + path + ") LOAD IO-ERROR: " + ioe.toString());
			return null;
		}
	}

///////////////////////////////////////////////////////////////////////////////
	private byte[] readResource(String path)
	{
		InputStream is = getClass().getResourceAsStream(path);

		if (is == null) {
System.err.println("RESOURCE (" + path + ") NOT FOUND");
			return null;
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = is.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			is.close();
			return bytes.toByteArray();
		} catch (IOException ioe) {
System.err.println("RESOURCE (" + path + ") READ IO-ERROR: " + ioe.toString());
			return null;
		}
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * clipped: false draws over the whole screen, whatever clip the caller has set.
	 */
	private void draw(Graphics g, Image image, int x, int y, int anchor, boolean clipped)
	{
		if (clipped) {
			g.drawImage(image, x, y, anchor);
			return;
		}

		// The caller's clip is saved and put back, so the full-screen clip lasts for this one
		// draw.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		g.drawImage(image, x, y, anchor);
		g.setClip(cx, cy, cw, ch);
	}

///////////////////////////////////////////////////////////////////////////////
	public void loadImage(int id, String path)
	{
		images[id] = createImage(path);
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * collect: also run the garbage collector.
	 */
	public void freeImage(int id, boolean collect)
	{
		images[id] = null;
		if (collect) System.gc();
	}

///////////////////////////////////////////////////////////////////////////////
	public int imageWidth(int id)
	{
		return images[id] == null ? 0 : images[id].getWidth();
	}

///////////////////////////////////////////////////////////////////////////////
	public int imageHeight(int id)
	{
		return images[id] == null ? 0 : images[id].getHeight();
	}

///////////////////////////////////////////////////////////////////////////////
	public void drawImage(Graphics g, int id, int x, int y, int anchor, boolean clipped)
	{
		if (images[id] != null) {
			draw(g, images[id], x, y, anchor, clipped);
		}
	}

///////////////////////////////////////////////////////////////////////////////
	private void setSprite(int id, int[] pixels, int w, int h, int alpha, int offsetX,
																	int offsetY)
	{
		SpriteImage s = new SpriteImage();

		// The pixel array is kept as given. A new SpriteImage has no view, so the next drawSprite
		// builds one.
		s.pixels = pixels;
		s.width = w;
		s.height = h;
		s.alpha = alpha;
		s.offsetX = offsetX;
		s.offsetY = offsetY;
		sprites[id] = s;
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * hidden: the sprite starts unseen (alpha 0) until its alpha is set.
	 */
	public void loadSprite(int id, String path, boolean hidden)
	{
		Image image = createImage(path);

		if (image == null) {
			sprites[id] = null;
			return;
		}

		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		// Alpha 256 is fully opaque; 0 makes drawSprite skip the sprite.
		setSprite(id, pixels, w, h, hidden ? 0 : 256, 0, 0);
	}

///////////////////////////////////////////////////////////////////////////////
	public void freeSprite(int id, boolean collect)
	{
		sprites[id] = null;
		if (collect) System.gc();
	}

///////////////////////////////////////////////////////////////////////////////
	public int spriteWidth(int id)
	{
		return sprites[id] == null ? 0 : sprites[id].width;
	}

///////////////////////////////////////////////////////////////////////////////
	public int spriteHeight(int id)
	{
		return sprites[id] == null ? 0 : sprites[id].height;
	}

///////////////////////////////////////////////////////////////////////////////
	public void setAlpha(int id, int alpha)
	{
		SpriteImage s = sprites[id];

		// The built view is dropped only when alpha really changes, so setting the same alpha
		// every frame costs nothing.
		if (s != null && s.alpha != alpha) {
			s.alpha = alpha;
			s.view = null;
		}
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * dst becomes src, with src's alpha, scaled by sx/256 and sy/256.
	 */
	public void setScale(int src, int dst, int sx, int sy)
	{
		SpriteImage s = sprites[src];

		if (s == null) return;

		// Each side is scaled by sx/256 or sy/256, rounded down: 100x60 at sx 128, sy 256 gives
		// 50x60. A side that rounds to 0 gives an empty sprite; the loops below never run then,
		// and drawSprite skips it.
		int w = s.width * sx >> 8;
		int h = s.height * sy >> 8;
		int[] pixels = new int[w * h];

		for (int j = 0; j < h; j++) {
			// Nearest neighbour: output row j samples source row j * height / h, and columns work
			// the same way.
			int row = (j * s.height / h) * s.width;
			for (int i = 0; i < w; i++) {
				pixels[j * w + i] = s.pixels[row + i * s.width / w];
			}
		}
		// The source offset is carried over, so a turned sprite that is then scaled still lands
		// where the turn moved it.
		setSprite(dst, pixels, w, h, s.alpha, s.offsetX, s.offsetY);
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * dst becomes src, with src's alpha, turned clockwise by angle degrees about the pivot
	 * (cx, cy), src being centred at (x, y): drawn at (x, y), dst lands where the turn moved it.
	 */
	public void setTransform(int src, int dst, int x, int y, int cx, int cy, int angle)
	{
		SpriteImage s = sprites[src];

		if (s == null) return;

		double r = Math.toRadians(angle);
		double cos = Math.cos(r);
		double sin = Math.sin(r);
		// This is the rounded bounding box of the turned rectangle: 100x60 at 90 degrees gives
		// 60x100. The +0.5 also absorbs cos 90 not being exactly 0 in double.
		int w = (int) (Math.abs(s.width * cos) + Math.abs(s.height * sin) + 0.5);
		int h = (int) (Math.abs(s.width * sin) + Math.abs(s.height * cos) + 0.5);
		// Pixels that the reverse turn sends outside the source stay 0, fully transparent.
		int[] pixels = new int[w * h];

		// each pixel of the turned image takes the source pixel that the reverse turn lands on
		for (int j = 0; j < h; j++) {
			// u and v are measured from the box centre to pixel centres, so the image turns about
			// the sprite's middle.
			double v = j + 0.5 - h / 2.0;
			for (int i = 0; i < w; i++) {
				double u = i + 0.5 - w / 2.0;
				int si = (int) Math.floor(u * cos + v * sin + s.width / 2.0);
				int sj = (int) Math.floor(v * cos - u * sin + s.height / 2.0);
				if (si >= 0 && si < s.width && sj >= 0 && sj < s.height) {
					pixels[j * w + i] = s.pixels[sj * s.width + si];
				}
			}
		}

		// the centre turns about the pivot
		int ox = x - cx;
		int oy = y - cy;
		// The offset is the turned centre minus the old one. Centre (180, 226), pivot (180, 321)
		// and 90 degrees give offset (95, 95), so drawing at (180, 226) puts the sprite at (275,
		// 321).
		int offsetX = (int) Math.floor(ox * cos - oy * sin + 0.5) + cx - x;
		int offsetY = (int) Math.floor(ox * sin + oy * cos + 0.5) + cy - y;
		setSprite(dst, pixels, w, h, s.alpha, offsetX, offsetY);
	}

///////////////////////////////////////////////////////////////////////////////
	public void drawSprite(Graphics g, int id, int x, int y, int anchor, boolean clipped)
	{
		SpriteImage s = sprites[id];

		// Hidden, missing and empty sprites are skipped before any image is built.
		if (s == null || s.alpha <= 0 || s.width <= 0 || s.height <= 0) return;

		if (s.view == null) {
			int[] pixels = s.pixels;
			// At full alpha the stored pixels are used without a copy. Otherwise each pixel's own
			// alpha is scaled by alpha/256: 255 at alpha 128 becomes 127.
			if (s.alpha < 256) {
				pixels = new int[s.pixels.length];
				for (int i = 0; i < pixels.length; i++) {
					int p = s.pixels[i];
					pixels[i] = (((p >>> 24) * s.alpha >> 8) << 24) | (p & 0xFFFFFF);
				}
			}
			// The image stays cached in view until setAlpha changes alpha or the sprite is
			// replaced.
			s.view = Image.createRGBImage(pixels, s.width, s.height, true);
		}
		draw(g, s.view, x + s.offsetX, y + s.offsetY, anchor, clipped);
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * The sheet holds the glyphs ' ' to '~' side by side; the data holds their widths, one byte
	 * each. proportional: false advances every glyph by the widest; upperCase: text is drawn
	 * in capitals.
	 */
	public void loadFont(int id, boolean proportional, int spacing, boolean upperCase,
											String imagePath, String dataPath)
	{
		Image sheet = createImage(imagePath);
		byte[] data = readResource(dataPath);

		// If either file fails, the font slot keeps whatever it held before.
		if (sheet == null || data == null) return;

		int[] x = new int[GLYPH_COUNT];
		int[] w = new int[GLYPH_COUNT];
		int[] advance = new int[GLYPH_COUNT];
		int widest = 0;
		int pos = 0;

		for (int i = 0; i < GLYPH_COUNT; i++) {
			x[i] = pos;
			// Widths are unsigned, 0 to 255, and each glyph starts on the sheet where the one
			// before it ends. The data must hold at least 95 bytes.
			w[i] = data[i] & 0xFF;
			pos += w[i];
			widest = Math.max(widest, w[i]);
		}
		for (int i = 0; i < GLYPH_COUNT; i++) {
			advance[i] = proportional ? w[i] : widest;
		}

		fontSheets[id] = sheet;
		glyphX[id] = x;
		glyphWidth[id] = w;
		glyphAdvance[id] = advance;
		fontSpacing[id] = spacing;
		fontUpperCase[id] = upperCase;
	}

///////////////////////////////////////////////////////////////////////////////
	public void freeFont(int id)
	{
		// Only the sheet is dropped. textWidth, fontHeight and drawFontText all check the sheet,
		// so the font reads as absent.
		fontSheets[id] = null;
	}

///////////////////////////////////////////////////////////////////////////////
	public int fontHeight(int id)
	{
		return fontSheets[id] == null ? 0 : fontSheets[id].getHeight();
	}

///////////////////////////////////////////////////////////////////////////////
	private int glyph(int id, char c)
	{
		// Case folding comes before the range check, so with upperCase a lowercase letter uses its
		// capital's glyph.
		if (fontUpperCase[id]) c = Character.toUpperCase(c);
		int i = c - FIRST_GLYPH;
		// Any character outside ' ' to '~' is drawn and measured as '?'.
		return (i >= 0 && i < GLYPH_COUNT) ? i : '?' - FIRST_GLYPH;
	}

///////////////////////////////////////////////////////////////////////////////
	public int textWidth(int id, String s)
	{
		if (fontSheets[id] == null) return 0;

		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			// Spacing goes only between glyphs: two characters with advances 5 and 6 and spacing 2
			// measure 13.
			w += glyphAdvance[id][glyph(id, s.charAt(i))] + (i > 0 ? fontSpacing[id] : 0);
		}
		return w;
	}

///////////////////////////////////////////////////////////////////////////////
	public void drawFontText(Graphics g, int id, String s, int x, int y)
	{
		Image sheet = fontSheets[id];

		if (sheet == null) return;

		for (int i = 0; i < s.length(); i++) {
			int c = glyph(id, s.charAt(i));
			// A zero-width glyph draws nothing but still moves x by its advance plus the spacing.
			if (glyphWidth[id][c] > 0) {
				g.drawRegion(sheet, glyphX[id][c], 0, glyphWidth[id][c], sheet.getHeight(), 0,
											x, y, Graphics.LEFT | Graphics.TOP);
			}
			x += glyphAdvance[id][c] + fontSpacing[id];
		}
	}

///////////////////////////////////////////////////////////////////////////////
	public String readText(String path)
	{
		byte[] data = readResource(path);

		// A missing file reads as empty text.
		if (data == null) return "";

		try {
			String text = new String(data, "UTF-8");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				// Dropping '\r' makes CRLF files split on '\n' alone, as wrapText expects.
				if (text.charAt(i) != '\r') sb.append(text.charAt(i));
			}
			return sb.toString();
		} catch (IOException ioe) {
			return "";
		}
	}

///////////////////////////////////////////////////////////////////////////////
	private int measure(int id, String s)
	{
		// id -1 is the phone's own font
		return id < 0 ? Font.getDefaultFont().stringWidth(s) : textWidth(id, s);
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * The text's lines, each broken between words to fit width in font id. A line starting
	 * "<c>" keeps the tag on each part; a "<p>" line is kept whole. joinLines: the text's own
	 * line breaks count as spaces; dropTags: the tags are taken off.
	 */
	public String[] wrapText(int id, String text, int width, boolean joinLines,
																boolean dropTags)
	{
		Vector lines = new Vector();
		int start = 0;

		// With joinLines the whole text is one line, so only a tag at its very start is seen.
		if (joinLines) text = text.replace('\n', ' ');

		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			String line = text.substring(start, end);
			String tag = "";
			if (line.startsWith("<p>") || line.startsWith("<c>")) {
				tag = line.substring(0, 3);
				line = line.substring(3);
			}
			// With dropTags, a "<p>" line is wrapped like plain text.
			if (dropTags) tag = "";

			if (tag.equals("<p>")) {
				lines.addElement(tag + line);
			} else {
				// greedy: as many words as fit on each line
				String current = "";
				int wordStart = 0;
				while (true) {
					int wordEnd = line.indexOf(' ', wordStart);
					String word = line.substring(wordStart, wordEnd < 0 ? line.length() : wordEnd);
					String joined = current.length() == 0 ? word : current + " " + word;
					// A word moves to a new line only when the current line already holds
					// something, so a word wider than width stands alone on an over-wide line.
					// Widths are measured without the tag.
					if (current.length() > 0 && measure(id, joined) > width) {
						lines.addElement(tag + current);
						current = word;
					} else {
						current = joined;
					}
					if (wordEnd < 0) break;
					wordStart = wordEnd + 1;
				}
				// An empty source line still adds one empty line, so blank lines stay in the
				// result.
				lines.addElement(tag + current);
			}
			// A final '\n' ends the loop without adding an empty line.
			start = end + 1;
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

///////////////////////////////////////////////////////////////////////////////
	public void drawText(Graphics g, String s, int x, int y)
	{
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

///////////////////////////////////////////////////////////////////////////////
	/**
	 * A text screen in the phone's own font: white on black, wrapped to width and centred
	 * across the screen.
	 */
	public void drawWrappedText(Graphics g, String text, int width, boolean joinLines,
																boolean dropTags)
	{
		String[] lines = wrapText(-1, text, width, joinLines, dropTags);
		Font font = Font.getDefaultFont();
		// This centres the wrapped column: width 300 on a 360-wide screen starts at 30.
		int x = (canvas.getWidth() - width) >> 1;

		g.setColor(0x000000);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		g.setColor(0xFFFFFF);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, x + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

}

// EOF
