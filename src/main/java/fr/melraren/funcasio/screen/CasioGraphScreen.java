package fr.melraren.funcasio.screen;

import fr.melraren.funcasio.Logger;
import fr.melraren.funcasio.emulator.CasioColor;
import fr.melraren.funcasio.emulator.CasioEmulator;
import fr.melraren.funcasio.emulator.CasioSymbol;
import fr.melraren.funcasio.emulator.CasioVarSet;
import fr.melraren.funcasio.expression.CasioExpression;
import fr.melraren.funcasio.expression.CasioExpressionException;

import java.awt.image.BufferedImage;

/**
 * Emulate the Casio graph display memory.
 * 
 */
public class CasioGraphScreen extends CasioScreen {

  /**
   * Default window: 12.6 units over 126 pixels and 6.2 units over 62, so both factors are 10
   * pixels per unit.
   */
  private double             xMin = -63 / 10d;
  private double             xMax = 63 / 10d;
  private double             yMin = -31 / 10d;
  private double             yMax = 31 / 10d;
  private double             xConvert;
  private double             yConvert;
  /**
   * Six picture slots numbered from 1, each the size of the horizontal screen image.
   */
  private BufferedImage[]    stoPict;
  private double[]           lastPlot;
  private double[]           beforeLastPlot;
  private boolean            cursorFull; // State of trace cursor
  private int[]              cursor;     // Pixel of trace cursor
  private boolean            showAxes;

  /**
   * Create the screen display emulator.
   * 
   * @param emu the emulator
   */
  public CasioGraphScreen(final CasioEmulator emu) {
    super(emu);
    setConvert();
    stoPict = new BufferedImage[6];
    for (int i = 0; i < stoPict.length; i++) {
      stoPict[i] = new BufferedImage(128, 65, BufferedImage.TYPE_INT_RGB);
      // Each slot starts as a copy of the freshly filled screen, so recalling an unused slot
      // clears the display.
      stoPict(i + 1);
    }
    lastPlot = null;
    beforeLastPlot = null;
    cursorFull = false;
  }

  /**
   * Store picture n.
   * 
   * @param n picture number 1 .. 6
   */
  public void stoPict(final int n) {
    // n outside 1..6 throws ArrayIndexOutOfBoundsException.
    this.clone(stoPict[n - 1]);
  }

  /**
   * Recall picture n.
   * 
   * @param n picture number 1 .. 6
   */
  public void rclPict(final int n) {
    this.restore(stoPict[n - 1]);
    emu.refresh();
    emu.sleep();
  }

  /**
   * Set conversion factor from casio coordinates to pixel's coordinates.
   */
  private void setConvert() {
    // xMin maps to pixel 0 and xMax to 126, yMin to 0 and yMax to 62. Max must differ from min, or
    // the factor is infinite or NaN.
    xConvert = 126 / (xMax - xMin);
    yConvert = 62 / (yMax - yMin);
  }

  /**
   * Clear and initialize the screen.
   */
  public void init() {
    fill(CasioColor.BACK);
    // Resets the window to the defaults; axes visibility, stored pictures and plot history are
    // kept.
    setViewWindow(-63 / 10d, 63 / 10d, -31 / 10d, 31 / 10d);
  }


  /**
   * Set label visibility on graph.
   * 
   * @param label <code>true</code> if labels must be show on graph screen
   */
  public void setShowLabel(final boolean label) {
    if (label) {
      Logger.println("NOT IMPLEMENTED : showing label on graph screen");
    }
  }

  /**
   * Set coordinate visibility on graph.
   * 
   * @param coord <code>true</code> if coordinate must be show on graph screen
   */
  public void setShowCoord(final boolean coord) {
    if (coord) {
      Logger.println("NOT IMPLEMENTED : showing coords on graph screen");
    }
  }

  /**
   * Set axis visibility on graph.
   * 
   * @param axes <code>true</code> if axes must be show on graph screen
   */
  public void setShowAxes(final boolean axes) {
    showAxes = axes;
  }

  /**
   * Set grid visibility on graph.
   * 
   * @param grid <code>true</code> if grid must be show on graph screen
   */
  public void setShowGrid(final boolean grid) {
    if (grid) {
      Logger.println("NOT IMPLEMENTED : showing grid on graph screen");
    }
  }

  /**
   * Set view window.
   * 
   * @param xmin x min
   * @param xmax x max
   * @param ymin y min
   * @param ymax y max
   */
  public void setViewWindow(final double xmin, final double xmax, final double ymin,
      final double ymax) {
    xMin = xmin;
    xMax = xmax;
    yMin = ymin;
    yMax = ymax;
    setConvert();
  }

