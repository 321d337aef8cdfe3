/*
 * Paints a time axis: a bottom strip colored by runs of per-column codes, tick marks and labels at
 * a time step picked so labels sit about 160 pixels apart, and dashed grid lines above the strip.
 * Callers set the nanosecond range, colors and options, and keep the runs current through
 * addValues, moveValues, removeLast and resetValues. paint reads that shared state and draws
 * labels with the TextRenderer made in initPaint.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import velox.opengl.painter.data.Alignment;

public class Java2dTimeAxisLayer extends BaseLayer implements TimeAxisApi {
  private TextRenderer text;
  private long timeFrom;
  private long timeTo;

  static class TimeScale {
    long value;
    String format;

    private TimeScale() {
    }
  }

  /**
   * One run of equal codes. startIndex holds the index of the run's last column, because addValues
   * moves it forward for each repeated code; value is the code that getColor maps to a color.
   */
  static class ValueRun {
    int startIndex;
    int value;

    public ValueRun(int startIndex, int value) {
      this.startIndex = startIndex;
      this.value = value;
    }
  }

  private TimeZone timeZone = TimeZone.getDefault();
  private boolean showGridLines = true;
  private boolean showTimeTicks = true;
  private Color colorMain;
  private Color colorAxis;
  private Color colorGrid;
  private Color colorSecondary;
  private Color colorTertiary;
  private int scaleHeight;
  private int fontSize = 10;

  /**
   * Runs in column order with growing end indices; neighbouring runs built by addValues have
   * different values.
   */
  private final List<ValueRun> runs = new ArrayList<ValueRun>();

  private Java2dTimeAxisLayer(int x, int y, int width, int height) {
    super(x, y, width, height);
  }
  public Java2dTimeAxisLayer() {
    this(0, 0, 1, 1);
  }

  @Override
  protected void initPaint(Graphics2D g2) {
    super.initPaint(g2);
    text = new TextRenderer(g2);
  }

  private String formatTime(long time, String format) {
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    formatter.setTimeZone(timeZone);
    // Date takes milliseconds, hence the division by 1,000,000. The quoted placeholders pass
    // through SimpleDateFormat literally and are then replaced, zero-padded, with the micro- or
    // nanoseconds within the second: 1,500,250,000 ns gives 500250 and 500250000.
    return (formatter.format(new Date(time / 1000000))).replace("#MICROS", String.format(Locale.ROOT, "%06d", (time / 1000) % 1000000)).replace("#NANOSECON", String.format(Locale.ROOT, "%09d", time % 1000000000));
  }
    
  /**
   * Linear map of a nanosecond time to pixels: timeFrom lands on x and timeTo on x + width, so
   * with a 10 s range over 800 pixels, 2.5 s past timeFrom maps to x + 200. Needs timeTo above
   * timeFrom.
   */
  private int toX(long t) {
      return x + (int)((t - timeFrom) * width / (timeTo - timeFrom));
  }

  /**
   * Takes nanoseconds per label spacing, rounds up to the next step of its band and picks that
   * band's label format. Above 50,000 s and up to 7 days the value is rounded up to whole hours;
   * beyond that only the format changes and the raw value is kept. Values
   * of 1 and below give 1.
   */
  private static TimeScale chooseScale(long timeResolution) {
    long timeScale = timeResolution;
    String format = null;
    // Up to 500 ns the input rounds up to 1, 2, 5, 10, 25, 50, 100, 250 or 500 ns, so 30 gives 50.
    if (timeScale <= 500) {
      format = "ss.'#NANOSECON'";
      if (timeScale > 250) {
        timeScale = 500;
      } else if (timeScale > 100) {
        timeScale = 250;
      } else if (timeScale > 50) {
        timeScale = 100;
      } else if (timeScale > 25) {
        timeScale = 50;
      } else if (timeScale > 10) {
        timeScale = 25;
      } else if (timeScale > 5) {
        timeScale = 10;
      } else if (timeScale > 2) {
        timeScale = 5;
      } else if (timeScale > 1) {
        timeScale = 2;
      } else {
        timeScale = 1;
      }
    } else if (timeScale <= 500*1000) {
      format = "mm:ss.'#MICROS'";
      if (timeScale > 250*1000) {
        timeScale = 500*1000;
      } else if (timeScale > 100*1000) {
        timeScale = 250*1000;
      } else if (timeScale > 50*1000) {
        timeScale = 100*1000;
      } else if (timeScale > 25*1000) {
        timeScale = 50*1000;
      } else if (timeScale > 10*1000) {
        timeScale = 25*1000;
      } else if (timeScale > 5*1000) {
        timeScale = 10*1000;
      } else if (timeScale > (5*1000)/2) {
        timeScale = 5*1000;
      } else if (timeScale > 1000) {
        timeScale = (5*1000)/2;
      } else {
        timeScale = 1000;
      }
    } else if (timeScale <= 600L*1000*1000) {
      format = "HH:mm:ss.SSS";
      if (timeScale > 250*1000*1000) {
        timeScale = 500L*1000*1000;
      } else if (timeScale > 100*1000*1000) {
        timeScale = 200L*1000*1000;
      } else if (timeScale > 50L*1000*1000) {
        timeScale = 100L*1000*1000;
      } else if (timeScale > 30L*1000*1000) {
        timeScale = 50L*1000*1000;
      } else if (timeScale > 10*1000*1000) {
        timeScale = 30L*1000*1000;
      } else if (timeScale > 5*1000*1000) {
        timeScale = 10*1000*1000;
      } else if (timeScale > 2*1000*1000) {
        timeScale = 5*1000*1000;
      } else if (timeScale > 1000*1000) {
        timeScale = 2*1000*1000;
      } else {
        timeScale = 1000*1000;
      }
    } else if (timeScale > 600L*1000*1000 && timeScale <= 40L*1000*1000*1000) {
      format = "HH:mm:ss";
      if (timeScale >= 17L*1000*1000*1000) {
        timeScale = 30L*1000*1000*1000;
      } else if (timeScale >= 12L*1000*1000*1000) {
        timeScale = 15L*1000*1000*1000;
      } else if (timeScale >= 55L*1000*1000*100) {
        timeScale = 10L*1000*1000*1000;
      } else if (timeScale >= 23L*1000*1000*100) {
        timeScale = 5L*1000*1000*1000;
      } else if (timeScale >= 13L*1000*1000*100) {
        timeScale = 2L*1000*1000*1000;
      } else {
        timeScale = 1000L*1000*1000;
      }
    } else if (timeScale > 40L*1000*1000*1000 && timeScale <= 30L*60*1000*1000*1000) {
      format = "HH:mm";
      if (timeScale >= 1000L*1000*1000*1000) {
        timeScale = 30L*60*1000*1000*1000;
      } else if (timeScale >= 350L*1000*1000*1000) {
        timeScale = 15L*60*1000*1000*1000;
      } else if (timeScale >= 130L*1000*1000*1000) {
        timeScale = 5L*60*1000*1000*1000;
      } else if (timeScale >= 70L*1000*1000*1000) {
        timeScale = 2L*60*1000*1000*1000;
      } else {
        timeScale = 60L*1000*1000*1000;
      }
    } else if (timeScale > 30L*60*1000*1000*1000 && timeScale <= 50L*1000*1000*1000*1000) {
      format = "dd MMM HH:00";
      if (timeScale >= 25L*1000*1000*1000*1000) {
        timeScale = 12*60*60*1000L*1000*1000;
      } else if (timeScale >= 11L*1000*1000*1000*1000) {
        timeScale = 6*60*60*1000L*1000*1000;
      } else if (timeScale >= 4L*1000*1000*1000*1000) {
        timeScale = 3*60*60*1000L*1000*1000;
      } else {
        timeScale = 60L*60*1000*1000*1000;
      }
    } else if (timeScale > 50L*1000*1000*1000*1000 && timeScale <= 7*24*60*60*1000L*1000*1000) {
      format = "dd MMM HH:00";
      long hour = 60L*60*1000*1000*1000;
      // Ceiling to whole hours: 50,001 s gives 14 hours.
      timeScale = (timeScale + hour - 1) / hour * hour;
    } else if (timeScale > 7*24*60*60*1000L*1000*1000) {
      format = "dd MMM yyyy";
    }

    TimeScale result = new TimeScale();
    result.format = format;
    result.value = timeScale;
    return result;
  }

  @Override
  public void onChange() {
  }

  @Override
  public void setColors(Color colorMain, Color colorAxis, Color colorGrid,
          Color colorSecondary, Color colorTertiary) {
    this.colorMain = colorMain;
    this.colorAxis = colorAxis;
    this.colorGrid = colorGrid;
    this.colorSecondary = colorSecondary;
    this.colorTertiary = colorTertiary;
  }

  /**
   * Appends codes for new columns. From empty, codes 0, 0, 1 give a run ending at 1 with value 0
   * and a run ending at 2 with value 1. A later call with 1 continues at column 3 and moves the
   * last end to 3. Integer.MAX_VALUE stands for no previous run.
   */
  @Override
  public void addValues(int values[]) {
      if (values.length == 0) {
          return;
      }
      int currentValue = (runs.isEmpty()) ? Integer.MAX_VALUE : runs.get(runs.size() - 1).value;
      int currentIndex = (runs.isEmpty()) ? 0 : runs.get(runs.size() - 1).startIndex + 1;
      for (int i = 0; i < values.length; i++) {
          int newValue = values[i];
          if (newValue != currentValue || currentValue == Integer.MAX_VALUE) {
              ValueRun valueRun = new ValueRun(currentIndex, newValue);
              runs.add(valueRun);
              currentValue = newValue;
          } else {
              runs.get(runs.size() - 1).startIndex = currentIndex;
          }
          currentIndex++;
      }
  }

  /**
   * Shifts every end index left by numShifts and drops runs ending at column 0 or before; these
   * form a prefix because ends grow. Ends 1 and 3 shifted by 2 leave one run ending at 1.
   */
  @Override
  public void moveValues(int numShifts) {
    if (numShifts == 0) {
      return;
    }

    int runsSize = runs.size();
    int newFirstIndex = 0;
    for (int i = 0; i < runsSize; i++) {
      runs.get(i).startIndex -= numShifts;
      if (runs.get(i).startIndex <= 0) {
        newFirstIndex++;
      }
    }
    runs.subList(0, newFirstIndex).clear();
  }

  /**
   * Drops one column from the end. A last run ending at 0 goes negative, and then all runs are
   * cleared. A last run that now ends where the previous one does is empty and is removed, so ends
   * 1, 2 become 1.
   */
  @Override
  public void removeLast() {
      if (runs.isEmpty()) {
          return;
      }
    int removeIndex = runs.size() - 1;
    runs.get(removeIndex).startIndex--;
    if (runs.get(removeIndex).startIndex < 0) {
      runs.clear();
    } else {
      if (runs.size() >= 2 && runs.get(removeIndex).startIndex == runs.get(removeIndex - 1).startIndex) {
        runs.remove(removeIndex);
      }
    }
  }

  @Override
  public void resetValues() {
    runs.clear();
  }

  @Override
  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  @Override
  public void setScaleHeight(int height) {
    this.scaleHeight = height;
  }

  @Override
  public void setShowGridLines(boolean showGridLines) {
    this.showGridLines = showGridLines;
  }

  @Override
  public void setShowTimeTicksPanel(boolean showTimeTicksPanel) {
    this.showTimeTicks = showTimeTicksPanel;
  }

  @Override
  public void setTimeRange(long timeFrom, long timeTo) {
    this.timeFrom = timeFrom;
    this.timeTo = timeTo;
  }

  @Override
  public void paint(Dimension dimension, Graphics2D g) {
    int baseY = dimension.height - y;
    if (!visible) {
      return;
    }

    super.paint(dimension, g);
    Shape clip = g.getClip();
    g.clipRect(x, dimension.height - y - this.height, width, this.height);

    assert timeFrom < timeTo;

    // Uses nanoseconds per 160 pixels. A 10 s range over 800 pixels gives 2,000,000,000, which is
    // kept as a 2 s step, so labels sit 160 pixels apart.
    TimeScale ts = chooseScale((timeTo - timeFrom) * 160 / width);
    long scale = ts.value;

    if (showTimeTicks) {
      // Fill the tick panel background by value runs.
      g.setStroke(new BasicStroke(1.0f));

      Color color = colorMain;
      int filledTill = 0;
      int currentValue = 0;
      boolean isFirstColor = true;
      // Each run fills from the previous filled end to its own end, starting one pixel right of x:
      // ends 1 and 3 fill pixel x + 1, then x + 2 to x + 3. A run that ends no further than the
      // filled end fills nothing but still sets the color.
      for (int i = 0; i < Math.min(width, runs.size()); i++) {
        if (isFirstColor || runs.get(i).value != currentValue) {
          color = getColor(runs.get(i).value);
          g.setColor(color);
          int numPixels = runs.get(i).startIndex - filledTill;
          if (numPixels > 0) {
              g.fillRect(x + filledTill + 1, baseY - scaleHeight,
                      numPixels, scaleHeight);
              filledTill = runs.get(i).startIndex;
              currentValue = runs.get(i).value;
              isFirstColor = false;
          }
        }
      }
      // Fill to right end.
      g.setColor(color);
      // The rest of the strip takes the last color set, or colorMain when there are no runs.
      int remainingPixels = width - filledTill;
      g.fillRect(x + filledTill + 1, baseY - scaleHeight, remainingPixels, scaleHeight);

      // Minimum equals maximum, so a fontSize below 8 leaves no font and the labels draw nothing.
      text.setFontSize(g, fontSize, Alignment.center, fontSize);
      int fontHeight = text.getHeight();
      // For non-negative times, steps start at timeFrom rounded down to the step (3.7 s with 2 s
      // steps starts at 2 s) and run one step past timeTo; the clip trims marks outside. Each step
      // gets a midpoint mark and a 3-pixel start tick.
      for (long x = timeFrom - timeFrom % scale; x <= timeTo + scale; x += scale) {
          int center = toX(x + scale / 2);
          g.setColor(colorGrid);
          g.drawLine(center, baseY - 10 - fontHeight / 2,
                  center, baseY - 10 + fontHeight / 2);
          int start = toX(x);
          g.setColor(colorAxis);
          g.drawLine(start, baseY, start, baseY - 5 + 2);
      }
      // Draw text
      g.setColor(colorAxis);
      // Each label box is exactly the text's width, centered on its step start.
      for (long x = timeFrom - timeFrom % scale; x <= timeTo + scale; x += scale) {
        int start = toX(x);
        String timeText = formatTime(x, ts.format);
        int fontWidth = text.stringWidth(g, timeText);
        text.drawText(g, timeText, start - fontWidth / 2,
                baseY - 5 - fontSize, fontWidth, fontSize);
      }
    }

    baseY = dimension.height - y;
    if (showGridLines) {
        // Axis color at 180/255 of its alpha, dashed 3 pixels on and 13 off.
        g.setColor(new Color(colorAxis.getRed(), colorAxis.getGreen(), colorAxis.getBlue(),
                colorAxis.getAlpha() * 180 / 255));
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0.0f,
                                        new float[] {3.0f, 13.0f}, 5.0f));
        for (long x = timeFrom - timeFrom % scale; x <= timeTo + scale; x += scale) {
          int start = toX(x);
          g.drawLine(start, baseY - scaleHeight, start, baseY - height);
        }
        g.setStroke(new BasicStroke());
    }
    g.setClip(clip);
  }

    /**
     * Codes 0, 1 and 2 pick the main, secondary and tertiary colors; any other code throws during
     * paint.
     */
    public Color getColor(int j) {
        switch (j) {
            case 0:
                return colorMain;
            case 1: return colorSecondary;
            case 2: return colorTertiary;
            default: throw new IllegalStateException("Unknown color code: " + j);
        }
    }

  @Override
  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }
}
