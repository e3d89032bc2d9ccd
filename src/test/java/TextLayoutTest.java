/*
 * Checks that TextLayout's line count matches the lines drawWrappedText draws, using a Graphics
 * that only records the substrings it is asked to draw. It also checks that BitmapFont draws a
 * glyph inside a clip.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TextLayoutTest {
    /** Records the lines that drawWrappedText draws. */
    static final class Lines extends Graphics {
        /**
         * Only getFont and drawSubstring are overridden, and each drawn substring is recorded as
         * one line.
         */
        final List<String> drawn = new ArrayList<>();

        public Font getFont() {
            return TextLayout.smallFont;
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            drawn.add(s.substring(offset, offset + len));
        }
    }

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    private static List<String> drawnLines(String text, int width) {
        Lines g = new Lines();
        TextLayout.drawWrappedText(text, g, 100, 0, width, 0);
        // Every layout in the tests goes through this check that countLines agrees with the number
        // of lines drawn.
        assertEquals("line count of '" + text + "'", g.drawn.size(), TextLayout.countLines(text, TextLayout.smallFont, width));
        return g.drawn;
    }

    @Test
    public void countAgreesWithWhatIsDrawn() {
        Font font = TextLayout.smallFont;
        assertEquals(0, drawnLines("", 200).size());
        List<String> lines = drawnLines("one two\nthree", 200);
        assertEquals("one two", lines.get(0));
        assertEquals("three", lines.get(1));
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // A width of a third of the word forces the word to break into pieces, each checked to
        // fit. With the spaces dropped, the joined lines must give back the input's letters, so
        // nothing is lost or doubled.
        int width = font.stringWidth(word) / 3;
        lines = drawnLines("go " + word + " now", width);
        assertTrue(lines.size() >= 4);
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
            all.append(line);
        }
        assertEquals("go" + word + "now", all.toString().replace(" ", ""));
        lines = drawnLines(word + "\nend", width);
        assertEquals("a lone word too wide before a newline is split", "end", lines.get(lines.size() - 1));
    }

    @Test
    public void bitmapFontDrawsInsideAClipBelowTheTop() {
        // A strip of 27 cells, each 21 pixels wide, filled red. Drawing "A" centred on x 50 at the
        // clip's top must colour pixel 45, 70, which lies inside both the glyph and the clip.
        Image glyphs = Image.createImage(21 * 27, 21);
        Graphics strip = glyphs.getGraphics();
        strip.setColor(0xff0000);
        strip.fillRect(0, 0, 21 * 27, 21);
        Image screen = Image.createImage(100, 100);
        Graphics g = screen.getGraphics();
        g.setClip(0, 60, 100, 30);
        BitmapFont.drawText("A", glyphs, g, 50, 60, Graphics.HCENTER);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 45, 70, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }
}
