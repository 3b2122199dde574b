package fr.melraren.funcasio.screen;

import fr.melraren.funcasio.emulator.CasioColor;
import fr.melraren.funcasio.emulator.CasioEmulator;
import fr.melraren.funcasio.emulator.CasioSymbol;

/**
 * Emulate the Casio text display memory.
 * 
 */
public class CasioTextScreen extends CasioScreen {

  private int cursorX;
  /**
   * 0 means no line used yet; the first scroll puts text on line 1. Lines run from 1 to 7.
   */
  private int cursorY = 0;

  /**
   * Create the screen display emulator.
   * 
   * @param emu the emulator
   */
  public CasioTextScreen(final CasioEmulator emu) {
    super(emu);
    cursorX = 0;
  }

  /**
   * Clear and initialize the screen.
   */
  public void init() {
    fill(CasioColor.BACK);
    cursorY = 0;
    cursorX = 0;
  }

  // Text functions
  /**
   * Scroll the screen one line.
   */
  public void scroll() {
    cursorY++;
    // Line n covers rows (n-1)*8+1 to (n-1)*8+7, so moving rows 8..55 up by 8 turns lines 2..7
    // into 1..6. Rows 48..63 are then cleared and the cursor stays on line 7.
    if (cursorY == 8) {
      for (int i = 0; i < 128; i++) {
        for (int j = 0; j < 48; j++) {
          setRGB(i, j, getRGB(i, j + 8));
        }
      }
      final int rgb = CasioColor.BACK.getValue();
      for (int i = 0; i < 128; i++) {
        for (int j = 48; j < 64; j++) {
          setRGB(i, j, rgb);
        }
      }
      cursorY = 7;
    }
    emu.refresh();
  }

  /**
   * Change the display orientation.
   * 
   * @param vertical true to change to vertical orientation, false to change to horizontal
   *        orientation
   */
  @Override
  protected void setChildVerticalOrientation(final boolean vertical) {
    // No additional images to rotate
  }

  /**
   * Draw a symbol on the screen.
   * 
   * @param symbol the symbol
   * @param x column of the symbol (1-21)
   * @param y line of the symbol
   * @param color color of symbol to draw
   */
  @Override
  public void drawSymbol(final String symbol, int x, int y, final CasioColor color) {
    final int[] tabPixel = CasioSymbol.getSymbolData(symbol).getTextPixels();
    if (tabPixel == null) {
      return;
    }
    // Position of top-left pixel of symbol
    final int px = (x - 1) * 6 + 1;
    // Column 1 starts at pixel 1 and column 21 at pixel 121, with lines 8 rows apart. Each glyph
    // row uses the five high bits of its value.
    y = (y - 1) * 8 + 1;
    for (int i = 0; i < 7; i++) {
      // Clear bits are drawn as BACK, which always overwrites, so the glyph replaces whatever the
      // cell held.
      drawPixel(px, y, ((tabPixel[i] & 128) == 128) ? color : CasioColor.BACK, true);
      drawPixel(px + 1, y, ((tabPixel[i] & 64) == 64) ? color : CasioColor.BACK, true);
      drawPixel(px + 2, y, ((tabPixel[i] & 32) == 32) ? color : CasioColor.BACK, true);
      drawPixel(px + 3, y, ((tabPixel[i] & 16) == 16) ? color : CasioColor.BACK, true);
      drawPixel(px + 4, y, ((tabPixel[i] & 8) == 8) ? color : CasioColor.BACK, true);
      y++;
    }
  }

  /**
   * Draw a string on the screen.
   * 
   * @param string the string
   * @param newline <code>true</code> to start on a new line, <code>false</code> to continue at
   *        the cursor position
   */
  public void drawString(final String string, final boolean newline) {
    if (newline) {
      // A new line is started before drawing, and text begins at column 1.
      scroll();
      cursorX = 1;
    }
    final String[] str = CasioSymbol.cut(string);
    for (final String symbol : str) {
      drawSymbol(symbol, cursorX, cursorY, CasioColor.BLUE);
      cursorX++;
      // Wraps after column 21 or after a "\n" or "\Disp" symbol, which is drawn first. Each symbol
      // refreshes and sleeps, so the emulator sleep time paces the output.
      if (cursorX == 22 || symbol.equals("\n") || symbol.equals("\\Disp")) {
        cursorX = 1;
        scroll();
      }
      emu.refresh();
      emu.sleep();
    }
  }

  /**
   * Draw a string on the screen.
   * 
   * @param string the string
   * @param x column of the first symbol (1-21)
   * @param y line of the string
   * @param color color of string to draw
   */
  public void drawString(final String string, final int x, final int y, final CasioColor color) {
    int posX = x;
    final String[] str = CasioSymbol.cut(string);
    for (final String symbol : str) {
      drawSymbol(symbol, posX, y, color);
      // Truncates at column 21; neither the cursor nor scrolling is affected.
      if (++posX == 22) {
        break;
      }
    }
    emu.refresh();
  }

  /**
   * Draw a backspace character in command line.
   */
  public void drawBackspace() {
    // Nothing is erased at line 1, column 1. From column 1 of a later line it steps back to column
    // 21 of the previous line.
    if (cursorY != 1 || cursorX != 1) {
      cursorX--;
      if (cursorX == 0) {
        cursorX = 21;
        cursorY--;
      }
      drawSymbol(" ", cursorX, cursorY, CasioColor.BLUE);
      emu.refresh();
    }
  }

  /**
   * Show or clear the "- Disp -" marker on the line below the cursor.
   * 
   * @param disp <code>true</code> to show the marker, <code>false</code> to clear it
   */
  public void drawDisp(final boolean disp) {
    if (disp) {
      // The marker needs the line below the cursor. On line 7 the screen scrolls, keeping the
      // cursor on 7, and the cursor then moves up to 6, leaving the marker on line 7.
      if (cursorY == 7) {
        scroll();
        --cursorY;
      }
      // Eight symbols from column 14 fill columns 14 to 21; the clear writes eight spaces over the
      // same cells.
      drawString("- Disp -", 14, cursorY + 1, CasioColor.GREEN);
    } else {
      drawString("        ", 14, cursorY + 1, CasioColor.BLUE);
    }
    emu.refresh();
  }

  // Utility
  /**
   * Return the cursor posX.
   * 
   * @return int the cursor x-coordinate
   */
  public int getCursorX() {
    return cursorX;
  }

  /**
   * Return the cursor posY.
   * 
   * @return int the cursor y-coordinate
   */
  public int getCursorY() {
    return cursorY;
  }
}
