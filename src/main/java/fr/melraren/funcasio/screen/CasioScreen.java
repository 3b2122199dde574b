package fr.melraren.funcasio.screen;

import fr.melraren.funcasio.emulator.CasioColor;
import fr.melraren.funcasio.emulator.CasioEmulator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Emulate the Casio display memory.
 * 
 */
public abstract class CasioScreen {

  private BufferedImage image;
  protected CasioEmulator      emu;
  private boolean            displayVertical;

  /**
   * Create the screen display emulator.
   * 
   * @param emu the emulator
   */
  public CasioScreen(final CasioEmulator emu) {
    this.emu = emu;
    // The logical screen is always 128 x 65; in vertical orientation the stored image is 65 x 128.
    image = new BufferedImage(128, 65, BufferedImage.TYPE_INT_RGB);

    // Initialize empty screen
    displayVertical = false;
    // displayVertical must be set before fill, which writes through setRGB and its orientation
    // mapping.
    this.fill(CasioColor.BACK);
  }

  /**
   * Clone the current screen image to target image.
   * 
   * @param target the target image
   */
  protected void clone(final BufferedImage target) {
    // Copies at (0, 0) without scaling, so a full copy needs a target in the same orientation.
    target.getGraphics().drawImage(image, 0, 0, null);
  }

  /**
   * Restore the current screen image from input image.
   * 
   * @param source the source image
   */
  protected void restore(final BufferedImage source) {
    image.getGraphics().drawImage(source, 0, 0, null);
  }

  /**
   * Change the orientation of display.
   * 
   * @param vertical <code>true</code> for vertical orientation, <code>false</code> for normal
   *        (horizontal) orientation
   */
  public final void setVerticalOrientation(final boolean vertical) {
    if (vertical != displayVertical) {
      synchronized (image) {
        // The rotation direction depends on the old orientation, so the flag changes only
        // afterwards. The field then refers to a new image object.
        image = displayVertical ? vertToHor(image) : horToVert(image);
        displayVertical = vertical;
      }
      // Lets subclasses rotate any images they keep.
      setChildVerticalOrientation(vertical);
    }
  }

  /**
   * Change the display orientation.
   * 
   * @param vertical true to change to vertical orientation, false to change to horizontal
   *        orientation
   */
  protected abstract void setChildVerticalOrientation(final boolean vertical);

  /**
   * Convert the input image from vertical to horizontal orientation.
   * 
   * @param source the source image to convert
   * @return the result image
   */
  protected static final BufferedImage vertToHor(final BufferedImage source) {
    final BufferedImage result = new BufferedImage(128, 65, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 128; i++) {
      for (int j = 0; j < 65; j++) {
        // Inverse of horToVert: logical (0, 0) is read from vertical pixel (64, 0). The source
        // must be 65 x 128.
        result.setRGB(i, j, source.getRGB(64 - j, i));
      }
    }
    return result;
  }

  /**
   * Convert the input image from horizontal to vertical orientation.
   * 
   * @param source the source image to convert
   * @return the result image
   */
  protected static final BufferedImage horToVert(final BufferedImage source) {
    // Logical (x, y) goes to (64 - y, x), so the 65 logical rows become columns in reverse order.
    final BufferedImage result = new BufferedImage(65, 128, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 128; i++) {
      for (int j = 0; j < 65; j++) {
        result.setRGB(64 - j, i, source.getRGB(i, j));
      }
    }
    return result;
  }

  /**
   * Set the color for the pixel at (x,y) coordinate.
   * 
   * @param x the x-coordinate (must be between 0 and 127 inclusive)
   * @param y the y-coordinate (must be between 0 and 64 inclusive)
   * @param rgb the RGB value
   */
  protected final void setRGB(final int x, final int y, final int rgb) {
    synchronized (image) {
      if (displayVertical) {
        // Same mapping as horToVert, so callers always use logical coordinates. x must be 0..127
        // and y 0..64, because they are not checked here.
        image.setRGB(64 - y, x, rgb);
      } else {
        image.setRGB(x, y, rgb);
      }
    }
  }

