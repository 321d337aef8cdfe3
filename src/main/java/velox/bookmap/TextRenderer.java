/*
 * Picks the largest Courier New size whose ascent fits a pixel height capped at 23, then measures
 * and draws strings aligned inside a box and clipped to one text line. Sizes found are cached per
 * capped height. When setFontSize leaves no font, drawText does nothing, stringWidth gives 0 and
 * getMaxAdvance gives 1.
 */
package velox.bookmap;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

import velox.opengl.painter.data.Alignment;

class TextRenderer {
  private Font font;
  private int fontHeight;
  private Alignment alignment;
  private VerticalAlignment verticalAlignment;
  private boolean bold;
  HashMap<Integer, Integer> fontSizeCache = new HashMap<Integer, Integer>();

  TextRenderer(Graphics g, boolean bold) {
    this.bold = bold;
    // Integer.MAX_VALUE asks for the largest size, so the box height becomes 23.
    setFontSize(g, Integer.MAX_VALUE, Alignment.right);
    setVerticalAlignment(VerticalAlignment.CENTER);
  }
  TextRenderer(Graphics g) {
    this(g, false);
  }

  int stringWidth(Graphics g, String text) {
    return (font == null ? 0 : g.getFontMetrics(font).stringWidth(text));
  }

  int stringWidth(Graphics g, int value) {
    return stringWidth(g, Integer.toString(value));
  }

  void drawText(Graphics2D g, String text, int xOffset, int yOffset,
                int width, int height) {
    if (font == null) {
      return;
    }
    FontMetrics fm = g.getFontMetrics(font);
    int textWidth = stringWidth(g, text);
    int x = xOffset;
    if (alignment == Alignment.center) {
      // Centered text in a box of width 100 with a text width of 40 starts 30 pixels in.
      x = (width - textWidth) / 2 + xOffset;
    } else if (alignment == Alignment.right) {
      x = width - textWidth + xOffset;
    }
    int y = (height - fontHeight) / 2 + yOffset;
    if (verticalAlignment == VerticalAlignment.BOTTOM) {
      y = height - fontHeight + yOffset;
    } else if (verticalAlignment == VerticalAlignment.TOP) {
      y = yOffset;
    }
    g.setFont(font);

    Shape clip = g.getClip();
    // Clips to the box's width and one fontHeight line, then draws on the baseline at the top plus
    // the ascent.
    g.clipRect(xOffset, y, width, fontHeight);
    g.drawString(text, x, y + fm.getAscent());
    g.setClip(clip);
  }

  void setFontSize(Graphics g, int maxSize, Alignment alignment) {
    setFontSize(g, maxSize, alignment, 8);
  }
  void setFontSize(Graphics g, int maxSize, int minSize) {
    setFontSize(g, maxSize, alignment, minSize);
  }
  void setFontSize(Graphics g, int maxSize, Alignment alignment, int minSize) {
    this.alignment = alignment;

    // A maximum under the minimum, or under 8, leaves no font.
    if (maxSize < minSize) {
      this.font = null;
      this.fontHeight = 0;
      return;
    }
    int fontSize = findFontSize(g, maxSize);

    if (fontSize == 0) {
      this.font = null;
      this.fontHeight = 0;
    } else {
      // fontHeight is the capped request, not the chosen font's measured height; drawText lays out
      // with it.
      fontHeight = Math.min(maxSize, 23);
      font = new Font("Courier New", (bold ? Font.BOLD : Font.PLAIN), fontSize);
    }
  }

  void updateFont(Graphics g, int maxSize) {
    setFontSize(g, maxSize, this.alignment);
  }

  void setAlignment(Alignment alignment) {
    this.alignment = alignment;
  }
  void setVerticalAlignment(VerticalAlignment verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Grows the size from 2 until the plain font's ascent passes the cap and returns the size before
   * that. It measures with plain metrics even for a bold renderer.
   */
  private int findFontSize(Graphics g, int height) {
    if (height < 8) {
      return 0;
    }
    int maxHeight = Math.min(23, height);

    Integer result = fontSizeCache.get(maxHeight);
    if (result == null) {
      Integer fontSize = 1;
      while (true) {
        fontSize++;
        Font newFont = new Font("Courier New", Font.PLAIN, fontSize);
        int resultingHeight = g.getFontMetrics(newFont).getAscent();
        if (resultingHeight > maxHeight) {
          result = fontSize - 1;
          break;
        }
      }
      fontSizeCache.put(maxHeight, result);
    }
    return result;
  }
  int getHeight() {
    return fontHeight;
  }
  int getMaxAdvance(Graphics g) {
    return font == null ? 1 : g.getFontMetrics(font).getMaxAdvance();
  }
}
