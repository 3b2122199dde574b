package fr.melraren.funcasio.emulator;

import java.util.HashMap;

/**
 * A Program is a set of commands (primitives or instructions)
 * to be executed by the calculator.
 */
public class CasioProgram {

  /** Name of the program. */
  private String name;

  /** Commands of the program. */
  private String buffer;

  /** Current position in the command set. */
  private int pos;

  /** List of all the labels present in the routine. */
  private HashMap<Character, Integer> labels;

  /** Loop structures of the program. */
  private CasioLoop loops;

  /**
   * Construct a new program with the specified source.
   * @param name program name.
   * @param source list of commands to parse and execute.
   */
  public CasioProgram(String name, String source) {

    this.name = name;
    // Adding a newline after every \Disp makes it end a command, since getNextCommand splits on
    // newlines and colons.
    this.buffer = source.replace("\\Disp", "\\Disp\n");

    // Starting at -1 makes the first search begin at index 0. The label is the character after the
    // five-character "\Lbl " prefix, and a repeated label keeps its last position.
    pos = -1;
    labels = new HashMap<Character, Integer>();

    // Gather all labels.
    while ((pos = buffer.indexOf("\\Lbl ", pos + 1)) != -1)
      labels.put(buffer.charAt(pos + 5), pos);

    loops = new CasioLoop();

    init();

  }

  /**
   * Initialize the program structures for its execution.
   */
  public void init() {
    pos = 0;
    loops.init();
  }

  /**
   * Get the loop structures of the program.
   * @return loop structures of the program.
   */
  public CasioLoop getLoops() {
    return loops;
  }

  /**
   * Get the current reading position.
   * @return reading position.
   */
  public int getPosition() {
    return pos;
  }

  /**
   * Set the current reading position to a label.
   * @param label label to go.
   * @throws RuntimeException if the specified label does not exist.
   */
  public void setPositionToLabel(char label) {

    Integer position = labels.get(label);

    if (position == null)
      throw new RuntimeException("Label \"" + label + "\" not found.");

    // The stored position points at the Lbl command itself, which is then read as the next
    // command.
    pos = position;

  }

  /**
   * Set the current reading position to the specified value.
   * @throws RuntimeException if the specified value is out of range.
   * @param pos new reading position.
   */
  public void setPosition(int pos) {

    // Valid positions run from 0 to length - 1.
    if (pos >= 0 && pos < buffer.length())
      this.pos = pos;
    else
      throw new RuntimeException("Invalid position specified.");

  }

  /**
   * Get the next program command. It is the calculator role to launch an
   * error if any anomaly is found while parsing it.
   * @return command the associated command, null if there is no command to
   * process anymore.
   */
  public String getNextCommand() {

    int p = pos;
    String command;

    if (pos >= buffer.length())
      return null;

    // \n or : mark the end of a command except if it between 2 " and so part
    // of a string.
    int doubleQuoteCount = 0;
    // Separators are ignored only while exactly one quote has been seen, so only the first quoted
    // string in a command is protected: "A:B":C yields "A:B".
    while (pos < buffer.length() && ( (buffer.charAt(pos) != '\n' &&
        buffer.charAt(pos) != ':') || doubleQuoteCount == 1)) {

      if (buffer.charAt(pos) == '"')
        doubleQuoteCount++;

      pos++;
    }

    // Skipping the separator keeps it out of the command and starts the next call after it.
    pos++;
    command = buffer.substring(p, pos - 1);

    // Get rid of "%End".
    return command.equals("%End") ? null : command;

  }

  /**
   * Check if the calculator can get some more assemble-like commands from the
   * program.
   * @return <code>true</code> if there are some more commands,
   *         <code>false</code> otherwise.
   */
  public boolean hasMoreCommands() {
    try {
      // Fewer than four remaining characters make substring throw, which counts as no more
      // commands.
      return ! buffer.substring(pos, pos + 4).equals("%End");
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
  }

  /**
   * Get the line of the current position.
   * @return line of the current position.
   */
  public int getCurrentLine() {
    int line = 1;

    // Stopping before pos - 1 leaves out the separator just consumed, so after reading "A" from
    // "A\nB" the line is 1.
    for (int i = 0; i < pos - 1 && i < buffer.length(); i++)
      if (buffer.charAt(i) == '\n')
        line++;

    return line;
  }

  /**
   * Get the name of the program.
   * @return name of the program.
   */
  public String getName() {
    return this.name;
  }

}