  /**
   * Get RGB value of color of the pixel at (x,y) coordinate.
   * 
   * @param x the x-coordinate (must be between 0 and 127 inclusive)
   * @param y the y-coordinate (must be between 0 and 64 inclusive)
   * @return the RGB value
   */
  protected final int getRGB(final int x, final int y) {
    synchronized (image) {
      if (displayVertical) {
        return image.getRGB(64 - y, x);
      } else {
        return image.getRGB(x, y);
      }
    }
  }

  /**
   * Fill the screen with the given color.
   * 
   * @param color the color to fill the screen with
   */
  public void fill(final CasioColor color) {
    final int rgb = color.getValue();
    for (int i = 0; i < 128; i++) {
      for (int j = 0; j < 65; j++) {
        setRGB(i, j, rgb);
      }
    }
  }

  /**
   * Draw a symbol on the screen.
   * 
   * @param symbol the symbol
   * @param x x-coordinate (0-126), in sub pixels for graph screen
   * @param y y-coordinate (0-58), in sub pixels for graph screen
   * @param color color of symbol to draw
   */
  abstract public void drawSymbol(final String symbol, final int x, final int y,
      final CasioColor color);

  /**
   * Draw a pixel on the screen. The current pixel color is replaced by the + color ("bizarre" rule
   * from casio)
   * 
   * @param x x-coordinate of the pixel (0-126)
   * @param y y-coordinate of the pixel (0-58)
   * @param color color of pixel to draw
   * @param selectionState <code>true</code> for selection, <code>false</code> for unselection
   */
  public void drawPixel(final int x, final int y, final CasioColor color,
      final boolean selectionState) {
    final CasioColor c = getPixel(x, y);
    if (selectionState) {
      // BACK and RED always overwrite, GREEN never covers RED, and BLUE covers neither RED nor
      // GREEN. Drawing BLUE on a GREEN pixel leaves it GREEN.
      if (color == CasioColor.BACK || color == CasioColor.RED
          || color == CasioColor.GREEN && c != CasioColor.RED
          || color == CasioColor.BLUE && c != CasioColor.RED && c != CasioColor.GREEN) {
        setRGB(x, y, color.getValue());
      }
    } else if (color == c) {
      setRGB(x, y, CasioColor.BACK.getValue());
    }
  }

  /**
   * Draws a line made with two points.
   * 
   * @param x1 the x-coordinate of first point
   * @param y1 the y-coordinate of first point
   * @param x2 the x-coordinate of second point
   * @param y2 the y-coordinate of second point
   * @param color color of line to draw
   */
  public void drawLine(final int x1, final int y1, final int x2, final int y2,
      final CasioColor color) {
    // Draws through Graphics, bypassing setRGB and the color priority of drawPixel, so a line
    // overwrites any color.
    final Graphics g = image.getGraphics();
    g.setColor(new Color(color.getValue()));
    if (displayVertical) {
      if (x1 < x2) {
        g.drawLine(y2, x2, y1, x1);
      } else {
        g.drawLine(y1, x1, y2, x2);
      }
    } else if (x1 < x2) {
      g.drawLine(x2, 64 - y2, x1, 64 - y1);
    } else {
      g.drawLine(x1, 64 - y1, x2, 64 - y2);
    }
  }

  /**
   * Return the image of Casio screen.
   * 
   * @return image the image
   */
  public BufferedImage getImage() {
    synchronized (image) {
      // Returns the live image, so later drawing shows through it; after an orientation change the
      // screen uses a different object.
      return image;
    }
  }

  // Common methods of graph & text screen
  /**
   * Return the color of pixel.
   * 
   * @param x x-coordinate of the pixel (0-126)
   * @param y y-coordinate of the pixel (0-58)
   * @return the Casio color of the pixel
   */
  public CasioColor getPixel(final int x, final int y) {
    return CasioColor.getColor(getRGB(x, y));
  }
}
