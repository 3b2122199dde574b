package fr.melraren.funcasio.emulator;

/**
 * Represents a known calculator color.
 */
public class CasioColor {

  /** Red color (255, 0, 0). */
  public final static CasioColor RED = new CasioColor(0xffff0000);

  /** Green color (0, 128, 0). */
  public final static CasioColor GREEN = new CasioColor(0xff008000);

  /** Blue color (0, 0, 255). */
  public final static CasioColor BLUE = new CasioColor(0xff0000ff);

  /** Back color (160, 160, 128). */
  public final static CasioColor BACK = new CasioColor(0xffa0a080);

  /** Color value. */
  private int value;

  /**
   * Construct a color containing the specified value.
   * @param value color value, in 0xAARRGGBB format.
   */
  private CasioColor(int value) {
    this.value = value;
  }

  /**
   * Get the color value.
   * @return the color value, in 0xAARRGGBB format.
   */
  public int getValue() {
    return value;
  }

  /**
   * Check if two colors have the same value.
   * @param color color to check on equality.
   * @return true if the two colors are equal, false otherwise.
   */
  public boolean equals(CasioColor color) {
    // This overloads rather than overrides Object.equals, so hash-based collections still compare
    // by identity. A null argument throws.
    return this.value == color.value;
  }

  /**
   * Get any known color with the specified value.
   * @param value color value to get its known color.
   * @return known color if any, null otherwise.
   */
  public static CasioColor getColor(int value) {
    // A temporary instance is built only for comparison. The shared constant is returned so
    // callers can compare by reference, and unknown values give null.
    CasioColor color = new CasioColor(value);

    if (color.equals(RED))
      return RED;

    if (color.equals(GREEN))
      return GREEN;

    if (color.equals(BLUE))
      return BLUE;

    if (color.equals(BACK))
      return BACK;

    return null;
  }

}
