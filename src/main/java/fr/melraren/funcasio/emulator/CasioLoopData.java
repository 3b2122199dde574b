package fr.melraren.funcasio.emulator;

/**
 * Context data for a loop.
 */
public class CasioLoopData {

  /** Loop start position. */
  private int position;

  /** Loop running variable. */
  private String var;

  /** Loop limit variable. */
  private String limit;

  /** Loop condition. */
  private String expression;

  /** Continue displaying some output */
  private boolean disp;

  /** Context timestamp. */
  private int timestamp;

  /**
   * Create context data for a Do .. while / wend structure.
   * @param position start position of the structure.
   * @param disp true to continue displaying any output, false to mute
   * output.
   */
  public CasioLoopData(int position, boolean disp) {
    // Do and While structures need no running variable, limit or condition, so these stay null.
    this(position, null, null, null, disp);
  }

  /**
   * Create context data for any loop.
   * @param position start position of the loop.
   * @param var loop running variable.
   * @param limit loop limit variable.
   * @param expression loop condition.
   * @param disp true to continue displaying any output, false to mute
   * output.
   */
  public CasioLoopData(int position, String var, String limit,
                       String expression, boolean disp) {

    this.position = position;
    this.var = var;
    this.limit = limit;
    this.expression = expression;
    this.disp = disp;
    // The timestamp stays 0 until CasioLoop assigns one on push. Its value only matters relative
    // to other pushed contexts.
    this.timestamp = 0;

  }

  /**
   * Set the expression to check to null.
   */
  public void setNullExpression() {
    // Clearing the condition leaves position, variable, limit and the Disp flag unchanged.
    expression = null;
  }

  /**
   * Set the timestamp of the context.
   * @param timestamp new timestamp value.
   */
  public void setTimestamp(int timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Get the timestamp of the context.
   * @return context timestamp.
   */
  public int getTimestamp() {
    return timestamp;
  }

  /**
   * Get the start position of the loop.
   * @return loop start position.
   */
  public int getPosition() {
    return position;
  }

  /**
   * Get the loop running variable name.
   * @return loop running variable.
   */
  public String getVar() {
    return var;
  }

  /**
   * Get the loop limit variable.
   * @return loop limit variable.
   */
  public String getLimit() {
    return limit;
  }

  /**
   * Get the loop condition.
   * @return loop condition.
   */
  public String getExpression() {
    return expression;
  }

  /**
   * Get the "Disp" flag value, the boolean specifying whether any output
   * must be displayed or not.
   * @return <code>true</code> if output must be displayed, <code>false</code>
   * otherwise.
   */
  public boolean isDisp() {
    return disp;
  }

}
