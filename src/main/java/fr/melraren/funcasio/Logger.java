package fr.melraren.funcasio;

/**
 * Logger is a class which can be used to send message to a registered
 * {@link LoggerListener} at the same time, or at different moments if no
 * listener has been registered yet.
 */
public class Logger {

  /** Buffer containing not-already-written messages. */
  private String buffer;

  /** Listener receiving any message output. */
  private LoggerListener listener;

  /** Logger singleton instance. */
  private static Logger singleton = null;

  /**
   * Construct the singleton logger instance.
   */
  public Logger() {
    // Only one logger may exist. A second construction throws, so it must be built exactly once
    // per run.
    if (singleton != null)
      throw new RuntimeException("Another logger instance already exists.");

    buffer = "";
    listener = null;
    singleton = this;
  }

  /**
   * Get the singleton logger instance.
   * @return singleton logger instance.
   */
  public static Logger getSingleton() {
    return singleton;
  }

  /**
   * Print the specified message.
   * @param msg message to print.
   */
  public static void print(String msg) {

    // Messages printed before any logger exists are dropped, not buffered.
    if (singleton != null) {
      singleton.buffer += msg;
      singleton.flush();
    }

  }

  /**
   * Print a new line.
   */
  public static void println() {
    print("\n");
  }

  /**
   * Print the specified message as a line.
   * @param msg message to print.
   */
  public static void println(String msg) {
    print(msg + "\n");
  }

  /**
   * Format given data with the specified format, and print the result.
   * @param msg message format.
   * @param data array of values to format.
   */
  public static void printf(String msg, Object... data) {
    print(String.format(msg, data));
  }

  /**
   * Register a listener to this logger.
   * @param listener listener to register.
   */
  public static void addLoggerListener(LoggerListener listener) {
    if (singleton == null)
      throw new RuntimeException("No logger instance exists.");

    if (singleton.listener != null)
      throw new RuntimeException("Another listener is already registered.");

    // Only one listener can ever be attached. Anything printed before this point is delivered at
    // once by the flush below.
    singleton.listener = listener;
    singleton.flush();
  }

  /**
   * Write the internal buffer to the registered listener for any and clear the
   * buffer itself.
   */
  private void flush() {

    if (listener != null) {
      // The listener receives only the text gathered since the previous flush, not the whole
      // history.
      listener.loggerUpdated(buffer);
      this.buffer = "";
    }

  }

}