  /**
   * Change the display orientation.
   * 
   * @param vertical true to change to vertical orientation, false to change to horizontal
   *        orientation
   */
  @Override
  protected void setChildVerticalOrientation(final boolean vertical) {
    for (int i = 0; i < stoPict.length; i++) {
      synchronized (stoPict[i]) {
        // Stored pictures rotate with the screen so that rclPict always copies an image of
        // matching dimensions.
        stoPict[i] = vertical ? horToVert(stoPict[i]) : vertToHor(stoPict[i]);
      }
    }
  }

  // Graph functions
  /**
   * Draw a symbol on the screen.
   * 
   * @param symbol the symbol
   * @param x x-coordinate (0-126)
   * @param y y-coordinate (0-58)
   * @param color color of symbol to draw
   */
  @Override
  public void drawSymbol(final String symbol, int x, int y, final CasioColor color) {
    // Graph glyphs are 6 rows high, and each row value holds columns from its high bit down. A row
    // of 160 (128 + 32) selects columns 0 and 2.
    final int taille = CasioSymbol.getSymbolData(symbol).getGraphLength();
    final int[] tabPixel = CasioSymbol.getSymbolData(symbol).getGraphPixels();
    if (tabPixel == null) {
      return;
    }
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < taille; j++) {
        // Clear bits are drawn unselected, which erases only pixels already of this color.
        this.drawPixel(x + j, y, color, (tabPixel[i] & (128 >> j)) == 128 >> j);
      }
      y++;
    }
  }

  /**
   * Draw axes on the screen.
   */
  public void drawAxes() {
    if (showAxes) {
      // Must pass doubles: convertCoords(0, 0) with int literals picks the pixel-to-Casio
      // overload. With the default window the origin lands at pixel (63, 31).
      final int[] xy = convertCoords(0d, 0d);
      // When the origin is outside the window these lines fall outside the image and are clipped.
      drawLine(xy[0], 0, xy[0], 64, CasioColor.GREEN);
      drawLine(0, xy[1], 127, xy[1], CasioColor.GREEN);
    }
  }

  /**
   * Draw the trace cursor (for tracing a function).
   * 
   * @param posX position on X axis of the cursor
   * @param posY position on Y axis of the cursor
   */
  public void drawCursor(final double posX, final double posY) {
    // The same pixel as drawPlot gives for this point.
    cursor = new int[] {(int) posX + 1, 64 - (int) posY};
    cursorFull = false;
    toggleCursor();
  }

  /**
   * Hide the trace cursor (for tracing a function).
   */
  public void hideCursor() {
    if (cursorFull) {
      toggleCursor();
    }
  }

  /**
   * Toggle the trace cursor (for tracing a function).
   */
  public void toggleCursor() {
    cursorFull = !cursorFull;
    // The cursor is a cross of inverted pixels, so toggling it twice restores the screen.
    for (int i = -2; i <= 2; i++) {
      invertPixel(cursor[0] + i, cursor[1]);
      if (i != 0) {
        invertPixel(cursor[0], cursor[1] + i);
      }
    }
    emu.refresh();
  }

  /**
   * Invert the color of the pixel at (x,y), if it lies on the screen.
   * 
   * @param x x-coordinate of the pixel
   * @param y y-coordinate of the pixel
   */
  private void invertPixel(final int x, final int y) {
    if (isOnScreen(x, y)) {
      setRGB(x, y, getRGB(x, y) ^ 0xffffff);
    }
  }

  /**
   * Tell whether the pixel at (x,y) lies on the screen.
   * 
   * @param x x-coordinate of the pixel
   * @param y y-coordinate of the pixel
   * @return <code>true</code> if x is 0 to 127 and y 0 to 64
   */
  private static boolean isOnScreen(final int x, final int y) {
    return x >= 0 && x < 128 && y >= 0 && y < 65;
  }

  /**
   * Draw a string on the screen.
   * 
   * @param string the string
   * @param x x-coordinate (0-126)
   * @param y y-coordinate (0-58)
   * @param color color of string to draw
   */
  public void drawString(final String string, final int x, final int y, final CasioColor color) {
    // A glyph starts at y + 1 and is 6 rows high, so y = 58 reaches row 64, the last one.
    if (y > 58) {
      return;
    }
    int posX = x;
    final String[] str = CasioSymbol.cut(string);
    for (final String symbol : str) {
      final int taille = CasioSymbol.getSymbolData(symbol).getGraphLength();
      // Stops at the first symbol that would pass column 127; the rest of the string is dropped.
      if (posX + taille > 127) {
        break;
      }
      drawSymbol(symbol, posX, y + 1, color);
      posX += taille;
    }

    emu.refresh();
  }

  /**
   * Draw a plot point on the screen.
   * 
   * @param x x-coordinate
   * @param y y-coordinate
   * @param color color of symbol to draw
   */
  public void drawPlot(final double x, final double y, final CasioColor color) {
    final int[] xy = convertCoords(x, y);
    // The same pixel as drawFLine gives for this point. A point outside the window is not drawn,
    // but is still kept for drawLine.
    if (isOnScreen(xy[0] + 1, 64 - xy[1])) {
      drawPixel(xy[0] + 1, 64 - xy[1], color, true);
    }
    // Keeps the two most recent plots for drawLine(CasioColor).
    beforeLastPlot = lastPlot;
    lastPlot = new double[] {x, y};
    emu.refresh();
  }

  /**
   * Draw a line from the second to latest plot point to the latest plot point on the screen.
   * 
   * @param color color of line to draw
   */
  public void drawLine(final CasioColor color) {
    // Needs two drawPlot calls since construction; init does not clear this history.
    if (lastPlot == null || beforeLastPlot == null) {
      throw new RuntimeException("Missing plot to draw a line.");
    }
    drawFLine(beforeLastPlot[0], beforeLastPlot[1], lastPlot[0], lastPlot[1], color);
  }

  /**
   * Draws a line made with two points on the screen.
   * 
   * @param x1 the x-coordinate of the first point
   * @param y1 the y-coordinate of the first point
   * @param x2 the x-coordinate of the second point
   * @param y2 the y-coordinate of the second point
   * @param color color of line to draw
   */
  public void drawFLine(final double x1, final double y1, final double x2, final double y2,
      final CasioColor color) {
    final int[] p1 = convertCoords(x1, y1);
    final int[] p2 = convertCoords(x2, y2);
    drawLine(p1[0] + 1, p1[1], p2[0] + 1, p2[1], color);
    emu.refresh();
  }

  /**
   * Draws an expression on the screen.
   * 
   * @param expr the expression
   * @param color color of line to draw
   * @param vars variables
   * @param angle the factor that converts the current angle unit to radians
   * @throws CasioExpressionException 
   */
  public void drawGraphYeq(final String expr, final CasioColor color, final CasioVarSet vars,
      final double angle) throws CasioExpressionException {
    // X in the caller's variable set is left at the last sample.
    double value = xMin;
    vars.setValue("X", value);
    double lastValue1 = CasioExpression.eval(expr, vars, angle);
    double lastValue2 = 0d;
    // One sample per pixel column. With the default window, column 0 is -6.3 and column 127 is
    // 6.4, one step past xMax. The first segment joins xMin to itself. An evaluation error stops
    // drawing and leaves the segments already drawn.
    for (int i = 0; i < 128; i++) {
      final double nextValue = i / xConvert + xMin;
      vars.setValue("X", nextValue);
      lastValue2 = CasioExpression.eval(expr, vars, angle);
      // Join the previous sample to the current one
      drawFLine(value, lastValue1, nextValue, lastValue2, color);
      value = nextValue;
      lastValue1 = lastValue2;
    }
  }

  /**
   * Return pixel's coordinates from casio coordinates.
   * 
   * @param x x-coordinate
   * @param y y-coordinate
   * @return int array of two elements {x, y}
   */
  public int[] convertCoords(final double x, final double y) {
    final int[] c = new int[2];
    // Not clamped: points outside the window give pixels outside 0..126 and 0..62. With the
    // default window, (1, -1) maps to (73, 21).
    c[0] = (int) Math.round((x - xMin) * xConvert);
    c[1] = (int) Math.round((y - yMin) * yConvert);
    return c;
  }

  /**
   * Return casio coordinates from pixel's coordinates.
   * 
   * @param x x pixel's coordinate
   * @param y y pixel's coordinate
   * @return double array of two elements {x, y} (x= xmin - xmax, y= ymin - ymax)
   */
  public double[] convertCoords(final int x, final int y) {
    final double[] v = new double[2];
    // Inverse of the other overload, without rounding: pixel (63, 31) gives (0, 0) in the default
    // window.
    v[0] = x / xConvert + xMin;
    v[1] = y / yConvert + yMin;
    return v;
  }
}
