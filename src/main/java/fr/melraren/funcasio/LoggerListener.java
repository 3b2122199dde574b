package fr.melraren.funcasio;

/**
 * Interface listening any change in the logger buffer.
 */
public interface LoggerListener {

  /**
   * Callback receiving any change in the logger buffer.
   * @param buf buffer containing the printed messages.
   */
  public void loggerUpdated(String buf);

}
