import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
 public static Font smallFont =Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

 public static int lineHeight;
 static {
  // The help screen scrolls by lineHeight per key press, and maxScroll is a line count times
  // lineHeight, so both must use smallFont.
  lineHeight = smallFont.getHeight();
 }

 // Draws the text word-wrapped to width w, always starting at x = 100; x and h are not used.
 public static void drawWrappedText(String text, Graphics g, int x, int y, int w, int h) {
  int startIndex = 0;

  int newlineIndex = -1;
  int spaceIndex = -1;
  int endIndex = 0;
  Font currentFont = g.getFont();

  // Null or empty text draws nothing. x is ignored and every line is drawn at x = 100.
  while (text != null && text.length()> 0 && startIndex < text.length()) {
   int search = startIndex;
   int indexPreSpace = endIndex;

   while (endIndex < text.length()) {
    indexPreSpace = endIndex;
    endIndex = text.indexOf(' ', search);
    if (endIndex == -1) endIndex = text.length();

    String sub = text.substring(startIndex, endIndex);
    newlineIndex = sub.indexOf('\n');

    spaceIndex = sub.indexOf(' ');

    // A lone word before the newline that is wider than w is split below like any other long word.
    if (newlineIndex != -1 && (spaceIndex != -1 || currentFont.substringWidth(text, startIndex, newlineIndex) <= w)) {
     endIndex = startIndex + newlineIndex;

     // Measures only up to the newline, so a forced break that fits is kept as is.
     int textwidth = currentFont.substringWidth(text, startIndex, (endIndex - startIndex));
     // the line width is larger than the width of the element
     if (textwidth > w) {
      // backtracking to the previous word
      endIndex = indexPreSpace;
     }
     break;
    }

    int textwidth = currentFont.substringWidth(text, startIndex, (endIndex - startIndex));
    if (textwidth <= w) {
     search = endIndex + 1;
    } else {
     if (spaceIndex != -1) {
      // backtracking to the previous word
      endIndex = indexPreSpace;
      break;
     } else {
      int maxWidth = 1;
      // Widens one character at a time until the prefix reaches w, then steps back one, so a
      // single word wider than the line is split across lines. A first character already as wide
      // as w yields zero characters.
      while (currentFont.substringWidth(text, startIndex, maxWidth) < w) {
       maxWidth++;
      }
      endIndex = startIndex + maxWidth - 1;
      g.drawSubstring(text, startIndex, endIndex - startIndex, 100, y, 0);
      startIndex = endIndex;
      y += currentFont.getHeight();
      search = startIndex;
     }
    }
   }
   // Draws the last line collected by the inner loop; the next line begins one past endIndex,
   // skipping the space or newline that ended it.
   g.drawSubstring(text, startIndex, endIndex - startIndex, 100, y, 0);
   startIndex = endIndex + 1;
   y += currentFont.getHeight();
  }
 }

 /**
  * Follows the same breaking rules as drawWrappedText so the line count matches what is drawn. The
  * result is cast to byte, so more than 127 lines wrap around to a negative count.
  */
 public static byte countLines(String text, Font font, int w) {
  int startIndex = 0;
  int lines = 0;
  int search = startIndex;
  int indexPreSpace = 0;
  int newlineIndex = -1;
  int spaceIndex = -1;
  int endIndex = 0;

  while (text != null && text.length() > 0 && startIndex < text.length()) {
   search = startIndex;

   while (endIndex < text.length()) {
    indexPreSpace = endIndex;
    endIndex = text.indexOf(' ', search);
    if (endIndex == -1) endIndex = text.length();

    String sub = text.substring(startIndex, endIndex);
    newlineIndex = sub.indexOf('\n');

    spaceIndex = sub.indexOf(' ');

    // A lone word before the newline that is wider than w is split below like any other long word.
    if (newlineIndex != -1 && (spaceIndex != -1 || font.substringWidth(text, startIndex, newlineIndex) <= w)) {
     endIndex = startIndex + newlineIndex;

     int textwidth = font.substringWidth(text, startIndex, (endIndex - startIndex));
     // the line width is larger than the width of the element
     if (textwidth > w) {
      // backtracking to the previous word
      endIndex = indexPreSpace;
     }
     break;
    }

    int textwidth = font.substringWidth(text, startIndex, (endIndex - startIndex));
    if (textwidth <= w) {
     search = endIndex + 1;
    } else {
     if (spaceIndex != -1) {
      // backtracking to the previous word
      endIndex = indexPreSpace;
      break;
     } else {
      // Splits a word with no space in it that is wider than w; the split part counts as one line
      // and scanning goes on from the split point.
      int maxWidth = 1;
      while (font.substringWidth(text, startIndex, maxWidth) < w) {
       maxWidth++;
      }
      endIndex = startIndex + maxWidth - 1;
      startIndex = endIndex;
      search = endIndex;
      lines++;
     }
    }
   }
   // Counts the line that the inner loop ends on, whether it ended by newline, width overflow or
   // end of text.
   lines++;
   startIndex = endIndex + 1;
  }
  return (byte) lines;
 }
}
