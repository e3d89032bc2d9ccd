import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TextLayoutTest {
    /** Records the lines that drawWrappedText draws. */
    static final class Lines extends Graphics {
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
        int width = font.stringWidth(word) / 3;
        lines = drawnLines("go " + word + " now", width);
        assertTrue(lines.size() >= 4);
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
            all.append(line);
        }
        assertEquals("go" + word + "now", all.toString().replace(" ", ""));
    }
}
