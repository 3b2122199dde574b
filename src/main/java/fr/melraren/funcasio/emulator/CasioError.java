package fr.melraren.funcasio.emulator;

/**
 * Represents known (Casio) errors.
 */
public class CasioError {

  /**
   * These are shared error instances. The type is the short code and toString gives the
   * description.
   */
  public final static CasioError DIM = new CasioError("DIM",
      "array overflow");

  public final static CasioError GO = new CasioError("GO",
      "jump error");

  public final static CasioError NE = new CasioError("NE",
      "subprogram stack overflow (10 max)");

  public final static CasioError SYN = new CasioError("SYN",
      "syntax error in command");

  public final static CasioError ARG = new CasioError("ARG",
      "index error in list/matrix");

  public final static CasioError MA = new CasioError("MA",
      "mathematical error in expression");

  /** Error type. */
  private String type;

  /** Error description. */
  private String desc;

  /**
   * Construct a calculator error.
   * @param type error type.
   * @param desc error description.
   */
  public CasioError(String type, String desc) {
    this.type = type;
    this.desc = desc;
  }

  /**
   * Get the error type.
   * @return error type.
   */
  public String getType() {
    return type;
  }

  /**
   * Get the error description.
   * @return error description.
   */
  @Override
  public String toString() {
    // Returns the description rather than the type, so concatenating an error shows the long text.
    return desc;
  }

}
