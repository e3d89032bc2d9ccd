/*
 * Loads five font strip images and draws uppercase text from one such strip, centred on x. Each
 * glyph sits in a 21-pixel cell at 21 times its index in letters. drawText first sums the advances
 * of the glyphs to get the width, then clips to each glyph's cell and shifts the strip so that
 * cell lands at the pen position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private Image[] fonts;
	private static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
	private static byte[] advances = { 17, 17, 17, 17, 17, 17, 17, 17, 5, 17,
			17, 17, 21, 17, 17, 17, 17, 17, 17, 17, 17, 17, 21, 17, 17, 17, 3 };

	public BitmapFont() {
		try {
			fonts = new Image[5];
			fonts[0] = Image.createImage("/res/drawstring/font0.png");
			fonts[1] = Image.createImage("/res/drawstring/font1.png");
			fonts[2] = Image.createImage("/res/drawstring/font2.png");
			fonts[3] = Image.createImage("/res/drawstring/font3.png");
			fonts[4] = Image.createImage("/res/drawstring/font4.png");
			Image.createImage("/res/drawstring/number.png");
		} catch (Exception e) {

		}

	}

	public static void drawText(String text, Image fontImage, Graphics g,
			int x, int y, int alignment) {

		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipwid = g.getClipWidth();
		int clipht = g.getClipHeight();

		int glyph = 0;
		int width = 0;

		for (byte i = 0; i < text.length(); i++) {
			glyph = letters.indexOf(text.charAt(i));

			if (glyph >= 0) {
				width += advances[glyph];
			}
		}
		x = x - (width >> 1);
		for (byte i = 0; i < text.length(); i++) {
			if ((glyph = letters.indexOf(text.charAt(i))) >= 0) {
				// For 'C' (index 2), the strip is drawn at x - 42, so its third cell shows in the
				// clip. Characters missing from letters add no width and draw nothing.
				g.clipRect(x, clipy, 21, clipht);
				g.drawImage(fontImage, x - glyph * 21, y, Graphics.LEFT
						| Graphics.TOP);
				x = x + advances[glyph];
			}

			g.setClip(clipx, clipy, clipwid, clipht);
		}
		g.setClip(clipx, clipy, clipwid, clipht);
	}

}
